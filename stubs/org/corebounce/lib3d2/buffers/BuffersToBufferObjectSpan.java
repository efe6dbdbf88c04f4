// Stand-in for the 3D library's GPU buffer model (org.corebounce.lib3d2.buffers): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.buffers;

public class BuffersToBufferObjectSpan {
	public boolean isSpanEmpty(int buffer) {
		return true;
	}
}
