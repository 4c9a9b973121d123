/*
 * Lets the user register this phone as one of their trackers. The button calls
 * Core.registerSoftwareTracker, and the result comes back as a local broadcast. The receiver
 * listens only between onResume and onPause, so a result that arrives while the screen is paused
 * is never heard. Success closes the screen, and the map then selects the phone; a failure shows a
 * toast and keeps the screen open.
 */
package ru.oblerex.asteriumapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/**
 * Registers this phone as a software tracker of the user.
 */
public class RegisterSoftTrackerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_soft_tracker);
    }

    /** Closes on success, the map then selects the phone; a failure is told in a toast. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED".equals(intent.getAction())) {
                finish();
            } else {
                Toast.makeText(context, R.string.abc_err_registration_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED");
        // Both actions share one receiver, and onReceive treats any action other than the success
        // one as the failure.
        filter.addAction("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED");
        MyApp.registerLocalReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        MyApp.unregisterLocalReceiver(receiver);
        super.onPause();
    }

    public void onRegisterClick(View view) {
        // Build.MODEL becomes the name of the new object on the server.
        Core.getInstance().registerSoftwareTracker(Build.MODEL);
    }
}
