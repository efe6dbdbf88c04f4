// Replacement for outside code (org.corebounce.collections): bulk add/remove between collections and iterables, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectionUtilities {
	private CollectionUtilities() {}

	/** Adds every element of <code>source</code> to <code>target</code>; a null source adds nothing. */
	public static <T> boolean addAll(Collection<? super T> target, Iterable<? extends T> source) {
		if (source == null) {
			return false;
		}
		if (source instanceof Collection) {
			return target.addAll((Collection<? extends T>) source);
		}
		boolean changed = false;
		for (T element : source) {
			changed |= target.add(element);
		}
		return changed;
	}

	/** Removes every element of <code>source</code> (which may be <code>target</code> itself) from <code>target</code>; a null source removes nothing. */
	public static boolean removeAll(Collection<?> target, Iterable<?> source) {
		if (source == null) {
			return false;
		}
		boolean changed = false;
		for (Object element : source == target ? new ArrayList<>(target) : source) {
			changed |= target.remove(element);
		}
		return changed;
	}
}
