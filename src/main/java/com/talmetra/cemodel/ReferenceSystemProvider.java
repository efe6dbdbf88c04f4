/*
 * Holds a static registry of the built-in world and object reference systems, keyed by their
 * localized names in that order, plus one current reference system shared by all callers. A
 * listener on the model provider rebuilds the registry and resets the current system to world
 * whenever a non-null model becomes active. Relocating and resetting repositions walk the custom
 * systems in the active model's CRS set.
 */
package com.talmetra.cemodel;

import java.util.LinkedHashMap;
import java.util.Set;

public class ReferenceSystemProvider {
	
	private static ReferenceSystem currentReferenceSystem = null;
	public static final String WORLD_REF_SYSTEM = I18N.WORLD_REFERENCE_SYSTEM.value();
	public static final String OBJECT_REF_SYSTEM = I18N.OBJECT_REFERENCE_SYSTEM.value();
	/**
	 * Declared after the name constants because static fields initialize in textual order, so the
	 * keys are already set here.
	 */
	static private LinkedHashMap<String,DefaultReferenceSystem> DEFAULT_REFERENCE_SYSTEMS = createDefaultReferenceSystems();
	
	static {
		ICEActiveCEModelChangeListener listener = new ICEActiveCEModelChangeListener() {

			@Override
			public void activeModelChanged(CEModel oldModel, CEModel newModel) {
				// A null new model leaves both the registry and the current system unchanged.
				if(newModel != null){
					DEFAULT_REFERENCE_SYSTEMS = createDefaultReferenceSystems();
					currentReferenceSystem = getWorldReferenceSystem();
				}
			}
		};
		CEModelProvider.getDefault().addActiveCEModelChangedListener(listener);
		// Runs the listener once for the model already active at class load, so the current system
		// starts as world rather than null.
		listener.activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
	}
	
	private static LinkedHashMap<String,DefaultReferenceSystem> createDefaultReferenceSystems() {
		LinkedHashMap<String,DefaultReferenceSystem> refSystems = new LinkedHashMap<String, DefaultReferenceSystem>();
		refSystems.put(WORLD_REF_SYSTEM, new WorldReferenceSystem());
		refSystems.put(OBJECT_REF_SYSTEM, new ObjectReferenceSystem());
		return refSystems;
	}
	
	public static Set<String> getDefaultReferenceSystemNames(){
		return DEFAULT_REFERENCE_SYSTEMS.keySet();
	}
	
	public static DefaultReferenceSystem getDefaultReferenceSystem(String systemName){
		return DEFAULT_REFERENCE_SYSTEMS.get(systemName);
	}
	

	public static DefaultReferenceSystem getObjectReferenceSystem() {
		return getDefaultReferenceSystem(OBJECT_REF_SYSTEM);
	}

	public static DefaultReferenceSystem getWorldReferenceSystem() {
		return getDefaultReferenceSystem(WORLD_REF_SYSTEM);
	}
	
	public static ReferenceSystem getCurrentReferenceSystem(){
		return currentReferenceSystem;
	}

	static public void setCurrentReferenceSystem(ReferenceSystem currentReferenceSystem) {
		ReferenceSystemProvider.currentReferenceSystem = currentReferenceSystem;
	}
	

	static public void relocateAllCRSs(double x, double y, double z) {
		currentReferenceSystem.relocateInternal(x, y, z);
		for(CEObjectSet crsEntry : CEModelProvider.getDefault().getCurrentModel().getCRSSet().getObjectSets()){
			assert(crsEntry instanceof CRSEntry);
			CustomReferenceSystem crs = ((CRSEntry)crsEntry).getCRS();
			// Skips the current system, already relocated above, so it is not moved twice when it
			// is itself one of the model's CRSs.
			if(crs!=currentReferenceSystem)
				crs.relocateInternal(x,y,z);
		}
	}


	static public void resetRepositionAllCRSs() {
		for(CEObjectSet crsEntry : CEModelProvider.getDefault().getCurrentModel().getCRSSet().getObjectSets()){
			assert(crsEntry instanceof CRSEntry);
			((CRSEntry)crsEntry).getCRS().resetReposition();
		}
	}
	
	
}
