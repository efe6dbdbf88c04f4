// Replacement for outside code (org.corebounce.util): text helpers (number formats, splitting, unique names, escapes, display strings), written from the plug-in's callers.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

public final class TextUtilities {
	private TextUtilities() {
	}

	private static DecimalFormat format(int minFraction, int maxFraction, String nan) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
		symbols.setNaN(nan);
		symbols.setInfinity("Infinity");
		DecimalFormat format = new DecimalFormat("0", symbols);
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(minFraction);
		format.setMaximumFractionDigits(maxFraction);
		return format;
	}

	/** Format with at most the given number of fraction digits ('.' separator, no grouping), NaN written as given. */
	public static DecimalFormat decimalFormat(int maxFractionDigits, String nan) {
		return format(0, maxFractionDigits, nan);
	}

	/** Format with exactly the given number of fraction digits ('.' separator, no grouping). */
	public static DecimalFormat decimalFormatFix(int fractionDigits) {
		return format(fractionDigits, fractionDigits, "NaN");
	}

	/** The extension of the file name (after its last dot), "" if it has none. */
	public static String getFileExtensionWithoutDot(String path) {
		int start = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
		int dot = path.lastIndexOf('.');
		return dot < start ? "" : path.substring(dot + 1);
	}

	/** Width in pixels of the text drawn with the font of the control. */
	public static int getStringWidthInPixels(Object text, Composite control) {
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			return gc.textExtent(String.valueOf(text)).x;
		} finally {
			gc.dispose();
		}
	}

	public static String intern(String s) {
		return s == null ? null : s.intern();
	}

	/** The name itself if not among the names, else the name numbered so that it is not. */
	public static String makeUniqueByNumber(String name, String[] names) {
		NamePreparator preparator = new NamePreparator(true, 0);
		if (names != null)
			for (String n : names)
				preparator.reserve(n);
		return preparator.makeUniqueByNumber(name);
	}

	/** Splits at every occurrence of the separator, keeping empty parts (also a trailing one). */
	public static String[] split(String s, int separator) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			parts.add(s.substring(start, i));
			start = i + Character.charCount(separator);
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/** Display string; arrays (also nested and primitive ones) as [a, b, ...]. */
	public static String toString(Object o) {
		StringBuilder result = new StringBuilder();
		append(result, o);
		return result.toString();
	}

	private static void append(StringBuilder result, Object o) {
		if (o == null || !o.getClass().isArray()) {
			result.append(o);
			return;
		}
		result.append('[');
		int length = Array.getLength(o);
		for (int i = 0; i < length; i++) {
			if (i > 0)
				result.append(", ");
			Object element = Array.get(o, i);
			if (element == o)
				result.append("[...]");
			else
				append(result, element);
		}
		result.append(']');
	}

	/** Resolves Java source escapes (backslash n, t, r, b, f, s, quotes, backslash, unicode and octal); an unknown escape stands for the escaped char. */
	public static String unescapeAsSourceString(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder result = new StringBuilder(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= n) {
				result.append(c);
				continue;
			}
			char e = s.charAt(++i);
			switch (e) {
			case 'n': result.append('\n'); break;
			case 't': result.append('\t'); break;
			case 'r': result.append('\r'); break;
			case 'b': result.append('\b'); break;
			case 'f': result.append('\f'); break;
			case 's': result.append(' '); break;
			case 'u': {
				int j = i;
				while (j + 1 < n && s.charAt(j + 1) == 'u')
					j++;
				if (j + 4 < n && isHex(s, j + 1, j + 5)) {
					result.append((char) Integer.parseInt(s.substring(j + 1, j + 5), 16));
					i = j + 4;
				} else
					result.append(e);
				break;
			}
			default:
				if (e >= '0' && e <= '7') {
					int end = i + 1;
					int maxEnd = Math.min(n, i + (e <= '3' ? 3 : 2));
					while (end < maxEnd && s.charAt(end) >= '0' && s.charAt(end) <= '7')
						end++;
					result.append((char) Integer.parseInt(s.substring(i, end), 8));
					i = end - 1;
				} else
					result.append(e);
			}
		}
		return result.toString();
	}

	private static boolean isHex(String s, int from, int to) {
		for (int i = from; i < to; i++)
			if (Character.digit(s.charAt(i), 16) < 0)
				return false;
		return true;
	}
}
