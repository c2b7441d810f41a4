/*
 * Turns one imagery file into a World Wind tiled image layer that is drawn on the globe and
 * tracked as a data object. With a single resource, the constructor or fromDBNode asks the user
 * for a folder, tiles the image into it and replaces the resources with the generated files, XML
 * first. configureFromResource then calls itself again, reads each XML layer configuration, points
 * its cache name and the data file store at the generated folder, and adds the built layer to the
 * world window model. The position, diameter, enable and close methods all read the shared layer
 * field and fall back to defaults while it is null.
 */
package com.belteza.map;

import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.data.TiledImageProducer;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.BasicLayerFactory;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.TiledImageLayer;

import java.io.File;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MapObject extends DataObject {

	/**
	 * Null until an XML configuration builds a layer; each successful parse replaces it, so only
	 * the last built layer is kept here, while every built layer was added to the model.
	 */
	private Layer layer;
	/**
	 * One chooser shared by all map objects, used to pick the folder the tiles are written to.
	 */
	private static final BeltezaFileChooser fileChooser = new BeltezaFileChooser(
			"", MapObject.class);

	/**
	 * A null file leaves resources empty for fromDBNode to fill later; with a file, tiling runs
	 * right here in the constructor, including the folder dialog.
	 */
	public MapObject(BundleContext context, String name, File file) {
		super(context, new ImageIcon(
				MapObject.class.getClassLoader().getResource("icons/map.png")),
				false, true, false, false);
		this.name = name;
		if (file != null) {
			resources.add(new DBResource(file.toURI()));
			configureFromResource();
		}
		new BeanBinder(this, this.sheet, new MapBeanInfo());
	}

	public static String getXMLTag() {
		return "Map File";
	}

	private void configureFromResource() {
		for (int i = 0; i < resources.size(); i++) {
			resources.get(i).getFile();
		}
		// Case one: a single raw image that has not been tiled yet.
		if (resources.size() == 1) {
			File file = resources.get(0).getFile();
			File directory = installSurfaceImage(file);
			if (directory != null && directory.exists()) {
				// The source image is dropped and the files of the tiled folder take its place, so
				// the recursive call below normally sees more than one resource.
				resources.clear();
				// Two passes put the XML files ahead of the tile files; a folder holding
				// config.xml and one tile image yields the XML resource first.
				Iterator<File> files = FileUtils.listFiles(directory, null,
						true).iterator();
				while (files.hasNext()) {
					File f = files.next();
					if (!f.isDirectory()
							&& f.getAbsolutePath().toLowerCase()
									.endsWith(".xml")) {
						resources.add(new DBResource(f.toURI()));
					}
				}
				files = FileUtils.listFiles(directory, null, true).iterator();
				while (files.hasNext()) {
					File f = files.next();
					if (!f.isDirectory()
							&& !f.getAbsolutePath().toLowerCase()
									.endsWith(".xml")) {
						resources.add(new DBResource(f.toURI()));
					}
				}
				// Handles the new list; an empty folder leaves zero resources and neither branch
				// runs.
				configureFromResource();
			}
		} else if (resources.size() > 1) {
			// Case two: already tiled, which is also what a restored node supplies; only resources
			// whose name contains .xml are parsed.
			for (DBResource resource : resources) {
				if (resource.getFileName().toLowerCase().contains(".xml")) {
					try {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory
								.newInstance();
						// no external entities in layer configuration files
						dbFactory.setFeature(
								"http://xml.org/sax/features/external-general-entities",
								false);
						dbFactory.setFeature(
								"http://xml.org/sax/features/external-parameter-entities",
								false);
						dbFactory.setExpandEntityReferences(false);
						DocumentBuilder dBuilder = dbFactory
								.newDocumentBuilder();
						Document doc = dBuilder.parse(resource.getFile());
						// Takes the first DataCacheName element; if there is none, item(0) is
						// null, and the exception thrown next is caught and logged, so that file
						// is skipped.
						Node cacheNode = doc.getElementsByTagName(
								"DataCacheName").item(0);
						// The cache name becomes the XML's parent folder name; for
						// store/photo.tif/config.xml that is photo.tif, the folder that tiling
						// created.
						cacheNode.setTextContent(resource.getFile()
								.getParentFile().getName());
						// Puts the grandparent folder, the chosen store location, first in the
						// file store search list, with forward slashes, so the cache name above
						// resolves there.
						WorldWind
								.getDataFileStore()
								.addLocation(
										0,
										resource.getFile().getParentFile()
												.getParentFile()
												.getAbsolutePath()
												.replace("\\", "/"), false);
						// Builds the layer from the edited document element; the cast expects a
						// tiled image layer, and any other type ends in the catch below.
						layer = (TiledImageLayer) BasicLayerFactory.create(
								AVKey.LAYER_FACTORY,
								doc.getDocumentElement());
						layer.setEnabled(true);
						if (layer != null) {
							Api.getWorldWindow().getModel().getLayers()
									.add(layer);
						}
					} catch (Exception e) {
						LogHelper.logError(MapObject.class, e.getStackTrace());
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the folder holding the tiles, or null when the dialog is cancelled, production
	 * throws, or there is no Document result; the processing indicator is cleared in finally on
	 * every path.
	 */
	private File installSurfaceImage(File imageSource) {
		LayoutHelper.setProcessing(true,
				Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "map_cache"));
		try {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (!(fileChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION)) {
				return null;
			}
			File fileStoreLocation = fileChooser.getSelectedFile();
			AVList params = new AVListImpl();
			// Store location plus cache name decide where the tiles go: photo.tif tiled under
			// D:/maps lands in D:/maps/photo.tif, the same path returned below.
			params.setValue(AVKey.FILE_STORE_LOCATION, fileStoreLocation.getAbsolutePath());
			params.setValue(AVKey.DATA_CACHE_NAME, imageSource.getName());
			params.setValue(AVKey.DATASET_NAME, imageSource.getName());
			TiledImageProducer producer = new TiledImageProducer();
			try {
				producer.setStoreParameters(params);
				producer.offerDataSource(imageSource, null);
				producer.startProduction();
			} catch (Exception e) {
				// Discards partial production state before giving up.
				producer.removeProductionState();
				e.printStackTrace();
				return null;
			}
			Iterable<?> results = producer.getProductionResults();
			if (results == null || results.iterator() == null
					|| !results.iterator().hasNext()) {
				return null;
			}
			Object firstResult = results.iterator().next();
			// The first production result must be a DOM Document; anything else counts as failure.
			if (firstResult == null || !(firstResult instanceof Document)) {
				return null;
			}
			File tempFile = new File(fileStoreLocation.getAbsolutePath() + "/"
					+ imageSource.getName()+"/");
			tempFile.deleteOnExit();
			return tempFile;
		} finally {
			LayoutHelper.setProcessing(false, "");
		}
	}

	/**
	 * Centre of the layer's sector at zero elevation; Position.ZERO while no layer exists.
	 */
	public Position getLocationAsPosition() {
		if (layer != null) {
			AVList params = (AVList) layer
					.getValue(AVKey.CONSTRUCTION_PARAMETERS);
			Sector sector = (Sector) params.getValue(AVKey.SECTOR);
			return new Position(sector.getCentroid().latitude,
					sector.getCentroid().longitude, 0);
		} else {
			return Position.ZERO;
		}

	}
	
	/**
	 * Straight-line distance in globe coordinates between sector corners 0 and 2, which sit
	 * diagonally opposite; 100 is the fallback when there is no layer.
	 */
	public double getDiameter() {
		double d = 100;
		if (layer != null) {
			AVList params = (AVList) layer
					.getValue(AVKey.CONSTRUCTION_PARAMETERS);
			Sector sector = (Sector) params.getValue(AVKey.SECTOR);
			LatLon[] corners = sector.getCorners();
			d = Api.getWorldWindow()
				.getGlobe().computePointFromLocation(corners[0]).distanceTo3(Api.getWorldWindow()
						.getGlobe().computePointFromLocation(corners[2]));
		} 
		return d;
		

	}
	/**
	 * Cartesian point of the sector centre on the current globe.
	 */
	public Vec4 getLocationAsVec4() {
		return Api
				.getWorldWindow()
				.getModel()
				.getGlobe()
				.computePointFromPosition(getLocationAsPosition());
	}

	/**
	 * After an altitude-bounds change, the layer's visibility follows the object's combined
	 * enabled state.
	 */
	protected void setInAltitudeBounds(boolean bounds) {
		super.setInAltitudeBounds(bounds);
		if (layer != null) {
			layer.setEnabled(isEnabled());
		}
	}

	/**
	 * isEnabled() is read back instead of the argument, so the base class's rule decides the
	 * layer's visibility.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (layer != null) {
			layer.setEnabled(isEnabled());
		}
	}

	/**
	 * This tag is what MapTool.createObjectDBNode looks for when rebuilding saved maps.
	 */
	public DBNode toDBNode() {
		DBNode node = super.toDBNode();
		node.setTagID(getXMLTag());
		return node;
	}

	/**
	 * Restored resources are normally the tiled files, so configuration goes straight to the XML
	 * branch without tiling again.
	 */
	public void fromDBNode(DBNode node) {
		super.fromDBNode(node);
		configureFromResource();
	}

	public void deactivate() {

	}

	/**
	 * Removes the layer from the model before the base close, so the globe stops drawing it.
	 */
	public void close() {
		if (layer != null) {
			Api.getWorldWindow().getModel().getLayers().remove(layer);
		}
		layer = null;
		super.close();
	}
	
	/**
	 * Property sheet description bound in the constructor; its properties come from the data
	 * object's populateBeanInfo.
	 */
	public class MapBeanInfo extends BaseBeanInfo {

		public MapBeanInfo() {
			super(MapObject.class);
			MapObject.this.populateBeanInfo(this);
		}
	}
}
