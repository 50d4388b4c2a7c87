/*
 * Captures an event's ID, TypeA and TypeK values, severity and server time when constructed.
 * Instances are equal when ID and server time both match and hash by ID alone, so equal objects
 * share a hash. They order by server time, and any non-EventStatus compares as 0.
 */
package com.britevio.boom.engine;

import com.britevio.shared.SEvent;

public class EventStatus implements Comparable
{
    public String   m_id = null;
    public int      m_type_a = 0;
    public int      m_type_k = 0;
    public int      m_severity = 0;
    public long     m_stime = 0L;

    public EventStatus(SEvent e)
    {
        m_id      = e.getID();
        m_type_a  = e.getTypeA();
        m_type_k  = e.getTypeK();
        m_severity= e.getSeverityInt();
        m_stime   = e.getSTime();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EventStatus)) return false;
        EventStatus objEV = (EventStatus)obj;
        if (m_id.equals(objEV.m_id) && m_stime == objEV.m_stime) return true;
        return false;
    }

    @Override
    public int compareTo(Object o)
    {
        if (!(o instanceof EventStatus)) return 0;
        return Long.compare(m_stime, ((EventStatus)o).m_stime);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }
}
