// Replacement for outside code (org.corebounce.threads): thread checks (UI thread, modal context) and self-scheduling work, written from the plug-in's callers.
package org.corebounce.threads;

import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public final class EXE {
	private EXE() {
	}

	/** Work that runs itself synchronously in the given domain as soon as it is created. */
	public static abstract class SYNC implements Runnable {
		public SYNC(ExecDomain domain) {
			domain.schedule(this, Exec.SYNC);
		}
	}

	/** The display of the UI thread, or null when no UI is running. */
	static Display uiDisplay() {
		Display display = Display.getCurrent();
		if (display == null) {
			try {
				if (PlatformUI.isWorkbenchRunning())
					display = PlatformUI.getWorkbench().getDisplay();
			} catch (RuntimeException | LinkageError e) {
				display = null;
			}
		}
		return display == null || display.isDisposed() ? null : display;
	}

	/** True on the UI thread; without a running UI the calling thread stands in for it. */
	public static boolean isSWTThread() {
		Display display = uiDisplay();
		return display == null || display.getThread() == Thread.currentThread();
	}

	public static void checkSWTThread() {
		if (!isSWTThread())
			throw new SWTException(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	/** True on the thread of a JFace modal context (a long operation run from a progress dialog). */
	public static boolean isModalContext() {
		return ModalContext.isModalContextThread(Thread.currentThread());
	}
}
