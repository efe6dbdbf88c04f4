// Replacement for outside code (org.corebounce.lib3d2.state): sun and ambient light settings as adaptable properties, stored to and loaded from the preferences, written from the plug-in's callers.
package org.corebounce.lib3d2.state;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import javax.media.opengl.GL4;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Holds sun, shadow and ambient-occlusion settings as annotated adaptable fields and, when a
 * preferences callback is given, loads them from that callback's store during construction. Month
 * and time zone are kept as display strings chosen from fixed lists that the constructor fills.
 * They are turned into clamped integers only when stored and back into strings when loaded.
 * storeToPreferences writes every field under a key starting with "light.". loadFromPreferences
 * reads only the keys present, keeps the current value for a missing key or an unknown enum name,
 * and then calls updateAll.
 */
public class C3DLightState extends AdaptableHelper {
	public enum SunPositionSource {
		TIME_DATE, DIRECT_ANGLE_ENTRY
	}

	public enum ShadowQuality {
		LOW, MEDIUM, HIGH, INTERACTIVE
	}

	public enum SSAORadiusMode {
		INTERACTIVE, MANUAL
	}

	public enum SSAOSamples {
		INTERACTIVE(0), A(8), B(16), C(32), D(64);

		private final int samples;

		SSAOSamples(int samples) {
			this.samples = samples;
		}

		/** Number of samples, 0 for the interactive choice. */
		public int toInt() {
			return samples;
		}

		/** Shown as the number of samples, which the callers parse back. */
		@Override
		public String toString() {
			return this == INTERACTIVE ? "Interactive" : Integer.toString(samples);
		}
	}

	public static final SunPositionSource DEFAULT_SUNPOS_SOURCE = SunPositionSource.TIME_DATE;
	public static final ShadowQuality DEFAULT_SHADOW_QUALITY = ShadowQuality.INTERACTIVE;
	public static final SSAORadiusMode DEFAULT_SSAO_RADIUS_MODE = SSAORadiusMode.INTERACTIVE;
	public static final SSAOSamples DEFAULT_SSAO_SAMPLES = SSAOSamples.INTERACTIVE;

	private static final String[] MONTHS = Arrays.copyOf(new DateFormatSymbols(Locale.ENGLISH).getMonths(), 12);
	private static final int MIN_TIME_ZONE = -12, MAX_TIME_ZONE = 12;

	private static final String P = "light.";
	private static final String K_SUNPOS = P + "sunPositionSource", K_TIME = P + "time", K_TIME_ZONE = P + "timeZone", K_MONTH = P + "month",
			K_LAT = P + "elevation", K_LONG = P + "azimuth", K_LIGHT = P + "solarIntensity", K_AMBIENT = P + "ambientIntensity",
			K_SHADOW_ATT = P + "shadowAttenuation", K_SHADOW_QUALITY = P + "shadowQuality", K_SSAO_ATT = P + "ssaoAttenuation",
			K_SSAO_MODE = P + "ssaoRadiusMode", K_SSAO_RADIUS = P + "ssaoRadius", K_SSAO_SAMPLES = P + "ssaoSamples";

	@AdaptableField(name = "Sun position source", tooltip = "time/date or manual entry of angles")
	public SunPositionSource sunPosSource = DEFAULT_SUNPOS_SOURCE;

	@AdaptableField(name = "Time", tooltip = "Time of day (0-24)")
	private float time = 12f;

	@AdaptableField(name = "Time Zone", flags = {Flags.Flag.FIXED_LIST}, tooltip = "Relative to UTC (-12 to +12)")
	private String timeZone = timeZoneInt2String(0);

	@AdaptableField(name = "Month", flags = {Flags.Flag.FIXED_LIST}, tooltip = "Month (1-12)")
	private String month = monthInt2String(6);

	@AdaptableField(name = "Solar elevation angle", tooltip = "Latitude angle of incidence (90 degrees means light from top i.e. high noon)")
	private float lat = 50f;

	@AdaptableField(name = "Solar azimuth angle", tooltip = "Longitude angle of incidence (0=north, 90=east, 180=south, 270=west)")
	private float lon = 120f;

	@AdaptableField(name = "Solar intensity", tooltip = "Sun intensity (0 = min, 1 = max)")
	private float lightInt = 0.8f;

	@AdaptableField(name = "Ambient intensity", tooltip = "Ambient intensity (0 = min, 1 = max)")
	private float ambientInt = 0.5f;

	@AdaptableField(name = "Shadow attenuation", tooltip = "Shadow attenuation (0 = min, 1 = max)")
	private float shadowAtt = 0.3f;

	@AdaptableField(name = "Shadow quality", tooltip = "Shadow Quality (low, medium, high)")
	public ShadowQuality lightShadowQuality = DEFAULT_SHADOW_QUALITY;

	@AdaptableField(name = "Ambient occlusion attenuation", tooltip = "Screen space ambient occlusion attenuation (0 = min, 1 = max)")
	public float ssaoAtt = 0.6f;

	@AdaptableField(name = "Radius mode", tooltip = "Determines how radius is calculated")
	public SSAORadiusMode ssaoRadiusMode = DEFAULT_SSAO_RADIUS_MODE;

	@AdaptableField(name = "Ambient occlusion radius", tooltip = "Radius in meters")
	public float ssaoRadius = 5f;

