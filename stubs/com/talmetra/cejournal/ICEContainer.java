// Replacement for outside code (com.talmetra.cejournal): journaled object told before it is written and after it is read, written from the plug-in's callers.
package com.talmetra.cejournal;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICEContainer {
	void init(IProgressMonitor monitor) throws CETransactionException;

	void postDeserialized(CEJournal journal, IProgressMonitor monitor) throws CETransactionException;

	void preSerialize(CEJournal journal);
}
