package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.PolicySchedulerDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMultilineDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Editor tab for a monitor policy. It is its own listener for buttons, combos, the condition tab
 * folder and the disposal of its tab item. Each event is dispatched on the String stored as the
 * widget's data.
 */
public class MonitorPolicyTab extends AbstractPolicyTab<Policy>  implements ModifyListener, SelectionListener,  DisposeListener {
	protected MonitorCondDetails m_conditionDetails = null;
	protected Condition m_selectedCond = null;

	protected Text m_monprogJAVACall_Field = null;
	protected Text m_monParameters_Field = null;
	protected Text m_interval_Field = null;
	public CCombo m_monprogOPMPunchCard_operator_combo = null;
	public static String PUNCHCARD_OPERATOR_COMBO = "OPERATOR_COMBO";


	protected Text m_monprogSNMP_community_field = null;
	protected Text m_monprogSNMP_user_field = null;
	protected Text m_monprogSNMP_authPass_field = null;
	protected Text m_monprogSNMP_privPass_field = null;
	protected CCombo m_monprogSNMP_authType_combo = null;
	protected CCombo m_monprogSNMP_privType_combo = null;

	protected static String THRESHOLD_TYPE = "threshold_type";
	protected static String CALLTYPE = "callType";
	protected static String MONPROG_OPM_TYPE = "monprog_opm_type";

	protected static String BUTTON_EDIT_OPM_Object = "Edit Object";
	protected static String BUTTON_ADD_OPM_Object = "Add Object";
	protected static String BUTTON_DELETE_OPM_Object = "Delete Object";
	protected static String BUTTON_UP_OPM_Object = "Move Object Up";
	protected static String BUTTON_DOWN_OPM_Object = "Move Object Down";
	protected static String BUTTON_TOP_OPM_Object = "Move Object to Top";
	protected static String BUTTON_BOTTOM_OPM_Object = "Move Object to Bottom";

	protected static String BUTTON_OPEN_MONITOR_CALL = "BUTTON_OPEN_MONITOR_CALL";

	protected MonitorCondListProvider m_condList = null;

	protected TableCursor m_cursor = null;

	protected String m_callTypeInCombo = "";

