// Replacement for outside code (com.talmetra.cejournal): journal of transactions that writes and reads object graphs (scene files, deep copies), written from the plug-in's callers.
package com.talmetra.cejournal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.esri.prt.clients.ce.IAttributeObject;

public class CEJournal {
	/** header: magic, major, minor (12 bytes) */
	private static final int MAGIC = 0x43454A00; // "CEJ\0"
	/** format version written unless set otherwise (the scene files are written as 10.1) */
	private static final int MAJOR = 10;
	private static final int MINOR = 1;

	private final OutputStream out;
	private final List<Object> context;
	private final List<Object> objects = new ArrayList<>();
	private final List<Object> templates = new ArrayList<>();
	private final List<String> strings = new ArrayList<>();
	private final List<CETransaction> transactions = new ArrayList<>();
	private final String name;
	private int major = MAJOR;
	private int minor = MINOR;

	/** journal to be written to out by write(null) */
	public CEJournal(OutputStream out) {
		this.out = out;
		this.context = Collections.emptyList();
		this.name = null;
	}

	/** journal whose objects may refer to the given context objects (e.g. the model) */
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
		Buffers buffers = new Buffers(buffer);
		int[] version = readVersion(buffers);
		major = version[0];
		minor = version[1];
		while (buffers.remaining() > 0)
			transactions.add(readTransaction(buffers, monitor));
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
	}

	public List<CETransaction> currentCheckPoint() {
		return Collections.unmodifiableList(transactions);
	}

	/** the most recent object of that class created while reading, else a context object of that class, else null */
	public <T> T getObject(Class<T> cls) {
		for (int i = objects.size(); --i >= 0;)
			if (cls.isInstance(objects.get(i)))
				return cls.cast(objects.get(i));
		for (Object o : context)
			if (cls.isInstance(o))
				return cls.cast(o);
		return null;
	}

	/** the member or class name stored under index */
	public String getString(int index) {
		return strings.get(index);
	}

	/** removes and returns the objects of that class the reader created only as templates */
	public Collection<? extends IAttributeObject> getAndPurgeTemplates(Class<?> cls) {
		List<IAttributeObject> result = new ArrayList<>();
		for (Iterator<Object> i = templates.iterator(); i.hasNext();) {
			Object o = i.next();
			if (cls.isInstance(o) && o instanceof IAttributeObject) {
				result.add((IAttributeObject) o);
				i.remove();
			}
		}
		return result;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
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
		if (out == null)
			throw new IllegalStateException("Journal has no output stream");
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			throw new CETransactionException("Write error", e);
		}
	}

	private byte[] encode() throws CETransactionException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		try {
			data.writeInt(MAGIC);
			data.writeInt(major);
			data.writeInt(minor);
			for (CETransaction t : transactions)
				writeTransaction(data, t);
			data.flush();
		} catch (IOException e) {
			throw new CETransactionException("Write error", e);
		}
		return bytes.toByteArray();
	}

	/** writes the graph under the transaction's root (@CEContainer classes, @CEMember fields, preSerialize first) */
	private void writeTransaction(DataOutputStream data, CETransaction transaction) throws IOException {
		throw new UnsupportedOperationException("journal serialisation: issue 3");
	}

	/**
	 * reads one transaction: builds its objects through their (CEJournal) constructors (recorded in objects, or in
	 * templates), sets their members, passes unknown members to ILegacyHandler, calls postDeserialized
	 */
	private CETransaction readTransaction(Buffers buffers, IProgressMonitor monitor) throws CETransactionException {
		throw new UnsupportedOperationException("journal serialisation: issue 3" + (name != null ? " (" + name + ")" : ""));
	}
}
