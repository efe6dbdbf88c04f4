package com.talmetra.cemodel;

/**
 * Interface for objects that have a locked state.
 */
public interface ILockable {
	public boolean isLocked();
	
	/**
	 * sets the locked state
	 * @param eventSrc some event Src that refrences to the toggle event. should be set when executed in UI thread
	 */
	public void setLocked(boolean locked, Object eventSrc);
	
}
