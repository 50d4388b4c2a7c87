/*
 * Outage record; AgentOutageSendTask serializes its fields in declaration order.
 */
package com.britevio.agent;

public class AgentOutage
{
	public String id = null;
	public long duration = -1;
	public long interval = Long.MAX_VALUE;
	public int action = -1;
	public int postactiion = -1;
	public StringBuffer m_filters = new StringBuffer();
}
