/*
 * Plain holder of one policy's name, type, agent-side version, server-side version and disabled
 * flag. Every field starts as null or false and changes only through its setter; nothing here
 * validates or compares the values.
 */
package com.britevio.shared;

/**
 * A policy as deployed on an agent, with the agent's and the server's version.
 */
public class PolicyDeployed {

	private String m_policyName = null;
	private String m_policyType = null;
	/**
	 * Both versions are plain strings. Any comparison, for example through
	 * PolicyFactory.getVersionAsInt, is left to the caller.
	 */
	private String m_policyVersionAgent = null;
	private String m_policyVersionServer = null;
	private boolean m_policyDisabled = false;

	public String getPolicyName() {
		return m_policyName;
	}

	public void setPolicyName(String policyName) {
		m_policyName = policyName;
	}

	public String getPolicyType() {
		return m_policyType;
	}

	public void setPolicyType(String policyType) {
		m_policyType = policyType;
	}

	public String getPolicyVersionAgent() {
		return m_policyVersionAgent;
	}

	public void setPolicyVersionAgent(String policyVersionAgent) {
		m_policyVersionAgent = policyVersionAgent;
	}

	public String getPolicyVersionServer() {
		return m_policyVersionServer;
	}

	public void setPolicyVersionServer(String policyVersionServer) {
		m_policyVersionServer = policyVersionServer;
	}

	public boolean isPolicyDisabled() {
		return m_policyDisabled;
	}

	public void setPolicyDisabled(boolean policyDisabled) {
		m_policyDisabled = policyDisabled;
	}
}
