package com.dalsano.server;

import java.util.List;

/**
 * Holds a list of agent cards; the list stays null until setAgents is called.
 */
public class AgentCardB2BList {

    private List<AgentCardB2B> agents;

    public List<AgentCardB2B> getAgents() {
        return agents;
    }

    public void setAgents(List<AgentCardB2B> agents) {
        this.agents = agents;
    }
}
