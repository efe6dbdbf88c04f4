package com.talmetra.cemodel;

import java.awt.Color;

import org.corebounce.math.MathUtilities;
import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.Grey16Frame;

/** base class for an evaluation that can 'render' a pixel buffer on surfaces */
public class CEPixMapEvaluation extends CEAttributeEvaluation {
    private Frame pixmap;
    final float[] hsb = new float[3];
    final byte[] rgb = new byte[4];
    protected boolean bilinear = true;

    public void setPixmap(Frame pixmap) {
        this.pixmap = pixmap;
    }

    public double red() {
        return getComponent(0);
    }

    public double green() {
        return getComponent(1);
    }

    public double blue() {
        return getComponent(2);
    }

    public double alpha() {
        if (pixmap == null)
            return 0;
        return bilinear ? pixmap.getAlphaBilinear(u, v) : pixmap.getAlphaComponent(x(pixmap.dimI), y(pixmap.dimJ));
    }

    protected int x(int res) {
        return MathUtilities.clamp(0, res - 1, (int) Math.round(u * (res - 1)));
    }

    protected int y(int res) {
        return MathUtilities.clamp(0, res - 1, (int) Math.round(v * (res - 1)));
    }

    private double getComponent(int index) {
        if (pixmap == null)
            return 0;
        return bilinear ? pixmap.getComponentBilinear(u, v, 0, index) : pixmap.getFloatComponent(x(pixmap.dimI), y(pixmap.dimJ), 0, index);
    }

    /** hue: [0,1]
     *
     * @return hue component, 0 if there is no image */
    public double hue() {
        if (pixmap == null)
            return 0;
        return getHSB()[0];
    }

    /** saturation: [0,1]
     *
     * @return saturation component, 0 if there is no image */
    public double saturation() {
        if (pixmap == null)
            return 0;
        return getHSB()[1];
    }

    private float[] getHSB() {
        if (bilinear)
            pixmap.getRGBBilinear(u, v, 0, rgb);
        else
            pixmap.getRGB(x(pixmap.dimI), y(pixmap.dimJ), 0, rgb);
        Color.RGBtoHSB(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF, hsb);
        return hsb;
    }

    /** NaN: if inspection info cannot be measured (e.g. alpha is not high enough), brightness: [0,1] */
    public double brightness() {
        if (pixmap == null)
            return 0;
        if (hasAlpha()) {
            double a = alpha();
            if (a < 0.99)
                return Double.NaN;
        }
        return bilinear ? pixmap.getBrightnessBilinear(u, v, 0) : pixmap.getBrightness(x(pixmap.dimI), y(pixmap.dimJ), 0);
    }

    /** set whether to use bilinear filtering when sampling the pixmap */
    public void setBilinear(boolean bilinear) {
        this.bilinear = bilinear;
    }

    /** return whether to use bilinear filtering when sampling the pixmap */
    public boolean getBilinear() {
        return bilinear;
    }

    /** If this texture has a native alpha channel */
    public boolean hasAlpha() {
        return pixmap.hasAlpha();
    }

    /** If this texture uses magic number alpha */
    public boolean hasMagicNumberAlpha() {
        if (pixmap instanceof Grey16Frame || pixmap instanceof FloatFrame)
            return true;
        return false;
    }
}
