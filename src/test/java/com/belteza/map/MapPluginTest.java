/*
 * Runs the map plug-in's handler inside an embedded Felix OSGi framework and checks it end to end
 * with GeoTIFFs written on the fly: filtering, importing into globe layers, show and hide, saving
 * and restoring, unloading and the property sheet. start boots one framework and one MapTool for
 * the whole class. It also starts a daemon thread that answers every directory chooser the import
 * opens, using the static answer field, so each test sets answer before it loads. load snapshots
 * the registered DataObject services and polls until one new object per file appears, so objects
 * left by earlier tests are ignored. Private fields are read by reflection to reach each map's
 * layer and sheet.
 */
package com.belteza.map;

import static org.junit.jupiter.api.Assertions.*;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.data.BufferedImageRaster;
import gov.nasa.worldwind.formats.tiff.GeotiffWriter;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

class MapPluginTest {

	/**
	 * A one-degree square from 40 to 41 degrees north and 75 to 74 degrees west, so its centre is
	 * 40.5, -74.5, as importTilesEachFileIntoALayer expects.
	 */
	static final Sector SECTOR = Sector.fromDegrees(40, 41, -75, -74);
	/**
	 * On a static field JUnit creates this folder once, and every test, the Felix cache and the
	 * tile output share it.
	 */
	@TempDir
	static File folder;
	static Felix framework;
	static BundleContext context;
	static MapTool tool;
	/** The folder the directory chooser approves; null cancels it. */
	static volatile File answer;
	/**
	 * Incremented on the Swing thread for each chooser answered and read by test threads, hence
	 * volatile; saveAndRestore compares it before and after a restore to prove no dialog was
	 * opened.
	 */
	static volatile int dialogs;

