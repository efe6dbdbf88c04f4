// Replacement for outside code (org.corebounce.lib3d2.preferences): keys and defaults of the 3D view preferences, written from the plug-in's callers.
package org.corebounce.lib3d2.preferences;

import org.corebounce.lib3d2.C3DColor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;

public class PreferenceConstants {
	public static final String PC_3D_BACKGROUND_COLOR = "3dBackgroundColor";
	public static final String PC_3D_OBJECT_COLOR = "3dObjectColor";
	public static final String PF_3D_LINE_WIDTH = "3dLineWidth";
	public static final String PS_DISPLAY_CS = "displayCS";

	public static final RGB OBJECT_COLOR = new RGB(230, 230, 230);
	/** Object colour default of scenes written before 2020. */
	public static final RGB OLD_OBJECT_COLOR = new RGB(255, 255, 255);

	private static final float LINE_WIDTH = 1f;
	private static final String DISPLAY_CS = "scene_m";

	/**
	 * Sets the defaults (colours in PreferenceConverter's format, without needing a display); overwrite: also
	 * resets the current values to them, but the background, which follows the theme through its default.
	 *
	 * @param background the 3D background colour, null for {@link C3DColor#get3DBackground()}
	 */
	public static void initialize(IPreferenceStore store, RGB background, boolean overwrite) {
		RGB bg = background != null ? background : C3DColor.get3DBackground();
		store.setDefault(PC_3D_BACKGROUND_COLOR, StringConverter.asString(bg));
		store.setDefault(PC_3D_OBJECT_COLOR, StringConverter.asString(OBJECT_COLOR));
		store.setDefault(PF_3D_LINE_WIDTH, LINE_WIDTH);
		store.setDefault(PS_DISPLAY_CS, DISPLAY_CS);
		if (overwrite) {
			store.setValue(PC_3D_OBJECT_COLOR, StringConverter.asString(OBJECT_COLOR));
			store.setValue(PF_3D_LINE_WIDTH, LINE_WIDTH);
			store.setValue(PS_DISPLAY_CS, DISPLAY_CS);
		}
	}
}
