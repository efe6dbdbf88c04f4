// Stand-in for float frames (org.corebounce.video): plain, lets the plug-in's code run.
package org.corebounce.video;

public class FloatFrame extends Frame {
	private FloatFrame() {
		super(0, 0);
	}
}
