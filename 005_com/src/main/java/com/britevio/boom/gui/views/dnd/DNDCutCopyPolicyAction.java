/*
 * Builds a Copy or Cut action for the policy navigator tree and, when run, stages the selected
 * policies or policy folders for a later paste. The constructor turns a generic copy/cut type into
 * a policy or folder variant based on the first selected element. It then checks the user's policy
 * rights and collects the readable selected objects into m_pList; an empty list disables the
 * action. run() writes the resolved type as text to the system clipboard and hands m_pList to the
 * shared DNDShare store. For cut types it also changes icons or folder types so the tree shows the
 * pending cut.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

/**
 *
 * Cut/Copy action used by the navigator tree of the policy tab
 *
 */
public class DNDCutCopyPolicyAction extends Action
{
	/**
	 * Tree whose selection is read when building the list, and which run() refreshes after icons
	 * change.
	 */
	private TreeViewer m_tv = null;
	/**
	 * Starts as the requested type. A generic DND_COPY or DND_CUT is replaced by the resolved
	 * policy or folder type, and becomes null when the first selected node is top-level.
	 */
	private String m_dndType = null;
	/**
	 * Objects staged by the constructor. run() passes this same list to DNDShare, so it is the
	 * cut/copy set a later paste sees.
	 */
	private List<GroupTreeObject> m_pList = new ArrayList<GroupTreeObject>();
	private DNDTreeIconManager m_treeIconManager = null;
	private Clipboard m_clipboard = null;

	/*************************************************************************
	 * Constructor
	 *
	 * @param tv: The current tree viewer
	 * @param dndType: The DND type (COPY or CUT)
	 * @param clipboard: The system clipboard
	 *************************************************************************/
	public DNDCutCopyPolicyAction(final TreeViewer tv, final String dndType, Clipboard clipboard)
	{
		super("DNDCutCopyAction");
		m_tv = tv;
		m_dndType = dndType;
		m_clipboard = clipboard;
		m_treeIconManager = new DNDTreeIconManager();
		IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages sharedImages = window.getWorkbench().getSharedImages();
		// The generic types and their policy-specific variants share one label, id and icon. Any
		// other type leaves the action disabled with an empty list.
		if ((m_dndType.equals(DNDShare.DND_COPY)) || (m_dndType.equals(DNDShare.DND_COPY_POLICY)) || (m_dndType.equals(DNDShare.DND_COPY_POLICY_FOLDER)))
		{
			setText("Copy");
			setId("dndcopyaction");
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		}
		else if ((m_dndType.equals(DNDShare.DND_CUT)) || (m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER)) || (m_dndType.equals(DNDShare.DND_CUT_POLICY)))
		{
			setText("Cut");
			setId("dndcutaction");
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
	        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
		}
		else
		{
			setEnabled(false);
			return;
		}

