/*
 * Archives messages, either one event or every event an iterator over table rows yields, by
 * passing their IDs to an ScArchiveIndications job that is started directly. Which right is
 * checked depends on the maintenance flag, and OWNER level on that right is required.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.in.ScArchiveIndications;
import com.britevio.shared.SEvent;
import com.britevio.shared.UserRight;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IWorkbenchWindow;

public class ArchiveMessagesAction extends Action {
	private TableViewer m_tv = null;
	/**
	 * Read only once: run drains it and then drops the reference.
	 */
	private Iterator<SEvent> m_tv_iter = null;
	private SEvent m_se = null;
	
	public ArchiveMessagesAction(SEvent se,boolean isMaintenance) {
		super("Arch");
		
		setText("Archive");
		setId("Archive_Action");
		setImageDescriptor(BMUI.IMAGE_ARCH_DESCR);
		
		m_se = se;
		
		// A single event must also exist and must not be in state 'D' or 'X'.
		int rightToCheck = isMaintenance?2016:1000;
		if (!((Repository
				.getInstance().getRights(
						rightToCheck) >= UserRight.OWNER)
						&& m_se != null
						&& m_se.getState()!='D'
						&& m_se.getState()!='X'))setEnabled(false);
	}
	
	public ArchiveMessagesAction(IWorkbenchWindow window, TableViewer tv,
			Iterator<SEvent> tv_iter,boolean isMaintenance) {
		super("Arch");
		setText("Archive");
		setId("Archive_Action");
		setImageDescriptor(BMUI.IMAGE_ARCH_DESCR);
		m_tv = tv;
		m_tv_iter = tv_iter;
		int rightToCheck = isMaintenance?2016:1000;
		// The iterator form is enabled by the right and a non-null iterator, whatever the iterator
		// holds; an empty one gives an empty ID array.
		if (!((Repository
				.getInstance().getRights(
						rightToCheck) >= UserRight.OWNER)
						&& m_tv_iter != null))setEnabled(false);
	}

	@Override
	public void run() {
		if (!this.isEnabled())return;
		List<String> al = new LinkedList<String>();
		if (m_tv_iter != null) {
			while (m_tv_iter.hasNext()) {
				SEvent se = m_tv_iter.next();
				al.add(se.getID());
			}
		} else if (m_se != null) {
			al.add(m_se.getID());
		}
		ScArchiveIndications sc = new ScArchiveIndications(Repository
				.getInstance(), al.toArray(new String[0]));
		sc.start();
		// After the job starts, the table selection is cleared and the table refreshed; any
		// exception in this step is ignored, and both references are released.
		try {
			m_tv.setSelection(StructuredSelection.EMPTY);
			m_tv.refresh();
			m_tv_iter = null;
			m_tv = null;
		} catch (Exception e) {
		}
	}
}
