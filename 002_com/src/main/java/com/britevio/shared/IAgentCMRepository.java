/*
 * Contract for reading, reloading and saving AgentCardCM records, one at a time or as a
 * collection. The collection save reports failures as SQLException, and the single save reports
 * them as any Exception.
 */
package com.britevio.shared;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * Custom attributes (AgentCardCM) of the agents.
 */
public interface IAgentCMRepository {
	public void reloadAgentCardCM();

	public Map<String, AgentCardCM> getAgentCardCMLocalOnly();

	public Map<String, AgentCardCM> getAgentCardCM();

	public Map<String, String> getAgentCardCMLabels();

	public AgentCardCM getAgentCardCM(String agentID);

	public void saveAgentCardCM(AgentCardCM acm) throws Exception;

	public void saveAgentCardCM(Collection<AgentCardCM> list) throws SQLException;
}
