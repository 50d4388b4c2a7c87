/*
 * Forward filter whose path set holds agent IDs. check matches an agent that is in that set, and
 * also matches a null agent ID. convert expands each agent into its node-group paths as enforced
 * READ items on ngr objects, with duplicates dropped.
 */
package com.britevio.shared.ext;

import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.pg.ObjectType;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.pg.PGItem;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

@Deprecated
@JsonAdapter(ForwardFilterJsonAdapter.class)
public class AgentIDForwardFilter extends NodeGroupForwardFilter {

	public static ForwardFilter getInstance(Properties prop) {
		AgentIDForwardFilter ff = new AgentIDForwardFilter();
		return ff.init(prop, ff);
	}

	@Override
	public PatternMatchResult check(String agentID) {
		boolean isMatched = true;
		if (agentID != null) {
			isMatched = getPaths().contains(agentID);
		}
		return new PatternMatchResult(isMatched, null);
	}

	@Override
	public List<PGItem> convert() {
		// Stays null, not an empty list, when there are no agent IDs.
		List<PGItem> list = null;
		Set<String> paths = getPaths();
		if (paths.size() > 0) {
			list = new ArrayList<>(paths.size() * 2);
			for (String agentID : paths) {
				List<String> paths4Agent = m_NGR.getNodeGroupPathes(agentID);
				for (String path : paths4Agent) {
					PGItem pg = new PGItem(PGEntityPermissionFlag.ENFORCE, PGEntityAction.READ, ObjectType.ngr, path);
					// The linear contains check relies on PGItem equality, so a path shared by
					// several agents is added once.
					if (!list.contains(pg)) {
						list.add(pg);
					}
				}
			}
		}
		return list;
	}
}
