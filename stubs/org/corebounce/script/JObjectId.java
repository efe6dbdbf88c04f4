// Replacement for outside code (org.corebounce.script): text id of a script object (UUID and sub-object id), written from the plug-in's callers.
package org.corebounce.script;

import java.util.UUID;

public final class JObjectId {
	private JObjectId() {
	}

	/** @return the UUID, followed by ":subId" for sub-objects (subId >= 0) */
	public static String toString(UUID uuid, int subId) {
		String id = String.valueOf(uuid);
		return subId < 0 ? id : id + ':' + subId;
	}
}
