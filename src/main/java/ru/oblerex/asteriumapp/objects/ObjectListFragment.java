/*
 * Shows Core's devices in a ListView using ObjectListAdapter. newInstance stores the filter, eye
 * mode and hub id; onCreate reads them and builds the adapter, passing eye mode as its sharing
 * mode and this fragment as its share listener. ObjectListReceiver, registered between onResume
 * and onPause, re-reads the list on OBJECT_LIST_UPDATED and, in eye mode, asks Core for the hub's
 * share state again on reconnect. Item clicks pass the device id to the host activity, which
 * onAttach requires to implement OnObjectSelectedListener. Share toggles are turned into Core
 * share or revoke calls for the hub.
 */
package ru.oblerex.asteriumapp.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.umka.umkaapp.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnObjectSelectedListener}
 * interface.
 */
public class ObjectListFragment extends Fragment implements ObjectListAdapter.OnShareToggleListener {

    private OnObjectSelectedListener listener;
    /**
     * Built with a null context, so it stays empty and reads nothing from Core until onCreate
     * replaces it.
     */
    private ObjectListAdapter adapter    = new ObjectListAdapter(null, false, 0, null);
    /**
     * Kept here so that a selection made before the view exists is applied in onCreateView.
     */
    private long              selectedId = 0;

    private boolean eyeMode = false;
    /**
     * Last known row count; updateEmptyView keeps it if the adapter is null.
     */
    private int     count   = 0;
    private long    hubId;


    private class ObjectListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    if (eyeMode) {
                        // After a reconnect the hub's share state is requested again so the
                        // toggles match the server.
                        Core.getInstance().requestHubShareState(hubId);
                    }
                    break;
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    if (adapter != null) {
                        // Makes the adapter rebuild its list from Core; the empty label is then
                        // updated from the new count.
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                    break;
            }
        } // end onReceive
    } // end inner class


    private ObjectListReceiver receiver;


    public ObjectListFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     */
    public static ObjectListFragment newInstance(int filter, boolean eyeMode, long hubId) {
        ObjectListFragment fragment = new ObjectListFragment();
        Bundle args = new Bundle();
        args.putInt("filter", filter);
        args.putBoolean("eye", eyeMode);
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing before the view exists; otherwise the "no objects" label shows exactly when
     * count is 0.
     */
    private void updateEmptyView() {
        if (getView() != null) {
            if (adapter != null) {
                count = adapter.getCount();
            }
            getView().findViewById(R.id.lbNoObjects).setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setSelectedObjectId(long selectedId) {
        // Setting the same id again skips the refresh.
        if (this.selectedId != selectedId) {
            this.selectedId = selectedId;
            if (adapter != null) {
                adapter.setHighlightedId(this.selectedId).notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onShareToggle(long objId, View view) {
        System.out.println("TOGGLE SHARING: " + objId + ", hub: " + hubId);

        // Ids that Core no longer knows are ignored.
        Device obj = Core.getInstance().getObject(objId);
        if (obj != null) {
            List<Long> ids = new ArrayList<>();
            ids.add(objId);
            // The toggle reads sharedHubIds for hubId; if the hub is in it, the object is revoked,
            // otherwise it is shared.
            if (obj.sharedHubIds.contains(hubId)) {
                Core.getInstance().revokeObjectsFromHub(hubId, ids);
            } else {
                Core.getInstance().shareObjectsToHub(hubId, ids);
            }
            // Redraws the rows from Core at once instead of waiting for a list-update broadcast.
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, so item clicks can
        // always call it afterwards.
        try {
            this.listener = (OnObjectSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnObjectListSelectionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The filter value 1 shows only own objects; 0 and any other value show all of them.
        int listFilter = arguments.getInt("filter", 0);
        eyeMode = arguments.getBoolean("eye", false);
        hubId = arguments.getLong("hubId", 0);

        // updateEmptyView has no effect in these branches because onCreate runs before
        // onCreateView; the count they store is used once the view exists.
        switch (listFilter) {
            case 0:
                adapter = new ObjectListAdapter(getActivity(), eyeMode, hubId, this);
                count = adapter.getCount();
                updateEmptyView();
                break;
            case 1:
                adapter = new FilteredObjectListAdapter(getActivity(), eyeMode, hubId, this);
                count = adapter.getCount();
                updateEmptyView();
                break;
            default:
                adapter = new ObjectListAdapter(getActivity(), eyeMode, hubId, this);
                count = adapter.getCount();
                updateEmptyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_object_list, container, false);

        ListView lv = (ListView) view.findViewById(R.id.objectListView);
        // Applies any selection made before the view was created.
        adapter.setHighlightedId(selectedId);
        lv.setAdapter(adapter);
        count = adapter.getCount();
        updateEmptyView();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // l is the adapter's item id, the device id, or 0 for a position past the end.
                listener.onObjectSelected(l);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on every resume, because onPause unregisters the previous one.
        receiver = new ObjectListReceiver();
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        ifilter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocalReceiver(receiver, ifilter);

        if (eyeMode) {
            // In eye mode each resume asks Core for the hub's share state.
            Core.getInstance().requestHubShareState(hubId);
        }
        updateEmptyView();
    }


    public interface OnObjectSelectedListener {
        public void onObjectSelected(long objId);
    }

}
