// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;

/** A rule file imported by another one, known under a prefix. */
public class ImportedRuleFile extends AbstractRuleFileInfo {

	public String getFullPrefix() {
		return "";
	}
}
