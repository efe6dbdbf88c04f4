// Replacement for outside code (org.corebounce.caf): one named property of an adaptable object (adapter, flags, sort prefix, tooltip), written from the plug-in's callers.
package org.corebounce.caf;

public class FieldInfo {
	private final String field;
	private final AbstractAdapter<?> adapter;
	private final Flags flags;
	private final String prefix;
	private final String tooltip;

	public FieldInfo(String field, AbstractAdapter<?> adapter, Flags flags, String prefix, String tooltip) {
		this.field = field;
		this.adapter = adapter;
		this.flags = flags != null ? flags : new Flags();
		this.prefix = prefix != null ? prefix : "";
		this.tooltip = tooltip != null ? tooltip : "";
	}

	/** @return the property name */
	public String getField() {
		return field;
	}

	@SuppressWarnings("rawtypes")
	public AbstractAdapter getAdapter() {
		return adapter;
	}

	public Flags getFlags() {
		return flags;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getTooltip() {
		return tooltip;
	}

	/** @return the key the properties of an object are ordered by */
	public String getSortKey() {
		return prefix + field;
	}

	public Object get() {
		return adapter.get();
	}

	/** Converts the value to the property type and sets it; returns false if that is not possible. */
	public boolean trySet(Object value) {
		return adapter.trySet(value);
	}

	/** Propagates a model change of this property to its views and updaters. */
	public void update() {
		adapter.update();
	}

	public boolean contains(Flags.Flag flag) {
		return flags.contains(flag);
	}

	public void set(Flags.Flag flag) {
		flags.set(flag);
	}

	public void set(Flags.Flag flag, Object data) {
		flags.set(flag, data);
	}
}
