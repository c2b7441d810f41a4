// Stands in for the host program: starts an OSGi framework and the map plug-in in it, as the host does.
package com.belteza.api;

import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.map.Activator;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class PluginHost {

	public static void main(String[] args) throws Exception {
		File storage = Files.createTempDirectory("felix-cache").toFile();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		Felix framework = new Felix(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);
		if (context.getServiceReference(DataObjectHandlerInterface.class) != null) {
			System.out.println("The map handler is registered.");
		} else {
			System.out.println("No map handler was opened: this is not a professional installation.");
		}
		activator.stop(context);
		framework.stop();
		framework.waitForStop(0);
		FileUtils.deleteDirectory(storage);
	}
}
