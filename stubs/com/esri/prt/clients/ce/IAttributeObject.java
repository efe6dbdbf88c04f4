// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import java.util.UUID;

import org.corebounce.lib3d2.IC3DObject;

/** An object that carries attributes, identified by UUID and sub-object id. */
public interface IAttributeObject extends IC3DObject {

	Object getContainer();

	UUID getUUID();

	int getSubObjId();
}
