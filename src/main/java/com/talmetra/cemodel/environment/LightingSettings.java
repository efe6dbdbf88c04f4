/*
 * Holds script-facing copies of the scene lighting parameters and maps them to and from the
 * internal C3DLightState. Four nested enums wrap the internal enum constants one to one,
 * converting with toInternal and fromInternal. The annotated public fields start at fixed
 * defaults, and init overwrites them from the current model's light state. getLighting in
 * ScriptInterfaceLight runs init synchronously on the SWT thread. setLighting reads the fields
 * back through getFieldInfos, turns enum values into internal ones and applies them as an undoable
 * operation.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Optional;
import java.util.stream.Stream;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.lib3d2.state.C3DLightState;

/**
 * The AdaptableField names act as keys: setLighting looks up the light state field with the same
 * name, and setLightingState compares keys against literal names such as "Time Zone" and "Sun
 * position source", so renaming one breaks that matching.
 */
public class LightingSettings extends AdaptableHelper {


	static {
        // check consistency with internal
        assert(C3DLightState.SunPositionSource.values().length == ScriptSunPositionSource.values().length);
        // Like the first check, these compare only the number of constants, not their names or
        // order, and run only when assertions are enabled.
        assert(C3DLightState.ShadowQuality.values().length == ScriptShadowQuality.values().length);
        assert(C3DLightState.SSAORadiusMode.values().length == ScriptSSAORadiusMode.values().length);
        assert(C3DLightState.SSAOSamples.values().length == ScriptSSAOSamples.values().length);
	}
	
	// The Settings.models are identical to the internal structures:
	
    // Sun position source           Sun position source  
	// time, date                    Time                 
	// time zone                     Time Zone            
	// month                         Month                            
	// latitude angle of incidence   Solar elevation angle
	// longitude angle of incidence  Solar azimuth angle  
    // sun intensity                 Solar intensity      
    // ambient intensity             Ambient intensity    
    // shadow quality                Shadow quality	     
	// shadow attenuation            Shadow attenuation   
    // SS ambient occlusion          Ambient occlusion attenuation
    // Radius mode                   Radius mode          
    // ambient occlusion samples     Ambient occlusion samples  
	// ambient occlusion radius      Ambient occlusion radius  
    

	public enum ScriptSunPositionSource {
	    /**
	     * Each constant keeps the internal constant given here for fromInternal to search. Every
	     * internal constant needs a wrapper, and if two wrapped the same one, fromInternal would
	     * return the first declared.
	     */
	    SUN_POSITION_SOURCE_TIME_DATE(C3DLightState.SunPositionSource.TIME_DATE), 
	    SUN_POSITION_SOURCE_DIRECT_ANGLE_ENTRY(C3DLightState.SunPositionSource.DIRECT_ANGLE_ENTRY);
	    
	    private final C3DLightState.SunPositionSource internalSunPosition;
	    public static ScriptSunPositionSource fromInternal(C3DLightState.SunPositionSource source) {
	        // Linear search over values(). A null or unmapped argument gives an empty Optional,
	        // which fails the assertion when assertions are on and otherwise makes get throw
	        // NoSuchElementException.
	        final Optional<ScriptSunPositionSource> result = Stream.of(ScriptSunPositionSource.values()).filter(e -> e.toInternal().equals(source)).findFirst();
	        assert result.isPresent();
	        return result.get();
	    }
		ScriptSunPositionSource(C3DLightState.SunPositionSource source) {
		    internalSunPosition = source;
		}
		public C3DLightState.SunPositionSource toInternal() {
		    return internalSunPosition;
		}
	}

	public enum ScriptShadowQuality {
	    SHADOW_LOW(C3DLightState.ShadowQuality.LOW), 
	    SHADOW_MEDIUM(C3DLightState.ShadowQuality.MEDIUM), 
	    SHADOW_HIGH(C3DLightState.ShadowQuality.HIGH), 
	    SHADOW_INTERACTIVE(C3DLightState.ShadowQuality.INTERACTIVE);
	    
	    private final C3DLightState.ShadowQuality internalQuality;
        public static ScriptShadowQuality fromInternal(C3DLightState.ShadowQuality q) {
            final Optional<ScriptShadowQuality> result = Stream.of(ScriptShadowQuality.values()).filter(e -> e.toInternal().equals(q)).findFirst();
            assert result.isPresent();
            return result.get();
        }
	    
