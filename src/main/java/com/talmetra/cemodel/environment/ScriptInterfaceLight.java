package com.talmetra.cemodel.environment;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.I18N;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 *
 * Convenience methods to get and set a Lighting class and apply a new set of
 * Lighting settings to a given Model.
 *
 * @see com.talmetra.cemodel.environment.LightingSettings
 * @see org.corebounce.caf.AbstractAdapter
 * @see org.corebounce.caf.FieldInfo
 */
public class ScriptInterfaceLight {

	private static String[] TIME_ZM_FIELDS = 
		{ "Time", "Time Zone", "Month" };

	private static String[] SOLAR_ANGLES_FIELDS = 
	    { "Solar elevation angle", "Solar azimuth angle" };
	
	private static String[] RADIUS_FIELD = 
	    { "Ambient occlusion radius" };
	
	/**
	 * Enables or disables the UI controls of the {@link AbstractAdapter}s of the
	 * given light state fields. The change is scheduled asynchronously on the
	 * SWT thread.
	 */
    private static void setAdaptersWidgetEnable(final boolean isEnabled, final C3DLightState origin, String[] fields ) {

		for (final String field : fields) {
		    AbstractAdapter adapter = origin.getFieldInfo(field).getAdapter();
		    ExecDomain.SWT.schedule( new Runnable() {
		        @Override
		        public void run() {
		            adapter.setControlsEnable(isEnabled);
		        }}, Exec.ASYNC);
		}     
	}
    
	// **********************************************************************************************

	
	/** 
	 * <p>
	 * Convenience method to deliver the actual settings of the UI such that it
	 * can be set back after manipulation through {@link #setLighting(Object)}.
	 * </p>
	 *
	 * @return {@link LightingSettings} including the current UI settings
	 */
	@ScriptMethod(name = "getLighting", 
	              description = "Returns the current lighting settings.", 
	              returnDescription = "The current light settings.", 
	              isThreadSave = true)
	public static LightingSettings getLighting() {
        final LightingSettings result = new LightingSettings();
        
        ExecDomain.SWT.schedule(new Runnable() {
            
            @Override
            public void run() {
                result.init();
            }
        }, Exec.SYNC);

        return result;
	}

	/**
	 * <p>
	 * Set the illumination scheme via an overloaded interface requiring the
	 * {@link LightingSettings} of the UI.
	 * </p>
	 *
	 * <p>
	 * The name {@link I18N#SET_LIGHTING_PARAMETERS} is registered with an
	 * {@link OperationManager} for undo and redo.
	 * </p>
	 *
	 * @param arg LightingSettings to be set.
	 */
	@ScriptMethod(name = "setLighting", 
                  description = "Sets the lighting settings to the supplied settings.")
	public static void setLighting(
			@ScriptArgument(name= "settings", 
			                description= "The light settings to be set.",
			                defaultValue=ScriptArgument.Value.NULL) 
			Object arg) {
	    if (arg == null) {
	        return;
	    }
	    if (!(arg instanceof LightingSettings)) {
	        return;
	    }

	    final CEModel model = CEModelProvider.getDefault().getCurrentModel();
	    if (model == null) {
	        return;
	    }
	    
	    final LightingSettings input = (LightingSettings)arg;
	    ExecDomain.SWT.schedule(new Runnable() {
            @Override
            public void run() {
            	
        		final C3DLightState origin = model.getUI().getLightState();        
        		
        		// light set
        		final Map<String, Object> oldValues = new HashMap<String, Object>();
        		final Map<String, Object> newValues = new HashMap<String, Object>();

        		for (final FieldInfo info : input.getFieldInfos()) {
        		    
        		    oldValues.put(info.getField(), origin.getFieldInfo(info.getField()).get());
        		    
        		    if (info.get() == null || info.get().getClass().isEnum()) {
        		        setLightEnum(oldValues, newValues, info);
        		        continue;
        		    }
        
        		    newValues.put(info.getField(), info.get());
        		}

        		CELightLayer lightLayer = null;
        		for (final CELayer layer : model.getLayers()) {
        			if (layer instanceof CELightLayer) {
        				lightLayer = (CELightLayer) layer;
        				break;
        			}
        		}
        
        		final SetLightingOperationState state = new SetLightingOperationState(
        				model, newValues, oldValues, lightLayer);
        		setLightingParameters(OperationManager.OP.COMMIT, model, state);     
	            
            }

            private void setLightEnum(final Map<String, Object> oldValues,
                    final Map<String, Object> newValues, final FieldInfo info) {
                if (info.get() == null) {
        		   // no value given, so keep the old value
                   newValues.put(info.getField(), oldValues.get(info.getField()));
        		   return;
        		}
        
                // map the script enums to the internal ones
        		String fieldName = info.getField();
        		Class<?> cls = info.get().getClass();
        		
        		if (cls.equals(LightingSettings.ScriptSSAOSamples.class)) {
        		    newValues.put(fieldName, ((LightingSettings.ScriptSSAOSamples)info.get()).toInternal());
        		}
        		else if (cls.equals(LightingSettings.ScriptSunPositionSource.class)) {
                    newValues.put(fieldName, ((LightingSettings.ScriptSunPositionSource)info.get()).toInternal());
                }
        		else if (cls.equals(LightingSettings.ScriptShadowQuality.class)) {
                    newValues.put(fieldName, ((LightingSettings.ScriptShadowQuality)info.get()).toInternal());
                }
        		else if (cls.equals(LightingSettings.ScriptSSAORadiusMode.class)) {
                    newValues.put(fieldName, ((LightingSettings.ScriptSSAORadiusMode)info.get()).toInternal());
                }
        		else {
        		    // unknown enum type
        		    assert false;
        		}
            }
        
        }, Exec.ASYNC);
	}

