/*
 * Color accessors with a separate colored flag, a getter that ignores the flag, and an update
 * hook.
 */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.C3DColor;

/**
 * Interface for colored objects.
 */
public interface IColor {

	boolean isColored();

	void setColored(boolean colored);

	C3DColor getColor();

	void setColor(C3DColor color);

	C3DColor getColorNoFlag();

	void updateColor();
}
