/*
 * Opens the action editor for each selected action entry. Selection filtering matches duplication:
 * at least owner rights on actions globally, and exactly OWNER on each entry's parent group. run
 * passes the existing node and false to ActionView, so the stored action is edited rather than
 * copied.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

public class EditActionAction extends Action {

  private ArrayList<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();

  /**
   * Accepts any StructuredViewer, so the same action serves both table and tree views of actions.
   */
  public EditActionAction(StructuredViewer treeViewer) {
    super("EditActionAction");
    setText("Edit Action");

    setId("editAction");
    if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER || treeViewer == null) {
      setEnabled(false);
    }
    else {
      StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
      if (sel != null && !sel.isEmpty()) {
        m_elements.ensureCapacity(sel.size());
        for (Iterator it = sel.iterator(); it.hasNext();) {
          Object selected = it.next();
          if (selected instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;
            // Only an exact OWNER level on the parent group qualifies an entry.
            if (Repository.getInstance().getRights(gtol.getParent().getName()) == UserRight.OWNER) {
              m_elements.add(gtol);
            }
          }
        }
      }
      // No qualifying entry disables the action; more than one only changes the label to plural.
      if (m_elements.size() == 0)
        setEnabled(false);
      else if (m_elements.size() > 1)
        setText("Edit Actions");
    }
  }

  @Override
  public void run() {
    if (!isEnabled())
      return;

    GroupTreeObjectLast gtol = null;
    for (int i = 0; i < m_elements.size(); i++) {
      gtol = m_elements.get(i);
      // This cast sits outside the try, so a node holding another object type throws out of run
      // and the remaining entries are not opened.
      com.britevio.shared.Action action = (com.britevio.shared.Action) gtol.getTreeObject().getObject();
      GroupTreeObject group = gtol.getParent();
      try {
        ActionView.displayAction(action, group.getName(), group, gtol, false);
      }
      catch (RuntimeException e) {
        // Editor failures are logged at level 5 and the loop continues with the next entry.
        RTLogger.print(5, "", e);
      }
    }
  }
}
