package com.britevio.server.correlation;

import com.britevio.server.AgentCard;
import com.britevio.shared.SEventFwd;

/**
 * Check methods return true when they acted on the event; isStopProcessing then decides whether
 * later processors still run.
 */
public interface IServerCorrelationProcessor{

    /**
     *  Check and execute Action for Event and (or no) Agent
     */
    boolean checkAndProcess(SEventFwd sef, AgentCard ac);

    /**
     *  check internal ServerProcess Messages (Alarms etc)
     */
    boolean checkAndProcessInternal(SEventFwd sef);

    /**
     * Check if further processing should be stopped
     */
    boolean isStopProcessing();

    /**
     * @return true if processed
     */
    boolean onEvent(CorrelationEvents event);
}
