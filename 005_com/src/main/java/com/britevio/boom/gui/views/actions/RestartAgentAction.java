/*
 * Offers a menu action that restarts agents. The constructor filters the given selection down to
 * the agents that may be restarted, and it disables the action when none or too many remain. On OK
 * in a modal list dialog, run schedules one restart job that carries all the chosen agent IDs. The
 * constructor copies the filtered agents into the action's own list, so later changes to the
 * caller's list are not seen.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.ctrl.sc.in.ScJobRestartAgents;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RestartAgentAction extends Action {
    /**
     * Filtered agents, fixed after construction; run reads its size and the agent IDs from it in
     * list order.
     */
    ArrayList<AgentCard> 	m_selectedAgents = new ArrayList<AgentCard>();
    /**
     * Upper bound on the filtered selection; for example 1001 restartable agents leave the action
     * disabled.
     */
    private static int 		MAX = 1000;

    private RestartAgentAction() {
        super ("RestartAgent");
        setText("Restart Agent");
        setId("RestartAgent");
    }
    
    public RestartAgentAction(List<AgentCard> selectedAgents) {
    	this();
    	// Only pre-sizes the list; after filtering it may hold fewer agents than were selected.
    	m_selectedAgents.ensureCapacity(selectedAgents.size());
    	
    	// only approved, non-external agents the user may modify are restarted
    	for (AgentCard ac : selectedAgents) {
    		if (isUpgradeAllowed(ac)) 
    			m_selectedAgents.add(ac);
    	}
    	
    	checkSelection();
    }

	/**
	 * A null entry returns false here, so the constructor loop drops it instead of failing; the
	 * modify permission is asked of the repository per agent ID.
	 */
	private boolean isUpgradeAllowed(AgentCard ac) {
		if (ac != null && ac.isApproved() && !ac.isExternal() 
				&& Repository.getInstance().isPermittedAgentModify(ac.getAgentID()))
			return true;
		
		return false;
	}
    
    private void checkSelection() {
    	if (m_selectedAgents.size() > 1) {
    		setText("Restart Agents");
    	}
    	
    	// For example 3 selected agents of which only 1 passes the filter gives an enabled action
    	// with the singular text.
    	if (m_selectedAgents.size() == 0 || m_selectedAgents.size() > MAX)
        	setEnabled(false);
    }

    @Override
    public void run() {
    	// Also stops direct calls on an action that was disabled by the constructor.
    	if (!isEnabled())
    		return;
    	
    	if (m_selectedAgents == null || m_selectedAgents.size() == 0)
    		return;
    	
    	String title = 		"   Restart Agent";
    	String header = 	"Do you want to restart the following Agent:";
    	String footer = 	"1 Agent to restart!";
    	String noElementText = 	"No Agents to restart";
    	
    	if (m_selectedAgents.size() > 1) {
        	title = 			"   Restart Agents";
        	header = 			"Do you want to restart the following Agents:";
        	footer = 			m_selectedAgents.size() + " Agents to restart!";
    	}

		// A temporary child of the active shell parents the dialog and is disposed in finally even
		// if open throws; Display.getCurrent() is null off the SWT UI thread, so run must be
		// called there.
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(parentShell
		   , title
		   , header
		   , footer
		   , true //true -> with list
		   , "Restart" 
		   , m_selectedAgents 
		   , noElementText
		   , ShowMessageDialog.TYPE_LIST_WITH_IMAGES 
		   );
		md.setBlockOnOpen(true);
		try {
			md.open();
		} finally {
			parentShell.dispose();
		}
		
		//md not OK -> cancel
		if (md.getReturnCode() != 0) 
			return;
		
		// collect AgentIDs and fire the sc
		String[] IDs = new String[m_selectedAgents.size()];
		// IDs are copied in list order, so index i of the array belongs to agent i of the list.
		for (int i = 0; i < m_selectedAgents.size(); i++) {
			IDs[i] = (m_selectedAgents.get(i)).getAgentID();
		}
		
		// A single job for the whole selection is handed to the job manager, not one job per
		// agent.
		ScJobRestartAgents sc = new ScJobRestartAgents(Repository.getInstance(), IDs);
		Repository.getJobManager().schedule(sc);
	}
}
