/*
 * Keeps typed attribute values (boolean, float, string, and their flat arrays) for model objects
 * in one AttributeStore2, keyed by object UUID plus sub-object id, with the parent level addressed
 * by SUBOBJID_PARENT_OBJECT. Most readers look at the sub-object first and fall back to the
 * parent, so a sub-object inherits parent values it does not override. Writers come in pairs: the
 * NoUpdate form only touches the store, and the plain form then calls update so an attached
 * ChangeCore hears PROPERTY_CHANGED. Two-dimensional arrays are stored flat, with their row count
 * kept under a companion "/arrayDimRows/" key. Loading goes through setMap or
 * convertLegacyStoreAndInitIndexList, which move older data into store2 and rename "_ce_" keys.
 * Static helpers convert ';'-delimited list text to and from arrays.
 */
package com.talmetra.cemodel;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.cemodel.attributes.AttributeStore;
import com.talmetra.cemodel.attributes.AttributeStore2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.BooleanList;
import org.corebounce.collections.DoubleList;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.RefList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.math.MathUtilities;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.IntPair;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@CEContainer
public final class CEObjectAttributeMap {
	/**
	 * Category segments joined with "/ce/" to build the public prefixes below, which rename also
	 * uses as rename targets.
	 */
	private static final String CROSSING_ATTRS = "crossing/";
	private static final String STREET_ATTRS = "street/";
	private static final String BLOCK_ATTRS = "block/";

	/**
	 * Appended by rename to keys that came from "_ce_attr_" entries, so such a key ends up as the
	 * matching non-source key plus ".src".
	 */
	public final static String SOURCE_POSTFIX = ".src";

	private static final boolean DBG = false;

	/**
	 * The UUID markers are compared with == in isUser, isObject and isShape, so only these exact
	 * instances match; a UUID that is equal but a different instance does not.
	 */
	public final static UUID OBJECT_UUID = UUIDGen.newUUID(-6275303735287016995L, -6275303735287016995L);

	public final static UUID USER_UUID = UUIDGen.newUUID(-8293941663753036869L, 4427415983455474098L);

	public final static String USER_UUID_STR = UUIDGen.asBinaryString(USER_UUID);

	public final static UUID SHAPE_UUID = UUIDGen.newUUID(3247136546543213542L, 2547789696325695835L);

	/**
	 * Null, so isDefault also matches this value.
	 */
	public final static UUID RULE_UUID = null;

	public final static String AB_AUTO_DERIVE = "/ce/rule/autoDerive";
	public final static String NODE_TESSELLATION_PREFIX = "/ce/" + CROSSING_ATTRS;
	public final static String SEGMENT_TESSELLATION_PREFIX = "/ce/" + STREET_ATTRS;
	public final static String SUBDIVIDE_PREFIX = "/ce/" + BLOCK_ATTRS;

	public final static String IMPORT_METADATA_PREFIX = "/ce/import/";

	public final static @Deprecated String AL_VARIANT = "/ce/variant";

	public final static String EDGE_ATTRIBUTES_PREFIX = "/edgeattr/";

	public static final String SRC_OBJECT = "Object";

	public static final String SRC_USER = "User";

	public static final String SRC_SHAPE = "Shape";

	public static final String FLOAT_MISSING_NAN_DISPLAY = "NaN";

	public static final String STRING_MISSING_NULL_DISPLAY = "NULL";

	/** Separate list items in a string */
	public static final String ARRAY_STRING_DELIMITER = ";";

	/** Prefix + dimension */
	public static final String ARRAY_PREFIX_DELIMITER = "_";

	/** Mark different values in table from multiple selected objects */
	public static final String VALUES_DIFFER = "?";

	// =======================================================================

	/** Legacy store, converted into store2 on load */
	@CEMember
	private @Deprecated AttributeStore store;

	/** Master attribute store */
	@CEMember
	private AttributeStore2 store2 = new AttributeStore2();

	/** Notified of property changes; null if the map is not attached to a model. */
	private ChangeCore<?> changeCore;

	// ====================================================

	public CEObjectAttributeMap() {

	}

	/**
	 * Keeps the model's change core so update() can broadcast; a map made with the no-arg
	 * constructor has none and its updates are silent.
	 */
	public CEObjectAttributeMap(CEModel model) {
		this.changeCore = model.getChangeCore();
	}

	/**
	 * Resolves the CEModel registered in the journal and delegates, so the journal must already
	 * hold one.
	 */
	public CEObjectAttributeMap(CEJournal journal) {
		this(journal.getObject(CEModel.class));
	}

	/**
	 * Copies the attributes of the given objects from another map.
	 */
	public CEObjectAttributeMap(Collection<? extends IAttributeObject> list, CEObjectAttributeMap attrMaps) {
		// Copying is keyed by UUID only, with the same UUID as source and destination, so the
		// sub-object id of each listed object plays no part here.
		for (IAttributeObject obj : list) {
			store2.copyFrom(attrMaps.store2, obj.getUUID(), obj.getUUID());
		}
	}

	public CEObjectAttributeMap(IAttributeObject[] list, CEObjectAttributeMap attrMaps) {
		this(Arrays.asList(list), attrMaps);
	}

