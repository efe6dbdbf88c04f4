// Replacement for outside code (org.corebounce.operations): runs operations through Eclipse's operation history, finding the calling method when none is given, written from the plug-in's callers.
package org.corebounce.operations;

import java.lang.StackWalker.StackFrame;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;

public final class OperationManager {
	/** Passed as first argument to operation methods: COMMIT by the caller, DO/REDO/UNDO by the operation. */
	public enum OP {
		COMMIT, DO, REDO, UNDO
	}

	private static final Map<Class<?>, IOperationFactory> factories = new ConcurrentHashMap<>();
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private OperationManager() {
	}

	public static void setOperationFactory(Class<?> contextClass, IOperationFactory factory) {
		factories.put(contextClass, factory);
	}

	public static Operation execute(Method method, IUndoContext context, Object... params) {
		return execute(method, null, context, params);
	}

	/**
	 * Creates an operation for the static method <code>method(OP, context, params...)</code>
	 * (the calling method if <code>method</code> is null), executes it (method is called with OP.DO)
	 * and adds it to the operation history, where undo/redo call it with OP.UNDO/OP.REDO.
	 */
	public static Operation execute(Method method, String label, IUndoContext context, Object... params) {
		if (method == null)
			method = callingMethod();
		method.setAccessible(true);
		IOperationFactory factory = context == null ? null : factoryFor(context.getClass());
		Operation op = factory != null ? factory.newOperation(method, label, context, params)
				: new Operation(method, label, context, params);
		try {
			OperationHistoryFactory.getOperationHistory().execute(op, null, null);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new IllegalStateException(e.getMessage(), e);
		}
		return op;
	}

	private static IOperationFactory factoryFor(Class<?> cls) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			IOperationFactory f = factories.get(c);
			if (f != null)
				return f;
			for (Class<?> i : c.getInterfaces()) {
				f = factories.get(i);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	private static Method callingMethod() {
		StackFrame frame = WALKER.walk(s -> s.filter(f -> f.getDeclaringClass() != OperationManager.class).findFirst()).get();
		try {
			return frame.getDeclaringClass().getDeclaredMethod(frame.getMethodName(), frame.getMethodType().parameterArray());
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}
}
