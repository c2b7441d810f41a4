// Stands in for the host program's API: the service type of data object handlers.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

public interface DataObjectHandlerInterface {

	void load(Vec4 selectedPosition);

	DataObject createObjectDBNode(DBNode node);

	void unload(DataObject object);

	boolean supports(DataObject object);
}
