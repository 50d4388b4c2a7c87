/*
 * Decides whether a policy row stays visible in a JFace viewer by a case-insensitive substring
 * search. The constructor lowercases the filter text once, and select lowercases each candidate
 * field and tests whether it contains that text. Agent outage policies are searched by agent card
 * text (or the raw agent ID when no card is known), ID, enabled/disabled-by users and filters.
 * Modify-server and plain outage policies are searched by their own field sets, and any other
 * element type is hidden.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.OutagePolicy;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * @see Viewer
 * @see ViewerFilter
 */
public class ServerPolicyTextFilter extends ViewerFilter {	
	
	/**
	 * String to contain the filter text.
	 */
	String m_text = null;

	
	/**
	 * Constructor
	 * @param text String to contain the filter text.
	 */
	public ServerPolicyTextFilter(String text) {
		// Lowercasing once here lets select compare with contains on lowercased fields; e.g.
		// filter "Db" becomes "db" and matches a name "Prod-DB01" through "prod-db01".
		m_text = text.toLowerCase();
	}
	

	/**
	 * Used for processing the filter for each element.
	 * @see ViewerFilter 
	 */
	@Override
	public boolean select(Viewer viewer, Object obj, Object element) {
		if (m_text == null){
			return true;
		}
		else if (element == null) {
			return false;
		}
		else if (element instanceof AgentOutagePolicy) {
			AgentOutagePolicy ap = (AgentOutagePolicy)element;
			String agentID = ap.getAgentID();
			// When the repository knows the agent, its card text is searched instead of the bare
			// ID; the ID itself is only matched for agents without a card.
			AgentCard ac = Repository.getInstance().getAgentCard(agentID);
			if (ac == null) {
				if (agentID.toLowerCase().contains(m_text)) return true;
			}
			else {
				String acStr = ac.toString().toLowerCase();
				if (acStr.contains(m_text)) return true;
			}
			if (ap.getID().toLowerCase().contains(m_text)) return true;
			if (ap.getEnabledBy().toLowerCase().contains(m_text)) return true;
			if (ap.getDisabledBy().toLowerCase().contains(m_text)) return true;
			String filters = ap.getFiltersAsString();
			if (filters.toLowerCase().contains(m_text)) return true;
		}
		else if (element instanceof ModifyServerPolicy) {
			ModifyServerPolicy mp = (ModifyServerPolicy)element;
			// Each field has its own try, so a field that throws (for example a null value) is
			// skipped and the search moves on to the next field.
			try {if (mp.getName().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getID().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getDescription().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getSetApplication().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getSetGroup().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getSetHost().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getSetObject().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getSetSeverity().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getSetText().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getEnabledBy().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (mp.getDisabledBy().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			// The filters field is the last test, so its outcome is the branch's answer: a match
			// keeps the row, while no match or any exception hides it.
			try {if (mp.getFilters().toString().toLowerCase().contains(m_text)) return true; else return false;} catch (Throwable e) {return false;}
		}
		else if (element instanceof OutagePolicy) {
			OutagePolicy op = (OutagePolicy)element;
			try {if (op.getName().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (op.getID().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (op.getDescription().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (op.getEnabledBy().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (op.getDisabledBy().toLowerCase().contains(m_text)) return true;} catch (Throwable e) {}
			try {if (op.getFilters().toString().toLowerCase().contains(m_text)) return true; else return false;} catch (Throwable e) {return false;}
		}
	
		return false;
	}

}
