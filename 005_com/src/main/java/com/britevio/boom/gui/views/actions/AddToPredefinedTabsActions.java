/*
 * Saves the selected message browser tab as a predefined tab in the UI settings. The constructor
 * resolves the selected tab and maps the view title to one of two message-view keys. run then
 * copies the tab's sorting, columns and active filters into a PredefinedTab, registers it and
 * flags the tab as predefined, which disables this action for that tab from then on.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.gui.settings.PredefinedTab;
import com.britevio.boom.gui.settings.TblColumn;
import com.britevio.boom.gui.settings.TblFilter;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.TableColumn;

public class AddToPredefinedTabsActions extends Action {
	private CTabFolder m_folder = null;
	private MessageBrowserTab m_mbt = null;
	private String m_msgViewType = null;
	
	public static final String ADD_TO_PREDEFINED_TABS_TITEL = "Add to Predefined Tabs";
	public static final String ADD_TO_PREDEFINED_TABS = "AddToPredefinedTabs";

	public AddToPredefinedTabsActions(CTabFolder folder, MessagesView msgView) {
		super("ADD_TO_PREDEFINED_TABS2");
		setId("ADD_TO_PREDEFINED_TABS2");
		setText(ADD_TO_PREDEFINED_TABS_TITEL);
		
		m_folder = folder;
		// If the selected item is not a MessageBrowserTab, the cast throws and the exception is
		// swallowed; the fields stay null and the check below disables the action. A title other
		// than the two listed also leaves the view type null.
		try{
			m_mbt = (MessageBrowserTab)m_folder.getSelection();
			String title = msgView.getTitle();
			if("Indications".equals(title)){
				m_msgViewType = UISettings.MSG_VIEW1;
			}else if("Indications (2)".equals(title)){
				m_msgViewType = UISettings.MSG_VIEW2;
			}
		}catch(Exception t){}
		
		if(m_folder == null || m_msgViewType == null || m_mbt == null || m_mbt.isPredefinedTab()){
			setEnabled(false);
		}
	}
	
	@Override
	public void run() {
		addToPredefinedTab();
		removeFromUserTab();
	}

	private void addToPredefinedTab()	{
		String currSorting = m_mbt.getEventSorter().getCurrentSorting();
		String sortCol = UISettings.getInstance().getDefaultSortCol();
		String sortDir = UISettings.getInstance().getDefaultSortDir();
		
		String[] sort = currSorting.split("\\|");
		// The current sorting is expected as column|direction; for example "Severity|DESC" gives
		// column Severity and direction DESC, and any other shape keeps the default column and
		// direction.
		if(sort.length == 2){
			sortCol = sort[0];
			sortDir = sort[1];
		}
		PredefinedTab predTab = new PredefinedTab(m_msgViewType, m_mbt.getText(), m_mbt.getEventProvider().getType(), m_mbt.getEventProvider().isShowActive(), 
				false, sortDir, sortCol);
		
		//Add Columns
		TableColumn[] cols = m_mbt.getTableViewer().getTable().getColumns();
		// Each column is stored with its current table index as its position and with its current
		// width.
		for(int i=0; i<cols.length; i++){
			TableColumn col = cols[i];
			predTab.addColumn(new TblColumn(col.getText(), i, col.getWidth(), false));
		}
		
		//Add active Filters
		Iterator<EventFilter> it = ViewFilterAction.getActiveFiltersIterator(m_mbt.getTableViewer());
		// Only the filters active on the viewer are copied, and each filter's label-or-name fills
		// both the name and the label fields.
		while(it.hasNext()){
			EventFilter ef = it.next();
			TblFilter tblFilter = new TblFilter(ef.getLabelOrName(), ef.getLabelOrName(), ef.m_column, ef.m_isActive, 
					ef.m_isLocked, true, ef.m_Availability, ef.m_KPIs, ef.m_isNOT, ef.m_caseSensitive, ef.m_mode, ef.m_pattern);
			predTab.addFilter(tblFilter);
		}
		
		//add to list of predefined tabs
		UISettings.getInstance().addIBPredefinedTabs(predTab);
		//set predefined tab flag
		m_mbt.setPredefinedTab();
	}
	
	private void removeFromUserTab()
	{
		
	}
}
