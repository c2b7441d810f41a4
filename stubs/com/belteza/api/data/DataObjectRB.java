// Stands in for the host program's API: display names of the data object properties.
package com.belteza.api.data;

import java.util.ListResourceBundle;

public class DataObjectRB extends ListResourceBundle {
	protected Object[][] getContents() {
		return new Object[][] { { "name", "Name" }, { "enabled", "Enabled" } };
	}
}
