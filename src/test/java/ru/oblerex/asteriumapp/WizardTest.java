/*
 * Tests the add-tracker wizard by driving its ViewPager pages, 0 to 4, against the test server.
 * Helpers open the activity, read the current page, find a page's fragment view by its pager tag
 * and click buttons by their text. The model is picked in a separate list activity whose result is
 * passed back by hand, and the barcode scanner is fed a generated code image as a camera preview
 * frame. The search polls the server off the main thread, so tests wait with Screens.waitFor or
 * waitLong while the main looper is idled. Server records are edited under the server's lock to
 * cause the not-found, already-registered, offline and taken cases.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.addwizard.AddTrackerActivity;
import ru.oblerex.asteriumapp.addwizard.WizardObjectListActivity;
import ru.oblerex.asteriumapp.barcode.BarCodeActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/** The add-tracker wizard: model, IMEI typed or scanned, set-up SMS, search, activation, finish. */
public class WizardTest extends ServerTest {
	/**
	 * Each IMEI picks a server record that a test depends on: one connected, one prepaid, one that
	 * stays silent until a test connects it, and one already owned. SMS is the set-up text the
	 * wizard is expected to show and send.
	 */
	private static final String CONNECTED = "862000000000011", PREPAID = "862000000000022", SILENT = "862000000000033",
			OWNED = "861234567890456", SMS = "adminip123456 127.0.0.1 18082";

	/**
	 * Kept as a field so closeWizard can take the activity through pause, stop and destroy.
	 */
	private ActivityController<AddTrackerActivity> wizard;
	private AddTrackerActivity screen;

	@After
	public void closeWizard() {
		// Stops the search thread of the scan page.
		if (wizard != null) {
			wizard.pause().stop().destroy();
		}
	}

	private void open(boolean showList) {
		// showList is passed as an extra. With true, the model list is opened at once and
		// pickFromList takes it as the next started activity. With false, the wizard starts on
		// page 0 with its choices.
		wizard = Robolectric.buildActivity(AddTrackerActivity.class, new Intent().putExtra("showList", showList)).setup();
		screen = wizard.get();
	}

	private int step() {
		return ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem();
	}

