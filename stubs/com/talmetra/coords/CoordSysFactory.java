// Replacement for outside code (com.talmetra.coords): creates coordinate systems from their descriptions, written from the plug-in's callers.
package com.talmetra.coords;

public final class CoordSysFactory {
	public enum Format {
		PROJ4
	}

	private CoordSysFactory() {
	}

	public static CoordSys getCoordinateSystem(Format format, String description) throws ProjectionException {
		if (description == null || description.trim().isEmpty())
			throw new ProjectionException("empty " + format + " description");
		return new CoordSys(description.trim());
	}
}
