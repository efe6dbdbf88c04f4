// Replacement for outside code (com.talmetra.cejournal): journal of transactions that writes and reads object graphs (scene files, deep copies), written from the plug-in's callers.
package com.talmetra.cejournal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.util.UUIDGen;
import org.eclipse.core.runtime.IProgressMonitor;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

/**
 * Layout: magic, major, minor, the string table (class and member names, string values), the number of transactions,
 * then per transaction its length and its root value. A value is a tag byte and its data; containers, arrays,
 * collections and maps get an id at their first appearance and are referred to by that id afterwards.
 */
public class CEJournal {
	private static final int MAGIC = 0x43454A00; // "CEJ\0"
	/** format version written unless set otherwise (the scene files are written as 10.1) */
	private static final int MAJOR = 10;
	private static final int MINOR = 1;

	private static final byte NULL = 0, REF = 1, CONTEXT = 2, OBJECT = 3, ARRAY = 4, COLLECTION = 5, MAP = 6, ENUM = 7,
			UUID_VALUE = 8, STRING = 9, SERIALIZED = 10, BOXED = 11; // BOXED + index in BOXES
	private static final List<Class<?>> BOXES = List.of(Boolean.class, Byte.class, Character.class, Short.class,
			Integer.class, Long.class, Float.class, Double.class);
	private static final List<Class<?>> PRIMITIVES = List.of(boolean.class, byte.class, char.class, short.class,
			int.class, long.class, float.class, double.class);

