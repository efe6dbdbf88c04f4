/*
 * Supplies an object-relative reference system whose basis follows the lead mutable object.
 */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.math.Matrix4x4f;

public class ObjectReferenceSystem extends DefaultReferenceSystem{
	
	public ObjectReferenceSystem(){
		super(IC3DBasisProvider.ReferenceSystemMode.OBJECT,  ReferenceSystemProvider.OBJECT_REF_SYSTEM);
	}

	@Override
	public Matrix4x4f getBasis(){
		// With no lead object, the basis inherited from the default reference system is used
		// instead.
		IC3DMutableObject leadObj = getLeadMutableObject();
		return (leadObj == null) ? super.getBasis() : leadObj.getBasisTransformation(); // lead object defines coordinate system
	}
}
