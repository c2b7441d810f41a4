/*
 * Registers itself as a data object handler that lets users pick TIFF and GeoTIFF files and turns
 * each one into a MapObject. Chosen files load on a background thread: each object is enabled,
 * registered as a DataObject service and stored in the objects map with its registration. Saved
 * nodes tagged as map files are rebuilt through createObjectDBNode the same way, and unload
 * disables a map before the base handler releases it.
 */
package com.belteza.map;

import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.BundleContext;

public class MapTool extends DataObjectHandler {

	public MapTool(BundleContext context) {
		super(context);
		// Files are required, and the chooser lets the user select several TIFF files at once.
		requiresFile = true;
		name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "map_file");
		englishName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "map_file",
				Locale.ENGLISH);
		icon = new ImageIcon(MapTool.class.getClassLoader().getResource(
				"icons/map.png"));
		fileFilter = new ObjFileFilter();
		fileChooser = new BeltezaFileChooser("", getClass());
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileFilter(fileFilter);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Registering in the constructor makes the handler visible as a service as soon as MapTool
		// is built.
		context.registerService(DataObjectHandlerInterface.class.getName(),
				this, null);
	}

	protected void loadData(final File[] files, final Vec4 selectedPosition) {
		// Runs off the caller's thread because building a MapObject tiles the image and shows a
		// folder dialog; a failure on one file is logged and the next file still loads.
		new Thread(new Runnable() {
			public void run() {
				for (File file : files) {
					try {
						// The loading flag is set for each file and cleared in finally, even when
						// that file fails.
						setLoading(true);
						MapObject object = new MapObject(context, file.getName(),
								file);
						object.setEnabled(true);
						objects.put(object, context.registerService(
								DataObject.class.getName(), object, null));
						object.enableHistoryTracking(true);
					} catch (Exception e1) {
						LogHelper.logError(getClass(), e1.getStackTrace());
					} finally {
						setLoading(false);
					}
				}
			}
		}).start();
	}

	public DataObject createObjectDBNode(DBNode node) {
		// Uses contains rather than equals, so any tag that includes the map tag matches; the
		// object is built with no file and filled from the node.
		if (node.getTagID().contains(MapObject.getXMLTag())) {
			DataObject object = new MapObject(context, name, null);
			object.fromDBNode(node);
			objects.put(object, context.registerService(
					DataObject.class.getName(), object, null));
			object.enableHistoryTracking(true);
			return object;
		}
		return null;
	}
	
	public void unload(DataObject object){
		// Only map objects are disabled and passed on; others are ignored here.
		if (supports(object)){
			((MapObject)object).setEnabled(false);
			super.unload(object);
		}
	}

	public boolean supports(DataObject object) {
		if (object instanceof MapObject) {
			return true;
		}
		return false;
	}

	public class ObjFileFilter extends FileFilter {

		private final String[] okFileExtensions = new String[] { "gtif", "gtiff", "tif", "tiff" };

		/**
		 * Directories are accepted so the user can browse into them; a file passes if its
		 * lowercased name ends in any listed extension, so SCAN.TIF matches.
		 */
		public boolean accept(File file) {
			for (String extension : okFileExtensions) {
				if (file.getName().toLowerCase().endsWith(extension)
						|| file.isDirectory()) {
					return true;
				}
			}
			return false;
		}

		public String getDescription() {
			return "Map file (*.tif, *.tiff, *.gtif, *.gtiff)";
		}
	}

}
