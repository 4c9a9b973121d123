package ru.oblerex.asteriumapp.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.umka.umkaapp.R;

/**
 * List of skytags with friendship request actions: accept and decline for incoming requests, or
 * cancel (a sent request, a blacklist entry) when the flag is false.
 */
public class FriendRequestsAdapter extends BaseAdapter implements View.OnClickListener {

    public interface FriendRequestActionListener {
        void onFriendMenuClick(String skytag, View v);

        void onAcceptClick(String skytag, View v);

        void onDeclineClick(String skytag, View v);

        void onCancelClick(String skytag, View v);
    }

    private final Context context;
    private final List<String> items;
    private final FriendRequestActionListener listener;
    private final boolean incoming;
    /** Rows whose action awaits the server: they show progress instead of their buttons. */
    private final Set<String> busy = new HashSet<>();

    public FriendRequestsAdapter(Context context, List<String> skytags, FriendRequestActionListener listener, boolean incoming) {
        this.context = context;
        this.items = new ArrayList<>(skytags);
        this.listener = listener;
        this.incoming = incoming;
    }

    public void setBusy(String skytag, boolean busy) {
        if (busy) {
            this.busy.add(skytag);
        } else {
            this.busy.remove(skytag);
        }
        notifyDataSetChanged();
    }

    public void refreshUser(String skytag) {
        if (items.contains(skytag)) {
            notifyDataSetChanged();
        }
    }

    public void removeFriend(String skytag) {
        items.remove(skytag);
        busy.remove(skytag);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_request_list_item, parent, false);
        }
        String skytag = items.get(position);
        CachedIcon icon = IconCache.getInstance().getIcon(skytag);

        ((TextView) convertView.findViewById(R.id.lbUsername)).setText(CoreUtils.stripSuffix(skytag));
        ((TextView) convertView.findViewById(R.id.lbSkytag)).setText(skytag);
        convertView.findViewById(R.id.userStatusLamp).setBackgroundResource(icon != null && icon.online ? R.color.color_obj_online : R.color.color_obj_offline_list);
        Bitmap photo = Core.getInstance().getImageCache().getBitmap(skytag);
        if (photo == null) {
            ((ImageView) convertView.findViewById(R.id.userPhoto)).setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            ((ImageView) convertView.findViewById(R.id.userPhoto)).setImageBitmap(photo);
        }

        boolean isBusy = busy.contains(skytag);
        for (int id : new int[] {R.id.btnAccept, R.id.btnDecline, R.id.btnCancel}) {
            View button = convertView.findViewById(id);
            button.setTag(skytag);
            button.setOnClickListener(this);
            // Accept and decline for an incoming request, cancel for the others.
            boolean shown = incoming ? id != R.id.btnCancel : id == R.id.btnCancel;
            button.setVisibility(!isBusy && shown ? View.VISIBLE : View.GONE);
        }
        convertView.findViewById(R.id.progress).setVisibility(isBusy ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        String skytag = (String) v.getTag();
        switch (v.getId()) {
            case R.id.btnAccept:
                listener.onAcceptClick(skytag, v);
                break;
            case R.id.btnDecline:
                listener.onDeclineClick(skytag, v);
                break;
            case R.id.btnCancel:
                listener.onCancelClick(skytag, v);
                break;
        }
    }
}
