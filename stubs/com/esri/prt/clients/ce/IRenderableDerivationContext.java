// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.IC3DObject;

/** A derivation context that can be drawn in the 3D view. */
public interface IRenderableDerivationContext extends IC3DObject {
}
