// Replacement for outside code (com.talmetra.coords): WGS84 latitude/longitude to UTM and MGRS text, projected with org.locationtech.proj4j, written from the plug-in's callers.
package com.talmetra.coords;

import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateConversion {
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String[] COLUMNS = { "ABCDEFGH", "JKLMNPQR", "STUVWXYZ" };
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

	public CoordinateConversion() {
	}

	/** "zone band easting northing" in metres, e.g. "32T 500000 4998758"; "" outside the UTM latitudes (80S..84N) */
	public String latLon2UTM(double latitude, double longitude) {
		long[] zen = toUTM(latitude, longitude);
		return zen == null ? "" : "" + zen[0] + band(latitude) + ' ' + zen[1] + ' ' + zen[2];
	}

	/** MGRS grid reference to the metre, e.g. "32TNR 00000 98758"; "" outside the UTM latitudes */
	public String latLon2MGRUTM(double latitude, double longitude) {
		long[] zen = toUTM(latitude, longitude);
		if (zen == null)
			return "";
		int zone = (int) zen[0];
		char column = COLUMNS[(zone - 1) % 3].charAt((int) (zen[1] / 100000) - 1);
		char row = ROWS.charAt((int) ((zen[2] / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
		return String.format("%d%c%c%c %05d %05d", zone, band(latitude), column, row, zen[1] % 100000, zen[2] % 100000);
	}

	private static char band(double latitude) {
		return BANDS.charAt(Math.min(19, (int) Math.floor((latitude + 80) / 8)));
	}

	/** zone, easting, northing (metres, truncated), or null outside the UTM latitudes */
	private static long[] toUTM(double latitude, double longitude) {
		if (!(latitude >= -80 && latitude <= 84))
			return null;
		int zone = (int) Math.floor((longitude + 180) / 6) % 60 + 1;
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12)
			zone = 32;
		else if (latitude >= 72 && longitude >= 0 && longitude < 42)
			zone = 31 + 2 * (int) Math.floor((longitude + 3) / 12);
		String utm = "+proj=utm +zone=" + zone + (latitude < 0 ? " +south" : "") + " +datum=WGS84 +units=m +no_defs";
		ProjCoordinate p = CoordSys.TRANSFORMS.createTransform(CoordSys.WGS84, CoordSys.CRS_FACTORY.createFromParameters(null, utm))
				.transform(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
		return new long[] { zone, (long) Math.floor(p.x), (long) Math.floor(p.y) };
	}
}
