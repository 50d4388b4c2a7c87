/*
 * Toggle action that switches a message browser tab between its active and closed indications. The
 * label names the view it will switch to. It is disabled when the settings forbid switching or
 * when the tab, viewer or storage is missing.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ITableBrowserProvider;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class ViewAckMessagesAction extends Action{
	private MessageBrowserTab m_window;
	private TableViewer m_tviewer = null;
	private ITableBrowserProvider m_storage = null;

	public ViewAckMessagesAction(MessageBrowserTab tab, TableViewer tViewer, ITableBrowserProvider storage) {
		super("viewToggle");
		this.setId("viewToggle");
		this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

		m_tviewer = tViewer;
		m_window = tab;
		m_storage = storage;

		if(m_storage != null && m_storage.isShowActive())
			this.setText("Switch to Closed");
		else
			this.setText("Switch to Active");

		if(!UISettings.getInstance().IB_canSwitchTable() || 
				m_storage == null ||
				m_tviewer == null ||
				m_window == null)
			this.setEnabled(false);
	}

	public void run(){
		if(!this.isEnabled()) return;

		// Flips which list the storage supplies, then updates the tab title to match.
		m_storage.setShowActive(!m_storage.isShowActive());
		m_window.checkTitle();

		// The selection is cleared before the refresh, so no row stays selected after the table
		// content is swapped.
		m_tviewer.setSelection(StructuredSelection.EMPTY);

		// A manually set table lock is released around the colour update and refresh and then set
		// again, so the tab ends in the same lock state as before.
		boolean state = m_window.isTableLockedManually();
		if(state) m_window.setTableLocked(false, true);
		m_window.setColors();
		m_tviewer.refresh();
		m_window.isShowing();
		if(state) m_window.setTableLocked(true, true);

		UISettings.getInstance().storeAndReload();
	}
}
