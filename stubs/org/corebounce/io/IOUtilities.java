// Replacement for outside code (org.corebounce.io): file-name helpers, written from the plug-in's callers.
package org.corebounce.io;

import java.io.File;

public final class IOUtilities {
	private IOUtilities() {}

	/**
	 * @return <code>file</code> if it does not exist yet, otherwise a sibling whose base name carries the next free number
	 *         (e.g. "scene.cej.tmp" -> "scene.cej1.tmp", "scene.cej2.tmp", ...).
	 */
	public static File incrementFileName(File file) {
		if (!file.exists()) {
			return file;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		int digits = base.length();
		while (digits > 0 && Character.isDigit(base.charAt(digits - 1))) {
			digits--;
		}
		long n = 1;
		if (digits < base.length() && base.length() - digits < 18) {
			n = Long.parseLong(base.substring(digits)) + 1;
			base = base.substring(0, digits);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		File result;
		do {
			result = new File(parent, base + n++ + ext);
		} while (result.exists());
		return result;
	}
}
