// Replacement for outside code (org.corebounce.adapters): adapter of an enum-valued property (shown as a combo of the constants), written from the plug-in's callers.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class EnumAdapter extends AbstractAdapter<Enum<?>> {
	protected EnumAdapter(Class<?> enumType) {
		super(enumType);
	}
}
