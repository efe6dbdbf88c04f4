package com.talmetra.cemodel.attributes;

import java.lang.reflect.Array;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares equal key lists (String[]) or count lists (int[]) between the objects of an {@link AttributeStore2}.
 * Slot 0 holds the empty list and is never counted or freed; the other slots are reference counted.
 */
final class ListsManager {
	private int[] usedCounts;
	private final Map<Object, Integer> index = new HashMap<>();

	private static Object key(Object list) {
		return list instanceof int[] ints ? IntBuffer.wrap(ints) : Arrays.asList((Object[]) list);
	}

	boolean isInitialized() {
		return usedCounts != null;
	}

	void init(Object[] lists, int[] counts) {
		usedCounts = counts != null ? counts : new int[lists.length];
		index.clear();
		for (int i = 1; i < lists.length; i++) {
			if (lists[i] != null) index.put(key(lists[i]), i);
		}
	}

	/**
	 * Returns the slot holding a list equal to <code>list</code>, putting the list in a free slot if no slot holds one.
	 * @return the slot, or -1 if there is no free slot.
	 */
	int insert(Object[] lists, Object list) {
		if (Array.getLength(list) == 0) return 0;
		Object k = key(list);
		Integer found = index.get(k);
		int idx = found == null ? -1 : found;
		for (int i = 1; idx < 0 && i < lists.length; i++) {
			if (lists[i] == null) {
				lists[i] = list;
				index.put(k, i);
				idx = i;
			}
		}
		if (idx > 0) usedCounts[idx]++;
		return idx;
	}

	void releaseList(int idx) {
		if (idx > 0) usedCounts[idx]--;
	}

	/**
	 * Frees the slots of the lists that no object uses.
	 * @return the number of slots freed.
	 */
	int freeUnusedLists(Object[] lists) {
		int freed = 0;
		for (int i = 1; i < lists.length; i++) {
			if (lists[i] != null && usedCounts[i] <= 0) {
				index.remove(key(lists[i]));
				lists[i] = null;
				freed++;
			}
		}
		return freed;
	}

	void moveListsToLargerArray(Object[] lists, Object[] larger) {
		usedCounts = Arrays.copyOf(usedCounts, larger.length);
	}

	int[] getListsUsedCounts() {
		return usedCounts;
	}
}
