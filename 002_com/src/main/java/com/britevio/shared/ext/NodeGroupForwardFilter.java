/*
 * Matches forwarded events by node-group membership rather than by text pattern. The event's agent
 * ID (getT1) is looked up in the agent-ID map returned by the static repository m_NGR. If it
 * misses, the hosts that the static resolver m_RA returns for the event's node are checked against
 * the same map. m_path holds a '|'-separated list of node-group paths, split lazily into m_paths
 * and turnable into read-permission PGItems. Both statics are shared by every instance, so they
 * must be set before matching to get anything but the fallbacks.
 */
package com.britevio.shared.ext;

import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.pg.ObjectType;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.utils.IResolveAgentID;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@Deprecated
@JsonAdapter(ForwardFilterJsonAdapter.class)
public class NodeGroupForwardFilter extends ForwardFilter {
	
	public static final String BYHOST = "BYHOST";

	/**
	 * When null, check matches any non-null agent and checkExternalHosts matches any resolved
	 * host.
	 */
	public static INodeGroupRepository m_NGR = null;
	public static IResolveAgentID m_RA = null;

	protected String m_path = ""; // NG path pattern
	protected Set<String> m_paths = null;
	
	/**
	 * Shared list returned by getExternalHosts when no resolver is set, so callers can read its
	 * size without a null check.
	 */
	protected static ArrayList<AbstractAgentCard> EMPTY_AA_LIST = new ArrayList<>(0);
	
	public static ForwardFilter getInstance(Properties prop) {
		NodeGroupForwardFilter ff = new NodeGroupForwardFilter();

		return ff.init(prop, ff);
	}
	
	/**
	 * ATTRIBUTE is required and throws if absent. FILTER_NUMBER must parse as an integer, and a
	 * missing value also fails, since Integer.valueOf(null) throws.
	 */
	protected ForwardFilter init(Properties prop, NodeGroupForwardFilter ff) {
		ff.m_name = prop.getProperty("NAME", "not specified"); // NAME
		ff.m_description = prop.getProperty("DESCRIPTION", ""); // DESCRIPTION
		
		String attribute = prop.getProperty("ATTRIBUTE"); // ATTRIBUTE
		
		if (attribute == null) {
			throw new RuntimeException("Required attribute ATTRIBUTE not found");
		} else {
			ff.m_attribute = getAttributeNumber(attribute);
		}
		try { // PATTERN
			// The text pattern is always the catch-all "<*>"; the PATTERN property is stored as
			// the node-group path instead, with a missing one becoming "".
			String pattern = "<*>";
			ff.m_pattern = PatternB.getPattern(pattern);
			ff.m_path = prop.getProperty("PATTERN");
			if (ff.m_path == null)
				ff.m_path = "";
		} catch(Throwable t) {
		}
		try { // FILTER_NUMBER
			ff.m_number = Integer.valueOf(prop.getProperty("FILTER_NUMBER"));
		} catch(Throwable t) {
			throw new RuntimeException("FILTER_NUMBER is invalid for the ForwardFilter " + ff.m_name);
		}
		return ff;
	}
	
	@Override
	public PatternMatchResult checkEventR(SEvent se) {
		// Anything that is not an SEventFwd never matches.
		PatternMatchResult isMatched = PatternMatchResult.FALSE;
		
		if (se instanceof SEventFwd) {
			SEventFwd sef = (SEventFwd)se;
			isMatched = check(sef.getT1()); // check agent
			if (!isMatched.isMatch()) // agent doesn't match
				isMatched = checkExternalHosts(sef.getNode()); // check external hosts
		}
		return isMatched;
	}
	
	public PatternMatchResult checkExternalHosts(String host) {
		boolean
			isMatched = false;
		// A null host never matches. If a host resolves to external agents, one of them being in
		// the repository map is enough for a match.
		if (host != null) {
			List<? extends AbstractAgentCard> list = getExternalHosts(host);
			if (list.size() > 0) {
				Map<String,Object> map = m_NGR == null ? null : m_NGR.getAssociatedAgentIDsMap(this);
				for (AbstractAgentCard ac : list)
					if (map == null || map.containsKey(ac.getAgentID())) {
						isMatched = true;
						break;
					}
			}
		}
		// The variable map here is null, while check returns PatternMatchResult.EMPTY.
		return new PatternMatchResult(isMatched, null);
	}
	
	public Map<String,Object> getAllAgentIDs() {
		// Needs m_NGR to be set, since it is dereferenced without a check.
		return m_NGR.getAssociatedAgentIDsMap(this);
	}
	
	public List<? extends AbstractAgentCard> getExternalHosts(String host)
	{
		return m_RA == null ? EMPTY_AA_LIST : m_RA.getExternalHosts(host);
	}
	   
	/** Checks whether the agent belongs to the node groups associated with this filter; matches everything without a repository */
	@Override
	public PatternMatchResult check(String agentID) {
		// A null agent ID never matches, even when no repository is set.
		boolean isMatched = false;
		
		if (agentID != null) {
			if (m_NGR != null) {
				Map<String,Object> map = m_NGR.getAssociatedAgentIDsMap(this);
				isMatched = map.containsKey(agentID);
			} else
				isMatched = true;
		} else
			isMatched = false;

		return new PatternMatchResult(isMatched, PatternMatchResult.EMPTY);
	}
	
	@Override
	public Properties getProperties() { // properties for the filter editor
		Properties p = new Properties();

		// Uses the same keys that init reads, so these properties can rebuild an equivalent
		// filter.
		p.setProperty("FILTER_NUMBER", "" + m_number);
		p.setProperty("NAME", m_name);
		p.setProperty("DESCRIPTION", m_description);
		p.setProperty("ATTRIBUTE", getAttributeName(m_attribute));
		p.setProperty("PATTERN", m_path);
		
		return p;
	}
	
	public void setPaths(String paths) {
		m_path = paths;
		// Clears the cached set so that getPaths re-splits the new string.
		m_paths = null;
	}
	
	public String getPath() {
		return m_path;
	}
	
	public Set<String> getPaths() {
		// m_path must not be null here. Example: "a | b||a" splits on a literal '|' to "a ", " b",
		// "", "a", which gives the set {a, b} after trimming and skipping empties; "" gives an
		// empty set.
		if (m_paths == null) {
			String
				arr[] = m_path.split("\\Q|\\E");
			
			m_paths = new HashSet<>();
			for (String p : arr)
				if (p != null) {
					p = p.trim();
					if (p.length() > 0)
						m_paths.add(p);
				}
		}
		
		return m_paths;
	}
	
	public List<PGItem> convert() {
		// Returns null, not an empty list, when there are no paths.
		List<PGItem> list = null;
		
		Set<String> paths = getPaths();
		if (paths.size() > 0) {
			list = new ArrayList<>(paths.size());
			
			for (String path : paths) {
				PGItem pg = new PGItem(PGEntityPermissionFlag.ENFORCE, PGEntityAction.READ, ObjectType.ngr, path);

				list.add(pg);
			}
		}
		return list;
	}
	
	@Override
	 public boolean equals(Object obj) {
		 if (obj != null && obj instanceof NodeGroupForwardFilter) {
			final NodeGroupForwardFilter other = (NodeGroupForwardFilter)obj;
			// Paths are compared first; only when they are equal does the result fall to the
			// inherited filter equality.
			return !(m_path == null ? other.m_path == null : m_path.equals(other.m_path)) 
				? false 
				: super.equals(obj);
		 }
		 return false;
	}
    
	@Override
	public int hashCode() {
		return super.hashCode() + (m_path == null ? 0 : m_path.hashCode());
	}

}
