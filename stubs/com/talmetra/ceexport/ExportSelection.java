// Replacement for outside code (com.talmetra.ceexport): the list of objects to export, written from the plug-in's callers.
package com.talmetra.ceexport;

import java.util.ArrayList;

public class ExportSelection extends ArrayList<IExportable> {
	private static final long serialVersionUID = 1L;
}
