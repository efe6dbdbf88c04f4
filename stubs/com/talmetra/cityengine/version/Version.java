// Replacement for outside code (com.talmetra.cityengine.version): the product version, its text forms and version comparison, written from the plug-in's callers.
package com.talmetra.cityengine.version;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version {
	/** running version; default 2022.1, the newest version the plug-in's code refers to; set with -Dcom.talmetra.cityengine.version=YYYY.N */
	public static final CEVersion VERSION = new CEVersion(System.getProperty("com.talmetra.cityengine.version", "2022.1"));

	/** pairs (version prefix, message) stored in saved scenes and shown when a scene is opened by a matching version; none for this version */
	public static final String[] CEJ_WARNINGS = {};

	private Version() {
	}

	public static String getVersionString() {
		return VERSION.major + "." + VERSION.minor;
	}

	public static String getFullVersionString() {
		return "CityEngine " + getVersionString();
	}

	public static final class CEVersion implements Comparable<CEVersion>, Serializable {
		private static final Pattern NUMBER = Pattern.compile("(\\d+)\\.(\\d+)");

		private final int major;
		private final int minor;

		public CEVersion(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}

		/** takes the first "major.minor" in text (e.g. "CityEngine 2011.1"); text without one ("N/A") is 0.0, older than any version */
		public CEVersion(String text) {
			Matcher m = NUMBER.matcher(text == null ? "" : text);
			if (m.find()) {
				major = Integer.parseInt(m.group(1));
				minor = Integer.parseInt(m.group(2));
			} else {
				major = 0;
				minor = 0;
			}
		}

		@Override
		public int compareTo(CEVersion o) {
			return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
		}
	}
}
