package com.britevio.server.correlation;

import com.britevio.server.SlaveServerCard;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.List;
import java.util.Map;

/**
 * T is the policy type managed; mutating calls may throw, while getServerPolicy returns null for
 * an unknown ID.
 */
public interface IServerPolicyManager <T extends ServerPolicyTemplate>{

    /**
     * Update policy sent by user
     */
    void updateServerPolicy(T p, String user) throws Exception;

    /**
     * Replace policy
     */
    void replaceServerPolicy(T p) throws Exception;

    /**
     * Set order from user
     */
    void setOrder(List<String> ids) throws Exception;

    /**
     * get server policy
     * @return ServerPolicy or null
     */
    T getServerPolicy(String id);

    /**
     * get all server policies
     */
    List<T> getServerPoliciesOrdered(String user);

    /**
     * delete policy
     */
    void deletePolicy(String id) throws Exception;

    /**
     * get Full Policy IDs
     */
    List<String> getIDs();

    Map<String, T> getAllPolicies();

    /**
     * Status is resolved for the given user.
     */
    ServerPolicyStatus getPolicyStatus(ServerPolicyTemplate p, String user);

    /**
     * Get SlaveServer or null if it is Local one
     */
    SlaveServerCard getSlaveServer(String id);
}
