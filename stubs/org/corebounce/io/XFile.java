// Replacement for outside code (org.corebounce.io): file handle on an Eclipse workspace resource (create, link, read state, write contents), written from the plug-in's callers.
package org.corebounce.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class XFile {
	private final IResource resource;

	protected XFile(IResource resource) {
		this.resource = resource;
	}

	/** @return the XFile for a workspace resource (e.g. a project), or null for null. */
	public static XFile get(IResource resource) {
		return resource == null ? null : new XFile(resource);
	}

	/** @return the child <code>name</code> (a relative path) of the container <code>parent</code>. */
	public static XFile get(XFile parent, String name) {
		IContainer container = (IContainer) parent.resource;
		IPath path = new Path(name);
		IResource child = container.findMember(path);
		if (child == null) {
			child = name.endsWith("/") ? container.getFolder(path) : container.getFile(path);
		}
		return new XFile(child);
	}

	public static IResource getIResource(XFile file) {
		return file == null ? null : file.resource;
	}

	private IFile file() throws IOException {
		if (resource instanceof IFile) {
			return (IFile) resource;
		}
		throw new IOException(resource.getFullPath() + " is not a file");
	}

	public boolean exists() {
		return resource.exists();
	}

	public IPath getFullPath() {
		return resource.getFullPath();
	}

	/** @return the charset of the file's contents (the container's default for folders), UTF-8 if unknown. */
	public Charset getCharset() {
		try {
			String name = resource instanceof IFile ? ((IFile) resource).getCharset()
					: resource instanceof IContainer ? ((IContainer) resource).getDefaultCharset() : null;
			if (name != null) {
				return Charset.forName(name);
			}
		} catch (Exception e) {
			// fall through
		}
		return StandardCharsets.UTF_8;
	}

	/** @return the modification time of the underlying file in ms, 0 if it does not exist. */
	public long lastModified() {
		URI uri = resource.getLocationURI();
		if (uri != null) {
			try {
				IFileInfo info = EFS.getStore(uri).fetchInfo();
				if (info.exists()) {
					return info.getLastModified();
				}
			} catch (CoreException e) {
				// fall through
			}
		}
		long stamp = resource.getLocalTimeStamp();
		return stamp == IResource.NULL_STAMP ? 0 : stamp;
	}

	/** Links this file to <code>location</code> (flags as for IFile.createLink). */
	public void createLink(URI location, int updateFlags, IProgressMonitor monitor) throws IOException {
		try {
			file().createLink(location, updateFlags, monitor);
		} catch (CoreException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Creates the file with <code>contents</code> (encoded in <code>charset</code>); an existing (e.g. linked) file gets its contents replaced. */
	public void create(InputStream contents, Charset charset, boolean force, IProgressMonitor monitor) throws IOException {
		IFile file = file();
		try {
			if (file.exists()) {
				file.setContents(contents, force, false, monitor);
			} else {
				file.create(contents, force, monitor);
			}
			updateCharset(file, charset, monitor);
		} catch (CoreException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Replaces the file's contents with <code>contents</code> (encoded in <code>charset</code>). */
	public void setContents(InputStream contents, Charset charset, boolean force, boolean keepHistory, IProgressMonitor monitor) throws IOException {
		IFile file = file();
		try {
			file.setContents(contents, force, keepHistory, monitor);
			updateCharset(file, charset, monitor);
		} catch (CoreException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private void updateCharset(IFile file, Charset charset, IProgressMonitor monitor) throws CoreException {
		if (charset != null && !charset.equals(getCharset())) {
			file.setCharset(charset.name(), monitor);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XFile && ((XFile) obj).resource.equals(resource);
	}

	@Override
	public int hashCode() {
		return resource.hashCode();
	}
}