	    ScriptShadowQuality(C3DLightState.ShadowQuality quality) {
	        internalQuality = quality;
	    }
	    public C3DLightState.ShadowQuality toInternal() {
	        return internalQuality;
	    }
	}

	public enum ScriptSSAORadiusMode {
	    RADIUS_MODE_INTERACTIVE(C3DLightState.SSAORadiusMode.INTERACTIVE), 
	    RADIUS_MODE_MANUAL(C3DLightState.SSAORadiusMode.MANUAL);
	    
        private final C3DLightState.SSAORadiusMode internalRadiusMode;
        
        public static ScriptSSAORadiusMode fromInternal(C3DLightState.SSAORadiusMode m) {
            final Optional<ScriptSSAORadiusMode> result = Stream.of(ScriptSSAORadiusMode.values()).filter(e -> e.toInternal().equals(m)).findFirst();
            assert result.isPresent();
            return result.get();
        }

	    ScriptSSAORadiusMode(C3DLightState.SSAORadiusMode m) {
	        internalRadiusMode = m;
	    }
	    public C3DLightState.SSAORadiusMode toInternal() {
	        return internalRadiusMode;
	    }
	}
    
	public enum ScriptSSAOSamples {
	    AMBIENT_OCCLUSION_SAMPLES_INTERACTIVE(C3DLightState.SSAOSamples.INTERACTIVE), 
	    AMBIENT_OCCLUSION_SAMPLES_LOWEST(C3DLightState.SSAOSamples.A), 
	    AMBIENT_OCCLUSION_SAMPLES_LOW(C3DLightState.SSAOSamples.B), 
	    AMBIENT_OCCLUSION_SAMPLES_HIGH(C3DLightState.SSAOSamples.C),
	    AMBIENT_OCCLUSION_SAMPLES_HIGHEST(C3DLightState.SSAOSamples.D);
        
	    private final C3DLightState.SSAOSamples internalSamples;
        public static ScriptSSAOSamples fromInternal(C3DLightState.SSAOSamples s) {
            final Optional<ScriptSSAOSamples> result = Stream.of(ScriptSSAOSamples.values()).filter(e -> e.toInternal().equals(s)).findFirst();
            assert result.isPresent();
            return result.get();
        }

	    ScriptSSAOSamples(C3DLightState.SSAOSamples s) {
	        internalSamples = s;
	    }
	    public C3DLightState.SSAOSamples toInternal() {
	        return internalSamples;
	    }
	}
    

    
	public void init() {
        // With no current model init returns at once, so the fields keep their declared defaults,
        // for example lightTime 12.0 and lightMonth 6.
        final CEModel model = CEModelProvider.getDefault().getCurrentModel();
        if (model == null) {
            return;
        }

		final C3DLightState state = model.getUI().getLightState();

		// All Settings.models are identical to internal fields
		this.sunPosSource = ScriptSunPositionSource.fromInternal((state.sunPosSource));
		this.lightTime = state.getTime();
		// Time zone and month are read as integers. setLightingState turns integers back into the
		// string form for these fields when the light state marks them as fixed lists.
		this.lightTimeZone = state.getIntTimeZone();
		this.lightMonth = state.getIntMonth();
		this.solarElevationAngle = state.getLat();
		this.solarAzimuthAngle = state.getLong();
		this.solarIntensity = state.getLightInt();
		this.ambientIntensity = state.getAmbientInt();
		this.shadowAttenuation = state.getShadowAtt();
		this.ambientOcclusionAttenuation = state.ssaoAtt;
		// Enum fields go through fromInternal, so an internal value without a script counterpart
		// fails here.
		this.shadowQuality = ScriptShadowQuality.fromInternal(state.lightShadowQuality);

		// Advanced Illumination Settings
		this.radiusMode = ScriptSSAORadiusMode.fromInternal(state.ssaoRadiusMode);
		this.ambientOcclusionRadius = state.ssaoRadius;
		this.ambientOcclusionSamples = ScriptSSAOSamples.fromInternal(state.ssaoSamples);
	}

	// **********************************************************************************************

