/*
 * Shows the active scene's coordinate system in a status-line item and supplies the coordinate
 * formatters that the 3D views use to print positions. The constructor registers for active-model
 * changes and passes the current model through activeModelChanged into the static setSceneCS. That
 * method updates the status text, rescales every feet-based formatter to the scene's foot length,
 * publishes the scene's PROJ.4 description as an environment variable, and pushes units and a
 * display format into each open 3D view. The last scene coordinate system and the formatter
 * objects are static and shared, and the nested formatters read them while formatting.
 */
package com.talmetra.cemodel;

import static org.corebounce.util.TextUtilities.decimalFormatFix;

import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordinateConversion;

import org.corebounce.adapters.DefaultCoordsFormatter;
import org.corebounce.adapters.ICoordsFormatter;
import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.rcp.ISingleton;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.corebounce.util.EnvironmentVar;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;

/**
 * <p>
 * Coordinate System Display for Status Line
 * </p>
 */
public class SceneCoordSysDisplay implements ICEActiveCEModelChangeListener, ISingleton {
    /**
     * International foot in meters, used as the feet factor whenever the scene itself is not in
     * feet.
     */
    private static final double INT_FOOT_TO_METER = 0.3048;
    /**
     * Status text shown while no scene coordinate system is set.
     */
    private static final String NO_CS = "";

    /**
     * Set by the constructor; setSceneCS does nothing while this is null.
     */
    private static SceneCoordSysDisplay theSceneCoordSysDisplay;

    /**
     * Shared converter used by the MGRS and UTM formatters to turn longitude/latitude into grid
     * references.
     */
    static CoordinateConversion conv = new CoordinateConversion(); // shared coordinate conversion

    private StatusLineContributionItem coordSysUI;

    /**
     * CS_CE and CS_SIMPLE pick entries by index, so index 0 must stay the world formatter and
     * indexes 1 and 2 the scene feet and meter formatters.
     */
    private static final DefaultCS[] CS_ALL = new DefaultCS[] {
            new DefaultCS("world", "m", I18N.CITYENGINE_CS_METERS.value(), 1, ICoordsFormatter.Orientation.RIGHT_HAND_YUP),
            new SceneCS("scene_ft", "ft", I18N.SCENE_CS_FEET.value(), INT_FOOT_TO_METER, ICoordsFormatter.Orientation.RIGHT_HAND_ZUP),
            new SceneCS("scene_m", "m", I18N.SCENE_CS_METERS.value(), 1, ICoordsFormatter.Orientation.RIGHT_HAND_ZUP),
            new UTM(),
            new MGRS(),
            new LongLatCS("long_lat_deg_m", "m", I18N.WGS84_LONG_LAT_DECIMAL_DEGREES.value(), 1, true),
            new LongLatCS("long_lat_min_m", "m", I18N.WGS84_LONG_LAT_DEGREES_MIN_SEC.value(), 1, false),
    };

    /**
     * Returned by getUnits when there is no scene coordinate system; CS_SIMPLE is returned when
     * its authority is "No_Projection".
     */
    private static final DefaultCS[] CS_CE = new DefaultCS[] { CS_ALL[0] };
    private static final DefaultCS[] CS_SIMPLE = new DefaultCS[] { CS_ALL[0], CS_ALL[1], CS_ALL[2] };

    /**
     * Compared by reference in setSceneCS to skip repeated updates, and read by SceneCS.toString
     * and LongLatCS.format.
     */
    static CoordSys lastSceneCS;

