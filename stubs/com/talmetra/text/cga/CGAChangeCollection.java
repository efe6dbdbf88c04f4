// Stand-in for the CGA text editor (com.talmetra.text.cga): plain, lets the plug-in's code run.
package com.talmetra.text.cga;

import org.eclipse.jface.text.IDocument;

/** Edits to a CGA source document, collected to be applied at once. */
public class CGAChangeCollection {

	/** Applies the edits to the document (null: the document they were collected on). */
	public void apply(IDocument document, boolean undoable) {
	}
}
