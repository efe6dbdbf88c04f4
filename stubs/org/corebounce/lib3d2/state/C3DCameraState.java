// Replacement for outside code (org.corebounce.lib3d2.state): a named camera state of a camera state list, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

public class C3DCameraState {
	private final C3DCameraStates<?> parent;
	private final String name;

	public C3DCameraState(C3DCameraStates<?> parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public C3DCameraStates<?> getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
