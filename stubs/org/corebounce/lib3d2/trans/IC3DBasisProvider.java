// Stand-in for the 3D library's transformation model (org.corebounce.lib3d2.trans): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.trans;

public interface IC3DBasisProvider {
	enum ReferenceSystemMode {
		WORLD, OBJECT, CUSTOM
	}
}
