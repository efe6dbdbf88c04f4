/*
 * Static helpers for CEModel: copying layers, objects and their attribute entries within or
 * between models, finding the layer or model that owns an object, filtering selections by class,
 * layer or visibility, ordering attribute objects by the time stored in their UUIDs, and keeping
 * the model's 3D object set and visibility data in step. Object copies are grouped by source
 * layer. Each group is copied while preventRelocate and allowRelocate bracket the source and
 * target models, into a layer that findOrCreateLayerFor finds or creates, through
 * CELayer.copyObjects. A whole layer is cloned by writing a CETransaction into a CEJournal buffer
 * and replaying it against the target model. The source of an attribute is stored under the
 * attribute key with ".src" appended, in the string form UUIDGen.asBinaryString produces.
 */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.ceexport.IExportable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransaction;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.environment.CEDebugLayer;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.rcp.Log;
import org.corebounce.script.JObjectId;
import org.corebounce.threads.EXE;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * {@link CEModel} utilities.
 */
public final class CEModelUtilities 
{
	static final private boolean DBG = false;		
	
	/**
	 * Copy methods that fail send the error here and return null instead of throwing.
	 */
	static private final Log log = Activator.getDefault().log;
	
	/**
	 * Orders by the creation time in the UUID's most significant bits, then by sub-object id, then
	 * by the UUID's least significant bits; it returns 0 only when all three are equal. sort and
	 * getSortedIterator use it.
	 */
	public static Comparator<IAttributeObject> IATTR_OBJ_CMP = new Comparator<IAttributeObject>() 
	{
		@Override
		public int compare(IAttributeObject o1, IAttributeObject o2) 
		{
			// Compares with > and < rather than subtracting, because the difference of two 60-bit
			// timestamps could overflow the int that compare returns.
			long t1 = timestamp(o1.getUUID());
			long t2 = timestamp(o2.getUUID());
			if (t1 > t2)
				return 1;
			else if (t1 < t2)
				return -1;
			
			// Sub-objects of one owner share its UUID, so the sub-object id is what orders them.
			int id1 = o1.getSubObjId();
			int id2 = o2.getSubObjId();
			if (id1 > id2)
				return 1;
			else if (id1 < id2)
				return -1;

			// These are compared as signed longs, so a value with the top bit set sorts before one
			// without it.
			long n1 = node(o1.getUUID());
			long n2 = node(o2.getUUID());
			if (n1 > n2)
				return 1;
			else if (n1 < n2)
				return -1;
	        
			return 0;
        }
	};
	
	/**
	 * Uses the same three keys as IATTR_OBJ_CMP, applied to exportables; sort(ExportSelection)
	 * relies on it.
	 */
	public static Comparator<IExportable> IEXPORTABLE_CMP = new Comparator<IExportable>() 
	{
		@Override
		public int compare(IExportable o1, IExportable o2) 
		{
			long t1 = timestamp(o1.getUUID());
			long t2 = timestamp(o2.getUUID());
			if (t1 > t2)
				return 1;
			else if (t1 < t2)
				return -1;
			
			int id1 = o1.getSubObjId();
			int id2 = o2.getSubObjId();
			if (id1 > id2)
				return 1;
			else if (id1 < id2)
				return -1;

			long n1 = node(o1.getUUID());
			long n2 = node(o2.getUUID());
			if (n1 > n2)
				return 1;
			else if (n1 < n2)
				return -1;
	        
			return 0;
        }
	};

	/**
	 * UUID.compareTo compares the most significant and then the least significant 64 bits as
	 * signed longs; the result has no link to creation time.
	 */
	public static Comparator<CELayer> CELAYER_CMP = new Comparator<CELayer>() 
	{
		@Override
		public int compare(CELayer o1, CELayer o2) 
		{			
			return o1.getUUID().compareTo(o2.getUUID());
        }
	};
	
	private static long node(UUID uuid)
	{
		// Returns all 64 low bits, so the variant and clock-sequence bits are part of the key
		// along with the node.
		return uuid.getLeastSignificantBits();
	}
	
	//
	// see rfc4122 section 4.1.2
	//
	private static long timestamp(UUID uuid)
	{
		// Layout of msb, from high to low: time_low (32 bits), time_mid (16 bits), then 4 version
		// bits and time_hi (12 bits).
		long msb = uuid.getMostSignificantBits();
		// Puts the 60-bit time back in order: time_hi to bits 48-59, time_mid to 32-47, time_low
		// to 0-31 (unsigned shift). Example: msb 0x123456789ABC1DEF gives 0x0DEF9ABC12345678, and
		// the version nibble 1 is dropped.
		return (msb & 0xfff) << 48 | ((msb >> 16) & 0xffff) << 32 | (msb >>> 32);
	}

