/*
 * Copy action for monitor conditions that captures its data when it is constructed. For the
 * internal copy type with a table viewer, it collects the Condition stored at index 1 of each
 * selected row list. run() puts only a marker text, "<dndType>;<monitor type>", on the system
 * clipboard and hands the collected Condition objects to the DNDShare singleton, where they
 * replace earlier ones. The action is disabled when the type is empty or nothing was collected.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class DNDCopyMonConditionAction extends Action {
	private String m_dndType = null;
	private List<Condition> m_elements = new ArrayList<Condition>();
	private Clipboard m_systemClipboard = null;
	
	public DNDCopyMonConditionAction(String dndType, Object viewer, Clipboard clipboard) {
		super("DNDCopyMonCondition");
		setText("Copy");
		setId("dndcopymoncondition");
		
		m_dndType = dndType;
		m_systemClipboard = clipboard;
		
		IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages sharedImages = window.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		
		// A null or empty type disables the action, and the check in run() then stops it from
		// doing anything.
		if (m_dndType == null || m_dndType.length() == 0) {
			setEnabled(false);
		}

		// checking input and fill up m_elements
		if (m_dndType != null && m_dndType.equals(DNDShare.DND_COPY_MON_CONDITION_INTERN) && viewer instanceof TableViewer) {
			TableViewer tableViewer = (TableViewer)viewer;
			IStructuredSelection ssel = (IStructuredSelection)tableViewer.getSelection();
			if (ssel != null && !ssel.isEmpty()) {
				Iterator<Object> it = ssel.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					if (o instanceof List<?>) {
						List<?> l = (List<?>)o;
						
						// Each selected row must be a list with at least two entries, with the
						// condition at index 1; rows holding something else there are skipped.
						Object obj = l.get(1); 
						if (obj instanceof Condition) {
							Condition mc = (Condition)obj;
							m_elements.add(mc);
						}
					}
				}
			} 
		}
		
		if (m_elements == null || m_elements.size() == 0) {
			setEnabled(false);
		}
	}

	@Override
	public void run() {
		if (m_dndType == null || m_elements.size() == 0) return; // nothing treated here
		
		// Reuses the clipboard passed in unless it is null or disposed; a new one needs
		// Display.getCurrent(), so this must run on the UI thread.
		if (m_systemClipboard == null || m_systemClipboard.isDisposed()) {
			m_systemClipboard = new Clipboard(Display.getCurrent());
		}
		try {
			m_systemClipboard.clearContents();
			// A failure to write the marker is only logged; the conditions are still stored in
			// DNDShare below.
			m_systemClipboard.setContents(new Object[] {m_dndType + ";" + BMUI.type_mon}, new Transfer[] {TextTransfer.getInstance()});
			RTLogger.print(5, m_dndType + ": MonitorConditions has been added to the system clipboard");
		} catch (Exception e) {
			RTLogger.print(5, m_dndType + " error: cannot add MonitorConditions to the system clipboard", e);
		}
		
		// Clearing first means a new copy replaces the previous set instead of adding to it.
		DNDShare.getInstance().clearDNDMonConditionObjects();
		DNDShare.getInstance().setDNDMonConditionObjects(m_elements);
	}
}
