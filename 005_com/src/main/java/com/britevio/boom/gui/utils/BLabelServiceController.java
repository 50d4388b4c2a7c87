package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.ServiceDashBoard;

import org.eclipse.swt.widgets.Menu;

/**
 * A control showing one service of the service dashboard, which can carry a context menu.
 */
public interface BLabelServiceController {

	public ServiceDashBoard getService();

	public void setMenu(Menu menu);
}
