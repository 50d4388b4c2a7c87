/*
 * Triggers delayed deployments for the assignments selected in a table. The constructor takes the
 * viewer's selection once and only when the user holds at least owner rights on assignments, so
 * later selection changes are not seen by run. run collects each selected assignment's ID and
 * hands a server job for exactly those IDs to the repository's job manager.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class DeployFilteredAction extends Action {

  /**
   * Stays null when rights are too low or no viewer is given; run checks for this before
   * iterating.
   */
  StructuredSelection m_sel = null;
  
  public DeployFilteredAction(TableViewer tv) {
    super("TriggerSelectedDeploymentsAction");
    setId("triggerselecteddeploymentsaction");
    setText("Trigger selected Deployment");
    // Rights are compared numerically, so any level at or above OWNER qualifies.
    if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) >= UserRight.OWNER && tv != null) {
      m_sel = (StructuredSelection) tv.getSelection();
      // An empty selection disables the action; with two or more rows only the label becomes
      // plural.
      if (m_sel == null || m_sel.isEmpty()) {
        setEnabled(false);
      }
      else if (m_sel.size()>1) {
        setText("Trigger selected Deployments");
      }
    }
    else {
      setEnabled(false);
    }
  }
  
  @Override
  public void run() {
    if (!isEnabled() || m_sel == null || m_sel.isEmpty())
      return;
    
    List<String> m_selectedAssignments = new LinkedList<String>();
    for (Iterator it = m_sel.iterator(); it.hasNext();) {
      // Assumes every selected row is an Assignment; any other row type throws ClassCastException.
      Assignment asn = (Assignment) it.next();
      m_selectedAssignments.add(asn.getID());
    }
    if (m_selectedAssignments.size()>0) {
      // The level check skips building the message string when logging is below level 5.
      if(RTLogger.getCurrentLevel()>=5) {
        RTLogger.print(5, "trigger deployments for "+m_selectedAssignments.size() + " selected elements");
      }
      // The job is only created here; scheduling it passes it to the job manager instead of
      // contacting the server inside run.
      ServerClient sc = ServerClient.triggerDelayedDeploymentsFiltered(m_selectedAssignments.toArray(new String[0]));
      Repository.getJobManager().schedule(sc);
    }
  }
}
