// Replacement for outside code (com.talmetra.cejournal): the kinds of operation a journal transaction replays, written from the plug-in's callers.
package com.talmetra.cejournal;

public abstract class CEOperation {
	/** sets one member of an object */
	public static class SetMember extends CEOperation {
	}

	/** sets a member that holds several values (list, array, map) */
	public static class SetMembers extends CEOperation {
	}
}
