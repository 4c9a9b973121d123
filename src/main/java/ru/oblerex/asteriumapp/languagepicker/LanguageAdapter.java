/*
 * Feeds a list of LanguageItem entries to a list view, one row per entry. It inflates the language
 * row layout only when no recycled view is given, then sets the row's label to the entry's display
 * name.
 */
package ru.oblerex.asteriumapp.languagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.umka.umkaapp.R;

public class LanguageAdapter extends BaseAdapter {
    private final List<LanguageItem> items;
    private final Context context;
    private final Integer selected;

    public LanguageAdapter(Context context, List<LanguageItem> items, Integer selected) {
        this.context = context;
        this.items = items;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; the picker reads clicks by position, not by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LanguageItem item = (LanguageItem) getItem(i);

        if (null == view)
            view = LayoutInflater.from(context).inflate(R.layout.language_list_item, null);

        TextView lbName = (TextView) view.findViewById(R.id.lbName);
        lbName.setText(item.displayName);

        return view;
    }
}
