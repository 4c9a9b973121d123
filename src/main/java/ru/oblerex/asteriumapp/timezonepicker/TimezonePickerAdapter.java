/*
 * Adapts a list of timezone entries to list rows, filling each row's name and description labels
 * from the entry at that position.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.umka.umkaapp.R;

public class TimezonePickerAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * The caller's list is kept by reference, so the count and the items read from it follow that
     * same list.
     */
    private final List<TimezoneEntry> timezones;
    private final Integer selectedIndex;

    public TimezonePickerAdapter(Context context, List<TimezoneEntry> timezones, Integer selectedIndex)
    {
        this.context = context;
        this.timezones = timezones;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount()
    {
        return timezones.size();
    }

    @Override
    public Object getItem(int position)
    {
        return timezones.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are inflated once and then reused through convertView. Both labels are set every
        // time, so a recycled row never shows the previous entry's text.
        TimezoneEntry entry = (TimezoneEntry)getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.timezone_list_item, null);

        ((TextView)convertView.findViewById(R.id.lbName)).setText(entry.name);
        ((TextView)convertView.findViewById(R.id.lbDesc)).setText(entry.description);

        return convertView;
    }
}
