/*
 * Provides an Eclipse file system for the "cememfs" scheme. toURI turns a path into a URI that
 * holds the path as its scheme-specific part, and getStore reverses this by building a CEFileStore
 * from that part. Two helpers turn error messages and throwables into error statuses.
 */
package com.talmetra.cemodel.fs;

import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.I18N;

import java.net.URI;
import java.net.URISyntaxException;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class CEFileSystem extends FileSystem {

	public static final String SCHEME = "cememfs";

	public static URI toURI(final IPath path) {
		try {
			// Removing the device keeps only the path segments in the URI, and a syntax failure is
			// rethrown unchecked.
			return new URI(SCHEME, null, TextUtilities.toString(path.setDevice(null)), null);
		} catch (final URISyntaxException t) {
			throw new RuntimeException(t);
		}
	}

	public IFileStore getStore(final URI uri) {
		// The scheme-specific part is read back as a portable path string, matching what toURI
		// wrote.
		return new CEFileStore(Path.fromPortableString(uri.getSchemeSpecificPart()));
	}

	public boolean isCaseSensitive() {
		return true;
	}

	public static void error(final String message) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, Activator.ID, 1, message, null));
	}

	public static IStatus createStatus(final Throwable t) {
		// A CoreException already carries a status, which is reused as it is; any other throwable
		// is wrapped with code 1.
		if (t instanceof CoreException) {
			return ((CoreException) t).getStatus();
		}
		return new Status(IStatus.ERROR, Activator.ID, 1,
				I18N.INTERNAL_ERROR_t_getMessage.value(t.getMessage()), t);
	}
}
