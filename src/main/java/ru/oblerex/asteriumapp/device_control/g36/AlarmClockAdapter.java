/*
 * Backs a list view with a list of AlarmClock items, drawing each row with its name, formatted
 * time, repeat description and a colored badge. The adapter keeps the caller's list object itself,
 * not a copy, so changes the caller makes to it show up when the view next asks for rows.
 */
package ru.oblerex.asteriumapp.device_control.g36;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.asteriumapp.core.AlarmClock;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class AlarmClockAdapter extends BaseAdapter {
    private List<AlarmClock> alarms;
    private final Context context;

    public AlarmClockAdapter(Context ctx, List<AlarmClock> alarms) {
        this.context = ctx;
        this.alarms = alarms;
    }

    public List<AlarmClock> getAlarms() {
        return alarms;
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null past the end instead of throwing. getView casts and dereferences the
        // result, so it relies on i being in range.
        return i < alarms.size() ? alarms.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View alarmView = view;
        // A recycled row view is reused and only its fields are rewritten, so every field must be
        // set on each call or old values would show.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            alarmView = inflater.inflate(R.layout.alarm_clock_list_item, null);
        }

        // The badge level cycles with the row position: enabled rows 0, 1, 2, 3 get levels 1, 2,
        // 3, 1.
        AlarmClock alarm = (AlarmClock)getItem(i);

        // Seting badge color
        LevelListDrawable ld = (LevelListDrawable)alarmView.findViewById(R.id.badge).getBackground();
        // Levels from 1 to 3 for enabled alarms, 0 for disabled
        ld.setLevel(alarm.enabled ? i % 3 + 1 : 0);

        ((TextView)alarmView.findViewById(R.id.lbName)).setText(alarm.name);
        ((TextView)alarmView.findViewById(R.id.lbTime)).setText(Utils.formatTime(alarm.hours, alarm.minutes));
        ((TextView)alarmView.findViewById(R.id.lbDays)).setText(alarm.describeRepeat(context));

        return alarmView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
