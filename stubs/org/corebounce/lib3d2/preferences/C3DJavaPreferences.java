// Replacement for outside code (org.corebounce.lib3d2.preferences): named preference nodes of the 3D library (JFace PreferenceStore kept in java.util.prefs) with change notification, written from the plug-in's callers.
package org.corebounce.lib3d2.preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The settings used while no scene provides its own: one node for the view settings, one per camera state list
 * and per camera state, each kept in the user's java.util.prefs node {@code <this package>/<key>/<node>}. Changes of any
 * node reach the listeners.
 */
public class C3DJavaPreferences implements IC3DPreferencesCallback {
	private static final Map<String, C3DJavaPreferences> INSTANCES = new HashMap<>();
	private static final String VIEW_NODE = "view";

	private final String key;
	private final Map<String, PreferenceStore> nodes = new HashMap<>();
	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();
	private final IPropertyChangeListener forwarder = this::firePropertyChangeEvent;
	private C3DBookmarks bookmarks;
	private C3DCameras cameras;
	private C3DLightState lightState;

	private C3DJavaPreferences(String key) {
		this.key = key;
	}

	/** The preferences of the given name, created on first use. */
	public static synchronized C3DJavaPreferences get(String key) {
		return INSTANCES.computeIfAbsent(key, C3DJavaPreferences::new);
	}

	@Override
	public String getKey() {
		return key;
	}

	private synchronized IPreferenceStore node(String name) {
		PreferenceStore store = nodes.get(name);
		if (store == null) {
			store = new PreferenceStore();
			if (VIEW_NODE.equals(name))
				PreferenceConstants.initialize(store, null, false);
			Preferences saved = Preferences.userNodeForPackage(C3DJavaPreferences.class).node(key + '/' + name);
			try {
				for (String k : saved.keys())
					store.putValue(k, saved.get(k, null));
			} catch (BackingStoreException e) {
				throw new IllegalStateException(e);
			}
			PreferenceStore values = store;
			// a value set back to its default (or to none) leaves the node, the others are written through
			store.addPropertyChangeListener(e -> {
				String k = e.getProperty();
				if (values.isDefault(k) || !values.contains(k))
					saved.remove(k);
				else
					saved.put(k, values.getString(k));
			});
			store.addPropertyChangeListener(forwarder);
			nodes.put(name, store);
		}
		return store;
	}

	/** The view settings. */
	public IPreferenceStore getStore() {
		return node(VIEW_NODE);
	}

	@Override
	public IPreferenceStore getStore(C3DContext context) {
		return getStore();
	}

	@Override
	public IPreferenceStore getStore(C3DLightState state) {
		return getStore();
	}

	@Override
	public IPreferenceStore getStore(View3DPreferencePage page) {
		return getStore();
	}

	@Override
	public IPreferenceStore getStore(View3DLightPage page) {
		return getStore();
	}

	@Override
	public IPreferenceStore getStore(C3DCameraStates<?> states) {
		return node(states.getClass().getName());
	}

	public IPreferenceStore getStore(C3DCameraState state) {
		return node(state.getParent().getClass().getName() + '/' + state.getName());
	}

	@Override
	public IPreferenceStore getStore(View3DCamerasPage page) {
		return getStore(getCameras());
	}

	@Override
	public IPreferenceStore getStore(View3DBookmarksPage page) {
		return getStore(getBookmarks());
	}

	@Override
	public synchronized C3DBookmarks getBookmarks() {
		if (bookmarks == null)
			bookmarks = new C3DBookmarks(this);
		return bookmarks;
	}

	@Override
	public synchronized C3DCameras getCameras() {
		if (cameras == null)
			cameras = new C3DCameras(this);
		return cameras;
	}

	public synchronized C3DLightState getLightState() {
		if (lightState == null)
			lightState = new C3DLightState(this);
		return lightState;
	}

	public void loadViewSettings(C3DContext view) {
		C3DContext.loadViewSettingsInternal(view);
	}

	public void storeViewSettings(C3DContext view) {
		C3DContext.storeViewSettingsInternal(view);
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public void firePropertyChangeEvent(PropertyChangeEvent event) {
		for (IPropertyChangeListener l : listeners)
			l.propertyChange(event);
	}
}
