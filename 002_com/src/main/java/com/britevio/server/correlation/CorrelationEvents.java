package com.britevio.server.correlation;

/**
 * Notifications passed to IServerCorrelationProcessor.onEvent.
 */
public enum CorrelationEvents {
    NODEGROUP_CHANGE //node groups are changed
}
