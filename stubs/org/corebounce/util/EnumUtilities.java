// Replacement for outside code (org.corebounce.util): enum set helpers, written from the plug-in's callers.
package org.corebounce.util;

import java.util.Collections;
import java.util.EnumSet;

public final class EnumUtilities {
	private EnumUtilities() {
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> setOf(Class<E> cls, E... elements) {
		EnumSet<E> result = EnumSet.noneOf(cls);
		Collections.addAll(result, elements);
		return result;
	}
}
