/*
 * Fragment that lists the friendship requests the current user has sent, and can first send one
 * request to a skytag given at creation. Each resume registers a local broadcast receiver and asks
 * Core either for the sent-request list or, for an invite skytag that is not the user's own, to
 * send the request. The receiver reacts to Core's replies: an arriving list replaces the adapter
 * and sets the count that drives the empty label, and a cancel marks a row busy until the
 * cancelled or cancel-failed reply. When the invite succeeds or fails, inviteSkytag is cleared and
 * the list is loaded. The receiver is unregistered in onPause, so replies that come while paused
 * are missed and the next resume reloads everything.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.CachedIconList;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

public class FriendshipSentRequestsFragment extends Fragment implements FriendRequestsAdapter.FriendRequestActionListener {
    private static final String ARG_INVITE_SKYTAG = "ARG_INVITE_SKYTAG";
    /**
     * Skytag to send a request to before showing the list; null means just show the list.
     */
    private String inviteSkytag;
    /**
     * Replaced on every list arrival; only that new adapter is attached to the list view.
     */
    private FriendRequestsAdapter adapter;
    private SentRequestsCallback listener;
    private SentRequestsReceiver receiver;
    /**
     * Mirrors the adapter's row count after a list arrives or a request is cancelled; zero shows
     * the empty label.
     */
    private int sentRequestCount = 0;

    public interface SentRequestsCallback {
    }

    public FriendshipSentRequestsFragment() {
        adapter = new FriendRequestsAdapter(getActivity(), new ArrayList<String>(), this, false);
        inviteSkytag = null;
    }

    /**
     * A null skytag gives a fragment that only lists sent requests.
     */
    public static FriendshipSentRequestsFragment newInstance(String skytag) {
        FriendshipSentRequestsFragment fragment = new FriendshipSentRequestsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INVITE_SKYTAG, skytag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires the fragment's view to exist; the receiver checks getView before any path that
     * reaches here.
     */
    private void updateEmptyLabel() {
        getView().findViewById(R.id.lbNoFriendshipSentRequests).setVisibility(sentRequestCount > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The empty label is computed first and then hidden while loading, so it shows only once
     * loading ends with a count of 0.
     */
    private void setLoading(boolean loading) {
        updateEmptyLabel();
        if (loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoFriendshipSentRequests).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }

    @Override
    public void onFriendMenuClick(String skytag, View ui) {
    }

    @Override
    public void onAcceptClick(String skytag, View ui) {
    }

    @Override
    public void onDeclineClick(String skytag, View ui) {
    }

    /**
     * The row stays busy until Core broadcasts that the cancel succeeded, which removes the row,
     * or failed, which clears the busy mark.
     */
    @Override
    public void onCancelClick(String skytag, View ui) {
        adapter.setBusy(skytag, true);
        Core.getInstance().cancelFriendshipRequest(skytag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friendship_sent_requests, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments inviteSkytag stays null and only the list is loaded.
        if (getArguments() != null) {
            inviteSkytag = getArguments().getString(ARG_INVITE_SKYTAG);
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
        // Pairs with the registration in onResume, which creates a fresh receiver each time.
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // full reload
        receiver = new SentRequestsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_ARRIVED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_FAILED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCEL_FAILED");
        filter.addAction("Oblerex.Core.NEW_USER_STATE");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        filter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
        MyApp.registerLocalReceiver(receiver, filter);

        // The loader stays up until the list arrives or its load fails; an invite reply also ends
        // in a list load.
        setLoading(true);
        if (inviteSkytag == null) {
            Core.getInstance().requestSentFriendshipRequests();
        } else {
            // The user's own skytag gets no request to self; the list is loaded directly.
            if (inviteSkytag.equals(Core.getInstance().getSkytag())) {
                Core.getInstance().requestSentFriendshipRequests();
            } else {
                Core.getInstance().requestFriendship(inviteSkytag);
            }
        }
    }

    private class SentRequestsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies can arrive after the view is gone, and every handler below touches the view.
            if (getView() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    // if we receive connection reset when we are showing requests,
                    // then show loading and load them again
                    setLoading(true);
                    Core.getInstance().requestSentFriendshipRequests();
                    break;

                case "Oblerex.UserInfo.USER_PHOTO_LOADED": {
                    String skytag = intent.getStringExtra("skytag");
                    // Asks the adapter to redraw whatever it shows for that skytag now that its
                    // photo is loaded.
                    adapter.refreshUser(skytag);
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_ARRIVED": {
                    // Each icon's key is taken as the skytag of one sent request, and a new
                    // adapter is built from those skytags and attached.
                    CachedIconList cachedIconList = (CachedIconList) intent.getSerializableExtra("list");
                    List<String> requests = new ArrayList<String>();
                    for (CachedIcon ic : cachedIconList.getIcons()) {
                        requests.add(ic.key);
                    }
                    adapter = new FriendRequestsAdapter(getActivity(), requests, FriendshipSentRequestsFragment.this, false);
                    ListView listSentRequests = (ListView) getView().findViewById(R.id.friendshipSentRequestsListView);
                    listSentRequests.setAdapter(adapter);
                    sentRequestCount = adapter.getCount();
                    setLoading(false);
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUESTS_FAILED": {
                    // Only hides the loader; the empty label then follows the count from the last
                    // successful load.
                    setLoading(false);
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCELLED": {
                    String skytag = intent.getStringExtra("skytag");
                    // After removal the count is recomputed, so going from 1 row to 0 brings the
                    // empty label back, while 3 to 2 keeps it hidden.
                    adapter.removeFriend(skytag);
                    sentRequestCount = adapter.getCount();
                    updateEmptyLabel();
                }
                break;

                case "Oblerex.Core.USER_FRIENDSHIP_SENT_REQUEST_CANCEL_FAILED": {
                    String skytag = intent.getStringExtra("skytag");
                    adapter.setBusy(skytag, false);
                }
                break;

                case "Oblerex.Core.NEW_USER_STATE": {
                    String skytag = intent.getStringExtra("skytag");
                    adapter.refreshUser(skytag);
                }
                break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT": {
                    String skytag = intent.getStringExtra("skytag");
                    // Only the reply for the pending invite matters here; clearing inviteSkytag
                    // stops a repeated toast and makes the next resume load just the list.
                    if (inviteSkytag != null && inviteSkytag.equals(skytag)) {
                        Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_invite_sent, inviteSkytag), Toast.LENGTH_SHORT).show();
                        inviteSkytag = null;
                        // now show all requests
                        Core.getInstance().requestSentFriendshipRequests();
                    }
                }
                break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED": {
                    String skytag = intent.getStringExtra("skytag");
                    if (inviteSkytag != null && inviteSkytag.equals(skytag)) {
                        // As on success, the invite is used once and the list is loaded.
                        inviteSkytag = null;
                        Core.getInstance().requestSentFriendshipRequests();
                        // A missing error extra reads as 0 and gives the generic failure toast.
                        int error = intent.getIntExtra("error", 0);
                        if (9002 == error) {
                            // friendship request send failed because user disallow friendship requests
                            Toast.makeText(getActivity(), getString(R.string.abc_toast_user_disallow_friendship_requests, skytag), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.abc_toast_friendship_request_send_failed, skytag), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

}
