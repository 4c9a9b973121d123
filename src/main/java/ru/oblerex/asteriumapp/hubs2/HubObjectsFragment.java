/*
 * Shows the objects shared through one hub, identified by the hubId argument, and keeps the list
 * current from local broadcasts. Each resume registers a receiver and asks Core for the hub's
 * objects with the loader shown. The receiver swaps in a new adapter when the list arrives, adds
 * or removes ids when objects are shared or revoked, refreshes rows when the global object list
 * changes, and repeats the request when the connection comes back. The receiver is unregistered on
 * pause, so broadcasts sent while paused are missed, and the next resume requests the list again.
 */
package ru.oblerex.asteriumapp.hubs2;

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

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.DeviceList;
import ru.oblerex.asteriumapp.core.IdList;
import ru.oblerex.asteriumapp.objects.ObjectListFragment;
import ru.umka.umkaapp.R;

public class HubObjectsFragment extends Fragment {
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private ObjectListFragment.OnObjectSelectedListener listener;
    /**
     * Starts empty so the shared, revoked and update cases have an adapter to call before the
     * first list arrives. It is not attached to the list view, and with no rows its null context
     * is never used to inflate.
     */
    private ObjectListAdapter adapter = new ObjectListAdapter(null, 0, new ArrayList<Device>());
    /**
     * The row count that decides whether the empty label is shown; it is updated after each
     * adapter change.
     */
    private long objectCount = 0;
    private HubObjectsReceiver receiver;
    private long hubId;


    public HubObjectsFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HubObjectsFragment.
     */
    public static HubObjectsFragment newInstance(long hubId) {
        HubObjectsFragment fragment = new HubObjectsFragment();
        Bundle args = new Bundle();
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Needs the fragment's view to exist; the receiver checks getView first.
     */
    private void updateEmptyView() {
        getView().findViewById(R.id.lbNoObjectsYetShared).setVisibility(objectCount > 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * updateEmptyView runs first. When loading, the label it may show is then hidden again behind
     * the loader; when done, the label keeps the state set from objectCount.
     */
    private void setLoading(boolean loading) {
        updateEmptyView();
        if(loading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoObjectsYetShared).setVisibility(View.GONE);
        }
        else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ObjectListFragment.OnObjectSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnObjectListSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hubId = getArguments().getLong("hubId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hub_objects_list, container, false);

        ListView lv = (ListView)rootView.findViewById(R.id.hubObjectsListView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // id is the device id from ObjectListAdapter.getItemId, not the row position.
                listener.onObjectSelected(id);
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(receiver);
    }

    private class HubObjectsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can come while the view is not there, and the cases below use it.
            if(getView() == null) return;

            switch(intent.getAction()) {
                case "Oblerex.Core.HUB_OBJECTS_ARRIVED":
                    // Broadcasts for other hubs are ignored; a missing hubId extra reads as 0.
                    if(intent.getLongExtra("hubId", 0) == hubId) {
                        DeviceList objs = (DeviceList)intent.getSerializableExtra("list");
                        objectCount = objs.getDevices().size();
                        // A fresh adapter, sorted by name, replaces the previous one along with
                        // any ids it had gathered from shared or revoked broadcasts.
                        adapter = new ObjectListAdapter(getActivity(), hubId, objs.getDevices());
                        ListView lv = (ListView)getView().findViewById(R.id.hubObjectsListView);

                        lv.setAdapter(adapter);
                        setLoading(false);
                    }
                    break;

                case "Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED":
                    System.out.println(">>>>>>> FAILED to get hub objects");
                    setLoading(false);
                    break;

                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    if(adapter != null) {
                        // The adapter's notifyDataSetChanged first dedupes the rows and refreshes
                        // each object from Core, so the count is read only after it.
                        adapter.notifyDataSetChanged();
                        objectCount = adapter.getCount();
                        updateEmptyView();
                    }
                    break;

                case "Oblerex.Core.HUB_OBJECTS_SHARED":
                    if(intent.getLongExtra("hubId", 0) == hubId) {
                        IdList idl = (IdList)intent.getSerializableExtra("list");
                        // Ids that Core does not know are skipped, and duplicates are merged, so
                        // the count can grow by less than the number of ids.
                        adapter.addObjects(idl.getIds());
                        objectCount = adapter.getCount();
                        updateEmptyView();
                    }
                    break;

                case "Oblerex.Core.HUB_OBJECTS_REVOKED":
                    if(intent.getLongExtra("hubId", 0) == hubId) {
                        IdList idl = (IdList)intent.getSerializableExtra("list");
                        // Ids that are not in the list are ignored.
                        adapter.removeObjects(idl.getIds());
                        objectCount = adapter.getCount();
                        updateEmptyView();
                    }
                    break;

                case "Oblerex.Wire.CONNECTED":
                    // After a reconnect the list is requested again with the loader shown, and it
                    // stays until a result broadcast clears it.
                    setLoading(true);
                    Core.getInstance().requestHubObjects(hubId);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver on each resume pairs with the unregister in onPause.
        receiver = new HubObjectsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.HUB_OBJECTS_ARRIVED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_SHARED");
        filter.addAction("Oblerex.Core.HUB_OBJECTS_REVOKED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocalReceiver(receiver, filter);

        // onResume runs after onCreateView, so the view that setLoading needs exists here.
        setLoading(true);
        Core.getInstance().requestHubObjects(hubId);
    }
}
