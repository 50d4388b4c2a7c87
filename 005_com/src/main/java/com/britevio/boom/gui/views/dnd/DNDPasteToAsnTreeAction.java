package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.actions.UpdateServer;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.ISharedImages;

/**
 * Paste for the assignment tree: the links or folders cut or copied before (DNDShare) are moved
 * or copied into the selected folder (or the folder of the selected link) on the server and in
 * the tree. A copied link that is already there is skipped, a copied folder gets the server's
 * "_Copy_" name.
 */
public class DNDPasteToAsnTreeAction extends Action
{
	private TreeViewer				m_tv		= null;
	private Clipboard				m_clipboard	= null;
	private String					m_dndType	= null;
	private GroupTreeObject			m_target	= null;
	private List<GroupTreeObject>	m_list		= null;

	public DNDPasteToAsnTreeAction(TreeViewer tv, Clipboard clipboard)
	{
		super("DNDPasteAction");
		m_tv = tv;
		m_clipboard = clipboard;
		setText("Paste");
		setId("dndpasteaction");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));

		m_dndType = (String)m_clipboard.getContents(TextTransfer.getInstance());
		m_list = DNDShare.getInstance().getDNDAsnTreeObjects();
		IStructuredSelection ssel = (IStructuredSelection)tv.getSelection();
		if (ssel.size() == 1)
		{
			Object o = ssel.getFirstElement();
			if (o instanceof GroupTreeObjectLast)
				o = ((GroupTreeObjectLast)o).getParent();
			if (o instanceof GroupTreeObject)
				m_target = (GroupTreeObject)o;
		}
		boolean asnType = DNDShare.DND_CUT_ASN_LINKS.equals(m_dndType) || DNDShare.DND_COPY_ASN_LINKS.equals(m_dndType)
				|| DNDShare.DND_CUT_ASN_FOLDER.equals(m_dndType) || DNDShare.DND_COPY_ASN_FOLDER.equals(m_dndType);
		// the target must be an assignment group or lie inside one the user may modify
		GroupTreeObject pga = m_target == null ? null : m_target.findFirstParent(BMUI.type_assignment_pol);
		if (!asnType || m_list == null || m_list.size() == 0 || pga == null || Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER
				|| !PolicyManager.getInstance().isPermittedPGAModify(pga))
			setEnabled(false);
	}

	@Override
	public void run()
	{
		if (!isEnabled())
			return;
		boolean cut = DNDShare.DND_CUT_ASN_LINKS.equals(m_dndType) || DNDShare.DND_CUT_ASN_FOLDER.equals(m_dndType);
		String action = cut ? CMDS.ACTION_MOVE : CMDS.ACTION_COPY;
		ProgressDialog pd = new ProgressDialog(cut ? "  Move Assignments" : "  Copy Assignments", "", 0, m_list.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int pdNumber = 0;
		boolean failed = false;
		boolean renamed = false;
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();
		try
		{
			UpdateServer usrv = new UpdateServer();
			for (GroupTreeObject gto : m_list)
			{
				pd.setProgress("   " + gto.getName(), ++pdNumber);
				// nothing to do for an element already in the target, or a folder into itself
				if (gto.getParent() == m_target || (m_target.getPath() + "/").startsWith(gto.getPath() + "/"))
					continue;
				boolean exists = m_target.getChild(gto.getName(), gto.getType()) != null;
				if (exists && (cut || gto instanceof GroupTreeObjectLast))
					continue;
				if (!usrv.syncAsnWithServer(scBatch, gto.getPath(), m_target.getPath(), action, gto.getType()))
				{
					MessageDialog.openError(m_tv.getControl().getShell(), "Error", usrv.m_resultString);
					continue;
				}
				if (cut)
				{
					gto.getParent().removeElement(gto);
					m_target.addElement(gto);
				}
				else
				{
					if (exists)
						renamed = true;
					else
						m_target.addElement(gto.clone());
				}
			}
		}
		catch (Exception e)
		{
			RTLogger.print(5, "DND paste to assignment tree failed", e);
			failed = true;
			MessageDialog.openError(m_tv.getControl().getShell(), "Error", "Paste to assignment tree failed: " + e.getMessage());
		}
		finally
		{
			try {scBatch.close();} catch (Throwable e) {}
			try {pd.close();} catch (Throwable e) {}
		}
		// a folder copied beside one of the same name is named by the server ("_Copy_" and its
		// time): the tree comes again from the server to show it
		if (renamed)
			Repository.getInstance().fetchAssignments(true);
		if (cut && !failed)
		{
			new DNDTreeIconManager().restoreAssignmentTreeIcons(m_tv, m_dndType);
			m_clipboard.clearContents();
			DNDShare.getInstance().clearDNDAsnTreeObjects();
		}
		m_tv.refresh();
		m_tv.setExpandedState(m_target, true);
	}
}
