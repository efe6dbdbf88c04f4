// Replacement for outside code (org.corebounce.util): hands out unique names (numbered when taken, cut to a maximal length), written from the plug-in's callers.
package org.corebounce.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NamePreparator {
	private final boolean caseSensitive;
	private final int maxLength;
	private final Set<String> used = new HashSet<>();

	/**
	 * @param caseSensitive whether names differing only in case are different
	 * @param maxLength maximal length of a name, 0 or less for no limit
	 */
	public NamePreparator(boolean caseSensitive, int maxLength) {
		this.caseSensitive = caseSensitive;
		this.maxLength = maxLength;
	}

	void reserve(String name) {
		if (name != null)
			used.add(key(name));
	}

	private String key(String name) {
		return caseSensitive ? name : name.toLowerCase(Locale.ROOT);
	}

	private String cut(String name) {
		return maxLength > 0 && name.length() > maxLength ? name.substring(0, maxLength) : name;
	}

	/**
	 * Answers the name itself if not yet handed out, else the name with a number (counting up from a number it
	 * already ends with), and remembers the answer as taken.
	 */
	public String makeUniqueByNumber(String name) {
		String result = cut(name);
		if (used.contains(key(result))) {
			int end = name.length();
			while (end > 0 && Character.isDigit(name.charAt(end - 1)))
				end--;
			String base = name.substring(0, end);
			long n = 1;
			if (end < name.length() && name.length() - end < 18)
				n = Long.parseLong(name.substring(end)) + 1;
			for (;; n++) {
				String number = Long.toString(n);
				if (maxLength > 0 && number.length() > maxLength)
					throw new IllegalStateException("no unique name left for " + name);
				String prefix = maxLength > 0 && base.length() + number.length() > maxLength
						? base.substring(0, maxLength - number.length())
						: base;
				result = prefix + number;
				if (!used.contains(key(result)))
					break;
			}
		}
		used.add(key(result));
		return result;
	}
}
