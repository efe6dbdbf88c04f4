// Stand-in for the 3D library's buffer render unit (org.corebounce.lib3d2.units): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.units;

import org.corebounce.caf.IAdaptableObject;
import org.corebounce.lib3d2.C3DColor;

/** Colours are packed as 24-bit RGB in a float. */
public class C3DBufferContentUnit {
	public enum Buffers {
		LINES, NODES, NV3D;

		private static final Buffers[] VALUES = values();

		/** values() without copying: do not modify. */
		public static Buffers[] valuesro() {
			return VALUES;
		}
	}

	public enum HighlightColor {
		/** Marker value (not a packed colour) asking for the object's own colour. */
		CUSTOM(-1f);

		private final float value;

		HighlightColor(float value) {
			this.value = value;
		}

		public float getFloat() {
			return value;
		}
	}

	public static float packRgbColor(C3DColor color, boolean custom, int alpha) {
		int r = Math.round(color.getRed() * 255);
		int g = Math.round(color.getGreen() * 255);
		int b = Math.round(color.getBlue() * 255);
		return (r << 16) | (g << 8) | b;
	}

	/** No colour cache is kept here: always null, the caller packs the colour. */
	public static Float getPackedRgbColorWithCache(IAdaptableObject key) {
		return null;
	}

	public static float packRgbColorWithCache(IAdaptableObject key, C3DColor color, boolean custom) {
		return packRgbColor(color, custom, 0);
	}
}
