// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** Controls CGA generation for models of type T. */
public interface ICGAControl<T> {
}
