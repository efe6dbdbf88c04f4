// Replacement for outside code (org.corebounce.rcp): plug-in ids derived from the plug-in class's package, written from the plug-in's callers.
package org.corebounce.rcp;

import org.eclipse.core.runtime.Plugin;

public final class IDUtilities {
	private IDUtilities() {
	}

	public static String id(Class<? extends Plugin> pluginClass) {
		String name = pluginClass.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
