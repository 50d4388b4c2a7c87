package com.dalsano.server;

import com.britevio.shared.ext.AgentOutagePolicy;

import java.util.List;

/**
 * Wraps a list of agent outage policies with value equality based on that list alone.
 */
public class AgentOutagesB2B {

    private List<AgentOutagePolicy> agtOutages;

    public List<AgentOutagePolicy> getAgtOutages() {
        return agtOutages;
    }

    public void setAgtOutages(List<AgentOutagePolicy> agtOutages) {
        this.agtOutages = agtOutages;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AgentOutagesB2B that = (AgentOutagesB2B) o;
        return agtOutages != null ? agtOutages.equals(that.agtOutages) : that.agtOutages == null;
    }

    @Override
    public int hashCode() {
        return agtOutages != null ? agtOutages.hashCode() : 0;
    }
}
