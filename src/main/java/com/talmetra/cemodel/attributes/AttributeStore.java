package com.talmetra.cemodel.attributes;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.corebounce.util.Version;

/**
 * The attribute store is used to store attribute values for the model object
 * instances of the scene.
 * <p>
 * Model objects are identified by their UUID in combination with a sub-object
 * ID. The sub-object ID is used to distinguish objects that derive multiple
 * objects from one shape. The sub-object ID {@value #PARENT_OBJECT} denotes the
 * parent object.
 * <p>
 * Values are kept per type (boolean, float, string) in pooled data arrays which
 * are allocated in chunks of {@value #CHUNKSIZE} elements. The keys of an object
 * are stored in sorted, shared key lists.
 */
@Deprecated
@CEContainer
public final class AttributeStore {

	/**
	 * The sub-object ID of the parent object.
	 */
	public final static int PARENT_OBJECT = -1;

	/** Set to true for debug output. */
	private static final boolean DBG = false;

	/** Empty index list returned by getSubObjIdxs(UUID) */
	private static final IntList EMPTY_LIST = new IntList();

	/**
	 * Number of simple attribute elements in a data chunk.
	 */
	private static final int CHUNKSIZE = 4;
	/**
	 * Layout of a startSizeKey long: bits 0-28 hold the start in chunks, bits 29-40 the size (12
	 * bits, 0..4095), bits 41-63 the key list index (23 bits). For example, start chunk 3, size 5
	 * and key list 2 give 3 | 5 << 29 | 2 << 41.
	 */
	private static final int SIZESHIFT = 29;
	private static final int KEYLSHIFT = 41;

	/**
	 * STARTMASK is 2^29 - 1 and SIZEMASK is 2^12 - 1 = 4095, so MAX_DATA_SIZE is 4094.
	 */
	private static final long STARTMASK = (1L << SIZESHIFT) - 1;
	private static final long SIZEMASK = (1L << (KEYLSHIFT - SIZESHIFT)) - 1;

	/** limit to start double the table. */
	private static final int GROWLIMIT = 1 << 20;
	/** limit to start grow the table about constant amount. */
	private static final int GROWSTEP = 1 << 19;

	/** Size of pools and internal arrays at startup. */
	private static final int INITIAL_SIZE = 1024;

	private static final char ARRAY_SUFFIX = '\0';
	private static final char ARRAY_BASE = '0';

	/** Enum values for simple types. */
	private static final CGABackendInfo.SimpleType[] TYPES = CGABackendInfo.SimpleType.values();

	/**
	 * One long per type per object: the slot for type t of object o is startSizeKey[o *
	 * START_AND_SIZE + t].
	 */
	private static final int START_AND_SIZE = TYPES.length;

	/** Deleted value for uuids : high and low bits == -1. */
	private static final UUID DELETED = UUIDGen.newUUID(-1, -1);

	private static final float LOAD_FACTOR = (Version.getWordSize() == 64 ? .3f : .7f);

	/** Maximum number of data elements which an object can have. */
	public static final int MAX_DATA_SIZE = (1 << (KEYLSHIFT - SIZESHIFT)) - 2;

	/** Index inside START_AND_SIZE for boolean data. */
	private static final int BOOLI = 0;
	/** Index inside START_AND_SIZE for double data. */
	private static final int FLOATI = 1;
	/** Index inside START_AND_SIZE for String data. */
	private static final int STRI = 2;

	static {
		// The type indices above must match the enum ordinals.
		try {
			// These constants index useMaps, nextAlloc and the startSizeKey slots, so they must
			// equal the enum ordinals.
			if (CGABackendInfo.SimpleType.BOOL.ordinal() != BOOLI) {
				throw new IllegalStateException("BOOLI  != Type.BOOL.ordinal()");
			} else if (FLOATI != CGABackendInfo.SimpleType.FLOAT.ordinal()) {
				throw new IllegalStateException("FLOATI != Type.FLOAT.ordinal()");
			} else if (STRI != CGABackendInfo.SimpleType.STR.ordinal()) {
				throw new IllegalStateException("STRI   != Type.STR.ordinal()");
			}
		} catch (IllegalStateException e) {
			// The error is printed before being rethrown, and class initialization fails.
			e.printStackTrace();
			throw e;
		}
	}

	/** Private Use Area for Basic Multilingual Plane */
	public static String STRING_MISSING_VALUE = "\uE000";

	/**
	 * Error message used when the number of attributes exceeds
	 * {@link #MAX_DATA_SIZE}. The {@link UUID} is appended to it.
	 */
	public static final String MSG_NUMBER_OF_ATTRIBUTES_EXCEEDS_LIMIT = "Number of attribute elements exceeds "
			+ MAX_DATA_SIZE + " for object ";

	/** The table of uuids. */
	@CEMember
	private UUID[] uuids = new UUID[INITIAL_SIZE];

	/** The table of sub-object IDs. */
	@CEMember
	private int[] subObjId = new int[uuids.length];

	/**
	 * A table of indexes into the data arrays. The array stores consecutive values
	 * for each attribute type. DataStart, DataSize and the index into the key list
	 * are packed into one long: bits 41-63 are the index of the key list inside
	 * {@link #keyLists}, bits 29-40 are DataSize and bits 0-28 are DataStart in
	 * chunks.
	 */
	@CEMember
	private long[] startSizeKey = new long[uuids.length * START_AND_SIZE];

	/** The lists of valid keys referenced by startSizeKey. */
	@CEMember
	String[][] keyLists = new String[32][];

	/**
	 * Boolean values stored in single bits.
	 */
	@CEMember
	private BitSet bdata = new BitSet();

	/** Chunk allocation maps, one per type. */
	@CEMember
	private BitSet[] useMaps = new BitSet[TYPES.length];

	/**
	 * Next chunk to start searching from when allocating, per type.
	 */
	@CEMember
	private int[] nextAlloc = new int[TYPES.length];

	/** Double values. */
	@CEMember
	private double[] fdata = new double[INITIAL_SIZE];

	/** String values. */
	@CEMember
	private String[] sdata = new String[INITIAL_SIZE];

	/** Size, can not be derived from length of uuids anymore. */
	@CEMember
	private int size;

	/** Fast access to uuid lists cached to object indexes by uuid. */
	private Map<UUID, IntList> subObjIdxCache = new IdentityHashMap<UUID, IntList>();

	/** Cached uuid set for performance reasons. */
	private Set<UUID> uuidCache;

	public AttributeStore() {
		this(null);
	}

	public AttributeStore(final CEJournal journal) {
		for (int i = 0; i < useMaps.length; ++i) {
			useMaps[i] = new BitSet();
		}
		// Key list 0 is the empty list used for types without attributes.
		keyLists[0] = ClassUtilities.EMPTY_StringA;
		memTracker = new MemoryTrackerObject() {
			@Override
			public String getMemoryTrackerName() {
				return "AttributeStore";
			}

			@Override
			public String getMemoryTrackerInfo() {
				return getStats().replace('\n', ',');
			}

			@Override
			public long getMemoryTrackerSize() {
				// Computed once and cached until memSize is set back to 0.
				if (0 == memSize) {
					memSize = ClassUtilities.deepSizeOf(this);
				}
				return memSize;
			}
		};
	}

	/**
	 * Rebuilds the cache of object indexes per UUID from the uuid table.
	 */
	public void initIndexList() {
		// subObjIdxCache is not a @CEMember field, unlike uuids; this builds it again from the
		// table.
		if (!subObjIdxCache.isEmpty()) {
			subObjIdxCache.clear();
		}
		final UUID[] uuids = this.uuids;
		for (int i = 0; i < uuids.length; i++) {
			if (isOccupied(uuids, i)) {
				IntList sublist = subObjIdxCache.get(uuids[i]);
				if (sublist == null) {
					sublist = new IntList();
					subObjIdxCache.put(uuids[i], sublist);
				}
				sublist.add(i);
			}
		}
	}

	/* Compaction control. */

	/**
	 * Enables or disables compaction of the store.
	 * 
	 * @return the previous setting.
	 */
	public boolean setAllowCompact(final boolean allow) {
		// While false, compactTable returns at once, even when forced.
		final boolean old = allowCompact;
		allowCompact = allow;
		return old;
	}

	/** Compacts when reasonable. Only when allowed, of course. */
	private boolean allowCompact = true;

	/* Hash data for a non-standard hash map based on UUIDs. */

	private static int hash(final UUID uuid, final int subObjId) {
		return (uuid.hashCode() ^ (subObjId * 7919));
	}

	private MemoryTrackerObject memTracker = null;
	long memSize = 0;

	/**
	 * Creates the name of a key referencing a single value inside an array.
	 */
	public static String arrayEntry(final String key, final int index) {
		// The index is one char before the key and ARRAY_SUFFIX comes after it. For example, key
		// "a" and index 2 give '2', "a", '\0'. The index must keep ARRAY_BASE + index within the
		// char range.
		return new StringBuilder(key.length() + 2).append((char) (ARRAY_BASE + index)).append(key)
				.append(ARRAY_SUFFIX).toString();
	}

