// Replacement for outside code (org.corebounce.adapters): defaults of the coordinate formatters, written from the plug-in's callers.
package org.corebounce.adapters;

public class DefaultCoordsFormatter {
	public static final String[] LABELS = { "X", "Y", "Z" };
}
