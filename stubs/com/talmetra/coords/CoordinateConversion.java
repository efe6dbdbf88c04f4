// Replacement for outside code (com.talmetra.coords): latitude/longitude to UTM and MGRS text; plain for now (conversion not yet available), written from the plug-in's callers.
package com.talmetra.coords;

public class CoordinateConversion {
	public CoordinateConversion() {
	}

	/** UTM text of the position; empty until the conversion is available */
	public String latLon2UTM(double latitude, double longitude) {
		return "";
	}

	/** MGRS text of the position; empty until the conversion is available */
	public String latLon2MGRUTM(double latitude, double longitude) {
		return "";
	}
}
