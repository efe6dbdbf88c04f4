// Replacement for outside code (org.corebounce.adapters): adapter of an integer property, written from the plug-in's callers.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class IntegerAdapter extends AbstractAdapter<Integer> {
	public IntegerAdapter() {
		super(Integer.class);
	}
}
