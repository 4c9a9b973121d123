/*
 * Holds the skytags of a hub's members and renders one row each. userSet answers membership, while
 * sortedUsers is the ordered list the view reads; addUser and removeUser change the set and then
 * rebuild and replace the sorted list, while refreshUser only redraws. getView draws each row from
 * the profile in IconCache and the photo in Core's image cache, with a bare profile and a
 * placeholder photo as fallbacks. Menu-button taps go to the UserMenuListener with that row's
 * skytag.
 */
package ru.oblerex.asteriumapp.userlist;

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
import ru.umka.umkaapp.R;

public class UserListAdapter extends BaseAdapter implements View.OnClickListener {

    public interface UserMenuListener {
        /**
         * показать меню для пользователя
         */
        public void showUserMenu(String skytag, View anchor);
    }

    private final Context context;
    private final long hubId;
    /**
     * Backed by ConcurrentHashMap, so contains and add both throw NullPointerException on a null
     * skytag.
     */
    private Set<String> userSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private List<String> sortedUsers; // stores all skytags sorted by name
    private UserMenuListener menuListener;

    public UserListAdapter(Context context, long hubId, List<String> users, UserMenuListener listener) {
        this.context = context;
        this.hubId = hubId;
        userSet.addAll(users);

        // sort
        sortedUsers = new ArrayList<String>();
        // Filled from the input list, not the set, so duplicates in users show twice until the
        // next add or remove rebuilds the list from the set.
        sortedUsers.addAll(users);
        Collections.sort(sortedUsers, getComparator());

        menuListener = listener;
    }

    public Comparator getComparator() {
        return new StringComparator();
    }

    /**
     * refresh profile for an existing user
     */
    public void refreshUser(String skytag) {
        // Only members trigger a redraw; the row data itself is re-read from the caches in
        // getView.
        if (userSet.contains(skytag)) {
            notifyDataSetChanged();
        }
    }

    public void addUser(String skytag) {
        // Adding a skytag already present changes nothing but still redraws. Example: set {b, a},
        // addUser("c") rebuilds the list as [a, b, c].
        if (!userSet.contains(skytag)) {
            userSet.add(skytag);

            List<String> s = new ArrayList<String>();
            s.addAll(userSet);
            Collections.sort(s, getComparator());
            sortedUsers = s;
        }
        notifyDataSetChanged();
    }

    public void removeUser(String skytag) {
        // Removing an absent skytag likewise changes nothing but still redraws.
        if (userSet.contains(skytag)) {
            userSet.remove(skytag);

            List<String> s = new ArrayList<String>();
            s.addAll(userSet);
            Collections.sort(s, getComparator());
            sortedUsers = s;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sortedUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return position < sortedUsers.size() ? sortedUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the skytag's hashCode, so two different skytags can share an id.
        return position < sortedUsers.size() ? sortedUsers.get(position).hashCode() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_list_item, null);
        }

        // Cached icon (user photo + profile)
        String skytag = (String) getItem(position);

        CachedIcon profile = IconCache.getInstance().getIcon(skytag);
        if (profile == null) {
            // Without a cached profile the row is drawn from the bare skytag (offline, no star),
            // so a recycled view keeps nothing of the user it showed before.
            Log.e("UserListAdapter", "Use profile not found for: " + skytag);
            profile = new CachedIcon();
            profile.key = skytag;
        }

        TextView lbUserName = (TextView) convertView.findViewById(R.id.lbUsername);
        lbUserName.setText(CoreUtils.stripSuffix(profile.key));
        // Non-friends get 5 pixels of left padding, friends none.
        lbUserName.setPadding(profile.friend ? 0 : 5, 0, 0, 0);

        // star highlight for friends
        convertView.findViewById(R.id.imgStar).setVisibility(
                profile.friend ? View.VISIBLE : View.GONE);

        // skytag
        TextView lbUserSkytag = (TextView) convertView.findViewById(R.id.lbSkytag);
        lbUserSkytag.setText(profile.key);

        // user is online ?
        convertView.findViewById(R.id.userStatusLamp).setBackgroundResource(
                profile.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        // photo
        ImageView photoView = (ImageView) convertView.findViewById(R.id.userPhoto);
        // Rows whose photo is not loaded yet show the placeholder; a later USER_PHOTO_LOADED
        // broadcast reaches refreshUser and redraws them.
        Bitmap bitmap = Core.getInstance().getImageCache().getBitmap(skytag);
        if (bitmap == null) {
            photoView.setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            photoView.setImageBitmap(bitmap);
        }

        // button menu
        View buttonMenu = convertView.findViewById(R.id.btnUserMenu);
        buttonMenu.setTag(profile.key);
        // The tag carries the skytag that onClick passes to showUserMenu with the button as
        // anchor. The button stays visible only when the key differs from Core's own skytag and
        // isAnyBlocked returns true for the two features.
        buttonMenu.setOnClickListener(this);

        // hidden for own skytag and depending on FRIENDS / MESSAGING features
        buttonMenu.setVisibility(
                profile.key.equals(Core.getInstance().getSkytag()) || !Core.getInstance().isAnyBlocked(
                        new String[]{"FRIENDS", "MESSAGING"})
                        ? View.GONE : View.VISIBLE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every click is ignored.
        if (menuListener == null) return;

        switch (v.getId()) {
            case R.id.btnUserMenu:
                String skytag = (String) v.getTag();
                menuListener.showUserMenu(skytag, v);
                break;
            default:
                break;
        }
    }
}
