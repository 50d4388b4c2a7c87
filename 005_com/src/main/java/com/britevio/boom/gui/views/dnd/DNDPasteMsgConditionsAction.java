/*
 * Builds a "Paste" menu action that adds message filter conditions from the shared DNDShare list
 * to a FilterCondList. The constructor decides once whether the action is enabled. The tab must be
 * writable, the list and clipboard must exist, the shared list must be non-empty, and the
 * clipboard text must name an accepted copy type and the message policy type. run then appends
 * each shared condition, refreshes the list once and marks the owning tab dirty.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AbstractPolicyTab;
import com.britevio.boom.gui.views.FilterCondList;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.ISharedImages;

public class DNDPasteMsgConditionsAction extends Action
{
  private AbstractPolicyTab<MsgPolicy>  m_tab               = null;
  private String                        m_policyType        = null;
  private FilterCondList                m_conditionList     = null;
  private String                        m_DNDType           = null;
  /**
   * The constructor replaces this with the DNDShare list, so the initial empty list is only kept
   * when the constructor returns early.
   */
  private List<MsgCondition>            m_DND_msgCondList   = new ArrayList<MsgCondition>();
  private Clipboard                     m_systemClipboard   = null;


  public DNDPasteMsgConditionsAction(AbstractPolicyTab<MsgPolicy> tab,
                                     FilterCondList conditionList,
                                     boolean isReadOnly,
                                     Clipboard clipboard)
  {
    super("DNDPasteMsgCondition");
    this.setText("Paste");
    this.setId("dndpastemsgcondition");
    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
    this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
    m_tab               = tab;
    m_conditionList     = conditionList;
    m_systemClipboard   = clipboard;

    if ((isReadOnly)||(m_conditionList==null)||(m_systemClipboard==null))
    {
      setEnabled(false); return;
    }
    m_DND_msgCondList = DNDShare.getInstance().getDNDMsgConditionObjects();
    // This disables the action without returning, so the clipboard checks below still run and may
    // set m_DNDType.
    if ((m_DND_msgCondList==null)||(m_DND_msgCondList.size()==0))
       setEnabled(false);

    //check what is in the system clipboard
    String data = (String)m_systemClipboard.getContents(TextTransfer.getInstance());
    if(data != null)
    {
      // The clipboard text must be "DNDType;PolicyType". Because split drops trailing empty parts,
      // "A;B;" still gives two entries, while "A" or "A;B;C" disable the action. If the clipboard
      // holds no text, both fields stay null and the next check disables the action.
      String[] returnStrings = data.split(";");
      if ((returnStrings!=null))
       switch ( returnStrings.length )
       {
        case 2:   // DNDType;Policytype
                  m_DNDType     = returnStrings[0];
                  m_policyType  = returnStrings[1];
                  break;
        default:  setEnabled(false);
                  return;
       }
    }

    // Check if DND item is of the appropriate policy type
    if ((m_DNDType==null)||(m_policyType==null)||(!m_policyType.equals(BMUI.type_msg))||
        (!(m_DNDType.equals(DNDShare.DND_COPY_MSG_CONDITION_INTERN) ||
         (m_DNDType.equals(DNDShare.DND_COPY_MSG_CONDITION)))))
    { setEnabled(false); return; }

    PolicyManager pm = PolicyManager.getInstance();
    if (pm==null) { setEnabled(false); return; }
  }

  public void run()
  {
    // run checks its own fields rather than isEnabled, so a missing type or an empty shared list
    // makes it do nothing.
    if (((m_DNDType==null)||(m_DND_msgCondList==null)||(m_DND_msgCondList.size()==0)))
      return;

    if (m_conditionList==null) return;

    boolean setDirty = false;

    for (int i=0; i<m_DND_msgCondList.size();i++)
    {
      MsgCondition msgCond = m_DND_msgCondList.get(i);

      if (m_DNDType.equals(DNDShare.DND_COPY_MSG_CONDITION_INTERN))
      {
        // An internal copy is cloned so the pasted condition is separate from its source; an
        // external copy adds the shared instance itself.
        MsgCondition clone = msgCond.clone();
        m_conditionList.addConditionWithoutRefresh(clone);
        setDirty = true;
        RTLogger.print(5, "DNDPaste msg condition "+clone.getDescription());
      }
      else if (m_DNDType.equals(DNDShare.DND_COPY_MSG_CONDITION))
      {
        m_conditionList.addConditionWithoutRefresh(msgCond);
        RTLogger.print(5, m_DNDType+": "+msgCond.getDescription());
        setDirty = true;
      }
    }
    // Conditions are added inside the loop without a refresh, so the list is redrawn only once,
    // here.
    m_conditionList.refresh();
    if (setDirty)
    {
      m_tab.setDirty(true);
      m_conditionList.checkButtonStatus();
    }
  }
}
