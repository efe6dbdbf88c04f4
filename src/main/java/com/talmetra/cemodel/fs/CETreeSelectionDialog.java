/*
 * Lets the user pick an IFileStore from a tree whose root is the in-memory file system's root
 * store; the content provider asks each store for its child stores every time the tree needs them.
 * Below the tree, two push buttons each ask for a name and then make a folder or an empty file in
 * the selected folder. A file that is selected stands for its parent folder, and with nothing
 * selected the root is used. After the store is made, the tree is reread and the new store is
 * selected; a failure shows an error dialog and leaves the tree as it was.
 */
package com.talmetra.cemodel.fs;

import com.talmetra.cemodel.I18N;

import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Shows the tree of the in-memory file system, with buttons that make a new folder or file in the selected folder; the
 * result is the chosen {@link IFileStore}.
 */
public class CETreeSelectionDialog extends ElementTreeSelectionDialog {

	public CETreeSelectionDialog(final Shell parent) {
		super(parent, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IFileStore) element).getName();
			}
		}, new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(Object element) {
				try {
					// A store whose children cannot be listed shows as a leaf with no children, so
					// the tree still opens instead of failing.
					return ((IFileStore) element).childStores(EFS.NONE, null);
				} catch (CoreException e) {
					return new Object[0];
				}
			}

			@Override
			public Object getParent(Object element) {
				return ((IFileStore) element).getParent();
			}

			@Override
			public boolean hasChildren(Object element) {
				// Lists the children on each call, so an empty folder shows no expander, just like
				// a file.
				return getChildren(element).length > 0;
			}
		});
		setTitle(I18N.SELECT_AN_ELEMENT_FROM_THE_IN_MEMORY_FILE_SYSTEM.value());
		setMessage(I18N.SELECT_AN_ELEMENT_FROM_THE_IN_MEMORY_FILE_SYSTEM.value());
		// The root store is the input, and getElements returns its children, so the tree starts
		// one level below the root.
		setInput(new CEFileStore(Path.ROOT));
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// The button row goes into the same composite as the tree that super builds, so it shows
		// beneath the tree.
		final Composite result = (Composite) super.createDialogArea(parent);
		final Composite buttons = new Composite(result, SWT.NONE);
		buttons.setLayout(new RowLayout());
		addNewButton(buttons, I18N.NEW_FOLDER, true);
		addNewButton(buttons, I18N.NEW_FILE, false);
		return result;
	}

	private void addNewButton(final Composite parent, final I18N label, final boolean folder) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(label.value());
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final InputDialog nameDialog = new InputDialog(getShell(), label.value(), I18N.NAME.value(), "", null);
				// Only OK makes anything; Cancel leaves the file system and the tree unchanged.
				if (nameDialog.open() == Window.OK) {
					create(label, nameDialog.getValue(), folder);
				}
			}
		});
	}

	private void create(final I18N label, final String name, final boolean folder) {
		final Object selected = ((IStructuredSelection) getTreeViewer().getSelection()).getFirstElement();
		// With nothing selected the new store goes under the tree's input, which is the root
		// store.
		IFileStore parent = (IFileStore) (selected != null ? selected : getTreeViewer().getInput());
		// A selected file stands for its folder: with "a/b.txt" selected, "New file" named "c"
		// makes "a/c".
		if (!parent.fetchInfo().isDirectory()) {
			parent = parent.getParent();
		}
		final IFileStore store = parent.getChild(name);
		try {
			if (folder) {
				store.mkdir(EFS.SHALLOW, null);
			} else {
				// appending nothing makes the file and keeps the contents of an existing one
				store.openOutputStream(EFS.APPEND, null).close();
			}
		} catch (CoreException | IOException e) {
			// The dialog's title is the button's label, and the return skips the refresh and
			// selection below.
			ErrorDialog.openError(getShell(), label.value(), I18N.COULD_NOT_CREATE_FILE_path.value(store), CEFileSystem.createStatus(e));
			return;
		}
		// Refresh first so the new store is in the tree; then select it, with reveal true so its
		// folder is expanded.
		getTreeViewer().refresh();
		getTreeViewer().setSelection(new StructuredSelection(store), true);
	}
}
