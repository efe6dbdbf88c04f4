// Stand-in for the CGA rule-language compiler (com.esri.lang.cga.ast): plain, lets the plug-in's code run.
package com.esri.lang.cga.ast;

import java.util.Collection;
import java.util.Collections;

/** A named CGA definition (attribute, function or rule) with its overloads. */
public class Definition {

	public String getName() {
		return null;
	}

	public Collection<DefinitionInstance> getInstances() {
		return Collections.emptyList();
	}
}
