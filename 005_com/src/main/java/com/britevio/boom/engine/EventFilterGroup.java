/*
 * Groups event filters under a name and decides whether an event passes all of them, recording
 * status as a side effect of each match. addFilter adds filters without duplicates. isMatched,
 * called directly or through containsOneOf, ANDs every filter. On a match it raises the running
 * maximum severity in the AV, KPI or other bucket and records the event's T1 in the
 * impacted-agents list. The maxima are read through the IServiceStatus getters and persist across
 * calls until cleanMaxis resets them, so a caller wanting a fresh status must reset before
 * matching again.
 */
package com.britevio.boom.engine;

import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.ext.IServiceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EventFilterGroup extends EventsAndStatus implements IServiceStatus
{
    private String                  m_name          = null;
    private ArrayList<EventFilter>  m_filters       = new ArrayList<EventFilter>();

    private int                     maxAV           = 0;
    private int                     maxKPI          = 0;
    private int                     maxOther        = 0;

    /**
     * Distinct T1 values of matched forwarded events, in first-seen order; clear() does not empty
     * it.
     */
    private List<String>            m_impactedAgents = new LinkedList<String>();


    public EventFilterGroup(String name)
    {
        m_name = name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public List<EventFilter> getFilters()
    {
        return m_filters;
    }

    @Override
    public void clear()
    {
        m_filters.clear();
    }

    public void addFilter(EventFilter filter)
    {
        if (filter == null) return;
        // Linear scan using EventFilter.equals, so each add costs O(n) and an equal filter is
        // silently ignored.
        for (int i = 0; i < m_filters.size(); i++)
        {
            if (m_filters.get(i).equals(filter)) return;
        }
        m_filters.add(filter);
    }

    public void addFilters(List<EventFilter> filterList)
    {
        if (filterList == null || filterList.size() <= 0) return;

        if (filterList.size() > 1)
        {
            m_filters.ensureCapacity(m_filters.size() + filterList.size());
        }
        for (int i = 0; i < filterList.size(); i++)
        {
            addFilter(filterList.get(i));
        }
    }

    public void setFilter(EventFilter filter, int position)
    {
        if (filter == null) return;

        m_filters.set(position, filter);
    }

    public void removeFilter(int position)
    {
        m_filters.remove(position);
    }

    public void removeFilter(EventFilter filter)
    {
        if (filter == null) return;

        for (Iterator<EventFilter> it = m_filters.iterator(); it.hasNext(); )
        {
            EventFilter ef = it.next();
            // Matches by toString rather than equals, and stops after the first match, so only one
            // such filter is removed.
            if (ef.toString().equals(filter.toString()))
            {
                it.remove();
                break;
            }
        }
    }

    // it is ONLY FILTER not as equals method. it means just check matching of filters to the event. event may be not active.
    public boolean isMatched(SEvent event)
    {
        if (m_filters.size() == 0) return false; // empty group - nothing matched

        boolean isMatched = true;
        for (int j = 0; j < m_filters.size(); j++)
        {
            // Each filter's select gets null for its first two arguments; the loop stops at the
            // first filter that rejects, so a group is an AND of its filters.
            isMatched = isMatched && (m_filters.get(j)).select(null, null, event);
            if (!isMatched) break;
        }
        if (isMatched)
        {
            // Maxima are raised only for events in state '-'; a matched event in another state
            // still returns true and still records its T1.
            if (event.getState() == '-')
            {
                // Bucket choice is exclusive and ordered: a positive TypeA wins even if TypeK is
                // also positive, e.g. TypeA 1, TypeK 2, severity 4 raises only maxAV to 4.
                if (event.getTypeA() > 0)
                {
                    maxAV = Math.max(maxAV, event.getSeverityInt());
                }
                else if (event.getTypeK() > 0)
                {
                    maxKPI = Math.max(maxKPI, event.getSeverityInt());
                }
                else
                {
                    maxOther = Math.max(maxOther, event.getSeverityInt());
                }
            }
            if (event instanceof SEventFwd)
            {
                String sef = ((SEventFwd)event).getT1();
                if (sef != null && !m_impactedAgents.contains(sef)) m_impactedAgents.add(sef);
            }
            return true;
        }
        return false;
    }

    public boolean hasFilter(EventFilter filter)
    {
        for (Iterator<EventFilter> it = m_filters.iterator(); it.hasNext(); )
        {
            EventFilter ef = it.next();
            if (ef.toString().equals(filter.toString())) return true;
        }
        return false;
    }

    //for IServiceStatus
    @Override
    public int getStatusAV()
    {
        return maxAV;
    }

    @Override
    public int getStatusKPI()
    {
        return maxKPI;
    }

    @Override
    public int getStatusOther()
    {
        return maxOther;
    }

    public void cleanMaxis()
    {
        maxAV = 0;
        maxKPI = 0;
        maxOther = 0;
    }

    public List<String> getImpactedAgents()
    {
        return m_impactedAgents;
    }

    @Override
    public EventsAndStatus getEvents()
    {
        return this;
    }

    @Override
    public void invalidateStatus()
    {
    }

    @Override
    public boolean containsOneOf(Collection col)
    {
        // Every element is cast to SEvent; the scan returns at the first match, so only events up
        // to that one update the maxima.
        for (Iterator it = col.iterator(); it.hasNext(); )
        {
            SEvent se = (SEvent)it.next();
            if ( isMatched(se) == true ) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof EventFilterGroup)
        {
            EventFilterGroup second = (EventFilterGroup)obj;
            if ((getName().equals(second.getName())) && (m_filters.size() == second.m_filters.size()))
            return m_filters.containsAll(second.m_filters);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        if (m_name == null) return 0;
        return m_name.hashCode();
    }
}
