/*
 * Stores boolean, floating-point and string attributes, as scalars or arrays, for objects
 * identified by a UUID plus a sub-object id. Objects live in an open-addressing table (uuids,
 * subObjId) probed linearly from hash(), with DELETED tombstones. Each slot owns one startSizeKey
 * block per type giving its sorted key list, key count, cumulative count list and first data
 * chunk. All values of one object and type sit together in bdata, fdata or sdata, ordered like the
 * key list, in chunks of CHUNKSIZE slots tracked per type in useMaps. Writes go
 * getOrAllocateObjIdx, removal of the key from the other types, getOrAllocateDataIdx (which grows
 * or moves the block), then growTable; removals free chunks and tombstone slots, and compactTable
 * rebuilds the table and trims the pools. UUIDs are matched by reference, and postDeserializeInit
 * must run after the @CEMember fields are restored.
 */
package com.talmetra.cemodel.attributes;

import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.collections.BooleanList;
import org.corebounce.collections.DoubleList;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.RefList;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.corebounce.util.Version;

@CEContainer
public final class AttributeStore2 {
	/**
	 * Sub-object id of the parent object itself; getSubObjs leaves it out, and getTypes falls back
	 * to the slot with this id.
	 */
	public static final int SUBOBJID_PARENT_OBJECT = -1;

	private final static boolean DBG = false;

	/**
	 * Shared result of getSubObjIdxs for unknown UUIDs; the callers shown only read it or clone
	 * it, since a change would show up in every miss.
	 */
	private static final IntList    EMPTY_LIST         = new IntList();

	/**
	 * Data pools are handed out in chunks of this many slots; startSizeKey stores starts in
	 * chunks, so chunk 5 means slot 20.
	 */
	private final static int CHUNKSIZE     = 4;
	/**
	 * Above this length, growth of the table and of fdata/sdata switches from doubling to adding
	 * GROWSTEP entries.
	 */
	private final static int GROWLIMIT     = 1024 * 1024;
	private final static int GROWSTEP      = 512 * 1024;
	private final static int INITIAL_SIZE  = 1 * 1024;
	/**
	 * Initial length of keyLists and countLists; compactTable asks the managers to free unused
	 * lists only once an array has grown past this.
	 */
	private final static int INITIAL_LISTS_SIZE  = 1 * 32;

	/**
	 * START_AND_SIZE gives one startSizeKey block per enum value, so each object slot owns
	 * START_AND_SIZE * SSKEY_COUNT ints.
	 */
	private final static SimpleType[] TYPES = SimpleType.values();
	private final static int START_AND_SIZE = TYPES.length;
	/**
	 * Tombstone for removed slots, compared by reference: probing continues past it, and only this
	 * instance marks a deletion.
	 */
	private final static UUID DELETED = UUIDGen.newUUID(-1, -1);
	/**
	 * Maximum fill of the table before growTable rebuilds it: 0.3 with 64-bit words, 0.7
	 * otherwise; compactTable also sizes the rebuilt table from it.
	 */
	private final static float LOAD_FACTOR = Version.getWordSize() == 64 ? 0.3f : 0.7f;
	public static final int MAX_DATA_SIZE = Integer.MAX_VALUE;

	/**
	 * Field offsets inside one block of SSKEY_COUNT ints: the entry at (objIdx * START_AND_SIZE +
	 * typ) * SSKEY_COUNT + offset belongs to slot objIdx and type typ.
	 */
	private final static int SSKEY_KEYLISTIDX = 0;
	private final static int SSKEY_KEYSSIZE   = 1;
	private final static int SSKEY_COUNTLISTIDX     = 2;
	private final static int SSKEY_STARTCHUNK = 3;

	private final static int SSKEY_COUNT      = 4; //how many info we keep for every object and type

	/**
	 * Type indexes used as positions in useMaps, nextAlloc and startSizeKey; the static check
	 * below ties them to the SimpleType ordinals.
	 */
	private final static int BOOLI  = 0;
	private final static int FLOATI = 1;
	private final static int STRI   = 2;

	/**
	 * Slot keys of the open-addressing table: null means never used and ends a probe, DELETED
	 * means removed and the probe goes on.
	 */
	@CEMember
	private UUID[]          uuids       = new UUID[INITIAL_SIZE];
	/**
	 * A slot matches only when both its UUID reference and this id agree.
	 */
	@CEMember
	private int[]           subObjId    = new int [uuids.length]; // -1 for parent object id, other are subobject id
	/**
	 * For every slot and type, four ints: key-list index, key count, count-list index and start
	 * chunk. All zero means no keys of that type, pointing at the empty lists at index 0.
	 */
	@CEMember
	private int[]           startSizeKey= new int [uuids.length * START_AND_SIZE  * SSKEY_COUNT];
	/**
	 * Sorted key arrays managed through klm and referenced by index from startSizeKey. Index 0
	 * holds the empty array. An array may hold more entries than the block's key count; the extra
	 * trailing entries are ignored.
	 */
	@CEMember
	String[][] keyLists = new String [INITIAL_LISTS_SIZE][];
	// cumulative value counts per key; negative entries mark scalar values
	@CEMember
	int[][] countLists = new int[INITIAL_LISTS_SIZE][];
	/**
	 * Boolean value pool, indexed by slot like fdata and sdata; BitSet grows on demand, so no
	 * capacity is tracked for it.
	 */
	@CEMember
	private BitSet          bdata       = new BitSet();
	/**
	 * One BitSet per type with one bit per CHUNKSIZE-slot chunk of that type's pool; a set bit
	 * means the chunk is reserved for some object's block.
	 */
	@CEMember
	private BitSet[]        useMaps     = new BitSet[TYPES.length];
	/**
	 * Next-fit cursor in chunks: allocDataChunk searches fdata and sdata starting just past the
	 * last block it handed out.
	 */
	@CEMember
	private int[]           nextAlloc   = new int[TYPES.length];
	/**
	 * fdata and sdata start with INITIAL_SIZE slots; growDataStore enlarges them and compactTable
	 * trims them back to the last used chunk.
	 */
	@CEMember
	private double[]        fdata       = new double[INITIAL_SIZE];
	@CEMember
	private String[]        sdata       = new String[INITIAL_SIZE];
	/**
	 * Tombstones are not counted, so growTable compares only live slots against LOAD_FACTOR.
	 */
	@CEMember
	private int size; //number of occupied object entries

	// There is an IntList for each UUID that contains object indexes that belong to this uuid
	private Map<UUID, IntList> subObjIdxCache = new IdentityHashMap<UUID, IntList>();
	/**
	 * Lazily built set of stored UUIDs; each slot allocation or removal resets it to null so
	 * getUUIDs rebuilds it.
	 */
	private Set<UUID> uuidCache;

	/**
	 * When false, compactTable does nothing, including the forced call from getObjIdx;
	 * setAllowCompact returns the previous value so callers can restore it.
	 */
	private boolean allowCompact = true;

	private ListsManager klm = new ListsManager(); /*key lists manager*/
	private ListsManager clm = new ListsManager(); /* count lists manager */

	private MemoryTrackerObject memTracker = null;

