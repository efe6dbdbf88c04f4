// Stand-in for the frame decoder registry (org.corebounce.video): plain, lets the plug-in's code run.
package org.corebounce.video;

import java.io.File;
import java.io.IOException;

public class FrameSourceSinkRegistry {
	public static IFrameSource newSource(File file) throws IOException {
		throw new IOException("No frame decoder available for " + file);
	}
}
