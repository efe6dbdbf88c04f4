/*
 * Wraps a CustomReferenceSystem as a named model object. Every such system is kept in one map,
 * stored in the model under this class and a fixed key and indexed by entry name. The name-only
 * constructor reuses the stored system; the other adopts the given one and stores it at once.
 */
package com.talmetra.cemodel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

public final class CRSEntry extends CEObjectSet {
	
	private static final String KEY_CRS = "CRSEntry.objects";

	private CustomReferenceSystem crs = null;
	
	public CRSEntry(CEModel model, String name) {
		super(model, name);
		Map map = (Map)model.getData(CRSEntry.class, KEY_CRS);
		if (map != null) {
			crs = (CustomReferenceSystem) map.get(name);
		}
		// With no map or no entry for this name, a fresh identity system is made, but it enters
		// the map only when store is called.
		if (crs == null) {
			crs = new CustomReferenceSystem();
		}
		crs.setName(name);
	}
	
	public CRSEntry(CEModel model, String name, CustomReferenceSystem crs) {
		super(model, name);
		this.crs = crs;
		store();
	}

	@Override
	void store() {
		Map map = (Map)model.getData(CRSEntry.class, KEY_CRS);
		if (map == null) {
			map = new HashMap<>();
		}
		// Renaming the system keeps its name equal to its map key.
		crs.setName(name);
		map.put(name, crs);
		// Putting the map back matters the first time, when it was newly created above.
		model.putData(CRSEntry.class, KEY_CRS, map);
	}

	@Override
	public void remove() {
		Map map = (Map)model.getData(CRSEntry.class, KEY_CRS);
		if (map != null) {
			map.remove(name);
		}
	}

	public Object[] getChildren(Object parent) {
		return new Object[0];
	}

	public CustomReferenceSystem getCRS() {
		return crs;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}
	
	
}
