// Stand-in for the CGA rule-language compiler (com.esri.lang.cga.ast): plain, lets the plug-in's code run.
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo;

/** One overload of a CGA definition. */
public class DefinitionInstance {

	public Signature getSignature() {
		return null;
	}

	public interface Signature {
		ReturnType getReturnType();
	}

	public interface ReturnType {
		CGABackendInfo.Type toType();
	}
}