		// check if user has sufficient rights for policies
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)
		{
			setEnabled(false);
			return;
		}

		// check if we are a pure DND type
		if ((m_dndType.equals(DNDShare.DND_COPY)) || (m_dndType.equals(DNDShare.DND_CUT)))
		{
			// Resolution happens after the label is set, so a generic "Copy" action keeps its
			// label even when resolution gives null.
			m_dndType = getCorrectDNDType(m_tv, m_dndType);
		}

		// A null type skips both collection branches, leaving m_pList empty, so the action is
		// disabled below.
		if (m_dndType != null)
		{
			IStructuredSelection ssel = (IStructuredSelection)m_tv.getSelection();
			if ((m_dndType.equals(DNDShare.DND_COPY_POLICY_FOLDER)) || (m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER)))
			{
				if (ssel.size() > 0)
				{
					Object o = null;
					for (Iterator it = ssel.iterator(); it.hasNext(); )
					{
						o = it.next();
						// In folder mode, leaf objects are ignored and only folder nodes are
						// collected.
						if ((o instanceof GroupTreeObject) && (!(o instanceof GroupTreeObjectLast)))
						{
							GroupTreeObject gto = (GroupTreeObject)o;
							// For folder cuts, one folder whose subtree is not fully modifiable
							// disables the whole action, even if other selected folders passed.
							if (m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER))
							{
								if (!PolicyManager.getInstance().isPermittedPolicyModifyRecursive(gto))
								{
									setEnabled(false);
									return;
								}
							}
							// Unreadable objects are dropped without disabling the action; only an
							// entirely empty result disables it.
							boolean permittedPolicyRead = PolicyManager.getInstance().isPermittedPolicyRead(gto);
							if (permittedPolicyRead)
							{
								m_pList.add(gto);
							}
						}
					}
				}
			}
			else if ((m_dndType.equals(DNDShare.DND_COPY_POLICY)) || (m_dndType.equals(DNDShare.DND_CUT_POLICY)))
			{
				if (ssel.size() > 0)
				{
					Object o = null;
					for (Iterator it = ssel.iterator(); it.hasNext(); )
					{
						o = it.next();
						if (o instanceof GroupTreeObjectLast)
						{
							GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
							// Unsubmitted leaves are never copied or cut.
							if (gtol instanceof GroupTreeObjectUnsubmitted)
							{
								continue;
							}
							boolean permittedPolicyRead = PolicyManager.getInstance().isPermittedPolicyRead(gtol);
							if (permittedPolicyRead)
							{
								m_pList.add(gtol);
							}
						}
					}
				}
			}
		}

		// For example, selecting two leaves of which only one is readable gives a list of one, and
		// the action stays enabled.
		if (m_pList.size() == 0)
		{
			setEnabled(false);
		}
	}

	@Override
	public void run()
	{
		// restore original icons of the old DND elements
		m_treeIconManager.restorePolicyTreeIcons(m_tv, m_dndType);

		// clear the system clipboard
		m_clipboard.clearContents();

		// Previously staged objects are cleared before the clipboard write, so a failed write
		// leaves no old set in DNDShare.
		DNDShare.getInstance().clearDNDPolicyTreeObjects();
		try
		{
			// write the DND type to the system clipboard
			m_clipboard.setContents(new Object[] {m_dndType}, new Transfer[] {TextTransfer.getInstance()});

			if (RTLogger.getCurrentLevel() >= 5)
			{
				RTLogger.print(5, m_dndType + ": " + m_pList.size() + " objects has been added to the system clipboard");
			}

			// Per-object detail is logged at level 6; folders also report their subelement count.
			for (int i = 0; i < m_pList.size(); i++)
			{
				GroupTreeObject gto = m_pList.get(i);
				if (gto instanceof GroupTreeObjectLast)
				{
					RTLogger.print(6, m_dndType + ": '" + gto.getPath() + "'");
				}
				else
				{
					RTLogger.print(6, m_dndType + ": '" + gto.getPath() + "' (" + gto.getAllElements().size() + " subelements)");
				}
			}
		}
		catch(Throwable e)
		{
			// On failure the new list is never stored in DNDShare and no icons change.
			RTLogger.print(5, m_dndType + " error: cannot add selected objects to the system clipboard", e);
			new ShowMessageBox("Error", "Cannot add elements to the system clipboard!", SWT.ICON_ERROR);
			return;
		}

		// save the policy tree objects
		DNDShare.getInstance().setDNDPolicyTreeObjects(m_pList);

		// set the correct image for the selected elements
		if (m_dndType.equals(DNDShare.DND_CUT_POLICY))
		{
			for (int i = 0; i < m_pList.size(); i++)
			{
				// The cast holds because DND_CUT_POLICY only collects GroupTreeObjectLast entries.
				// Types other than mon and msg keep their icon.
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)m_pList.get(i);
				String type = gtol.getTreeObject().getType();
				if (type.equals(BMUI.type_mon))
				{
					gtol.setIcon("IMAGE_MON_CUT");
				}
				else if (type.equals(BMUI.type_msg))
				{
					gtol.setIcon("IMAGE_MSG_CUT");
				}
			}

			// The refresh redraws the viewer with the changed icons; copy types return without
			// refreshing since nothing changed.
			m_tv.refresh();
			return;
		}
		else if (m_dndType.equals(DNDShare.DND_CUT_POLICY_FOLDER))
		{
			for (int i = 0; i < m_pList.size(); i++)
			{
				GroupTreeObject gto = m_pList.get(i);
				// Folder cuts mark the folder by changing its type to the cut-folder image key
				// rather than calling setIcon.
				gto.setType("IMAGE_FOLDER_CUT");
			}

			m_tv.refresh();
			return;
		}
	}

	/*************************************************************************
	 * Returns the specific DND type for the first selected element of the
	 * tree viewer.
	 *
	 * @param tv: The calling tree viewer
	 * @param type: The current DNDType as String
	 * @return The correct type as String or null
	 *************************************************************************/
	public String getCorrectDNDType(TreeViewer tv, String type)
	{
		// Only the first selected element decides the type, and the constructor then filters the
		// rest by that type. For example, a selection starting with a leaf ignores any folders
		// after it.
		String dndType = null;
		IStructuredSelection ssel = (IStructuredSelection)tv.getSelection();
		Object o = ssel.getFirstElement();
		if (o instanceof GroupTreeObjectLast)
		{
			if (type.equals(DNDShare.DND_CUT))
			{
				dndType = DNDShare.DND_CUT_POLICY;
			}
			else if (type.equals(DNDShare.DND_COPY))
			{
				dndType = DNDShare.DND_COPY_POLICY;
			}
		}
		else if (o instanceof GroupTreeObject)
		{
			GroupTreeObject gto = (GroupTreeObject)o;
			if (gto.getTreeObject().getType().equals(BMUI.type_toplevel))
			{
				// Top-level nodes cannot be copied or cut; the null result disables the action.
				return null;
			}
			if (type.equals(DNDShare.DND_CUT))
			{
				dndType = DNDShare.DND_CUT_POLICY_FOLDER;
			}
			else if (type.equals(DNDShare.DND_COPY))
			{
				dndType = DNDShare.DND_COPY_POLICY_FOLDER;
			}
		}
		// Null is also returned when the first element is neither kind, or when type is neither
		// DND_CUT nor DND_COPY.
		return dndType;
	}
}
