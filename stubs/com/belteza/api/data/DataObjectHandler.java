// Stands in for the host program's API: the base of data object handlers.
package com.belteza.api.data;

import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public abstract class DataObjectHandler extends ServiceTracker<DataObject, DataObject>
		implements DataObjectHandlerInterface {

	protected boolean requiresFile;
	protected String name;
	protected String englishName;
	protected ImageIcon icon;
	protected FileFilter fileFilter;
	protected BeltezaFileChooser fileChooser;
	protected Map<DataObject, ServiceRegistration<?>> objects = new ConcurrentHashMap<DataObject, ServiceRegistration<?>>();

	public DataObjectHandler(BundleContext context) {
		super(context, DataObject.class, null);
	}

	protected abstract void loadData(File[] files, Vec4 selectedPosition);

	protected void setLoading(boolean loading) {
		LayoutHelper.setProcessing(loading, name);
	}

	public void load(Vec4 selectedPosition) {
		if (!requiresFile) {
			loadData(new File[0], selectedPosition);
		} else if (fileChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
			loadData(fileChooser.getSelectedFiles(), selectedPosition);
		}
	}

	public void unload(DataObject object) {
		ServiceRegistration<?> registration = objects.remove(object);
		if (registration != null) {
			registration.unregister();
		}
		object.close();
	}
}
