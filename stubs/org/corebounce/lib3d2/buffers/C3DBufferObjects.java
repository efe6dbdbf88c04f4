// Stand-in for the 3D library's GPU buffer model (org.corebounce.lib3d2.buffers): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.buffers;

import java.util.EnumMap;
import java.util.Map;

public class C3DBufferObjects {
	public enum Type {
		VERTEX, SEL, IDs
	}

	private final Map<Type, C3DBufferObject> objects = new EnumMap<>(Type.class);

	public C3DBufferObject getBufferObject(Type type) {
		return objects.computeIfAbsent(type, t -> new C3DBufferObject());
	}

	public void begin(BuffersToBufferObjectSpan span, int buffer, IC3DBufferObject.FillType fill) {
	}

	public void end(BuffersToBufferObjectSpan span, int buffer, IC3DBufferObject.FillType fill) {
	}

	public static class C3DBufferObject {
		public C3DBufferObject growElements(int count) {
			return this;
		}

		public void growElementsAndSeek(int count) {
		}

		public void putFloats(float[] values) {
		}

		public void putFloats(float[] values, int offset, int length) {
		}

		public void replace(BuffersToBufferObjectSpan span, int buffer, float value) {
		}

		public void replace(BuffersToBufferObjectSpan span, int buffer, float[] values) {
		}
	}
}
