/*
 * Feeds a list view with one row per timeline entry, choosing a day, idle or drive layout by the
 * item's runtime type. Drive rows get a bar scaled against the total distance passed to the
 * constructor, and the entry given to setSelected shows a lamp. getView inflates a new row on
 * every call.
 */
package ru.oblerex.asteriumapp.track;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.umka.umkaapp.R;

public class TrackListAdapter extends BaseAdapter {
    private final Context context;
    private List<TrackItem> items;
    private double scale = 0;
    private TrackItem selected = null;

    public TrackListAdapter(Context context, List<TrackItem> items, long totalDistance) {
        this.context = context;
        this.items = items;

        // Adding 0.001 keeps the divisor above zero: a total of 0 gives a scale of 1000, while a
        // total of 10000 gives just under 0.0001 per unit of distance.
        this.scale = 1 / ((double) totalDistance + 0.001);
    }

    private View createDayView(DayItem dayItem) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.track_list_item_date, null);
        TextView ts = (TextView) rowView.findViewById(R.id.lbTs);
        ts.setText(TrackFormat.formatRange(context, dayItem, false));
        return rowView;
    }

    private View createIdleView(IdleItem idleItem) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.track_list_item_idle, null);
        TextView ts = (TextView) rowView.findViewById(R.id.lbTs);
        ts.setText(describeRange(idleItem));
        TextView duration = (TextView) rowView.findViewById(R.id.lbDuration);
        duration.setText(TrackFormat.formatDuration(context, idleItem.duration, false));
        // Compares by identity, and only rows built after setSelected reflect a new selection.
        if (idleItem == selected)
            rowView.findViewById(R.id.lamp).setVisibility(View.VISIBLE);
        return rowView;
    }

    private View createDriveView(DriveItem runItem) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.track_list_item_run, null);
        TextView ts = (TextView) rowView.findViewById(R.id.lbTs);
        ts.setText(describeRange(runItem));
        TextView distance = (TextView) rowView.findViewById(R.id.lbDistance);
        distance.setText(DistanceFormatter.formatKilometers(context, runItem.distance));
        FrameLayout bar = (FrameLayout) rowView.findViewById(R.id.bar);

        // The bar takes the drive's share of the total distance as its weight in the row's bar
        // space (weight sum 1), at least 0.3 of it.
        float width = (float) (runItem.distance * scale);
        // With a total of 10000, a drive of 5000 gets weight 0.5, while a drive of 1000 gets 0.1
        // and is raised to 0.3.
        if (width < 0.3f) width = 0.3f;

        // The cast below requires the bar's parent to be a LinearLayout; the params object is
        // changed in place.
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        ((LinearLayout.LayoutParams) lp).weight = width;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Changing the params in place does not trigger a new layout by itself, so one is
        // requested here.
        bar.requestLayout();

        FrameLayout color = (FrameLayout) bar.findViewById(R.id.barColor);
        // The drive's color is an ARGB value.
        color.setBackgroundColor(runItem.color);

        if (runItem == selected)
            rowView.findViewById(R.id.lamp).setVisibility(View.VISIBLE);

        return rowView;
    }

    /**
     * Gives 24-hour hours and minutes with leading zeros in the default time zone, for example
     * 07:05; seconds are dropped.
     */
    private String formatTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        final int hh = c.get(Calendar.HOUR_OF_DAY);
        final int mm = c.get(Calendar.MINUTE);

        return String.format("%02d:%02d", hh, mm);
    }

    /**
     * Returns null for any other TrackItem subclass.
     */
    private View createView(TrackItem ti) {
        if (ti instanceof DayItem) return createDayView((DayItem) ti);
        if (ti instanceof DriveItem) return createDriveView((DriveItem) ti);
        if (ti instanceof IdleItem) return createIdleView((IdleItem) ti);
        return null;
    }

    private String describeRange(TrackItem t) {
        return formatTime(t.startTime) + " \u2014 " + formatTime(t.stopTime);
    }

    public void setSelected(TrackItem t) {
        selected = t;
    }

    /**
     * TrackItem does not override equals, so this finds the same instance, or returns -1 if it is
     * absent.
     */
    public int indexOf(TrackItem t) {
        return items.indexOf(t);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's start time in milliseconds, so two items starting at the same
        // moment share an id. A position past the end gives 0.
        return position < items.size() ? items.get(position).startTime.getTime() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView((TrackItem) getItem(position));
    }
}
