package com.britevio.boom.emu;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

/**
 * Listener on the DualBrowser's location. changed returns early for the blank start page and while
 * isRunning is true.
 */
public class LocationListenerImpl implements LocationListener {
	
	boolean isRunning							= false;
	
	DualBrowser m_db						= null;
	
	public LocationListenerImpl(DualBrowser db) {
		m_db = db;
	}

	public void changed(LocationEvent event) {
		// if this is the initial empty page at startup everything is ok
		if (event.location.equalsIgnoreCase("about:blank")) {
			return;
		}
		
		// if we are already running then there is no need to run again
		if (isRunning) {
			return;
		}
		
		// TODO: Here you can put your actions. What to do when a wget or a form POST is finished
	}

	public void changing(LocationEvent event) {
		// invoked when a new URL is loaded to the browser
		
	}
}
