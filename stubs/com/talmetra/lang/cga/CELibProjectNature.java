// Replacement for outside code (com.talmetra.lang.cga): constants of the CityEngine library project, written from the plug-in's callers.
package com.talmetra.lang.cga;

/** The "ce.lib" project that holds the default assets. */
public final class CELibProjectNature {
	/** Workspace path of the default panorama environment map. */
	public static final String CE_DEFAULT_ENVIRONMENT_MAP = "ce.lib/maps/panoramas/BlueSky.env.jpg";
	/** Workspace path of the default panorama reflection map. */
	public static final String CE_DEFAULT_REFLECTION_MAP = "ce.lib/maps/panoramas/BlueSky.refl.jpg";

	private CELibProjectNature() {
	}
}
