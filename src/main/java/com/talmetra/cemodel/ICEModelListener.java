/*
 * Callbacks for changes to model preferences or the data store, for relocation by an offset, and
 * for saving.
 */
package com.talmetra.cemodel;

public interface ICEModelListener
{
	void preferencesChanged(CEModel model, Object preferences);

	void dataStoreChanged(CEModel model, Object dataStore);

	void modelRelocated(double dX, double dY, double dZ);

	void save(CEModel model);
}
