// Replacement for outside code (org.corebounce.caf): object whose properties are reachable as FieldInfos, written from the plug-in's callers.
package org.corebounce.caf;

public interface IAdaptableObject {
	FieldInfo getFieldInfo(String field);

	FieldInfo[] getFieldInfos();
}
