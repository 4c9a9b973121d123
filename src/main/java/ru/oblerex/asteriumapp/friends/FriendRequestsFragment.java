package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.CachedIconList;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/**
 * Incoming friendship requests, to accept or decline.
 */
public class FriendRequestsFragment extends Fragment implements FriendRequestsAdapter.FriendRequestActionListener {

    private FriendRequestsAdapter adapter;
    private RequestsReceiver receiver;

    public static FriendRequestsFragment newInstance() {
        return new FriendRequestsFragment();
    }

    private void setLoading(boolean loading) {
        getView().findViewById(R.id.loaderFrag).setVisibility(loading ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.lbNoFriendshipRequests).setVisibility(!loading && adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFriendMenuClick(String skytag, View v) {
        // Incoming rows have no menu.
    }

    @Override
    public void onAcceptClick(String skytag, View v) {
        adapter.setBusy(skytag, true);
        Core.getInstance().acceptFriendshipRequest(skytag);
    }

    @Override
    public void onDeclineClick(String skytag, View v) {
        adapter.setBusy(skytag, true);
        Core.getInstance().declineFriendshipRequest(skytag);
    }

    @Override
    public void onCancelClick(String skytag, View v) {
        // Incoming rows have no cancel button.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_requests, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty adapter until the list arrives, so the receiver always has one.
        adapter = new FriendRequestsAdapter(getActivity(), new ArrayList<String>(), this, true);

        receiver = new RequestsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.NEW_FRIENDSHIP_REQUEST");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPT_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_DECLINED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_DECLINE_FAILED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        MyApp.registerLocalReceiver(receiver, filter);

        setLoading(true);
        Core.getInstance().requestFriendshipRequests();
    }

    private class RequestsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() == null) {
                return;
            }
            String skytag = intent.getStringExtra("skytag");
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                case "Oblerex.Core.NEW_FRIENDSHIP_REQUEST":
                    setLoading(true);
                    Core.getInstance().requestFriendshipRequests();
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED":
                    List<String> skytags = new ArrayList<>();
                    for (CachedIcon icon : ((CachedIconList) intent.getSerializableExtra("list")).getIcons()) {
                        skytags.add(icon.key);
                    }
                    adapter = new FriendRequestsAdapter(getActivity(), skytags, FriendRequestsFragment.this, true);
                    ((ListView) getView().findViewById(R.id.friendRequestsListView)).setAdapter(adapter);
                    setLoading(false);
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUESTS_FAILED":
                    setLoading(false);
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                case "Oblerex.Core.USER_FRIENDSHIP_DECLINED":
                    adapter.removeFriend(skytag);
                    setLoading(false);
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPT_FAILED":
                case "Oblerex.Core.USER_FRIENDSHIP_DECLINE_FAILED":
                    adapter.setBusy(skytag, false);
                    break;
                case "Oblerex.Core.NEW_USER_STATE":
                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                    adapter.refreshUser(skytag);
                    break;
            }
        }
    }
}
