// Replacement for outside code (org.corebounce.lib3d2.trans): owner of a render origin whose content can be shifted, written from the plug-in's callers.
package org.corebounce.lib3d2.trans;

public interface IC3DOriginProvider {
	C3DOrigin<?> getOrigin();

	/** Shifts the content by the given render coordinates delta. */
	void relocate(double dx, double dy, double dz);
}
