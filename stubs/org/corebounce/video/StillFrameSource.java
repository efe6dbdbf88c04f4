// Replacement for outside code (org.corebounce.video): still image decoded with javax.imageio, as a frame source, written from the plug-in's callers.
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class StillFrameSource implements IFrameSource {
	private final Frame frame;

	public StillFrameSource(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			throw new IOException("No image decoder for " + file);
		frame = new Frame(image);
	}

	/** The image, at any time. */
	@Override
	public Frame getFrame(double time) {
		return frame;
	}

	@Override
	public void close() {
	}

	/** The file suffixes of the images that can be read. */
	public static String[] getPixmapExtensions() {
		return ImageIO.getReaderFileSuffixes();
	}
}
