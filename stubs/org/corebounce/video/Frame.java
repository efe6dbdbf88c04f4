// Replacement for outside code (org.corebounce.video): image frame of RGBA pixels, sampled at a pixel or bilinearly at (u, v) in [0, 1], written from the plug-in's callers.
package org.corebounce.video;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.function.IntBinaryOperator;

/** Pixel (i, j) is column i of row j; components 0..3 are red, green, blue and alpha in [0, 1]; k (the plane) is always 0. */
public class Frame {
	private static final int[] SHIFT = { 16, 8, 0, 24 };

	public int dimI;
	public int dimJ;
	private final int[] argb;
	private final boolean alpha;

	public Frame(int dimI, int dimJ) {
		this(dimI, dimJ, new int[dimI * dimJ], false);
	}

	/** A frame holding the pixels of the decoded image. */
	public Frame(BufferedImage image) {
		this(image.getWidth(), image.getHeight(), argb(image), image.getColorModel().hasAlpha());
	}

	/** a grey image's samples scaled by their bit depth (getRGB would convert the linear grey to sRGB), other images' sRGB values */
	private static int[] argb(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		Raster raster = image.getRaster();
		if (raster.getNumBands() != 1 || image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY)
			return image.getRGB(0, 0, w, h, null, 0, w);
		double max = (1 << raster.getSampleModel().getSampleSize(0)) - 1;
		int[] argb = raster.getSamples(0, 0, w, h, 0, (int[]) null);
		for (int p = 0; p < argb.length; p++)
			argb[p] = 0xFF000000 | (int) Math.round(argb[p] * 255 / max) * 0x010101;
		return argb;
	}

	private Frame(int dimI, int dimJ, int[] argb, boolean alpha) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.argb = argb;
		this.alpha = alpha;
	}

	public Frame copy() {
		return new Frame(dimI, dimJ, argb.clone(), alpha);
	}

	public boolean hasAlpha() {
		return alpha;
	}

	private int byteOf(int i, int j, int component) {
		return argb[j * dimI + i] >>> SHIFT[component] & 0xFF;
	}

	public double getFloatComponent(int i, int j, int k, int component) {
		return byteOf(i, j, component) / 255.0;
	}

	public double getAlphaComponent(int i, int j) {
		return getFloatComponent(i, j, 0, 3);
	}

	/** HSB brightness: the largest of red, green and blue */
	private int brightnessByte(int i, int j) {
		return Math.max(byteOf(i, j, 0), Math.max(byteOf(i, j, 1), byteOf(i, j, 2)));
	}

	public double getBrightness(int i, int j, int k) {
		return brightnessByte(i, j) / 255.0;
	}

	public void getRGB(int i, int j, int k, byte[] rgb) {
		for (int c = 0; c < rgb.length; c++)
			rgb[c] = (byte) byteOf(i, j, c);
	}

	/** value at (u, v) interpolated between the four pixels around it; pixel (0, 0) is at (0, 0), (dimI - 1, dimJ - 1) at (1, 1) */
	private double bilinear(float u, float v, IntBinaryOperator pixel) {
		double x = Math.max(0, Math.min(1, u)) * (dimI - 1), y = Math.max(0, Math.min(1, v)) * (dimJ - 1);
		int i = (int) x, j = (int) y, i1 = Math.min(i + 1, dimI - 1), j1 = Math.min(j + 1, dimJ - 1);
		double fx = x - i, fy = y - j;
		double top = pixel.applyAsInt(i, j) * (1 - fx) + pixel.applyAsInt(i1, j) * fx;
		double bottom = pixel.applyAsInt(i, j1) * (1 - fx) + pixel.applyAsInt(i1, j1) * fx;
		return top * (1 - fy) + bottom * fy;
	}

	public double getComponentBilinear(float u, float v, int k, int component) {
		return bilinear(u, v, (i, j) -> byteOf(i, j, component)) / 255.0;
	}

	public double getAlphaBilinear(float u, float v) {
		return getComponentBilinear(u, v, 0, 3);
	}

	public double getBrightnessBilinear(float u, float v, int k) {
		return bilinear(u, v, this::brightnessByte) / 255.0;
	}

	public void getRGBBilinear(float u, float v, int k, byte[] rgb) {
		for (int c = 0; c < rgb.length; c++)
			rgb[c] = (byte) Math.round(getComponentBilinear(u, v, k, c) * 255);
	}
}
