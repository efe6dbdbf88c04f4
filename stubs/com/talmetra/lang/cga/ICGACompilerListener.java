// Stand-in for the CGA build state (com.talmetra.lang.cga): plain, lets the plug-in's code run.
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFunctionEnvironment;

import org.corebounce.io.XFile;

/** Told when a CGA source file has been compiled. */
public interface ICGACompilerListener {

	void compiled(XFile source, String code, CGAFunctionEnvironment env);
}
