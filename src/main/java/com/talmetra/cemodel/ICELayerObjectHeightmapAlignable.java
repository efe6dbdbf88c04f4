/*
 * Combines the layer-object contract with heightmap alignment and adds nothing of its own.
 */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.IHeightmapAlignable;

public interface ICELayerObjectHeightmapAlignable extends ICELayerObject, IHeightmapAlignable {

}
