/*
 * Asks the server to upload either binaries or policies and assignment groups to one named slave.
 * The action is disabled when that slave is unknown or its scenario value is above 1.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.shared.ext.SSCLite;

import org.eclipse.jface.action.Action;

public class TriggerMasterUpdate extends Action {
	
	public static final String BINARIES = "BINARIES";
	public static final String POLICIES_AND_ASSIGNMENTS = "POLICIES_AND_ASSIGNMENTS";
	
	String m_slaveHostName, m_action ;
	
	public TriggerMasterUpdate(String slaveHostName, String action) {
		m_slaveHostName = slaveHostName;
		m_action = action;
		
		// Any other action string leaves the text unset.
		if(m_action.equals(POLICIES_AND_ASSIGNMENTS))
			setText("Trigger Policies and Assignment groups upload");
		else if(m_action.equals(BINARIES))
			setText("Trigger Binary packages upload");
		
		SSCLite slave = Repository.getInstance().getSlave(slaveHostName);
		
		if(slave == null || slave.getScenario() > 1)
			setEnabled(false);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run(){		
		ServerClient sc = new 
				ServerClient(
						"TRIGGER_MASTER_UPDATE",
						m_action,
						new String[]{m_slaveHostName}
					);
		// Started directly with start, not scheduled on the job manager as the other actions are.
		sc.start();
	}	
}
