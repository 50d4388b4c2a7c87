package com.dalsano.server;

import com.britevio.shared.ext.ExtendedServerPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a list of extended server policies to modify. The list starts empty rather than null,
 * but the setter stores whatever reference it is given, null included.
 */
public class ModifyServerPoliciesB2B {

    private List<ExtendedServerPolicy> modPolicies = new ArrayList<>();

    public List<ExtendedServerPolicy> getModPolicies() {
        return modPolicies;
    }

    public void setModPolicies(List<ExtendedServerPolicy> modPolicies) {
        this.modPolicies = modPolicies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModifyServerPoliciesB2B that = (ModifyServerPoliciesB2B) o;
        return modPolicies != null ? modPolicies.equals(that.modPolicies) : that.modPolicies == null;
    }

    @Override
    public int hashCode() {
        return modPolicies != null ? modPolicies.hashCode() : 0;
    }
}
