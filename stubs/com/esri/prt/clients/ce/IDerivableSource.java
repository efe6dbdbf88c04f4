// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** An object from which the runtime derives shapes (its derivables). */
public interface IDerivableSource {

	Object getContainer();

	IDerivable[] getDerivables(boolean deferred);

	void setDerivables(IDerivable[] derivables);
}