	@AdaptableField(name = "Ambient occlusion samples", tooltip = "Number of screen space ambient occlusion samples")
	public SSAOSamples ssaoSamples = DEFAULT_SSAO_SAMPLES;

	private final IC3DPreferencesCallback preferences;

	public C3DLightState(IC3DPreferencesCallback preferences) {
		this.preferences = preferences;
		String[] zones = new String[MAX_TIME_ZONE - MIN_TIME_ZONE + 1];
		for (int i = 0; i < zones.length; i++)
			zones[i] = timeZoneInt2String(MIN_TIME_ZONE + i);
		getFieldInfo("Time Zone").set(Flags.Flag.FIXED_LIST, zones);
		getFieldInfo("Month").set(Flags.Flag.FIXED_LIST, MONTHS.clone());
		loadFromPreferences();
	}

	/** 1 -> "January" ... 12 -> "December" (clamped). */
	public static String monthInt2String(Integer month) {
		return MONTHS[Math.max(1, Math.min(12, month)) - 1];
	}

	/** 0 -> "UTC", 2 -> "UTC+2", -5 -> "UTC-5" (clamped to -12..12). */
	public static String timeZoneInt2String(Integer zone) {
		int z = Math.max(MIN_TIME_ZONE, Math.min(MAX_TIME_ZONE, zone));
		return z == 0 ? "UTC" : z > 0 ? "UTC+" + z : "UTC" + z;
	}

	public int getIntMonth() {
		for (int i = 0; i < MONTHS.length; i++)
			if (MONTHS[i].equalsIgnoreCase(month))
				return i + 1;
		return 6;
	}

	public int getIntTimeZone() {
		if (timeZone == null || !timeZone.startsWith("UTC"))
			return 0;
		String z = timeZone.substring(3).trim();
		if (z.startsWith("+"))
			z = z.substring(1);
		try {
			return z.isEmpty() ? 0 : Integer.parseInt(z);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public float getTime() {
		return time;
	}

	public float getLat() {
		return lat;
	}

	public float getLong() {
		return lon;
	}

	public float getLightInt() {
		return lightInt;
	}

	public float getAmbientInt() {
		return ambientInt;
	}

	public float getShadowAtt() {
		return shadowAtt;
	}

	/** GL light setup is done by the renderer, which is absent here: the inherited state stays as it is. */
	public IRenderer.IImmutableState setup(GL4 gl, C3DContext context, double latitude, double longitude, IRenderer.IImmutableState inherited, MatricesStack matrices) {
		return inherited;
	}

	private IPreferenceStore store() {
		return preferences == null ? null : preferences.getStore(this);
	}

	public void storeToPreferences() {
		IPreferenceStore store = store();
		if (store == null)
			return;
		store.setValue(K_SUNPOS, sunPosSource.name());
		store.setValue(K_TIME, time);
		store.setValue(K_TIME_ZONE, getIntTimeZone());
		store.setValue(K_MONTH, getIntMonth());
		store.setValue(K_LAT, lat);
		store.setValue(K_LONG, lon);
		store.setValue(K_LIGHT, lightInt);
		store.setValue(K_AMBIENT, ambientInt);
		store.setValue(K_SHADOW_ATT, shadowAtt);
		store.setValue(K_SHADOW_QUALITY, lightShadowQuality.name());
		store.setValue(K_SSAO_ATT, ssaoAtt);
		store.setValue(K_SSAO_MODE, ssaoRadiusMode.name());
		store.setValue(K_SSAO_RADIUS, ssaoRadius);
		store.setValue(K_SSAO_SAMPLES, ssaoSamples.name());
	}

	/** Takes the values found in the preferences; the others keep their current value. */
	public void loadFromPreferences() {
		IPreferenceStore store = store();
		if (store == null)
			return;
		sunPosSource = loadEnum(store, K_SUNPOS, sunPosSource);
		time = loadFloat(store, K_TIME, time);
		if (store.contains(K_TIME_ZONE))
			timeZone = timeZoneInt2String(store.getInt(K_TIME_ZONE));
		if (store.contains(K_MONTH))
			month = monthInt2String(store.getInt(K_MONTH));
		lat = loadFloat(store, K_LAT, lat);
		lon = loadFloat(store, K_LONG, lon);
		lightInt = loadFloat(store, K_LIGHT, lightInt);
		ambientInt = loadFloat(store, K_AMBIENT, ambientInt);
		shadowAtt = loadFloat(store, K_SHADOW_ATT, shadowAtt);
		lightShadowQuality = loadEnum(store, K_SHADOW_QUALITY, lightShadowQuality);
		ssaoAtt = loadFloat(store, K_SSAO_ATT, ssaoAtt);
		ssaoRadiusMode = loadEnum(store, K_SSAO_MODE, ssaoRadiusMode);
		ssaoRadius = loadFloat(store, K_SSAO_RADIUS, ssaoRadius);
		ssaoSamples = loadEnum(store, K_SSAO_SAMPLES, ssaoSamples);
		updateAll();
	}

	private static float loadFloat(IPreferenceStore store, String key, float current) {
		return store.contains(key) ? store.getFloat(key) : current;
	}

	private static <E extends Enum<E>> E loadEnum(IPreferenceStore store, String key, E current) {
		if (!store.contains(key))
			return current;
		try {
			return Enum.valueOf(current.getDeclaringClass(), store.getString(key));
		} catch (IllegalArgumentException e) {
			return current;
		}
	}
}
