// Replacement for outside code (org.corebounce.adapters): collects model changes, hands them to the registered units and commits them in batches, written from the plug-in's callers.
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;

public class ChangeCore<T> {
	public enum Change {
		ADDED, PRE_DELETE, PROPERTY_CHANGED, TRANSFORMED
	}

	private static final Set<ChangeCore<?>> CORES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final T model;
	private final Map<IChangeUnit<T>, EnumSet<Change>> units = new LinkedHashMap<>();
	private final Set<IChangeUnit<T>> pending = new LinkedHashSet<>();
	private boolean flushScheduled;
	private boolean disposed;

	public ChangeCore(T model) {
		this.model = model;
		CORES.add(this);
	}

	/** Registers a unit for the given kinds of change. */
	public synchronized void insert(IChangeUnit<T> unit, EnumSet<Change> kinds) {
		units.put(unit, EnumSet.copyOf(kinds));
	}

	public synchronized void remove(IChangeUnit<T> unit) {
		units.remove(unit);
		pending.remove(unit);
	}

	/**
	 * Reports a change of <code>object</code> (a single object or a collection) in <code>container</code>. The
	 * interested units get it at once; their commits run batched on the UI thread.
	 */
	public void change(Change kind, Object container, Object object) {
		Collection<?> objects = object == null ? Collections.emptyList()
				: object instanceof Collection ? (Collection<?>) object : Collections.singletonList(object);
		List<IChangeUnit<T>> targets = new ArrayList<>();
		synchronized (this) {
			if (disposed) {
				return;
			}
			for (Map.Entry<IChangeUnit<T>, EnumSet<Change>> e : units.entrySet()) {
				if (e.getValue().contains(kind)) {
					targets.add(e.getKey());
				}
			}
		}
		boolean commit = false;
		for (IChangeUnit<T> unit : targets) {
			if (unit.addChange(kind, model, container, objects)) {
				synchronized (this) {
					pending.add(unit);
				}
				commit = true;
			}
		}
		if (commit) {
			scheduleFlush();
		}
	}

	private void scheduleFlush() {
		synchronized (this) {
			if (flushScheduled) {
				return;
			}
			flushScheduled = true;
		}
		ExecDomain.SWT.schedule(this::flush, Exec.ASYNC);
	}

	private void flush() {
		List<IChangeUnit<T>> commits;
		synchronized (this) {
			flushScheduled = false;
			if (disposed || pending.isEmpty()) {
				return;
			}
			commits = new ArrayList<>(pending);
			pending.clear();
		}
		for (IChangeUnit<T> unit : commits) {
			unit.commitChanges();
		}
	}

	/** Commits the pending changes of all cores now. */
	public static void flushAllCores() {
		ChangeCore<?>[] cores;
		synchronized (CORES) {
			cores = CORES.toArray(new ChangeCore<?>[0]);
		}
		for (ChangeCore<?> core : cores) {
			core.flush();
		}
	}

	public void dispose() {
		synchronized (this) {
			disposed = true;
			units.clear();
			pending.clear();
		}
		CORES.remove(this);
	}
}
