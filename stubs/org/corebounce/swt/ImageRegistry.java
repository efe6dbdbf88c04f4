// Replacement for outside code (org.corebounce.swt): cached plug-in images by (plug-in id, path), found in the bundle or on the class path, written from the plug-in's callers.
package org.corebounce.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public final class ImageRegistry {
	private static final Map<String, ImageDescriptor> DESCRIPTORS = new HashMap<>();
	private static final Map<String, Image> IMAGES = new HashMap<>();

	private ImageRegistry() {
	}

	private static String key(String pluginId, String path) {
		return pluginId + ":" + path;
	}

	public static synchronized ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		if (path == null)
			return null;
		String key = key(pluginId, path);
		if (DESCRIPTORS.containsKey(key))
			return DESCRIPTORS.get(key);
		URL url = locate(pluginId, path);
		ImageDescriptor result = url == null ? null : ImageDescriptor.createFromURL(url);
		DESCRIPTORS.put(key, result);
		return result;
	}

	public static synchronized Image getPluginImage(String pluginId, String path) {
		if (path == null)
			return null;
		String key = key(pluginId, path);
		Image image = IMAGES.get(key);
		if (image != null && !image.isDisposed())
			return image;
		ImageDescriptor descriptor = getPluginImageDescriptor(pluginId, path);
		Display display = Display.getCurrent();
		if (descriptor == null || display == null)
			return null;
		image = descriptor.createImage(false, display);
		if (image != null)
			IMAGES.put(key, image);
		return image;
	}

	private static URL locate(String pluginId, String path) {
		try {
			URL url = ResourceLocator.locate(pluginId, path).orElse(null);
			if (url != null)
				return url;
		} catch (Throwable t) {
			// not running inside OSGi: fall back to the class path
		}
		String resource = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader == null ? null : loader.getResource(resource);
		if (url == null && ImageRegistry.class.getClassLoader() != null)
			url = ImageRegistry.class.getClassLoader().getResource(resource);
		return url;
	}
}
