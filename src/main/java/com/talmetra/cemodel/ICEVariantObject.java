/*
 * Variant object that exposes its CEVariants and selects a variant by a long value.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IVariantObject;

public interface ICEVariantObject extends IVariantObject {

	CEVariants getVariants();

	void setVariant(long intValue);

}