	// the type index constants must match the enum ordinals
	static {
		// A mismatch is printed and rethrown, failing class initialization, because the switches
		// below treat ordinals passed in as BOOLI, FLOATI and STRI.
		try {
			if (SimpleType.BOOL.ordinal()  != BOOLI)  throw new IllegalStateException("BOOLI  != Type.BOOL.ordinal()");
			if (SimpleType.FLOAT.ordinal() != FLOATI) throw new IllegalStateException("FLOATI != Type.FLOAT.ordinal()");
			if (SimpleType.STR.ordinal()   != STRI)   throw new IllegalStateException("STRI   != Type.STR.ordinal()");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the keyLists index holding keyList. When the manager reports no room, unused lists
	 * are freed first, and only if nothing was freed is keyLists doubled and its lists moved
	 * across. The insert is then retried.
	 */
	private int klmGetOrAllocateListIdx(String[] keyList) {
		// Lazy first use passes no use counts; postDeserializeInit instead passes counts
		// recomputed from startSizeKey.
		if (!klm.isInitialized()) {
			klm.init(keyLists, null);
		}
		int res = klm.insert(keyLists, keyList);
		if (res < 0) {
			int freed = klm.freeUnusedLists(keyLists);
			if (freed == 0) {
				int oldLen = keyLists.length;
				String[][] newKeyLists = Arrays.copyOf(keyLists, oldLen * 2);
				klm.moveListsToLargerArray(keyLists, newKeyLists);
				keyLists = newKeyLists;
			}
			res = klm.insert(keyLists, keyList);
		}
		return res;
	}

	/**
	 * Counts how many type blocks of occupied slots (type indexes 0, 1 and 2) refer to each key
	 * list, reusing res when its length still matches. Entry 0 is forced to zero because every
	 * block without keys points at the empty list there.
	 */
	private int[] klmRecalcListsUseCounts(int[] res) {
		if (res == null || res.length != keyLists.length) {
			res = new int[keyLists.length];
		}
		for (int objIdx = 0; objIdx < uuids.length; ++objIdx) {
			if (isOccupied(uuids, objIdx)) {
                res[getKeyListIdx(0, objIdx)]++;
                res[getKeyListIdx(1, objIdx)]++;
                res[getKeyListIdx(2, objIdx)]++;
            }
		}
		res[0] = 0;
		return res;
	}

	/**
	 * Consistency check: the manager's use counts must equal a full recount.
	 */
	private boolean klmCheck() {
		int[] recalculated = klmRecalcListsUseCounts(null);
		return Arrays.equals(recalculated, klm.getListsUsedCounts());
	}

	/**
	 * Same allocation policy as klmGetOrAllocateListIdx, applied to countLists through clm.
	 */
	private int clmGetOrAllocateListIdx(int[] countList) {
		if (!clm.isInitialized()) {
			clm.init(countLists, null);
		}
		int res = clm.insert(countLists, countList);
		if (res < 0) {
			int freed = clm.freeUnusedLists(countLists);
			if (freed == 0) {
				int oldLen = countLists.length;
				int[][] newCountLists = Arrays.copyOf(countLists, oldLen * 2);
				clm.moveListsToLargerArray(countLists, newCountLists);
				countLists = newCountLists;
			}
			res = clm.insert(countLists, countList);
		}
		return res;
	}

	/**
	 * Recounts references to each count list, as klmRecalcListsUseCounts does for key lists.
	 */
	private int[] clmRecalcListsUseCounts(int[] res) {
		if (res == null || res.length != countLists.length) {
			res = new int[countLists.length];
		}
		for (int objIdx = 0; objIdx < uuids.length; ++objIdx) {
			if (isOccupied(uuids, objIdx)) {
                res[getCountListIdx(0, objIdx)] += 1;
                res[getCountListIdx(1, objIdx)] += 1;
                res[getCountListIdx(2, objIdx)] += 1;
            }
		}
		res[0] = 0;
		return res;
	}

	private boolean clmCheck() {
		int[] recalculated = clmRecalcListsUseCounts(null);
		return Arrays.equals(recalculated, clm.getListsUsedCounts());
	}

	public AttributeStore2() {
		this(null);
	}

	public AttributeStore2(CEJournal journal) {
		for (int i=0;i<useMaps.length;++i) {
			useMaps[i] = new BitSet();
		}
		// Slot 0 of both list arrays holds an empty array, so zeroed startSizeKey fields resolve
		// to no keys and no counts.
		keyLists[0]= ClassUtilities.EMPTY_StringA;
		countLists[0]= ClassUtilities.EMPTY_intA;
		// Memory reporting sums deep sizes of the table, list and data arrays and the sub-object
		// cache, plus a word per key list entry.
		memTracker = new MemoryTrackerObject() {
			@Override
			public String getMemoryTrackerName() {
				return "AttributeStore";
			}

			@Override
			public String getMemoryTrackerInfo() {
				return getStats().replace("\n", ", ");
			}

			@Override
			public long getMemoryTrackerSize() {
				long size = 0;
				size += ClassUtilities.deepSizeOf(uuids);
				size += ClassUtilities.deepSizeOf(subObjId);
				size += ClassUtilities.deepSizeOf(startSizeKey);
				size += ClassUtilities.deepSizeOf(keyLists);
				size += ClassUtilities.deepSizeOf(countLists);
				size += ClassUtilities.deepSizeOf(bdata);
				size += ClassUtilities.deepSizeOf(fdata);
				size += ClassUtilities.deepSizeOf(sdata);
				size += ClassUtilities.deepSizeOf(subObjIdxCache);
				// One pointer-sized word per key list entry, one for a null slot; getWordSize is
				// in bits, hence the division by 8.
				for (int ilen = 0; ilen < keyLists.length; ++ilen) {
					int len = keyLists[ilen] == null ? 1 : keyLists[ilen].length;
					size += len * Version.getWordSize() / 8;
				}
				return size;
			}
		};
	}

	public void postDeserializeInit() {
		klm.init(keyLists, klmRecalcListsUseCounts(null));
		clm.init(countLists, clmRecalcListsUseCounts(null));
		if (!subObjIdxCache.isEmpty()) subObjIdxCache.clear();
		UUID[] src = uuids;
		for (int objIdx = 0; objIdx < src.length; ++objIdx) {
			if (isOccupied(src, objIdx)) {
				IntList set = subObjIdxCache.get(src[objIdx]);
				if (set == null) {
					set = new IntList();
					subObjIdxCache.put(src[objIdx], set);
				}
				set.add(objIdx);
			}
		}
	}

	public boolean setAllowCompact(boolean value) {
		boolean res = allowCompact;
		allowCompact = value;
		return res;
	}

	/**
	 * Multiplying the sub-object id by 7919 spreads sub-objects of one UUID over different slots;
	 * linear probing then adds 1 per step. Example: hash code 100 with sub-object 1 gives 100 ^
	 * 7919 = 7819.
	 */
	private static int hash(UUID id, int subObjId) {
		return id.hashCode() ^ (subObjId * 7919);
	}

	/**
	 * Start of the type block in its pool, converted from chunks to slots.
	 */
	private int dataStart(int typ, int objIdx) {
		return startSizeKey[(objIdx * START_AND_SIZE + typ) * SSKEY_COUNT + SSKEY_STARTCHUNK] * CHUNKSIZE; //*CHUNKSIZE to get real index in data
	}

	/**
	 * Total values in the block, the magnitude of the last cumulative count; e.g. counts [-1, 4,
	 * -5] hold 5 values.
	 */
	private int valuesCount(int typ, int objIdx) {
		int keysCount = keysCount(typ, objIdx);
		assert  keysCount <= countLists[getCountListIdx(typ, objIdx)].length;
		return keysCount == 0 ? 0 : abs(countLists[getCountListIdx(typ, objIdx)][keysCount-1]);
	}

	private int keysCount(int typ, int objIdx) {
		return startSizeKey[(objIdx * START_AND_SIZE + typ) * SSKEY_COUNT + SSKEY_KEYSSIZE];
	}

	private String[] getKeyList(int typ, int objIdx) {
		return keyLists[getKeyListIdx(typ, objIdx)];
	}

	/**
	 * Returns the live array, not a copy; entries may be null.
	 */
	public String[][] getKeyLists() {
		return keyLists;
	}

	private int getKeyListIdx(int typ, int objIdx) {
		return startSizeKey[(objIdx * START_AND_SIZE + typ) * SSKEY_COUNT + SSKEY_KEYLISTIDX];
	}

	private int[] getCountList(int typ, int objIdx) {
		return countLists[getCountListIdx(typ, objIdx)];
	}

	private int getCountListIdx(int typ, int objIdx) {
		return startSizeKey[(objIdx * START_AND_SIZE + typ) * SSKEY_COUNT + SSKEY_COUNTLISTIDX];
	}

	/**
	 * A slot holds data unless it was never used (null) or is tombstoned.
	 */
	private static boolean isOccupied(UUID[] src, int idx) {
		UUID id = src[idx];
		if (id == null || id == DELETED) return false;
		return true;
	}

	/**
	 * Finds the slot for (id, subObjId) or claims one. Probing starts at hash mod length and moves
	 * one slot per step; it remembers the first tombstone or empty slot but keeps going until a
	 * null slot, so an entry placed after a since-deleted one is still found. Example: hash 7819
	 * in a table of 1024 starts at slot 651. A new slot increments size, joins subObjIdxCache and
	 * resets uuidCache.
	 */
	private int getOrAllocateObjIdx(UUID id, int subObjId) {
		int hash = hash(id, subObjId);
		final  int length =  uuids.length;

		UUID[] ids = uuids;
		int[] subObjIds = this.subObjId;

		int firstFree = -1;
		for (int i=0;i<length;) {
			// Masking the sign bit keeps the index non-negative for negative hashes.
			int idx = (hash & Integer.MAX_VALUE) % length;
			UUID testId = ids[idx];
			if (testId == null) {
                if (firstFree == -1) {
                    firstFree = idx;
                }
                break;
            }
			if (testId == DELETED && firstFree == -1) {
                firstFree = idx;
            }
			// UUIDs are compared by reference, so an equal UUID held in another instance counts as
			// a different object.
			if (testId == id && subObjIds[idx] == subObjId) {
                return idx;
            }
			++i;
			++hash;
		}

		//not found
		++ size;
		final int idx = firstFree;
		ids[idx] = id;
		subObjIds[idx] = subObjId;

		IntList set = subObjIdxCache.get(id);
		if (set == null) {
			set = new IntList();
			subObjIdxCache.put(id, set);
		}
		assert !set.contains(idx);
		set.add(idx);

		uuidCache = null;

		return idx;
	}

	/**
	 * Lookup-only probe: a null slot ends the search and tombstones are skipped. A probe that
	 * visits the whole table without meeting a null means tombstones fill it, so compactTable is
	 * forced (if allowed) before -1 is returned.
	 */
	private int getObjIdx(UUID id, int subObjId) {
		int hash = hash(id, subObjId);
		final int length = uuids.length;

		UUID[] ids     = uuids;
		int  [] subObjIds  = this.subObjId;

		for (int i=0;i<length;) {
			int idx = (hash & Integer.MAX_VALUE) % length;
			UUID testId = ids[idx];
			if (testId == null) return -1;
			if (testId == id && subObjIds[idx] == subObjId) return idx;
			++i;
			++hash;
		}
		compactTable(true);
		return -1;
	}

	/**
	 * Rebuilds the table when adding `added` slots would exceed length * LOAD_FACTOR. The new
	 * length doubles up to GROWLIMIT, then grows by GROWSTEP, and is at least length + 2 * added;
	 * e.g. 1024 slots at 0.3 become 2048 once size + added passes 307.2. Live entries are
	 * re-inserted without tombstones and their startSizeKey blocks copied; pools are untouched, so
	 * data indexes already handed out stay valid. Returns true when it rebuilt, since slot indexes
	 * and subObjIdxCache lists then change.
	 */
	private boolean growTable (int added) {
		if (size + added > uuids.length * LOAD_FACTOR) {
			int newSize = uuids.length * 2;
			if (newSize > GROWLIMIT) {
				newSize = uuids.length + GROWSTEP;
			}
			newSize = Math.max(newSize,  uuids.length + added * 2);
			UUID[] ids       = uuids;
			int  [] subObjIds    = this.subObjId;
			int  []  startSizes = startSizeKey;


			this.uuids       = new UUID[newSize];
			this.subObjId    = new int [newSize];
			this.startSizeKey = new int [newSize * START_AND_SIZE  * SSKEY_COUNT];
			subObjIdxCache = new IdentityHashMap<UUID, IntList> ();
			// Reset because re-inserting through getOrAllocateObjIdx counts each entry again.
			size   = 0;

			for (int i=0;i<ids.length;++i) {
				if (ids[i] != null && ids[i] != DELETED) {
					int idx = getOrAllocateObjIdx(ids[i], subObjIds[i]);
					arraycopy(startSizes, i*START_AND_SIZE * SSKEY_COUNT, this.startSizeKey, idx*START_AND_SIZE * SSKEY_COUNT, START_AND_SIZE * SSKEY_COUNT);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * True if the key has an array of any type longer than index; scalars report size -1 and never
	 * match.
	 */
	public boolean containsArrayValue(UUID id, int subObjId, String key, int index) {
		if (getArraySize(SimpleType.FLOAT, id, subObjId, key) > index) return true;
		if (getArraySize(SimpleType.STR, id, subObjId, key) > index) return true;
		if (getArraySize(SimpleType.BOOL, id, subObjId, key) > index) return true;
		return false;
	}

	/**
	 * True only for scalar entries of any type; arrays are not counted here.
	 */
	public boolean contains(UUID id, int subObjId, String key) {
		if (contains(SimpleType.FLOAT, id, subObjId, key)) return true;
		if (contains(SimpleType.STR, id, subObjId, key)) return true;
		if (contains(SimpleType.BOOL, id, subObjId, key)) return true;
		return false;
	}

	/**
	 * True if any type holds a non-empty array under the key.
	 */
	public boolean containsArray(UUID id, int subObjId, String key) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return false;
		for (SimpleType typ : TYPES) {
			if (getArraySize(typ.ordinal(), objIdx, key) > 0)
				return true;
		}
		return false;
	}

	/**
	 * Builds the key list without the entry at removeIdx and returns its keyLists index;
	 * removeCountsListIdx does the same for counts.
	 */
	private int removeKeyListIdx(String[] keyList, int count, int removeIdx) {
		return klmGetOrAllocateListIdx(newKeyListWithout(keyList, count, removeIdx));
	}

	private int removeCountsListIdx(int[] countList, int count, int removeIdx) {
		return clmGetOrAllocateListIdx(newCountsListWithout(countList, count, removeIdx));
	}

	/**
	 * Keys pass through TextUtilities.intern when stored; binarySearch tries a reference match
	 * before compareTo.
	 */
	private static String[] newKeysList(String key) {
		String[] res = new String[1];
		res[0] = TextUtilities.intern(key);
		return res;
	}
	
	/**
	 * Copies the first count keys with key inserted at insertIdx; the result has exactly count + 1
	 * entries, dropping any stale trailing entries of the source.
	 */
	private static String[] newKeysListInsert(String[] keyList, int count, int insertIdx, String key) {
		String[] res = new String[count + 1];
		arraycopy(keyList, 0, res, 0, insertIdx);
		res[insertIdx] = TextUtilities.intern(key);
		arraycopy(keyList, insertIdx, res, insertIdx + 1, count - insertIdx);
		return res;
	}

	/**
	 * Result has exactly count - 1 entries; the tail copy is skipped when the last key is removed.
	 */
	private static String[] newKeyListWithout(String[] keyList, int count, int removeIdx) {
		String[] res = new String[count-1];
		arraycopy(keyList, 0, res, 0, removeIdx);
		if (removeIdx < count - 1) {
            arraycopy(keyList, removeIdx + 1, res, removeIdx, count - removeIdx - 1);
        }
		return res;
	}

	/**
	 * Replaces one cumulative entry and shifts each later entry by the change in magnitude,
	 * keeping its sign as the scalar marker. Example: [-1, 4, -5] with index 1 set to 6 gives [-1,
	 * 6, -7].
	 */
	private static int[] newCountsListReplace(int[] countList, int count, int replaceIdx, int replaceVal) {
		int[] res = new int[count];
		arraycopy(countList, 0, res, 0, replaceIdx);
		res[replaceIdx] = replaceVal;
		int diff = abs(replaceVal) - abs(countList[replaceIdx]);
		for (int j = replaceIdx + 1; j < count; ++j) {
			if (countList[j] < 0) res[j] = -(-countList[j] + diff);
			else res[j] = countList[j] + diff;
		}
		return res;
	}

	/**
	 * insertVal is already cumulative; later entries grow by the new key's size, insertVal minus
	 * the previous end. Example: [-1, 4] inserting 3 at index 1 (a two-value array after a scalar)
	 * gives [-1, 3, 6].
	 */
	private static int[] newCountsListInsert(int[] countList, int count, int insertIdx, int insertVal) {
		int[] res = new int[count+1];
		arraycopy(countList, 0, res, 0, insertIdx);
		res[insertIdx] = insertVal;
		int diff = abs(insertVal) - (insertIdx > 0 ? abs(countList[insertIdx - 1]) : 0);
		for (int j = insertIdx; j < count; ++j) {
			if (countList[j] < 0) res[j + 1] = -(-countList[j] + diff);
			else res[j + 1] = countList[j] + diff;
		}
		return res;
	}

	/**
	 * Drops an entry and moves later entries back by that key's size. Example: [-1, 4, -5] without
	 * index 1 gives [-1, -2].
	 */
	private static int[] newCountsListWithout(int[] countList, int count, int removeIdx) {
		int[] res = new int[count-1];
		arraycopy(countList, 0, res, 0, removeIdx);
		int diff = removeIdx > 0 ? abs(countList[removeIdx]) - abs(countList[removeIdx - 1]) : abs(countList[removeIdx]);
		for (int j = removeIdx + 1; j < count; ++j) {
			if (countList[j] < 0) res[j - 1] = -(-countList[j] - diff);
			else res[j - 1] = countList[j] - diff;
		}
		return res;
	}

	/**
	 * New float slots read as NaN, the same value getFloat returns for a missing key.
	 */
	private void initFloatData(double[] data, int start, int length) {
		for (int i=start;i<start+length;++i) {
			data[i] = Double.NaN;
		}
	}

	private void initStringData(String[] data, int start, int length) {
		for (int i=start;i<start+length;++i) {
			data[i] = STRING_MISSING_VALUE;
		}
	}

	/**
	 * Booleans have no case, so new boolean slots keep whatever bits bdata already holds at those
	 * positions.
	 */
	private void initNewData(int typ, int start, int length) {
		switch (typ) {
		case FLOATI:
			initFloatData(fdata, start, length);
			break;
		case STRI:
			initStringData(sdata, start, length);
			break;
		}
	}

	/**
	 * Moves len values inside one pool; the helpers copy from the end when moving right, so
	 * overlapping ranges keep their values.
	 */
	void copyWithinArray(int typ, int from, int to, int len) {
		if (len <= 0) return;
		switch (typ) {
		case BOOLI:
			bitcopy(bdata, from, bdata, to, len);
			break;
		case FLOATI:
			arraycopy(fdata, from, fdata, to, len);
			break;
		case STRI:
			arraycopy(sdata, from, sdata, to, len);
			break;
		}
	}

	/**
	 * Returns the pool slot for element valueIndex of key in the object's typ block, creating or
	 * resizing entries as needed; valueIndex < 0 asks for a scalar, one slot with a negative
	 * count. Paths: first key of the block, new key among others at its sorted position, or
	 * existing key (sign flip, shrink or growth). Blocks grow in place when
	 * tryAllocateMapChunkFree can claim the chunks right after them, else they are copied to a new
	 * block and the old chunks freed. A returned index stays valid only until the next call that
	 * may move the block.
	 */
	private int getOrAllocateDataIdx(int objIdx, String key, int valueIndex, int typ) {
		assert !key.endsWith(".src") || key.startsWith("/ce/");
		final boolean scal = valueIndex < 0;
		final int index = scal ? 0 : valueIndex;
		// Base of this object's four startSizeKey fields for typ.
		int st_si_co_idx = (objIdx * START_AND_SIZE + typ) * SSKEY_COUNT;
		int start        = startSizeKey[st_si_co_idx + SSKEY_STARTCHUNK] * CHUNKSIZE; //*CHUNKSIZE to get real index in data
		int keysCount    = startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE];
		int[] countsAtStart = countLists[startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]];
		String[] keyList = keyLists[startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX]];
		// binarySearch returns -(insertPos + 1) when the key is absent.
		int keyIdx = keysCount > 0 ? binarySearch(keyList, keysCount, key) : -1;
		if (keyIdx < 0) {
			// Slots the new key needs: index + 1, so element 4 needs 5 and a scalar needs 1.
			int count      = index+1;

			if (keysCount == 0) {
				int[] countList = {scal ? -1 : count};
				// Example: index 5 needs 6 slots, so 5 / 4 + 1 = 2 chunks (8 slots).
				int chunksNeeded = index/CHUNKSIZE+1;
				start = allocDataChunk(typ, chunksNeeded);
				assert startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] == 0 && startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX] == 0;
				startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX] = klmGetOrAllocateListIdx(newKeysList(key));
				startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE] = 1;
				startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(countList);
				startSizeKey[st_si_co_idx + SSKEY_STARTCHUNK] = start/CHUNKSIZE;
				initNewData(typ, start, count);
				return start + index;
			}

