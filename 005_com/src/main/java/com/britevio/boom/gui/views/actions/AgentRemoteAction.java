/*
 * Opens a remote action dialog, either for a shared Action or for an agent-specific host and call.
 * The constructors set the rights level passed to the dialog and may disable the action. run and
 * runAndExecute bring an already open dialog for the same action ID to the front instead of
 * opening a second one. runAndExecute also calls execute on the new dialog after open.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.RemoteActionDialog;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

public class AgentRemoteAction extends Action {

	public static final int VIEW_ID = 1005;
	
	private com.britevio.shared.Action m_action = null;
	private String m_title = null;
	
	private String m_host = null;
	private String m_call = null;
	private boolean m_displayTree = true; // default: display tree
	private ImageDescriptor imageDescriptor;
	private int m_rights = 0;
	
	public AgentRemoteAction(String text) {
		super(text);
		m_title = text;
		setId("com.britevio.boom.gui.remoteAction");
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.imageDescriptor = BMUI.IMAGE_DESCR_ACTION;
		setImageDescriptor(this.imageDescriptor);
	}
		
	public AgentRemoteAction(String text, com.britevio.shared.Action action, String actionGroupName) {
		this(text);
		m_action = action;
		m_title = text;
		
		m_rights = Repository.getInstance().getRights(actionGroupName);
		
		// Rights below 2 for the action group disable the action; with enough group rights, a
		// non-server action also needs at least GUEST node rights.
		if(m_rights < 2) {
			setEnabled(false);
		} else {
			if(!m_action.m_serverAction && !(Repository.getInstance().getRights(UserRight.RIGHT_NODES) >= UserRight.GUEST)) {
				setEnabled(false);
			}
		}
		
	}
	
	/*
	 * 
	 * Agent specific
	 */
	public AgentRemoteAction(String text, String agent, String call) {
		this(text);
		m_host = agent;
		m_call = call;
		m_displayTree = false;
		m_title = text;
		
		m_rights = Repository.getInstance().getRights(VIEW_ID);
		// The agent-specific form reads rights for VIEW_ID and needs at least 3, and its dialog is
		// built without the tree.
		if(m_rights < 3) {
			setEnabled(false);
		}
	}
	
	public void run() {
		if(m_action != null) {
			// A non-null shell means a dialog for this action ID is already open, so it is
			// activated and no new dialog is created.
			Shell s = ManageDialogAction.isActionDialogOpen(m_action.m_ID);
			if(s != null) {
				s.setActive();
				return;
			}
			
			RemoteActionDialog dialog = new RemoteActionDialog(m_title, m_action, m_displayTree, m_rights, false);
			dialog.open();
		} else {
			RemoteActionDialog dialog = new RemoteActionDialog(m_title,m_host, m_call, m_displayTree, m_rights);
			dialog.open();
		}
	}
	
	public void runAndExecute() {
		if(m_action != null) {
			Shell s = ManageDialogAction.isActionDialogOpen(m_action.m_ID);
			if(s != null) {
				s.setActive();
				return;
			}
			RemoteActionDialog dialog = new RemoteActionDialog(m_title, m_action, m_displayTree, m_rights, false);
			dialog.open();
			// execute is called on the dialog only after open has returned.
			dialog.execute();
		} else {
			RemoteActionDialog dialog = new RemoteActionDialog(m_title,m_host, m_call, m_displayTree, m_rights);
			dialog.open();
			dialog.execute();
		}
	}

	
}
