/*
 * Builds a Copy or Cut action for the binaries tree in which copying works on non-leaf
 * type_assignment_bin nodes and cutting on type_file leaves. The constructor sets the label and
 * image from the type and disables the action without the binaries owner right. It then resolves a
 * general cut or copy through getCorrectDNDType and collects selected nodes of the matching kind.
 * run() puts the type string on the clipboard, hands the nodes to DNDShare and, for a cut, marks
 * each file with a cut icon and refreshes the tree.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class DNDCutCopyBinaryAction extends Action
{
	private TreeViewer        m_tv           = null;
	private String				  m_dndType      = null;
	/**
	 * Holds only non-leaf type_assignment_bin nodes in copy mode or only type_file leaves in cut
	 * mode, never a mix.
	 */
	private List<GroupTreeObject> m_list         = new ArrayList<GroupTreeObject>(); 
	private DNDTreeIconManager    m_treeIconManager = null;
	private Clipboard             m_clipboard       = null;
	
	public DNDCutCopyBinaryAction(TreeViewer tv, String dndType, Clipboard clipboard)
	{
		super("DNDCutCopyAction");
		m_tv           = tv;
		m_dndType      = dndType;
		m_clipboard    = clipboard;
		m_treeIconManager = new DNDTreeIconManager();
		
		IWorkbenchWindow window       = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages    sharedImages = window.getWorkbench().getSharedImages();
		
		// A DND_COPY_BINARY or DND_CUT_BINARY_FILE passed in is used as given; only the general
		// DND_COPY and DND_CUT are resolved against the selection below.
		if (m_dndType.equals(DNDShare.DND_COPY) ||
				m_dndType.equals(DNDShare.DND_COPY_BINARY)) 
		{
			setText("Copy");
			setId("dndcopyaction");
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
            setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		}
		else if (m_dndType.equals(DNDShare.DND_CUT) ||
			     m_dndType.equals(DNDShare.DND_CUT_BINARY_FILE))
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
		// Ohne Änderungsrecht auf Binaries keine Aktion erlauben
		//
			
		if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER)
		{
			setEnabled(false);
			return;
		}
				
		//
		// Allgemeines cut oder copy in den passenden Typ umwandeln,
		// null wenn die Auswahl nicht passt
		//
		
		if (m_dndType.equals(DNDShare.DND_COPY) || m_dndType.equals(DNDShare.DND_CUT))
			m_dndType = getCorrectDNDType(m_tv, m_dndType);
		
		
		// A null type, for example a general copy whose first selected node is a leaf, leaves
		// m_list empty and disables the action.
		if (m_dndType != null)
		{
			IStructuredSelection ssel     = (IStructuredSelection)m_tv.getSelection();
			
			//
			// Wenn binaries dann kopiere alle files des paketes
			//
			if (m_dndType.equals(DNDShare.DND_COPY_BINARY))
			{
				if (ssel.size() > 0)
				{
					Iterator         it  = ssel.iterator();
					Object           o   = null;
					GroupTreeObject gto = null;
				
					while(it.hasNext())
					{
						o =  it.next();
						// Non-GroupTreeObject elements and leaves are both skipped, so selecting a
						// type_assignment_bin node together with two of its files collects just
						// the one node.
						if (!(o instanceof GroupTreeObject)) continue;
					
						if (o instanceof GroupTreeObjectLast) continue;
					
						gto = (GroupTreeObject)o;
					
						if (gto.getType().equals(BMUI.type_assignment_bin))
						{
							m_list.add(gto);
						}
					}
				}
			}
			//
			// Wenn Dateien gewählt wurden
			//
			else if (m_dndType.equals(DNDShare.DND_CUT_BINARY_FILE))
			{
				if (ssel.size() > 0)
				{
					Iterator          it   = ssel.iterator();
					Object            o    = null;
					GroupTreeObjectLast gtol = null;
				
					while(it.hasNext())
					{
						o = it.next();
						if (!(o instanceof GroupTreeObjectLast)) continue;
					
						gtol = (GroupTreeObjectLast)o;
					
						// This tests the leaf's own getType(), while getCorrectDNDType tests the
						// type of the wrapped tree object.
						if (gtol.getType().equals(BMUI.type_file))
						{
							m_list.add(gtol);
						}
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
		
		// An empty list covers every constructor path that disabled the action, including an
		// unresolved null type.
		if (m_list.size() == 0) return;
		
		// The clipboard and the shared binary list are cleared before the try, so if setContents
		// throws, the shared list stays empty and no cut icons are set.
		m_clipboard.clearContents();
		m_treeIconManager.restoreBinaryTreeIcons(m_tv,m_dndType);
		DNDShare.getInstance().clearDNDBinaryObjects();
		
		try
		{
			m_clipboard.setContents(new Object[]{m_dndType},new Transfer[]{TextTransfer.getInstance()});
			RTLogger.print(5,m_dndType + ": binaries has been added to the system clipboard");
		
			DNDShare.getInstance().setDNDBinaryObjects(m_list);
		
			if (m_dndType.equals(DNDShare.DND_CUT_BINARY_FILE))
			{
				GroupTreeObjectLast gtol = null;
			
				for (int i=0;i<m_list.size();i++)
				{
					gtol = (GroupTreeObjectLast)m_list.get(i);
				
					gtol.setIcon("IMAGE_FILE_CUT");	
				}
				m_tv.refresh();
			}
		}
		catch (Exception e)
		{
			RTLogger.print(5,m_dndType + " error: cannot add binaries to the system clipboard",e);
		}
	}
	
	/**
	 * Looks only at the first selected element. A leaf with cut gives DND_CUT_BINARY_FILE, and a
	 * non-leaf whose tree object type is type_assignment_bin with copy gives DND_COPY_BINARY.
	 * Every other combination returns null, including copy on a leaf, cut on such a node, or an
	 * empty selection.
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
				dndType = DNDShare.DND_CUT_BINARY_FILE;
			}
		}
		else if (gto instanceof GroupTreeObject)
		{
			GroupTreeObject tgto = (GroupTreeObject)gto;
			if (tgto.getTreeObject().getType().equals(BMUI.type_assignment_bin))
			{
				if (type.equals(DNDShare.DND_COPY))
				{
					dndType = DNDShare.DND_COPY_BINARY;
				}	
			}
		}
		return dndType;
	}
}
