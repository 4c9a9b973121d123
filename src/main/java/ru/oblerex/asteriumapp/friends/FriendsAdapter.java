/*
 * Adapter that backs a list of friends: it keeps its own sorted copy of the given friends, builds
 * each row from a GooglePlusFriend, and passes clicks on a row's add or invite button to a
 * FriendActionListener. The friend for each button is stored in the button's tag, so onClick needs
 * no position lookup. Every change notification re-sorts the copy with FriendItemComparator before
 * the list redraws. setInProgress changes one friend's flag and redraws, which shows that row's
 * spinner and hides its buttons.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.umka.umkaapp.R;

public class FriendsAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * When false, the invite button stays hidden on every row, whatever the friend's state.
     */
    private boolean inviteEnabled = false;

    public interface FriendActionListener {
        void onAddClick(GooglePlusFriend friend, View ui);

        void onInviteClick(GooglePlusFriend friend, View ui);

    }

    private final Context context;
    private List<GooglePlusFriend> items;
    private FriendActionListener listener;

    /**
     * Changes the flag on the shared friend object, then notifyDataSetChanged re-sorts and
     * redraws, so the row shows its spinner and hides both buttons while true.
     */
    public void setInProgress(GooglePlusFriend friend, boolean inProgress) {
        friend.setInProgress(inProgress);
        notifyDataSetChanged();
    }

    /**
     * The entries are copied into a new list, so sorting never reorders the caller's list and
     * later additions to it are not seen here; the friend objects themselves are shared, so flag
     * changes made by the caller show on the next notify.
     */
    public FriendsAdapter(Context context, List<GooglePlusFriend> items, FriendActionListener listener, boolean allowInvite) {
        this.context = context;
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.listener = listener;
        this.inviteEnabled = allowInvite;
        // Sorts the initial contents before the first draw.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Reuses a recycled row when one is given, and inflates a new one only otherwise.
        View cell = convertView;
        if (convertView == null) {
            cell = LayoutInflater.from(this.context).inflate(R.layout.googleplus_friend_list_item, null);
        }

        GooglePlusFriend item = (GooglePlusFriend) getItem(i);

        TextView labelName = ((TextView) cell.findViewById(R.id.lbUsername));
        labelName.setText(item.getName());
        // Starred names get no left padding because the star image is shown beside them; other
        // names get 5 px.
        labelName.setPadding(item.isStarred() ? 0 : 5, 0, 0, 0);
        cell.findViewById(R.id.imgStar).setVisibility(item.isStarred() ? View.VISIBLE : View.GONE);

        TextView labelSkytag = ((TextView) cell.findViewById(R.id.lbSkytag));
        labelSkytag.setText(item.getSkytag());

        ImageView photoView = (ImageView) cell.findViewById(R.id.userPhoto);
        // Until a bitmap is set on the friend, the placeholder user icon is shown.
        if (item.getPhoto() == null) {
            photoView.setImageResource(R.mipmap.ic_user_photo_small);
        } else {
            photoView.setImageBitmap(item.getPhoto());
        }

        View btnAddLayout = cell.findViewById(R.id.btnAddToFriends);
        View btnInviteLayout = cell.findViewById(R.id.btnInviteToApp);
        cell.findViewById(R.id.progress).setVisibility(item.isInProgress() ? View.VISIBLE : View.GONE);
        // Both buttons hide while the state is unknown, a request is pending, the friend is
        // starred or an action is in progress. Otherwise a friend with skytag "abc" gets only the
        // add button, and a friend with a null skytag gets only the invite button, and only if
        // invites are enabled.
        if (item.isStarred() || item.isRequestSent() || !item.isStateLoaded() || item.isInProgress()) {
            btnAddLayout.setVisibility(View.GONE);
            btnInviteLayout.setVisibility(View.GONE);
        } else {
            btnAddLayout.setVisibility(item.getSkytag() == null ? View.GONE : View.VISIBLE);
            if (!inviteEnabled) {
                btnInviteLayout.setVisibility(View.GONE);
            } else {
                btnInviteLayout.setVisibility(item.getSkytag() == null ? View.VISIBLE : View.GONE);
            }
        }

        // Tags and listeners are set on every bind because a recycled row may still carry the
        // previous friend.
        btnAddLayout.setTag(item);
        btnAddLayout.setOnClickListener(this);
        btnInviteLayout.setTag(item);
        btnInviteLayout.setOnClickListener(this);

        return cell;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before the base call means the list view always reads the items in sorted order.
        Collections.sort(items, new FriendItemComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        GooglePlusFriend item = (GooglePlusFriend) v.getTag();
        // Dispatches by button id; the invite case then reaches default, which only breaks.
        switch (v.getId()) {
            case R.id.btnAddToFriends: {
                listener.onAddClick(item, v);
            }
            break;

            case R.id.btnInviteToApp: {
                listener.onInviteClick(item, v);
            }
            default:
                break;
        }
    }

}
