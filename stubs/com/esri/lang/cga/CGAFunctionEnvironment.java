// Stand-in for the CGA rule-language compiler (com.esri.lang.cga): plain, lets the plug-in's code run.
package com.esri.lang.cga;

import com.esri.lang.cga.ast.Definition;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.IDocument;

/** The compiled functions of a CGA source document. */
public class CGAFunctionEnvironment {

	public IDocument getDocument() {
		return null;
	}

	public Style getStyle(String name) {
		return new Style();
	}

	/** The attributes a style declares. */
	public static class Style {
		public List<Definition> getDeclaredAttributes() {
			return Collections.emptyList();
		}

		public boolean hasAttribute(String name) {
			return false;
		}
	}
}
