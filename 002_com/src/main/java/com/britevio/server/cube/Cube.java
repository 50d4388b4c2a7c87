/*
 * Routes event arrivals and departures to per-agent summaries held in one shared instance.
 * processIncoming and processOutgoing accept only events with a non-empty T1 and state '-'. Each
 * such event goes to every summary from getAgentCardStatusSummary(SEventFwd): the one keyed by T1,
 * plus one per external host of the event's node when that node differs from the agent node.
 * Summaries are created on first lookup and kept until removeAgentCardStatusSummary. Because one
 * event can reach several summaries, each summary's ID map stops repeated adds or removes from
 * counting twice.
 */
package com.britevio.server.cube;

import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.SEventFwd;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cube {
	/**
	 * The single shared instance, created when the class loads; the private constructor stops
	 * other code from making more.
	 */
	private static final Cube m_cube = new Cube();
	
	private Map<String, AgentCardStatusSummary> m_agentSummaries = new ConcurrentHashMap<String, AgentCardStatusSummary>();
	
	public static Cube getInstance(){
		return m_cube;
	}
	
	private Cube(){
		
	}
	
	public void processIncoming(SEventFwd sef){
		String agentIDfromIndi = sef.getT1();
		if (agentIDfromIndi != null && agentIDfromIndi.length() > 0 && '-' == sef.getState()){// only events in state '-' are counted
			List<AgentCardStatusSummary> related = getAgentCardStatusSummary(sef);
			for(AgentCardStatusSummary acs : related){
				acs.addActiveEvent(sef);
			}
		}
	}
	
	public void processOutgoing(SEventFwd sef){
		String agentIDfromIndi = sef.getT1();
		if (agentIDfromIndi != null && agentIDfromIndi.length() > 0 && '-' == sef.getState()){// only events in state '-' are counted
			List<AgentCardStatusSummary> related = getAgentCardStatusSummary(sef);
			for(AgentCardStatusSummary acs : related){
				acs.removeActiveEvent(sef);
			}
		}
	}
	
	public AgentCardStatusSummary getAgentCardStatusSummary(String agentID){
		// computeIfAbsent builds a summary on the first lookup of an ID and returns that same
		// summary afterwards; ConcurrentHashMap throws NullPointerException for a null key.
		return m_agentSummaries.computeIfAbsent(agentID, AgentCardStatusSummary::new);
	}
	
	public List<AgentCardStatusSummary> getAgentCardStatusSummary(SEventFwd sef){
		List<AgentCardStatusSummary> result = new LinkedList<AgentCardStatusSummary>();
		
		AgentCardStatusSummary acsMain = getAgentCardStatusSummary(sef.getT1());
		if (acsMain != null){
			result.add(acsMain);
		}
		
		String hostname = sef.getNode();
		// Only events whose node is set and differs from the agent node also reach the summaries
		// of that node's external hosts.
		if (hostname != null 
				&& hostname.length() > 0 
				&& !hostname.equals(sef.getAgentNode())){
			List<AgentCard> externalHosts = ServerEngine.getInstance().getAgentRepository().getExternalHosts(hostname);
			for (AgentCard ext : externalHosts){
				AgentCardStatusSummary acsExt = getAgentCardStatusSummary(ext.getAgentID());
				if (acsExt != null){
					result.add(acsExt);
				}
			}
		}
		return result;
	}
	
	/**
	 * The counts are dropped with the summary, and a later lookup of the same ID starts a new one
	 * from zero.
	 */
	public void removeAgentCardStatusSummary(String agentID){
		m_agentSummaries.remove(agentID);
	}
}
