// Replacement for outside code (org.corebounce.rcp): instances of the classes contributed to an extension point, keyed by id, written from the plug-in's callers.
package org.corebounce.rcp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ExtensionRegistry<T> {
	private static final String CLASS = "class";
	private static final String ID = "id";

	private final String pluginId;
	private final String extensionPointName;
	private Map<String, T> registry;

	public ExtensionRegistry(String pluginId, String extensionPointName) {
		this.pluginId = pluginId;
		this.extensionPointName = extensionPointName;
	}

	public synchronized Map<String, T> getRegistry() {
		if (registry == null)
			registry = Collections.unmodifiableMap(load());
		return registry;
	}

	/** Hook for subclasses, called once for each instance created from the extension point. */
	protected void configure(String id, T object, IConfigurationElement element) {
	}

	@SuppressWarnings("unchecked")
	private Map<String, T> load() {
		Map<String, T> result = new LinkedHashMap<>();
		IExtensionRegistry extensionRegistry = null;
		try {
			extensionRegistry = Platform.getExtensionRegistry();
		} catch (Throwable t) {
			// not running inside OSGi: no contributions
		}
		if (extensionRegistry == null)
			return result;
		for (IConfigurationElement element : extensionRegistry.getConfigurationElementsFor(pluginId, extensionPointName)) {
			if (element.getAttribute(CLASS) == null)
				continue;
			try {
				T object = (T) element.createExecutableExtension(CLASS);
				String id = element.getAttribute(ID);
				if (id == null)
					id = object.getClass().getName();
				configure(id, object, element);
				result.put(id, object);
			} catch (Throwable t) {
				Log.log(new Status(IStatus.ERROR, pluginId, "Cannot create extension '" + element.getAttribute(CLASS) + "' for "
						+ pluginId + "." + extensionPointName, t));
			}
		}
		return result;
	}
}
