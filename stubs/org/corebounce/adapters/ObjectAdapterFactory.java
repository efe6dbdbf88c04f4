// Replacement for outside code (org.corebounce.adapters): builds label + input widgets bound to the properties of adaptable objects, written from the plug-in's callers.
package org.corebounce.adapters;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.IAdaptableObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ObjectAdapterFactory {

	/** The group composites of one inspector, by group label. */
	public static class UIContainers {
		private final Composite              parent;
		private final Map<String, Composite> map = new LinkedHashMap<>();

		public UIContainers(Composite parent, int numColumns) {
			this.parent = parent;
		}

		public Map<String, Composite> getMap() {
			return map;
		}

		/** Lays out the groups and their parent. */
		public void pack() {
			for (Composite group : map.values()) group.layout(true);
			parent.layout(true);
		}
	}

	/**
	 * Creates the composite for a group of properties: an SWT {@link Group} titled <code>label</code> with
	 * GROUP_STYLE, else a plain composite. The caller lays it out and records it in its containers.
	 */
	public static Composite createGroup(UIContainers containers, Composite parent, String label, Flags flags) {
		if (flags != null && flags.contains(Flags.Flag.GROUP_STYLE)) {
			Group group = new Group(parent, SWT.NONE);
			group.setText(I18Ncaf.t(label));
			return group;
		}
		return new Composite(parent, SWT.NONE);
	}

	/** @return the UI label of a property */
	public static String getLabel(String field, IAdaptableObject object) {
		return I18Ncaf.t(field);
	}

	/**
	 * Creates a label and an input widget (check box, combo or text) bound to the property's adapter, together
	 * spanning <code>numCols</code> columns.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void createInputField(Composite parent, String field, IAdaptableObject object, int numCols, int labelWidth,
			IControlCallback callback) {
		FieldInfo info = object.getFieldInfo(field);
		AbstractAdapter adapter = info.getAdapter();
		boolean readOnly = info.contains(Flags.Flag.GUI_READONLY);

		Label label = new Label(parent, SWT.NONE);
		label.setText(getLabel(field, object));
		GridData ld = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		ld.widthHint = labelWidth;
		label.setLayoutData(ld);

		Class<?> type = adapter.getType();
		Object[] items = type != null && type.isEnum() ? type.getEnumConstants() : fixedList(info);
		Control input;
		Runnable refresh;
		if (type == Boolean.class || type == boolean.class) {
			Button check = new Button(parent, SWT.CHECK);
			check.addListener(SWT.Selection, e -> adapter.trySet(check.getSelection(), check));
			refresh = () -> check.setSelection(Boolean.TRUE.equals(adapter.get()));
			input = check;
		} else if (items != null) {
			Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
			for (Object item : items) {
				combo.add(I18Ncaf.t(String.valueOf(item)));
			}
			combo.addListener(SWT.Selection, e -> {
				int i = combo.getSelectionIndex();
				if (i >= 0) {
					adapter.trySet(items[i], combo);
				}
			});
			refresh = () -> {
				Object v = adapter.get();
				for (int i = 0; i < items.length; i++) {
					if (String.valueOf(items[i]).equals(String.valueOf(v))) {
						combo.select(i);
						return;
					}
				}
				combo.deselectAll();
			};
			input = combo;
		} else {
			Text text = new Text(parent, SWT.BORDER | SWT.SINGLE | (readOnly ? SWT.READ_ONLY : 0));
			refresh = () -> {
				Object v = adapter.get();
				String s = v == null ? "" : v.toString();
				if (!s.equals(text.getText())) {
					text.setText(s);
				}
			};
			if (!readOnly) {
				text.addListener(SWT.DefaultSelection, e -> {
					if (!adapter.trySet(text.getText(), text)) {
						refresh.run();
					}
				});
				text.addListener(SWT.FocusOut, e -> {
					if (!adapter.trySet(text.getText(), text)) {
						refresh.run();
					}
				});
			}
			if (callback != null) {
				callback.configure(object, field, text);
			}
			input = text;
		}
		if (readOnly && !(input instanceof Text)) {
			input.setEnabled(false);
		}
		if (!info.getTooltip().isEmpty()) {
			label.setToolTipText(info.getTooltip());
			input.setToolTipText(info.getTooltip());
		}
		input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, numCols - 1), 1));
		adapter.bind(input, refresh);
	}

	/** @return the allowed values of a FIXED_LIST property (the flag's data), or null */
	private static Object[] fixedList(FieldInfo info) {
		Object data = info.getFlags().get(Flags.Flag.FIXED_LIST);
		if (data instanceof Object[]) {
			return (Object[]) data;
		}
		return data instanceof Collection ? ((Collection<?>) data).toArray() : null;
	}
}
