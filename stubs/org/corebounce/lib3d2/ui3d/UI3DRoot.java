// Replacement for outside code (org.corebounce.lib3d2.ui3d): reference system info of the 3D edit handles, written from the plug-in's callers.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.runtime.IAdaptable;

public class UI3DRoot {
	public static class ReferenceSystemInfo {
		public Vector3Df origin;
		public Matrix4x4f basis;
	}

	/** The object itself if it is mutable in 3D, else its mutable adapter, else null. */
	public static Object trySubstituteWithMutableObject(Object object) {
		if (object instanceof IC3DMutableObject)
			return object;
		if (object instanceof IAdaptable)
			return ((IAdaptable) object).getAdapter(IC3DMutableObject.class);
		return null;
	}
}
