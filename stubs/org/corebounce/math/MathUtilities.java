// Replacement for outside code (org.corebounce.math): scalar helpers, written from the plug-in's callers.
package org.corebounce.math;

public final class MathUtilities {
	private MathUtilities() {
	}

	/** value limited to [min, max] */
	public static int clamp(int min, int max, int value) {
		return value < min ? min : (value > max ? max : value);
	}
}
