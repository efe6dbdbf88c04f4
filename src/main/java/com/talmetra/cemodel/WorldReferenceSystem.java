/*
 * Reference system in world mode, passing the provider's world reference system to its base class.
 */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.trans.IC3DBasisProvider;

/**
 * A simple world reference system.
 * 
 */
public class WorldReferenceSystem extends DefaultReferenceSystem {

    public WorldReferenceSystem() {
        super(IC3DBasisProvider.ReferenceSystemMode.WORLD, ReferenceSystemProvider.WORLD_REF_SYSTEM);
    }

}
