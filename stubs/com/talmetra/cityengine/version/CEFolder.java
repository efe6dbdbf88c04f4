// Replacement for outside code (com.talmetra.cityengine.version): the standard folders of a project and the project of the active editor, written from the plug-in's callers.
package com.talmetra.cityengine.version;

import com.talmetra.cemodel.CEModelProvider;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public enum CEFolder {
	RULES, MAPS, ASSETS, IMAGES;

	/**
	 * project of the resource shown in the active editor (looked up on the UI thread); without a workbench, the host's editor
	 * shows the current scene: its file's project; null if there is none
	 */
	public static IProject getCurrentProject() {
		IProject[] result = new IProject[1];
		ExecDomain.SWT.schedule(() -> {
			IWorkbenchPage page = WorkbenchUtilities.getActivePage();
			if (page != null) {
				result[0] = getProject(page.getActiveEditor());
			} else {
				IFile scene = CEModelProvider.getDefault().getFile(CEModelProvider.getDefault().getCurrentModel());
				result[0] = scene == null ? null : scene.getProject();
			}
		}, Exec.SYNC);
		return result[0];
	}

	/** project of the resource the editor shows; null if it shows none */
	public static IProject getProject(IEditorPart editor) {
		IResource resource = editor == null ? null : editor.getEditorInput().getAdapter(IResource.class);
		return resource == null ? null : resource.getProject();
	}
}
