package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.ISharedImages;

/**
 * DND Action to paste objects into a tree view within the UI.
 */
public class DNDPasteToActionTreeAction extends Action
{
  private TreeViewer m_tv = null;
  private String m_DNDType = null;
  private GroupTreeObject m_target_gto = null;
  private List<GroupTreeObject> m_list = new ArrayList<GroupTreeObject>();
  private Clipboard m_clipboard = null;


  /**
   * Enabled only with rights 1007 of at least 3, and clipboard text equal to the copy or cut
   * action marker. Exactly one selected group, or the parent of a selected leaf, must have rights
   * of exactly 3.
   */
  public DNDPasteToActionTreeAction(TreeViewer tv, Clipboard clipboard)
  {
    super("DNDPasteAction");
    this.setText("Paste");
    this.setId("dndpasteaction");
    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
    this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));

    // create action only if user has rights for actions
    if ((Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)<UserRight.OWNER)||(tv==null)||(clipboard==null))
    {
      this.setEnabled(false);
      return;
    }

    m_tv        = tv;
    m_clipboard = clipboard;
    // The whole clipboard text is the DND type marker. The actions themselves come from DNDShare.
    m_DNDType   = (String)m_clipboard.getContents(TextTransfer.getInstance());

    // paste only if the target is a valid action group
    if ((m_DNDType!=null)&&
        ((m_DNDType.equals(DNDShare.DND_COPY_ACTION))||
         (m_DNDType.equals(DNDShare.DND_CUT_ACTION))))
    {
      IStructuredSelection ssel = (IStructuredSelection)tv.getSelection();
      // paste only if only one entry is selected
      if (ssel.size()==1)
      {
        Object o = ssel.getFirstElement();
        if ((o instanceof GroupTreeObject)&&(!(o instanceof GroupTreeObjectLast)))
        {
          GroupTreeObject gto = (GroupTreeObject)o;
          if (Repository.getInstance().getRights(gto.getName())==UserRight.OWNER)
            m_target_gto = gto;
        }
        else
          if (o instanceof GroupTreeObjectLast)
          {
            // if a leaf was selected, check if we can paste on the parent node
            GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
            if (Repository.getInstance().getRights(gtol.getParent().getName())==UserRight.OWNER)
              m_target_gto = gtol.getParent();
          }
      }
    }
    // get actions to paste/cut from the singleton
    m_list = DNDShare.getInstance().getDNDActionTreeObjects();

    // enable/disable action depending on target selection, DNDType and action elements to paste
    if ((m_target_gto==null)||(m_list==null)||(m_list.size()==0))
              this.setEnabled(false);
  }

  public void run()
  {
    if (!this.isEnabled()) return;
    if ((m_DNDType==null)||(m_target_gto==null)||(m_list==null)||(m_list.size()==0)) return;

    // check the existence of the elements to paste and save them in the sb
    StringBuffer sb = new StringBuffer();
    // this is a paste after copy operation
    if (m_DNDType.equals(DNDShare.DND_COPY_ACTION))
    {
      for (int i = 0; i < m_list.size(); i++)
      {
        // Entries are expected to be leaves holding a com.britevio.shared.Action.
        GroupTreeObjectLast gtol = (GroupTreeObjectLast)m_list.get(i);
        try
        {
          com.britevio.shared.Action action   = (com.britevio.shared.Action)gtol.getTreeObject().getObject();
          // The copy is named after the clone's m_label. A copy whose name and type already exist
          // in the target is listed in sb instead of being added.
          com.britevio.shared.Action actionCopy = action.clone();
          GroupTreeObjectUnsubmitted gtolU = new GroupTreeObjectUnsubmitted(new TreeObject(actionCopy.m_label,
              gtol.getTreeObject().getType(),
              actionCopy),
              null,
              gtol.getIcon());

          if (m_target_gto.findElement(gtolU.getName(), gtolU.getTreeObject().getType()) != null)
            sb.append("  " + gtolU.getName()).append("\n");
          else
          {
            // tree management
            m_target_gto.addElement(gtolU);
            // use action view singleton to display the new action tab
            ActionView.displayAction(actionCopy,
                                    m_target_gto.getName(),
                                    gtol.getParent(),
                                    gtolU,
                                    true);
          }
        }
        catch (RuntimeException e)
        {
          // A failing element is logged and the loop goes on with the next one.
          RTLogger.print(5, "", e);
        }
      }
    }
    else // this is a paste after cut operation
      if (m_DNDType.equals(DNDShare.DND_CUT_ACTION))
      {
        for (int i = 0; i < m_list.size(); i++)
        {
          GroupTreeObjectLast gtol = (GroupTreeObjectLast)m_list.get(i);
          // For a cut, the conflict check uses the original name. Only non-conflicting actions are
          // moved on the server, by action ID and target group name.
          if (m_target_gto.findElement(gtol.getName(), gtol.getTreeObject().getType()) != null)
            sb.append("  " + gtol.getName()).append("\n");
          else
          {
            try
            {
              com.britevio.shared.Action action   = (com.britevio.shared.Action)gtol.getTreeObject().getObject();
              ServerClient sc = ServerClient.moveAction(action.m_ID,m_target_gto.getName());
              sc.runInUIThread(null);
              // The action tab is reopened only after a successful move. A failure is only logged.
              if (sc.isSuccess())
              {
                ActionView.reOpenActionTab(action, m_target_gto.getName());
              }
              else
              {
                RTLogger.print(5, m_DNDType+": error moving action");
              }
            }
            catch (Exception e)
            {
              RTLogger.print(5, "", e);
            }
          }
        }
      }
    // check if there are elements not pasted
    if (sb.length() > 0)
    {
      // Each line of sb is "  name\n", so the message lists one conflicting action per line.
      StringBuffer sb2 = new StringBuffer();
      sb2.append("The following Actions already exist in the Action Group '" +
                m_target_gto.getName() +
                "':\n").append(sb.toString());

      if (m_DNDType.equals(DNDShare.DND_CUT_ACTION))
      {
        new ShowMessageBox("Cannot move Action!",
                          sb2.toString(),
                          1);
        // Restore the old icons to show that the conflicting Actions were not moved
        DNDTreeIconManager tim = new DNDTreeIconManager();
        tim.restoreActionTreeIcons(m_tv,m_DNDType);


      }
      else
        if (m_DNDType.equals(DNDShare.DND_COPY_ACTION))
        {
          new ShowMessageBox("Cannot copy Action!",
                            sb2.toString(),
                            1);
        }
    }
    // The target is expanded and the tree refreshed whether or not there were conflicts.
    m_tv.setExpandedState(m_target_gto,true);
    m_tv.refresh();
  }
}
