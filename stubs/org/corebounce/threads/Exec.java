// Replacement for outside code (org.corebounce.threads): how scheduled work runs (wait for it or not), written from the plug-in's callers.
package org.corebounce.threads;

public enum Exec {
	SYNC,
	ASYNC
}
