package com.britevio.boom.gui.views.outages;

import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * @see Viewer
 * @see ViewerFilter
 */
public class StatusViewFilter extends ViewerFilter {

	/**
	 * Provider
	 */
	IServerPolicyStatusProvider m_provider = null;
	
	/** Enabled state an element must have to pass the filter. */
	boolean m_enabled = true;


	/**
	 * Constructor
	 * @param provider provider of the server policy status.
	 * @param enabled enabled state to filter for.
	 */
	public StatusViewFilter(IServerPolicyStatusProvider provider, boolean enabled) {
		m_provider = provider;
		m_enabled = enabled;
	}

	/**
	 * Used for processing the filter for each element.
	 * @see ViewerFilter 
	 */
	@Override
	public boolean select(Viewer viewer, Object obj, Object element) {
		// Only templates with a known status whose enabled flag equals m_enabled pass. A missing
		// status, or any other element type, hides the element.
		if (element instanceof ServerPolicyTemplate) {
			ServerPolicyTemplate ap = (ServerPolicyTemplate)element;
			ServerPolicyStatus sps = m_provider.getServerPolicyStatus(ap.getID());
			if (sps != null && sps.m_enabled == m_enabled) return true;
		}
		return false;
	}

}
