package com.britevio.shared.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-policy counters. The condition ID is the third ':'-separated field of the event source.
 */
public class PStatisticClass {

  private String  m_pName      = null;
  private int     m_totalMsgs  = 0;
  // key is MsgCondition
  private Map<String, Integer> m_condCount  = null;
  private Map<String, Integer> m_condWithSev  = null;
  private List<Integer> m_globalSevs = null;
  /**
   * Holds six zeros, one per severity from 0 to 5. Each instance copies it, so counts are never
   * shared between instances.
   */
  private static List<Integer> sevEmpty = new ArrayList<>(6);

  static {
    sevEmpty.add(Integer.valueOf(0));
    sevEmpty.add(Integer.valueOf(0));
    sevEmpty.add(Integer.valueOf(0));
    sevEmpty.add(Integer.valueOf(0));
    sevEmpty.add(Integer.valueOf(0));
    sevEmpty.add(Integer.valueOf(0));
  }

  public PStatisticClass(final String pName) {
    m_pName = pName;
    m_globalSevs = new ArrayList<Integer>(sevEmpty);
    m_condWithSev = new HashMap<>();
    m_condCount = new HashMap<>();
  }

  /**
   * Counts a new event for the policy/message condition and its severity.
   */
  public void addEvent(final SEvent se) {
    final String source = se.getSource();
    // \Q:\E splits on a literal colon, so "a:b:c7:x" gives condition "c7". Sources with fewer than
    // three fields are not counted at all.
    final String[] params = source.split("\\Q:\\E");
    if (params.length < 3) {
      return;
    }
    final String condID = params[2];

    int sevInt = se.getSeverityInt();
    // Negative severities count down from the top: -1 becomes 5 and -6 becomes 0. Anything still
    // outside 0..5 is logged and dropped.
    if (sevInt < 0) {
      sevInt += 6;
    }
    if ((sevInt < 0) || (sevInt > 5)) {
      RTLogger.print(1, "invalid severity " + se.getSeverityInt() + " for "
          + se.getText());
      return;
    }

    m_totalMsgs++;
    int count = m_globalSevs.get(sevInt);
    m_globalSevs.set(sevInt, count + 1);

    if (!m_condWithSev.containsKey(condID)) {
      // severity from first message for condition
      m_condWithSev.put(condID, sevInt);
    }

    if (m_condCount.containsKey(condID)) {
      final Integer number = m_condCount.get(condID);
      m_condCount.put(condID,  number + 1);
    } else {
      m_condCount.put(condID, 1);
    }
  }

  /**
   * get policy name
   */
  public String getPolicyName() {
    return m_pName;
  }

  /**
   * get total number of messages received from the policy
   */
  public int getMessageCount() {
    return m_totalMsgs;
  }

  /**
   * get number of messages received from policy with given severity
   */
  public int getMessageCount(int sev) {
    // sev must be from 0 to 5, otherwise the list throws IndexOutOfBoundsException.
    return m_globalSevs.get(sev);
  }

  /**
   * get map of message conditions to message count
   */
  public Map<String, Integer> getConditions() {
    // Returns the live map, not a copy.
    return m_condCount;
  }

  public List<Integer> getSeverityCount() {
    // Returns the live list, so changes made by the caller alter the counts.
    return m_globalSevs;
  }

}
