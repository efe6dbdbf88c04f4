/*
 * Base for a named 3D reference system: holds its mode and name, defaults to an identity basis and
 * zero origin, and reports no reposition. Subclasses override these; getReferenceSystemInfo
 * combines them with the current selection state to place the origin.
 */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.lib3d2.ui3d.UI3DRoot;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.jface.viewers.ISelectionProvider;

public abstract class ReferenceSystem{
	protected String systemName;
	protected IC3DBasisProvider.ReferenceSystemMode systemMode;
	
	public ReferenceSystem(IC3DBasisProvider.ReferenceSystemMode systemMode, String systemName){
		this.systemMode = systemMode;
		this.systemName = systemName;
	}
	
	
	public IC3DBasisProvider.ReferenceSystemMode getMode(){
		return systemMode;
	}
	
	public String getName(){
		return systemName;
	}
	
	public boolean isTemporary(){
		// A null or empty name marks the system as temporary.
		return getName()==null || getName().isEmpty();
	}
	
	public boolean hasReposition(){
		return false;
	}
	
	// The basis Matrix, can be combination of rotation matrix and translation vector
	public Matrix4x4f getBasis(){
		return Matrix4x4f.identity();
	}
	
	
	public Vector3Df getOrigin(){
		return Vector3Df.ZERO;
	}
	
	
	public void resetReposition(){
	
	}
	
	
	/**
	 * Uses the lead element of the current model's selection, substituted with its mutable object
	 * if possible, else the first selected element; returns null unless the result is mutable.
	 */
	protected IC3DMutableObject getLeadMutableObject(){
		ISelectionProvider sp = CEModelProvider.getDefault().getCurrentModel().getSelectionProvider();
		Object leadObj = SelectionUtilities.leadElement(sp.getSelection());
		leadObj = UI3DRoot.trySubstituteWithMutableObject(leadObj);

		if (leadObj == null)
			leadObj = SelectionUtilities.firstElement(sp.getSelection(), Object.class);

		return (leadObj instanceof IC3DMutableObject) ? (IC3DMutableObject) leadObj : null;
	}


	/**
	 * Starts from getOrigin and getBasis; with no state those stand, with no bound objects only a
	 * non-null fallback origin replaces the origin, otherwise the origin moves to the bound
	 * objects' centroid unless repositioned, which root mode overrides. Root mode centers on the
	 * lead object when one exists.
	 */
	public UI3DRoot.ReferenceSystemInfo getReferenceSystemInfo(MutableObjectsState mutableObjectsState, boolean isRoot){
		UI3DRoot.ReferenceSystemInfo info = new UI3DRoot.ReferenceSystemInfo();
		info.origin = getOrigin();
		info.basis = getBasis();
		if (mutableObjectsState == null)
			return info;
		if (mutableObjectsState.getBoundObjects().length == 0) {
			if (mutableObjectsState.getFallbackOrigin() != null) {
				info.origin = mutableObjectsState.getFallbackOrigin();
			}
			return info;
		}
		// origin follows the selection's centroid unless repositioned
		if (!hasReposition() || isRoot){
			IC3DMutableObject leadObj = isRoot ? getLeadMutableObject() : null;
			info.origin = (leadObj == null) ? mutableObjectsState.getCentroid() : mutableObjectsState.getCentroid(leadObj);
		}
		return info;
	}
	
	
	/**
	 * No-op default; subclasses that support repositioning override it.
	 */
	protected void relocateInternal(double dx, double dy, double dz){};
}
