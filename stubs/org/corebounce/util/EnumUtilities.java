// Replacement for outside code (org.corebounce.util): enum set helpers, written from the plug-in's callers.
package org.corebounce.util;

import java.util.EnumSet;

public final class EnumUtilities {
	private EnumUtilities() {
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> setOf(Class<E> cls, E... elements) {
		EnumSet<E> result = EnumSet.noneOf(cls);
		if (elements != null)
			for (E e : elements)
				if (e != null)
					result.add(e);
		return result;
	}
}
