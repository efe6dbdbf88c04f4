package com.talmetra.cemodel;

/**
 * Listener notified when the visibility state of an object changes.
 */
public interface IVisibilityListener {
	public void visibilityChanged(Object eventSrc);
}
