// Stand-in for the 3D library's 3D view preference page (org.corebounce.lib3d2.preferences): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.preferences;

public class View3DPreferencePage {
}
