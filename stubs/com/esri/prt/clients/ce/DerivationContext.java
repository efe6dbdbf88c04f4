// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import java.util.Collection;

/** The state of one derivation (generated model) of a derivable. */
public class DerivationContext {

	public IDerivable getDerivable() {
		return null;
	}

	/** @return the report rows of the generated model, null if there are none */
	public Collection<ReportRow> getReports() {
		return null;
	}

	public boolean isDisposed() {
		return false;
	}

	public ShapeTreesTracker getOrCreateShapeTreesTracker() {
		return new ShapeTreesTracker();
	}

	/** Keeps the shape trees of a derivation while they are inspected. */
	public static class ShapeTreesTracker {
		public void clearShapeTree() {
		}
	}
}
