/*
 * Builds a "Paste" action that turns clipboard text into program group items and adds them under
 * the selected tree group. The constructor reads and parses the clipboard once and keeps the items
 * in a list, disabling the action when nothing was parsed. run later adds those items to the first
 * selected group and refreshes the viewer.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.ICanSetTreeDirty;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Paste clipboard entries as items into the selected program group.
 * The pasted text must contain one entry per line. The end of line character are allowed to be
 * \n or \r\n
 */
public class DNDPastePGItem extends Action
{
  private STreeViewer         m_viewer = null;
  private ICanSetTreeDirty    m_notify;
  /**
   * This is filled only in the constructor, so the items reflect the clipboard when the action was
   * created.
   */
  private List<PGItem>        list     = new LinkedList<>();

  public DNDPastePGItem(STreeViewer vi, ICanSetTreeDirty notify, boolean hasOwnerRights)
  {
    setText("Paste");
    setId("dndpastetreeobjectaction");
    ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));

    m_viewer = vi;
    m_notify = notify;

    if ((!hasOwnerRights) || (m_viewer == null) || (m_viewer.getSelection().isEmpty()))
    {
      this.setEnabled(false);
      return;
    }

    Clipboard clipboard = new Clipboard(Display.getCurrent());
    if (clipboard.isDisposed())
      return;

    try
    {
      String   values = (String) clipboard.getContents(TextTransfer.getInstance());
      // "\r?\n" accepts both line ends, so "a\r\nb" and "a\nb" both give ["a","b"].
      String[] arr    = values.split("\r?\n");
      for (String s : arr)
      {
        PGItem item = PGItem.parse(s);
        list.add(item);
      }
    }
    catch (Throwable e)
    {
    }
    finally
    {
      // Any Throwable from reading, splitting (such as null clipboard text) or parsing is ignored.
      // Items parsed before the failure stay in the list, and the clipboard created here is always
      // disposed.
      clipboard.dispose();
    }

    if (list.size() == 0)
      this.setEnabled(false);
  }

  /**
   * @see org.eclipse.jface.action.Action#run()
   */
  public void run()
  {
    if (!isEnabled())
      return;

    try
    {
      StructuredSelection       ss   = (StructuredSelection) m_viewer.getSelection();
      GroupTreeObject sel  = (GroupTreeObject) ss.getFirstElement();
      // A selected leaf is replaced by its parent, so the items go into the group that contains
      // it.
      if (sel instanceof GroupTreeObjectLast)
        sel = sel.getParent();

      for (PGItem item : list)
      {
        GroupTreeObjectUnsubmitted itemGTOL = new GroupTreeObjectUnsubmitted(new TreeObject(item.toString(),
                                                                                           BMUI.type_file,
                                                                                           item), null,
                                                                             "IMAGE_FILE_CUT");
        // An item whose name and type already exist in the group is skipped silently. The dirty
        // notice and the expansion happen only for items that are added.
        if (sel.getChild(itemGTOL.getName(), itemGTOL.getType()) == null)
        {
          sel.addElement(itemGTOL);
          if (m_notify != null)
            m_notify.setTreeDirty();

          m_viewer.setExpandedState(sel, true);
        }
      }
    }
    catch (Throwable e)
    {
      // On any failure the viewer is still refreshed to show the items added so far, and errors
      // from that refresh are ignored.
      try
      {
        m_viewer.refresh();
      }
      catch (Throwable e2)
      {
      }
      return;
    }

    try
    {
      m_viewer.refresh();
    }
    catch (Throwable e)
    {
    }
  }
}
