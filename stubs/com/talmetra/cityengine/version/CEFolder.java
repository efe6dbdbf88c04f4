// Replacement for outside code (com.talmetra.cityengine.version): the standard folders of a project and the project of the active editor, written from the plug-in's callers.
package com.talmetra.cityengine.version;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public enum CEFolder {
	RULES, MAPS, ASSETS, IMAGES;

	/** project of the resource shown in the active editor (looked up on the UI thread); null without a workbench or an editor on a resource */
	public static IProject getCurrentProject() {
		IProject[] result = new IProject[1];
		ExecDomain.SWT.schedule(() -> {
			IWorkbenchPage page = WorkbenchUtilities.getActivePage();
			result[0] = getProject(page == null ? null : page.getActiveEditor());
		}, Exec.SYNC);
		return result[0];
	}

	/** project of the resource the editor shows; null if it shows none */
	public static IProject getProject(IEditorPart editor) {
		IResource resource = editor == null ? null : editor.getEditorInput().getAdapter(IResource.class);
		return resource == null ? null : resource.getProject();
	}
}
