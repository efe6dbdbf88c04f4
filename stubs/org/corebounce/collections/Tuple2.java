// Replacement for outside code (org.corebounce.collections): immutable pair of two values, written from the plug-in's callers.
package org.corebounce.collections;

import java.util.Objects;

public class Tuple2<A, B> {
	public final A first;
	public final B second;

	public Tuple2(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tuple2)) {
			return false;
		}
		Tuple2<?, ?> other = (Tuple2<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
