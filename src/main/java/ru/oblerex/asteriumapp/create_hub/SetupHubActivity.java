/*
 * Edits the name and description of an existing hub that is passed in through the intent, reusing
 * the hub creation layout. Apply checks the name and sends a modify request to Core. While
 * resumed, a local receiver ends the request: failure shows a toast and unlocks the form, and
 * success closes the screen.
 */
package ru.oblerex.asteriumapp.create_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.api.Pair;
import ru.umka.umkaapp.R;

public class SetupHubActivity extends AppCompatActivity {
    /**
     * Only failure unlocks the form again, since success finishes the activity.
     */
    public void setSaveInProgress(boolean inProgress) {
        findViewById(R.id.progress).setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teHubName).setEnabled(!inProgress);
        findViewById(R.id.teHubDesc).setEnabled(!inProgress);
        findViewById(R.id.btnApply).setEnabled(!inProgress);
    }

    public void onApplyClick(View view) {
        hubName = ((EditText) findViewById(R.id.teHubName)).getText().toString();
        // Uses the same three-character minimum as hub creation; shorter names never reach Core.
        if(hubName.length() < 3) {
            Toast.makeText(this, R.string.abc_toast_too_short_hub_name, Toast.LENGTH_LONG).show();
        } else {
            hubDescription = ((EditText) findViewById(R.id.teHubDesc)).getText().toString();

            Pair request = new Pair(hubName, hubDescription);
            // The form is locked before the request goes out.
            setSaveInProgress(true);
            Core.getInstance().modifyHub(hubId, request);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_hub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent data = getIntent();
        // Requires a Group under "hubInfo"; without it, hub.id throws and the screen cannot open.
        Group hub = (Group) data.getSerializableExtra("hubInfo");
        hubId = hub.id;
        hubName = hub.name;
        hubDescription = hub.description;

        TextView teName = (TextView) findViewById(R.id.teHubName);
        teName.setText(hubName);
        // Puts focus on the name field so editing starts there.
        teName.requestFocus();
        teName.setSelected(true);
        ((TextView) findViewById(R.id.teHubDesc)).setText(hubDescription);

        // The creation layout is reused: hide the creation-only parts and show the apply button.
        findViewById(R.id.freeHubSlots).setVisibility(View.GONE);
        findViewById(R.id.priceBar).setVisibility(View.GONE);
        findViewById(R.id.btnCreateHub).setVisibility(View.GONE);
        findViewById(R.id.btnApply).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(hubReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // hubName is overwritten on each apply click, so after a failed apply the next resume
        // titles the toolbar with the last typed name.
        toolbar.setTitle(hubName);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.HUB_MODIFIED");
        intentFilter.addAction("Oblerex.Core.ACTION_HUB_MODIFY_FAILED");
        intentFilter.addAction("Oblerex.Wire.CONNECTED");
        // A new receiver is made on each resume and removed in onPause, so results that arrive
        // while paused are not handled here.
        hubReceiver = new SetupHubReceiver();
        MyApp.registerLocalReceiver(hubReceiver, intentFilter);
    }

    private class SetupHubReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.ACTION_HUB_MODIFY_FAILED":
                    setSaveInProgress(false);
                    int error = intent.getIntExtra("error", 0);
                    // Every failure shows its code in one generic message; a missing code reads as
                    // 0.
                    Toast.makeText(SetupHubActivity.this, getString(R.string.abc_toast_hub_setup_failed, error), Toast.LENGTH_SHORT).show();
                    break;

                case "Oblerex.Core.HUB_MODIFIED":
                    // Uses the application context because finish() follows immediately.
                    Toast.makeText(getApplicationContext(), R.string.abc_toast_hub_successfully_modified, Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case "Oblerex.Wire.CONNECTED":
                    Core.getInstance().requestFreeHubSlots();
                    break;
            }
        }
    }

    private SetupHubReceiver hubReceiver;

    /**
     * These hold the values last loaded or submitted; hubId does not change after onCreate.
     */
    private String hubName;
    private String hubDescription;
    private long hubId;
}
