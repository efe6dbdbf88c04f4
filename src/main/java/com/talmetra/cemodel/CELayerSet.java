/*
 * Finds layers a model gained between two moments: the constructor snapshots current layers,
 * capture adds later ones, and difference returns captured layers absent from the snapshot,
 * compared by identity.
 */
package com.talmetra.cemodel;

import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;

public class CELayerSet {

	private final CEModel model;
	private final Set<CELayer> layers = new IdentityHashSet<>();
	private final Set<CELayer> captured = new IdentityHashSet<>();

	public CELayerSet(CEModel model) {
		this.model = model;
		CollectionUtilities.addAll(layers,model.getLayers());
	}

	public CELayerSet capture() {
		CollectionUtilities.addAll(captured,model.getLayers());
		return this;
	}

	public Set<CELayer> difference()
	{
		// E.g. snapshot {A, B}, capture {A, B, C} gives {C}.
		Set<CELayer> result = new IdentityHashSet<>(captured);
		result.removeAll(layers);
		return result;
	}

}
