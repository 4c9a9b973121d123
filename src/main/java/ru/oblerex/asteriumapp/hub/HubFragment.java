/*
 * Shows one hub's message feed in a list, lets the user send, retry, cancel and act on messages,
 * and keeps the feed in step with Core through local broadcasts. onResume wires the send button,
 * row clicks and a scroll listener, then asks Core for the first page or for what is newer than
 * newestLoadedId, and registers MessageReceiver, which onPause unregisters again. Pages arrive as
 * HUB_MESSAGES_ARRIVED broadcasts: backward pages are appended at the older end, forward pages are
 * prepended at the newer end. Each page moves the two id cursors. Stopping a scroll at the list's
 * end asks for the next older page before oldestLoadedId.
 */
package ru.oblerex.asteriumapp.hub;

import android.app.NotificationManager;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.oblerex.asteriumapp.message.Message2;
import ru.oblerex.asteriumapp.message.MessageList;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class HubFragment extends Fragment implements MessageListAdapter.MessageActionListener {


    /**
     * Id of the oldest message shown and the cursor for backward requests. While it is null no
     * non-empty page has arrived, and several branches use that to tell the first page from later
     * ones.
     */
    private Long oldestLoadedId = null;
    /**
     * Id of the newest known message and the cursor for forward requests after a reconnect or
     * resume; it is only ever raised.
     */
    private Long newestLoadedId = null;
    /**
     * Set when a backward page comes back empty and cleared by an empty forward page; while true,
     * scrolling to the end asks for nothing.
     */
    private boolean historyExhausted = false;
    private MessageListAdapter messagesAdapter;
    /**
     * First visible row, saved in onPause and restored when onResume reattaches the kept adapter.
     */
    private int scrollPosition = 0;
    /**
     * Written on every scroll callback and read once the scroll goes idle, so it reflects where
     * the list stopped.
     */
    private boolean atListBottom = false;
    /**
     * Keeps overlapping backward requests from starting; it is cleared when an older page arrives,
     * when a request fails, and in onPause.
     */
    private boolean loadingMore = false;
    /**
     * Any scroll callback sets it and loadMore's trigger clears it; if it is still false when the
     * older page lands, the list moves to show the new rows.
     */
    private boolean userScrolled = false;
    private MessageReceiver messageReceiver;
    private long hubId;
    /**
     * Holds Core's isBlocked("MESSAGING") result, read on each send: true sends the message
     * through Core, false marks it sent at once with the current time as its id.
     */
    private boolean messagingEnabled = false;


    /**
     * The id goes into the fragment arguments under "hubId", where onCreate reads it back, so it
     * survives the fragment being recreated.
     */
    public static HubFragment newInstance(long hubId) {
        HubFragment fragment = new HubFragment();
        Bundle args = new Bundle();
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks for the page older than oldestLoadedId; the reply comes back as a backward
     * HUB_MESSAGES_ARRIVED. The selection jump scrolls the list to its last row while the loader
     * shows.
     */
    private void loadMore() {
        System.out.println("loading more " + oldestLoadedId);
        loadingMore = true;
        setMoreLoaderVisible(true);
        ListView list = (ListView) getView().findViewById(R.id.messagesListView);
        list.setSelection(messagesAdapter.getCount());
        Core.getInstance().requestHubMessages(hubId, true, oldestLoadedId, null);

    }

    /**
     * Resets the row to pending and resends it with the same clientKey, so the SENT or FAILED
     * broadcast's tag finds this row again in updateSendResult.
     */
    @Override
    public void onRetry(final Message2 message) {
        message.pending = true;
        message.sent = null;
        messagesAdapter.notifyDataSetChanged();
        Core.getInstance().sendMessageToHub(hubId, message.text, message.replyTo, message.clientKey);
    }

    /**
     * Own messages lose the direct-message and invite entries. The invite entry is also hidden
     * when no cached icon exists or the author is already a friend. The invite's outcome comes
     * back as a friendship broadcast handled by MessageReceiver.
     */
    @Override
    public void onMenu(final Message2 message, final View anchor) {
        final PopupMenu mainMenu = new PopupMenu(getActivity(), anchor);
        mainMenu.getMenuInflater().inflate(R.menu.menu_hub_message_list_item, mainMenu.getMenu());

        if (message.skytag.equals(Core.getInstance().getSkytag())) {
            mainMenu.getMenu().findItem(R.id.action_message_to_user).setVisible(false);
            mainMenu.getMenu().findItem(R.id.action_friend_invite).setVisible(false);
        }

        CachedIcon icon = IconCache.getInstance().getIcon(message.skytag);
        if (icon == null || icon.friend) {
            mainMenu.getMenu().findItem(R.id.action_friend_invite).setVisible(false);
        }

        mainMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.action_message_copy_to_clipboard:
                        if (message.text != null) {
                            Utils.copyText(getActivity(), message.text);
                        }
                        break;
                    case R.id.action_friend_invite:
                        Core.getInstance().requestFriendship(message.skytag);
                        break;
                    case R.id.action_message_to_user:
                        CoreUtils.openMessageDialog(getActivity().getApplicationContext(), message.skytag);
                        break;
                    // Any other id is reported as not handled.
                    default:
                        handled = false;
                }
                return handled;
            }
        });
        mainMenu.show();
    }

    /**
     * Does nothing once the fragment has no view, so callers need no check.
     */
    public void setMoreLoaderVisible(boolean visible) {
        if (getView() != null) {
            getView().findViewById(R.id.moreLoader).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cancelled text goes back into the input and is selected only when the input is empty or
     * whitespace, so a draft the user has typed is never overwritten.
     */
    @Override
    public void onCancel(Message2 message) {
        EditText te = (EditText) getView().findViewById(R.id.teMessage);
        if (te.getText().toString().trim().length() < 1) {
            te.setText(message.text);
            te.selectAll();
        }
        messagesAdapter.removeMessage(message);
    }

    /**
     * Every action is ignored while the fragment has no view, since each branch touches views or
     * the adapter.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() != null) {
                switch (intent.getAction()) {
                    // After a reconnect, fetches what is newer than the newest known message;
                    // before any page has arrived, nothing is asked.
                    case "Oblerex.Wire.CONNECTED":
                        if (newestLoadedId != null) {
                            Core.getInstance().requestHubMessages(hubId, false, newestLoadedId, null);
                        }
                        break;
                    case "Oblerex.Core.HUB_MESSAGES_ARRIVED":
                        // The full-screen loader goes away on any page, empty or not.
                        getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                        MessageList ml = (MessageList) intent.getSerializableExtra("list");
                        List<Message2> messages = ml.getMessages();
                        Long newOldestId = null;
                        Long newNewestId = null;
                        // Backward pages come newest first, so the last entry is the oldest.
                        if (messages.size() > 0) {
                            newOldestId = messages.get(messages.size() - 1).messageId;
                            newNewestId = messages.get(0).messageId;
                        }
                        ListView listView = (ListView) getView().findViewById(R.id.messagesListView);
                        boolean backward = intent.getBooleanExtra("backward", true);
                        if (backward) {
                            // First page: replaces the empty placeholder adapter from onResume
                            // with one holding the page and the hub owner.
                            if (oldestLoadedId == null) {
                                Group hub = Core.getInstance().getHubs().get(hubId);
                                HubFragment.this.messagesAdapter = new MessageListAdapter(getActivity(), messages, hub != null ? hub.owner : null, HubFragment.this);
                                listView.setAdapter(HubFragment.this.messagesAdapter);
                            } else {
                                HubFragment.this.setMoreLoaderVisible(false);
                                messagesAdapter.appendMessages(messages);
                                loadingMore = false;
                                if (!userScrolled) {
                                    // Only when the user has not scrolled since the request: moves
                                    // one row past the last visible one, bringing the first older
                                    // message into view.
                                    listView.setSelection(listView.getLastVisiblePosition() + 1);
                                }
                            }
                        } else {
                            Collections.reverse(messages);
                            messagesAdapter.prependMessages(messages);
                            // forward results come in the opposite order, so the newest is the
                            // last; a non-empty page moves oldestLoadedId only while no older
                            // page is shown
                            Long swap = newOldestId;
                            newOldestId = newNewestId != null && oldestLoadedId != null ? oldestLoadedId : newNewestId;
                            newNewestId = swap;
                        }

                        // Example: an empty backward page sets historyExhausted to true and an
                        // empty forward page sets it to false; either way oldestLoadedId keeps its
                        // value.
                        if (newOldestId != null) {
                            oldestLoadedId = newOldestId;
                        } else {
                            historyExhausted = backward;
                        }
                        if (newNewestId != null) {
                            // Keeps the larger id, so an old page never moves the cursor back.
                            if (newestLoadedId == null || newestLoadedId < newNewestId) {
                                newestLoadedId = newNewestId;
                            }
                        }

                        break;
                    case "Oblerex.Core.HUB_MESSAGES_FAILED":
                        // The more-loader belongs to paging, so it is only reset once a first page
                        // exists; the full loader is hidden in every case.
                        if (oldestLoadedId != null) {
                            loadingMore = false;
                            setMoreLoaderVisible(false);
                        }
                        getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                        break;
                    case "Oblerex.Core.MESSAGE_TO_HUB_SENT": {
                        String tag = intent.getStringExtra("tag");
                        // Raising newestLoadedId here makes a later forward fetch start after the
                        // message just sent.
                        long messageId = intent.getLongExtra("messageId", 0);
                        if (newestLoadedId == null || messageId > newestLoadedId) {
                            newestLoadedId = messageId;
                        }
                        messagesAdapter.updateSendResult(tag, true, messageId);
                    }
                    break;

                    case "Oblerex.Core.MESSAGE_TO_HUB_FAILED": {
                        String tag = intent.getStringExtra("tag");
                        messagesAdapter.updateSendResult(tag, false, null);
                    }
                    break;
                    case "Oblerex.UserInfo.USER_PHOTO_LOADED": {
                        messagesAdapter.notifyDataSetChanged();
                    }
                    break;
                    case "Oblerex.Core.NEW_HUB_MESSAGE":
                        // Messages for other hubs are ignored; for this hub, the matching
                        // notification is cancelled because the message is now on screen.
                        long groupId = intent.getLongExtra("hubId", 0);

                        if (groupId == hubId) {
                            int notificationId = intent.getIntExtra("notificationId", 0);
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                            Message2 msg = (Message2) intent.getSerializableExtra("message");
                            messagesAdapter.addLocalMessage(msg);
                            // Unlike the sent case, the cursor only rises here when a page has
                            // already set it.
                            if (newestLoadedId != null && msg.messageId > newestLoadedId) {
                                newestLoadedId = msg.messageId;
                            }
                        }
                        break;
                    case "Oblerex.Core.NEW_USER_STATE":
                        // Redraws rows for the user named in the broadcast.
                        messagesAdapter.refreshUser(intent.getStringExtra("skytag"));
                        break;
                    case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT":
                        String skytag = intent.getStringExtra("skytag");
                        Toast.makeText(getActivity(),
                                getString(R.string.abc_toast_friendship_invite_sent, skytag),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED":
                        skytag = intent.getStringExtra("skytag");
                        int error = intent.getIntExtra("error", 0);
                        // 9002: the user does not accept friendship requests
                        if (9002 == error) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.abc_toast_user_disallow_friendship_requests, skytag),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.abc_toast_friendship_request_send_failed, skytag),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, hubId stays 0.
        if (getArguments() != null) {
            hubId = getArguments().getLong("hubId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hub_page, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering first means no late broadcast can reach the list after it is saved.
        MyApp.unregisterLocalReceiver(messageReceiver);
        ListView listView = (ListView) getView().findViewById(R.id.messagesListView);
        scrollPosition = listView.getFirstVisiblePosition();
        // A pending older page will not be delivered once the receiver is gone, so the flag is
        // cleared to let the next scroll ask again.
        loadingMore = false;
        setMoreLoaderVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        messagingEnabled = Core.getInstance().isBlocked("MESSAGING");
        View sendButton = getView().findViewById(R.id.btnSend);
        // Whitespace-only input is ignored. The new message gets a random clientKey that later
        // broadcasts use as its tag, goes in at the top, and the list scrolls there.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText te = (EditText) getView().findViewById(R.id.teMessage);
                String messageString = te.getText().toString();
                if (messageString.trim().length() >= 1) {
                    Message2 message = new Message2();
                    message.skytag = Core.getInstance().getSkytag();
                    message.sentDate = new Date();
                    message.text = messageString;
                    message.pending = true;
                    message.clientKey = UUID.randomUUID().toString();

                    messagesAdapter.prependMessage(message);
                    ListView list = (ListView) getView().findViewById(R.id.messagesListView);
                    list.setSelectionAfterHeaderView();
                    if (messagingEnabled) {
                        Core.getInstance().sendMessageToHub(hubId, messageString, message.replyTo, message.clientKey);
                    } else {
                        messagesAdapter.updateSendResult(message.clientKey, true, new Date().getTime());
                    }
                    te.setText("");
                    te.clearFocus();
                }
            }
        });

        ListView listView = (ListView) getView().findViewById(R.id.messagesListView);
        // Tapping another user's message opens a dialog with that user; own messages do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Message2 message = (Message2) messagesAdapter.getItem(position);
                if (!message.skytag.equals(Core.getInstance().getSkytag())) {
                    CoreUtils.openMessageDialog(getActivity(), message.skytag);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only when a scroll comes to rest at the end; atListBottom is reset either
                // way, so one stop starts at most one request.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (atListBottom) {
                        if (!loadingMore && !historyExhausted) {
                            userScrolled = false;
                            loadMore();
                        }
                        atListBottom = false;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 40 rows, first visible 30, 10 visible gives 30 + 10 = 40, so the end is
                // reached.
                atListBottom = totalItemCount == firstVisibleItem + visibleItemCount;
                userScrolled = true;
            }
        });


        // An adapter that survived a pause is reattached and the scroll position restored, then
        // the messages missed while paused are fetched forward. Until a first page has come the
        // first page is requested backward with no cursor.
        if (oldestLoadedId != null) {
            listView.setAdapter(messagesAdapter);
            listView.setSelection(scrollPosition);
            Core.getInstance().requestHubMessages(hubId, false, newestLoadedId, null);
        } else {
            // The empty adapter has no owner and stands in until the first backward page replaces
            // it.
            messagesAdapter = new MessageListAdapter(getActivity(), new ArrayList<Message2>(), null, HubFragment.this);
            listView.setAdapter(messagesAdapter);
            Core.getInstance().requestHubMessages(hubId, true, null, null);
        }

        // A new receiver on each resume pairs with the unregister in onPause.
        messageReceiver = new MessageReceiver();
        IntentFilter iff = new IntentFilter();
        iff.addAction("Oblerex.Wire.CONNECTED");
        iff.addAction("Oblerex.Core.HUB_MESSAGES_ARRIVED");
        iff.addAction("Oblerex.Core.HUB_MESSAGES_FAILED");
        iff.addAction("Oblerex.Core.MESSAGE_TO_HUB_SENT");
        iff.addAction("Oblerex.Core.MESSAGE_TO_HUB_FAILED");
        iff.addAction("Oblerex.Core.NEW_HUB_MESSAGE");
        iff.addAction("Oblerex.Core.NEW_USER_STATE");
        iff.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");
        iff.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        iff.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");
        MyApp.registerLocalReceiver(messageReceiver, iff);

    }


}
