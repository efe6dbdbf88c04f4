// Replacement for outside code (com.talmetra.lang.cga): CGA's built-in value conversions between bool, float and string, written from the plug-in's callers.
package com.talmetra.lang.cga;

public final class CGAFunctionBuiltins {
	private CGAFunctionBuiltins() {
	}

	/** Makes the given evaluation the one the built-in functions work on (the conversions here need none). */
	public static void _$setEnv(FunctionEvaluation evaluation) {
	}

	/** @return true for every number except 0 and NaN */
	public static boolean bool(double value) {
		return value != 0 && !Double.isNaN(value);
	}

	/** @return true for "true" (any case) and for numbers that {@link #bool(double)} takes as true; false otherwise */
	public static boolean bool(String value) {
		String s = value.trim();
		if (s.equalsIgnoreCase("true")) {
			return true;
		}
		if (s.equalsIgnoreCase("false")) {
			return false;
		}
		return bool(parse(s));
	}

	/** @return 1 or 0 for "true"/"false" (any case), the number the text holds, NaN if it holds none */
	public static double _$float(String value) {
		String s = value.trim();
		if (s.equalsIgnoreCase("true")) {
			return 1;
		}
		if (s.equalsIgnoreCase("false")) {
			return 0;
		}
		return parse(s);
	}

	public static double _$float(boolean value) {
		return value ? 1 : 0;
	}

	public static String str(boolean value) {
		return value ? "true" : "false";
	}

	private static double parse(String s) {
		if (s.equalsIgnoreCase("nan")) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
