/*
 * Records the effects of an algorithm run on a model so they can be replayed forward or backward
 * as an undoable operation. An AlgorithmState collects per-layer added and removed objects
 * (LayerModification), a pair of attribute maps, and an optional extra DodoUndo hook. dodo applies
 * them in that order: hook, attributes, layer contents, then selection update; undo reverses the
 * attributes and layer contents. Both finish with relocate, which shifts the touched mutable
 * objects when the model origin offset has moved since the last snapshot. append merges a newer
 * state into an older one, cancelling objects that were removed and re-added or added and removed
 * again.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDisposable;
import org.corebounce.threads.Exec;
import org.corebounce.ui.LeadStructuredSelection;
import org.eclipse.core.commands.operations.IUndoableOperation;

public final class AlgorithmOperations {

	/**
	 * Returns the registered operation only for COMMIT; every other case, and a null state, yields
	 * null. For DO on an async state only the selection is updated and the recorded changes are
	 * not replayed; a sync DO falls through to REDO and runs dodo.
	 */
	public static IUndoableOperation execute(
		OperationManager.OP op,
		CEModel model,
		AlgorithmState state,
		String name)
	{
		if (state == null) {
			return null;
		}
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null, name, model, state, name);
		case DO:
			if (state.isAsync()) {
				state.select();  //select added objects
				break;
			}
			// fall-through
		case REDO:
			state.dodo();
			break;
		case UNDO:
			state.undo();
		}
		return null;
	}

	/**
	 * Holds a reference to its model and mutable collections that callers fill through
	 * getLayerModifications and setAttributeMaps before the state is executed.
	 */
	public static final class AlgorithmState {

		private final CEModel model;
		private final Exec exec;
		/**
		 * Keyed by layer identity, so two equal but distinct layers get separate entries.
		 */
		private Map<CELayer, LayerModification> mods = new IdentityHashMap<CELayer, LayerModification>();
		private CEObjectAttributeMap addedAttributes;
		private CEObjectAttributeMap removedAttributes;
		/**
		 * Chooses whether removedAttributes or addedAttributes is applied first; the map applied
		 * last decides entries that both maps touch.
		 */
		private boolean removeFirst;
		private Collection<IAttributeObject> updateObjs;
		/**
		 * Origin offset snapshot (x, y, z); taken at construction and refreshed by every relocate
		 * call.
		 */
		private double[] offset;
		private final DodoUndo additionalModification;
		private final SelectionMode selectionMode;

		public AlgorithmState(CEModel model)
		{
			this(model, Exec.SYNC);
		}

		public AlgorithmState(CEModel model, Exec exec)
		{
			this(model, exec, null);
		}
		
		/**
		 * Defaults to SelectionMode.EXTEND.
		 */
		public AlgorithmState(CEModel model, Exec exec, DodoUndo additionalModification) {
			this(model, exec, additionalModification, SelectionMode.EXTEND);
		}

		public AlgorithmState(CEModel model, Exec exec, DodoUndo additionalModification, SelectionMode selectionMode)
		{
			offset = new double[3];
			this.model = model;
			this.exec = exec;
			this.additionalModification = additionalModification;
			this.selectionMode = selectionMode;
			// The snapshot must be taken now so the first relocate can measure how far the origin
			// moved while the algorithm ran.
			model.getOrigin().getOffset(offset);
		}

		public CEModel getModel()
		{
			return model;
		}

		public boolean isAsync()
		{
			return exec == Exec.ASYNC;
		}

		/**
		 * Returns the live map, not a copy; entries put by callers are what dodo, undo and
		 * relocate iterate.
		 */
		public Map<CELayer, LayerModification> getLayerModifications()
		{
			return mods;
		}

		public void setAttributeMaps(CEObjectAttributeMap addedAttributes, CEObjectAttributeMap removedAttributes)
		{
			setAttributeMaps(addedAttributes, removedAttributes, false);
		}

		public void setAttributeMaps(
			CEObjectAttributeMap addedAttributes, CEObjectAttributeMap removedAttributes, boolean removeFirst)
		{
			setAttributeMaps(addedAttributes, removedAttributes, removeFirst, null);
		}

		public CEObjectAttributeMap getAddedAttributes()
		{
			return addedAttributes;
		}

		public CEObjectAttributeMap getRemovedAttributes()
		{
			return removedAttributes;
		}

		public Collection<IAttributeObject> getUpdatedObjects()
		{
			return updateObjs;
		}

		/**
		 * Stores the given references as is; later edits to these maps through setUserAttribute or
		 * append change what dodo and undo apply.
		 */
		public void setAttributeMaps(
			CEObjectAttributeMap addedAttributes, CEObjectAttributeMap removedAttributes,
			boolean removeFirst, Collection<IAttributeObject> updateObjs)
		{
			this.addedAttributes = addedAttributes;
			this.removedAttributes = removedAttributes;
			this.removeFirst = removeFirst;
			this.updateObjs = updateObjs;
		}

		public void dodo()
		{
			if (additionalModification != null) {
				additionalModification.dodo();
			}
			dodoAttributes();
			Set<Object> selected = new IdentityHashSet<Object>();
			// REPLACE keeps only currently selected objects that are themselves modified layers,
			// dropping other selected objects; EXTEND keeps the whole current selection.
			switch (selectionMode) {
			case REPLACE:
				CollectionUtilities.addAll(selected, model.getSelectionProvider().getSelectedObjectsSet());
				selected.retainAll(mods.keySet());
				break;
			case EXTEND:
				CollectionUtilities.addAll(selected, model.getSelectionProvider().getSelectedObjectsSet());
				break;
			default:
				assert false;
				break;
			}
			for (Entry<CELayer, LayerModification> mod : mods.entrySet()) {
				CELayer layer = mod.getKey();
				LayerModification objs = mod.getValue();
				// A created layer is added to the model before its contents are modified and
				// becomes selected.
				if (objs.layerCreated()) {
					model.addLayer(layer);
					selected.add(layer);
				}
				Set<ICELayerObject> added = objs.getAddedObjects();
				Set<ICELayerObject> removed = objs.getRemovedObjects();
				layer.modify(added, removed, false);
				if (removed != null)
					CollectionUtilities.removeAll(selected, removed);
				// Runs after each layer modification so objects that were disposed or detached
				// from their layer by it drop out of the selection.
				Iterator<Object> iter = selected.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (obj instanceof IDisposable && ((IDisposable)obj).isDisposed()
							|| obj instanceof ICELayerObject && ((ICELayerObject)obj).getLayer() == null)
						iter.remove();
				}
				// Added objects are inserted after the pruning pass so they are never removed by
				// it.
				if (added != null)
					CollectionUtilities.addAll(selected, added);
			}
			// With no layer modifications the selection is left untouched; otherwise the old lead
			// element is kept only if it is still selected.
			if (!mods.isEmpty()) {
				Object lead = model.getSelectionProvider().getSelection().getLeadElement();
				if (lead != null && !selected.contains(lead)) lead = null;
				model.getSelectionProvider().setSelection(new LeadStructuredSelection(selected, lead));
			}
			relocate(OperationManager.OP.DO);
		}

		/**
		 * Runs the hook and the attribute undo before the layer contents, the same order as dodo;
		 * removed objects are put back and added ones taken out by swapping the two sets in
		 * modify.
		 */
		public void undo()
		{
			if (additionalModification != null) {
				additionalModification.undo();
			}
			undoAttributes();
			for (Entry<CELayer, LayerModification> mod : mods.entrySet()) {
				CELayer layer = mod.getKey();
				LayerModification objs = mod.getValue();
				layer.modify(objs.getRemovedObjects(), objs.getAddedObjects(), false);
				// A created layer is removed only after its contents were reverted.
				if (objs.layerCreated()) {
					model.removeLayer(layer, false);
				}
			}
			relocate(OperationManager.OP.UNDO);
		}

		/**
		 * With removeFirst false and an entry in both maps, copying added first and then removing
		 * leaves that entry removed; with removeFirst true the added value remains.
		 */
		public void dodoAttributes()
		{
			CEObjectAttributeMap attributes = model.getAttributeMap();
			if (removeFirst) {
				removeFromIfNotNull(removedAttributes, attributes);
				copyIntoIfNotNull(addedAttributes, attributes);
			} else {
				copyIntoIfNotNull(addedAttributes, attributes);
				removeFromIfNotNull(removedAttributes, attributes);
			}
			// Fires one PROPERTY_CHANGED per object in updateObjs, with its container as source;
			// nothing fires when the list is null.
			if (updateObjs != null) {
				for (IAttributeObject obj : updateObjs)
					model.getChangeCore().change(Change.PROPERTY_CHANGED, obj.getContainer(), obj);
			}
		}

		/**
		 * Mirror of dodoAttributes: the added map is taken out and the removed map restored,
		 * keeping the same removeFirst ordering rule.
		 */
		public void undoAttributes()
		{
			CEObjectAttributeMap attributes = model.getAttributeMap();
			if (removeFirst) {
				removeFromIfNotNull(addedAttributes, attributes);
				copyIntoIfNotNull(removedAttributes, attributes);
			} else {
				copyIntoIfNotNull(removedAttributes, attributes);
				removeFromIfNotNull(addedAttributes, attributes);
			}
			if (updateObjs != null) {
				for (IAttributeObject obj : updateObjs)
					model.getChangeCore().change(Change.PROPERTY_CHANGED, obj.getContainer(), obj);
			}
		}

		private static void removeFromIfNotNull(CEObjectAttributeMap source, CEObjectAttributeMap target)
		{
			if (source != null) source.removeFrom(target);
		}

		private static void copyIntoIfNotNull(CEObjectAttributeMap source, CEObjectAttributeMap target)
		{
			if (source != null) source.copyInto(target);
		}

		/**
		 * Used for async DO: extends the current selection with created layers and added objects
		 * and drops removed ones, without a lead element and without replaying anything.
		 */
		public void select()
		{

			Set<Object> selected = new IdentityHashSet<Object>(model.getSelectionProvider().getSelectedObjectsSet());
			for (Entry<CELayer, LayerModification> mod : mods.entrySet()) {
				CELayer layer = mod.getKey();
				LayerModification objs = mod.getValue();
				if (objs.layerCreated())
					selected.add(layer);
				Set<ICELayerObject> removed = objs.getRemovedObjects();
				if (removed != null && !removed.isEmpty())
					CollectionUtilities.removeAll(selected, removed);
				Set<ICELayerObject> added = objs.getAddedObjects();
				if (added != null && !added.isEmpty())
					CollectionUtilities.addAll(selected, added);
			}
			model.getSelectionProvider().setSelection(new LeadStructuredSelection(selected));
		}

		/**
		 * Delta is old minus new offset; for example a snapshot of (10, 0, 0) and a current offset
		 * of (4, 0, 0) give dx = 6, dy = dz = 0. The snapshot is overwritten, so a second call
		 * with an unchanged origin returns early.
		 */
		private void relocate(OperationManager.OP op)
		{
			double dx = this.offset[0];
			double dy = this.offset[1];
			double dz = this.offset[2];
			model.getOrigin().getOffset(this.offset);
			dx -= this.offset[0];
			dy -= this.offset[1];
			dz -= this.offset[2];
			final boolean offsetChanged = (dx != 0 || dy != 0 || dz != 0);
			if (!offsetChanged) {
				return;
			}

			Set<IC3DMutableObject> mutables = new IdentityHashSet<IC3DMutableObject>();
			for (Entry<CELayer, LayerModification> mod : mods.entrySet()) {
				CELayer layer = mod.getKey();
				LayerModification objs = mod.getValue();
				// After DO, created layers and added objects are in the model and are moved; after
				// UNDO, the removed objects are the ones back in the model.
				if (op == OperationManager.OP.DO) {
					if (objs.layerCreated && layer instanceof IC3DMutableObject)
						mutables.add((IC3DMutableObject) layer);
					addMutables(objs.getAddedObjects(), mutables);
				} else {
					addMutables(objs.getRemovedObjects(), mutables);
				}
			}
			MutableObjectsState.relocateMutables(mutables, dx, dy, dz);
		}

		private static void addMutables(Collection<?> objects, Set<IC3DMutableObject> target)
		{
			if (objects == null) {
				return;
			}
			for (Object newObj : objects) {
				if (newObj instanceof IC3DMutableObject) {
					target.add((IC3DMutableObject) newObj);
				}
			}
		}

		/**
		 * Requires both attribute maps to be set. When the attribute's source is not USER_UUID,
		 * the old source is recorded for undo only if a string ".src" value exists, and USER_UUID
		 * is recorded as the new source. The previous float value, if any, goes into
		 * removedAttributes and the new value into addedAttributes, so the model map itself is not
		 * changed until dodo runs.
		 */
		public void setUserAttribute(IAttributeObject obj, String name, final float newValue)
		{
			UUID src = CEModelUtilities.getAttributeSource(obj, name, model.getAttributeMap());
			if (src != CEObjectAttributeMap.USER_UUID) {
				if (model.getAttributeMap().hasValue(SimpleType.STR, obj, name + ".src"))
					CEModelUtilities.setAttributeSourceNoUpdate(obj, name, src, removedAttributes);
				CEModelUtilities.setAttributeSourceNoUpdate(obj, name, CEObjectAttributeMap.USER_UUID, addedAttributes);
			}
			if (model.getAttributeMap().hasValue(SimpleType.FLOAT, obj, name)) {
				removedAttributes.put(obj, name, model.getAttributeMap().getFloatVal(obj, name));
			}
			addedAttributes.put(obj, name, newValue);
		}

		/**
		 * Merges a newer state into this one and also mutates the given state's sets and attribute
		 * maps. Example: this state removed object A and the newer one adds A; A leaves both sets
		 * and its attribute entries are dropped, so the combined state neither removes nor adds A.
		 * Layers only in the newer state are adopted by reference.
		 */
		public void append(AlgorithmState state)
		{
			for (Entry<CELayer, LayerModification> stateMod : state.mods.entrySet()) {
				LayerModification modification = this.mods.get(stateMod.getKey());
				if (modification != null) {
					LayerModification stateModModif = stateMod.getValue();
					// remove removed objects in this state's layerModification that are added in newer layerModification
					for (Iterator<ICELayerObject> it = modification.removedObjects.iterator(); it.hasNext(); ) {
						ICELayerObject obj = it.next();
						if (stateModModif.addedObjects.contains(obj)) {
							it.remove();
							stateModModif.addedObjects.remove(obj);
							// drop attribute changes of objects that are removed and added again
							state.removedAttributes.removeAll(Collections.singleton(obj));
							this.addedAttributes.removeAll(Collections.singleton(obj));
						}
					}

					// remove added objects in this state's modification that are removed in newer modification
					for (Iterator<ICELayerObject> it = modification.addedObjects.iterator(); it.hasNext(); ) {
						ICELayerObject obj = it.next();
						if (stateModModif.removedObjects.contains(obj)) {
							it.remove();
							stateModModif.removedObjects.remove(obj);
							// drop attribute changes of objects that are added and removed again
							state.addedAttributes.removeAll(Collections.singleton(obj));
							this.removedAttributes.removeAll(Collections.singleton(obj));
						}
					}
					modification.addedObjects.addAll(stateModModif.addedObjects);
					modification.removedObjects.addAll(stateModModif.removedObjects);
				} else {
					this.mods.put(stateMod.getKey(), stateMod.getValue());
				}
			}
			// remove added attributes where object was in state's removed attributes
			state.removedAttributes.removeFrom(this.addedAttributes);
			state.removedAttributes.copyInto(this.removedAttributes);

			// remove removed attributes where object was in state's added attributes
			state.addedAttributes.removeFrom(this.removedAttributes);
			state.addedAttributes.copyInto(this.addedAttributes);
		}

		/**
		 * Both sets start non-null; the add methods still recreate a set if one was nulled.
		 */
		public static class LayerModification {

			boolean layerCreated;
			Set<ICELayerObject> addedObjects = new IdentityHashSet<ICELayerObject>();
			Set<ICELayerObject> removedObjects = new IdentityHashSet<ICELayerObject>();

			public LayerModification(boolean layerCreated)
			{
				this.layerCreated = layerCreated;
			}

			public boolean layerCreated()
			{
				return layerCreated;
			}

			public Set<ICELayerObject> getAddedObjects()
			{
				return addedObjects;
			}

			public void addAddedObject(ICELayerObject added)
			{
				if (addedObjects == null)
					addedObjects = new IdentityHashSet<ICELayerObject>();
				addedObjects.add(added);
			}

			public void addAddedObjects(Collection<? extends ICELayerObject> added)
			{
				// Creates the set from the argument when missing, otherwise adds its elements.
				if (addedObjects == null)
					addedObjects = new IdentityHashSet<ICELayerObject>(added);
				else
					CollectionUtilities.addAll(addedObjects, added);
			}

			public Set<ICELayerObject> getRemovedObjects()
			{
				return removedObjects;
			}

			public void addRemovedObject(ICELayerObject removed)
			{
				if (removedObjects == null)
					removedObjects = new IdentityHashSet<ICELayerObject>();
				removedObjects.add(removed);
			}

			public void addRemovedObjects(Collection<? extends ICELayerObject> removed)
			{
				if (removedObjects == null)
					removedObjects = new IdentityHashSet<ICELayerObject>(removed);
				else
					CollectionUtilities.addAll(removedObjects, removed);
			}

		}
			
		public enum SelectionMode {
			REPLACE,
			EXTEND,
		}
		
		/**
		 * Called before attribute changes in both dodo and undo.
		 */
		public interface DodoUndo {
			void dodo();
			void undo();
		}

	}

}