	/** the @CEMember fields of a class and its superclasses */
	private static final ClassValue<List<Field>> MEMBERS = new ClassValue<>() {
		@Override
		protected List<Field> computeValue(Class<?> cls) {
			List<Field> fields = cls.getSuperclass() == null ? new ArrayList<>() : new ArrayList<>(get(cls.getSuperclass()));
			for (Field f : cls.getDeclaredFields())
				if (f.isAnnotationPresent(CEMember.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					fields.add(f);
				}
			return fields;
		}
	};

	private final OutputStream out;
	private final List<Object> context;
	private final String name;
	private final List<String> strings = new ArrayList<>();
	private final Map<String, Integer> stringIndex = new HashMap<>();
	private final List<CETransaction> transactions = new ArrayList<>();
	/** the containers whose members are being read, innermost first */
	private final Deque<Object> reading = new ArrayDeque<>();
	private byte[] encoded;
	private int major = MAJOR;
	private int minor = MINOR;

	/** journal to be written to out by write(null) */
	public CEJournal(OutputStream out) {
		this.out = out;
		this.context = Collections.emptyList();
		this.name = null;
	}

	/** journal whose objects may refer to the given context objects (e.g. the model); they are not copied */
	public CEJournal(Object... context) {
		this.out = null;
		this.context = Arrays.asList(context);
		this.name = null;
	}

	public CEJournal(ByteBuffer buffer, Object... context) throws CETransactionException {
		this(buffer, null, null, context);
	}

	/** reads the journal in buffer; name is used in messages */
	public CEJournal(ByteBuffer buffer, IProgressMonitor monitor, String name, Object... context) throws CETransactionException {
		this.out = null;
		this.context = Arrays.asList(context);
		this.name = name;
		int[] version = readVersion(new Buffers(buffer));
		major = version[0];
		minor = version[1];
		try {
			for (int n = length(buffer); --n >= 0;)
				strings.add(text(buffer).intern());
			for (int n = length(buffer); --n >= 0;) {
				byte[] data = new byte[length(buffer)];
				buffer.get(data);
				transactions.add(new CETransaction(data));
			}
		} catch (BufferUnderflowException e) {
			throw new CETransactionException("Truncated journal " + name, e);
		}
		if (monitor != null)
			monitor.done();
	}

	public static int[] readVersion(Buffers buffers) throws CETransactionException {
		if (buffers.remaining() < 12 || buffers.getInt() != MAGIC)
			throw new CETransactionException("Not a journal");
		return new int[] { buffers.getInt(), buffers.getInt() };
	}

	public void add(CETransaction transaction) {
		transactions.add(transaction);
		encoded = null;
	}

	public List<CETransaction> currentCheckPoint() {
		return Collections.unmodifiableList(transactions);
	}

	/** the innermost container of that class being read, else a context object of that class, else null */
	public <T> T getObject(Class<T> cls) {
		for (Object o : reading)
			if (cls.isInstance(o))
				return cls.cast(o);
		for (Object o : context)
			if (cls.isInstance(o))
				return cls.cast(o);
		return null;
	}

	/** the member or class name stored under index */
	public String getString(int index) {
		return strings.get(index);
	}

	/** this journal builds no template objects (each container is made once, from its stored members): none to purge */
	public Collection<? extends IAttributeObject> getAndPurgeTemplates(Class<?> cls) {
		return Collections.emptyList();
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMajor(int major) {
		this.major = major;
		encoded = null;
	}

	public void setMinor(int minor) {
		this.minor = minor;
		encoded = null;
	}

	/** number of bytes write() produces */
	public int size() throws CETransactionException {
		return encode().length;
	}

	/** writes the journal to buffer, or to the output stream if buffer is null */
	public void write(ByteBuffer buffer) throws CETransactionException {
		byte[] bytes = encode();
		if (buffer != null) {
			buffer.put(bytes);
			return;
		}
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			throw new CETransactionException("Write error", e);
		}
	}

	private byte[] encode() throws CETransactionException {
		if (encoded != null)
			return encoded;
		try {
			List<byte[]> bodies = new ArrayList<>();
			for (CETransaction t : transactions) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				write(new DataOutputStream(body), t.getRoot(), new IdentityHashMap<>());
				bodies.add(body.toByteArray());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt(MAGIC);
			data.writeInt(major);
			data.writeInt(minor);
			data.writeInt(strings.size());
			for (String s : strings) {
				data.writeInt(s.length());
				data.writeChars(s);
			}
			data.writeInt(bodies.size());
			for (byte[] body : bodies) {
				data.writeInt(body.length);
				data.write(body);
			}
			encoded = bytes.toByteArray();
			return encoded;
		} catch (IOException | IllegalAccessException e) {
			throw new CETransactionException("Write error", e);
		}
	}

	private int string(String s) {
		return stringIndex.computeIfAbsent(s, k -> {
			strings.add(k);
			return strings.size() - 1;
		});
	}

	private static boolean isContainer(Class<?> cls) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			if (c.isAnnotationPresent(CEContainer.class))
				return true;
		return false;
	}

