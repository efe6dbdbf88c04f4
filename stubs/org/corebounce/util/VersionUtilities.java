// Replacement for outside code (org.corebounce.util): compares dotted version numbers given as int arrays, written from the plug-in's callers.
package org.corebounce.util;

public final class VersionUtilities {
	private VersionUtilities() {
	}

	/** Compares component by component (missing components count as 0): negative, 0 or positive. */
	public static int compareVersion(int[] v1, int[] v2) {
		int n = Math.max(v1.length, v2.length);
		for (int i = 0; i < n; i++) {
			int a = i < v1.length ? v1[i] : 0;
			int b = i < v2.length ? v2[i] : 0;
			if (a != b)
				return Integer.compare(a, b);
		}
		return 0;
	}
}
