// Replacement for outside code (com.talmetra.coords): coordinate system of a PROJ4 description, projected with org.locationtech.proj4j, written from the plug-in's callers.
package com.talmetra.coords;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordSys {
	static final CRSFactory CRS_FACTORY = new CRSFactory();
	static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
	static final CoordinateReferenceSystem WGS84 = CRS_FACTORY.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");

	private final String proj4;
	private final Map<String, String> params = new LinkedHashMap<>();
	private final CoordinateReferenceSystem crs;

	CoordSys(String proj4) throws ProjectionException {
		this.proj4 = proj4;
		for (String token : proj4.split("\\s+")) {
			if (!token.startsWith("+"))
				continue;
			int eq = token.indexOf('=');
			params.put(eq < 0 ? token.substring(1) : token.substring(1, eq), eq < 0 ? "" : token.substring(eq + 1));
		}
		try {
			String init = params.get("init"); // "+init=epsg:N": the EPSG database's system "EPSG:N"
			crs = init != null ? CRS_FACTORY.createFromName(init.toUpperCase(Locale.ROOT)) : CRS_FACTORY.createFromParameters(null, proj4);
		} catch (RuntimeException e) {
			throw new ProjectionException("invalid PROJ4 description '" + proj4 + "': " + e.getMessage());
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

	/** meters per unit of this system */
	public double getToMeter() {
		return 1 / crs.getProjection().getFromMetres();
	}

	/** x/y (in units of this system) to WGS84 longitude/latitude in degrees, in place. */
	public void unproject2DLonLatDeg(double[] x, double[] y) throws ProjectionException {
		ProjCoordinate p = new ProjCoordinate();
		try {
			CoordinateTransform toWGS84 = TRANSFORMS.createTransform(crs, WGS84);
			for (int i = 0; i < x.length; i++) {
				toWGS84.transform(new ProjCoordinate(x[i], y[i]), p);
				x[i] = p.x;
				y[i] = p.y;
			}
		} catch (RuntimeException e) {
			throw new ProjectionException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return getLabelAndCode();
	}
}
