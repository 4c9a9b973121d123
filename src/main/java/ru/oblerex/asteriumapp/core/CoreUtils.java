package ru.oblerex.asteriumapp.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.oblerex.asteriumapp.AlertActivity;
import ru.oblerex.asteriumapp.LocationTask;
import ru.oblerex.asteriumapp.LoginActivityNew;
import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.create_hub.HubExtensionActivity;
import ru.oblerex.asteriumapp.create_hub.SetupHubActivity;
import ru.oblerex.asteriumapp.device_control.g36.AlarmClockEditActivity;
import ru.oblerex.asteriumapp.device_control.g36.AlarmClockList;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.invite_to_hub.InviteToHubActivity;
import ru.oblerex.asteriumapp.languagepicker.LanguagePickerActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectPaintActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.oblerex.asteriumapp.social.SocialSharing;
import ru.oblerex.asteriumapp.timezonepicker.TimezonePickerActivity;
import ru.oblerex.asteriumapp.ui2.DatePickerFragment;
import ru.oblerex.asteriumapp.ui2.TimePickerFragment;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Prefs;
import ru.oblerex.tracker.ConnectionService;
import ru.umka.umkaapp.R;

/**
 * Static helpers of the screens: navigation between them, dialogs and formatting.
 */
public class CoreUtils {

	/**
	 * Frees cached bitmaps when memory runs low; context may be null.
	 */
	public static void clearCaches(Context context) {
		// Only the bitmap cache is dropped and the context is never read, which is why null is
		// allowed.
		BitmapCache.getInstance().clear();
	}

