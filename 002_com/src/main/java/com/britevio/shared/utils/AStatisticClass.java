package com.britevio.shared.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Per-agent counters. For Message and Monitor events the policy name is the second and the
 * condition ID the third ':'-separated field of the event source.
 */
public class AStatisticClass {

  private String  m_agentID    = null;
  private int     m_totalMsgs  = 0;
  private List<Integer> m_globalSevs = null;
  // key is the policy name
  private Map<String, Integer> m_polCount = null;
  private Map<String, List<Integer>> m_polWithSev = null;
  private Map<String, Map<String, Integer>> m_polConditions = null;
  // event ID -> event time
  private Map<String, Long> m_times = null;
  private static List<Integer> sevEmpty = new ArrayList<>(6);

  static {
    for (int i = 0; i < 6; i++) {
      sevEmpty.add(Integer.valueOf(0));
    }
  }

  public AStatisticClass(final String agentID) {
    m_agentID = agentID;
    m_globalSevs = new ArrayList<Integer>(sevEmpty);
    m_polCount = new HashMap<>();
    m_polWithSev = new HashMap<>();
    m_polConditions = new HashMap<>();
    m_times = new HashMap<>();
  }

  /**
   * Counts an event of the agent, by severity and, for a policy event, by policy and condition.
   */
  public void addEvent(final SEventFwd se) {
    int sevInt = se.getSeverityInt();
    // Negative severities count down from the top, as in PStatisticClass.
    if (sevInt < 0) {
      sevInt += 6;
    }
    if ((sevInt < 0) || (sevInt > 5)) {
      RTLogger.print(1, "invalid severity " + se.getSeverityInt() + " for "
          + se.getText());
      return;
    }

    m_totalMsgs++;
    m_globalSevs.set(sevInt, m_globalSevs.get(sevInt) + 1);
    m_times.put(se.getID(), Long.valueOf(se.getTime()));

    final String source = se.getSource();
    if (source == null || !(source.startsWith("Message") || source.startsWith("Monitor"))) {
      return;
    }
    final String[] params = source.split("\\Q:\\E");
    if (params.length < 3) {
      return;
    }
    final String pName = params[1];
    final String condID = params[2];
    m_polCount.merge(pName, 1, Integer::sum);
    final List<Integer> sevs = m_polWithSev.computeIfAbsent(pName, k -> new ArrayList<Integer>(sevEmpty));
    sevs.set(sevInt, sevs.get(sevInt) + 1);
    m_polConditions.computeIfAbsent(pName, k -> new HashMap<>()).merge(condID, 1, Integer::sum);
  }

  public String getAgentID() {
    return m_agentID;
  }

  /**
   * get total number of messages of the agent
   */
  public int getMessageCount() {
    return m_totalMsgs;
  }

  /**
   * get number of messages of the agent from the given policy
   */
  public int getMessageCount(final String pName) {
    return m_polCount.getOrDefault(pName, 0);
  }

  /**
   * get number of policies the agent had messages from
   */
  public int getPolicyCount() {
    return m_polCount.size();
  }

  /**
   * get the message count per severity (0 to 5)
   */
  public List<Integer> getSevCountGlobal() {
    return m_globalSevs;
  }

  /**
   * get map of policy name to its message count per severity
   */
  public Map<String, List<Integer>> getPoliciesWithSev() {
    return m_polWithSev;
  }

  /**
   * get map of condition ID to message count for the given policy; empty if none
   */
  public Map<String, Integer> getConditions(final String pName) {
    final Map<String, Integer> conditions = m_polConditions.get(pName);
    return conditions == null ? new HashMap<String, Integer>(0) : conditions;
  }

  /**
   * get map of event ID to event time
   */
  public Map<String, Long> getTimes() {
    return m_times;
  }

  /**
   * Policies ranked by message count, highest first, at most number of them.
   */
  public List<String> getTopPolicies(int number) {
    final List<String> sorted = StatComparator.sortMapByValue(m_polCount, "DESCENDING");
    if (number > sorted.size()) {
      number = sorted.size();
    }
    return new LinkedList<String>(sorted.subList(0, Math.max(number, 0)));
  }
}