	/**
	 * Copy listed objects and layers into the target model.
	 * 
	 * @param model		target model 
	 * @param suffix	copied layer suffix
	 * @param preserveIds copy layers and objects with the same UUIDs
	 * @param selectedObjects
	 * @return copied layers
	 */
	public static Map<CELayer, CELayer> copyObjectsAndLayers(CEModel model, String suffix, boolean preserveIds, Object[] selectedObjects)
	{
		// Selected CELayer instances are copied whole, and IAttributeObject entries are grouped by
		// owning layer; any other entry is ignored. The result is keyed by source layer identity
		// and holds the destination layer, or null where copyLayer failed.
		final Set<CELayer> copiedLayersSet = new IdentityHashSet<CELayer>();
		final Map<CELayer, Set<IAttributeObject>> objectsToCopy = new IdentityHashMap<CELayer, Set<IAttributeObject>>();
		final Map<CELayer, CELayer> copiedLayers = new IdentityHashMap<CELayer, CELayer>();
		for (Object obj : selectedObjects) 
		{
			if (obj instanceof CELayer)
				copiedLayersSet.add((CELayer)obj);
			else if (obj instanceof IAttributeObject) 
			{
				// getCELayerFor returns null for objects that are neither layer objects nor
				// derivables, so those objects land in a group under a null key.
				CELayer layer = getCELayerFor(obj);
				Set<IAttributeObject> objs = objectsToCopy.get(layer);
				if (objs == null) 
				{
					objs = new IdentityHashSet<IAttributeObject>();
					objectsToCopy.put(layer, objs);
				}
				objs.add((IAttributeObject)obj);
			}
		}
		
		for (CELayer copiedLayer : copiedLayersSet)
		{
			// Objects whose whole layer is selected are dropped here so they are not copied twice.
			objectsToCopy.remove(copiedLayer);
			CELayer dstLayer = copyLayer(model, copiedLayer, suffix, preserveIds);
			copiedLayers.put(copiedLayer, dstLayer);
		}

		for (Entry<CELayer, Set<IAttributeObject>> entry : objectsToCopy.entrySet()) 
		{
			// Both models stay locked against relocation while this group is copied; the finally
			// block releases the source with false first, then the target with true.
			model.preventRelocate();
			entry.getKey().getModel().preventRelocate();
			try 
			{
				// The group's first object picks the destination. With no layers map, the target
				// model is searched for the source layer's UUID, and that layer is reused or a new
				// one is created.
				CELayer cpyLayer = findOrCreateLayerFor(model, null, entry.getValue().iterator().next(), suffix, preserveIds);
				entry.getKey().copyObjects(entry.getValue(), cpyLayer, preserveIds);
				copiedLayers.put(entry.getKey(), cpyLayer);
			} 
			catch (Throwable e) {
				// A failing group is logged and skipped, so the result has no entry for its layer
				// and the other groups are still copied.
				log.severe("Could not copy objects from layer '" + entry.getKey().getLabel() + "'", e);
			} 
			finally 
			{
				entry.getKey().getModel().allowRelocate(false);
				model.allowRelocate(true);
			}
		}

		return copiedLayers;
	}

	/**
	 * Copy listed objects and layers into the target model, 
	 * and the corresponding hierarchy is preserved.
	 * 
	 * @param model				The target model 
	 * @param suffix			The copied layer suffix
	 * @param preserveIds 		Copy layers and objects with the same UUIDs
	 * @param selectedObjects
	 * @param originalAdapter
	 */
	public static void copyObjectsAndLayersWithHierarchy(CEModel model, String suffix, boolean preserveIds, Object[] selectedObjects, CEModelTreeAdapter originalAdapter)
	{		
		// objectsToCopyCopy is a LinkedHashMap filled in the source tree's layer order, so groups
		// are copied in tree order rather than identity-map order. copiedGroups maps each source
		// group to its copy, and childrenOfParent maps each copied group to its children in order.
		final Set<CELayer> originalCopiedLayersSet = new IdentityHashSet<CELayer>();
		final ArrayList<CELayer> topLayers = new ArrayList<CELayer>();
		final Map<CELayer, Set<IAttributeObject>> objectsToCopy = new IdentityHashMap<CELayer, Set<IAttributeObject>>();
		final Map<CELayer, Set<IAttributeObject>> objectsToCopyCopy = new LinkedHashMap<CELayer, Set<IAttributeObject>>();
		final Map<CELayerGroup, CELayerGroup> copiedGroups = new IdentityHashMap<CELayerGroup, CELayerGroup>();
		final Map<CELayerGroup, LinkedHashSet<Object>> childrenOfParent = new LinkedHashMap<CELayerGroup, LinkedHashSet<Object>>();
		
		// A target model without a tree adapter gets a new one here, and its result is written
		// back at the end.
		CEModelTreeAdapter targetAdapter = CEModel.getCEModelTreeAdapter(model);
		if (targetAdapter == null)
			targetAdapter = new CEModelTreeAdapter(model);
		
		for (Object obj : selectedObjects) 
		{
			if (obj instanceof CELayer)
				originalCopiedLayersSet.add((CELayer)obj);
			else if (obj instanceof IAttributeObject) 
			{
				CELayer layer = getCELayerFor(obj);
				Set<IAttributeObject> objs = objectsToCopy.get(layer);
				if (objs == null) 
				{
					objs = new IdentityHashSet<IAttributeObject>();
					objectsToCopy.put(layer, objs);
				}
				objs.add((IAttributeObject)obj);
			}
		}
		
		// Walking every layer of the source tree puts topLayers and the object groups in the order
		// the tree shows them.
		for (CELayer layer : originalAdapter.getAllLayers(null))
		{
			if (originalCopiedLayersSet.contains(layer))
				topLayers.add(layer);
			if (objectsToCopy.get(layer) != null)
				objectsToCopyCopy.put(layer, objectsToCopy.get(layer));
		}
		
		for (CELayer copiedLayer : topLayers)
		{
			objectsToCopyCopy.remove(copiedLayer);
			CELayer dstLayer = copyLayer(model, copiedLayer, suffix, preserveIds);
			
			// Registers the new layer as a child of copies of all its ancestor groups; copyLayer
			// returns an environment layer itself, so that instance is what gets placed.
			fillAscendingHierarchy(originalAdapter, copiedGroups, childrenOfParent, copiedLayer, dstLayer, model);
		}		
		
		for (Entry<CELayer, Set<IAttributeObject>> entry : objectsToCopyCopy.entrySet()) 
		{
			model.preventRelocate();
			entry.getKey().getModel().preventRelocate();
			try 
			{
				CELayer cpyLayer = findOrCreateLayerFor(model, null, entry.getValue().iterator().next(), suffix, preserveIds);
				entry.getKey().copyObjects(entry.getValue(), cpyLayer, preserveIds);
				// Objects copied into a found or created layer still get their layer placed under
				// copies of the source layer's ancestors.
				fillAscendingHierarchy(originalAdapter, copiedGroups, childrenOfParent, entry.getKey(), cpyLayer, model);
			} 
			catch (Throwable e) {
				log.severe("Could not copy objects from layer '" + entry.getKey().getLabel() + "'", e);
			} 
			finally 
			{
				entry.getKey().getModel().allowRelocate(false);
				model.allowRelocate(true);
			}
		}		

		// The copy of the source root heads the rebuilt hierarchy; its children are attached to
		// the target root in insertion order, and each child's subtree follows.
		CELayerGroup origParent = originalAdapter.getRoot();
		CELayerGroup parent = copiedGroups.get(origParent);
		
		for (Object child : childrenOfParent.get(parent))	// first element will be CELayerGroup or CELayer
		{
			targetAdapter.addElementAt(targetAdapter.getRoot(), child);
			addChildrenInHierarchy(targetAdapter, child, childrenOfParent);
		}
		// The tree is written back into the model once, after every element has been placed.
		targetAdapter.updateCEModelData();
	}

