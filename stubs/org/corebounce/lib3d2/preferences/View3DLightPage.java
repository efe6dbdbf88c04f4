// Stand-in for the 3D library's light preference page (org.corebounce.lib3d2.preferences): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class View3DLightPage extends PreferencePage {
	private final IC3DPreferencesCallback preferences;

	public View3DLightPage(IC3DPreferencesCallback preferences) {
		this.preferences = preferences;
	}

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return preferences.getStore(this);
	}

	@Override
	protected Control createContents(Composite parent) {
		return new Composite(parent, SWT.NONE);
	}
}
