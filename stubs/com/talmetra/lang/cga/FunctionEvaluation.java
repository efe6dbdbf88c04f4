// Stand-in for the CGA evaluation runtime (com.talmetra.lang.cga): plain, lets the plug-in's code run.
package com.talmetra.lang.cga;

import com.esri.prt.clients.ce.IAttributeObject;

/** Base class of the classes the CGA compiler builds to evaluate functions at a (u, v) position for an object. */
public class FunctionEvaluation {
	/** The object whose attributes are evaluated. */
	protected IAttributeObject obj;
	public float u;
	public float v;
	private final Object lock = new Object();

	/** CGA's conversion of a string to bool. */
	public static boolean isTrue(String value) {
		return CGAFunctionBuiltins.bool(value);
	}

	/** @return the object to synchronize on while evaluating */
	public Object getLock() {
		return lock;
	}

	/** Makes this the evaluation the built-in functions work on. */
	public void setupEnv() {
		CGAFunctionBuiltins._$setEnv(this);
	}
}