	/**
	 * Every Button, CCombo and CTabItem routed here must carry a String in getData(), because the
	 * name is compared without a null check.
	 */
	public void widgetSelected(SelectionEvent e) {
		final Object obj = e.getSource();
		String name = "";
		if (obj instanceof Button) {
			Button b = (Button) obj;
			name = (String) b.getData();
			if (name.equals(BUTTON_SAVE)) {
				save(false);
			} else if (name.equalsIgnoreCase(BUTTON_UNDO)) {
				setDirty(false);
				PolicyView.reOpenTab(getText(), getText(), BMUI.type_mon, (String) getData(TREE_PATH), m_selectedCondTab);
			} else if (name.equalsIgnoreCase(BUTTON_UP)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_UP, m_condList, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_DOWN)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_DOWN, m_condList, isReadOnly());
				move.run();
			} else if (name.equalsIgnoreCase(BUTTON_TOP)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_TOP, m_condList, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_BOTTOM)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_BOTTOM, m_condList, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_ADD)) {
				m_condList.addCondition(null);
				setDirty(true);
			} else if (name.equals(BUTTON_COPY)) {
				DuplicateConditionAction dupAction = new DuplicateConditionAction(isReadOnly());
				dupAction.run();
			} else if (name.equals(BUTTON_DELETE)) {
				m_condList.deleteCondition();
				setDirty(true);
			} else if (name.equals("POLICY_VERSIONS_ACTION")) {
				// The in-memory policy is written to a temporary file, so the comparison shows
				// unsaved edits rather than the stored file.
				String dir = Repository.getUserPoliciesDirectory();
				String file = dir + getPolicy().getName() + BMUI.file_extension_mon;
				File tmpPolicy = new File(file + BMUI.file_extension_tmp);
				PolicyFactory pf = new PolicyFactory();
				pf.storePolicy(getPolicy(), tmpPolicy);
				String version = m_policyVersion_FieldDD.getItem(m_policyVersion_FieldDD.getSelectionIndex());
				String ext = null;
				// NEWER_VERSION_AVAILABLE fetches the current file. Any other entry is appended as
				// a suffix, e.g. "3" gives type_mon + file_extension_xml + ".3".
				if (version.equals(NEWER_VERSION_AVAILABLE)) {
					ext = BMUI.type_mon + BMUI.file_extension_xml;
				} else {
					ext = BMUI.type_mon + BMUI.file_extension_xml + "." + version;
				}
				File fileP = Repository.getInstance().fetchFile(getPolicy().getName(), ext);
				if (fileP == null) {
					new ShowMessageBox("Fetching file Error",
							"Failed getting policy version from the server: " + getPolicy().getName(), 1);
					return;
				}
				Policy verP = null;
				// The fetched file is parsed and rewritten with the same PolicyFactory that wrote
				// the temporary file. If parsing fails, the comparison still opens on the file as
				// fetched.
				try {
					verP = pf.initPolicy(fileP);
					pf.storePolicy(verP, fileP);
				} catch (Throwable e1) {
				}
				PolicyCompareTab compare = new PolicyCompareTab(getPolicy(), m_policyFolder.getShell(), tmpPolicy,
						fileP, getPolicy().getName(), getPolicy().getVersion(), version, isReadOnly());
				try {
					compare.open();
				} catch (RuntimeException e1) {
				}
			} else if (name.equals("RESET_YES")) {
				// The tab is marked dirty only when the policy-wide reset flag actually changes.
				if (getPolicy().isReset() == false) {
					setDirty(true);
				}
				getPolicy().setReset(true);
				m_gui.enableField(m_conditionDetails.m_condReset_Field, true);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_NoButton, true);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_YesButton, true);
				// Unparsable reset text falls back to the condition's threshold.
				try {
					this.m_selectedCond.setReset(Double
							.valueOf(m_conditionDetails.m_condReset_Field.getText().trim()).doubleValue());
				} catch (NumberFormatException e1) {
					this.m_selectedCond.setReset(this.m_selectedCond.getThreshold());
				}
				if (m_conditionDetails.m_condIgnoreReset_YesButton.getSelection()) {
					this.m_selectedCond.setIgnoreReset(true);
				} else {
					this.m_selectedCond.setIgnoreReset(false);
				}
				m_overview_tv.refresh();
			} else if (name.equals("RESET_NO")) {
				if (getPolicy().isReset() == true) {
					setDirty(true);
				}
				getPolicy().setReset(false);
				m_gui.enableField(m_conditionDetails.m_condReset_Field, false);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_NoButton, false);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_YesButton, false);
				// With reset off, the reset field mirrors the threshold and ignore-reset is
				// cleared.
				m_conditionDetails.m_condReset_Field.setText(m_conditionDetails.m_condThreshold_Field.getText()
						.trim());
				this.m_selectedCond.setReset(this.m_selectedCond.getThreshold());
				this.m_selectedCond.setIgnoreReset(false);
			} else if (name.equals(BUTTON_EDIT_OPM_Object)) {
				EditOPMMonitorAction editAction = new EditOPMMonitorAction(isReadOnly());
				editAction.run();
			} else if (name.equals(BUTTON_ADD_OPM_Object)) {
				AddOPMMonitorAction addAction = new AddOPMMonitorAction(isReadOnly());
				addAction.run();
			} else if (name.equals(BUTTON_DELETE_OPM_Object)) {
				DeleteOPMMonitorAction deleteAction = new DeleteOPMMonitorAction(isReadOnly());
				deleteAction.run();
			} else if (name.equals(BUTTON_TOP_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_TOP, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_UP_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_UP, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_DOWN_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_DOWN, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_BOTTOM_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_BOTTOM, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_SCHEDULER)) {
				PolicySchedulerDialog dialog = new PolicySchedulerDialog(Display.getCurrent().getActiveShell(),
						getPolicy(), isReadOnly());
				dialog.setBlockOnOpen(true);
				dialog.open();
				// Return code 0 is the accepting button. Deactivation times change only then.
				if (dialog.getReturnCode() == 0) {
					setDirty(true);
					getPolicy().setDeactivationTimes(dialog.m_deactivation_str);
				}
			} else if (name.equals(BUTTON_OPEN_MONITOR_CALL)) {
				// EXEC edits the parameters field and JAVA edits the Java call field. Other call
				// types open nothing. The fields are null until that section has been built.
				if (this.m_callTypeInCombo.equals(MonprogTableProvider.EXEC) && m_monParameters_Field != null) {
					ShowMultilineDialog dialog = new ShowMultilineDialog(
							Display.getCurrent().getActiveShell(),
							"  Monitor Call", null, m_monParameters_Field.getText(), BMUI.text_save,
							BMUI.text_cancel);
					int value = dialog.open();

					if (value == 0) {
						m_monParameters_Field.setText(dialog.getResult());
					}
				} else if (this.m_callTypeInCombo.equals(MonprogTableProvider.JAVA) && m_monprogJAVACall_Field != null) {
					ShowMultilineDialog dialog = new ShowMultilineDialog(
							Display.getCurrent().getActiveShell(),
							getPolicy().getName() + ":  Monitor Call", null, m_monprogJAVACall_Field.getText(),
							BMUI.text_save, BMUI.text_cancel);
					int value = dialog.open();
					// The field may have been disposed while the modal dialog was open.
					if (value == 0 && !m_monprogJAVACall_Field.isDisposed()) {
						m_monprogJAVACall_Field.setText(dialog.getResult());
					}
				}
			} else if (name.equals("SNMP_NOTABLE")) {
				this.refreshMonProgTable4SNMP(b.getSelection());
				setDirty(true);
			} else if ("PERFACTIVE".equals(name)) {
				getPolicy().setPerfActive(b.getSelection());
				setDirty(true);
			}
			// This runs after every button, so move, add and delete keep the button states and the
			// overview in step.
			m_condList.checkButtonStatus();
			if (!m_overviewTable.isDisposed())
				m_overview_tv.refresh();
		} else if (obj instanceof CCombo) {
			CCombo combo = (CCombo) obj;
			name = (String) combo.getData();
			if (name.equals(MONPROG_OPM_TYPE)) {
				String type = combo.getText();
				// Re-selecting the current value returns early, so nothing is refreshed or marked
				// dirty.
				if (type.equals(getOPMType()))
					return;
				setOPMType(type);
				refreshMonprogSection(MONPROG_OPM_TYPE);
				// m_init is true while the tab fills its own widgets, so programmatic selections
				// do not mark it dirty.
				if (m_init == false) {
					setDirty(true);
				}
			} else if (name.equals(CALLTYPE)) {
				// The text is upper-cased so it matches the MonprogTableProvider constants.
				String type = combo.getText().toUpperCase();
				if (type.equals(this.m_callTypeInCombo))
					return;
				if (getPolicy().getCallType() == null) {
					getPolicy().setCallType("");
				}
				this.m_callTypeInCombo = type;
				// JAVA, OPM and SNMP are all stored as JAVA. Only m_callTypeInCombo keeps the
				// combo choice apart.
				if (type.equals(MonprogTableProvider.JAVA) || type.equals(MonprogTableProvider.OPM)
						|| type.equals(MonprogTableProvider.SNMP)) {
					getPolicy().setCallType(MonprogTableProvider.JAVA);
				} else if (type.equals(MonprogTableProvider.EXTERNAL)) {
					getPolicy().setCallType(type);
					m_gui.enableField(m_interval_Field, false);
					getPolicy().setIntervalStr("5m");
				} else {
					getPolicy().setCallType(type);
					m_gui.enableField(m_interval_Field, true);
				}
				refreshMonprogSection(CALLTYPE);
				if (m_init == false) {
					setDirty(true);
				}
			} else if (name.equals(THRESHOLD_TYPE)) {
				String type = combo.getText().toUpperCase();
				if (getPolicy().getType().equals(type) == false) {
					getPolicy().setType(type);
					if (m_init == false) {
						setDirty(true);
						// The condition fields are refreshed only for a user change, not during
						// initialisation.
						m_conditionDetails.refreshFields(true);
					}
				}
			} else if (name.equals(PUNCHCARD_OPERATOR_COMBO)) {
				String operator = combo.getText().trim();
				// An empty operator is only flagged in red. The punch card calculation is not
				// updated until an operator is chosen.
				if (operator.trim().equals("")) {
					this.m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
				} else {
					setOPMPunchCardOjcCalc();
					this.m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_white);
				}
				setDirty(true);
			} else if (name.equals("SNMP_VER")) {
				String version = combo.getText();
				// SNMP version 3 uses user, auth and priv settings instead of the community. Any
				// other version reverses this. The priv password is enabled only when a priv type
				// is set.
				if (version.equals("3")) {
					m_gui.enableField(this.m_monprogSNMP_authType_combo, true);
					m_gui.enableField(this.m_monprogSNMP_authPass_field, true);
					m_gui.enableField(this.m_monprogSNMP_privType_combo, true);
					if (this.m_monprogSNMP_privType_combo.getText().trim().equals("")) {
						m_gui.enableField(this.m_monprogSNMP_privPass_field, false);
					} else {
						m_gui.enableField(this.m_monprogSNMP_privPass_field, true);
					}
					m_gui.enableField(this.m_monprogSNMP_user_field, true);
					m_gui.enableField(this.m_monprogSNMP_community_field, false);
				} else {
					m_gui.enableField(this.m_monprogSNMP_authType_combo, false);
					m_gui.enableField(this.m_monprogSNMP_authPass_field, false);
					m_gui.enableField(this.m_monprogSNMP_privPass_field, false);
					m_gui.enableField(this.m_monprogSNMP_privType_combo, false);
					m_gui.enableField(this.m_monprogSNMP_user_field, false);
					m_gui.enableField(this.m_monprogSNMP_community_field, true);
				}
				setDirty(true);
			} else if (name.equals("SNMP_AUTHTYPE")) {
				setDirty(true);
			} else if (name.equals("SNMP_PASSTYPE")) {
				String privType = combo.getText();
				if (privType.equals("")) {
					m_gui.enableField(this.m_monprogSNMP_privPass_field, false);
				} else {
					m_gui.enableField(this.m_monprogSNMP_privPass_field, true);
				}
				setDirty(true);
			}
		} else if (obj instanceof CTabFolder) {
			CTabFolder folder = (CTabFolder) obj;
			CTabItem cTabItem = folder.getSelection();
			name = (String) cTabItem.getData();
			// Switching to DETAILS carries the condition manager's dirty state over to the tab.
			if (name.equals(DETAILS)) {
				this.m_selectedCondTab = DETAILS;
				m_conditionDetails.refreshFields(false);
				if (m_condManager.isDirty())
					setDirty(true);
				resizeScrollable();
			} else if (name.equals(OVERVIEW)) {
				// Switching to OVERVIEW clears the condition manager's dirty state and rebuilds
				// the table from the policy.
				this.m_selectedCondTab = OVERVIEW;
				m_condManager.setDirty(false);
				reloadOverviewTable();
				resizeScrollable();
			}
		}
	}

	/**
	 * Runs when the policy's tab item is disposed. The item must carry a Boolean under
	 * DIRTY_STATUS. A dirty policy is saved first. A new policy is also removed from the tree and
	 * from the unsubmitted list, and any failure there is ignored.
	 */
	public void widgetDisposed(DisposeEvent e) {
		CTabItem cti = (CTabItem) e.getSource();
		if (cti != null && !cti.isDisposed()) {
			String name = (String) cti.getData("POLICY_NAME");
			if (((Boolean) cti.getData(DIRTY_STATUS)).booleanValue()) {
				save(true);
			}
			this.m_pView.getTabList().remove(name);
			if (isNew()) {
				try {
					String path = (String) cti.getData(TREE_PATH);
					GroupTreeObject root = (GroupTreeObject) this.m_treeViewer.getInput();
					GroupTreeObject parent = root.searchPath(path, BMUI.type_folder);
					GroupTreeObjectLast removedEl = (GroupTreeObjectLast) parent.getChild(name, BMUI.type_mon);
					parent.removeElement(removedEl);
					PolicyManager.getInstance().removeUnsubmitted(this.m_pNameUnsubmitted_orig,
							BMUI.type_mon);
					// Expanded nodes are captured before the refresh and re-expanded after it.
					Object[] expanded = this.m_treeViewer.getExpandedElements();
					this.m_treeViewer.refresh();
					for (int index = 0; index < expanded.length; index++) {
						this.m_treeViewer.setExpandedState(expanded[index], true);
					}
				} catch (Throwable e1) {
				}
			}
		}
		// Each disposal has its own try, so a failure in the first still lets the second run.
		try {
			getControl().dispose();
		} catch (Throwable e1) {
		}
		try {
			dispose();
		} catch (Throwable e1) {
		}
	}

	// Returns the index of the column under the given x position, or -1 if none.
	public int getColumnIndex(Table t, int position) {
		// Column edges are running sums of the widths, taken in getColumns order, and both edges
		// are inclusive. For widths 100 and 50, x=100 gives 0, x=120 gives 1 and x=151 gives -1.
		int colIndex = -1;
		int start = 0;
		int end = 0;
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		TableColumn[] colList = t.getColumns();
		for (int index = 0; index < t.getColumnCount(); index++) {
			m.put(Integer.valueOf(index), Integer.valueOf(colList[index].getWidth()));
		}
		for (int index = 0; index < m.size(); index++) {
			if (index > 0) {
				start += Integer.valueOf(m.get(Integer.valueOf(index - 1)).toString()).intValue();
			}
			end = start + Integer.valueOf(m.get(Integer.valueOf(index)).toString()).intValue();
			if ((position >= start) && (position <= end)) {
				colIndex = index;
				break;
			}
		}
		return colIndex;
	}

	public String[] getHostList() {
		Collection<AgentCard> agents = Repository.getInstance().getAgentCards();
		// Slot 0 is the empty choice and slot 1 is BOOM_SERVER. Agents follow as "host|id", so 3
		// agents give 5 entries.
		String[] hostList = new String[agents.size() + 2];
		hostList[0] = "";
		hostList[1] = "BOOM_SERVER";
		Iterator<AgentCard> it = agents.iterator();
		int i = 2;
		while (it.hasNext()) {
			AgentCard agentCard = it.next();
			hostList[i] = agentCard.getAgentHost() + "|" + agentCard.getAgentID();
			i++;
		}
		return hostList;
	}

	/**
	 * Returns the "host|id" form used by getHostList when an agent's ID matches the node.
	 * Otherwise the stored node is returned as it is.
	 */
	public String getSelectedHost(Condition condition) {
		Collection<AgentCard> agents = Repository.getInstance().getAgentCards();
		String selected = condition.getAutoAction_Node();
		Iterator<AgentCard> it = agents.iterator();
		while (it.hasNext()) {
			AgentCard agentCard = it.next();
			if (condition.getAutoAction_Node().equals(agentCard.getAgentID())) {
				selected = agentCard.getAgentHost() + "|" + agentCard.getAgentID();
				break;
			}
		}
		return selected;
	}

	public void addListenersToTable() {
		// Only a left-button press does anything. It toggles the checkbox in the cursor's column
		// when that column has one.
		this.m_overviewTable.addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
				if (m_cursor == null || MonitorPolicyTab.this.m_condManager == null)
					return;
				if (e.button == 1) {
					TableItem[] selection = m_overviewTable.getSelection();
					TableItem item = selection.length > 0 ? selection[0] : null;
					if (item == null) {
						// With no selection, the row is looked up at x=5, inside the first column,
						// at the click's height.
						item = m_overviewTable.getItem(new Point(5, e.y));
					}
					if (item == null)
						return;
					int column = m_cursor.getColumn();
					if (MonitorPolicyTab.this.m_condManager.hasCheckbox(BMUI.type_mon, column)) {
						MonitorPolicyTab.this.m_condManager.changeTableCheckboxSelection(m_cursor, column, item);
					}
				}
			}

			public void mouseUp(MouseEvent e) {
			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}

}
