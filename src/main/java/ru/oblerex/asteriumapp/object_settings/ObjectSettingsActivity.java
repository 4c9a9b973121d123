/*
 * Shows one stored object's settings card: its name field, device IMEI, tinted icon, a setup
 * fragment for some statuses, and buttons to rename, repaint or delete. Rename and delete are sent
 * to Core, and their results arrive as local broadcasts handled by CardEventReceiver, which is
 * registered only between onResume and onPause. Rename requests are tagged
 * "ObjectSettingsActivity" so that only their own OK or FAILED events show a message here. Edit
 * rights come from the "readonly" extra and a Core check, and onResume applies them after setBusy
 * because both toggle the same name field.
 */
package ru.oblerex.asteriumapp.object_settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.DeviceSettings;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.device_control.SetupFragment;
import ru.oblerex.asteriumapp.ui2.ColorUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class ObjectSettingsActivity extends AppCompatActivity {
	
	/**
	 * A new instance is registered each onResume and removed in onPause.
	 */
	private CardEventReceiver receiver;
	
	private long objectId;
	
	/**
	 * When true the name field is disabled, Apply, Change color and Delete are hidden, and no
	 * setup fragment is added.
	 */
	private boolean readOnly;
	
	private boolean resumed = false;
	
	private class CardEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "Oblerex.Core.OBJECT_CHANGE_CARD_OK":
				// Busy is cleared for every card result, whatever its target, so the name field
				// and Apply never stay locked.
				setBusy(false);
				// Matches the tag passed to DeviceSettings in onClickApply; card results meant for
				// other screens only clear the busy state.
				if ("ObjectSettingsActivity".equals(intent.getStringExtra("target"))) {
					Toast.makeText(ObjectSettingsActivity.this, R.string.abc_object_card_saved, Toast.LENGTH_LONG).show();
					CoreUtils.hideKeyboard(ObjectSettingsActivity.this);
					// Finish the activity
					ObjectSettingsActivity.this.finish();
				}
				break;

			case "Oblerex.Core.OBJECT_CHANGE_CARD_FAILED":
				setBusy(false);
				if ("ObjectSettingsActivity".equals(intent.getStringExtra("target"))) {
					Toast.makeText(ObjectSettingsActivity.this, R.string.abc_object_card_save_failed, Toast.LENGTH_LONG).show();
				}
				break;
				
			case "Oblerex.Core.NEW_OBJECT_COLOR":
				// A color change carrying this object's id retints the icon here.
				if (intent.getLongExtra("oid", 0) == objectId) {
					refreshIcon();
				}
				break;

			case "Oblerex.Core.DELETE_OBJECT_OK":
				// The screen closes only after the user dismisses the dialog.
				Utils.showMessageDialog(ObjectSettingsActivity.this, getString(R.string.abc_title_delete_device), getString(R.string.abc_device_deleted), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finish the activity
						ObjectSettingsActivity.this.finish();
					}
				});
				break;

			case "Oblerex.Core.ACTION_DELETE_OBJECT_FAILED":
				Utils.showMessageDialog(ObjectSettingsActivity.this, getString(R.string.abc_error), getString(R.string.abc_err_unable_to_delete_device));
				break;

			default:
			}
		}
	}

	/**
	 * The declared JSONException is caught by the confirm-dialog handler; the outcome comes back
	 * as DELETE_OBJECT_OK or ACTION_DELETE_OBJECT_FAILED.
	 */
	private void deleteDevice(Device device) throws JSONException {
		Core.getInstance().deleteObject(device.id);
	}

	/**
	 * Re-reads the object from Core each time so the icon shows its latest hue; if the object is
	 * gone the current image is kept.
	 */
	private void refreshIcon() {
		// Update icon
		Device device = Core.getInstance().getObject(objectId);
		if (null != device) {
			Bitmap newBmp = ColorUtils.loadTintedIcon(this, device.getIconResOnline(), device.hue);
			((ImageView) findViewById(R.id.currentIcon)).setImageBitmap(newBmp);
		}
	}
	
	/**
	 * Locks the name field and Apply while a rename is pending.
	 */
	public void setBusy(boolean busy) {
		findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.lbObjectName).setEnabled(!busy);
		findViewById(R.id.btnApply).setEnabled(!busy);
	}

	public void setReadOnly(boolean readOnly) {
		// Read-only disables the name field and hides the action buttons.
		findViewById(R.id.lbObjectName).setEnabled(!readOnly);
		findViewById(R.id.btnApply).setVisibility(readOnly ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnChangeColor).setVisibility(readOnly ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnDelete).setVisibility(readOnly ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Validates the name and sends only the trimmed name; the result arrives through
	 * CardEventReceiver.
	 */
	public void onClickApply(View v) {
		EditText editText = (EditText) findViewById(R.id.lbObjectName);
		String newName = editText.getText().toString();
		// Whitespace-only input such as "   " trims to length 0 and is rejected with an error on
		// the field.
		if (newName.trim().length() < 1) {
			editText.setError(getString(R.string.abc_err_object_must_have_a_name));
			return;
		}

		DeviceSettings settings = new DeviceSettings("ObjectSettingsActivity");
		settings.setObjectName(newName.trim());
		
		// Stays busy until OBJECT_CHANGE_CARD_OK or OBJECT_CHANGE_CARD_FAILED arrives.
		setBusy(true);
		Core.getInstance().changeObjectCard(objectId, settings);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_object_settings);
		
		// Set up the home button
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.mipmap.ic_gear_b);
		
		Intent intent = getIntent();
		objectId = intent.getLongExtra("oid", 0);
		// With no "readonly" extra the screen opens read-only.
		readOnly = intent.getBooleanExtra("readonly", true);
		if (!Core.getInstance().isBlocked("OBJECT_CARD_EDIT")) {
			// User has no permission to edit
			readOnly = true;
		}

		// When the object is missing, the title, name, IMEI text and delete handler are not set
		// up.
		Device device = Core.getInstance().getObject(objectId);
		if (null != device) {
			getSupportActionBar().setTitle(device.name);

			// Add controls tab
			if (null == savedInstanceState) {
				// This is the first activity launch
				((EditText) findViewById(R.id.lbObjectName)).setText(device.name);
				// Only an editable object with status 400 gets a SetupFragment; any other case
				// leaves sf null and the placeholder label is added later.
				SetupFragment sf = null;
				if (!readOnly) {
					switch (device.status) {
					case 400:
						sf = SetupFragment.newInstance(objectId);
						break;

					default:
					}
				}
				// This runs only on first launch; after recreation the fragment manager restores
				// the tagged fragment.
				if (null != sf) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					// The "CONTROL" tag is what onPostCreate looks up to decide whether to show
					// the unavailable label.
					transaction.add(R.id.controlFrame, sf, "CONTROL");
					transaction.commit();
				}
			}

			// Delete button click
			final String imei = device.getImei();
			findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The IMEI appears in the confirmation text, and deletion starts only after
					// the user confirms.
					Utils.showConfirmDialog(ObjectSettingsActivity.this,
							getString(R.string.abc_title_delete_device),
							getString(R.string.abc_are_you_sure_to_delete_device, imei),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										deleteDevice(device);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				}
			});

			// Set up the text
			((TextView) findViewById(R.id.lbDeviceId)).setText(getString(R.string.abc_device_id_num, imei));
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_object_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the paint screen for this object; when this screen resumes, refreshIcon shows the new
	 * tint.
	 */
	public void onPaintMarkerClick(View view) {
		CoreUtils.openObjectPaint(this, objectId);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		MyApp.unregisterLocalReceiver(receiver);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Read-only objects and statuses other than 400 end up here and get the placeholder label.
		if (null == getSupportFragmentManager().findFragmentByTag("CONTROL")) {
			// no fragment -> set up label
			ViewGroup frame = (ViewGroup) findViewById(R.id.controlFrame);
			// Inflated with no parent, then attached to the frame by addView.
			View lb = getLayoutInflater().inflate(R.layout.fragment_control_unavailable, null);
			frame.addView(lb);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		// Registered fresh on each resume so it pairs with the unregister in onPause.
		receiver = new CardEventReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_OK");
		intentFilter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED");
		intentFilter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
		intentFilter.addAction("Oblerex.Core.DELETE_OBJECT_OK");
		intentFilter.addAction("Oblerex.Core.ACTION_DELETE_OBJECT_FAILED");
		MyApp.registerLocalReceiver(receiver, intentFilter);
		
		// Catches color changes made while this screen was paused, such as in ObjectPaintActivity.
		refreshIcon();
		setBusy(false);
		// Must follow setBusy(false), which re-enables the name field; calling it afterward
		// disables the field again for read-only cards.
		setReadOnly(readOnly);
	}
}
