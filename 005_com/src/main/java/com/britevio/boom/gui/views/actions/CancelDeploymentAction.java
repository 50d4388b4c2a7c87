/*
 * Cancels the deployments selected in an assignments table. The constructor captures the viewer's
 * type and current selection, so each instance acts only on the rows selected when it was built.
 * The action is disabled without owner rights on assignments, without a viewer, or with an empty
 * selection. run then picks a path by viewer type. Queue entries are cancelled through a
 * ServerClient job that carries the assignment IDs. Running entries are sent as status IDs in a
 * "/json/canceldc" request.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.ctrl.sc.in.ScGetJson;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.DeploymentStatus;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.ConcurrentHashMapMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.ISharedImages;

public class CancelDeploymentAction extends Action
{
  private StructuredSelection m_sel = null;
  private String m_tableType = null;

  public CancelDeploymentAction(TableViewer tv) {
    super("cancelselecteddeploymentsAction");
    setId("CancelSelectedDeploymentsAction");
    setText("Cancel selected Deployment");
    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_DELETE"));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_DELETE_DISABLED"));

    // When this returns early, m_sel stays null, so run exits at its guard even if the action is
    // later enabled.
    if ((Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER) || (tv == null))
    {
      setEnabled(false);
      return;
    }

    this.m_tableType = ((String)tv.getData(AssignmentsSummaryView.VIEWER_TYPE));
    this.m_sel = ((StructuredSelection)tv.getSelection());

    if ((this.m_sel == null) || (this.m_sel.isEmpty())) {
      setEnabled(false);
      return;
    }

    // The label switches to plural for two or more selected rows.
    if (this.m_sel.size() > 1)
      setText("Cancel selected Deployments");
  }

  public void run() {
    // Repeats the constructor's conditions, because enablement can be changed from outside after
    // construction.
    if ((!isEnabled()) || (this.m_sel == null) || (this.m_sel.isEmpty()) || (this.m_tableType == null)) {
      return;
    }
    if (this.m_tableType.equals(AssignmentsSummaryView.DEPLOYMENT_QUEUE_TABLE_VIEWER)) {
      List selectedAssignments = new LinkedList();
      // The queue viewer's selection is expected to hold only Assignment elements, since each one
      // is cast when iterated.
      Iterator<Assignment> it = this.m_sel.iterator();
      while (it.hasNext()) {
        Assignment asn = it.next();
        selectedAssignments.add(asn.getID());
      }
      if (selectedAssignments.size() > 0) {
        if (RTLogger.getCurrentLevel() >= 5) {
          RTLogger.print(5, "cancel deployments for " + selectedAssignments);
        }
        // The call only builds the request; it runs once the repository's job manager schedules
        // it.
        ServerClient sc = ServerClient.cancelDelayedDeployments((String[])selectedAssignments.toArray(new String[0]));

        Repository.getJobManager().schedule(sc);
      }
    }
    else if (this.m_tableType.equals(AssignmentsSummaryView.DEPLOYMENTS_RUNNING_TABLE_VIEWER))
    {
      // Each selected DeploymentStatus ID is put under the same key "id". Elements of other types
      // are skipped.
      ConcurrentHashMapMap ids = new ConcurrentHashMapMap();
      List objects = this.m_sel.toList();
      for (Object o : objects) {
        if (o instanceof DeploymentStatus)
          ids.putV("id", ((DeploymentStatus)o).getID());
      }
      ScGetJson sc = new ScGetJson(Repository.getInstance(), "/json/canceldc", ids);
      // This request is started directly rather than through the job manager. Viewer types other
      // than queue and running do nothing.
      sc.start();
    }
  }
}
