/*
 * Opens a history dialog for the events given as an iterator. run first reduces those events to
 * their distinct event keys, then gathers every active and every acknowledged event in the
 * provider whose key is among them. Type 1 gives the "History (steps)" variant and any other value
 * the plain one; the type is also passed on to the dialog.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.ITableBrowserProvider;
import com.britevio.boom.gui.dialogs.MonitorHistoryDialog;
import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class MonitorHistoryAction extends Action {

/**
 * Show Monitor History action
 */
	private int m_type = -1;
	private Iterator<SEvent> m_tv_iter = null;
	private ITableBrowserProvider m_eventStorage = null;

	public MonitorHistoryAction(Iterator<SEvent> iter, int type, ITableBrowserProvider es) {
		super("MHA");

		m_eventStorage = es;
		m_type = type;
		if (m_type == 1) {
			this.setText("History (steps)");
			this.setId("Show_History_steps");
			this.setImageDescriptor(BMUI.IMAGE_DESCR_GR2);
		} else {
			this.setText("History ");
			this.setId("Show_History"+m_type);
			this.setImageDescriptor(BMUI.IMAGE_DESCR_GR1);
		}
		m_tv_iter = iter;
	}

	public void run() {		
		List<String> keys = new ArrayList<String>();
		
		// Duplicate keys are dropped, so several selected events sharing one key select that key's
		// events only once.
		while (m_tv_iter.hasNext()) {
			SEvent sEvent = m_tv_iter.next();
			String key = EventStorageUtils.getEventKey(sEvent);
					 
			if (keys.contains(key) == false) {
				keys.add(key);
			}
		}

		List<SEvent> arr = new LinkedList<SEvent>();

		String id = "";
		SEvent se = null;

		// Find indications with requested keys

		Iterator<String> it = m_eventStorage.getEventProvider().getActive();
		while (it.hasNext()) {
			id = it.next();
			se = m_eventStorage.getEventProvider().getActive(id);
			if (se != null) {
				if (keys.contains(EventStorageUtils.getEventKey(se))) {
					arr.add(se);
				}
			}
		}

		it = m_eventStorage.getEventProvider().getAckn();
		while (it.hasNext()) {
			id = it.next();
			se = m_eventStorage.getEventProvider().getAckn(id);
			if (se != null) {
				if (keys.contains(EventStorageUtils.getEventKey(se))) {
					arr.add(se);
				}
			}
		}

		// If no event matches, no dialog opens and nothing is reported.
		if (arr.size() > 0) {
			MonitorHistoryDialog md = new MonitorHistoryDialog(Display.getCurrent().getActiveShell(), arr, m_type, null, m_eventStorage);
			md.open();
		}
	}
}
