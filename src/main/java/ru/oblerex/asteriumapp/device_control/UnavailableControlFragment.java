/*
 * Shows a fixed placeholder layout for an object that has no control screen, with only a
 * properties button wired to the object id. newInstance stores the id and the read-only flag in
 * the arguments, onCreate reads them back and onCreateView uses them. An instance therefore needs
 * to come from newInstance so that getArguments is not null.
 */
package ru.oblerex.asteriumapp.device_control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.umka.umkaapp.R;

public class UnavailableControlFragment extends Fragment {
	private long oid;
	private boolean readonly;
	
	
	public static UnavailableControlFragment newInstance(long oid, boolean readonly) {
		UnavailableControlFragment newInst = new UnavailableControlFragment();
		
		Bundle args = new Bundle();
		args.putLong("oid", oid);
		args.putBoolean("readonly", readonly);
		newInst.setArguments(args);
		return newInst;
	}
	
	/**
	 * The empty public constructor lets the system re-create the fragment; its state then comes
	 * back from the saved arguments.
	 */
	public UnavailableControlFragment() {
		super();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.oid = getArguments().getLong("oid");
        this.readonly = getArguments().getBoolean("readonly");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_control_from_map_unavailable, container, false);
    	CoreUtils.bindPropertiesButton(rootView, oid, !readonly); // "Properties" button - enabled unless read-only
        return rootView;
    }
}
