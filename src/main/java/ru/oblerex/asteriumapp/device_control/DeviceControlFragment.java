/*
 * Drives one device from its object id, given through newInstance and read back in onCreate.
 * onCreateView wires each control to a Core request: interval Apply, option switches, commands and
 * alarm clocks. Results come back as Core broadcasts to ControlReceiver, which redraws through
 * showSettings or shows a toast. showSettings always reads the device as Core currently holds it.
 * The receiver is registered only between onResume and onPause, so updates sent while paused are
 * not seen until a later broadcast or a new view.
 */
package ru.oblerex.asteriumapp.device_control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.device_control.g36.AlarmClocksActivity;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/**
 * Control panel of an own device with status 400, shown over the map: its check-in interval, the
 * options it switches, the commands it takes, its alarm clocks and its properties. A switch's or
 * command button's tag names its option or command.
 */
public class DeviceControlFragment extends Fragment {
	/**
	 * Each switch's tag serves twice: as the option name sent to enableObjectOption and as the key
	 * read from device.settings in showSettings, so both must use the same string.
	 */
	private static final int[] OPTIONS = {R.id.swStepCounter, R.id.swRemovalSensor, R.id.swLowBatteryAlert, R.id.swSmsAlert};
	/**
	 * Of these tags, only "restart" and "shutdown" ask for confirmation before being sent.
	 */
	private static final int[] COMMANDS = {R.id.btnRing, R.id.btnFind, R.id.btnRestart, R.id.btnShutdown};

	private long oid;
	private ControlReceiver receiver;

	private class ControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips broadcasts that arrive after the view is gone, and those about other objects;
			// a missing oid extra reads as 0.
			if (getView() == null || intent.getLongExtra("oid", 0) != oid) {
				return;
			}
			switch (intent.getAction()) {
				case "Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED":
				case "Oblerex.Core.OBJECT_CARD_UPDATED":
					showSettings();
					break;
				case "Oblerex.Core.OBJECT_CHECKIN_PERIOD_SET":
					Toast.makeText(context, R.string.abc_checkin_period_saved, Toast.LENGTH_SHORT).show();
					break;
				case "Oblerex.Core.OBJECT_CHECKIN_PERIOD_FAILED":
					Toast.makeText(context, context.getString(R.string.abc_checkin_period_failed, intent.getIntExtra("error", 0)), Toast.LENGTH_SHORT).show();
					break;
				case "Oblerex.Core.OBJECT_COMMAND_DONE":
					Toast.makeText(context, R.string.abc_command_done, Toast.LENGTH_SHORT).show();
					break;
				case "Oblerex.Core.OBJECT_COMMAND_FAILED":
					// A switch the device did not take goes back to the stored state.
					showSettings();
					Toast.makeText(context, context.getString(R.string.abc_command_failed, intent.getIntExtra("error", 0)), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	public static DeviceControlFragment newInstance(long oid) {
		DeviceControlFragment fragment = new DeviceControlFragment();
		Bundle args = new Bundle();
		args.putLong("oid", oid);
		// Keeping the oid in the arguments lets onCreate read it again when the system recreates
		// the fragment.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oid = getArguments().getLong("oid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_device_control, container, false);

		final SeekBar interval = (SeekBar) view.findViewById(R.id.sbInterval);
		// Progress is an index into IntervalUtils' steps, not minutes; with N steps it runs from 0
		// to N-1.
		interval.setMax(IntervalUtils.getIntervalCount() - 1);
		interval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also runs when showSettings sets the progress in code (fromUser false), so
				// the label follows both the user and the stored value.
				showInterval(view, IntervalUtils.valueAt(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The interval is sent with the Apply button, not while dragging.
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// As above: Apply sends it.
			}
		});
		view.findViewById(R.id.btnApplyInterval).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The answer comes back as OBJECT_CHECKIN_PERIOD_SET or
				// OBJECT_CHECKIN_PERIOD_FAILED.
				Core.getInstance().setCheckinPeriod(oid, IntervalUtils.valueAt(interval.getProgress()));
			}
		});

		for (int id : OPTIONS) {
			view.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When onClick runs the switch has already toggled, so isChecked() is the
					// newly requested state.
					Core.getInstance().enableObjectOption(oid, (String) v.getTag(), ((SwitchCompat) v).isChecked());
				}
			});
		}

		for (int id : COMMANDS) {
			view.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String command = (String) v.getTag();
					if ("restart".equals(command) || "shutdown".equals(command)) {
						// These take the device off line for a while or for good: ask first.
						Device device = Core.getInstance().getObject(oid);
						Utils.showConfirmDialog(getActivity(), getString(R.string.abc_dialog_title_confirmation),
								getString("restart".equals(command) ? R.string.abc_confirm_restart : R.string.abc_confirm_shutdown, device.name),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Core.getInstance().sendObjectCommand(oid, command);
									}
								});
					} else {
						Core.getInstance().sendObjectCommand(oid, command);
					}
				}
			});
		}

		view.findViewById(R.id.btnAlarmClocks).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AlarmClocksActivity.class).putExtra("oid", oid));
			}
		});
		// Opens the properties screen editable (readonly false).
		CoreUtils.bindPropertiesButton(view, oid, true);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs here, not in onCreateView, because showSettings finds its views through getView(),
		// which is null until onCreateView has returned.
		showSettings();
	}

	/** Shows the device's name, interval and options as Core holds them. */
	private void showSettings() {
		Device device = Core.getInstance().getObject(oid);
		// With no device in Core, the controls stay as inflated.
		if (device == null) {
			return;
		}
		View view = getView();
		((TextView) view.findViewById(R.id.lbObjectName)).setText(device.name);
		// The period is stored in seconds and cut to whole minutes, so 150 becomes 2; the label
		// then shows the step at the chosen index, matching the bar rather than the raw minutes.
		int minutes = (int) (device.settings.getLong("checkinPeriod") / 60);
		((SeekBar) view.findViewById(R.id.sbInterval)).setProgress(IntervalUtils.nearestIndex(minutes));
		// setProgress fires onProgressChanged only when the index changes, so the label is set
		// here too.
		showInterval(view, IntervalUtils.valueAt(IntervalUtils.nearestIndex(minutes)));
		for (int id : OPTIONS) {
			SwitchCompat option = (SwitchCompat) view.findViewById(id);
			// setChecked does not trigger the click listener, so redrawing never sends options
			// back to the device.
			option.setChecked(device.settings.getBoolean((String) option.getTag()));
		}
	}

	private void showInterval(View view, int minutes) {
		((TextView) view.findViewById(R.id.lbInterval)).setText((IntervalUtils.formatInterval(getActivity(), minutes) + " " + IntervalUtils.intervalUnit(getActivity(), minutes)).trim());
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh receiver each time, matching the one unregistered in onPause.
		receiver = new ControlReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED");
		filter.addAction("Oblerex.Core.OBJECT_CARD_UPDATED");
		filter.addAction("Oblerex.Core.OBJECT_CHECKIN_PERIOD_SET");
		filter.addAction("Oblerex.Core.OBJECT_CHECKIN_PERIOD_FAILED");
		filter.addAction("Oblerex.Core.OBJECT_COMMAND_DONE");
		filter.addAction("Oblerex.Core.OBJECT_COMMAND_FAILED");
		MyApp.registerLocalReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause, so no broadcast reaches a paused fragment.
		MyApp.unregisterLocalReceiver(receiver);
		super.onPause();
	}
}
