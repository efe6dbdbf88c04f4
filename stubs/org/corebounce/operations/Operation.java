// Replacement for outside code (org.corebounce.operations): undoable operation that calls a static method (OP, context, params...) with DO/UNDO/REDO, written from the plug-in's callers.
package org.corebounce.operations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Operation extends AbstractOperation {
	private final Method method;
	private final IUndoContext context;
	private final Object[] params;

	public Operation(Method method, String label, IUndoContext context, Object[] params) {
		super(label != null ? label : method.getName());
		this.method = method;
		this.context = context;
		this.params = params != null ? params : new Object[0];
		if (context != null)
			addContext(context);
	}

	/** The arguments after (OP, context); the array is live, changes reach later undo/redo calls. */
	public Object[] getParams() {
		return params;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return call(OperationManager.OP.DO);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return call(OperationManager.OP.REDO);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return call(OperationManager.OP.UNDO);
	}

	private IStatus call(OperationManager.OP op) throws ExecutionException {
		Object[] args = new Object[params.length + 2];
		args[0] = op;
		args[1] = context;
		System.arraycopy(params, 0, args, 2, params.length);
		try {
			method.invoke(null, args);
			return Status.OK_STATUS;
		} catch (InvocationTargetException e) {
			throw new ExecutionException(op + " " + getLabel() + " failed", e.getCause());
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ExecutionException(op + " " + getLabel() + " failed", e);
		}
	}
}
