package ru.oblerex.asteriumapp.core;

/**
 * Status text of an object, shown after its name.
 */
public class ObjectSpeedLabel {
	public String text;
	/**
	 * CoreUtils.getSpeedLabel sets this from the object's online flag.
	 */
	public boolean enabled;
	/** True when the text is drawn in the light list colour. */
	public boolean lightColor;
}
