/*
 * Shows the members of one hub and the actions for each user. The hub id arrives through
 * newInstance arguments. Each onResume creates an empty adapter, registers HubUsersReceiver, shows
 * the loader and asks Core for the hub's users; onPause unregisters the receiver. The answer comes
 * back as a broadcast whose icon list is reduced to skytags and loaded into a new adapter. Later
 * join, leave, state, photo and friendship broadcasts update rows or show toasts.
 */
package ru.oblerex.asteriumapp.userlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.CachedIconList;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.FeatureVisibility;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.oblerex.asteriumapp.friends.FriendsFragment;
import ru.umka.umkaapp.R;

public class UserListFragment extends Fragment implements UserListAdapter.UserMenuListener {

    private HubUsersReceiver receiver;
    private long hubId;
    private UserListAdapter adapter;
    /**
     * Row count of the last list that arrived; it only decides whether the empty label shows.
     */
    private long userCount = 0;
    /**
     * Set in onAttach only when the host implements FriendMenuListener and cleared in onDetach;
     * while null, row taps do nothing.
     */
    private FriendsFragment.FriendMenuListener activityListener = null;

    public static UserListFragment newInstance(long hubId) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        // The id travels in the arguments bundle so onCreate can read it back, also after the
        // system recreates the fragment.
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs getView() to be non-null, so it is used only once the view exists; the receiver checks
     * that before any case.
     */
    private void updateEmptyView() {
        // проверка на пустой список
        getView().findViewById(R.id.lbNoUsers).setVisibility(userCount > 0 ? View.GONE : View.VISIBLE);
    }

