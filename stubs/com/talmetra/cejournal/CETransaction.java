// Replacement for outside code (com.talmetra.cejournal): one journal entry, the object graph under a root object, written from the plug-in's callers.
package com.talmetra.cejournal;

import org.eclipse.core.runtime.IProgressMonitor;

public class CETransaction {
	private Object root;
	/** the stored graph of a transaction read back, rebuilt by each execute */
	private byte[] data;
	private boolean disposed;

	/** records root (a container or a list of containers) to be written with the journal */
	public CETransaction(CEJournal journal, Object root) {
		this.root = root;
	}

	CETransaction(byte[] data) {
		this.data = data;
	}

	Object getRoot() {
		return root;
	}

	/** returns the root object of the transaction; a transaction read back builds a new copy of its graph */
	public Object execute(CEJournal journal) throws CETransactionException {
		return execute(journal, null);
	}

	private Object execute(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		if (disposed)
			throw new CETransactionException("Transaction already disposed");
		return data != null ? journal.read(data, monitor) : root;
	}

	public Object executeAndDispose(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		Object result = execute(journal, monitor);
		disposed = true;
		root = null;
		data = null;
		if (monitor != null)
			monitor.done();
		return result;
	}
}
