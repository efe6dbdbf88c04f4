/*
 * Holds the panorama settings (an environment map file, a reflection map file and a visibility
 * flag) as public annotated fields that the AdaptableHelper-based adapter machinery can expose as
 * properties; defaults come from CELibProjectNature, and toString summarizes all three.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.lang.cga.CELibProjectNature;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;

public class PanoramaSettings extends AdaptableHelper{
	// each field must be visible - a property ...
	
	public final static String ENVIRONMEMT = "environmentMap"; //$NON-NLS-1$
	
	public final static String REFLECTION = "reflectionMap"; //$NON-NLS-1$
	
	public final static String VISIBLE = "visible"; //$NON-NLS-1$
	
	// **********************************************************************************************
	
	@AdaptableField(name = "Environment Map", tooltip = "The Environment Map file")
	public String environmentMap = CELibProjectNature.CE_DEFAULT_ENVIRONMENT_MAP;

	@AdaptableField(name = REFLECTION, tooltip = "The Reflection Map file")
	public String reflectionMap = CELibProjectNature.CE_DEFAULT_REFLECTION_MAP;

	/**
	 * A boxed Boolean can hold null; it starts as true.
	 */
	@AdaptableField(name = VISIBLE, tooltip = "The Boolean Visible Flag")
	public Boolean visible = Boolean.valueOf(true);
	
	//-----------------------------------------------------------------------------------------------
	
	@Override
    public String toString() {

      // Null fields print as "null" through string concatenation, e.g.
      // "[environment=a,reflection=null,visible=true]".
      return new StringBuilder("[" )
			.append(  "environment" + "=" + this.environmentMap).append("," )
			.append(  "reflection" + "=" + this.reflectionMap).append("," )
			.append(  "visible" + "=" + this.visible )
			.append("]" ).toString();
	}
}
