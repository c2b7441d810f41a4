// Stands in for the host program's API: its main window and busy indicator.
package com.belteza.api.ui.helpers;

import javax.swing.JFrame;

public class LayoutHelper {

	public static void setProcessing(boolean processing, String message) {
		System.out.println("processing " + processing + ": " + message);
	}

	/**
	 * The stand-in has no main window.
	 */
	public static JFrame getMainFrame() {
		return null;
	}
}
