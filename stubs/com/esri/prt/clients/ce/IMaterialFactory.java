// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** Creates the materials of generated shapes from their texture paths. */
public interface IMaterialFactory<T> {

	T[] create(String[] texturePaths);
}
