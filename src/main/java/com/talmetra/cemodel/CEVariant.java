/*
 * Describes one scenario variant: its name, short id, color and its bit in a 64-bit per-object
 * variant mask. From that bit it derives masks that decide whether an object is shared, belongs to
 * this variant or belongs to another one. It also lazily draws, caches and disposes a round
 * colored badge icon for the variant.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IVariantObject;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.DPIUtilities;
import org.corebounce.util.Version;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.services.IDisposable;

@CEContainer
public class CEVariant implements IDisposable {
	
	/**
	 * With ICON_SIZE of 42x40 this leaves a 5-pixel horizontal and 4-pixel vertical margin around
	 * the oval.
	 */
	private static final int ICON_DIAMETER = 32;

	/**
	 * Used by CEVariants.uniquifyId as the length limit for generated ids.
	 */
	public static final int MAX_ID_LENGTH = 4;
	public static final Point ICON_SIZE = new Point(42, 40);

	public static enum VisibilityType { DEFAULT, VARIANT, NOT_VISIBLE };

	public static enum IconType { TEXT, DEFAULT, ADD };
	
	@CEMember
	private String name;
	@CEMember
	private String id;
	/**
	 * Bit 0 (CEVariants.UNSHARED_BIT) is reserved for the default variant; user variants receive
	 * bits 1 to 63.
	 */
	@CEMember
	private int variantBit;
	
	@CEMember
	protected RGB color;
	
	/**
	 * Cached result of getIcon, owned by this variant; setId and setColor drop it because both are
	 * drawn into it, while the name is not.
	 */
	private Image icon;
	
	/**
	 * Leaves every field unset, so variantBit starts at 0, the same bit as the default variant.
	 */
	public CEVariant(CEJournal journal) { }
	
	public CEVariant(String name, String id, RGB color) {
		this.name = name;
		this.id = id;
		this.color = color;
		// -1 means no bit is assigned yet; CEVariants.addNewVariant sets the real bit before
		// listing the variant.
		this.variantBit = -1;
	}

	public CEVariant(String name, String id, int variantBit) {
		this.name = name;
		this.id = id;
		this.variantBit = variantBit;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		disposeIcon();
	}

	public int getVariantBit() {
		return variantBit;
	}

	/**
	 * Package-private so that bit allocation stays with CEVariants.
	 */
	void setVariantBit(int variantBit) {
		this.variantBit = variantBit;
	}
    
    /**
     * For example, variantBit 3 gives 0b1000 = 8.
     */
    public long getMask() {
    	return 1l << variantBit;
    }
    
    public long getUnsharedMask() {
    	return CEVariants.UNSHARED_MASK | getMask();
    }
	
	/**
	 * The default variant yields 0 and any other yields its unshared mask, e.g. bit 3 gives 0b1001
	 * = 9.
	 */
	public long getExclusiveValue() {
		return variantBit == CEVariants.UNSHARED_BIT ? 0 : getUnsharedMask();
	}

	public RGB getColor() {
		return color;
	}

	public void setColor(RGB color) {
		this.color = color;
		disposeIcon();
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isVisible(IVariantObject object) {
		return getVisibilityType(object) != VisibilityType.NOT_VISIBLE;
	}

	/**
	 * Bit 0 set on an object means it is owned by some variant. For variantBit 3 the mask is 9:
	 * object value 0 is DEFAULT (shared), 9 is VARIANT, while 1 (owned by another variant) or 8 is
	 * NOT_VISIBLE.
	 */
	public VisibilityType getVisibilityType(IVariantObject object) {
		long variant = object.getVariant();
		if (variantBit == CEVariants.UNSHARED_BIT) {
			return (variant & CEVariants.UNSHARED_MASK) == 0 ? VisibilityType.DEFAULT : VisibilityType.NOT_VISIBLE;
		}
		long mask = getUnsharedMask();
		long value = variant & mask;
	    if (value == 0) {
	        return VisibilityType.DEFAULT;
	    }
	    if (value == mask) {
	    	return VisibilityType.VARIANT;
	    }
		return VisibilityType.NOT_VISIBLE;
	}

	@Override
	public boolean equals(Object obj) {
		   if (obj instanceof CEVariant) {
			// Compares only name and bit; id and color are ignored.
			return name.equals(((CEVariant)obj).name) && variantBit == ((CEVariant)obj).variantBit;
		   }
		   return false;
	}

	@Override
	public void dispose() {
		disposeIcon();
	}

	private void disposeIcon() {
		if (icon != null && !icon.isDisposed()) {
			icon.dispose();
		}
		// Nulling the field makes the next getIcon call rebuild the icon.
		icon = null;
	}

	public Image getIcon() {
		// Identity check: only the shared DEFAULT_VARIANT instance gets the diagonal-line icon
		// instead of its id text.
		if (icon == null) 
			icon = createIcon(id, color, this == CEVariants.DEFAULT_VARIANT ? IconType.DEFAULT : IconType.TEXT);
		return icon;
	}

	public static Image createIcon(String id, RGB color, IconType type) {
		if (type == IconType.ADD) {
			return ImageRegistry.getPluginImage(Activator.ID, "icons/CE-sceneEditor-addScenario.svg");
		}
		int iconWidth = ICON_SIZE.x;
		int iconHeight = ICON_SIZE.y;
		int ovalSize = ICON_DIAMETER;
		int ovalOffsetX = (iconWidth - ovalSize) / 2;
		int ovalOffsetY = (iconHeight - ovalSize) / 2;
		// The alpha array is all zero, so the canvas starts fully transparent before anything is
		// drawn.
		ImageData transparentData = new ImageData(iconWidth, iconHeight, 32, new PaletteData(0xFF00, 0xFF0000, 0xFF000000));
		transparentData.alphaData = new byte[iconWidth*iconHeight];
		Image image = new Image(Display.getCurrent(), transparentData);
		GC gc = new GC(image);
		String text = id != null ? id : "";
		Point size = gc.textExtent(text);
		// The +1 rounds odd leftover widths toward the right before halving.
		int textX = (iconWidth - size.x + 1) / 2;
		int textY = (iconHeight - size.y) / 2;		
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		gc.setAlpha(255);
		// With a null color no oval is drawn and the GC keeps its default foreground for the text
		// or line.
		if (color != null) {
			Color ovalColor = ColorRegistry.getSWTColor(color);
			gc.setBackground(ovalColor);
			gc.fillOval(ovalOffsetX, ovalOffsetY, ovalSize, ovalSize);
			gc.setForeground(SWTUtilities.getTextColor(ovalColor));
		}
		drawContent(gc, type, text, textX, textY, ovalSize, ovalOffsetX, ovalOffsetY);
		gc.dispose();

		// Only on Windows are the drawn pixels post-processed into an explicit alpha channel.
		if (Version.getOS() != Version.OS.WINDOWS) return image;
		
		// convert alpha
		ImageData imageData = image.getImageData(DPIUtilities.getDeviceZoom());
		// The pixel data was already copied out, so the intermediate image can be released here.
		image.dispose();
		byte[] data = imageData.data;
		byte[] alphaData = imageData.alphaData;
		int ai = 0, i = 0;
		// Moves each pixel's fourth byte into alphaData and un-premultiplies the color channels as
		// round(255*c/a); e.g. r=64, a=128 gives (16320+64)/128 = 128. Fully transparent pixels
		// keep their bytes.
		for (;ai<alphaData.length;i+=4, ai++) {
			int r = (int)data[i] & 0xFF;
			int g = (int)data[i+1] & 0xFF;
			int b = (int)data[i+2] & 0xFF;
			int a = (int)data[i+3] & 0xFF;
			alphaData[ai] = (byte)a;
			if (a != 0) { 
				data[i] = (byte)((255 * r + a/2)/a);
				data[i+1] = (byte)((255 * g + a/2)/a);
				data[i+2] = (byte)((255 * b + a/2)/a);
			}
		}
		// The provider returns the same converted data for every requested zoom.
		return new Image(Display.getCurrent(), (ImageDataProvider) zoom -> imageData);	
	}

	private static void drawContent(GC gc, IconType type, String text, int textX, int textY, int ovalSize, int ovalOffsetX,
			int ovalOffsetY) {
		switch (type) {
		case ADD:
			break;
		case DEFAULT:
			drawDiagonalLine(gc, ovalSize, ovalOffsetX, ovalOffsetY);
			break;
		case TEXT:
		default:
			gc.drawText(text, textX, textY, true);
			break;
		}
	}

	/**
	 * Draws a diagonal from lower left to upper right, inset one pixel inside the circle. For
	 * diameter 32: R=16, offset = 16/√2 - 1 ≈ 10.31, so start=5 and end=26, i.e. from (10,30) to
	 * (31,9) with margins 5 and 4.
	 */
	private static void drawDiagonalLine(GC gc, int ovalSize, int ovalOffsetX, int ovalOffsetY) {
		double R = ovalSize / 2.0;
		double offset = R / Math.sqrt(2) - 1;
		int start = (int)(R - offset);
		int end = (int)(R + offset);
		gc.drawLine(ovalOffsetX + start, ovalOffsetY + end, ovalOffsetX + end, ovalOffsetY + start);
	}
	
}
