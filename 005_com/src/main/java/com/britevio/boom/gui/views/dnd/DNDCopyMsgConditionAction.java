/*
 * Copy action for message (filter) conditions, with two modes chosen by the dndType. The internal
 * copy mode takes MsgCondition objects from index 1 of selected table rows. The sample mode builds
 * new MsgConditions from selected MIB tree nodes of type NOTIFICATION-TYPE or TRAP-TYPE; in
 * recursive mode it also includes their descendants that pass the viewer's filters. The
 * constructor only sets the text and enablement; the data is collected again from the stored
 * viewer on each run(). run() asks for confirmation in sample mode, puts a marker text on the
 * clipboard and stores the conditions in DNDShare.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.snmp.MibTreeObject;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.exceptions.PolicyException;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class DNDCopyMsgConditionAction extends Action {
	private String m_dndType = null;
	private List<MsgCondition> m_elements = new LinkedList<MsgCondition>(); 
	private Clipboard m_systemClipboard = null;

	private boolean m_isRecursive = false;
	private StructuredViewer m_viewer = null;
	
	public DNDCopyMsgConditionAction(String dndType, StructuredViewer viewer, boolean isRecursive, Clipboard clipboard) {
		super("DNDCopyMsgCondition");
		setText("Copy");
		setId("dndcopymsgcondition");
		
		m_dndType = dndType;
		m_isRecursive = isRecursive;
		m_systemClipboard = clipboard;
		m_viewer = viewer;
		
		IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages sharedImages = window.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		
		// A non-empty type that matches neither constant keeps the "Copy" text and stays enabled.
		if (m_dndType != null && m_dndType.length() != 0) {
			if (m_dndType.equals(DNDShare.DND_COPY_MSG_CONDITION_INTERN)) {
				setText("Copy");
			} else if (m_dndType.equals(DNDShare.DND_COPY_MSG_CONDITION)) {
				if (m_isRecursive) {
					setText("Put sample Conditions to the Clipboard (recursive)");
				} else {
					setText("Put a sample Condition to the Clipboard");
				}
			}
		} else {
			setEnabled(false);
		}
		
		// Enablement depends on the selection when the action is built; what is copied is read
		// again from the viewer in run().
		IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
		if (ssel == null || ssel.isEmpty()) {
			setEnabled(false);
		}
	}

	/**
	 * Appends to m_elements without clearing it, so run() resets the list before calling.
	 * m_dndType must be non-null here because equals is called on it.
	 */
	public void collectDataFromViewer(StructuredViewer viewer, boolean isRecursive) {
		IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
		
		if (ssel == null || ssel.isEmpty()) return;
		
		// fill up m_elements
		if (m_dndType.equals(DNDShare.DND_COPY_MSG_CONDITION_INTERN)) {
			if (viewer instanceof TableViewer) {
				Iterator<Object> it = ssel.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					if (o instanceof List<?>) {
						List<?> l = (List<?>)o;
						// Same row layout as the monitor copy: each selected list must have at
						// least two entries, with the condition at index 1.
						Object obj = l.get(1); 
						if (obj instanceof MsgCondition) {
							MsgCondition mc = (MsgCondition)obj;
							m_elements.add(mc);
						}
					}
				}
			}
		} else if (m_dndType.equals(DNDShare.DND_COPY_MSG_CONDITION)) {
			if (viewer instanceof TreeViewer) {
				// Keyed by node, so a node that is both selected and reached through recursion
				// yields one condition; insertion order is kept, and every value put here is null.
				Map<MibTreeObject, String> all_elements = new LinkedHashMap<MibTreeObject, String>();
				
				Iterator<Object> it = ssel.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					if (o instanceof MibTreeObject) {
						MibTreeObject sel_mto = (MibTreeObject)o;
						String type = sel_mto.getType();
						// Only trap and notification nodes become conditions themselves; other
						// selected nodes contribute only through the recursive step.
						if (type.equals("NOTIFICATION-TYPE") || type.equals("TRAP-TYPE")) {
							all_elements.put(sel_mto, null);
						}
						
						if (m_isRecursive) {
							Map<MibTreeObject, String> sub_elems = getSubElements(sel_mto, false, true, true);
							ViewerFilter[] filters = viewer.getFilters();
							if (filters != null) {
								Iterator<Map.Entry<MibTreeObject, String>> itEl = sub_elems.entrySet().iterator();
								while (itEl.hasNext()) {
									boolean matched = true;
									Map.Entry<MibTreeObject, String> en = itEl.next();
									// A descendant is kept only if every viewer filter selects it,
									// with null passed as the parent element; directly selected
									// nodes skip this check.
									for (ViewerFilter f : filters) {
										if (!f.select(viewer, null, en.getKey())) {
											matched = false;
											break;
										}
									}
									if (matched) all_elements.put(en.getKey(), en.getValue());
								}
							} else {
								all_elements.putAll(sub_elems);
							}
						}
					} else if (o instanceof GroupTreeObject) {
						GroupTreeObject object = (GroupTreeObject) o;
					}
					
				}
				
				Iterator<Map.Entry<MibTreeObject, String>> it2 = all_elements.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry<MibTreeObject, String> entry = it2.next();
					MibTreeObject mto = entry.getKey();
					// Nodes whose condition could not be built (null) are dropped.
					MsgCondition cond = getMsgCondition(mto);
					if (cond != null) m_elements.add(cond);
				}
			}
		}
	}
	
	@Override
	public void run() {
		// A fresh list on each run keeps repeated invocations from duplicating conditions.
		m_elements = new LinkedList<MsgCondition>();
		collectDataFromViewer(m_viewer, m_isRecursive);
		
		if (m_elements.size() == 0) return; // nothing treated here
		
		// Sample mode shows the generated descriptions and goes on only if the dialog returns 0;
		// any other code returns before the clipboard or DNDShare is touched. The temporary parent
		// shell is disposed once the blocking dialog closes.
		if (m_dndType.equals(DNDShare.DND_COPY_MSG_CONDITION)) {
			StringBuilder sb = new StringBuilder();
			for (MsgCondition mc : m_elements) sb.append(mc.getDescription()).append('\n');
			Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
			ShowMessageDialog md = new ShowMessageDialog(parentShell, "  Put sample Conditions to the Clipboard (recursive)",
					m_elements.size() + " traps are found. Do you want to put them to the clipboard?", sb.toString(), 
					"", true, "Yes");
			md.setBlockOnOpen(true);
			md.open();
			parentShell.dispose();
			if (md.getReturnCode() != 0) return;
		}
		
		if (m_systemClipboard == null || m_systemClipboard.isDisposed()) {
			m_systemClipboard = new Clipboard(Display.getCurrent());
		}
		try {
			m_systemClipboard.clearContents();
			m_systemClipboard.setContents(new Object[] {m_dndType + ";" + BMUI.type_msg}, new Transfer[] {TextTransfer.getInstance()});
			RTLogger.print(5, m_dndType + ": FilterConditions has been added to the system clipboard");
		} catch (Exception e) {
			RTLogger.print(5, m_dndType + " error: cannot add FilterConditions to the system clipboard", e);
		}
		
		DNDShare.getInstance().clearDNDMsgConditionObjects();
		DNDShare.getInstance().setDNDMsgConditionObjects(m_elements);
	}

	/**
	 * Builds a Properties set describing a trap-matching condition and passes it to
	 * MsgCondition.getInstance; on PolicyException it logs and returns null.
	 */
	private MsgCondition getMsgCondition(MibTreeObject mto) {
		if (mto == null) return null;
		
		MsgCondition mc = null;
		String mibType = mto.getType();
		
		Properties prop = new Properties();
		prop.setProperty("APPLICATION", 	"SNMPTrapd");
		prop.setProperty("MSGGRP", 		"SNMP");
		
		String oid = mto.getSNMP_OID();
		String trap = "Notif. ";
		// For an SNMPv1 trap, the OID is made relative to the parent's OID and wrapped in a
		// pattern. For example, parent ".1.3.6.1.4.1.99" and OID ".1.3.6.1.4.1.99.5" give "5" and
		// then ".1.3.6.1.4.1.99[:|.][6.5|5|0.5]". An OID without a leading dot is inserted whole.
		if (mibType.equals("TRAP-TYPE")) {
			String parentOID = ((MibTreeObject)mto.getParent()).getSNMP_OID();
			if (oid.startsWith(".")) {
				oid = oid.replace(parentOID, "");
				oid = oid.substring(1);
			}
			String oidT = "$e[:|.][6.$S|$S|0.$S]";
			oidT = oidT.replace("$S", oid);
			oidT = oidT.replace("$e", parentOID);
			oid = oidT;
			trap = "Trap v1 ";
		}
		
		prop.setProperty("OBJECT", 	oid);
		// The message key combines the agent host and host placeholders with the node's label, and
		// deduplication is turned on for it.
		prop.setProperty("MSGKEY", 	"<$AGENT_HOST>:<$HOST>:" + mto.getLabel2());
		prop.setProperty("ACKKEY", 	"");
		prop.setProperty("DEDUPL", 	"true");
		prop.setProperty("TEXT", 	"<*>");
		prop.setProperty("C_DESCRIPTION", 	trap + mto.getLabel2());
		
		prop.setProperty("HELPTEXT", 	mto.getFullLabel() + "\n" + mto.getDescription());
		
		// A random UUID on each call gives every generated condition its own help text id.
		prop.setProperty("HELPTEXT_ID", 		UUID.randomUUID().toString());
		
		// The set text is the label followed by one line per expected trap variable.
		StringBuffer text = new StringBuffer(mto.getLabel2());
		text.append("\n");
		text.append(getExpectedVariables(mto.getTrapVariables()));
		
		prop.setProperty("SET_TEXT", 	text.toString());
		prop.setProperty("SET_OBJECT", 	mto.getLabel2());
		prop.setProperty("ACTIONTYPE",	"SEND");
		
		try {
			mc = MsgCondition.getInstance(prop, 0, 0);
		} catch (PolicyException e) {
			RTLogger.print(5, m_dndType + " error creating FilterCondition", e);
		}
		
		return mc;
	}

	/**
	 * Writes each entry as "name : <$oid>" on its own line and ends with a blank line; e.g. {"1.2"
	 * -> "ifIndex"} gives "ifIndex : <$1.2>\n\n", and an empty map gives "\n". Order follows the
	 * map's key iteration.
	 */
	private StringBuffer getExpectedVariables(Map<String, String> m) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = m.keySet().iterator();
		while (it.hasNext()) {
			String oid = it.next();
			String name = m.get(oid);
			sb.append(name).append(" : <$").append(oid).append(">\n");
		}
		sb.append("\n");
		return sb;
	}

	/**
	 * Scans the list returned by getAllElements once, with no further recursion here, and keeps
	 * only trap and notification nodes; other entries are ignored.
	 */
	private Map<MibTreeObject, String> getSubElements(MibTreeObject mto, boolean getPrimitiv, boolean getTrap, boolean getNotification) {
		Map<MibTreeObject, String> elements = new LinkedHashMap<MibTreeObject, String>();
		// get sub elements
		List<GroupTreeObject> sub_elements = mto.getAllElements();
		for (int i = 0; i < sub_elements.size(); i++) {
			Object o = sub_elements.get(i);
			if (o instanceof MibTreeObject) {
				MibTreeObject elem = (MibTreeObject)o;
				String type = elem.getType();
				if (type.equals("NOTIFICATION-TYPE") || type.equals("TRAP-TYPE")) {
					elements.put(elem, null);
				}
			} else if (o instanceof GroupTreeObject) {
			}
		}
		return elements;
	}
	
	public boolean isRecursive() {
		return m_isRecursive;
	}

}
