/*
 * Lets the user pick attribute filters in a dialog and appends them to the forwarding policy
 * currently shown in the server filter view or its users tab. That view's filter list is then
 * refreshed and the view marked dirty. The runtime class of the object given to the constructor
 * decides which view is updated.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.AttributeFilterListDialog;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;

public class LinkAttributeFilterAction extends Action{

	private Object m_object = null;
	
	public LinkAttributeFilterAction(Object obj, String type){
		super("AddAttributeFilter");
		setId("addattributefilter");
		setText("Add Filter");
		m_object = obj;
		
		// A null object or type disables the action. NOTIFICATION needs owner rights on server
		// filters, USERS needs owner rights on user management, and any other type leaves it
		// enabled.
		if((m_object != null) && (type != null)){
			if(type.equals("NOTIFICATION")){
				if(Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER){
					setEnabled(false);
				}
			} else if (type.equals("USERS")){
				if(Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER){
					setEnabled(false);
				}
			}
		} else {
				setEnabled(false);					
		}		
	}
	
	public void run(){
		// Stops direct calls to run while the action is disabled.
		if(!isEnabled()){
			return;
		}
		AttributeFilterListDialog fd = new AttributeFilterListDialog();
		fd.setBlockOnOpen(true);
		int res = fd.open();
		if(res == Dialog.OK){
			List<ForwardFilter> list = fd.getSelection();
			
			// The object passed in only selects the target; the policy is taken from that view's
			// singleton instance. For an object of any other class the selection is discarded.
			if(m_object instanceof ServerFilterView){
				ForwardPolicy currentPol = ServerFilterView.getInstance().getCurrentPolicy();
				currentPol.addFilter(list);
				
				ServerFilterView.getInstance().updateAttrFilterList(currentPol);
				
				ServerFilterView.getInstance().setDirty(true);				
			} else if (m_object instanceof ServerFilterUsersTab){
				ForwardPolicy currentPol = ServerFilterUsersTab.getInstance().getCurrentPolicy();
				currentPol.addFilter(list);		
				
				ServerFilterUsersTab.getInstance().updateAttrFilterList(currentPol);
				
				ServerFilterUsersTab.getInstance().setDirty(true);
			}
		}
	}	
}