	/**
	 * @param originalAdapter
	 * @param copiedGroups
	 * @param childrenOfParent
	 * @param obj			either a CELayer or CELayerGroup
	 * @param dstLayer
	 * @param model
	 */
	private static void fillAscendingHierarchy(CEModelTreeAdapter originalAdapter, Map<CELayerGroup, CELayerGroup> copiedGroups, Map<CELayerGroup, LinkedHashSet<Object>> childrenOfParent, Object obj, Object dstLayer, CEModel model)
	{
		// Climbs from obj to the root. At each level the current destination is added to the copy
		// of the parent group, and a copy is created first if none exists, with the same label,
		// color, lock, visibility, model and variant. obj then moves up to its parent and dstLayer
		// becomes that parent's copy, so the copies link into a chain. The loop runs up to the
		// root even when the ancestors were already copied; LinkedHashSet ignores a repeated add
		// and keeps the child's first position.
		CELayerGroup parent = originalAdapter.findParent(obj);
		while (obj != originalAdapter.getRoot()) 
		{
			if (copiedGroups.containsKey(parent)) 
				childrenOfParent.get(copiedGroups.get(parent)).add(dstLayer);
			else 
			{
				CELayerGroup dstParent = new CELayerGroup(parent.getLabel());
				dstParent.setColor(parent.getColor());
				dstParent.setColored(parent.isColored());
				dstParent.setLocked(parent.isLocked(), null);
				dstParent.setVisible(parent.isVisible());
				dstParent.setModel(model);
				dstParent.setVariant(parent.getVariant());
				LinkedHashSet<Object> set = new LinkedHashSet<Object>();	// element order is preserved
				set.add(dstLayer);
				childrenOfParent.put(dstParent, set);
				copiedGroups.put(parent, dstParent);

				// A group copy passed in as the destination is registered with an empty child set,
				// so addChildrenInHierarchy can descend into it later.
				if (dstLayer instanceof CELayerGroup) 
				{
					if (!copiedGroups.containsKey(obj)) 
					{
						copiedGroups.put((CELayerGroup)obj, ((CELayerGroup) dstLayer));
						childrenOfParent.put(((CELayerGroup) dstLayer), new LinkedHashSet<Object>());
					}
				}
			}
			
			// The parent lookup starts at the root of the source tree.
			obj = originalAdapter.findParent(originalAdapter.getRoot(), obj);
			
			if (copiedGroups.containsKey(obj)) 
				dstLayer = copiedGroups.get(obj);
			else 
			{
				dstLayer = new CELayerGroup(parent.getLabel());
				((CELayerGroup)dstLayer).setModel(model);
			}
			
			// The parent must be recomputed after obj moves up; otherwise the next pass would
			// attach to the previous level.
			parent = originalAdapter.findParent(originalAdapter.getRoot(), obj);
		}
	}
	/**
	 * @param targetAdapter
	 * @param obj			either a CELayer or CELayerGroup
	 * @param childrenOfParent
	 */
	private static void addChildrenInHierarchy(CEModelTreeAdapter targetAdapter, Object obj, Map<CELayerGroup, LinkedHashSet<Object>> childrenOfParent)
	{
		// Depth-first: each child is added under obj before its own children, so a group is in the
		// target tree before its content. Layers have no entry in childrenOfParent, which ends the
		// recursion.
		if (childrenOfParent.get(obj) == null)	// obj: CELayer or empty group
			return;
		else 
		{
			for (Object child : childrenOfParent.get(obj)) 
			{
				targetAdapter.addElementAt((CELayerGroup)obj, child);
				addChildrenInHierarchy(targetAdapter, child, childrenOfParent);
			}
		}
	}
	
	/**
	 * @param object
	 * @param sourceMap
	 * @param targetMap
	 */
	public static void copyObjectAndSubobjectAttributesNoUpdate(
			IAttributeObject object, CEObjectAttributeMap sourceMap,
			CEObjectAttributeMap targetMap) {
				// The source and target entries use the same UUID, so only the map changes; no
				// change notification is sent, unlike copyObjectAndSubobjectAttributes.
				CEObjectAttributeMap.copy(object.getUUID(), sourceMap, object.getUUID(), targetMap);
	}
	
	/**
	 * @param objects
	 * @param sourceMap
	 * @param targetMap
	 */
	public static void copyObjectAndSubobjectAttributesNoUpdate(
			Collection<? extends ICELayerObject> objects,
			CEObjectAttributeMap sourceMap,
			CEObjectAttributeMap targetMap) {
		
		// Each object's entries are copied under its own UUID; an empty collection copies nothing.
		for (ICELayerObject objAttr : objects)
			CEObjectAttributeMap.copy(objAttr.getUUID(), sourceMap, objAttr.getUUID(), targetMap);
	}
	
	/**
	 * copy Object and subObjectAttributes
	 * @param sourceObject
	 * @param targetObject
	 */
	public static void copyObjectAndSubobjectAttributesNoUpdate(IAttributeObject sourceObject, IAttributeObject targetObject) 
	{
		// Both maps come from getCEModelFor, which checks that the caller is on the SWT thread.
		CEObjectAttributeMap.copy(sourceObject.getUUID(), getCEModelFor(sourceObject).getAttributeMap(), targetObject.getUUID(), getCEModelFor(targetObject).getAttributeMap());		
	}

	/**
	 * copy Object and subObjectAttributes
	 * @param source
	 * @param sourceMap
	 * @param target
	 * @param targetMap
	 */
	public static void copyObjectAndSubobjectAttributesNoUpdate(IAttributeObject source, CEObjectAttributeMap sourceMap, IAttributeObject target, CEObjectAttributeMap targetMap) 
	{
		// Entries are copied from the source UUID to the target UUID, so the target object may
		// differ from the source.
		CEObjectAttributeMap.copy(source.getUUID(), sourceMap, target.getUUID(), targetMap);
	}
	
