/*
 * Abstract base for a model layer that owns layer objects and tracks visibility, lock, color,
 * variant, sync and sort settings, along with their 3D scene objects and change notifications.
 * Subclasses supply object storage through getLayerObjects and modifyNoUpdate, and modify wraps
 * that storage change with PRE_DELETE and ADDED ChangeCore events and cache clearing. Public
 * visibility and lock setters go through field adapters by name, while the NoUpdate setters change
 * state directly, and init reapplies the stored flags after deserialization. Layer identity is a
 * lazily generated UUID that equals and hashCode both use. Copying writes objects to an in-memory
 * journal, reads them back into the target model, then copies attributes, relocates geometry and
 * merges by UUID.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransaction;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.ICEContainer;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.attributes.AttributeStore2;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IObjectID;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.script.IScriptObjectContainer;
import org.corebounce.script.ScriptMethod;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class CELayer extends CEUIEditable implements ICEContainer, ITypeLabelProvider, IC3DRelocatable,
    IScriptObjectContainer<IAttributeObject>, IVisibilityToggleable, IColor, ILockable, IStatisticsProvider, ICEVariantObject {

	/**
	 * Names the same five categories that IScene3DObjectFilter exposes as separate boolean flags.
	 */
	public enum ViewFlagType {
		ATTRIBUTE, GRAPH, SHAPE, MODEL, ANALYSIS
	}

	public final static Class<CELayer> TYPE = CELayer.class;

	public final static String FB_VISIBLE = "Visibility"; //$NON-NLS-1$

	public final static String FB_LOCKED = "Locked"; //$NON-NLS-1$

	public final static String FB_COLORED = "Colored"; //$NON-NLS-1$

	public final static String F_COLOR = "LayerColor"; //$NON-NLS-1$

	@CEMember
	protected boolean visible = true;

	/**
	 * Stays null until getUUID is first called; replacing it through setUUID changes hashCode, so
	 * do not do that while the layer sits in a hash-based collection.
	 */
	@CEMember
	private UUID uuid;

	@CEMember
	private CEAttribute functionAttribute;

	@CEMember
	@AdaptableField(name = "Name", flags = Flags.Flag.LABEL, prefix = "0")
	protected String name = "unnamed"; //$NON-NLS-1$

	/**
	 * Set by dispose and cleared by setModel when a model is attached to a layer that had none;
	 * while set, getModel returns null even if the model field is not null.
	 */
	private boolean disposed;

	/**
	 * Raw reference; some methods such as setVisibleNoUpdate, getUserColor and hasToBeDisplayed
	 * read this field directly instead of going through getModel.
	 */
	private CEModel model;

	/**
	 * Built once per instance and handed out by toSingletonCollection; Collections.singleton
	 * cannot be modified.
	 */
	private final Collection<CELayer> asSingleton = Collections.singleton(this);

	// locked
	@CEMember
	protected boolean locked = false;

	@CEMember
	protected boolean colored = false;

	/**
	 * Appended to the labels of attribute and environment layers in place of the statistics suffix
	 * that other layers get.
	 */
	private final static String WHITE_SPACE_INDENT = "            ";

	protected C3DColor color;

	@CEMember
	protected RGB RGBColor;

	@CEMember
	private LayerSyncData syncData;

	@CEMember
	private long variant;

	/**
	 * Computed on first getStatistics call and kept until resetStatistics clears it.
	 */
	private CEStatistics<CELayer> stats;

	/**
	 * When set, takes precedence over the object id field of syncData in getSortAttribute.
	 */
	private String sortAttribute;

	public CELayer(String name) {
		this(null, name);
	}

	public CELayer() {
		this(null, I18N.LAYER.value());
	}

	public CELayer(CEModel model, String name) {
		this.model = model;
		this.name = name;
	}

	/**
	 * Takes the owning model from the journal by class; the layer name is the fixed string given
	 * here.
	 */
	public CELayer(CEJournal journal) {
		this(journal.getObject(CEModel.class), "CELayer");
	}

	/**
	 * Because the stored values are passed back in, setVisibleNoUpdate sees no change and only
	 * runs the setVisibleInternal hook, so the scene is not touched; setLockedNoUpdate likewise
	 * runs setLockedInternal.
	 */
	public void init(IProgressMonitor monitor) throws CETransactionException {
		setVisibleNoUpdate(visible);

		setLockedNoUpdate(locked); // use no update since change will be done
									// with change provider
	}

	public void postDeserialized(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		init(monitor);
	}

	public void preSerialize(CEJournal journal) {
	}

	/**
	 * Attaches the model first because dispose reads the model field to remove the objects from
	 * its attribute map.
	 */
	public void dispose(CEModel model) {
		this.model = model;
		dispose();
	}

	/**
	 * Runs only once; later calls return at once until setModel attaches a model again and clears
	 * the disposed flag.
	 */
	public void dispose() {
		if (disposed == false) {
			if (getFunctionAttribute() != null) {
				getFunctionAttribute().dispose();
			}
			// Takes a snapshot because modifyNoUpdate removes these objects from the layer's own
			// storage, which getLayerObjects may expose directly.
			Collection<? extends ICELayerObject> objects = new ArrayList<ICELayerObject>(getLayerObjects());
			if (!objects.isEmpty()) {
				// Removes without ChangeCore events; listeners get no PRE_DELETE for a disposed
				// layer.
				modifyNoUpdate(null, objects, true);
				model.getAttributeMap().removeAll(objects);
			}
			setModel(null);
			disposed = true;
		}
	}

	public final void setLabel(String label) {
		this.name = label;
	}

	@Override
	public final String getLabel() {
		return name;
	}

	@Override
	@ScriptMethod(name = "getVisible")
	@AdaptableField(name = CELayer.FB_VISIBLE, flags = { Flags.Flag.VISIBLE_OPTION }, prefix = "1")
	public final boolean isVisible() {
		return visible;
	}

	@AdaptableField(name = CELayer.FB_VISIBLE)
	/**
	 * Sets the visible flag to the given value. ATTENTION! Does not fire a model update through the {@link ChangeCore} mechanisms!
	 * 
	 * @param visible
	 */
	public final void setVisibleNoUpdate(boolean visible) {
		// The subclass hook runs before the equality check, so it is called even when the value is
		// unchanged, as happens from init.
		setVisibleInternal(visible);
		if (visible != this.visible) {
			boolean oldVisible = this.visible;
			// remove objects first in old state
			if (oldVisible) {
				if (model != null) {
					VisibilityUtilities.remove(model, getScene3DObjects(ALL_VISIBLE));
				}
			}
			// set new state
			this.visible = visible;
			if (model != null) {
				// add objects again into new state
				if (!oldVisible && CEModel.getCEModelTreeAdapter(model).hasToBeDisplayed(this)) {
					VisibilityUtilities.add(model, getScene3DObjects(ALL_VISIBLE));
				}
				model.fireVisibilityListener(this);
			}
		}
	}

	/**
	 * Subclass hook, a no-op by default; called with the new value before the visible field
	 * changes.
	 */
	protected void setVisibleInternal(boolean visible) {
	}

	@ScriptMethod(name = "setVisible")
	public final void setVisible(boolean visible) {
		setVisible(visible, null);
	}

	/**
	 * Goes through the FB_VISIBLE field adapter with the caller's origin, unlike
	 * setVisibleNoUpdate, which changes state directly.
	 */
	public final void setVisible(boolean visible, Object origin) {
		getFieldInfo(CELayer.FB_VISIBLE).getAdapter().trySet(Boolean.valueOf(visible), origin);
	}

	public final String getUUIDString() {
		return getUUID().toString();
	}

	public final UUID getUUID() {
		if (uuid == null) {
			uuid = UUIDGen.newUUID();
		}
		return uuid;
	}

	public final void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * Attaching a model to a layer that had none clears the disposed flag; every current object
	 * gets this layer set again as its owner.
	 */
	public void setModel(CEModel model) {
		if (this.model == null && model != null) {
			disposed = false;
		}
		this.model = model;
		for (ICELayerObject l : getLayerObjects()) {
			l.setLayer(this);
		}
	}

	@Override
	public final CEModel getModel() {
		if (disposed) {
			return null;
		}
		return model;
	}

	/**
	 * Null and empty collections count alike; when both are empty nothing happens. PRE_DELETE
	 * fires before removal so listeners still see the objects in the layer, ADDED fires after
	 * insertion, and object caches are cleared only when something was removed. Without a model
	 * the storage still changes, but no events fire.
	 */
	public final void modify(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove, boolean setParameters) {
		assert (isDisjoint(add, remove));
		if ((remove == null || remove.isEmpty()) && (add == null || add.isEmpty())) {
			return;
		}
		CEModel m = getModel();
		ChangeCore cc = (m != null) ? m.getChangeCore() : null;
		if (remove != null && !remove.isEmpty() && cc != null) {
			cc.change(ChangeCore.Change.PRE_DELETE, this, remove);
		}
		modifyNoUpdate(add, remove, setParameters);
		if (add != null && !add.isEmpty() && cc != null) {
			cc.change(ChangeCore.Change.ADDED, this, add);
		}
		if (remove != null && !remove.isEmpty() && m != null) {
			m.clearObjectCaches();
		}
	}

	/**
	 * Compares by identity: add {a, b} and remove {b} give a set of size 2 against a sum of 3, so
	 * it returns false; a duplicate inside one collection also yields false.
	 */
	private static boolean isDisjoint(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove) {
		IdentityHashSet<ICELayerObject> set = new IdentityHashSet<ICELayerObject>();
		if (add != null) {
			CollectionUtilities.addAll(set, add);
		}
		if (remove != null) {
			CollectionUtilities.addAll(set, remove);
		}
		int sum = (add != null ? add.size() : 0) + (remove != null ? remove.size() : 0);
		if (set.size() == sum) {
			return true;
		}
		return false;
	}

	/**
	 * Subclasses change their storage here without firing ChangeCore events; modify and dispose
	 * rely on this.
	 */
	protected abstract void modifyNoUpdate(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove,
	        boolean setParameters);

	public final Collection<? extends ICELayerObject> getLayerObjects() {
		return getLayerObjects(false);
	}

	public abstract Collection<? extends ICELayerObject> getLayerObjects(boolean visibleOnly);

	public int getLayerObjectCount() {
		return getLayerObjects().size();
	}

	/**
	 * Default marks only the object itself; subclasses can add dependent objects that must be
	 * deleted with it.
	 */
	public void expandForDelete(ICELayerObject object, Set<ICELayerObject> affected) {
		affected.add(object);
	}

	/**
	 * Gathers each layer object plus its derivables, skips a derivable that is the object itself,
	 * and sorts the whole list before iterating.
	 */
	public final Iterator<IAttributeObject> scriptObjectIterator() {
		ArrayList<IAttributeObject> all = new ArrayList<IAttributeObject>();
		for (ICELayerObject obj : getLayerObjects()) {
			all.add(obj);
			if (obj instanceof IDerivableSource) {
				IDerivableSource ds = (IDerivableSource) obj;
				if (ds.getDerivables(false) != null) {
					for (IDerivable c : ds.getDerivables(false)) {
						if (c != obj) { // might contain self-reference (for dynamic derivable)
							all.add(c); // add children
						}
					}
				}
			}
		}
		CEModelUtilities.sort(all);
		return all.iterator();
	}

	/*
	 * ITypeLabelProvider interface implementation
	 */

	public String getTypeLabel() {
		return I18N.LAYER.value();
	}

	public final float getTypeSortKey() {
		return 10000;
	}

	/**
	 * Ignores the element and always answers this layer's model, which is null after dispose.
	 */
	public final Object getParent(Object element) {
		return getModel();
	}

	/**
	 * Expects the element to be a CELayer and returns that layer's objects, not this layer's.
	 */
	@Override
	public Object[] getChildren(Object element) {
		CELayer l = (CELayer) element;
		return l.getLayerObjects().toArray();
	}

	/**
	 * The statistics suffix comes from this layer's getStatistics, which computes statistics on
	 * first use.
	 */
	public final String getLabel(Object element) {
		if ((element instanceof CEAttributeLayer) ||  (element instanceof CEEnvironmentLayer)) {
			return element.toString() + WHITE_SPACE_INDENT;
		} else {
			return element.toString() + getStatistics().getLabel();
		}
	}

	@Override
	public final String toString() {
		return getLabel();
	}

	/**
	 * The argument's UUID is generated if absent, while this layer's own uuid field is compared as
	 * it stands.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof CELayer) {
			if (((CELayer) obj).getUUID().equals(uuid)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return getUUID().hashCode();
	}

	public CEAttribute getFunctionAttribute() {
		return functionAttribute;
	}

	public CEAttribute setFunctionAttribute(CEAttribute functionAttribute) {
		this.functionAttribute = functionAttribute;
		return functionAttribute;
	}

	/**
	 * Creates a {@link IScene3DLayerManager} instance responsible for coordinating the lifecycle of this {@link CELayer} and its objects in the 3D view port. The default implementation returns
	 * <code>null</code> since the manager instance depends on the actual layer geometry.
	 * 
	 * @return the {@link IScene3DLayerManager} instance, or <code>null</code> by default.
	 */
	public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene) {
		return null;
	}

	/**
	 * Each category method says whether 3D objects of that kind are collected; visibleOnly limits
	 * collection to visible objects.
	 */
	public interface IScene3DObjectFilter {
		boolean attribute();

		boolean graph();

		boolean model();

		boolean shape();

		boolean analysis();

		boolean visibleOnly();
	}

	/**
	 * Answers one shared value for all five categories.
	 */
	public static class DefaultScene3DObjectFilter implements IScene3DObjectFilter {

		private boolean defaultValue;

		private boolean visibleOnly;

		public DefaultScene3DObjectFilter(boolean defaultValue, boolean visibleOnly) {
			this.defaultValue = defaultValue;
			this.visibleOnly = visibleOnly;
		}

		@Override
		public boolean attribute() {
			return defaultValue;
		}

		@Override
		public boolean graph() {
			return defaultValue;
		}

		@Override
		public boolean model() {
			return defaultValue;
		}

		@Override
		public boolean shape() {
			return defaultValue;
		}

		@Override
		public boolean analysis() {
			return defaultValue;
		}

		@Override
		public boolean visibleOnly() {
			return visibleOnly;
		}

	}

	public static final IScene3DObjectFilter ALL = new DefaultScene3DObjectFilter(true, false);

	/**
	 * Used by setVisibleNoUpdate to take a layer's objects out of the scene and put them back.
	 */
	public static final IScene3DObjectFilter ALL_VISIBLE = new DefaultScene3DObjectFilter(true, true);

	public Collection<IC3DObject> getScene3DObjects(IScene3DObjectFilter filter) {
		ArrayList<IC3DObject> result = new ArrayList<IC3DObject>();
		getScene3DObjects(filter, result);
		return result;
	}

	/**
	 * Adds nothing by default; layers that have 3D geometry override this to fill the results.
	 */
	public void getScene3DObjects(IScene3DObjectFilter filter, Collection<IC3DObject> results) {
		// layers without 3D objects by default
	}

	/**
	 * Copies into the given target layer and its model, not into this layer. Only layer objects
	 * whose class carries the CEContainer annotation are copied; others are dropped. The copies
	 * keep the sorted order of the originals, so the two lists line up by index.
	 */
	public Collection<? extends ICELayerObject> copyObjects(Collection<? extends IAttributeObject> objects, CELayer layer, boolean useUUID) throws CETransactionException {
		Iterator<? extends IAttributeObject> it = CEModelUtilities.getSortedIterator(objects);
		CEModel m = layer.getModel();
		List<ICELayerObject> originals = new ArrayList<ICELayerObject>();
		while (it.hasNext()) {
			IAttributeObject obj = it.next();
			if (obj instanceof IDerivable) {
				((IDerivable) obj).getSeed();
			}
			if (obj instanceof ICELayerObject && obj.getClass().isAnnotationPresent(CEContainer.CLS_CEContainer)) {
				originals.add((ICELayerObject) obj);
			}
		}
		// implements deep copy by serialization
		List<ICELayerObject> copy = copyObjects(m, originals);
		// Each copy's UUID is reset and read again at once, so all copies hold fresh ids before
		// any of them enters the layer.
		if (!useUUID) {

			// reset UUID!
			for (ICELayerObject co : copy) {
				co.resetUUID();
				co.getUUID();
			}
		}
		// Pairs each original with its copy by index; the relocation moves geometry from the
		// source model's origin to the target model's origin, and graph edges are left out.
		for (int i = originals.size(); --i >= 0;) {
			// copy attributes
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(originals.get(i), copy.get(i));
			IAttributeObject target = copy.get(i);
			if (target instanceof IC3DMutableObject && !(target instanceof CEGraphEdge)) {
				C3DOrigin o = m.getOrigin();
				o.relocateRelative((IC3DMutableObject) copy.get(i), originals.get(i).getModel().getOrigin());
			}
		}
		// Merges by UUID. An existing node with the same id only gets the copy's position. A new
		// edge is added, and any edge is rewired to the nodes with matching ids in the target
		// model. Other objects are always added, and an existing object with the same id is
		// removed in the same modify call, so a copy replaces its twin.
		if (useUUID) {
			// copy object if not existing; replace existing
			List<ICELayerObject> add = new ArrayList<ICELayerObject>();
			List<ICELayerObject> remove = new ArrayList<ICELayerObject>();
			for (ICELayerObject obj : copy) {
				if (obj instanceof CEGraphNode) {
					CEGraphNode co = (CEGraphNode) m.findObject(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT);
					if (co == null) {
						add.add(obj);
					} else {
						co.updateVertices(((CEGraphNode) obj).getPosition(), 0);
					}
				} else if (obj instanceof CEGraphEdge) {
					// edge, need to restore node
					CEGraphEdge ce = (CEGraphEdge) m.findObject(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT);
					if (ce == null) {
						add.add(obj);
						ce = (CEGraphEdge) obj;
					}
					// restore node -> edge dependencies
					ce.setNodesIfNotNull((CEGraphNode) m.findObject(ce.getNode0().getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT), (CEGraphNode) m.findObject(ce.getNode1().getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT));

				} else {
					ICELayerObject co = m.findObject(obj.getUUID());
					add.add(obj);
					if (co != null) {
						remove.add(co);
					}
				}
			}
			layer.modify(add, remove, false);
		} else {
			layer.modify(copy, null, false);
		}
		return copy;
	}

	/**
	 * Copies objects of arbitrary type (but {@link ICELayerObject}) by writing them to a journal and reading them back within the given model.
	 * 
	 * @param m
	 * @param data
	 * @return the copied objects
	 * @throws CETransactionException
	 */

	private static List<ICELayerObject> copyObjects(CEModel m, List<ICELayerObject> data) throws CETransactionException {
		CEJournal journal = new CEJournal(new Object[] { m });
		CETransaction t = new CETransaction(journal, data);
		journal.add(t);
		ByteBuffer byteBuffer = ByteBuffer.allocate(journal.size());
		journal.write(byteBuffer);
		// Rewinds because write leaves the buffer position at the end, and reading must start at
		// zero.
		byteBuffer.rewind();
		journal = new CEJournal(byteBuffer, new Object[] { m });
		// Runs the first transaction of the rebuilt journal's current checkpoint to create the
		// copies.
		CETransaction tSer = journal.currentCheckPoint().get(0); // get copy!!!!
		@SuppressWarnings("unchecked")
		List<ICELayerObject> copiedObjects = (List<ICELayerObject>) tSer.execute(journal);
		return copiedObjects;
	}

	/**
	 * Disconnects the layer objects from this layer. The default implementation returns <code>null</code>.
	 * 
	 * @return List of objects that were disconnected.
	 */
	public List<? extends ICELayerObject> disconnectLayerObjects() {
		return null;
	}

	/**
	 * Reconnect layer objects to the provided list.
	 * 
	 * @param layerObjects
	 *            List of objects to replace current objects
	 */
	public void reconnectLayerObjects(List<? extends ICELayerObject> layerObjects) {
	}

	/**
	 * Routes through setVisible, so the toggle uses the same field-adapter path and carries the
	 * origin.
	 */
	@Override
	public void toggleVisibility(Object origin) {
		setVisible(!isVisible(), origin);
	}

	public Collection<? extends CELayer> toSingletonCollection() {
		return asSingleton;
	}

	@Override
	@AdaptableField(name = FB_LOCKED, flags = { Flags.Flag.VISIBLE_OPTION }, prefix = "2")
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Unlike setVisibleNoUpdate, there is no change check, no scene work and no listener.
	 */
	@AdaptableField(name = FB_LOCKED)
	public void setLockedNoUpdate(boolean locked) {
		setLockedInternal(locked);
		this.locked = locked;
	}

	protected void setLockedInternal(boolean locked) {
	}

	@Override
	public void setLocked(boolean locked, Object origin) {
		getFieldInfo(FB_LOCKED).getAdapter().trySet(locked, origin);
	}

	@Override
	@AdaptableField(name = FB_COLORED, prefix = "5")
	public boolean isColored() {
		return colored;
	}

	/**
	 * Refreshes the field info, then updateColor fires a property change on the model.
	 */
	@Override
	@AdaptableField(name = FB_COLORED)
	public void setColored(boolean colored) {
		this.colored = colored;
		getFieldInfo(FB_COLORED).update();
		updateColor();
	}

	/**
	 * Returns null whenever the colored flag is off, even when a color is stored; getColorNoFlag
	 * returns the stored color regardless.
	 */
	@Override
	public C3DColor getColor() {
		if (color == null && RGBColor != null) {
			color = new C3DColor(RGBColor);
		}
		if (colored) {
			return color;
		}

		return null;
	}

	/**
	 * Without a model it answers red; otherwise it answers the color that the tree adapter
	 * resolves for this layer.
	 */
	public final C3DColor getUserColor() {
		if (model == null) {
			return C3DColor.RED;
		}
		return CEModel.getCEModelTreeAdapter(model).getInheritedColor(this);
	}

	private C3DColor colorFromPalette = null;

	private void resetColorFromPalette() {
		colorFromPalette = null;
	}

	private void assignColorFromPalette(int i, boolean override) {
		if (override || this.colorFromPalette == null) {
			this.colorFromPalette = C3DColor.getColorFromPalette(C3DColor.PALETTE0, i);
		}
	}

	/**
	 * Walks all model layers in order. A layer with a user color loses its palette color and takes
	 * no index; each other layer keeps any color it already has, or else takes the next index.
	 * With layers A (user color), B and C (none), B gets palette entry 0 and C gets entry 1.
	 */
	private void updateColorsFromPalette() {
		int i = 0;
		for (CELayer layer : getModel().getLayers()) {
			if (layer.getUserColor() != null) {
				layer.resetColorFromPalette();
			} else {
				layer.assignColorFromPalette(i, false);
				i++;
			}
		}
	}

	/**
	 * Recomputes palette colors across every layer of the model on each call, so a model must be
	 * attached.
	 */
	public C3DColor getPaletteColor() {
		updateColorsFromPalette();
		return colorFromPalette;

	}

	@ScriptMethod(name = "getColor")
	@AdaptableField(name = F_COLOR, flags = { Flags.Flag.VISIBLE_OPTION }, prefix = "4")
	public RGB getRGBColor() {
		if (RGBColor == null) {
			return new RGB(255, 255, 255);
		}
		return RGBColor;
	}

	@ScriptMethod(name = "setColor")
	@AdaptableField(name = F_COLOR)
	public void setRGBColor(RGB c) {
		this.RGBColor = c;
		getFieldInfo(F_COLOR).update();
		color = new C3DColor(c);
		setColored(true);
	}

	/**
	 * Don't use! By default, {@link #setRGBColor(RGB)} should be used to change the layer color. For custom colors use {@link #setColor(C3DColor)} which will allow for custom colors defined by the
	 * end-user.
	 * 
	 * @param color
	 */
	@Override
	public void setColor(C3DColor color) {
		this.color = color;
		if (color != null) {
			this.RGBColor = color.getRGB();
		} else {
			this.RGBColor = null;
		}
		getFieldInfo(F_COLOR).update();
		updateColor();
	}

	@Override
	public void updateColor() {
		if (this.getModel() != null) {
			getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, getModel(), this);
			if (getModel().getUI() == null)
				return;
			for (IC3DRenderHost h : getModel().getUI().getScene().getAttachedRenderHosts()) {
				h.getC3DContext().selectionChanged = true;
			}
		}
	}

	/**
	 * Treats a layer as displayed when no tree adapter is available.
	 */
	public boolean hasToBeDisplayed() {
		CEModelTreeAdapter adapter = CEModel.getCEModelTreeAdapter(model);
		if (adapter == null) {
			return true;
		}
		return adapter.hasToBeDisplayed(this);
	}

	@Override
	public CEStatistics<?> getStatistics() {
		if (stats == null) {
			stats = new CEStatistics.CELayerStatistics(this);
			stats.compute();
		}
		return stats;
	}

	@Override
	public void resetStatistics() {
		this.stats = null;
	}

	@Override
	public C3DColor getColorNoFlag() {
		return this.color;
	}

	public List<Object> getSnapGeometries(boolean useSelectionContext) {
		return new ArrayList<Object>(); // default: don't use this layer for snapping!
	}
	
	public LayerSyncData getSyncData() {
		return syncData;
	}

	public void setSyncData(LayerSyncData syncData) {
		this.syncData = syncData;
	}

	/**
	 * Reports unlocked when no tree adapter is available.
	 */
	public boolean getGroupHierarchyLockState() {
		CEModelTreeAdapter adapter = CEModel.getCEModelTreeAdapter(model);
		if (adapter == null) {
			return false;
		}
		return adapter.isLockedObject(this);
	}

	@Override
	public long getVariant() {
		return variant;
	}

	/**
	 * Refreshes the variants' DEFAULT_OBJECTS_VISIBLE field info so that views depending on it
	 * pick up the change.
	 */
	@Override
	public void setVariant(long variant) {
		this.variant = variant;
		CEModel model = getModel();
		if (model != null) {
			model.getVariants().getFieldInfo("DEFAULT_OBJECTS_VISIBLE").update();
		}
	}

	/**
	 * Requires an attached model; getModel returns null after dispose.
	 */
	@Override
	public CEVariants getVariants() {
		return getModel().getVariants();
	}

	/**
	 * Returns an attribute field to be used for sorting.
	 * 
	 * @return String The name of an attribute field
	 */
	public String getSortAttribute() {
		if (sortAttribute != null) {
			return sortAttribute;
		} else if (syncData != null) {
			return syncData.getObjectIdField();
		} else {
			return null;
		}
	}

	public void setSortAttribute(String sortAttribute) {
		this.sortAttribute = sortAttribute;
	}
	
	public interface ISublayerWorkbenchAdapter extends IWorkbenchAdapter, IVisibilityToggleable, IObjectID {
		public CELayer getLayer();

		public int getSortCategory();

		@Override
		public boolean isVisible();
	}
}
