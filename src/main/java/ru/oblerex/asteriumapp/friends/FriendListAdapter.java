/*
 * Backs a list of friends held only as skytag strings. Each row takes its display data from
 * IconCache and its photo from Core's image cache, looked up by skytag, and onItemUpdated redraws
 * only for skytags the list holds. A skytag in pendingItems shows a spinner in place of the row's
 * menu button. Tapping the menu button passes the row's skytag to the FriendMenuListener.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.oblerex.asteriumapp.userlist.StringComparator;
import ru.umka.umkaapp.R;

public class FriendListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Receives the skytag of the tapped row and the menu button, for use as an anchor.
     */
    public interface FriendMenuListener {
        void onMenuClick(String skytag, View anchor);
    }

    private boolean showMenuButton = true;

    private final Context context;
    private FriendMenuListener menuListener;

    /**
     * A sorted copy of the initial skytags. The order is set once in the constructor, and
     * removeItem keeps the order of the rest.
     */
    private List<String> items;

    /**
     * knownUsers holds the same skytags as items and answers membership tests in onItemUpdated.
     * pendingItems holds skytags whose request is in progress. Both are backed by
     * ConcurrentHashMap.
     */
    private Set<String> knownUsers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private Set<String> pendingItems = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FriendListAdapter(Context context, List<String> initialItems, boolean showMenuButton, FriendMenuListener menuListener) {
        this.context = context;
        this.menuListener = menuListener;
        this.showMenuButton = showMenuButton;

        // Copied into a new list, so sorting never reorders the caller's list.
        knownUsers.addAll(initialItems);

        items = new ArrayList<>();
        items.addAll(initialItems);
        Collections.sort(items, createComparator());
    }

    /**
     * Called from the constructor, so a subclass that overrides it changes the initial sort order.
     */
    public Comparator createComparator() {
        return new StringComparator();
    }

    public void removeItem(String key) {
        knownUsers.remove(key);

        // With a String argument, List.remove drops the first equal element, not an index.
        items.remove(key);

        notifyDataSetChanged();
    }

    public void setPending(String key, boolean pending) {
        if (pending)
            pendingItems.add(key);
        else
            pendingItems.remove(key);

        notifyDataSetChanged();
    }

    /**
     * Keys this adapter does not hold cause no redraw.
     */
    public void onItemUpdated(String key) {
        if (knownUsers.contains(key))
            notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null here and 0 in getItemId instead of throwing.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the skytag's hash, so they follow the item rather than its position.
        return position < items.size() ? items.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (result == null)
            result = LayoutInflater.from(context).inflate(R.layout.friend_list_item, null);

        String skytag = (String)getItem(position);
        CachedIcon item = IconCache.getInstance().getIcon(skytag);

        // When IconCache has no entry for the skytag, the miss is logged and the row's views are
        // not filled.
        if (item == null) {
            Log.e("FriendListAdapter", "Use profile not found for: " + skytag);
        }
        else {
            result.setTag(item.key);

            ((TextView)result.findViewById(R.id.lbUsername)).setText(CoreUtils.stripSuffix(item.key));
            ((TextView)result.findViewById(R.id.lbSkytag)).setText(item.key);
            // The status lamp colour depends on the cached online flag.
            result.findViewById(R.id.userStatusLamp).setBackgroundResource(item.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

            ImageView photoView = (ImageView)result.findViewById(R.id.userPhoto);

            Bitmap bmp = Core.getInstance().getImageCache().getBitmap(skytag);
            // Uses a placeholder until the image cache holds a bitmap for this skytag.
            if (null == bmp)
                photoView.setImageResource(R.mipmap.ic_user_photo_small);
            else
                photoView.setImageBitmap(bmp);

            boolean pending = pendingItems.contains(skytag);

            View menuButton = result.findViewById(R.id.btnFriendMenu);
            // The button carries the skytag in its tag, so one shared click listener can tell
            // which row was tapped.
            menuButton.setTag(item.key);
            menuButton.setOnClickListener(this);
            // A pending row shows the spinner and hides the button. A row that is not pending
            // shows the button only when showMenuButton is set.
            menuButton.setVisibility(!pending && showMenuButton ? View.VISIBLE : View.GONE);

            result.findViewById(R.id.progress).setVisibility(pending ? View.VISIBLE : View.GONE);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Only the menu button is handled; menuListener must be set by the constructor.
        switch (v.getId()) {
            case R.id.btnFriendMenu:
                String skytag = (String)v.getTag();

                menuListener.onMenuClick(skytag, v);

                break;
        }
    }
}
