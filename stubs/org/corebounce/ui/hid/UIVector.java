// Replacement for outside code (org.corebounce.ui.hid): pointer position in a view, written from the plug-in's callers.
package org.corebounce.ui.hid;

public class UIVector {
	/** In pixels of the view, y downwards. */
	public final float x, y;

	public UIVector(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
