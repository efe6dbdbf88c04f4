/*
 * Plug-in activator that keeps a shared instance in a static field, which getDefault returns after
 * filling it first if still empty.
 */
package com.talmetra.cemodel;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	// The plug-in ID
	public static final String ID = IDUtilities.id(Activator.class);

	public Activator() {
		super();
		// Each new instance overwrites the shared one, so the most recently constructed activator
		// is what getDefault returns.
		setPlugin(this);
	}

	public Log log = Log.get(this);

	// The shared instance
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault() {
		// Before any construction, warn on standard error and create an instance.
		if (plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

}
