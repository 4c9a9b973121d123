/*
 * Static helpers for the app's screens: build flags fixed for this phone build, window and
 * resource lookups, time and text formatting, bitmap download and view snapshots, device checks,
 * and alert dialogs. The four message and confirmation dialog methods all end in
 * createAlertDialogBuilder, so every dialog gets its title and message the same way, and
 * showGpsDisabledDialog is built on showConfirmDialog. The only shared state these methods read is
 * the Prefs singleton and the application context.
 */
package ru.oblerex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import ru.umka.umkaapp.R;

/**
 * Plain helpers shared by the screens.
 */
public class Utils {

	/** Which location source is on: none, network only, or GPS. */
	public enum LocationProvider { OFF, NET, GPS }

	/** This build is the phone app, not the watch app. */
	public static boolean isWatch() {
		return false;
	}

	/** This build has no limited mode. */
	public static boolean isLimitedMode() {
		return false;
	}

	/** Applies the user's "screen always on" setting to the activity's window. */
	public static void initActivity(Activity activity) {
		// This method only adds the flag and never clears it, so a window that already has the
		// flag keeps it after the setting is turned off.
		if (Prefs.getInstance().isScreenAlwaysOn()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** A string resource looked up by its name. */
	public static String getStringResource(String name) {
		Context context = OblerexApplication.getAppContext();
		// getIdentifier returns 0 when the package has no string of that name, and getString(0)
		// then throws Resources.NotFoundException.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	/**
	 * Returns the version name of the app's own package, or null if the package manager cannot
	 * find that package.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Null when the device gives no identifier. */
	public static String getDeviceIdentifier(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The difference is taken as an absolute value, so argument order does not matter, and the
	 * division truncates to whole seconds: dates 2500 ms apart give 2.
	 */
	public static long secondsBetween(Date a, Date b) {
		return Math.abs(a.getTime() - b.getTime()) / 1000;
	}

	/**
	 * Counts whole 24-hour spans of elapsed time, not calendar days: 23:00 to 01:00 the next day
	 * is 2 hours apart and gives 0.
	 */
	public static long daysBetween(Date a, Date b) {
		return Math.abs(a.getTime() - b.getTime()) / (24 * 3600 * 1000L);
	}

	/**
	 * Both fields are zero-padded to two digits, and Locale.US keeps the digits ASCII: (6, 5)
	 * gives "06:05". Values above 99 are not clipped.
	 */
	public static String formatTime(int hours, int minutes) {
		return String.format(Locale.US, "%02d:%02d", hours, minutes);
	}

	/**
	 * Only the first char is upper-cased, using the default locale. An empty string is returned
	 * unchanged, and null throws at isEmpty.
	 */
	public static String capitalize(String s) {
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * %f prints six decimals, and Locale.US keeps the dot as the decimal separator so the comma
	 * still splits lat from lon: (55.75, 37.62) gives q=55.750000,37.620000.
	 */
	public static String buildMapsUrl(double lat, double lon) {
		return String.format(Locale.US, "https://maps.google.com/maps?q=%f,%f", lat, lon);
	}

	/** Blocking; null on any failure. */
	public static Bitmap downloadBitmap(String url) {
		// try-with-resources closes the stream whether decoding succeeds or not. BitmapFactory
		// also returns null for data it cannot decode.
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	/** Draws a view that is not attached to a window, at its wrapped size. */
	public static Bitmap viewToBitmap(View view) {
		// UNSPECIFIED with size 0 lets the view choose its own wanted width and height.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		// layout has to follow measure so the view and its children have bounds before draw is
		// called.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// createBitmap throws IllegalArgumentException when the measured width or height is 0, for
		// example for an empty view.
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap captureView(View view) {
		return viewToBitmap(view);
	}

	public static void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static boolean hasCamera(Context context) {
		// FEATURE_CAMERA_ANY is true for any camera the device reports, front, back or external.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static void copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label, and setting it replaces whatever the clipboard held before.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	public static LocationProvider getLocationProvider(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is checked first, so the result is GPS whenever GPS is on; NET means network
		// location is the only source on.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationProvider.GPS;
		}
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationProvider.NET : LocationProvider.OFF;
	}

	/** Offers to open the location settings. */
	public static void showGpsDisabledDialog(final Activity activity) {
		// The dialog has no title. OK opens the system location-source settings, and Cancel only
		// closes the dialog.
		showConfirmDialog(activity, null, activity.getString(R.string.abc_gps_disabled), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
	}

	public static AlertDialog.Builder createAlertDialogBuilder(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
	}

	public static void showMessageDialog(Context context, String title, String message) {
		showMessageDialog(context, title, message, null);
	}

	/** An OK dialog; onOk may be null. */
	public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
		// show returns at once without waiting for a press; onOk runs later, when OK is clicked.
		createAlertDialogBuilder(context, title, message).setPositiveButton(android.R.string.ok, onOk).show();
	}

	public static void showMessage(Context context, String title, String message) {
		showMessageDialog(context, title, message);
	}

	/** An OK / Cancel dialog; onOk runs on OK. */
	public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
		// Cancel has no listener, so it only dismisses the dialog, and onOk is not called on
		// Cancel.
		createAlertDialogBuilder(context, title, message).setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showConfirmation(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
		showConfirmDialog(context, title, message, onOk);
	}
}
