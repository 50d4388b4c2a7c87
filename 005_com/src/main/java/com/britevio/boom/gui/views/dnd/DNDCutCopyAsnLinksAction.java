/*
 * Builds a Copy or Cut action for the assignment tree; each instance works on either folders or
 * link leaves, never both. The constructor sets the label and image from the requested type and
 * disables the action without the assignments owner right. It then narrows a general cut or copy
 * to the folder or link variant through getCorrectDNDType and collects the matching selected
 * nodes. For a cut, it also checks that each node's enclosing policy may be modified. run() puts
 * the resolved type string on the clipboard, hands the collected nodes to DNDShare and marks cut
 * nodes before refreshing the tree.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class DNDCutCopyAsnLinksAction extends Action
{
	private TreeViewer		   m_tv           = null;
	private String				  m_dndType      = null;
	/**
	 * Holds non-leaf folder nodes for the folder types and GroupTreeObjectLast leaves for the link
	 * types; it can only be non-empty once a type has been resolved.
	 */
	private ArrayList			  m_list         = new ArrayList(); 
	private DNDTreeIconManager    m_treeIconManager = null;
	private Clipboard             m_clipboard       = null;
	
	public DNDCutCopyAsnLinksAction(TreeViewer tv, String dndType, Clipboard clipboard)
	{
		super("DNDCutCopyAction");
		m_tv           = tv;
		m_dndType      = dndType;
		m_clipboard    = clipboard;
		m_treeIconManager = new DNDTreeIconManager();
		
		IWorkbenchWindow window       = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages    sharedImages = window.getWorkbench().getSharedImages();
		
		// The folder or link variants may also be passed directly, in which case getCorrectDNDType
		// is not consulted and the selection is filtered against that variant as given.
		if (m_dndType.equals(DNDShare.DND_COPY) ||
				m_dndType.equals(DNDShare.DND_COPY_ASN_LINKS) ||
				m_dndType.equals(DNDShare.DND_COPY_ASN_FOLDER)) 
		{
			setText("Copy");
			setId("dndcopyaction");
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
            setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		}
		else if (m_dndType.equals(DNDShare.DND_CUT) ||
				m_dndType.equals(DNDShare.DND_CUT_ASN_LINKS) ||
				m_dndType.equals(DNDShare.DND_CUT_ASN_FOLDER))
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
		
		//
		// Wenn kein asn recht dann keine aktion erlauben
		//
		
		if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER)
		{
			setEnabled(false);
			return;
		}
		
		
		//
		// Wenn kein Wahlrecht zwischen cut oder copy so ist dieser entweder gesetzt und 
		// m_dnd type entsprechend geändert oder er ist noch auf null gesetzt
		//
		
		if (m_dndType.equals(DNDShare.DND_COPY) || m_dndType.equals(DNDShare.DND_CUT))
			m_dndType = getCorrectDNDType(m_tv, m_dndType);
		
		// A null result, for example when the first selected node is neither a leaf nor a
		// type_folder node, skips collection and leaves m_list empty, which disables the action
		// below.
		if (m_dndType != null)
		{
			IStructuredSelection ssel     = (IStructuredSelection)m_tv.getSelection();
			
			//
			// Wenn ein Verzeichnis gewählt wurde
			//
			if (m_dndType.equals(DNDShare.DND_COPY_ASN_FOLDER) || m_dndType.equals(DNDShare.DND_CUT_ASN_FOLDER))
			{
				if (ssel.size() > 0)
				{
					Iterator         it = ssel.iterator();
					GroupTreeObject gto = null;
				
					while(it.hasNext())
					{
						gto =  (GroupTreeObject)it.next();
						
						//
						// Bei CUT prüfen ob die pga manipuliert werden darf
						// bei copy wird nichts verändert, deshalb wird später nur 
						// in cut modus gecheckt ob die pga verändert werden darf
						//
						
						if (m_dndType.equals(DNDShare.DND_CUT_ASN_FOLDER))
						{
							// The policy check runs for every selected node before the kind
							// filter, so one node under a policy that may not be modified disables
							// the whole cut, even if that node would have been skipped.
							GroupTreeObject pga = gto.findFirstParent(BMUI.type_assignment_pol);
							if (!PolicyManager.getInstance().isPermittedPGAModify(pga))
							{
								setEnabled(false);
								return;
							}
						}		
						
						// Leaves are dropped in folder mode; for a selection that starts with a
						// folder and also holds two links, only the folder is collected.
						if (gto instanceof GroupTreeObjectLast) continue;
												
						m_list.add(gto);
					}
				}
			}
			//
			// Wenn Verlinkungen gewählt wurden
			//
			else if (m_dndType.equals(DNDShare.DND_COPY_ASN_LINKS) || m_dndType.equals(DNDShare.DND_CUT_ASN_LINKS))
			{
				if (ssel.size() > 0)
				{
					Iterator          it  = ssel.iterator();
					GroupTreeObject     gto = null;
					GroupTreeObjectLast gtol= null;
				
					while(it.hasNext())
					{
						gto =  (GroupTreeObject)it.next();
						
						//
						// Bei Cut prüfen ob die pga verändert werden darf
						//
						if (m_dndType.equals(DNDShare.DND_CUT_ASN_LINKS))
						{
							GroupTreeObject pga = gto.findFirstParent(BMUI.type_assignment_pol);
							if (!PolicyManager.getInstance().isPermittedPGAModify(pga))
							{
								setEnabled(false);
								return;
							}
						}
						
						// Non-leaf nodes are dropped in link mode, so a link cut or copy never
						// carries folders.
						if (!(gto instanceof GroupTreeObjectLast)) continue;
												
						gtol = (GroupTreeObjectLast)gto;
					
						m_list.add(gtol);
					}
				}
			}
				
		}
		
		if (m_list.size() == 0)
		{
			setEnabled(false);
			return;
		}
		
	}
	
	@Override
	public void run()
	{
		// Covers the constructor's disabled paths, where the type may be null or nothing was
		// collected.
		if (m_tv == null || m_dndType == null || m_list.size() == 0) return;
		
		// Icons are restored and the shared assignment list cleared before the new nodes are
		// stored and marked, so the setIcon calls below are applied last.
		m_treeIconManager.restoreAssignmentTreeIcons(m_tv, m_dndType);
		
		m_clipboard.clearContents();
		DNDShare.getInstance().clearDNDAsnTreeObjects();
		
		try
		{
			m_clipboard.setContents(new Object[]{m_dndType},new Transfer[]{TextTransfer.getInstance()});
			RTLogger.print(5,m_dndType + ": objects has been added to the system clipboard");
		}
		catch (Exception e)
		{
			RTLogger.print(5,m_dndType + " error: cannot add objects to the system clipboard",e);
		}
		
		// Runs even when the clipboard call failed, so the nodes are shared either way.
		DNDShare.getInstance().setDNDAsnTreeObjects(m_list);
		
		if (m_dndType.equals(DNDShare.DND_CUT_ASN_LINKS))
		{
			GroupTreeObjectLast   gtol = null;
			String              type   = null;
			
			for (int i=0;i<m_list.size();i++)
			{
		
				gtol = (GroupTreeObjectLast)m_list.get(i);
				type = gtol.getTreeObject().getType();
				// Only leaves of type_mon, type_msg and type_assignment_bin get a cut icon; leaves
				// of other types keep their current one.
				if (type.equals(BMUI.type_mon))
				{
					gtol.setIcon("IMAGE_MON_LNK_CUT");	
				}
				else if (type.equals(BMUI.type_msg))
				{
					gtol.setIcon("IMAGE_MSG_LNK_CUT");
				}
				else if (type.equals(BMUI.type_assignment_bin))
				{
					gtol.setIcon("IMAGE_PKG_LNK_CUT");
				}
			}
			m_tv.refresh();
		}
		
		else if (m_dndType.equals(DNDShare.DND_CUT_ASN_FOLDER))
		{
			GroupTreeObject gto = null;
			for (int i=0;i<m_list.size();i++)
			{
				gto = (GroupTreeObject)m_list.get(i);
				gto.setType("IMAGE_FOLDER_CUT");	
			}
			m_tv.refresh();
		}
	}
	
	/**
	 * Decides from the first selected element only. A leaf maps cut or copy to the link variant,
	 * and a non-leaf whose tree object type is type_folder maps to the folder variant. Anything
	 * else, including an empty selection where the first element is null, returns null.
	 */
	public String getCorrectDNDType(TreeViewer tv, String type)
	{
		String dndType = null;
		
		IStructuredSelection ssel = (IStructuredSelection)tv.getSelection();
		
		Object gto = ssel.getFirstElement();
		
		if (gto instanceof GroupTreeObjectLast)
		{
			if (type.equals(DNDShare.DND_CUT))
			{
				dndType = DNDShare.DND_CUT_ASN_LINKS;
			}
			else if (type.equals(DNDShare.DND_COPY))
			{
				dndType = DNDShare.DND_COPY_ASN_LINKS;
			}
		}
		else if (gto instanceof GroupTreeObject)
		{
			GroupTreeObject tgto = (GroupTreeObject)gto;
			if (tgto.getTreeObject().getType().equals(BMUI.type_folder))
			{
				if (type.equals(DNDShare.DND_CUT))
				{
					dndType =  DNDShare.DND_CUT_ASN_FOLDER;
				}	
				else if (type.equals(DNDShare.DND_COPY))
				{
					dndType = DNDShare.DND_COPY_ASN_FOLDER;
				}	
			
			}
		}
		return dndType;
	}
	
}
