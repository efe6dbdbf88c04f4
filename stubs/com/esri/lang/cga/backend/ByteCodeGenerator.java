// Replacement for outside code (com.esri.lang.cga.backend): turns a CGA name into a Java identifier, written from the plug-in's callers.
package com.esri.lang.cga.backend;

public final class ByteCodeGenerator {
	private ByteCodeGenerator() {
	}

	/** @return the name with every character that a Java identifier cannot hold replaced by '_' */
	public static String toJavaName(String name) {
		StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < sb.length(); i++)
			if (!Character.isJavaIdentifierPart(sb.charAt(i)))
				sb.setCharAt(i, '_');
		return sb.toString();
	}
}
