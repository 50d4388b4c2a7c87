package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.log.RTLogger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Supports the definition of Actions that call a specific View of BMUI
 * 
 * It cares about the handling of rights.
 */
public class ShowViewAction extends Action {

	public int m_itemID,
		m_minRightValue;
	
	public String m_viewID,
	                m_secondaryViewID;
	
	/**
	 * Creates and view action with given target views and prepares the action for it
	 * @param itemID
	 * @param minRightValue
	 * @param viewID
	 * @param viewLabel
	 * @param viewIcon
	 */
	public ShowViewAction(int itemID,
			int minRightValue,
			String viewID,
			String viewLabel,
			ImageDescriptor viewIcon){
		
		setText(viewLabel);
		
		setId("Show " + viewLabel);
		
		if(viewIcon != null) setImageDescriptor(viewIcon);
		
		m_itemID = itemID;
		m_minRightValue = minRightValue;
		
		m_viewID = viewID;
		
		// Enabled when the item ID is -1, which skips the rights check, or when rights are
		// strictly greater than the minimum. For example, a minimum of 2 needs rights of 3 or
		// more.
		setEnabled(
				m_itemID == -1 
				||
				Repository.getInstance().getRights(m_itemID) > m_minRightValue
		);		
	}
	
	/**
	 * Creates a view action that opens the view with the given secondary view ID
	 * 
	 * @param itemID
	 * @param minRightValue
	 * @param viewID
	 * @param secondaryViewID
	 * @param viewLabel
	 * @param viewIcon
	 */
	public ShowViewAction(int itemID,
			int minRightValue,
			String viewID,
			String secondaryViewID,
			String viewLabel,
			ImageDescriptor viewIcon){
		this(
			itemID, 
			minRightValue, 
			viewID, 
			viewLabel, 
			viewIcon);
		
		// Set after the delegated constructor, which leaves it null. A null value makes run use
		// the plain showView call.
		m_secondaryViewID = secondaryViewID;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run(){		
		// isEnabled re-reads the rights on every call, so rights changed since construction apply
		// here.
		if (! isEnabled()) return;
				
		IWorkbenchPage page = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();

		try{
			// A secondary ID opens that particular instance of the view and activates it.
			if(m_secondaryViewID != null)
				page.showView(m_viewID, m_secondaryViewID, IWorkbenchPage.VIEW_ACTIVATE);
			else 
				page.showView(m_viewID);
		}catch(Throwable pe){
			RTLogger.print(3, "ShowViewAction: " + pe.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#isEnabled()
	 */
	public boolean isEnabled(){
		setEnabled(
				m_itemID == -1 
				||
				Repository.getInstance().getRights(m_itemID) > m_minRightValue
		);		
		
		if(m_itemID == -1 
				||
				Repository.getInstance().getRights(m_itemID) > m_minRightValue
		   ) return true;
		
		return false;
	}
}
