// Stands in for l2fprod's demo BeanBinder, which no served jar holds: binds a bean to a sheet through the given BeanInfo.
package com.l2fprod.common.demo;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The served com.l2fprod.common.beans.BeanBinder ignores the BeanInfo it is given, so the sheet
 * is filled here from that BeanInfo's properties.
 */
public class BeanBinder {

	public BeanBinder(final Object bean, final PropertySheetPanel sheet, BeanInfo beanInfo) {
		sheet.setProperties(beanInfo.getPropertyDescriptors());
		sheet.readFromObject(bean);
		sheet.addPropertySheetChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				((Property) event.getSource()).writeToObject(bean);
			}
		});
	}
}
