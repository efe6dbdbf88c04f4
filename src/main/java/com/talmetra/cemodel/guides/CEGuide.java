/*
 * Keeps a guide line as a journal container: the persisted vertices field stores the line's two
 * endpoints as float arrays, and an AdHocGuide built from the line displays it. The journal
 * constructor leaves every field null, so postDeserialized must run before getLine, getUI or
 * relocate; it rebuilds the line from vertices and then repeats init.
 */
package com.talmetra.cemodel.guides;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.ICEContainer;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.runtime.IProgressMonitor;

@CEContainer
public class CEGuide implements ICEContainer, IC3DRelocatable {
	@CEMember private float[][] vertices;
	private Line3Df line;
	
	private AdHocGuide guideUI;

	public CEGuide(CEJournal journal) {
	}

	public CEGuide(Line3Df line) {
		this.line = line;
		init();
	}

	private void init() {
		guideUI = new AdHocGuide(line);
		
		vertices = new float[2][];
		vertices[0] = line.getV0().c;
		vertices[1] = line.getV1().c;
	}

	public void init(IProgressMonitor monitor) throws CETransactionException {
	}

	public void postDeserialized(CEJournal journal, IProgressMonitor monitor) throws CETransactionException {
		line = new Line3Df(new Vector3Df(vertices[0]), new Vector3Df(vertices[1]));
		init();
	}

	public void preSerialize(CEJournal journal) {
	}

	public Line3Df getLine() {
		return line;
	}

	public AdHocGuide getUI() {
		return guideUI;
	}
	
	public void relocate(double deltaX, double deltaY, double deltaZ) {
		for(int i=0; i<vertices.length; ++i) {
			add(vertices[i], deltaX, deltaY, deltaZ);
		}
	}

	/**
	 * Compound assignment narrows each double sum to float, so small offsets added to large
	 * coordinates can lose precision; v needs at least three elements.
	 */
	private void add(float[] v, double x, double y, double z) {
		v[0] += x;
		v[1] += y;
		v[2] += z;
	}
}
