// Stand-in for the 3D library's object model (org.corebounce.lib3d2): plain, lets the plug-in's code run.
package org.corebounce.lib3d2;

public interface IHeightmapAlignable {
	void alignTo(IC3DSampler sampler, EAlignFunction function, float offset, float[] out, int outOffset);

	enum EAlignFunction {
		PROJECT_ALL, PROJECT_BELOW, PROJECT_TO_OBJ_AVG, TRANSLATE_TO_AVG, TRANSLATE_TO_MAX, TRANSLATE_TO_MIN
	}
}
