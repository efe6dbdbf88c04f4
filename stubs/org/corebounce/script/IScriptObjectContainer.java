// Replacement for outside code (org.corebounce.script): container whose objects scripts can iterate and whose file paths it resolves, written from the plug-in's callers.
package org.corebounce.script;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public interface IScriptObjectContainer<T> {
	Iterator<T> scriptObjectIterator();

	/** @return the workspace file of a workspace-relative path, or null if the path names no file */
	default IFile resolve(String path) {
		IPath p = new Path(path);
		return p.segmentCount() >= 2 ? ResourcesPlugin.getWorkspace().getRoot().getFile(p) : null;
	}
}
