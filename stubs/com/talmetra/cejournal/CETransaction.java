// Replacement for outside code (com.talmetra.cejournal): one journal entry, the object graph under a root object, written from the plug-in's callers.
package com.talmetra.cejournal;

import org.eclipse.core.runtime.IProgressMonitor;

public class CETransaction {
	private Object root;
	private boolean disposed;

	/** records root (a container or a list of containers); a transaction read back from bytes holds the rebuilt root */
	public CETransaction(CEJournal journal, Object root) {
		this.root = root;
	}

	Object getRoot() {
		return root;
	}

	/** returns the root object of the transaction */
	public Object execute(CEJournal journal) throws CETransactionException {
		if (disposed)
			throw new CETransactionException("Transaction already disposed");
		return root;
	}

	public Object executeAndDispose(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		Object result = execute(journal);
		disposed = true;
		root = null;
		if (monitor != null)
			monitor.done();
		return result;
	}
}
