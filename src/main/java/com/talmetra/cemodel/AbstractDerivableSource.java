/*
 * Base for layer-owned model objects that hand rule files to derivables and show up in trees,
 * scripts and picking. It holds its model and layer. Labels are read from and written to the
 * model's attribute map under "/ce/name". When a journal is replayed, any "name" member it sets is
 * buffered in a static map, and handleLegacyNames must be called afterwards to turn those names
 * into labels. Rule paths resolve against the first model editor found in the workbench, while
 * colors and variant come from the layer.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IVariantObject;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;
import com.talmetra.cejournal.ILegacyHandler;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.units.ViewshedStatsEffectUnit;
import org.corebounce.rcp.IDisposable;
import org.corebounce.script.IScriptObjectContainer;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractDerivableSource extends CEUIEditable implements ILegacyHandler, ICELayerObject, IDerivableSource, IDisposable,
		IScriptObjectContainer<Object>, IVariantObject {

	private CELayer layer;
	private CEModel model;

	protected AbstractDerivableSource(CEModel model) {
		super();
		this.model = model;
	}

	/**
	 * Used when the object is rebuilt from a journal, so the model comes from the journal's
	 * registered CEModel object rather than from the caller.
	 */
	public AbstractDerivableSource(CEJournal journal) {
		super();
		this.model = journal.getObject(CEModel.class);
	}

	@Override
	public void handle(CEOperation operation, final CEJournal journal, int index, Object value) {
		// Only SetMember and SetMembers operations are acted on, with the member name read from
		// the journal's string at index; any other operation is ignored.
		if (operation instanceof CEOperation.SetMember || operation instanceof CEOperation.SetMembers) {
			String name = journal.getString(index);
			handle(name, value);
		}
	}

	/**
	 * Static, so it is shared by all instances across one replay. It is created lazily by the
	 * first "name" member and set back to null by handleLegacyNames.
	 */
	private static IdentityHashMap<AbstractDerivableSource, String> tmpLegacyNames;

	private void handle(String name, Object value) {
		if ("name".equals(name)) {
			if (tmpLegacyNames == null) {
				tmpLegacyNames = new IdentityHashMap<AbstractDerivableSource, String>();
			}
			// The value must be a String or the cast throws; a later "name" for the same object
			// replaces the earlier one.
			tmpLegacyNames.put(this, (String) value);
		}
	}

	public static void handleLegacyNames() {
		if (tmpLegacyNames != null) {
			for (Map.Entry<AbstractDerivableSource, String> e : tmpLegacyNames.entrySet()) {
				// Entries whose source or model is already disposed are skipped, because setLabel
				// writes into the model's attribute map.
				if (!e.getKey().isDisposed() && !e.getKey().getModel().isDisposed()) {
					e.getKey().setLabel(e.getValue());
				}
			}
			// Clearing and dropping the map lets a later replay start from an empty buffer.
			tmpLegacyNames.clear();
			tmpLegacyNames = null;
		}
	}

	@Override
	@AdaptableField(name = "Name", flags = { Flags.Flag.LABEL })
	public final String getLabel() {
		// The checks run in this order because dispose nulls the model. So a disposed object gets
		// the disposed marker, a missing or disposed model gets the invalid label, and an object
		// with no stored name gets "unnamed".
		if (isDisposed()) {
			return I18N.DERIVABLESOURCE.value() + "(*Disposed*)";
		}
		CEModel m = getModel();
		if (m == null || m.isDisposed()) {
			return I18N.INVALID_LABEL.value();
		}
		String n = m.getAttributeMap().getString(this, "/ce/name");
		if (null == n) {
			return "unnamed";
		}
		return n;
	}

	@AdaptableField(name = "Name")
	public final void setLabel(String v) {
		// Needs a model; after dispose getModel returns null and this call throws.
		getModel().getAttributeMap().putNoUpdate(this, "/ce/name", v);
	}

	public final String getLabel(Object element) {
		return getLabel();
	}

	public final Object getParent(Object element) {
		return getLayer();
	}

	@Override
	public Object[] getChildren(Object element) {
		IDerivable[] derivables = getDerivables(false);
		// A null array from getDerivables becomes an empty array, so tree callers never receive
		// null.
		return derivables == null ? ClassUtilities.EMPTY_ObjectA : derivables;
	}

	public ImageDescriptor getImageDescriptor(Object element) {
		return null;
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	@Override
	public void setLayer(CELayer layer) {
		this.layer = layer;
	}

	@Override
	public final CEModel getModel() {
		return model;
	}

	@Override
	public final int getSubObjId() {
		return -1;
	}

	@Override
	public final Object getContainer() {
		return layer;
	}

	// [ rule folder resolution ] =====================================================

	@Override
	public IFile resolve(String name) {
		// Passing true restores the editor if needed; with no editor found, null is passed on to
		// CEProjectFolders.
		return CEProjectFolders.resolveFile(CEFolder.RULES, getActiveCEEditor(true), name, true);
	}

	public IContainer defaultContainer() {
		return CEProjectFolders.getContainer(CEFolder.RULES, getActiveCEEditor(true), true);
	}

	public String toString(IResource resource) {
		return CEProjectFolders.toString(CEFolder.RULES, getActiveCEEditor(true), resource);
	}

	/**
	 * The active page is searched first, then every page of every window, and the first editor
	 * with the model editor ID is returned. Null comes back when the workbench is not running or
	 * no such editor exists. A NullPointerException or IllegalStateException during the window
	 * scan also ends in null.
	 */
	public static IEditorPart getActiveCEEditor(boolean restore) {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchPage activePage = WorkbenchUtilities.getActivePage();
			if (null != activePage) {
				for (IEditorReference er : activePage.getEditorReferences()) {
					if (er.getId().equals("com.talmetra.cityengine.editors.editor.cEModel")) {
						return er.getEditor(restore);
					}
				}
			}
			// No editor found on the active page (or there is none),
			// so loop through all workbench windows to find the editor...
			try {
				for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
					for (IWorkbenchPage p : w.getPages()) {
						for (IEditorReference er : p.getEditorReferences()) {
							if (er.getId().equals("com.talmetra.cityengine.editors.editor.cEModel")) {
								return er.getEditor(restore);
							}
						}
					}
				}
			} catch (NullPointerException npe) {
				// ignore
			} catch (IllegalStateException ise) {
				// ignore
			}
		}
		return null;
	}

	// [ IDisposable ] =====================================================

	public void dispose() {
		// Afterwards getLabel reports the disposed marker, and the layer-based color and variant
		// methods use their no-layer defaults.
		this.layer = null;
		this.model = null;
	}

	public Iterator<Object> scriptObjectIterator() {
		return Collections.emptyList().iterator();
	}

	// [ Property ] =====================================================

	@AdaptableField(name = "UUID", flags = { Flags.Flag.HIDDEN, Flags.Flag.NO_SCRIPTING })
	public final String getUUIDString() {
		return getUUID().toString();
	}

	@SuppressWarnings("boxing")
	@AdaptableField(name = "SubObjectID", flags = { Flags.Flag.HIDDEN, Flags.Flag.NO_SCRIPTING })
	public final String getSubObjectIDString() {
		return Integer.toString(getSubObjId());
	}

	// hide
	@AdaptableField(name = "OID", flags = { Flags.Flag.HIDDEN, Flags.Flag.NO_SCRIPTING })
	public final String getOIDString() {
		return CEModelUtilities.toString(this);
	}

	@Override
	public boolean equals(Object other) {
		// Equality rests on the object ID alone; hashCode narrows that long to int, so equal
		// objects still share a hash.
		if ((other instanceof AbstractDerivableSource) && (((AbstractDerivableSource) other).getObjectID() == getObjectID())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (int) getObjectID();
	}

	// [ colors ] =====================================================

	public final Object getColorKey() {
		return getLayer();
	}

	public final C3DColor getUserColor() {
		CELayer l = getLayer();
		if (null == l) {
			return null;
		}
		return l.getUserColor();
	}

	public final C3DColor getPaletteColor() {
		CELayer l = getLayer();
		if (null == l) {
			// Without a layer the palette color falls back to red while getUserColor returns null.
			return C3DColor.RED;
		}
		return l.getPaletteColor();
	}

	// [ IVariantObject ] =====================================================

	@Override
	public long getVariant() {
		CELayer l = getLayer();
		// Without a layer the variant is 0.
		return (l != null) ? l.getVariant() : 0;
	}

	// [ ref picking ] =====================================================

	public float[] packLayerAndVariant() {
		// 1 ref picking id
		float[] iv = new float[] { -1, -1 };
		// 1.1 layer id
		iv[0] = ViewshedStatsEffectUnit.LayerRef.getId(getModel().getLayers(), getLayer());
		// 1.2 visibility type, offset by one
		iv[1] = 1 + CEVariants.DEFAULT_VARIANT.getVisibilityType(this).ordinal();
		// Visibility ordinal 0 is stored as 1.0, and ordinal 2 as 3.0.
		return iv;
	}

}
