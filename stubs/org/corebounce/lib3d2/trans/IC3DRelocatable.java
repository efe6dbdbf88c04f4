// Replacement for outside code (org.corebounce.lib3d2.trans): content that can block and trigger the re-centring of its origin (the scene implements it), written from the plug-in's callers.
package org.corebounce.lib3d2.trans;

public interface IC3DRelocatable {
	default void preventRelocate() {
	}

	default void allowRelocate(boolean tryRelocate) {
	}

	default void tryRelocate(boolean force) {
	}
}
