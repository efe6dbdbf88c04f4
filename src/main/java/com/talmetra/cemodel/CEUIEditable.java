package com.talmetra.cemodel;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.collections.IObjectID;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.util.ClassUtilities;

/**
 * Base class for any entity of CEModel that is editable through UI. Offers {@link AbstractAdapter} functionality.
 */
public abstract class CEUIEditable implements IAdaptableObject, ICEModelProvider, IC3DOriginProvider, IObjectID {
	public static final String F_NAME = "Name";
	public static final String AS_NAME = "/ce/name";
	public static final String LABEL_UNNAMED = "unnamed";
	protected AdaptableHelper helper;
	private final long oid = ClassUtilities.getNewObjectID();

	protected final AdaptableHelper getHelper() {
		if (helper == null) {
			helper = new AdaptableHelper(this);
		}
		return helper;
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		return getHelper().getFieldInfos();
	}

	@Override
	public final FieldInfo getFieldInfo(String path) {
		return getHelper().getFieldInfo(path);
	}

	/**
	 * @return the label adapter provided by the helper
	 */
	public final AbstractAdapter<String> getLabelAdapter() {
		return getHelper().getLabelAdapter();
	}

	/**
	 * Updates all properties adapters
	 */
	public final void updateAll() {
		getHelper().updateAll();
	}

	/**
	 * Return the origin of the model if any
	 * 
	 * @return null if no model, or {@link CEModel#getOrigin()}
	 */
	public final C3DOrigin<?> getOrigin() {
		if (getModel() == null) {
			return null;
		}
		return getModel().getOrigin();
	}

	@Override
	public String toString() {
		return getLabel();
	}

	public long getObjectID() {
		return oid;
	}

}
