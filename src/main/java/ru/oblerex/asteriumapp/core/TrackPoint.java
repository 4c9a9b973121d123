/*
 * One point of a track, its latitude and longitude, kept serializable.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

public class TrackPoint implements Serializable {
	public double lat;
	public double lon;
}
