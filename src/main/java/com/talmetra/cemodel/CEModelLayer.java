package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.rcp.ISingleton;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * A layer that exists in a {@link CEModel}.
 * A CEModelLayer shows no image or the like in the model tree
 */
@Deprecated // not to be used
public abstract class CEModelLayer extends CELayer implements ISingleton {

	public static final String KEY_SOURCE_UUIDS = "srcUUIDS";
	
	@Deprecated
	public CEModelLayer(CEJournal journal) {
		super(journal);
	}
	
	/**
	 * Always returns null, so a model layer never shows a type image in the model tree; final
	 * keeps subclasses from adding one.
	 */
	public final Image getTypeImage(ITypeLabelProvider.ImageSize imageSize) {
		return null;
	}

	/**
	 * Always null for the same reason, whatever object is passed.
	 */
	public final ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	/**
	 * Relocation is a no-op, and final keeps every subclass from moving.
	 */
	@Override
	public final void relocate(double x, double y, double z) {

	}
}
