/*
 * Adapter for a hub's shared objects that keeps its own list of Device entries, sorted with
 * ObjectNameComparator. The constructor copies and sorts the given list. addObjects and
 * removeObjects build a new list from ids and then call notifyDataSetChanged, which is overridden
 * to dedupe first. Deduping keys the entries by id and swaps each one for Core's current copy
 * where Core has one, leaving one fresh row per id after each change notice.
 */
package ru.oblerex.asteriumapp.hubs2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.ObjectSpeedLabel;
import ru.umka.umkaapp.R;

public class ObjectListAdapter extends BaseAdapter {

    private final Context context;
    private List<Device> objects;
    private final long hubId;

    public ObjectListAdapter(Context ctx, long hubId, List<Device> objects) {
        super();
        this.context = ctx;
        this.hubId = hubId;
        this.objects = new ArrayList<Device>();
        this.objects.addAll(objects);
        Collections.sort(this.objects, getComparator());
    }

    
    /**
     * When two entries share an id, the later one in the list wins, unless Core has the object, in
     * which case Core's copy replaces both. Entries that Core no longer knows are kept as they
     * are. The HashMap loses the order, so the result is sorted again.
     */
    private void dedupe() {
        Map<Long, Device> dedupeMap = new HashMap<Long, Device>();
        for(Device o: objects) {
            Device updated = Core.getInstance().getObject(o.id);
            if(updated == null) {
                dedupeMap.put(o.id, o);
            }
            else {
                dedupeMap.put(o.id, updated);
            }
        }

        List<Device> allObjs = new ArrayList<Device>();
        allObjs.addAll(dedupeMap.values());
        Collections.sort(allObjs, getComparator());
        this.objects = allObjs;
    }

    public Comparator getComparator() {
        return new ru.oblerex.asteriumapp.objects.ObjectNameComparator();
    }

    
    /**
     * Appends Core's current Device for each id and skips ids Core does not know. An id already in
     * the list is added again and then merged by the dedupe in notifyDataSetChanged. For example,
     * list {5,7} with ids [7,9], where 9 is unknown, gives {5,7,7}, which is deduped to {5,7}.
     */
    public void addObjects(List<Long> ids) {
    
        List<Device> devices = new ArrayList<Device>();
        devices.addAll(this.objects);

        for(Long oid:ids) {
            Device device = Core.getInstance().getObject(oid);
            if(device == null) continue;
            devices.add(device);
        }
        Collections.sort(devices, getComparator());
        this.objects = devices;
        notifyDataSetChanged();
    }

    /**
     * Ids that are not present are ignored. Keying by id also collapses duplicate ids to the last
     * such entry before dedupe runs.
     */
    public void removeObjects(List<Long> ids) {
        Map<Long, Device> byId = new HashMap<Long, Device>();
        for(Device device: this.objects) {
            byId.put(device.id, device);
        }
        for(Long id: ids) byId.remove(id);
        List<Device> remaining = new ArrayList<Device>();
        remaining.addAll(byId.values());
        Collections.sort(remaining, getComparator());
        this.objects = remaining;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return this.objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions past the end give null; getView relies on receiving valid
        // positions.
        if(position < this.objects.size()) {
            return this.objects.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the device id, which HubObjectsFragment passes to its listener; past the
        // end it is 0.
        if(position < this.objects.size()) {
            Device o = this.objects.get(position);
            return o.id;
        }
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View objectView = view;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            objectView = inflater.inflate(R.layout.hub_object_list_item, null);
        }

        Device obj = (Device)getItem(i);

        TextView lbObjName = (TextView)objectView.findViewById(R.id.lbObjName);
        lbObjName.setText(obj.getName());

    	// --- Speed label + color ---
    	ObjectSpeedLabel sl = CoreUtils.buildDeviceStatusFull(objectView.getContext(), obj);
    	
        TextView lbObjSpeed = (TextView)objectView.findViewById(R.id.lbObjSpeed);
        lbObjSpeed.setText(sl.text);

        int speedColor;
        if(sl.lightColor) // Light - use light text color
        	speedColor = objectView.getResources().getColor(R.color.abc_list_text_light_color);
        else speedColor = objectView.getResources().getColor(R.color.abc_text_highlight);
        
        lbObjSpeed.setTextColor(speedColor);
        
        objectView.findViewById(R.id.objStatusLamp).setBackgroundResource(obj.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        TextView lbObjTs = (TextView)objectView.findViewById(R.id.lbObjTs);
        // Shows the creation time using MapsActivity's shared date format.
        lbObjTs.setText(MapsActivity.DATE_FORMAT.format(obj.createdAt));

        TextView lbOwnerSkytag = (TextView)objectView.findViewById(R.id.lbOwnerSkytag);
        lbOwnerSkytag.setText(obj.getStatusText());
        
        return objectView;
    }

    
    @Override
    public void notifyDataSetChanged() {
        // dedupe runs before observers are told, so getCount and getItem already reflect the
        // merged list when the list view redraws. It also runs for calls made from outside, such
        // as HubObjectsFragment.
        dedupe();
        super.notifyDataSetChanged();
    }
}
