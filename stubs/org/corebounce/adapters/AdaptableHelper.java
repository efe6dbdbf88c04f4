// Replacement for outside code (org.corebounce.adapters): property framework that finds @AdaptableField fields/getters/setters by reflection and keeps their FieldInfos, written from the plug-in's callers.
package org.corebounce.adapters;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;

/**
 * Either subclassed (the subclass's own annotated members are the properties) or created for another
 * {@link IAdaptableObject} whose annotated members are the properties.
 */
public class AdaptableHelper implements IAdaptableObject, Cloneable {
	private final Object target; // null: this helper itself
	private Map<String, FieldInfo> infos;
	private FieldInfo[] sorted;
	private AbstractAdapter<String> labelAdapter;

	public AdaptableHelper() {
		this.target = null;
	}

	public AdaptableHelper(IAdaptableObject target) {
		this.target = target;
	}

	private Object target() {
		return target != null ? target : this;
	}

	private synchronized Map<String, FieldInfo> infos() {
		if (infos == null) {
			infos = scan(target());
		}
		return infos;
	}

	@Override
	public FieldInfo getFieldInfo(String field) {
		return infos().get(field);
	}

	@Override
	public synchronized FieldInfo[] getFieldInfos() {
		if (sorted == null) {
			sorted = infos().values().toArray(new FieldInfo[0]);
			Arrays.sort(sorted, Comparator.comparing(FieldInfo::getSortKey)); // stable
		}
		return sorted.clone();
	}

	private synchronized void put(FieldInfo info) {
		infos().put(info.getField(), info);
		sorted = null;
	}

	/** Adds a property served by the given adapter. */
	public void add(String field, AbstractAdapter<?> adapter, Flags flags) {
		put(new FieldInfo(field, adapter, flags, "", ""));
	}

	/**
	 * Adds the read-only property <code>field</code> of <code>owner</code> showing <code>value</code>; the
	 * properties of an adaptable value are added as well, named <code>field/property</code>.
	 */
	public void add(Object value, IAdaptableObject owner, String field) {
		put(new FieldInfo(field, new AbstractAdapter<Object>(Object.class) {
			@Override
			protected Object getFromModel() {
				return value;
			}
		}, new Flags(Flags.Flag.GUI_READONLY), "", ""));
		if (value instanceof IAdaptableObject && value != owner) {
			for (FieldInfo fi : ((IAdaptableObject) value).getFieldInfos()) {
				put(new FieldInfo(field + "/" + fi.getField(), fi.getAdapter(), fi.getFlags(), fi.getPrefix(), fi.getTooltip()));
			}
		}
	}

	/**
	 * Shows the property <code>field</code> of <code>source</code> among the own properties, sorted by the given
	 * prefix. Adapter and flags are shared, so changes and registrations reach both.
	 */
	public void addField(Object source, String field, String prefix) {
		FieldInfo fi = source instanceof IAdaptableObject ? ((IAdaptableObject) source).getFieldInfo(field) : scan(source).get(field);
		if (fi == null) {
			throw new IllegalArgumentException("no property '" + field + "' in " + source.getClass().getName());
		}
		put(new FieldInfo(field, fi.getAdapter(), fi.getFlags(), prefix, fi.getTooltip()));
	}

	/** @return the adapter of the LABEL property (or of "Name"); without one, a read-only adapter with the type name */
	@SuppressWarnings("unchecked")
	public synchronized AbstractAdapter<String> getLabelAdapter() {
		if (labelAdapter == null) {
			FieldInfo label = null;
			for (FieldInfo fi : getFieldInfos()) {
				if (fi.contains(Flags.Flag.LABEL)) {
					label = fi;
					break;
				}
			}
			if (label == null) {
				label = getFieldInfo("Name");
			}
			if (label != null) {
				labelAdapter = label.getAdapter();
			} else {
				String typeName = target().getClass().getSimpleName();
				labelAdapter = new AbstractAdapter<String>(String.class) {
					@Override
					protected String getFromModel() {
						return typeName;
					}
				};
			}
		}
		return labelAdapter;
	}

	public String getLabel() {
		Object label = getLabelAdapter().get();
		return label == null ? null : label.toString();
	}

	/** Propagates the current values of all properties. */
	public void updateAll() {
		for (FieldInfo fi : getFieldInfos()) {
			fi.update();
		}
	}

