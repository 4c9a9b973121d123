/*
 * Lists Core's devices that pass accepts, sorted by ObjectNameComparator, with a switch on each
 * row that shows and edits a set of selected ids owned by the caller. Flipping a switch, or
 * tapping its row, adds or removes the device id in that set and then reports onObjectToggled.
 * notifyDataSetChanged reloads the devices from Core before redrawing and leaves the selection set
 * as it is.
 */
package ru.oblerex.asteriumapp.geozone.objects;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.oblerex.asteriumapp.core.BitmapCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.ObjectSpeedLabel;
import ru.oblerex.asteriumapp.objects.ObjectNameComparator;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class ObjectListAdapter extends BaseAdapter {
	
	public static interface Listener {
		void onObjectToggled(long objectId, boolean on);
		void onSelectAll();
		void onClearSelection();
	}
	
    private final Context context;
    private List<Device> objects = new ArrayList<>();
    /**
     * The row switches change this set in place, so their edits appear in the set the caller
     * passed in.
     */
    private final Set<Long> selectedIds;
	private final ObjectListAdapter.Listener listener;

    public ObjectListAdapter(Context context, Listener listener, Set<Long> selectedIds) {
        this.context = context;
		this.selectedIds = selectedIds;
		this.listener = listener;
        loadObjects();
    }
	
	private void loadObjects() {
		// With a null context no devices are loaded, which gives ObjectListFragment an empty
		// placeholder.
		if(context!=null) {
			List<Device> objects = new ArrayList<>();
			Collection<Device> coreObjects = Core.getInstance().getObjects().values();
			for(Device obj : coreObjects) {
				if(accepts(obj)) {
					objects.add(obj);
				}
			}
			Collections.sort(objects, createComparator());
			this.objects = objects;
		}
	}

	public Comparator createComparator() {
		return new ObjectNameComparator();
	}

	/**
	 * Filter hook for subclasses; this class keeps every device.
	 */
	protected boolean accepts(Device object) {
		return true;
	}


	@Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null past the end rather than throwing.
        return position < objects.size() ? objects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < objects.size() ? objects.get(position).id : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row when one is given, so every widget below must be reset for this
        // device.
        if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.geozone_object_list_item, null);
        }
		final Device device = (Device) getItem(position);

        TextView lbObjectName = (TextView) view.findViewById(R.id.lbObjectName);
        lbObjectName.setText(device.getName());
		
        ObjectSpeedLabel label = CoreUtils.buildDeviceStatusFull(view.getContext(), device);
		
        TextView lbSpeed = (TextView) view.findViewById(R.id.lbSpeed);
        lbSpeed.setText(label.text);
        Resources res = view.getResources();
        // A light label gets the light list text color and any other gets the highlight color.
        lbSpeed.setTextColor(res.getColor(label.lightColor ? R.color.abc_list_text_light_color : R.color.abc_text_highlight));
        ImageView marker = (ImageView) view.findViewById(R.id.marker);
        marker.setImageBitmap(BitmapCache.getInstance().getBitmap(context, device.getIconResForState(), device.hue));
        // Offline devices show their marker at 40% opacity.
        Utils.setViewAlpha(marker, device.online ? 1.0f : 0.4f);
		final SwitchCompat swControl = (SwitchCompat) view.findViewById(R.id.swControl);
		swControl.setOnCheckedChangeListener(null); // detach the recycled row's listener before setChecked
		swControl.setChecked(selectedIds.contains(device.id));
		// The new listener captures this row's device, so a recycled row edits the correct id.
		swControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean on) {
				if(on) {
					selectedIds.add(device.id);
                } else {
					selectedIds.remove(device.id);
                }
				if(listener!=null) {
					listener.onObjectToggled(device.id, on);
				}
			}
		});
		// Tapping anywhere on the row toggles the switch, which runs the listener above.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				swControl.toggle();
			}
		});

		return view;
    }	
	
	@Override
	public void notifyDataSetChanged() {
		// Reloading first lets additions, removals and renames in Core show and re-sort on the
		// next draw.
		loadObjects();
		super.notifyDataSetChanged();
	}
}