	/**
	 * A spinner dialog; cancelling it tells the listener the task is finished.
	 */
	public static AlertDialog buildProgressDialog(Context context, String message, final TaskListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
		// The dialog comes back unshown; the caller shows it, and it is returned typed as
		// AlertDialog.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		// Without a listener, cancelling only closes the dialog.
		if (listener != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// This runs on cancel (back, or a touch outside when allowed), not on
					// dismiss(), so closing the dialog from code does not report the task
					// finished.
					listener.onFinished();
				}
			});
		}
		return dialog;
	}

	/** The skytag without its "#1234" suffix. */
	public static String stripSuffix(String skytag) {
		// Everything before the first '#': "name#1234" gives "name", and a tag without '#' comes
		// back whole.
		return skytag == null ? null : skytag.split("#")[0];
	}

	/** Forgets the social login, so the login screen does not sign in again by itself. */
	public static void resetRefresh() {
		Prefs.getInstance().setSocialDomain(null);
	}

	/** Ends the session and opens the login screen, which signs out of the social network when asked. */
	public static void logout(Context context, boolean socialLogout) {
		// The domain is read before disconnect(), so the login screen gets the domain of the
		// session being ended.
		String socialDomain = Wire.getInstance().getSocialDomain();
		Wire.getInstance().disconnect();
		// NEW_TASK with CLEAR_TASK drops every screen of the session, so Back cannot return to
		// them, and NEW_TASK also allows a non-activity context.
		context.startActivity(new Intent(context, LoginActivityNew.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra("socialLogout", socialLogout)
				.putExtra("socialDomain", socialDomain));
	}

	/** Opens the map; context may be the application's. */
	public static void openMap(Context context) {
		// NEW_TASK is what lets a non-activity context start it.
		context.startActivity(new Intent(context, MapsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Runs a deep link's command: an invitation (kind 6, text = the inviter's skytag) opens the sent
	 * friendship requests, which sends one to the inviter.
	 */
	public static void navigateByAction(Context context, Command command) {
		// Commands of any other kind are ignored.
		if (command.kind == 6) {
			// Tab 3 of the friends screen is the sent requests.
			context.startActivity(new Intent(context, ru.oblerex.asteriumapp.friends.FriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("tab", 3)
					.putExtra("skytag", command.text));
		}
	}

	/** The object's icon tinted with its hue. */
	public static BitmapDescriptor getMarkerIcon(Context context, int iconRes, int hue) {
		// The tinted bitmap comes from the cache, keyed by both icon and hue.
		return BitmapDescriptorFactory.fromBitmap(BitmapCache.getInstance().getBitmap(context, iconRes, hue));
	}

	/** The object's speed; enabled while the object is online. */
	public static ObjectSpeedLabel getSpeedLabel(Context context, Device device) {
		ObjectSpeedLabel label = new ObjectSpeedLabel();
		label.text = context.getString(R.string.abc_speed_kmh, device.speed);
		label.enabled = device.online;
		return label;
	}

	/** The object's speed while it moves, else whether it stands or is offline (in a light colour). */
	public static ObjectSpeedLabel buildDeviceStatusFull(Context context, Device device) {
		ObjectSpeedLabel label = getSpeedLabel(context, device);
		// An offline object shows "offline" whatever its last speed, and an online one with speed
		// zero or below shows "standing".
		if (!device.online || device.speed <= 0) {
			label.text = context.getString(device.online ? R.string.abc_status_standing : R.string.abc_status_offline);
			label.lightColor = true;
		}
		return label;
	}

	public static void trimMemory(Context context) {
		clearCaches(context);
	}

	/** The opened drawer covers the screen: hides the soft keyboard. */
	public static void onDrawerOpened(Activity activity) {
		// The decor view's token works whichever view holds focus.
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/** Whether the phone's tracking service runs. */
	public static boolean isTrackingServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE keeps any running service from being cut off the list.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ConnectionService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String formatBalance(Context context, AccountInfo account) {
		return formatPrice(context, account, account.amount).toString();
	}

	public static String formatCoinsAmount(Context context, long amount) {
		// A bare amount is shown in the currency of the first balance.
		return formatPrice(context, Core.getInstance().getFirstBalance(), amount).toString();
	}

	/** Opens the hubs on a tab (1: incoming invitations); context may be the application's. */
	public static void openHubs(Context context, int tab) {
		context.startActivity(new Intent(context, ru.oblerex.asteriumapp.hubs.HubsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("tab", tab));
	}

	/** Opens the friends on a tab (2: friendship requests); context may be the application's. */
	public static void openFriendsTab(Context context, int tab) {
		context.startActivity(new Intent(context, ru.oblerex.asteriumapp.friends.FriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("tab", tab));
	}

	public static void openMyTrackers(Activity activity) {
		activity.startActivity(new Intent(activity, ru.oblerex.asteriumapp.mytrackers.MyTrackersActivity.class));
	}

	/** The add-tracker wizard, starting on its model list when showList is set. */
	public static void openAddTracker(Activity activity, boolean showList) {
		activity.startActivity(new Intent(activity, ru.oblerex.asteriumapp.addwizard.AddTrackerActivity.class).putExtra("showList", showList));
	}

	/** The watch registration form (it reads no extras). */
	public static void openAddDevice(Activity activity, boolean showList) {
		activity.startActivity(new Intent(activity, ru.oblerex.asteriumapp.watch.AddDeviceActivity.class));
	}

	public static CharSequence formatPrice(Context context, AccountInfo account, long amount) {
		// Amount and currency go into the format string as given; nothing is converted.
		return context.getString(R.string.abc_price_format, amount, account.currency);
	}

	/** The balance is too low for the price: offers to top it up. */
	public static void showTopUpDialog(final Context context, AccountInfo account, long price) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.abc_toast_not_enough_money)
				.setMessage(context.getString(R.string.abc_top_up_message, formatPrice(context, account, price), formatPrice(context, account, account.amount)))
				.setPositiveButton(R.string.abc_top_up, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button casts context, so context must be an Activity.
						openAccount((Activity) context);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Asks before spending the price; the callback runs on yes. */
	public static void confirmPurchase(Context context, AccountInfo account, long price, String purchaseCode, final ActionCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.abc_confirm_purchase, formatPrice(context, account, price)))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK runs the callback; Cancel and Back do nothing.
						callback.onAction();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void openMapForObject(Context context, long oid) {
		// The map selects the active object when it opens.
		Prefs.getInstance().setActiveObjectId(oid);
		// CLEAR_TOP closes the screens above an existing map, so Back does not return to them.
		context.startActivity(new Intent(context, MapsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public static void openObjectSettings(Context context, long oid, boolean readonly) {
		// There is no NEW_TASK flag here, so context must be an activity.
		context.startActivity(new Intent(context, ObjectSettingsActivity.class).putExtra("oid", oid).putExtra("readonly", readonly));
	}

	public static void openObjectPaint(Activity activity, long oid) {
		// The screen shows the price of a colour when the price list comes.
		Core.getInstance().requestPriceList();
		activity.startActivity(new Intent(activity, ObjectPaintActivity.class).putExtra("oid", oid));
	}

	/**
	 * The button always opens editable settings; enabled only greys it, and the listener is set
	 * either way.
	 */
	public static void bindPropertiesButton(View root, long oid, boolean enabled) {
		View button = root.findViewById(R.id.btnProperties);
		button.setEnabled(enabled);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openObjectSettings(v.getContext(), oid, false);
			}
		});
	}

	public static void openAlarmEditor(Activity activity, long oid, List<AlarmClock> alarms, int index) {
		// The editor gets the whole list and the index of the alarm to edit.
		activity.startActivity(new Intent(activity, AlarmClockEditActivity.class)
				.putExtra("oid", oid)
				.putExtra("index", index)
				.putExtra("alarmList", new AlarmClockList(alarms)));
	}

	/** Opens the date picker on the date's day; the callback gets the chosen day. */
	public static void showDatePicker(AppCompatActivity activity, Date date, DatePickerFragment.OnDateSetCallback callback) {
		DatePickerFragment picker = new DatePickerFragment();
		// Both fields are set before show(), so the picker opens with them.
		picker.date = date;
		picker.listener = callback;
		picker.show(activity.getSupportFragmentManager(), "datePicker");
	}

	public static void showTimePicker(AppCompatActivity activity, Date date, DatePickerFragment.OnDateSetCallback callback) {
		TimePickerFragment picker = new TimePickerFragment();
		picker.date = date;
		picker.listener = callback;
		picker.show(activity.getSupportFragmentManager(), "timePicker");
	}

	public static void pickTimezone(Fragment fragment, int requestCode, String timezoneId) {
		// The chosen zone comes back to the fragment's onActivityResult under requestCode.
		fragment.startActivityForResult(new Intent(fragment.getActivity(), TimezonePickerActivity.class).putExtra("timezone", timezoneId), requestCode);
	}

	public static void pickLanguage(Fragment fragment, int requestCode, String[] languageCodes, String language) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), LanguagePickerActivity.class)
				.putExtra("langList", languageCodes)
				.putExtra("language", language), requestCode);
	}

	/** A yes / no question; the listener gets true on yes, false on no. */
	public static void showConfirmDialog(Context context, String message, final AnswerListener listener) {
		// Back closes the dialog without calling the listener.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onAnswer(true);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onAnswer(false);
					}
				})
				.show();
	}

	/** The tracker model list, which answers the chosen model. */
	public static void openObjectWizard(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, ru.oblerex.asteriumapp.addwizard.WizardObjectListActivity.class), requestCode);
	}

	/** The server refused a feature without premium: offers to get it. */
	public static void showPremiumRequired(final Context context) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.abc_premium_required)
				.setPositiveButton(R.string.abc_get_premium_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This casts context too, so context must be an Activity.
						openPremium((Activity) context);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Opens the hub on the tab: 0 messages, 1 my objects, 2 all objects, 3 users, 4 sent invites. */
	public static void openHub(Context context, long hubId, int tab) {
		context.startActivity(hubIntent(context, hubId, tab).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * The flags are left to the caller; this builds only the target and extras.
	 */
	static Intent hubIntent(Context context, long hubId, int tab) {
		return new Intent(context, HubActivity.class).putExtra("hubId", hubId).putExtra("tab", tab);
	}

	/** Opens the editing of the hub's name and description. */
	public static void openSetupHub(Activity activity, Group hub) {
		activity.startActivity(new Intent(activity, SetupHubActivity.class).putExtra("hubInfo", hub));
	}

	public static void openInviteToHub(Context context, Group hub) {
		context.startActivity(new Intent(context, InviteToHubActivity.class).putExtra("hubInfo", hub).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens the raising of the hub's member limit. */
	public static void openHubExtension(Context context, Group hub) {
		// Only the hub's id is sent, not the whole Group.
		context.startActivity(new Intent(context, HubExtensionActivity.class).putExtra("hubId", hub.id));
	}

	/** Opens the private dialog with the user; from a context that is no activity, in a new task. */
	public static void openMessageDialog(Context context, String skytag) {
		Intent intent = dialogIntent(context, skytag);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	static Intent dialogIntent(Context context, String skytag) {
		return new Intent(context, DialogActivity.class).putExtra("skytag", skytag);
	}

	public static String formatBonus(Context context, long bonus) {
		return formatCoinsAmount(context, bonus);
	}

	/** Shows the post that sharing the app makes on the user's social network, and shares it on OK. */
	public static void confirmAppSharing(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.abc_nav_share_app)
				.setMessage(activity.getString(R.string.abc_app_share_message, Core.getInstance().getSkytag()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shareApp(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Shares the app on the social network of the login. */
	public static void shareApp(Activity activity) {
		SocialSharing.shareApp();
	}

	/** Opens the SOS screen, which counts down and sends the alarm. */
	public static void sendPanicAlert(Context context) {
		context.startActivity(new Intent(context, AlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Asks for the location permission (request 104: the activity calls again once it is granted);
	 * with it, detects the phone's coordinates under a progress dialog and sends them when asked.
	 */
	public static void checkLocationPermission(Activity activity, boolean sendCoordinates, AnswerListener listener) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 104);
		} else if (sendCoordinates) {
			// Cancelling the progress dialog calls onFinished on this holder, which is given the
			// task just below.
			TaskListener taskListener = new TaskHolder();
			final AlertDialog progressDialog = buildProgressDialog(activity, activity.getString(R.string.abc_coordinates_detection), taskListener, true, true);
			LocationTask locationTask = new LocationTask(activity, true, new LocationTask.LocationCallback() {
				@Override
				public void onFinish(boolean cancelled) {
					// dismiss() does not fire the cancel listener, so a finished task does not
					// report onFinished.
					progressDialog.dismiss();
				}
			});
			// The task is handed over before the dialog shows, so a cancel always finds it.
			taskListener.onTaskStarted(locationTask);
			progressDialog.show();
			locationTask.execute(activity);
		}
	}

	/**
	 * Waits for the phone's next fix from GPS or the network, at most timeout seconds (0: until one
	 * comes or the thread is interrupted). Blocking, so called off the main thread; null without a fix.
	 */
	public static Location requestCurrentLocation(Activity activity, int timeout) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The one-element array lets the listener store the fix, and the latch makes the stored
		// value visible to the waiting thread.
		final Location[] fix = new Location[1];
		final CountDownLatch received = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fix[0] = location;
				received.countDown();
			}
		};
		try {
			// Updates arrive on the main looper, so waiting on the main thread would block the
			// thread that delivers the fix until the timeout, or for good with 0.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			// Both providers feed one listener, and the first fix from either ends the wait.
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			if (timeout > 0) {
				// After a timeout, fix[0] is still null.
				received.await(timeout, TimeUnit.SECONDS);
			} else {
				received.await();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InterruptedException ignored) {
		} finally {
			// The listener is removed in every case, so no later fixes are delivered to it.
			manager.removeUpdates(listener);
		}
		return fix[0];
	}

	/** Coin packs sold through Google Play, by the coins each adds; a pack's product id is "coins_<coins>". */
	private static final long[] COIN_PACKS = {100, 500, 1000};

	/** Offers the coin packs; a pack paid through Google Play is sent to the server, which adds its coins. */
	public static void openAccount(final Activity activity) {
		// Item i is pack i, so the click index picks the same pack.
		String[] items = new String[COIN_PACKS.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = formatCoinsAmount(activity, COIN_PACKS[i]);
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.abc_buy_coins)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first item buys the product "coins_100".
						buyCoins(activity, "coins_" + COIN_PACKS[which]);
					}
				})
				.show();
	}

	private static void buyCoins(final Activity activity, final String sku) {
		// The one-element array lets the listeners reach the client built in the same statement.
		final BillingClient[] client = new BillingClient[1];
		client[0] = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
				// A cancelled or failed flow, or one with no purchases, sends nothing.
				if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
					for (Purchase purchase : purchases) {
						// The raw JSON and its signature go to Core; no coins are added here.
						Core.getInstance().processPurchase(purchase.getOriginalJson(), purchase.getSignature());
					}
				}
				// The connection ends after the first update whatever its result, and each
				// purchase builds its own client.
				client[0].endConnection();
			}
		}).build();
		client[0].startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				// If setup fails, no flow starts and nothing is shown.
				if (responseCode == BillingClient.BillingResponse.OK) {
					client[0].launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.INAPP).build());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A purchase is started anew from the coin packs.
			}
		});
	}

	/** Premium periods on sale, in days; a period's price code is "PREMIUM_<days>". */
	private static final long[] PREMIUM_DAYS = {30, 90, 365};

	/** Offers premium for each period at its price from the balance, once the price list has come. */
	public static void openPremium(final Activity activity) {
		// The receiver is registered before the request, so a quick answer is not missed.
		MyApp.registerLocalReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// It is one-shot, so later price lists do not reopen the offers.
				MyApp.unregisterLocalReceiver(this);
				showPremiumOffers(activity);
			}
		}, new IntentFilter("Oblerex.Core.PRICE_LIST_RECEIVED"));
		// The offers open only when PRICE_LIST_RECEIVED arrives; with no answer nothing is shown.
		Core.getInstance().requestPriceList();
	}

	private static void showPremiumOffers(final Activity activity) {
		// This balance is read once, when the list opens, and the check on tap uses it.
		final AccountInfo account = Core.getInstance().getFirstBalance();
		String[] items = new String[PREMIUM_DAYS.length];
		for (int i = 0; i < items.length; i++) {
			// The periods fit in int, the count type getQuantityString takes.
			int days = (int) PREMIUM_DAYS[i];
			items[i] = activity.getString(R.string.abc_premium_offer, activity.getResources().getQuantityString(R.plurals.days, days, days),
					formatPrice(activity, account, Core.getInstance().getPrice("PREMIUM_" + days)));
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.abc_get_premium_button)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final long days = PREMIUM_DAYS[which];
						// The price is read again at tap time by the same code, e.g. "PREMIUM_90".
						long price = Core.getInstance().getPrice("PREMIUM_" + days);
						// A balance equal to the price is enough.
						if (account.amount < price) {
							showTopUpDialog(activity, account, price);
						} else {
							confirmPurchase(activity, account, price, "PREMIUM_" + days, new ActionCallback() {
								@Override
								public void onAction() {
									Core.getInstance().buyPremium(days);
								}
							});
						}
					}
				})
				.show();
	}
}
