package ru.oblerex.asteriumapp.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
	}

	/** A server push: an event with its data. */
	public void onPush(String event, JSONObject data) throws JSONException {
		switch (event) {
			case "balance_changed":
				setBalance(data.getLong("balance"));
				break;
		}
	}

	private void setBalance(long balance) {
		account.amount = balance;
		MyApp.sendLocalBroadcast(new Intent("Oblerex.Core.BALANCE_CHANGED").putExtra("account", account));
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

	public Device getDevice(long oid) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Map<Long, Device> getDevices() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Device getObject(long oid) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Map<Long, Device> getObjects() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public long getDefaultDeviceId() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public boolean isDeviceListLoaded() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public void requestObjectList() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public long getHubState(long oid) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public long getLocationMode(long oid) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public void toggleLocationMode(long oid) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Location getLastLocation() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Typeface getTypeface() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Bitmap getProfilePhoto() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	/** The user's coin account. */
	public AccountInfo getFirstBalance() {
		return account;
	}

	public long getFirstBalanceAmount() {
		return account.amount;
	}

	public long getIncomingInviteCount() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public long getFriendRequestCount() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public boolean isPremium() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public Date getPremiumUntil() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	/**
	 * True when the feature is allowed for the user.
	 */
	public boolean isBlocked(String feature) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public boolean isAutosharingEnabled() {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public void setAutosharingEnabled(boolean enabled) {
		throw new UnsupportedOperationException("pending: Map screen and drawer");
	}

	public TrackPeriods getTrackPeriods() {
		throw new UnsupportedOperationException("pending: Track history");
	}

	public void setTrackPeriods(TrackPeriods periods) {
		throw new UnsupportedOperationException("pending: Track history");
	}

	public Geozone getGeozone(long id) {
		throw new UnsupportedOperationException("pending: Geozones");
	}

	public Map<Long, Geozone> getGeozones() {
		throw new UnsupportedOperationException("pending: Geozones");
	}

	public int getGeozoneCount() {
		throw new UnsupportedOperationException("pending: Geozones");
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

	public void requestObjectPriceList() {
		throw new UnsupportedOperationException("pending: Add-tracker wizard");
	}

	public void searchUnassignedObject(String deviceType, String imei) {
		throw new UnsupportedOperationException("pending: Add-tracker wizard");
	}

	public void activateObject(String deviceType, String imei, String name, String coupon) {
		throw new UnsupportedOperationException("pending: Add-tracker wizard");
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

	public boolean isAnyBlocked(String[] features) {
		throw new UnsupportedOperationException("pending: Hubs");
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

	public long getShareBonus() {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}

	public long getLastAlarmTime() {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	public void sendAlarm(String text, Double lat, Double lon, Double acc) {
		throw new UnsupportedOperationException("pending: SOS and coordinates");
	}

	public boolean isAdsEnabled() {
		throw new UnsupportedOperationException("pending: Premium, coins and ads");
	}
}
