package com.britevio.server.correlation;

import com.britevio.server.NodeGroupRepository;
import com.britevio.server.ServerEngine;
import com.britevio.server.UserManager;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.NodeGroupForwardFilter;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OutageRelations {

	public OutageRelations() {
		super();
	}

	public Map<String, ServerPolicyTemplate> getAffectedServerPolicies (String user, IServerPolicyManager pm) {
		Map<String, ServerPolicyTemplate> mapPolicies = new HashMap<String, ServerPolicyTemplate>();

		if (UserManager.getInstance().isUserNodeGroupFiltered(user)) {
			Map<String, Object> userSees = ServerEngine.getInstance().getAgentIDs4User(user);
			// A filtered user with no agent id map gets null instead of a map.
			if (userSees == null) {
				mapPolicies = null;
			} else {
				Iterator<Map.Entry<String, ServerPolicyTemplate>> it = pm.getAllPolicies().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, ServerPolicyTemplate> entry = it.next();
					Map<String, Object> polRelatedToAgentIDs = getRelatedAgentIDs(entry.getValue());
					// displays a policy if agentID filters exist and if any of the returned agentIDs are in the list of agentIDs affected by user.
					if (polRelatedToAgentIDs.size() > 0) {
						Iterator<String> it2 = polRelatedToAgentIDs.keySet().iterator();
						while (it2.hasNext()) {
							String agentID = it2.next();
							if (userSees.containsKey(agentID)) {
								mapPolicies.put(entry.getValue().getID(), entry.getValue());
								break;
							}
						}
					} else {
					// if there is no agentIDs-related filter in the policy 
					// we assume that the policy is for ALL agents => to allow any user to see it.
						mapPolicies.put(entry.getValue().getID(), entry.getValue());	
					}
				}
			}
		}

		return mapPolicies;
	}
	
	/**
	 * Collects the agent ids that the policy's node group filters (types 21 and 26) allow. Other
	 * filter types are ignored. Several such filters are intersected: {a1,a2,a3} and {a2,a4} give
	 * {a2}. An empty result looks the same as having no node group filter, so callers then treat
	 * the policy as covering all agents.
	 */
	public Map<String, Object> getRelatedAgentIDs(ServerPolicyTemplate sp) {

		Map<String, Object> map = new HashMap<String, Object>();
		int filterCount = 0;
		Iterator<ForwardFilter> it = sp.getFilters().iterator();
		while (it.hasNext()) {
			ForwardFilter ff = it.next();
			switch (ff.getType()) {
				// node group filters
				case 21:
				case 26: {
					NodeGroupForwardFilter nff = (NodeGroupForwardFilter)ff;
					Map<String, Object> m = NodeGroupRepository.getInstance().getAssociatedAgentIDsMap(nff);
					if (filterCount == 0) {
						map.putAll(m);
					} else {
						map.keySet().retainAll(m.keySet());
					}
					filterCount++;
				} break;
			}
		}
		
		return map;
	}

	public boolean isRelated(ServerPolicyTemplate sp, String user) {
		// Any error counts as not related.
		try {
			Map<String, Object> sp_relatedID = getRelatedAgentIDs(sp);
			// if there is no agentIDs-related filter in the policy 
			// we assume that the policy is for ALL agents => to allow any user to see it.
			if (sp_relatedID.size() == 0) {
				return true;
			} else {
				Map<String, Object> userSees = ServerEngine.getInstance().getAgentIDs4User(user);
				// A user without an agent id map only sees policies that have no node group
				// filter.
				if (userSees != null) {
					Iterator<String> it = sp_relatedID.keySet().iterator();
					while (it.hasNext()) {
						String agentID = it.next();
						if (userSees.containsKey(agentID)) {
							return true;
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return false;
	}

}
