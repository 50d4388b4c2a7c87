/*
 * Runnable unit of remote work for an agent: streams are set before it runs, isReady and getResult
 * report the outcome, and the expire methods bound how long it may wait.
 */
package com.britevio.server;

import com.britevio.sa.ExecResult;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.net.Socket;

public abstract interface IRemoteProcessing
  extends Runnable
{
  public abstract void setInputOutput(SDataInputStream in, SDataOutputStream out);
  
  public abstract AgentCard getAgentCard();
  
  public abstract boolean isReady();
  
  public abstract ExecResult getResult();
  
  public abstract long getInitTime();
  
  public abstract void sendToFirewalled(Socket socket)
    throws Throwable;
  
  public abstract void failedToProcess(Throwable cause);
  
  public abstract long getExpireTime();
  
  public abstract void extendExpireTimePlus10Minutes();
  
  public abstract boolean isExpired();
}
