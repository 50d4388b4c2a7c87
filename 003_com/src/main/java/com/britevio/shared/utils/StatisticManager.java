/*
 * Builds JavaScript source that assigns HTML statistic tables to string variables, one table per
 * variable: a global top-agent table, per-agent detail tables, a global top-policy table and
 * per-policy detail tables. Callers first hand over the agent and policy statistic maps, then pass
 * the ordered agents or policies to show. Row order comes from the caller, except for conditions
 * inside a policy, which are sorted here by count. Names come from the optional agent and
 * condition resolvers, and each text cell is HTML-escaped and then passed through EscapeChars
 * before it is placed inside a double-quoted JavaScript literal.
 */
package com.britevio.shared.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatisticManager {

	/**
	 * Keyed by agent ID and by policy name respectively, and null until addAgentStatistic or
	 * addPolicyStatistic runs. The agent methods read the first map and the policy methods read
	 * the second, so those calls must come before the matching HTML is built.
	 */
	private Map<String,AStatisticClass> m_agentStats = null;
	private Map<String,PStatisticClass> m_policyStats = null;
	/**
	 * Either resolver may be null: agents then keep the name supplied by the caller, and
	 * conditions get an empty name.
	 */
	private IResolveAgentID m_agentIdResolver = null;
	private IResolveConditionID m_conditionIdResolver = null;
	/**
	 * Marker value checked by sortConditions; any other value keeps ascending order.
	 */
	private static String DESCENDING = "DESCENDING";
	private EscapeChars m_escapeCharacters = null;
	/**
	 * Lists passed to EscapeChars.escape for every text cell: double quote and backslash as
	 * characters to escape, CR and LF as characters to ignore, for the double-quoted literal each
	 * cell is written into.
	 */
	private List<Character> m_chars2ignore = null;
	private List<Character> m_chars2escape = null;

	
	public StatisticManager(IResolveAgentID ra, IResolveConditionID rc) {
		m_agentIdResolver = ra;
		m_conditionIdResolver = rc;
		m_escapeCharacters = new EscapeChars();
		m_chars2escape = new LinkedList<Character>();
		m_chars2escape.add(Character.valueOf('"'));
		m_chars2escape.add(Character.valueOf('\\'));
		m_chars2ignore = new LinkedList<Character>();
		m_chars2ignore.add(Character.valueOf('\n'));
		m_chars2ignore.add(Character.valueOf('\r'));
		
	}
	
	public IResolveAgentID getAgentIdResolver() {
		return m_agentIdResolver;
	}

	public void setAgentIdResolver(IResolveAgentID mAgentIdResolver) {
		this.m_agentIdResolver = mAgentIdResolver;
	}

	public IResolveConditionID getConditionIdResolver() {
		return m_conditionIdResolver;
	}

	public void setConditionIdResolver(IResolveConditionID mConditionIdResolver) {
		this.m_conditionIdResolver = mConditionIdResolver;
	}

	/**
	 * Stores the caller's map itself, not a copy, so later changes to it show up in HTML built
	 * afterwards; a second call replaces the first map.
	 */
	public void addAgentStatistic(Map<String,AStatisticClass> agentStats) {
		m_agentStats = agentStats;
	}
	
	public void addPolicyStatistic(Map<String,PStatisticClass> policyStats) {
		m_policyStats = policyStats;
	}
	
	public AStatisticClass getAgentStats(String agentID) {
		return m_agentStats.get(agentID);
	}
	
	/**
	 * Returns var topAgentsHTML="<table>...</table>"; followed by a newline. Each topAgents
	 * element is {agentID, agentName}, and rows follow list order. topCount appears only in the
	 * header text, so the number of rows is topAgents.size(). Every listed ID needs an entry in
	 * the agent statistics map.
	 */
	public String getTopAgentsHTML(int topCount, List<String[]> topAgents) {
		StringBuffer sbTopAgents = new StringBuffer();
		sbTopAgents.append("var topAgentsHTML=\"");

		sbTopAgents.append("<table id=TOP_A_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		
		// table header
		sbTopAgents.append("<tbody>");
		sbTopAgents.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		// There are two header rows. ID and name sit under the agent group, Total plus six
		// severity columns sit under the seven-wide Related Indications group, and Related
		// Policies spans both rows. That gives ten columns, which each data row fills.
		sbTopAgents.append("<td  colspan='2'><b>Top " + topCount + " Agents").append("</b></td>");
		sbTopAgents.append("<td colspan='7'><b>Related Indications").append("</b></td>");
		sbTopAgents.append("<td rowspan='2'><b>Related<br>Policies").append("</b></td>");
		sbTopAgents.append("</tr>");
		sbTopAgents.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		sbTopAgents.append("<td bgcolor='#C0C0C0'><b>ID").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#C0C0C0'><b>Agent Name").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#C0C0C0'><b>Total").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#C0C0C0'><b>Unknown").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#A6DF73'><b>Normal").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#8BA3C7'><b>Warning").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#EFE61E'><b>Minor").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#E6AA68'><b>Major").append("</b></td>");
		sbTopAgents.append("<td bgcolor='#FF3738'><b>Critical").append("</b></td>");
		sbTopAgents.append("</tr>");
		sbTopAgents.append("</tbody>");
		
		sbTopAgents.append("<tfoot>");
		for (int i=0; i<topAgents.size(); i++) {

			String[] param = topAgents.get(i);
			String agentID = param[0];
			String agentName = param[1];
			if (m_agentIdResolver!=null) {
				// When a resolver is set, whatever it returns replaces the name from param[1].
				agentName = m_agentIdResolver.resolve(agentID);
			}
			
			AStatisticClass aStats = m_agentStats.get(agentID);
			
			int relPolicies = aStats.getPolicyCount();
			int relIndications = aStats.getMessageCount();
			// Read by position in header order: 0 Unknown, 1 Normal, 2 Warning, 3 Minor, 4 Major,
			// 5 Critical, so the list needs at least six entries.
			List<Integer> currSevArr = aStats.getSevCountGlobal();

			sbTopAgents.append("<tr valign=top bgcolor='#FFFFFF' ");
			// The Java escapes emit \" into the JavaScript literal, which turns it into a plain
			// quote, so the browser sees style.cursor="pointer" inside a single-quoted attribute.
			sbTopAgents.append("onmouseover='changeRowColorOnMouseOver(this, true), style.cursor=\\\"pointer\\\";' ");
			sbTopAgents.append("onmouseout='changeRowColorOnMouseOver(this, false);' ");
			sbTopAgents.append("onclick='updateAgentDetails(this);'>");
			
			// escapeHtml runs first, so markup characters in IDs and names show as text rather
			// than tags, and only its output is given to EscapeChars.
			sbTopAgents.append("<td nowrap='nowrap' align=left>").append(m_escapeCharacters.escape(escapeHtml(agentID),m_chars2escape,m_chars2ignore)).append("</td>"); // Agent_ID
			sbTopAgents.append("<td nowrap='nowrap' align=left>").append(m_escapeCharacters.escape(escapeHtml(agentName),m_chars2escape,m_chars2ignore)).append("</td>"); // Agent_Name
			sbTopAgents.append("<td nowrap='nowrap' align=right>").append(relIndications).append("</td>"); // Related Indications
			sbTopAgents.append("<td align=right valign=top>").append(""+currSevArr.get(0)).append("</td>");
			sbTopAgents.append("<td align=right valign=top>").append(""+currSevArr.get(1)).append("</td>");			
			sbTopAgents.append("<td align=right valign=top>").append(""+currSevArr.get(2)).append("</td>");
			sbTopAgents.append("<td align=right valign=top>").append(""+currSevArr.get(3)).append("</td>");
			sbTopAgents.append("<td align=right valign=top>").append(""+currSevArr.get(4)).append("</td>");
			sbTopAgents.append("<td align=right valign=top>").append(""+currSevArr.get(5)).append("</td>");
			sbTopAgents.append("<td nowrap='nowrap' align=right>").append(relPolicies).append("</td>"); // Related Policies
			sbTopAgents.append("</tr>");
		}
		sbTopAgents.append("</tfoot>");
		sbTopAgents.append("</table>");
	
		// Closes the literal and the statement. The trailing newline separates it from what
		// follows, while the other builders start with a newline instead.
		sbTopAgents.append("\";\n");
		return sbTopAgents.toString();
	}
	
	/**
	 * Rows come from the statistics of agentID, one per name in topPolicies. Each listed policy
	 * needs an entry in the agent's severity map and a non-null condition map.
	 */
	public String getAgentDetailsHTML(int topAgtCount, String agentID, String agentName, List<String> topPolicies) {
		StringBuffer sbAgentDetails = new StringBuffer();
		int topPolCount = topPolicies.size();

		AStatisticClass aStats = m_agentStats.get(agentID);
		Map<String, List<Integer>> policiesWithSev = aStats.getPoliciesWithSev();		
		
		// The variable name is A plus the counter, so each agent detail table gets its own
		// variable; topAgtCount 3 gives var A3.
		sbAgentDetails.append("\nvar A").append(topAgtCount).append("=\"");
		String agentLabel = agentName;
		// A null or empty name falls back to the ID, so the heading shows the ID instead.
		if (agentName==null||agentName.equals("")) agentLabel = agentID;
		
		sbAgentDetails.append("<br><b>Agent:&nbsp;&nbsp;").append(m_escapeCharacters.escape(escapeHtml(agentLabel),m_chars2escape,m_chars2ignore)).append("</b><br><br>");
		
		sbAgentDetails.append("<table id=A_DETAILS_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		
		// table header
		sbAgentDetails.append("<tbody>");
		sbAgentDetails.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		sbAgentDetails.append("<td rowspan='2'><b>Top ").append(topPolCount).append(" Policies</b></td>");
		sbAgentDetails.append("<td colspan='7'><b>Related Indications</b></td>");
		sbAgentDetails.append("<td rowspan='2'><b>Related<br>Conditions</b></td>");
		sbAgentDetails.append("</tr>");
		sbAgentDetails.append("<tr align=left>");
		sbAgentDetails.append("<td bgcolor='#C0C0C0'><b>Total</b></td>");
		sbAgentDetails.append("<td bgcolor='#C0C0C0'><b>Unknown</b></td>");
		sbAgentDetails.append("<td bgcolor='#A6DF73'><b>Normal</b></td>");
		sbAgentDetails.append("<td bgcolor='#8BA3C7'><b>Warning</b></td>");
		sbAgentDetails.append("<td bgcolor='#EFE61E'><b>Minor</b></td>");
		sbAgentDetails.append("<td bgcolor='#E6AA68'><b>Major</b></td>");
		sbAgentDetails.append("<td bgcolor='#FF3738'><b>Critical</b></td>");
		sbAgentDetails.append("</tr>");
		
		sbAgentDetails.append("</tbody>");
		sbAgentDetails.append("<tfoot>");

		for (int i=0; i<topPolicies.size(); i++) {
			String policyName = topPolicies.get(i);

			int relIndications = aStats.getMessageCount(policyName);
			List<Integer> severities = policiesWithSev.get(policyName);
			
			// Related Conditions
			Map<String,Integer> conditions = aStats.getConditions(policyName);
			// Only the number of distinct conditions is shown here; per-condition counts appear in
			// the policy detail table.
			int relConditions = conditions.size();
			
			sbAgentDetails.append("<tr>");
			sbAgentDetails.append("<td align=left valign=top nowrap='nowrap'>").append(m_escapeCharacters.escape(escapeHtml(policyName),m_chars2escape,m_chars2ignore)).append("</td>"); // policy name
			sbAgentDetails.append("<td align=right valign=top nowrap='nowrap'>").append(relIndications).append("</td>");
			sbAgentDetails.append("<td align=right valign=top>").append(""+severities.get(0)).append("</td>");
			sbAgentDetails.append("<td align=right valign=top>").append(""+severities.get(1)).append("</td>");
			sbAgentDetails.append("<td align=right valign=top>").append(""+severities.get(2)).append("</td>");
			sbAgentDetails.append("<td align=right valign=top>").append(""+severities.get(3)).append("</td>");
			sbAgentDetails.append("<td align=right valign=top>").append(""+severities.get(4)).append("</td>");
			sbAgentDetails.append("<td align=right valign=top>").append(""+severities.get(5)).append("</td>");
			sbAgentDetails.append("<td align=right valign=top nowrap='nowrap'>").append(relConditions).append("</td>"); // Relcond
			sbAgentDetails.append("</tr>");
		}
		sbAgentDetails.append("</tfoot>");
		sbAgentDetails.append("</table>");
		sbAgentDetails.append("\";");
		return sbAgentDetails.toString();
	}

	
	/**
	 * Uses the same layout as the agent detail table, but with global per-policy figures from the
	 * policy map and clickable rows. The header count is topPolicies.size(), so it always matches
	 * the number of rows.
	 */
	public String getTopPoliciesHTML(List<String> topPolicies) {
		StringBuffer sbTopPolicies = new StringBuffer();
		int topPolCount = topPolicies.size();
	
		sbTopPolicies.append("\nvar topPoliciesHTML=\"");
		
		sbTopPolicies.append("<table id=TOP_P_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		
		// table header
		sbTopPolicies.append("<tbody>");
		sbTopPolicies.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		sbTopPolicies.append("<td rowspan='2'><b>Global Top ").append(topPolCount).append(" Polcies</b></td>");
		sbTopPolicies.append("<td colspan='7'><b>Related Indications</b></td>");
		sbTopPolicies.append("<td rowspan='2'><b>Related<br>Conditions</b></td>");
		sbTopPolicies.append("</tr>");
		sbTopPolicies.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		sbTopPolicies.append("<td bgcolor='#C0C0C0'><b>Total</b></td>");
		sbTopPolicies.append("<td bgcolor='#C0C0C0'><b>Unknown</b></td>");
		sbTopPolicies.append("<td bgcolor='#A6DF73'><b>Normal</b></td>");
		sbTopPolicies.append("<td bgcolor='#8BA3C7'><b>Warning</b></td>");
		sbTopPolicies.append("<td bgcolor='#EFE61E'><b>Minor</b></td>");
		sbTopPolicies.append("<td bgcolor='#E6AA68'><b>Major</b></td>");
		sbTopPolicies.append("<td bgcolor='#FF3738'><b>Critical</b></td>");
		sbTopPolicies.append("</tr>");
		sbTopPolicies.append("</tbody>");
	
		sbTopPolicies.append("<tfoot>");
		for (int i=0; i<topPolicies.size(); i++) {
			String policyName = topPolicies.get(i);
			// Every listed name must be a key of the policy statistics map; the severity list is
			// read in the same six-slot order as the agent tables.
			PStatisticClass pStats = m_policyStats.get(policyName);
			List<Integer> severities = pStats.getSeverityCount();
			int relIndications = pStats.getMessageCount();
			Map<String,Integer> conditions = pStats.getConditions();
			int relConditions = conditions.size();
	
			sbTopPolicies.append("<tr valign=top bgcolor='#FFFFFF' ");
			sbTopPolicies.append("onmouseover='changeRowColorOnMouseOver(this, true), style.cursor=\\\"pointer\\\";' ");
			sbTopPolicies.append("onmouseout='changeRowColorOnMouseOver(this, false);' ");
			sbTopPolicies.append("onclick='updatePolicyDetails(this);'>");
			sbTopPolicies.append("<td align=left valign=top nowrap='nowrap'>").append(m_escapeCharacters.escape(escapeHtml(policyName),m_chars2escape,m_chars2ignore)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top nowrap='nowrap'>").append(relIndications).append("</td>");
			sbTopPolicies.append("<td align=right valign=top>").append(""+severities.get(0)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top>").append(""+severities.get(1)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top>").append(""+severities.get(2)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top>").append(""+severities.get(3)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top>").append(""+severities.get(4)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top>").append(""+severities.get(5)).append("</td>");
			sbTopPolicies.append("<td align=right valign=top nowrap='nowrap'>").append(relConditions).append("</td>"); // Relcond
			sbTopPolicies.append("</tr>");
		}
		sbTopPolicies.append("</tfoot>");
		sbTopPolicies.append("</table>");
		sbTopPolicies.append("\";");
		return sbTopPolicies.toString();
	}

	/**
	 * Returns var P<index>="..."; listing each condition of the policy with its resolved name and
	 * indication count, highest count first.
	 */
	public String getPolicyDetailsHTML(int index, String polName) {
		StringBuffer sbPoliciesDetails = new StringBuffer();
		sbPoliciesDetails.append("\nvar P").append(index).append("=\"");
		
		sbPoliciesDetails.append("<br><b>Policy:&nbsp;&nbsp;").append(m_escapeCharacters.escape(escapeHtml(polName),m_chars2escape,m_chars2ignore)).append("</b><br><br>");
		sbPoliciesDetails.append("<table id=A_DETAILS_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		
		// table header
		sbPoliciesDetails.append("<tbody>");
		sbPoliciesDetails.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		sbPoliciesDetails.append("<td colspan='2'><b>Related Conditions</b></td>");
		sbPoliciesDetails.append("<td rowspan='2'><b>Related<br>Indications</b></td>");
		sbPoliciesDetails.append("</tr>");
		
		sbPoliciesDetails.append("<tr align=left valign=center bgcolor='#C0C0C0'>");
		sbPoliciesDetails.append("<td><b>ID</b></td>");
		sbPoliciesDetails.append("<td><b>Condition Name</b></td>");
		sbPoliciesDetails.append("</tr>");
		
		sbPoliciesDetails.append("</tbody>");
		sbPoliciesDetails.append("<tfoot>");
		
		PStatisticClass pStats = m_policyStats.get(polName);
		Map<String,Integer> conditions = pStats.getConditions();
		
		// sorting
		List<String> countBySev_sorted = sortConditions(conditions, StatisticManager.DESCENDING);
		
		// The sorted keys come from the same map that supplies the counts below, so every condID
		// is present in it.
		for (int i=0; i<countBySev_sorted.size(); i++) {
			String condID = countBySev_sorted.get(i);
			String condName = "";
			// Without a resolver condName stays empty, so the name cell is blank.
			if (m_conditionIdResolver!=null) {
				condName = m_conditionIdResolver.resolve(polName, condID);
			}

			int numOfRelIndications = conditions.get(condID).intValue();
			
			sbPoliciesDetails.append("<tr valign=top bgcolor='#FFFFFF'>");
			sbPoliciesDetails.append("<td nowrap='nowrap' align=left>").append(m_escapeCharacters.escape(escapeHtml(condID),m_chars2escape,m_chars2ignore)).append("</td>"); // Condition ID
			sbPoliciesDetails.append("<td nowrap='nowrap' align=left>").append(m_escapeCharacters.escape(escapeHtml(condName),m_chars2escape,m_chars2ignore)).append("</td>"); // Condition Name
			sbPoliciesDetails.append("<td nowrap='nowrap' align=right>").append(numOfRelIndications).append("</td>").append("</tr>"); // Related Indications
		}
		sbPoliciesDetails.append("</tfoot>");
		sbPoliciesDetails.append("</table>");
		sbPoliciesDetails.append("\";");
		return sbPoliciesDetails.toString();
	}

	/**
	 * Replaces & first so that the entities added by the later replacements are not escaped again;
	 * "<a&b>" becomes "&lt;a&amp;b&gt;". Null is returned unchanged.
	 */
	private String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Returns the map's keys ordered by their values, ascending via compareTo, then reversed when
	 * sortType is DESCENDING. For example, {x=3, y=7, z=5} sorts to x, z, y and is returned as y,
	 * z, x. The sort is stable, so keys with equal counts keep key-set order before the reverse
	 * and come out in the opposite order.
	 */
	@SuppressWarnings("unchecked")
	private List<String> sortConditions(final Map<String,Integer> map, String sortType) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(map.keySet());
		Collections.sort(keys, new Comparator() {
			public int compare(Object o1, Object o2) {
				Object v1 = map.get(o1);
				Object v2 = map.get(o2);
				if (v1 == null) {
					return (v2 == null) ? 0 : 1;
				}
				else if (v1 instanceof Comparable) {
					return ((Comparable) v1).compareTo(v2);
				} else {
					return 0;
				}
			}
		});
		if (sortType!=null&& sortType.equals(DESCENDING)) {
			Collections.reverse(keys);
		}
		return keys;
	}
}
