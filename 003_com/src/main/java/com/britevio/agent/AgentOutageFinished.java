package com.britevio.agent;

/**
 * DTO object for Agent outages that are finished.
 * Only the outage id is sent for it.
 */
public class AgentOutageFinished extends AgentOutage {}
