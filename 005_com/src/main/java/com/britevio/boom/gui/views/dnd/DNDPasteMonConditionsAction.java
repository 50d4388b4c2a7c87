package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AbstractPolicyTab;
import com.britevio.boom.gui.views.MonitorCondListProvider;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.ISharedImages;

/**
 *
 * Paste action that adds mon conditions copied through DND to the
 * condition list of a policy tab.
 *
 */
public class DNDPasteMonConditionsAction extends Action
{
	private AbstractPolicyTab<Policy> m_tab = null;
	private String m_policyType = null;
	private MonitorCondListProvider m_conditionList = null;
	private String m_DNDType = null;
	/**
	 * This is replaced in the constructor by the shared list from DNDShare, which may be null.
	 */
	private List<Condition> m_DND_monCondList = new ArrayList<Condition>();
	private Clipboard m_clipboard = null;

	/*************************************************************************
	 * Constructor
	 *
	 * @param tab: The calling policy tab
	 * @param conditionList: The condition list provider
	 * @param isReadOnly: true if the policy must not be modified
	 * @param clipboard: The system clipboard
	 *************************************************************************/
	public DNDPasteMonConditionsAction(AbstractPolicyTab<Policy> tab, MonitorCondListProvider conditionList, boolean isReadOnly, Clipboard clipboard)
	{
		super("DNDPasteMonCondition");
		setText("Paste");
		setId("dndpastemoncondition");
		final ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
		m_tab = tab;
		m_conditionList = conditionList;
		m_clipboard = clipboard;


		// Read-only policies, or a missing list or clipboard, disable the action before the
		// clipboard is read.
		if (isReadOnly || m_conditionList == null || m_clipboard == null)
		{
			setEnabled(false);
			return;
		}

		// get DND monCond list
		m_DND_monCondList = DNDShare.getInstance().getDNDMonConditionObjects();

		// check if something is in the DND list
		if ((m_DND_monCondList == null) || (m_DND_monCondList.size() == 0))
		{
			// No return here: the clipboard is still parsed, but later code only ever disables, so
			// the action stays disabled.
			setEnabled(false);
		}

		// check the data in the system clipboard
		String clipboard_data = (String)m_clipboard.getContents(TextTransfer.getInstance());

		// With no clipboard text, m_DNDType stays null and the check below disables the action.
		if (clipboard_data != null)
		{
			int size = 0;
			// The clipboard text must be exactly two ';'-separated fields: DND type, then policy
			// type. "a;b" gives 2; "a;" gives 1 because trailing empty strings are dropped, which
			// disables the action.
			String[] split = clipboard_data.split(";");
			if (split != null)
			{
				size = split.length;
				switch(size)
				{
					case 2: m_DNDType = split[0];m_policyType = split[1];break;
					default:setEnabled(false);
							return;
				}
			}
		}

		// Only internally copied mon conditions may be pasted, and only into a mon policy.
		if (m_DNDType != null && m_policyType != null && m_policyType.equals(BMUI.type_mon) && m_DNDType.equals(DNDShare.DND_COPY_MON_CONDITION_INTERN))
		{
			PolicyManager pm = PolicyManager.getInstance();
			if (pm == null)
			{
				setEnabled(false);
				return;
			}
		}
		else
		{
			setEnabled(false);
			return;
		}
	}

	/*****************************************************************************
	 * Puts the mon condition into the internal mon condition structure.
	 *
	 *****************************************************************************/
	@Override
	public void run()
	{
		// This repeats the constructor checks so a direct call cannot paste from an empty or
		// missing list.
		if (m_DNDType == null || m_DND_monCondList == null || m_DND_monCondList.size() == 0 || m_conditionList == null)
		{
			return;
		}

		boolean setDirty = false;

		Condition monCond = null;
		Condition clone = null;
		for (int i = 0; i < m_DND_monCondList.size(); i++)
		{
			monCond = m_DND_monCondList.get(i);
			// Each paste adds a clone, so the shared list can be pasted again and edits in this
			// tab do not reach its entries.
			clone = monCond.clone();
			m_conditionList.addCondition(clone);
			setDirty = true;
			RTLogger.print(5, "DNDPaste mon condition " + clone.getDescription());
		}

		// The tab is marked dirty and the buttons updated only when at least one condition was
		// added.
		if (setDirty)
		{
			m_tab.setDirty(true);
			m_conditionList.checkButtonStatus();
		}
	}
}
