/*
 * Starts the map handler when the bundle starts, but only under professional settings, and closes
 * it when the bundle stops.
 */
package com.belteza.map;

import com.belteza.api.SystemSettings;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static final String LANGUAGE_FILE_NAME = "Map";
	private MapTool mapTool;

	public void start(BundleContext context) throws Exception {
		// Outside professional mode mapTool stays null, which stop() checks before closing.
		if (!SystemSettings.isProfessional()) {
			return;
		}
		mapTool = new MapTool(context);
		mapTool.open();
	}

	public void stop(BundleContext context) throws Exception {
		if (mapTool != null) {
			mapTool.close();
		}
	}


}
