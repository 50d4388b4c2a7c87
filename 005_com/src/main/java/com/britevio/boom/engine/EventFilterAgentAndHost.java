/*
 * Builds a service dashboard whose filters keep one agent's events: one group matches the AgentID
 * column exactly against the card's agent ID, and one matches the Host column against either the
 * agent's host name or its IP, both without regard to case.
 */
package com.britevio.boom.engine;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;

public class EventFilterAgentAndHost extends ServiceDashBoard
{
	private AgentCard		    m_ac    = null;

	public EventFilterAgentAndHost(String name, String id, IEventProvider ep, TableViewer tv, AgentCard ac)
	{
		super(name, id, ep);
		// m_tv must be set before initFilters, because the filters are created with it.
		m_tv = tv;
		m_ac = ac;
		initFilters();
	}
	/**
	 * Adds one filter group for the agent and one for its host name or IP.
	 *
	 */
	private void initFilters()
	{
		EventFilterGroup efg = new EventFilterGroup("Agent");  
		List<EventFilter> list = new ArrayList<EventFilter>();
		list.add(createAgentFilter());
		efg.addFilters(list);
		addFilters(efg);
		
		EventFilterGroup efg_host = new EventFilterGroup("Host");  
		List<EventFilter> list_host = new ArrayList<EventFilter>();
		list_host.add(createHostFilter());
		efg_host.addFilters(list_host);
		addFilters(efg_host);
	}
	private EventFilter createAgentFilter()
	{
		EventFilter ef = new EventFilter(null, "AgentID", m_ac.getAgentID(), 
				false, EventFilter.EXACTLY, m_tv, true, 0, 0);
		return ef;
	}
	private EventFilter createHostFilter()
	{
		// The '|' makes EventFilter compile two exact alternatives, so either the host name or the
		// IP matches.
		EventFilter ef = new EventFilter(null, "Host", m_ac.getAgentHost() + "|" + m_ac.getAgentIP(), 
				false, EventFilter.EXACTLY, m_tv, true, 0, 0);
		return ef;
	}

}
