/*
 * Manages a layer's typed list of geometries and keeps the owning model's intersectable-object set
 * and visibility data in step with it. Additions and removals update the list, each object's layer
 * back-reference and, when a model is attached, that model's sets. The layer yields either the
 * geometries themselves or their renderable derivation contexts as scene objects. When the layer
 * moves between models, its objects are removed from the old model before the switch and
 * registered with the new one afterwards.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DIntersectableObjectIteration;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.services.IDisposable;

public abstract class CEGeometryLayer<G extends CEGeometry> extends CELayer implements ICEMergeableLayer
{
	/**
	 * Held by reference. Disconnecting or reconnecting swaps in a different list, so any list
	 * obtained earlier may no longer be the live one.
	 */
	@CEMember
	protected List<G> geometries = new ArrayList<>();

	public CEGeometryLayer()
	{
		this(I18N.SHAPES.value());
	}

	public CEGeometryLayer(String name)
	{
		super(name);
	}

	public CEGeometryLayer(CEJournal journal)
	{
		super(journal);
	}

	@Override
	public void init(IProgressMonitor monitor) throws CETransactionException
	{
		// Points each stored geometry back at this layer once the base initialisation has run.
		super.init(monitor);
		for (CEGeometry go : this.geometries)
		{
			go.setLayer(this);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final List<G> getLayerObjects(boolean visibleOnly)
	{
		// Returns the live list itself, not a copy. It is empty only when visible objects are
		// requested and the layer is hidden.
		return visibleOnly && !isVisible() ? Collections.emptyList() : (List) geometries;
	}

	@Override
	public final void getScene3DObjects(IScene3DObjectFilter filter, Collection<IC3DObject> result)
	{
		// A layer that does not need to be displayed contributes nothing to visible-only queries.
		if (filter.visibleOnly() && !hasToBeDisplayed())
			return;
		if (filter.shape())
		{
			getScene3DShapes(result);
		}
		if (filter.model())
		{
			for (CEGeometry geometry : geometries)
			{
				// Only derivable geometries with a renderable derivation context add a model. A
				// geometry whose context is null adds nothing.
				if (geometry instanceof IDerivable)
				{
					DerivationContext dc = ((IDerivable) geometry).getDerivationContext();
					if ((dc != null) && (dc instanceof IRenderableDerivationContext))
					{
						result.add((IRenderableDerivationContext) dc);
					}
				}
			}
		}
	}

	protected void getScene3DShapes(Collection<IC3DObject> result)
	{
		CollectionUtilities.addAll(result, geometries);
	}

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> toAdd, Collection<? extends ICELayerObject> toRemove, boolean dispose)
	{
		// Removal runs first, so an object in both collections stays in the layer, now pointing at
		// this layer.
		if (toRemove != null)
			removeObjectsNoUpdate(toRemove, dispose);
		if (toAdd != null)
			addObjectsNoUpdate(toAdd);
	}

	@SuppressWarnings("unchecked")
	private void addObjectsNoUpdate(Collection<? extends ICELayerObject> toAdd)
	{
		Set<IC3DIntersectableObject> intersectableObjects = new IdentityHashSet<>();
		for (ICELayerObject geometry : toAdd)
		{
			// Objects rejected by the subclass are skipped without any error.
			if (isValid(geometry))
			{
				// With a model attached, the cast assumes every valid geometry is intersectable.
				if (getModel() != null)
					intersectableObjects.add((IC3DIntersectableObject) geometry);
				this.geometries.add((G) geometry);
				geometry.setLayer(this);
			}
		}
		CEModel m = getModel();
		if (m != null)
		{
			m.getC3DObjectSet().addAll(intersectableObjects);
			// Visibility data is changed only if the subclass allows it and the layer is currently
			// visible.
			if (updateVisiblity())
			{
				if (this.isVisible())
					VisibilityUtilities.add(m, intersectableObjects);
			}
		}
	}

	private void removeObjectsNoUpdate(Collection<? extends ICELayerObject> toRemove, boolean dispose)
	{
		CEModel m = getModel();
		Set<IC3DIntersectableObject> intersectableObjects = new IdentityHashSet<>();
		for (ICELayerObject object : toRemove)
		{
			if (object instanceof IC3DIntersectableObject)
				intersectableObjects.add((IC3DIntersectableObject) object);
			// Each object loses its layer reference and is disposed, if requested, before the
			// model's sets are updated.
			object.setLayer(null);
			if (dispose)
				if (object instanceof IDisposable)
				{
					((IDisposable) object).dispose();
				}
		}
		if (m != null)
		{
			m.getAttributeMap().removeAll(toRemove);
			m.getC3DObjectSet().removeAll(intersectableObjects);
			if (updateVisiblity())
			{
				if (this.isVisible())
					VisibilityUtilities.remove(m, intersectableObjects);
			}
		}
		// The objects leave the list last, after the model has dropped them.
		CollectionUtilities.removeAll(this.geometries, toRemove);
	}

	/**
	 * Subclasses can return false to leave the model's visibility data untouched on add and
	 * remove.
	 */
	protected boolean updateVisiblity()
	{
		return true;
	}

	protected abstract boolean isValid(ICELayerObject geometry);

	@Override
	public final void relocate(double deltaX, double deltaY, double deltaZ)
	{
		for (CEGeometry geometry : this.geometries)
		{
			geometry.relocate(deltaX, deltaY, deltaZ);
		}
	}

	@Override
	public List<? extends ICELayerObject> disconnectLayerObjects()
	{
		// Hands over the current list and leaves the layer empty. The objects keep their own layer
		// references.
		List<G> old = this.geometries;
		this.geometries = new ArrayList<>();
		return old;
	}

	@Override
	public void reconnectLayerObjects(List<? extends ICELayerObject> objects)
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<G> x = (List) objects;
		this.geometries = x;
	}

	@Override
	public void setModel(CEModel model)
	{
		// Detaching must clear the model's sets while getModel still returns the previous model,
		// that is, before the base class replaces it.
		if (model == null)
		{
			getModel().getC3DObjectSet().removeAll(new C3DIntersectableObjectIteration(getScene3DObjects(ALL)));
			VisibilityUtilities.remove(getModel(), getScene3DObjects(ALL_VISIBLE));
		}
		super.setModel(model);
		if (model == null)
			return;
		// Registers every object with the new model, and only the visible ones in its visibility
		// data.
		model.getC3DObjectSet().addAll(new C3DIntersectableObjectIteration(getScene3DObjects(ALL)));
		VisibilityUtilities.add(model, getScene3DObjects(ALL_VISIBLE));
	}
}
