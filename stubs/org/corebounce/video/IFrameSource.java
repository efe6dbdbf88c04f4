// Stand-in for frame sources (org.corebounce.video): plain, lets the plug-in's code run.
package org.corebounce.video;

import java.io.IOException;

public interface IFrameSource extends AutoCloseable {
	Frame getFrame(double time) throws IOException;

	@Override
	void close() throws IOException;
}
