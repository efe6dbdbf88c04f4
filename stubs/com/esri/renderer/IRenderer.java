// Stand-in for the native renderer API (com.esri.renderer): plain, lets the plug-in's code run.
package com.esri.renderer;

public interface IRenderer {

	interface IImmutableState {
	}

	enum Mode {
		M_WIREFRAME
	}
}
