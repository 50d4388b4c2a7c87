/*
 * Duplicates monitor or message policies as unsubmitted copies in the policy navigation tree. One
 * constructor collects the submitted leaf nodes selected in a tree viewer. The other targets a
 * single policy by name and type and uses the policy list view's tree. For each source, run
 * fetches the policy file from the repository, reads it through PolicyManager according to its
 * type and copies it. It then adds the copy as an unsubmitted node beside the original, opens it
 * in an editor tab and registers it with PolicyManager. Afterwards it refreshes the tree and keeps
 * expanded branches open, or shows an error box if nothing was copied.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISharedImages;

/**
 * Duplicate Policy Action for the Navigation Tree in the Policy View.
 * If the user selects one or more Monitor or Message Policies the action is enabled.
 */
public class DupliactePolicyAction extends Action {

  private TreeViewer m_treeViewer          = null;
  /**
   * Used only by the tree-viewer constructor; run takes the selection path whenever this list is
   * non-empty.
   */
  private ArrayList<GroupTreeObjectLast> m_elements = null;
  /**
   * Overwritten by each copy that is created, so after run it holds the last one.
   */
  private GroupTreeObjectUnsubmitted m_gtolNew = null;
  /**
   * Name and type are set only by the second constructor and only when rights suffice; run uses
   * them when m_elements is null or empty.
   */
  private String m_name = null;
  private String m_type = null;

