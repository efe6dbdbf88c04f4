// Replacement for outside code (org.corebounce.ui): coalesces repeated requests into one pending asyncExec on the SWT thread, written from the plug-in's callers.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public abstract class SWTAsyncExecOnce {
	private boolean pending;

	public abstract void runOnSWTThread();

	/** Schedules runOnSWTThread() unless a run is already pending; runs it at once when there is no display. */
	public void asyncExec() {
		Display display = display();
		if (display == null) {
			runOnSWTThread();
			return;
		}
		synchronized (this) {
			if (pending)
				return;
			pending = true;
		}
		display.asyncExec(() -> {
			synchronized (SWTAsyncExecOnce.this) {
				pending = false;
			}
			runOnSWTThread();
		});
	}

	private static Display display() {
		Display display = Display.getCurrent();
		if (display != null)
			return display;
		try {
			if (PlatformUI.isWorkbenchRunning())
				return PlatformUI.getWorkbench().getDisplay();
		} catch (Throwable t) {
			// no workbench
		}
		return null;
	}
}
