// Stand-in for export framework contracts (com.talmetra.ceexport): plain, lets the plug-in's code run.
package com.talmetra.ceexport;

public abstract class AbstractLayerContext {
}
