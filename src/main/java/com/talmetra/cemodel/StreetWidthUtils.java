/*
 * Reads, writes and removes an object's street widths, kept as a float array in the model's
 * attribute map under the CGA street width name, and reorders widths together with their matching
 * positions. Overloads taking a layer object find the attribute map through the object's model and
 * forward to the overloads that take an explicit map. Methods ending in NoUpdate call the map's
 * no-update operations instead of the regular ones.
 */
package com.talmetra.cemodel;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.collections.FloatList;

public final class StreetWidthUtils {
    public static boolean hasStreetWidths(ICELayerObject geometryObject) {
        return geometryObject.getModel().getAttributeMap()
                .hasArray(CGABackendInfo.SimpleType.FLOAT, geometryObject, getStreetWidthKey());
    }

    public static boolean hasStreetWidths(IAttributeObject attributeObject,
            CEObjectAttributeMap map) {
        return map.hasArray(CGABackendInfo.SimpleType.FLOAT, attributeObject, getStreetWidthKey());
    }

    public static double[] getStreetWidths(ICELayerObject geometryObject) {
        return geometryObject.getModel().getAttributeMap()
                .getFloatArray(geometryObject, getStreetWidthKey());
    }

    public static double[] getStreetWidths(IAttributeObject attributeObject,
            CEObjectAttributeMap map) {
        return map.getFloatArray(attributeObject, getStreetWidthKey());
    }

    public static void addStreetWidthNoUpdate(IAttributeObject attributeObject,
            int start,
            double streetWidth,
            CEObjectAttributeMap map) {
        map.putNoUpdate(attributeObject, getStreetWidthKey(), start, streetWidth);
    }

    /**
     * Removes through the no-update path first, so only the following add goes through the map's
     * regular addFloatAttributeArray call.
     */
    public static void updateStreetWidths(ICELayerObject geometryObject, double[] streetWidths) {
        removeStreetWidthsNoUpdate(geometryObject);
        addStreetWidths(geometryObject, streetWidths);
    }

    public static void addStreetWidths(ICELayerObject geometryObject, double[] streetWidths) {
        addStreetWidths(geometryObject, streetWidths, geometryObject.getModel().getAttributeMap());
    }

    public static void addStreetWidths(IAttributeObject attributeObject,
            double[] streetWidths,
            CEObjectAttributeMap map) {
        map.addFloatAttributeArray(attributeObject, getStreetWidthKey(), streetWidths);
    }

    /**
     * Writes each non-null width at its own list index, so a null leaves that slot unset while
     * later widths keep their positions; for example [3.0, null, 4.0] writes indices 0 and 2 only.
     */
    public static void addStreetWidths(IAttributeObject attributeObject,
            List<Double> streetWidths,
            CEObjectAttributeMap map) {
        for (int i = 0; i < streetWidths.size(); ++i) {
            Double streetWidth = streetWidths.get(i);
            if (streetWidth != null) {
                map.put(attributeObject, getStreetWidthKey(), i, streetWidth.doubleValue());
            }
        }
    }

    /**
     * Writes each entry at its list index with putNoUpdate, in list order.
     */
    public static void addStreetWidthsNoUpdate(IAttributeObject attributeObject,
            FloatList streetWidths,
            CEObjectAttributeMap map) {
        for (int i = 0; i < streetWidths.size(); ++i) {
            map.putNoUpdate(attributeObject, getStreetWidthKey(), i, streetWidths.get(i));
        }
    }

    public static void removeStreetWidths(ICELayerObject geometryObject) {
        removeStreetWidths(geometryObject, geometryObject.getModel().getAttributeMap());
    }

    public static void removeStreetWidthsNoUpdate(ICELayerObject geometryObject) {
        removeStreetWidthsNoUpdate(geometryObject, geometryObject.getModel().getAttributeMap());
    }

    public static void removeStreetWidths(IAttributeObject attributeObject,
            CEObjectAttributeMap map) {
        map.remove(attributeObject, getStreetWidthKey());
    }

    public static void removeStreetWidthsNoUpdate(IAttributeObject attributeObject,
            CEObjectAttributeMap map) {
        map.removeNoUpdate(attributeObject, getStreetWidthKey());
    }

    /**
     * Rotates both inputs in place so the largest non-null width comes first while each position
     * stays paired with its width; xzPositions holds three floats per width and must have at least
     * three times as many entries as streetWidths.
     */
    public static void rotateToLargestStreetWidth(float[] xzPositions, List<Double> streetWidths) {
        int largestIndex = 0;
        // Starting at 0.0 means only positive widths can be chosen, and the strict comparison
        // keeps the first of equal maxima; with no positive width the index stays 0 and nothing
        // moves.
        Double largestStreetWidth = 0.0;

        // Find the index with the largest street width
        for (int i = 0; i < streetWidths.size(); ++i) {
            Double streetWidth = streetWidths.get(i);
            if (streetWidth != null && streetWidth > largestStreetWidth) {
                largestIndex = i;
                largestStreetWidth = streetWidth;
            }
        }

        // If largest street width is already first, no need to rotate
        if (largestIndex == 0) {
            return;
        }

        // Rotate to largest, going forward in the lists
        final float[] inputXZ = xzPositions.clone();
        // The loop reads from these copies because writing in place would overwrite entries still
        // needed later in the loop.
        final List<Double> inputWidths = new ArrayList<Double>(streetWidths);

        for (int i = 0; i < streetWidths.size(); ++i) {
            // Calculate rotated index
            final int rotatedIndex = (largestIndex + i) % streetWidths.size();

            // Copy over values from rotated index into original index
            xzPositions[i * 3] = inputXZ[rotatedIndex * 3];
            xzPositions[i * 3 + 1] = inputXZ[rotatedIndex * 3 + 1];
            xzPositions[i * 3 + 2] = inputXZ[rotatedIndex * 3 + 2];

            streetWidths.set(i, inputWidths.get(rotatedIndex));
        }
    }

    /**
     * The single key shared by every read, write and remove in this class.
     */
    private static String getStreetWidthKey() {
        return CGAScanner.STREET_WIDTH.getName();
    }
}
