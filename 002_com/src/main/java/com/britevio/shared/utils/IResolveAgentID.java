package com.britevio.shared.utils;

import com.britevio.shared.AbstractAgentCard;

import java.util.List;
import java.util.Map;

/**
 * Looks up agent cards by agent ID, and external hosts by hostname or IP.
 */
public interface IResolveAgentID<T extends AbstractAgentCard> {

	public T getAgentCardByID(String agentID);

	public Map<String, T> getAgentCards();

	public List<T> getExternalHosts(String hostOrIP);

	/**
	 * Returns the display name of the agent.
	 */
	public String resolve(String agentID);
}