	private View page(int step) {
		// A fragment pager tags each page "android:switcher:<pager id>:<position>", and this
		// lookup uses that tag. If the page has not been created the fragment is null, and the
		// getView call throws NullPointerException.
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + step).getView();
	}

	/** Clicks the button of the view tree that shows the text. */
	private static void click(View root, int text) {
		assertTrue(clickIn(root, root.getContext().getString(text)));
	}

	private static boolean clickIn(View view, String text) {
		// Depth-first search. The first Button whose text equals the string is clicked and the
		// result of performClick is returned at once. Otherwise the children of a ViewGroup are
		// searched in order, and a view with no match yields false.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clickIn(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Picks the model from the list the wizard opened for the result, and returns the list. */
	private WizardObjectListActivity pickFromList(int position) throws Exception {
		// The request comes from nextScreen, inherited from the base class, and is reused both to
		// build the list and to return its result.
		Intent request = nextScreen(screen);
		WizardObjectListActivity list = Robolectric.buildActivity(WizardObjectListActivity.class, request).setup().get();
		RecyclerView grid = list.findViewById(R.id.listView);
		// Two items are expected, and the row at the given position needs a view holder before it
		// can be clicked. The tests treat position 0 as the car tracker and 1 as the watch.
		Screens.waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(position) != null);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		// Robolectric does not pass results between separately built activities, so the list's
		// result code and intent are delivered to the wizard by hand.
		shadowOf(screen).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return list;
	}

	/** The car tracker picked, its IMEI typed, and the set-up SMS page passed: the search runs. */
	private void search(String imei) throws Exception {
		open(true);
		pickFromList(0);
		typeImei(imei);
		// Next on page 2 starts the search, and the wizard must then be on page 3.
		click(page(2), R.string.abc_btn_next);
		assertEquals(3, step());
	}

	private void typeImei(String imei) {
		((TextView) page(1).findViewById(R.id.teImei)).setText(imei);
		// Next on page 1 checks the IMEI: an invalid one keeps page 1 and shows a dialog, and a
		// valid one moves to page 2.
		page(1).findViewById(R.id.btnNext).performClick();
	}

	private void waitFound() throws InterruptedException {
		Screens.waitFor(() -> page(3).findViewById(R.id.foundBar).isShown());
	}

	private static String latestDialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The phone has a camera and the app may use it. */
	private static void giveCamera() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * Runs the scanner the request starts, its camera showing the code: the camera hands the screen
	 * a preview frame (its luminance plane) with the code drawn on it. Returns the scanner's result.
	 */
	private static Intent scan(Intent request, String text, BarcodeFormat format) throws Exception {
		BarCodeActivity scanner = Robolectric.buildActivity(BarCodeActivity.class, request).setup().get();
		// The scanner's camera is a private field, so it is read by reflection to get the preview
		// size the scanner expects.
		Field field = BarCodeActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is encoded at exactly the preview size, so each frame pixel takes one pixel of
		// the code image.
		BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
		// A YUV 4:2:0 frame holds width*height luminance bytes followed by half as many chroma
		// bytes, which are left zero. For example, a 640x480 preview gives 307200 + 153600 =
		// 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Set code pixels become 0 (dark) and the rest 255 (light), row by row, so index
				// y*width+x holds pixel (x, y).
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		// Calling onPreviewFrame directly plays the camera callback, and the scanner is expected
		// to decode the frame and finish with RESULT_OK.
		scanner.onPreviewFrame(frame, camera);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		return shadowOf(scanner).getResultIntent();
	}

	@Test
	public void modelIsPickedFromThePriceListWithItsPicture() throws Exception {
		login("alice", "alice1");
		open(true);
		WizardObjectListActivity list = pickFromList(0);
		RecyclerView grid = list.findViewById(R.id.listView);
		View car = grid.findViewHolderForAdapterPosition(0).itemView;
		Screens.waitFor(() -> ((ImageView) car.findViewById(R.id.imgPhoto)).getDrawable() instanceof BitmapDrawable);
		// The car's picture is expected to be decoded as a bitmap 48 pixels wide.
		assertEquals(48, ((BitmapDrawable) ((ImageView) car.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap().getWidth());
		// The row recycled for the watch, which has no picture, shows none.
		grid.getAdapter().onBindViewHolder(grid.findViewHolderForAdapterPosition(0), 1);
		assertNull(((ImageView) car.findViewById(R.id.imgPhoto)).getDrawable());
		// Binding position 0 again puts the car back into the row, so its old-fee label can be
		// checked.
		grid.getAdapter().onBindViewHolder(grid.findViewHolderForAdapterPosition(0), 0);
		assertEquals(View.VISIBLE, car.findViewById(R.id.lbOldFee).getVisibility());

		// Picking a model moves the wizard to the IMEI page.
		assertEquals(1, step());
		assertEquals("Car tracker", ((TextView) page(1).findViewById(R.id.lbModel)).getText().toString());
	}

	@Test
	public void typedImeiIsCheckedAndCarriedToTheSmsPage() throws Exception {
		login("alice", "alice1");
		open(true);
		pickFromList(0);
		typeImei("8");
		// A one-digit IMEI is rejected with the choose-IMEI message, and the wizard stays on page
		// 1.
		assertEquals(screen.getString(R.string.abc_choose_device_imei), latestDialogMessage());
		assertEquals(1, step());
		// Typed text stays over a pause.
		((TextView) page(1).findViewById(R.id.teImei)).setText(CONNECTED);
		wizard.pause().resume();
		page(1).findViewById(R.id.btnNext).performClick();
		assertEquals(2, step());
		assertEquals(CONNECTED, ((TextView) page(2).findViewById(R.id.lbImei)).getText().toString());
	}

	@Test
	public void imeiIsScannedFromTheBarcode() throws Exception {
		login("alice", "alice1");
		giveCamera();
		open(true);
		pickFromList(0);
		// The scan button starts the scanner for a result, and the result of scan is handed back
		// to the wizard.
		page(1).findViewById(R.id.btnScanImei).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, scan(request.intent, CONNECTED, BarcodeFormat.CODE_128));
		assertEquals(CONNECTED, ((TextView) page(1).findViewById(R.id.teImei)).getText().toString());
	}

	@Test
	public void qrCodeGivesTheImeiThenTheModelIsChosen() throws Exception {
		login("alice", "alice1");
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		// The camera exists but permission is not yet granted and a rationale is asked for, so the
		// wizard shows its explanation dialog before requesting.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		open(false);
		click(page(0), R.string.abc_wizard_scan_qr);
		// The camera permission is explained first, then asked for; granting it starts the scan.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the permission request queued by the dialog's button run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(107, shadowOf(screen).getLastRequestedPermission().requestCode);
		giveCamera();
		// Permission is granted only now, and the callback is invoked by hand with the same
		// request code 107.
		screen.onRequestPermissionsResult(107, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, scan(request.intent, CONNECTED, BarcodeFormat.QR_CODE));
		// Once the IMEI has come from the QR code, the model list opens next, and position 1 is
		// picked.
		pickFromList(1);
		assertEquals(1, step());
		assertEquals("Kid watch", ((TextView) page(1).findViewById(R.id.lbModel)).getText().toString());
		assertEquals(CONNECTED, ((TextView) page(1).findViewById(R.id.teImei)).getText().toString());
	}

	@Test
	public void setUpSmsIsSentOrElseCopied() throws Exception {
		login("alice", "alice1");
		open(true);
		pickFromList(0);
		typeImei(CONNECTED);
		assertEquals(SMS, ((TextView) page(2).findViewById(R.id.lbSmsContent)).getText().toString());
		page(2).findViewById(R.id.btnSendSms).performClick();
		Intent sms = shadowOf(screen).getNextStartedActivity();
		// The send button starts an "sms:" intent whose sms_body extra carries the set-up text.
		assertEquals("sms:", sms.getDataString());
		assertEquals(SMS, sms.getStringExtra("sms_body"));

		// No SMS app on the phone.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), starting an activity that nothing resolves throws. The
		// wizard then copies the text to the clipboard and shows a toast instead.
		page(2).findViewById(R.id.btnSendSms).performClick();
		assertEquals(SMS, ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app().getString(R.string.abc_sms_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsTheTrackerAndShowsItsLastPosition() throws Exception {
		login("alice", "alice1");
		search(CONNECTED);
		waitFound();
		// Found state must survive a pause and resume.
		wizard.pause().resume();
		assertTrue(page(3).findViewById(R.id.foundBar).isShown());
		assertTrue(((TextView) page(3).findViewById(R.id.lbTs)).getText().toString().startsWith("Online"));
		SupportMapFragment map = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
		LatLng[] shown = new LatLng[1];
		// getMapAsync answers later through a callback; the one-element array lets the lambda hand
		// the camera target back.
		map.getMapAsync(googleMap -> shown[0] = googleMap.getCameraPosition().target);
		Screens.waitFor(() -> shown[0] != null);
		// The map is expected centred on the tracker's last position, 55.75 and 37.62, within
		// 1e-9.
		assertEquals(55.75, shown[0].latitude, 1e-9);
		assertEquals(37.62, shown[0].longitude, 1e-9);
	}

	@Test
	public void searchKeepsPollingAndSaysNotFoundUntilTheTrackerConnects() throws Exception {
		login("alice", "alice1");
		search(SILENT);
		// The search repeats every 15 s; the second miss is reported.
		waitLong(() -> page(3).findViewById(R.id.lbNotFound).isShown());
		synchronized (server) {
			// Giving the silent tracker a connection time and a position makes the next search
			// find it.
			server.find("devices", "imei", SILENT).put("connectedAt", System.currentTimeMillis()).put("lat", 55.7).put("lon", 37.5).put("acc", 20);
		}
		// Going back to page 2 and pressing Next again starts a fresh search.
		click(page(3), R.string.abc_wizard_btn_back);
		click(page(2), R.string.abc_btn_next);
		waitFound();
	}

	@Test
	public void aSearchWhoseReplyCameWhilePausedIsSentAgainOnResume() throws Exception {
		login("alice", "alice1");
		search(SILENT);
		// The search goes out, and its reply comes while paused.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The pause comes after the search request has gone out, and the sleep that follows lets
		// its reply arrive while paused.
		wizard.pause();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (server) {
			server.find("devices", "imei", SILENT).put("connectedAt", System.currentTimeMillis()).put("lat", 55.7).put("lon", 37.5).put("acc", 20);
		}
		// On resume the search is expected to be sent again, and it now finds the tracker
		// connected while the wizard was paused.
		wizard.resume();
		waitFound();
	}

	@Test
	public void swipingToTheImeiPageBeforeAModelIsChosen() throws Exception {
		login("alice", "alice1");
		open(false);
		((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) page(2).findViewById(R.id.lbSmsContent)).getText().toString());
	}

	private static void waitLong(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 1500 rounds of idling the main looper and sleeping 20 ms, about 30 s in
		// all, which covers two 15 s search rounds. The condition is checked once more at the end,
		// so a timeout fails the test.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void alreadyRegisteredTrackerGoesBackToTheImeiPage() throws Exception {
		login("alice", "alice1");
		search(OWNED);
		// For a tracker that is already owned, the wizard returns to page 1 by itself.
		Screens.waitFor(() -> step() == 1);
		assertEquals(screen.getString(R.string.abc_err_device_already_registered), latestDialogMessage());
	}

	@Test
	public void activationIsPaidFromTheBalanceAfterConfirmation() throws Exception {
		login("alice", "alice1");
		search(CONNECTED);
		waitFound();
		page(3).findViewById(R.id.btnBuy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> step() == 4);
		// After the confirmed payment, alice's balance is expected to be 50.
		Screens.waitFor(() -> Core.getInstance().getFirstBalanceAmount() == 50);
		// The new object is expected to be named after the model and the IMEI's last four digits:
		// 862000000000011 gives "Car tracker 0011".
		Screens.waitFor(() -> Core.getInstance().getObjects().values().stream().anyMatch(d -> "Car tracker 0011".equals(d.name)));
		assertEquals(CONNECTED, ((TextView) page(4).findViewById(R.id.lbImei)).getText().toString());
		click(page(4), R.string.abc_wizard_btn_finish);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tooLittleBalanceOffersATopUp() throws Exception {
		login("demo", "demo");
		search(CONNECTED);
		waitFound();
		page(3).findViewById(R.id.btnBuy).performClick();
		// demo's balance is too low, so the dialog's positive button offers a top-up and the
		// wizard stays on page 3.
		assertEquals(screen.getString(R.string.abc_top_up), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(3, step());
	}

	@Test
	public void prepaidTrackerIsActivatedWithoutPayment() throws Exception {
		login("demo", "demo");
		search(PREPAID);
		waitFound();
		Button buy = page(3).findViewById(R.id.btnBuy);
		// For a prepaid tracker the buy button reads Next and needs no confirmation dialog. demo's
		// balance is then expected to stay at 0.
		assertEquals(screen.getString(R.string.abc_btn_next), buy.getText().toString());
		buy.performClick();
		Screens.waitFor(() -> step() == 4);
		Screens.waitFor(() -> Core.getInstance().getObjects().values().stream().anyMatch(d -> "Car tracker 0022".equals(d.name)));
		assertEquals(0, Core.getInstance().getFirstBalanceAmount());
	}

	@Test
	public void activationErrorsAreShown() throws Exception {
		login("alice", "alice1");
		search(CONNECTED);
		waitFound();
		JSONObject device = server.find("devices", "imei", CONNECTED);
		// Someone else has taken the tracker meanwhile.
		synchronized (server) {
			// Giving the device another owner makes the server refuse activation, and the test
			// expects code 4004 in the error message.
			device.put("owner", 3);
		}
		page(3).findViewById(R.id.btnBuy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> screen.getString(R.string.abc_device_activation_error, 4004).equals(latestDialogMessage()));

		// The tracker has gone offline: the search starts again.
		synchronized (server) {
			// Clearing the owner and the connection time makes the tracker look offline. The
			// wizard reports this and shows the search bar again.
			device.put("owner", JSONObject.NULL).remove("connectedAt");
		}
		page(3).findViewById(R.id.btnBuy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> screen.getString(R.string.abc_device_offline_try_again).equals(latestDialogMessage()));
		assertTrue(page(3).findViewById(R.id.scanBar).isShown());
		// After both refused activations, alice's balance is still expected to be 150.
		assertEquals(150, Core.getInstance().getFirstBalanceAmount());
	}
}