	/**
	 * Apply the supplied lighting values to the Model.
	 *
	 * @param origin the light state to change
	 * @param newValues the values to set, keyed by field name
	 * @param model the changed model
	 * @param lightLayer the light layer reported as changed
	 */
	public static void setLightingState(
	        final C3DLightState origin,
			final Map<String, Object> newValues, 
			final CEModel model,
			final CELightLayer lightLayer) {
		
        for (Map.Entry<String, Object> e : newValues.entrySet()) {
            Object value = e.getValue();
            if (origin.getFieldInfo(e.getKey()).contains(Flags.Flag.FIXED_LIST)) {
                if ("Time Zone".equals(e.getKey()) && value instanceof Number ) {
                  value = C3DLightState.timeZoneInt2String((Integer) value);
                }
	            else if ("Month".equals(e.getKey()) && value instanceof Number) {
                  value = C3DLightState.monthInt2String((Integer) value);
	            }
            }
            origin.getFieldInfo(e.getKey()).trySet(value);
            
            if (e.getKey().equals("Sun position source")) {
                if (e.getValue().toString().equals(C3DLightState.SunPositionSource.TIME_DATE.toString())) {
                    setAdaptersWidgetEnable(true, origin, TIME_ZM_FIELDS);
                    setAdaptersWidgetEnable(false, origin, SOLAR_ANGLES_FIELDS);
                } else {
                    setAdaptersWidgetEnable(false, origin, TIME_ZM_FIELDS);
                    setAdaptersWidgetEnable(true, origin, SOLAR_ANGLES_FIELDS);  
                }
            }

            if (e.getKey().equals("Radius mode")) {
          
                if (e.getValue().toString().equals(C3DLightState.SSAORadiusMode.INTERACTIVE.toString())) {
                    setAdaptersWidgetEnable(false, origin, RADIUS_FIELD);
                } else {
                    setAdaptersWidgetEnable(true, origin,  RADIUS_FIELD);
                }
            }
            
            if (e.getKey().equals("Ambient occlusion samples")) {
                for (C3DLightState.SSAOSamples sample : C3DLightState.SSAOSamples.values()) {
                    int ssaoValue = 0;
                    try {
                        ssaoValue = (int) Float.parseFloat(e.getValue().toString());
                    } catch (NumberFormatException ex) {
                        // can't do much, just leave at zero assuming this was not an integer
                    }
                    if (sample.toInt() == ssaoValue) {
                        origin.getFieldInfo("Ambient occlusion samples").trySet(sample);
                    }
                }
            }
        }
		
		model.getChangeCore().change(ChangeCore.Change.TRANSFORMED, model, lightLayer);
	}

	/**
	 * <p>
	 * Performs the given operation on the illumination scheme.
	 * </p>
	 *
	 * <p>
	 * On commit the name {@link I18N#SET_LIGHTING_PARAMETERS} is registered with an
	 * {@link OperationManager} for undo and redo. The operation state is an
	 * instance of {@link SetLightingOperationState}.
	 * </p>
	 *
	 * @param op the callback that indicates the operation, that must be performed on the state
	 * @param model the model that is changed
	 * @param state the new state of the light
	 */
	public static IUndoableOperation setLightingParameters(
			OperationManager.OP op,
			final CEModel model,
			final SetLightingOperationState state) {

		switch (op) {
		case COMMIT:
			return OperationManager.execute(null, I18N.SET_LIGHTING_PARAMETERS.value(),model, state);

		case DO:
			state.dodo();
			break;
		case REDO:
			state.redo();
			break;
		case UNDO:
			state.undo();
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 *
	 * <p>
	 * An operation state supporting redo and undo of changed light settings.
	 * </p>
	 *
	 * <p>
	 * The changes are applied asynchronously on the SWT thread.
	 * </p>
	 *
	 */
	public static class SetLightingOperationState {

		final CEModel model;

		Map<String, Object> newState;

		Map<String, Object> oldState;

		CELightLayer lightLayer;

		public SetLightingOperationState(final CEModel model, 
		        final Map<String, Object> newState, 
		        final Map<String, Object> oldState, 
		        final CELightLayer lightLayer) {
			this.model = model;
			this.newState = newState;
			this.oldState = oldState;
			this.lightLayer = lightLayer;
		}

		public void dodo() {

		    ExecDomain.SWT.schedule(new Runnable() {
                
                @Override
                public void run() {
                    setLightingState(model.getUI().getLightState(), newState, model, lightLayer);
                }
            }, Exec.ASYNC);
		}

		public void redo() {
			dodo();
		}

		public void undo() {
            ExecDomain.SWT.schedule(new Runnable() {
                
                @Override
                public void run() {
                    setLightingState(model.getUI().getLightState(), oldState, model, lightLayer);
                }
            }, Exec.ASYNC);
		}
	}
}
