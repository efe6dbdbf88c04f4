// Stand-in for the procedural runtime (com.esri.prt.clients.ce): plain data, lets the plug-in's code run.
package com.esri.prt.clients.ce;

import java.util.Locale;

/** A row of the report of generated models. */
public class ReportRow {
	private final String key;
	private final String compareKey;

	public ReportRow(String key) {
		this.key = key;
		this.compareKey = compareKey(key);
	}

	/** @return a key that sorts case-insensitively, a parent key before its "parent.child" keys */
	public static String compareKey(String key) {
		return key.toLowerCase(Locale.ROOT) + '\u0000' + key;
	}

	public String getKey() {
		return key;
	}

	public String getCompareKey() {
		return compareKey;
	}

	public void add(ReportRow row, boolean computeSDV) {
	}

	public void setSummary(ReportRow summary, boolean computeSDV) {
	}
}
