package com.britevio.boom.gui;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.britevio.boom.gui";

	// The shared instance
	private static Activator plugin;
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance, null while the plug-in is not started
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 * Outside a running workbench (the stand-alone tools) the file is taken from the class path.
	 *
	 * @param path the path, e.g. "/icons/accept_green.png"
	 * @return the image descriptor, or null if there is no such file
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		if (plugin != null)
			return imageDescriptorFromPlugin(PLUGIN_ID, path);
		URL url = Activator.class.getResource(path.startsWith("/") ? path : "/" + path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}
}
