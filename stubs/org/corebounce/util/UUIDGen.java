// Replacement for outside code (org.corebounce.util): makes, encodes and parses UUIDs, interning them so equal UUIDs are the same object, written from the plug-in's callers.
package org.corebounce.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class UUIDGen {
	private static final Map<UUID, WeakReference<UUID>> INTERNED = new WeakHashMap<>();
	private static final int BINARY_LENGTH = 16;

	/** The nil UUID, marks "no valid UUID". */
	public static final UUID INVALID_UUID = newUUID(0L, 0L);

	private UUIDGen() {
	}

	private static UUID intern(UUID uuid) {
		synchronized (INTERNED) {
			WeakReference<UUID> ref = INTERNED.get(uuid);
			UUID known = ref == null ? null : ref.get();
			if (known != null)
				return known;
			INTERNED.put(uuid, new WeakReference<>(uuid));
			return uuid;
		}
	}

	/** A new random UUID. */
	public static UUID newUUID() {
		return intern(UUID.randomUUID());
	}

	/** The (interned) UUID with the given bits. */
	public static UUID newUUID(long mostSigBits, long leastSigBits) {
		return intern(new UUID(mostSigBits, leastSigBits));
	}

	/** Encodes the 128 bits as 16 chars of 8 bits each (most significant first). */
	public static String asBinaryString(UUID uuid) {
		char[] chars = new char[BINARY_LENGTH];
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		for (int i = 0; i < 8; i++) {
			chars[i] = (char) ((msb >>> (56 - 8 * i)) & 0xFF);
			chars[i + 8] = (char) ((lsb >>> (56 - 8 * i)) & 0xFF);
		}
		return new String(chars);
	}

	/** Parses a string made by {@link #asBinaryString(UUID)} (or the canonical hex form) into the interned UUID. */
	public static UUID createUUIDfromChars(String chars) {
		if (chars.length() == BINARY_LENGTH) {
			long msb = 0;
			long lsb = 0;
			boolean binary = true;
			for (int i = 0; i < 8 && binary; i++) {
				char m = chars.charAt(i);
				char l = chars.charAt(i + 8);
				binary = m <= 0xFF && l <= 0xFF;
				msb = (msb << 8) | m;
				lsb = (lsb << 8) | l;
			}
			if (binary)
				return newUUID(msb, lsb);
		}
		return intern(UUID.fromString(chars));
	}
}
