// Replacement for outside code (org.corebounce.lib3d2.preferences): preference page of the 3D view settings, written from the plug-in's callers.
package org.corebounce.lib3d2.preferences;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;

public class View3DPreferencePage extends FieldEditorPreferencePage {
	private final IC3DPreferencesCallback preferences;

	public View3DPreferencePage(IC3DPreferencesCallback preferences) {
		super("3D View", GRID);
		this.preferences = preferences;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return preferences.getStore(this);
	}

	@Override
	protected void createFieldEditors() {
		addField(new ColorFieldEditor(PreferenceConstants.PC_3D_BACKGROUND_COLOR, "Background color", getFieldEditorParent()));
		addField(new ColorFieldEditor(PreferenceConstants.PC_3D_OBJECT_COLOR, "Object color", getFieldEditorParent()));
		addField(new StringFieldEditor(PreferenceConstants.PF_3D_LINE_WIDTH, "Line width", getFieldEditorParent()));
	}
}
