/*
 * Base for singleton environment layers that hold no objects. Adding or removing objects and
 * relocating have no effect, and getLayerObjects is final and always empty. Only the
 * model-and-name constructor makes the Name field read-only in the GUI.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;

import java.util.Collection;
import java.util.Collections;

import org.corebounce.caf.Flags;
import org.corebounce.rcp.ISingleton;

public abstract class CEEnvironmentLayer extends CELayer implements ISingleton{
	public static final Class<CEEnvironmentLayer> TYPE=CEEnvironmentLayer.class;
	public CEEnvironmentLayer(CEModel model,String name) {
		super(model,name);
		getFieldInfo("Name").set(Flags.Flag.GUI_READONLY);
	}
	public CEEnvironmentLayer(CEJournal journal) {
		super(journal);
	}

	@Override
	protected void modifyNoUpdate(
			Collection<? extends ICELayerObject> add,
			Collection<? extends ICELayerObject> remove,
			boolean update) {
	}
	@Override
	public final Collection<? extends ICELayerObject> getLayerObjects(boolean filtered) {
		return Collections.emptySet();
	}
	@Override
	public void relocate(double deltaX, double deltaY, double deltaZ) {
	}

}
