/*
 * Backs the chat ListView with an in-memory list of Message2 rows, oldest first, which
 * DialogActivity grows at either end and updates in place. Own messages sent from this device are
 * also indexed by their code in messagesByTag, so send results are matched by code, while
 * delivered and read receipts are matched by id through a linear scan. Each mutator calls
 * notifyDataSetChanged. getView builds a row whose buttons carry the message as their tag, so
 * onClick can hand it to the MessageActionListener.
 */
package ru.oblerex.asteriumapp.dialogs;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.core.Message2;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class MessageAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Stored as each row's view tag to mark the own layout versus the peer's.
     */
    private final int viewTypeMine = 0;
    private final int viewTypeOther = 1;
    private final Context context;
    /**
     * prependMessages replaces this list with a new one; the other mutators change it in place.
     */
    private List<Message2> messages;
    /**
     * Only rows added through addPendingMessage are indexed; removeMessage drops entries, while
     * send results leave them.
     */
    private Map<String, Message2> messagesByTag = new ConcurrentHashMap<>();

    private final MessageActionListener listener;

    private String formatTime(Date date) {
        // Times within two days show as relative values such as "5 minutes ago".
        return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0).toString();
    }

    public MessageAdapter(Context context, List<Message2> messages, MessageActionListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    public interface MessageActionListener {
        void onRetry(Message2 msg);

        void onMenu(Message2 msg, View caller);

        void onCancel(Message2 msg);
    }

    /**
     * Updates the first row with this id and notifies even if it was already delivered; when no
     * row matches, nothing happens.
     */
    public void markDelivered(long msgId) {
        for (Message2 msg : messages) {
            if (msgId == msg.id) {
                if (!msg.isDelivered()) {
                    msg.markDelivered();
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Unknown tags are ignored. On success the row takes the server id, so id-based receipts can
     * find it; on failure newId is null and the id is left as it was.
     */
    public void updateSendStatus(String tag, boolean success, Long newId) {
        Message2 msg = messagesByTag.get(tag);
        if (msg != null) {
            msg.pending = false;
            // sent is a tri-state: null means pending, true means sent and false means failed,
            // which shows ctlPostFailed.
            msg.sent = success;
            if (newId != null) {
                msg.id = newId;
            }
            notifyDataSetChanged();
        }
    }

    public void appendMessages(List<Message2> m) {
        messages.addAll(m);
        notifyDataSetChanged();
    }

    /**
     * The row is indexed by code before it is appended; a repeated code replaces the earlier index
     * entry, while both rows stay in the list.
     */
    public void addPendingMessage(Message2 msg) {
        messagesByTag.put(msg.code, msg);
        addMessage(msg);
    }

    public void markRead(long msgId) {
        for (Message2 msg : messages) {
            if (msgId == msg.id) {
                if (!msg.isRead()) {
                    msg.markRead();
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Builds a new list with the older batch first, e.g. [5,6] + [7,8,9] gives [5,6,7,8,9], so
     * existing rows shift down by the batch size.
     */
    public void prependMessages(List<Message2> m) {
        List<Message2> newList = new ArrayList<>();
        newList.addAll(m);
        newList.addAll(messages);
        messages = newList;
        notifyDataSetChanged();
    }

    /**
     * Rows whose code is null are left in place.
     */
    public void removeMessage(Message2 msg) {
        if (msg.code != null) {
            messagesByTag.remove(msg.code);
            messages.remove(msg);
            notifyDataSetChanged();
        }
    }

    public void addMessage(Message2 m) {
        messages.add(m);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null past the end instead of throwing.
        return position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the message's hashCode, not its server id.
        return position < messages.size() ? messages.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message2 msg2 = (Message2) getItem(position);

        View view;
        boolean isOwn = msg2.own;
        if (isOwn) {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_message_my_list_item, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_message_person_list_item, null);
        }
        view.setTag(isOwn ? viewTypeMine : viewTypeOther);

        Utils.setViewAlpha(view, msg2.pending ? 0.5f : 1.0f);

        ((TextView) view.findViewById(R.id.lbDate)).setText(formatTime(msg2.date));

        ((TextView) view.findViewById(R.id.lbMessageText)).setText(msg2.text);
        if (isOwn) {
            // The delivered tick also shows for read messages, so a read row shows both icons.
            view.findViewById(R.id.imgDelivered).setVisibility(!msg2.isDelivered() && !msg2.isRead() ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.imgReaded).setVisibility(msg2.isRead() ? View.VISIBLE : View.GONE);
            // Only sent == false shows the failure controls; null (pending) and true both hide
            // them.
            view.findViewById(R.id.ctlPostFailed).setVisibility(msg2.sent == Boolean.FALSE ? View.VISIBLE : View.GONE);

            // Retry and cancel exist only on own rows; each button keeps the message in its tag
            // for onClick.
            View btnRetry = view.findViewById(R.id.btnRetry);
            btnRetry.setOnClickListener(this);
            btnRetry.setTag(msg2);

            View btnCancel = view.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(this);
            btnCancel.setTag(msg2);
        }


        View btnMenu = view.findViewById(R.id.btnMessageMenu);
        btnMenu.setOnClickListener(this);
        btnMenu.setTag(msg2);

        return view;
    }

    @Override
    public void onClick(View v) {
        // With a null listener, as in the placeholder adapter DialogActivity builds first, taps do
        // nothing.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btnRetry:
                    listener.onRetry((Message2) v.getTag());
                    break;
                case R.id.btnCancel:
                    listener.onCancel((Message2) v.getTag());
                    break;
                case R.id.btnMessageMenu:
                    listener.onMenu((Message2) v.getTag(), v);
                    break;
            }
        }
    }
}
