/*
 * Edits one alarm of a device's alarm list, or a new alarm when the index extra is negative, and
 * saves by sending the whole list to Core. onCreate copies the extras into fields and binds the
 * views. commitAlarm builds a new list with the alarm set, appended or removed, shows a progress
 * dialog and asks Core to save. The result comes back as a local broadcast: the receiver
 * registered in onResume closes the progress and finishes on success, or keeps the screen open
 * with an error message on failure.
 */
package ru.oblerex.asteriumapp.device_control.g36;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.AlarmClock;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.ui2.DatePickerFragment;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class AlarmClockEditActivity extends AppCompatActivity {

    private long oid = 0;
    /**
     * Position of the edited alarm in alarms, or below zero for a new alarm. It decides between
     * add and set in commitAlarm and hides the delete button.
     */
    private int index = 0;
    private List<AlarmClock> alarms;
    /**
     * For an existing alarm this is the same object as alarms.get(index), so edits made to it also
     * show in alarms.
     */
    private AlarmClock alarm;

    /**
     * Non-null only while a save is pending; the receiver and the JSON failure path both dismiss
     * it and set it back to null.
     */
    private AlertDialog progressDialog = null;

    private AlarmResultReceiver receiver;

    private class AlarmResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch(intent.getAction()) {
                case "Oblerex.Core.ALARM_CLOCK_OK":
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finish();
                    break;

                case "Oblerex.Core.ALARM_CLOCK_FAILED":
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Utils.showMessageDialog(AlarmClockEditActivity.this,
                            getString(R.string.abc_error), getString(R.string.abc_saving_failed_try_later));
                    break;

            }
        }
    }

    /**
     * Works on a copy of alarms, so the list in the field keeps its entries if the save fails.
     * With delete true it removes the entry at index. Otherwise it reads the name and the switch
     * from the views, uses the default title for an empty name, and appends the alarm or replaces
     * the entry at index. The save result arrives later through AlarmResultReceiver; only a
     * JSONException thrown by the call itself is handled here.
     */
    private void commitAlarm(boolean delete) {
        List<AlarmClock> newAlarms = new ArrayList<>();
        newAlarms.addAll(alarms);
        if(delete) {
            newAlarms.remove(index);
        }
        else {
            alarm.name = ((EditText) findViewById(R.id.teAlarmName)).getText().toString();
            if(alarm.name.isEmpty()) {
                alarm.name = getString(R.string.abc_title_alarm_clock);
            }

            alarm.enabled = ((SwitchCompat) findViewById(R.id.swAlarmEnabled)).isChecked();
            // A new alarm has an index below zero and is appended; for example, with two alarms
            // and index -1 the saved list has three. An empty list also appends, since set on an
            // empty list would throw.
            if (alarms.isEmpty() || index < 0)
                newAlarms.add(alarm);
            else
                newAlarms.set(index, alarm);
        }
        // The dialog stays up until a result broadcast or the catch below dismisses it.
        progressDialog = CoreUtils.buildProgressDialog(this, getString(R.string.abc_saving), null, false, false);
        progressDialog.show();
        try {
            Core.getInstance().saveAlarmClocks(oid, newAlarms);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            progressDialog.dismiss();
            progressDialog = null;
            Utils.showMessageDialog(this, getString(R.string.abc_error), getString(R.string.abc_saving_failed_try_later));
        }
    }

    private void updateTimeLabel() {
        ((TextView)findViewById(R.id.lbAlarmTime)).setText(Utils.formatTime(alarm.hours, alarm.minutes));
    }

    private void updateDaysLabel() {
        ((TextView)findViewById(R.id.lbWeekdays)).setText(alarm.describeRepeat(this));
    }


    /**
     * Edits a copy of the seven repeat flags, so ticks reach the alarm only when OK is pressed,
     * and cancel leaves alarm.repeat unchanged. The arraycopy needs alarm.repeat to hold at least
     * seven entries.
     */
    private void showDayPicker() {
        final boolean[] days = new boolean[7];
        System.arraycopy(alarm.repeat, 0, days, 0, 7);

        AlertDialog.Builder builder = Utils.createAlertDialogBuilder(this, getString(R.string.abc_alarm_pick_days),
                null);
        // No icon
        builder.setIcon(0);
        builder.setMultiChoiceItems(R.array.abc_day_of_week, days, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                days[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The edited array itself becomes the alarm's repeat array.
                alarm.repeat = days;
                updateDaysLabel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_edit);

        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        // Missing extras default to 0; for index this means the first existing alarm.
        oid = getIntent().getLongExtra("oid", 0);
        index = getIntent().getIntExtra("index", 0);
        alarms = ((AlarmClockList)getIntent().getSerializableExtra("alarmList")).getAlarms();

        if(index < 0) { // New alarm
            alarm = new AlarmClock();
        }
        else { // Existing
            // A non-negative index must be within alarms, or get throws.
            alarm = alarms.get(index);
        }

        ((SwitchCompat)findViewById(R.id.swAlarmEnabled)).setChecked(alarm.enabled);

        findViewById(R.id.lbAlarmTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the hour and minute are set; the date part stays the current day and is
                // ignored when the chosen time is read back.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, alarm.hours);
                cal.set(Calendar.MINUTE, alarm.minutes);

                CoreUtils.showTimePicker(AlarmClockEditActivity.this, cal.getTime(), new DatePickerFragment.OnDateSetCallback() {
                    @Override
                    public void onDateChosen(Date newDate) {
                        Calendar nc = Calendar.getInstance();
                        nc.setTime(newDate);
                        alarm.hours = nc.get(Calendar.HOUR_OF_DAY);
                        alarm.minutes = nc.get(Calendar.MINUTE);
                        updateTimeLabel();
                    }
                });
            }
        });

        findViewById(R.id.btnDayOfWeek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              showDayPicker();
            }
        });

        ((EditText)findViewById(R.id.teAlarmName)).setText(alarm.name);
        updateDaysLabel();
        updateTimeLabel();

        findViewById(R.id.btnSaveAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commitAlarm(false);
            }
        });

        View btn = findViewById(R.id.btnDeleteAlarm);
        // Delete is offered only for an existing alarm, so commitAlarm(true) never runs with a
        // negative index.
        btn.setVisibility(index < 0 ? View.GONE : View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showConfirmDialog(AlarmClockEditActivity.this, getString(R.string.abc_dialog_title_confirmation),
                        getString(R.string.abc_are_you_sure_to_delete_alarm_clock, alarm.name), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                commitAlarm(true);
                            }
                        }
                );
            }
        });


    }


    @Override
    protected void onDestroy() {
        // Removes the receiver kept through pause; see onResume.
        MyApp.unregisterLocalReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The receiver stays until destroy, so a save's result that comes while paused still
        // closes the progress; the one of an earlier resume goes.
        MyApp.unregisterLocalReceiver(receiver);
        receiver = new AlarmResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.ALARM_CLOCK_OK");
        filter.addAction("Oblerex.Core.ALARM_CLOCK_FAILED");

        MyApp.registerLocalReceiver(receiver, filter);
        super.onResume();
    }
}
