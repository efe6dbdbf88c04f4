// Replacement for outside code (com.talmetra.coords): checked exception of failed projections, written from the plug-in's callers.
package com.talmetra.coords;

public class ProjectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProjectionException(String message) {
		super(message);
	}
}
