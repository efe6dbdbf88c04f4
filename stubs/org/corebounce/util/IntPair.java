// Replacement for outside code (org.corebounce.util): an immutable pair of ints, written from the plug-in's callers.
package org.corebounce.util;

public final class IntPair {
	public final int i1;
	public final int i2;

	public IntPair(int i1, int i2) {
		this.i1 = i1;
		this.i2 = i2;
	}
}
