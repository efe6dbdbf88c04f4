/*
 * Keeps a bounded, ordered list of guides and mirrors it to the render unit. Insert and remove
 * report each change through the model's ChangeCore, ADDED after insertion and PRE_DELETE before
 * removal, while updateUI pushes the UI objects to the renderer in list order. Both relocate and
 * the scene manager's refresh end in updateUI, and picking walks the same list.
 */
package com.talmetra.cemodel.guides;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IntersectionData;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

@CEContainer
public class CEGuideLayer extends CEEnvironmentLayer {
	/**
	 * The cap is enforced in insertAdHocGuide, and the same value sets the list's initial
	 * capacity.
	 */
	private static final int MAX_GUIDE_COUNT = 20;
	
	@CEMember private final List<CEGuide> guides = new ArrayList<CEGuide>(MAX_GUIDE_COUNT);
	
	public CEGuideLayer(CEJournal journal) {
		super(journal);
	}

	public CEGuideLayer(CEModel model) {
		super(model, "Guides");
	}

	public Image getTypeImage(ITypeLabelProvider.ImageSize size) {
		return ImageRegistry.getPluginImage(Activator.ID, size == ITypeLabelProvider.ImageSize.SMALL_16x16 ? "/icons/layers/debug_16x16.png" : "/icons/layers/debug_42x32.png");
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/debug_16x16.png");
	}
	
	public CEGuide appendAdHocGuide(CEGuide guide) {
		return insertAdHocGuide(guide, guides.size());
	}

	public CEGuide insertAdHocGuide(CEGuide guide, int at) {
		// An out-of-range index appends instead of failing, so at = -1 or at = size + 1 both add
		// to the end.
		if(at < 0 || at > guides.size()) {
			guides.add(guide);
		} else {
			guides.add(at, guide);
		}
		
		getModel().getChangeCore().change(ChangeCore.Change.ADDED, this, guide);
		
		// once the limit is exceeded the oldest guide is dropped and returned
		if(guides.size() > MAX_GUIDE_COUNT) {
			// Index 0 is trimmed wherever the insert landed: with 20 guides, inserting at 0 makes
			// the new guide index 0, so it gets ADDED then PRE_DELETE and is itself returned.
			CEGuide guideToRemove = guides.get(0);
			getModel().getChangeCore().change(ChangeCore.Change.PRE_DELETE, this, guideToRemove);
			guides.remove(0);
			return guideToRemove;
		}
		
		return null;
	}

	public int getAdHocGuideId(CEGuide guide) {
		return guides.indexOf(guide);
	}
	
	public void removeAdHocGuide(CEGuide guide) {
		// PRE_DELETE is sent even when the guide is not in the list, and remove then drops only
		// its first occurrence.
		getModel().getChangeCore().change(ChangeCore.Change.PRE_DELETE, this, guide);
		guides.remove(guide);
	}
	
	public void updateUI() {
		AdHocGuide[] guideUIs = guides.stream()
				.map(CEGuide::getUI)
				.toArray(AdHocGuide[]::new);
		
		CEModel model = getModel();
		// Without a model or UI the refresh is skipped, so the layer also works with no render
		// unit attached.
		if(model == null || model.getUI() == null) return;
		model.getUI().getToolDispatcher().getRenderUnit().updateAdHocGuidesUI(guideUIs);
	}
	
	public List<CEGuide> getGuides() {
		return guides;
	}

	public CEGuide intersectAdHocGuide(C3DContext context, UIVector position, int stride) {
		IntersectionData intersectionData = new IntersectionData(context, position, stride);
		IC3DIntersectableObject.RayIntersectionResult iResult = new IC3DIntersectableObject.RayIntersectionResult();
		// The first guide in list order whose main line the ray hits wins; one result object is
		// reused for every test, and only the boolean hit decides.
		for(CEGuide g : guides) {
			if(g.getUI().getMainLine().getRayIntersection(context, intersectionData.frustumMat, IC3DIntersectableObject.IntersectionModeRay.COMPONENTS, intersectionData.rayOrig, intersectionData.rayDir, iResult)) return g;
		}
		return null;
	}

	@Override
	public final void relocate(double deltaX, double deltaY, double deltaZ) {
		for(CEGuide g : guides) g.relocate(deltaX, deltaY, deltaZ);
		updateUI();
	}

	@Override
	public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene) {
		return new ICEModelUI.IScene3DLayerManager() {
			private final long oid = ClassUtilities.getNewObjectID();
			
			public long getObjectID() {
				return oid;
			}
			
			@Override
			public void refresh(C3DScene scene) {
				updateUI();
			}

			@Override
			public void dispose(C3DScene scene) {
				
			}};
	}
}
