/*
 * Keeps a named selection in the model data and turns the stored UUIDs back into live objects on
 * request. Layer objects and derivation contexts are stored as UUID arrays, and derivable
 * sub-objects as a map from UUID to sub-object ids. Each of the three is filed under its own key
 * as a map from set name to that value. The constructor either reads these entries or sorts the
 * given objects into them and writes them with store(). getObjects, getLayerObjects and
 * getAllObjects look the UUIDs up in the model each time they are called.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IUIDerivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.corebounce.collections.IntList;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;

/**
 * A named set of objects whose UUIDs are stored in the model data.
 * 
 * @see CEObjectSet
 */
public class CESelectionSet extends CEObjectSet {
	/**
	 * Each key is stored under the CEObjectSet.class namespace, and its value maps each set name
	 * to that set's array or map.
	 */
	public final static String KEY_UUIDS = "CEObjectSet.uuids";
	public final static String KEY_MODEL_UUIDS = "CEObjectSet.modelUUIDs";
	public final static String KEY_DERIV_UUIDS = "CEObjectSet.derivUUIDs";

	private UUID[] uuids;
	private UUID[] modelUUIDs;
	/**
	 * One derivable UUID can carry several sub-object ids, and a repeated id is kept as a second
	 * list entry.
	 */
	private Map<UUID, List<Integer>> derivables = new HashMap<UUID, List<Integer>>();

	/**
	 * Restores objects set with given alias name and given model.
	 * Objects are not explicitly loaded, just their UUIDs are read.
	 * 
	 * @param model Model to get objects from.
	 * @param alias Alias of this objects set.
	 */
	@SuppressWarnings("unchecked")
	public CESelectionSet(CEModel model, String alias) {
		super(model, alias);
		// Only the UUIDs are read here; a set name with no stored entry gets empty arrays and an
		// empty map, so later loops need no null checks.
		uuids = (UUID[]) getKeyUUIDS().get(alias);
		if (uuids == null) {
			uuids = ClassUtilities.EMPTY_UUIDA;
		}
		modelUUIDs = (UUID[]) getModelUUIDS().get(alias);
		if (modelUUIDs == null) {
			modelUUIDs = ClassUtilities.EMPTY_UUIDA;
		}
		derivables = (Map<UUID, List<Integer>>) getDerivablesUUIDS().get(alias);
		if (derivables == null) {
			derivables = new HashMap<UUID, List<Integer>>();
		}
	}

	/**
	 * Creates new objects set with given name. If already exists, set is replaced.
	 * 
	 * @param model Model to get objects from.
	 * @param alias Alias of objects set.
	 * @param objects Initial array of elements in objects set.
	 */
	public CESelectionSet(CEModel model, String alias, Object[] objects) {
		super(model, alias);
		List<ICELayerObject> layerObjects = new ArrayList<ICELayerObject>();
		List<DerivationContext> contexts = new ArrayList<DerivationContext>();
		// The first matching branch wins, and objects matching none of these types are dropped
		// without error.
		for (Object object : objects) {
			if (object instanceof CEGeometry) {
				layerObjects.add((CEGeometry) object);
			} else if (object instanceof DerivationContext) {
				contexts.add((DerivationContext) object);
			} else if (object instanceof IUIDerivable) {
				IUIDerivable derivable = (IUIDerivable) object;
				// Sub-object ids are grouped by UUID, so sub-objects 3 and 5 of one derivable
				// become a single entry with the list [3, 5].
				if (derivables.get(derivable.getUUID()) == null) {
					derivables.put(derivable.getUUID(), new ArrayList<Integer>());
				}
				derivables.get(derivable.getUUID()).add(derivable.getSubObjId());
			} else if (object instanceof AbstractDerivableSource) {
				layerObjects.add((AbstractDerivableSource) object);
			}
		}

		uuids = new UUID[layerObjects.size()];
		for (int i = 0; i < layerObjects.size(); i++) {
			uuids[i] = layerObjects.get(i).getUUID();
		}

		modelUUIDs = new UUID[contexts.size()];
		for (int i = 0; i < contexts.size(); i++) {
			// A context is stored through its derivable's UUID, not as the context itself.
			modelUUIDs[i] = contexts.get(i).getDerivable().getUUID();
		}

		// Writing now replaces any stored set that has the same name.
		store();
	}

	@Override
	public List<ICELayerObject> getObjects() {
		// getLayerObjects builds a new list, so appending the context objects to it changes no
		// shared state; unresolved objects and objects without a layer are skipped.
		List<ICELayerObject> objects = getLayerObjects();
		for (ICELayerObject c : model.findObjects(modelUUIDs)) {
			if (c != null && c.getLayer() != null) {
				objects.add(c);
			}
		}
		return objects;
	}

	/**
	 * Maps every node of every graph layer by UUID, for UUIDs that model.findObjects cannot
	 * resolve.
	 */
	private Map<UUID, ICELayerObject> getUUID2GraphNodeCache() {
		Map<UUID, ICELayerObject> nodeCache = new HashMap<>();
		for (CEGraphLayer<?, ? extends CEGraphNode> l : model.findLayers(CEGraphLayer.class)) {
			for (CEGraphNode n : l.getNodes()) {
				nodeCache.put(n.getUUID(), n);
			}
		}
		return nodeCache;
	}

