/*
 * Holds transient debug markers for a CEModel as a layer. Positions passed to addDebugMarker or
 * addDebugMarkers are wrapped in CEDebugObject instances on the SWT execution domain and stored in
 * debugObjects through modify. From there they appear both as tree children and as 3D scene
 * objects. The public add and clear methods only enqueue asynchronous SWT tasks, so the list
 * changes after the call returns. The constructor also registers a few inspector entries, and
 * adaptable fields expose read-only model diagnostics such as the saved version and the scene
 * coordinate system details.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICEBufferObjectLayer;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.VisibilityUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.IntegerAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Vector3Df;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public final class CEDebugLayer extends CEEnvironmentLayer implements ICEBufferObjectLayer{
	public static final Class<CEDebugLayer> TYPE=CEDebugLayer.class;
	protected static final String STANDARD_NAME = "Debug";
	/**
	 * Markers held by the layer, in insertion order. Only modifyNoUpdate changes this list;
	 * getChildren and getScene3DObjects read it.
	 */
	List<ICELayerObject> debugObjects=new ArrayList<>();
	public CEDebugLayer(CEModel model) {
		super(model,STANDARD_NAME);
		getHelper()
			.add(model.getOrigin(),this,"Render Origin");
		// Read-only inspector entry that converts the origin's shield count to an int each time
		// the adapter reads the model.
		getHelper().add("Relocate shield",new IntegerAdapter(){
							@Override
							protected Integer getFromModel() {
								return model.getOrigin().getShildCount().intValue();
							}},
					new Flags(Flags.Flag.GUI_READONLY));
		getHelper().add("Show Volumes",new BooleanAdapter(){
			@Override
			protected Boolean getFromModel() {
				return false;
			}
			@Override
			protected void setModelTo(Boolean v) {
			}},new Flags());
		
	}
	/**
	 * Resolves the CEModel from the journal and delegates to the model constructor, so both paths
	 * register the same inspector entries.
	 */
	public CEDebugLayer(CEJournal journal) {
		this(journal.getObject(CEModel.class));
	}
	@Override
	public Image getTypeImage(ITypeLabelProvider.ImageSize imageSize) {
		// SMALL_16x16 selects the 16x16 icon, and every other size falls back to the 42x32 icon.
		return ImageRegistry.getPluginImage(Activator.ID,imageSize== ITypeLabelProvider.ImageSize.SMALL_16x16 ? "/icons/layers/debug_16x16.png" : "/icons/layers/debug_42x32.png" );
	}	
	@Override
	public ImageDescriptor getImageDescriptor(Object element) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/debug_16x16.png" );
	}
	@AdaptableField(name="Saved by Version")
	public String getSavedVersion() {
		return CEModelProvider.getDefault().getSavedVersionString(getModel());
	}
	@AdaptableField(name="SceneCS Proj4")
	public String getSceneCS() {
		// A model without a scene CS yields "<NONE>". Any throwable raised while resolving it is
		// returned as "ExceptionClass:message" instead of propagating, so the inspector always
		// gets a string; the three getters below follow the same pattern.
		try {
			return getModel().hasSceneCS() ?
					getModel().getSceneCS(null).getPROJ4Description() :
						"<NONE>";
		} catch(Throwable e) {
			return e.getClass().getName()+':'+e.getMessage();
		}
	}
	@AdaptableField(name="SceneCS Authority")
	public String getSceneCSAuthority() {
		try {
			return getModel().hasSceneCS() ?
					getModel().getSceneCS(null).getAuthority():
						"<NONE>";
		} catch(Throwable e) {
			return e.getClass().getName()+':'+e.getMessage();
		}
	}
	@AdaptableField(name="SceneCS Code")
	public String getSceneCSCode() {
		try {
			return getModel().hasSceneCS() ?
					getModel().getSceneCS(null).getCode() :
					"<NONE>";
		} catch(Throwable e) {
			return e.getClass().getName()+':'+e.getMessage();
		}
	}	
	@AdaptableField(name="SceneCS Comment")
	public String getSceneCSComment() {
		try {
			return getModel().hasSceneCS() ?
					getModel().getSceneCS(null).getTitle() :
						"<NONE>";
		} catch(Throwable e) {
			return e.getClass().getName()+':'+e.getMessage();
		}
	}
	@AdaptableField(name="Flags")
	public int getFlags() {
		return getModel().count;
	}	
	@Override
	protected void modifyNoUpdate(
			Collection<? extends ICELayerObject> add,
			Collection<? extends ICELayerObject> remove,
			boolean update) {
		// A null collection means nothing to add or remove; the update flag is not read here.
		if(add!=null)
			CollectionUtilities.addAll(debugObjects,add);
		if(remove!=null)
			CollectionUtilities.removeAll(debugObjects,remove);
	}
	

	@Override
	public void getScene3DObjects(CELayer.IScene3DObjectFilter filter, Collection<IC3DObject> objects) {
		// An invisible layer contributes nothing when the filter asks for visible objects only.
		// Otherwise markers are added only for graph requests, and only if they are IC3DObject
		// instances.
		if(filter.visibleOnly() && !isVisible())
			return;
		if(filter.graph())
			for(ICELayerObject layerObject : debugObjects)
				if(layerObject instanceof IC3DObject)
					objects.add((IC3DObject) layerObject);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Returns a fresh array of the current markers for the tree, whatever parent is passed.
		return debugObjects.toArray();
	}
	
	
	/**
	 * Uses offset 0 and the label "debug marker", so pt needs at least three values.
	 */
	public void addDebugMarker(float pt[]) {
		addDebugMarker(pt,0,"debug marker");
	}
	public void addDebugMarker(float pt[],String ident) {
		addDebugMarker(pt,0,ident);
	}
	/**
	 * Coordinates are read from pt[off..off+2] when the task runs, not at call time, so writes to
	 * pt before then appear in the marker. off+2 must index into pt, or the task fails inside the
	 * guarded runnable. Example: pt={9,1,2,3} with off=1 places the marker at (1,2,3).
	 */
	public void addDebugMarker(final float pt[],final int off,final String ident) {
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			protected void runGuarded() throws Throwable {
				CEDebugObject debugObject = new CEDebugObject(new float[]{pt[off],pt[off+1],pt[off+2]}, ident, getModel());
				debugObject.setLayer(CEDebugLayer.this);
				// modify with update false adds the object to debugObjects; VisibilityUtilities
				// then registers it with the model.
				modify(Collections.singleton(debugObject), null, false);
				VisibilityUtilities.add(getModel(), Collections.singleton((ICELayerObject)debugObject));
			}
			
		}, Exec.ASYNC);
	}
	public void clearDebugObjects() {
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			protected void runGuarded() throws Throwable {
				// Passes the layer's own list as the removal set with update true, so every marker
				// present when the task runs is removed.
				modify(null, debugObjects, true);
			}
			
		}, Exec.ASYNC);
	}
	/**
	 * Works through the global debug layer. It does nothing when that layer is absent; otherwise
	 * it schedules a clear and then one marker at pt.
	 */
	public static void clearAddPt(float pt[]) {
		if(CEModelUtilities.getDebugLayer()==null)
			return;
		CEModelUtilities.getDebugLayer().clearDebugObjects();
		CEModelUtilities.getDebugLayer().addDebugMarker(pt);
	}
	public void addDebugMarkers(Vector3Df pts[],final int cnt,String ident) {
		// Builds a new Vector3Df from each of the first cnt points before scheduling, so cnt must
		// not exceed pts.length.
		final Vector3Df vals[]=new Vector3Df[cnt];
		for(int i=0;i<cnt;i++)vals[i]=new Vector3Df(pts[i]);
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			protected void runGuarded() throws Throwable {
				// Each point becomes its own marker, labelled ident plus the vector's string form.
				// Because it goes through addDebugMarker, each point schedules one more SWT task.
				for(int s=0;s<cnt;s++) {
					addDebugMarker(vals[s].c,ident+" "+vals[s]);
				}
			}
		}, Exec.ASYNC);
	}
	
	
}
