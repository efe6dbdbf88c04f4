// Replacement for outside code (org.corebounce.util): application-wide string variables (kept as JVM system properties), written from the plug-in's callers.
package org.corebounce.util;

public final class EnvironmentVar {
	private EnvironmentVar() {
	}

	/** Sets the variable; a null value removes it. */
	public static void setString(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}
}
