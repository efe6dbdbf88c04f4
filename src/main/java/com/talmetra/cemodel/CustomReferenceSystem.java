/*
 * Reference system whose basis and origin live in two float arrays marked as journal members.
 * Getters build matrix and vector objects from the arrays, and setters copy values into them.
 * Setting the origin raises a reposition flag that stays up until resetReposition is called.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.ICEContainer;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.Arrays;

import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.runtime.IProgressMonitor;

@CEContainer
public class CustomReferenceSystem extends ReferenceSystem implements ICEContainer {

	/**
	 * Holds a 4x4 basis, which the constructor sets to identity.
	 */
	@CEMember
	private float[][] basisArr = new float[4][4];
	@CEMember
	private float[] originArr = new float[3];
	
	/**
	 * Only setOrigin sets this flag; relocateInternal moves the origin without touching it.
	 */
	private boolean hasReposition = false;

	
	public CustomReferenceSystem() {
		this(IC3DBasisProvider.ReferenceSystemMode.CUSTOM, null);
	}

	public CustomReferenceSystem(String systemName) {
		this(IC3DBasisProvider.ReferenceSystemMode.CUSTOM, systemName);
	}
	
	public CustomReferenceSystem(IC3DBasisProvider.ReferenceSystemMode mode, String systemName) {
		super(mode, systemName);
		// A new system starts at the zero origin with an identity basis.
		Vector3Df.ZERO.toArray(originArr, 0);
		Matrix4x4f.identity().toArray(basisArr);
	}
	
	/**
	 * The journal is ignored, so this gives a custom-mode system with a null name.
	 */
	public CustomReferenceSystem(CEJournal journal) {
		this();
	}
	
	@Override
	public Matrix4x4f getBasis() {
		return new Matrix4x4f(basisArr);
	}

	@Override
	public Vector3Df getOrigin() {
		return new Vector3Df(originArr);
	}

	public void setName(String systemName) {
		this.systemName = systemName;
	}
	
	public CustomReferenceSystem setBasis(Matrix4x4f basis) {
		basis.toArray(basisArr);
		return this;
	}

	public CustomReferenceSystem setOrigin(Vector3Df origin) {
		hasReposition = true;
		origin.toArray(originArr, 0);
		return this;
	}
	
	@Override
	public void resetReposition() {
		hasReposition = false;
	}

	@Override
	public boolean hasReposition() {
		return hasReposition;
	}
	
	@Override
	protected void relocateInternal(double deltaX, double deltaY, double deltaZ) {
		// Compound assignment narrows the double sum to float, so tiny deltas can vanish: adding
		// 1e-9 to an origin of 1000 leaves it at 1000.
		originArr[0] += deltaX;
		originArr[1] += deltaY;
		originArr[2] += deltaZ;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof CustomReferenceSystem)) return false;
		CustomReferenceSystem system = (CustomReferenceSystem)object;
		// Only origin and basis are compared, so systems that differ in name, mode or reposition
		// flag still count as equal.
		if (!Arrays.equals(system.originArr, originArr) || !Arrays.deepEquals(system.basisArr, basisArr)) return false;
		return true;
	}
	
	public void init(IProgressMonitor monitor) throws CETransactionException {
	}

	public void postDeserialized(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
	}

	public void preSerialize(CEJournal journal) {
	}
}
