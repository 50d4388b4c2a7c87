package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.SEventFwd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Checks conflicts between discovered AgentCards for the same Host/IP
 */
public class CheckAgentCardsConflicts {
    /**
     * Agent cards sharing the same host/IP pair are collected; those referenced by no active
     * and no acknowledged indication are deleted.
     * @return number of the deleted fantom AgentCards for doubled aids
     */
    public static int doCheck() {
        int removed = 0;
        Map<String, String> ids = new HashMap<String, String> ();
        Map<String, String> hoip = new HashMap<String, String> ();
        Iterator<java.util.Map.Entry<String, AgentCard>> ita =
            ServerEngine.getInstance().getAgentRepository().getAgentCards().entrySet().iterator();
        while (ita.hasNext()) {
            java.util.Map.Entry<String, AgentCard> en = ita.next();
            if (en.getValue().getAgentPort() == 0) {
                continue; //skip agents without a port
            }
            String id = en.getKey();
            StringBuffer sb = new StringBuffer();
            // The grouping key is host and IP joined by '|'; a null part appends as "null".
            sb.append(en.getValue().getAgentHost()).append('|').append(en.getValue().getAgentIP());
            String hoipStr = sb.toString();
            // On a repeat, both the first card seen for this pair and the current one become
            // candidates; later repeats re-add the same first id.
            if (hoip.containsKey(hoipStr)) {
                ids.put(id, hoipStr);
                String firstID = hoip.get(hoipStr);
                ids.put(firstID, hoipStr);
            } else {
                hoip.put(hoipStr, id);
            }
        }
        hoip.clear();
        hoip = null;
        if (ids.size() > 0) {
            Iterator<SEventFwd> it =
                ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false).iterator();
            while (it.hasNext()) {
                SEventFwd sef = it.next();
                // T1 holds the agent id of an indication; any card it references is kept.
                ids.remove(sef.getT1());
                // Stops scanning once every candidate is known to be referenced.
                if (ids.size() == 0) {
                    break;
                }
            }
        }

        if (ids.size() > 0) {
            //ids not referenced by active indications are checked against acknowledged ones
            Iterator<SEventFwd> it =
                ServerEngine.getInstance().getEventsRouter().getEventOperations().getAcknowledgedIndications(false).iterator();
            while (it.hasNext()) {
                SEventFwd sef = it.next();
                ids.remove(sef.getT1());
                if (ids.size() == 0) {
                    break;
                }
            }
        }

        // Cards left here are referenced by neither list; when no card of a group is referenced,
        // all of them are deleted.
        if (ids.size() > 0) {
            Iterator<String> it = ids.keySet().iterator();
            while (it.hasNext()) {
                String agentid = it.next();
                RTLogger.print(2, "Server will delete discovered fantom AgentCard: " + agentid);
                ServerEngine.getInstance().getAgentRepository().deleteAgent(agentid);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Moves all active and acknowledged indications of oldAgentId to newAgentID,
     * also updating the agent node with the host of the new AgentCard when known.
     * @param oldAgentId id of the old AgentCard
     * @param newAgentID id of the new AgentCard
     * @return number of the merged indications
     */
    public static int doMerge(String oldAgentId, String newAgentID) {
        int merged = 0;
        // The host comes only from a locally present new card; without it only T1 is rewritten.
        AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(newAgentID, false);
        String agentHost = null;
        if (ac != null) {
            agentHost = ac.getAgentHost();
        }
        List<SEventFwd> updated = new LinkedList<SEventFwd> ();
        Iterator<SEventFwd> it =
            ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false).iterator();
        while (it.hasNext()) {
            SEventFwd sef = it.next();
            if (sef.getT1().equals(oldAgentId)) {
                sef.setT1(newAgentID);
                if (agentHost != null) {
                    sef.setAgentNode(agentHost);
                }
                updated.add(sef);
            }
        }
        it = ServerEngine.getInstance().getEventsRouter().getEventOperations().getAcknowledgedIndications(false).iterator();
        while (it.hasNext()) {
            SEventFwd sef = it.next();
            if (sef.getT1().equals(oldAgentId)) {
                sef.setT1(newAgentID);
                if (agentHost != null) {
                    sef.setAgentNode(agentHost);
                }
                updated.add(sef);
            }
        }
        // The message is built only when level 3 output is enabled.
        if (RTLogger.getCurrentLevel() >= 3) {
            StringBuffer sb = new StringBuffer();
            sb.append("Merged ").append(updated.size()).append(" indications to the AgentCard ID:").append(newAgentID);
            RTLogger.print(3, sb.toString());
        }
        merged = updated.size();
        // Changes from both lists are saved in one call, made even when nothing matched.
        ServerEngine.getInstance().getEventsRouter().getEventOperations().updateEvents(updated, false);
        return merged;
    }
}
