/*
 * Holds a named list of EventFilters that an event must all pass, and through EventsAndStatus also
 * stores events and reports the highest severity among availability, KPI and other events.
 * addFilter keeps the list free of filters with equal text, and isMatched runs each filter's
 * select in order, stopping at the first failure. The three status getters compute their maximum
 * lazily and cache it in maxAV, maxKPI and maxOther. add, remove and removeAllClosed change the
 * event set and call cleanMaxis, so the next getter call recomputes.
 */
package com.britevio.server.services;

import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.ext.IServiceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class EventFilterGroup extends EventsAndStatus implements IServiceStatus
{
  private String m_name=null;

  /**
   * List of EventFilter
   */
  private ArrayList<EventFilter> m_filters=new ArrayList<EventFilter>();

  public EventFilterGroup(String name)
  {
    m_name=name;
  }
  
  public void setName(String name)
  {
    m_name=name;
  }
  
  public String getName()
  {
    return m_name;
  }

  /**
   * The returned list should be treated as read-only.
   */
  public List<EventFilter> getFilters()
  {
    return m_filters;
  }
  public void clear()
  {
    m_filters.clear();
  }
  public void addFilter(EventFilter filter)
  {
    if(filter==null)
      return;
    for(int i=0;i<m_filters.size();i++)
    {
      // Duplicates are detected through EventFilter.equals, i.e. identical toString text.
      if((m_filters.get(i)).equals(filter))
        return;
    }
    m_filters.add(filter);
  }
  public void addFilters(List<EventFilter> filterList)
  {
    if(filterList==null || filterList.size()<=0)
      return;
    if(filterList.size()>1)
      m_filters.ensureCapacity(m_filters.size()+filterList.size());
    for(int i=0;i<filterList.size();i++)
    {
      addFilter(filterList.get(i));
    }
  }
  public void setFilter(EventFilter filter,int position)
  {
    if(filter==null)
      return;
    // Replaces without the duplicate check that addFilter applies.
    m_filters.set(position,filter);
  }
  public void removeFilter(int position)
  {
    m_filters.remove(position);
  }
  public void removeFilter(EventFilter filter)
  {
    if(filter==null)
      return;
    for(Iterator<EventFilter> it=m_filters.iterator();it.hasNext();)
    {
      EventFilter ef=it.next();
      // Removes only the first filter with the same textual form.
      if(ef.toString().equals(filter.toString()))
      {
        it.remove();
        return;
      }
    }
  }
  
  /**
   * Check, if the event matches the filter. (No need to check the Severity)
   * @param event
   * @return false, if doesn't match one filter
   */
  public boolean isMatched(SEventFwd event)
  {
    // Filters are combined with AND; a group without filters matches no event rather than every
    // event.
    if(m_filters.size()==0)
      return false; // empty filter matches nothing
    boolean isMatched=true;
    for(int j=0; j<m_filters.size(); j++)
    {
      isMatched=isMatched && m_filters.get(j).select(event);
      if(!isMatched)
        break;
    }
    return isMatched;
  }
  public boolean hasFilter(EventFilter filter)
  {
    for(Iterator<EventFilter> it=m_filters.iterator();it.hasNext();)
    {
      EventFilter ef=it.next();
      if(ef.toString().equals(filter.toString()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes all events which are not open ('-') with a non-negative severity
   * and resets the cached status values.
   */
  public void removeAllClosed()
  {
    for(Iterator<SEventFwd> it=m_values.keySet().iterator();it.hasNext();)
    {
      SEventFwd sef=it.next();
      // Keeps only events in state '-' with a non-negative severity; every removed event is taken
      // off the counters and clears the cached maxima.
      if(!('-'==sef.getState() && sef.getSeverityInt()>=0))
      {
        it.remove();
        applyCounter(sef,-1);
        cleanMaxis();
      }
    }
  }

  private Integer maxAV=null;
  private Integer maxKPI=null;
  private Integer maxOther=null;

  @Override
  public int getStatusAV()
  {
    // Computed on first use after cleanMaxis; only events with type A above 0 count, and the scan
    // stops once the maximum reaches 5.
    if(maxAV==null)
    {
      maxAV=0;
      for(Iterator<SEventFwd> it=iterator();it.hasNext();)
      {
        SEventFwd sef=it.next();
        if(sef.getTypeA()>0)
          maxAV=Math.max(maxAV,sef.getSeverityInt());
        if(5==maxAV) // highest severity reached
          break;
      }
    }
    return maxAV;
  }

  @Override
  public int getStatusKPI()
  {
     if(maxKPI==null)
    {
      maxKPI=0;
      for (Iterator<SEventFwd> it=iterator(); it.hasNext();)
      {
        SEventFwd sef=it.next();
        if(sef.getTypeK()>0)
          maxKPI=Math.max(maxKPI,sef.getSeverityInt());
        if(5==maxKPI)
          break;
      }
    }
    return maxKPI;
  }

  @Override
  public int getStatusOther()
  {
    if(maxOther==null)
    {
      maxOther=0;
      for (Iterator<SEventFwd> it=iterator(); it.hasNext();)
      {
        SEventFwd sef=it.next();
             
        // Events count here only when both type A and type K are 0, so a typed event never raises
        // this value.
        if(sef.getTypeK()==0 && sef.getTypeA()==0)
          maxOther=Math.max(maxOther, sef.getSeverityInt());
        if(5==maxOther)
          break;
      }
    }
    return maxOther;
  }
  public void cleanMaxis()
  {
    maxAV=null;
    maxKPI=null;
    maxOther=null;
  }
  public EventsAndStatus getEvents()
  {
    return this;
  }
  
  public Collection<String> getImpactedAgents()
  {
    HashSet set=new HashSet();
    for (Iterator<SEventFwd> it=iterator(); it.hasNext();)
    {
      SEventFwd e=it.next();
      String agentID=e.getT1();
      if(agentID!=null && agentID.length()>0)
        set.add(agentID);
    }
    return set;
  }
  public void invalidateStatus()
  {
  }

  public boolean containsOneOf(Collection<SEventFwd> col)
  {
    for(Iterator<SEventFwd> it=col.iterator(); it.hasNext();)
    {
      SEventFwd se=it.next();
      if(isMatched(se))
        return true;
    }
    return false;
  }

  public boolean equals(Object obj)
  {
    if(obj instanceof EventFilterGroup)
    {
      EventFilterGroup second=(EventFilterGroup) obj;
      if(!this.getName().equals(second.getName()))
        return false;
      if(m_filters.size()!=second.m_filters.size())
        return false;
      // Same size plus containsAll compares the filter lists regardless of order, relying on
      // addFilter keeping them free of duplicates.
      return m_filters.containsAll(second.m_filters);
    }
    return false;
  }

  public int hashCode()
  {
    // Only the name is hashed, which stays consistent with equals because equal groups have equal
    // names.
    if(m_name==null)
      return 0;
    return m_name.hashCode();
  }
  public boolean add(SEventFwd event)
  {
    // The cached maxima are cleared only when the event set actually changed.
    boolean added=super.add(event);
    if(added)
      cleanMaxis();
    return added;
  }
  public boolean remove(SEventFwd o)
  {
    boolean removed=super.remove(o);
    if(removed)
      cleanMaxis();
    return removed;
  }
}
