// Stand-in for the 3D view's selector source (org.corebounce.lib3d2.ui.tools): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.ui.tools;

public interface ISelectorProvider {
}
