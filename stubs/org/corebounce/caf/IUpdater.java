// Replacement for outside code (org.corebounce.caf): told by an AbstractAdapter whenever its property changed, written from the plug-in's callers.
package org.corebounce.caf;

public interface IUpdater {
	void redraw(AbstractAdapter<?> source);
}
