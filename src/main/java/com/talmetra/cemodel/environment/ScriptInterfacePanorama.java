/*
 * Reads and writes the visibility, environment map and reflection map of the current model's
 * panorama layer through a PanoramaSettings object for scripts. Both methods find the layer by
 * scanning the model's layers. When there is no model or no panorama layer, getPanorama returns
 * null and setPanorama does nothing.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;

/**
 * @see org.corebounce.caf.AbstractAdapter
 * @see org.corebounce.caf.FieldInfo
 */
public class ScriptInterfacePanorama {
	
	public ScriptInterfacePanorama() {
	}
	
	@ScriptMethod(name="getPanorama", 
	        description="Returns the current panorama settings.", 
	        returnDescription="PanoramaSettings object containing the current state.", 
            isThreadSave=true)
	public static PanoramaSettings getPanorama() {
	    CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			// no model loaded
			return null;
		}
		
		CEPanoramaLayer panoramaLayer = null;
		// The loop does not break, so with several panorama layers the last one in layer order is
		// used, unlike the first-match search for the light layer in ScriptInterfaceLight.
		for (final CELayer l : model.getLayers()) {
			if (l instanceof CEPanoramaLayer) {
				panoramaLayer = (CEPanoramaLayer) l;
			}
		}
		if (panoramaLayer == null) {
			return null;
		}
		
		// The result is a separate object; changing it does not alter the layer until it is passed
		// to setPanorama.
		PanoramaSettings settings = new PanoramaSettings();
		settings.visible = panoramaLayer.isVisible();
		settings.environmentMap = panoramaLayer.getEnvironment();
		settings.reflectionMap = panoramaLayer.getReflection();
		return settings;
	}

	/**
	 * 
	 * <p>
	 * Set the panorama settings stored in the settings.
	 * </p>
	 * 
	 * @param settings A PanoramaSettings object containing the requested panorama settings.
	 */
	@ScriptMethod(name="setPanorama", 
	        description="Updates the panorama settings to match the supplied settings.")
	public static void setPanorama(
			@ScriptArgument(name="settings", 
			                description="A PanoramaSettings object containing the requested panorama settings.", 
			                defaultValue=ScriptArgument.Value.NULL)
			final Object settings) {

		if (settings == null) {
			// no settings given
			return;
		}

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			// no model loaded
			return;
		}
		
		CEPanoramaLayer panoramaLayer = null;
		for (final CELayer l : model.getLayers()) {
			if (l instanceof CEPanoramaLayer) {
				panoramaLayer = (CEPanoramaLayer) l;
			}
		}
		if (panoramaLayer == null) {
			// no panorama layer yet
			return;
		}
		
        
		PanoramaSettings newSettings = null;
		// Arguments of any other type are ignored silently, the same as null.
		if (settings instanceof PanoramaSettings) {
			newSettings = (PanoramaSettings)settings;
		}
		if (newSettings == null) {
			return;
		}

        // update the state
		panoramaLayer.setEnvironment(newSettings.environmentMap != null ? newSettings.environmentMap : "");
		panoramaLayer.setReflection(newSettings.reflectionMap != null ? newSettings.reflectionMap : "");
		panoramaLayer.setVisible(newSettings.visible);
	}
}
