/*
 * Lists the signed-in user's VK friends with their friendship state in the app and lets the user
 * send friend requests or VK invites. onResume registers a broadcast receiver, sets the item click
 * listener, shows the loader and calls loadVkFriends. When the social domain is "VK", that method
 * fetches friends with photo_50, wraps each in a GooglePlusFriend and installs a new adapter. It
 * then starts a PhotoLoader thread and asks Core for friendship states by VK id. The receiver
 * merges those states into the same friend objects and reloads when friendships change. On pause
 * the photo thread is interrupted and the receiver unregistered.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FriendshipState;
import ru.oblerex.asteriumapp.core.ItemList;
import ru.oblerex.asteriumapp.social.SocialSharing;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.umka.umkaapp.R;

/**
 * Lists the user's VK friends together with their friendship state.
 * Use the {@link VkFriendsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VkFriendsFragment extends Fragment implements FriendsAdapter.FriendActionListener {
    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onAttach only when the host implements the interface; while it is null, item clicks
     * do nothing.
     */
    private FriendsFragment.FriendMenuListener listener = null;
    private FriendsReceiver receiver;
    /**
     * Number of users in the last VK response, reset to 0 on error; drives the empty label.
     */
    private int friendsCount = 0;
    /**
     * The running photo download thread, interrupted when a newer response replaces it and on
     * pause.
     */
    private Thread loaderThread;
    private FriendsAdapter adapter;
    /**
     * The list the receiver walks to apply friendship states and request results; replaced on each
     * successful response, and the PhotoLoader holds the same list object.
     */
    private List<GooglePlusFriend> friends;
    private String param1;
    private String param2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VkFriendsFragment.
     */
    public static VkFriendsFragment newInstance(String param1, String param2) {
        VkFriendsFragment fragment = new VkFriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public VkFriendsFragment() {
        // Starts empty so the receiver's loops have a list before the first response.
        friends = new ArrayList<GooglePlusFriend>();
        // Required empty public constructor
        adapter = new FriendsAdapter(getActivity(), friends, this, true);
    }

    private void loadVkFriends() {
        // For any other social domain no request is made, the loader is hidden and, with
        // friendsCount 0, the empty label shows.
        if ("VK".equals(Wire.getInstance().getSocialDomain())) {
            VKApi.friends()
                    .get(VKParameters.from("fields", "photo_50"))
                    .executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            // As on success, a view that is gone takes nothing.
                            if (getView() == null) {
                                return;
                            }
                            // After an error the empty label shows even if friends still holds
                            // entries from an earlier response.
                            friendsCount = 0;

                            // Rebuilds the adapter over the current friends list: empty before any
                            // success, otherwise the previous response's friends.
                            adapter = new FriendsAdapter(getActivity(), friends, VkFriendsFragment.this, true);
                            ((ListView) getView().findViewById(R.id.googleFriendsListView)).setAdapter(adapter);
                            setLoading(false);
                        }

                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            if (getView() == null) {
                                return;
                            }
                            // ids is filled in the same order as loadedFriends and is the key list
                            // for the friendship state request.
                            List<GooglePlusFriend> loadedFriends = new ArrayList<>();
                            VKUsersArray users = (VKUsersArray) response.parsedModel;
                            // Counts every returned user; friends without a photo are not filtered
                            // out here.
                            friendsCount = users.size();
                            List<String> ids = new ArrayList<>();
                            for (VKApiUserFull user : users) {
                                GooglePlusFriend friend = new GooglePlusFriend(user);
                                loadedFriends.add(friend);
                                ids.add(friend.getId());
                            }

                            // Replacing friends before requesting states lets the state broadcast
                            // find these same objects by id.
                            friends = loadedFriends;
                            adapter = new FriendsAdapter(getActivity(), loadedFriends, VkFriendsFragment.this, true);
                            ListView vkFriendsListView = ((ListView) getView().findViewById(R.id.googleFriendsListView));
                            // Without the list view no photos are loaded and no states are
                            // requested, so the loader stays visible.
                            if (vkFriendsListView!=null) {
                                vkFriendsListView.setAdapter(adapter);

                                // Load photos; a loader of an earlier response stops.
                                if (loaderThread != null) {
                                    loaderThread.interrupt();
                                }
                                // The loader sets photos on the same objects the adapter shows,
                                // and each loaded photo triggers a redraw through the receiver.
                                loaderThread = new Thread(new PhotoLoader(getActivity(), loadedFriends));
                                loaderThread.start();

                                // Load friendshipState.
                                Core.getInstance().requestFriendshipState(Wire.getInstance().getSocialDomain(), ids);
                            }
                        }
                    });
        } else {
            setLoading(false);
        }
    }

    /**
     * Same ordering as in the blacklist screen: the empty label is updated first, then hidden
     * again while loading.
     */
    private void setLoading(boolean loading) {
        updateEmptyView();
        if (loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoGoogleFriends).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyView() {
        getView().findViewById(R.id.lbNoGoogleFriends).setVisibility(friendsCount > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAddClick(GooglePlusFriend friend, View v) {
        // Progress is cleared by the REQUEST_SENT or REQUEST_FAILED broadcast matched by this
        // friend's skytag.
        adapter.setInProgress(friend, true);
        Core.getInstance().requestFriendship(friend.getSkytag());
    }

    @Override
    public void onInviteClick(GooglePlusFriend friend, View v) {
        // Invites use the VK id and name, so they work for friends without a skytag.
        System.out.println("Share app to: " + friend.getId());
        SocialSharing.sendVkInvite(friend.getId(), friend.getName());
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
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vk_friends, container, false);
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
        // The loader checks the flag only between friends, so a download in progress still
        // finishes.
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }
        // Pairs with the registration in onResume, which builds a new receiver each time.
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new FriendsReceiver();
        final IntentFilter filter = new IntentFilter();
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

        ((ListView) getView().findViewById(R.id.googleFriendsListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only friends with a skytag open the menu; skytags come from friendship states,
                // so until states arrive no friend does.
                if (listener != null) {
                    GooglePlusFriend friend = (GooglePlusFriend) parent.getAdapter().getItem(position);
                    if (friend.getSkytag() != null) {
                        listener.showFriendMenu(friend.getSkytag(), v);
                    }
                }
            }
        });
        // The loader stays visible until a friendship state reply, an unsupported domain or a
        // failed VK request ends it.
        setLoading(true);
        loadVkFriends();
    }

    private class FriendsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while no view exists; the branches below touch the view, so
            // they are dropped.
            if (getView() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    setLoading(true);
                    loadVkFriends();
                    break;
                // The broadcast carries no friend, so the whole list is redrawn.
                case "Oblerex.SocialFriend.USER_PHOTO_LOADED":
                    adapter.notifyDataSetChanged();
                    break;
                // Any friendship change reloads the VK list and its states without showing the
                // loader.
                case "Oblerex.Core.FRIEND_DELETED":
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED":
                    loadVkFriends();
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT":
                    // Only the first friend with this skytag is updated: request flag set,
                    // progress cleared and a toast shown.
                    String friendshipRequestSentSkytag = intent.getStringExtra("skytag");
                    for (GooglePlusFriend friend : friends) {
                        if (friendshipRequestSentSkytag.equals(friend.getSkytag())) {
                            friend.setRequestSent(true);
                            adapter.setInProgress(friend, false);
                            Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_invite_sent, friend.getName()), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED":
                    friendshipRequestSentSkytag = intent.getStringExtra("skytag");
                    // Defaults to 0 when no code is sent; every code except 9002 gives the generic
                    // failure toast.
                    int error=intent.getIntExtra("error",0);
                    for (GooglePlusFriend friend : friends) {
                        if (friendshipRequestSentSkytag.equals(friend.getSkytag())) {
                            adapter.setInProgress(friend, false);
                            // 9002: the user does not accept friendship requests
                            if (9002 == error) {
                                Toast.makeText(getActivity(),getString(R.string.abc_toast_user_disallow_friendship_requests,friend.getName()),Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_request_send_failed, friend.getName()), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_STATE_OK":
                    // States are indexed by VK id; with duplicate ids the last one wins.
                    Map<String, FriendshipState> friendshipStateMap = new HashMap<>();
                    for (FriendshipState friendship : ((ItemList) intent.getSerializableExtra("list")).getItems()) {
                        friendshipStateMap.put(friendship.getId(), friendship);
                    }
                    // Friends without a matching state keep their current skytag and flags.
                    for (GooglePlusFriend friend : friends) {
                        FriendshipState friendshipState = friendshipStateMap.get(friend.getId());
                        if (friendshipState != null) {
                            friend.setSkytag(friendshipState.getSkytag());
                            friend.setRequestSent(friendshipState.isRequestSent());
                            friend.setStarred(friendshipState.isStarred());
                        }
                    }
                    // Every friend is marked loaded, whether or not a state matched it.
                    for (GooglePlusFriend friend : friends) {
                        friend.setStateLoaded(true);
                    }
                    adapter.notifyDataSetChanged();
                    setLoading(false);
                    break;
                // The list stays as it is; only the loader is hidden.
                case "Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED":
                    setLoading(false);
                    break;
            }
        }
    }

    /**
     * Runs on its own thread and downloads photos one at a time in list order.
     */
    private class PhotoLoader implements Runnable {
        private final Context context;
        private final List<GooglePlusFriend> friends;
        /**
         * Index of the next friend to handle; it only grows, so each friend is tried once.
         */
        private int position = 0;

        public PhotoLoader(Context context, List<GooglePlusFriend> friends) {
            this.context = context;
            this.friends = friends;
        }

        @Override
        public void run() {
            if (friends.size() == 0) {
                return;
            }
            // Thread.interrupted() also clears the flag; e.g. with 3 friends and an interrupt
            // during the first download, the loop stops before the second.
            while (!Thread.interrupted() && friends.size() != position) {
                GooglePlusFriend friend = friends.get(position);
                position++;
                try {
                    // Friends without a photo URL are skipped; each stored photo sends one
                    // broadcast.
                    if (friend.getPhotoUrl() != null) {
                        URL url = new URL(friend.getPhotoUrl());
                        // BitmapFactory.decodeStream returns null for data it cannot decode, so
                        // the friend's photo is then set to null.
                        friend.setPhoto(BitmapFactory.decodeStream(url.openConnection().getInputStream()));
                        MyApp.sendLocalBroadcast(new Intent("Oblerex.SocialFriend.USER_PHOTO_LOADED"));
                    }
                } catch (MalformedURLException e) {
                    // A failed photo is only logged, and the loop moves on to the next friend.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