	/** Returns true if an entry in a list is meant for the given key. */
	private static boolean matchesArrayEntry(final String entry, final String key) {
		// A match needs length key.length() + 2, ARRAY_SUFFIX last and the key in between. The
		// index char is not checked, so every index matches.
		final int ekl = entry.length();

		int e_idx = key.length() + 1;
		if (ekl != e_idx + 1 || entry.charAt(e_idx) != ARRAY_SUFFIX) {
			// Length not correct or not the special array suffix character.
			return false;
		}

		while (e_idx-- > 1) {
			if (key.charAt(e_idx - 1) != entry.charAt(e_idx)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the index of the array entry or -1 if the entry is not referencing an
	 * array entry.
	 */
	public static int matchesAnyArrayEntry(final String key) {
		final int e_idx = key.length();
		// An empty key throws StringIndexOutOfBoundsException here.
		if (key.charAt(e_idx - 1) != ARRAY_SUFFIX) {
			// Not the special array suffix character.
			return -1;
		}

		// For example, '2' gives index 2.
		return key.charAt(0) - ARRAY_BASE;
	}

	/* Support for lists. */

	/**
	 * Answers the dataStart for the given type and object index, which is the index
	 * in the data arrays (bit index for bdata) where the values of the object are.
	 * 
	 * @return The index into the arrays for the start of the entries.
	 */
	private int dataStart(final int type, final int objIdx) {
		// The start is stored in chunks, so a stored 3 gives element index 12.
		return (int) ((startSizeKey[objIdx * START_AND_SIZE + type] & STARTMASK) * CHUNKSIZE);
	}

	private int dataSize(final int type, final int i) {
		return (int) ((startSizeKey[i * START_AND_SIZE + type] >>> SIZESHIFT) & SIZEMASK);
	}

	private static long startSizeKeys(final int dataStart, final long size, final long keyLsIdx) {
		// dataStart must be a multiple of CHUNKSIZE, since the division drops any remainder.
		// Nothing is masked, so size must stay below 4096 and keyLsIdx below 2^23, or the fields
		// overlap.
		return (dataStart / CHUNKSIZE) | (size << SIZESHIFT) | (keyLsIdx << KEYLSHIFT);
	}

	private String[] getKeyList(final int type, final int objIdx) {
		return keyLists[getKeyListIdx(type, objIdx)];
	}

	public String[][] getKeyLists() {
		return keyLists;
	}

	private int getKeyListIdx(final int type, final int objIdx) {
		// No mask is needed: the index sits in the topmost bits, and >>> shifts in zeros.
		return (int) (startSizeKey[objIdx * START_AND_SIZE + type] >>> KEYLSHIFT);
	}

	private static boolean isOccupied(final UUID[] uuids, final int i) {
		final UUID u = uuids[i];
		return u != null && u != DELETED;
	}

	private int getOrAllocateObjIdx(final UUID uuid, final int subObjId) {
		int hash = hash(uuid, subObjId);
		final int max = uuids.length;

		final UUID[] uuids = this.uuids;
		final int[] subObjIds = this.subObjId;
		int i = -1;
		int count = 0;
		do {
			// The mask clears the sign bit so the modulo is never negative. Probing is linear, one
			// slot further per step, and wraps around.
			final int objIdx = ((hash & 0x7FFFFFFF) % max);
			final UUID id = uuids[objIdx];
			if (id != null) {
				if (id == DELETED) {
					// The first tombstone is kept for reuse, but probing goes on until a null
					// slot, so an existing entry further along is still found.
					if (i == -1) {
						i = objIdx;
					}
				}
				// UUIDs are matched by reference (==), as in the identity maps, so an equal but
				// distinct UUID instance counts as another object.
				if (id == uuid && subObjIds[objIdx] == subObjId) {
					return objIdx;
				}
			} else {
				if (i == -1) {
					i = objIdx;
				}
				break;
			}

			++count;
			++hash;
		} while (count < max);

		// Insert new entry.
		size++;
		// Slots are reached only through getOrAllocateObjIdx, so size and subObjIdxCache are
		// updated here along with the tables.
		uuids[i] = uuid;
		subObjIds[i] = subObjId;
		// startSizeKey is not filled here; it is set when the first value
		// is stored.

		// Fix subObjIdx cache
		IntList subObjIdxList = subObjIdxCache.get(uuid);
		if (subObjIdxList == null) {
			subObjIdxList = new IntList();
			subObjIdxCache.put(uuid, subObjIdxList);
		}
		assert !subObjIdxList.contains(i);
		subObjIdxList.add(i);

		uuidCache = null;
		return i;
	}

	private int getObjIdx(final UUID uuid, final int subObjId) {
		int hash = hash(uuid, subObjId);
		final int max = uuids.length;

		final UUID[] uuids = this.uuids;
		final int[] subObjIds = this.subObjId;
		int count = 0;
		do {
			final int objIdx = ((hash & 0x7FFFFFFF) % max);
			final UUID id = uuids[objIdx];
			if (id == null) {
				return -1;
			}

			if (id == uuid && subObjIds[objIdx] == subObjId) {
				return objIdx;
			}
			++count;
			++hash;
		} while (count < max);

		// Table has no free slot left: compact it.
		compactTable(true);

		return -1;
	}

	/**
	 * Creates a new, larger table if the load factor would be exceeded and moves
	 * all entries into it.
	 * 
	 * @param addedItems
	 *            Is a numeric hint on how many items might be added in the next run
	 *            of the add-method. So it can be allocated in time. Be generous, it
	 *            is OK, if it is too large.
	 * @return if it did grow.
	 */
	private boolean growTable(final int addedItems) {
		// For example, with LOAD_FACTOR .3 a table of 1024 grows once size plus addedItems passes
		// 307.
		if ((size + addedItems) > LOAD_FACTOR * uuids.length) {

			int len = uuids.length * 2;
			if (len > GROWLIMIT) {
				len = uuids.length + GROWSTEP;
			}
			// The new table also gets at least twice addedItems more slots.
			len = Math.max(len, uuids.length + addedItems * 2);

			final UUID[] oldUuids = uuids;
			final int[] oldIds = subObjId;
			final long[] oldStSzKey = startSizeKey;
			uuids = new UUID[len];
			subObjId = new int[len];
			startSizeKey = new long[len * START_AND_SIZE];
			subObjIdxCache = new IdentityHashMap<UUID, IntList>();
			size = 0;

			// Reinserting through getOrAllocateObjIdx rebuilds size and subObjIdxCache and drops
			// tombstones. Object indices held by callers are stale afterwards.
			for (int i = 0; i < oldUuids.length; ++i) {
				if (oldUuids[i] != null && oldUuids[i] != DELETED) {
					final int objIdx = getOrAllocateObjIdx(oldUuids[i], oldIds[i]);
					// Descriptors are copied as they are; they point into the data arrays, which
					// do not move.
					arraycopy(oldStSzKey, i * START_AND_SIZE, startSizeKey, objIdx * START_AND_SIZE, START_AND_SIZE);
				}
			}

			// The data arrays are left untouched here.
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the object has any attribute under the array key.
	 */
	public boolean contains(final UUID uuid, final int subObjId, final String key, final int idx) {
		return contains(uuid, subObjId, AttributeStore.arrayEntry(key, idx));
	}

	public boolean contains(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx < 0) {
			return false;
		} else if (getDataIndex(FLOATI, objIdx, key) >= 0) {
			return true;
		} else if (getDataIndex(STRI, objIdx, key) >= 0) {
			return true;
		} else if (getDataIndex(BOOLI, objIdx, key) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Like contains, but only answers true, if an array of values was defined under
	 * the key.
	 */
	public boolean containsMap(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx < 0) {
			return false;
		} else {
			for (final CGABackendInfo.SimpleType t : TYPES) {
				if (containsMapKey(t.ordinal(), objIdx, key)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean containsMapKey(final int keyListType, final int objIdx, final String key) {
		final String[] keysList = getKeyList(keyListType, objIdx);
		int i = dataSize(keyListType, objIdx);
		while (i-- > 0) {
			if (AttributeStore.matchesArrayEntry(keysList[i], key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Answers the index of a key list equal to oldKeyList without the entry at
	 * removeIdx, allocating a new key list if there is none.
	 */
	private int removeKeyListIdx(final String[] oldKeyList, final int oldLength, final int removeIdx) {
		for (int i = 1; i < keyLists.length; ++i) {
			if (keyLists[i] == null) {
				keyLists[i] = (String[]) ArrayUtilities.remove(oldKeyList, removeIdx);
				return i;
			} else if (matchesWithoutKey(keyLists[i], oldKeyList, oldLength, removeIdx)) {
				return i;
			}
		}

		// Extend the lists.
		final int newSize = keyLists.length;
		keyLists = Arrays.copyOf(keyLists, newSize * 2);
		keyLists[newSize] = (String[]) ArrayUtilities.remove(oldKeyList, removeIdx);
		return newSize;
	}

	/**
	 * Answers the index of a key list which matches the keys from oldKeyList with
	 * newKey inserted at replaceIdx, allocating a new key list if there is none.
	 */
	private int getOrAllocateKeyListIdx(final String[] oldKeyList, final int oldLength, final int replaceIdx,
			final String newKey) {

		// Optimization for appending data.
		if (replaceIdx == oldKeyList.length) {
			for (int i = 1; i < keyLists.length; ++i) {
				if (keyLists[i] == null) {
					keyLists[i] = (String[]) ArrayUtilities.append(oldKeyList, TextUtilities.intern(newKey));
					return i;
				} else if (matchesWithKey(keyLists[i], oldKeyList, oldLength, replaceIdx, newKey)) {
					return i;
				} else if (Arrays.equals(keyLists[i], oldKeyList)) {
					// A list equal to the old one is extended in place instead of copied. Every
					// object using that list reads only its first dataSize keys, so appending a
					// key at the end leaves their view unchanged.
					keyLists[i] = (String[]) ArrayUtilities.append(oldKeyList, TextUtilities.intern(newKey));
					return i;
				}
			}
		} else {
			// Go through the lists, see there's a matching entry.
			for (int i = 1; i < keyLists.length; ++i) {
				if (keyLists[i] == null) {
					keyLists[i] = newKeyList(oldKeyList, oldLength, replaceIdx, newKey);
					return i;
				} else if (matchesWithKey(keyLists[i], oldKeyList, oldLength, replaceIdx, newKey)) {
					return i;
				}
			}
		}

		// Extend the lists.
		final int newSize = keyLists.length;
		keyLists = Arrays.copyOf(keyLists, newSize * 2);
		keyLists[newSize] = newKeyList(oldKeyList, oldLength, replaceIdx, newKey);
		return newSize;
	}

	private static String[] newKeyList(final String[] oldKeyList, final int oldLength, final int replaceIdx,
			final String newKey) {
		final String[] keyArray = new String[oldLength + 1];
		arraycopy(oldKeyList, 0, keyArray, 0, replaceIdx);
		keyArray[replaceIdx] = TextUtilities.intern(newKey);
		arraycopy(oldKeyList, replaceIdx, keyArray, replaceIdx + 1, oldLength - replaceIdx);
		return keyArray;
	}

	/**
	 * Answers whether keyList starts with the first oldLength keys of oldKeyList with newKey
	 * inserted at replaceIdx. keyList may be longer than that, because an object reads a key list
	 * only up to its own dataSize. Apart from newKey, keys are compared by reference, not by
	 * equals.
	 */
	private static boolean matchesWithKey(final String[] keyList, final String[] oldKeyList, final int oldLength,
			final int replaceIdx, final String newKey) {
		// Check if there's already a matching keylist.
		if (keyList.length < oldLength + 1) {
			// Number of entires does not fit.
			return false;
		} else if (!keyList[replaceIdx].equals(newKey)) {
			// Replacement does not match.
			return false;
		}

		// Check indices after replace position. Start at the back,
		// since it is faster in most cases. Some key list references
		// might be shared, so check for identity.
		int i = oldLength;
		while (--i >= replaceIdx) {
			if (keyList[i + 1] != oldKeyList[i]) {
				// Keys (-references) do not match.
				return false;
			}
		}

		// Check indices before replace position.
		i = replaceIdx;
		while (i-- > 0) {
			if (keyList[i] != oldKeyList[i]) {
				// Keys (-references) do not match.
				return false;
			}
		}

		// No mismatch found, lists match.
		return true;
	}

	/**
	 * Answers whether keyList starts with the first oldLength keys of oldKeyList minus the one at
	 * removeIdx. Longer lists match, and keys are compared by reference.
	 */
	private static boolean matchesWithoutKey(final String[] keyList, final String[] oldKeyList, final int oldLength,
			final int removeIdx) {
		// Check if there's already a matching keylist.
		if (keyList.length < oldLength - 1) {
			// Number of entires does not fit.
			return false;
		}

		// Check indices after remove position. Start at the back,
		// since it is faster in most cases. Some key list references
		// might be shared, so check for identity.
		int i = oldLength;
		while (--i >= removeIdx + 1) {
			if (keyList[i - 1] != oldKeyList[i]) {
				// Keys (-references) do not match.
				return false;
			}
		}

		// Check indices before remove position.
		i = removeIdx;
		while (i-- > 0) {
			if (keyList[i] != oldKeyList[i]) {
				// Keys (-references) do not match.
				return false;
			}
		}

		// No mismatch found, lists match.
		return true;
	}

	/* find/put/get dataIdx given objectIdx and key. */

	/**
	 * Answers the data index (index in fdata or sdata, bit in bdata) where the key
	 * is stored for a given object index. Allocates space and enlarges arrays if
	 * not found.
	 * 
	 * @param key
	 *            Name of the value for which an index should be found/created.
	 * @return Index of the value in the data array of the given type.
	 */
	private int getOrAllocateDataIdx(final int objIdx, final String key, final int type) {
		assert !key.endsWith(".src") || key.startsWith("/ce/");

		final int dataStart = dataStart(type, objIdx);
		final int dataSize = dataSize(type, objIdx);
		final String[] keys = getKeyList(type, objIdx);

		// binarySearch is called directly rather than getKeyIndex, because the insertion point
		// encoded as -(i + 1) is needed below; getKeyIndex answers a plain -1 for short lists.
		final int i = dataSize > 0 ? binarySearch(keys, dataSize, key) : -1;
		final int pos;
		if (i < 0) {
			if (dataSize == 0) {
				// A zeroed slot decodes to start 0, size 0 and key list 0 (the empty list), so an
				// object's first value of a type always gets a fresh one-chunk block.
				startSizeKey[objIdx * START_AND_SIZE + type] = startSizeKeys(allocDataChunk(type, 1), 1,
						getOrAllocateKeyListIdx(keys, dataSize, 0, key));
				pos = dataStart(type, objIdx);
			} else if (dataSize % CHUNKSIZE == 0 && !tryAllocateMapChunkFree(type, dataStart + dataSize + 1)) {
				// No room to grow in place: move the values to a new chunk.
				final int idx = (-i - 1);

				// Reached when the last chunk is full and the chunk after it is taken. The values
				// move to a block one chunk larger, e.g. dataSize 8 fills 2 chunks and moves to 3.
				final int newChunk = allocDataChunk(type, ((dataSize / CHUNKSIZE) + 1));
				final int part1Len = idx;

				if (part1Len > 0) {
					switch (type) {
					case BOOLI:
						bitcopy(bdata, dataStart, bdata, newChunk, part1Len);
						break;
					case FLOATI:
						arraycopy(fdata, dataStart, fdata, newChunk, part1Len);
						break;
					case STRI:
						arraycopy(sdata, dataStart, sdata, newChunk, part1Len);
						break;
					}
				}

				// pos leaves a one-slot gap between the two copied parts; the caller writes the
				// new value there.
				pos = part1Len + newChunk;

				final int part2Len = dataSize - idx;
				if (part2Len > 0) {
					switch (type) {
					case BOOLI:
						bitcopy(bdata, dataStart + part1Len, bdata, pos + 1, part2Len);
						break;
					case FLOATI:
						arraycopy(fdata, dataStart + part1Len, fdata, pos + 1, part2Len);
						break;
					case STRI:
						arraycopy(sdata, dataStart + part1Len, sdata, pos + 1, part2Len);
						break;
					}
				}

				// Freed only after both copies: freeing clears the old bits and nulls the old
				// strings. newChunk was reserved before, so it cannot overlap the old range.
				// Freeing also zeroes the slot, which is rewritten below.
				freeDataChunk(type, objIdx);

				startSizeKey[objIdx * START_AND_SIZE + type] = startSizeKeys(newChunk, dataSize + 1,
						getOrAllocateKeyListIdx(keys, dataSize, pos - newChunk, key));
			} else {
				// Reached when the last chunk still has room, or when tryAllocateMapChunkFree has
				// just reserved the chunk directly after it. Values from the insertion point on
				// move right by one.
				final int pos_ = (-i - 1);
				final int len = dataSize - pos_;
				startSizeKey[objIdx * START_AND_SIZE + type] = startSizeKeys(dataStart, dataSize + 1,
						getOrAllocateKeyListIdx(keys, dataSize, pos_, key));
				pos = pos_ + dataStart;
				if (len > 0) {
					// For size to increase by one, we add one free slot to pos.
					switch (type) {
					case BOOLI:
						bitcopy(bdata, pos, bdata, pos + 1, len);
						break;
					case FLOATI:
						arraycopy(fdata, pos, fdata, pos + 1, len);
						break;
					case STRI:
						arraycopy(sdata, pos, sdata, pos + 1, len);
						break;
					}
				}
			}
		} else {
			pos = dataStart + i;
		}

		return pos;
	}

	private static void bitcopy(final BitSet src, final int srcPos, final BitSet dest, final int destPos,
			final int len) {
		// When dest lies after src, bits are copied from the back so that overlapping ranges work.
		if (srcPos < destPos) {
			int dP = destPos + len;
			int sP = srcPos + len;
			int count = len;
			while (count-- > 0) {
				--dP;
				--sP;
				dest.set(dP, src.get(sP));
			}
		} else {
			int dP = destPos;
			int sP = srcPos;
			int count = len;
			while (count-- > 0) {
				dest.set(dP++, src.get(sP++));
			}
		}
	}

	private static void arraycopy(final double[] src, final int srcPos, final double[] dest, final int destPos,
			final int len) {
		switch (len) {
		case 0:
			break;
		case 1:
			dest[destPos] = src[srcPos];
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// Short ranges are copied by hand. The order depends on direction so that overlapping
			// ranges within one array work.
			if (srcPos < destPos) {
				// Move data backwards to avoid trouble with overlapping areas.
				int dP = destPos + len;
				int sP = srcPos + len;
				int count = len;
				while (count-- > 0) {
					--dP;
					--sP;
					dest[dP] = src[sP];
				}
			} else {
				int dP = destPos;
				int sP = srcPos;
				int count = len;
				while (count-- > 0) {
					dest[dP++] = src[sP++];
				}
			}
			break;
		default:
			System.arraycopy(src, srcPos, dest, destPos, len);
		}
	}

	private static void arraycopy(final long[] src, final int srcPos, final long[] dest, final int destPos,
			final int len) {
		switch (len) {
		case 0:
			break;
		case 1:
			dest[destPos] = src[srcPos];
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (srcPos < destPos) {
				// Move data backwards to avoid trouble with overlapping areas.
				int dP = destPos + len;
				int sP = srcPos + len;
				int count = len;
				while (count-- > 0) {
					--dP;
					--sP;
					dest[dP] = src[sP];
				}
			} else {
				int dP = destPos;
				int sP = srcPos;
				int count = len;
				while (count-- > 0) {
					dest[dP++] = src[sP++];
				}
			}
			break;
		default:
			System.arraycopy(src, srcPos, dest, destPos, len);
		}
	}

	private static void arraycopy(final String[] src, final int srcPos, final String[] dest, final int destPos,
			final int len) {
		switch (len) {
		case 0:
			break;
		case 1:
			dest[destPos] = src[srcPos];
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (srcPos < destPos) {
				// Move data backwards to avoid trouble with overlapping areas.
				int dP = destPos + len;
				int sP = srcPos + len;
				int count = len;
				while (count-- > 0) {
					--dP;
					--sP;
					dest[dP] = src[sP];
				}
			} else {
				int dP = destPos;
				int sP = srcPos;
				int count = len;
				while (count-- > 0) {
					dest[dP++] = src[sP++];
				}
			}
			break;
		default:
			System.arraycopy(src, srcPos, dest, destPos, len);
		}
	}

	/**
	 * Answers the first run of at least n clear bits at or after startAt, or -1. Once no set bit
	 * follows, everything from start up to maxIdx counts as free.
	 */
	private int findFreeBlock(final BitSet marks, final int startAt, final int maxIdx, final int n) {
		int idx = startAt;
		// A search that already starts at 0 gets no second pass.
		int loop = idx == 0 ? 1 : 0;
		for (;;) {
			// Find start of free space.
			final int start = marks.nextClearBit(idx);
			final int end = marks.nextSetBit(start);

			if (end < 0) {
				// The strict < asks for a run that ends before maxIdx.
				if (start + n < maxIdx) {
					return start;
				} else if (loop != 0) {
					return -1;
				}
				// Past the end, the search wraps once to the beginning.
				return findFreeBlock(marks, 0, maxIdx, n);
			} else if ((end - start) >= n) {
				return start;
			}

			idx = end;
		}
	}

	private int allocDataChunk(final int type, final int chunkCount) {
		final BitSet marks = useMaps[type];
		int chunkIdx;

		switch (type) {
		case BOOLI:
			// The bit pool has no upper bound, because BitSet grows on set.
			chunkIdx = findFreeBlock(marks, 0, Integer.MAX_VALUE, chunkCount);
			break;
		case FLOATI:
			chunkIdx = findFreeBlock(marks, nextAlloc[type], (fdata.length / CHUNKSIZE), chunkCount);
			if (chunkIdx < 0) {
				// No free run in the array: the block is appended at the old end and the array is
				// grown to hold it.
				chunkIdx = fdata.length / CHUNKSIZE;
				growDataStore(type, chunkCount);
			}
			break;
		case STRI:
			chunkIdx = findFreeBlock(marks, nextAlloc[type], (sdata.length / CHUNKSIZE), chunkCount);
			if (chunkIdx < 0) {
				chunkIdx = sdata.length / CHUNKSIZE;
				growDataStore(type, chunkCount);
			}
			break;
		default:
			chunkIdx = -1;
			break;
		}
		// The next search starts just after this block.
		nextAlloc[type] = chunkIdx + chunkCount;
		marks.set(chunkIdx, chunkIdx + chunkCount);
		// Answers an element index, e.g. chunk 3 gives 12.
		return chunkIdx * CHUNKSIZE;
	}

	private void growDataStore(final int type, final int chunkCount) {
		final int oldCount;
		switch (type) {
		case BOOLI:
			// The bit pool grows by itself.
			return;
		case FLOATI:
			oldCount = fdata.length;
			break;
		case STRI:
			oldCount = sdata.length;
			break;
		default:
			oldCount = 0;
			break;
		}

		// For example, 1024 becomes 2048. Past 2^20 elements the array grows by 2^19 instead, but
		// always by at least chunkCount chunks.
		int newSize = oldCount * 2;
		if (newSize > GROWLIMIT) {
			newSize = oldCount + GROWSTEP;
		}
		newSize = Math.max(newSize, oldCount + chunkCount * CHUNKSIZE);
		switch (type) {
		case FLOATI:
			fdata = Arrays.copyOf(fdata, newSize);
			break;
		case STRI:
			sdata = Arrays.copyOf(sdata, newSize);
			break;
		}
	}

	/**
	 * Answers the index into the data arrays (fdata, bdata and sdata) under which
	 * the value for the given name is stored. This does not allocate any index. For
	 * that, call {@link #getOrAllocateDataIdx}.
	 */
	private int getDataIndex(final int type, final int objIdx, final String key) {
		final int i = getKeyIndex(getKeyList(type, objIdx), dataSize(type, objIdx), key);
		return (i < 0 ? i : dataStart(type, objIdx) + i);
	}

	private void remove(final int objIdx, final int type1, final int type2, final String key) {
		removeDataEntry(type1, objIdx, getDataIndex(type1, objIdx, key));
		removeDataEntry(type2, objIdx, getDataIndex(type2, objIdx, key));
	}

	/* Put values for key. */

	/**
	 * Sets the boolean value with given name, removing values of other types
	 * stored under that name.
	 */
	public void put(final UUID uuid, final int subObjId, final String key, final boolean value) {
		final int objIdx = getOrAllocateObjIdx(uuid, subObjId);
		// The limit is checked before the key is looked up, so at the limit even overwriting an
		// existing key throws.
		if (dataSize(BOOLI, objIdx) == MAX_DATA_SIZE) {
			throw new RuntimeException(MSG_NUMBER_OF_ATTRIBUTES_EXCEEDS_LIMIT + uuid.toString());
		}
		// A name holds a value of one type only, so values of the other two types under that name
		// are dropped first.
		remove(objIdx, FLOATI, STRI, key);
		final int dataIdx = getOrAllocateDataIdx(objIdx, key, BOOLI);
		// growTable may rehash and move objIdx, but it leaves the data arrays alone, so dataIdx
		// stays valid. objIdx must not be used after this call.
		growTable(1);
		bdata.set(dataIdx, value);
		assert invariant();
	}

	/**
	 * Sets the double value with given name, removing values of other types
	 * stored under that name.
	 */
	public void put(final UUID uuid, final int subObjId, final String key, final double value) {
		final int objIdx = getOrAllocateObjIdx(uuid, subObjId);
		if (dataSize(FLOATI, objIdx) == MAX_DATA_SIZE) {
			throw new RuntimeException(MSG_NUMBER_OF_ATTRIBUTES_EXCEEDS_LIMIT + uuid.toString());
		}
		remove(objIdx, BOOLI, STRI, key);
		final int dataIdx = getOrAllocateDataIdx(objIdx, key, FLOATI);
		growTable(1);
		fdata[dataIdx] = value;
		assert invariant();
	}

	/**
	 * Sets the string value with given name, removing values of other types
	 * stored under that name.
	 */
	public void put(final UUID uuid, final int subObjId, final String key, final String value) {
		final int objIdx = getOrAllocateObjIdx(uuid, subObjId);
		if (dataSize(STRI, objIdx) == MAX_DATA_SIZE) {
			throw new RuntimeException(MSG_NUMBER_OF_ATTRIBUTES_EXCEEDS_LIMIT + uuid.toString());
		}
		remove(objIdx, BOOLI, FLOATI, key);
		final int dataIdx = getOrAllocateDataIdx(objIdx, key, STRI);
		growTable(1);
		sdata[dataIdx] = value;
		assert invariant();
	}

	/**
	 * Sets the boolean array element with given name and index.
	 */
	public void put(final UUID uuid, final int subObjId, final String key, final int idx, final boolean value) {
		put(uuid, subObjId, AttributeStore.arrayEntry(key, idx), value);
	}

	/**
	 * Sets the double array element with given name and index.
	 */
	public void put(final UUID uuid, final int subObjId, final String key, final int idx, final double value) {
		put(uuid, subObjId, arrayEntry(key, idx), value);
	}

	/**
	 * Sets the string array element with given name and index.
	 */
	public void put(final UUID uuid, final int subObjId, final String key, final int idx, final String value) {
		put(uuid, subObjId, AttributeStore.arrayEntry(key, idx), value);
	}

	/* Fetch values for key. */

	/**
	 * Answers the boolean value stored under that name or false if no value is
	 * defined.
	 */
	public boolean getBoolean(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx < 0) {
			return false;
		} else {
			final int dataIdx = getDataIndex(BOOLI, objIdx, key);
			return dataIdx < 0 ? false : bdata.get(dataIdx);
		}
	}

	/**
	 * Answers the double value stored under that name or Double.NaN if no such one
	 * exists.
	 */
	public double getFloat(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx < 0) {
			return Double.NaN;
		} else {
			final int dataIdx = getDataIndex(FLOATI, objIdx, key);
			return dataIdx < 0 ? Double.NaN : fdata[dataIdx];
		}
	}

	/**
	 * Answers the String value stored under that name or null if no such one
	 * exists.
	 */
	public String getString(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx < 0) {
			return null;
		} else {
			final int dataIdx = getDataIndex(STRI, objIdx, key);
			return dataIdx < 0 ? null : sdata[dataIdx];
		}
	}

	/**
	 * Answers the boolean array element stored under that name and index or false
	 * if no value is defined.
	 */
	public boolean getBoolean(final UUID uuid, final int subObjId, final String key, final int idx) {
		return getBoolean(uuid, subObjId, arrayEntry(key, idx));
	}

	/**
	 * Answers the double array element stored under that name and index or
	 * Double.NaN if no such one exists.
	 */
	public double getFloat(final UUID uuid, final int subObjId, final String key, final int idx) {
		return getFloat(uuid, subObjId, arrayEntry(key, idx));
	}

	/**
	 * Answers the String array element stored under that name and index or null if
	 * no such one exists.
	 */
	public String getString(final UUID uuid, final int subObjId, final String key, final int idx) {
		return getString(uuid, subObjId, arrayEntry(key, idx));
	}

	/* Removal of elements. */

	/**
	 * Removes the entry at dataIdx from the pool of the given type. Answers the
	 * number of entries the object has left in that pool.
	 */
	private int removeDataEntry(final int type, final int objIdx, final int dataIdx) {
		final long[] ssk = startSizeKey;
		final int dataSize = dataSize(type, objIdx);

		// A negative index means the key is absent, and nothing changes.
		if (dataIdx < 0) {
			return dataSize;
		}

		final int dataStart = dataStart(type, objIdx);
		// Removing the only entry frees all chunks and zeroes the slot.
		if (dataSize == 1) {
			freeDataChunk(type, objIdx);
		} else {
			// Number of entries after dataIdx; they move left by one.
			final int length = dataStart + dataSize - (dataIdx + 1);
			switch (type) {
			case BOOLI:
				bitcopy(bdata, dataIdx + 1, bdata, dataIdx, length);
				break;
			case FLOATI:
				arraycopy(fdata, dataIdx + 1, fdata, dataIdx, length);
				break;
			case STRI:
				arraycopy(sdata, dataIdx + 1, sdata, dataIdx, length);
				break;
			}

			final int newKeyListIdx;
			// When the last key goes, the old list still serves, because the object now reads only
			// its first dataSize - 1 keys.
			if (dataIdx - dataStart != dataSize - 1) {
				final String[] oldKeys = getKeyList(type, objIdx);
				newKeyListIdx = removeKeyListIdx(oldKeys, dataSize, dataIdx - dataStart);
			} else {
				newKeyListIdx = getKeyListIdx(type, objIdx);
			}

			ssk[objIdx * START_AND_SIZE + type] = startSizeKeys(dataStart, (dataSize - 1), newKeyListIdx);

			// The old size left one entry in the last chunk, and that chunk is now empty. For
			// example, start 0 and size 5 free chunk 5 / 4 = 1.
			if ((dataSize % CHUNKSIZE) == 1) {
				useMaps[type].clear(((dataStart + dataSize) / CHUNKSIZE));
			}
		}

		return dataSize - 1;
	}

	/* Removal of elements, lists and objects. */

	/**
	 * Removes the attribute if it exists. Removes the object entry if no
	 * attributes are left.
	 */
	public void remove(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			int totalSize = 0;
			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int i = t.ordinal();
				final int idx = getDataIndex(i, objIdx, key);
				totalSize += removeDataEntry(i, objIdx, idx);
			}

			if (totalSize == 0) {
				removeObjectEntry(objIdx);
			}
		}
		assert invariant();
	}

	/** Removes an entry from uuids and the object and subobject index. */
	private void removeObjectEntry(final int objIdx) {
		// Data chunks are not freed here; callers free them first.
		final IntList objIdxList = subObjIdxCache.get(uuids[objIdx]);
		if (objIdxList != null) {
			objIdxList.remove(objIdxList.indexOf(objIdx));
			if (objIdxList.isEmpty()) {
				subObjIdxCache.remove(uuids[objIdx]);
			}
		}
		uuidCache = null;
		// A tombstone, not null: probe chains that pass this slot must go on to entries behind it.
		// Tombstones disappear on the next rehash.
		uuids[objIdx] = DELETED;
		size--;
	}

	/**
	 * Rehashes into a smaller table and shrinks the data arrays if forced or if
	 * the table is sparsely used. Does nothing while compaction is not allowed.
	 */
	public void compactTable(final boolean force) {

		if (!allowCompact) {
			return;
		}

		// A zero memSize makes the tracker compute the size again.
		memSize = 0;

		// For example, with length 8192 and LOAD_FACTOR .3 this runs once size + 1024 < 1966.08,
		// i.e. size 942 or less.
		if (force || (size + INITIAL_SIZE) < (uuids.length * LOAD_FACTOR * 0.8)) {

			// For example, size 100 with LOAD_FACTOR .3 gives 333 + 1024 = 1357 slots.
			int prefLen = (int) (size / LOAD_FACTOR) + INITIAL_SIZE;

			if (prefLen < uuids.length) {
				final UUID[] oldUuids = uuids;
				final int[] oldIds = subObjId;
				final long[] oldStSzKey = startSizeKey;
				uuids = new UUID[prefLen];
				subObjId = new int[prefLen];
				startSizeKey = new long[prefLen * START_AND_SIZE];
				subObjIdxCache = new IdentityHashMap<UUID, IntList>();
				size = 0;
				for (int i = 0; i < oldUuids.length; i++) {
					if ((oldUuids[i] != null) && (oldUuids[i] != DELETED)) {
						final int objIdx = getOrAllocateObjIdx(oldUuids[i], oldIds[i]);
						arraycopy(oldStSzKey, i * START_AND_SIZE, startSizeKey, objIdx * START_AND_SIZE, START_AND_SIZE);
					}
				}
			}

			if (fdata.length > INITIAL_SIZE) {
				final BitSet marks = useMaps[CGABackendInfo.SimpleType.FLOAT.ordinal()];
				int lastSetIdx = 0;
				for (int i = marks.nextSetBit(lastSetIdx); i >= 0; i = marks.nextSetBit(i + 1)) {
					lastSetIdx = i;
				}

				// Trims to the first clear chunk after the last used one, and never below
				// INITIAL_SIZE. The bit pool is not trimmed.
				final int newLen = Math.max(INITIAL_SIZE, (marks.nextClearBit(lastSetIdx) * CHUNKSIZE));
				if (newLen < fdata.length) {
					fdata = Arrays.copyOf(fdata, newLen);
				}
			}

			if (sdata.length > INITIAL_SIZE) {
				final BitSet sMarks = useMaps[CGABackendInfo.SimpleType.STR.ordinal()];
				int lastSetIdx = 0;
				for (int i = sMarks.nextSetBit(lastSetIdx); i >= 0; i = sMarks.nextSetBit(i + 1)) {
					lastSetIdx = i;
				}

				final int newSLen = Math.max(INITIAL_SIZE, (sMarks.nextClearBit(lastSetIdx) * CHUNKSIZE));
				if (newSLen < sdata.length) {
					sdata = Arrays.copyOf(sdata, newSLen);
				}
			}
		}
	}

	/**
	 * Removes all list elements for the given name from the store.
	 */
	public void removeMap(final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			int totalSize = 0;
			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int type = t.ordinal();
				final int dataStart = dataStart(type, objIdx);
				final int dataSize = dataSize(type, objIdx);
				final String[] kList = getKeyList(type, objIdx);
				int entriesDeleted = 0;
				for (int i = 0; i < dataSize; ++i) {
					// Each removal shifts later values left, so the data index lags behind i by
					// the number of values removed. kList is the list taken before the loop, so it
					// is still indexed by the original position i.
					final int idx = i - entriesDeleted;
					if (matchesArrayEntry(kList[i], key)) {
						removeDataEntry(type, objIdx, dataStart + idx);
						entriesDeleted++;
					}
				}
				totalSize += dataSize(type, objIdx);
			}

			if (totalSize == 0) {
				removeObjectEntry(objIdx);
				compactTable(false);
			}
		}
		assert invariant();
	}

	/**
	 * Removes all attributes for the object given by uuid and sub-object ID. This
	 * does *not* touch other sub-objects of the given object.
	 */
	public void removeObject(final UUID uuid, final int subObjId) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int type = t.ordinal();
				freeDataChunk(type, objIdx);
			}
			removeObjectEntry(objIdx);
			compactTable(false);
		}
		assert invariant();
	}

	/**
	 * Removes all the objects with the given uuids.
	 */
	public void removeObjects(final Collection<UUID> toDelete) {
		final Collection<UUID> uuids = getUUIDs();
		final IntList toModel = new IntList();
		for (final UUID uuid : toDelete) {
			if (!uuids.contains(uuid)) {
				continue;
			}
			toModel.addAll(getSubObjIdxs(uuid));
		}
		for (int i = 0; i < toModel.size(); ++i) {
			final int objIdx = toModel.get(i);
			freeDataChunk(BOOLI, objIdx);
			freeDataChunk(FLOATI, objIdx);
			freeDataChunk(STRI, objIdx);
			removeObjectEntry(objIdx);
		}
		compactTable(false);
		assert invariant();
	}

	/** Removes all the attributes of sub-objects, but not of the parent object. */
	public void removeSubObjects(final UUID uuid) {
		final int parentIdx = getObjIdx(uuid, PARENT_OBJECT);
		// A clone, because removeObjectEntry removes indices from this same internal list during
		// the loop.
		final IntList indices = getSubObjIdxs(uuid).clone();
		for (int i = 0; i < indices.size(); ++i) {
			final int objIdx = indices.get(i);
			if (objIdx == parentIdx) {
				continue;
			}
			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int type = t.ordinal();
				freeDataChunk(type, objIdx);
			}
			removeObjectEntry(objIdx);
		}
		compactTable(false);
		assert invariant();
	}

	private void freeDataChunk(final int type, final int objIdx) {
		final int dataStart = dataStart(type, objIdx);
		final int dataSize = dataSize(type, objIdx);
		final int end = dataStart + dataSize;
		// Clears every chunk the range touches, rounding up. For example, start 8 and size 5 clear
		// chunks 2 and 3. A zero size clears nothing.
		useMaps[type].clear(dataStart / CHUNKSIZE, (end + CHUNKSIZE - 1) / CHUNKSIZE);

		switch (type) {
		case BOOLI:
			// Bits are cleared and strings nulled; doubles are left as they are.
			bdata.clear(dataStart, end);
			break;
		case STRI:
			Arrays.fill(sdata, dataStart, end, null);
			break;
		}

		startSizeKey[objIdx * START_AND_SIZE + type] = 0;
	}

	private boolean tryAllocateMapChunkFree(final int type, final int pos) {
		// Reserves the chunk that holds pos if it is free. The float and string pools are never
		// grown here: a pos beyond the array fails.
		boolean tryAllocate = !useMaps[type].get(pos / CHUNKSIZE);

		if (tryAllocate) {
			switch (type) {
			case BOOLI:
				useMaps[type].set(pos / CHUNKSIZE);
				break;
			case FLOATI:
				if (pos < fdata.length) {
					useMaps[type].set(pos / CHUNKSIZE);
				} else {
					tryAllocate = false;
				}
				break;
			case STRI:
				if (pos < sdata.length) {
					useMaps[type].set(pos / CHUNKSIZE);
				} else {
					tryAllocate = false;
				}
				break;
			}
		}
		return tryAllocate;
	}

	/* To string. */

	/**
	 * Creates a string of the form
	 * 
	 * {uuid:[subObjId:{key=value, ...}, ...], ...}
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		int i = 0;
		s.append('{');
		for (final UUID uuid : getUUIDs()) {
			if (i++ != 0) {
				s.append(", ");
			}
			s.append(toString(uuid));
		}

		s.append('}');
		return s.toString();
	}

	/**
	 * Identical to toString() but only prints the object data for the given
	 * object. If not existing, empty object data is printed.
	 */
	public String toString(final UUID uuid) {
		final IntList subObjIdxs = getSubObjIdxs(uuid);

		StringBuilder s = new StringBuilder(uuid.toString()).append(":[");
		for (int k = 0; k < subObjIdxs.size(); ++k) {
			int i = 0;

			final int objIdx = subObjIdxs.get(k);
			if (k != 0) {
				s.append(", ");
			}
			s.append(subObjId[objIdx]).append(":{");

			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int type = t.ordinal();
				final int dataStart = dataStart(type, objIdx);
				int dataSize = dataSize(type, objIdx);

				int datPos = dataStart;
				int keyPos = 0;
				while (dataSize-- > 0) {
					if (i++ != 0) {
						s.append(", ");
					}
					prefix(s, getKeyList(type, objIdx), objIdx, dataStart, keyPos, false, false);
					switch (t) {
					case BOOL:
						s.append(bdata.get(datPos));
						break;
					case FLOAT:
						s.append(fdata[datPos]);
						break;
					case STR:
						s.append(sdata[datPos]);
						break;
					}
					++keyPos;
					++datPos;
				}
			}

			s.append('}');
		}
		s.append(']');
		return s.toString();
	}

	/**
	 * Adds the data index key and equal sign for toString methods to s.
	 */
	private void prefix(final StringBuilder s, final String[] keyList, final int objIdx, final int dataStart,
			final int keyPos, final boolean withUUID, final boolean withObj) {
		if (withUUID) {
			s.append(uuids[objIdx].toString()).append(':');
		}
		if (withObj) {
			s.append(subObjId[objIdx]).append(':');
		}
		String key = keyList[keyPos];
		if (key.length() > 1 && key.charAt(key.length() - 1) == ARRAY_SUFFIX) {
			// Shows an array entry as key[index], e.g. '2', "a", '\0' becomes a[2].
			key = key.substring(1, key.length() - 1) + '[' + (key.charAt(0) - ARRAY_BASE) + ']';
		}
		s.append(key).append('=');
	}

	/**
	 * Returns true, if other has the same size and contains all keys of this
	 * store.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof AttributeStore)) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		final AttributeStore as = (AttributeStore) obj;
		// Only sizes and key presence (of any type) are compared; values and types are not.
		// hashCode answers size, so stores that are equal here hash alike.
		if (size != as.size) {
			return false;
		}

		for (int objIdx = 0; objIdx < uuids.length; ++objIdx) {
			if (isOccupied(uuids, objIdx)) {
				for (final CGABackendInfo.SimpleType t : TYPES) {
					final int i = t.ordinal();
					final int dataSize = dataSize(i, objIdx);
					final String[] keysList = getKeyList(i, objIdx);
					for (int s = dataSize; s-- > 0;) {
						if (!as.contains(uuids[objIdx], subObjId[objIdx], keysList[s])) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/* Functional Copying. */

	/**
	 * Copies the attributes of all sub-objects of srcUuid in src to dstUuid,
	 * keeping the sub-object IDs.
	 */
	public void copyFrom(final AttributeStore src, final UUID srcUuid, final UUID dstUuid) {
		IntList srcObjIdxs = src.getSubObjIdxs(srcUuid);
		if (growTable(srcObjIdxs.size())) {
			// When src is this store, growing builds a new subObjIdxCache with new indices, so the
			// list has to be fetched again.
			srcObjIdxs = src.getSubObjIdxs(srcUuid);
		}
		for (int i = 0; i < srcObjIdxs.size(); ++i) {
			final int idx = srcObjIdxs.get(i);
			copyFrom(src, idx, getOrAllocateObjIdx(dstUuid, src.subObjId[idx]));
		}
	}

	/**
	 * Copies the attributes of a single object from src to the given destination
	 * object.
	 */
	public void copyFrom(final AttributeStore src, final UUID srcUuid, final int srcSubObjId, final UUID dstUuid,
			final int dstSubObjId) {
		final int srcIdx = src.getObjIdx(srcUuid, srcSubObjId);
		if (srcIdx >= 0) {
			growTable(1);
			copyFrom(src, srcIdx, getOrAllocateObjIdx(dstUuid, dstSubObjId));
		}
	}

	private void copyFrom(final AttributeStore src, final int srcObjIdx, final int dstObjIdx) {
		for (final CGABackendInfo.SimpleType t : TYPES) {
			final int type = t.ordinal();
			final int dataStart = src.dataStart(type, srcObjIdx);
			final int dataSize = src.dataSize(type, srcObjIdx);
			final String[] keysList = src.getKeyList(type, srcObjIdx);

			int i;
			switch (t) {
			case BOOL:
				i = dataSize;
				// dataIdx is taken before values of other types are removed. That removal touches
				// only the other pools, so it does not move values of this type.
				while (i-- > 0) {
					final int dataIdx = getOrAllocateDataIdx(dstObjIdx, keysList[i], type);
					remove(dstObjIdx, FLOATI, STRI, keysList[i]);
					bdata.set(dataIdx, src.bdata.get(dataStart + i));
				}
				break;
			case FLOAT:
				i = dataSize;
				while (i-- > 0) {
					final int dataIdx = getOrAllocateDataIdx(dstObjIdx, keysList[i], type);
					remove(dstObjIdx, BOOLI, STRI, keysList[i]);
					fdata[dataIdx] = src.fdata[dataStart + i];
				}
				break;
			case STR:
				i = dataSize;
				while (i-- > 0) {
					final int dataIdx = getOrAllocateDataIdx(dstObjIdx, keysList[i], type);
					remove(dstObjIdx, BOOLI, FLOATI, keysList[i]);
					sdata[dataIdx] = src.sdata[dataStart + i];
				}
				break;
			}
		}
	}

	/**
	 * Answers the list of indices in the index array (same as uuids array!) where
	 * the objects with that uuid can be found.
	 * <p>
	 * Note: The returned list is the internal one.
	 */
	private IntList getSubObjIdxs(final UUID uuid) {
		final IntList sub = subObjIdxCache.get(uuid);
		// The shared EMPTY_LIST must never be modified by callers.
		return sub == null ? EMPTY_LIST : sub;
	}

	/**
	 * Answers a list of the sub-object IDs with the given uuid, excluding
	 * {@value #PARENT_OBJECT}.
	 */
	public IntList getSubObjs(final UUID uuid) {
		final IntList sub = new IntList();
		final IntList subObjIdxs = getSubObjIdxs(uuid);
		for (int i = 0; i < subObjIdxs.size(); ++i) {
			if (subObjId[subObjIdxs.get(i)] != PARENT_OBJECT) {
				sub.add(subObjId[subObjIdxs.get(i)]);
			}
		}
		return sub;
	}

	/** Gets all the uuids which are contained in the store, cached. */
	public Set<UUID> getUUIDs() {
		// The cache is set to null whenever an object entry is added or removed. The set returned
		// is the cache itself, and it compares by identity.
		if (uuidCache == null) {
			uuidCache = new IdentityHashSet<UUID>();
			final UUID[] uuids = this.uuids;
			for (int i = 0; i < uuids.length; i++) {
				final UUID v = uuids[i];
				if (isOccupied(uuids, i)) {
					uuidCache.add(v);
				}
			}
		}
		return uuidCache;
	}

	/**
	 * Returns the number of objects.
	 */
	@Override
	public int hashCode() {
		return size;
	}

	/**
	 * Answers if a value of that type is stored under the key for that object.
	 */
	public boolean hasValue(final CGABackendInfo.SimpleType type, final UUID uuid, final int subObjId, final String key) {
		final int t = type.ordinal();
		final int objIdx = getObjIdx(uuid, subObjId);
		return objIdx >= 0 && getKeyIndex(getKeyList(t, objIdx), dataSize(t, objIdx), key) >= 0;
	}

	/**
	 * Answers the type (float, string or bool) of the value stored under the key.
	 * Returns null if none.
	 */
	public CGABackendInfo.SimpleType getType(final UUID uuid, final int subObjId, final String key) {
		final int obj = getObjIdx(uuid, subObjId);
		if (obj >= 0) {
			if (getKeyIndex(getKeyList(FLOATI, obj), dataSize(FLOATI, obj), key) >= 0) {
				return CGABackendInfo.SimpleType.FLOAT;
			} else if (getKeyIndex(getKeyList(STRI, obj), dataSize(STRI, obj), key) >= 0) {
				return CGABackendInfo.SimpleType.STR;
			} else if (getKeyIndex(getKeyList(BOOLI, obj), dataSize(BOOLI, obj), key) >= 0) {
				return CGABackendInfo.SimpleType.BOOL;
			}
		}
		return null;
	}

	/**
	 * Answers the types for keys. The types can either be found in the key list for
	 * the given object, or in the key list for the parent object. The type of
	 * keys[i] is written to types[i]; null keys are skipped.
	 */
	public void getTypes(final UUID uuid, final int subObjId, final String[] keys,
			final CGABackendInfo.SimpleType[] types) {
		final int parentObj = getObjIdx(uuid, PARENT_OBJECT);
		final int obj = getObjIdx(uuid, subObjId);
		if (obj >= 0) {
			if (parentObj >= 0) {
				// The order of types outranks own versus parent: a float on the parent wins over a
				// string on the object. Entries for null keys keep their old value, and when the
				// object is absent no entry is touched.
				for (int i = 0; i < keys.length; ++i) {
					if (keys[i] == null) {
						continue;
					} else if (getKeyIndex(getKeyList(FLOATI, obj), dataSize(FLOATI, obj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.FLOAT;
					} else if (getKeyIndex(getKeyList(FLOATI, parentObj), dataSize(FLOATI, parentObj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.FLOAT;
					} else if (getKeyIndex(getKeyList(STRI, obj), dataSize(STRI, obj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.STR;
					} else if (getKeyIndex(getKeyList(STRI, parentObj), dataSize(STRI, parentObj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.STR;
					} else if (getKeyIndex(getKeyList(BOOLI, obj), dataSize(BOOLI, obj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.BOOL;
					} else if (getKeyIndex(getKeyList(BOOLI, parentObj), dataSize(BOOLI, parentObj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.BOOL;
					} else {
						types[i] = null;
					}
				}
			} else {
				for (int i = 0; i < keys.length; ++i) {
					if (keys[i] == null) {
						continue;
					} else if (getKeyIndex(getKeyList(FLOATI, obj), dataSize(FLOATI, obj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.FLOAT;
					} else if (getKeyIndex(getKeyList(STRI, obj), dataSize(STRI, obj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.STR;
					} else if (getKeyIndex(getKeyList(BOOLI, obj), dataSize(BOOLI, obj), keys[i]) >= 0) {
						types[i] = CGABackendInfo.SimpleType.BOOL;
					} else {
						types[i] = null;
					}
				}
			}
		}
	}

	/**
	 * Fills the mapping from index values to boolean values for the given key. The
	 * values are not removed, but meant to be overwritten.
	 */
	public void fillBoolean(final UUID uuid, final int subObjId, final String key, final Map<Double, Boolean> map) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			final int dataStart = dataStart(BOOLI, objIdx);
			int dataSize = dataSize(BOOLI, objIdx);
			final String[] keysList = getKeyList(BOOLI, objIdx);
			while (dataSize-- > 0) {
				if (matchesArrayEntry(keysList[dataSize], key)) {
					// The first char minus ARRAY_BASE is the map key, e.g. '2' gives 2.0. Existing
					// map entries with other indices stay.
					map.put((double) (keysList[dataSize].charAt(0) - ARRAY_BASE), bdata.get(dataStart + dataSize));
				}
			}
		}
	}

	/**
	 * Fills the mapping from index values to double values for the given key. The
	 * values are not removed, but meant to be overwritten.
	 */
	public void fillFloat(final UUID uuid, final int subObjId, final String key, final Map<Double, Double> map) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			final int dataStart = dataStart(FLOATI, objIdx);
			int dataSize = dataSize(FLOATI, objIdx);
			final String[] keysList = getKeyList(FLOATI, objIdx);
			while (dataSize-- > 0) {
				if (matchesArrayEntry(keysList[dataSize], key)) {
					map.put((double) (keysList[dataSize].charAt(0) - ARRAY_BASE), fdata[dataStart + dataSize]);
				}
			}
		}
	}

	/**
	 * Fills the mapping from index values to string values for the given key. The
	 * values are not removed, but meant to be overwritten.
	 */
	public void fillString(final UUID uuid, final int subObjId, final String key, final Map<Double, String> map) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			final int dataStart = dataStart(STRI, objIdx);
			int dataSize = dataSize(STRI, objIdx);
			final String[] keysList = getKeyList(STRI, objIdx);
			while (dataSize-- > 0) {
				if (matchesArrayEntry(keysList[dataSize], key)) {
					map.put((double) (keysList[dataSize].charAt(0) - ARRAY_BASE), sdata[dataStart + dataSize]);
				}
			}
		}
	}

	/**
	 * Fills the given collection with all known names for the given object.
	 */
	public <T extends Collection<String>> T getNames(final UUID uuid, final int subObjId, final T result) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int type = t.ordinal();
				int dataSize = dataSize(type, objIdx);
				final String[] keysList = getKeyList(type, objIdx);
				while (dataSize-- > 0) {
					result.add(keysList[dataSize]);
				}
			}
		}
		return result;
	}

	/**
	 * Adds the names of all object attributes with the given sub-object ID for the
	 * given UUIDs to targetSet.
	 */
	public Collection<String> getNames(final UUID[] uuids, final int subObjId, final Collection<String> targetSet) {
		// Objects that share a key list read only a prefix of it. For each key list this keeps the
		// longest prefix in use, then adds each prefix once.
		final int lists[] = new int[keyLists.length];
		for (final UUID uuid : uuids) {
			final int obj = getObjIdx(uuid, subObjId);
			if (obj < 0) {
				continue;
			}
			for (final CGABackendInfo.SimpleType t : TYPES) {
				final int type = t.ordinal();
				int ls = getKeyListIdx(type, obj);
				lists[ls] = Math.max(lists[ls], dataSize(type, obj));
			}
		}
		for (int idx = 0; idx < lists.length; ++idx) {
			for (int elem = 0; elem < lists[idx]; ++elem) {
				targetSet.add(keyLists[idx][elem]);
			}
		}

		return targetSet;
	}

	public boolean hasMap(final CGABackendInfo.SimpleType type, final UUID uuid, final int subObjId, final String key) {
		final int objIdx = getObjIdx(uuid, subObjId);
		if (objIdx >= 0) {
			return containsMapKey(type.ordinal(), objIdx, key);
		}
		return false;
	}

	public int size() {
		return size;
	}

	/**
	 * Answers whether the entity is contained in the store.
	 */
	public boolean hasObject(final UUID uuid, final int subObjId) {
		return getObjIdx(uuid, subObjId) >= 0;
	}

	/* Key lookup. */

	/**
	 * Answers the index of key in the first length keys, or a negative value if it
	 * is not found. Short lists are searched linearly.
	 */
	private static int getKeyIndex(final String[] keys, final int length, final String key) {
		switch (length) {
		case 0:
			return -1;
		case 1:
			if (keys[0].equals(key)) {
				return 0;
			}
			return -1;
		// Lists of up to 7 keys are searched linearly. Cases 7 down to 2 fall through and check
		// indices 6 down to 1, and index 0 is checked after the switch. Here not-found is always
		// -1, so callers may rely only on the sign.
		case 7:
			if (keys[6].equals(key)) {
				return 6;
			}
		case 6:
			if (keys[5].equals(key)) {
				return 5;
			}
		case 5:
			if (keys[4].equals(key)) {
				return 4;
			}
		case 4:
			if (keys[3].equals(key)) {
				return 3;
			}
		case 3:
			if (keys[2].equals(key)) {
				return 2;
			}
		case 2:
			if (keys[1].equals(key)) {
				return 1;
			}
			break;
		default:
			// Longer lists must be sorted by String.compareTo.
			return binarySearch(keys, length, key);
		}

		// Cases 2-7 fall through to here.
		if (keys[0].equals(key)) {
			return 0;
		}
		return -1;
	}

	private static int binarySearch(final String[] keys, final int length, final String key) {
		int low = 0;
		int high = length - 1;
		while (low <= high) {
			final int mid = (low + high) >>> 1;

			final String midVal = keys[mid];
			// A reference match saves the compareTo call.
			if (midVal == key) {
				return mid;
			} else {
				final int cmp = midVal.compareTo(key);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return mid; // key found
				}
			}
		}
		return -(low + 1); // key not found
	}

	/**
	 * Replaces an old key with a new one for all types.
	 * 
	 * @param uuid
	 *            Object to modify.
	 * @param oldKey
	 *            Name to replace.
	 * @param newKey
	 *            Name to replace old name with.
	 */
	public void rename(final UUID uuid, final int subObjId, final String oldKey, final String newKey) {
		final int objIdx = getObjIdx(uuid, subObjId);
		String val;
		if (objIdx >= 0) {
			int oldIdx;

			// Change BOOL.
			oldIdx = getDataIndex(BOOLI, objIdx, oldKey);
			if (oldIdx >= 0) {
				final boolean v = bdata.get(oldIdx);
				removeDataEntry(BOOLI, objIdx, oldIdx);
				final int newIdx = getOrAllocateDataIdx(objIdx, newKey, BOOLI);
				bdata.set(newIdx, v);
			}

			// Change Float.
			oldIdx = getDataIndex(FLOATI, objIdx, oldKey);
			if (oldIdx >= 0) {
				final double v = fdata[oldIdx];
				removeDataEntry(FLOATI, objIdx, oldIdx);
				final int newIdx = getOrAllocateDataIdx(objIdx, newKey, FLOATI);
				fdata[newIdx] = v;
			}

			// Change STR.
			oldIdx = getDataIndex(STRI, objIdx, oldKey);
			if (oldIdx >= 0) {
				val = sdata[oldIdx];
				removeDataEntry(STRI, objIdx, oldIdx);
				final int newIdx = getOrAllocateDataIdx(objIdx, newKey, STRI);
				sdata[newIdx] = val;
			}
		}
		assert invariant();
	}

	/**
	 * Answers a string with table length, size, number of deleted and number of
	 * empty slots.
	 */
	public String getStats() {
		int deleted = 0;
		int notset = 0;
		for (final UUID v : uuids) {
			if (v == null) {
				notset++;
			} else if (v == DELETED) {
				deleted++;
			}
		}
		return new StringBuilder() //
				.append("length: ").append(uuids.length).append("\n") //
				.append("size:   ").append(size).append("\n") //
				.append("#dels:  ").append(deleted).append("\n") //
				.append("#nulls: ").append(notset).append("\n") //
				.toString();
	}

	/**
	 * Rebuilds all use maps from the information in startSizeKey.
	 */
	public void cleanupUseMaps() {
		cleanupUseMap(BOOLI);
		cleanupUseMap(FLOATI);
		cleanupUseMap(STRI);
	}

	/**
	 * Cleans up a use map, and refill its content based on the information
	 * available in startSizeKey.
	 */
	public void cleanupUseMap(final int type) {
		useMaps[type] = new BitSet();
		for (int i = 0; i < startSizeKey.length / START_AND_SIZE; ++i) {
			final int length = dataSize(type, i);
			if (length != 0) {
				final int start = dataStart(type, i);
				// Marks every chunk the range touches, rounding up. For example, start 8 and size
				// 5 mark chunks 2 and 3.
				useMaps[type].set(start / CHUNKSIZE, (start + length + CHUNKSIZE - 1) / CHUNKSIZE);
			}
		}
	}

	/* Testing. */

	private void testChunkAllocator(final int type, final int chunkSize, final int expectedBlock) {
		final BitSet known = new BitSet();
		for (int p = 0; p < expectedBlock + chunkSize; ++p) {
			known.set(p);
		}

		final int c = allocDataChunk(type, chunkSize);
		if (c / CHUNKSIZE != expectedBlock) {
			throw new AssertionError("expected:" + expectedBlock + ", got " + (c / CHUNKSIZE));
		} else if (!known.equals(useMaps[type])) {
			throw new AssertionError("expected:" + known + ", got " + useMaps[type]);
		}
	}

	/** Chunk counts allocated by testChunkAllocator(). */
	static final int SIZES[] = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 16, 32, };

	/**
	 * Tests a methodical sequence of allocations and verifies the use maps.
	 */
	public void testChunkAllocator() {
		// Expects a store with no allocations yet: each block must come right after the previous
		// one. The sizes add up to 84 chunks, which fits the 256 chunks of an INITIAL_SIZE array.
		int start = 0; // in blocks
		for (final int chunkSize : SIZES) {
			testChunkAllocator(BOOLI, chunkSize, start);
			testChunkAllocator(FLOATI, chunkSize, start);
			testChunkAllocator(STRI, chunkSize, start);
			start += chunkSize;
		}
	}

	/** Consistency check used in assertions; currently always true. */
	public boolean invariant() {
		return true;
	}

	/**
	 * Checks if all items in the startSizeKey reference areas which are not marked
	 * as free.
	 */
	private boolean verifyUseMap(final int type) {
		// Clears the chunks of every object's range. Answers true only when no chunk is marked in
		// use without an owner.
		final BitSet toTest = (BitSet) useMaps[type].clone();
		for (int i = 0; i < startSizeKey.length / START_AND_SIZE; ++i) {
			final int length = dataSize(type, i);
			if (length != 0) {
				final int start = dataStart(type, i);
				toTest.clear(start / CHUNKSIZE, (start + length + CHUNKSIZE - 1) / CHUNKSIZE);
			}
		}
		return toTest.isEmpty();
	}
}
