/*
 * Shows the user's Facebook friends in a list and lets them send friendship requests. Each resume
 * registers a local broadcast receiver and calls loadFriends, which chains two Graph API calls,
 * /me/friends and then /me/taggable_friends, and merges the second list into the first. The merged
 * list gets a new FriendsAdapter, and a background AvatarLoader thread downloads photos,
 * broadcasting after each one. The ids from the first call go to Core to fetch friendship state.
 * That state, and the results of friendship requests, return as broadcasts that the receiver
 * applies to the shared friends list before refreshing the adapter. onPause stops the loader and
 * unregisters the receiver.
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

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FriendshipState;
import ru.oblerex.asteriumapp.core.FriendshipStateList;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.umka.umkaapp.R;

public class FacebookFriendsFragment extends Fragment implements FriendsAdapter.FriendActionListener {

    private String firstArg, secondArg;

    /**
     * The avatar download thread for the latest list. It is interrupted when a newer list replaces
     * it and on pause, and the loop checks for that before each download.
     */
    private Thread loaderThread;

    /**
     * Holds the host context only if it implements FriendMenuListener. It is set in onAttach and
     * cleared in onDetach, and row clicks do nothing while it is null.
     */
    private FriendsFragment.FriendMenuListener listener = null;

    /**
     * Set to the length of the /me/friends response, then raised by one for each taggable friend
     * not already listed. updateEmptyState shows the empty label only when it is zero.
     */
    private int friendCount = 0;

    /**
     * The list the receiver updates with friendship state. When loading finishes it is replaced by
     * the merged list, which is the same list the adapter and avatar loader hold.
     */
    private List<GooglePlusFriend> friends = new ArrayList<>();

    /**
     * Replaced by an adapter over the merged list each time loading finishes. Clicks and
     * broadcasts always go through whichever adapter is current.
     */
    private FriendsAdapter adapter = new FriendsAdapter(getActivity(), friends, this, false);

    /**
     * A new instance is created and registered in each onResume and unregistered in onPause.
     */
    private FriendEventReceiver receiver;

    /**
     * Arguments go in a Bundle so they survive the fragment being recreated by the framework, and
     * onCreate reads them back under the same keys.
     */
    public static FacebookFriendsFragment newInstance(String param1, String param2) {
        FacebookFriendsFragment fragment = new FacebookFriendsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FacebookFriendsFragment() {
        // Required empty public constructor
    }

    /**
     * Downloads friends' photos one by one in list order on a background thread. Each bitmap is
     * stored on the friend object, and a USER_PHOTO_LOADED broadcast lets the receiver refresh the
     * adapter on the main thread. Entries without a photo URL are skipped, and a bad URL or failed
     * download is printed before the loop moves to the next friend.
     */
    private class AvatarLoader implements Runnable {

        private final Context appContext;
        private final List<GooglePlusFriend> friends;

        /**
         * Position of the next friend. It is advanced before the download, so a failing entry is
         * passed over rather than retried.
         */
        private int index = 0;

        public AvatarLoader(Context appContext, List<GooglePlusFriend> friends) {
            this.appContext = appContext;
            this.friends = friends;
        }

        @Override
        public void run() {
            if (friends.size() == 0)
                return;

            // Thread.interrupted() clears the flag while testing it. The loop ends on interruption
            // or when index reaches the size; with 3 friends it handles indexes 0, 1 and 2 and
            // stops at 3.
            while (!Thread.interrupted()) {
                if (friends.size() == index)
                    break;

                GooglePlusFriend f = friends.get(index);
                index++;

                try {
                    if (f.getPhotoUrl() != null) {
                        f.setPhoto(BitmapFactory.decodeStream(new URL(f.getPhotoUrl()).openConnection().getInputStream()));

                        MyApp.sendLocalBroadcast(new Intent("Oblerex.SocialFriend.USER_PHOTO_LOADED"));
                    }
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadFriends() {
        // Other social domains have nothing to fetch here, so only the spinner is hidden and the
        // current list stays.
        if (!"Facebook".equals(Wire.getInstance().getSocialDomain())) {
            showLoading(false);
            return;
        }

        // result, ids and users are shared by both callbacks. The second request is sent only from
        // inside the first callback, so the first has filled them before the second reads them.
        final List<GooglePlusFriend> result = new ArrayList<>();
        final List<String> ids = new ArrayList<>();

        final Map<String, GooglePlusFriend> users = new HashMap<>();

        Bundle params = new Bundle();
        // These fields apply only to /me/friends; the taggable request passes null params and gets
        // the default fields.
        params.putString("fields", "id,name,picture");

        // Friends using the app first, then taggable friends not already listed
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject jo = response.getJSONObject();

                if (jo != null) {
                    try {
                        JSONArray data = jo.getJSONArray("data");
                        friendCount = data.length();

                        for (int i = 0; i < data.length(); i++) {
                            GooglePlusFriend friend = new GooglePlusFriend(data.getJSONObject(i));
                            result.add(friend);
                            ids.add(friend.getId());

                            // Keyed by stableKey, the same key the second callback checks to skip
                            // people already in result.
                            users.put(friend.stableKey(), friend);
                        }
                    }
                    catch (JSONException err) {
                        err.printStackTrace();
                    }
                }


                // Sent even when the first response had no body or failed to parse, so the
                // taggable list can still load.
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/taggable_friends", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject jo = response.getJSONObject();

                        if (jo != null) {
                            try {
                                JSONArray data = jo.getJSONArray("data");

                                for (int i = 0; i < data.length(); i++) {
                                    GooglePlusFriend friend = new GooglePlusFriend(data.getJSONObject(i));

                                    // Merge example: if /me/friends gave A and B and
                                    // taggable_friends gives B and C, result is A, B, C and
                                    // friendCount ends at 3.
                                    if (!users.containsKey(friend.stableKey())) {
                                        result.add(friend);
                                        friendCount++;
                                    }
                                }
                            }
                            catch (JSONException err) {
                                err.printStackTrace();
                            }
                        }

                        // From here the receiver works on the new list, so friendship state that
                        // arrives next is applied to these objects.
                        friends = result;

                        adapter = new FriendsAdapter(FacebookFriendsFragment.this.getActivity(), result, FacebookFriendsFragment.this, false);

                        View root = getView();
                        // getView is null if the view was torn down while the requests were
                        // pending. The new list and adapter are still kept, but nothing is shown,
                        // no avatars load and no state is requested.
                        ListView googleFriendsListView = root != null ? (ListView) root.findViewById(R.id.googleFriendsListView) : null;
                        if (googleFriendsListView != null) {
                            googleFriendsListView.setAdapter(adapter);

                            // A loader of an earlier response stops.
                            if (loaderThread != null) {
                                loaderThread.interrupt();
                            }
                            loaderThread = new Thread(new AvatarLoader(getActivity(), result));
                            loaderThread.start();

                            // Only ids from /me/friends are sent. The answer arrives as
                            // USER_FRIENDSHIP_STATE_OK or USER_FRIENDSHIP_STATE_FAILED, and both
                            // hide the spinner.
                            Core.getInstance().requestFriendshipState(Wire.getInstance().getSocialDomain(), ids);
                        }
                    }
                }).executeAsync();
            }
        }).executeAsync();
    }

    /**
     * Expects the fragment's view to exist. The empty label is refreshed first; showing the
     * spinner then hides that label whatever the count.
     */
    private void showLoading(boolean flag) {
        updateEmptyState();

        if (flag) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoGoogleFriends).setVisibility(View.GONE);
        }
        else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    private void updateEmptyState() {
        getView().findViewById(R.id.lbNoGoogleFriends).setVisibility(friendCount > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAddClick(GooglePlusFriend f, View anchor) {
        // The row stays in progress until a REQUEST_SENT or REQUEST_FAILED broadcast carries the
        // same skytag. That skytag comes from the friendship state Core returned.
        adapter.setInProgress(f, true);

        Core.getInstance().requestFriendship(f.getSkytag());
    }

    @Override
    public void onInviteClick(GooglePlusFriend f, View anchor) {
        System.out.println("Share app to: " + f.getId());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null.
        if (context instanceof FriendsFragment.FriendMenuListener) {
            listener = (FriendsFragment.FriendMenuListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_friends, container, false);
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

        // Interrupting stops the loader before its next download. Dropping the reference lets the
        // reload in onResume start a fresh thread.
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }

        // Broadcasts sent while paused are missed. onResume reloads everything anyway.
        MyApp.unregisterLocalReceiver(receiver);
    }

    private class FriendEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null view means the fragment's layout is gone, and the branches need it to show or
            // hide the spinner and empty label.
            if (getView() == null)
                return;

            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    // Reloads once the wire reports a connection, because loadFriends decides by
                    // the wire's social domain.
                    showLoading(true);

                    loadFriends();
                    break;
                case "Oblerex.SocialFriend.USER_PHOTO_LOADED":
                    adapter.notifyDataSetChanged();
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_STATE_OK":
                    // States are indexed by user id so each friend needs one lookup. If a user id
                    // appears twice, the later entry wins.
                    Map<String, FriendshipState> states = new HashMap<>();
                    for (FriendshipState r : ((FriendshipStateList)intent.getSerializableExtra("list")).getItems())
                        states.put(r.getUserId(), r);

                    // Friends with no entry keep their earlier starred, request and skytag values.
                    for (GooglePlusFriend f : friends) {
                        FriendshipState r = states.get(f.getId());

                        if (r != null) {
                            f.setStarred(r.isStarred());
                            f.setRequestSent(r.isRequestSent());
                            f.setSkytag(r.getSkytag());
                        }
                    }

                    // Every friend is marked state-loaded, including those Core sent nothing for.
                    for (GooglePlusFriend f : friends) {
                      f.setStateLoaded(true);
                    }

                    adapter.notifyDataSetChanged();
                    showLoading(false);
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED":
                    showLoading(false);
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT": {
                    // Only the first friend with this skytag is updated.
                    String skytag = intent.getStringExtra("skytag");
                    for (GooglePlusFriend f : friends) {
                        if (skytag.equals(f.getSkytag())) {
                            f.setRequestSent(true);

                            adapter.setInProgress(f, false);

                            Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_invite_sent, f.getName()), Toast.LENGTH_SHORT).show();

                            // This break leaves only the for loop; the case ends at the break
                            // after it.
                            break;
                        }
                    }
                    break;
                }
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED": {
                    String skytag = intent.getStringExtra("skytag");

                    // A missing error extra reads as 0, which gets the generic failure toast.
                    int errorCode = intent.getIntExtra("error", 0);

                    for (GooglePlusFriend f : friends) {
                        if (skytag.equals(f.getSkytag())) {
                            adapter.setInProgress(f, false);

                            // 9002: the user does not accept friendship requests
                            if (9002 == errorCode)
                                Toast.makeText(getActivity(), getString(R.string.abc_toast_user_disallow_friendship_requests, f.getName()), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_request_send_failed, f.getName()), Toast.LENGTH_SHORT).show();

                            break;
                        }
                    }
                    break;
                }
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED":
                case "Oblerex.Core.FRIEND_DELETED":
                    // These events change the friend set, so the whole list is fetched again
                    // without showing the spinner.
                    loadFriends();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new FriendEventReceiver();

        IntentFilter friendFilter = new IntentFilter();

        friendFilter.addAction("Oblerex.Wire.CONNECTED");

        friendFilter.addAction("Oblerex.SocialFriend.USER_PHOTO_LOADED");

        friendFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_STATE_OK");
        friendFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED");
        friendFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        friendFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
        friendFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        friendFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED");
        friendFilter.addAction("Oblerex.Core.FRIEND_DELETED");

        MyApp.registerLocalReceiver(receiver, friendFilter);

        ((ListView) getView().findViewById(R.id.googleFriendsListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The item is taken from the list view's own adapter, so it matches the rows
                    // on screen even after the adapter field is replaced.
                    GooglePlusFriend gpf = (GooglePlusFriend)parent.getAdapter().getItem(position);

                    if (gpf.getSkytag() != null)
                        listener.showFriendMenu(gpf.getSkytag(), view);
                }
            }
        });

        // The spinner stays until a friendship state broadcast arrives or the domain check fails.
        showLoading(true);

        loadFriends();
    }
}
