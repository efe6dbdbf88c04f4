// Replacement for outside code (org.corebounce.ui): workbench look-ups (active page/shell, views, operation history), written from the plug-in's callers.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class WorkbenchUtilities {
	private WorkbenchUtilities() {
	}

	private static boolean isWorkbenchRunning() {
		try {
			return PlatformUI.isWorkbenchRunning();
		} catch (Throwable t) {
			return false;
		}
	}

	public static IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	/** Gives the context the same undo limit as the workbench (or the history's global context). */
	public static void setUndoHistoryLimit(IUndoContext context) {
		IOperationHistory history = getOperationHistory();
		IUndoContext reference = isWorkbenchRunning() ? PlatformUI.getWorkbench().getOperationSupport().getUndoContext()
				: IOperationHistory.GLOBAL_UNDO_CONTEXT;
		history.setLimit(context, history.getLimit(reference));
	}

	public static IWorkbenchPage getActivePage() {
		if (!isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	/**
	 * The active shell of the current (UI-thread) display, null off the UI thread. With {@code anyIfNoneActive}, falls back to
	 * the active workbench window's shell or the first shell of the display.
	 */
	public static Shell getActiveShell(boolean anyIfNoneActive) {
		Display display = Display.getCurrent();
		if (display == null)
			return null;
		Shell shell = display.getActiveShell();
		if (shell != null || !anyIfNoneActive)
			return shell;
		if (isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null)
				return window.getShell();
		}
		Shell[] shells = display.getShells();
		return shells.length > 0 ? shells[0] : null;
	}

	private static List<IViewReference> allViewReferences() {
		List<IViewReference> result = new ArrayList<>();
		if (!isWorkbenchRunning())
			return result;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			for (IWorkbenchPage page : window.getPages())
				for (IViewReference ref : page.getViewReferences())
					result.add(ref);
		return result;
	}

	public static Iterable<IViewReference> getViews(String viewId) {
		List<IViewReference> result = new ArrayList<>();
		for (IViewReference ref : allViewReferences())
			if (ref.getId().equals(viewId))
				result.add(ref);
		return result;
	}

	public static <T> Iterable<T> getViews(Class<T> type, boolean restore) {
		List<T> result = new ArrayList<>();
		for (IViewReference ref : allViewReferences()) {
			IViewPart part = ref.getView(restore);
			if (type.isInstance(part))
				result.add(type.cast(part));
		}
		return result;
	}
}
