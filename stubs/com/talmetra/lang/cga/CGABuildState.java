// Stand-in for the CGA build state (com.talmetra.lang.cga): plain, lets the plug-in's code run.
package com.talmetra.lang.cga;

import java.lang.reflect.InvocationTargetException;

/** The classes built from one CGA source file. */
public class CGABuildState {

	/** @return the class built from the source that extends the given base class, null if none was built */
	public Class<?> getClass(Class<?> base) {
		return null;
	}

	public static Object newCGBInstance(Class<?> cls)
			throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return cls.getDeclaredConstructor().newInstance();
	}
}
