// Stand-in for the 3D library's object model (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

public interface IC3DTerrain extends IC3DObject {
}
