// Replacement for outside code (org.corebounce.lib3d2.buffers): which buffer contents are used per buffer, written from the plug-in's callers.
package org.corebounce.lib3d2.buffers;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.corebounce.lib3d2.units.C3DBufferContentUnit;

public class BuffersToTypesSet {
	private final Map<C3DBufferContentUnit.Buffers, EnumSet<C3DBufferObjects.Type>> types = new EnumMap<>(C3DBufferContentUnit.Buffers.class);

	public void addTypeToBuffers(C3DBufferContentUnit.Buffers buffers, C3DBufferObjects.Type type) {
		types.computeIfAbsent(buffers, b -> EnumSet.noneOf(C3DBufferObjects.Type.class)).add(type);
	}

	public boolean buffersHaveType(C3DBufferContentUnit.Buffers buffers, C3DBufferObjects.Type type) {
		EnumSet<C3DBufferObjects.Type> set = types.get(buffers);
		return set != null && set.contains(type);
	}
}
