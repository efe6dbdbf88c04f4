// Replacement for outside code (org.corebounce.ui): remembered directories of file dialogs, kept in the Eclipse instance preferences (in memory outside OSGi), written from the plug-in's callers.
package org.corebounce.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public final class FileSaveDialogs {
	private static final String NODE = FileSaveDialogs.class.getPackage().getName();
	private static final String PREFIX = "path.";
	private static final Map<String, String> FALLBACK = new HashMap<>();

	private FileSaveDialogs() {
	}

	private static IEclipsePreferences node() {
		try {
			return InstanceScope.INSTANCE.getNode(NODE);
		} catch (Throwable t) {
			return null; // not running inside OSGi
		}
	}

	/** The remembered path for the key, "" if none. */
	public static synchronized String getPathPreference(String key) {
		IEclipsePreferences node = node();
		if (node != null) {
			try {
				return node.get(PREFIX + key, "");
			} catch (Throwable t) {
				// fall through to the in-memory store
			}
		}
		return FALLBACK.getOrDefault(key, "");
	}

	public static synchronized void setPathPreference(String key, String path) {
		IEclipsePreferences node = node();
		if (node != null) {
			try {
				node.put(PREFIX + key, path);
				return;
			} catch (Throwable t) {
				// fall through to the in-memory store
			}
		}
		FALLBACK.put(key, path);
	}
}