	/**
	 * copy all attributes
	 * @param sourceObject
	 * @param model
	 * @param target
	 */
	public static void copyAttributesNoUpdate(ICELayerObject sourceObject, CEModel model, UUID target) 
	{
		// Reads from the source object's own model and writes under the given UUID in the given
		// model; copyLayer uses this to seed attributes before the copied layer is added.
		CEObjectAttributeMap.copy(sourceObject.getUUID(), sourceObject.getModel().getAttributeMap(), target, model.getAttributeMap());		
	}
	
	/**
	 * @param source
	 * @param target
	 */
	public static void copyObjectAndSubobjectAttributes(IAttributeObject source, IAttributeObject target) 
	{
		// After the copy, listeners of the target's model get PROPERTY_CHANGED, with the target's
		// container as the source.
		copyObjectAndSubobjectAttributesNoUpdate(source, target);
		
		((ChangeCore)getCEModelFor(target).getChangeCore()).change(Change.PROPERTY_CHANGED, target.getContainer(), target);
	}

	/**
	 * copy objects with their attributes to same layer type
	 * @param toCopy
	 * @return new objects
	 */
	public static Collection<ICELayerObject> copyObjects(Collection<ICELayerObject> toCopy, CELayer layer) 
	{
		// Every object must belong to the model of the first one, or an Error is thrown. Empty
		// input returns an immutable empty set. A failing copy is logged and the call returns null
		// instead of the partial result. Copies always get new ids.
		final IdentityHashSet<ICELayerObject> objs = new IdentityHashSet<ICELayerObject>();
		final Map<CELayer, Set<ICELayerObject>> objectsToCopy = new IdentityHashMap<CELayer, Set<ICELayerObject>>();

		if (toCopy.isEmpty())
			return Collections.emptySet();
		
		CEModel model = toCopy.iterator().next().getModel();
		
        for (ICELayerObject obj : toCopy) 
        {
        	if (obj.getModel() != model)
        		throw new Error("invalid object to copy");
        	
            CELayer src = getCELayerFor(obj);
            Set<ICELayerObject> srcObjs = objectsToCopy.get(src);
            if (srcObjs == null) 
            {
                srcObjs = new IdentityHashSet<ICELayerObject>();
                objectsToCopy.put(src, srcObjs);
            }
            srcObjs.add(obj);
        }
        
        model.preventRelocate();
        try {
            for (Entry<CELayer, Set<ICELayerObject>> entry : objectsToCopy.entrySet()) 
            {
                if (entry.getValue().isEmpty())
                	continue;
                
                // A group goes into layer only when its source layer has exactly the same class;
                // otherwise, or when layer is null, it is copied into its own source layer.
                // Example: with layer of class X, a group from an X layer goes to layer and a
                // group from a Y layer stays in that Y layer.
                CELayer destLayer = layer == null ? entry.getKey() : layer.getClass() == entry.getKey().getClass() ? layer : entry.getKey();
                try {
                    CollectionUtilities.addAll(objs, entry.getKey().copyObjects(entry.getValue(), destLayer, false));
                } catch (Throwable e) {
					log.severe("Unable to copy object " + toCopy, e);
                    return null;
                }
            }
        }
        finally
        {
        	// Runs even on the early null return, so the model's relocation lock is always
        	// released.
        	model.allowRelocate(true);
        }

        
        return objs;
	}

	/**
	 * copy objects with their attributes
	 * @param toModel
	 * @param toCopy
	 * @return new objects
	 */
	public static Collection<ICELayerObject> copyObjects(CEModel toModel, Map<Class<? extends CELayer>, CELayer> layers, Collection<? extends ICELayerObject> toCopy, String suffix, boolean preservIds) {
		// Copies into a different model. With preservIds, an object already in toModel with the
		// UUID of the group's first object makes its layer the destination; before the copy,
		// modify(null, singleton(oldObj), true) is called on that layer unless the object is a
		// CEGraphNode. Otherwise findOrCreateLayerFor picks the destination.
		final IdentityHashSet<ICELayerObject> objs = new IdentityHashSet<ICELayerObject>();
		final Map<CELayer, Set<ICELayerObject>> objectsToCopy = new IdentityHashMap<CELayer, Set<ICELayerObject>>();

		for (ICELayerObject obj : toCopy) {
            CELayer src = getCELayerFor(obj);
            Set<ICELayerObject> srcObjs = objectsToCopy.get(src);
            if (srcObjs == null) {
                srcObjs = new IdentityHashSet<ICELayerObject>();
                objectsToCopy.put(src, srcObjs);
            }
            srcObjs.add(obj);
        }
        toModel.preventRelocate();
        try {
            for (Entry<CELayer, Set<ICELayerObject>> entry : objectsToCopy.entrySet()) 
            {
                if (entry.getValue().isEmpty())
                	continue;
                // Only the first object of each group decides the destination layer for the whole
                // group.
                IAttributeObject obj = entry.getValue().iterator().next();
                CELayer layer = null;
                CEModel model = entry.getKey().getModel();
                // A source layer without a model ends the whole call with null, and groups not yet
                // processed are not copied.
                if (model ==  null)
                	return null;
                try
                {
                	model.preventRelocate();

	    			if (preservIds)
	    			{
	    				ICELayerObject oldObj = toModel.findObject(obj.getUUID());
	    				if (oldObj != null)
	    				{
	    					layer = oldObj.getLayer();
	    					if (!(oldObj instanceof CEGraphNode))
	    						layer.modify(null, Collections.singleton(oldObj), true);
	    				}
	    			}
	    			if (layer == null)
	    			{
		    			layer = findOrCreateLayerFor(toModel, layers, obj, suffix, preservIds);
		    			// With new ids, each new layer is recorded under its class, so later
		    			// groups and later calls that share the map reuse it instead of creating
		    			// another.
		    			if (!preservIds && layers != null)
		                	layers.put(layer.getClass(), layer);
	    			}
	                try {
	                    CollectionUtilities.addAll(objs, entry.getKey().copyObjects(entry.getValue(), layer, preservIds));
	                } catch (Throwable e) {
						log.severe("Unable to copy object " + toCopy, e);
	                    return null;
	                }
                }
                finally
                {
                	// Releases the source model after each group; the target lock taken before the
                	// loop is released in the outer finally.
                	model.allowRelocate(false);
                }
            }
        }
        finally
        {
        	toModel.allowRelocate(true);
        }

        
        return objs;
	}

