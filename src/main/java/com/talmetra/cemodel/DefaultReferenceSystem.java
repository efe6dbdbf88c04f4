/*
 * Base for reference systems that pass mode and name up and are never temporary.
 */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.trans.IC3DBasisProvider;

public abstract class DefaultReferenceSystem extends ReferenceSystem {
	public DefaultReferenceSystem(IC3DBasisProvider.ReferenceSystemMode mode, String name) {
		super(mode, name);
	}
	
	@Override
	public boolean isTemporary() {
		return false;
	}

}
