// Replacement for outside code (org.corebounce.collections): hash map keyed by strings, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.HashMap;

public class StringHashMap<T> {
	private final HashMap<String, T> map = new HashMap<>();

	public static <T> T get(StringHashMap<T> map, String key) {
		synchronized (map) {
			return map.map.get(key);
		}
	}

	public static <T> void put(StringHashMap<T> map, String key, T value) {
		synchronized (map) {
			map.map.put(key, value);
		}
	}

	public synchronized void clear() {
		map.clear();
	}
}
