// Stands in for the host program's API: its globe window, with a model and no renderer.
package com.belteza.api;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.LayerList;

public class Api {

	private static WorldWindow worldWindow;

	public static synchronized WorldWindow getWorldWindow() {
		if (worldWindow == null) {
			WorldWind.setOfflineMode(true);
			worldWindow = new WorldWindow(new BasicModel(new Earth(), new LayerList()));
		}
		return worldWindow;
	}

	public static class WorldWindow {

		private final Model model;

		WorldWindow(Model model) {
			this.model = model;
		}

		public Model getModel() {
			return model;
		}

		public Globe getGlobe() {
			return model.getGlobe();
		}
	}
}
