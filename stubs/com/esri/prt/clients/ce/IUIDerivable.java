// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import java.util.UUID;

/** A derived shape as shown in the UI. */
public interface IUIDerivable {

	UUID getUUID();

	int getSubObjId();
}