	@BeforeAll
	static void start() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Keeping the bundle cache inside the temporary folder means it is removed with that
		// folder.
		config.put(Constants.FRAMEWORK_STORAGE, new File(folder, "felix").getAbsolutePath());
		framework = new Felix(config);
		framework.start();
		context = framework.getBundleContext();
		// The handler test expects this instance to be registered as a DataObjectHandlerInterface
		// service.
		tool = new MapTool(context);
		// Every 100 ms the window scan runs on the Swing thread through invokeAndWait; an
		// interrupt, or any error thrown by answerChooser, lands in the catch and ends the loop.
		Thread answerer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(MapPluginTest::answerChooser);
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive once the tests finish.
		answerer.setDaemon(true);
		answerer.start();
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		// Waits at most 10 seconds for the framework to shut down.
		framework.waitForStop(10000);
	}

	static void answerChooser() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog) {
				// Takes the first component of any showing dialog's content pane to be the
				// chooser; a dialog laid out differently throws here and so ends the answering
				// thread.
				JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				dialogs++;
				if (answer == null) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(answer);
					chooser.approveSelection();
				}
			}
		}
	}

	/**
	 * Writes a 64 by 64 RGB image spanning SECTOR in geographic coordinates; reusing a name
	 * overwrites the file.
	 */
	static File geotiff(String name) throws Exception {
		File file = new File(folder, name);
		GeotiffWriter writer = new GeotiffWriter(file);
		AVList params = new AVListImpl();
		params.setValue(AVKey.PIXEL_FORMAT, AVKey.IMAGE);
		params.setValue(AVKey.COORDINATE_SYSTEM, AVKey.COORDINATE_SYSTEM_GEOGRAPHIC);
		writer.write(new BufferedImageRaster(SECTOR, new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), params));
		writer.close();
		return file;
	}

	static <S> List<S> services(Class<S> type) throws Exception {
		List<S> services = new ArrayList<S>();
		for (ServiceReference<S> reference : context.getServiceReferences(type, null)) {
			services.add(context.getService(reference));
		}
		return services;
	}

	/** Runs loadData and waits for its objects, sorted by name. */
	static List<MapObject> load(File... files) throws Exception {
		// The snapshot lets objects registered by earlier tests, which stay in the shared
		// framework, be told apart from the new ones.
		List<DataObject> before = services(DataObject.class);
		tool.loadData(files, null);
		// The 2-minute deadline is checked on every pass, so a load that never finishes fails the
		// test instead of hanging.
		long end = System.currentTimeMillis() + 120000;
		List<MapObject> loaded = new ArrayList<MapObject>();
		// Waits until there are at least as many new objects as files: two files mean two new
		// DataObject services.
		while (loaded.size() < files.length) {
			assertTrue(System.currentTimeMillis() < end, "loadData timed out");
			Thread.sleep(100);
			// The list is rebuilt from the registry on each pass rather than accumulated, so no
			// object is counted twice.
			loaded.clear();
			for (DataObject object : services(DataObject.class)) {
				if (!before.contains(object)) {
					loaded.add((MapObject) object);
				}
			}
		}
		// Sorting by name gives callers a stable order whatever order the background loads finish
		// in.
		loaded.sort(Comparator.comparing(MapObject::getName));
		return loaded;
	}

	static MapObject importMap(String name) throws Exception {
		answer = new File(folder, "tiles");
		return load(geotiff(name)).get(0);
	}

	/**
	 * getDeclaredField looks only at owner itself, so owner must be the class that declares the
	 * field, such as DataObject for sheet.
	 */
	static Object field(Object object, Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static Layer layer(MapObject object) throws Exception {
		return (Layer) field(object, MapObject.class, "layer");
	}

	static Sector sector(MapObject object) throws Exception {
		// The map's sector is read from the construction parameters stored on its layer.
		return (Sector) ((AVList) layer(object).getValue(AVKey.CONSTRUCTION_PARAMETERS)).getValue(AVKey.SECTOR);
	}

	static LayerList layers() {
		return Api.getWorldWindow().getModel().getLayers();
	}

	@Test
	void startWithoutProfessionalEditionOpensNoHandler() throws Exception {
		// With the stub's edition check reporting no professional installation, starting another
		// Activator must leave the handler count unchanged.
		int handlers = services(DataObjectHandlerInterface.class).size();
		Activator activator = new Activator();
		activator.start(context);
		assertEquals(handlers, services(DataObjectHandlerInterface.class).size());
		activator.stop(context);
	}

	@Test
	void handlerIsRegisteredAndFiltersGeoTiffs() throws Exception {
		assertTrue(services(DataObjectHandlerInterface.class).contains(tool));
		// The filter is an inner class, so it needs the tool instance; the extension check ignores
		// case, as b.TIFF shows, and folders pass so the chooser can browse into them.
		MapTool.ObjFileFilter filter = tool.new ObjFileFilter();
		for (String name : new String[] { "a.tif", "b.TIFF", "c.gtif", "d.gtiff" }) {
			assertTrue(filter.accept(new File(name)), name);
		}
		assertTrue(filter.accept(folder));
		assertFalse(filter.accept(new File("e.png")));
	}

	@Test
	void importTilesEachFileIntoALayer() throws Exception {
		answer = new File(folder, "tiles");
		List<MapObject> maps = load(geotiff("a.tif"), geotiff("b.tif"));
		assertEquals(2, maps.size());
		for (MapObject map : maps) {
			assertTrue(layers().contains(layer(map)));
			List<DBResource> resources = map.toDBNode().getResources();
			// Each imported map keeps more than one resource, with an XML file first and a non-XML
			// file last.
			assertTrue(resources.size() > 1);
			assertTrue(resources.get(0).getFileName().endsWith(".xml"));
			assertFalse(resources.get(resources.size() - 1).getFileName().endsWith(".xml"));
		}
		MapObject map = maps.get(0);
		Globe globe = Api.getWorldWindow().getGlobe();
		Position position = map.getLocationAsPosition();
		assertEquals(40.5, position.getLatitude().degrees, 1e-6);
		assertEquals(-74.5, position.getLongitude().degrees, 1e-6);
		assertEquals(0, position.getElevation());
		// The expected diameter is the straight-line distance between the sector's south-west and
		// north-east corners on the globe, allowed to differ by 1 metre.
		double diameter = globe.computePointFromLocation(LatLon.fromDegrees(40, -75))
				.distanceTo3(globe.computePointFromLocation(LatLon.fromDegrees(41, -74)));
		assertEquals(diameter, map.getDiameter(), 1);
		Vec4 point = globe.computePointFromPosition(position);
		assertEquals(0, point.distanceTo3(map.getLocationAsVec4()), 1e-6);
	}

	@Test
	void importEndsEarlyOnCancelOrBadFile() throws Exception {
		answer = null;
		// A cancelled chooser still yields an object, but with a single resource, no layer, a zero
		// position and a diameter of 100.
		MapObject cancelled = load(geotiff("cancelled.tif")).get(0);
		assertEquals(1, cancelled.toDBNode().getResources().size());
		assertNull(layer(cancelled));
		assertEquals(Position.ZERO, cancelled.getLocationAsPosition());
		assertEquals(100, cancelled.getDiameter());

		File bad = new File(folder, "bad.tif");
		// A text file posing as a TIFF gives an object without a layer, while the good file in the
		// same batch is still imported.
		Files.writeString(bad.toPath(), "no image");
		answer = new File(folder, "tiles");
		List<MapObject> maps = load(bad, geotiff("good.tif"));
		assertNull(layer(maps.get(0)));
		assertTrue(layers().contains(layer(maps.get(1))));
	}

	@Test
	void showAndHideFollowEnabledAndAltitudeBounds() throws Exception {
		MapObject map = importMap("shown.tif");
		map.setEnabled(false);
		assertFalse(layer(map).isEnabled());
		map.setEnabled(true);
		map.setInAltitudeBounds(false);
		assertFalse(layer(map).isEnabled());
		map.setInAltitudeBounds(true);
		assertTrue(layer(map).isEnabled());
	}

	@Test
	void saveAndRestore() throws Exception {
		MapObject map = importMap("saved.tif");
		DBNode node = map.toDBNode();
		assertEquals("Map File", node.getTagID());
		int shown = dialogs;
		MapObject restored = (MapObject) tool.createObjectDBNode(node);
		assertEquals(shown, dialogs);
		assertTrue(services(DataObject.class).contains(restored));
		assertTrue(layers().contains(layer(restored)));
		assertEquals(sector(map), sector(restored));

		File broken = new File(folder, "broken.xml");
		Files.writeString(broken.toPath(), "not xml");
		// Putting an unparsable XML resource first must not change the restored sector.
		node.getResources().add(0, new DBResource(broken.toURI()));
		assertEquals(sector(map), sector((MapObject) tool.createObjectDBNode(node)));

		node.setTagID("Other");
		// A node with any other tag is not this handler's and gives null.
		assertNull(tool.createObjectDBNode(node));
	}

	@Test
	void unloadRemovesOnlyMaps() throws Exception {
		MapObject map = importMap("unloaded.tif");
		Layer layer = layer(map);
		assertTrue(tool.supports(map));
		tool.unload(map);
		assertFalse(layer.isEnabled());
		assertFalse(layers().contains(layer));
		assertFalse(services(DataObject.class).contains(map));

		// A one-element array lets the anonymous class record the call from inside its method.
		boolean[] closed = { false };
		DataObject other = new DataObject(context, null, false, true, false, false) {
			public void deactivate() {
			}

			public Position getLocationAsPosition() {
				return Position.ZERO;
			}

			public double getDiameter() {
				return 0;
			}

			public Vec4 getLocationAsVec4() {
				return Vec4.ZERO;
			}

			public void close() {
				closed[0] = true;
			}
		};
		// A DataObject that is not a map must be refused by supports, and unload must leave it
		// unclosed.
		assertFalse(tool.supports(other));
		tool.unload(other);
		assertFalse(closed[0]);
	}

	@Test
	void propertySheetEditsTheMap() throws Exception {
		MapObject map = importMap("sheet.tif");
		// The sheet field is declared on DataObject; its properties come in the order Name,
		// Enabled, and setting Enabled writes through to both the map and its layer.
		Property[] properties = ((PropertySheetPanel) field(map, DataObject.class, "sheet")).getProperties();
		assertEquals("Name", properties[0].getDisplayName());
		assertEquals("Enabled", properties[1].getDisplayName());
		properties[1].setValue(false);
		assertFalse(map.isEnabled());
		assertFalse(layer(map).isEnabled());
	}
}
