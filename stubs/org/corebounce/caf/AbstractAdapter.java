// Replacement for outside code (org.corebounce.caf): value adapter between a model property and its widgets/updaters (conversion, change propagation), written from the plug-in's callers.
package org.corebounce.caf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractAdapter<T> {
	private final Class<?> type;
	private final List<IUpdater> updaters = new CopyOnWriteArrayList<>();
	private final Map<Control, Runnable> views = new LinkedHashMap<>();
	private volatile boolean controlsEnabled = true;

	/** @param type the value type, used to convert values given to {@link #trySet(Object)} */
	protected AbstractAdapter(Class<?> type) {
		this.type = type;
	}

	protected abstract T getFromModel();

	/** Writes the value to the model; adapters of read-only properties keep this default. */
	protected void setModelTo(T value) {
		throw new UnsupportedOperationException("read-only property");
	}

	public Class<?> getType() {
		return type;
	}

	public T get() {
		return getFromModel();
	}

	public void set(T value) {
		setModelTo(value);
		update(null);
	}

	public boolean trySet(Object value) {
		return trySet(value, null);
	}

	/**
	 * Converts the value to the property type and writes it to the model. Views other than <code>origin</code> and
	 * the registered updaters are notified.
	 *
	 * @return false if the value cannot be converted or the property is read-only
	 */
	public boolean trySet(Object value, Object origin) {
		T v;
		try {
			v = convert(value);
		} catch (RuntimeException e) {
			return false;
		}
		try {
			if (Objects.equals(v, get())) {
				return true;
			}
		} catch (RuntimeException e) {
			// current value not readable: set anyway
		}
		try {
			setModelTo(v);
		} catch (UnsupportedOperationException e) {
			return false;
		}
		update(origin);
		return true;
	}

	/** Propagates a model change to the views and updaters. */
	public void update() {
		update(null);
	}

	protected void update(Object origin) {
		List<Map.Entry<Control, Runnable>> targets;
		synchronized (views) {
			views.keySet().removeIf(Control::isDisposed);
			targets = new ArrayList<>(views.entrySet());
		}
		for (Map.Entry<Control, Runnable> e : targets) {
			if (e.getKey() != origin) {
				runOnUI(e.getKey(), e.getValue());
			}
		}
		for (IUpdater u : updaters) {
			u.redraw(this);
		}
	}

	/** Registers an updater that is told about every change of this property. */
	public void register(IUpdater updater) {
		if (!updaters.contains(updater)) {
			updaters.add(updater);
		}
	}

	public void setControlsEnable(boolean enabled) {
		controlsEnabled = enabled;
		List<Control> controls;
		synchronized (views) {
			controls = new ArrayList<>(views.keySet());
		}
		for (Control c : controls) {
			runOnUI(c, () -> c.setEnabled(enabled));
		}
	}

	/** Binds a widget: <code>refresh</code> shows the current value in it and runs on every change. */
	public void bind(Control control, Runnable refresh) {
		synchronized (views) {
			views.put(control, refresh);
		}
		control.addDisposeListener(e -> {
			synchronized (views) {
				views.remove(control);
			}
		});
		if (!controlsEnabled) {
			control.setEnabled(false);
		}
		refresh.run();
	}

	private static void runOnUI(Control c, Runnable r) {
		if (c.isDisposed()) {
			return;
		}
		Display d = c.getDisplay();
		if (d.getThread() == Thread.currentThread()) {
			r.run();
		} else {
			d.asyncExec(() -> {
				if (!c.isDisposed()) {
					r.run();
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	protected T convert(Object value) {
		return (T) convert(value, type);
	}

	/** Converts numbers, booleans, enums and strings (and their text forms) into the given type. */
	public static Object convert(Object value, Class<?> type) {
		if (type == null || type == Object.class) {
			return value;
		}
		if (value == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null for " + type);
			}
			return null;
		}
		Class<?> t = wrap(type);
		if (t.isInstance(value)) {
			return value;
		}
		if (t == String.class) {
			return value.toString();
		}
		String s = value instanceof Enum ? ((Enum<?>) value).name() : value.toString().trim();
		if (t == Boolean.class) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue() != 0;
			}
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
				return Boolean.valueOf(s);
			}
			throw new IllegalArgumentException("not a boolean: " + s);
		}
		if (Number.class.isAssignableFrom(t)) {
			return toNumber(value, s, t);
		}
		if (t.isEnum()) {
			for (Object c : t.getEnumConstants()) {
				if (((Enum<?>) c).name().equalsIgnoreCase(s) || c.toString().equalsIgnoreCase(s)) {
					return c;
				}
			}
			throw new IllegalArgumentException("no " + t.getSimpleName() + " named " + s);
		}
		throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + t.getName());
	}

	private static Object toNumber(Object value, String s, Class<?> t) {
		boolean integral = t == Integer.class || t == Long.class || t == Short.class || t == Byte.class;
		if (integral) {
			long l;
			if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
				l = ((Number) value).longValue();
			} else if (value instanceof Number) {
				l = Math.round(((Number) value).doubleValue());
			} else {
				try {
					l = Long.parseLong(s);
				} catch (NumberFormatException e) {
					l = Math.round(Double.parseDouble(s));
				}
			}
			if (t == Integer.class) {
				return (int) l;
			} else if (t == Short.class) {
				return (short) l;
			} else if (t == Byte.class) {
				return (byte) l;
			}
			return l;
		}
		double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(s);
		if (t == Float.class) {
			return (float) d;
		} else if (t == Double.class) {
			return d;
		}
		throw new IllegalArgumentException("unsupported number type " + t.getName());
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		if (c == boolean.class) {
			return Boolean.class;
		} else if (c == int.class) {
			return Integer.class;
		} else if (c == long.class) {
			return Long.class;
		} else if (c == float.class) {
			return Float.class;
		} else if (c == double.class) {
			return Double.class;
		} else if (c == short.class) {
			return Short.class;
		} else if (c == byte.class) {
			return Byte.class;
		} else if (c == char.class) {
			return Character.class;
		}
		return Void.class;
	}
}
