/*
 * Holds string constants naming icon resource paths for layers and related entities, each an
 * absolute path under /icons. Several groups pair an SM_ constant pointing at sceneEditor artwork
 * with a WD_ constant pointing at inspector artwork. Other entries stand alone.
 */
package com.talmetra.cemodel;

/**
 * Keys for images shared by various entities
 */
public interface IImageKeys
{

	/** Shape Layer Icons */
	public static final String WD_SHAPE_LAYER = "/icons/layers/CE-inspector-shape.svg";
	public static final String SM_SHAPE_LAYER = "/icons/layers/CE-sceneEditor-shape.svg";
	/**
	 * Unlike the other shape icons, this sync variant is a PNG rather than an SVG.
	 */
	public static final String SM_SHAPE_LAYER_SYNC = "/icons/layers/shapes_sync.png";

	/** Light Layer Icons */
	public static final String LIGHT_LAYER = "/icons/layers/scenelight.png";

	/** Panorama Layer Icons */
	public static final String PANORAMA_LAYER = "/icons/layers/panorama.png";

	/* Map Layers */
	public static final String SM_MAP_LAYER = "/icons/layers/CE-sceneEditor-mapLayer.svg";
	public static final String WD_MAP_LAYER = "/icons/layers/CE-inspector-mapLayer.svg";

	/** Debug Layer Icons */
	public static final String SM_DEBUG_LAYER = "/icons/layers/debug_16x16.png";
	/**
	 * The two debug icons are PNG files with different pixel sizes in their names.
	 */
	public static final String WD_DEBUG_LAYER = "/icons/layers/debug_42x32.png";

	/**
	 * Has no SM_ or WD_ variant and sits directly under /icons, not /icons/layers.
	 */
	public static final String OBJECT_SET = "/icons/object_set.png";

	/** Layer Group Icons */
	public static final String SM_LAYER_GROUP = "/icons/layers/CE-sceneEditor-layerGroup.svg";
	public static final String WD_LAYER_GROUP = "/icons/layers/CE-inspector-layerGroup.svg";

	/** Analysis Layer Icons */
	public static final String SM_ANALYSIS_LAYER = "/icons/layers/CE-sceneEditor-analysisLayer.svg";
	public static final String WD_ANALYSIS_LAYER = "/icons/layers/CE-inspector-analysisLayer.svg";
	
	/** 3D Model Icons */
	public static final String SM_STATIC_MODEL = "/icons/layers/CE-sceneEditor-model.svg";
	public static final String WD_STATIC_MODEL = "/icons/layers/CE-inspector-model.svg";

}
