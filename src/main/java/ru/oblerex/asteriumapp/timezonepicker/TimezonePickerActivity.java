/*
 * Shows a list of timezones loaded in the background and returns the tapped entry to the caller.
 * It highlights and scrolls to the entry whose id came in the "timezone" extra. The list starts
 * empty and is replaced when loading finishes, after which populateList builds the adapter and
 * wires up clicks.
 */
package ru.oblerex.asteriumapp.timezonepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.umka.umkaapp.R;

public class TimezonePickerActivity extends AppCompatActivity
{
    private List<TimezoneEntry> timezones = new ArrayList<TimezoneEntry>();
    private String timezoneId = null;

    /**
     * Linear search for the incoming id; selectedIndex stays null when no id was given or none
     * matches, and then nothing is scrolled to.
     */
    private void populateList()
    {
        Integer selectedIndex = null;

        if (timezoneId != null)
        {
            int index = 0;
            for (TimezoneEntry tz : timezones)
            {
                if (timezoneId.equals(tz.id))
                {
                    selectedIndex = index;
                    break;
                }
                index++;
            }
        }

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(new TimezonePickerAdapter(this, timezones, selectedIndex));

        if (selectedIndex != null)
            listView.setSelection(selectedIndex);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter was built from, so it maps directly
                // to the entry.
                TimezoneEntry tz = timezones.get(position);

                Intent resultIntent = new Intent();
                // The whole entry is returned under "tz" with RESULT_OK; this works because
                // TimezoneEntry is Serializable.
                resultIntent.putExtra("tz", tz);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timezone_picker);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        timezoneId = getIntent().getStringExtra("timezone");

        // The listener runs on the UI thread, so populateList may touch views there.
        TimezoneLoader.loadTimezonesAsync(this, new TimezoneLoader.OnFinishListener() {
            @Override
            public void onFinish(List<TimezoneEntry> data) {
                timezones = data;
                populateList();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
