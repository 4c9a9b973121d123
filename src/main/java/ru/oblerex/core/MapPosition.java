package ru.oblerex.core;

/**
 * A map camera position: centre and zoom.
 */
public class MapPosition {
	/**
	 * Prefs stores these as floats, so a restored position can differ slightly.
	 */
	public final double lat;
	public final double lon;
	public final float zoom;

	public MapPosition(double lat, double lon, float zoom) {
		this.lat = lat;
		this.lon = lon;
		this.zoom = zoom;
	}
}
