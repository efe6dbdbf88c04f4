// Replacement for outside code (org.corebounce.video): image frame of RGBA pixels, sampled at a pixel or bilinearly at (u, v) in [0, 1], written from the plug-in's callers.
package org.corebounce.video;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.function.ToDoubleBiFunction;

/** Pixel (i, j) is column i of row j; components 0..3 are red, green, blue and alpha in [0, 1]; k (the plane) is always 0. */
public class Frame {
	private static final int[] SHIFT = { 16, 8, 0, 24 };

	public int dimI;
	public int dimJ;
	private final int[] argb;
	private final boolean alpha;
	private final double[] grey;

	public Frame(int dimI, int dimJ) {
		this(dimI, dimJ, new int[dimI * dimJ], false, null);
	}

	/** A frame holding the pixels of the decoded image. */
	public Frame(BufferedImage image) {
		this(image.getWidth(), image.getHeight(), image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), image.getColorModel().hasAlpha(), grey(image));
	}

	/** a single-band grey image's samples scaled by their bit depth (getRGB would convert the linear grey to 8-bit sRGB), null for other images */
	private static double[] grey(BufferedImage image) {
		Raster raster = image.getRaster();
		if (raster.getNumBands() != 1 || image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY)
			return null;
		double max = (1 << raster.getSampleModel().getSampleSize(0)) - 1;
		double[] grey = raster.getSamples(0, 0, image.getWidth(), image.getHeight(), 0, (double[]) null);
		for (int p = 0; p < grey.length; p++)
			grey[p] /= max;
		return grey;
	}

	private Frame(int dimI, int dimJ, int[] argb, boolean alpha, double[] grey) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.argb = argb;
		this.alpha = alpha;
		this.grey = grey;
	}

	public Frame copy() {
		return new Frame(dimI, dimJ, argb.clone(), alpha, grey == null ? null : grey.clone());
	}

	public boolean hasAlpha() {
		return alpha;
	}

	private int byteOf(int i, int j, int component) {
		return argb[j * dimI + i] >>> SHIFT[component] & 0xFF;
	}

	public double getFloatComponent(int i, int j, int k, int component) {
		return grey != null && component < 3 ? grey[j * dimI + i] : byteOf(i, j, component) / 255.0;
	}

	public double getAlphaComponent(int i, int j) {
		return getFloatComponent(i, j, 0, 3);
	}

	/** HSB brightness: the largest of red, green and blue */
	public double getBrightness(int i, int j, int k) {
		return Math.max(getFloatComponent(i, j, k, 0), Math.max(getFloatComponent(i, j, k, 1), getFloatComponent(i, j, k, 2)));
	}

	public void getRGB(int i, int j, int k, byte[] rgb) {
		for (int c = 0; c < rgb.length; c++)
			rgb[c] = (byte) Math.round(getFloatComponent(i, j, k, c) * 255);
	}

	/** value at (u, v) interpolated between the four pixels around it; pixel (0, 0) is at (0, 0), (dimI - 1, dimJ - 1) at (1, 1) */
	private double bilinear(float u, float v, ToDoubleBiFunction<Integer, Integer> pixel) {
		double x = Math.max(0, Math.min(1, u)) * (dimI - 1), y = Math.max(0, Math.min(1, v)) * (dimJ - 1);
		int i = (int) x, j = (int) y, i1 = Math.min(i + 1, dimI - 1), j1 = Math.min(j + 1, dimJ - 1);
		double fx = x - i, fy = y - j;
		double top = pixel.applyAsDouble(i, j) * (1 - fx) + pixel.applyAsDouble(i1, j) * fx;
		double bottom = pixel.applyAsDouble(i, j1) * (1 - fx) + pixel.applyAsDouble(i1, j1) * fx;
		return top * (1 - fy) + bottom * fy;
	}

	public double getComponentBilinear(float u, float v, int k, int component) {
		return bilinear(u, v, (i, j) -> getFloatComponent(i, j, k, component));
	}

	public double getAlphaBilinear(float u, float v) {
		return getComponentBilinear(u, v, 0, 3);
	}

	public double getBrightnessBilinear(float u, float v, int k) {
		return bilinear(u, v, (i, j) -> getBrightness(i, j, k));
	}

	public void getRGBBilinear(float u, float v, int k, byte[] rgb) {
		for (int c = 0; c < rgb.length; c++)
			rgb[c] = (byte) Math.round(getComponentBilinear(u, v, k, c) * 255);
	}
}
