/*
 * Process-wide registry recording, for each assignment, the agent IDs it is tracked on.
 */
package com.britevio.server;

import com.britevio.shared.Assignment;
import com.britevio.shared.utils.HashMapMap;

public class NodeGroupAssignments
{
  private static volatile NodeGroupAssignments m_instance = null;
  HashMapMap<Assignment, String> m_track = new HashMapMap();
  
  /**
   * Double-checked locking; the volatile field makes the constructed instance visible to other
   * threads.
   */
  public static NodeGroupAssignments getInstance()
  {
    if (m_instance == null) {
      synchronized (NodeGroupAssignments.class)
      {
        if (m_instance == null) {
          m_instance = new NodeGroupAssignments();
        }
      }
    }
    return m_instance;
  }
  
  public void track(Assignment asn, String agentID)
  {
    this.m_track.putV(asn, agentID);
  }
  
  public void untrack(Assignment asn, String agentID)
  {
    try
    {
      // Any failure, such as an assignment with no entry, is ignored, so untracking then does
      // nothing.
      this.m_track.get(asn).remove(agentID);
    }
    catch (Throwable e) {}
  }
}
