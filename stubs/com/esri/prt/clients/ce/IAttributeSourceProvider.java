// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import org.corebounce.math.Vector3Df;

public interface IAttributeSourceProvider extends IAttributeObject {

	/** @return the position (in the XZ plane) where attribute maps are sampled for this object */
	Vector3Df getSamplingPosXZ();
}
