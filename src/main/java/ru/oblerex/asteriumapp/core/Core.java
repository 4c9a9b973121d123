package ru.oblerex.asteriumapp.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.DeviceSettings;
import ru.oblerex.asteriumapp.api.Pair;
import ru.oblerex.asteriumapp.api.ServerApi;
import ru.oblerex.asteriumapp.geozone.DefaultGeozone;
import ru.oblerex.asteriumapp.geozone.Geozone;
import ru.oblerex.asteriumapp.geozone.GeozoneSnapshot;
import ru.oblerex.asteriumapp.photocache.PhotoCache;
import ru.oblerex.asteriumapp.track.DayItem;
import ru.oblerex.asteriumapp.track.DriveItem;
import ru.oblerex.asteriumapp.track.IdleItem;
import ru.oblerex.asteriumapp.track.PointList;
import ru.oblerex.asteriumapp.track.Route;
import ru.oblerex.asteriumapp.track.RouteRegistry;
import ru.oblerex.asteriumapp.track.TrackPeriods;
import ru.oblerex.asteriumapp.track.TrackPointData;
import ru.oblerex.asteriumapp.track.TrackSegment;
import ru.oblerex.asteriumapp.track.TripStats;
import ru.oblerex.asteriumapp.wire.WireHandler;
import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/**
 * The user's session data and the requests the screens make; replies come back as local
 * broadcasts named "Oblerex.Core.*".
 */
public class Core {

	/**
	 * An eager singleton: all session state lives in this one instance, and setSession resets most
	 * of it at each login.
	 */
	private static final Core INSTANCE = new Core();

	private PhotoCache imageCache = null;
	private String skytag = null;
	private final AccountInfo account = new AccountInfo();
	private final Map<String, Long> prices = new HashMap<>();
	/** Every event of an object, as subscribe_for_objects takes it. */
	private static final long ALL_EVENTS = 0xFFFF;
	/**
	 * objects, geozones and hubs are concurrent maps, so screens can iterate them while a reply
	 * clears and refills them without a ConcurrentModificationException; the other collections are
	 * plain.
	 */
	private final Map<Long, Device> objects = new ConcurrentHashMap<>();
	/**
	 * Mode per object, 0 by default through getLocationMode; it is kept across logins.
	 */
	private final Map<Long, Long> locationModes = new HashMap<>();
	private boolean objectsLoaded = false;
	private Date premiumUntil = null;
	private long friendRequestCount = 0;
	private long incomingInviteCount = 0;
	private long shareBonus = 0;
	private final Set<String> blockedFeatures = new HashSet<>();
	private Typeface typeface = null;
	private Bitmap profilePhoto = null;
	private final Map<Long, Geozone> geozones = new ConcurrentHashMap<>();
	private TrackPeriods trackPeriods = null;

	/**
	 * Private, so getInstance is the only way to reach the instance.
	 */
	private Core() {}

	/**
	 * A reply whose failure is broadcast as the given intent with the code in "error"; a null
	 * intent means the failure is dropped.
	 */
	private abstract static class Reply implements WireHandler {
		/**
		 * One Intent per Reply; putExtra changes that Intent itself, so a second failure
		 * overwrites the first "error".
		 */
		private final Intent failed;

		Reply(Intent failed) {
			this.failed = failed;
		}

		@Override
		public void onFailure(int code) {
			if (failed != null) {
				MyApp.sendLocalBroadcast(failed.putExtra("error", code));
			}
		}
	}

	public static Core getInstance() {
		return INSTANCE;
	}

	/**
	 * User photos by skytag; created on first use.
	 */
	public synchronized PhotoCache getImageCache() {
		// Synchronized so that the photo-loading thread and the main thread, asking at once, get
		// the same cache.
		if (imageCache == null) {
			imageCache = new PhotoCache(MyApp.getAppContext());
		}
		return imageCache;
	}

	/** Takes the user's session from the login reply: skytag and balance. */
	public void setSession(JSONObject session) {
		// isNull covers both a missing key and JSON null, so neither becomes a skytag string.
		skytag = session.isNull("skytag") ? null : session.optString("skytag");
		account.currency = session.optString("currency");
		account.amount = session.optLong("balance");
		// A missing or zero premiumUntil means no premium; otherwise it is epoch milliseconds.
		premiumUntil = session.optLong("premiumUntil") > 0 ? new Date(session.optLong("premiumUntil")) : null;
		friendRequestCount = session.optLong("friendRequests");
		incomingInviteCount = session.optLong("incomingInvites");
		shareBonus = session.optLong("shareBonus");
		// Cleared first, so a feature unblocked since the last login does not stay blocked.
		blockedFeatures.clear();
		JSONArray blocked = session.optJSONArray("blocked");
		// A missing "blocked" array leaves the set empty.
		for (int i = 0; blocked != null && i < blocked.length(); i++) {
			blockedFeatures.add(blocked.optString(i));
		}
		requestGeozoneList();
		// Reset before the request, so isDeviceListLoaded stays false until the new list has been
		// subscribed.
		objectsLoaded = false;
		// Hubs and the loaded track are dropped for the new session. Hubs come back only when
		// requested.
		hubs.clear();
		removedHubs.clear();
		trackPeriods = null;
		requestObjectList();
		autosharing = session.optBoolean("autosharing");
		// Uses the photo URL set before this call; a URL set later is used only at the next login.
		loadProfilePhoto();
		// Sends the push token again for this session, if one is already known.
		enablePushNotifications();
	}

