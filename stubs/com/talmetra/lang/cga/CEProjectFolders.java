// Replacement for outside code (com.talmetra.lang.cga): locates the standard folders of a CityEngine project (rules, assets, maps, images...) and resolves paths in them, written from the plug-in's callers.
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;

import java.io.File;
import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;

/**
 * A CE folder is the top-level folder of a project named like the {@link CEFolder} constant in lower case ("rules", "assets"...).
 * Paths starting with '/' are workspace paths; other paths are relative to the CE folder of the project.
 */
public final class CEProjectFolders {
	private CEProjectFolders() {
	}

	private static IWorkspaceRoot root() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	private static IFolder folder(CEFolder folder, IProject project) {
		return project.getFolder(folder.name().toLowerCase(Locale.ROOT));
	}

	/** @return the project of the file the editor shows, else the current project */
	private static IProject project(IEditorPart editor) {
		IProject project = CEFolder.getProject(editor);
		return project != null ? project : CEFolder.getCurrentProject();
	}

	private static boolean create(IContainer container) {
		if (container.exists()) {
			return true;
		}
		if (!(container instanceof IFolder) || !create(container.getParent())) {
			return false;
		}
		try {
			((IFolder) container).create(true, true, null);
			return true;
		} catch (CoreException e) {
			return false;
		}
	}

	public static IContainer getContainer(CEFolder folder, IEditorPart editor, boolean create) {
		return resolveContainer(folder, project(editor), null, create);
	}

	/** @return the container at path (the CE folder itself for an empty path), created if asked; null if it cannot be had */
	public static IContainer resolveContainer(CEFolder folder, IProject project, String path, boolean create) {
		IContainer result;
		IPath p = path == null ? Path.EMPTY : new Path(path);
		if (p.isAbsolute()) {
			result = p.segmentCount() == 0 ? null : p.segmentCount() == 1 ? root().getProject(p.segment(0)) : root().getFolder(p);
		} else if (project == null) {
			result = null;
		} else {
			IFolder base = folder(folder, project);
			result = p.isEmpty() ? base : base.getFolder(p);
		}
		if (result != null && create && !create(result)) {
			return null;
		}
		return result;
	}

	/**
	 * @param mustExist if true, null is returned for a file that does not exist
	 * @return the file the name stands for: a workspace path, a file system path, or a path in the CE folder (or the project)
	 */
	public static IFile resolveFile(CEFolder folder, IProject project, String name, boolean mustExist) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		IPath p = new Path(name.trim());
		IFile file;
		if (p.getDevice() != null) {
			file = root().getFileForLocation(p);
		} else if (p.isAbsolute()) {
			file = p.segmentCount() < 2 ? null : root().getFile(p);
		} else if (project == null) {
			file = null;
		} else {
			file = folder(folder, project).getFile(p);
			if (!file.exists() && project.getFile(p).exists()) {
				file = project.getFile(p);
			}
		}
		if (file != null && mustExist && !file.exists()) {
			return null;
		}
		return file;
	}

	public static IFile resolveFile(CEFolder folder, IEditorPart editor, String name, boolean mustExist) {
		return resolveFile(folder, project(editor), name, mustExist);
	}

	/** @return the file system folder of the CE folder in the resource's project (else the current project), created if asked */
	public static File getFSFolder(CEFolder folder, IResource resource, boolean create) {
		IProject project = resource != null ? resource.getProject() : CEFolder.getCurrentProject();
		if (project == null) {
			return null;
		}
		IPath location = folder(folder, project).getLocation();
		if (location == null) {
			return null;
		}
		File result = location.toFile();
		if (create) {
			result.mkdirs();
		}
		return result;
	}

	/** @return the path of the resource relative to the CE folder of the project if it lies in it, else its workspace path */
	public static String toString(CEFolder folder, IProject project, IResource resource) {
		if (resource == null) {
			return null;
		}
		IPath full = resource.getFullPath();
		if (project != null) {
			IPath base = folder(folder, project).getFullPath();
			if (base.isPrefixOf(full) && !base.equals(full)) {
				return full.makeRelativeTo(base).toString();
			}
		}
		return full.toString();
	}

	public static String toString(CEFolder folder, IEditorPart editor, IResource resource) {
		return toString(folder, project(editor), resource);
	}
}
