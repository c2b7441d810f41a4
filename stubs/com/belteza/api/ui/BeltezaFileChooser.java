// Stands in for the host program's API: its file chooser.
package com.belteza.api.ui;

import javax.swing.JFileChooser;

public class BeltezaFileChooser extends JFileChooser {

	public BeltezaFileChooser(String startDirectory, Class<?> owner) {
		super(startDirectory);
	}
}
