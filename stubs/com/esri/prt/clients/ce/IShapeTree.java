// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

/** The tree of shapes a derivation produced. */
public interface IShapeTree {

	DerivationContext getDerivationContext();

	interface IShapeTreeNode {
		IShapeTree getShapeTree();
	}
}
