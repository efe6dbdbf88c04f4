// Replacement for outside code (org.corebounce.ui): holder for a widget that may not exist yet or be disposed, written from the plug-in's callers.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Widget;

public class Managed<T extends Widget> {
	private T widget;
	private final List<ModifyListener> modifyListeners = new ArrayList<>();

	public Managed() {
	}

	public T get() {
		return widget;
	}

	/** Sets the widget; modify listeners added before are hooked to it. */
	public void set(T widget) {
		this.widget = widget;
		if (widget != null)
			for (ModifyListener listener : modifyListeners)
				hook(widget, listener);
	}

	public boolean isDisposed() {
		return widget == null || widget.isDisposed();
	}

	/** Adds a modify listener to the current widget and to widgets set later. */
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
		if (!isDisposed())
			hook(widget, listener);
	}

	private static void hook(Widget widget, ModifyListener listener) {
		widget.addListener(SWT.Modify, event -> listener.modifyText(new ModifyEvent(event)));
	}
}
