package com.britevio.boom.engine;

import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * a content provider for a agentcard in order to display the assignments of a
 * given agent.
 */

@Deprecated
public class AssignmentTableProvider implements IStructuredContentProvider,
        ITableLabelProvider {

  /**
   * Each row is a HashMap keyed by header names. The column names passed in must equal
   * "POLICYNAME", "VERSION (SERVER)", "POLICYTYPE" or "update" for a cell to show text.
   */
  private AgentCard m_ac = null;
  private ArrayList m_assignments = new ArrayList();
  private ArrayList m_columnNames = new ArrayList();

  /**
   * ctor
   */
  public AssignmentTableProvider(AgentCard ac, String[] columns) {
    m_ac = ac;
    // refresh does not use the column names, so it can run before they are stored.
    refresh();
    for (int i = 0; i < columns.length; i++) {
      m_columnNames.add(columns[i]);
    }
  }

  /**
   * create an internal copy of the assignments for the agent
   */
  public void refresh() {
	
    m_assignments.clear();
    
    Iterator it =
             m_ac.m_assignedMonitorPolicies.keySet().iterator();
    
    while (it.hasNext()) {
      HashMap m = new HashMap(4, 0.99f);
      String monName = (String) it.next();
      String ver =
               m_ac.m_assignedMonitorPolicies.get(monName);
      m.put("POLICYNAME", monName);
      m.put("VERSION (SERVER)", ver);
      m.put("POLICYTYPE", BMUI.type_mon);
      // The version text is split on parentheses. "1.2 (1.3)" gives ["1.2 ", "1.3"] because the
      // trailing empty part is dropped. The trimmed parts differ, so an update is needed.
      String[] versions = ver.split("[()]");
      String updateNeeded = "no";
      // For monitor policies, a version that does not split into exactly two parts counts as no
      // update.
      if (versions.length == 2) {
        if (!versions[0].trim().equals((versions[1].trim()))) {
        	
          RTLogger.print(5,versions[0] + " " + versions[1] + " yes");
          updateNeeded = "yes";
        }
      }
      m.put("update", updateNeeded);
      m_assignments.add(m);
    }
    it = m_ac.m_assignedMessagePolicies.keySet().iterator();
    
    RTLogger.print(5,"assignmentsMsg " + m_ac.m_assignedMessagePolicies);

    
    while (it.hasNext()) {
      HashMap m = new HashMap(4, 0.99f);
      String msgName = (String) it.next();
      String ver =
               m_ac.m_assignedMessagePolicies.get(msgName);
      
      m.put("POLICYNAME", msgName);
      m.put("VERSION (SERVER)", ver);
      m.put("POLICYTYPE", BMUI.type_msg);
      String[] versions = ver.split("[()]");
      String updateNeeded = "no";
      if (versions.length == 2) {
        if (!versions[0].trim().equals(versions[1].trim())) {
          updateNeeded = "yes";
        }
      } else {
        updateNeeded = "yes";
      }
      m.put("update", updateNeeded);
      m_assignments.add(m);
    }

  }

  /**
   * Gets the elements for the table viewer
   * 
   * @see IStructuredContentProvider#getElements(java.lang.Object)
   */
  public Object[] getElements(Object inputElement) {
    // get an object array from the collection of maps.
    return m_assignments.toArray();
  }

  /**
   * Gets the image for a specific column
   * 
   * @see ITableLabelProvider#getColumnImage(java.lang.Object, int)
   */
  public Image getColumnImage(Object element, int columnIndex) {
    // Column 2 shows the round cancel icon when an update is needed, and the green accept icon
    // otherwise.
    if (columnIndex == 2) {
      HashMap assignment = (HashMap) element;
      String ss = (String) assignment.get("update");
      if (ss.equals("yes")) {
        return BMUI.IMAGE_CANCEL_ROUND;
      } else {
        return BMUI.IMAGE_ACCEPT_GREEN;
      }
    }
    return null;
  }

  /**
   * Gets the text for a specific column
   * 
   * @see ITableLabelProvider#getColumnText(java.lang.Object, int)
   */
  public String getColumnText(Object element, int columnIndex) {
    HashMap assignment = (HashMap) element;
    // The column index selects the header name used as the map key. A header with no matching key
    // gives null text.
    String columnName = (String) m_columnNames.get(columnIndex);
    return (String) assignment.get(columnName);
  }

  /**
   * Adds a listener
   * 
   * @see ILabelProviderListener#addListener(ILabelProviderListener)
   */
  public void addListener(ILabelProviderListener listener) {
  }

  /**
   * Disposes any created resources
   * 
   * @see IBaseLabelProvider#dispose()
   */
  public void dispose() {
    // Nothing to dispose
  }

  /**
   * Returns true if the property is a label property
   * 
   * @see IBaseLabelProvider#isLabelProperty(Object, String)
   */
  public boolean isLabelProperty(Object element, String property) {
    return false;
  }

  /**
   * Removes a listener
   * 
   * @see ILabelProviderListener#removeListener(ILabelProviderListener)
   */
  public void removeListener(ILabelProviderListener listener) {
  }

  /**
   * Called when the input changes
   * 
   * @see IContentProvider#inputChanged(Viewer, Object, Object)
   */
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }

}
