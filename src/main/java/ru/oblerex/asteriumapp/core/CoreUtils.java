package ru.oblerex.asteriumapp.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Date;
import java.util.List;

import ru.oblerex.asteriumapp.LoginActivityNew;
import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.ui2.DatePickerFragment;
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
		BitmapCache.getInstance().clear();
	}

	/**
	 * A spinner dialog; cancelling it tells the listener the task is finished.
	 */
	public static AlertDialog buildProgressDialog(Context context, String message, final TaskListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		if (listener != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onFinished();
				}
			});
		}
		return dialog;
	}

	/** The skytag without its "#1234" suffix. */
	public static String stripSuffix(String skytag) {
		return skytag == null ? null : skytag.split("#")[0];
	}

	/** Forgets the social login, so the login screen does not sign in again by itself. */
	public static void resetRefresh() {
		Prefs.getInstance().setSocialDomain(null);
	}

	/** Ends the session and opens the login screen, which signs out of the social network when asked. */
	public static void logout(Context context, boolean socialLogout) {
		String socialDomain = Wire.getInstance().getSocialDomain();
		Wire.getInstance().disconnect();
		context.startActivity(new Intent(context, LoginActivityNew.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra("socialLogout", socialLogout)
				.putExtra("socialDomain", socialDomain));
	}

	public static void openMap(Context context) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static void navigateByAction(Context context, Command command) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	/** The object's icon tinted with its hue. */
	public static BitmapDescriptor getMarkerIcon(Context context, int iconRes, int hue) {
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
		if (!device.online || device.speed <= 0) {
			label.text = context.getString(device.online ? R.string.abc_status_standing : R.string.abc_status_offline);
			label.lightColor = true;
		}
		return label;
	}

	public static void trimMemory(Context context) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static void onDrawerOpened(Activity activity) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	/** Whether the phone's tracking service runs. */
	public static boolean isOnline(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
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
		return formatPrice(context, Core.getInstance().getFirstBalance(), amount).toString();
	}

	public static void openHubs(Context context, int tab) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static void openFriendsTab(Context context, int tab) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static void openMyTrackers(Activity activity) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static void openAddTracker(Activity activity, boolean showList) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static void openAddDevice(Activity activity, boolean showList) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public static CharSequence formatPrice(Context context, AccountInfo account, long amount) {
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
						callback.onAction();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void hideKeyboard(Activity activity) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void openMapForObject(Context context, long oid) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void openObjectSettings(Context context, long oid, boolean readonly) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void openObjectPaint(Activity activity, long oid) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void bindPropertiesButton(View root, long oid, boolean enabled) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void openAlarmEditor(Activity activity, long oid, List<AlarmClock> alarms, int index) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void showTimePicker(AppCompatActivity activity, Date date, DatePickerFragment.OnDateSetCallback callback) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void pickTimezone(Fragment fragment, int requestCode, String timezoneId) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public static void pickLanguage(Fragment fragment, int requestCode, String[] languageCodes, String language) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	/** A yes / no question; the listener gets true on yes, false on no. */
	public static void showConfirmDialog(Context context, String message, final LoadingListener listener) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onLoadingChanged(true);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onLoadingChanged(false);
					}
				})
				.show();
	}

	/** The tracker model list, which answers the chosen model. */
	public static void openObjectWizard(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, ru.oblerex.asteriumapp.addwizard.WizardObjectListActivity.class), requestCode);
	}

	public static void showPremiumRequired(Context context) {
		throw new UnsupportedOperationException("pending: Geozones");
	}

	public static void openHub(Context context, long hubId, int tab) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public static void openSetupHub(Activity activity, Group hub) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public static void openInviteToHub(Context context, Group hub) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public static void openCreateHub(Context context, Group hub) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public static void openMessageDialog(Context context, String skytag) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public static String formatBonus(Context context, long bonus) {
		return formatCoinsAmount(context, bonus);
	}

	public static void confirmAppSharing(Activity activity) {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	public static void shareApp(Activity activity) {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	public static void sendPanicAlert(Context context) {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	public static void checkLocationPermission(Activity activity, boolean sendCoordinates, LoadingListener listener) {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	public static Location requestCurrentLocation(Activity activity, int timeout) {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	public static void openAccount(Activity activity) {
		throw new UnsupportedOperationException("pending: Premium, coins and ads");
	}

	public static void openPremium(Activity activity) {
		throw new UnsupportedOperationException("pending: Premium, coins and ads");
	}
}
