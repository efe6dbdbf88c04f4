// Replacement for outside code (org.corebounce.util): base of objects that report their name, info and memory use, written from the plug-in's callers.
package org.corebounce.util;

import java.util.UUID;

public abstract class MemoryTrackerObject {
	public abstract String getMemoryTrackerName();

	public abstract String getMemoryTrackerInfo();

	/** Estimated memory use in bytes. */
	public abstract long getMemoryTrackerSize();

	/** Looks up an object this one holds; a plain tracked object holds none. */
	public Object findObject(UUID uuid, int subId) {
		return null;
	}

	/** Looks up objects this one holds (null where unknown); a plain tracked object holds none. */
	public Object[] findObjects(UUID[] uuids) {
		return new Object[uuids.length];
	}

	/** Looks up any object this one holds; a plain tracked object holds none. */
	public Object findGenericObject(UUID uuid, int subId) {
		return null;
	}
}
