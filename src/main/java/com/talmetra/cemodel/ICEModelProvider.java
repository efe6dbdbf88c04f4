/*
 * Narrows IModelProvider to CEModel so that getModel returns the CE model type directly.
 */
package com.talmetra.cemodel;

import org.corebounce.caf.IModelProvider;

public interface ICEModelProvider extends IModelProvider<CEModel> {

	@Override
	CEModel getModel();

}
