// Replacement for outside code (org.corebounce.ui): Runnable that runs runGuarded() and logs whatever it throws, written from the plug-in's callers.
package org.corebounce.ui;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class GuardedRunnable implements Runnable {

	protected abstract void runGuarded() throws Throwable;

	@Override
	public final void run() {
		try {
			runGuarded();
		} catch (Throwable t) {
			Log.log(new Status(IStatus.ERROR, GuardedRunnable.class.getPackage().getName(), "Error in " + getClass().getName(), t));
		}
	}
}
