// Replacement for outside code (org.corebounce.util): facts about the running build and platform (word size, build type, OS), written from the plug-in's callers.
package org.corebounce.util;

import java.util.Locale;

public final class Version {
	/** System property that sets the build type (a {@link Type} name); release when unset. */
	private static final String TYPE_PROPERTY = "org.corebounce.util.Version.type";

	public enum Type {
		DEVELOPMENT,
		RELEASE
	}

	public enum OS {
		WINDOWS,
		MACOSX,
		LINUX,
		OTHER
	}

	private Version() {
	}

	/** 64 on a 64-bit JVM, 32 otherwise. */
	public static int getWordSize() {
		String model = System.getProperty("sun.arch.data.model");
		if (model != null && !model.isEmpty() && !"unknown".equals(model))
			return Integer.parseInt(model);
		return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
	}

	public static Type getType() {
		String type = System.getProperty(TYPE_PROPERTY);
		if (type != null) {
			for (Type t : Type.values())
				if (t.name().equalsIgnoreCase(type.trim()))
					return t;
		}
		return Type.RELEASE;
	}

	public static OS getOS() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows"))
			return OS.WINDOWS;
		if (name.startsWith("mac"))
			return OS.MACOSX;
		if (name.startsWith("linux"))
			return OS.LINUX;
		return OS.OTHER;
	}
}
