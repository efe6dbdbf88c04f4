package com.talmetra.cemodel;

/**
 * this is a interface that defines if a object has a visibility state. 
 * this should work together with the IVisibilityListener.
 *
 */
public interface IVisibilityToggleable {
	
	/**
	 * switches the visibility state
	 * @param eventSrc some event Src that refrences to the toggle event. should be set when executed in UI thread
	 */
	public void toggleVisibility(Object eventSrc);
	public boolean isVisible();
	
}
