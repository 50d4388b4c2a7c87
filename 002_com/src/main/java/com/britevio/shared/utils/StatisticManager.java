/*
 * Renders agent and policy statistics as HTML tables, each wrapped in a JavaScript variable
 * assignment such as var topAgentsHTML="..."; so a page script can insert it. Callers hand over
 * the statistic maps through addAgentStatistic and addPolicyStatistic, and that must happen before
 * the matching render methods run, because they look up each agent or policy in the stored maps.
 * The two top tables have rows whose handlers call updateAgentDetails or updatePolicyDetails,
 * while the A<n> and P<n> variables hold detail tables. Every ID or name placed in markup passes
 * through escapeText, and resolvers, when set, supply agent and condition names.
 */
package com.britevio.shared.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatisticManager {

	// properties
	private Map<String, AStatisticClass> 
			m_agentStats = null;
	
	/**
	 * Keyed by policy name, as getTopPoliciesHTML and getPolicyDetailsHTML look entries up with
	 * the policy names they receive.
	 */
	private Map<String, PStatisticClass>
			m_policyStats = null;

	/**
	 * When non-null, this replaces the name given with each top agent; when null, that given name
	 * is kept.
	 */
	private IResolveAgentID
			m_agentIdResolver = null;

	/**
	 * When null, the condition name column in the policy details is left empty.
	 */
	private IResolveConditionID
			m_conditionIdResolver = null;
	
	/**
	 * The only sort value that makes sortConditions reverse its ascending result; any other value,
	 * null included, keeps ascending order.
	 */
	private static String 
			DESCENDING = "DESCENDING";
	
	// used to escape strings placed inside the generated JavaScript string literals
	private EscapeChars 
			m_escapeCharacters = null;
	
	// characters to drop and characters to escape when escaping
	private List<Character> 
		m_chars2ignore = null,
		m_chars2escape = null;

	
	/**
	 * Constructor
	 */
	public StatisticManager(	IResolveAgentID agentIdResolver,
								IResolveConditionID conditionIdResolver){
				
		// set the resolvers
		m_agentIdResolver = agentIdResolver;
		// Both resolvers may be null; the render methods check for null before each use.
		m_conditionIdResolver = conditionIdResolver;
		
		// create escapeCharacter instance
		m_escapeCharacters = new EscapeChars();
		
		// create escape list - quote and backslash
		m_chars2escape = new LinkedList<Character>();
		// Double quote and backslash must be escaped so they cannot end or alter the surrounding
		// JavaScript string literal that every render method opens with a double quote.
		m_chars2escape.add(Character.valueOf('\"'));
		m_chars2escape.add(Character.valueOf('\\'));
		
		// create ignore list - line breaks
		m_chars2ignore = new LinkedList<Character>();
		// Line breaks are dropped because a raw newline inside a double-quoted JavaScript string
		// literal is a syntax error.
		m_chars2ignore.add(Character.valueOf('\n'));
		m_chars2ignore.add(Character.valueOf('\r'));
	}

	public IResolveAgentID getAgentIdResolver() {
		return m_agentIdResolver;
	}

	public void setAgentIdResolver(IResolveAgentID mAgentIdResolver) {
		m_agentIdResolver = mAgentIdResolver;
	}

	public IResolveConditionID getConditionIdResolver() {
		return m_conditionIdResolver;
	}

	public void setConditionIdResolver(IResolveConditionID mConditionIdResolver) {
		m_conditionIdResolver = mConditionIdResolver;
	}
	
	/**
	 * Stores the caller's map reference rather than merging, so a second call replaces the earlier
	 * map and later changes to the caller's map are seen here. Agent-based render methods look
	 * agents up by ID in this map.
	 */
	public void addAgentStatistic(Map<String, AStatisticClass> agentStats){
		m_agentStats = agentStats;
	}
	
	/**
	 * Replaces any earlier policy map; getTopPoliciesHTML and getPolicyDetailsHTML read from it.
	 */
	public void addPolicyStatistic(Map<String, PStatisticClass> policyStats){
		this.m_policyStats = policyStats;
	}
	
	/**
	 * Returns whatever the stored map holds for the ID; the agent map must have been set first or
	 * the lookup throws NullPointerException.
	 */
	public AStatisticClass getAgentStats(String agentID){
		return(m_agentStats.get(agentID));
	}
	
	/**
	 * Entity-encodes HTML specials first, then applies the JavaScript escape and ignore lists. For
	 * example, a"b becomes a&quot;b. Once encoded, no raw double quote is left, so only
	 * backslashes and line breaks still reach the escape lists. A null value skips the entity step
	 * and goes straight to EscapeChars.
	 */
	private String escapeText(String value){
		if (value == null){
			return m_escapeCharacters.escape(value, m_chars2escape, m_chars2ignore);
		}
		// The builder is sized to the input length; entity expansions such as & becoming &amp;
		// simply grow it past that.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return m_escapeCharacters.escape(sb.toString(), m_chars2escape, m_chars2ignore);
	}
	
	/**
	 * Each topAgents entry holds the agent ID at index 0 and a name at index 1. topCount only
	 * appears in the header text, so the row count comes from the list size: topCount 5 with three
	 * entries shows "Top 5 Agents" over three rows.
	 */
	public String getTopAgentsHTML(int topCount, List<String[]> topAgents){
		StringBuffer sbTopAgents = new StringBuffer();
		
		// Everything up to the closing quote and semicolon appended at the end is the contents of
		// one JavaScript string literal, so any raw double quote in the markup must be avoided or
		// escaped.
		sbTopAgents.append("var topAgentsHTML=\"");
		
		// header
		sbTopAgents.append("<table id=TOP_A_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		sbTopAgents.append("<tbody>")
		.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td  colspan='2'><b>").append("Top ").append(topCount).append(" Agents").append("</b></td>")
		.append("<td colspan='7'").append("><b>").append("Related Indications").append("</b></td>")
		.append("<td rowspan='2'").append("><b>").append("Related<br>Policies").append("</b></td>")		
		.append("</tr>");
		
		sbTopAgents.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("ID").append("</b></td>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Agent Name").append("</b></td>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Total").append("</b></td>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Unknown").append("</b></td>")
		.append("<td bgcolor='#A6DF73'").append("><b>").append("Normal").append("</b></td>")
		.append("<td bgcolor='#8BA3C7'").append("><b>").append("Warning").append("</b></td>")	
		.append("<td bgcolor='#EFE61E'").append("><b>").append("Minor").append("</b></td>")
		.append("<td bgcolor='#E6AA68'").append("><b>").append("Major").append("</b></td>")
		.append("<td bgcolor='#FF3738'").append("><b>").append("Critical").append("</b></td>")
		.append("</tr>");
		
		// Header rows go in tbody and data rows in tfoot, giving two row groups so rules='groups'
		// draws a line between header and data.
		sbTopAgents.append("</tbody>");
		
		// data
		sbTopAgents.append("<tfoot>");

		for (int i=0; i<topAgents.size(); i++){
			String[] topAgent = topAgents.get(i);
			String agentID = topAgent[0];
			String agentName = topAgent[1];
			
			// A resolver, when present, overrides the name from topAgent[1], even if it returns
			// null, which then goes to escapeText as null.
			if (m_agentIdResolver != null){
				agentName = m_agentIdResolver.resolve(agentID);
			}
			// Each listed agent ID must exist in the agent map; a missing one yields a null aStats
			// and the next call throws NullPointerException.
			AStatisticClass aStats = m_agentStats.get(agentID);
			int relPolicies = aStats.getPolicyCount();
			int relIndications = aStats.getMessageCount();
			// The list must have at least six entries, read in the order Unknown, Normal, Warning,
			// Minor, Major, Critical matching the header columns.
			List<Integer> currSevArr = aStats.getSevCountGlobal(); 
			
			sbTopAgents.append("<tr valign=top bgcolor='#FFFFFF' ")
			.append("onmouseover='changeRowColorOnMouseOver(this, true), style.cursor=\\\"pointer\\\";' ")
			.append("onmouseout='changeRowColorOnMouseOver(this, false);' ")
			.append("onclick='updateAgentDetails(this);'")
			.append(">")
			.append("<td nowrap='nowrap' align=left>").append(escapeText(agentID)).append("</td>")
			.append("<td nowrap='nowrap' align=left>").append(escapeText(agentName)).append("</td>")
			.append("<td nowrap='nowrap' align=right>").append(relIndications).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(currSevArr.get(0))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(currSevArr.get(1))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(currSevArr.get(2))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(currSevArr.get(3))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(currSevArr.get(4))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(currSevArr.get(5))).append("</td>")
			.append("<td nowrap='nowrap' align=right>").append(relPolicies).append("</td>")
			.append("</tr>");
		}

		sbTopAgents.append("</tfoot>").append("</table>");
	
		sbTopAgents.append("\";\n");
		
		return sbTopAgents.toString();		
	}
	
	/**
	 * topAgtCount only names the variable: 3 produces var A3="...". The agent must exist in the
	 * agent map, and each listed policy must have an entry in the agent's severity map and
	 * conditions map.
	 */
	public String getAgentDetailsHTML(int topAgtCount, String agentID, String agentName, List<String> topPolicies){
		StringBuffer sbAgentDetails = new StringBuffer();
		int	topPolCount = topPolicies.size();
		
		AStatisticClass aStats = m_agentStats.get(agentID);
		Map<String, List<Integer>> policiesWithSev = aStats.getPoliciesWithSev();
		
		
		sbAgentDetails.append("\n").append("var A").append(topAgtCount).append("=\"");
		
		String agentLabel = agentName;
		// An empty or null name falls back to the ID, so the heading always shows some label for
		// the agent.
		if (agentName == null || agentName.equals("")){
			agentLabel = agentID;
		}
		sbAgentDetails.append("<br><b>").append("Agent").append(":").append("&nbsp;&nbsp;").append(escapeText(agentLabel)).append("</b><br><br>");

		// header
		sbAgentDetails.append("<table id=A_DETAILS_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		sbAgentDetails.append("<tbody>")
		.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td rowspan='2'").append("><b>").append("Top ").append(topPolCount).append(" Policies").append("</b></td>")
		.append("<td colspan='7'").append("><b>").append("Related Indications").append("</b></td>")
		.append("<td rowspan='2'").append("><b>").append("Related<br>Conditions").append("</b></td>")
		.append("</tr>");
		
		sbAgentDetails.append("<tr align=left>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Total").append("</b></td>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Unknown").append("</b></td>")
		.append("<td bgcolor='#A6DF73'").append("><b>").append("Normal").append("</b></td>")
		.append("<td bgcolor='#8BA3C7'").append("><b>").append("Warning").append("</b></td>")	
		.append("<td bgcolor='#EFE61E'").append("><b>").append("Minor").append("</b></td>")
		.append("<td bgcolor='#E6AA68'").append("><b>").append("Major").append("</b></td>")
		.append("<td bgcolor='#FF3738'").append("><b>").append("Critical").append("</b></td>")
		.append("</tr>");

		sbAgentDetails.append("</tbody>");
		
		// data
		sbAgentDetails.append("<tfoot>");
		for (int i=0; i<topPolicies.size(); i++){
			String policyName = topPolicies.get(i);
			int relIndications = aStats.getMessageCount(policyName);
			// Taken from the agent's per-policy severity map, not from the global policy stats, so
			// counts are limited to this agent; six entries are read in header column order.
			List<Integer> severities = policiesWithSev.get(policyName);
			Map<String, Integer> conditions = aStats.getConditions(policyName);
			// The Related Conditions column shows how many distinct conditions this agent has for
			// the policy, not the sum of their counts.
			int relConditions = conditions.size();

			sbAgentDetails
			.append("<tr>")
			.append("<td align=left valign=top nowrap='nowrap'>").append(escapeText(policyName)).append("</td>")
			.append("<td align=right valign=top nowrap='nowrap'>").append(relIndications).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(0))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(1))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(2))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(3))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(4))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(5))).append("</td>")
			.append("<td align=right valign=top nowrap='nowrap'>").append(relConditions).append("</td>")
			.append("</tr>");
			
		}

		sbAgentDetails.append("</tfoot>").append("</table>");

		sbAgentDetails.append("\";");

		return(sbAgentDetails.toString());
	}
	
	/**
	 * The policy count in the header is the list size, and each name must be present in the policy
	 * map or the lookup below yields null and the row fails.
	 */
	public String getTopPoliciesHTML(List<String> topPolicies){
		StringBuffer sbTopPolicies = new StringBuffer();
		int topPolCount = topPolicies.size();
		
		// Build HTML for the second table
		sbTopPolicies.append("\nvar topPoliciesHTML=\"");
		
		sbTopPolicies.append("<table id=TOP_P_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		sbTopPolicies.append("<tbody>")
		.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td rowspan='2'>").append("<b>").append("Global Top ").append(topPolCount).append(" Polcies").append("</b></td>")
		.append("<td colspan='7'>").append("<b>").append("Related Indications").append("</b></td>")
		.append("<td rowspan='2'>").append("<b>").append("Related<br>Conditions").append("</b></td>")
		.append("</tr>");		
		
		sbTopPolicies.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Total").append("</b></td>")
		.append("<td bgcolor='#C0C0C0'").append("><b>").append("Unknown").append("</b></td>")
		.append("<td bgcolor='#A6DF73'").append("><b>").append("Normal").append("</b></td>")
		.append("<td bgcolor='#8BA3C7'").append("><b>").append("Warning").append("</b></td>")	
		.append("<td bgcolor='#EFE61E'").append("><b>").append("Minor").append("</b></td>")
		.append("<td bgcolor='#E6AA68'").append("><b>").append("Major").append("</b></td>")
		.append("<td bgcolor='#FF3738'").append("><b>").append("Critical").append("</b></td>")
		.append("</tr>");

		sbTopPolicies.append("</tbody>");
		
		// data
		sbTopPolicies.append("<tfoot>");
		for (int i=0; i<topPolicies.size(); i++){
			String policyName = topPolicies.get(i);

			PStatisticClass pStats = m_policyStats.get(policyName);
			// Per-policy severity counts read in the same six-column order as the header: Unknown
			// through Critical.
			List<Integer> severities = pStats.getSeverityCount();
			int relIndications = pStats.getMessageCount();
			Map<String, Integer> conditions = pStats.getConditions();
			int relConditions = conditions.size();
			
			// Same row handlers as the top agents table, but onclick calls updatePolicyDetails so
			// the page can show the matching P<n> table.
			sbTopPolicies.append("<tr valign=top bgcolor='#FFFFFF' ")
			.append("onmouseover='changeRowColorOnMouseOver(this, true), style.cursor=\\\"pointer\\\";' ")
			.append("onmouseout='changeRowColorOnMouseOver(this, false);' ")
			.append("onclick='updatePolicyDetails(this);'")
			.append(">")
			.append("<td align=left valign=top nowrap='nowrap'>").append(escapeText(policyName)).append("</td>")
			.append("<td align=right valign=top nowrap='nowrap'>").append(relIndications).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(0))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(1))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(2))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(3))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(4))).append("</td>")
			.append("<td align=right valign=top>").append(String.valueOf(severities.get(5))).append("</td>")
			.append("<td align=right valign=top nowrap='nowrap'>").append(relConditions).append("</td>")
			.append("</tr>");
		}

		sbTopPolicies.append("</tfoot>").append("</table>");
		
		sbTopPolicies.append("\";");

		return(sbTopPolicies.toString());
	}

	/**
	 * index only names the variable: index 2 yields var P2="...". The detail table reuses the
	 * A_DETAILS_TABLE id from the agent details.
	 */
	public String getPolicyDetailsHTML(int index, String polName){
		StringBuffer sbPoliciesDetails = new StringBuffer();

		// Policy Details Table
		sbPoliciesDetails.append("\n").append("var P").append(index).append("=\"");
		sbPoliciesDetails.append("<br><b>").append("Policy").append(":").append("&nbsp;&nbsp;").append(escapeText(polName)).append("</b><br><br>");
		
		sbPoliciesDetails.append("<table id=A_DETAILS_TABLE width='100%' border=1 bordercolor='#C0C0C0' rules='groups' cellpadding='2'>");
		sbPoliciesDetails.append("<tbody>")
		.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td colspan='2'").append("><b>").append("Related Conditions").append("</b></td>")
		.append("<td rowspan='2'").append("><b>").append("Related<br>Indications").append("</b></td>")
		.append("</tr>");

		sbPoliciesDetails.append("<tr align=left valign=center bgcolor='#C0C0C0'>")
		.append("<td").append("><b>").append("ID").append("</b></td>")
		.append("<td").append("><b>").append("Condition Name").append("</b></td>")
		.append("</tr>");

		sbPoliciesDetails.append("</tbody>");
		
		// data
		sbPoliciesDetails.append("<tfoot>");

		PStatisticClass pStats = m_policyStats.get(polName);
		Map<String, Integer> conditions = pStats.getConditions();
		
		// sort data - descending by number of related indications
		List<String> countBySev_sorted = sortConditions(conditions, DESCENDING);

		for (int i = 0; i < countBySev_sorted.size(); i++){
			String condID = countBySev_sorted.get(i);
			String condName = "";
			// With no resolver the name stays "", and escapeText is still applied to it.
			if (m_conditionIdResolver != null){
				condName = m_conditionIdResolver.resolve(polName, condID);
			}
			// Reads the count back from the unsorted map by key; sorting only ordered the keys.
			int	numOfRelIndications = conditions.get(condID).intValue();

			sbPoliciesDetails.append("<tr valign=top bgcolor='#FFFFFF'>")
			.append("<td nowrap='nowrap' align=left>").append(escapeText(condID)).append("</td>")
			.append("<td nowrap='nowrap' align=left>").append(escapeText(condName)).append("</td>")
			.append("<td nowrap='nowrap' align=right>").append(numOfRelIndications).append("</td>")
			.append("</tr>");
		}
		
		sbPoliciesDetails.append("</tfoot>").append("</table>");
		sbPoliciesDetails.append("\";");

		return(sbPoliciesDetails.toString());		
	}

	/**
	 * Sorts the map's keys by their values ascending, then reverses for DESCENDING. Example:
	 * {c1=5, c2=9, c3=2} sorts to c3, c1, c2 and reverses to c2, c1, c3. Keys with equal values
	 * keep the map's key order when ascending and appear in reverse of it after reversal.
	 */
	private List<String> sortConditions(Map<String, Integer> map, final String  sortType){
	    List<String> keys = new ArrayList<String>();
	    // A fresh list is needed because a map's key set cannot be sorted in place, and sorting
	    // the copy leaves the map untouched.
	    keys.addAll(map.keySet());
	    Collections.sort(keys, new Comparator<Object>() { 
	    	@Override
	    	public int compare(Object o1, Object o2) {
	    	    Object v1 = map.get(o1);
	    	    Object v2 = map.get(o2);
	    	    if (v1 == null) {
	    	        // A null value compares greater than any non-null one, so null-valued keys
	    	        // sort last ascending and come first after reversal.
	    	        return (v2 == null) ? 0 : 1;
	    	    }
	    	    else if (v1 instanceof Comparable) {
	    	        // Integer values compare numerically; the value is cast to Comparable so the
	    	        // comparison works for any comparable value type.
	    	        return ((Comparable) v1).compareTo(v2);
	    	    }
	    	    else {
	    	        // Values that are neither null nor Comparable count as equal, so their keys
	    	        // keep their relative order.
	    	        return 0;
	    	    }
	    	}
	     });
	    // The reversal happens after a full ascending sort, so a descending result is the exact
	    // mirror of the ascending one, ties included.
	    if (sortType != null && sortType.equals(DESCENDING)){
	    	Collections.reverse(keys);
	    }
	    return keys;
	}	
}