  /**
   * Constructor, initializes the Action.
   * When the selection contains no submitted policy or the user has no write permissions the action is disabled.
   * 
   * @param treeViewer - the Tree for the results
   */
  public DupliactePolicyAction(TreeViewer treeViewer) {
    super("duplicatePolicy");
    setText("Duplicate Policy");

    setId("duplicated_Policy");
    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

    m_treeViewer = treeViewer;
    // A user below OWNER on policies leaves m_elements null, and the check after this block then
    // disables the action.
    if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
      setEnabled(false);
    }
    else {
      m_elements = new ArrayList<GroupTreeObjectLast>();
      StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
      if (sel.size() > 0) {
        for (Iterator it = sel.iterator(); it.hasNext();) {
          Object selected = it.next();
          if (selected instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;
            // Unsubmitted nodes are also GroupTreeObjectLast instances, so they are excluded here
            // explicitly and only submitted policies are duplicated.
            if (!(gtol instanceof GroupTreeObjectUnsubmitted)) {
              m_elements.add(gtol);
            }
          }
        }
      }
    }
    // This covers both low rights (list null) and a selection without a submitted policy (list
    // empty).
    if (m_elements == null || m_elements.size() == 0)
      setEnabled(false);
    else if (m_elements.size() > 1)
      setText("Duplicate Policies");
  }

  /**
   * Constructor, initializes the Action.
   * When the selection is not a Monitor- or MessagePolicy then the action is disabled.
   * 
   * @param name - name of the policy
   * @param type - type of the policy
   */
  public DupliactePolicyAction(String name, String type) {
    super("duplicatePolicy");
    setText("Duplicate Policy");

    setId("duplicated_Policy");
    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

    if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
      setEnabled(false);
    }
    else {
      m_name = name;
      m_type = type;
      m_treeViewer = PolicyListView.getInstance().getTreeViewer();
    }
    // Low rights leave m_name null, so this single check disables both that case and any type
    // other than monitor or message.
    if (m_name == null || m_type == null || !(m_type.equals(BMUI.type_mon) || m_type.equals(BMUI.type_msg))) {
      setEnabled(false);
    }
  }

  @Override
  public void run() {
    PolicyManager pm = PolicyManager.getInstance();

    boolean isOk = false;

    if (m_elements != null && m_elements.size() > 0) {
      for (int i = 0; i < m_elements.size(); i++) {
        GroupTreeObjectLast gtoLast = m_elements.get(i);
        RTLogger.print(5, "Duplicate Policy ...");
        // Nodes of any other type fall through both branches and add nothing; isOk becomes true
        // only when a later node is copied.
        String type = gtoLast.getTreeObject().getType();
        if (type.equals(BMUI.type_mon)) {
          File fileP = Repository.getInstance().fetchFile(gtoLast.getName(), type);
          Policy p = pm.getMonitorPolicy(fileP);
          // A policy that cannot be read is skipped without marking success, and the loop goes on
          // with the next node.
          if (p == null)
            continue;
          isOk = true;
          // Edits in the opened tab apply to the copy, not to the loaded original.
          Policy pCopy = Policy.getCopy(p);
          m_gtolNew = new GroupTreeObjectUnsubmitted(new TreeObject(pCopy.getName(), BMUI.type_mon, pCopy), null, "IMAGE_MON");
          // The copy is placed under the same parent group as its original, and the same parent
          // path is used when registering it as unsubmitted.
          gtoLast.getParent().addElement(m_gtolNew);
          PolicyView.showNewPolicyTab(pCopy, m_treeViewer, m_gtolNew, true);
          PolicyManager.getInstance().addUnsubmitted(m_gtolNew, gtoLast.getParentPath());
        }
        else if (type.equals(BMUI.type_msg)) {
          File fileP = Repository.getInstance().fetchFile(gtoLast.getName(), type);
          MsgPolicy mp = pm.getMessagePolicy(fileP);
          if (mp == null)
            continue;
          isOk = true;
          MsgPolicy mpCopy = MsgPolicy.getCopy(mp);
          m_gtolNew = new GroupTreeObjectUnsubmitted(new TreeObject(mpCopy.getName(), BMUI.type_msg, mpCopy), null, "IMAGE_MSG");
          gtoLast.getParent().addElement(m_gtolNew);
          PolicyView.showNewPolicyTab(mpCopy, m_treeViewer, m_gtolNew, true);
          PolicyManager.getInstance().addUnsubmitted(m_gtolNew, gtoLast.getParentPath());
        }
      }
    }
    else if (m_name != null && m_type != null) {
      if (m_type.equals(BMUI.type_mon)) {
        File fileP = Repository.getInstance().fetchFile(m_name, m_type);
        Policy p = pm.getMonitorPolicy(fileP);
        if (p != null) {
          Policy pCopy = Policy.getCopy(p);
          m_gtolNew = new GroupTreeObjectUnsubmitted(new TreeObject(pCopy.getName(), BMUI.type_mon, pCopy), null, "IMAGE_MON");
          // The name/type path has no tree node at hand, so addNewPolicyToTree searches the tree
          // for the original's position.
          addNewPolicyToTree(pCopy, m_gtolNew);
          // isOk is set even when addNewPolicyToTree finds no matching node and adds nothing.
          isOk = true;
        }
      }
      else if (m_type.equals(BMUI.type_msg)) {
        File fileP = Repository.getInstance().fetchFile(m_name, m_type);
        MsgPolicy mp = pm.getMessagePolicy(fileP);
        if (mp != null) {
          MsgPolicy mpCopy = MsgPolicy.getCopy(mp);
          m_gtolNew = new GroupTreeObjectUnsubmitted(new TreeObject(mpCopy.getName(), BMUI.type_msg, mpCopy), null, "IMAGE_MSG");
          addNewPolicyToTree(mpCopy, m_gtolNew);
          isOk = true;
        }
      }
    }

    if (isOk) {
      // Expanded elements are captured before the refresh and re-applied afterwards, so the tree
      // keeps the branches the user had open.
      Object[] expanded = m_treeViewer.getExpandedElements();
      m_treeViewer.refresh();
      for (int index = 0; index < expanded.length; index++) {
        m_treeViewer.setExpandedState(expanded[index], true);
      }
    }
    else {
      // Shown when nothing was duplicated: no selected element had a supported type, or the
      // policy could not be loaded.
      new ShowMessageBox("Duplicate Policy", "Error duplicating the Policy!", 1);
    }
  }

  /**
   * Looks up the original node by m_name and m_type in PolicyManager's policy tree. It then
   * performs the same insert, open-tab and register steps as the selection path. When no node
   * matches, the copy is neither placed in the tree nor opened.
   */
  private void addNewPolicyToTree(Object polCopy, GroupTreeObjectUnsubmitted gtolNew) {
    GroupTreeObject root = PolicyManager.getInstance().getPolicyTree();
    GroupTreeObjectLast gtoLast = root.findElement(m_name, m_type);
    if (gtoLast != null) {
      gtoLast.getParent().addElement(gtolNew);
      PolicyView.showNewPolicyTab(polCopy, m_treeViewer, gtolNew, true);
      PolicyManager.getInstance().addUnsubmitted(gtolNew, gtoLast.getParentPath());
    }
  }

  /**
   * Returns the last created GroupTreeObjectUnsubmitted.
   * @return the new GroupTreeObjectUnsubmitted or null
   */

  public GroupTreeObjectUnsubmitted getUnsubmittedGTO() {
    // Only the last copy is reachable here when several were made; it is null before run or when
    // no copy was created.
    return m_gtolNew;
  }

}
