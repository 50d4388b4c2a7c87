/*
 * Applies events to a set of agent cards on a background thread. run first registers this job as
 * an event update listener, then indexes the cards by ID, or by every hostname for external cards.
 * It applies each active event with weight +1 and finally applies -1 for events that closed during
 * the scan and had been counted. update collects closed events from the listener thread into a
 * concurrent set that run reads afterwards. isFinished turns true only after run ends, whether it
 * succeeded or failed.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.dialogs.ISEventUpdateListener;
import com.britevio.ctrl.sc.IRunnableExt;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.utils.HashMapMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EventStatusRefreshJob implements IRunnableExt, ISEventUpdateListener
{
    /**
     * Volatile so a polling thread sees the flag set in the worker thread's finally block.
     */
    volatile boolean isFinished = false;
    Collection<AgentCard> m_agentsToRefresh = null;
    /**
     * Filled by the listener thread while run() reads it. A concurrent hash set, as SEvents are
     * not comparable and compare equal by ID.
     */
    Collection<SEvent> m_closedEventsCache =  ConcurrentHashMap.newKeySet();

    public EventStatusRefreshJob(Collection<AgentCard> agentsToRefresh)
    {
        m_agentsToRefresh = agentsToRefresh;
    }

    @Override
    public boolean isFinished()
    {
        return isFinished;
    }

    @Override
    public void run()
    {
        long start = System.currentTimeMillis();
        try
        {
            // Registered before the active map is read, so events closing during the scan land in
            // the cache and can be subtracted below.
            Repository.getEventProvider().registerSEventUpdateLitener(this);
            HashMapMap<String, AgentCard> acMapByIDorName = new HashMapMap<String, AgentCard>();
            
            for (AgentCard ac : m_agentsToRefresh)
            {
                if (!ac.isExternal()) acMapByIDorName.putV(ac.getID(), ac);
                else
                {
                    Set<String> hostnames = AgentCard.getAllHostnames(ac);
                    for (String host : hostnames) acMapByIDorName.putV(host, ac);
                }

            }
            Map<String, SEvent> allActive = Repository.getEventProvider().getActiveMap();
            Set<SEvent> counted = new HashSet<SEvent>();
            for (Iterator<Map.Entry<String, SEvent>> it = allActive.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<String, SEvent> entry = it.next();
                // Every active entry is cast to SEventFwd, which processSEvent needs for getT1.
                SEventFwd se = (SEventFwd)entry.getValue();
                processSEvent(acMapByIDorName, se, 1);
                counted.add(se);
            }
            
            for (Iterator<SEvent> it = m_closedEventsCache.iterator(); it.hasNext(); )
            {
                SEvent se = it.next();
                // Only closed events that were counted as active are subtracted, so an event seen
                // closed but never counted does not push a card below its real total.
                if (counted.contains(se)) processSEvent(acMapByIDorName, (SEventFwd)se, -1);
            }
        }
        catch (Throwable e)
        {
            RTLogger.print(5, "", e);
        }
        finally
        {
            isFinished = true;
            Repository.getEventProvider().unregisterSEventUpdateLitener(this);
            long delta = (System.currentTimeMillis() - start);
            // Integer division, e.g. 2500 ms logs as 2.
            RTLogger.print(4, "EventStatusRefreshJob job time(sec): " + (delta/ 1000));
        }
    }

    private void processSEvent(HashMapMap<String, AgentCard> acMapByIDorName, SEventFwd se, int addOrdel)
    {
        Map<AgentCard, Object> realAC = acMapByIDorName.getHashMap(se.getT1());
        if (realAC != null)
        {
            for (AgentCard acr : realAC.keySet())
            {
                acr.applyEvent(se, addOrdel);
            }
        }

        Map<AgentCard, Object> extAC = acMapByIDorName.getHashMap(se.getNode());
        // The reference check skips the second pass when both lookups return the same map, so a
        // card is not applied twice for one event.
        if (extAC != null && extAC != realAC)
        {
            for (AgentCard acv : extAC.keySet())
            {
                acv.applyEvent(se, addOrdel);
            }
        }
    }
    
    @Override
    public void cleanAll()
    {
    }

    @Override
    public void update(Set<SEvent> set)
    {
        for (SEvent se : set)
        {
            update(se);
        }
    }
    
    @Override
    public void update(SEvent se)
    {
        if (se.isActive() == false)
        {
            m_closedEventsCache.add(se);
        }
    }

    @Override
    public void start()
    {
        Thread tr = new Thread(this);
        tr.setName("EventStatusRefreshJob");
        tr.start();
    }
}
