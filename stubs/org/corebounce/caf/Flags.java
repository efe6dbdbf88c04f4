// Replacement for outside code (org.corebounce.caf): set of property flags, each with optional data, written from the plug-in's callers.
package org.corebounce.caf;

import java.util.EnumMap;

public class Flags {
	public enum Flag {
		LABEL, HIDDEN, GUI_READONLY, NO_SCRIPTING, VISIBLE_OPTION, GROUP_STYLE, FIXED_LIST, WS_FILE
	}

	private final EnumMap<Flag, Object> flags = new EnumMap<>(Flag.class);

	public Flags(Flag... flags) {
		for (Flag f : flags) {
			set(f);
		}
	}

	public synchronized boolean contains(Flag flag) {
		return flags.containsKey(flag);
	}

	public synchronized void set(Flag flag) {
		if (!flags.containsKey(flag)) {
			flags.put(flag, null);
		}
	}

	/** Sets the flag together with its data, e.g. the file extensions of a WS_FILE or the items of a FIXED_LIST. */
	public synchronized void set(Flag flag, Object data) {
		flags.put(flag, data);
	}

	public synchronized Object get(Flag flag) {
		return flags.get(flag);
	}
}
