// Replacement for outside code (org.corebounce.collections): objects carrying a unique numeric object id, written from the plug-in's callers.
package org.corebounce.collections;

public interface IObjectID {
	long getObjectID();
}
