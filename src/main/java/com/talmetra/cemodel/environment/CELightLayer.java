/*
 * Exposes the scene light settings held by the model UI's light state as fields of this
 * environment layer, and keeps those settings persisted. On the first getFieldInfos call it adds
 * the light-state fields through the layer helper and registers this layer as updater on each
 * field's adapter. From then on a change to any of those fields reaches redraw, which stores the
 * light state to preferences. Changing visibility turns lighting on or off on the camera of each
 * open view that provides an onscreen context.
 */
package com.talmetra.cemodel.environment;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.I18N;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.caf.IUpdater;
import org.corebounce.lib3d2.IC3DOnscreenProvider;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IViewPart;

@CEContainer
public final class CELightLayer extends CEEnvironmentLayer implements IUpdater {

    /**
     * Becomes true once the light-state fields have been added and their adapters registered;
     * without it every getFieldInfos call would add the fields and register this layer again.
     */
    private boolean inited;

    public CELightLayer(CEModel model) {
        super(model, I18N.SCENE_LIGHT.value());
    }

    /**
     * Used when restoring from a journal, which supplies the model the layer belongs to.
     */
    public CELightLayer(CEJournal journal) {
        this(journal.getObject(CEModel.class));
    }

    @Override
    public FieldInfo[] getFieldInfos() {
        if (!inited) {
            // Set before the fields are added, so a re-entrant getFieldInfos call during
            // registration does not repeat the work.
            inited = true;
            C3DLightState lightState = getModel().getUI().getLightState();
            getHelper().addField(lightState, "Sun position source", "zzy");
            getHelper().addField(lightState, "Time", "zzy0");
            getHelper().addField(lightState, "Time Zone", "zzy1");
            getHelper().addField(lightState, "Month", "zzy2");
            getHelper().addField(lightState, "Solar elevation angle", "zzz0");
            getHelper().addField(lightState, "Solar azimuth angle", "zzz1");
            getHelper().addField(lightState, "Solar intensity", "zzz2");
            getHelper().addField(lightState, "Ambient intensity", "zzz3");
            getHelper().addField(lightState, "Shadow attenuation", "zzz4");
            getHelper().addField(lightState, "Shadow quality", "zzz4a");
            getHelper().addField(lightState, "Ambient occlusion attenuation", "zzz5");
            getHelper().addField(lightState, "Radius mode", "zzz6");
            getHelper().addField(lightState, "Ambient occlusion radius", "zzz6a");
            getHelper().addField(lightState, "Ambient occlusion samples", "zzz8");
            // Registering this layer as updater on the adapter of each added field routes every
            // value change to redraw below.
            lightState.getFieldInfo("Sun position source").getAdapter().register(this);
            lightState.getFieldInfo("Time").getAdapter().register(this);
            lightState.getFieldInfo("Time Zone").getAdapter().register(this);
            lightState.getFieldInfo("Month").getAdapter().register(this);
            lightState.getFieldInfo("Solar elevation angle").getAdapter().register(this);
            lightState.getFieldInfo("Solar azimuth angle").getAdapter().register(this);
            lightState.getFieldInfo("Solar intensity").getAdapter().register(this);
            lightState.getFieldInfo("Ambient intensity").getAdapter().register(this);
            lightState.getFieldInfo("Shadow attenuation").getAdapter().register(this);
            lightState.getFieldInfo("Shadow quality").getAdapter().register(this);
            lightState.getFieldInfo("Ambient occlusion attenuation").getAdapter().register(this);
            lightState.getFieldInfo("Radius mode").getAdapter().register(this);
            lightState.getFieldInfo("Ambient occlusion radius").getAdapter().register(this);
            lightState.getFieldInfo("Ambient occlusion samples").getAdapter().register(this);
        }
        // The base class builds the returned field infos, whether or not registration ran on this
        // call.
        return super.getFieldInfos();
    }

    @Override
    public void setVisibleInternal(boolean visible) {
        // Acts only when the requested state differs from the current visibility, so repeating the
        // same value does not touch the views.
        if (isVisible() != visible) {
            for (final IViewPart part : WorkbenchUtilities.getViews(IViewPart.class, false)) {
                // Views that are not onscreen providers are skipped.
                if (part instanceof IC3DOnscreenProvider) ((IC3DOnscreenProvider) part).getOnscreen().getC3DContext().getCamera().setLighted(visible);
            }
        }
    }

    public void redraw(AbstractAdapter<?> source) {
        // Skipped when the model is missing or disposed, so a late adapter notification writes no
        // preferences.
        if (getModel() != null && !getModel().isDisposed()) getModel().getUI().getLightState().storeToPreferences();
    }

    public Image getTypeImage(ITypeLabelProvider.ImageSize imageSize) {
        // The requested image size is ignored; every size gets the same icon.
        return ImageRegistry.getPluginImage(Activator.ID, "/icons/layers/scenelight.png");
    }

    public ImageDescriptor getImageDescriptor(Object object) {
        return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/scenelight.png");
    }
}
