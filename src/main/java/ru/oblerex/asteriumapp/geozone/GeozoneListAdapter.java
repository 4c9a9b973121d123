/*
 * Supplies one list row per geozone in Core, sorted by GeozoneNameComparator when the adapter is
 * built. Each row shows the radius in meters with a bar placed by its radius step, the name, and
 * the names of the covered objects. Its edit button carries the geozone id as a tag for the click
 * listener. The rows are a snapshot taken in the constructor, so seeing changes means building a
 * new adapter, as GeozoneListFragment does.
 */
package ru.oblerex.asteriumapp.geozone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.umka.umkaapp.R;

public class GeozoneListAdapter extends BaseAdapter {

    private final Context context;
    private List<Geozone> geozones = new ArrayList<>();
    private View.OnClickListener clickListener;

    public GeozoneListAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        loadGeozones();
    }

    private void loadGeozones() {
        // With a null context the list stays empty; GeozoneListFragment builds such a placeholder
        // in a field initializer.
        if(context!=null) {
            List<Geozone> geozones = new ArrayList<>();
            Collection<Geozone> coreGeozones = Core.getInstance().getGeozones().values();
            for(Geozone geozone : coreGeozones) {
                geozones.add(geozone);
            }
            Collections.sort(geozones, createComparator());
            this.geozones = geozones;
        }
    }

    public Comparator createComparator() {
        return new GeozoneNameComparator();
    }

    @Override
    public int getCount() {
        return geozones.size();
    }

    @Override
    public Object getItem(int position) {
        return geozones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A position past the end gives id 0 instead of throwing.
        return position < geozones.size() ? geozones.get(position).geozoneId : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Geozone geozone = (Geozone) getItem(position);
        // Inflates a new row on every call; the view passed in for reuse is ignored.
        View listItem = LayoutInflater.from(context).inflate(R.layout.circle_geozone_list_item, null);
        TextView lbRadius = (TextView) listItem.findViewById(R.id.lbRadius);
        // The radius is truncated, so 150.9 shows as 150.
        lbRadius.setText(context.getString(R.string.abc_label_radius_meter, (int)geozone.getRadius()));
        ProgressBar pbRadius = (ProgressBar) listItem.findViewById(R.id.pbRadius);
        pbRadius.setMax(DefaultGeozone.getRadiusStepCount());
        // Progress is the step index plus one, so index 0 shows 1 of getRadiusStepCount.
        pbRadius.setProgress(DefaultGeozone.indexOfRadius((int) geozone.getRadius())+1);
        TextView lbName = (TextView) listItem.findViewById(R.id.lbGeozoneName);
        // An empty name falls back to the id, so a geozone with id 42 shows as "ID: 42".
        lbName.setText(geozone.name.length()<1 ? "ID: "+geozone.geozoneId : geozone.name);
        StringBuilder objectsText = new StringBuilder();
        for(long objId : geozone.objectIds) {
            Device obj = Core.getInstance().getObject(objId);
            // Ids with no device in Core are skipped, and the remaining names are joined as "A,
            // B".
            if(obj!=null) {
                if(objectsText.length()>0)
                    objectsText.append(", ");
                objectsText.append(obj.name);
            }
        }
        TextView lbObjects = (TextView) listItem.findViewById(R.id.lbObjects);
        lbObjects.setText(objectsText.toString());
        ImageView btnEdit = (ImageView) listItem.findViewById(R.id.btnEdit);
        // Stored as a boxed Long, which GeozoneListFragment.onClick casts back to read the id.
        btnEdit.setTag(geozone.geozoneId);
        if(clickListener!=null) {
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view);
                }
            });
        }
        return listItem;
    }
}
