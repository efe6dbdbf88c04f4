// Replacement for outside code (org.corebounce.adapters): store of objects and of per-class property data, written from the plug-in's callers.
package org.corebounce.adapters;

import com.esri.prt.clients.ce.IAttributeObject;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.corebounce.caf.IAdaptableObject;
import org.corebounce.lib3d2.IC3DIntersectableObject;

public interface IAdaptableObjectStore {
	IAttributeObject findObject(String label);

	IAttributeObject findObject(UUID uuid);

	IAttributeObject[] findObjects(UUID[] uuids, int[] subIds);

	Collection<IC3DIntersectableObject> findObjects(float x, float z);

	String[] getAOSKeys(Class<? extends IAdaptableObject> cls);

	Map<String, Object> getAOSData(Class<? extends IAdaptableObject> cls, String key);

	void putAOSData(Class<? extends IAdaptableObject> cls, String key, Map<String, Object> data);

	void removeAOSData(Class<? extends IAdaptableObject> cls, String key);
}
