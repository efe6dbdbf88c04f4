// Replacement for outside code (org.corebounce.operations): creates the undoable operation for a context class, written from the plug-in's callers.
package org.corebounce.operations;

import java.lang.reflect.Method;

import org.eclipse.core.commands.operations.IUndoContext;

public interface IOperationFactory {
	Operation newOperation(Method method, String label, IUndoContext context, Object[] arguments);
}