	/**
	 * With a non-null map, imports every entry and then returns; with null, scans the store
	 * already loaded and renames old "_ce_" keys if any exist. Boolean, Double and String values
	 * are stored; values of any other class are skipped without notice.
	 */
	public void setMap(Map<UUID, CEObjectAttributes> m, IProgressMonitor monitor) {
		if (m != null) {
			SubMonitor subMonitor = SubMonitor.convert(monitor, I18N.INITIALIZING_ATTRIBUTES.value(), m.size());
			Set<Map.Entry<UUID, CEObjectAttributes>> entrySet = m.entrySet();
			for (Iterator<Map.Entry<UUID, CEObjectAttributes>> it = entrySet.iterator(); it.hasNext();) {
				Map.Entry<UUID, CEObjectAttributes> e = it.next();
				for (Map.Entry<String, Object> me : e.getValue().attributes.entrySet()) {
					String containedArrayIndex = null;
					// A key starting with '[' is an array entry: the characters between the first
					// and the last are passed as the name, and the last character is passed as the
					// type code. An empty key would throw here, since charAt(0) needs at least one
					// character.
					if (me.getKey().charAt(0) == '[') {
						// Have an array. Extract type.
						containedArrayIndex = me.getKey().substring(1, me.getKey().length() - 1);
						char type = me.getKey().charAt(me.getKey().length() - 1);
						Object obj = me.getValue();
						if (obj instanceof Boolean) {
							store2.put(e.getKey(), AttributeStore2.SUBOBJID_PARENT_OBJECT, containedArrayIndex, type, ((Boolean) obj).booleanValue());
						} else if (obj instanceof Double) {
							store2.put(e.getKey(), AttributeStore2.SUBOBJID_PARENT_OBJECT, containedArrayIndex, type, ((Double) obj).doubleValue());
						} else if (obj instanceof String) {
							store2.put(e.getKey(), AttributeStore2.SUBOBJID_PARENT_OBJECT, containedArrayIndex, type, obj.toString());
						}
						continue; // for
					}
					String key = me.getKey();
					Object obj = me.getValue();
					if (obj instanceof Boolean) {
						store2.put(e.getKey(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key, ((Boolean) obj).booleanValue());
					} else if (obj instanceof Double) {
						store2.put(e.getKey(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key, ((Double) obj).doubleValue());
					} else if (obj instanceof String) {
						store2.put(e.getKey(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key, obj.toString());
					}
				}
				// Removing each entry once imported empties the caller's map as the loop advances,
				// so it must not be read afterwards.
				it.remove();
				SWTUtilities.workedAndRedraw(subMonitor, 1);
			}
			// Returning here skips the rename pass, so maps imported this way are never checked
			// for "_ce_" keys.
			return;
		}

		// A single key beginning with "_ce_" anywhere in the store marks the whole model as old
		// style; the outer loop stops at the first hit.
		boolean isLegacyModel = false;
		String[][] keyLists = store2.getKeyLists();
		for (int i = 0; i < keyLists.length && !isLegacyModel; i++) {
			// Key lists can hold null slots, which are skipped.
			if (keyLists[i] == null) {
				continue;
			}

			for (String key : keyLists[i]) {
				if (key.startsWith("_ce_")) {
					isLegacyModel = true;
					break;
				}
			}
		}

		if (isLegacyModel) {
			// Rename legacy model attributes
			Set<String> uniqueStrings = new HashSet<String>();
			// Sub-objects are renamed from the last index down, and the parent level is renamed
			// after them.
			for (UUID obj : store2.getUUIDs()) {
				IntList subObjs = store2.getSubObjs(obj);
				for (int subObjInd = subObjs.size(); --subObjInd >= 0;) {
					rename(uniqueStrings, obj, subObjs.get(subObjInd));
				}
				rename(uniqueStrings, obj, AttributeStore2.SUBOBJID_PARENT_OBJECT);
			}
		}
	}

	/**
	 * Maps each old key to its new name; keys matching no branch are left as they are. The branch
	 * order matters: the exact "_ce_generate_" names must be tested before the general
	 * "_ce_generate_" prefix. "_ce_attr__" keys do not start with "_ce_generate_" and so reach the
	 * later branches. Each substring offset equals its prefix length, e.g. "_ce_generate_height"
	 * drops 13 characters and becomes "/ce/rule/height".
	 */
	private void rename(Set<String> uniqueStrings, UUID obj, int subObj) {
		// The set is reused across calls, so it is cleared before getNames fills it; renaming
		// while looping is possible because the names sit in this separate set, not in the store.
		uniqueStrings.clear();
		for (String key : store2.getNames(obj, subObj, uniqueStrings)) {
			if ("_ce_generate_seed".equals(key)) {
				store2.rename(obj, subObj, key, "/ce/rule/randomSeed");
			} else if ("_ce_generate_ruleFile".equals(key)) {
				store2.rename(obj, subObj, key, "/ce/rule/ruleFile");
			} else if ("_ce_generate_shapeSymbol".equals(key)) {
				store2.rename(obj, subObj, key, "/ce/rule/startRule");
			} else if ("_ce_generate_isDerived".equals(key) || "_ce_generate_deriveAutomatically".equals(key)) {
				store2.rename(obj, subObj, key, AB_AUTO_DERIVE);
			} else if (key.startsWith("_ce_generate_")) {
				store2.rename(obj, subObj, key, "/ce/rule/" + key.substring(13));
			} else if (key.startsWith("_ce_subdivide_")) {
				store2.rename(obj, subObj, key, SUBDIVIDE_PREFIX + key.substring(14));
			} else if (key.startsWith("_ce_node_tessellation_")) {
				store2.rename(obj, subObj, key, NODE_TESSELLATION_PREFIX + key.substring(22));
			} else if (key.startsWith("_ce_segment_tessellation_")) {
				store2.rename(obj, subObj, key, SEGMENT_TESSELLATION_PREFIX + key.substring(25));
			}

			// Legacy _ce_attr keys map to the source keys:
			else if (key.startsWith("_ce_attr__ce_generate_")) {
				// "_ce_attr_" adds 9 characters to each inner prefix (13+9=22), e.g.
				// "_ce_attr__ce_subdivide_lot" drops 23 characters and becomes
				// "/ce/block/lot.src".
				store2.rename(obj, subObj, key, "/ce/rule/" + key.substring(22) + SOURCE_POSTFIX);
			} else if (key.startsWith("_ce_attr__ce_subdivide_")) {
				store2.rename(obj, subObj, key, SUBDIVIDE_PREFIX + key.substring(23) + SOURCE_POSTFIX);
			} else if (key.startsWith("_ce_attr__ce_node_tessellation_")) {
				store2.rename(obj, subObj, key, NODE_TESSELLATION_PREFIX + key.substring(31) + SOURCE_POSTFIX);
			} else if (key.startsWith("_ce_attr__ce_segment_tessellation_")) {
				store2.rename(obj, subObj, key, SEGMENT_TESSELLATION_PREFIX + key.substring(34) + SOURCE_POSTFIX);
			}
		}
	}

	/**
	 * Copy all attributes from one object to another.
	 */
	public void copy(UUID src, UUID dst) {
		copy(src, this, dst, this);
	}

	/**
	 * Copies everything stored under src in attrsSrc to dst in attrsDst; the two maps may be the
	 * same instance.
	 */
	public static void copy(UUID src, CEObjectAttributeMap attrsSrc, UUID dst, CEObjectAttributeMap attrsDst) {
		attrsDst.store2.copyFrom(attrsSrc.store2, src, dst);
	}

	public static void copy(UUID obj, int subObjIdx, CEObjectAttributeMap attrsSrc, UUID obj2, int subObjIdx2, CEObjectAttributeMap attrsDst) {
		attrsDst.store2.copyFrom(attrsSrc.store2, obj, subObjIdx, obj2, subObjIdx2);
	}

	/**
	 * Every object present in src is first removed from dst, so dst keeps none of its own stale
	 * attributes for those objects; objects found only in dst are untouched.
	 */
	public static void replace(CEObjectAttributeMap src, CEObjectAttributeMap dst) {
		dst.store2.removeObjects(src.store2.getUUIDs());
		src.copyInto(dst);
	}

	/**
	 * Copy all objects of this map into dst
	 */
	public void copyInto(CEObjectAttributeMap dst) {
		// Merges into dst without first clearing it, unlike replace.
		for (UUID obj : store2.getUUIDs()) {
			dst.store2.copyFrom(store2, obj, obj);
		}

	}

	/**
	 * Snapshots the source part before removing it, so the copy still has data when the
	 * destination is the same part or overlaps it; with src equal to dst the contents come back
	 * unchanged.
	 */
	public void moveAttributes(UUID objSrc, int objectPartSrc, UUID objDst, int objectPartDst) {

		AttributeStore2 snapshot = new AttributeStore2();
		snapshot.copyFrom(store2, objSrc, objectPartSrc, objSrc, objectPartSrc);
		store2.removeObject(objSrc, objectPartSrc);
		store2.copyFrom(snapshot, objSrc, objectPartSrc, objDst, objectPartDst);
	}

	/**
	 * remove attributes from another map
	 * 
	 * @param map
	 */
	public void removeFrom(CEObjectAttributeMap map) {
		// Takes each attribute name this map holds for each object and sub-object and removes that
		// name from the other map; values are not compared.
		Set<String> names = new IdentityHashSet<String>();
		for (UUID obj : store2.getUUIDs()) {
			IntList subObjs = store2.getSubObjs(obj);
			// The parent id is appended so the loop also covers parent-level names.
			subObjs.add(AttributeStore2.SUBOBJID_PARENT_OBJECT);
			for (int subObjInd = 0, subObjCnt = subObjs.size(); subObjInd < subObjCnt; ++subObjInd) {
				int subObj = subObjs.get(subObjInd);
				names.clear();
				store2.getNames(obj, subObj, names);
				for (Iterator<String> it2 = names.iterator(); it2.hasNext();) {
					String name = it2.next();
					map.store2.remove(obj, subObj, name);
				}
			}
		}
	}

	@Override
	public String toString() {
		return store2.toString();
	}

	/**
	 * Returns the sub-object's value when it has a BOOL entry, otherwise the parent's, otherwise
	 * null; for a parent object both checks look at the same place.
	 */
	public Boolean getBoolean(IAttributeObject obj, String key) {
		UUID uuid = obj.getUUID();
		int subObj = obj.getSubObjId();

		if (store2.contains(CGABackendInfo.SimpleType.BOOL, uuid, subObj, key)) {
			return store2.getBoolean(uuid, subObj, key);
		}
		if (store2.contains(CGABackendInfo.SimpleType.BOOL, uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT, key)) {
			return store2.getBoolean(uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT, key);
		}
		return null;
	}

	public Double getFloat(IAttributeObject obj, String key) {
		UUID uuid = obj.getUUID();
		int subObj = obj.getSubObjId();

		if (store2.contains(CGABackendInfo.SimpleType.FLOAT, uuid, subObj, key)) {
			// The primitive double from the store is boxed so that null can signal absence.
			return NumberUtilities.valueOf(store2.getFloat(uuid, subObj, key));
		}
		if (store2.contains(CGABackendInfo.SimpleType.FLOAT, uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT, key)) {
			return NumberUtilities.valueOf(store2.getFloat(uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT, key));
		}
		return null;
	}

	/**
	 * Unlike getBoolean and getFloat there is no type check: a null from the sub-object level is
	 * what triggers the parent fallback.
	 */
	public String getString(IAttributeObject obj, String key) {
		String v = store2.getString(obj.getUUID(), obj.getSubObjId(), key);
		if (v == null) {
			// fall back to global value
			v = store2.getString(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key);
		}
		return v;
	}

	public void removeNoUpdate(IAttributeObject obj, String key) {
		removeNoUpdate(obj.getUUID(), obj.getSubObjId(), key);
	}

	public void removeNoUpdate(IAttributeObject obj) {
		store2.removeObject(obj.getUUID(), obj.getSubObjId());
	}

	/**
	 * Also drops the row-count companion key, so a later write under the same name does not
	 * inherit a stale 2D shape.
	 */
	public void removeNoUpdate(UUID uuid, int subObjId, String key) {
		store2.remove(uuid, subObjId, key);
		removeNumRows(uuid, subObjId, key);
	}

	/**
	 * Derives the companion key, e.g. "height" becomes "/arrayDimRows/height".
	 */
	private void removeNumRows(UUID uuid, int subObjId, String key) {
		String rows = attrDimensionRows(key);
		store2.remove(uuid, subObjId, rows);
	}

	private void removeNumRows(IAttributeObject obj, String key) {
		removeNumRows(obj.getUUID(), obj.getSubObjId(), key);
	}

	public void remove(IAttributeObject obj, String key) {
		removeNoUpdate(obj, key);
		update(obj);
	}

	/**
	 * Single-write convenience; callers writing many values use the NoUpdate forms and call update
	 * once at the end, as the add...AttributeArray methods do.
	 */
	public void put(IAttributeObject obj, String key, boolean value) {
		putNoUpdate(obj, key, value);
		update(obj);
	}

	public void put(IAttributeObject obj, String key, double value) {
		putNoUpdate(obj, key, value);
		update(obj);
	}

	public void putLong(IAttributeObject obj, String key, long value) {
		putLongNoUpdate(obj, key, value);
		update(obj);
	}

	/**
	 * value must not be null, since equalsIgnoreCase is called on it.
	 */
	public void put(IAttributeObject obj, String key, String value) {
		// Convert "NULL" to the undefined NULL used by the backend:

		String backendVal;
		// Any casing of "NULL" is stored as the U+E000 marker; formatStringValueForDisplay turns
		// it back into "NULL" for display.
		if (value.equalsIgnoreCase(STRING_MISSING_NULL_DISPLAY))
			backendVal = "\ue000";
		else
			backendVal = value;

		putNoUpdate(obj, key, backendVal);
		update(obj);
	}

	public void put(IAttributeObject obj, String keyArray, int i, boolean value) {
		putNoUpdate(obj, keyArray, i, value);
		update(obj);
	}

	public void put(IAttributeObject obj, String keyArray, int i, double value) {
		putNoUpdate(obj, keyArray, i, value);
		update(obj);
	}

	public void put(IAttributeObject obj, String keyArray, int i, String value) {
		putNoUpdate(obj, keyArray, i, value);
		update(obj);
	}

	/**
	 * Scalar writes clear the row-count key, so a key that once held a 2D array reads back as one
	 * row.
	 */
	public void putNoUpdate(IAttributeObject obj, String key, boolean value) {
		store2.put(obj.getUUID(), obj.getSubObjId(), key, value);
		removeNumRows(obj, key);
	}

	public void putNoUpdate(IAttributeObject obj, String key, double value) {
		store2.put(obj.getUUID(), obj.getSubObjId(), key, value);
		removeNumRows(obj, key);
	}

	public void putNoUpdate(IAttributeObject obj, String key, String value) {
		store2.put(obj.getUUID(), obj.getSubObjId(), key, value);
		removeNumRows(obj, key);
	}

	public void putLongNoUpdate(IAttributeObject obj, String key, long value) {
		store2.putLong(obj.getUUID(), obj.getSubObjId(), key, value);
		removeNumRows(obj, key);
	}

	/**
	 * Indexed writes leave the row-count key alone; the 2D shape is set only through resizeArray.
	 */
	public void putNoUpdate(IAttributeObject obj, String key, int i, boolean value) {
		store2.put(obj.getUUID(), obj.getSubObjId(), key, i, value);
	}

	public void putNoUpdate(IAttributeObject obj, String key, int i, double value) {
		store2.put(obj.getUUID(), obj.getSubObjId(), key, i, value);
	}

	public void putNoUpdate(IAttributeObject obj, String key, int i, String value) {
		store2.put(obj.getUUID(), obj.getSubObjId(), key, i, value);
	}

	/**
	 * A plain resize is a one-row array, so any row-count key is removed.
	 */
	public void resizeArray(CGABackendInfo.SimpleType type, UUID uuid, int subObjId, String key, int newArraySize) {
		resizeArray(type, uuid, subObjId, key, 1, newArraySize);
	}

	/**
	 * Stores rowCnt * newArraySize elements, e.g. 3 rows of 4 gives 12; the row count is written
	 * only when it exceeds 1, where getNumRows reads it back.
	 */
	public void resizeArray(CGABackendInfo.SimpleType type, UUID uuid, int subObjId, String key, int rowCnt,
			int newArraySize) {
		store2.resizeArray(type, uuid, subObjId, key, rowCnt * newArraySize);
		if (rowCnt > 1) {
			String rows = attrDimensionRows(key);
			store2.put(uuid, subObjId, rows, rowCnt);
		} else {
			removeNumRows(uuid, subObjId, key);
		}
	}

	/**
	 * Reads the sub-object when it has a BOOL value under key, otherwise the parent level; the
	 * value for a key missing at both levels comes from the store.
	 */
	public boolean getBooleanVal(IAttributeObject obj, String key) {
		return hasValue(SimpleType.BOOL, obj, key) ? store2.getBoolean(obj.getUUID(), obj.getSubObjId(), key)
				: store2.getBoolean(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key);
	}

	public double getFloatVal(IAttributeObject obj, String key) {
		return hasValue(SimpleType.FLOAT, obj, key) ? store2.getFloat(obj.getUUID(), obj.getSubObjId(), key)
				: store2.getFloat(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key);
	}

	public String getStringVal(IAttributeObject obj, String key) {
		return hasValue(SimpleType.STR, obj, key) ? store2.getString(obj.getUUID(), obj.getSubObjId(), key)
				: store2.getString(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key);
	}

	/**
	 * Falls back to the parent level when the sub-object has no FLOAT entry under key.
	 */
	public long getLongVal(IAttributeObject obj, String key) {
		return hasValue(SimpleType.FLOAT, obj, key) ? store2.getLong(obj.getUUID(), obj.getSubObjId(), key)
				: store2.getLong(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key);
	}

	/**
	 * Each UUID is resolved to its parent-level object in the model; UUIDs the model cannot find
	 * are left out of the result.
	 */
	public IAttributeObject[] getObjects(CEModel model) {
		Set<UUID> uuids = store2.getUUIDs();
		List<IAttributeObject> result = new ArrayList<IAttributeObject>(uuids.size());
		for (UUID uuid : uuids) {
			IAttributeObject obj = model.findObject(uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT);
			if (obj != null)
				result.add(obj);
		}
		return result.toArray(new IAttributeObject[result.size()]);
	}

	/**
	 * Raw cast because the field's type argument is a wildcard; does nothing when the map has no
	 * change core.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void update(IAttributeObject obj) {
		if (changeCore != null) {
			((ChangeCore) changeCore).change(ChangeCore.Change.PROPERTY_CHANGED, obj.getContainer(), obj);
		}
	}

	/**
	 * The type is read from the sub-object level only, so a name held only by the parent gives
	 * null here; the value getters it calls can still fall back to the parent.
	 */
	public Object get(IAttributeObject obj, String name) {
		SimpleType type = store2.getType(obj.getUUID(), obj.getSubObjId(), name);
		if (type == null)
			return null;
		switch (type) {
		case BOOL:
			return hasArray(SimpleType.BOOL, obj, name) ? getBooleanArray(obj, name) : getBoolean(obj, name);
		case FLOAT:
			return hasArray(SimpleType.FLOAT, obj, name) ? getFloatArray(obj, name) : getFloat(obj, name);
		case STR:
			return hasArray(SimpleType.STR, obj, name) ? getStringArray(obj, name) : getString(obj, name);
		default:
			return null;
		}
	}

	/**
	 * Null UUIDs give null; otherwise the sub-object's type wins over the parent's.
	 */
	public CGABackendInfo.SimpleType getType(IAttributeObject obj, String name) {
		UUID uuid = obj.getUUID();
		if (uuid == null)
			return null;
		SimpleType val = store2.getType(uuid, obj.getSubObjId(), name);
		if (val == null) {
			val = store2.getType(uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT, name);
		}
		return val;
	}

	public Set<String> getNames(UUID uuid, int subObjId, Set<String> result) {
		return store2.getNames(uuid, subObjId, result);
	}

	public Set<String> getNames(UUID uuid, int subObjId, Set<String> result, String filter) {
		return store2.getNames(uuid, subObjId, result, filter);
	}

	/**
	 * Checks the sub-object level only, with no parent fallback.
	 */
	public boolean hasValue(SimpleType type, IAttributeObject obj, String key) {
		return store2.contains(type, obj.getUUID(), obj.getSubObjId(), key);
	}

	public boolean hasValueObjectOrParent(SimpleType type, IAttributeObject obj, String key) {
		if (store2.contains(type, obj.getUUID(), obj.getSubObjId(), key))
			return true;
		if (store2.contains(type, obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key))
			return true;
		return false;
	}

	public boolean hasArray(IAttributeObject obj, String key) {
		return hasArray(SimpleType.STR, obj, key) || hasArray(SimpleType.FLOAT, obj, key)
				|| hasArray(SimpleType.BOOL, obj, key);
	}

	public boolean hasArray(SimpleType type, IAttributeObject obj, String key) {
		return store2.containsArray(type, obj.getUUID(), obj.getSubObjId(), key);
	}

	public boolean hasArrayObjectOrParent(SimpleType type, IAttributeObject obj, String key) {
		if (store2.containsArray(type, obj.getUUID(), obj.getSubObjId(), key))
			return true;
		if (store2.containsArray(type, obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key))
			return true;
		return false;
	}

	/**
	 * Array types check for an array entry, scalar types for a value, both with parent fallback.
	 */
	public boolean hasArrayOrValueObjectOrParent(CGABackendInfo.Type type, IAttributeObject obj, String key) {
		return type.isArray() ? hasArrayObjectOrParent(type.toSimpleType(), obj, key)
				: hasValueObjectOrParent(type.toSimpleType(), obj, key);
	}

	/**
	 * Order-sensitive element comparison; compareAttribStores sorts both lists first.
	 */
	@SuppressWarnings("unused")
	private static boolean listsAreEqual(IntList list1, IntList list2) {
		if (list1.size() != list2.size()) {
			return false;
		}
		for (int i = 0; i < list1.size(); i++) {
			if (list1.get(i) != list2.get(i)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private static boolean compareAttribStores(AttributeStore stLegacy, AttributeStore2 stNew) {
		Set<UUID> st1Set = stLegacy.getUUIDs();
		if (!st1Set.equals(stNew.getUUIDs())) {
			return false;
		}

		// SUB OBJECTS:
		for (UUID uuid : st1Set) {
			IntList subObjs1 = stLegacy.getSubObjs(uuid);
			IntList subObjs2 = stNew.getSubObjs(uuid);

			// Sort lists for comparison
			subObjs1.sort();
			subObjs2.sort();

			if (!listsAreEqual(subObjs1, subObjs2)) {
				return false;
			}

			// The parent id is appended so parent-level keys are compared too.
			subObjs1.add(AttributeStore2.SUBOBJID_PARENT_OBJECT); // indicate main object
			for (int i = 0; i < subObjs1.size(); i++) {
				// NAMES:
				List<String> keys1 = new ArrayList<String>();
				stLegacy.getNames(uuid, subObjs1.get(i), keys1);
				List<String> keys2 = new ArrayList<String>();
				stNew.getNames(uuid, subObjs1.get(i), keys2);

				// Sort lists for comparison
				Collections.sort(keys1);
				Collections.sort(keys2);

				// Test value based list:
				for (String key : keys2) {
					// Scalar values
					if (!stNew.containsArray(uuid, subObjs1.get(i), key)) {
						switch (stNew.getType(uuid, subObjs1.get(i), key)) {
						case FLOAT:
							if (stLegacy.getFloat(uuid, subObjs1.get(i), key) != stNew.getFloat(uuid, subObjs1.get(i),
									key) && (!Double.isNaN(stLegacy.getFloat(uuid, subObjs1.get(i), key))
											|| !Double.isNaN(stNew.getFloat(uuid, subObjs1.get(i), key)))) {
								return false;
							}
							break;
						case BOOL:
							if (stLegacy.getBoolean(uuid, subObjs1.get(i), key) != stNew.getBoolean(uuid, subObjs1.get(i),
									key)) {
								return false;
							}
							break;
						case STR:
							String stringLegacy = stLegacy.getString(uuid, subObjs1.get(i), key);
							String stringNew = stNew.getString(uuid, subObjs1.get(i), key);

							if (stringLegacy == null && stringNew != null) {
								return false;
							}
							if (stringLegacy != null && stringNew == null) {
								return false;
							}
							if (stringLegacy != stringNew) {
								if (!stringLegacy.equals(stringNew)) {
									return false;
								}
							}
							break;
						}
						continue;
					}

					// Arrays
					int typeArraySize = stNew.getArraySize(stNew.getType(uuid, subObjs1.get(i), key), uuid,
							subObjs1.get(i), key);
					for (int z = 0; z < typeArraySize; z++) {

						switch (stNew.getType(uuid, subObjs1.get(i), key)) {
						case FLOAT:
							if (stLegacy.getFloat(uuid, subObjs1.get(i), key, z) != stNew.getFloat(uuid, subObjs1.get(i),
									key, z) && (!Double.isNaN(stLegacy.getFloat(uuid, subObjs1.get(i), key, z))
											|| !Double.isNaN(stNew.getFloat(uuid, subObjs1.get(i), key, z)))) {
								return false;
							}
							break;
						case BOOL:
							if (stLegacy.getBoolean(uuid, subObjs1.get(i), key, z) != stNew.getBoolean(uuid,
									subObjs1.get(i), key, z)) {
								return false;
							}
							break;
						case STR:
							String stringLegacy = stLegacy.getString(uuid, subObjs1.get(i), key, z);
							String stringNew = stNew.getString(uuid, subObjs1.get(i), key, z);

							if (stringLegacy == null && stringNew != null) {
								return false;
							}
							if (stringLegacy != null && stringNew == null) {
								return false;
							}
							if (stringLegacy != stringNew) {
								if (!stringLegacy.equals(stringNew)) {
									return false;
								}
							}
							break;
						}

					}
				}
			}
		}
		return true;
	}

	/**
	 * Must run once after deserialization and before the map is used. If an old-format store was
	 * loaded, each entry is copied into store2 and the old store is dropped; otherwise store2 only
	 * gets its post-load setup.
	 */
	public void convertLegacyStoreAndInitIndexList() {
		// Apply legacy model data to new store and release legacy store:
		if (store != null) {
			store.initIndexList();
			for (UUID uuid : store.getUUIDs()) {
				IntList subObjs = store.getSubObjs(uuid);
				subObjs.add(AttributeStore2.SUBOBJID_PARENT_OBJECT);
				for (int i = 0; i < subObjs.size();) {
					List<String> keys = new ArrayList<String>();
					store.getNames(uuid, subObjs.get(i), keys);
					for (String key : keys) {
						// A non-negative result marks an array element; its name is the key
						// without its first and last characters, and the result is used as the
						// element index.
						int arrayIndex = AttributeStore.matchesAnyArrayEntry(key);
						switch (store.getType(uuid, subObjs.get(i), key)) {
						case BOOL: {
							boolean val = store.getBoolean(uuid, subObjs.get(i), key);
							if (arrayIndex >= 0) {
								String keyArrayUnwrapped = key.substring(1, key.length() - 1);
								store2.put(uuid, subObjs.get(i), keyArrayUnwrapped, arrayIndex, val);
							} else {
								store2.put(uuid, subObjs.get(i), key, val);
							}
							break;
						}
						case FLOAT: {
							double val = store.getFloat(uuid, subObjs.get(i), key);
							if (arrayIndex >= 0) {
								String keyArrayUnwrapped = key.substring(1, key.length() - 1);
								store2.put(uuid, subObjs.get(i), keyArrayUnwrapped, arrayIndex, val);
							} else {
								store2.put(uuid, subObjs.get(i), key, val);
							}
							break;
						}
						case STR: {
							String val = store.getString(uuid, subObjs.get(i), key);
							if (arrayIndex >= 0) {
								String keyArrayUnwrapped = key.substring(1, key.length() - 1);
								store2.put(uuid, subObjs.get(i), keyArrayUnwrapped, arrayIndex, val);
							} else {
								store2.put(uuid, subObjs.get(i), key, val);
							}
							break;
						}
						}
					}
					++i;
				}
				assert store2.invariant();
			}

			// Test conversion
			assert compareAttribStores(store, store2);

			// Clearing the old store means a second call takes the postDeserializeInit path
			// instead of converting again.
			store = null;
		} else {
			store2.postDeserializeInit();
		}
		assert store2.invariant();
	}

	/**
	 * Removes every stored object whose UUID is not in objects.
	 */
	public void keep(Set<UUID> objects) {
		Set<UUID> remove = new IdentityHashSet<UUID>(store2.getUUIDs());
		remove.removeAll(objects);
		store2.removeObjects(remove);
	}

	/**
	 * Reads the sub-object's array when it has one, otherwise the parent's; getFloatArray and
	 * getStringArray follow the same rule.
	 */
	public boolean[] getBooleanArray(IAttributeObject obj, String key) {
		BooleanList result = new BooleanList();
		if (hasArray(SimpleType.BOOL, obj, key)) {
			// object specific
			store2.getBooleanArray(obj.getUUID(), obj.getSubObjId(), key, result);
		} else {
			// default
			store2.getBooleanArray(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key, result);
		}
		return result.toBooleanArray();
	}

	public double[] getFloatArray(IAttributeObject obj, String key) {
		DoubleList result = new DoubleList();
		if (hasArray(SimpleType.FLOAT, obj, key)) {
			// object specific
			store2.getFloatArray(obj.getUUID(), obj.getSubObjId(), key, result);
		} else {
			// default
			store2.getFloatArray(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key, result);
		}
		return result.toSimpleArray();
	}

	public String[] getStringArray(IAttributeObject obj, String key) {
		RefList result = new RefList(String.class);
		if (hasArray(SimpleType.STR, obj, key)) {
			// object specific
			store2.getStringArray(obj.getUUID(), obj.getSubObjId(), key, result);
		} else {
			// default
			store2.getStringArray(obj.getUUID(), AttributeStore2.SUBOBJID_PARENT_OBJECT, key, result);
		}
		return (String[]) result.toSimpleArray();
	}

	public IntList getSubObjs(IAttributeObject obj) {
		return store2.getSubObjs(obj.getUUID());
	}

	@SuppressWarnings("unchecked")
	public void reorderSubObjAttributes(IAttributeObject baseObject, int[] oldInd, int[] newInd, int[] insert) {
		BitSet needIndices = new BitSet();
		for (int i = 0; i < oldInd.length; i++) {
			// An insert with no source index ends the method before anything is cached or removed,
			// so the store stays as it was.
			if (oldInd[i] != -1) { // skip inserts
				needIndices.set(oldInd[i]);
			} else if (insert[i] == -1) {
				// no insert index: leave the attributes as they are
				return;
			}
			if (insert[i] != -1) {
				needIndices.set(insert[i]);
			}
		}

		// Values must be cached before removeSubObjects, since the new positions reuse the old ids
		// and would otherwise read data that is already gone.
		@SuppressWarnings("rawtypes")
		SortedIntMap attributeCache = new SortedIntMap();
		// cache attributes necessary to rebuild the subobjects
		AttributeObjectWrapper obj = new AttributeObjectWrapper();
		List<String> keys = new ArrayList<String>();
		for (int i = needIndices.nextSetBit(0); i >= 0; i = needIndices.nextSetBit(i + 1)) {

			@SuppressWarnings("rawtypes")
			IdentityHashMap keyVal = (IdentityHashMap) attributeCache.get(i);
			if (keyVal == null) {
				keyVal = new IdentityHashMap();
				attributeCache.put(i, keyVal);
			}
			obj.set(baseObject.getUUID(), i);
			for (String s : store2.getNames(baseObject.getUUID(), i, keys)) {
				// Values come from get(), so each cached value is the sub-object's own entry when
				// it has one and null when only the parent has it.
				keyVal.put(s, get(obj, s));
			}
			keys.clear();
		}

		// transfer properties to new subobjects
		store2.removeSubObjects(baseObject.getUUID());

		for (int i = 0; i < oldInd.length; i++) {
			int key = oldInd[i];
			boolean existing = key != -1;
			if (!existing) {
				key = insert[i];
			}
			IdentityHashMap<String, Object> keyVal = (IdentityHashMap<String, Object>) attributeCache.get(key);

			for (Map.Entry<String, Object> s : (Set<Map.Entry<String, Object>>) keyVal.entrySet()) {
				// without a new index, skip the random seed, and the start rule of inserted subobjects
				if (newInd[i] == -1 && (s.getKey().equals("/ce/rule/randomSeed")
						|| (!existing && s.getKey().equals("/ce/rule/startRule")))) {
					continue;
				}
				Object v = s.getValue();
				// Only Boolean, Double and String values are written back, so array values
				// returned by get() are not restored.
				if (v instanceof Boolean) {
					store2.put(baseObject.getUUID(), i, s.getKey(), ((Boolean) v).booleanValue());
				} else if (v instanceof Double) {
					store2.put(baseObject.getUUID(), i, s.getKey(), ((Double) v).doubleValue());
				} else if (v instanceof String) {
					store2.put(baseObject.getUUID(), i, s.getKey(), (String) v);
				}
			}
		}
	}

	public String toString(IAttributeObject obj) {
		return store2.toString(obj.getUUID());
	}

	/**
	 * Removal goes by UUID, so the sub-object ids of the given objects are ignored.
	 */
	public void removeAll(Collection<? extends IAttributeObject> objects) {

		List<UUID> uuids = new ArrayList<>(objects.size());
		for (IAttributeObject obj : objects) {
			uuids.add(obj.getUUID());
		}

		// update main store
		store2.removeObjects(uuids);

	}

	public int size() {
		return store2.size();
	}

	public boolean hasObject(IAttributeObject obj) {
		return store2.hasObject(obj.getUUID(), obj.getSubObjId());
	}

	public boolean setAllowCompact(boolean allowCompact) {
		return store2.setAllowCompact(allowCompact);
	}

	public void getTypes(IAttributeObject obj, String[] names, SimpleType[] types) {
		store2.getTypes(obj.getUUID(), obj.getSubObjId(), names, types);
	}

	/**
	 * Mutable IAttributeObject with no container; set() lets one instance be reused for many
	 * lookups, as in reorderSubObjAttributes.
	 */
	public static class AttributeObjectWrapper implements IAttributeObject {

		int subObjId;

		UUID uuid;

		public AttributeObjectWrapper() {

		}

		public AttributeObjectWrapper(UUID uuid, int subObjId) {
			this.subObjId = subObjId;
			this.uuid = uuid;
		}

		public AttributeObjectWrapper(IAttributeObject obj) {
			this.subObjId = obj.getSubObjId();
			this.uuid = obj.getUUID();
		}

		@Override
		public int getSubObjId() {
			return subObjId;
		}

		public void set(UUID uuid, int subObjId) {
			this.uuid = uuid;
			this.subObjId = subObjId;
		}

		@Override
		public UUID getUUID() {
			return uuid;
		}

		@Override
		public Object getContainer() {
			return null;
		}

		@Override
		public String toString() {
			return CEModelUtilities.toString(this);
		}

	}

	public static boolean isUser(UUID uuid) {
		return uuid == CEObjectAttributeMap.USER_UUID;
	}

	public static boolean isObject(UUID uuid) {
		return uuid == CEObjectAttributeMap.OBJECT_UUID;
	}

	public static boolean isDefault(UUID uuid) {
		return uuid == null;
	}

	public static boolean isShape(UUID uuid) {
		return uuid == CEObjectAttributeMap.SHAPE_UUID;
	}

	public static boolean isUserOrObject(UUID uuid) {
		return isUser(uuid) || isObject(uuid);
	}

	public static boolean isUserOrObjectOrShape(UUID uuid) {
		return isUser(uuid) || isObject(uuid) || isShape(uuid);
	}

	/**
	 * A layer is any UUID that is none of the marker instances, not null and not
	 * UUIDGen.INVALID_UUID.
	 */
	public static boolean isLayer(UUID uuid) {
		return !isUser(uuid) && //
				!isObject(uuid) && //
				!isShape(uuid) && //
				!isDefault(uuid) && //
				uuid != UUIDGen.INVALID_UUID;
	}

	/**
	 * Casting through Object allows the instanceof test against a type unrelated to the declared
	 * one; imported rule files use their full prefix, and any other rule file gets "/ce/style/.".
	 */
	public static String getStyleKey(AbstractRuleFileInfo stylesheet) {
		return (Object) stylesheet instanceof ImportedRuleFile
				? "/ce/style/" + ((ImportedRuleFile) (Object) stylesheet).getFullPrefix()
				: "/ce/style/" + ".";
	}

	/**
	 * The invariant is asserted on both sides of compaction.
	 */
	public void compact() {
		assert store2.invariant();
		store2.compactTable(true);
		assert store2.invariant();
	}

	/**
	 * The type comes from getType, so it may fall back to the parent; a type outside BOOL, FLOAT
	 * and STR throws.
	 */
	public Object getArray(IAttributeObject obj, String key) {
		SimpleType type = getType(obj, key);
		if (type == null)
			return null;

		switch (type) {
		case BOOL:
			return getBooleanArray(obj, key);
		case FLOAT:
			return getFloatArray(obj, key);
		case STR:
			return getStringArray(obj, key);
		default:
			throw new RuntimeException("illegal type");
		}

	}

	/**
	 * When the sub-object has no type for key, both the values and the row count are read from the
	 * parent level. E.g. 6 stored floats with a row count of 2 give a 2-row Array2D; an empty or
	 * missing array gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> Array2D<T> getArray2D(IAttributeObject obj, String key) {
		UUID uuid = obj.getUUID();
		int subObj = obj.getSubObjId();

		SimpleType type = store2.getType(uuid, subObj, key);
		if (type == null) {
			subObj = AttributeStore2.SUBOBJID_PARENT_OBJECT;
			type = store2.getType(uuid, subObj, key);
		}
		if (type == null)
			return null;

		int count = store2.getArraySize(type, uuid, subObj, key);
		if (count <= 0)
			return null;

		int rowCnt = getNumRows(uuid, subObj, key);

		Array2D<T> result = null;
		// object specific
		switch (type) {
		case BOOL: {
			BooleanList list = new BooleanList(count);
			store2.getBooleanArray(uuid, subObj, key, list);
			result = (Array2D<T>) new Array2D<boolean[]>(list.toBooleanArray(), rowCnt);
			break;
		}
		case FLOAT: {
			DoubleList list = new DoubleList(count);
			store2.getFloatArray(uuid, subObj, key, list);
			result = (Array2D<T>) new Array2D<double[]>(list.toSimpleArray(), rowCnt);
			break;
		}
		case STR: {
			RefList list = new RefList(String.class, count);
			store2.getStringArray(uuid, subObj, key, list);
			result = (Array2D<T>) new Array2D<String[]>((String[]) list.toSimpleArray(), rowCnt);
			break;
		}
		default:
			return null;
		}

		return result;
	}

	/**
	 * Splits on ';' into rows and on ',' into cells, trimming each cell. Cells are taken as the
	 * text between a leading '[' and the last character. A trailing empty token from a final ';'
	 * is dropped, and short rows are padded with null: "1,2;3;" gives [["1","2"],["3",null]].
	 */
	static String[][] parseList(String s) {
		if (s.startsWith("[")) {
			s = s.substring(1, s.length() - 1);
		}
		String[] tokens = TextUtilities.split(s, ARRAY_STRING_DELIMITER.charAt(0));
		if (tokens[tokens.length - 1].length() == 0) {
			tokens = (String[]) ArrayUtilities.dropLast(1, tokens);
		}
		int rowCnt = tokens.length;
		int colCnt = 0;
		String[][] split = new String[rowCnt][];

		for (int i = 0; i < split.length; i++) {
			split[i] = TextUtilities.split(tokens[i], ',');
			colCnt = Math.max(colCnt, split[i].length);
		}

		String[][] result = new String[rowCnt][colCnt];
		for (int y = 0; y < rowCnt; y++) {
			for (int x = 0; x < colCnt; x++) {
				result[y][x] = x < split[y].length ? split[y][x].trim() : null;
			}
		}

		return result;
	}

	/**
	 * A cell is true only when it starts with 't' or 'T'; null, empty or other text gives false.
	 * E.g. "true,F;t" becomes true,false,true,false in 2 rows of 2.
	 */
	public static Array2D<boolean[]> convertStringListToBoolArray(String s) {
		String[][] split = parseList(s);
		int colCnt = split[0].length;
		boolean[] values = new boolean[split.length * colCnt];
		for (int y = 0; y < split.length; y++) {
			for (int x = 0; x < colCnt; x++) {
				values[y * colCnt + x] = split[y][x] != null && split[y][x].length() > 0
						&& Character.toLowerCase(split[y][x].charAt(0)) == 't';
			}
		}

		return new Array2D<boolean[]>(values, split.length);
	}

	/**
	 * "nan" in any case gives NaN. Padding nulls and unparsable text end in the catch block and
	 * get the FLOAT default value.
	 */
	public static Array2D<double[]> convertStringListToFloatArray(String s) {
		String[][] split = parseList(s);
		int colCnt = split[0].length;
		double[] values = new double[split.length * colCnt];
		for (int y = 0; y < split.length; y++) {
			for (int x = 0; x < colCnt; x++) {
				try {
					if (split[y][x].equalsIgnoreCase("nan") || split[y][x].equalsIgnoreCase(FLOAT_MISSING_NAN_DISPLAY))
						values[y * colCnt + x] = Double.NaN;
					else
						values[y * colCnt + x] = Double.parseDouble(split[y][x]);
				} catch (Throwable t) {
					values[y * colCnt + x] = (Double) SimpleType.FLOAT.getDefaultValue();
				}
			}
		}

		return new Array2D<double[]>(values, split.length);
	}

	/**
	 * Padding nulls become empty strings, and "NULL" in any case becomes the U+E000 marker, as in
	 * put.
	 */
	public static Array2D<String[]> convertStringListToStringArray(String s) {
		// FIXME: handle escape sequences (e.g. comma, semicolon, etc. might appear in a string)
		String[][] split = parseList(s);
		int colCnt = split[0].length;
		String[] values = new String[split.length * colCnt];
		for (int y = 0; y < split.length; y++) {
			for (int x = 0; x < colCnt; x++) {
				if (split[y][x] == null)
					values[y * colCnt + x] = "";
				else if (split[y][x].equalsIgnoreCase(STRING_MISSING_NULL_DISPLAY))
					values[y * colCnt + x] = "\ue000";
				else
					values[y * colCnt + x] = split[y][x];
			}
		}

		return new Array2D<String[]>(values, split.length);
	}

	/**
	 * Each element is followed by ';', a trailing delimiter that parseList drops again. Output is
	 * a single row, floats go through AttributeRow.FLOAT_FMT, and the string marker shows as
	 * "NULL"; other types give null.
	 */
	public static String tryConvertArrayToStringList(Object obj) {
		if (obj instanceof boolean[]) {
			StringBuilder sb = new StringBuilder();
			for (boolean b : (boolean[]) obj) {
				sb.append(b);
				sb.append(ARRAY_STRING_DELIMITER);
			}
			return sb.toString();
		} else if (obj instanceof double[]) {
			StringBuilder sb = new StringBuilder();
			for (double d : (double[]) obj) {
				sb.append(AttributeRow.FLOAT_FMT.format(d));
				sb.append(ARRAY_STRING_DELIMITER);
			}
			return sb.toString();
		} else if (obj instanceof String[]) {
			StringBuilder sb = new StringBuilder();
			for (String d : (String[]) obj) {
				sb.append(formatStringValueForDisplay(d));
				sb.append(ARRAY_STRING_DELIMITER);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Writes elements one by one without notifying, then sends one update; the row-count key is
	 * left as it was.
	 */
	public void addFloatAttributeArray(IAttributeObject obj, String baseName, double[] arr) {
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			putNoUpdate(obj, baseName, i, arr[i]);
		}
		update(obj);
	}

	/**
	 * Array elements must be non-null, since equalsIgnoreCase is called on each.
	 */
	public void addStringAttributeArray(IAttributeObject obj, String baseName, String[] arr) {
		// NB: entries containing a delimiter can be entered but will be read back
		// oddly
		// TODO: prohibit or escape
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			if (arr[i].equalsIgnoreCase(STRING_MISSING_NULL_DISPLAY))
				putNoUpdate(obj, baseName, i, "\ue000");
			else
				putNoUpdate(obj, baseName, i, arr[i]);
		}
		update(obj);
	}

	public void addBooleanAttributeArray(IAttributeObject obj, String baseName, boolean[] arr) {
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			putNoUpdate(obj, baseName, i, arr[i]);
		}
		update(obj);
	}

	/**
	 * Tries BOOL, then FLOAT, then STR at the sub-object level only; a negative result means no
	 * array of any type.
	 */
	public int getArraySize(IAttributeObject obj, String key) {
		int size = store2.getArraySize(SimpleType.BOOL, obj.getUUID(), obj.getSubObjId(), key);
		if (size < 0) {
			size = store2.getArraySize(SimpleType.FLOAT, obj.getUUID(), obj.getSubObjId(), key);
			if (size < 0) {
				size = store2.getArraySize(SimpleType.STR, obj.getUUID(), obj.getSubObjId(), key);
			}
		}
		return size;
	}

	private String attrDimensionRows(String key) {
		return "/arrayDimRows/" + key;
	}

	public int getNumRows(IAttributeObject obj, String key) {
		return getNumRows(obj.getUUID(), obj.getSubObjId(), key);
	}

	/**
	 * A NaN read is treated as one row; other values are truncated to int.
	 */
	public int getNumRows(UUID obj, int subObj, String key) {
		double val = store2.getFloat(obj, subObj, attrDimensionRows(key));
		return Double.isNaN(val) ? 1 : (int) val;
	}

	/**
	 * Null when no array exists and (0,0) for an empty one. Otherwise the row count is clamped
	 * between 1 and count, and the column count is count / rowCnt, so 12 elements in 3 rows give
	 * (3,4) and 7 in 2 give (2,3).
	 */
	public IntPair getArraySize2D(IAttributeObject obj, String key) {
		int count = getArraySize(obj, key);
		if (count < 0)
			return null;
		if (count == 0) {
			return new IntPair(0, 0);
		}

		int rowCnt = MathUtilities.clamp(1, count, getNumRows(obj, key));

		return new IntPair(rowCnt, count / rowCnt);
	}

	/**
	 * @param obj
	 *            owner of the attribute
	 * @param key
	 *            attribute key
	 * @return value represented as a list, or null if absent
	 */
	public String getArrayAsString(IAttributeObject obj, String key) {
		return getArrayAsString(obj, key, true);
	}

	/**
	 * The type may come from the parent through getType, but values are read from the sub-object
	 * level only; an empty list gives null. Floats use Double.toString rather than FLOAT_FMT, and
	 * with the flag false the U+E000 marker is kept as is.
	 */
	public String getArrayAsString(IAttributeObject obj, String key, boolean enableUnicodeNULLTranslation) {
		SimpleType type = getType(obj, key);
		if (type == null)
			return null;

		StringBuilder buffer = new StringBuilder();
		switch (type) {
		case BOOL:
			BooleanList boolList = store2.getBooleanArray(obj.getUUID(), obj.getSubObjId(), key, new BooleanList());
			if (boolList.isEmpty())
				return null;
			for (int j = 0; j < boolList.getSize(); ++j) {
				buffer.append(boolList.get(j));
				buffer.append(";");
			}
			break;
		case FLOAT:
			DoubleList doubleList = store2.getFloatArray(obj.getUUID(), obj.getSubObjId(), key, new DoubleList());
			if (doubleList.isEmpty())
				return null;

			for (int j = 0; j < doubleList.getSize(); ++j) {
				buffer.append(doubleList.get(j));
				buffer.append(";");
			}
			break;
		case STR:
			RefList stringList = store2.getStringArray(obj.getUUID(), obj.getSubObjId(), key,
					new RefList(String.class));
			if (stringList.isEmpty())
				return null;
			for (int j = 0; j < stringList.getSize(); ++j) {
				String element = (String) stringList.get(j);
				if (enableUnicodeNULLTranslation) {
					element = formatStringValueForDisplay(element);
				}
				buffer.append(element);
				buffer.append(";");
			}
			break;
		default:
			throw new RuntimeException("illegal type");
		}

		return buffer.toString();
	}

	/**
	 * Strings go through the NULL display mapping; other values use toString, so element must not
	 * be null.
	 */
	public static String getElementArrayAsString(Object element) {

		if (element instanceof String) {
			return formatStringValueForDisplay((String) element);
		}

		return element.toString();
	}

	public static String formatStringValueForDisplay(String element) {
		String retVal = element;
		if ("\ue000".equals(element)) {
			retVal = STRING_MISSING_NULL_DISPLAY;
		}
		return retVal;
	}

	/**
	 * Collects names from the parent and, for a sub-object, from its own level too, but adds only
	 * names that hold an array at the sub-object's level to table.
	 */
	public Set<String> getArrayNamesObjectAndParent(IAttributeObject obj, Set<String> table) {
		Set<String> names = new HashSet<>();
		UUID uuid = obj.getUUID();
		getNames(uuid, AttributeStore2.SUBOBJID_PARENT_OBJECT, names);
		if (obj.getSubObjId() != AttributeStore2.SUBOBJID_PARENT_OBJECT)
			getNames(uuid, obj.getSubObjId(), names);
		for (String key : names) {
			if (store2.containsArray(uuid, obj.getSubObjId(), key))
				table.add(key);
		}

		return null;
	}

	/**
	 * Read-only view over the store's UUID set.
	 */
	public Set<UUID> getUUIDs() {
		return Collections.unmodifiableSet(store2.getUUIDs());
	}

}
