// Replacement for outside code (org.corebounce.util): shared empty arrays and class constants, object ids, and a deep memory-size estimate by reflection, written from the plug-in's callers.
package org.corebounce.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class ClassUtilities {
	public static final Class<String> CLS_String = String.class;
	public static final Class<Boolean> CLS_boolean = boolean.class;
	public static final Class<Double> CLS_double = double.class;

	public static final Object[] EMPTY_ObjectA = new Object[0];
	public static final String[] EMPTY_StringA = new String[0];
	public static final UUID[] EMPTY_UUIDA = new UUID[0];
	public static final boolean[] EMPTY_booleanA = new boolean[0];
	public static final double[] EMPTY_doubleA = new double[0];
	public static final float[] EMPTY_floatA = new float[0];
	public static final int[] EMPTY_intA = new int[0];

	private static final AtomicLong OBJECT_IDS = new AtomicLong();

	private ClassUtilities() {
	}

	/** A process-wide unique id for a new object (counting up from 1). */
	public static long getNewObjectID() {
		return OBJECT_IDS.incrementAndGet();
	}

	/** Layout of a class: its shallow instance size and the reference fields that can be followed. */
	private static final class Layout {
		final long shallowSize;
		final Field[] references;
		final boolean closed;

		Layout(long shallowSize, Field[] references, boolean closed) {
			this.shallowSize = shallowSize;
			this.references = references;
			this.closed = closed;
		}
	}

	private static final ClassValue<Layout> LAYOUTS = new ClassValue<Layout>() {
		@Override
		protected Layout computeValue(Class<?> type) {
			long size = header();
			List<Field> references = new ArrayList<>();
			boolean closed = false;
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()))
						continue;
					size += sizeOf(f.getType());
					if (f.getType().isPrimitive())
						continue;
					try {
						f.setAccessible(true);
						references.add(f);
					} catch (RuntimeException e) {
						closed = true; // field of a closed module: counted, not followed
					}
				}
			}
			return new Layout(align(size), references.toArray(new Field[references.size()]), closed);
		}
	};

	private static int reference() {
		return Version.getWordSize() / 8;
	}

	private static long header() {
		return 2L * reference();
	}

	private static long align(long size) {
		return (size + 7) & ~7L;
	}

	private static int sizeOf(Class<?> type) {
		if (type == long.class || type == double.class)
			return 8;
		if (type == int.class || type == float.class)
			return 4;
		if (type == short.class || type == char.class)
			return 2;
		if (type == byte.class || type == boolean.class)
			return 1;
		return reference();
	}

	/** Objects that belong to the runtime, not to the measured data: neither counted nor followed. */
	private static boolean isShared(Object o) {
		return o instanceof Class || o instanceof ClassLoader || o instanceof Thread || o instanceof ThreadGroup
				|| o instanceof Enum || o instanceof org.eclipse.swt.graphics.Device
				|| o instanceof org.eclipse.swt.widgets.Widget;
	}

	/**
	 * Estimated memory in bytes of the object and everything reachable from it (each object counted once),
	 * not descending into classes, threads, enum constants and SWT displays/widgets.
	 */
	public static long deepSizeOf(Object root) {
		if (root == null)
			return 0;
		IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
		ArrayDeque<Object> todo = new ArrayDeque<>();
		todo.push(root);
		seen.put(root, Boolean.TRUE);
		long size = 0;
		while (!todo.isEmpty()) {
			Object o = todo.pop();
			if (o != root && isShared(o))
				continue;
			Class<?> type = o.getClass();
			if (type.isArray()) {
				Class<?> component = type.getComponentType();
				int length = java.lang.reflect.Array.getLength(o);
				size += align(header() + 4 + (long) length * sizeOf(component));
				if (!component.isPrimitive())
					for (Object element : (Object[]) o)
						push(element, seen, todo);
				continue;
			}
			Layout layout = LAYOUTS.get(type);
			size += layout.shallowSize;
			if (o instanceof String) {
				size += align(header() + 4 + ((String) o).length());
				continue;
			}
			for (Field f : layout.references) {
				try {
					push(f.get(o), seen, todo);
				} catch (IllegalAccessException e) {
					// not readable: counted shallow only
				}
			}
			if (layout.closed)
				size += containerContent(o, seen, todo);
		}
		return size;
	}

	/** For JDK collections whose internals are closed: estimate their entries and follow the elements. */
	private static long containerContent(Object o, IdentityHashMap<Object, Boolean> seen, ArrayDeque<Object> todo) {
		try {
			if (o instanceof Collection) {
				Collection<?> c = (Collection<?>) o;
				for (Object element : c.toArray())
					push(element, seen, todo);
				return align(header() + 4 + (long) c.size() * reference()) + (long) c.size() * align(header() + 3L * reference());
			}
			if (o instanceof Map) {
				Map<?, ?> m = (Map<?, ?>) o;
				for (Map.Entry<?, ?> e : new ArrayList<>(m.entrySet())) {
					push(e.getKey(), seen, todo);
					push(e.getValue(), seen, todo);
				}
				return align(header() + 4 + (long) m.size() * 2 * reference()) + (long) m.size() * align(header() + 4 + 3L * reference());
			}
		} catch (RuntimeException e) {
			// changed while measured: keep what was found
		}
		return 0;
	}

	private static void push(Object o, IdentityHashMap<Object, Boolean> seen, ArrayDeque<Object> todo) {
		if (o != null && seen.put(o, Boolean.TRUE) == null)
			todo.push(o);
	}
}
