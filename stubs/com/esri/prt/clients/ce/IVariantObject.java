// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** An object that belongs to a variant. */
public interface IVariantObject {

	long getVariant();
}
