/*
 * Alarm screen that counts down from nine seconds and then sends a danger alarm through Core. It
 * attaches the position when a location fix has arrived. onCreate prepares the timer and a
 * background location task, and startLocating starts both once location permission is held;
 * onResume calls it. Each timer tick runs its UI work on the UI thread, and at zero calls
 * sendAlarm, which sends only while Wire is connected. Broadcasts received between onResume and
 * onPause schedule a retry after a failure, show the sent state, or resend on reconnect.
 * lastSentTime, a snapshot of Core's last alarm time, tells whether an alarm has gone out since
 * the last attempt.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.AnswerListener;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class AlertActivity extends AppCompatActivity {

	/**
	 * Seconds left before sending; each timer tick lowers it by one and it stays at 0 once
	 * reached.
	 */
	private int countdown = 9;
	private Timer timer = null;
	private TextView counterLabel = null;
	/**
	 * Core's last alarm time as read in onCreate or at the latest sendAlarm call; a larger value
	 * from Core means an alarm went out since.
	 */
	private long lastSentTime = 0;
	/**
	 * Set only after permission is held and the location task has been executed; an AsyncTask may
	 * be executed once, so this keeps onResume from starting it again.
	 */
	private boolean locationRequested = false;
	/**
	 * Has no accuracy until a fix is copied in, so hasAccuracy decides between the send with a
	 * position and the timeout send.
	 */
	private final Location location = new Location("");
	private AsyncTask locationTask = null;
	private Thread alarmThread = null;
	/**
	 * Makes the send without a fix happen just once while the timer keeps ticking and waiting for
	 * one.
	 */
	private boolean timeoutReached = false;
	/**
	 * True once the send with a position has begun; only then does the screen switch to progress
	 * and does ALARM_SENT show the sent label.
	 */
	private boolean sendingStarted = false;
	private AlertReceiver receiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		lastSentTime = Core.getInstance().getLastAlarmTime();

		counterLabel = (TextView) findViewById(R.id.lbCounter);
		counterLabel.setText(countdown + "");

		timer = new Timer();

		locationTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... objects) {
				// A null result leaves location without accuracy, so the countdown falls back to
				// the timeout send.
				Location l = CoreUtils.requestCurrentLocation(AlertActivity.this, 0);
				if (l != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Copied on the UI thread, where the timer and sendAlarm read it.
							location.set(l);
							findViewById(R.id.locatingProgress).setVisibility(View.INVISIBLE);
						}
					});
				}
				return null;
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops a pending retry, further timer ticks and the location task when the screen goes
		// away.
		if (alarmThread != null) {
			alarmThread.interrupt();
		}
		timer.cancel();
		if (locationTask != null) {
			locationTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver exists only between onResume and onPause; broadcasts sent while paused are
		// not delivered to it.
		MyApp.unregisterLocalReceiver(receiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// 106 is the request code startLocating passes; when granted, startLocating runs again
			// and now starts locating. A denial leaves the countdown unstarted until the next
			// onResume asks again.
			case 106: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startLocating();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		if (!locationRequested) {
			startLocating();
		}
		// Shows the sent state for an alarm that went out while the receiver was unregistered:
		// Core's time has moved past the snapshot.
		if (Core.getInstance().getLastAlarmTime() > lastSentTime) {
			showAlarmSent();
		}

		receiver = new AlertReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Oblerex.Core.ALARM_FAILED");
		filter.addAction("Oblerex.Core.ALARM_SENT");
		filter.addAction("Oblerex.Wire.CONNECTED");
		MyApp.registerLocalReceiver(receiver, filter);

		super.onResume();
	}

	public void onCancelClick(View v) {
		// Cancelling the timer before finishing keeps any later tick from reaching zero and
		// sending.
		timer.cancel();
		finish();
	}

	public void showAlarmSent() {
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.lbSent).setVisibility(View.VISIBLE);
	}

	private class AlertReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "Oblerex.Core.ALARM_FAILED": {
					// Only one retry is pending at a time: the previous thread is interrupted, and
					// an interrupt during its 5 s sleep ends it without sending.
					if (alarmThread != null) {
						alarmThread.interrupt();
					}
					// Retry sending the alarm after a short pause
					alarmThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(5000);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										sendAlarm();
									}
								});
							} catch (InterruptedException ignored) {
							}
						}
					});
					alarmThread.start();
					break;
				}
				case "Oblerex.Core.ALARM_SENT": {
					// Confirmations of the timeout send made without a position leave the screen
					// unchanged.
					if (sendingStarted) {
						showAlarmSent();
					}
					break;
				}
				case "Oblerex.Wire.CONNECTED": {
					// Resends after reconnecting only if the countdown is over and Core has
					// recorded no alarm since the last sendAlarm call.
					if (countdown == 0) {
						if (Core.getInstance().getLastAlarmTime() == lastSentTime) {
							sendAlarm();
						}
					}
					break;
				}
			}


		}
	}

	private void startLocating() {
		// Without permission, either explains first through a confirm dialog or asks directly; the
		// result returns to onRequestPermissionsResult with code 106.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				CoreUtils.showConfirmDialog(this, getString(R.string.abc_perm_location_required), new AnswerListener() {
					@Override
					public void onAnswer(boolean value) {
						if (value) {
							ActivityCompat.requestPermissions(AlertActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 106);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 106);
			}
		} else {
			locationTask.execute();
			locationRequested = true;
			// First tick after one second, then every second; starting from 9, the count reaches 0
			// on the ninth tick, about nine seconds in.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (countdown > 0) {
						countdown--;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							System.out.println(">>> tick");
							counterLabel.setText(countdown + "");
							if (countdown == 0) {
								// With a fix: stop the timer and send with the position. Without
								// one: send once without it and keep ticking, so a later fix still
								// triggers the send with a position.
								if (location.hasAccuracy()) {
									findViewById(R.id.locatingProgress).setVisibility(View.INVISIBLE);
									timer.cancel();
									sendingStarted = true;
									sendAlarm();
								} else {
									if (!timeoutReached) {
										timeoutReached = true;
										sendAlarm();
									}
								}
							}
						}
					});
				}
			}, 1000, 1000);
		}
	}

	private void sendAlarm() {
		// The snapshot is taken before sending, so onResume and the reconnect handler can detect a
		// later rise in Core's alarm time.
		lastSentTime = Core.getInstance().getLastAlarmTime();
		if (sendingStarted) {
			findViewById(R.id.counterPanel).setVisibility(View.GONE);
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}

		// Nothing is sent while disconnected; the CONNECTED broadcast sends it once the countdown
		// has reached 0.
		if (Wire.getInstance().isConnected()) {
			Double lat = null, lon = null, acc = null;
			// Coordinates and accuracy are passed only when accuracy is positive; otherwise all
			// three stay null and no map link is added.
			if (location.getAccuracy() > 0) {
				lat = location.getLatitude();
			}
			if (location.getAccuracy() > 0) {
				lon = location.getLongitude();
			}
			if (location.getAccuracy() > 0) {
				acc = (double) location.getAccuracy();
			}

			String url = "";
			// The map link goes on its own line after the danger text.
			if (lat != null && lon != null) {
				url = "\n" + Utils.buildMapsUrl(lat, lon);
			}

			Core.getInstance().sendAlarm(getString(R.string.abc_i_am_in_danger) + url, lat, lon, acc);
		}
	}
}
