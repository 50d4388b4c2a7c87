/*
 * Provides an action that removes every unlocked event filter from a message browser table in one
 * step. The constructor gathers the names of removable filters and disables itself when there are
 * none or filter editing is not allowed. run hands those names to ViewFilterAction.removeFilter,
 * then refreshes the view, its summary and the stored settings.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterAgentAndHost;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.custom.CTabItem;

public class DeleteAllFiltersAction extends Action {

	public TableViewer m_tv = null;
	public CTabItem m_tab = null;
	
	List<String> m_filters = new ArrayList<String>();
	
	public DeleteAllFiltersAction(CTabItem tab, TableViewer tv ) {
		super("Remove All Filters", IAction.AS_UNSPECIFIED);
		m_tv = tv;
		m_tab = tab;
		
		if( UISettings.getInstance().IB_canModifyFilters() == false ||
			m_tv == null || m_tab == null || ( m_tab instanceof MessageBrowserTab == false ) )
		{
			setEnabled(false);
			return;
		}
		
		EventFilter ef = null;

		// Agent/host filters and service dashboard filters stay in place even though they are
		// EventFilters, as do filters flagged m_isLocked.
		for( ViewerFilter vf : m_tv.getFilters()) {
			if( vf instanceof EventFilterAgentAndHost == false &&
				vf instanceof ServiceDashBoard == false &&	
				vf instanceof EventFilter ) {
				ef = (EventFilter) vf;
				if( ef.m_isLocked == false )
					m_filters.add(ef.toString());
			}
		}
		
		if( m_filters.size() == 0 )
			setEnabled(false);

	}

	@Override
	public void run() {
			
		if( isEnabled() == false ) 
			return;
		
		// remove filter on Model
		try {
			ViewFilterAction.removeFilter(m_tab, m_tv, m_filters.toArray(new String[0]));
			m_tv.setSelection(StructuredSelection.EMPTY);
			m_tv.refresh();
			
			if( m_tab != null && m_tab instanceof MessageBrowserTab)
				((MessageBrowserTab)m_tab).createSummary();
			
			UISettings.getInstance().storeAndReload();

		} catch (Throwable e) {
			return;
		}

	}

}
