// Replacement for outside code (org.corebounce.video): opens the frame source of a file, written from the plug-in's callers.
package org.corebounce.video;

import java.io.File;
import java.io.IOException;

public class FrameSourceSinkRegistry {
	/** Only still images are read (javax.imageio); IOException for a file that holds none. */
	public static IFrameSource newSource(File file) throws IOException {
		return new StillFrameSource(file);
	}
}
