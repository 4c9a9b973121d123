/*
 * Shows the geozone list and hands user actions to the hosting activity when it implements
 * Listener. A row tap calls onGeozoneSelected, the edit button calls onGeozoneEdit and the add
 * button calls onAddGeozone. The always-show switch saves the preference before calling
 * onAlwaysShowChanged. The list is rebuilt with a fresh adapter on each resume and on each
 * geozone-list broadcast that arrives while resumed, and a label appears when Core has no
 * geozones.
 */
package ru.oblerex.asteriumapp.geozone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

public class GeozoneListFragment extends Fragment implements View.OnClickListener {
	
	private GeozoneListFragment.Listener listener;
    /**
     * Placeholder with no rows, built with a null context before the fragment has one; onCreate
     * and refreshList replace it.
     */
    private GeozoneListAdapter adapter = new GeozoneListAdapter(null, null);    
    private BroadcastReceiver updateReceiver;
    
    public static interface Listener {
        void onGeozoneSelected(long geozoneId);
		void onGeozoneEdit(long geozoneId);
        void onAlwaysShowChanged(boolean showOnMap);
        void onAddGeozone();
    }

    public static GeozoneListFragment newInstance() {
        GeozoneListFragment fragment = new GeozoneListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
	private void updateEmptyView() {
		// Reads Core's count rather than the adapter's, and needs the view to exist.
		int count = Core.getInstance().getGeozoneCount();
		getView().findViewById(R.id.lbNoGeozones).setVisibility(count>0 ? View.GONE : View.VISIBLE);
	}
	
    private void refreshList() {
        // A new adapter re-reads and re-sorts Core's geozones; the caller must ensure getView is
        // not null.
        adapter = new GeozoneListAdapter(getContext(), this);
        ((ListView)getView().findViewById(R.id.geozoneListView)).setAdapter(adapter);
		updateEmptyView();
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement Listener leaves it null, so every callback is skipped.
        if(context instanceof Listener) {
			listener = (Listener) context;
        } else {
			listener = null;
        }
    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId())  {
            case R.id.btnEdit:
                if(listener!=null) {
                    // The tag is the Long set by GeozoneListAdapter.getView; only the btnEdit
                    // views carry it.
                    long geoId = (long) view.getTag();
                    listener.onGeozoneEdit(geoId);
                }
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This adapter is replaced by refreshList in onResume before any ListView uses it.
        adapter = new GeozoneListAdapter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_geozone_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.geozoneListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long geozoneId) {
                if(listener!=null) {
                    listener.onGeozoneSelected(geozoneId);
                }
            }
        });
        FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.btnAddGeozone);
        fab.attachToListView(listView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onAddGeozone();
            }
        });
        SwitchCompat swAlwaysShow = (SwitchCompat) rootView.findViewById(R.id.swAlwaysShow);
        // The switch is set before its change listener is attached, so restoring the saved state
        // neither writes it back nor notifies the host.
        swAlwaysShow.setChecked(Prefs.getInstance().isAlwaysShowGeozones());
        swAlwaysShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean show) {
                Prefs.getInstance().setAlwaysShowGeozones(show);
                if(listener!=null)
                    listener.onAlwaysShowChanged(show);
            }
        });
        return rootView;
    }
    
    @Override
    public void onDetach() {
		this.listener = null;
        super.onDetach();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        MyApp.unregisterLocalReceiver(updateReceiver);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.GEOZONE_LIST_UPDATED");
        MyApp.registerLocalReceiver(updateReceiver, filter);
        // Reloads here as well, because updates sent while paused were never received.
        refreshList();
    }    
    
    private class UpdateReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives with no view present is dropped, since refreshList needs
            // the view.
            if(getView()==null) {
                return;
            }
            switch(intent.getAction()) {
                case "Oblerex.Core.GEOZONE_LIST_UPDATED":
                    refreshList();
                    break;
            }
        }
    }
}
