// Replacement for outside code (com.talmetra.cityengine.version): the standard folders of a project and the project of the active editor, written from the plug-in's callers.
package com.talmetra.cityengine.version;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public enum CEFolder {
	RULES, MAPS, ASSETS, IMAGES;

	/** project of the resource shown in the active editor; null without a workbench or an editor on a resource */
	public static IProject getCurrentProject() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		final IProject[] result = new IProject[1];
		Runnable find = () -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IEditorPart editor = page == null ? null : page.getActiveEditor();
			IResource resource = editor == null ? null : editor.getEditorInput().getAdapter(IResource.class);
			result[0] = resource == null ? null : resource.getProject();
		};
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (Display.getCurrent() == display)
			find.run();
		else
			display.syncExec(find);
		return result[0];
	}
}