	/** writes v; containers call preSerialize before their @CEMember fields are written */
	private void write(DataOutputStream data, Object v, Map<Object, Integer> ids) throws IOException, IllegalAccessException, CETransactionException {
		Class<?> cls = v == null ? null : v.getClass();
		if (v == null) {
			data.writeByte(NULL);
		} else if (BOXES.contains(cls)) {
			data.writeByte(BOXED + BOXES.indexOf(cls));
			writePrimitive(data, BOXES.indexOf(cls), v);
		} else if (v instanceof String) {
			data.writeByte(STRING);
			data.writeInt(string((String) v));
		} else if (v instanceof UUID) {
			data.writeByte(UUID_VALUE);
			data.writeLong(((UUID) v).getMostSignificantBits());
			data.writeLong(((UUID) v).getLeastSignificantBits());
		} else if (v instanceof Enum) {
			data.writeByte(ENUM);
			data.writeInt(string(((Enum<?>) v).getDeclaringClass().getName()));
			data.writeInt(string(((Enum<?>) v).name()));
		} else if (ids.containsKey(v)) {
			data.writeByte(REF);
			data.writeInt(ids.get(v));
		} else if (indexOfContext(v) >= 0) {
			data.writeByte(CONTEXT);
			data.writeInt(indexOfContext(v));
		} else {
			ids.put(v, ids.size());
			if (isContainer(cls)) {
				if (v instanceof ICEContainer)
					((ICEContainer) v).preSerialize(this);
				List<Field> fields = MEMBERS.get(cls);
				data.writeByte(OBJECT);
				data.writeInt(string(cls.getName()));
				data.writeInt(fields.size());
				for (Field f : fields) {
					data.writeInt(string(f.getName()));
					write(data, f.get(v), ids);
				}
			} else if (cls.isArray()) {
				int primitive = PRIMITIVES.indexOf(cls.getComponentType());
				data.writeByte(ARRAY);
				data.writeInt(string(cls.getName()));
				data.writeInt(Array.getLength(v));
				for (int i = 0; i < Array.getLength(v); i++)
					if (primitive >= 0)
						writePrimitive(data, primitive, Array.get(v, i));
					else
						write(data, Array.get(v, i), ids);
			} else if (v instanceof Collection) {
				data.writeByte(COLLECTION);
				data.writeInt(string(cls.getName()));
				data.writeInt(((Collection<?>) v).size());
				for (Object e : (Collection<?>) v)
					write(data, e, ids);
			} else if (v instanceof Map) {
				data.writeByte(MAP);
				data.writeInt(string(cls.getName()));
				data.writeInt(((Map<?, ?>) v).size());
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					write(data, e.getKey(), ids);
					write(data, e.getValue(), ids);
				}
			} else if (v instanceof Serializable) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
					objects.writeObject(v);
				}
				data.writeByte(SERIALIZED);
				data.writeInt(bytes.size());
				bytes.writeTo(data);
			} else
				throw new CETransactionException("Cannot write " + cls.getName() + ": not a @CEContainer");
		}
	}

	private int indexOfContext(Object v) {
		for (int i = 0; i < context.size(); i++)
			if (context.get(i) == v)
				return i;
		return -1;
	}

	private static void writePrimitive(DataOutputStream data, int kind, Object v) throws IOException {
		switch (kind) {
		case 0 -> data.writeBoolean((Boolean) v);
		case 1 -> data.writeByte((Byte) v);
		case 2 -> data.writeChar((Character) v);
		case 3 -> data.writeShort((Short) v);
		case 4 -> data.writeInt((Integer) v);
		case 5 -> data.writeLong((Long) v);
		case 6 -> data.writeFloat((Float) v);
		default -> data.writeDouble((Double) v);
		}
	}

	/**
	 * rebuilds the root of a transaction read back: makes each container through its (CEJournal) constructor, sets
	 * its members (members the class no longer has go to its ILegacyHandler), then calls postDeserialized on the
	 * containers, members before the objects holding them
	 */
	Object read(byte[] data, IProgressMonitor monitor) throws CETransactionException {
		List<ICEContainer> built = new ArrayList<>();
		Object root;
		try {
			root = read(ByteBuffer.wrap(data), new ArrayList<>(), built);
		} catch (RuntimeException | ReflectiveOperationException | IOException e) {
			throw new CETransactionException("Damaged journal" + (name != null ? " " + name : "") + ": " + e, e);
		} finally {
			reading.clear();
		}
		for (ICEContainer c : built)
			c.postDeserialized(this, monitor);
		return root;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object read(ByteBuffer in, List<Object> ids, List<ICEContainer> built) throws CETransactionException, ReflectiveOperationException, IOException {
		byte tag = in.get();
		switch (tag) {
		case NULL:
			return null;
		case REF:
			return ids.get(in.getInt());
		case CONTEXT:
			return context.get(in.getInt());
		case STRING:
			return getString(in.getInt());
		case UUID_VALUE:
			return UUIDGen.newUUID(in.getLong(), in.getLong());
		case ENUM:
			return Enum.valueOf((Class<Enum>) type(in), getString(in.getInt()));
		case SERIALIZED: {
			byte[] bytes = new byte[length(in)];
			in.get(bytes);
			try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				Object o = objects.readObject();
				ids.add(o);
				return o;
			}
		}
		case ARRAY: {
			Class<?> cls = type(in);
			int primitive = PRIMITIVES.indexOf(cls.getComponentType());
			Object array = Array.newInstance(cls.getComponentType(), length(in));
			ids.add(array);
			for (int i = 0; i < Array.getLength(array); i++)
				Array.set(array, i, primitive >= 0 ? readPrimitive(in, primitive) : read(in, ids, built));
			return array;
		}
		case COLLECTION: {
			Class<?> cls = type(in);
			Collection<Object> c = (Collection<Object>) newInstance(cls, Set.class.isAssignableFrom(cls) ? LinkedHashSet.class : ArrayList.class);
			ids.add(c);
			for (int n = length(in); --n >= 0;)
				c.add(read(in, ids, built));
			return c;
		}
		case MAP: {
			Map<Object, Object> m = (Map<Object, Object>) newInstance(type(in), LinkedHashMap.class);
			ids.add(m);
			for (int n = length(in); --n >= 0;)
				m.put(read(in, ids, built), read(in, ids, built));
			return m;
		}
		case OBJECT:
			return readContainer(in, ids, built);
		default:
			if (tag >= BOXED && tag < BOXED + BOXES.size())
				return readPrimitive(in, tag - BOXED);
			throw new CETransactionException("Damaged journal: unknown tag " + tag);
		}
	}

	private Object readContainer(ByteBuffer in, List<Object> ids, List<ICEContainer> built) throws CETransactionException, ReflectiveOperationException, IOException {
		Class<?> cls = type(in);
		if (!isContainer(cls))
			throw new CETransactionException("Damaged journal: " + cls.getName() + " is not a @CEContainer");
		Constructor<?> constructor = cls.getDeclaredConstructor(CEJournal.class);
		constructor.setAccessible(true);
		Object o = constructor.newInstance(this);
		ids.add(o);
		reading.push(o);
		for (int n = length(in); --n >= 0;) {
			int index = in.getInt();
			Object value = read(in, ids, built);
			Field field = MEMBERS.get(cls).stream().filter(f -> f.getName().equals(getString(index))).findFirst().orElse(null);
			if (field != null)
				field.set(o, value);
			else if (o instanceof ILegacyHandler)
				((ILegacyHandler) o).handle(new CEOperation.SetMember(), this, index, value);
		}
		reading.pop();
		if (o instanceof ICEContainer)
			built.add((ICEContainer) o);
		return o;
	}

	private Class<?> type(ByteBuffer in) throws ClassNotFoundException {
		return Class.forName(getString(in.getInt()), false, CEJournal.class.getClassLoader());
	}

	private static Object newInstance(Class<?> cls, Class<?> fallback) throws ReflectiveOperationException {
		try {
			return cls.getConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return fallback.getConstructor().newInstance(); // e.g. unmodifiable or fixed-size JDK views
		}
	}

	private static Object readPrimitive(ByteBuffer in, int kind) {
		return switch (kind) {
		case 0 -> in.get() != 0;
		case 1 -> in.get();
		case 2 -> in.getChar();
		case 3 -> in.getShort();
		case 4 -> in.getInt();
		case 5 -> in.getLong();
		case 6 -> in.getFloat();
		default -> in.getDouble();
		};
	}

	/** a count or length; more than the bytes left means the journal is damaged */
	private static int length(ByteBuffer in) throws CETransactionException {
		int n = in.getInt();
		if (n < 0 || n > in.remaining())
			throw new CETransactionException("Damaged journal: length " + n + " with " + in.remaining() + " bytes left");
		return n;
	}

	private static String text(ByteBuffer in) throws CETransactionException {
		char[] chars = new char[length(in)];
		for (int i = 0; i < chars.length; i++)
			chars[i] = in.getChar();
		return new String(chars);
	}
}
