// Stand-in for the 3D library's transformation model (org.corebounce.lib3d2.trans): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.trans;

import org.corebounce.collections.Tuple2;
import org.corebounce.math.Vector3D;

public interface IC3DCenterOfMassProvider {
	Tuple2<Vector3D, Double> getCenterOfMassAndArea();
}
