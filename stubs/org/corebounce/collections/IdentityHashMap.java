// Replacement for outside code (org.corebounce.collections): map that compares keys by identity, built on java.util.IdentityHashMap, written from the plug-in's callers.
package org.corebounce.collections;

public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public IdentityHashMap() {
		super();
	}

	public IdentityHashMap(int expectedMaxSize) {
		super(expectedMaxSize);
	}
}
