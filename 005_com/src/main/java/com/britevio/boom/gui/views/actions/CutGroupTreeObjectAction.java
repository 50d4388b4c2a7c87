/*
 * Builds a delete action for group nodes in a policy, assignment or action tree. The constructor
 * checks rights for the tree type and collects the selected non-leaf groups into m_elements. It
 * disables itself when a right is missing or no group is collected. run asks for confirmation and
 * deletes each group on the server through UpdateServer. It then refreshes the viewer and, outside
 * action trees, fetches assignments again. After a successful policy deletion the group's children
 * move to its parent in the local tree.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class CutGroupTreeObjectAction extends Action {
	private GroupTreeObject m_gto = null;
	private TreeViewer m_treeViewer = null;
	private String m_treeType = null;
	private ArrayList<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();
	
	public CutGroupTreeObjectAction(
			TreeViewer treeViewer,
			GroupTreeObject gto,
			String treeType) {
		super("CutGroup");
		setText("Delete Group");
		setId("cut_GroupTreeObject");

		ISharedImages sharedImages =
			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
				getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		
		m_gto = gto;
		m_treeViewer = treeViewer;
		m_treeType = treeType;
		
		// The labelled block lets each failed rights check disable the action and skip collecting
		// the selection through break checks.
		checks: {
			// A null tree type is checked with the policy rights here.
			if (m_treeType == null ||
					m_treeType.equals(BMUI.type_tree_policy) ||
					m_treeType.equals(BMUI.type_tree_policy_renaming_dialog)) {

				if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
					setEnabled(false);
					break checks;
				}
				
				// Check rights for recursive tree
				Iterator<?> iterator = ((StructuredSelection)m_treeViewer.getSelection()).iterator();
				Object g;
				
				while (iterator.hasNext()) {
					g = iterator.next();
					
					if (g instanceof GroupTreeObject && !(g instanceof GroupTreeObjectLast) &&
							!PolicyManager.getInstance().isPermittedPolicyModifyRecursive((GroupTreeObject)g)) {
						setEnabled(false);
						break checks;
					}				
				}
			} else if (m_treeType.equals(BMUI.type_tree_assignment)) {

				if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER) {
					setEnabled(false);
					break checks;
				}
			} else if (m_treeType.equals(BMUI.type_tree_action)) {

				// Action trees need OWNER both on the general actions right and on the right
				// looked up by the group's own name.
				if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER ||
						Repository.getInstance().getRights(gto.getName()) < UserRight.OWNER) {
					setEnabled(false);
					break checks;
				}
			}
			
			StructuredSelection sel = (StructuredSelection)m_treeViewer.getSelection();
			// Do nothing if no selection available
			if (sel == null || sel.isEmpty()) {
			} else {
				m_elements.ensureCapacity(sel.size());
				Iterator<?> it = sel.iterator();
				
				while (it.hasNext()) {
					Object obj = it.next();					
					
					// Leaf nodes (GroupTreeObjectLast) are skipped, so only groups are deleted.
					if (obj instanceof GroupTreeObject &&
							!(obj instanceof GroupTreeObjectLast)) {
						GroupTreeObject g = (GroupTreeObject)obj;
						m_elements.add(g);
					}
				}
			}
			
			// Zero collected groups disables the action; more than one switches the label to
			// plural.
			if (m_elements.size() == 0) {
				setEnabled(false);
			} else if (m_elements.size() > 1) {
				setText("Delete Groups");
			}
		}
	}
	
	/**
	 * This method determines what needs to be done, if user
	 * selects the Action
	 */
	@Override
	public void run() {
		if (!isEnabled()) {
			return;
		}

		String title = "";
		String header = "";
		String footer = "";
		String noElementsText = "Nothing to delete!";
		
		// The tree-specific note is prepended, and the question is appended below with +=.
		if (BMUI.type_tree_policy.equals(m_treeType)) {
			header = "Please note: The deletion of a Policy Group will move all Group Elements \n" + 
					"one level up. ";
			noElementsText = "No Policy Groups to delete!";
		} else if (BMUI.type_tree_action.equals(m_treeType)) {
			header = "Please note: The deletion of an Action Group will also delete all Group\n" +
				"Elements. ";
			noElementsText = "No Action Groups to delete!";
		}

		if (m_elements.size() == 1) {
			title = "  Delete Group";
			header += "Do you want to delete the following Group:";
			footer = "1 Group to delete!";
		} else {
			title = "  Delete Groups";
			header += "Do you want to delete the following Groups:";
			footer += m_elements.size() + " Groups to delete!";			
		}
		
		// A temporary parent shell hosts the blocking dialog and is disposed once it returns.
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(
				parentShell,
				title,
				header,
				footer,
				true,
				"Delete",
				m_elements,
				noElementsText);
		md.setBlockOnOpen(true);
		md.open();
		parentShell.dispose();

		// OK pressed in message box
		if (md.getReturnCode() == Window.OK) {
			if (BMUI.type_tree_action.equals(m_treeType)) {
			}

			// Groups are sent one at a time; a failure shows a message but the remaining groups
			// are still processed. With no collected elements, the group passed to the constructor
			// is used.
			if (m_elements.size() != 0) {
				for (int i=0; i<m_elements.size(); i++) {
					GroupTreeObject gto = m_elements.get(i);
					processOnServer(gto);
				}
			} else {
				processOnServer(m_gto);
			}

			// The refresh comes after all server calls, so it shows the local model changes made
			// in processOnServer.
			m_treeViewer.refresh();

			if (BMUI.type_tree_action.equals(m_treeType) ||
					BMUI.type_tree_action.equals(m_treeType)) {
			} else {
				Repository.getInstance().fetchAssignments(true);
			}
		}
	}

	private boolean processOnServer(GroupTreeObject gto) {
		boolean isSuccess = false;
		
		String treePath = gto.getPath();
		UpdateServer usrv = new UpdateServer();
		
		// Policy groups are deleted by tree path with "nonrecursive" and the group type; action
		// groups are deleted by name. For any other tree type no request is sent and isSuccess
		// stays false.
		if (BMUI.type_tree_policy.equals(m_treeType)) {
			isSuccess = usrv.syncWithServer(
					treePath,
					"nonrecursive",
					CMDS.ACTION_DEL,
	        		gto.getType());
		} else if (BMUI.type_tree_action.equals(m_treeType)) {
			String[] arr = { gto.getName() };
			isSuccess = usrv.syncWithActionServer(
					CMDS.ACTION_DEL,
					arr);
		}
		
		if (isSuccess) {
			// success
			
			if (!BMUI.type_tree_action.equals(m_treeType)) {
				// Outside action trees the children are moved to the parent before the group is
				// removed, matching the note that elements move one level up.
				GroupTreeObject parent = gto.getParent();

				@SuppressWarnings("unchecked")
				List<GroupTreeObject> children = (List)gto.getElements();
				parent.addElements(children);
				parent.removeElement(gto);
			}
		} else {
			// error
			new ShowMessageBox("Delete Group",
					"The group '" + gto.getName() + "' has not been deleted! \n" +
					"Possible name confict!",
					MessageDialog.ERROR);
		}
		
		return isSuccess;
	}
}