    private void setLoading(boolean loading) {
        // The label is first set from userCount, then hidden again while loading so only the
        // loader shows; when loading ends it keeps the value from userCount.
        updateEmptyView();

        if (loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoUsers).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    /**
     * show user menu under button
     */
    @Override
    public void showUserMenu(final String skytag, View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        // The cached profile may be missing; the user then counts as not a friend.
        CachedIcon userInfo = IconCache.getInstance().getIcon(skytag);

        // menu inflate
        popup.getMenuInflater().inflate(R.menu.menu_user_list_item, popup.getMenu());
        Menu popupMenu = popup.getMenu();

        // show items
        boolean isFriend = userInfo != null && userInfo.friend;

        // FeatureVisibility decides item visibility; the invite item also gets !isFriend, which is
        // false for a user already marked as friend.
        FeatureVisibility.updateMenuItem(popupMenu.findItem(R.id.action_message_to_user));
        FeatureVisibility.updateMenuItemWithFlag(
                popupMenu.findItem(R.id.action_friend_invite), !isFriend);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // обработка всех кнопок
                switch (item.getItemId()) {

                    case R.id.action_message_to_user:
                        CoreUtils.openMessageDialog(getActivity().getApplicationContext(), skytag);
                        return true;

                    case R.id.action_friend_invite:
                        // No result is returned here; the outcome arrives as a friendship sent or
                        // failed broadcast, which the receiver turns into a toast.
                        Core.getInstance().requestFriendship(skytag);
                        return true;

                    default:
                        return false;
                }
            }
        });

        // show menu
        popup.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FriendsFragment.FriendMenuListener) {
            activityListener = (FriendsFragment.FriendMenuListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments hubId keeps its default of 0.
            hubId = getArguments().getLong("hubId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This empty adapter gives the receiver's refresh, join and leave cases an object to call
        // until HUB_USERS_ARRIVED replaces it; it is not set on the list view.
        adapter = new UserListAdapter(getActivity(), hubId, new ArrayList<String>(), this);

        // attach receiver
        receiver = new HubUsersReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_USERS_ARRIVED");
        filter.addAction("Oblerex.Core.HUB_USERS_REQUEST_FAILED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
        filter.addAction("Oblerex.Core.USER_LEAVE_HUB");
        filter.addAction("Oblerex.Core.USER_JOIN_HUB");
        MyApp.registerLocalReceiver(receiver, filter);

        ListView listView = (ListView) getView().findViewById(R.id.userListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (activityListener != null) {
                    // The skytag is read from whichever adapter the list holds at the time of the
                    // tap.
                    String skytag = (String) parent.getAdapter().getItem(position);
                    activityListener.showFriendMenu(skytag, view);
                }
            }
        });

        // show empty list
        setLoading(true);

        // request
        Core.getInstance().requestHubUsers(hubId);
    }

    private class HubUsersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // ignore if view is removed
            if (getView() == null) return;

            // Every case past the null check can rely on the view, which setLoading and the list
            // lookup need.
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    setLoading(true);
                    // A new connection restarts the load: the loader shows again and the users are
                    // requested anew.
                    Core.getInstance().requestHubUsers(hubId);
                    break;

                case "Oblerex.Core.HUB_USERS_ARRIVED": {
                    // This local hubId shadows the field; answers for other hubs share the action
                    // and are skipped, and a missing extra reads as 0, matching only a fragment
                    // whose hub id is 0.
                    long hubId = intent.getLongExtra("hubId", 0L);
                    if (UserListFragment.this.hubId == hubId) {
                        // Only each icon's key is kept, because the adapter looks profiles up in
                        // IconCache by skytag.
                        CachedIconList c = (CachedIconList) intent.getSerializableExtra("list");

                        // convert list of icons to plain list of skytags
                        List<CachedIcon> cachedIcons = c.getIcons();
                        List<String> list = new ArrayList<String>();
                        for (CachedIcon icon : cachedIcons) {
                            list.add(icon.key);
                        }

                        // update adapter view
                        adapter = new UserListAdapter(getActivity(), UserListFragment.this.hubId, list, UserListFragment.this);
                        // A new adapter replaces the old rows entirely and sorts the incoming list
                        // in its constructor.
                        ListView listView = (ListView) getView().findViewById(R.id.userListView);
                        listView.setAdapter(adapter);

                        // Set before setLoading(false) so the empty label reflects the new list.
                        userCount = adapter.getCount();

                        setLoading(false);
                    }
                    break;
                }

                case "Oblerex.Core.HUB_USERS_REQUEST_FAILED":
                    System.out.println(">>>>>>> FAILED to get hub users");
                    break;

                case "Oblerex.UserInfo.USER_PHOTO_LOADED": {
                    String skytag = intent.getStringExtra("skytag");
                    // refreshUser redraws only if the skytag is listed; otherwise the broadcast
                    // has no effect.
                    adapter.refreshUser(skytag);
                    break;
                }

                case "Oblerex.Core.NEW_USER_STATE": {
                    String skytag = intent.getStringExtra("skytag");
                    adapter.refreshUser(skytag);
                    break;
                }

                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT": {
                    String skytag = intent.getStringExtra("skytag");
                    Toast.makeText(getActivity(), getString(
                            R.string.abc_toast_friendship_invite_sent, skytag), Toast.LENGTH_SHORT).show();
                    break;
                }

                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED": {
                    String skytag = intent.getStringExtra("skytag");
                    int error = intent.getIntExtra("error", 0);
                    // Code 9002 picks the message that the user does not accept friendship
                    // requests; any other code, including a missing extra read as 0, picks the
                    // generic failure message.
                    if (9002 == error) {
                        Toast.makeText(getActivity(), getString(
                                R.string.abc_toast_user_disallow_friendship_requests, skytag), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(
                                R.string.abc_toast_friendship_request_send_failed, skytag), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case "Oblerex.Core.USER_LEAVE_HUB": {
                    long hubIdA = intent.getLongExtra("hubId", 0L);
                    // Compares the field hubId, since the extra is read into hubIdA here.
                    if (hubId == hubIdA) {
                        // it's about our hub - remove from the list
                        String skytag = intent.getStringExtra("skytag");
                        // removeUser ignores skytags not in the list but still redraws.
                        adapter.removeUser(skytag);
                    }
                    break;
                }

                case "Oblerex.Core.USER_JOIN_HUB": {
                    long hubIdA = intent.getLongExtra("hubId", 0L);
                    if (hubId == hubIdA) {
                        // it's about our hub - add into the list
                        String skytag = intent.getStringExtra("skytag");
                        // addUser ignores skytags already listed and otherwise sorts the new one
                        // in.
                        adapter.addUser(skytag);
                    }
                    break;
                }
            }
        }
    }
}
