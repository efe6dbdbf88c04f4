// Replacement for outside code (org.corebounce.util): releases a memory-mapped file buffer so the file can be replaced, written from the plug-in's callers.
package org.corebounce.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class BufferUtilities {
	private static final int MAX_TRIES = 20;
	private static final long WAIT_MS = 5;

	private BufferUtilities() {
	}

	/**
	 * Makes the garbage collector drop the (no longer used) mapped buffer of the file, which unmaps it;
	 * the caller keeps only a weak reference. Gives up after a few collections.
	 */
	public static void forceUnmap(File file, WeakReference<ByteBuffer> buffer) {
		for (int i = 0; i < MAX_TRIES && buffer.get() != null; i++) {
			System.gc();
			try {
				Thread.sleep(WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
