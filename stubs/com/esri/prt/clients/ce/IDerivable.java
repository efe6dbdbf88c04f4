// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** A shape derived by the runtime from an {@link IDerivableSource}. */
public interface IDerivable extends IAttributeObject {

	IDerivableSource getDerivableSource();

	DerivationContext getDerivationContext();

	String getLabel(Object element);

	int getSeed();

	boolean isDisposed();
}
