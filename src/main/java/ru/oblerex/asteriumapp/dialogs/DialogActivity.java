/*
 * Shows a one-to-one chat with the user whose skytag comes from the launching intent, and keeps it
 * in sync through local broadcasts. onResume registers MessageReceiver and asks Core for messages.
 * Replies arrive as DIALOG_MESSAGES_ARRIVED and, depending on the backward flag and the
 * oldestMessageId and newestMessageId anchors, either build a new MessageAdapter or are prepended
 * or appended to it. Scrolling to the top while idle requests older pages. onSendClick adds a
 * pending row whose UUID code is later matched by the sent or failed broadcast, and the adapter
 * reports row button taps back through the MessageActionListener callbacks.
 */
package ru.oblerex.asteriumapp.dialogs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.oblerex.asteriumapp.DrawerActivity;
import ru.oblerex.asteriumapp.DrawerMenu;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CachedIcon;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.oblerex.asteriumapp.core.Message2;
import ru.oblerex.asteriumapp.core.MessageList;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class DialogActivity extends DrawerActivity implements MessageAdapter.MessageActionListener {

    /**
     * Peer skytag from the "skytag" intent extra; message requests use it, and MessageReceiver
     * compares sender, photo and state broadcasts against it.
     */
    private String skytag = null;
    private MessageAdapter messageAdapter;
    /**
     * Anchor for backward pages: older messages are requested before this id. It stays null until
     * a batch sets it, which is how the first backward reply is told apart from later ones.
     */
    private Long oldestMessageId = null;
    /**
     * Anchor for forward requests made on resume and on reconnect. It only grows, taking the
     * largest id seen in batches, in send confirmations and, once set, in new incoming messages.
     */
    private Long newestMessageId = null;
    private MessageReceiver messageReceiver;
    /**
     * Set when a backward reply is empty, which stops the scroll listener from asking for older
     * pages; an empty forward reply sets it back to false.
     */
    private boolean endReached = false;
    /**
     * True while the first row is visible; it is consumed when scrolling stops.
     */
    private boolean atTop = false;
    /**
     * Prevents a second older-page request while one is outstanding; it is cleared when that reply
     * or a failure arrives, and on pause.
     */
    private boolean loadingMore = false;
    private boolean needsLoad = false;
    /**
     * Last visible row, saved in onPause and restored in onResume.
     */
    private int scrollPosition = 0;

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back closes the drawer instead of leaving the
        // chat.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        drawer = DrawerMenu.buildDrawer(false, this, -1);

        // The full-screen loader stays up until the first DIALOG_MESSAGES_ARRIVED hides it.
        findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        skytag = intent.getStringExtra("skytag");
        ((TextView) findViewById(R.id.lbUsername)).setText(CoreUtils.stripSuffix(skytag));
        ((TextView) findViewById(R.id.lbSkytag)).setText(skytag);

        // Draws from whatever is cached now; MessageReceiver redraws on NEW_USER_STATE and
        // USER_PHOTO_LOADED for this skytag.
        updateUserStatus();
        Core.getInstance().requestProfiles(new String[]{skytag});
    }

    /**
     * Does nothing if the icon cache has no entry for the peer; otherwise colours the status lamp
     * by the online flag and shows the cached photo or the placeholder image.
     */
    private void updateUserStatus() {
        CachedIcon ci = IconCache.getInstance().getIcon(skytag);
        if (ci != null) {
            View lamp = findViewById(R.id.userStatusLamp);
            lamp.setBackgroundResource(ci.online ? R.color.color_obj_online : R.color.abc_color_user_offline_lamp);
            ImageView imageView = (ImageView) findViewById(R.id.userPhoto);
            Bitmap bmp = Core.getInstance().getImageCache().getBitmap(skytag);
            if (bmp == null) {
                imageView.setImageResource(R.mipmap.ic_user_photo_small);
            } else {
                imageView.setImageBitmap(bmp);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dialog, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawerMenu.clearDrawer(this, drawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the page older than oldestMessageId; the reply comes back as a backward
     * DIALOG_MESSAGES_ARRIVED, which hides the small loader and clears loadingMore.
     */
    private void loadMoreMessages() {
        loadingMore = true;
        showLoader(true);
        Core.getInstance().requestDialogMessages(skytag, true, oldestMessageId, null);
    }

    @Override
    public void onPause() {
        DrawerMenu.detachReceiver(this, drawer);
        // Once unregistered, broadcasts sent while paused are missed; onResume makes up for this
        // by requesting messages newer than newestMessageId.
        MyApp.unregisterLocalReceiver(messageReceiver);
        scrollPosition = ((ListView) findViewById(R.id.messagesListView)).getLastVisiblePosition();
        // An older-page request still in flight is forgotten, so scrolling to the top after resume
        // can ask again.
        loadingMore = false;
        showLoader(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawerMenu.attachReceiver(this, drawer);
        final ListView list = (ListView) findViewById(R.id.messagesListView);

        // A new listener is installed on each resume, replacing the previous one.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the position is recorded here; the request waits for the idle state so it
                // is made once per stop rather than on every scroll callback.
                atTop = firstVisibleItem == 0;
                needsLoad = true;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // atTop is reset even when the load is skipped, so the user must scroll again
                    // to trigger another request.
                    if (atTop) {
                        if (!loadingMore && !endReached) {
                            needsLoad = false;
                            loadMoreMessages();
                        }
                        atTop = false;
                    }
                }
            }
        });

        // A new receiver is built on each resume, matching the one unregistered in onPause.
        messageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Wire.CONNECTED");

        intentFilter.addAction("Oblerex.Core.DIALOG_MESSAGES_ARRIVED");
        intentFilter.addAction("Oblerex.Core.DIALOG_MESSAGES_FAILED");
        intentFilter.addAction("Oblerex.Core.MESSAGE_TO_USER_SENT");
        intentFilter.addAction("Oblerex.Core.MESSAGE_TO_USER_FAILED");
        intentFilter.addAction("Oblerex.Core.NEW_DIALOG_MESSAGE");
        intentFilter.addAction("Oblerex.Core.DIALOG_MESSAGE_DELIVERED");
        intentFilter.addAction("Oblerex.Core.DIALOG_MESSAGE_READED");
        intentFilter.addAction("Oblerex.Core.NEW_USER_STATE");
        intentFilter.addAction("Oblerex.UserInfo.USER_PHOTO_LOADED");

        MyApp.registerLocalReceiver(messageReceiver, intentFilter);

        // Returning to the activity: the existing rows are kept and only newer messages are
        // fetched.
        if (messageAdapter != null) {
            list.setAdapter(messageAdapter);
            list.setSelection(scrollPosition);
            // Fetch messages newer than the newest one already shown
            Core.getInstance().requestDialogMessages(skytag, false, newestMessageId, null);
        } else {
            // Placeholder adapter with no listener; the first backward reply replaces it with one
            // wired to this activity.
            messageAdapter = new MessageAdapter(this, new ArrayList<Message2>(), null);
            list.setAdapter(messageAdapter);
            // Initial load: backward with no anchor, which asks for the latest page.
            Core.getInstance().requestDialogMessages(skytag, true, null, null);
        }
    }

    public void onSendClick(View v) {
        EditText et = (EditText) findViewById(R.id.teMessage);
        String msg = et.getText().toString();

        // Whitespace-only input is ignored, but non-blank text is sent untrimmed.
        if (msg.trim().length() >= 1) {
            Message2 message = new Message2();
            message.sender = Core.getInstance().getSkytag();
            message.own = true;
            message.text = msg;
            message.date = new Date();
            // Random code that MESSAGE_TO_USER_SENT and MESSAGE_TO_USER_FAILED carry back as their
            // tag, so the adapter can find this row.
            message.code = UUID.randomUUID().toString();
            // The adapter draws a pending row at half opacity until updateSendStatus clears it.
            message.pending = true;
            messageAdapter.addPendingMessage(message);
            ((ListView) findViewById(R.id.messagesListView)).setSelection(messageAdapter.getCount() - 1);
            Core.getInstance().sendMessageToUser(skytag, message.text, message.code);
            et.setText("");
        }
    }

    public void showLoader(final boolean isShow) {
        findViewById(R.id.moreLoader).setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    @Override
    public void onRetry(Message2 msg) {
        // The row returns to the pending state, and sent is reset from false to null so the
        // failure controls hide. The same code is sent again so the next status broadcast finds
        // this row.
        msg.pending = true;
        msg.sent = null;
        messageAdapter.notifyDataSetChanged();
        Core.getInstance().sendMessageToUser(skytag, msg.text, msg.code);
    }

    /**
     * Shows a popup with the row's actions. Only the copy item is handled, and a null text is
     * skipped silently; other items return false, so the event is not consumed.
     */
    @Override
    public void onMenu(final Message2 msg, View caller) {
        PopupMenu popup = new PopupMenu(this, caller);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_dialog_list_item, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean consumed = true;
                switch (item.getItemId()) {
                    case R.id.action_message_copy_to_clipboard:
                        if (msg.text != null) {
                            Utils.copyText(DialogActivity.this, msg.text);
                        }
                        break;
                    default:
                        consumed = false;
                        break;
                }
                return consumed;
            }
        });
        popup.show();
    }

    /**
     * Removes a failed own message and puts its text back into the input, but only when the input
     * is blank, so a draft being typed is not overwritten. The text is selected, so typing
     * replaces it.
     */
    @Override
    public void onCancel(Message2 msg) {
        EditText et = (EditText) findViewById(R.id.teMessage);
        if (et.getText().toString().trim().length() < 1) {
            et.setText(msg.text);
            et.selectAll();
        }
        messageAdapter.removeMessage(msg);
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    // After a reconnect, fetches what arrived after the newest known message;
                    // before the first batch there is no anchor, so nothing is requested.
                    if (newestMessageId != null) {
                        Core.getInstance().requestDialogMessages(skytag, false, newestMessageId, null);
                    }
                    break;
                case "Oblerex.Core.DIALOG_MESSAGES_ARRIVED":
                    findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                    MessageList msgList = (MessageList) intent.getSerializableExtra("list");
                    List<Message2> lst = msgList.getMessages();
                    Long minId = null;
                    Long maxId = null;
                    // A backward batch arrives newest first, so its last element holds the
                    // smallest id and its first the largest; an empty batch leaves both null.
                    if (lst.size() > 0) {
                        minId = lst.get(lst.size() - 1).id;
                        maxId = lst.get(0).id;
                    }

                    ListView list = (ListView) findViewById(R.id.messagesListView);
                    boolean backward = intent.getBooleanExtra("backward", true);
                    if (backward) {
                        Collections.reverse(lst);
                        // The first backward reply (no anchor yet and not a scroll load) builds
                        // the real adapter with this activity as listener and jumps to the newest
                        // row.
                        if (oldestMessageId == null && !loadingMore) {
                            messageAdapter = new MessageAdapter(DialogActivity.this, lst, DialogActivity.this);
                            list.setAdapter(messageAdapter);
                            list.setSelection(messageAdapter.getCount() - 1);
                        } else {
                            showLoader(false);
                            int lstSize = messageAdapter.getCount();
                            int lastPos = list.getFirstVisiblePosition();
                            messageAdapter.prependMessages(lst);
                            // Keeps the same row on screen: with 20 rows, first visible at 3 and
                            // 15 older rows prepended, the selection becomes 3 + (35 - 20) = 18.
                            list.setSelection(lastPos + (messageAdapter.getCount() - lstSize));
                            loadingMore = false;
                        }
                    } else {
                        // Forward batches are appended in the order received.
                        messageAdapter.appendMessages(lst);
                        // A forward batch comes oldest first, so its max is its first id. A
                        // non-empty one moves oldestMessageId only while no older row is shown.
                        Long temp = minId;
                        minId = maxId != null && oldestMessageId != null ? oldestMessageId : maxId;
                        maxId = temp;
                    }

                    // An empty backward batch means there is no older history, so top-of-list
                    // loads stop; an empty forward batch sets endReached back to false.
                    if (minId != null) {
                        oldestMessageId = minId;
                    } else {
                        endReached = backward;
                    }


                    if (maxId != null) {
                        if ((newestMessageId == null) || (newestMessageId < maxId)) {
                            newestMessageId = maxId;
                        }
                    }

                    // Each message from the peer in the batch that is not yet read is reported
                    // read to Core.
                    for (Message2 msg2 : lst) {
                        if (!msg2.own && !msg2.isRead()) {
                            Core.getInstance().readDialogMessage(msg2.id);
                        }
                    }

                    break;
                case "Oblerex.Core.DIALOG_MESSAGES_FAILED":
                    // The small loader is cleared only once a batch has set oldestMessageId, so a
                    // failed initial load leaves the full-screen loader up.
                    if (oldestMessageId != null) {
                        loadingMore = false;
                        showLoader(false);
                    }
                    break;
                case "Oblerex.Core.MESSAGE_TO_USER_SENT":
                    String tag = intent.getStringExtra("tag");
                    // A missing id falls back to 0. The server id is also stored on the row, so
                    // later delivered and read broadcasts, which carry only an id, can match it.
                    long id = intent.getLongExtra("messageId", 0);
                    if (newestMessageId == null) {
                        newestMessageId = id;
                    } else if (id > newestMessageId) {
                        newestMessageId = id;
                    }
                    messageAdapter.updateSendStatus(tag, true, id);
                    break;
                case "Oblerex.Core.MESSAGE_TO_USER_FAILED":
                    tag = intent.getStringExtra("tag");
                    // Marks the row as failed so its retry and cancel controls show, then scrolls
                    // to the bottom.
                    messageAdapter.updateSendStatus(tag, false, null);
                    ((ListView) findViewById(R.id.messagesListView)).setSelection(messageAdapter.getCount() - 1);
                    int error = intent.getIntExtra("error", 0);
                    // For error code 9002 the map screen is opened and a toast naming the peer is
                    // shown; other codes only mark the row.
                    if (9002 == error) {
                        CoreUtils.openMap(DialogActivity.this);
                        Toast.makeText(context, getString(R.string.abc_toast_user_reject_message, skytag), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "Oblerex.Core.DIALOG_MESSAGE_DELIVERED":
                    // Delivered and read receipts are matched by id against the adapter's rows;
                    // ids with no matching row change nothing.
                    long mId = intent.getLongExtra("messageId", 0);
                    messageAdapter.markDelivered(mId);
                    break;
                case "Oblerex.Core.DIALOG_MESSAGE_READED":
                    mId = intent.getLongExtra("messageId", 0);
                    messageAdapter.markRead(mId);
                    break;
                case "Oblerex.Core.NEW_DIALOG_MESSAGE":
                    Message2 msg2 = (Message2) intent.getSerializableExtra("message");
                    // Messages from other senders are ignored. For this peer, the matching
                    // notification is cancelled, the row is appended and scrolled to, and the
                    // message is reported read at once.
                    if (skytag.equals(msg2.sender)) {
                        int notificationId = intent.getIntExtra("notificationId", 0);
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(notificationId);
                        messageAdapter.addMessage(msg2);
                        ((ListView) findViewById(R.id.messagesListView)).setSelection(messageAdapter.getCount() - 1);
                        // newestMessageId advances here only if it is already set.
                        if ((newestMessageId != null) && (msg2.id > newestMessageId)) {
                            newestMessageId = msg2.id;
                        }
                        Core.getInstance().readDialogMessage(msg2.id);
                    }
                    break;
                case "Oblerex.UserInfo.USER_PHOTO_LOADED":
                    String skytagPhoto = intent.getStringExtra("skytag");
                    if (skytag.equals(skytagPhoto)) {
                        updateUserStatus();
                    }
                    break;
                case "Oblerex.Core.NEW_USER_STATE":
                    String skytagNew = intent.getStringExtra("skytag");
                    if (skytag.equals(skytagNew)) {
                        updateUserStatus();
                    }
                    break;
            }
        }
    }
}
