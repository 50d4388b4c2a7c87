/*
 * Adds one remote action's ID to the saved Fast-Actions list in the UI settings, which is capped
 * at 15 entries.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;

//TODO rename
public class AddToFastRemoteAction extends Action {
	
	private com.britevio.shared.Action m_action = null;
	
	public AddToFastRemoteAction(com.britevio.shared.Action action)
	{
		super("addtofastactions");
		setId("addtoFastActions");
		setText("Add to Fast-Actions");
		
		m_action = action;
		
		int numOfFastActions = UISettings.getInstance().getActionSettings().size();
		
		// At 15 or more entries the label changes and the early return skips the rights check, so
		// the action is disabled whatever the user's rights.
		if(numOfFastActions >= 15) {
			setText("Add to Fast-Actions (max 15 reached)");
			setEnabled(false);
			return;
		}
		
		if(m_action == null || !(Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) >= UserRight.GUEST)) {
			setEnabled(false);
		}
	}

	@Override
	public void run() 
	{
		if(m_action == null){
			RTLogger.print(5,"RemoveFromFastRemoteAction: " + "Error removeing Action from Fast-Actions!");
			return;
		}

		// The ID is appended to the shared settings list and then saved through storeAndReload.
		UISettings.getInstance().getActionSettings().add(m_action.m_ID);
		UISettings.getInstance().storeAndReload();
	}

}
