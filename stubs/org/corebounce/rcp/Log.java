// Replacement for outside code (org.corebounce.rcp): per-plug-in logger onto the Eclipse log (java.util.logging outside OSGi), written from the plug-in's callers.
package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class Log {
	private final String pluginId;

	private Log(String pluginId) {
		this.pluginId = pluginId;
	}

	public static Log get(Plugin plugin) {
		Bundle bundle = null;
		try {
			bundle = plugin.getBundle();
		} catch (Throwable t) {
			// not running inside OSGi
		}
		String id = bundle != null && bundle.getSymbolicName() != null ? bundle.getSymbolicName() : IDUtilities.id(plugin.getClass());
		return new Log(id);
	}

	public static void log(IStatus status) {
		ILog log = null;
		try {
			Bundle bundle = Platform.getBundle(status.getPlugin());
			if (bundle != null)
				log = Platform.getLog(bundle);
		} catch (Throwable t) {
			// not running inside OSGi
		}
		if (log != null) {
			log.log(status);
			return;
		}
		Level level;
		switch (status.getSeverity()) {
		case IStatus.ERROR:
		case IStatus.CANCEL:
			level = Level.SEVERE;
			break;
		case IStatus.WARNING:
			level = Level.WARNING;
			break;
		default:
			level = Level.INFO;
		}
		Logger.getLogger(status.getPlugin() == null ? Log.class.getName() : status.getPlugin()).log(level, status.getMessage(), status.getException());
	}

	private void log(int severity, String message, Throwable t) {
		if (message == null)
			message = t == null ? "" : String.valueOf(t.getMessage());
		log(new Status(severity, pluginId, message, t));
	}

	public void info(String message) {
		log(IStatus.INFO, message, null);
	}

	public void warning(String message) {
		log(IStatus.WARNING, message, null);
	}

	public void warning(Throwable t) {
		log(IStatus.WARNING, t.toString(), t);
	}

	public void warning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	public void severe(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}
}
