package ru.oblerex.asteriumapp.device_control;

import android.support.v4.app.Fragment;

/**
 * Control panel of an own device with status 400, shown over the map.
 */
public class DeviceControlFragment extends Fragment {
	public static DeviceControlFragment newInstance(long oid) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}
}
