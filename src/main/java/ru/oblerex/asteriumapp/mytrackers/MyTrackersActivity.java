/*
 * Lists the user's own trackers in a drawer screen and passes taps on to the map or settings
 * screens. onCreate sets up the toolbar, drawer, row click handling and the add button once. Each
 * onResume builds a new TrackerListAdapter, which reads the devices from Core, and registers a
 * local receiver; onPause unregisters it and detaches the drawer receiver, so the two methods must
 * stay paired. Object-list or connection broadcasts make the adapter reload and redraw.
 */
package ru.oblerex.asteriumapp.mytrackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import ru.oblerex.asteriumapp.DrawerActivity;
import ru.oblerex.asteriumapp.DrawerMenu;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.umka.umkaapp.R;

public class MyTrackersActivity extends DrawerActivity
        implements TrackerListAdapter.Listener {

    private ObjectListReceiver receiver;
    private TrackerListAdapter trackerAdapter = null;

    private void updateEmptyView() {
        // проверка на пустой список
        long count = trackerAdapter == null ? 0 : trackerAdapter.getCount();
        // The "no objects" label shows when there is no adapter yet or it has zero rows; it is
        // refreshed only where this method is called, here at the end of onResume.
        findViewById(R.id.lbNoObjects).setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onTrackerClick(long deviceId) {
        // Passing the application context and then calling finish() removes this list from the
        // back stack once the map is opened; a tap on a row does the same.
        CoreUtils.openMapForObject(getApplicationContext(), deviceId);
        finish();
    }

    @Override
    public void onTrackerSettings(long deviceId) {
        CoreUtils.openObjectSettings(this, deviceId, false);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a press with the drawer closed finishes the
        // activity.
        if (drawer.isDrawerOpen()) {
            // close menu
            drawer.closeDrawer();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trackers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is set up first: it has to exist before
        // the drawer is created on top of it.
        setSupportActionBar(toolbar);

        // drawer menu
        drawer = DrawerMenu.createDrawer(this, 11);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // id is the adapter's getItemId value, which is the device id of the row, or 0
                // past the end of the list.
                CoreUtils.openMapForObject(getApplicationContext(), id);
                finish();
            }
        });

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.add_new_tracker);
        addButton.attachToListView(listView);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreUtils.openAddTracker(MyTrackersActivity.this, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawerMenu.clearDrawer(this, drawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver field is replaced on every resume, so the one unregistered here is the one
        // registered most recently.
        DrawerMenu.detachReceiver(this, drawer);
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawerMenu.attachReceiver(this, drawer);

        ListView listView = (ListView) findViewById(R.id.listView);

        // add adapter
        trackerAdapter = new TrackerListAdapter(this, this);
        // A fresh adapter on every resume re-reads the devices from Core, so trackers added or
        // changed on other screens show on return.
        listView.setAdapter(trackerAdapter);

        // attach receiver
        receiver = new ObjectListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocalReceiver(receiver, filter);

        updateEmptyView();
    }

    /**
     * Both actions end in TrackerListAdapter.notifyDataSetChanged, which rebuilds its list from
     * Core before redrawing, so names, status and membership all refresh.
     */
    private class ObjectListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    if (trackerAdapter != null) {
                        trackerAdapter.notifyDataSetChanged();
                    }
                    break;
                case "Oblerex.Wire.CONNECTED":
                    trackerAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
