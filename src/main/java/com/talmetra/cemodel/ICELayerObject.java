/*
 * Layer member contract: an attribute object that knows its model, its owning CELayer, a
 * resettable UUID and a label.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

import java.util.UUID;

public interface ICELayerObject extends ICEModelProvider, IAttributeObject {

	public CELayer getLayer();

	public void setLayer(CELayer layer);

	@Override
	public UUID getUUID();
	
	public void resetUUID();

	public String getLabel();

}
