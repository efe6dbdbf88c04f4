/*
 * Abstract geometry layer over G that also marks itself as a buffer-object layer. Both
 * constructors pass their argument unchanged to CEGeometryLayer.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;

public abstract class CEBufferLayer<G extends CEGeometry> extends CEGeometryLayer<G> implements ICEBufferObjectLayer {

	public static final Class<CEBufferLayer> TYPE = CEBufferLayer.class;

	public CEBufferLayer(String name) {
		super(name);
	}

	public CEBufferLayer(CEJournal journal) {
		super(journal);
	}

}
