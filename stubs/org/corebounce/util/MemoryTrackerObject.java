// Replacement for outside code (org.corebounce.util): base of objects that report their name, info and memory use, written from the plug-in's callers.
package org.corebounce.util;

import java.util.UUID;

public abstract class MemoryTrackerObject {
	public abstract String getMemoryTrackerName();

	public abstract String getMemoryTrackerInfo();

	/** Estimated memory use in bytes. */
	public abstract long getMemoryTrackerSize();

	/** Lookups of the objects a tracked object holds; the scene, which holds objects, overrides them. */
	public Object findObject(UUID uuid, int subId) {
		return null;
	}

	public Object[] findObjects(UUID[] uuids) {
		return null;
	}

	public Object findGenericObject(UUID uuid, int subId) {
		return null;
	}
}
