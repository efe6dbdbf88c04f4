// Replacement for outside code (org.corebounce.util): the display zoom (in percent) from SWT, written from the plug-in's callers.
package org.corebounce.util;

import org.eclipse.swt.internal.DPIUtil;

public final class DPIUtilities {
	private DPIUtilities() {
	}

	public static int getDeviceZoom() {
		return DPIUtil.getDeviceZoom();
	}
}