	/**
	 * With a layers map, the candidate UUID is that of the layer recorded for the source layer's
	 * class, or null when none is recorded; without a map it is the source layer's own UUID. If
	 * the target has no layer with that UUID, a layer of the same class is created through
	 * CELayerFactory, named with setLayerName, given the source UUID only when preservIds is set
	 * (else a fresh one), given the source variant, and added. Failures are logged and null is
	 * returned.
	 */
	private static CELayer findOrCreateLayerFor(CEModel model, Map<Class<? extends CELayer>, CELayer> layers, IAttributeObject obj, String suffix, boolean preservIds) 
	{
	    try 
	    {
		    try 
		    {
		    	model.preventRelocate();

				UUID uuid = null;
				
				if (layers != null)
				{
					CELayer oldLayer = layers.get(getCELayerFor(obj).getClass());
					if (oldLayer != null)
						uuid = oldLayer.getUUID();
				}
				else
				{
					uuid = getCELayerFor(obj).getUUID();
				}
				CELayer layer = model.findLayer(uuid);
				
				if (layer == null)
				{
					CELayer genLayer = getCELayerFor(obj);
					layer = CELayerFactory.createLayer(genLayer.getClass());
					setLayerName(model, genLayer, layer, suffix);
					// With preservIds a later call finds this layer again by the source layer's
					// UUID; a fresh UUID leaves the layers map as the only way to reuse it.
					layer.setUUID(preservIds ? genLayer.getUUID() : UUIDGen.newUUID());
					layer.setVariant(genLayer.getVariant());
	
					model.addLayer(layer);
				}
				
				return layer;
			    
			} catch (Throwable e) {
				log.severe("Unable to create layer " + getCELayerFor(obj), e);
			    return null;
			}
	    }
	    finally
	    {
	    	model.allowRelocate(false);
	    }
	}

	/**
	 * Get owner layer of object
	 * @param object
	 * @return owner layer
	 */
	public static CELayer getCELayerFor(Object object) 
	{
		// A layer object returns its own layer; a derivable returns the container of its derivable
		// source, cast to CELayer. Any other value, null included, gives null.
		if (object instanceof ICELayerObject)
			return ((ICELayerObject)object).getLayer();
		else if (object instanceof IDerivable)
			return (CELayer)((IDerivable)object).getDerivableSource().getContainer();

		return null;
	}

	/**
	 * @param srcAttrName
	 * @param srcObj
	 * @param srcMap
	 * @param dstAttrName
	 * @param dstObj
	 * @param dstMap
	 */
	public static void copyFloatAttribute(String srcAttrName, IAttributeObject srcObj, 
			CEObjectAttributeMap srcMap, String dstAttrName, IAttributeObject dstObj, CEObjectAttributeMap dstMap)
	{
		// If the source value was set by the user (its source equals USER_UUID), the destination
		// is marked user-set too and the float value is copied.
		if (CEModelUtilities.getAttributeSource(srcObj, srcAttrName, srcMap) == CEObjectAttributeMap.USER_UUID) 
		{
			CEModelUtilities.setAttributeSourceNoUpdate(dstObj, dstAttrName, CEObjectAttributeMap.USER_UUID, dstMap);
			dstMap.putNoUpdate(dstObj, dstAttrName, srcMap.getFloatVal(srcObj, srcAttrName));
		}
		else if (srcMap.hasValue(SimpleType.FLOAT, srcObj, srcAttrName + ".src"))
			CEModelUtilities.setAttributeSourceNoUpdate(dstObj, dstAttrName, CEModelUtilities.getAttributeSource(srcObj, srcAttrName, srcMap), dstMap);
		else 
		{
			// In the remaining case the value and its source entry are both cleared on the
			// destination.
			dstMap.remove(dstObj, dstAttrName);
			dstMap.remove(dstObj, dstAttrName + ".src");
		}
	}

	/**
	 * @param model
	 * @param layer
	 * @param suffix
	 * @param preservIds
	 * @return new layer
	 */
	public static CELayer copyLayer(CEModel model, CELayer layer, String suffix, boolean preservIds) {
		// Copies without label matching and keeps any graph generator enabled.
		return copyLayer(model, layer, suffix, preservIds, false, true);
	}
	