	/** Copies the object; the copy finds its own properties. */
	@Override
	public Object clone() {
		try {
			AdaptableHelper copy = (AdaptableHelper) super.clone();
			copy.infos = null;
			copy.sorted = null;
			copy.labelAdapter = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	// [ reflection ] =====================================================

	private static final class Property {
		final String name;
		final Set<Flags.Flag> flags = new HashSet<>();
		String prefix = "";
		String tooltip = "";
		Member getter; // Field or Method
		Member setter; // Field or Method

		Property(String name) {
			this.name = name;
		}

		void merge(AdaptableField a) {
			flags.addAll(Arrays.asList(a.flags()));
			if (prefix.isEmpty()) {
				prefix = a.prefix();
			}
			if (tooltip.isEmpty()) {
				tooltip = a.tooltip();
			}
		}

		Class<?> type() {
			if (getter instanceof Field) {
				return ((Field) getter).getType();
			} else if (getter instanceof Method) {
				return ((Method) getter).getReturnType();
			}
			return setter instanceof Method ? ((Method) setter).getParameterTypes()[0] : Object.class;
		}
	}

	private static Map<String, FieldInfo> scan(Object target) {
		Map<String, Property> props = new LinkedHashMap<>();
		Set<String> seen = new HashSet<>();
		for (Class<?> c = target.getClass(); c != null && c != Object.class && c != AdaptableHelper.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				AdaptableField a = f.getAnnotation(AdaptableField.class);
				if (a == null || Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Property p = props.computeIfAbsent(a.name(), Property::new);
				p.merge(a);
				if (p.getter == null) {
					p.getter = f;
				}
				if (p.setter == null && !Modifier.isFinal(f.getModifiers())) {
					p.setter = f;
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				AdaptableField a = m.getAnnotation(AdaptableField.class);
				if (a == null || m.isBridge() || Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				// an annotated override in a subclass hides the annotated method of the superclass
				if (!seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) {
					continue;
				}
				Property p = props.computeIfAbsent(a.name(), Property::new);
				p.merge(a);
				if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
					if (p.getter == null) {
						p.getter = m;
					}
				} else if (m.getParameterCount() == 1) {
					if (p.setter == null) {
						p.setter = m;
					}
				}
			}
		}
		Map<String, FieldInfo> result = new LinkedHashMap<>();
		for (Property p : props.values()) {
			Flags flags = new Flags(p.flags.toArray(new Flags.Flag[0]));
			if (p.setter == null) {
				flags.set(Flags.Flag.GUI_READONLY);
			}
			result.put(p.name, new FieldInfo(p.name, adapter(target, p), flags, p.prefix, p.tooltip));
		}
		return result;
	}

	private static AbstractAdapter<?> adapter(Object target, Property p) {
		Class<?> type = p.type();
		Member getter = access(p.getter);
		Member setter = access(p.setter);
		if (type.isEnum()) {
			return new EnumAdapter(type) {
				@Override
				protected Enum<?> getFromModel() {
					return (Enum<?>) read(target, getter);
				}

				@Override
				protected void setModelTo(Enum<?> value) {
					write(target, setter, value);
				}
			};
		}
		return new AbstractAdapter<Object>(type) {
			@Override
			protected Object getFromModel() {
				return read(target, getter);
			}

			@Override
			protected void setModelTo(Object value) {
				write(target, setter, value);
			}
		};
	}

	private static Member access(Member m) {
		if (m != null) {
			try {
				((AccessibleObject) m).setAccessible(true);
			} catch (RuntimeException e) {
				// stays accessible only if public
			}
		}
		return m;
	}

	private static Object read(Object target, Member getter) {
		if (getter == null) {
			return null;
		}
		try {
			return getter instanceof Field ? ((Field) getter).get(target) : ((Method) getter).invoke(target);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(Object target, Member setter, Object value) {
		if (setter == null) {
			throw new UnsupportedOperationException("read-only property");
		}
		try {
			if (setter instanceof Field) {
				((Field) setter).set(target, value);
			} else {
				((Method) setter).invoke(target, value);
			}
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		} else if (t instanceof Error) {
			throw (Error) t;
		}
		return new IllegalStateException(t);
	}
}
