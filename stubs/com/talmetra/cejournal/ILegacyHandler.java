// Replacement for outside code (com.talmetra.cejournal): receives journal operations on members the class no longer has, written from the plug-in's callers.
package com.talmetra.cejournal;

public interface ILegacyHandler {
	/** memberIndex names the member through {@link CEJournal#getString(int)}; value is the value read for it. */
	void handle(CEOperation operation, CEJournal journal, int memberIndex, Object value);
}
