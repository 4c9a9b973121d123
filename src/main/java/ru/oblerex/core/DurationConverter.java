package ru.oblerex.core;

/**
 * Steps of the sending-interval slider in minutes; step 0 turns sending off.
 */
public class DurationConverter {

	private static final int[] MINUTES = {0, 5, 10, 15, 30, 60, 120, 180, 360, 720, 1440};

	public static int getStepCount() {
		return MINUTES.length;
	}

	/**
	 * index is 0 to getStepCount() - 1; 9 gives 720.
	 */
	public static int toMinutes(int index) {
		return MINUTES[index];
	}
}
