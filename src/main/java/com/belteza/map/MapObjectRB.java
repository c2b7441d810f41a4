/*
 * Resource bundle that reuses the data object entries unchanged.
 */
package com.belteza.map;

import com.belteza.api.data.DataObjectRB;

public class MapObjectRB extends DataObjectRB {
	protected Object[][] getContents() {
		return super.getContents();
	}
}
