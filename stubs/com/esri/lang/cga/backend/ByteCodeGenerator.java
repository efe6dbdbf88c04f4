// Stand-in for the CGA byte-code generator (com.esri.lang.cga.backend): plain, lets the plug-in's code run.
package com.esri.lang.cga.backend;

public final class ByteCodeGenerator {
	private ByteCodeGenerator() {
	}

	/** @return the name with every character that a Java identifier cannot hold replaced by '_' */
	public static String toJavaName(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}
}
