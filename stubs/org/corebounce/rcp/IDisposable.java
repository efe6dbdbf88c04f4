// Replacement for outside code (org.corebounce.rcp): disposable objects that can tell whether they were disposed, written from the plug-in's callers.
package org.corebounce.rcp;

public interface IDisposable extends org.eclipse.ui.services.IDisposable {
	@Override
	void dispose();

	boolean isDisposed();
}
