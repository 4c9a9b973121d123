package ru.oblerex.asteriumapp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.DeviceSettings;
import ru.oblerex.asteriumapp.api.Pair;
import ru.oblerex.asteriumapp.api.ServerApi;
import ru.oblerex.asteriumapp.geozone.Geozone;
import ru.oblerex.asteriumapp.geozone.GeozoneSnapshot;
import ru.oblerex.asteriumapp.photocache.PhotoCache;
import ru.oblerex.asteriumapp.track.TrackPeriods;
import ru.oblerex.asteriumapp.wire.WireHandler;
import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;

/**
 * The user's session data and the requests the screens make; replies come back as local
 * broadcasts named "Oblerex.Core.*".
 */
public class Core {

	private static final Core INSTANCE = new Core();

	private PhotoCache imageCache = null;
	private String skytag = null;
	private final AccountInfo account = new AccountInfo();
	private final Map<String, Long> prices = new HashMap<>();
	/** Every event of an object, as subscribe_for_objects takes it. */
	private static final long ALL_EVENTS = 0xFFFF;
	private final Map<Long, Device> objects = new ConcurrentHashMap<>();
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

	private Core() {}

	/**
	 * A reply whose failure is broadcast as the given intent with the code in "error"; a null
	 * intent means the failure is dropped.
	 */
	private abstract static class Reply implements WireHandler {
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
		if (imageCache == null) {
			imageCache = new PhotoCache(MyApp.getAppContext());
		}
		return imageCache;
	}

	/** Takes the user's session from the login reply: skytag and balance. */
	public void setSession(JSONObject session) {
		skytag = session.isNull("skytag") ? null : session.optString("skytag");
		account.currency = session.optString("currency");
		account.amount = session.optLong("balance");
		premiumUntil = session.optLong("premiumUntil") > 0 ? new Date(session.optLong("premiumUntil")) : null;
		friendRequestCount = session.optLong("friendRequests");
		incomingInviteCount = session.optLong("incomingInvites");
		shareBonus = session.optLong("shareBonus");
		blockedFeatures.clear();
		JSONArray blocked = session.optJSONArray("blocked");
		for (int i = 0; blocked != null && i < blocked.length(); i++) {
			blockedFeatures.add(blocked.optString(i));
		}
		objectsLoaded = false;
		requestObjectList();
	}

	/** A server push: an event with its data. */
	public void onPush(String event, JSONObject data) throws JSONException {
		switch (event) {
			case "balance_changed":
				setBalance(data.getLong("balance"));
				break;
			case "object_changed": {
				Device device = objects.get(data.getLong("oid"));
				if (device != null) {
					for (String action : updateObject(device, data)) {
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core." + action).putExtra("oid", device.id));
					}
				}
				break;
			}
			case "object_list_changed":
				requestObjectList();
				break;
		}
	}

