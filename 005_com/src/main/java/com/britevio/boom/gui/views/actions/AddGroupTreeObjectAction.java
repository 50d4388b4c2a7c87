/*
 * Adds a new group under a given tree node in the policy, assignment or action tree, after asking
 * the user for a name. The constructor picks the dialog title, the icon and the type of the new
 * child: an assignment policy when the folder type is top level, otherwise a folder. It disables
 * the action when an argument is null, the tree type is not one of the known ones, or the user
 * lacks the rights for that tree. run() opens a modal input dialog, sends the add to the server
 * through UpdateServer and, on success, inserts the node locally and refreshes the viewer.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.NameValidatorHostGroup;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;

public class AddGroupTreeObjectAction extends Action
{
	/**
	 * Group the new child is added to; for action trees its parent is used instead.
	 */
	private GroupTreeObject	m_gto=null;
	private TreeViewer		m_treeViewer=null;
	private String			m_treeType=null;
	private String			m_title=null;
	private String			m_expectedType=null;
	/**
	 * Text prefilled in the dialog; empty at first, then set by run(String) so a rejected name
	 * comes back for editing on the next attempt.
	 */
	private String			m_value = "";

	public AddGroupTreeObjectAction(TreeViewer tV,GroupTreeObject gto,String treeType, String folderType)
	{
		super("AddGroup");
		this.setId("add_GroupTreeObject");
		if(folderType != null && folderType.equals(BMUI.type_toplevel)) 
		{ 
			m_title = "Add Assignment Group";
			this.setImageDescriptor(BMUI.IMAGE_DESCR_ASN);
			m_expectedType = BMUI.type_assignment_pol;
		}
		else
		{
			m_title = "Add Group";
			m_expectedType = BMUI.type_folder;
			this.setImageDescriptor(BMUI.IMAGE_DESCR_FOLDER_DEFAULT);
		}
		this.setText(m_title);
		m_gto        = gto;
		m_treeViewer = tV;
		m_treeType   = treeType;
		// Any missing argument disables the action and skips the rights checks, since run() would
		// dereference all three.
		if(m_gto==null || m_treeViewer==null || m_treeType==null) 
		{
			this.setEnabled(false);
			return;
		}
		if(m_treeType.equals(BMUI.type_tree_policy) || m_treeType.equals(BMUI.type_tree_policy_renaming_dialog))
		{
			// Policy trees need both OWNER rights on policies and permission to modify this
			// particular group.
			if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) 
			{
				this.setEnabled(false);
			}
			else if(!PolicyManager.getInstance().isPermittedPolicyModify(m_gto)) this.setEnabled(false);
		}
		else if(m_treeType.equals(BMUI.type_tree_assignment))
		{
			if(!PolicyManager.getInstance().isPermittedPGAModify(m_gto)) this.setEnabled(false);
		}
		else if(m_treeType.equals(BMUI.type_tree_action))
		{
			if(Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER) this.setEnabled(false);
		}
		else this.setEnabled(false); // undefined
		return;
	}
    private void run(String value)
    {
    	m_value = value;
    	run();
    }
	@Override
	public void run()
	{
		boolean isSuccess = false;
		final InputDialog id = new InputDialog(m_treeViewer.getControl().getShell(),"   "+m_title,
								             "Please enter a Group Name", m_value, new NameValidatorHostGroup());
		
		id.setBlockOnOpen(true);
		int res = id.open();
		// Cancel or close leaves both the tree and the server unchanged.
		if(res != InputDialog.OK) return;
		String newName = id.getValue().trim();
		// The duplicate check only covers children of the expected type, so a child with the same
		// name but another type does not block the add.
		if(m_gto.getChild(newName, m_expectedType)!=null)
		{
			MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error",
										"Another Group with this name already exists!\nPlease enter a different name.");
			// Reopens the dialog with the rejected name filled in; each retry nests another call.
			run(newName);
			return;
		}
		GroupTreeObject target_gto=m_gto;
		String treePath = m_gto.getPath();
		UpdateServer usrv = new UpdateServer();
		if(m_treeType.equals(BMUI.type_tree_policy)||m_treeType.equals(BMUI.type_tree_policy_renaming_dialog))
		{
			isSuccess = usrv.syncWithServer(treePath, newName, CMDS.ACTION_ADD,"");			
				}
		else if(m_treeType.equals(BMUI.type_tree_assignment))
		{
			isSuccess = usrv.syncAsnWithServer(treePath, newName, CMDS.ACTION_ADD, m_expectedType);
		}
		else if(m_treeType.equals(BMUI.type_tree_action))
		{
			// In the action tree the new group goes under m_gto's parent, and the server call
			// below carries only the name, not a tree path.
			target_gto=m_gto.getParent();
			
			// Check that Action Group name is a valid name
			NameValidatorFile validator = new NameValidatorFile();
			// A non-null result from the validator means the name is invalid, and that result is
			// the message shown to the user.
			if(validator.isValid(newName)!=null) 
			{
				if(newName.length()==0) 
				{
					new ShowMessageBox("  Invalid Action Group Name", "Action Group Name is empty!", 1);
					// An empty name reopens the dialog with the previous prefill, not with the
					// empty text.
					run();
					return;
				}
				new ShowMessageBox("  Invalid Action Group Name", validator.isValid(newName), 1);
				run(newName);
				return;
			}

			String[] arr = {newName};
			isSuccess=usrv.syncWithActionServer(CMDS.ACTION_ADD, arr);
		}
		
		if(isSuccess)
		{
			GroupTreeObject gtoNew = new GroupTreeObject(new TreeObject(newName,m_expectedType,null));
			try 
			{
				target_gto.addElement(gtoNew);
				// refresh() can collapse nodes, so the expanded elements are saved before it and
				// expanded again afterwards.
				java.lang.Object [] expanded = m_treeViewer.getExpandedElements();
				m_treeViewer.refresh();
				for(int index = 0; index < expanded.length; index++)
				{
		        	m_treeViewer.setExpandedState(expanded[index], true);
				}
				if(m_treeType.equals(BMUI.type_tree_policy_renaming_dialog))
				{
					// With the renaming-dialog tree, the main policy list view is refreshed as
					// well so that both show the new group.
					PolicyListView.getInstance().getTreeViewer().refresh();
				}
				m_treeViewer.setExpandedState(target_gto , true);
				
			} 
			catch (Throwable e)
			{
				// At this point the server already holds the group; only the local tree or the
				// viewer failed.
				MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error",
										"The group was added on the server, but the view could not be updated:\n" + e);
			}
		}
		else MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", usrv.m_resultString);
	}
}