	@Override
	public List<ICELayerObject> getLayerObjects() {
		List<ICELayerObject> objects = new ArrayList<ICELayerObject>();
		ICELayerObject[] modelObjects = model.findObjects(uuids);

		Map<UUID, ICELayerObject> nodeCache = null;
		for (int i = 0; i < uuids.length; i++) {
			// The lookup result is read by the same index as uuids.
			ICELayerObject o = modelObjects[i];
			if (o != null) {
				if (o.getLayer() != null) {
					objects.add(o);
				}
			} else {
				if (nodeCache == null) {
					// The node map is built only on the first miss; nodes found through it are
					// added without a layer check.
					nodeCache = getUUID2GraphNodeCache();
				}
				o = nodeCache.get(uuids[i]);
				if (o != null) {
					objects.add(o);
				}
			}
		}

		return objects;
	}

	private List<IAttributeObject> getDerivables() {
		// Flattens the map into parallel lists, so {A: [3, 5]} becomes uuids [A, A] and indices
		// [3, 5]; unresolved results are dropped below.
		List<UUID> uuids = new ArrayList<UUID>();
		IntList indices = new IntList();
		for (Map.Entry<UUID, List<Integer>> entry : derivables.entrySet()) {
			for (Integer index : entry.getValue()) {
				uuids.add(entry.getKey());
				indices.add(index);
			}
		}

		IAttributeObject[] source = model.findObjects(uuids.toArray(new UUID[uuids.size()]),
				indices.toSimpleArray());
		List<IAttributeObject> result = new ArrayList<IAttributeObject>();
		for (IAttributeObject d : source) {
			if (d != null) {
				result.add(d);
			}
		}

		return result;
	}

	@Override
	public void remove(ICELayerObject object) {
		// Only the two UUID arrays are updated; the derivables map stays as it is.
		uuids = ArrayUtilities.remove(uuids, object.getUUID());
		modelUUIDs = ArrayUtilities.remove(modelUUIDs, object.getUUID());
		store();
	}

	@Override
	void store() {
		// Each getter returns a copy, so only the putData call makes the change visible in the
		// model data.
		Map<String, Object> uuidsMap = getKeyUUIDS();
		uuidsMap.put(name, uuids);
		model.putData(CEObjectSet.class, KEY_UUIDS, uuidsMap);

		Map<String, Object> modelUUIDsMap = getModelUUIDS();
		modelUUIDsMap.put(name, modelUUIDs);
		model.putData(CEObjectSet.class, KEY_MODEL_UUIDS, modelUUIDsMap);

		Map<String, Object> derivablesMap = getDerivablesUUIDS();
		derivablesMap.put(name, derivables);
		model.putData(CEObjectSet.class, KEY_DERIV_UUIDS, derivablesMap);
	}

	@Override
	public void remove() {
		// Entries are removed directly from the maps that getData returns; a key with no stored
		// map is skipped.
		Map<String, Object> m = model.getData(CEObjectSet.class, KEY_UUIDS);
		if (m != null) {
			m.remove(name);
		}

		m = model.getData(CEObjectSet.class, KEY_MODEL_UUIDS);
		if (m != null) {
			m.remove(name);
		}

		m = model.getData(CEObjectSet.class, KEY_DERIV_UUIDS);
		if (m != null) {
			m.remove(name);
		}
	}

	public Object[] getChildren(Object parentElement) {
		// The argument must be a CESelectionSet, or the cast throws ClassCastException.
		CESelectionSet set = (CESelectionSet) parentElement;
		return set.getLayerObjects().toArray();
	}

	private Map<String, Object> getKeyUUIDS() {
		return getModelDataOrEmptyMap(KEY_UUIDS);
	}

	private Map<String, Object> getModelUUIDS() {
		return getModelDataOrEmptyMap(KEY_MODEL_UUIDS);
	}

	private Map<String, Object> getDerivablesUUIDS() {
		return getModelDataOrEmptyMap(KEY_DERIV_UUIDS);
	}

	private Map<String, Object> getModelDataOrEmptyMap(String key) {
		// A fresh map is returned even when nothing is stored, so callers may change it without
		// touching the model data.
		Map<String, Object> result = new HashMap<String, Object>();
		Optional.ofNullable(model.getData(CEObjectSet.class, key)).ifPresent(result::putAll);
		return result;
	}

	/**
	 * Checks if the parameter contains all objects from this set and vice-versa.
	 */
	public boolean equalsObjects(Collection<Object> objects) {
		Set<Object> set = getAllObjects();
		// The sizes are compared first, then each given object must be in the set.
		if (set.size() == objects.size()) {
			for (Object o : objects) {
				if (!set.contains(o)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * @return all objects in this set.
	 */
	public Set<Object> getAllObjects() {
		List<ICELayerObject> objects = getObjects();
		List<IAttributeObject> derivables = getDerivables();
		// Collecting into a set drops any object that appears in both lists.
		return Stream.concat(objects.stream(), derivables.stream()).collect(Collectors.toSet());
	}
}
