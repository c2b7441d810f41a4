// Stands in for the host program's API: the base of the data objects shown on the globe.
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public abstract class DataObject {

	protected String name;
	protected List<DBResource> resources = new ArrayList<DBResource>();
	protected PropertySheetPanel sheet = new PropertySheetPanel();
	private boolean enabled = true;
	private boolean inAltitudeBounds = true;

	/**
	 * The host's display flags are not used by this stand-in.
	 */
	public DataObject(BundleContext context, ImageIcon icon, boolean flag1,
			boolean flag2, boolean flag3, boolean flag4) {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled && inAltitudeBounds;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected void setInAltitudeBounds(boolean bounds) {
		inAltitudeBounds = bounds;
	}

	public void populateBeanInfo(BaseBeanInfo beanInfo) {
		beanInfo.addProperty("name");
		beanInfo.addProperty("enabled");
	}

	public DBNode toDBNode() {
		DBNode node = new DBNode();
		node.setName(name);
		node.getResources().addAll(resources);
		return node;
	}

	public void fromDBNode(DBNode node) {
		name = node.getName();
		resources.clear();
		resources.addAll(node.getResources());
	}

	/**
	 * The stand-in keeps no undo history.
	 */
	public void enableHistoryTracking(boolean tracking) {
	}

	public void close() {
	}

	public abstract void deactivate();

	public abstract Position getLocationAsPosition();

	public abstract double getDiameter();

	public abstract Vec4 getLocationAsVec4();
}
