/*
 * Builds undoable operations that wrap the inherited execute, undo and redo in the model's
 * preventRelocate and allowRelocate(true) calls, and that carry the selection across history
 * steps. Execute and redo record the current selection as the one undo will restore. Undo records
 * the selection left after undoing as the one redo will restore. Before either selection is put
 * back, disposed DerivationContext objects are dropped from it, and the lead element is cleared if
 * it was one of them. The model is the first undo context of the operation.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.corebounce.operations.IOperationFactory;
import org.corebounce.operations.Operation;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * The IOperationFactory of CEModel; restores the selection on undo/redo
 */
public class CEModelOperationFactory implements IOperationFactory {
	/**
	 * Each call returns a new anonymous Operation, so the two remembered selections belong to that
	 * one operation and start as null. selectionForRedo is filled only by undo, so redo expects an
	 * undo to have run first.
	 */
	public Operation newOperation(final Method method, final String label,
			IUndoContext context, final Object[] arguments) {
		return new Operation(method, label, context, arguments) {
			private LeadStructuredSelection selectionForUndo;
			private LeadStructuredSelection selectionForRedo;

			@Override
			public IStatus execute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				// The finally block allows relocation again even when the inherited execute
				// throws.
				try {
					getModel().preventRelocate();
					// The selection is taken before the change runs, so undo can restore it.
					selectionForUndo = getModel().getSelectionProvider()
							.getSelection();
					return super.execute(monitor, info);
				} finally {
					getModel().allowRelocate(true);
				}
			}

			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				try {
					getModel().preventRelocate();
					Control focusControl = Display.getDefault()
							.getFocusControl();
					// Focus is removed only when a Text widget holds it; any other focused control
					// keeps focus.
					if (focusControl instanceof Text) {
						SWTUtilities.removeFocus();
					}

					LeadStructuredSelection selectionWithUndisposedObjects = CEModelOperationFactory
							.getSelectionWithUndisposedObjects(selectionForRedo);
					// The selection before redoing becomes the one that a later undo restores.
					selectionForUndo = getModel().getSelectionProvider()
							.getSelection();
					// The selection is set only when the filtered one differs from the current
					// one, so an equal selection is not set again.
					if (!selectionWithUndisposedObjects
							.equals(selectionForUndo)) {
						getModel().getSelectionProvider().setSelection(
								selectionWithUndisposedObjects);
					}
					return super.redo(monitor, info);
				} finally {
					getModel().allowRelocate(true);
				}
			}

			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				try {
					getModel().preventRelocate();
					Control focusControl = Display.getDefault()
							.getFocusControl();
					if (focusControl instanceof Text) {
						SWTUtilities.removeFocus();
					}

					// Undo runs first, so the selection is read and restored on the model state
					// after undoing.
					IStatus status = super.undo(monitor, info);

					LeadStructuredSelection selectionWithUndisposedObjects = CEModelOperationFactory
							.getSelectionWithUndisposedObjects(selectionForUndo);
					// The selection right after undoing is kept for the next redo.
					selectionForRedo = getModel().getSelectionProvider()
							.getSelection();
					if (!selectionWithUndisposedObjects
							.equals(selectionForRedo)) {
						getModel().getSelectionProvider().setSelection(
								selectionWithUndisposedObjects);
					}
					return status;
				} finally {
					getModel().allowRelocate(true);
				}
			}

			private CEModel getModel() {
				// The first context must be a CEModel, or the cast throws ClassCastException.
				return (CEModel) getContexts()[0];
			}
		};
	}

	/**
	 * Filters out the objects that have already been disposed
	 */
	private static LeadStructuredSelection getSelectionWithUndisposedObjects(
			LeadStructuredSelection selection) {
		// Order is kept, and objects that are not DerivationContext are always kept. Example:
		// selection [a, d, b] with lead d, where d is a disposed DerivationContext, gives [a, b]
		// with no lead.
		ArrayList<Object> list = new ArrayList<Object>(selection.size());

		boolean leadRemoved = false;
		Object leadElement = selection.getLeadElement();
		for (Object object : selection.toList()) {
			if (object instanceof DerivationContext
					&& ((DerivationContext) object).isDisposed()) {
				// The lead is matched by identity, and |= keeps the flag true once it has been
				// seen among the disposed objects.
				leadRemoved |= (object == leadElement);
			} else {
				list.add(object);
			}
		}

		return new LeadStructuredSelection(list, leadRemoved ? null
				: leadElement);
	}
}
