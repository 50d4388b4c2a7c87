package com.dalsano.server.cli.cmds.agt;

import com.britevio.shared.AbstractAgentCard;

/**
 * An agent card as the CLI reads it from the server; printed as one line of the columns
 * AgentID, hostname, IP, OS and SlaveServer, separated by tabs.
 */
public class AgentCardLite extends AbstractAgentCard {

    @Override
    public String toString() {
        return m_agentID + "\t" + m_hostname + "\t" + m_hostIP + "\t" + m_os + "\t" + (m_server == null ? "" : m_server);
    }
}
