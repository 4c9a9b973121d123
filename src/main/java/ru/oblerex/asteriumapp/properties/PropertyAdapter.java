/*
 * Binds PropertyItem entries to table-style rows showing a name, a value and a coloured lamp icon.
 * Rows are recycled, so every field is set again on each call. The lamp images switch to
 * alternative drawables when Utils.isWatch is true. An item with an empty name hides its lamp and
 * name and centres the row, leaving only the value shown.
 */
package ru.oblerex.asteriumapp.properties;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class PropertyAdapter extends BaseAdapter {
    private final List<PropertyItem> items;
    private Context context;

    public PropertyAdapter(Context context, List<PropertyItem> items) {
        this.context = context;
        this.items = items;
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
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (null == convertView) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.object_property_item, null);
        }

        PropertyItem item = items.get(i);

        TextView lbName = (TextView) convertView.findViewById(R.id.lbPropName);
        lbName.setText(item.name);

        TextView lbValue = (TextView) convertView.findViewById(R.id.lbPropValue);
        lbValue.setText(item.value);

        ImageView lbLamp = (ImageView) convertView.findViewById(R.id.lbPropLamp);

        boolean isWatch = Utils.isWatch();
        // Codes 0 to 3 map to gray, orange, green and red. Any other value leaves the image as it
        // was, so a recycled row keeps its previous lamp.
        switch (item.lamp) {
            case 0: lbLamp.setImageResource(isWatch ? R.drawable.ic_lamp_gray_r : R.drawable.ic_lamp_gray); break;
            case 1: lbLamp.setImageResource(isWatch ? R.drawable.ic_lamp_orange_r : R.drawable.ic_lamp_orange); break;
            case 2: lbLamp.setImageResource(isWatch ? R.drawable.ic_lamp_green_r : R.drawable.ic_lamp_green); break;
            case 3: lbLamp.setImageResource(isWatch ? R.drawable.ic_lamp_red_r : R.drawable.ic_lamp_red); break;
        }
        // Visibility is set both ways, not only hidden, because a recycled view may have been
        // hidden for an earlier nameless item.
        int vis = item.name.length() < 1 ? View.GONE : View.VISIBLE;
        lbLamp.setVisibility(vis);
        lbName.setVisibility(vis);

        // Центруем точку, если имя не задано
        TableRow row = (TableRow)convertView.findViewById(R.id.objectPropertyRow);
        row.setGravity(vis == View.VISIBLE ? Gravity.LEFT : Gravity.CENTER);

        return convertView;
    }
}
