// Replacement for outside code (org.corebounce.io): mapping between Eclipse workspace resources and local files, refreshing, written from the plug-in's callers.
package org.corebounce.io;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.threads.Exec;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class WorkspaceResources {
	private WorkspaceResources() {}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/** @return the local file behind <code>resource</code>, or null if it has none. */
	public static File toFile(IResource resource) {
		if (resource == null) {
			return null;
		}
		IPath location = resource.getLocation();
		if (location != null) {
			return location.toFile();
		}
		URI uri = resource.getLocationURI();
		if (uri == null) {
			return null;
		}
		try {
			return EFS.getStore(uri).toLocalFile(EFS.NONE, null);
		} catch (CoreException e) {
			return null;
		}
	}

	/** @return the workspace files mapped to the local <code>file</code> (empty if none). */
	public static IFile[] toIFile(File file) {
		IFile[] files = getWorkspaceRoot().findFilesForLocationURI(file.getAbsoluteFile().toURI());
		List<IFile> result = new ArrayList<>();
		for (IFile f : files) {
			if (f.exists()) {
				result.add(0, f);
			} else {
				result.add(f);
			}
		}
		return result.toArray(new IFile[result.size()]);
	}

	/**
	 * Resolves <code>path</code>, given as a workspace path or as a local file-system path, to a workspace file.
	 * @return the file, or null if there is none (or, with <code>mustExist</code>, if it does not exist)
	 */
	public static IFile toIFile(String path, boolean mustExist) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		IWorkspaceRoot root = getWorkspaceRoot();
		IPath wsPath = new Path(path);
		if (wsPath.segmentCount() >= 2 && root.getProject(wsPath.segment(0)).exists()) {
			IFile file = root.getFile(wsPath);
			if (file.exists() || !mustExist) {
				return file;
			}
		}
		File local = new File(path);
		if (local.isAbsolute()) {
			for (IFile file : toIFile(local)) {
				if (file.exists() || !mustExist) {
					return file;
				}
			}
		}
		return null;
	}

	/** Refreshes the resource (an IResource, XFile or local File) from the file system, now (SYNC) or in a job. */
	public static void refresh(Object resource, Exec exec) {
		final IResource[] resources = toResources(resource);
		if (resources.length == 0) {
			return;
		}
		if (exec == Exec.SYNC) {
			refreshNow(resources, null);
		} else {
			Job job = new Job("Refresh") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					refreshNow(resources, monitor);
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		}
	}

	private static IResource[] toResources(Object resource) {
		if (resource instanceof IResource) {
			return new IResource[] {(IResource) resource};
		}
		if (resource instanceof XFile) {
			IResource r = XFile.getIResource((XFile) resource);
			return r == null ? new IResource[0] : new IResource[] {r};
		}
		if (resource instanceof File) {
			File file = (File) resource;
			return file.isDirectory() ? getWorkspaceRoot().findContainersForLocationURI(file.getAbsoluteFile().toURI()) : toIFile(file);
		}
		return new IResource[0];
	}

	private static void refreshNow(IResource[] resources, IProgressMonitor monitor) {
		for (IResource resource : resources) {
			try {
				resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			} catch (CoreException e) {
				ResourcesPlugin.getPlugin().getLog().log(e.getStatus());
			}
		}
	}
}
