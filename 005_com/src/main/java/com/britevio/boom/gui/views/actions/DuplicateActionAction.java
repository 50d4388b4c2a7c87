/*
 * Duplicates the action entries selected in a tree. The constructor keeps the leaf nodes whose
 * parent group the user owns, provided the user also holds at least owner rights on actions. For
 * each kept node, run clones the stored action and adds it as an unsubmitted node under the same
 * group. It then refreshes the tree while keeping open branches expanded, and opens the clone in
 * the action editor. A failure on one entry is logged, and the remaining entries are still
 * processed.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISharedImages;

/**
 * Duplicate the selected Action.
 * The copy will be opened in an Editor window.
 * 
 */
public class DuplicateActionAction extends Action {

  private TreeViewer                     m_treeViewer = null;
  /**
   * Created eagerly, so it is empty rather than null when rights are missing.
   */
  private ArrayList<GroupTreeObjectLast> m_elements   = new ArrayList<GroupTreeObjectLast>();

  /**
   * Constructor, initializes the Action.
   * When the selection is not only a Action and the user has no write permissions the action is disabled.
   * 
   * @param treeViewer - the Tree for the results
   */
  public DuplicateActionAction(TreeViewer treeViewer) {
    super("DuplicateActionAction");
    setText("Duplicate Action");

    setId("duplicateAction");
    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

    m_treeViewer = treeViewer;
    // The global check accepts any level at or above OWNER; a null viewer also disables the
    // action.
    if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER || treeViewer == null) {
      setEnabled(false);
    }
    else {
      StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
      if (sel != null && sel.size() > 0) {
        m_elements.ensureCapacity(sel.size());
        for (Iterator it = sel.iterator(); it.hasNext();) {
          Object selected = it.next();
          if (selected instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;
            // Per-group rights must equal OWNER exactly; only nodes whose parent group passes this
            // check are duplicated.
            if (Repository.getInstance().getRights(gtol.getParent().getName()) == UserRight.OWNER) {
              m_elements.add(gtol);
            }
          }
        }
      }
      if (m_elements.size() == 0)
        setEnabled(false);
      else if (m_elements.size() > 1)
        setText("Duplicate Actions");
    }
  }

  @Override
  public void run() {
    if (!isEnabled())
      return;

    GroupTreeObjectLast gtol = null;
    for (int i = 0; i < m_elements.size(); i++) {
      gtol = m_elements.get(i);
      try {
        // The cast assumes the node holds a com.britevio.shared.Action; a ClassCastException is
        // caught below like any other runtime exception.
        com.britevio.shared.Action action = (com.britevio.shared.Action) gtol.getTreeObject().getObject();
        com.britevio.shared.Action actionCopy = action.clone();
        // The copy keeps the original's tree type and icon and is labelled with the clone's
        // m_label.
        GroupTreeObjectUnsubmitted gtolU = new GroupTreeObjectUnsubmitted(new TreeObject(actionCopy.m_label, gtol.getTreeObject().getType(), actionCopy), null, gtol.getIcon());
        gtol.getParent().addElement(gtolU);
        // The tree is refreshed once per element, and the expansion captured just before is
        // restored so the new node appears without collapsing branches.
        Object[] expanded = m_treeViewer.getExpandedElements();
        m_treeViewer.refresh();
        for (int index = 0; index < expanded.length; index++) {
          m_treeViewer.setExpandedState(expanded[index], true);
        }
        // The copy is opened with the parent group's name and the new unsubmitted node, and passes
        // true where editing an existing entry passes false.
        ActionView.displayAction(actionCopy, gtol.getParent().getName(), gtol.getParent(), gtolU, true);
      }
      catch (RuntimeException e) {
        // Logging here and continuing means one failed entry does not stop the others.
        RTLogger.print(5, "", e);
      }
    }
  }
}
