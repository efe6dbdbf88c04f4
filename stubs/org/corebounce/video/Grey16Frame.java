// Stand-in for 16-bit grey frames (org.corebounce.video): plain, lets the plug-in's code run.
package org.corebounce.video;

public class Grey16Frame extends Frame {
	private Grey16Frame() {
		super(0, 0);
	}
}
