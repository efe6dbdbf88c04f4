package com.talmetra.cemodel.fs;

import com.talmetra.cemodel.I18N;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Shows the tree of the in-memory file system; the result is the chosen {@link IFileStore}.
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
				return getChildren(element).length > 0;
			}
		});
		setTitle(I18N.SELECT_AN_ELEMENT_FROM_THE_IN_MEMORY_FILE_SYSTEM.value());
		setMessage(I18N.SELECT_AN_ELEMENT_FROM_THE_IN_MEMORY_FILE_SYSTEM.value());
		setInput(new CEFileStore(Path.ROOT));
	}
}
