// Replacement for outside code (org.corebounce.adapters): a display unit/coordinate system for formatting coordinates, written from the plug-in's callers.
package org.corebounce.adapters;

public interface ICoordsFormatter extends Comparable<ICoordsFormatter> {
	enum Orientation {
		RIGHT_HAND_YUP, RIGHT_HAND_ZUP
	}

	enum Type {
		COORD, ANGLE_DEG
	}

	String getId();
}
