/*
 * Settings screen whose controls write straight to Prefs or, for autosharing, to Core. Autosharing
 * changes are asynchronous: Core answers with local broadcasts. The receiver, registered between
 * onResume and onPause, resets the checkbox to Core's state on success and on failure alike. The
 * tracking interval seek bar picks a DurationConverter step, where step 0 turns sending off; the
 * label follows the thumb, but the step is saved and the alarm rescheduled only when the thumb is
 * released.
 */
package ru.oblerex.asteriumapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.core.DurationConverter;
import ru.oblerex.core.Prefs;
import ru.oblerex.tracker.AlarmScheduler;
import ru.umka.umkaapp.R;

public class SettingsActivity extends AppCompatActivity {

	private SettingsReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		((CheckBox) findViewById(R.id.cbAutosharingEnabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// refreshAutosharing's setChecked to Core's state asks for nothing.
				if (isChecked == Core.getInstance().isAutosharingEnabled()) {
					return;
				}
				// Only a real change reaches Core; refreshAutosharing corrects the checkbox later,
				// when Core reports the result.
				if (isChecked) {
					Core.getInstance().setAutosharingEnabled(true);
				} else {
					Core.getInstance().setAutosharingEnabled(false);
				}
			}
		});

		CheckBox cbScreenAlwaysOn = (CheckBox) findViewById(R.id.cbScreenAlwaysOn);
		// Each of these boxes starts from Prefs and writes back on every toggle.
		cbScreenAlwaysOn.setChecked(Prefs.getInstance().isScreenAlwaysOn());
		cbScreenAlwaysOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.getInstance().setScreenAlwaysOn(isChecked);
			}
		});

		SeekBar trackInterval = (SeekBar) findViewById(R.id.trackInterval);
		// Progress ranges over step indices 0 to getStepCount() - 1.
		trackInterval.setMax(DurationConverter.getStepCount() - 1);
		trackInterval.setProgress(Prefs.getInstance().getTrackIntervalIndex());
		showInterval(Prefs.getInstance().getTrackIntervalIndex());

		//Be careful! zero progress is switch off position
		trackInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showInterval(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved and scheduled once per drag, on release, not on every progress change.
				int progress = seekBar.getProgress();
				Prefs.getInstance().setTrackIntervalIndex(progress);

				int interval = DurationConverter.toMinutes(progress);
				AlarmScheduler.schedule(SettingsActivity.this, interval);
			}
		});

		CheckBox cbHideStatusIcon = (CheckBox) findViewById(R.id.cbHideStatusIcon);
		cbHideStatusIcon.setChecked(Prefs.getInstance().isStatusIconHidden());
		cbHideStatusIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.getInstance().setStatusIconHidden(isChecked);
				// Reschedules with the stored interval so the tracking alarm is set up again under
				// the new icon setting; skipped when the step maps to no positive minute count.
				int interval = DurationConverter.toMinutes(Prefs.getInstance().getTrackIntervalIndex());
				if (interval > 0) {
					AlarmScheduler.schedule(SettingsActivity.this, interval);
				}
			}
		});

		CheckBox cbTrackingAtStartup = (CheckBox) findViewById(R.id.cbTrackingAtStartup);
		cbTrackingAtStartup.setChecked(Prefs.getInstance().isTrackingAtStartup());
		cbTrackingAtStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.getInstance().setTrackingAtStartup(isChecked);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MyApp.unregisterLocalReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		receiver = new SettingsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Oblerex.Core.AUTOSHARING_DISABLE_FAILED");
		filter.addAction("Oblerex.Core.AUTOSHARING_ENABLE_FAILED");
		filter.addAction("Oblerex.Core.AUTOSHARING_DISABLED");
		filter.addAction("Oblerex.Core.AUTOSHARING_ENABLED");
		MyApp.registerLocalReceiver(receiver, filter);

		// Sets the autosharing box to Core's state each time the screen returns, because results
		// broadcast while paused are not received.
		refreshAutosharing();
	}

	private void refreshAutosharing() {
		((CheckBox) findViewById(R.id.cbAutosharingEnabled)).setChecked(Core.getInstance().isAutosharingEnabled());
	}

	private class SettingsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				// Every outcome, failed or not, resyncs the box from Core, so a failed toggle
				// reverts.
				case "Oblerex.Core.AUTOSHARING_DISABLE_FAILED":
				case "Oblerex.Core.AUTOSHARING_ENABLE_FAILED":
				case "Oblerex.Core.AUTOSHARING_DISABLED":
				case "Oblerex.Core.AUTOSHARING_ENABLED": {
					refreshAutosharing();
					break;
				}
			}
		}
	}


	private void showInterval(int progress) {
		String text = getString(R.string.abc_sending_is_disabled);
		// Step 0 shows the disabled text. Otherwise intervals under 60 show as minutes, e.g. 30 as
		// "30" plus the minute suffix, and larger ones as whole hours, e.g. 120 as "2" plus the
		// hour suffix; integer division drops leftover minutes.
		if (progress > 0) {
			int interval = DurationConverter.toMinutes(progress);
			text = getString(R.string.abc_selected_sending_interval) + ": " + (interval < 60 ? (interval + getString(R.string.abc_minute_short)) : (interval / 60 + getString(R.string.abc_hour_short)));
		}
		TextView lbIntervalValue = (TextView) findViewById(R.id.lbIntervalValue);
		lbIntervalValue.setText(text);
	}
}
