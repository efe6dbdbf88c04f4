// Stand-in for image/texture frames (org.corebounce.video): plain, lets the plug-in's code run.
package org.corebounce.video;

public class Frame {
	public int dimI;
	public int dimJ;

	public Frame(int dimI, int dimJ) {
		this.dimI = dimI;
		this.dimJ = dimJ;
	}

	public Frame copy() {
		return new Frame(dimI, dimJ);
	}

	public boolean hasAlpha() {
		return false;
	}

	public double getAlphaComponent(int i, int j) {
		return 0;
	}

	public double getAlphaBilinear(float u, float v) {
		return 0;
	}

	public double getFloatComponent(int i, int j, int k, int component) {
		return 0;
	}

	public double getComponentBilinear(float u, float v, int k, int component) {
		return 0;
	}

	public double getBrightness(int i, int j, int k) {
		return 0;
	}

	public double getBrightnessBilinear(float u, float v, int k) {
		return 0;
	}

	public void getRGB(int i, int j, int k, byte[] rgb) {
		java.util.Arrays.fill(rgb, (byte) 0);
	}

	public void getRGBBilinear(float u, float v, int k, byte[] rgb) {
		java.util.Arrays.fill(rgb, (byte) 0);
	}
}