	/**
	 * @param model
	 * @param layer
	 * @param suffix
	 * @param preservIds
	 * @param matchByLabel
	 * @param keepGenerator
	 * @return new layer
	 */
	public static CELayer copyLayer(CEModel model, CELayer layer, String suffix, boolean preservIds, boolean matchByLabel, boolean keepGenerator) 
	{			
	    // Environment layers are not copied; the same instance is returned.
	    if (layer instanceof CEEnvironmentLayer)
	    	return layer;

		CELayer oldLayer = null;
		// Holds UUIDs of layers whose old content this copy replaces; at the naming step, a copy
		// that keeps such a UUID keeps its replayed label instead of getting the suffix.
		Set<UUID> createdLayers = new IdentityHashSet<UUID>();
		
		if (preservIds)
		{
			if (matchByLabel)
			{
				// In label-matching mode, every target object with the same label as a source
				// object has modify(null, singleton, true) called on its layer.
				for (ICELayerObject obj : layer.getLayerObjects())
				{
					ICELayerObject oldObj = model.findObject(obj.getLabel());
					if (oldObj != null)
					{
						oldObj.getLayer().modify(null, Collections.singleton(oldObj), true);
						createdLayers.add(oldObj.getLayer().getUUID());
					}
				}
			}
			else
			{
				// In UUID mode, an existing layer with the source's UUID is removed first so the
				// copy can take that UUID.
				oldLayer = model.findLayer(layer.getUUID());
				if (oldLayer != null)
				{
					model.removeLayer(oldLayer, true);
					createdLayers.add(oldLayer.getUUID());	// layer may no longer exist after removeLayer()
				}
			}
		}
		
		try {
	        // Both models stay locked against relocation until the finally block; there the target
	        // is released with true first, then the source with false.
	        model.preventRelocate();
			
	        layer.getModel().preventRelocate();
	        CEJournal copy;

	        CEJournal journal = new CEJournal(model);
	        List<? extends ICELayerObject> clones = null;

	        // When ids are not preserved, the layer's objects are disconnected while the
	        // transaction is recorded and reconnected right after the replay. The objects are then
	        // copied with new ids by copyObjects at the end.
	        if (!preservIds)
	        	clones = layer.disconnectLayerObjects();
	        
	        // The clone is a round trip: the layer's transaction is recorded in a journal for the
	        // target model, written into a buffer sized by journal.size(), and read back into a
	        // second journal that is bound to the target model.
	        journal.add(new CETransaction(journal, layer));

	        ByteBuffer buf = ByteBuffer.allocate(journal.size());
	        journal.write(buf);
	        // write leaves the position at the end of the data, so the buffer must be rewound
	        // before the new journal can read it.
	        buf.rewind();
	        copy = new CEJournal(buf, model);
	        // Index 0 is the single transaction added above; running it creates the copied layer.
	        final CELayer cpyLayer = (CELayer)copy.currentCheckPoint().get(0).executeAndDispose(copy, new NullProgressMonitor());
	        
	        if (clones != null)
	            layer.reconnectLayerObjects(clones);
	        
			if (!preservIds)
	        	cpyLayer.setUUID(null);
	        
			// A copy with new ids is always renamed. A copy with kept ids is renamed only if no
			// layer in the model has its UUID and it replaced no earlier layer.
			if (!preservIds || (model.findLayer(cpyLayer.getUUID()) == null && !createdLayers.contains(cpyLayer.getUUID())))
		        setLayerName(model, layer, cpyLayer, suffix);
	        
	        if (cpyLayer.getFunctionAttribute() != null)
	        	cpyLayer.getFunctionAttribute().copyReferences();
	        	
	        // Sync data is cleared, so the copy carries none of the source layer's.
	        cpyLayer.setSyncData(null);
	        
	        if (!keepGenerator && cpyLayer instanceof CEGraphLayer)
	        	((CEGraphLayer)cpyLayer).enableGenerator(false);
			
	        // pairs of (source object, copied object)
	        ICELayerObject[] src2Dst = new ICELayerObject[cpyLayer.getLayerObjectCount() * 2];
	        // src2Dst has two slots per copied object, but is filled only for copies that have a
	        // match in the source model; index ends at twice the match count. Example: 3 copies
	        // with 2 matches give an array of 6 and index 4.
	        int index = 0;
	        
	        if (matchByLabel)
	        {
	        	for (ICELayerObject obj : cpyLayer.getLayerObjects())
	        	{
		    		// Matching looks in the source layer's model, not in the target.
		    		ICELayerObject oldObj = layer.getModel().findObject(obj.getLabel());
		    		if (oldObj == null)
		    			continue;
	        		src2Dst[index++] = oldObj;
	        		src2Dst[index++] = obj;
	        	}
	        }
	        else
	        {
	        	for (ICELayerObject obj : cpyLayer.getLayerObjects())
	        	{
		    		ICELayerObject oldObj = layer.getModel().findObject(obj.getUUID());
		    		if (oldObj == null)
		    			continue;
	        		src2Dst[index++] = oldObj;
	        		src2Dst[index++] = obj;
	        	}
	        }
	        
	        // With kept ids, the attributes of each non-container source object are copied in
	        // under the same UUID, the matched pairs are then copied with change notification, and
	        // only then is the layer added. Without kept ids, the layer is added first and the
	        // objects are then copied into it with new ids.
	        if (preservIds)
	        {
	        	// Types annotated with CEContainer are skipped in this attribute pre-copy.
	        	for (ICELayerObject obj : layer.getLayerObjects())
					if (!obj.getClass().isAnnotationPresent(CEContainer.CLS_CEContainer))
					copyAttributesNoUpdate(obj, model, obj.getUUID());

	        	for (int i = 0; i < index; i += 2)
	        		copyObjectAndSubobjectAttributes(src2Dst[i], src2Dst[i + 1]);
	        	
	        	model.addLayer(cpyLayer);
	        }
	        else
	        {
	        	model.addLayer(cpyLayer);
	        	layer.copyObjects(layer.getLayerObjects(), cpyLayer, false);
	        }
	     
		    return cpyLayer;
	        
		} catch (Throwable e) {
			// Any failure in the copy sequence is logged and gives null; callers must allow for a
			// null layer.
			log.severe("Unable to copy layer " + layer, e);
		    return null;
		} finally {
			model.allowRelocate(true);
			layer.getModel().allowRelocate(false);
		}
	}

	public static void setLayerName(CEModel model, CELayer layer, CELayer cpyLayer, String suffix)
	{
        // The suffix is appended after a space unless the label already contains it anywhere, so
        // repeated copies do not stack it. Example: "Streets" with "copy" gives "Streets copy",
        // and "Streets copy" stays unchanged.
        if (suffix != null)
        {
        	String label = layer.getLabel();
        	if (!label.contains(suffix))
        		label = label + " " + suffix;
        	cpyLayer.getLabelAdapter().set(label);
        }
        else
        	cpyLayer.getLabelAdapter().set(layer.getLabel());
	}

	public static CEModel getCEModelFor(Object object)
	{
		// Throws unless called on the SWT thread. The model is resolved in order: the object
		// itself, a model provider, then the owning layer's model; null if none applies.
		EXE.checkSWTThread();
		
		if (object instanceof CEModel)
			return (CEModel)object;
		if (object instanceof ICEModelProvider)
			return ((ICEModelProvider)object).getModel();
		
		CELayer layer = getCELayerFor(object);
		
		return layer == null ? null : layer.getModel();
	}
	
	public static <F, E extends F> Collection<F> filterObjects(Collection<?> objs, Class<E> cls, Collection<F> filteredObjs)
	{
        // Adds the instances of cls from objs to the caller's collection and returns it.
        for (Object obj : objs)
        	if (cls.isInstance(obj))
        		filteredObjs.add(cls.cast(obj));
        
        // Only when nothing matched, selected layers are searched for matching layer objects; a
        // caller passing a non-empty collection never gets this fallback.
        if (filteredObjs.isEmpty())
        	for (Object obj : objs)
        		if (obj instanceof CELayer)
        			for (ICELayerObject lobj : ((CELayer)obj).getLayerObjects())
        	        	if (cls.isInstance(lobj))
        	        		filteredObjs.add(cls.cast(lobj));
        	
        return filteredObjs;
	}
	
