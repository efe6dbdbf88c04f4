/*
 * Writes, appends, reads, lists and deletes files and folders in the in-memory store through the
 * standard EFS API, and checks the status message of each refused operation. The store lives for
 * the whole run, so names are made unique and the root is counted relative to what is already
 * there. The browse test answers the dialog that browseFileSystem opens, creates a file from it
 * through a nested name dialog and returns its store.
 */
package com.talmetra.cemodel.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.I18N;
import com.talmetra.cemodel.TestHost;
import com.talmetra.cemodel.example.HostExample;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The in-memory file system cememfs as plugin.xml registers it, and its browse dialog. */
class InMemoryFileSystemTest {

	private static String error(Executable call) {
		// Returns the message of the CoreException's status, so tests compare it to the exact
		// text.
		return assertThrows(CoreException.class, call).getStatus().getMessage();
	}

	@Test
	void filesAndFoldersLiveInMemory() throws Exception {
		// The host is started before the file system is looked up through EFS.
		HostExample.startHost();
		assertInstanceOf(CEFileSystem.class, EFS.getFileSystem(CEFileSystem.SCHEME));
		// where CEAttribute links the function file of a layer
		String name = UUID.randomUUID() + ".ceattr";
		IFileStore folder = EFS.getStore(URI.create("cememfs:/.attribute_layer"));
		// CEFileSystem.toURI and URI.create with the scheme reach the same store.
		IFileStore file = EFS.getStore(CEFileSystem.toURI(new Path("/.attribute_layer/" + name)));
		folder.mkdir(EFS.NONE, null);
		try (OutputStream out = file.openOutputStream(EFS.NONE, null)) {
			out.write("attr height = 10".getBytes());
		}
		try (InputStream in = file.openInputStream(EFS.NONE, null)) {
			assertEquals("attr height = 10", new String(in.readAllBytes()));
		}
		assertTrue(List.of(folder.childNames(EFS.NONE, null)).contains(name)); // beside the function files of layers
		assertTrue(folder.fetchInfo().isDirectory());
		// "attr height = 10" is 16 characters, written as 16 bytes.
		assertEquals(16, file.fetchInfo().getLength());
		// With EFS.APPEND the single byte goes after the existing 16, giving 17.
		try (OutputStream out = file.openOutputStream(EFS.APPEND, null)) {
			out.write(';');
		}
		assertEquals(17, file.fetchInfo().getLength());

		String path = "/.attribute_layer/" + name;
		assertEquals("A file exists with this name: " + path, error(() -> file.mkdir(EFS.NONE, null)));
		assertEquals("Parent is a file: " + path, error(() -> file.getChild("a").openOutputStream(EFS.NONE, null)));
		assertEquals("Cannot open a stream on a directory: /.attribute_layer",
				error(() -> folder.openInputStream(EFS.NONE, null)));
		assertEquals("Parent does not exist: /.attribute_layer/none",
				error(() -> folder.getChild("none").getChild("a").openOutputStream(EFS.NONE, null)));

		file.delete(EFS.NONE, null);
		assertFalse(file.fetchInfo().exists());
		assertFalse(List.of(folder.childNames(EFS.NONE, null)).contains(name));
		assertEquals("File not found: " + path, error(() -> file.openInputStream(EFS.NONE, null)));
		IFileStore root = EFS.getStore(URI.create("cememfs:/")), c = root.getFileStore(new Path("a/b/c"));
		// Counted first because the root may already hold entries made elsewhere.
		int atRoot = root.childNames(EFS.NONE, null).length;
		// mkdir creates the missing parents a and b along with c.
		c.mkdir(EFS.NONE, null);
		assertEquals(atRoot + 1, root.childNames(EFS.NONE, null).length); // a, not b or c
		// Deleting a removes everything below it.
		root.getChild("a").delete(EFS.NONE, null);
		assertFalse(c.fetchInfo().exists());
	}

	@Test
	void browseReturnsTheChosenStore() throws Exception {
		HostExample.startHost();
		IFileStore file = EFS.getStore(URI.create("cememfs:/browse/chosen.ceattr"));
		file.getParent().mkdir(EFS.NONE, null);
		// An empty file in the folder gives the tree an item to select before the new file is
		// made.
		file.getParent().getChild("other").openOutputStream(EFS.NONE, null).close();

		TestHost.answer(dialog -> {
			try {
				Tree tree = TestHost.find(dialog, Tree.class, null);
				TreeItem folder = Stream.of(tree.getItems()).filter(i -> i.getText().equals("browse")).findFirst().get();
				Event expand = new Event();
				expand.item = folder;
				// The expand event is sent by hand so the folder's children are filled in before
				// one is selected.
				tree.notifyListeners(SWT.Expand, expand);
				// Selects the folder's first child, the file other, so the new file is made in the
				// same folder.
				tree.setSelection(folder.getItem(0));
				// Answers the name dialog that New File opens.
				TestHost.answer(input -> {
					TestHost.find(input, Text.class, null).setText(file.getName());
					TestHost.ok(input);
				});
				TestHost.find(dialog, Button.class, I18N.NEW_FILE.value()).notifyListeners(SWT.Selection, new Event()); // beside the file
			} finally {
				// OK is pressed in finally so the dialog closes and browseFileSystem returns even
				// when a step above fails.
				TestHost.find(dialog, Button.class, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());
			}
		});
		// Blocks until the dialog closes, then returns the URI of the chosen store.
		assertEquals(file.toURI(), new CEFileSystemContributor().browseFileSystem("", null));
		file.getParent().delete(EFS.NONE, null);
	}
}
