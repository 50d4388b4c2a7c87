/*
 * A per-agent summary that always stores indication IDs, so repeated adds or removes of one event
 * count once. Its equality and hash depend only on the agent ID, null included, and never on the
 * counters.
 */
package com.britevio.server.cube;

public class AgentCardStatusSummary extends AbstractEventSummary{
	private String m_agentID = null;
	
	public AgentCardStatusSummary(String agentID) {
		super(true);
		m_agentID = agentID;
	}

	public String getAgentID(){
		return m_agentID;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof AgentCardStatusSummary){
			AgentCardStatusSummary obj2 = (AgentCardStatusSummary)obj;
			return (m_agentID != null ? m_agentID.equals(obj2.getAgentID()) : obj2.getAgentID() == null);
		}else{
			return false;
		}
	}

	@Override
	public int hashCode() {
		return getAgentID() == null ? 0 : getAgentID().hashCode();
	}
}
