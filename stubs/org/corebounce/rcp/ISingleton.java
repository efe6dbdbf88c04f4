// Replacement for outside code (org.corebounce.rcp): marker for classes with a single shared instance, written from the plug-in's callers.
package org.corebounce.rcp;

public interface ISingleton {
}
