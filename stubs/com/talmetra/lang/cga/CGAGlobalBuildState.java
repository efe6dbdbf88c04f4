// Stand-in for the CGA build state (com.talmetra.lang.cga): plain, lets the plug-in's code run.
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFunctionEnvironment;

import org.corebounce.io.XFile;

/** Compiles CGA source files and keeps what was built from them. */
public class CGAGlobalBuildState {
	private static final CGAGlobalBuildState DEFAULT = new CGAGlobalBuildState();

	public static CGAGlobalBuildState getDefault() {
		return DEFAULT;
	}

	/** @return the build state of the file; nothing is built without the compiler */
	public CGABuildState getBuildState(XFile file) {
		return new CGABuildState();
	}

	/** @return null: without the compiler no file has a function environment */
	public CGAFunctionEnvironment getCGAEnvironment(XFile file) {
		return null;
	}
}
