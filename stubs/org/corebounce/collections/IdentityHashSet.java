// Replacement for outside code (org.corebounce.collections): set that compares elements by identity, backed by java.util.IdentityHashMap, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class IdentityHashSet<T> extends AbstractSet<T> {
	private final java.util.IdentityHashMap<T, Boolean> map;

	public IdentityHashSet() {
		map = new java.util.IdentityHashMap<>();
	}

	public IdentityHashSet(Collection<? extends T> elements) {
		map = new java.util.IdentityHashMap<>(Math.max(elements.size(), 4));
		addAll(elements);
	}

	@Override
	public Iterator<T> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean add(T e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public void clear() {
		map.clear();
	}
}
