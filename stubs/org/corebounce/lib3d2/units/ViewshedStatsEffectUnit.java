// Stand-in for the 3D library's viewshed render unit (org.corebounce.lib3d2.units): plain, lets the plug-in's code run.
package org.corebounce.lib3d2.units;

import java.util.List;

import org.corebounce.caf.IAdaptableObject;

public class ViewshedStatsEffectUnit {
	public static class LayerRef {
		/** Id of the layer used for reference picking: its index in the scene's layers, -1 if absent. */
		public static float getId(List<? extends IAdaptableObject> layers, IAdaptableObject layer) {
			return layers.indexOf(layer);
		}
	}
}
