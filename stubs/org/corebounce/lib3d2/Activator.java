// Stand-in for the 3D library's plug-in activator (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
	private static Activator plugin;

	public final Log log = Log.get(this);

	public Activator() {
		plugin = this;
	}

	public static synchronized Activator getDefault() {
		if (plugin == null)
			new Activator();
		return plugin;
	}
}
