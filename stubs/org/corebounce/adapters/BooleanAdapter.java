// Replacement for outside code (org.corebounce.adapters): adapter of a boolean property (shown as a check box), written from the plug-in's callers.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class BooleanAdapter extends AbstractAdapter<Boolean> {
	public BooleanAdapter() {
		super(Boolean.class);
	}
}
