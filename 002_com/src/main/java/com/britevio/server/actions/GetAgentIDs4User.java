/*
 * Returns the agent IDs a named user may see. It returns "*" when the user has no node-group
 * filter. For a filtered user it checks every agent ID in the repository against that user's node
 * groups and returns the visible IDs, one per line.
 */
package com.britevio.server.actions;

import com.britevio.ext.IAction;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Collection;
import java.util.Iterator;

/**
 * Returns the list of agent IDs visible to a particular user.
 */
public class GetAgentIDs4User implements IAction {
    @Override
    public String run(String[] parameters, int timeout) {
        StringBuilder res = new StringBuilder();

        // Exactly one parameter, the user name, is accepted. Anything else gives the error text.
        if (parameters != null && parameters.length == 1) {
            String userName = parameters[0];

            if (!UserManager.getInstance().isUserNodeGroupFiltered(userName)) {
                return "*"; // all agents
            } else {
                // user is filtered
                Collection<String> values = ServerEngine.getInstance().getAgentRepository().getAgentCards().keySet();

                GroupTreeObject nodeGroups = null;

                // The node groups are fetched once and reused for every agent check below.
                nodeGroups = UserManager.getInstance().getNodeGroups(userName);

                for (Iterator<String> it = values.iterator(); it.hasNext(); ) {
                    String id = it.next();

                    if (!UserManager.getInstance().isAgentVisible(userName, id, nodeGroups)) {
                        continue;
                    }

                    // Each ID ends with '\n'. If no agent is visible, the result is an empty
                    // string.
                    res.append(id).append('\n');
                }
            }
        } else {
            res.append("ERROR: Wrong parameters.");
        }

        return res.toString();
    }
}
