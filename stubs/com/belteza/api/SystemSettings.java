// Stands in for the host program's API: its installation settings.
package com.belteza.api;

public class SystemSettings {

	/**
	 * The edition check: this stand-in is no professional installation.
	 */
	public static boolean isProfessional() {
		return false;
	}
}