	private void setBalance(long balance) {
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
				Prefs.getInstance().setSoftwarePassword(data.getString("password"));
			}
		});
	}

	/** The price of a purchase code, or null until the price list has come. */
	public Long getPrice(String code) {
		return prices.get(code);
	}

	public void requestPriceList() {
		ServerApi.getInstance().getPriceList(new Reply(null) {
			@Override
			public void onSuccess(JSONObject data) throws JSONException {
				JSONObject list = data.getJSONObject("prices");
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
		return objects;
	}

	/** The object to select when none is: the first own one, else the first, else 0. */
	public long getDefaultDeviceId() {
		long id = 0;
		for (Device device : objects.values()) {
			if (device.paused) {
				return device.id;
			}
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
				objects.clear();
				for (int i = 0; i < list.length(); i++) {
					Device device = new Device();
					updateObject(device, list.getJSONObject(i));
					objects.put(device.id, device);
					subscriptions.add(new ServerApi.ObjectSubscription(device.id, ALL_EVENTS));
				}
				ServerApi.getInstance().subscribeForObjects(subscriptions, new Reply(null) {
					@Override
					public void onSuccess(JSONObject data) {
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
		Set<String> events = new LinkedHashSet<>();
		device.id = o.getLong("oid");
		for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
			String key = keys.next();
			switch (key) {
				case "name": device.name = o.getString(key); events.add("OBJECT_CARD_UPDATED"); break;
				case "settings": device.settings.loadJson(o.getJSONObject(key)); events.add("OBJECT_CARD_UPDATED"); break;
				case "extraSettings": device.extraSettings.loadJson(o.getJSONObject(key)); events.add("OBJECT_STATE_UPDATED"); break;
				case "status": device.status = o.getInt(key); break;
				case "own": device.paused = o.getBoolean(key); break;
				case "iconStyle": device.iconStyle = o.getInt(key); break;
				case "vehicleType": device.vehicleType = o.getInt(key); break;
				case "createdAt": device.createdAt = new Date(o.getLong(key)); break;
				case "lastSeen": device.lastSeen = o.getLong(key); break;
				case "hue": device.zoneId = o.getInt(key); events.add("NEW_OBJECT_COLOR"); break;
				case "online": device.online = o.getBoolean(key); events.add("NEW_OBJECT_ONLINE_STATE"); break;
				case "speed": device.speed = o.getDouble(key); events.add("NEW_OBJECT_POSITION"); break;
				case "battery": device.batteryLevel = o.getInt(key); events.add("NEW_OBJECT_BATTERY_LEVEL"); break;
				case "voltage": device.batteryVoltage = o.getDouble(key); events.add("NEW_OBJECT_VOLTAGE_LEVEL"); break;
				case "ignition": device.engineOn = o.getBoolean(key); events.add("NEW_OBJECT_IGNITION_STATE"); break;
				case "gps": {
					JSONObject fix = o.getJSONObject(key);
					device.setPosition(fix.getDouble("lat"), fix.getDouble("lon"));
					device.setGpsAccuracy(fix.getInt("acc"));
					device.gpsTime = device.lastPosTime = new Date(fix.getLong("time"));
					events.add("NEW_OBJECT_POSITION");
					break;
				}
				case "wifi": {
					JSONObject fix = o.getJSONObject(key);
					device.setWifiPosition(fix.getDouble("lat"), fix.getDouble("lon"));
					device.setWifiAccuracy(fix.getInt("acc"));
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
		locationModes.put(oid, (getLocationMode(oid) + 1) % 3);
	}

	/** The phone's last known location, or an empty one (accuracy 0) when there is none or no permission. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) MyApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return new Location("");
	}

	/** The app's font, from its assets. */
	public Typeface getTypeface() {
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
		return premiumUntil != null && premiumUntil.after(new Date());
	}

	public Date getPremiumUntil() {
		return premiumUntil;
	}

	/**
	 * True when the feature is allowed for the user.
	 */
	/** Whether the user may use the feature: true unless the server blocks it for the user. */
	public boolean isBlocked(String feature) {
		return !blockedFeatures.contains(feature);
	}

	public boolean isAutosharingEnabled() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public void setAutosharingEnabled(boolean enabled) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	/** The last loaded track history, or null. */
	public TrackPeriods getTrackPeriods() {
		return trackPeriods;
	}

	public void setTrackPeriods(TrackPeriods periods) {
		trackPeriods = periods;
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

	public void createGeozone(GeozoneSnapshot geozone) {
		throw new UnsupportedOperationException("pending: Geozones");
	}

	public void updateGeozone(GeozoneSnapshot geozone) {
		throw new UnsupportedOperationException("pending: Geozones");
	}

	public void deleteGeozone(long id) {
		throw new UnsupportedOperationException("pending: Geozones");
	}

	public void changeObjectCard(long oid, DeviceSettings settings) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void deleteObject(long oid) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setObjectColor(long oid, int hue) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setPrimaryPhone(long oid, String phone) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setSlavePhone(long oid, String phone) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setSosPhones(long oid, List<ContactInfo> phones) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setPhonebook(long oid, List<ContactInfo> phones) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setPhoneWhitelist(long oid, List<ContactInfo> phones) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void setRegionalSettings(long oid, String timezone, String language) {
		throw new UnsupportedOperationException("pending: Object card and settings");
	}

	public void saveAlarmClocks(long oid, List<AlarmClock> alarms) throws JSONException {
		throw new UnsupportedOperationException("pending: Object card and settings");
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
				objects.put(device.id, device);
				Prefs.getInstance().setSoftTrackerId(device.id);
				Prefs.getInstance().setTrackerPassword(data.getString("password"));
				List<ServerApi.ObjectSubscription> subscription = new ArrayList<>();
				subscription.add(new ServerApi.ObjectSubscription(device.id, ALL_EVENTS));
				ServerApi.getInstance().subscribeForObjects(subscription, new Reply(null) {
					@Override
					public void onSuccess(JSONObject data) {
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.OBJECT_LIST_UPDATED"));
						MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED").putExtra("oid", device.id));
					}
				});
			}
		});
	}

	public Map<Long, Group> getHubs() {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestHubList() {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public boolean isHubRemoved(long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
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

	public void getPrices() {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public boolean isHubCreating() {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestFreeHubSlots() {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void createHub(boolean paid, Pair nameDesc) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void modifyHub(long hubId, Pair nameDesc) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void setHubCapacity(long hubId, long amount) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void deleteHub(long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void leaveHub(long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void sendHubInvite(String skytag, long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestHubUsers(long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestHubObjects(long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestHubShareState(long hubId) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void shareObjectsToHub(long hubId, List<Long> oids) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void revokeObjectsFromHub(long hubId, List<Long> oids) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestHubMessages(long hubId, boolean backward, Long startId, Integer limit) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void sendMessageToHub(long hubId, String text, Long replyTo, String tag) {
		throw new UnsupportedOperationException("pending: Hubs");
	}

	public void requestFriendship(String skytag) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void cancelFriendshipRequest(String skytag) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void requestSentFriendshipRequests() {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void requestBlacklist() {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void removeFromBlacklist(String skytag) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void requestProfiles(String[] skytags) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void requestDialogMessages(String skytag, boolean backward, Long startId, Integer limit) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void sendMessageToUser(String skytag, String text, String tag) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void readDialogMessage(long messageId) {
		throw new UnsupportedOperationException("pending: Friends and dialogs");
	}

	public void setPhotoUrl(String url) {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	public void setRegistrationToken(String token) {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	public void requestFriendshipState(String domain, List<String> ids) {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	public void requestAppShare() {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	/** The bonus for sharing the app, 0 when there is none. */
	public long getShareBonus() {
		return shareBonus;
	}

	public long getLastAlarmTime() {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	public void sendAlarm(String text, Double lat, Double lon, Double acc) {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	/** Ads are shown to users without premium. */
	public boolean isAdsEnabled() {
		return !isPremium();
	}
}
