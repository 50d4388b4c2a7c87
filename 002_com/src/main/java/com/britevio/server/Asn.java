package com.britevio.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents one or more "map-only" assignment for concrete agent(s)
 * 
 * 
 */
public class Asn {
	
	private String m_name = null;
	private String m_type = null;
	private String m_id = null;
	/**
	 * Used as a set of agent IDs; values are always null.
	 */
	private Map<String,String> m_agents = new HashMap<String,String>(); 
	
	/**
	 * 
	 * @param name (policy name)
	 * @param type (pkg,mon,msg)
	 * @throws Exception for null arguments
	 */
	public Asn(String name, String type) throws Exception {
		if(name == null || type == null )
			throw new Exception("Both assignment's name and type must be not null");
		m_name = name;
		m_type = type;
		// The ID is "type_name", e.g. "mon_demo4". equals and hashCode use only this, so the agent
		// IDs do not affect equality.
		m_id = m_type + "_" + m_name;
	}
	
	/**
	 * 
	 * @param name (policy name)
	 * @param type (pkg,mon,msg)
	 * @param agentIDs string list of agent ids separated with , 
	 * @throws Exception for null arguments
	 */
	public Asn(String name, String type, String agentIDs) throws Exception {
		this(name,type);
		addAgentIDs(agentIDs);
	}

	
	/**
	 * Adds one (or more)  agentIDs to the assignment
	 * 
	 * @param agentIDs string list of agent ids separated with , 
	 */
	public void addAgentIDs(String agentIDs) {
		if(agentIDs != null ) {
			// Splits on commas without trimming, so "a1, a2" stores " a2", and an empty string
			// adds "" as an ID.
			String[] arr = agentIDs.split(",");
			for (int i = 0; i < arr.length; i++) {
				m_agents.put(arr[i] , null);
			}
		}
	}

	public void addAgentIDs(Asn asn) {
		m_agents.putAll(asn.m_agents);
	}

	public void removeAgentIDs(String agentIDs)  {
		if(agentIDs != null ) {
			String[] arr = agentIDs.split(",");
			for (int i = 0; i < arr.length; i++) {
				m_agents.remove(arr[i]);
			}
		}
	}

	public void removeAgentIDs(Asn asn)  {
		Iterator<String> it = asn.m_agents.keySet().iterator();
		while(it.hasNext()) {
			String id = it.next();
			m_agents.remove(id);
		}
	}
	
	public Collection<String> getAgentIDs() {
		return m_agents.keySet() ;		
	}
	
	public String getAgentIDsString() {
		// Otherwise the IDs are joined by commas in HashMap order, which is not the order they
		// were added in.
		if(m_agents.size() == 0 )
			return "";
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = getAgentIDs().iterator();
		while(it.hasNext()) {
			String aid = it.next();
			sb.append(aid);
			if(it.hasNext())
				sb.append(',');
		}
		return sb.toString();		
	}

	public boolean isEmpty() {
		return m_agents.size() == 0 ;
	}

	
	
	/**
	 * @return m_name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return m_type
	 */
	public String getType() {
		return m_type;
	}
	
	/**
	 * @return true if the name and the type are equal to the obj's ones
	 */
	@Override
	public boolean equals(Object obj) {
		if( obj != null && obj instanceof Asn ) {
			Asn asn = (Asn) obj ;
			return (m_id.equals(asn.m_id));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return m_id.hashCode();
	}
	
	
	/**
	 * Example format id of the assignment: 
	 * mon_demo4
	 */
	@Override
	public String toString() {
		return m_id;
	}
}
