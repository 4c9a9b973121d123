/*
 * Fragment that lists the user's contacts from a social network and lets the user send them
 * friendship requests. It holds the friends list and a FriendsAdapter; each resume wires the
 * settings button and registers a local receiver. The receiver merges friendship-state results
 * into the friends by id, marks them all loaded, and clears progress with a toast when a request
 * succeeds or fails. Adding a friend marks the row in progress and asks Core for a request to the
 * friend's skytag. refreshFriends, called on reconnect, on permission grant and after friendship
 * changes, has an empty body here. onPause stops the sync thread, the receiver and the API client.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FriendshipState;
import ru.oblerex.asteriumapp.core.ItemList;
import ru.oblerex.asteriumapp.social.SocialSharing;
import ru.umka.umkaapp.R;

public class GooglePlusFriendsFragment extends Fragment implements FriendsAdapter.FriendActionListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_GET_ACCOUNTS = 101;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String firstParam;
    private String secondParam;
    /**
     * Set only when the hosting context implements the interface, and cleared on detach.
     */
    private FriendsFragment.FriendMenuListener listener = null;
    private Thread syncThread;
    private FriendsAdapter adapter;
    /**
     * The list the broadcast handlers update. The adapter copied its entries when built, so flag
     * changes on shared friend objects reach the adapter but added entries do not.
     */
    private List<GooglePlusFriend> friends;
    private GooglePlusReceiver receiver;
    private int friendCount = 0;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    public GooglePlusFriendsFragment() {
        friends = new ArrayList<>();
        adapter = new FriendsAdapter(getActivity(), friends, this, false);
    }

    public static GooglePlusFriendsFragment newInstance(String param1, String param2) {
        GooglePlusFriendsFragment fragment = new GooglePlusFriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    private void refreshFriends() {
    }

    /**
     * The empty label is computed first and then hidden while loading, so it can show only when
     * loading ends.
     */
    private void setLoading(boolean loading) {
        updateEmptyLabel();
        if (loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoGoogleFriends).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyLabel() {
        // The empty label depends on friendCount, which no shown code changes from 0, so the
        // label is visible whenever not loading.
        getView().findViewById(R.id.lbNoGoogleFriends).setVisibility(friendCount > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAddClick(GooglePlusFriend friend, View ui) {
        // In-progress hides the row's buttons and shows its spinner until the request's sent or
        // failed reply. The add button shows only for friends with a skytag, so the skytag passed
        // here is set.
        adapter.setInProgress(friend, true);
        Core.getInstance().requestFriendship(friend.getSkytag());
    }

    @Override
    public void onInviteClick(GooglePlusFriend friend, View ui) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_plus_friends, container, false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FriendsFragment.FriendMenuListener) {
            listener = (FriendsFragment.FriendMenuListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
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
        // Interrupting and dropping the thread, receiver and API client on pause means each resume
        // starts fresh.
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
        MyApp.unregisterLocalReceiver(receiver);
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_GET_ACCOUNTS: {
                // Only the first result is examined.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshFriends();
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-set on every resume along with the receiver.
        getView().findViewById(R.id.btnGoogleSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialSharing.openGoogleLauncher(getActivity());
            }
        });


        receiver = new GooglePlusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.SocialFriend.USER_PHOTO_LOADED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_STATE_OK");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED");
        filter.addAction("Oblerex.Core.FRIEND_DELETED");
        MyApp.registerLocalReceiver(receiver, filter);
    }

    private class GooglePlusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    setLoading(true);
                    refreshFriends();
                    break;

                case "Oblerex.SocialFriend.USER_PHOTO_LOADED": {
                    // Photo bitmaps are set on the shared friend objects elsewhere; this only
                    // redraws and re-sorts.
                    adapter.notifyDataSetChanged();
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_STATE_OK": { // friends status loaded for gplus friends
                    ItemList list = (ItemList) intent.getSerializableExtra("list");
                    // Indexes the results by id, and a later duplicate id replaces an earlier one.
                    // A friend whose id has no entry keeps its fields, but is still marked loaded
                    // below, so buttons appear for it.
                    Map<String, FriendshipState> map = new HashMap<>();
                    for (FriendshipState item : list.getItems()) {
                        map.put(item.getId(), item);
                    }
                    for (GooglePlusFriend friend : friends) {
                        FriendshipState fs = map.get(friend.getId());
                        if (fs != null) {
                            friend.setSkytag(fs.getSkytag());
                            friend.setRequestSent(fs.isRequestSent());
                            friend.setStarred(fs.isStarred());
                        }
                    }
                    for (GooglePlusFriend friend : friends) {
                        friend.setStateLoaded(true);
                    }
                    adapter.notifyDataSetChanged();
                    setLoading(false);
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED": {
                    setLoading(false);
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT": {
                    String skytag = intent.getStringExtra("skytag");
                    for (GooglePlusFriend friend : friends) {
                        // Calling equals on the broadcast skytag lets friends without a skytag
                        // simply fail the match; only the first match is updated.
                        if (skytag.equals(friend.getSkytag())) {
                            friend.setRequestSent(true);
                            adapter.setInProgress(friend, false);
                            Toast.makeText(getActivity(),
                                    getString(R.string.abc_toast_friendship_invite_sent, friend.getName()),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
                break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED": {
                    String skytag = intent.getStringExtra("skytag");
                    int error = intent.getIntExtra("error", 0);
                    for (GooglePlusFriend friend : friends) {
                        if (skytag.equals(friend.getSkytag())) {
                            adapter.setInProgress(friend, false);
                            // Both branches break out of the loop, so only the first friend with
                            // that skytag gets progress cleared and a toast.
                            if (9002 == error) {
                                // friendship request send failed because user disallow friendship requests
                                Toast.makeText(getActivity(), getString(R.string.abc_toast_user_disallow_friendship_requests, friend.getName()), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_request_send_failed, friend.getName()), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            break;
                        }
                    }
                }
                break;

                // Any of these three changes leads to the same refreshFriends call.
                case "Oblerex.Core.FRIEND_DELETED":
                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED":
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                    refreshFriends();
                    break;


            }
        }
    }
}