	/** A server push: an event with its data. */
	public void onPush(String event, JSONObject data) throws JSONException {
		// Unknown events are ignored. A missing field in a known one throws JSONException to the
		// caller.
		switch (event) {
			case "balance_changed":
				setBalance(data.getLong("balance"));
				break;
			case "object_changed": {
				// Pushes for objects not in the map are dropped; object_list_changed reloads the
				// map.
				Device device = objects.get(data.getLong("oid"));
				if (device != null) {
					// A copy of the settings taken before updateObject, so changed properties can
					// be found by comparison.
					Map<Object, Object> settings = new HashMap<>(device.settings);
					for (String action : updateObject(device, data)) {
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core." + action).putExtra("oid", device.id));
					}
					for (String property : device.settings.stringPropertyNames()) {
						// Only properties present after the update are checked; one that is new
						// since the copy counts as changed, because the copy has no value for it.
						if (!device.settings.getValue(property).equals(settings.get(property))) {
							MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED").putExtra("oid", device.id).putExtra("property", property));
						}
					}
				}
				break;
			}
			case "object_list_changed":
				requestObjectList();
				break;
			case "hub_message": {
				long hubId = data.getLong("hubId");
				// A message from a hub not in the map reloads the hub list; the message is
				// broadcast without waiting for that.
				if (!hubs.containsKey(hubId)) {
					requestHubList();
				}
				ru.oblerex.asteriumapp.message.Message2 message = toMessage(data.getJSONObject("message"));
				Intent chat = CoreUtils.hubIntent(MyApp.getAppContext(), hubId, 0);
				// The hub id, cast to int, serves as both notification id and request code, so a
				// hub's new message replaces its previous notification.
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.NEW_HUB_MESSAGE").putExtra("hubId", hubId)
						.putExtra("notificationId", notifyMessage((int) hubId, data.getString("hubName"), message.text, chat)).putExtra("message", message));
				break;
			}
			case "hub_user_joined":
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.USER_JOIN_HUB").putExtra("hubId", data.getLong("hubId")).putExtra("skytag", data.getString("skytag")));
				break;
			case "hub_user_left":
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.USER_LEAVE_HUB").putExtra("hubId", data.getLong("hubId")).putExtra("skytag", data.getString("skytag")));
				break;
			case "hub_invite":
				// Counted locally; requestIncomingHubInvites resets it to the server's number.
				incomingInviteCount++;
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.NEW_HUB_INVITATION").putExtra("hub", toHub(data.getJSONObject("hub"))));
				break;
			case "friendship_request":
				// This push carries the total, not an increment.
				friendRequestCount = data.getLong("count");
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.NEW_FRIENDSHIP_REQUEST").putExtra("skytag", data.getString("skytag")));
				break;
			case "dialog_message": {
				Message2 message = dialogMessage(data.getJSONObject("message"));
				Intent chat = CoreUtils.dialogIntent(MyApp.getAppContext(), message.sender);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.NEW_DIALOG_MESSAGE").putExtra("message", message)
						.putExtra("notificationId", notifyMessage(message.sender.hashCode(), message.sender, message.text, chat)));
				break;
			}
			case "dialog_message_delivered":
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.DIALOG_MESSAGE_DELIVERED").putExtra("messageId", data.getLong("messageId")));
				break;
			case "dialog_message_read":
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.DIALOG_MESSAGE_READED").putExtra("messageId", data.getLong("messageId")));
				break;
		}
	}

	/** Shows a message as a notification whose tap opens its chat; answers the notification's id. */
	private static int notifyMessage(int id, String title, String text, Intent chat) {
		Context context = MyApp.getAppContext();
		// With the same request code, FLAG_UPDATE_CURRENT puts this chat intent's extras into the
		// existing PendingIntent. NEW_TASK is needed because the application context starts the
		// activity.
		PendingIntent open = PendingIntent.getActivity(context, id, chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_envelope)
				.setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
		// Returned so that a receiver can cancel the notification by its id.
		return id;
	}

	private void setBalance(long balance) {
		// The shift is computed before the overwrite: 150 after 100 gives balanceShift 50, and a
		// drop gives a negative shift.
		long shift = balance - account.amount;
		account.amount = balance;
		MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.BALANCE_CHANGED").putExtra("account", account).putExtra("balanceShift", shift));
	}

	/** The user's skytag ("name#1234"), or null while none is chosen. */
	public String getSkytag() {
		return skytag;
	}

	/** Asks the server for a tracker password for this phone, kept in Prefs. */
	public void changeSoftwarePassword() {
		ServerApi.getInstance().makeNewObjectPassword(Utils.getDeviceIdentifier(MyApp.getAppContext()), new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				// The password goes only to Prefs; registerSoftwareTracker sends it later.
				Prefs.getInstance().setSoftwarePassword(data.getString("password"));
			}
		});
	}

	/** The price of a purchase code, or null until the price list has come. */
	public Long getPrice(String code) {
		// A boxed Long, so a code with no price is null, not 0.
		return prices.get(code);
	}

	public void requestPriceList() {
		ServerApi.getInstance().getPriceList(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONObject list = data.getJSONObject("prices");
				// Entries are merged, and the map is never cleared, so a code the server drops
				// keeps its old price.
				for (Iterator<String> codes = list.keys(); codes.hasNext(); ) {
					String code = codes.next();
					prices.put(code, list.getLong(code));
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.PRICE_LIST_RECEIVED"));
			}
		});
	}

	public void requestFreeSkytagChangeCount() {
		ServerApi.getInstance().getFreeSkytagChanges(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.FREE_SKYTAG_CHANGE_COUNT_ARRIVED").putExtra("freeCount", data.getLong("count")));
			}
		});
	}

	public void changeSkytag(boolean paid, String newSkytag) {
		ServerApi.getInstance().changeSkytag(paid, newSkytag, new Reply(new Intent("Oblerex.Core.SKYTAG_CHANGE_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				// The skytag is taken from the reply, not from newSkytag.
				skytag = data.getString("skytag");
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.SKYTAG_CHANGED").putExtra("newSkytag", skytag));
			}
		});
	}



	/** The user's object, or null when it is not in the object map. */
	public Device getObject(long oid) {
		return objects.get(oid);
	}

	public Map<Long, Device> getObjects() {
		// The live map is returned; callers see later reloads, including the moment it is cleared.
		return objects;
	}

	/** The object to select when none is: the first own one, else the first, else 0. */
	public long getDefaultDeviceId() {
		long id = 0;
		// A ConcurrentHashMap's iteration order is not the insertion order, so "first" means first
		// met here.
		for (Device device : objects.values()) {
			if (device.own) {
				return device.id;
			}
			// Remembers the first object of any kind in case no own one follows. An id of 0 cannot
			// be told from no object.
			if (id == 0) {
				id = device.id;
			}
		}
		return id;
	}

	public boolean isDeviceListLoaded() {
		return objectsLoaded;
	}

	/**
	 * Loads the object map and subscribes for its live updates; OBJECT_LIST_UPDATED tells that the
	 * whole list is new.
	 */
	public void requestObjectList() {
		ServerApi.getInstance().getObjectMap(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("objects");
				List<ServerApi.ObjectSubscription> subscriptions = new ArrayList<>();
				// Cleared inside the reply, so the old map stays readable until the new list
				// arrives, then is partly filled until the loop ends.
				objects.clear();
				for (int i = 0; i < list.length(); i++) {
					Device device = new Device();
					updateObject(device, list.getJSONObject(i));
					objects.put(device.id, device);
					// Every object is subscribed with the full event mask, in one request.
					subscriptions.add(new ServerApi.ObjectSubscription(device.id, ALL_EVENTS));
				}
				ServerApi.getInstance().subscribeForObjects(subscriptions, new Reply(null) {
					@Override
					public void onSuccess(JSONObject data) {
						// Set only after the subscription succeeds; a failed subscribe leaves the
						// map filled but not loaded, with no broadcast.
						objectsLoaded = true;
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
					}
				});
			}
		});
	}

	/**
	 * Copies the fields an object's JSON carries into the device and returns the broadcasts that
	 * tell of them.
	 */
	private static Set<String> updateObject(Device device, JSONObject o) throws JSONException {
		// A LinkedHashSet keeps each action once, in first-added order, so keys sharing an action
		// still send it only once.
		Set<String> events = new LinkedHashSet<>();
		// oid is required: getLong throws when it is absent, before any field changes.
		device.id = o.getLong("oid");
		// Only keys present change the device, so a partial push leaves the other fields as they
		// were. Unknown keys are ignored.
		for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
			String key = keys.next();
			switch (key) {
				case "name": device.name = o.getString(key); events.add("OBJECT_CARD_UPDATED"); break;
				case "settings": device.settings.loadJson(o.getJSONObject(key)); events.add("OBJECT_CARD_UPDATED"); break;
				case "extraSettings": device.extraSettings.loadJson(o.getJSONObject(key)); events.add("OBJECT_STATE_UPDATED"); break;
				case "status": device.status = o.getInt(key); break;
				case "own": device.own = o.getBoolean(key); break;
				case "iconStyle": device.iconStyle = o.getInt(key); break;
				case "vehicleType": device.vehicleType = o.getInt(key); break;
				case "createdAt": device.createdAt = new Date(o.getLong(key)); break;
				case "lastSeen": device.lastSeen = o.getLong(key); break;
				case "hue": device.hue = o.getInt(key); events.add("NEW_OBJECT_COLOR"); break;
				case "online": device.online = o.getBoolean(key); events.add("NEW_OBJECT_ONLINE_STATE"); break;
				case "speed": device.speed = o.getDouble(key); events.add("NEW_OBJECT_POSITION"); break;
				case "battery": device.batteryCharge = o.getInt(key); events.add("NEW_OBJECT_BATTERY_LEVEL"); break;
				case "voltage": device.voltage = o.getDouble(key); events.add("NEW_OBJECT_VOLTAGE_LEVEL"); break;
				case "ignition": device.ignitionOn = o.getBoolean(key); events.add("NEW_OBJECT_IGNITION_STATE"); break;
				case "voltageState": device.voltageState = o.getInt(key); events.add("NEW_OBJECT_VOLTAGE_LEVEL"); break;
				case "batteryState": device.batteryState = o.getInt(key); events.add("NEW_OBJECT_BATTERY_LEVEL"); break;
				case "reservePower": device.reservePower = o.getBoolean(key); events.add("NEW_OBJECT_RESERVE_POWER_STATE"); break;
				case "gps": {
					JSONObject fix = o.getJSONObject(key);
					device.setPosition(fix.getDouble("lat"), fix.getDouble("lon"));
					device.setGpsAccuracy(fix.getInt("acc"));
					// A GPS fix also sets lastPosTime; WiFi and LBS fixes do not. Times are epoch
					// milliseconds.
					device.gpsTime = device.lastPosTime = new Date(fix.getLong("time"));
					events.add("NEW_OBJECT_POSITION");
					break;
				}
				case "wifi": {
					JSONObject fix = o.getJSONObject(key);
					device.setWifiPosition(fix.getDouble("lat"), fix.getDouble("lon"));
					device.setWifiAccuracy(fix.getInt("acc"));
					device.wifiTime = new Date(fix.getLong("time"));
					events.add("NEW_OBJECT_POSITION");
					break;
				}
				case "lbs": {
					JSONObject fix = o.getJSONObject(key);
					device.setLbsPosition(fix.getDouble("lat"), fix.getDouble("lon"));
					device.setLbsAccuracy(fix.getInt("acc"));
					events.add("NEW_OBJECT_POSITION");
					break;
				}
			}
		}
		return events;
	}


	/** Which of the object's positions is shown: 0 GPS, 1 WiFi, 2 LBS. */
	public long getLocationMode(long oid) {
		Long mode = locationModes.get(oid);
		return mode == null ? 0 : mode;
	}

	public void toggleLocationMode(long oid) {
		// Cycles 0, 1, 2 and back to 0: (2 + 1) % 3 is 0.
		locationModes.put(oid, (getLocationMode(oid) + 1) % 3);
	}

	/** The phone's last known location, or an empty one (accuracy 0) when there is none or no permission. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) MyApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// GPS is tried before the network provider; the first non-null last location wins,
			// however old it is.
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			// Missing location permission is logged and treated like no location.
			e.printStackTrace();
		}
		return new Location("");
	}

	/** The app's font, from its assets. */
	public Typeface getTypeface() {
		// Loaded from the assets on the first call, then reused.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(MyApp.getAppContext().getAssets(), "fonts/Grands.ttf");
		}
		return typeface;
	}

	/** The user's photo from the social network, or null. */
	public Bitmap getProfilePhoto() {
		return profilePhoto;
	}

	/** The user's coin account. */
	public AccountInfo getFirstBalance() {
		return account;
	}

	public long getFirstBalanceAmount() {
		return account.amount;
	}

	public long getIncomingInviteCount() {
		return incomingInviteCount;
	}

	public long getFriendRequestCount() {
		return friendRequestCount;
	}

	public boolean isPremium() {
		// Checked against the device clock, so premium ends locally at premiumUntil without a new
		// session.
		return premiumUntil != null && premiumUntil.after(new Date());
	}

	public Date getPremiumUntil() {
		return premiumUntil;
	}

	/** Buys premium for the days from the balance; PREMIUM_PURCHASED tells that premiumUntil is new. */
	public void buyPremium(long days) {
		ServerApi.getInstance().buyPremiumAccount(days, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				premiumUntil = new Date(data.getLong("premiumUntil"));
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.PREMIUM_PURCHASED"));
			}
		});
	}

	/** Sends a paid Google Play purchase to the server, which adds its coins to the balance (balance_changed). */
	public void processPurchase(String purchaseJson, String signature) {
		ServerApi.getInstance().processPurchase(purchaseJson, signature, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) {
				// The new balance comes with the server's balance_changed push.
			}
		});
	}

	/**
	 * True when the feature is allowed for the user.
	 */
	/** Whether the user may use the feature: true unless the server blocks it for the user. */
	public boolean isBlocked(String feature) {
		return !blockedFeatures.contains(feature);
	}

	private boolean autosharing = false;

	/** Whether the user's location is shared with friends by itself. */
	public boolean isAutosharingEnabled() {
		return autosharing;
	}

	public void setAutosharingEnabled(final boolean enabled) {
		ServerApi.getInstance().setAutosharing(enabled, new Reply(new Intent(enabled ? "Oblerex.Core.AUTOSHARING_ENABLE_FAILED" : "Oblerex.Core.AUTOSHARING_DISABLE_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) {
				// The flag changes only after the server confirms, so a failure leaves it as it
				// was.
				autosharing = enabled;
				MyApp.sendLocalBroadcast(new Intent(enabled ? "Oblerex.Core.AUTOSHARING_ENABLED" : "Oblerex.Core.AUTOSHARING_DISABLED"));
			}
		});
	}

	/** The last loaded track history, or null. */
	public TrackPeriods getTrackPeriods() {
		return trackPeriods;
	}

	public void setTrackPeriods(TrackPeriods periods) {
		trackPeriods = periods;
	}

	/** Days of the last loaded track whose points have not come yet. */
	private int trackPeriodsLeft = 0;
	/** The colours of the days' routes, one day after another. */
	private static final int[] TRACK_COLORS = {0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA};

	public int getTrackPeriodsLeft() {
		return trackPeriodsLeft;
	}

	/**
	 * Loads the object's track of the range: the days that hold points (OBJECT_TRACK_PERIODS_RECEIVED),
	 * then each day's points, split into stops and drives; each drive's route is told by
	 * OBJECT_TRACK_POINTS_PROGRESS with its RouteRegistry id in "trackFragmentId", and each day by one
	 * more without it. A failure drops the track and sends OBJECT_TRACK_PERIODS_FAILED.
	 */
	public void requestTrackPeriods(final long oid, Date from, Date to) {
		ServerApi.getInstance().getObjectTrackPeriods(oid, from, to, TimeZone.getDefault().getID(), new Reply(new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("periods");
				final TrackPeriods periods = new TrackPeriods();
				// Cleared before the new routes register, so ids from an earlier track no longer
				// resolve.
				RouteRegistry.clear();
				// Set before the per-day requests go out; each of their replies compares against
				// this instance to drop stale ones.
				trackPeriods = periods;
				// Counts down by one per day reply: for 3 periods it goes 3, 2, 1, 0.
				trackPeriodsLeft = list.length();
				for (int i = 0; i < list.length(); i++) {
					Date start = new Date(list.getJSONObject(i).getLong("fromDate"));
					Date end = new Date(list.getJSONObject(i).getLong("toDate"));
					// The colours repeat after five days; the sixth day (index 5) gets the first
					// colour again.
					final TrackSegment segment = new TrackSegment(start, end, TRACK_COLORS[i % TRACK_COLORS.length]);
					// The DayItem heads the segment before its stops and drives are added.
					segment.addItem(new DayItem(start, end, 1));
					periods.segments.add(segment);
					// One points request per day, all sent at once. Replies may come in any order,
					// and each fills its own segment.
					ServerApi.getInstance().getObjectTrackPoints(oid, start, end, new Reply(new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED")) {
						@Override
						public void onSuccess(JSONObject data) throws JSONException {
							// The reply of a track loaded again or cleared meanwhile is dropped.
							if (periods == trackPeriods) {
								trackPeriodsLeft--;
								// Each drive's route id is broadcast before the day's closing
								// broadcast, which has no id.
								for (DriveItem drive : splitTrack(segment, data.getJSONArray("points"))) {
									MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS").putExtra("trackFragmentId", RouteRegistry.register(drive.route)));
								}
								MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS"));
							}
						}

						@Override
						public void onFailure(int code) {
							// The first failing day drops the whole track; later replies then fail
							// the identity check and are ignored.
							if (periods == trackPeriods) {
								trackPeriods = null;
								trackPeriodsLeft = 0;
								super.onFailure(code);
							}
						}
					});
				}
				// Sent once the day requests are out, before any points arrive.
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED"));
			}

			@Override
			public void onFailure(int code) {
				// Failing to get the periods clears whatever track is current.
				trackPeriods = null;
				trackPeriodsLeft = 0;
				super.onFailure(code);
			}
		});
	}

	/** Standing shorter than this (ms) is a pause of the drive, not a stop. */
	private static final long MIN_STOP = 5 * 60 * 1000;

	/**
	 * Splits a day's points (in time order) into stops, where the object stands (speed 0) for at
	 * least MIN_STOP, and the drives between them; adds them to the segment and returns the drives.
	 */
	private static List<DriveItem> splitTrack(TrackSegment segment, JSONArray points) throws JSONException {
		List<DriveItem> drives = new ArrayList<>();
		// A drive starts where the last stop ends, or at the first point.
		int last = 0;
		// Running totals: fromLast is the latest drive's metres, fromStart all drives' metres, and
		// driveTime their seconds.
		long fromLast = 0, fromStart = 0, driveTime = 0;
		// i starts a run and j ends it; i then jumps past j, so each point is looked at once.
		for (int i = 0, j = 0; i < points.length(); i = ++j) {
			// Moving points are skipped; only runs at speed 0 can become stops.
			if (points.getJSONObject(i).getDouble("speed") > 0) {
				continue;
			}
			// Extends the run over consecutive zero-speed points, leaving j on its last one.
			while (j + 1 < points.length() && points.getJSONObject(j + 1).getDouble("speed") == 0) {
				j++;
			}
			Date start = new Date(points.getJSONObject(i).getLong("time"));
			Date end = new Date(points.getJSONObject(j).getLong("time"));
			// MIN_STOP is 300000 ms. Zero-speed points 4 minutes apart give 240000 ms, so there is
			// no stop and the drive goes on.
			if (end.getTime() - start.getTime() >= MIN_STOP) {
				// No drive is added when the stop starts right at the previous stop's end, or at
				// the first point.
				if (i > last) {
					DriveItem drive = drive(points, last, i, segment.color);
					segment.addItem(drive);
					drives.add(drive);
					fromLast = drive.distance;
					fromStart += drive.distance;
					driveTime += drive.driveTime;
				}
				// The stop sits at its first point; its duration is in seconds.
				IdleItem stop = new IdleItem(start, end, GeoPoint.fromJson(points.getJSONObject(i)));
				stop.duration = (end.getTime() - start.getTime()) / 1000;
				stop.distFromLast = fromLast;
				stop.distFromStart = fromStart;
				stop.driveTime = driveTime;
				segment.addItem(stop);
				// The next drive starts at this stop's last point, so a drive shares its end
				// points with the stops around it.
				last = j;
			}
		}
		// Points after the last stop form a final drive, which is not added to the running totals.
		// A day that ends in a stop adds none.
		if (points.length() - 1 > last) {
			DriveItem drive = drive(points, last, points.length() - 1, segment.color);
			segment.addItem(drive);
			drives.add(drive);
		}
		return drives;
	}

	/** The drive over points first..last, with its route in the day's colour. */
	private static DriveItem drive(JSONArray points, int first, int last, int color) throws JSONException {
		// first..last inclusive.
		PointList list = new PointList();
		List<LatLng> line = new ArrayList<>();
		for (int k = first; k <= last; k++) {
			TrackPointData point = new TrackPointData();
			point.lat = points.getJSONObject(k).getDouble("lat");
			point.lon = points.getJSONObject(k).getDouble("lon");
			list.points.add(point);
			line.add(new LatLng(point.lat, point.lon));
		}
		Date start = new Date(points.getJSONObject(first).getLong("time"));
		Date end = new Date(points.getJSONObject(last).getLong("time"));
		DriveItem drive = new DriveItem(start, end, GeoPoint.fromJson(points.getJSONObject(first)), GeoPoint.fromJson(points.getJSONObject(last)));
		// SphericalUtil gives the polyline's length in metres, rounded here to whole metres.
		drive.distance = Math.round(SphericalUtil.computeLength(line));
		// Seconds between the first and the last point.
		drive.driveTime = (end.getTime() - start.getTime()) / 1000;
		drive.color = color;
		TripStats stats = new TripStats(start, end, drive.driveTime);
		stats.startTime = start;
		stats.endTime = end;
		stats.distance = drive.distance;
		stats.driveTime = drive.driveTime;
		// m/s times 3.6 is km/h: 3000 m in 600 s gives 18 km/h.
		stats.avgSpeed = drive.distance * 3.6 / drive.driveTime;
		drive.route = new Route(stats);
		drive.route.addSegment(list);
		drive.route.color = color;
		// The route points back to its drive item.
		drive.route.currentItem = drive;
		return drive;
	}

	public Geozone getGeozone(long id) {
		return geozones.get(id);
	}

	/** The user's geozones by id, empty until the list has come. */
	public Map<Long, Geozone> getGeozones() {
		return geozones;
	}

	public int getGeozoneCount() {
		return geozones.size();
	}

	/** Loads the user's geozones into the geozone map; GEOZONE_LIST_UPDATED tells that it is new. */
	public void requestGeozoneList() {
		ServerApi.getInstance().getGeozoneList(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("geozones");
				// Cleared inside the reply, so the old zones stay readable until the new list
				// comes.
				geozones.clear();
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					DefaultGeozone geozone = new DefaultGeozone(o.getLong("id"), o.getString("name"));
					geozone.setCenter(GeoPoint.fromJson(o.getJSONObject("center")));
					geozone.setRadius(o.getDouble("radius"));
					geozone.setEnterEnabled(o.getBoolean("enableEnterAlert"));
					geozone.setExitEnabled(o.getBoolean("enableLeaveAlert"));
					JSONArray oids = o.getJSONArray("objects");
					for (int j = 0; j < oids.length(); j++) {
						geozone.addObjectId(oids.getLong(j));
					}
					geozones.put(geozone.geozoneId, geozone);
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.GEOZONE_LIST_UPDATED"));
			}
		});
	}

	public void createGeozone(final GeozoneSnapshot geozone) {
		ServerApi.getInstance().createCircleGeozone(geozone, new Reply(new Intent("Oblerex.Core.CIRCLE_GEOZONE_CREATE_FAILED").putExtra("model", geozone)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.CIRCLE_GEOZONE_CREATED").putExtra("geozoneId", data.getLong("id")).putExtra("model", geozone));
				// Create, edit and delete all reload the list, so the map ends up holding the
				// server's version.
				requestGeozoneList();
			}
		});
	}

	public void updateGeozone(final GeozoneSnapshot geozone) {
		ServerApi.getInstance().editCircleGeozone(geozone, new Reply(new Intent("Oblerex.Core.GEOZONE_EDIT_FAILED").putExtra("model", geozone)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.GEOZONE_EDITED").putExtra("geozoneId", geozone.getId()).putExtra("model", geozone));
				requestGeozoneList();
			}
		});
	}

	public void deleteGeozone(final long id) {
		// Read before the request, because the reload after delete removes the zone. Null when the
		// zone is not in the map.
		final String name = geozones.containsKey(id) ? geozones.get(id).name : null;
		ServerApi.getInstance().deleteGeozone(id, new Reply(new Intent("Oblerex.Core.GEOZONE_DELETE_FAILED").putExtra("geozoneName", name)) {
			@Override
			public void onSuccess(JSONObject data) {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.GEOZONE_DELETED").putExtra("geozoneId", id).putExtra("geozoneName", name));
				requestGeozoneList();
			}
		});
	}

	/** A reply that broadcasts done on success, and failed with the server's code in "error" on failure. */
	private static Reply broadcastReply(final Intent done, Intent failed) {
		return new Reply(failed) {
			@Override
			public void onSuccess(JSONObject data) {
				MyApp.sendLocalBroadcast(done);
			}
		};
	}

	/** The reply of a request about an object: Oblerex.Core.DONE or FAILED, both with "oid". */
	private static Reply objectReply(long oid, String done, String failed) {
		return broadcastReply(new Intent("Oblerex.Core." + done).putExtra("oid", oid), new Intent("Oblerex.Core." + failed).putExtra("oid", oid));
	}

	/** Changes what the settings hold (name, SIM number); the results carry the settings' title in "target". */
	public void changeObjectCard(long oid, DeviceSettings settings) {
		// getTitle is read when the request is made, so both results carry the title as it was
		// then.
		ServerApi.getInstance().changeObjectCard(oid, settings, broadcastReply(
				new Intent("Oblerex.Core.OBJECT_CHANGE_CARD_OK").putExtra("oid", oid).putExtra("target", settings.getTitle()),
				new Intent("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED").putExtra("oid", oid).putExtra("target", settings.getTitle())));
	}

	public void deleteObject(long oid) {
		// The failure action is ACTION_DELETE_OBJECT_FAILED, and receivers must listen for that
		// name.
		ServerApi.getInstance().deleteObject(oid, objectReply(oid, "DELETE_OBJECT_OK", "ACTION_DELETE_OBJECT_FAILED"));
	}

	/** Sets the marker's hue (0 is gray); the server takes the price of a colour. */
	public void setObjectColor(long oid, int hue) {
		ServerApi.getInstance().setObjectHue(oid, hue, objectReply(oid, "OBJECT_COLOR_CHANGED", "OBJECT_COLOR_FAILED"));
	}

	public void setPrimaryPhone(long oid, String phone) {
		ServerApi.getInstance().setObjectPrimaryPhoneNumber(oid, phone, objectReply(oid, "OBJECT_PRIMARY_PHONE_SET", "OBJECT_PRIMARY_PHONE_FAILED"));
	}

	public void setSlavePhone(long oid, String phone) {
		ServerApi.getInstance().setObjectSlavePhoneNumber(oid, phone, objectReply(oid, "OBJECT_SLAVE_PHONE_SET", "OBJECT_SLAVE_PHONE_FAILED"));
	}

	public void setSosPhones(long oid, List<ContactInfo> phones) {
		ServerApi.getInstance().setObjectSosPhones(oid, phones, objectReply(oid, "OBJECT_SOS_PHONES_SET", "OBJECT_SOS_PHONES_FAILED"));
	}

	public void setPhonebook(long oid, List<ContactInfo> phones) {
		ServerApi.getInstance().setObjectPhonebook(oid, phones, objectReply(oid, "OBJECT_PHONEBOOK_SET", "OBJECT_PHONEBOOK_FAILED"));
	}

	public void setPhoneWhitelist(long oid, List<ContactInfo> phones) {
		ServerApi.getInstance().setObjectPhoneWhitelist(oid, phones, objectReply(oid, "OBJECT_PHONE_WHITELIST_SET", "OBJECT_PHONE_WHITELIST_FAILED"));
	}

	public void setRegionalSettings(long oid, String timezone, String language) {
		ServerApi.getInstance().setObjectRegionalSettings(oid, timezone, language, objectReply(oid, "OBJECT_REGIONAL_SETTINGS_SET", "OBJECT_REGIONAL_SETTINGS_FAILED"));
	}

	/** Sends the watch's whole list of alarms. */
	public void saveAlarmClocks(long oid, List<AlarmClock> alarms) throws JSONException {
		JSONArray list = new JSONArray();
		for (AlarmClock alarm : alarms) {
			list.put(alarm.toJson());
		}
		ServerApi.getInstance().setObjectAlarmClock(oid, list, objectReply(oid, "ALARM_CLOCK_OK", "ALARM_CLOCK_FAILED"));
	}

	/** Sets how often the tracker reports, in minutes (0 is off). */
	public void setCheckinPeriod(long oid, int minutes) {
		// Sent in seconds: 5 minutes goes as 300. The 60L keeps the product a long.
		ServerApi.getInstance().setObjectCheckinPeriod(oid, minutes * 60L, null, objectReply(oid, "OBJECT_CHECKIN_PERIOD_SET", "OBJECT_CHECKIN_PERIOD_FAILED"));
	}

	/** The reply of a tracker command: OBJECT_COMMAND_DONE or _FAILED, with "oid" and "command". */
	private static Reply commandReply(long oid, String command) {
		return broadcastReply(new Intent("Oblerex.Core.OBJECT_COMMAND_DONE").putExtra("oid", oid).putExtra("command", command),
				new Intent("Oblerex.Core.OBJECT_COMMAND_FAILED").putExtra("oid", oid).putExtra("command", command));
	}

	/** Sends a command to the tracker: "ring", "find", "restart" or "shutdown". */
	public void sendObjectCommand(long oid, String command) {
		// An unknown command sends nothing and broadcasts nothing; the same holds for options
		// below.
		switch (command) {
			case "ring": ServerApi.getInstance().enableObjectFindZummer(oid, commandReply(oid, command)); break;
			case "find": ServerApi.getInstance().clarifyObjectLocation(oid, commandReply(oid, command)); break;
			case "restart": ServerApi.getInstance().restartObject(oid, commandReply(oid, command)); break;
			case "shutdown": ServerApi.getInstance().shutdownObject(oid, commandReply(oid, command)); break;
		}
	}

	/** Switches an option of the tracker: "stepCounter", "removalSensor", "lowBatteryAlert" or "smsAlert". */
	public void enableObjectOption(long oid, String option, boolean enable) {
		switch (option) {
			case "stepCounter": ServerApi.getInstance().enableObjectStepCounter(oid, enable, commandReply(oid, option)); break;
			case "removalSensor": ServerApi.getInstance().enableObjectRemovalSensor(oid, enable, commandReply(oid, option)); break;
			case "lowBatteryAlert": ServerApi.getInstance().enableObjectLowBatteryAlert(oid, enable, commandReply(oid, option)); break;
			case "smsAlert": ServerApi.getInstance().enableObjectSmsAlert(oid, enable, commandReply(oid, option)); break;
		}
	}

	/** The tracker models that can be activated, with their fees: OBJECT_PRICE_LIST_ARRIVED ("priceList"). */
	public void requestObjectPriceList() {
		ServerApi.getInstance().getActivationPriceList(new Reply(new Intent("Oblerex.Core.OBJECT_PRICE_LIST_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray models = data.getJSONArray("models");
				List<ru.oblerex.asteriumapp.addwizard.PriceItem> items = new ArrayList<>();
				for (int i = 0; i < models.length(); i++) {
					JSONObject m = models.getJSONObject(i);
					// Every field but imageUrl is read with get and throws when absent; a missing
					// imageUrl becomes null.
					items.add(new ru.oblerex.asteriumapp.addwizard.PriceItem(m.getString("typeId"), m.getString("vendor"), m.getString("name"), m.getString("alias"),
							m.getLong("fee"), m.getLong("oldFee"), m.getString("variant"), m.getString("smsText"), m.optString("imageUrl", null)));
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_PRICE_LIST_ARRIVED").putExtra("priceList", new ru.oblerex.asteriumapp.addwizard.PriceList(items)));
			}
		});
	}

	/**
	 * Looks for a tracker that has connected to the server and belongs to nobody yet. The wizard
	 * calls it from its polling thread; the request is sent from the main thread, as Wire wants.
	 */
	public void searchUnassignedObject(final String deviceType, final String imei) {
		// Posting also means that a call made on the main thread runs on a later loop turn, not at
		// once.
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ServerApi.getInstance().findUnassignedObject(deviceType, imei, new Reply(new Intent("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_FAILED")) {
					@Override
					public void onSuccess(JSONObject data) throws JSONException {
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED")
								.putExtra("deviceType", data.getString("deviceType"))
								.putExtra("deviceId", data.getString("deviceId"))
								.putExtra("type", data.optString("type"))
								.putExtra("connectedAt", data.getLong("connectedAt"))
								.putExtra("firmware", data.optString("firmware"))
								.putExtra("sourceId", data.optInt("sourceId"))
								.putExtra("lat", data.optDouble("lat", 0))
								.putExtra("lon", data.optDouble("lon", 0))
								.putExtra("prepaid", data.optBoolean("prepaid")));
					}
				});
			}
		});
	}

	/** Makes the found tracker the user's object; the server takes the fee unless it is prepaid. */
	public void activateObject(String deviceType, String imei, String name, String coupon) {
		ServerApi.getInstance().activateObject(deviceType, imei, name, coupon, new Reply(new Intent("Oblerex.Core.OBJECT_ACTIVATION_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_ACTIVATION_DONE"));
			}
		});
	}

	/**
	 * Registers this phone as the user's tracker, named name. The server knows the phone by its id
	 * and the password it gave it at login; it answers the new object and the password the phone
	 * gives the tracker gateway.
	 */
	public void registerSoftwareTracker(String name) {
		ServerApi.getInstance().registerSoftwareTracker(false, Utils.getDeviceIdentifier(MyApp.getAppContext()), Prefs.getInstance().getSoftwarePassword(), name,
				new Reply(new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRATION_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				final Device device = new Device();
				updateObject(device, data.getJSONObject("object"));
				// The new object goes straight into the map, without a full list reload.
				objects.put(device.id, device);
				// The id and the password are stored before subscribing, so they stay even when
				// the subscription fails.
				Prefs.getInstance().setSoftTrackerId(device.id);
				Prefs.getInstance().setTrackerPassword(data.getString("password"));
				List<ServerApi.ObjectSubscription> subscription = new ArrayList<>();
				subscription.add(new ServerApi.ObjectSubscription(device.id, ALL_EVENTS));
				ServerApi.getInstance().subscribeForObjects(subscription, new Reply(null) {
					@Override
					public void onSuccess(JSONObject data) {
						// OBJECT_LIST_UPDATED goes first, so the map already shows the object when
						// the register screen closes on the next broadcast.
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED").putExtra("oid", device.id));
					}
				});
			}
		});
	}

	private final Map<Long, Group> hubs = new ConcurrentHashMap<>();
	/**
	 * Cleared in setSession, so it covers only the current login.
	 */
	private final Set<Long> removedHubs = new HashSet<>();

	/** The user's hubs by id, empty until the list has come. */
	public Map<Long, Group> getHubs() {
		return hubs;
	}

	public void requestHubList() {
		ServerApi.getInstance().getHubList(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("hubs");
				// Replaced wholesale on each list reply.
				hubs.clear();
				for (int i = 0; i < list.length(); i++) {
					Group hub = toHub(list.getJSONObject(i));
					hubs.put(hub.id, hub);
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_LIST_ARRIVED"));
			}
		});
	}

	/** A hub as the server describes it; its member limit goes in capacity. */
	private static Group toHub(JSONObject o) throws JSONException {
		Group hub = new Group();
		hub.id = o.getLong("hubId");
		hub.name = o.getString("name");
		// description is optional and defaults to an empty string; the other fields are required.
		hub.description = o.optString("description");
		hub.owner = o.getString("owner");
		hub.own = o.getBoolean("own");
		hub.capacity = o.getLong("capacity");
		hub.memberCount = o.getInt("members");
		hub.objectCount = o.getInt("objects");
		return hub;
	}

	/** Whether the user deleted or left the hub in this session. */
	public boolean isHubRemoved(long hubId) {
		return removedHubs.contains(hubId);
	}

	/** Whether the user may use any of the features (see isBlocked). */
	public boolean isAnyBlocked(String[] features) {
		for (String feature : features) {
			if (isBlocked(feature)) {
				return true;
			}
		}
		return false;
	}

	/** Requests the price list (PRICE_LIST_RECEIVED). */
	public void getPrices() {
		requestPriceList();
	}

	private boolean hubCreating = false;

	/** Whether a new hub is being created. */
	public boolean isHubCreating() {
		return hubCreating;
	}

	public void requestFreeHubSlots() {
		ServerApi.getInstance().getFreeHubSlots(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED").putExtra("freeCount", data.getLong("count")));
			}
		});
	}

	/** Creates a hub named nameDesc.key, described by nameDesc.value, in a free slot or paid. */
	public void createHub(boolean paid, Pair nameDesc) {
		// Set before the request and cleared on both outcomes, so it is true only while a creation
		// is in flight.
		hubCreating = true;
		ServerApi.getInstance().createHub(paid, nameDesc, new Reply(new Intent("Oblerex.Core.NEW_HUB_CREATION_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				hubCreating = false;
				Group hub = toHub(data.getJSONObject("hub"));
				hubs.put(hub.id, hub);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.NEW_HUB_CREATED").putExtra("hub", hub));
			}

			@Override
			public void onFailure(int code) {
				hubCreating = false;
				super.onFailure(code);
			}
		});
	}

	public void modifyHub(long hubId, Pair nameDesc) {
		ServerApi.getInstance().modifyHub(hubId, nameDesc, new Reply(new Intent("Oblerex.Core.ACTION_HUB_MODIFY_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				Group hub = toHub(data.getJSONObject("hub"));
				hubs.put(hub.id, hub);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_MODIFIED").putExtra("hub", hub));
			}
		});
	}

	/** Raises the hub's member limit by the amount, paid. */
	public void setHubCapacity(long hubId, long amount) {
		ServerApi.getInstance().extendHubCapacity(hubId, amount, new Reply(new Intent("Oblerex.Core.HUB_CAPACITY_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				// The hub map is not updated here; the new capacity travels only in the broadcast.
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_CAPACITY_EXTENDED").putExtra("hubId", data.getLong("hubId")).putExtra("newCapacity", data.getLong("capacity")));
			}
		});
	}

	public void deleteHub(final long hubId) {
		ServerApi.getInstance().deleteHub(hubId, new Reply(new Intent("Oblerex.Core.HUB_UNSUBSCRIPTION_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) {
				removeHub(hubId);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_DELETED").putExtra("hubId", hubId));
			}
		});
	}

	public void leaveHub(final long hubId) {
		ServerApi.getInstance().leaveHub(hubId, new Reply(new Intent("Oblerex.Core.HUB_UNSUBSCRIPTION_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) {
				// Leaving broadcasts only UNSUBSCRIBED_FROM_HUB, through removeHub; deleting also
				// sends HUB_DELETED.
				removeHub(hubId);
			}
		});
	}

	private void removeHub(long hubId) {
		hubs.remove(hubId);
		// Remembered so that isHubRemoved can tell a hub the user removed from one never loaded,
		// until the next login.
		removedHubs.add(hubId);
		MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.UNSUBSCRIBED_FROM_HUB"));
	}

	public void sendHubInvite(String skytag, long hubId) {
		ServerApi.getInstance().inviteUserToHub(skytag, hubId, new Reply(new Intent("Oblerex.Core.HUB_INVITE_SEND_FAILED").putExtra("hubId", hubId).putExtra("skytag", skytag)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_INVITE_SENT").putExtra("hubId", data.getLong("hubId")).putExtra("skytag", data.getString("skytag")));
			}
		});
	}

	/** The invites the user has had (INCOMING_HUB_INVITES_ARRIVED, "list" of the hubs). */
	public void requestIncomingHubInvites() {
		ServerApi.getInstance().getIncomingHubInvites(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("invites");
				ArrayList<Group> invites = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					invites.add(toHub(list.getJSONObject(i)));
				}
				// Reset to the size of the server's list, which overrides local increments and
				// decrements.
				incomingInviteCount = invites.size();
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED").putExtra("list", invites));
			}
		});
	}

	/** Joins the hub that invited the user. */
	public void acceptHubInvite(final long hubId) {
		ServerApi.getInstance().acceptHubInvitation(hubId, new Reply(new Intent("Oblerex.Core.INCOMING_HUB_INVITE_FAILED").putExtra("hubId", hubId)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				Group hub = toHub(data.getJSONObject("hub"));
				hubs.put(hub.id, hub);
				// Decremented locally; requestIncomingHubInvites resets it from the server.
				incomingInviteCount--;
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED").putExtra("hubId", hubId));
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.SUBSCRIBED_FOR_HUB"));
			}
		});
	}

	public void declineHubInvite(final long hubId) {
		ServerApi.getInstance().declineHubInvitation(hubId, new Reply(new Intent("Oblerex.Core.INCOMING_HUB_INVITE_FAILED").putExtra("hubId", hubId)) {
			@Override
			public void onSuccess(JSONObject data) {
				incomingInviteCount--;
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.INCOMING_HUB_INVITE_DECLINED").putExtra("hubId", hubId));
			}
		});
	}

	/** The invites sent for the hub (SENT_HUB_INVITES_ARRIVED, "list" of skytags). */
	public void requestSentHubInvites(final long hubId) {
		ServerApi.getInstance().getSentHubInvites(hubId, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("skytags");
				ArrayList<String> skytags = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					skytags.add(list.getString(i));
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.SENT_HUB_INVITES_ARRIVED").putExtra("hubId", hubId).putExtra("list", skytags));
			}
		});
	}

	public void cancelHubInvite(final String skytag, final long hubId) {
		ServerApi.getInstance().cancelHubInvitation(skytag, hubId, new Reply(new Intent("Oblerex.Core.HUB_INVITE_CANCEL_FAILED").putExtra("hubId", hubId).putExtra("skytag", skytag)) {
			@Override
			public void onSuccess(JSONObject data) {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_INVITE_CANCELLED").putExtra("hubId", hubId).putExtra("skytag", skytag));
			}
		});
	}

	/** The hub's members, as icons of their skytags with their online state. */
	public void requestHubUsers(final long hubId) {
		ServerApi.getInstance().getHubUsers(hubId, new Reply(new Intent("Oblerex.Core.HUB_USERS_REQUEST_FAILED").putExtra("hubId", hubId)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("users");
				List<CachedIcon> users = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					CachedIcon icon = new CachedIcon();
					icon.key = list.getJSONObject(i).getString("skytag");
					icon.online = list.getJSONObject(i).getBoolean("online");
					users.add(icon);
				}
				// The icons go into the shared cache before the broadcast, so receivers can look
				// them up by skytag.
				IconCache.getInstance().addIcons(users);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_USERS_ARRIVED").putExtra("hubId", hubId).putExtra("list", new CachedIconList(users)));
			}
		});
	}

	/** All the objects shared in the hub. */
	public void requestHubObjects(final long hubId) {
		ServerApi.getInstance().getHubObjects(hubId, new Reply(new Intent("Oblerex.Core.HUB_OBJECTS_REQUEST_FAILED").putExtra("hubId", hubId)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("objects");
				List<Device> devices = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					Device device = new Device();
					// Parsed like the user's own objects, but kept out of the object map.
					updateObject(device, list.getJSONObject(i));
					devices.add(device);
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_OBJECTS_ARRIVED").putExtra("hubId", hubId).putExtra("list", new DeviceList(devices)));
			}
		});
	}

	/** Which of the user's objects the hub has: the hub's id in each one's sharedHubIds. */
	public void requestHubShareState(final long hubId) {
		ServerApi.getInstance().getSharedWithHubObjects(hubId, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("list");
				// Every object loses this hub first and the listed ones get it back, so objects no
				// longer shared are cleared.
				for (Device device : objects.values()) {
					device.sharedHubIds.remove(hubId);
				}
				for (int i = 0; i < list.length(); i++) {
					Device device = objects.get(list.getLong(i));
					// Listed ids that are not in the user's object map are skipped.
					if (device != null) {
						device.sharedHubIds.add(hubId);
					}
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
			}
		});
	}

	public void shareObjectsToHub(long hubId, List<Long> oids) {
		setHubSharing(hubId, oids, true);
	}

	public void revokeObjectsFromHub(long hubId, List<Long> oids) {
		setHubSharing(hubId, oids, false);
	}

	/**
	 * Shares or revokes the objects; each one has the hub's id in pendingHubIds while the request
	 * runs, and in sharedHubIds while it is shared.
	 */
	private void setHubSharing(final long hubId, final List<Long> oids, final boolean share) {
		for (Long oid : oids) {
			// Every oid must be in the object map; objects.get is used without a null check here
			// and in the reply.
			objects.get(oid).pendingHubIds.add(hubId);
		}
		Reply reply = new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) {
				for (Long oid : oids) {
					if (share) {
						objects.get(oid).sharedHubIds.add(hubId);
					} else {
						objects.get(oid).sharedHubIds.remove(hubId);
					}
				}
				// Pending marks are cleared on both outcomes. A failure sends only
				// OBJECT_LIST_UPDATED, with no shared or revoked broadcast.
				settled();
				MyApp.sendLocalBroadcast(new Intent(share ? "Oblerex.Core.HUB_OBJECTS_SHARED" : "Oblerex.Core.HUB_OBJECTS_REVOKED").putExtra("hubId", hubId).putExtra("list", new IdList(oids)));
			}

			@Override
			public void onFailure(int code) {
				settled();
			}

			private void settled() {
				for (Long oid : oids) {
					objects.get(oid).pendingHubIds.remove(hubId);
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
			}
		};
		if (share) {
			ServerApi.getInstance().shareObjectsWithHub(hubId, oids, reply);
		} else {
			ServerApi.getInstance().revokeObjectsFromHub(hubId, oids, reply);
		}
	}

	/** A page of the hub's chat: backward newest first from startId (or the newest), forward oldest first after it. */
	public void requestHubMessages(final long hubId, final boolean backward, Long startId, Integer limit) {
		ServerApi.getInstance().getHubMessages(hubId, backward, startId, limit, new Reply(new Intent("Oblerex.Core.HUB_MESSAGES_FAILED").putExtra("hubId", hubId)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("messages");
				List<ru.oblerex.asteriumapp.message.Message2> messages = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					messages.add(toMessage(list.getJSONObject(i)));
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.HUB_MESSAGES_ARRIVED").putExtra("hubId", hubId).putExtra("backward", backward).putExtra("list", new ru.oblerex.asteriumapp.message.MessageList(messages)));
			}
		});
	}

	private static ru.oblerex.asteriumapp.message.Message2 toMessage(JSONObject o) throws JSONException {
		ru.oblerex.asteriumapp.message.Message2 message = new ru.oblerex.asteriumapp.message.Message2();
		message.messageId = o.getLong("messageId");
		message.skytag = o.getString("skytag");
		message.text = o.getString("text");
		message.sentDate = new Date(o.getLong("time"));
		// replyTo stays null when the message has no replyId.
		message.replyTo = o.has("replyId") ? o.getLong("replyId") : null;
		return message;
	}

	/** Posts to the hub's chat, in reply to the message replyTo when not null; tag names the post in the result. */
	public void sendMessageToHub(long hubId, String text, Long replyTo, final String tag) {
		ServerApi.getInstance().postMessageToHub(hubId, text, replyTo, new Reply(new Intent("Oblerex.Core.MESSAGE_TO_HUB_FAILED").putExtra("tag", tag)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.MESSAGE_TO_HUB_SENT").putExtra("tag", tag).putExtra("messageId", data.getLong("messageId")));
			}
		});
	}

	/**
	 * Users by skytag as the server describes them (skytag, online, photo, friend), put in the
	 * icon cache, which asks for their photos.
	 */
	private static CachedIconList userIcons(JSONArray list) throws JSONException {
		List<CachedIcon> icons = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject user = list.getJSONObject(i);
			CachedIcon icon = new CachedIcon();
			icon.key = user.getString("skytag");
			icon.online = user.optBoolean("online");
			// photo and both flags are optional: a missing photo gives a null url, and missing
			// flags are false.
			icon.url = user.optString("photo", null);
			icon.friend = user.optBoolean("friend");
			icons.add(icon);
		}
		IconCache.getInstance().addIcons(icons);
		return new CachedIconList(icons);
	}

	/** A reply whose data is a "list" of users, broadcast as the action's "list". */
	private static Reply userList(final String action) {
		return new Reply(new Intent("Oblerex.Core." + action + "_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core." + action + "_ARRIVED").putExtra("list", userIcons(data.getJSONArray("list"))));
			}
		};
	}

	/** A reply about one user, broadcast as the action with "skytag", or as the failed action with it and "error". */
	private static Reply userAction(final String skytag, final String action, String failedAction) {
		return new Reply(new Intent("Oblerex.Core." + failedAction).putExtra("skytag", skytag)) {
			@Override
			public void onSuccess(JSONObject data) {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core." + action).putExtra("skytag", skytag));
			}
		};
	}

	/** The user's friends: FRIEND_LIST_ARRIVED {list} or FRIEND_LIST_FAILED. */
	public void requestFriends() {
		ServerApi.getInstance().getFriends(userList("FRIEND_LIST"));
	}

	public void deleteFriend(String skytag) {
		ServerApi.getInstance().deleteFriend(skytag, userAction(skytag, "FRIEND_DELETED", "FRIEND_DELETE_FAILED"));
	}

	/** Incoming friendship requests, whose number is the friend request count. */
	public void requestFriendshipRequests() {
		ServerApi.getInstance().getFriendshipRequests(new Reply(new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				CachedIconList list = userIcons(data.getJSONArray("list"));
				// The count becomes the size of the list the server returned.
				friendRequestCount = list.getIcons().size();
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED").putExtra("list", list));
			}
		});
	}

	public void acceptFriendshipRequest(final String skytag) {
		ServerApi.getInstance().acceptFriendshipRequest(skytag, new Reply(new Intent("Oblerex.Core.USER_FRIENDSHIP_ACCEPT_FAILED").putExtra("skytag", skytag)) {
			@Override
			public void onSuccess(JSONObject data) {
				// Kept at 0 or above if replies outnumber the count.
				friendRequestCount = Math.max(0, friendRequestCount - 1);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED").putExtra("skytag", skytag));
			}
		});
	}

	public void declineFriendshipRequest(final String skytag) {
		ServerApi.getInstance().declineFriendshipRequest(skytag, new Reply(new Intent("Oblerex.Core.USER_FRIENDSHIP_DECLINE_FAILED").putExtra("skytag", skytag)) {
			@Override
			public void onSuccess(JSONObject data) {
				friendRequestCount = Math.max(0, friendRequestCount - 1);
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.USER_FRIENDSHIP_DECLINED").putExtra("skytag", skytag));
			}
		});
	}

	public void requestFriendship(String skytag) {
		ServerApi.getInstance().sendFriendshipRequest(skytag, userAction(skytag, "USER_FRIENDSHIP_REQUEST_SENT", "USER_FRIENDSHIP_REQUEST_FAILED"));
	}

	public void cancelFriendshipRequest(String skytag) {
		ServerApi.getInstance().cancelFriendshipSentRequest(skytag,
				userAction(skytag, "USER_FRIENDSHIP_SENT_REQUEST_CANCELLED", "USER_FRIENDSHIP_SENT_REQUEST_CANCEL_FAILED"));
	}

	public void requestSentFriendshipRequests() {
		ServerApi.getInstance().getFriendshipSentRequests(userList("USER_FRIENDSHIP_SENT_REQUESTS"));
	}

	public void requestBlacklist() {
		ServerApi.getInstance().getUserBlacklist(userList("USER_BLACKLIST"));
	}

	/** Blacklisting a friend also ends the friendship. */
	public void addToBlacklist(String skytag) {
		ServerApi.getInstance().addUserToBlacklist(skytag, userAction(skytag, "USER_TO_BLACKLIST_ADDED", "USER_TO_BLACKLIST_FAILED"));
	}

	public void removeFromBlacklist(String skytag) {
		ServerApi.getInstance().removeUserFromBlacklist(skytag, userAction(skytag, "USER_FROM_BLACKLIST_REMOVED", "USER_FROM_BLACKLIST_FAILED"));
	}

	/** Fills the icon cache with the users' profiles; NEW_USER_STATE {skytag} tells of each. */
	public void requestProfiles(String[] skytags) {
		ServerApi.getInstance().getUserProfile(skytags, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				for (CachedIcon icon : userIcons(data.getJSONArray("list")).getIcons()) {
					MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.NEW_USER_STATE").putExtra("skytag", icon.key));
				}
			}
		});
	}

	/** A dialog message as the server sends it: state 0 sent, 1 delivered, 2 read; the sender is a skytag. */
	private static Message2 dialogMessage(JSONObject m) throws JSONException {
		Message2 message = new Message2();
		message.id = m.getLong("id");
		message.sender = m.getString("from");
		message.own = m.getBoolean("own");
		message.text = m.getString("text");
		message.date = new Date(m.getLong("date"));
		message.state = m.getInt("state");
		return message;
	}

	/** A page of the dialog, newest first when backward: DIALOG_MESSAGES_ARRIVED {list, backward}. */
	public void requestDialogMessages(String skytag, final boolean backward, Long startId, Integer limit) {
		ServerApi.getInstance().getDialogMessages(skytag, backward, startId, limit, new Reply(new Intent("Oblerex.Core.DIALOG_MESSAGES_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("list");
				List<Message2> messages = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					messages.add(dialogMessage(list.getJSONObject(i)));
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.DIALOG_MESSAGES_ARRIVED").putExtra("list", new MessageList(messages)).putExtra("backward", backward));
			}
		});
	}

	/** MESSAGE_TO_USER_SENT {tag, messageId} or MESSAGE_TO_USER_FAILED {tag, error}. */
	public void sendMessageToUser(String skytag, String text, final String tag) {
		ServerApi.getInstance().sendMessageToUser(skytag, text, new Reply(new Intent("Oblerex.Core.MESSAGE_TO_USER_FAILED").putExtra("tag", tag)) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.MESSAGE_TO_USER_SENT").putExtra("tag", tag).putExtra("messageId", data.getLong("messageId")));
			}
		});
	}

	public void readDialogMessage(long messageId) {
		ServerApi.getInstance().markDialogMessageRead(messageId, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) {
				// Nothing to show here: the server tells the sender (DIALOG_MESSAGE_READED there).
			}
		});
	}

	private String photoUrl = null;

	/** The user's photo on the social network, or null; loaded after login. */
	public void setPhotoUrl(String url) {
		photoUrl = url;
	}

	/** Loads the user's photo through the photo cache off the main thread; the drawer hears MY_PROFILE_PHOTO_LOADED. */
	private void loadProfilePhoto() {
		// Cleared first, so the previous user's photo is not shown while the new one loads, or
		// when there is none.
		profilePhoto = null;
		final String url = photoUrl;
		if (url != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The broadcast follows the load whatever its result, so the drawer must
					// handle a null photo.
					profilePhoto = getImageCache().loadBitmap(MyApp.getAppContext(), url, url);
					MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.MY_PROFILE_PHOTO_LOADED"));
				}
			}).start();
		}
	}

	/** The push token, sent to the server at each login. */
	private String registrationToken = null;

	public void setRegistrationToken(String token) {
		registrationToken = token;
		// Sending here covers a token that arrives after login; setSession covers one that arrived
		// before.
		enablePushNotifications();
	}

	/** Sends the push token; while not connected the request is dropped and the next login sends it. */
	private void enablePushNotifications() {
		if (registrationToken == null) {
			return;
		}
		ServerApi.getInstance().enablePushNotifications(registrationToken, new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) {
				// Nothing to show: the pushes come once the server has the token.
			}
		});
	}

	/**
	 * Which of the users (by skytag; a social network's ids for its domain) the user knows:
	 * USER_FRIENDSHIP_STATE_OK {list} or USER_FRIENDSHIP_STATE_FAILED.
	 */
	public void requestFriendshipState(String domain, List<String> ids) {
		ServerApi.getInstance().getUserFriendshipState(domain, ids, new Reply(new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONArray list = data.getJSONArray("list");
				List<FriendshipState> states = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					FriendshipState state = new FriendshipState();
					state.id = list.getJSONObject(i).getString("id");
					state.skytag = list.getJSONObject(i).optString("skytag", null);
					state.requestSent = list.getJSONObject(i).optBoolean("requestSent");
					state.starred = list.getJSONObject(i).optBoolean("starred");
					states.add(state);
				}
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.USER_FRIENDSHIP_STATE_OK").putExtra("list", new FriendshipStateList(states)));
			}
		});
	}

	/** Reports a share of the app; the server pays the share bonus once. APP_SHARE_FAILED when it refuses. */
	public void requestAppShare() {
		ServerApi.getInstance().notifyAppShared(new Reply(new Intent("Oblerex.Core.APP_SHARE_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) {
				// A reply without shareBonus sets the bonus to 0.
				shareBonus = data.optLong("shareBonus");
			}
		});
	}

	/** The bonus for sharing the app, 0 when there is none. */
	public long getShareBonus() {
		return shareBonus;
	}

	/** The server's time of the last alarm it confirmed, 0 while none was. */
	private long lastAlarmTime = 0;

	public long getLastAlarmTime() {
		return lastAlarmTime;
	}

	/** Sends an SOS with its text and the position when there is one (nulls when not): ALARM_SENT / ALARM_FAILED. */
	public void sendAlarm(String text, Double lat, Double lon, Double acc) {
		ServerApi.getInstance().sendEmergencyAlert(text, lat, lon, acc, new Reply(new Intent("Oblerex.Core.ALARM_FAILED")) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				// The time comes from the server, not from the phone's clock.
				lastAlarmTime = data.getLong("time");
				MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.ALARM_SENT"));
			}
		});
	}

	/** Ads are shown to users without premium. */
	public boolean isAdsEnabled() {
		// Follows isPremium, so ads come back by themselves once premium passes its end time.
		return !isPremium();
	}
}
