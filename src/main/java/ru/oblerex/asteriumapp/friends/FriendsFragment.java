package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.CachedIconList;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/**
 * The user's friends list (the "my friends" tab, and the friends to pick from when inviting to a hub).
 */
public class FriendsFragment extends Fragment implements FriendListAdapter.FriendMenuListener {

    /**
     * Implemented by the host activity: opens the actions for the friend whose row was tapped.
     */
    public interface FriendMenuListener {
        void showFriendMenu(String skytag, View anchor);
    }

    private static final String ARG_SHOW_MENU_BUTTON = "showMenuButton";
    private boolean showMenuButton = true;
    private FriendMenuListener listener;
    private FriendListAdapter adapter;
    private FriendsReceiver receiver;

    /**
     * showMenuButton: each row has a menu to remove the friend or blacklist them.
     */
    public static FriendsFragment newInstance(boolean showMenuButton) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_MENU_BUTTON, showMenuButton);
        fragment.setArguments(args);
        return fragment;
    }

    private void setLoading(boolean loading) {
        getView().findViewById(R.id.loaderFrag).setVisibility(loading ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.lbNoFriends).setVisibility(!loading && adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMenuClick(final String skytag, View anchor) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.menu_friend_list_item, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                adapter.setPending(skytag, true);
                if (item.getItemId() == R.id.action_delete_friend) {
                    Core.getInstance().deleteFriend(skytag);
                } else {
                    Core.getInstance().addToBlacklist(skytag);
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FriendMenuListener) {
            listener = (FriendMenuListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showMenuButton = getArguments().getBoolean(ARG_SHOW_MENU_BUTTON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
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
        adapter = new FriendListAdapter(getActivity(), new ArrayList<String>(), showMenuButton, this);

        receiver = new FriendsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Core.FRIEND_LIST_ARRIVED");
        filter.addAction("Oblerex.Core.FRIEND_LIST_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        filter.addAction("Oblerex.Core.FRIEND_DELETED");
        filter.addAction("Oblerex.Core.FRIEND_DELETE_FAILED");
        filter.addAction("Oblerex.Core.USER_TO_BLACKLIST_ADDED");
        filter.addAction("Oblerex.Core.USER_TO_BLACKLIST_FAILED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        MyApp.registerLocalReceiver(receiver, filter);

        ((ListView) getView().findViewById(R.id.friendsListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.showFriendMenu((String) parent.getAdapter().getItem(position), view);
                }
            }
        });

        setLoading(true);
        Core.getInstance().requestFriends();
    }

    private class FriendsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() == null) {
                return;
            }
            String skytag = intent.getStringExtra("skytag");
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                    setLoading(true);
                    Core.getInstance().requestFriends();
                    break;
                case "Oblerex.Core.FRIEND_LIST_ARRIVED":
                    List<String> skytags = new ArrayList<>();
                    for (CachedIcon icon : ((CachedIconList) intent.getSerializableExtra("list")).getIcons()) {
                        skytags.add(icon.key);
                    }
                    adapter = new FriendListAdapter(getActivity(), skytags, showMenuButton, FriendsFragment.this);
                    ((ListView) getView().findViewById(R.id.friendsListView)).setAdapter(adapter);
                    setLoading(false);
                    break;
                case "Oblerex.Core.FRIEND_LIST_FAILED":
                    setLoading(false);
                    break;
                case "Oblerex.Core.FRIEND_DELETED":
                case "Oblerex.Core.USER_TO_BLACKLIST_ADDED":
                    adapter.removeItem(skytag);
                    setLoading(false);
                    break;
                case "Oblerex.Core.FRIEND_DELETE_FAILED":
                case "Oblerex.Core.USER_TO_BLACKLIST_FAILED":
                    adapter.setPending(skytag, false);
                    break;
                case "Oblerex.Core.NEW_USER_STATE":
                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                    adapter.onItemUpdated(skytag);
                    break;
            }
        }
    }
}
