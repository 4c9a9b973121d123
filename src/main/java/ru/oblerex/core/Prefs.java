/*
 * Reads and writes the app's settings in the private SharedPreferences file "prefs", which it
 * reaches through the application context that OblerexApplication stores in attachBaseContext, so
 * none of its methods works before that has run. Each call looks the preferences up again. Setters
 * write with apply, and a missing key yields the default named in its getter: false, null or 0 for
 * most keys.
 */
package ru.oblerex.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Prefs {

	private static final Prefs INSTANCE = new Prefs();

	private Prefs() {}

	public static Prefs getInstance() {
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		// Looked up on every call through the stored application context, so callers never pass a
		// Context; if that context is not yet stored, this call throws NullPointerException.
		return OblerexApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// With apply, reads later in the same process see the value at once, while the write to
		// disk goes on in the background.
		prefs().edit().putString(key, value).apply();
	}

	private void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public boolean isRememberMe() {
		return prefs().getBoolean("rememberMe", false);
	}

	public void setRememberMe(boolean rememberMe) {
		put("rememberMe", rememberMe);
	}

	public String getUsername() {
		return prefs().getString("username", null);
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getPassword() {
		return prefs().getString("password", null);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	/** The social network of the last login, or null for a plain login. */
	public String getSocialDomain() {
		return prefs().getString("socialDomain", null);
	}

	public void setSocialDomain(String socialDomain) {
		put("socialDomain", socialDomain);
	}

	public String getLastSocial() {
		return prefs().getString("lastSocial", null);
	}

	public void setLastSocial(String lastSocial) {
		put("lastSocial", lastSocial);
	}

	public long getAuthUserId() {
		return prefs().getLong("authUserId", 0);
	}

	public String getSoftwarePassword() {
		return prefs().getString("softwarePassword", null);
	}

	public void setSoftwarePassword(String password) {
		put("softwarePassword", password);
	}

	public String getTrackerPassword() {
		return prefs().getString("trackerPassword", null);
	}

	public void setTrackerPassword(String password) {
		put("trackerPassword", password);
	}

	/** Object id of this phone as a tracker, or null when it is not registered. */
	public Long getSoftTrackerId() {
		// The contains check is needed because getLong requires a default; null tells an
		// unregistered phone apart from a stored id of 0.
		return prefs().contains("softTrackerId") ? prefs().getLong("softTrackerId", 0) : null;
	}

	public void setSoftTrackerId(long oid) {
		prefs().edit().putLong("softTrackerId", oid).apply();
	}

	public int getTrackIntervalIndex() {
		// The value is an index into DurationConverter's steps; the default 0 is the step that
		// turns sending off.
		return prefs().getInt("trackIntervalIndex", 0);
	}

	public void setTrackIntervalIndex(int index) {
		prefs().edit().putInt("trackIntervalIndex", index).apply();
	}

	public boolean isScreenAlwaysOn() {
		return prefs().getBoolean("screenAlwaysOn", false);
	}

	public void setScreenAlwaysOn(boolean on) {
		put("screenAlwaysOn", on);
	}

	public boolean isStatusIconHidden() {
		return prefs().getBoolean("statusIconHidden", false);
	}

	public void setStatusIconHidden(boolean hidden) {
		put("statusIconHidden", hidden);
	}

	public boolean isTrackingAtStartup() {
		return prefs().getBoolean("trackingAtStartup", false);
	}

	public void setTrackingAtStartup(boolean enabled) {
		put("trackingAtStartup", enabled);
	}

	public int getMapLayer() {
		return prefs().getInt("mapLayer", 0);
	}

	public void setMapLayer(int layer) {
		prefs().edit().putInt("mapLayer", layer).apply();
	}

	public MapPosition getMapPosition() {
		SharedPreferences p = prefs();
		// With nothing saved, the map opens at latitude 0, longitude 0 and zoom 2.
		return new MapPosition(p.getFloat("mapLat", 0), p.getFloat("mapLon", 0), p.getFloat("mapZoom", 2));
	}

	public void saveMapPosition(double lat, double lon, float zoom) {
		// Coordinates are stored as floats, which keep only about 7 significant digits, so
		// 55.755812 comes back near 55.75581.
		prefs().edit().putFloat("mapLat", (float) lat).putFloat("mapLon", (float) lon).putFloat("mapZoom", zoom).apply();
	}

	public float getObjectZoom() {
		// A zoom of 15 is used when no value is stored.
		return prefs().getFloat("objectZoom", 15);
	}

	public boolean isTrafficEnabled() {
		return prefs().getBoolean("trafficEnabled", false);
	}

	public void setTrafficEnabled(boolean enabled) {
		put("trafficEnabled", enabled);
	}

	public boolean isHintShown() {
		return prefs().getBoolean("hintShown", false);
	}

	public void setHintShown(boolean shown) {
		put("hintShown", shown);
	}

	public long getActiveObjectId() {
		return prefs().getLong("activeObjectId", 0);
	}

	public void setActiveObjectId(long oid) {
		prefs().edit().putLong("activeObjectId", oid).apply();
	}

	public boolean isObjectInfoVisible() {
		// Unlike the other flags here, this one defaults to true.
		return prefs().getBoolean("objectInfoVisible", true);
	}

	public void setObjectInfoVisible(boolean visible) {
		put("objectInfoVisible", visible);
	}

	public boolean isAlwaysShowGeozones() {
		return prefs().getBoolean("alwaysShowGeozones", false);
	}

	public void setAlwaysShowGeozones(boolean show) {
		put("alwaysShowGeozones", show);
	}

	public boolean isShowAllGeozones() {
		// Reads the same stored alwaysShowGeozones flag as isAlwaysShowGeozones.
		return isAlwaysShowGeozones();
	}
}
