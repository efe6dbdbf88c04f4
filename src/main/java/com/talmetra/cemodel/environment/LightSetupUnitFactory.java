/*
 * Adds a render unit that sets up scene lighting for the model's geographic position. The factory
 * inserts one content unit into the render core, and when that unit's content is initialised it
 * turns the model origin's scene offset into longitude and latitude degrees, hands them to the
 * context light's setup and returns the resulting state.
 */
package com.talmetra.cemodel.environment;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEModel;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.ProjectionException;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.lib3d2.units.C3DAbstractContentUnit;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;
import org.corebounce.lib3d2.units.IC3DRenderUnitFactory;

public class LightSetupUnitFactory implements IC3DRenderUnitFactory {

    public static class LightSetupContentUnit extends C3DAbstractContentUnit {

        private final CEModel model;

        public LightSetupContentUnit(CEModel model, C3DRenderCore delegate) {
            super(delegate, "Light setup unit", IC3DRenderContentUnit.RenderContent.EMPTY);
            this.model = model;
        }

        public IRenderer.IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack mStack, IRenderer.IImmutableState inherited) {
            // One-element arrays are passed to the coordinate system's unproject call, and the
            // values read back from them afterwards are what reach the light.
            final double[] lo = new double[1];
            final double[] la = new double[1];
            lo[0] = 0.0;
            la[0] = 0.0;
            if (model != null) {
                final CoordSys sceneCS = model.getSceneCS();
                if (sceneCS != null) {
                    final double[] c = new double[3];
                    model.getOrigin().getOffset(c);
                    lo[0] = c[0];
                    la[0] = c[2];

                    // Scene x becomes easting and z becomes negated northing, both divided into
                    // coordinate-system units; an offset z of -500 with toMeter 1 gives 500.
                    lo[0] /= sceneCS.getToMeter();
                    la[0] /= -sceneCS.getToMeter();

                    // On a projection failure the projected values stay in the arrays and are used
                    // as they are.
                    try {
                        sceneCS.unproject2DLonLatDeg(lo, la);
                    } catch (ProjectionException exception) {
                    }
                }
            }

            // Latitude comes before longitude here; without a model or scene coordinate system
            // both are 0.
            return context.light.setup(gl, context, la[0], lo[0], inherited, mStack);
        }
    }

    public void insertRenderUnit(C3DRenderCore core, IC3DOriginProvider originProvider) {
        // An origin provider that is not a CEModel gives a null model, so the light is set up at
        // 0,0.
        core.insert(new LightSetupContentUnit(originProvider instanceof CEModel ? (CEModel) originProvider : null, core));
    }
}
