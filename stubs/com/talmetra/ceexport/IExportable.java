// Stand-in for export framework contracts (com.talmetra.ceexport): plain, lets the plug-in's code run.
package com.talmetra.ceexport;

import java.util.UUID;

public interface IExportable {
	UUID getUUID();

	int getSubObjId();
}
