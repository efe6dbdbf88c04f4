// Stand-in for the CGA compiler (com.esri.cgac): plain, lets the plug-in's code run.
package com.esri.cgac;

/** Information about a compiled rule file. */
public abstract class AbstractRuleFileInfo {
}
