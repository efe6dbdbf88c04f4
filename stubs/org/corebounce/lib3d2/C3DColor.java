// Replacement for outside code (org.corebounce.lib3d2): RGB colour value with float components and a layer palette, written from the plug-in's callers.
package org.corebounce.lib3d2;

import org.eclipse.swt.graphics.RGB;

public class C3DColor {
	public static final C3DColor RED = new C3DColor(new RGB(255, 0, 0));

	/** Distinct colours handed out to layers that have no colour of their own. */
	public static final C3DColor[] PALETTE0 = {
			new C3DColor(new RGB(230, 159, 0)),
			new C3DColor(new RGB(86, 180, 233)),
			new C3DColor(new RGB(0, 158, 115)),
			new C3DColor(new RGB(240, 228, 66)),
			new C3DColor(new RGB(0, 114, 178)),
			new C3DColor(new RGB(213, 94, 0)),
			new C3DColor(new RGB(204, 121, 167)),
			new C3DColor(new RGB(153, 153, 153)),
	};

	private final float red;
	private final float green;
	private final float blue;

	public C3DColor(RGB rgb) {
		this.red = rgb.red / 255f;
		this.green = rgb.green / 255f;
		this.blue = rgb.blue / 255f;
	}

	/** Default background of the 3D view (no theme engine outside the workbench). */
	public static RGB get3DBackground() {
		return new RGB(64, 64, 64);
	}

	public static C3DColor getColorFromPalette(C3DColor[] palette, int index) {
		return palette[index % palette.length];
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	public RGB getRGB() {
		return new RGB(Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
	}
}
