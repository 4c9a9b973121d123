/*
 * Screen for picking a skytag: the first one, or a replacement when started with the "edit" extra.
 * In edit mode it asks Core for the free change count and the price list, and shows the price once
 * known. A change made with no free changes left is charged; any other change is requested for
 * free. Results come back as local broadcasts to SkytagReceiver, registered between onResume and
 * onPause: success opens the map screen, and failure unlocks the form and shows a message.
 */
package ru.oblerex.asteriumapp;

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

import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.core.AccountInfo;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class ChangeSkytagActivity extends AppCompatActivity {

	/**
	 * Free changes left, taken from the FREE_SKYTAG_CHANGE_COUNT_ARRIVED broadcast; 0 when the
	 * extra is absent.
	 */
	private long freeChangeCount = 0;
	private boolean editing = false;
	private SkytagReceiver receiver;
	/**
	 * Current skytag without its suffix, used in edit mode to reject an unchanged name.
	 */
	private String currentSkytag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_skytag);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		editing = getIntent().getBooleanExtra("edit", false);
		if (editing) {
			currentSkytag = CoreUtils.stripSuffix(Core.getInstance().getSkytag());
			if (currentSkytag != null) {
				((EditText) findViewById(R.id.teNewSkytag)).setText(currentSkytag);
			}
		} else {
			// '#' is replaced by '_' in the suggested name because onClickApply rejects names
			// containing '#'.
			if (Wire.getInstance().getUserName() != null) {
				((EditText) findViewById(R.id.teNewSkytag)).setText(Wire.getInstance().getUserName().replace("#", "_"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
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
		receiver = new SkytagReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Oblerex.Core.SKYTAG_CHANGE_FAILED");
		filter.addAction("Oblerex.Core.SKYTAG_CHANGED");
		filter.addAction("Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED");
		filter.addAction("Oblerex.Wire.CONNECTED");
		filter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");
		MyApp.registerLocalReceiver(receiver, filter);

		// Shows the price from whatever list Core already holds, then asks for fresh data; the
		// answers arrive through the receiver.
		updatePrice();

		if (editing) {
			// Null puts a spinner in place of the count until the count arrives.
			updateFreeSlots(null);
			Core.getInstance().requestFreeSkytagChangeCount();
		}
		Core.getInstance().requestPriceList();

		// Unlocks the form in case the screen was left while a change was pending.
		setApplying(false);
	}

	/**
	 * Locks the input and Apply button while a change request is pending; a failure or a reconnect
	 * unlocks them.
	 */
	public void setApplying(boolean applying) {
		findViewById(R.id.progress).setVisibility(applying ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.teNewSkytag).setEnabled(!applying);
		findViewById(R.id.btnApply).setEnabled(!applying);
	}

	@Override
	public void onBackPressed() {
		// Leaving while the account has no skytag logs out before the screen finishes.
		if (Core.getInstance().getSkytag() == null) {
			CoreUtils.logout(getApplicationContext(), false);
		}
		finish();
	}

	public void onClickApply(View v) {
		// The name is trimmed, so input made only of spaces fails the length check.
		final String skytag = ((EditText) findViewById(R.id.teNewSkytag)).getText().toString().trim();
		if (skytag.length() < 1) {
			Toast.makeText(this, R.string.abc_toast_type_longer_name, Toast.LENGTH_SHORT).show();
		} else if (skytag.contains("#")) {
			Toast.makeText(this, R.string.abc_toast_exclude_sharp_from_skytag, Toast.LENGTH_SHORT).show();
		} else if (editing && skytag.equals(currentSkytag)) {
			Utils.showMessageDialog(this, getString(R.string.abc_error), getString(R.string.abc_type_different_name));
		} else {
			// Paid change once the free changes are used up
			if (0 == freeChangeCount && editing) {
				// The paid path runs only when a price is known; the balance decides between a
				// top-up dialog and a purchase confirmation, and only a confirmed purchase calls
				// changeSkytag with true.
				Long chageSkytagPrice = Core.getInstance().getPrice("CHANGE_SKYTAG");
				if (chageSkytagPrice != null) {
					if (Core.getInstance().getFirstBalanceAmount() < chageSkytagPrice) {
						CoreUtils.showTopUpDialog(this, Core.getInstance().getFirstBalance(), chageSkytagPrice);
					} else {
						CoreUtils.confirmPurchase(this, Core.getInstance().getFirstBalance(), chageSkytagPrice, "CHANGE_SKYTAG", new ActionCallback() {
							@Override
							public void onAction() {
								setApplying(true);
								Core.getInstance().changeSkytag(true, skytag);
							}
						});
					}
				}
			} else {
				// Free change: the form is locked and the request is sent with false.
				setApplying(true);
				Core.getInstance().changeSkytag(false, skytag);
			}
		}
	}

	private void updatePrice() {
		Long changeSkytagPrice = Core.getInstance().getPrice("CHANGE_SKYTAG");
		boolean showPrice = editing && changeSkytagPrice != null;
		// The price bar and free count appear only in edit mode with a known price.
		findViewById(R.id.priceBar).setVisibility(showPrice ? View.VISIBLE : View.GONE);
		findViewById(R.id.freeCount).setVisibility(showPrice ? View.VISIBLE : View.GONE);

		TextView lbPrice = (TextView) findViewById(R.id.lbPrice);

		if (showPrice) {
			AccountInfo currency = Core.getInstance().getFirstBalance();
			lbPrice.setText(CoreUtils.formatPrice(this, currency, changeSkytagPrice));
		}
	}

	private class SkytagReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED": {
					// Refreshes the count label and the price bar together.
					freeChangeCount = intent.getLongExtra("freeCount", 0);
					updateFreeSlots(freeChangeCount + "");
					updatePrice();
					break;
				}
				case "Oblerex.Core.SKYTAG_CHANGED": {
					String newSkytag = intent.getStringExtra("newSkytag");
					Toast.makeText(ChangeSkytagActivity.this, getString(R.string.abc_toast_your_new_skytag) + newSkytag, Toast.LENGTH_LONG).show();
					// On success the map screen opens and this one closes.
					Intent mapsIntent = new Intent(getApplicationContext(), MapsActivity.class);
					startActivity(mapsIntent);
					finish();
					break;
				}
				case "Oblerex.Core.SKYTAG_CHANGE_FAILED": {
					setApplying(false);
					int error = intent.getIntExtra("error", 0);
					String msg;
					// 6100 selects the not-enough-money message; any other code, including a
					// missing extra read as 0, gives the generic one.
					switch (error) {
						case 6100: {
							msg = getString(R.string.abc_toast_not_enough_money);
							break;
						}
						default: {
							msg = getString(R.string.abc_toast_unable_to_apply_skytag);
						}
					}
					Toast.makeText(ChangeSkytagActivity.this, msg, Toast.LENGTH_LONG).show();
					break;
				}
				case "Oblerex.Wire.CONNECTED": {
					// A reconnect unlocks the form and asks again for the free count, whichever
					// mode the screen is in.
					setApplying(false);
					updateFreeSlots(null);
					Core.getInstance().requestFreeSkytagChangeCount();
					break;
				}
				case "Oblerex.Core.PRICE_LIST_RECEIVED": {
					updatePrice();
					break;
				}
			}
		}
	}

	private void updateFreeSlots(String countLabel) {
		// Null means still loading: the spinner is shown and the label gets an empty count;
		// otherwise the spinner is hidden and the count is filled in, e.g. "3".
		findViewById(R.id.progressbar).setVisibility(countLabel == null ? View.VISIBLE : View.GONE);
		TextView lbSlots = (TextView) findViewById(R.id.lbFreeSlots);
		if (countLabel == null) {
			countLabel = "";
		}
		lbSlots.setText(getString(R.string.abc_free_skytag_changes, countLabel));
	}
}
