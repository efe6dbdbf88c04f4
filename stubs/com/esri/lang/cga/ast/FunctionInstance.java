// Stand-in for the CGA rule-language compiler (com.esri.lang.cga.ast): plain, lets the plug-in's code run.
package com.esri.lang.cga.ast;

/** An overload of a CGA function or attribute. */
public class FunctionInstance extends DefinitionInstance {
}
