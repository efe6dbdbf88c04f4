// Replacement for outside code (org.corebounce.util): boxing of numbers that shares common values, written from the plug-in's callers.
package org.corebounce.util;

public final class NumberUtilities {
	public static final Double D0 = Double.valueOf(0.0);

	private static final int CACHE_LOW = -128;
	private static final int CACHE_HIGH = 1024;
	private static final Double[] DOUBLES = new Double[CACHE_HIGH - CACHE_LOW + 1];
	private static final Float[] FLOATS = new Float[CACHE_HIGH - CACHE_LOW + 1];

	static {
		for (int i = CACHE_LOW; i <= CACHE_HIGH; i++) {
			DOUBLES[i - CACHE_LOW] = i == 0 ? D0 : Double.valueOf(i);
			FLOATS[i - CACHE_LOW] = Float.valueOf(i);
		}
	}

	private NumberUtilities() {
	}

	private static boolean cached(double v) {
		return v >= CACHE_LOW && v <= CACHE_HIGH && v == Math.rint(v) && !(v == 0 && 1 / v < 0);
	}

	public static Double valueOf(double v) {
		return cached(v) ? DOUBLES[(int) v - CACHE_LOW] : Double.valueOf(v);
	}

	public static Float valueOf(float v) {
		return cached(v) ? FLOATS[(int) v - CACHE_LOW] : Float.valueOf(v);
	}
}
