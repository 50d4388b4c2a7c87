/*
 * Declares operations over agent cards of type T, extending IResolveAgentID: cards are fetched by
 * agent id or user id, saved, deleted and tracked in a pending map.
 */
package com.britevio.shared.utils;

import com.dalsano.AgentInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface IAgentManager<T> extends IResolveAgentID {
	public List<T> getLocalAgentCards (String userId) ;
	public T getAgentCard (String agentId) ;
	/**
	 * Returns a List, unlike the getAgentCard overloads, which return a single T.
	 */
	public List<T> getLocalAgentCard (String agentId, int mode) ;
	public T getAgentCard (String agentId, int mode) ;
	public List<T> getAgentCards (String userId) ;
	public void addExternalHost (String uid, String host) ;
	public List<T> getExternalHostsLocalOnly (String userId) ;
	public T getLocalAgentCard (String agentId, boolean checkConnected) ;
	public void checkPending () ;
	public void saveAgentCard (T ac) ;
	/**
	 * The only method here declared to throw a checked exception.
	 */
	public void createAgentCard (T ac, String uid) throws Exception;
	public void setAgentsOffline (String uid) ;
	/**
	 * Pending cards come back as a ConcurrentHashMap keyed by String.
	 */
	public ConcurrentHashMap<String, T> getAgentCardsPending ();
	public void putAgentCard (T agentInfo);
	/**
	 * Takes the concrete AgentInfo type rather than T.
	 */
	public void addPendingIP(AgentInfo ai);
	public boolean isHostNameOrIPKnown (String agentId) ;
	public void removeFwdAgentCards(String comHost) ;
	public void removeFwdAgentCard(String agentId);
	public T updateFrom (T ac, String uid) ;
	public void saveAgentCard_notifySingle (T ac) ;
	public boolean deleteAgents (List<String> agentIds) ;
	public T getAgentCardVirtual (String virtualHost, String agentId) ;
	public void deleteAgent (String agentId) ;
	public void saveAgentCard_noNotification (T ac) ;
	public boolean approveAgent (String agentId) ;
	public int getRealAgentCardsCount () ;
}
