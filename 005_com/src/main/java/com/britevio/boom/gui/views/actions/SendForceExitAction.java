/*
 * Action that asks the server to end a user's UI session by scheduling a SEND_CMD job with the
 * FORCE_EXIT command. The no-argument constructor targets the empty user name.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class SendForceExitAction extends Action {
	String m_toUser = null;
	
	public SendForceExitAction(String toUser) {
		this.m_toUser = toUser;
		if(m_toUser == null)
			this.setEnabled(false);
	}
	public SendForceExitAction()
	{
		m_toUser = "";
	}
	
	@Override
	public String getId() { 
	    return "send.forceexit"; //$NON-NLS-1$
	}

	@Override
	public String getText() {
		return "Kill UI Session";
	}
	
	/**
	 * Enablement is worked out on every call rather than stored. User management rights at or
	 * below GUEST, or a null target, disable it, so this action needs higher rights than
	 * SendMessageAction, which still allows GUEST.
	 */
	public boolean isEnabled() {
	    if(Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) <= UserRight.GUEST || m_toUser == null)
		return false;
	   
	    return true;
	}
	
	public void run() {
		if(!isEnabled())
			return;
		
		//send the force exit command
		String to = m_toUser;
		List<String> users = new ArrayList<String>(0);
		users.add(to);
				
		if(m_toUser.equals("")){ //in this case send to all connected users
			users = new ArrayList<String>(Repository.getInstance().getUserManager().getConnectedUsers());
			users.remove(Repository.m_user); //dont send it to yourself
		}
		
		// The command argument is the target name as given, which is empty for the no-argument
		// constructor.
		String[] arr = new String[]{m_toUser}; 
		ServerClient sc = new ServerClient("SEND_CMD", "FORCE_EXIT", arr);
		Repository.getJobManager().schedule(sc);
	}
}
