/*
 * Builds the tracker list rows from Core's device map. reload keeps the devices that pass
 * isVisible (by default those with the own flag), sorts them with ObjectNameComparator and swaps
 * the new list in whole. The constructor and every notifyDataSetChanged run it, so data is re-read
 * from Core before each redraw. getView fills a row with status lamp, name, status text, tinted
 * marker and hub names, and tags the marker and menu icons with the device id so onClick can pass
 * it to the Listener.
 */
package ru.oblerex.asteriumapp.mytrackers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.core.ObjectSpeedLabel;
import ru.oblerex.asteriumapp.objects.ObjectNameComparator;
import ru.oblerex.asteriumapp.ui2.ColorUtils;
import ru.umka.umkaapp.R;

public class TrackerListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Callbacks for the two icons of a row; both get the device id read back from the clicked
     * view's tag.
     */
    public interface Listener {

        /**
         * на иконке маркера - нажатие на трекер
         */
        void onTrackerClick(long deviceId);

        /**
         * на иконке меню - настройки трекера
         */
        void onTrackerSettings(long deviceId);
    }

    private List<Device> trackers = new ArrayList<>();
    private final Context context;
    private Listener listener;

    public TrackerListAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        reload();
    }

    private void reload() {
        // With a null context nothing is read and the list keeps its previous contents, empty
        // right after construction.
        if (context != null) {
            // take all trackers
            List<Device> list = new ArrayList<>();
            for (Device device : Core.getInstance().getObjects().values()) {
                if (isVisible(device)) {
                    list.add(device);
                }
            }

            // sort
            Collections.sort(list, getComparator());
            // The field is replaced only after sorting, so readers see either the old list or the
            // finished new one.
            trackers = list;
        }
    }

    public Comparator getComparator() {
        return new ObjectNameComparator();
    }

    /**
     * Overridable filter; this base version keeps only devices whose own flag is set.
     */
    protected boolean isVisible(Device device) {
        return device.own;
    }

    @Override
    public int getCount() {
        return trackers.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null here and 0 from getItemId.
        return position < trackers.size() ? trackers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < trackers.size() ? trackers.get(position).id : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled; every view in the row is set again below on each call, so a
            // reused row keeps nothing of its previous device.
            convertView = LayoutInflater.from(context).inflate(R.layout.my_tracker_list_item, null);
        }

        // заполнение данными
        Device tracker = (Device) getItem(position);

        View statusLamp = convertView.findViewById(R.id.objStatusLamp);
        statusLamp.setBackgroundResource(tracker.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        TextView lbName = (TextView) convertView.findViewById(R.id.lbObjectName);
        lbName.setText(tracker.getName());

        // статус трекера
        ObjectSpeedLabel sp = CoreUtils.buildDeviceStatusFull(convertView.getContext(), tracker);

        TextView lbSpeed = (TextView) convertView.findViewById(R.id.lbSpeed);
        lbSpeed.setText(sp.text);
        lbSpeed.setTextColor(convertView.getResources().getColor(
                sp.lightColor ? R.color.abc_list_text_light_color : R.color.abc_text_highlight));

        ImageView imgMarker = (ImageView) convertView.findViewById(R.id.marker);
        imgMarker.setImageBitmap(ColorUtils.loadTintedIcon(context, tracker.getIconResOnline(), tracker.hue));
        // The id is boxed to a Long in the tag and unboxed with a cast in onClick.
        imgMarker.setTag(tracker.id);
        imgMarker.setOnClickListener(this);

        // Each key of the device's notes map is looked up as a hub id, unknown ids are skipped,
        // and the separator goes only before a second or later name. Example: keys 3 and 7 with
        // only hub 3 known as "Home" give "Home"; both known as "Home" and "Work" give "Home,
        // Work", in the map's iteration order.
        Iterator<Long> iter = tracker.notes.keySet().iterator();
        StringBuilder all = new StringBuilder();
        while (iter.hasNext()) {
            long hubId = iter.next();
            Group hub = Core.getInstance().getHubs().get(hubId);
            if (hub != null) {
                if (all.length() > 0) all.append(", ");
                all.append(hub.name);
            }
        }
        TextView lbHubList = (TextView) convertView.findViewById(R.id.lbHubList);
        lbHubList.setText(all.toString());

        // нажатие на иконку MENU
        ImageView imgMenu = (ImageView) convertView.findViewById(R.id.config);
        imgMenu.setTag(tracker.id);
        imgMenu.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading before the base call makes the list redraw from the fresh data.
        reload();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so one listener serves the icons of every row; clicks are
        // dropped when no Listener was given.
        switch (v.getId()) {
            case R.id.marker: {
                long objectId = (Long) v.getTag();
                if (listener != null) {
                    listener.onTrackerClick(objectId);
                }
                break;
            }
            case R.id.config: {
                long objectId = (Long) v.getTag();
                if (listener != null) {
                    listener.onTrackerSettings(objectId);
                }
                break;
            }
        }
    }
}
