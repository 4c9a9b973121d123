/*
 * Binds hub messages to list rows. Each row shows the sender's name, skytag, relative send time,
 * text, online lamp and photo. It also has a failed-send panel with retry and cancel buttons, and
 * a small map for each location attachment. Rows dim to half opacity while a message is pending.
 * The caller adds messages through the append, prepend and local methods and reports send outcomes
 * through updateSendResult. Button taps come back through MessageActionListener. knownSenders lets
 * refreshUser skip redraws for users who wrote none of the held messages.
 */
package ru.oblerex.asteriumapp.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.oblerex.asteriumapp.message.Attachment;
import ru.oblerex.asteriumapp.message.LocationAttachment;
import ru.oblerex.asteriumapp.message.Message2;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/**
 * List adapter for hub messages, newest first; messagesByKey finds a message by its clientKey to
 * update its send result.
 */
public class MessageListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Receives taps from a row's buttons; the message comes from the tapped button's tag.
     */
    public interface MessageActionListener {
        void onRetry(Message2 m);
        void onMenu(Message2 m, View v);
        void onCancel(Message2 m);
    }

    /**
     * The list passed in is kept and changed in place by append, prepend, local add and remove.
     * prependMessages is the exception: it swaps in a new list.
     */
    private List<Message2> messages;
    private final Context context;
    private final int adminColor;
    private final int accentColor;
    private final MessageActionListener listener;

    /**
     * Filled only by prependMessage and emptied by removeMessage. Messages given to the
     * constructor or the other add methods are not in it.
     */
    private Map<String, Message2> messagesByKey = new ConcurrentHashMap<>();

    /**
     * Skytags seen in any added message. It only grows, since removeMessage leaves it alone.
     */
    private Set<String> knownSenders = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private String ownerSkytag = null;

    /**
     * Colours are resolved once here. The initial messages are registered as senders but are not
     * keyed.
     */
    public MessageListAdapter(Context context, List<Message2> messages, String ownerSkytag, MessageActionListener listener) {
        adminColor = context.getResources().getColor(R.color.abc_hub_admin_color);
        accentColor = context.getResources().getColor(R.color.abc_accent_color);

        this.ownerSkytag = ownerSkytag;
        this.context = context;
        this.messages = messages;
        this.listener = listener;

        registerSenders(messages);
    }

    /**
     * Uses second resolution and a two-day cutoff: times within two days of now read as relative,
     * older ones as a date with time.
     */
    private String formatDate(Date date) {
        return DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, 0).toString();
    }

    /**
     * The context must be an AppCompatActivity, because each map is added through its support
     * fragment manager. Attachments of other kinds are skipped.
     */
    private void addLocationAttachments(LinearLayout attachments, Message2 item, View view) {
        for (Attachment a: item.attachments) {
            if(a instanceof LocationAttachment) {
                FrameLayout map = new FrameLayout(context);
                // Each container takes the message hash plus the attachment's index as its id,
                // and the map fragment is put into it by that id.
                map.setId(item.hashCode() + item.attachments.indexOf(a));

                // 150 dp converted to pixels for the screen density; at density 2.0 this gives 300
                // px.
                int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, context.getResources().getDisplayMetrics());

                if(map.getLayoutParams() == null) {
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                    map.setLayoutParams(lp);
                } else {
                    ViewGroup.LayoutParams lp = map.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = h;
                    map.requestLayout();
                }

                attachments.addView(map);

                GoogleMapOptions options = new GoogleMapOptions();
                // Lite mode draws a static map image, which suits many maps inside a scrolling
                // list.
                options.liteMode(true);
                SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
                final LocationAttachment location = (LocationAttachment)a;
                // Once the map is ready, it centres at zoom 15 on the point, draws a circle whose
                // radius in metres is the reported accuracy, and adds a marker there.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.lat, location.lon), 15));
                        googleMap.addCircle(new CircleOptions()
                                .center(new LatLng(location.lat, location.lon))
                                .radius(location.accuracy)
                                .fillColor(Color.parseColor("#258185bb"))
                                .strokeColor(Color.parseColor("#AF8185bb"))
                                .strokeWidth(2.0f));
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(location.lat, location.lon)));
                    }
                });
                // Kept on its container, so a rebind of the row removes it.
                map.setTag(mapFragment);
                ((android.support.v7.app.AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(map.getId(), mapFragment).commit();
            }
        }
    }

    /**
     * Redraws the whole list only if this user wrote at least one held message; other skytags are
     * ignored.
     */
    public void refreshUser(String skytag) {
        if(knownSenders.contains(skytag)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the message by client key, and an unknown key changes nothing. A null messageId keeps
     * the current id.
     */
    public void updateSendResult(String key, boolean success, Long messageId) {
        Message2 m = messagesByKey.get(key);

        if(m != null) {
            m.pending = false;
            m.sent = success;

            if(messageId != null)
                m.messageId = messageId;

            notifyDataSetChanged();
        }
    }

    /**
     * Adds the messages at the end, below the current ones, in the given order.
     */
    public void appendMessages(List<Message2> messages) {
        registerSenders(messages);

        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * The only add method that keys the message, so updateSendResult and removeMessage can find it
     * later.
     */
    public void prependMessage(Message2 message) {
        if(message.skytag != null)
            knownSenders.add(message.skytag);

        messages.add(0, message);
        messagesByKey.put(message.clientKey, message);

        notifyDataSetChanged();
    }

    /**
     * Builds a new list with the given messages above the current ones. For example, current [c,
     * d] prepended with [a, b] gives [a, b, c, d].
     */
    public void prependMessages(List<Message2> messages) {
        registerSenders(messages);

        List<Message2> list = new ArrayList<>();

        list.addAll(messages);
        list.addAll(this.messages);

        this.messages = list;
        notifyDataSetChanged();
    }

    /**
     * A message without a clientKey is not removed at all. Otherwise its key entry and the same
     * object in the list are both removed.
     */
    public void removeMessage(Message2 msg) {
        if(msg.clientKey != null) {
            messagesByKey.remove(msg.clientKey);
            messages.remove(msg);
            notifyDataSetChanged();
        }
    }

    /**
     * Null skytags are skipped because the backing concurrent map does not accept null keys.
     */
    public void registerSenders(List<Message2> messages) {
        for (Message2 m: messages) {
            if(m.skytag != null)
                knownSenders.add(m.skytag);
        }
    }

    /**
     * Unlike prependMessage, this does not enter the message in messagesByKey, so send results
     * cannot find it.
     */
    public void addLocalMessage(Message2 message) {
        if(message.skytag != null)
            knownSenders.add(message.skytag);

        messages.add(0, message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null rather than an exception.
        return (position < messages.size()) ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The message's hash code serves as the row id; past the end the id is 0.
        return (position < messages.size()) ? messages.get(position).hashCode() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message2 item = (Message2)getItem(position);

        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(context);
            convertView = li.inflate(R.layout.hub_message_list_item, null);
        }

        // Half opacity marks a message still being sent.
        Utils.setViewAlpha(convertView, item.pending ? 0.5f : 1.0f);

        TextView lbUsername = (TextView)convertView.findViewById(R.id.lbUsername);
        // The name shows the skytag without its suffix, and the full skytag goes in the line
        // below.
        lbUsername.setText(CoreUtils.stripSuffix(item.skytag));

        // The hub owner's messages take the admin colour; the skytag is null while the user has
        // none.
        lbUsername.setTextColor(TextUtils.equals(item.skytag, ownerSkytag) ? adminColor : accentColor);

        ((TextView)convertView.findViewById(R.id.lbSkytag)).setText(item.skytag);
        ((TextView)convertView.findViewById(R.id.lbDate)).setText(formatDate(item.sentDate));
        ((TextView)convertView.findViewById(R.id.lbMessageText)).setText(item.text);

        View vUserStatusLamp = convertView.findViewById(R.id.userStatusLamp);

        // online may be null when the status is unknown; only TRUE shows the online colour.
        Boolean online = IconCache.getInstance().isOnline(item.skytag);
        vUserStatusLamp.setBackgroundResource(Boolean.TRUE == online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        ImageView uphoto = (ImageView)convertView.findViewById(R.id.userPhoto);
        if(item.skytag != null) {
            Bitmap image = Core.getInstance().getImageCache().getBitmap(item.skytag);
            if (image == null) {
                uphoto.setImageResource(R.mipmap.ic_user_photo_small);
            } else {
                uphoto.setImageBitmap(image);
            }
        }

        View btnMessageMenu = convertView.findViewById(R.id.btnMessageMenu);
        // Each button carries the message in its tag so onClick knows which row was tapped.
        btnMessageMenu.setTag(item);
        btnMessageMenu.setOnClickListener(this);

        // Only an explicit failure shows the retry panel. A null sent, meaning no result yet,
        // hides it, and so does true.
        boolean isFailed = (Boolean.FALSE == item.sent);
        convertView.findViewById(R.id.ctlPostFailed).setVisibility((isFailed) ? View.VISIBLE : View.GONE);

        View btnRetry = convertView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        btnRetry.setTag(item);

        View btnCancel = convertView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnCancel.setTag(item);

        LinearLayout attachments = (LinearLayout)convertView.findViewById(R.id.attachments);
        // Cleared first because recycled rows still hold the previous message's attachment views,
        // whose map fragments go with them.
        for (int i = 0; i < attachments.getChildCount(); i++) {
            if (attachments.getChildAt(i).getTag() instanceof SupportMapFragment) {
                ((android.support.v7.app.AppCompatActivity)context).getSupportFragmentManager().beginTransaction().remove((SupportMapFragment) attachments.getChildAt(i).getTag()).commit();
            }
        }
        attachments.removeAllViews();

        if(item.attachments.size() > 0) {
            addLocationAttachments(attachments, item, convertView);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped when there is no listener. Otherwise the tag set in getView gives the
        // message and the view id picks the action.
        if(listener != null) {
            Message2 msg = (Message2)v.getTag();
            switch (v.getId()) {
                case R.id.btnRetry:
                    listener.onRetry(msg);
                    break;
                case R.id.btnMessageMenu:
                    listener.onMenu(msg, v);
                    break;
                case R.id.btnCancel:
                    listener.onCancel(msg);
                    break;
            }
        }
    }
}
