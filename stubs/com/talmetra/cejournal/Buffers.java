// Replacement for outside code (com.talmetra.cejournal): read cursor over the bytes of a journal, written from the plug-in's callers.
package com.talmetra.cejournal;

import java.nio.ByteBuffer;

public class Buffers {
	private final ByteBuffer buffer;

	public Buffers(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	int getInt() {
		return buffer.getInt();
	}

	int remaining() {
		return buffer.remaining();
	}
}
