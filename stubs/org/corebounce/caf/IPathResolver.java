// Replacement for outside code (org.corebounce.caf): resolves the path text of a workspace-file property, written from the plug-in's callers.
package org.corebounce.caf;

import org.eclipse.core.resources.IFile;

public interface IPathResolver {
	IFile resolve(String path);
}