    @AdaptableField(name = "Sun position source", tooltip = "time/date or manual entry of angles")
    public ScriptSunPositionSource sunPosSource = ScriptSunPositionSource.fromInternal(C3DLightState.DEFAULT_SUNPOS_SOURCE);
	
    /**
     * The field above and each initializer below give the value kept when init finds no model. The
     * enum defaults come from the internal DEFAULT constants through fromInternal on every
     * construction.
     */
    @AdaptableField(name = "Time", tooltip = "Time of day (0-24)")
	public float lightTime = 12.0F;

    /**
     * The range is not checked here; setLightingState passes the integer to timeZoneInt2String.
     */
    @AdaptableField(name = "Time Zone", tooltip = "Relative to UTC (-12 to +12)")
	public int lightTimeZone = 0;

    /**
     * setLightingState passes this integer to monthInt2String, just as it does for the time zone.
     */
    @AdaptableField(name = "Month", tooltip = "Month (1-12)")
	public int lightMonth = 6;

    @AdaptableField(name = "Solar elevation angle", tooltip = "Latitude angle of incidence (90 degrees means light from top i.e. high noon)")
	public float solarElevationAngle = 50.0F;

    @AdaptableField(name = "Solar azimuth angle", tooltip = "Longitude angle of incidence (0=north, 90=east, 180=south, 270=west)")
	public float solarAzimuthAngle = 120.0F;

    /**
     * This range and the other 0 to 1 ranges come only from the tooltips; nothing here clamps the
     * values.
     */
    @AdaptableField(name = "Solar intensity", tooltip = "Sun intensity (0 = min, 1 = max)")
	public float solarIntensity = 0.8F;

    @AdaptableField(name = "Ambient intensity", tooltip = "Ambient intensity (0 = min, 1 = max)")
	public float ambientIntensity = 0.5F;
	
    @AdaptableField(name = "Shadow attenuation", tooltip = "Shadow attenuation (0 = min, 1 = max)")
	public float shadowAttenuation = 0.3F;

    @AdaptableField(name = "Ambient occlusion attenuation", tooltip = "Screen space ambient occlusion attenuation (0 = min, 1 = max)")
	public float ambientOcclusionAttenuation = 0.6F;

    /**
     * If this or any other enum field is null, setLighting keeps the light state's current value
     * for that field.
     */
    @AdaptableField(name = "Shadow quality", tooltip = "Shadow Quality (low, medium, high)")
	public ScriptShadowQuality shadowQuality = ScriptShadowQuality.fromInternal(C3DLightState.DEFAULT_SHADOW_QUALITY);
	

	// Advanced Illumination Settings
	
    @AdaptableField(name = "Radius mode", tooltip = "Determines how radius is calculated")
	public ScriptSSAORadiusMode radiusMode = ScriptSSAORadiusMode.fromInternal(C3DLightState.DEFAULT_SSAO_RADIUS_MODE);

    /**
     * setLightingState disables this field's controls when the radius mode is INTERACTIVE and
     * enables them otherwise.
     */
    @AdaptableField(name = "Ambient occlusion radius", tooltip = "Radius in meters")
	public float ambientOcclusionRadius = 5.0F;

    /**
     * setLightingState also parses the text of this value as a number and sets the internal
     * samples constant whose toInt equals it; text that is not a number counts as zero.
     */
    @AdaptableField(name = "Ambient occlusion samples", tooltip = "Number of screen space ambient occlusion samples")
	public ScriptSSAOSamples ambientOcclusionSamples = ScriptSSAOSamples.fromInternal(C3DLightState.DEFAULT_SSAO_SAMPLES);
	
	// **********************************************************************************************

	public LightingSettings() {
		// must be a constructor but be accessible from the scripts.
	}
	
	/**
	 * Builds "[name = value, ...]" from getFieldInfos. A null field value, which setLighting
	 * accepts for enum fields, makes fi.get().toString() throw NullPointerException.
	 */
	@Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("[");
        int iCount = 0;
        final FieldInfo[] fieldInfos = getFieldInfos();
        for (final FieldInfo fi : fieldInfos) {
            builder.append(fi.getField() + " = ");
            builder.append(fi.get().toString());
            iCount++;
            // The counter puts the separator only between entries: with three fields it follows
            // the first and second but not the third.
            if (iCount < fieldInfos.length) builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
