/*
 * Action that lets the user type a message in a blocking multiline dialog, then schedules a
 * SEND_CMD job with SHOW_MESSAGE carrying the target name and the trimmed text. The no-argument
 * constructor uses an empty target. In that case the dialog heading lists the other connected
 * users instead of a single name, and nothing opens when no one else is online.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.MultilineInputDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class SendMessageAction extends Action {
	String m_toUser = null;
	
	public SendMessageAction(String toUser) {
		this.m_toUser = toUser;
		if(m_toUser == null)
			this.setEnabled(false);
	}
	public SendMessageAction()
	{
		m_toUser = "";
	}
	
	@Override
	public String getId() { 
	    return "send.msg.all"; //$NON-NLS-1$
	}

	@Override
	public String getText() {
		return "Send a Message...";
	}
	
	@Override
	public boolean isEnabled() {
	    // Any rights level from GUEST upward enables the action; otherwise only a null target
	    // disables it.
	    if(Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.GUEST || m_toUser == null)
		return false;
	   
	    return true;
	}
	
	public void run() {
		if(!isEnabled())
			return;
		
		String to = m_toUser;
		List<String> users = new ArrayList<String>(0);
		users.add(to);
		
		if(m_toUser.equals("")){ //in this case send to all connected users
			users = new ArrayList<String>(Repository.getInstance().getUserManager().getConnectedUsers());
			users.remove(Repository.m_user); //dont send it to yourself
			// After removing the current user from the connected list, an empty list means nobody
			// else is online, so a notice is shown and no dialog opens.
			if(users.size()==0)	{//tell there are no users!
				new ShowMessageBox("   Send a Message", "There are no users online!", 2);
				return;
			}
			to = "To all connected users: "+users;
		}
			
		//bring up the multiline text input dialog
		final MultilineInputDialog sd = new MultilineInputDialog(Display.getCurrent().getActiveShell(), "   Send a message", to, "", null);
		sd.setOKButtonText("Send");
		sd.setBlockOnOpen(true);
		sd.setOKButtonEnabled(users.size()>0);
		int res = sd.open();
		if(res == MultilineInputDialog.OK){
			String message = sd.getValue().trim();
			
			//send the message
			String[] arr = new String[]{m_toUser, message}; 
			ServerClient sc = new ServerClient("SEND_CMD", "SHOW_MESSAGE", arr);
			Repository.getJobManager().schedule(sc);
		}
	}
}
