/*
 * Lists a device's alarm clocks, parsed from the JSON string stored under the alarmClock key of
 * the device settings, and opens the editor for a tapped row or for a new alarm. The list is
 * rebuilt from Core's device data in onCreate and again on every resume. Changes saved by the
 * editor therefore show on return once Core has updated the settings. The add button is shown only
 * while fewer than three alarms exist.
 */
package ru.oblerex.asteriumapp.device_control.g36;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.oblerex.asteriumapp.core.AlarmClock;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.umka.umkaapp.R;

public class AlarmClocksActivity extends AppCompatActivity {
    private long oid;
    private AlarmClockAdapter adapter = null;

    /**
     * An absent device or setting yields an empty list.
     */
    private List<AlarmClock> loadAlarms(long oid) {
        List<AlarmClock> res = new ArrayList<>();
        String json = getAlarmJson();
        if(json != null) {
            try {
                JSONArray ja = new JSONArray(json);
                for (int i = 0; i < ja.length(); i++) {
                    res.add(AlarmClock.fromJson(ja.getJSONObject(i)));
                }
            } catch (JSONException ex) {
                // Malformed settings: keep the alarms parsed so far
            }
        }
        return res;
    }

    private void refreshList() {
        final ListView lv = (ListView)findViewById(R.id.listView);
        adapter = new AlarmClockAdapter(this, loadAlarms(oid));
        lv.setAdapter(adapter);
        // With three or more alarms the add button is hidden; two alarms still show it.
        findViewById(R.id.btnAddAlarmClock).setVisibility(adapter.getCount() < 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.paneNoAlarms).setVisibility(adapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
    }

    private String getAlarmJson() {
        Device device = Core.getInstance().getObject(oid);
        return device == null ? null : device.settings.getValue("alarmClock");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clocks);

        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        oid = getIntent().getLongExtra("oid", 0);

        final FloatingActionButton fab = ((FloatingActionButton)findViewById(R.id.btnAddAlarmClock));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index -1 tells the editor to create a new alarm. The current list goes along so
                // the editor can save it with the new entry appended.
                CoreUtils.openAlarmEditor(AlarmClocksActivity.this, oid, adapter.getAlarms(), -1);
            }
        });

        // The click handlers read the adapter field, which each refresh replaces, so they always
        // use the list from the latest refresh.
        refreshList();

        final ListView lv = (ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the alarm's index in the adapter's list, which is the list
                // passed to the editor.
                CoreUtils.openAlarmEditor(AlarmClocksActivity.this, oid, adapter.getAlarms(), position);
            }
        });

        fab.attachToListView(lv);



    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }
}