    /**
     * Constructor
     */
    public SceneCoordSysDisplay(String id) {
        coordSysUI = new StatusLineContributionItem(id, SWT.DEFAULT);

        CEModelProvider.getDefault().addActiveCEModelChangedListener(this);

        // Must be set before the initial activeModelChanged call, or setSceneCS would return
        // early. With no scene CS that call passes null while lastSceneCS is still null, so
        // nothing is updated.
        setSceneCoordSysDisplay(this);
        // to make sure we get initial values
        activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());
    }

    private static void setSceneCoordSysDisplay(SceneCoordSysDisplay sceneCoordSysDisplay) {
        theSceneCoordSysDisplay = sceneCoordSysDisplay;
    }

    public StatusLineContributionItem getUI() {
        return coordSysUI;
    }

    /**
     * Does the unit correspond to "feet" or is it "meters" or other?
     * 
     * @return true if feet, else false
     */
    public static boolean isFeet(double toMeter) {
        // Any factor in the open interval (0.3, 0.31) counts as feet: 0.3048 gives true, 1.0 gives
        // false.
        if (toMeter > 0.3 && toMeter < 0.31) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the scene coordinate system
     * 
     * @param sceneCS
     *            scene coordinate system
     */
    public static void setSceneCS(CoordSys sceneCS) {
        // lastSceneCS starts null, so a null argument before any scene was set is ignored, as is
        // passing the same object again.
        if (theSceneCoordSysDisplay != null && lastSceneCS != sceneCS) {

            if (sceneCS != null) {
                theSceneCoordSysDisplay.coordSysUI.setText(sceneCS
                        .getLabelAndCode());
                // A feet scene lends its exact factor to the feet formatters; any other scene
                // resets them to 0.3048, so a factor from an earlier scene does not linger.
                double toMeter = isFeet(sceneCS.getToMeter()) ? sceneCS.getToMeter() : INT_FOOT_TO_METER;
                for (DefaultCS cs : CS_ALL) {
                    // Feet formatters are found by their current factor. Every value written here
                    // lies inside the feet range, so they are found again on later calls.
                    if (isFeet(cs.toMeter)) {
                        cs.toMeter = toMeter;
                    }
                }
            } else {
                theSceneCoordSysDisplay.coordSysUI.setText(NO_CS);
            }
            // Recorded before the views are updated because getUnits, called below, chooses the
            // formatter set from lastSceneCS.
            lastSceneCS = sceneCS;
            try {
                // If the description cannot be produced, the variable is cleared rather than left
                // holding the previous scene's value.
                EnvironmentVar.setString("sceneCS", sceneCS == null ? "" : sceneCS.getPROJ4Description());
            } catch (Throwable t) {
                EnvironmentVar.setString("sceneCS", "");
            }

            // update the units of all 3D views
            for (IViewReference view : WorkbenchUtilities.getViews("com.talmetra.cityengine.views.view.cE3D")) {
                // Passing false does not restore views that were never created; those parts come
                // back null and are skipped.
                IWorkbenchPart part = view.getPart(false);
                if (part != null) {
                    MeasurementUnitAdapter unitAdapter = part
                            .getAdapter(MeasurementUnitAdapter.class);
                    if (unitAdapter != null) {
                        unitAdapter.setUnits(getUnits());
                        C3DContext context = part.getAdapter(C3DContext.class);
                        if (context != null) {
                            String dmuFormat;
                            // With a scene CS the format id matches one of the SceneCS ids;
                            // without one it falls back to the display setting stored in the
                            // view's preferences.
                            if (sceneCS != null) {
                                if (SceneCoordSysDisplay.isFeet(sceneCS.getToMeter())) {
                                    dmuFormat = "scene_ft";
                                } else {
                                    dmuFormat = "scene_m";
                                }
                            } else {
                                dmuFormat = PreferencesUtilities.getString(
                                                    context.getPreferences().getStore(context),
                                                    PreferenceConstants.PS_DISPLAY_CS);
                            }
                            context.dmu.set(dmuFormat, context.dmu);
                        }
                    }
                }
            }
        }
    }

    /**
     * Active model change callback
     * 
     * @param oldModel
     *            old model
     * @param newModel
     *            new model
     */
    @Override
    public void activeModelChanged(CEModel oldModel, CEModel newModel) {
        // A model without a scene coordinate system is treated the same as no model.
        if (newModel != null && newModel.hasSceneCS()) {
            setSceneCS(newModel.getSceneCS());
        } else {
            // We do not have the coordinate system yet
            setSceneCS(null);
        }
    }

    /**
     * get current units (follow projection type)
     * 
     * @return coordinate formatters for the current scene coordinate system
     */
    public static ICoordsFormatter[] getUnits() {
        // Example: a scene whose authority is "No_Projection" gets world, scene feet and scene
        // meters but no geographic formatters.
        return lastSceneCS == null ? CS_CE :
               (lastSceneCS.getAuthority().equals("No_Projection") ? CS_SIMPLE : CS_ALL);
    }

    // Unit formatters
    static class SceneCS extends DefaultCS {
        public SceneCS(String id, String shortUnitName, String label, double toMeter, Orientation orientation) {
            super(id, shortUnitName, label, toMeter, orientation);
        }

        @Override
        public String toString() {
            // Shows the current scene's label instead of the fixed one. Since DefaultCS.equals and
            // compareTo compare against the other formatter's toString, this label also decides
            // how these formatters compare.
            return lastSceneCS == null ? super.toString() : lastSceneCS.getLabel();
        }

    }

    static class MGRS extends LongLatCS {
        public MGRS() {
            super("mgrs", "m", "MGRS", 1, false);
        }

        @Override
        protected String formatLongLat(String str, double z, int precision) {
            // tmpY and tmpX hold the latitude and longitude that LongLatCS.format has just
            // unprojected. Height goes in the second argument, in meters divided by toMeter.
            return String.format(str,
                    conv.latLon2MGRUTM(tmpY[0], tmpX[0]),
                    decimalFormatFix(precision).format(z / toMeter) + "m");
        }

        @Override
        public String getGridSizeLabel() {
            return I18N.DISPLAY_GRID_SIZE.value();
        }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    static class UTM extends LongLatCS {
        public UTM() {
            super("utm", "m", "UTM", 1, false);

        }

        @Override
        protected String formatLongLat(String str, double z, int precision) {
            // Same layout as MGRS, but the first argument is a UTM reference.
            return String.format(str,
                    conv.latLon2UTM(tmpY[0], tmpX[0]),
                    decimalFormatFix(precision).format(z / toMeter) + "m");
        }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * Turns scene coordinates into WGS84 longitude and latitude through the current scene
     * coordinate system, either as decimal degrees or as degrees, minutes and seconds.
     */
    static class LongLatCS extends DefaultCS {
        private static final String[] LABELS = { I18N.LONG.value(), I18N.LAT.value(), "Z" };
        private static final String[] SHORT_LABELS = { I18N.E.value(), I18N.N.value(), "Z" };
        private static final String[] NS = { I18N.N.value(), I18N.S.value() };
        private static final String[] EW = { I18N.E.value(), I18N.W.value() };
        private final boolean decimal;
        /**
         * One-element in/out buffers for unproject2DLonLatDeg. formatLongLat and the subclasses
         * read the results left here by format.
         */
        protected final double[] tmpX = new double[1];
        protected final double[] tmpY = new double[1];

        public LongLatCS(String id, String shortUnitName, String label, double toMeter, boolean decimal) {
            super(id, shortUnitName, label, toMeter, Orientation.RIGHT_HAND_ZUP);
            this.decimal = decimal;
        }

        @Override
        public String format(String fmt,
                Type type,
                double x,
                double y,
                double z,
                int precision) {
            if (type == Type.COORD) {
                CoordSys sceneCS = lastSceneCS;
                if (sceneCS != null) {
                    // x and the negated z are divided by the scene's to-meter factor, then
                    // replaced in place by longitude and latitude degrees. y is passed on as the
                    // height.
                    tmpX[0] = x / sceneCS.getToMeter();
                    tmpY[0] = z / -sceneCS.getToMeter();
                    try {
                        sceneCS.unproject2DLonLatDeg(tmpX, tmpY);
                        // If unprojecting throws, the exception is swallowed and the plain
                        // formatting below is used.
                        return formatLongLat(fmt, y, precision);
                    } catch (Throwable th) {
                    }
                }
            }
            // Used for non-COORD types, when no scene CS is set, or when unprojecting failed.
            return super.format(fmt, type, x, y, z, precision);
        }

        /**
         * fmt takes two arguments: the horizontal position and the height with an "m" suffix.
         */
        protected String formatLongLat(String fmt, double y, int precision) {
            if (decimal) {
                // Degrees get four more decimals than the height; precision 2 gives six decimals
                // on longitude and latitude.
                return String.format(fmt,
                        (I18N.LON.value()) + decimalFormatFix(precision + 4).format(tmpX[0]) + "\u00B0" + (I18N.LAT
                                .value())
                                + decimalFormatFix(precision + 4).format(tmpY[0]) + "\u00B0",
                        decimalFormatFix(precision).format(y / toMeter) + "m");
            } else {
                return String.format(fmt,
                        decDegToMinSec(tmpX[0], EW) + ' ' + decDegToMinSec(tmpY[0], NS),
                        decimalFormatFix(precision).format(y / toMeter) + "m");
            }
        }

        /**
         * Example: -8.5125 with EW picks W, deg 8, degMin 0.5125, sec 1845, which gives 30 minutes
         * and 45 seconds with two decimals.
         */
        private static String decDegToMinSec(double decDeg, String[] hemispheres) {

            String hemisphere = decDeg < 0 ? hemispheres[1] : hemispheres[0];
            decDeg = Math.abs(decDeg);

            int deg = (int) decDeg;
            double degMin = decDeg - deg;

            double sec = degMin * 3600.0;

            return Integer.toString(deg) + "\u00B0" + Integer.toString((int) (sec / 60)) + "'"
                    + decimalFormatFix(2).format(sec % 60) + "''" + hemisphere;
        }

        @Override
        public String[] getAxesLabels() {
            // Decimal mode labels the axes long/lat; the other modes use the E/N short labels.
            return decimal ? LABELS : SHORT_LABELS;
        }

        @Override
        public String toString() {
            return getLabel();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

    }

    /**
     * Formats values with a fixed unit factor and axis orientation. Equality, hash code and
     * ordering depend only on the label.
     */
    static class DefaultCS implements ICoordsFormatter {
        /**
         * Not final because setSceneCS rescales the feet formatters in the shared array.
         */
        protected double toMeter;
        protected final String shortUnitName;
        protected final String label;
        protected final Orientation orientation;
        protected final String id;

        public DefaultCS(String id, String shortUnitName, String label, double toMeter, Orientation orientation) {
            super();
            this.id = id;
            this.shortUnitName = shortUnitName;
            this.label = label;
            this.toMeter = toMeter;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(ICoordsFormatter o) {
            return label.compareTo(o.toString());
        }

        @Override
        public boolean equals(Object o) {
            // Any ICoordsFormatter whose toString equals this label counts as equal, even if it is
            // of another class.
            return o == this || ((o instanceof ICoordsFormatter) ? label
                    .equals(((ICoordsFormatter) o).toString()) : false);
        }

        @Override
        public int hashCode() {
            return label.hashCode();
        }

        public String format(String fmt, Type type, double x, double y, double z, int precision) {
            double valX = x;
            double valY = y;
            double valZ = z;
            // Z-up display swaps the axes: (1, 2, 3) becomes x 1, y -3, z 2.
            if (orientation == Orientation.RIGHT_HAND_ZUP) {
                valY = -z;
                valZ = y;
            }

            switch (type) {
                case ANGLE_DEG:
                    return String.format(fmt, decimalFormatFix(precision).format(valX) + "\u00B0",
                            decimalFormatFix(precision).format(valY) + "\u00B0",
                            decimalFormatFix(precision).format(valZ) + "\u00B0");
                case COORD:
                    // x and y go into the first argument and z into the second. Example: with
                    // toMeter 0.3048, 3.048 is printed as 10 followed by the unit.
                    return String.format(fmt, decimalFormatFix(precision).format(valX / toMeter)
                            + shortUnitName + ' ' + decimalFormatFix(precision).format(valY / toMeter)
                            + shortUnitName,
                            decimalFormatFix(precision).format(valZ / toMeter) + shortUnitName);
                default:
                    return String.format(fmt, decimalFormatFix(precision).format(valX),
                            decimalFormatFix(precision).format(valY), decimalFormatFix(precision)
                                    .format(valZ));
            }
        }

        public String format(Type type, double x, int precision) {
            return format(type, x, precision, 1);
        }

        /**
         * The exponent scales areas and volumes. With feet, exponent 2 divides by 0.09290304, so 1
         * m² prints as about 10.76 ft². The unit suffix is only added for COORD.
         */
        public String format(Type type, double x, int precision, int exponent) {
            String exp = shortUnitName + getExponentString(exponent);

            switch (type) {
                case ANGLE_DEG:
                    return decimalFormatFix(precision).format(x);
                case COORD:
                    return decimalFormatFix(precision).format(x / Math.pow(toMeter, exponent)) + exp;
                default:
                    return decimalFormatFix(precision).format(x);
            }
        }

        /**
         * Exponents of 1 or less get no suffix, 2 and 3 get superscript digits, and higher
         * exponents get "^n".
         */
        private String getExponentString(int exponent) {
            if (exponent <= 1) {
                return "";
            }
            if (exponent == 2) { return "\u00B2"; }
            if (exponent == 3) { return "\u00B3"; }
            return '^' + Integer.toString(exponent);
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public String getGridSizeLabel() {
            return I18N.GRID_SIZE.value();
        }

        public String[] getAxesLabels() {
            return DefaultCoordsFormatter.LABELS;
        }

        public double getToMeter() {
            return toMeter;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

    }

}
