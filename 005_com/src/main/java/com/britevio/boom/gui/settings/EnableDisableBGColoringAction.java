/*
 * Menu action that switches background coloring on or off for every selected row of a column
 * table. The constructor captures the selected items and an owner, either
 * IndicationBrowserSettings or DialogEditTablePT. It disables itself when there is no table, no
 * selection, no owner, or an owner of another type. run sets the flag on each row's TblColumn and
 * then asks the owner to refresh those rows.
 */
package com.britevio.boom.gui.settings;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class EnableDisableBGColoringAction extends Action{

	private IndicationBrowserSettings m_IBSettings = null;
	private DialogEditTablePT m_dialogEditPT = null;
	private Table m_table = null;
	private boolean m_enable = false;
	/**
	 * Selection captured at construction; rows selected later are not affected.
	 */
	private TableItem[] m_items = null;
	
	public EnableDisableBGColoringAction(boolean enable, Table table, Object object){
		super("enabledisablecoloring");
		setId("enabledisablecoloring");
		setText("Enable/Disable coloring");

		m_enable = enable;
		m_table = table;

		if(m_table == null || m_table.getSelectionCount() <= 0 || object == null){
			setEnabled(false);
			return;
		}
		
		m_items = m_table.getSelection();
		
		if(object instanceof IndicationBrowserSettings) m_IBSettings = (IndicationBrowserSettings) object;
		else if(object instanceof DialogEditTablePT)    m_dialogEditPT = (DialogEditTablePT) object;
		else{
			setEnabled(false);
			return;
		}
		// The menu text names the one direction this instance applies.
		if(m_enable)
			setText("Enable Coloring");
		else
			setText("Disable Coloring");
	}

	public void run(){

		// When disabled, m_items may be null, so run stops here.
		if(!isEnabled()) return;

		TableItem ti = null;
		TblColumn col = null;
		
		for(int i = 0 ; i < m_items.length ; i++){
			ti = m_items[i];
			// Each row must carry its TblColumn under the OBJECT data key.
			col = (TblColumn) ti.getData(IndicationBrowserSettings.OBJECT);
			col.setColoringActive(m_enable);
		}
		
		// The owner redraws the changed rows so the new coloring state is shown.
		if(m_IBSettings != null) 
			m_IBSettings.updateTableItem(m_table, m_items);
		else if(m_dialogEditPT != null)
			m_dialogEditPT.updateTableItem(m_table, m_items);
	}	
}
