package com.dalsano.server;

import com.britevio.shared.ext.OutagePolicy;

import java.util.List;

/**
 * Wraps a list of server outage policies with value equality based only on that list.
 */
public class ServerOutagesB2B {

    private List<OutagePolicy> srvOutages;

    public List<OutagePolicy> getSrvOutages() {
        return srvOutages;
    }

    public void setSrvOutages(List<OutagePolicy> srvOutages) {
        this.srvOutages = srvOutages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerOutagesB2B that = (ServerOutagesB2B) o;
        return srvOutages != null ? srvOutages.equals(that.srvOutages) : that.srvOutages == null;
    }

    @Override
    public int hashCode() {
        return srvOutages != null ? srvOutages.hashCode() : 0;
    }
}