	public static <F, E extends F> Collection<F> filterObjectsVisible(Collection<?> objs, Class<E> cls, Collection<F> filteredObjs, CEModel model)
	{
        for (Object obj : objs)
        	if (cls.isInstance(obj))
        		filteredObjs.add(cls.cast(obj));
        
        // If no direct match was found, every layer of the model is scanned with
        // getLayerObjects(true).
        if (filteredObjs.isEmpty())
	        	for (CELayer layer : model.getLayers())
						for (Object o : layer.getLayerObjects(true))
	        	        	if (cls.isInstance(o))
	        	        		filteredObjs.add(cls.cast(o));
        return filteredObjs;
	}
	
	public static <F, E extends F> Collection<F> filterObjectsVisibleInSceneEditor(Collection<?> objs, Class<E> cls, Collection<F> filteredObjs, CEModel model)
	{
        CEVariants var = model.getVariants();

        // Keeps only instances that the model's variants report as visible; there is no fallback.
        for (Object obj : objs)
        	if (cls.isInstance(obj) && var.isVisible(obj))
        		filteredObjs.add(cls.cast(obj));
        
        return filteredObjs;	
	}	
	
	public static <F, E extends F> Collection<F> getObjectsVisibleInSceneEditor(Class<E> cls, Collection<F> filteredObjs, CEModel model)
	{
		// Applies the variant visibility filter to every layer of the model; matches gather in
		// filteredObjs.
		for (CELayer layer : model.getLayers())
			filterObjectsVisibleInSceneEditor(layer.getLayerObjects(true), cls, filteredObjs, model);
        
        return filteredObjs;
	}

	/**
	 * 
	 * @param objs
	 * @param cls
	 * @param filteredObjs
	 * @return Layer of objects if there is any or most probably selected layer
	 */
	public static <F extends ICELayerObject, E extends F> CELayer filterObjectsOneLayer(Collection<?> objs, Class<E> cls, Collection<F> filteredObjs)
	{
		// The first matching object's layer becomes the result, and only matches on that layer are
		// added. Example: a on L1, b on L2, c on L1 gives a and c, and L1 is returned.
		CELayer layer = null;
        for (Object obj : objs)
        	if (cls.isInstance(obj))
        	{
        		E lobj = cls.cast(obj);
        		CELayer l = lobj.getLayer();
        		if (layer == null)
        			layer = l;
        		
        		if(l == layer)
        			filteredObjs.add(lobj);
        	}
        
        // Without direct matches, the first selected layer that has a matching object is returned
        // with its matches; if none has one, null is returned.
        if (filteredObjs.isEmpty())
        	for (Object obj : objs)
        		if (obj instanceof CELayer)
        	{
        		CELayer l = (CELayer)obj;
        		int count = filteredObjs.size();
    			for (ICELayerObject lobj : l.getLayerObjects())
    	        	if (cls.isInstance(lobj))
    	        	filteredObjs.add(cls.cast(lobj));
        		
        		// Comparing sizes shows whether this layer added anything; a layer with no match
        		// does not end the search.
        		if (filteredObjs.size() != count)
        			return l;
        	}
        	
        return layer;
	}
	
	/**
	 * It RESPECTS specified class {@code cls}
	 * 
	 * @param objs
	 * @param cls
	 * @return map by layers that contain {@code cls} specific objects
	 */
	public static <F extends ICELayerObject, E extends F> Map<CELayer, Collection<F>> filterObjectsAllLayers(Collection<?> objs, Class<F> cls)
	{
		// Layers are gathered from every layer object in objs, and each gets the objects of class
		// cls that sit on it; layers with no match get no entry.
		Map<CELayer, Collection<F>> layersMap = new IdentityHashMap<CELayer, Collection<F>>();		// key: CELayer, value: objects
		Set<CELayer> layers = new IdentityHashSet<CELayer>();
		
		for (Object obj : objs)
			if (obj instanceof ICELayerObject)
				if (!layers.contains(((ICELayerObject)obj).getLayer()))
					layers.add(((ICELayerObject)obj).getLayer());
		
		for (CELayer lay : layers)
		{
			Collection<F> filterObjs = new IdentityHashSet<F>();
			for (Object obj : objs)
				if (cls.isInstance(obj))
				{
					F lobj = cls.cast(obj);
					if (obj instanceof ICELayerObject && ((ICELayerObject)lobj).getLayer() == lay)
						filterObjs.add(lobj);
				}
			if (!filterObjs.isEmpty())
				layersMap.put(lay, filterObjs);
		}
		
		if (!layersMap.isEmpty())
			return layersMap;
		
		// If nothing matched, the whole current model is searched with getLayerObjects(true),
		// grouped by layer.
		for (CELayer lay : CEModelProvider.getDefault().getCurrentModel().getLayers())
		{
			Collection<F> filterObjs = new IdentityHashSet<F>();
			for (ICELayerObject lobj : lay.getLayerObjects(true))
	        	if (cls.isInstance(lobj))
	        		filterObjs.add(cls.cast(lobj));
			if (!filterObjs.isEmpty())
				layersMap.put(lay, filterObjs);
		}
		return layersMap;
	}
	
	/**
	 * @param messageId
	 * @return seed computed from elements [0] and [2] of the message id
	 */
	public static int computeSeed(float[] messageId)
	{
		// Needs at least three elements. Java's % keeps the sign of the dividend, so a negative
		// XOR gives a negative seed, in the range -714024 to 714024.
		return (Float.floatToIntBits(messageId[0])
				^ Float.floatToIntBits(messageId[2])) % 714025;
	}

	/**
	 * Sets the attribute source in the model's attribute map and notifies a property change.
	 * @param obj
	 * @param attribKey
	 * @param value
	 */
	public static void setAttributeSource(IAttributeObject obj, String attribKey, UUID value, CEModel model) 
	{
		// Writes without notification, then notifies once, with the object's container as the
		// change source.
		setAttributeSourceNoUpdate(obj, attribKey, value, model.getAttributeMap());
		((ChangeCore)model.getChangeCore()).change(Change.PROPERTY_CHANGED, obj.getContainer(), obj);
	}
	
