/*
 * Lets the user pick a marker color for one stored object, shows its price and a tinted preview
 * icon, and sends the change to Core. The chosen color lives in hue, where 0 stands for the gray
 * first palette entry and any other value is a palette hue in degrees; the picker listener,
 * updatePickerColor and refreshPriceAndIcon all read or write it. onClickApply checks price and
 * balance, marks the screen busy and calls setObjectColor. The result comes back as a local
 * broadcast that ColorEventReceiver turns into closing the screen or clearing the busy state.
 */
package ru.oblerex.asteriumapp.object_settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.ui2.ColorUtils;
import ru.umka.umkaapp.R;

import uz.shift.colorpicker.LineColorPicker;

public class ObjectPaintActivity extends AppCompatActivity {
	
	/**
	 * Created and registered in each onResume and unregistered in onPause, so events sent while
	 * paused are not seen here.
	 */
	private ColorEventReceiver receiver;
	
	private long objectId;
	
	private Device device = null;
	
	private LineColorPicker colorPicker;
	
	/**
	 * Current selection: 0 for the gray entry, otherwise a hue in degrees, e.g. 36 for the third
	 * colored palette entry.
	 */
	private int hue = 0;
	
	private class ColorEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			switch (intent.getAction()) {
			case "Oblerex.Core.OBJECT_COLOR_CHANGED":
				Toast.makeText(ObjectPaintActivity.this, R.string.abc_marker_color_applied, Toast.LENGTH_LONG).show();
				// Success closes the screen without clearing busy, since nothing more is shown.
				finish();
				break;

			case "Oblerex.Core.OBJECT_COLOR_FAILED":
				// Failure re-enables the picker and Apply button so the user can try again.
				setBusy(false);
				Toast.makeText(ObjectPaintActivity.this, R.string.abc_marker_color_change_failed, Toast.LENGTH_LONG).show();
				break;

			case "Oblerex.Core.NEW_OBJECT_COLOR":
				// Only this object's color event reloads it from the stored object.
				Device found = Core.getInstance().getObject(objectId);
				if (null != found && intent.getLongExtra("oid", 0) == objectId) {
					device = found;
					// Set the color
					hue = device.hue;
					updatePickerColor();
				}
				break;

