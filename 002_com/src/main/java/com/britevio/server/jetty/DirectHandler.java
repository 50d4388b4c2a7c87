/*
 * Serves the /statistic path by building an HTML statistics page from active indications,
 * acknowledged messages, agents and policies, and writes it to the response writer. For any other
 * URL it writes nothing and returns false, so the caller can handle the request. When a username
 * is given, indications pass through EventIterator. For users filtered by node group, the agent
 * IDs are also limited to that user's agent cards.
 */
package com.britevio.server.jetty;

import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.server.ext.EventIterator;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.utils.Statistics;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DirectHandler {
    /**
     * This is the upper bound for both the agent limit and the policy limit read from the request.
     */
    public static final int MAXMAX = 500;

    public boolean handle(String username, String url, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        boolean isFound = true;
        if (url.startsWith("/statistic")) {
            // The limits come from request attributes, not parameters. A missing or unparsable
            // value keeps the default of 10, and a larger value is cut to MAXMAX; for example,
            // maxa=900 gives 500.
            String maxAStr = (String) request.getAttribute("maxa");
            String maxPStr = (String) request.getAttribute("maxp");
            int maxA = 10;
            int maxP = 10;
            if (maxAStr != null) {
                try {
                    maxA = Integer.parseInt(maxAStr);
                } catch (Throwable t) {
                }
            }
            maxA = Math.min(MAXMAX, maxA);

            if (maxPStr != null) {
                try {
                    maxP = Integer.parseInt(maxPStr);
                } catch (Throwable t) {
                }
            }
            maxP = Math.min(MAXMAX, maxP);

            ServerEngine instance = ServerEngine.getInstance();
            List<SEventFwd> col = instance.getEventsRouter().getEventOperations().getActiveIndications(false);
            Iterator<SEventFwd> itOrig = col.iterator();
            Iterator<SEventFwd> it = itOrig;

            // Apply node filtering by user for indications and messages
            if(username != null) {
                it = new EventIterator(itOrig, ServerEngine.getInstance().getForwardManager(), username);
            }

            // ids stays null unless the user is filtered by node group. In that case it holds the
            // IDs of the agent cards the repository returns for that user.
            List<String> ids =null;
            // generate list of agentIDs
            if(username != null && UserManager.getInstance().isUserNodeGroupFiltered(username)) {
                List<AgentCard> listA = ServerEngine.getInstance().getAgentRepository().getAgentCards(username);
                ids = new LinkedList<String>();
                for (AgentCard ac: listA) {
                    ids.add(ac.getAgentID());
                }
            }

            // apply filter on agents by user
            Statistics st = new Statistics(instance.getAgentRepository(), instance.getPolicyRepository(), it, ids);
            st.setMaxAgents(maxA);
            st.setMaxPolicies(maxP);
            // The iterator variable is reused for acknowledged messages, which are fetched for the
            // username even when it is null.
            it = instance.getEventsRouter().getEventOperations().freshGetAcknowledgedMessages(username).iterator();
            st.addStatistic(it);
            String s = st.toHTML();
            response.getWriter().write(s);// got direct reply
        } else {
            isFound = false;
        }
        return isFound;
    }
}