	public static void setAttributeSourceNoUpdate(IAttributeObject obj, String attribKey, UUID value, CEObjectAttributeMap attributeMap)
	{
		// A null value removes the source entry; for key "height" the entry is "height.src".
		if(value==null)
			attributeMap.removeNoUpdate(obj, attribKey + ".src");			
		else
			attributeMap.putNoUpdate(obj, attribKey + ".src", UUIDGen.asBinaryString(value));		
	}

	public static UUID getAttributeSource(IAttributeObject obj, String attribKey, CEObjectAttributeMap attributeMap)
	{
		// Adds the ".src" suffix; getAttributeSourceWithSourcePrefix expects a key that already
		// has it.
		return getAttributeSourceWithSourcePrefix(obj, attribKey + ".src", attributeMap);
	}

	public static UUID getAttributeSourceWithSourcePrefix(IAttributeObject obj, String attribKey, CEObjectAttributeMap attributeMap)
	{
		// A missing entry gives null rather than an exception.
		String val = attributeMap.getString(obj, attribKey);
		return val == null ? null : UUIDGen.createUUIDfromChars(val);
	}

    public static <T extends IAttributeObject> void sort(T[] objects) 
    {
    	// Sorts in place by creation time, sub-object id, then low UUID bits.
    	Arrays.sort(objects, IATTR_OBJ_CMP);
    }

    public static <T extends IAttributeObject> void sort(List<T> objects) 
    {
    	Collections.sort(objects, IATTR_OBJ_CMP);
    }
    
    public static void sort(ExportSelection exportSelection) 
    {
    	Collections.sort(exportSelection, IEXPORTABLE_CMP);
    }

    public static <T extends IAttributeObject> Iterator<T> getSortedIterator(Collection<T> set) 
    {
    	// Sorts a copy, so the collection is not reordered; the returned iterator works over a
    	// fixed-size list and does not support remove.
    	IAttributeObject[] sorted = set.toArray(new IAttributeObject[set.size()]);
    	
    	sort(sorted);
    	
    	@SuppressWarnings("unchecked")
		Iterator<T> i = (Iterator<T>)Arrays.asList(sorted).iterator();
    	
    	return i;
    }
    
    public static <T extends IAttributeObject> Iterator<T> getSortedIterator(T[] set) 
    {
    	// Copies into a new array, so the caller's array keeps its order.
    	IAttributeObject[] sorted = new IAttributeObject[set.length];
    	System.arraycopy(set, 0, sorted, 0, sorted.length);
    	
    	sort(sorted);
    	
    	@SuppressWarnings("unchecked")
		Iterator<T> i = (Iterator<T>)Arrays.asList(sorted).iterator();
    	
    	return i;
    }

	public static String toString(IAttributeObject obj) 
	{
		// Includes the sub-object id, so sub-objects sharing a UUID get distinct strings.
		return JObjectId.toString(obj.getUUID(), obj.getSubObjId());
	}

	/**
	 * Returns all layers but environment layers.
	 * 
	 * @param model
	 * @return layers of the model that are not environment layers
	 */
	public static List<CELayer> getAllButEnvironmentLayers(CEModel model) 
	{
		// Returns a new list on every call; changing it does not change the model.
		final List<CELayer> layers = new ArrayList<CELayer>();
		for (CELayer layer : model.getLayers())
			if (!(layer instanceof CEEnvironmentLayer))
				layers.add(layer);
		return layers;
	}
	
	public static CEDebugLayer getDebugLayer()
	{
		// Looks only in the current model and returns its first debug layer, or null when there is
		// no model or no such layer.
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null)
			return null;
		
		for (CELayer layer : model.getLayers())
			if (layer instanceof CEDebugLayer)
				return (CEDebugLayer)layer;
		return null;
	}

	public static C3DBoundingBox compModelBoundingBox(CEModel model)
	{
		// Begins with the 3D object set's box and widens it with each attribute layer that is an
		// IC3DObject with a valid box.
		C3DBoundingBox ret = new C3DBoundingBox(model.getC3DObjectSet().getBoundingBox());
		
    	Collection<CEAttributeLayer> attrLayers = model.findLayers(CEAttributeLayer.class);
    	for (CEAttributeLayer layer : attrLayers)
    		if (layer instanceof IC3DObject)
    		{
	    		C3DBoundingBox b = ((IC3DObject)layer).getBoundingBox();
	    		if (b != null && b.isValid())
	    			ret.add(b);
    		}

		return ret;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addToOctreeAndVisibility(CEModel model, Iterable<? extends IC3DIntersectableObject> objects, boolean addToVisibility)
	{
		// The same objects go into the 3D object set and, if asked, into the visibility data; the
		// raw casts let the wildcard type pass to VisibilityUtilities.
		model.getC3DObjectSet().addAll(objects);
		
		if (addToVisibility)
			VisibilityUtilities.add(model, (Iterable)objects);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void removeFromOctreeAndVisibility(CEModel model, Iterable<? extends IC3DIntersectableObject> objects, boolean removeFromVisibility)
	{
		// Takes objects out of the 3D object set and, if asked, out of the visibility data too.
		model.getC3DObjectSet().removeAll(objects);
		
		if (removeFromVisibility)
			VisibilityUtilities.remove(model, (Iterable)objects);
	}

	public static void removeFromOctreeAndVisibility(CEModel model)
	{
		// Clears both stores for the model; unlike the overload, visibility is always cleared.
		model.getC3DObjectSet().removeAll();
		VisibilityUtilities.removeAll(model);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void updateOctreeAndVisibility(CEModel model, Collection<? extends IC3DIntersectableObject> objects, boolean addToVisibility)
	{
		// Updates the given objects in the 3D object set, and in the visibility data only when
		// addToVisibility is set.
		model.getC3DObjectSet().updateAll(objects);
		
		if (addToVisibility)
			VisibilityUtilities.update(model, (Collection)objects);
	}

	public static void updateOctreeAndVisibility(CEModel model)
	{
		// Updates every object in the 3D object set and then all visibility data for the model.
		model.getC3DObjectSet().updateAll();
		
		VisibilityUtilities.updateAll(model);
	}
}
