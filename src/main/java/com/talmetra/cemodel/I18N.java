/*
 * Maps each enum constant to a localized string, looked up by the constant's name in a resource
 * bundle that is loaded once when the class initializes. The bundle path is moved under
 * OSGI-INF/l10n. When loading fails or a key is absent, both value methods pass the name to
 * I18Ncaf.flagText instead of throwing.
 */
package com.talmetra.cemodel;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
	SCENE_LIGHT,
	DERIVABLESOURCE,
	INVALID_LABEL,

	SAVE_setLabel,
	setLabel_NAME,
	setsLabel_MUST_HAVE_A_NAME,
	setsLabel_NAME_MUST_BE_UNIQUE,

	CITYENGINE_CS_METERS,
	SCENE_CS_FEET,
	SCENE_CS_METERS,
	WGS84_LONG_LAT_DECIMAL_DEGREES,
	WGS84_LONG_LAT_DEGREES_MIN_SEC,

	LONG,
	N,
	S,
	E,
	W,
	LON,
	LAT,

	DISPLAY_GRID_SIZE,

	INITIALIZING_ATTRIBUTES,

	LOADING_SCENE,

	SELECTION_SET,
	SELECTION_SETS,
	SETTING_MODEL,
	CREATING_SHAPES,
	RELOCATING_MODEL,
	PREFETCHING_DATA,
	CONVERTING_LEGACY_DATA,

	SCENE,
	MODEL_IDisposable_DISPOSED,
	MODEL_getLabel_TextUtilities_toString_layers,

	SELECT_SCENE_COORDINATE_SYSTEM,
	LAYER_GROUP,
	UNKNOWN_LAYER,
	LAYER,

	CREATE_ATTRIBUTE,
	ATTRIBUTE_NAME,
	NUMBER_OF_PARAMETERS,
	VALUE,
	TYPE,

	GRAPHS,
	SHAPES,
	ATTRIBUTES,

	IMPORT_FAILED,
	THE_MODEL_S_ORIGINAL_POSITION_IS_LOCATED_TOO_FAR_FROM_THE_CURRENT_SCENE_S_CONTENTS_TO_IMPORT_THE_FILE_DRAG_AND_DROP_IT_FROM_THE_NAVIGATOR_DIRECTLY_INTO_THE_VIEWPORT_THE_MODEL_WILL_THEN_BE_PLACED_AT_THE_CURSOR_LOCATION,
	THE_DATA_IS_LOCATED_TOO_FAR_FROM_THE_CURRENT_SCENE_S_CONTENTS_EITHER_EDIT_THE_GEO_LOCATION_OF_THE_DATA_CHOOSE_AN_ADEQUATE_PROJECTION_OR_IMPORT_IT_INTO_A_NEW_EMPTY_CITYENGINE_SCENE,
	THE_DATA_EXTENT_IS_TOO_LARGE_REDUCE_THE_EXTENT_OF_THE_DATA,
	THE_DATA_WAS_LOCATED_TOO_FAR_AND_HAS_BEEN_CENTERED_INTO_THE_SCENE,

	attrName_CHANGE,

	SELECT_AN_ELEMENT_FROM_THE_IN_MEMORY_FILE_SYSTEM,
	NAME,
	NEW_FILE,
	NEW_FOLDER,
	A_FILE_EXISTS_WITH_THIS_NAME_path,
	PARENT_IS_A_FILE_path,
	PARENT_DOES_NOT_EXIST_parentPath,
	CANNOT_OPEN_STREAM_ON_DIRECTORY_path,
	COULD_NOT_CREATE_FILE_path,
	FILE_NOT_FOUND_path,
	INTERNAL_ERROR_t_getMessage,

	DEFAULT_OBJECTS,

	SHOW_ACTIVE_VARIANT,
	VARIANT_variants_findUnusedVariantBit,
	OBJECT,
	OBJECTS,
	SELECTED,

	SET_LIGHTING_PARAMETERS,
	UPDATED_DEFAULT_OBJECT_COLOR,

 	COMMA_SEPARATED,

 	GRID_SIZE,

 	LAYER_LOWER_CASE,
 	LAYER_LOWER_CASE_PLURAL,
 	NUMBER_OF_LOCAL_VARIABLES,
 	SHARED,
 	CONVERTING_SCENARIOS,
 	RENAME_setLabel,
 	CUSTOM_REFERENCE_SYSTEM,
 	CUSTOM_REFERENCE_SYSTEMS,
 	WORLD_REFERENCE_SYSTEM,
 	OBJECT_REFERENCE_SYSTEM,
 	CUSTOM

	;

	/**
	 * Assigned during class initialization, after all constants exist. If loading fails it stays
	 * null, and every lookup then takes the fallback branch.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

	/**
	 * Uses the default locale and the standard candidate chain. For a German default locale the
	 * Control asks for OSGI-INF/l10n/I18N_de before OSGI-INF/l10n/I18N.
	 */
	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), //$NON-NLS-1$
					new ResourceBundle.Control() {
						@Override
						public String toBundleName(String baseName, Locale locale) {
							String name = super.toBundleName(baseName, locale);
							// craft "bundleName" for OSGi
							return "OSGI-INF/l10n/" + name; //$NON-NLS-1$
						}
					});
		} catch (Throwable e) {
			// Any Throwable, including MissingResourceException, ends up here, so a missing bundle
			// prints a trace instead of failing enum initialization.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @return the translated string for this symbol, or the flagged key if no translation exists
	 */
	public String value()
	{
		// The key is the constant's enum name, because toString is not overridden here.
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())){
			return I18Ncaf.flagText(toString());
		} else {
			return RESOURCE_BUNDLE.getString(toString());
		}
	}

	public String value(Object... arguments)
	{
		// When the key is missing, the arguments are ignored and the fallback text is returned.
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString()))
		{
			return I18Ncaf.flagText(toString());
		} else
		{
			// MessageFormat fills {0}, {1} and so on from the arguments in order, and it treats
			// single quotes in the pattern as escapes.
			return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), arguments);
		}
	}

}