			case "Oblerex.Core.PRICE_LIST_RECEIVED":
				// A newly arrived price list may change whether the price bar is shown and what it
				// says.
				refreshPriceAndIcon();
				break;
			}
		}
	};
	
	private void setHue(float h) {
		// Rounding turns the float hue from colorToHSV back into a whole degree, e.g. a value just
		// below 36 becomes 36, so it can be compared with device.hue.
		hue = Math.round(h);
	}

	private void updatePickerColor() {
		// Hue 0 maps back to the gray first palette entry, since hueToColor(0) would give a red
		// rather than the gray.
		int color = (hue == 0) ? 0xFF363746 : ColorUtils.hueToColor(hue);
		colorPicker.setSelectedColor(color);
	}

	/**
	 * Hides the price bar for gray and shows the PAINT_MARKER price only when it is known and
	 * above zero, then writes the color code and retints the object's online icon; applyHue leaves
	 * the icon as it is when hue is 0.
	 */
	private void refreshPriceAndIcon() {
		// Update the price and icon
		View priceBar = findViewById(R.id.priceBar);

		if (hue == 0) {
			priceBar.setVisibility(View.INVISIBLE);
		} else {
			Long price = Core.getInstance().getPrice("PAINT_MARKER");
			if (null != price && price > 0) {
				priceBar.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.lbPrice)).setText(CoreUtils.formatPrice(this, Core.getInstance().getFirstBalance(), (null != price) ? price : 0));
			} else {
				priceBar.setVisibility(View.INVISIBLE);
			}
		}

		((TextView) findViewById(R.id.lbColorCode)).setText(getString(R.string.abc_color_code, hue));

		// Update icon
		Bitmap newBmp = ColorUtils.loadTintedIcon(this, device.getIconResOnline(), hue);
		((ImageView) findViewById(R.id.currentIcon)).setImageBitmap(newBmp);
	}
	
	/**
	 * Locks the picker and Apply button while a color request is pending so a second request
	 * cannot be started.
	 */
	public void setBusy(boolean busy) {
		findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.colorPicker).setEnabled(!busy);
		findViewById(R.id.btnApply).setEnabled(!busy);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void onClickApply(View v) {
		// Color is not changed?
		if (hue == device.hue) {
			finish();
			return;
		}
		
		// Becomes false only when the balance is below the price, and then only the top-up dialog
		// is shown.
		boolean enough = true;
		// Only a colored marker is charged; going back to gray in the else branch sends hue 0 with
		// no price check.
		if (hue > 0) {
			Long price = Core.getInstance().getPrice("PAINT_MARKER");
			// A request for a colored marker is sent only once a price for PAINT_MARKER is known.
			if (null != price) {
				// Example: a balance of 50 against a price of 100 opens the top-up dialog instead
				// of sending.
				if (Core.getInstance().getFirstBalanceAmount() < price) {
					enough = false;
					CoreUtils.showTopUpDialog(this, Core.getInstance().getFirstBalance(), price);
				}
				
				if (enough) {
					// A positive price needs the purchase confirmation first, and the request is
					// sent from its callback.
					if (price > 0) {
						CoreUtils.confirmPurchase(this, Core.getInstance().getFirstBalance(), price, "PAINT_MARKER", new ActionCallback() {
							
							@Override
							public void onAction() {
								setBusy(true);
								Core.getInstance().setObjectColor(objectId, hue);
							}
						});
					} else {
						// A zero price sends at once with no confirmation.
						setBusy(true);
						Core.getInstance().setObjectColor(objectId, hue);
					}
				}
			}
		} else {
			setBusy(true);
			Core.getInstance().setObjectColor(objectId, 0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_object_paint);
		
		// Set up the home button
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// A missing extra gives 0, and an id with no stored object closes the screen at once.
		objectId = getIntent().getLongExtra("oid", 0);
		device = Core.getInstance().getObject(objectId);
		if (null == device) {
			// Finish the activity
			finish();
		} else {
			colorPicker = (LineColorPicker) findViewById(R.id.colorPicker);
			// Palette order is gray first, then hues 12, 24 and so on up to 348 in steps of 12.
			colorPicker.setColors(ColorUtils.buildPalette());
			colorPicker.setOnColorChangedListener(new uz.shift.colorpicker.OnColorChangedListener() {
				
				@Override
				public void onColorChanged(int color) {
					// build HSV
					float[] hsv = new float[3];
					Color.colorToHSV(color, hsv);
					// The gray entry is matched by exact color, because its HSV hue would
					// otherwise be taken as a real hue.
					if (0xFF363746 == color) {
						// gray color - special case
						setHue(0);
					} else {
						setHue(hsv[0]);
					}
					// Each pick only updates price, code and icon; nothing is sent until Apply is
					// pressed.
					refreshPriceAndIcon();
				}
			});
			
			// Set the color
			hue = device.hue;
			// Starts with the object's stored color selected in the picker.
			updatePickerColor();
			((TextView) findViewById(R.id.lbObjectName)).setText(device.name);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyApp.unregisterLocalReceiver(receiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		colorPicker.invalidate();
		// Runs on every resume, because price broadcasts sent while paused were missed.
		refreshPriceAndIcon();
		
		receiver = new ColorEventReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Oblerex.Core.OBJECT_COLOR_CHANGED");
		intentFilter.addAction("Oblerex.Core.OBJECT_COLOR_FAILED");
		intentFilter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
		intentFilter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");
		MyApp.registerLocalReceiver(receiver, intentFilter);

		// Clears any busy state left from before the pause.
		setBusy(false);
	}
}
