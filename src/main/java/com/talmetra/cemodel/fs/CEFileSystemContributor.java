/*
 * Connects the cememfs file system to the IDE's file system selection UI. Browsing returns the URI
 * of the first store picked in a tree dialog, and getURI turns typed text into a URI.
 */
package com.talmetra.cemodel.fs;

import java.net.URI;
import java.net.URISyntaxException;

import org.corebounce.rcp.Log;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.fileSystem.FileSystemContributor;

public class CEFileSystemContributor extends FileSystemContributor {

	@Override
	public URI browseFileSystem(final String initialPath, final Shell shell) {
		final CETreeSelectionDialog dialog = new CETreeSelectionDialog(shell);

		// A cancelled dialog or an empty selection yields null.
		if (dialog.open() != Window.OK) {
			return null;
		}

		final Object[] result = dialog.getResult();

		if (result.length == 0) {
			return null;
		}

		return ((IFileStore) result[0]).toURI();
	}

	@Override
	public URI getURI(final String path) {
		URI result;
		try {
			// Text starting with the scheme name is parsed as a full URI; otherwise it is a path,
			// so "/a/b" becomes cememfs:/a/b.
			if (path.startsWith(CEFileSystem.SCHEME)) {
				result = new URI(path);
			} else {
				result = CEFileSystem.toURI(new Path(path));
			}
		} catch (final URISyntaxException t) {
			Log.log(CEFileSystem.createStatus(t));
			t.printStackTrace();
			// After logging a parse failure, the text is retried as a plain path.
			result = CEFileSystem.toURI(new Path(path));
		}
		return result;
	}
}
