/*
 * Shows the user's blacklist as a list of skytags and lets each entry be removed. On resume it
 * registers a local broadcast receiver, shows the loader and asks Core for the blacklist. The
 * receiver then rebuilds or updates the FriendRequestsAdapter and the empty label from Core's
 * replies. A removal click only marks the row busy and calls Core: the row leaves the list when
 * the removed broadcast arrives, or is made usable again on failure. blacklistSize mirrors the
 * adapter count and drives the empty label, and the receiver is unregistered on pause, so a paused
 * fragment gets no updates.
 */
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
 * Shows the blacklisted users and lets them be removed from the blacklist.
 * Use the {@link ru.oblerex.asteriumapp.friends.UserBlacklistFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserBlacklistFragment extends Fragment implements FriendRequestsAdapter.FriendRequestActionListener {

    private BlacklistListener listener;
    private BlacklistReceiver receiver;
    /**
     * Number of rows in the current adapter; stays 0 until the first list arrives, so the empty
     * label shows once loading ends.
     */
    private int blacklistSize=0;
    private FriendRequestsAdapter adapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UserBlackListFragment.
     */
    public static UserBlacklistFragment newInstance() {
        UserBlacklistFragment fragment = new UserBlacklistFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public UserBlacklistFragment() {
        // Required empty public constructor
        this.adapter = new FriendRequestsAdapter(getActivity(),new ArrayList<String>(),this, false);
    }

    /**
     * updateEmptyView runs first, so with loading true the label it may have shown is hidden
     * again; with loading false the label follows blacklistSize, e.g. size 0 leaves it visible.
     */
    private void setLoading(boolean loading) {
        updateEmptyView();
        if (loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbBlackListIsEmpty).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyView() {
        getView().findViewById(R.id.lbBlackListIsEmpty).setVisibility(blacklistSize > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Blacklist rows act only through onCancelClick; these three callbacks do nothing here.
     */
    @Override
    public void onFriendMenuClick(String skytag, View v) {

    }

    @Override
    public void onAcceptClick(String skytag, View v) {

    }

    @Override
    public void onDeclineClick(String skytag, View v) {

    }

    @Override
    public void onCancelClick(String skytag, View v) {
        // The busy flag is cleared only by the failure broadcast; on success the row is removed
        // instead.
        adapter.setBusy(skytag, true);
        Core.getInstance().removeFromBlacklist(skytag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_blacklist, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, which builds a new receiver each time.
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new BlacklistReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        filter.addAction("Oblerex.Core.USER_BLACKLIST_ARRIVED");
        filter.addAction("Oblerex.Core.USER_BLACKLIST_FAILED");
        filter.addAction("Oblerex.Core.USER_FROM_BLACKLIST_REMOVED");
        filter.addAction("Oblerex.Core.USER_FROM_BLACKLIST_FAILED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        MyApp.registerLocalReceiver(receiver, filter);

        // The loader stays visible until the ARRIVED or FAILED broadcast calls setLoading(false).
        setLoading(true);
        Core.getInstance().requestBlacklist();
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface BlacklistListener {
    }

    private class BlacklistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while no view exists; every branch below touches the view or
            // adapter, so they are dropped.
            if (getView() == null) {
                return;
            }
            switch (intent.getAction()) {
                // After a reconnect the whole list is requested again.
                case "Oblerex.Wire.CONNECTED":
                    setLoading(true);
                    Core.getInstance().requestBlacklist();
                    break;
                // Photo and state changes redraw only the row with the matching skytag.
                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                    String skytag = intent.getStringExtra("skytag");
                    adapter.refreshUser(skytag);
                    break;
                case "Oblerex.Core.NEW_USER_STATE":
                    skytag = intent.getStringExtra("skytag");
                    adapter.refreshUser(skytag);
                    break;
                case "Oblerex.Core.USER_BLACKLIST_ARRIVED":
                    // Refresh list
                    List<CachedIcon> blackUserList = ((CachedIconList)(intent.getSerializableExtra("list"))).getIcons();
                    // Each CachedIcon's key becomes one row's skytag, e.g. three icons give three
                    // rows.
                    List<String> skytagList = new ArrayList<>();
                    for (CachedIcon cachedIcon : blackUserList) {
                        skytagList.add(cachedIcon.key);
                    }
                    // Replaces the adapter wholesale, so busy flags held by the previous adapter
                    // are lost.
                    adapter = new FriendRequestsAdapter(getActivity(),skytagList,UserBlacklistFragment.this, false);
                    ((ListView)getView().findViewById(R.id.userBlacklistListView)).setAdapter(adapter);
                    blacklistSize = adapter.getCount();
                    setLoading(false);
                    break;
                case "Oblerex.Core.USER_BLACKLIST_FAILED":
                    setLoading(false);
                    break;
                case "Oblerex.Core.USER_FROM_BLACKLIST_REMOVED":
                    skytag = intent.getStringExtra("skytag");
                    // Recounting after removal lets the label appear when the last entry goes,
                    // e.g. 1 to 0.
                    adapter.removeFriend(skytag);
                    blacklistSize = adapter.getCount();
                    updateEmptyView();
                    break;
                case "Oblerex.Core.USER_FROM_BLACKLIST_FAILED":
                    skytag = intent.getStringExtra("skytag");
                    // Makes the row usable again so the removal can be retried.
                    adapter.setBusy(skytag, false);
                    break;
            }
        }
    }
}
