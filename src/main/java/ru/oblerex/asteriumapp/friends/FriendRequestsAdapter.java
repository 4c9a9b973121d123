package ru.oblerex.asteriumapp.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List of skytags with friendship request actions: accept and decline for incoming requests, or
 * cancel (a sent request, a blacklist entry) when the flag is false.
 */
public class FriendRequestsAdapter extends BaseAdapter {

    public interface FriendRequestActionListener {
        void onFriendMenuClick(String skytag, View v);

        void onAcceptClick(String skytag, View v);

        void onDeclineClick(String skytag, View v);

        void onCancelClick(String skytag, View v);
    }

    public FriendRequestsAdapter(Context context, List<String> skytags, FriendRequestActionListener listener, boolean incoming) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    public void setBusy(String skytag, boolean busy) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    public void refreshUser(String skytag) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    public void removeFriend(String skytag) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    @Override
    public int getCount() {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    @Override
    public Object getItem(int position) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    @Override
    public long getItemId(int position) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }
}