			// Example: keys [a, c] and new key b give -2, so insertPos is 1 and b's values start
			// where a's values end.
			int insertPos = -keyIdx-1;
			int dataSize = abs(countsAtStart[keysCount - 1]);
			int insertDataPos = insertPos == 0 ? 0 : abs(countsAtStart[insertPos - 1]);
			int newLen = insertDataPos + count;

			// In place: the block start stays, values after the insertion point shift right by
			// count, and the gap is initialised.
			if (tryAllocateMapChunkFree(typ, start, dataSize, count)) {
				// Old lists are released before new ones are requested so their use counts drop
				// first; keyList and countsAtStart are held locally, and the new arrays are built
				// from them.
				klm.releaseList(startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX]);
				clm.releaseList(startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]);
				startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX] = klmGetOrAllocateListIdx(newKeysListInsert(keyList, keysCount, insertPos, key));
				startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE] = keysCount + 1;
				startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(newCountsListInsert(countsAtStart, keysCount, insertPos, scal ? -newLen : newLen));
				startSizeKey[st_si_co_idx + SSKEY_STARTCHUNK] = start / CHUNKSIZE;
				int tailLen = dataSize - insertDataPos;
				int idx = start + insertDataPos;
				copyWithinArray(typ, idx, idx + count, tailLen);
				initNewData(typ, idx, count);
				return idx + index;
			}

			assert keysCount <= countsAtStart.length;
			// Relocation: a block of dataSize + count slots rounded up to whole chunks receives
			// the head, a gap of count slots, then the tail.
			int newStart = allocDataChunk(typ, (dataSize + count + (CHUNKSIZE-1)) / CHUNKSIZE);
			copyWithinArray(typ, start, newStart, insertDataPos);
			copyWithinArray(typ, start + insertDataPos, newStart + insertDataPos + count, dataSize - insertDataPos);
			initNewData(typ, newStart + insertDataPos, count);
			// Must run before startSizeKey changes, since it reads the old start and value count
			// to clear the old chunks.
			freeDataChunks(typ, objIdx);

			klm.releaseList(startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX]);
			clm.releaseList(startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]);
			startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX] = klmGetOrAllocateListIdx(newKeysListInsert(keyList, keysCount, insertPos, key));
			startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE] = keysCount + 1;
			startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(newCountsListInsert(countsAtStart, keysCount, insertPos, scal ? -newLen : newLen));
			startSizeKey[st_si_co_idx + SSKEY_STARTCHUNK] = newStart / CHUNKSIZE;

			return newStart + index + insertDataPos;
		} //if (keyIdx < 0)

		// data is already allocated in attr store
		int sizeDiff = index + 1     - countsToSize(countsAtStart, keyIdx);
		// sizeDiff compares the requested length index + 1 with the key's current size; wasScal
		// tells whether it is stored as a scalar now.
		boolean wasScal = countsAtStart[keyIdx] < 0;
		// Turning a scalar into an array resets its single slot to the missing value for floats
		// and strings.
		if (!scal && wasScal) {
			int scalValuePos = calcDataIndex(start, keyIdx, countsAtStart, 0);
			initNewData(typ, scalValuePos, 1);
		}
		if (sizeDiff <= 0) {
			// Same kind and long enough: the slot already exists.
			if (scal == wasScal) {
				return calcDataIndex(start, keyIdx, countsAtStart, index);
			} else {
				// Asking for a scalar on a longer array first shrinks it to one value marked
				// scalar; an array of 3 gives sizeDiff 1 - 3 = -2.
				if (scal && sizeDiff < 0) {
					shrinkArray(objIdx, key, 1, typ, true);
				} else {
					// Otherwise only the kind changes: the entry's sign flips, and since its
					// magnitude is unchanged no other entry moves.
					int replaceVal = -countsAtStart[keyIdx];
					clm.releaseList(startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]);
					int[] newCountsList = newCountsListReplace(countsAtStart, keysCount, keyIdx, replaceVal);
					startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(newCountsList);
				}
				// The count list is read again because it was replaced above.
				return calcDataIndex(start, keyIdx, getCountList(typ, objIdx), index);
			}
		}

		//sizeDiff > 0
		int dataSize    = keysCount == 0 ? 0 : abs(countsAtStart[keysCount - 1]);
		// Growth keeps existing values and adds sizeDiff slots at the end of this key's range, at
		// offset keyVal; newValue is the key's new cumulative end. Example: counts [-1, 4, -5],
		// key 1 grown to 5: sizeDiff 2, keyVal 4, newValue 1 + 5 = 6, giving [-1, 6, -7].
		int newSize     = index+1;
		int keyVal      = abs(countsAtStart[keyIdx]);
		int dataSizeAfter = dataSize - keyVal;
		int newValue      = keyIdx == 0 ? newSize : abs(countsAtStart[keyIdx - 1]) + newSize;

		// In place: later keys' values shift right by sizeDiff and the gap is initialised.
		if (tryAllocateMapChunkFree(typ, start, dataSize, sizeDiff)) {
			int idx = start + keyVal;
			copyWithinArray(typ, idx, idx+sizeDiff, dataSizeAfter);
			initNewData(typ, idx, sizeDiff);
			clm.releaseList(startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]);
			int[] newCountsList = newCountsListReplace(countsAtStart, keysCount, keyIdx, scal ? -newValue : newValue);
			startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(newCountsList);

			return calcDataIndex(start, keyIdx, getCountList(typ, objIdx), index);
		} else {
			// Relocation: everything up to this key's end is copied, sizeDiff new slots follow,
			// then the later keys.
			int newStart = allocDataChunk(typ, (dataSize + sizeDiff + (CHUNKSIZE-1)) / CHUNKSIZE);
			int idxData = start + keyVal;
			int newIdxData = newStart + keyVal;
			copyWithinArray(typ, start,    newStart,    keyVal);
			copyWithinArray(typ, idxData,  newIdxData + sizeDiff, dataSizeAfter);
			initNewData(typ, newIdxData, sizeDiff);

			freeDataChunks(typ, objIdx);

			clm.releaseList(startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]);
			int[] newCountsList = newCountsListReplace(countsAtStart, keysCount, keyIdx, scal ? -newValue : newValue);
			startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(newCountsList);
			startSizeKey[st_si_co_idx + SSKEY_STARTCHUNK] = newStart / CHUNKSIZE;
			return calcDataIndex(newStart, keyIdx, getCountList(typ, objIdx), index);
		}
	}

	/**
	 * Slot of element index: block start plus the previous key's end offset. Example: counts [-1,
	 * 4, -5], key 1, element 2 gives start + 1 + 2.
	 */
	private static int calcDataIndex(int start, int keyIdx, int[] countsAtStart, int index) {
		return start + ((keyIdx == 0) ? 0 : abs(countsAtStart[keyIdx - 1])) + index;
	}

	/**
	 * Shrinks key's values to size, which must be below the current size, moving later keys left
	 * and releasing chunks the block no longer reaches. Example: 10 values in 3 chunks shrunk by 3
	 * leave 7 values in 2 chunks, so one chunk bit is cleared. Pool slots past the new end are not
	 * reset. scal sets the sign of the new count.
	 */
	void shrinkArray(int objIdx, String key, int size, int typ, boolean scal) {
		int start       = dataStart(typ, objIdx);
		int keysCount    = keysCount(typ, objIdx);
		assert keysCount > 0;
		int len         = valuesCount(typ, objIdx);
		int[] countList = getCountList(typ, objIdx);
		int keyIdx      = binarySearch(getKeyList(typ, objIdx), keysCount, key);

		assert keyIdx >= 0;

		int sizeDiff    = size - countsToSize(countList, keyIdx);
		assert sizeDiff < 0;

		int keyVal      = abs(countList[keyIdx]);
		// sizeDiff is negative here, so the tail moves left.
		copyWithinArray(typ, start + keyVal, start + keyVal + sizeDiff, len - keyVal);
		int usedChunks0 = (len + (CHUNKSIZE-1)) / CHUNKSIZE;
		int usedChunks1 = (len + sizeDiff + (CHUNKSIZE-1)) / CHUNKSIZE;
		if (usedChunks1 < usedChunks0) {
			useMaps[typ].clear(start/CHUNKSIZE + usedChunks1, start/CHUNKSIZE + usedChunks0);
		}
		int newValue = keyIdx == 0 ? size : abs(countList[keyIdx - 1]) + size;
		int idx = (objIdx * START_AND_SIZE + typ) * SSKEY_COUNT;
		clm.releaseList(startSizeKey[idx + SSKEY_COUNTLISTIDX]);
		int[] newCountsList = newCountsListReplace(countList, keysCount, keyIdx, scal ? -newValue : newValue);
		startSizeKey[idx + SSKEY_COUNTLISTIDX] = clmGetOrAllocateListIdx(newCountsList);
	}

	/**
	 * Copies bit by bit, from the end when the destination lies after the source, so overlapping
	 * ranges in one BitSet keep their values.
	 */
	private static void bitcopy(BitSet src, int srcFrom, BitSet dst, int dstFrom, int len) {
		if (srcFrom < dstFrom) {
			int srcEnd = srcFrom + len;
			int dstEnd = dstFrom + len;
			while (len-->0) {
				dst.set(--dstEnd, src.get(--srcEnd));
            }
		} else {
			while (len-->0) {
                dst.set(dstFrom++, src.get(srcFrom++));
            }
		}
	}

	/**
	 * Short copies use a loop in the direction that keeps overlapping ranges intact; longer ones
	 * go to System.arraycopy, which handles overlap itself.
	 */
	private static void arraycopy(double[] src, int srcFrom, double[] dst, int dstFrom, int len) {
		switch (len) {
		case 0: return;
		case 1:
			dst[dstFrom] = src[srcFrom]; return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (srcFrom < dstFrom) {
				int srcEnd = srcFrom + len;
				int dstEnd = dstFrom + len;
				while (len-->0) {
					dst[--dstEnd] = src[--srcEnd];
				}
			} else {
				while (len-->0) {
                    dst[dstFrom++] = src[srcFrom++];
                }
			}
			return;
		default:
			System.arraycopy(src, srcFrom, dst, dstFrom, len);
			return;
		}
	}

	/**
	 * Same scheme as the double version, for int arrays.
	 */
	private static void arraycopy(int[] src, int srcFrom, int[] dst, int dstFrom, int len) {
		switch (len) {
		case 0: return;
		case 1:
			dst[dstFrom] = src[srcFrom]; return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (srcFrom < dstFrom) {
				int srcEnd = srcFrom + len;
				int dstEnd = dstFrom + len;
				while (len-->0) {
					dst[--dstEnd] = src[--srcEnd];
				}
			} else {
				while (len-->0) {
                    dst[dstFrom++] = src[srcFrom++];
                }
			}
			return;
		default:
			System.arraycopy(src, srcFrom, dst, dstFrom, len);
			return;
		}
	}

	/**
	 * Same scheme as the double version, for String arrays.
	 */
	private static void arraycopy(String[] src, int srcFrom, String[] dst, int dstFrom, int len) {
		switch (len) {
		case 0: return;
		case 1:
			dst[dstFrom] = src[srcFrom]; return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			if (srcFrom < dstFrom) {
				int srcEnd = srcFrom + len;
				int dstEnd = dstFrom + len;
				while (len-->0) {
					dst[--dstEnd] = src[--srcEnd];
				}
			} else {
				while (len-->0) {
                    dst[dstFrom++] = src[srcFrom++];
                }
			}
			return;
		default:
			System.arraycopy(src, srcFrom, dst, dstFrom, len);
			return;
		}
	}

	/**
	 * Returns the first chunk of a run of numChunks clear bits at or after startChunks, or -1. A
	 * run bounded by a set bit is taken when long enough; the open run after the last set bit is
	 * taken only if chunkFrom + numChunks stays below maxChunks, else the search restarts once
	 * from chunk 0. Example: chunks 0-2 and 4 set, 2 requested from 0: the run at 3 is one chunk,
	 * so the search continues and returns 5.
	 */
	private int findFreeBlock(BitSet bitset, int startChunks, int maxChunks, int numChunks) {
		boolean wrapped = startChunks == 0;
		int start = startChunks;
		while (true) {
			int chunkFrom = bitset.nextClearBit(start);
			int chunkTo = bitset.nextSetBit(chunkFrom);
			if (chunkTo < 0) {
				if (chunkFrom + numChunks >= maxChunks) {
					return wrapped ? -1 : findFreeBlock(bitset, 0, maxChunks, numChunks);
				} else {
                    return chunkFrom;
                }
			}
			if (chunkTo - chunkFrom >= numChunks) {
                return chunkFrom;
            }
			start = chunkTo;
		}
	}

	/**
	 * Reserves numChunks consecutive chunks and returns the first slot. Booleans search from chunk
	 * 0 without limit since bdata grows by itself; floats and strings search next-fit from
	 * nextAlloc within the pool and, if nothing fits, take the chunks at the pool's end after
	 * growing it. Example: fdata of 1024 slots has 256 chunks, so a failed search yields chunk
	 * 256, slot 1024.
	 */
	private int allocDataChunk(int typ, int numChunks) {
		final BitSet bitset = useMaps[typ];
		int idx = -1;
		switch (typ) {
		case BOOLI:   idx = findFreeBlock(bitset, 0,  Integer.MAX_VALUE, numChunks);break;
		case FLOATI:  
			idx = findFreeBlock(bitset, nextAlloc[typ],  fdata.length/CHUNKSIZE, numChunks);
			if (idx < 0) {
				idx = fdata.length/CHUNKSIZE;
				growDataStore(typ, numChunks);
			}
			break;
		case STRI:    
			idx = findFreeBlock(bitset, nextAlloc[typ],  sdata.length/CHUNKSIZE, numChunks);
			if (idx < 0) {
				idx = sdata.length/CHUNKSIZE;
				growDataStore(typ, numChunks);
			}
			break;
		}
		this.nextAlloc[typ] = (idx+numChunks);
		bitset.set(idx, idx + numChunks);
		return idx * CHUNKSIZE;
	}

	/**
	 * Doubles the pool, or adds GROWSTEP past GROWLIMIT, and adds at least count chunks;
	 * Arrays.copyOf pads floats with 0.0 and strings with null until initNewData fills used slots.
	 */
	private void growDataStore (int typ, int count) {
		if (typ == BOOLI) return; //bdata grow automatically
		int oldSize = 0;
		switch (typ) {
		case FLOATI:  oldSize = fdata.length; break;
		case STRI:    oldSize = sdata.length; break;
		}
		int newSize = oldSize * 2;
		if (newSize > GROWLIMIT) {
			newSize = oldSize + GROWSTEP;
		}
		newSize = Math.max(newSize, oldSize + count * CHUNKSIZE);
		switch (typ) {
		case FLOATI:  this.fdata = Arrays.copyOf(fdata, newSize); break;
		case STRI:    this.sdata = Arrays.copyOf(sdata, newSize); break;
		}
	}

	/**
	 * Read-only lookup: negative when the key is absent or index is not below its size, else the
	 * slot. A scalar has size 1, so only index 0 reaches it.
	 */
	private int getDataIndex(int typ, int objIdx, String key, int index) {
		int st_si_co_idx = (objIdx * START_AND_SIZE + typ) * SSKEY_COUNT;
		int start        = startSizeKey[st_si_co_idx + SSKEY_STARTCHUNK] * CHUNKSIZE;
		int keysCount    = startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE];
		int[] countList = countLists[startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]];
		String[] keyList = keyLists[startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX]];
		int keyIdx = keysCount > 0 ? binarySearch(keyList, keysCount, key) : -1;
		if (keyIdx < 0) return keyIdx;
		int size   = countsToSize(countList, keyIdx);
		if (index >= abs(size)) return -1;
		return calcDataIndex(start, keyIdx, countList, index);
	}

	/**
	 * Removes key from the two given types, so a key is kept under one type when it is written
	 * under the third.
	 */
	private void remove(int objIdx, int typ1, int typ2, String key) {
		removeDataEntries(typ1, objIdx, key);
		removeDataEntries(typ2, objIdx, key);
	}

	/**
	 * Scalar writes pass index -1; the same holds for the other single-value put overloads.
	 */
	public void put(UUID id, int subObjId, String key, boolean value) {
		put(id,subObjId, key, -1, value);
	}

	public void put(UUID id, int subObjId, String key, double value) {
		put(id,subObjId, key, -1, value);
	}

	public void put(UUID id, int subObjId, String key, String value) {
		put(id,subObjId, key, -1, value);
	}

	public void putLong(UUID id, int subObjId, String key, long value) {
		putLong(id, subObjId, key, -1, value);
	}

	/**
	 * Writes one element after removing the key from the other types, growing the array to index +
	 * 1 if needed. growTable runs after the slot is fixed: rehashing renumbers object slots but
	 * leaves pool data in place, so idx stays valid.
	 */
	public void put(UUID id, int subObjId, String key, int index, boolean value) {
		int objIdx = getOrAllocateObjIdx(id, subObjId);
		remove(objIdx, FLOATI, STRI, key);
		final int idx = getOrAllocateDataIdx(objIdx, key, index, BOOLI);
		growTable(1);
		this.bdata.set(idx, value);
		assert invariant();
	}

	public void put(UUID id, int subObjId, String key, int index, double value) {
		int objIdx = getOrAllocateObjIdx(id, subObjId);
		remove(objIdx, BOOLI, STRI, key);
		final int idx = getOrAllocateDataIdx(objIdx, key, index, FLOATI);
		growTable(1);
		this.fdata[idx] = value;
		assert invariant();
	}

	public void put(UUID id, int subObjId, String key, int index, String value) {
		int objIdx = getOrAllocateObjIdx(id, subObjId);
		remove(objIdx, BOOLI, FLOATI, key);
		final int idx = getOrAllocateDataIdx(objIdx, key, index, STRI);
		growTable(1);
		this.sdata[idx]  = value;
		assert invariant();
	}

	/**
	 * Stores the raw bits of value in a float slot; getLong reverses this with
	 * doubleToRawLongBits, and getType reports such keys as FLOAT.
	 */
	public void putLong(UUID id, int subObjId, String key, int index, long value) {
		int objIdx = getOrAllocateObjIdx(id, subObjId);
		remove(objIdx, BOOLI, STRI, key);
		final int idx = getOrAllocateDataIdx(objIdx, key, index, FLOATI);
		growTable(1);
		this.fdata[idx] = Double.longBitsToDouble(value);
		assert invariant();
	}

	/**
	 * Sets key's array length, taking it from another type or from a scalar. Shrinking drops
	 * values from the end; growing keeps values and initialises new slots. A scalar reports size
	 * -1 here, so it takes the growth path, which turns it into an array.
	 */
	public void resizeArray(SimpleType typ, UUID id, int subObjId, String key, int size) {
		int objIdx = getOrAllocateObjIdx(id, subObjId);
		int typint = typ.ordinal();
		switch (typ) {
		case BOOL:  remove(objIdx, FLOATI, STRI, key); break;
		case FLOAT: remove(objIdx, BOOLI,  STRI, key); break;
		case STR:   remove(objIdx, BOOLI,  FLOATI, key); break;
		}

		if (getArraySize(typint, objIdx, key) > size) {
			shrinkArray(objIdx, key, size, typint, false);
		} else {
			getOrAllocateDataIdx(objIdx, key, size - 1, typint);
			growTable(1);
		}
		assert invariant();
	}

	public boolean getBoolean(UUID id, int subObjId,  String key) {
		return getBoolean(id,subObjId,  key, 0);
	}

	public double getFloat(UUID id, int subObjId,  String key) {
		return getFloat(id,subObjId,  key, 0);
	}

	public String getString(UUID id, int subObjId,  String key) {
		return getString(id,subObjId,  key, 0);
	}

	public long getLong(UUID id, int subObjId,  String key) {
		return getLong(id,subObjId,  key, 0);
	}

	/**
	 * Missing objects, keys or indexes read as false; getFloat gives NaN, getString null and
	 * getLong 0 in the same cases.
	 */
	public boolean getBoolean(UUID id, int subObjId,  String key, int index) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return false;
		int idx = getDataIndex(BOOLI, objIdx, key, index);
		return idx<0 ? false : bdata.get(idx);
	}

	public double getFloat(UUID id, int subObjId,  String key, int index) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return Double.NaN;
		int idx = getDataIndex(FLOATI, objIdx, key, index);
		return idx<0 ? Double.NaN : fdata[idx];
	}

	public String getString(UUID id, int subObjId,  String key, int index) {
		final int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return null;
		final int idx = getDataIndex(STRI, objIdx, key, index);
		return idx<0 ? null : sdata[idx];
	}

	public long getLong(UUID id, int subObjId,  String key, int index) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return 0L;
		int idx = getDataIndex(FLOATI, objIdx, key, index);
		return idx<0 ? 0L : Double.doubleToRawLongBits(fdata[idx]);
	}

	//returns amount of values left. 0 if none
	private int removeDataEntries(int typ, int objIdx, String key) {
		// Removes key from this type block, closing the gap by moving later values left. If it was
		// the only key, the chunks are freed and the block zeroed. When the last key is removed
		// the lists are kept and the lowered key count hides the trailing entry; otherwise shorter
		// lists replace them. Chunks past the new length are released. Returns the block's value
		// count after removal, or the current one when the key was absent.
		int start;
		int st_si_co_idx = (objIdx * START_AND_SIZE + typ) * SSKEY_COUNT;

		int[] countsAtStart = countLists[startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]];
		int keysCount       = startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE];
		String[] keyLst = keyLists[startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX]];
		int keyIdx          = keysCount > 0 ? binarySearch(keyLst, keysCount, key) : -1;

		if (keyIdx < 0) return keysCount == 0 ? 0 : abs(countsAtStart[keysCount-1]); //not found

		if (keysCount == 1) {
			freeDataChunksAndEraseStartSizeKeys(typ, objIdx);
			return 0;
		}

		start = dataStart( typ, objIdx);
		int idx       = start + (keyIdx == 0 ? 0 : abs(countsAtStart[keyIdx - 1])); //index
		int next      = start + abs(countsAtStart[keyIdx]); //index
		int dataSize  = abs(countsAtStart[keysCount - 1]);
		int dataSizeAfter = dataSize - abs(countsAtStart[keyIdx]);

		copyWithinArray(typ, next,  idx, dataSizeAfter); //idx - destination start position

		startSizeKey[st_si_co_idx + SSKEY_KEYSSIZE] = keysCount - 1;

		if (keyIdx != keysCount - 1) {
			klm.releaseList(startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX]);
			startSizeKey[st_si_co_idx + SSKEY_KEYLISTIDX] = removeKeyListIdx(getKeyList(typ, objIdx), keysCount, keyIdx);
			clm.releaseList(startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX]);
			startSizeKey[st_si_co_idx + SSKEY_COUNTLISTIDX] = removeCountsListIdx(getCountList(typ, objIdx), keysCount, keyIdx);
		}

		// valuesCount now reflects the lowered key count, and next - idx is the removed key's
		// size, giving the length before removal.
		int newLen    = valuesCount(typ,objIdx);
		int oldLen    = valuesCount(typ,objIdx) + (next - idx);
		int usedChunks0 = (oldLen+(CHUNKSIZE-1)) / CHUNKSIZE;
		int usedChunks1 = (newLen+(CHUNKSIZE-1)) / CHUNKSIZE;
		if (usedChunks1 < usedChunks0) {
			useMaps[typ].clear(start/CHUNKSIZE + usedChunks1, start/CHUNKSIZE + usedChunks0);
		}

		return newLen;
	}

	/**
	 * Removes key from every type; the slot is tombstoned only when no values of any type remain
	 * afterwards.
	 */
	public void remove(UUID id, int subObjId,  String key) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx >= 0) {
			int totalRemaining = 0;
			for (SimpleType typ:TYPES) {
				totalRemaining += removeDataEntries(typ.ordinal(), objIdx, key);
			}
			if (totalRemaining == 0) removeObjectEntry(objIdx);
		}
		assert invariant();
	}

	/**
	 * Tombstones the slot and drops it from subObjIdxCache; startSizeKey is left as is, so callers
	 * free the slot's data and zero its blocks first.
	 */
	private void removeObjectEntry(int objIdx) {
		IntList set = subObjIdxCache.get(uuids[objIdx]);
		if (set != null) {
			set.remove(set.indexOf(objIdx));
			if (set.isEmpty()) {
                subObjIdxCache.remove(uuids[objIdx]);
            }
		}
		uuidCache = null;
		uuids[objIdx] = DELETED;
		--size;
	}

	/**
	 * Shrinks the table when forced or when size + INITIAL_SIZE falls below 80% of the load limit,
	 * to about size / LOAD_FACTOR + INITIAL_SIZE slots; 8192 slots at 0.3 compact once size is
	 * under about 942, and size 900 gives about 3000 + 1024. Then fdata and sdata are cut just
	 * after their last used chunk, never below INITIAL_SIZE, and unused lists are freed.
	 */
	public void compactTable(boolean force) {
		if (!allowCompact) return;
		if (force || size+INITIAL_SIZE < uuids.length * LOAD_FACTOR * 0.8) {
			int newLength = (int)(size/LOAD_FACTOR)+INITIAL_SIZE;
			// The table is rebuilt only if that shortens it; the pool trimming below runs either
			// way.
			if (newLength < uuids.length) {
				UUID[] ids       = uuids;
				int [] subObjIds    = this.subObjId;
				int []  startSizes = startSizeKey;

				this.uuids       = new UUID[newLength];
				this.subObjId    = new int [newLength];
				this.startSizeKey = new int [newLength * START_AND_SIZE  * SSKEY_COUNT];
				subObjIdxCache = new IdentityHashMap<UUID, IntList>();
				size   = 0;
				for (int j = 0; j < ids.length; ++j) {
					if (ids[j] != null && ids[j] != DELETED) {
						int idx = getOrAllocateObjIdx(ids[j], subObjIds[j]);
						int startFrom = j * START_AND_SIZE * SSKEY_COUNT;
						int startTo = idx * START_AND_SIZE * SSKEY_COUNT;
						arraycopy(startSizes, startFrom, this.startSizeKey, startTo, START_AND_SIZE * SSKEY_COUNT);
					}
				}
			}
			if (fdata.length > INITIAL_SIZE) {
				BitSet map = useMaps[FLOATI];
				int idx = 0;
				// Walks the set bits to the last used chunk; with none set, idx stays 0 and the
				// pool is cut to INITIAL_SIZE.
				for (int i=map.nextSetBit(idx);i>=0;i=map.nextSetBit(idx+1)) {
                    idx = i;
                }
				// Example: last used chunk 300 keeps 301 * 4 = 1204 slots.
				int newFSize = Math.max(INITIAL_SIZE, map.nextClearBit(idx) * CHUNKSIZE);
				if (newFSize < fdata.length) {
                    fdata = Arrays.copyOf(fdata, newFSize);
                }
			}
			if (sdata.length > INITIAL_SIZE) {
				BitSet map = useMaps[STRI];
				int idx = 0;
				for (int i=map.nextSetBit(idx);i>=0;i=map.nextSetBit(idx+1)) {
                    idx = i;
                }
				int newSSize = Math.max(INITIAL_SIZE, map.nextClearBit(idx) * CHUNKSIZE);
				if (newSSize < sdata.length) {
                    sdata = Arrays.copyOf(sdata, newSSize);
                }
			}
			if (keyLists.length > INITIAL_LISTS_SIZE) {
				klm.freeUnusedLists(keyLists);
			}
			if (countLists.length > INITIAL_LISTS_SIZE) {
				clm.freeUnusedLists(countLists);
			}
		}
	}

	/**
	 * Frees each type block of the slot, tombstones it, then lets compactTable shrink the table if
	 * it became sparse.
	 */
	public void removeObject(UUID id, int subObjId) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx >= 0) {
			for (SimpleType typ : TYPES) {
				freeDataChunksAndEraseStartSizeKeys(typ.ordinal(),   objIdx);
			}
			removeObjectEntry(objIdx);
			compactTable(false);
		}
		assert invariant();
	}

	/**
	 * Slot indexes of all sub-objects are gathered before anything is removed, because
	 * removeObjectEntry edits the cached index lists; compaction, which renumbers slots, waits
	 * until all are gone. UUIDs not stored are skipped.
	 */
	public void removeObjects(Collection<UUID> uuids) {
		Collection<UUID> storedUuids = getUUIDs();
		IntList list = new IntList();
		for (UUID uuid:uuids) {
			if (!storedUuids.contains(uuid)) continue;
			list.addAll(getSubObjIdxs(uuid));
		}
		for (int i=0;i<list.size();++i) {
			int objIdx = list.get(i);
			freeDataChunksAndEraseStartSizeKeys(BOOLI,   objIdx);
			freeDataChunksAndEraseStartSizeKeys(FLOATI,  objIdx);
			freeDataChunksAndEraseStartSizeKeys(STRI,    objIdx);
			removeObjectEntry(objIdx);
		}
		compactTable(false);
		assert invariant();
	}

	/**
	 * Removes each sub-object slot of uuid but keeps the parent; the list is cloned because
	 * removeObjectEntry edits the cached one during the loop.
	 */
	public void removeSubObjects(UUID uuid) {
		IntList list = getSubObjIdxs(uuid).clone();
		int objIdx = getObjIdx(uuid, SUBOBJID_PARENT_OBJECT);
		for (int i=0;i<list.size();++i) {
			int subObject = list.get(i);
			if (subObject != objIdx) {
				for (SimpleType typ : TYPES) {
					freeDataChunksAndEraseStartSizeKeys(typ.ordinal(),   subObject);
				}
				removeObjectEntry(subObject);
			}
		}
		compactTable(false);
		assert invariant();
	}

	/**
	 * Releases the chunks covering the block's values and clears its bits or nulls its strings;
	 * float values stay in place. It reads start and count from startSizeKey, so it must run
	 * before those change.
	 */
	private void freeDataChunks(int typ, int objIdx) {
		int start = dataStart(typ, objIdx);
		int end = start + valuesCount(typ, objIdx);
		useMaps[typ].clear(start/CHUNKSIZE, (end+(CHUNKSIZE-1))/CHUNKSIZE);

		switch (typ) {
		case BOOLI:
			bdata.clear(start, end);
			break;
		case STRI:
			Arrays.fill(sdata, start, end, null);
			break;
		}
	}

	/**
	 * Frees the data, releases both lists and zeroes the block so it points at the empty lists at
	 * index 0.
	 */
	private void freeDataChunksAndEraseStartSizeKeys(int typ, int objIdx) {
		freeDataChunks(typ, objIdx);
		int idx = (objIdx * START_AND_SIZE + typ) * SSKEY_COUNT;
		klm.releaseList(startSizeKey[idx + SSKEY_KEYLISTIDX]);
		clm.releaseList(startSizeKey[idx + SSKEY_COUNTLISTIDX]);
		startSizeKey[idx + SSKEY_KEYLISTIDX] = 0;
		startSizeKey[idx + SSKEY_KEYSSIZE]   = 0;
		startSizeKey[idx + SSKEY_COUNTLISTIDX] = 0;
		startSizeKey[idx + SSKEY_STARTCHUNK] = 0;
	}

	// tries to grow an object's data block in place by claiming the chunks right after it
	private boolean tryAllocateMapChunkFree(int typ, int index, int dataSize, int added) {
		assert added > 0;
		// Spare slots at the end of the last chunk: 6 values leave 2, a multiple of 4 leaves 0.
		int slotsFree = (CHUNKSIZE - (dataSize % CHUNKSIZE)) % CHUNKSIZE;
		if (slotsFree >= added) {
            return true;
        }
		// Growing past the pool end is refused for floats and strings, so the caller relocates
		// instead.
		switch (typ) {
		case BOOLI:                             break;
		case FLOATI: if (index+dataSize+added > fdata.length) return false; break;
		case STRI:   if (index+dataSize+added > sdata.length) return false; break;
		}
		// Next chunk after the block and chunks still needed. Example: block at slot 0 with 6
		// values adding 5: 2 spare slots, startChunks (0 + 6 + 2) / 4 = 2, numChunks (5 - 2 + 3) /
		// 4 = 1.
		int startChunks = (index+dataSize+slotsFree) / CHUNKSIZE;
		int numChunks = (added-slotsFree+(CHUNKSIZE-1)) / CHUNKSIZE;
		for (int i=startChunks;i<startChunks+numChunks;++i) {
			if (useMaps[typ].get(i)) return false;
		}

		// Chunks are marked only after all were found free, so a failed attempt changes nothing.
		for (int i=startChunks;i<startChunks+numChunks;++i) {
			useMaps[typ].set(i);
		}
		return true;
	}

	/**
	 * Lists each stored UUID with its sub-objects through toString(UUID).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		int i = 0;
		for (UUID uuid:getUUIDs()) {
			if (i++ != 0) sb.append(", ");
			sb.append(toString(uuid));
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Diagnostic dump of array lengths, counters, every key and count list, and clm's use counts.
	 */
	public String getStats2() {
		StringBuilder sb = new StringBuilder();
		sb.append("uuids.length          = ").append(uuids.length).append("\n");
		sb.append("subObjId.length       = ").append(subObjId.length).append("\n");
		sb.append("startSizeKey.length   = ").append(startSizeKey.length).append("\n");
		sb.append("keyLists.length       = ").append(keyLists.length).append("\n");
		sb.append("sizeLists.length      = ").append(countLists.length).append("\n");

		sb.append("bdata.length          = ").append(this.bdata.length()).append("\n");
		sb.append("fdata.length          = ").append(this.fdata.length).append("\n");
		sb.append("sdata.length          = ").append(this.sdata.length).append("\n");
		sb.append("size                  = ").append(this.size).append("\n");
		sb.append("subObjIdxCache.size() = ").append(subObjIdxCache.size()).append("\n");
		sb.append("uuidCache.size()      = ").append(uuidCache == null ? "<null>" : uuidCache.size()).append("\n");

		sb.append("\nKeyLists:\n");
		for (int i=0; i<keyLists.length;++i) {
			if (keyLists[i] != null) {
				sb.append(TextUtilities.toString(keyLists[i])).append("\n");
			} else {
				sb.append("null\n");
			}
		}
		sb.append("\nSizeLists:\n");
		for (int i=0; i<countLists.length;++i) {
			if (countLists[i] != null) {
				sb.append(TextUtilities.toString(countLists[i])).append("\n");
			} else {
				sb.append("null\n");
			}
		}
		sb.append("\nCountLists use counts: ").append(clm.getListsUsedCounts() == null ? "<null>" : TextUtilities.toString(clm.getListsUsedCounts())).append("\n");
		return sb.toString();
	}

	/**
	 * Prints each sub-object slot of id as subObjId:{key=value, ...}; arrays appear as [v;v;],
	 * scalars as the bare value. start advances by each key's size to walk the block in key order.
	 */
	public String toString(UUID id) {
		IntList list = getSubObjIdxs(id);
		StringBuilder sb = new StringBuilder(id.toString()).append(':').append('[');
		int first = 0;
		for (int i=0;i<list.size();++i) {
			int objIdx = list.get(i);
			if (i != 0) sb.append(", ");
			sb.append(subObjId[objIdx]).append(':').append('{');
			for (SimpleType typ : TYPES) {
				int start = dataStart(typ.ordinal(),   objIdx);
				String[] keys = getKeyList(typ.ordinal(), objIdx);
				int countsAtStartLen = keysCount(typ.ordinal(),   objIdx);
				int[] countsAtStart = getCountList(typ.ordinal(), objIdx);
				for (int j=0;j<countsAtStartLen;++j) {
					if (first++ != 0) sb.append(", ");
					prefix(sb, objIdx, keys[j], false, false);
					if (countsAtStart[j] >= 0) {
						sb.append("[");
						for (int k=0;k<countsToSize(countsAtStart, j);++k) {
							switch (typ) {
							case BOOL:  sb.append(bdata.get(start + k)); break;
							case FLOAT: sb.append(fdata[start + k]);     break;
							case STR:   sb.append(sdata[start + k]);     break;
							}
							sb.append(";");
						}
						sb.append("]");
					} else {
						switch (typ) {
						case BOOL:  sb.append(bdata.get(start)); break;
						case FLOAT: sb.append(fdata[start]);     break;
						case STR:   sb.append(sdata[start]);     break;
						}
					}
					start += countsToSize(countsAtStart, j);
				}
			}
			sb.append('}');
		}
		sb.append(']');
		return sb.toString();
	}

	private void prefix(StringBuilder sb, int objIdx, String key, boolean printUuid, boolean printSubObjId) {
		if (printUuid) {
            sb.append(uuids[objIdx].toString()).append(':');
        }
		if (printSubObjId) {
            sb.append(subObjId[objIdx]).append(':');
        }
		sb.append(key);
		sb.append('=');
	}

	/**
	 * Compares layout only: same live slot count, and each key of this store must exist in the
	 * other with the same scalar or array size. Scalars are checked with the any-type contains,
	 * arrays within the same type; values themselves are not compared.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof AttributeStore2)) {
			return false;
		}
		if (this == o) {
			return true;
		}
		AttributeStore2 db = (AttributeStore2) o;
		if (size != db.size){
			return false;
		}
		for (int j = 0; j < uuids.length; ++j) {
			if (isOccupied(uuids, j)) {
				for (SimpleType type : TYPES) {
					int typ = type.ordinal();
					String[] keyList = getKeyList(typ, j);
					int keyListSize  = keysCount(typ, j);
					int[] countList = getCountList(typ, j);
					for (int k=0;k<keyListSize;++k) {
						if (countList[k] < 0) {
							if (!db.contains(uuids[j], subObjId[j], keyList[k])) {
								return false;
							}
						} else {
							int size = db.getArraySize(type, uuids[j], subObjId[j], keyList[k]);
							int size0 = countsToSize(countList, k);
							if (size != size0) return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Copies every sub-object of otherId in other to newId here. Growing once for the batch keeps
	 * rehashing out of the loop; if it rebuilt and other is this store, the cached index list was
	 * replaced, so it is fetched again.
	 */
	public void copyFrom(AttributeStore2 other, UUID otherId, UUID newId) {
		IntList set = other.getSubObjIdxs(otherId);
		if (growTable(set.size())) {
			set = other.getSubObjIdxs(otherId);
		}
		for (int i=0;i<set.size();++i) {
			int idx = set.get(i);
			int newIdx = getOrAllocateObjIdx(newId, other.subObjId[idx]);
			copyFrom(other, idx, newIdx);
		}
	}

	/**
	 * Copies one slot; nothing happens if the source does not exist.
	 */
	public void copyFrom(AttributeStore2 other, UUID otherId, int otherSubObjId, UUID newId, int newSubObjId) {
		int idx = other.getObjIdx(otherId, otherSubObjId);
		if (idx < 0) return;
		growTable(1);
		copyFrom(other, idx, getOrAllocateObjIdx(newId, newSubObjId));
	}

	/**
	 * For each type and key, allocates the same scalar or array shape in the target, removes the
	 * key from the target's other types, and copies the values. newStart is element 0's slot,
	 * derived from the last element's slot: size 3 with last slot 42 gives 40. start walks the
	 * source block in key order.
	 */
	private void copyFrom(AttributeStore2 other, int oldIdx, int newIdx) {
		for (SimpleType type : TYPES)  {
			int typ = type.ordinal();
			int start = other.dataStart(typ, oldIdx);
			String[] keyList = other.getKeyList(typ, oldIdx);
			int keysCount = other.keysCount(typ, oldIdx);
			int[] countList = other.getCountList(typ, oldIdx);

			for (int k=0; k<keysCount; ++k) {
				final int size = countsToSize(countList, k);
				int newStart = 1 + getOrAllocateDataIdx(newIdx, keyList[k], countList[k] < 0 ? -1 : size - 1, typ) - size;
				switch (typ) {
				case BOOLI:
					remove(newIdx, FLOATI, STRI, keyList[k]);
					bitcopy(other.bdata, start, bdata, newStart, size);
					break;
				case FLOATI:
					remove(newIdx, BOOLI, STRI, keyList[k]);
					arraycopy(other.fdata, start, fdata, newStart, size);
					break;
				case STRI:
					remove(newIdx, BOOLI, FLOATI, keyList[k]);
					arraycopy(other.sdata, start, sdata, newStart, size);
					break;
				}
				start += size;
			}
		}
	}

	/**
	 * Live cached list or the shared empty list, not a copy.
	 */
	private IntList getSubObjIdxs(UUID id) {
		IntList set = subObjIdxCache.get(id);
		return set == null ? EMPTY_LIST : set;
	}

	/**
	 * Returns a new list of sub-object ids, the parent excluded.
	 */
	public IntList getSubObjs(UUID uuid) {
		IntList res = new IntList();
		IntList set = getSubObjIdxs(uuid);
		for (int i=0;i<set.size();++i) {
			if (subObjId[set.get(i)] != SUBOBJID_PARENT_OBJECT) res.add(subObjId[set.get(i)]);
		}
		return res;
	}

	/**
	 * Returns the cached set itself; it is rebuilt on the next call after any slot is allocated or
	 * removed.
	 */
	public Set<UUID> getUUIDs() {
		if (uuidCache == null) {
			uuidCache = new IdentityHashSet<UUID>();
			UUID[] src = uuids;
			for (int i =0; i < src.length; ++i) {
				if (isOccupied(src, i)) {
                    uuidCache.add(src[i]);
                }
			}
		}
		return uuidCache;
	}

	/**
	 * Stores that are equal have equal size, so this agrees with equals.
	 */
	public int hashCode() {
		return size;
	}

	/*package private*/int countsToSize(int[] countsAtStart, int keyIdx) {
		// Size of one key from cumulative counts: key 0 is its own end, later keys subtract the
		// previous end, -1 gives 0. Example: [-1, 4, -5] gives sizes 1, 3, 1.
		if (keyIdx == -1) return 0;
		if (keyIdx == 0) return abs(countsAtStart[keyIdx]);
		return abs(countsAtStart[keyIdx])-abs(countsAtStart[keyIdx-1]);
	}

	/**
	 * True only when the key is stored as a scalar of this type.
	 */
	public boolean contains(SimpleType typ, UUID id, int subObjId, String key) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return false;
		int idx = typ.ordinal();
		int keyIndex = getKeyIndex(getKeyList(idx, objIdx), keysCount(idx, objIdx), key);
		if (keyIndex<0) return false;
		if (getCountList(idx, objIdx)[keyIndex]<0) return true;
		return false;
	}

	/**
	 * True when the key is an array of this type and 0 <= index < its size; scalars give false.
	 */
	public boolean containsArrayValue(SimpleType typ, UUID id, int subObjId, String key, int index) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return false;
		int idx = typ.ordinal();
		int keyIndex = getKeyIndex(getKeyList(idx, objIdx), keysCount(idx, objIdx), key);
		if (keyIndex<0) return false;
		int[] countList = getCountList(idx, objIdx);
		if (countList[keyIndex]<0) return false;
		if (index >= countsToSize(countList, keyIndex) || index < 0) return false;
		return true;
	}

	public boolean containsArray(SimpleType typ, UUID id, int subObjId, String key) {
		if (getArraySize(typ, id, subObjId, key) > 0) return true;
		return false;
	}

	/**
	 * Returns -1 when the object or key is missing or the key is a scalar, else the array length,
	 * which may be 0.
	 */
	public int getArraySize(SimpleType typ, UUID id, int subObjId, String key) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return -1;
		return getArraySize(typ.ordinal(), objIdx, key);
	}

	private int getArraySize(int typ, int objIdx, String key) {
		assert objIdx >= 0;
		int keyIndex = getKeyIndex(getKeyList(typ, objIdx), keysCount(typ, objIdx), key);
		if (keyIndex < 0) return -1;
		int[] countList = getCountList(typ, objIdx);
		int count  = countList[keyIndex];
		return count < 0 ? -1 : countsToSize(countList, keyIndex);
	}

	/**
	 * Checks float, then string, then boolean and returns the first type holding the key.
	 */
	public SimpleType getType(UUID id, int subObjId, String key) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx<0) return null;
		if (getKeyIndex(getKeyList(FLOATI, objIdx), keysCount(FLOATI, objIdx), key) >= 0) {
            return SimpleType.FLOAT;
        }
		if (getKeyIndex(getKeyList(STRI, objIdx), keysCount(STRI, objIdx), key) >= 0) {
            return SimpleType.STR;
        }
		if (getKeyIndex(getKeyList(BOOLI, objIdx), keysCount(BOOLI, objIdx), key) >= 0) {
            return SimpleType.BOOL;
        }
		return null;
	}

	/**
	 * Fills types[i] for each non-null key and leaves null keys' entries untouched; nothing is
	 * written if the object is missing. For a sub-object whose parent is stored, each type is
	 * checked in the object and then the parent before the next type, so a parent float wins over
	 * a sub-object string.
	 */
	public void getTypes(UUID id, int subObjId, String[] keys, SimpleType[] types) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return;

		int paId = getObjIdx(id, SUBOBJID_PARENT_OBJECT);
		if (paId < 0) {
			for (int i=0;i<keys.length;++i) {
				if (keys[i] != null) {
					if      (getKeyIndex(getKeyList(FLOATI, objIdx), keysCount(FLOATI, objIdx), keys[i]) >= 0) types[i] = SimpleType.FLOAT;
					else if (getKeyIndex(getKeyList(STRI,   objIdx), keysCount(STRI,   objIdx), keys[i]) >= 0) types[i] = SimpleType.STR;
					else if (getKeyIndex(getKeyList(BOOLI,  objIdx), keysCount(BOOLI,  objIdx), keys[i]) >= 0) types[i] = SimpleType.BOOL;
					else                                                                                  types[i] = null;
				}
			}
			return;
		}
		for (int i=0;i<keys.length;++i) {
			if (keys[i] != null) {
				if      (getKeyIndex(getKeyList(FLOATI, objIdx),  keysCount(FLOATI, objIdx),  keys[i]) >= 0) types[i] = SimpleType.FLOAT;
				else if (getKeyIndex(getKeyList(FLOATI, paId),    keysCount(FLOATI, paId),    keys[i]) >= 0) types[i] = SimpleType.FLOAT;
				else if (getKeyIndex(getKeyList(STRI,   objIdx),  keysCount(STRI,   objIdx),  keys[i]) >= 0) types[i] = SimpleType.STR;
				else if (getKeyIndex(getKeyList(STRI,   paId),    keysCount(STRI,   paId),    keys[i]) >= 0) types[i] = SimpleType.STR;
				else if (getKeyIndex(getKeyList(BOOLI,  objIdx),  keysCount(BOOLI,  objIdx),  keys[i]) >= 0) types[i] = SimpleType.BOOL;
				else if (getKeyIndex(getKeyList(BOOLI,  paId),    keysCount(BOOLI,  paId),    keys[i]) >= 0) types[i] = SimpleType.BOOL;
				else                                                                                  types[i] = null;
			}
		}
	}

	/**
	 * Appends the array's values to result and returns it; scalars and missing keys append
	 * nothing.
	 */
	public BooleanList getBooleanArray(UUID id, int subObjId, String key, BooleanList result) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx >= 0) {
			int len = getArraySize(BOOLI, objIdx, key);
			if (len > 0) {
				int idx = getDataIndex(BOOLI, objIdx, key, 0);

				result.ensureCapacity(result.size() + len);
				for (int i=0;i<len;++i) {
                    result.add(bdata.get(idx+i));
                }
			}
		}
		return result;
	}

	public DoubleList getFloatArray(UUID id, int subObjId, String key, DoubleList result) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx >= 0) {
			int len = getArraySize(FLOATI, objIdx, key);
			if (len > 0) {
				int idx = getDataIndex(FLOATI, objIdx, key, 0);

				result.ensureCapacity(result.size() + len);
				for (int i=0;i<len;++i) {
                    result.add(fdata[idx+i]);
                }
			}
		}
		return result;
	}

	public RefList<String> getStringArray(UUID id, int subObjId, String key, RefList<String> result) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx >= 0) {
			int len = getArraySize(STRI, objIdx, key);
			if (len > 0) {
				int idx = getDataIndex(STRI, objIdx, key, 0);

				result.ensureCapacity(result.size() + len);
				for (int i=0;i<len;++i) {
                    result.add(sdata[idx+i]);
                }
			}
		}
		return result;
	}

	/**
	 * Appends key names type by type; the prefix overload below keeps only names starting with
	 * prefix.
	 */
	public <T extends Collection<String>> T getNames(UUID id, int subObjId,  T result) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return result;
		for (SimpleType t:TYPES) {
			int typ = t.ordinal();
			int len = keysCount(typ, objIdx);
			if (len == 0) continue;

			String[] keyList = getKeyList(typ, objIdx);
			for (int i=0;i<len;++i) {
                result.add(keyList[i]);
            }
		}
		return result;
	}

	public <T extends Collection<String>> T getNames(UUID id, int subObjId, T result, String prefix) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return result;
		for (SimpleType t:TYPES) {
			int typ = t.ordinal();
			int len = keysCount(typ, objIdx);
			if (len == 0) continue;

			String[] keyList = getKeyList(typ, objIdx);
			for (int i=0;i<len;++i) {
				if (keyList[i].startsWith(prefix)) {
                    result.add(keyList[i]);
                }
			}
		}
		return result;
	}

	public int size() {
		return size;
	}

	public boolean hasObject(UUID id, int subObjId) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx >= 0) return true;
		return false;
	}

	/**
	 * Up to seven keys are scanned with equals from the last entry down by switch fall-through,
	 * e.g. size 4 checks 3, 2, 1, 0; larger lists use binarySearch. The scan returns -1 rather
	 * than an insertion point.
	 */
	private static int getKeyIndex(String[] keyList, int keyListSize, String key) {
		switch (keyListSize) {
		case 0: return -1;
		case 1: if (keyList[0].equals(key)) return 0; else return -1;
		case 7: if (keyList[6].equals(key)) return 6;
		case 6: if (keyList[5].equals(key)) return 5;
		case 5: if (keyList[4].equals(key)) return 4;
		case 4: if (keyList[3].equals(key)) return 3;
		case 3: if (keyList[2].equals(key)) return 2;
		case 2: if (keyList[1].equals(key)) return 1;
		           if (keyList[0].equals(key)) return 0;
		           return -1;
		default: return binarySearch(keyList, keyListSize, key);
		}
	}

	/**
	 * Searches the first keyListSize keys, which must be sorted. A reference match returns early,
	 * else compareTo decides. Absent keys give -(insertion point + 1): b in [a, c] gives -2.
	 */
	private static int binarySearch(String[] keyList, int keyListSize, String key) {
		int low  =  0;
		int high = keyListSize-1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			String testKey = keyList[mid];
			if (testKey == key) return mid;
			int cmp = testKey.compareTo(key);

			if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
		}
		return -(low + 1); // key not found.
	}

	/**
	 * Moves the first type found holding oldKey (boolean, then float, then string) to newKey with
	 * the same size and kind. Longer arrays are read out before removeDataEntries, since removal
	 * shifts the block; a single value is read directly and keeps its scalar sign.
	 */
	public void rename(UUID id, int subObjId,  String oldKey, String newKey) {
		int objIdx = getObjIdx(id, subObjId);
		if (objIdx < 0) return;
		int typ = BOOLI;
		int keyIdx = getKeyIndex(getKeyList(typ, objIdx), keysCount(typ, objIdx), oldKey);
		if (keyIdx >= 0) {
			int[] countList = getCountList(typ, objIdx);
			int countAtStart = countsToSize(countList, keyIdx);
			if (countAtStart != 1) {
				BooleanList values = getBooleanArray(id, subObjId, oldKey, new BooleanList(countAtStart));
				removeDataEntries(typ, objIdx, oldKey);
				// newStart is element 0's slot, derived from the slot returned for the last
				// element.
				int newStart = 1 + getOrAllocateDataIdx(objIdx, newKey, countAtStart - 1, typ)-countAtStart;
				for (int i=0;i<countAtStart;++i) {
                    bdata.set(newStart+i, values.get(i));
                }
			} else {
				boolean scal = countList[keyIdx] < 0;
				int start = dataStart(typ, objIdx);
				int idx = start + (keyIdx == 0 ? 0 : abs(countList[keyIdx - 1]));
				boolean value = bdata.get(idx);
				removeDataEntries(typ, objIdx, oldKey);
				int newIdx = getOrAllocateDataIdx(objIdx, newKey, scal ? -1 : 0, typ);
				bdata.set(newIdx, value);
			}
			assert invariant();
			return;
		}
		typ = FLOATI;
		keyIdx = getKeyIndex(getKeyList(typ, objIdx), keysCount(typ, objIdx), oldKey);
		if (keyIdx >= 0) {
			int[] countList = getCountList(typ, objIdx);
			int countAtStart = countsToSize(countList, keyIdx);
			if (countAtStart != 1) {
				DoubleList values = getFloatArray(id, subObjId, oldKey, new DoubleList(countAtStart));
				removeDataEntries(typ, objIdx, oldKey);
				int newStart = 1 + getOrAllocateDataIdx(objIdx, newKey, countAtStart - 1, typ)-countAtStart;
				for (int i=0;i<countAtStart;++i) {
                    fdata[newStart+i] = values.get(i);
                }
			} else {
				boolean scal = countList[keyIdx] < 0;
				int start = dataStart(typ, objIdx);
				int idx = start + (keyIdx == 0 ? 0 : abs(countList[keyIdx - 1]));
				double value = fdata[idx];
				removeDataEntries(typ, objIdx, oldKey);
				int newIdx = getOrAllocateDataIdx(objIdx, newKey, scal ? -1 : 0, typ);
				fdata[newIdx] = value;
			}
			assert invariant();
			return;
		}
		typ = STRI;
		keyIdx = getKeyIndex(getKeyList(typ, objIdx), keysCount(typ, objIdx), oldKey);
		if (keyIdx >= 0) {
			int[] countList = getCountList(typ, objIdx);
			int countAtStart = countsToSize(countList, keyIdx);
			if (countAtStart != 1) {
				RefList<String> values = getStringArray(id, subObjId, oldKey, new RefList<String>(String.class, countAtStart));
				removeDataEntries(typ, objIdx, oldKey);
				int newStart = 1 + getOrAllocateDataIdx(objIdx, newKey, countAtStart - 1, typ)-countAtStart;
				for (int i=0;i<countAtStart;++i) {
                    sdata[newStart+i] = values.get(i);
                }
			} else {
				boolean scal = countList[keyIdx] < 0;
				int start = dataStart(typ, objIdx);
				int idx = start + (keyIdx == 0 ? 0 : abs(countList[keyIdx - 1]));
				String value = sdata[idx];
				removeDataEntries(typ, objIdx, oldKey);
				int newIdx = getOrAllocateDataIdx(objIdx, newKey, scal ? -1 : 0, typ);
				sdata[newIdx] = value;
			}
			assert invariant();
			return;
		}
	}

	/**
	 * Counts empty and tombstoned slots and non-null list entries for the memory tracker's info
	 * line.
	 */
	public String getStats() {
		int dels = 0;
		int nuls = 0;
		for (UUID uuid : uuids) {
			if (uuid == null) nuls += 1;
			else if (uuid == DELETED) dels += 1;
		}
		int keyListsUsed = 0;
		for (int i=0; i<keyLists.length; ++i) if (keyLists[i] != null) ++keyListsUsed;
		int sizeListsUsed = 0;
		for (int i=0; i<countLists.length; ++i) if (countLists[i] != null) ++sizeListsUsed;
		StringBuilder res = new StringBuilder();
		res.append("length: ").append(uuids.length).append("\n");
		res.append("size: ").append(size).append("\n");
		res.append("#dels: ").append(dels).append("\n");
		res.append("#nulls: ").append(nuls).append("\n");
		res.append("key lists: ").append(keyLists.length).append(" (").append(keyListsUsed).append(" used)\n");
		res.append("count lists: ").append(countLists.length).append(" (").append(sizeListsUsed).append(" used)\n");
		return res.toString();
	}

	/**
	 * Block sizes in chunks that testChunkAllocator requests in turn.
	 */
	final static int[] SIZES = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 16, 32 };

	/**
	 * Expects the block at chunk expStart and the use map to be exactly chunks 0 to expStart +
	 * size - 1, which holds only on a store whose pools were unused before the test.
	 */
	private void testChunkAllocator(int typ, int size, int expStart) {
		BitSet testUseMap = new BitSet();
		for (int i=0;i<expStart+size;++i) {
            testUseMap.set(i);
        }
		int gotStart = allocDataChunk(typ,size);
		gotStart/=CHUNKSIZE;
		if (gotStart != expStart) {
            throw new AssertionError("expected:"+expStart+", got "+gotStart);
        }
		if (!testUseMap.equals(useMaps[typ])) {
            throw new AssertionError("expected:"+testUseMap+", got "+useMaps[typ]);
        }
	}

	/**
	 * Allocates 1 to 8, 16 and 32 chunks per type and expects them packed from chunk 0; the 84
	 * chunks fit in the initial 256-chunk float and string pools.
	 */
	public void testChunkAllocator() {
		int start = 0;
		for (int chunkSize:SIZES) {
			testChunkAllocator(BOOLI,chunkSize,start);
			testChunkAllocator(FLOATI,chunkSize,start);
			testChunkAllocator(STRI,chunkSize,start);
			start += chunkSize;
		}
	}

	public boolean invariant() {
		return true;
	}

	/**
	 * Checks that the use map marks exactly the chunks covered by some slot's block of this type;
	 * slots without values are skipped.
	 */
	@SuppressWarnings("unused")
	private boolean verifyUseMap(int typ) {
		BitSet unusedMap = (BitSet) useMaps[typ].clone();
		BitSet usedMap = new BitSet(useMaps[typ].size());
		for (int objIdx=0;objIdx<startSizeKey.length/START_AND_SIZE/SSKEY_COUNT;++objIdx) {
			int len = valuesCount(typ, objIdx);
			if (len != 0) {
				int start = dataStart(typ, objIdx);
				unusedMap.clear(start/CHUNKSIZE, (start+len+(CHUNKSIZE-1))/CHUNKSIZE);
				usedMap.set(start/CHUNKSIZE, (start+len+(CHUNKSIZE-1))/CHUNKSIZE);
			}
		}
		return unusedMap.isEmpty() && usedMap.equals(useMaps[typ]);
	}

	private static int abs(int i) {
		return i >= 0 ? i : -i;
	}

	/**
	 * Filler for new string slots, distinct from the null that freeDataChunks writes and getString
	 * returns for missing keys.
	 */
	public static final String STRING_MISSING_VALUE = "\uE000";//next private-use character
}
