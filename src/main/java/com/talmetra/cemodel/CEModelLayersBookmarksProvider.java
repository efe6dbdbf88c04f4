/*
 * Supplies tree children for a workbench viewer: layers get none, other elements get the workbench
 * adapter's children, and a model also gets a bookmarks node when it holds any bookmarks.
 */
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.util.ClassUtilities;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * A IStructuredContentProvider that provides the layers and the bookmarks
 */
public class CEModelLayersBookmarksProvider extends WorkbenchContentProvider {
	@Override
	public Object[] getChildren(final Object parentElement) {
		// Layers are leaves, so the superclass lookup is skipped for them.
		if (parentElement instanceof CELayer) {
			return ClassUtilities.EMPTY_ObjectA;
		}

		List<Object> list = new ArrayList<Object>();

		Object[] children = super.getChildren(parentElement);
		if (children != null) {
			list.addAll(Arrays.asList(children));
		}

		if (parentElement instanceof CEModel) {
			CEModel cemodel = (CEModel) parentElement;

			C3DBookmarks bookmarks = getBookmarks(cemodel);
			// A model with no bookmarks gets no bookmarks node.
			if (bookmarks.getAll().size() > 0) {
				list.add(bookmarks);
			}
		}
		return list.toArray();
	}

	/**
	 * Builds a new anonymous provider on each call, so each call returns a fresh bookmarks object
	 * whose origin provider is the given model.
	 */
	private C3DBookmarks getBookmarks(final CEModel cemodel) {
		CEModelProvider provider = new CEModelProvider() {
			@Override
			public C3DBookmarks getBookmarks() {
				C3DBookmarks bookmarks = new C3DBookmarks(this);
				bookmarks.SetOriginProvider(cemodel);
				return bookmarks;
			}

			@Override
			public C3DCameras getCameras() {
				return new C3DCameras(this);
			}
		};
		// The model is set on the provider before its bookmarks are requested.
		provider.setCurrentModelNoUpdate(cemodel);
		return provider.getBookmarks();
	}
}
