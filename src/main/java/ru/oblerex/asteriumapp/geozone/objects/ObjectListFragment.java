/*
 * Hosts the object selection list for a geozone and relays choices to an activity that implements
 * ObjectListAdapter.Listener. The selected id set travels as a serializable argument. onCreate
 * builds the adapter over that set, so switch toggles edit it and are forwarded through
 * onObjectToggled. Select all and clear each build a new set and a new adapter instead of editing
 * the argument set, then notify the host. The list reloads on resume and on each object-list
 * broadcast received while resumed.
 */
package ru.oblerex.asteriumapp.geozone.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

public class ObjectListFragment extends Fragment implements ObjectListAdapter.Listener {
	/**
	 * Empty placeholder built with a null context; onCreate replaces it.
	 */
	private ObjectListAdapter adapter = new ObjectListAdapter(null, null, new HashSet<Long>());
	private ObjectListAdapter.Listener listener;
	private ObjectListFragment.UpdateReceiver updateReceiver;			

	public static ObjectListFragment newInstance(int zoneAlertingMode, Set<Long> objectIds) {
		ObjectListFragment fragment = new ObjectListFragment();
		Bundle args = new Bundle();
		args.putInt("filter", zoneAlertingMode);
		// The cast needs a Set that is Serializable, such as HashSet; any other set throws
		// ClassCastException here.
		args.putSerializable("objects", (Serializable)objectIds);			
		fragment.setArguments(args);
		return fragment;
	}
	
	private void updateEmptyView() {
		// Also guards the call from onCreate, which runs before any view exists.
		if(getView()==null||adapter==null) {
			return;
        }
		getView().findViewById(R.id.lbNoObjects).setVisibility(adapter.getCount()>0 ? View.GONE : View.VISIBLE);		
	}
	
	@Override
	public void onObjectToggled(long objectId, boolean on) {
		if(listener!=null) {
			listener.onObjectToggled(objectId, on);
        }
	}
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ObjectListAdapter.Listener) {
            // Otherwise the listener stays null, and toggles and button presses reach no host.
            this.listener = (ObjectListAdapter.Listener) context;
        }
    }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		int filterMode = args.getInt("filter", 0);
		Set<Long> objectIds = (Set<Long>) args.getSerializable("objects");
		// The adapter edits objectIds itself, so the argument set holds the current selection.
		adapter = new ObjectListAdapter(getContext(), this, objectIds);
		updateEmptyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_geozone_object_list, container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.objectListView);
		listView.setAdapter(adapter);
		Button clearSelection = (Button) rootView.findViewById(R.id.btnClearSelection);
		clearSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClearSelection();
			}			
		});
		Button selectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSelectAll();
			}			
		});
		updateEmptyView();
		return rootView;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.listener =null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistered here and registered again in onResume, which reloads the list for the
		// updates that arrived while paused.
		MyApp.unregisterLocalReceiver(updateReceiver);
	}	

	@Override
	public void onResume() {
		super.onResume();
		updateReceiver = new ObjectListFragment.UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocalReceiver(updateReceiver, filter);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateEmptyView();		
	}
		
	private class UpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch(intent.getAction()) {
				case "Oblerex.Core.OBJECT_LIST_UPDATED":
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
						updateEmptyView();
					}
					break;
			}
		}
	}

	@Override
	public void onSelectAll() {
		// Needs the view to exist; the buttons that call this method live in that view.
		ListView listView = (ListView) getView().findViewById(R.id.objectListView);
		HashSet<Long> objectIds = new HashSet<>();
		// Takes every key in Core's object map, so the switch on every row shows on.
		objectIds.addAll(Core.getInstance().getObjects().keySet());
		// A fresh adapter over the new set; the set from the arguments is left unchanged.
		adapter = new ObjectListAdapter(getContext(), this, objectIds);
		listView.setAdapter(adapter);
		if(listener!=null) {
			listener.onSelectAll();
        }
	}

	@Override
	public void onClearSelection() {
		ListView listView = (ListView) getView().findViewById(R.id.objectListView);
		// Same swap with an empty set, so the switch on every row shows off.
		adapter = new ObjectListAdapter(getContext(), this, new HashSet<Long>());
		listView.setAdapter(adapter);
		if(listener!=null) {
			listener.onClearSelection();
        }		
	}
}
