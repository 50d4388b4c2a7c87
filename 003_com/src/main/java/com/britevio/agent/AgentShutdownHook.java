/*
 * Shutdown task that asks the AgentEngine to close its server sockets and then to store its
 * queues, logging at the start and the end.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;

public class AgentShutdownHook implements Runnable
{
    private final AgentEngine agentEngine;

    public AgentShutdownHook(AgentEngine agentEngine)
    {
        this.agentEngine = agentEngine;
    }

    @Override
    public void run()
    {
        RTLogger.print(1, "CTRL-C. Shutdown starts.");
        agentEngine.shutdownServerSocket();
        agentEngine.storeQueues();
        RTLogger.print(1, "Shutdown done.");
    }
}
