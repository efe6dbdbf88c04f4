// Stand-in for the 3D library's GPU buffer model (org.corebounce.lib3d2.buffers): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.buffers;

import java.util.Collection;

import org.corebounce.collections.RefList;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.math.Vector3Df;

/**
 * Declares geometry that fills GPU buffers and answers intersection queries; its material and
 * sub-object queries default to null or zero.
 */
public interface IC3DBufferObject extends IC3DIntersectableObject {
	enum FillType {
	}

	int getFaceCount();

	boolean fillBuffers(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, BuffersToTypesSet types, RefList<C3DBufferMaterial> materials, FillType fill,
			BuffersToBufferObjectSpan spansOut);

	void markUsedBuffers(BuffersToTypesSet types, boolean flag);

	void updateBufferWithValue(C3DContext context, C3DBufferObjects[] buffers, BuffersToBufferObjectSpan span, int buffer, C3DBufferObjects.Type type, float value);

	boolean getIntersection(C3DContext context, float[] transform, IntersectionMode mode, Collection<IC3DIntersectableObject> result);

	boolean getRayIntersection(C3DContext context, float[] transform, IntersectionModeRay mode, Vector3Df rayOrigin, Vector3Df rayDirection, RayIntersectionResult result);

	default IC3DMaterial[] getMaterials() {
		return null;
	}

	default IC3DMaterial getMaterial(int faceIndex) {
		return null;
	}

	default int getMaterialIndex(int faceIndex) {
		return 0;
	}

	default int getSubObjectCount() {
		return 0;
	}

	default IC3DMutableObject getSubObject(int index) {
		return null;
	}
}
