// Stand-in for the UI input vector of the 3D view (org.corebounce.ui.hid): plain, lets the plug-in's code run.
package org.corebounce.ui.hid;

public class UIVector {
}
