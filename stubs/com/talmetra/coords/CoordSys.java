// Replacement for outside code (com.talmetra.coords): coordinate system read from its PROJ4 description (projection itself not yet available, only geographic systems unproject), written from the plug-in's callers.
package com.talmetra.coords;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CoordSys {
	private final String proj4;
	private final Map<String, String> params = new LinkedHashMap<>();

	CoordSys(String proj4) {
		this.proj4 = proj4;
		for (String token : proj4.split("\\s+")) {
			if (!token.startsWith("+"))
				continue;
			int eq = token.indexOf('=');
			params.put(eq < 0 ? token.substring(1) : token.substring(1, eq), eq < 0 ? "" : token.substring(eq + 1));
		}
	}

	public String getPROJ4Description() {
		return proj4;
	}

	/** authority of "+init=authority:code", else "" */
	public String getAuthority() {
		String init = params.get("init");
		int colon = init == null ? -1 : init.indexOf(':');
		return colon < 0 ? "" : init.substring(0, colon).toUpperCase(Locale.ROOT);
	}

	/** code of "+init=authority:code", else "" */
	public String getCode() {
		String init = params.get("init");
		int colon = init == null ? -1 : init.indexOf(':');
		return colon < 0 ? "" : init.substring(colon + 1);
	}

	/** "+title=" if given, else the description */
	public String getTitle() {
		String title = params.get("title");
		return title != null && !title.isEmpty() ? title : proj4;
	}

	public String getLabel() {
		return getTitle();
	}

	public String getLabelAndCode() {
		return getCode().isEmpty() ? getLabel() : getLabel() + " (" + getAuthority() + ":" + getCode() + ")";
	}

	/** meters per unit, from "+to_meter=" or "+units=" (default 1) */
	public double getToMeter() {
		String toMeter = params.get("to_meter");
		if (toMeter != null) {
			try {
				return Double.parseDouble(toMeter);
			} catch (NumberFormatException e) {
				// fall back to +units
			}
		}
		String units = params.get("units");
		if (units == null)
			return 1;
		switch (units) {
		case "km": return 1000;
		case "dm": return 0.1;
		case "cm": return 0.01;
		case "mm": return 0.001;
		case "ft": return 0.3048;
		case "us-ft": return 1200.0 / 3937.0;
		case "yd": return 0.9144;
		case "us-yd": return 3600.0 / 3937.0;
		case "mi": return 1609.344;
		case "us-mi": return 6336000.0 / 3937.0;
		default: return 1;
		}
	}

	private boolean isGeographic() {
		String proj = params.get("proj");
		return "longlat".equals(proj) || "latlong".equals(proj) || "lonlat".equals(proj) || "latlon".equals(proj);
	}

	/** x/y (in units of this system) to longitude/latitude in degrees, in place. */
	public void unproject2DLonLatDeg(double[] x, double[] y) throws ProjectionException {
		if (!isGeographic())
			throw new ProjectionException("unprojection not available for: " + proj4);
		// geographic systems already hold longitude/latitude in degrees
	}

	@Override
	public String toString() {
		return getLabelAndCode();
	}
}
