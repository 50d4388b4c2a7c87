/*
 * Declares the server's event-processing contract, extending IGetEvent. Callers submit new events
 * from agents, forwarded events from slave servers, or single internal events. They acknowledge,
 * reopen, update and archive events by id or in batches, and look up single active or acknowledged
 * events. Annotations can be read and marked for saving per event. The contract also covers
 * finishing alerts and querying whether the processor is available.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.IGetEvent;
import com.britevio.sa.FA;
import com.britevio.shared.Annotation;
import com.britevio.shared.SEventFwd;

import java.util.Collection;
import java.util.List;

public abstract interface IEventProcessor
  extends IGetEvent
{
  public abstract void submitNewMessage(List<SEventFwd> events, AgentCard agentCard);
  
  public abstract void submitFwdMessage(List<SEventFwd> events, SlaveServerCard slaveServerCard);
  
  public abstract void submitNewMessageInternal(SEventFwd event);
  
  public abstract void acknowledge2(List<String> eventIds, String user);
  
  /**
   * Acknowledges one event with an explicit state and user; the overload below takes a batch tied
   * to a slave server.
   */
  public abstract void acknowledgeFwd(String eventId, char state, String user);
  
  public abstract void acknowledgeFwd(List<SEventFwd> events, SlaveServerCard slaveServerCard);
  
  public abstract List<String> updateEvents(List<SEventFwd> events, boolean flag);
  
  public abstract void reopenIndi(List<String> eventIds, String user);
  
  public abstract void updateEventsManual(List<SEventFwd> events, String user);
  
  public abstract void archive2(Collection<String> eventIds, boolean flag);
  
  public abstract SEventFwd getActive(String eventId);
  
  public abstract SEventFwd getAcknowledged(String eventId);
  
  public abstract void setAlertFinished(List<FA> alerts);
  
  public abstract boolean isAvailable();
  
  public abstract List<String> getAnnotations(String eventId);
  
  public abstract void markToSaveAnnotations(String eventId, Annotation annotation);
  
  public abstract void markToSaveAnnotations(String eventId, List<Annotation> annotations);
  
  public abstract void setAnnotationFlag(String eventId);
}
