/*
 * Wraps a list of AgentAfoB2B entries, storing the given list reference itself.
 */
package com.dalsano.server;

import java.util.List;

public class AgentAfoB2BList {

    public final List<AgentAfoB2B> afo;

    public AgentAfoB2BList(List<AgentAfoB2B> afo) { this.afo = afo; }
}
