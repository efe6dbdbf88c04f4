/*
 * Builds the input fields of an environment layer's inspector by passing the work to
 * CEEnvironmentLayerAdapterFactory.
 */
package com.talmetra.cemodel.environment;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.inspectors.AdaptableInspector;
import org.eclipse.swt.widgets.Composite;

public class CEEnvironmentLayerInspector extends AdaptableInspector{

	protected void createInputFields(Composite inspector, IAdaptableObject layer, IControlCallback callback){
		CEEnvironmentLayerAdapterFactory.createInputFields(inspector, layer, callback);
	}
	
}
