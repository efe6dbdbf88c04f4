// Stand-in for still-image frame sources (org.corebounce.video): plain, lets the plug-in's code run.
package org.corebounce.video;

public class StillFrameSource {
	public static String[] getPixmapExtensions() {
		return new String[0];
	}
}
