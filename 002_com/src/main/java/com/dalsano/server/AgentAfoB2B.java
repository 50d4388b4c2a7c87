/*
 * Pairs an agent ID with its last-seen time in final public fields.
 */
package com.dalsano.server;

public class AgentAfoB2B {

    public final String id;
    public final long lastTimeOnline;

    public AgentAfoB2B(String id, long lastSeen) { this.id = id; this.lastTimeOnline = lastSeen; }
}
