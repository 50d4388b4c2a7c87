/*
 * Drops events from external hosts whose every known host entry is unusable. An event is caught
 * only when its node differs from its agent node and the repository lists external hosts for that
 * node, and none of them is both approved and not disabled.
 */
package com.britevio.server.correlation;

import com.britevio.server.AgentCard;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.utils.IAgentManager;

import java.util.List;
import java.util.Objects;

public class ExternalHostsDropProcessor implements IServerCorrelationProcessor {

    private IAgentManager<AgentCard> agentRepository;


    public ExternalHostsDropProcessor(IAgentManager<AgentCard> agentRepository) {
        this.agentRepository = agentRepository;
        // The result of this lookup is discarded.
        this.agentRepository.getExternalHostsLocalOnly("");
    }

    @Override
    public boolean checkAndProcess(SEventFwd sef, AgentCard ac) {
        boolean process = false;

        // Events whose node equals the agent node are never caught here.
        if (!Objects.equals(sef.getNode(), sef.getAgentNode())) {
            List<AgentCard> externals = agentRepository.getExternalHostsLocalOnly(sef.getNode());
            if (externals != null && !externals.isEmpty()) {
                // if all nodes are disabled remove the event
                process = !externals.stream()
                    .anyMatch(agentCard ->  agentCard.isApproved() && !agentCard.isDisabled());
            }
        }
        return process;
    }

    @Override
    public boolean checkAndProcessInternal(SEventFwd sef) {
        return false;
    }

    @Override
    public boolean isStopProcessing() {
        return true; //as soon as external host will be proceeded it should not be processed anymore
    }

    @Override
    public boolean onEvent(CorrelationEvents event) {
        return false;
    }
}
