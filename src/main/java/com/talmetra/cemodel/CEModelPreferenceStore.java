/*
 * Keeps a model's preferences in two string maps, one for set values and one for defaults, and
 * converts values to and from primitives on access. Every getter reads the value map, falls back
 * to the default map, and then falls back to false, 0 or the empty string. A stored string that
 * fails to parse is logged and the fallback is used. Writes store value.toString(), set
 * needsSaving and broadcast a property change through the shared CEModelProvider, but only when
 * the stored string actually changes. After setup, the store listens to those broadcasts itself
 * and schedules the model's firePreferencesChanged on the SWT thread.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.HashMap;
import java.util.Set;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.rcp.Log;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.util.NumberUtilities;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The place where the model saves its preferences, 
 * used to access and store preferences of the model.
 * <p>
 * Everything is saved just as a plain String
 */
@CEContainer
public class CEModelPreferenceStore implements IPreferenceStore,
		IPropertyChangeListener {
	private static final Log log = Activator.getDefault().log;

	/**
	 * Actual store version. Keys and the values for the attributes are String all the time
	 */
	@CEMember
	private HashMap<String, String> store = new HashMap<String, String>();

	/**
	 * Default store version. Keys and the values for the attributes are String all the time
	 */
	@CEMember
	private HashMap<String, String> defaultStore = new HashMap<String, String>();

	/**
	 * Flag indicating whether preferences have changed since they have last been saved
	 */
	private boolean needsSaving;

	/**
	 * This is null until setup and null again after dispose. The updater checks it because it runs
	 * later on the SWT thread.
	 */
	private CEModel model;

	private SWTAsyncExecOnce modelUpdater = new SWTAsyncExecOnce() {
		public void runOnSWTThread() {
			if (model != null) {
				model.firePreferencesChanged(CEModelPreferenceStore.this);
			}
		}
	};

	public CEModelPreferenceStore() {

	}

	/**
	 * The journal argument is ignored, and both constructors leave the maps empty.
	 */
	public CEModelPreferenceStore(CEJournal ceJournal) {

	}

	/**
	 * Listeners are registered on the shared CEModelProvider and not on this instance, so they
	 * receive events from any store that fires through the provider.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		CEModelProvider.getDefault().addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		CEModelProvider.getDefault().removePropertyChangeListener(listener);
	}

	public void firePropertyChangeEvent(final String prefId,
			final Object oldValue, final Object newValue) {
		PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(this,
				prefId, oldValue, newValue);
		CEModelProvider.getDefault().firePropertyChangeEvent(
				propertyChangeEvent);
	}

	public boolean contains(String name) {
		if (!store.containsKey(name) && !defaultStore.containsKey(name)) {
			return false;
		}
		return true;
	}

	/**
	 * Example: the value map has no entry and the defaults hold "true", so getDefaultBoolean
	 * returns true, and get returns that as the fallback.
	 */
	public boolean getBoolean(String name) {
		return get(store, name, getDefaultBoolean(name));
	}

	public int getInt(String name) {
		return get(store, name, getDefaultInt(name));
	}

	public long getLong(String name) {
		return get(store, name, getDefaultLong(name));
	}

	public float getFloat(String name) {
		return get(store, name, getDefaultFloat(name));
	}

	public double getDouble(String name) {
		return get(store, name, getDefaultDouble(name));
	}

	public String getString(String name) {
		return get(store, name, getDefaultString(name));
	}

	public boolean getDefaultBoolean(String name) {
		return get(defaultStore, name, false);
	}

	public int getDefaultInt(String name) {
		return get(defaultStore, name, 0);
	}

	public long getDefaultLong(String name) {
		return get(defaultStore, name, 0L);
	}

	public float getDefaultFloat(String name) {
		return get(defaultStore, name, NumberUtilities.valueOf(0.0f));
	}

	public double getDefaultDouble(String name) {
		return get(defaultStore, name, NumberUtilities.valueOf(0.0d));
	}

	public String getDefaultString(String name) {
		return get(defaultStore, name, "");
	}

	public void setDefault(String name, boolean value) {
		put(defaultStore, name, value);
	}

	public void setDefault(String name, int value) {
		put(defaultStore, name, value);
	}

	public void setDefault(String name, long value) {
		put(defaultStore, name, value);
	}

	public void setDefault(String name, float value) {
		put(defaultStore, name, NumberUtilities.valueOf(value));
	}

	public void setDefault(String name, double value) {
		put(defaultStore, name, NumberUtilities.valueOf(value));
	}

	public void setDefault(String name, String defaultObject) {
		put(defaultStore, name, defaultObject);
	}

	public void setValue(String name, boolean value) {
		put(store, name, value);
	}

	public void setValue(String name, int value) {
		put(store, name, value);
	}

	public void setValue(String name, long value) {
		put(store, name, value);
	}

	public void setValue(String name, float value) {
		put(store, name, value);
	}

	public void setValue(String name, double value) {
		put(store, name, value);
	}

	public void setValue(String name, String value) {
		put(store, name, value);
	}

	/**
	 * The type of defaultValue decides which parser is used. For any other type, o stays null and
	 * the default is returned even if a string is stored. Example: stored "12" with default 0
	 * gives 12, while stored "abc" logs a NumberFormatException and gives 0. Boolean.valueOf does
	 * not throw and reads anything other than "true" (ignoring case) as false.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T get(HashMap<String, String> attributes, String key,
			T defaultValue) {
		Object o = null;

		String s = attributes.get(key);
		if (s != null) {
			try {
				if (defaultValue instanceof Boolean) {
					o = (T) Boolean.valueOf(s);
				} else if (defaultValue instanceof Integer) {
					o = (T) Integer.valueOf(s);
				} else if (defaultValue instanceof Long) {
					o = (T) Long.valueOf(s);
				} else if (defaultValue instanceof Float) {
					o = (T) Float.valueOf(s);
				} else if (defaultValue instanceof Double) {
					o = (T) Double.valueOf(s);
				} else if (defaultValue instanceof String) {
					o = (T) s;
				}
			} catch (Exception e) {
				log.warning(e);
			}
		}

		if (o == null) {
			o = defaultValue;
		}

		return (T) o;
	}

	private void put(HashMap<String, String> attributes, String key,
			Object value) {
		// The old value is parsed with the new value as both type and fallback, so for an absent
		// key the event's old value equals the new one.
		Object oldValue = get(attributes, key, value);

		String previousS = attributes.get(key);
		// value must not be null, because toString() would throw.
		String currentS = value.toString();
		attributes.put(key, currentS);

		// Writing the same string again changes nothing: needsSaving is not set and no event
		// fires.
		if (!currentS.equals(previousS)) {
			needsSaving = true;

			firePropertyChangeEvent(key, oldValue, value);
		}
	}

	/**
	 * Returns true when both maps hold equal strings, or when only the default map has the key. A
	 * key that is in neither map is not default.
	 */
	public boolean isDefault(String name) {
		String value = store.get(name);
		String defaultValue = defaultStore.get(name);

		if (value != null && defaultValue != null) {
			return value.equals(defaultValue);
		}

		return value == null && defaultValue != null;
	}

	public boolean needsSaving() {
		return needsSaving;
	}

	public void putValue(String name, String value) {
		setValue(name, value);
	}

	/**
	 * Keys without a default are also removed, and their event then carries null as the new value.
	 * In the other case the default string is written through put, so the value map ends up
	 * holding an explicit copy of it.
	 */
	public void setToDefault(String name) {
		// The background color is removed from the store instead of being set to the default value
		if (PreferenceConstants.PC_3D_BACKGROUND_COLOR.equals(name) || !defaultStore.containsKey(name)) {
			String previousValue = store.remove(name);
			if (previousValue != null) {
				needsSaving = true;
				firePropertyChangeEvent(name, previousValue, defaultStore
						.get(name));
			}
		} else {
			put(store, name, defaultStore.get(name));
		}
	}

	/**
	 * Sets up the CEModelPreferenceStore for the given {@link CEModel} and registers it as
	 * property change listener. Does nothing if a model has already been set.
	 */
	public void setup(CEModel model) {
		if (this.model == null) {
			this.model = model;

			addPropertyChangeListener(this);
		}
	}

	/**
	 * Called every time a property has been changed. Schedules
	 * {@link CEModel#firePreferencesChanged(CEModelPreferenceStore)} on the SWT thread.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		modelUpdater.asyncExec();
	}

	@Override
	public String toString() {
		return store.toString();
	}

	/**
	 * Marks the preferences as saved
	 */
	public void setSaved() {
		needsSaving = false;
	}

	/**
	 * Unregisters only if setup ran, so calling dispose twice or without setup does nothing.
	 */
	public void dispose() {
		if (model != null) {
			removePropertyChangeListener(this);

			model = null;
		}
	}

	/**
	 * Returns only the keys with set values; keys that exist only as defaults are not included.
	 */
	public Set<String> keySet() {
		return store.keySet();
	}

	/**
	 * Patches the current theme's 3D background color as PC_3D_BACKGROUND_COLOR into
	 * the default preference store
	 */
	public void patchDefaultStoreWithTheme() {
		// The theme color is written only when a non-empty default already exists. It goes
		// straight into the map, so no event fires and needsSaving is unchanged.
		if (!"".equals(getDefaultString(PreferenceConstants.PC_3D_BACKGROUND_COLOR))) {
			String backgroundColor = StringConverter.asString(C3DColor.get3DBackground());
			defaultStore.put(PreferenceConstants.PC_3D_BACKGROUND_COLOR, backgroundColor);
		}
	}
}
