// Replacement for outside code (org.corebounce.threads): runs work on the SWT UI thread (plain or under a busy cursor), written from the plug-in's callers.
package org.corebounce.threads;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public enum ExecDomain {
	/** The SWT UI thread. */
	SWT,
	/** The SWT UI thread, showing the busy cursor while the work runs. */
	BUSY;

	/**
	 * Runs the work on the UI thread: SYNC waits for it (runs it at once when already on the UI thread),
	 * ASYNC queues it. Without a running UI the calling thread stands in for the UI thread.
	 */
	public void schedule(Runnable runnable, Exec exec) {
		final Runnable work = this == BUSY ? () -> BusyIndicator.showWhile(Display.getCurrent(), runnable) : runnable;
		Display display = EXE.uiDisplay();
		if (display == null)
			work.run();
		else if (exec == Exec.ASYNC)
			display.asyncExec(work);
		else if (display.getThread() == Thread.currentThread())
			work.run();
		else
			display.syncExec(work);
	}
}
