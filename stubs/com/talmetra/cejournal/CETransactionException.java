// Replacement for outside code (com.talmetra.cejournal): failure while writing, reading or executing a journal transaction, written from the plug-in's callers.
package com.talmetra.cejournal;

public class CETransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CETransactionException(String message) {
		super(message);
	}

	public CETransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
