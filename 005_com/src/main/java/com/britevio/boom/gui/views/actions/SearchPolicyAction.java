/*
 * Runs a policy search in one of three modes chosen by the constructor. The modes are opening the
 * policy search view, a simple search by text over given properties, or an advanced search by
 * properties alone. Each constructor disables the action when the user's policy rights are below
 * GUEST or the mode's input is missing. Run dispatches on m_action, and the two search modes ask
 * the server and keep the returned map for getResult.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;

public class SearchPolicyAction extends Action{
	
	/**
	 * Search starts without parameters,
	 * the policy view has to deliver the parameter
	 */
	public SearchPolicyAction() {
		super ("SearchPolicy");
		setId("searchpolicy");
		setText("Search Policy");
		setImageDescriptor(BMUI.IMAGE_DESCR_SEARCH);
		// Mode 0 runs no search itself; the policy view collects the parameters.
		m_action = ACTION_OPEN_SEARCH;
		
		// The action is usable only when getRights(UserRight.RIGHT_POLICIES) returns 2 or more.
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.GUEST)
			setEnabled(false);
	}

	/**
	 * Start a simple search
	 * @param properties
	 * @param searchText
	 */
	public SearchPolicyAction(String[] properties, String searchText){
		super ("SearchPolicyTest");
		setId("searchpolicyTest");
		setText("Search Policy Test");
		setImageDescriptor(BMUI.IMAGE_DESCR_SEARCH);
		// Simple mode needs a non-empty search text to stay enabled.
		m_action = ACTION_SEARCH_SIMPLE;
		
		m_properties = properties;
		m_searchText = searchText;
		
		// Properties are not checked here, so null or empty properties leave the action enabled
		// but make run return without searching.
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.GUEST 
				|| m_searchText == null || m_searchText.length() == 0)
			setEnabled(false);
	}
	
	/**
	 * Start an advanced search
	 * @param properties
	 */
	public SearchPolicyAction(String[] properties) {
		super("SearchPolicyTest");
		setId("searchpolicyTest");
		setText("Search Policy Test");
		setImageDescriptor(BMUI.IMAGE_DESCR_SEARCH);
		m_action = ACTION_SEARCH_ADVANCED;
		
		m_properties = properties;
		
		// The advanced constructor leaves m_searchText null, and startSearch passes that null to
		// the server call.
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.GUEST 
				|| m_properties == null || m_properties.length == 0)
			setEnabled(false);
	}
	
	/**
	 * Mode codes stored in m_action; run's switch has one case per code, and any other value does
	 * nothing.
	 */
	private static final int ACTION_SEARCH_SIMPLE = 	1;
	private static final int ACTION_SEARCH_ADVANCED = 	2;
	private static final int ACTION_OPEN_SEARCH = 		0;
	 
	private String 					m_searchText = null;
	private String[]   				m_properties = null;
	private int						m_action = ACTION_OPEN_SEARCH;
	
	/**
	 * Null until a search runs; each search resets it to an empty map before asking the server.
	 */
	private Map<String, String> 	m_result = null;
	
	@Override
	public void run() {
		switch (m_action) {
			case ACTION_SEARCH_SIMPLE: 
				// Re-checks both inputs, so an enabled simple action with null or empty properties
				// returns silently.
				if (m_searchText == null || m_searchText.length() == 0
						|| m_properties == null || m_properties.length == 0)
					return;
				
				RTLogger.print(5, "*** START GLOBAL POLICY SEARCH (searchText=" + m_searchText + ")");
			
				startSearch();
				break;
				
			case ACTION_SEARCH_ADVANCED: 
				if (m_properties == null || m_properties.length == 0)
					return;
				
				RTLogger.print(5, "*** START ADVANCED POLICY SEARCH");
				for (int i = 0; i < m_properties.length; i++) {
					RTLogger.print(5, m_properties[i].toString());
				}
				
				startSearch();
				break;
				
			case ACTION_OPEN_SEARCH:
				PolicyView.displayPolicySearch();
				break;
		}
	}
	
	private void startSearch() {
		
		// Resetting first means a failed search leaves an empty map rather than the previous
		// result.
		m_result = new HashMap<String, String>();
		ServerClient sc = ServerClient.searchPolicies(m_searchText, m_properties);
		// Success flag and result are read straight after this call.
		sc.runInUIThread(null);
		
		if (sc.isSuccess()) {
			// On success the map is replaced by the server's result object, which may be null;
			// getResult then returns null.
			m_result = (Map<String, String>) sc.getResultObject();
			
			if (m_result != null && m_result.size() > 0)
				RTLogger.print(5, "*** Search Policy: " + m_result.size() + " matches!");
			else 
				RTLogger.print(5, "*** Search Policy:  No policies found");
				 
		}
		else {
			RTLogger.print(5, "*** Search Policy: Error searching policies - searchText=" 
					+ m_searchText);
		}
		
	}
	
	/**
	 * Returns null before any search, an empty map after a failed one, and otherwise the server's
	 * map.
	 */
	public Map<String, String> getResult() {
		return m_result;
	}
}
