/*
 * Tracks which server the agent should talk to among a main, a backup and a slave, and switches
 * after repeated connection failures. updateCurrentServerStatus counts consecutive failures. Once
 * they exceed maxRetryCount, fallbackSwitchServer picks the next server and the Netty client is
 * restarted against it. Setting a non-null slave switches to it at once.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.ServerInfo;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentServersInfo
{
    private ServerInfo mainServer, backupMasterServer, slaveServer;
    private ServerInfo current = null;
    private int maxRetryCount = 5; //default value
    //last reported connection state of the current server
    private AtomicBoolean isCurrentServerConnected = new AtomicBoolean(false);
    private AtomicInteger failedConnectionAttempts = new AtomicInteger(0);

    public AgentServersInfo(ServerInfo mainServer, int maxRetryCount)
    {
        this.mainServer = mainServer;
        this.current = this.mainServer;
        this.maxRetryCount = maxRetryCount;
    }

    public ServerInfo getMainServer()
    {
        return mainServer;
    }

    public void setMainServer(ServerInfo mainServer)
    {
        this.mainServer = mainServer;
    }

    public ServerInfo getBackupMasterServer()
    {
        return backupMasterServer;
    }

    public void setBackupMasterServer(ServerInfo backupMasterServer)
    {
        this.backupMasterServer = backupMasterServer;
    }

    public ServerInfo getSlaveServer()
    {
        return slaveServer;
    }

    public void setSlaveServer(ServerInfo slaveServer)
    {
        this.slaveServer = slaveServer;
        // A non-null slave becomes current immediately with a fresh failure count; this does not
        // restart the Netty client.
        if(slaveServer!=null)
        {
            this.current = this.slaveServer;
            this.failedConnectionAttempts.set(0);
            RTLogger.print(1,"switched to Slave server " + current.getHost() + ":" + current.getPort());
        }
    }

    public boolean isCurrentServerOK()
    {
        return isCurrentServerConnected.get();
    }

    public void updateCurrentServerStatus(boolean connected)
    {
        // compareAndSet succeeds only when the state flips, so this logs once per transition, not
        // once per report.
        if(isCurrentServerConnected.compareAndSet(!connected,connected))
        {
           RTLogger.getStaticLogger().info("Server connected={} {}",connected,current);
        }
        if(connected)
            failedConnectionAttempts.set(0);
        else
        {
            failedConnectionAttempts.incrementAndGet();
            // Prints on every 60th consecutive failure.
            if(failedConnectionAttempts.get()%60 == 0) System.out.println(current + " count = " + failedConnectionAttempts.get());
            // Example with maxRetryCount 5: the sixth consecutive failure triggers a switch, and a
            // false return leaves the client as it is.
            if((failedConnectionAttempts.get() > maxRetryCount)
                && fallbackSwitchServer())
            {
                //restart the netty client
                if(AgentEngine.getInstance().getNettyEndpoint() != null)
                    AgentEngine.getInstance().getNettyEndpoint().startNettyClient(getCurrentServer());
            }
        }
    }

    public ServerInfo getCurrentServer()
    {
        return current;
    }

    public boolean fallbackSwitchServer()
    {
        boolean switched = false;
        // Main moves to backup when one exists, and backup or slave moves back to main. current is
        // compared by reference, so a current still on a replaced main counts as not main.
        if(current == mainServer && backupMasterServer != null)
        {
            failedConnectionAttempts.set(0);
            current = backupMasterServer;
            switched = true;
            RTLogger.print(1,"switched to Backup server " + current.getHost() + ":" + current.getPort());
        }
        else if(current != mainServer)
        {
            failedConnectionAttempts.set(0);
            current = mainServer;
            switched = true;
            RTLogger.print(1,"switched to Main server " + current.getHost() + ":" + current.getPort());
        }
        else
        {
            // Main with no backup: only the counter resets, so another maxRetryCount+1 failures
            // pass before the next try, and returning false means no restart.
            failedConnectionAttempts.set(0);
            RTLogger.print(1,"reset fail count on server " + current.getHost() + ":" + current.getPort());
        }
        return switched;
    }
    
}
