package com.talmetra.cemodel;

public interface ICEActiveCEModelChangeListener {
	
	/**
	 * Notification that the model being displayed / edited has changed.
	 * @param model
	 * @param newModel
	 */
	public void activeModelChanged(CEModel model, CEModel newModel);
	
}
