/*
 * Creates a new, not yet submitted monitor or message policy inside a group of the policy tree.
 * The constructor sets the label and icon from the subtype, or from the type when there is no
 * subtype. It disables the action for unlisted subtypes and for users without owner rights on
 * policies. run() builds a Policy or MsgPolicy with presets for the subtype and wraps it in a
 * GroupTreeObjectUnsubmitted. It then adds the node to the group, opens an editor tab and
 * registers the node with PolicyManager. Finally it refreshes the tree while keeping the expanded
 * nodes, and selects the new entry.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.utils.PolicyType;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class AddPolicyAction extends Action {
	/**
	 * Group node that receives the new policy; its path is also what PolicyManager records for the
	 * unsubmitted entry.
	 */
	private GroupTreeObject m_gto = null;
	TreeViewer m_treeViewer = null;
	/**
	 * Compared with BMUI.type_mon and BMUI.type_msg in run(); any other value creates nothing and
	 * ends in the error box.
	 */
	private String m_type;
	/**
	 * null means a plain policy of the type with no presets.
	 */
	private PolicyType m_subtype = null;

	public AddPolicyAction(TreeViewer treeViewer, GroupTreeObject gto, String type, PolicyType subtype) {
		// The text set here is overwritten by every labelled branch below; only the default case
		// keeps it.
		super("addPolicy" + type); //$NON-NLS-1$
		m_gto = gto;
		m_treeViewer = treeViewer;
		m_type = type;
		m_subtype = subtype;

		// startLabelProvider
		if (m_subtype != null) // new subtype
		{
			switch (m_subtype) {
			case MON_EXEC:
				setText("Exec"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MON_EXTERNAL:
				setText("External"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MON_JAVA:
				setText("General Java"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MON_OPM_LBL:
				setText("OPM LineByLine"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MON_OPM_PUNCHCARD:
				setText("OPM PunchCard"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MON_OPM_TABLE:
				setText("OPM TableSummary"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MON_SNMP_WALK:
				setText("SNMP Walk"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
				break;
			case MSG_INDI:
				setText("Indication"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
				break;
			case MSG_LOGFIL:
				setText("Logfile"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
				break;
			case MSG_TRANSACT_LOGFILE:
				setText("Transaction Logfile"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
				break;
			case MSG_NAGIN:
				setText("Nagin"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
				break;
			case MSG_SNMP_TRAP:
				setText("SNMP Traps"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
				break;
			case MSG_TRANSACT_LOGFILE_ML:
				setText("Transaction Logfile (muti-line)"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
				break;
			// Subtypes not listed above keep the "addPolicy" + type text from the super call and
			// stay disabled.
			default:
				setEnabled(false);
				break;
			}

		} else // without subtype
		{
			// type must be non-null here; every type other than type_mon is labelled as an
			// indication policy.
			if (type.equals(BMUI.type_mon)) {
				setText("Add New Monitor Policy"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MON);
			} else {
				setText("Add New Indication Policy"); //$NON-NLS-1$
				setImageDescriptor(BMUI.IMAGE_DESCR_MSG);
			}
		} // endLabelProvider
		// All subtypes of one type share this id.
		setId("Added_Policy" + type); //$NON-NLS-1$
		// Checked after labelling, so a valid subtype is still disabled without owner rights on
		// policies.
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)
			setEnabled(false);
	}

	@Override
	public void run() {
		boolean isOk = false;
		// to hold the added policies
		GroupTreeObjectUnsubmitted gtol = null;
		// Captured before the tree changes, so the same nodes can be expanded again after
		// refresh() below.
		Object[] expanded = m_treeViewer.getExpandedElements();
		try {
			if (m_type.equals(BMUI.type_mon)) {
				// startAdded monitor policy
				Policy pNew = Policy.createNewPolicy();
				// Only MON_ subtypes preset anything here; a MSG_ subtype paired with type_mon
				// falls to default and yields a plain monitor policy.
				if (m_subtype != null) {
					switch (m_subtype) {
					case MON_EXEC:
						pNew.setCallType("EXEC"); //$NON-NLS-1$
						break;
					case MON_EXTERNAL:
						pNew.setCallType("EXTERNAL"); //$NON-NLS-1$
						break;
					case MON_JAVA:
						pNew.setCallType("JAVA"); //$NON-NLS-1$
						// General Java starts with an empty monprog for the user to fill in.
						pNew.setMonprog(""); //$NON-NLS-1$
						break;
					case MON_OPM_LBL:
						pNew.setCallType("JAVA"); //$NON-NLS-1$
						// The monprog presets are newline-separated strings whose first line names
						// a monitor class; the following lines, some of them empty, are kept
						// exactly as written.
						pNew.setMonprog("com.britevio.agent.monitors.Opm\n\nLineByLine"); //$NON-NLS-1$
						break;
					case MON_OPM_PUNCHCARD:
						pNew.setCallType("JAVA"); //$NON-NLS-1$
						pNew.setMonprog("com.britevio.agent.monitors.Opm\n\nPunchCard\n\n\n="); //$NON-NLS-1$
						break;
					case MON_OPM_TABLE:
						pNew.setCallType("JAVA"); //$NON-NLS-1$
						pNew.setMonprog("com.britevio.agent.monitors.Opm\n\nTableSummary\n(.*)"); //$NON-NLS-1$
						break;
					case MON_SNMP_WALK:
						pNew.setCallType("JAVA"); //$NON-NLS-1$
						pNew.setMonprog("com.britevio.boom.snmp.SNMPWalkMonitor\n-h localhost\n-v 2c");
						break;
					default:
						break;
					}
				}
				// The node takes its name from the new policy, and that name is used again at the
				// end to select the node.
				gtol = new GroupTreeObjectUnsubmitted(new TreeObject(pNew.getName(), BMUI.type_mon, pNew), null,
						"IMAGE_MON"); //$NON-NLS-1$
				// The node goes into the group before the tab opens and before registration, so
				// both see it already placed in the tree.
				m_gto.addElement(gtol);
				PolicyView.showNewPolicyTab(pNew, m_treeViewer, gtol, true);
				PolicyManager.getInstance().addUnsubmitted(gtol, m_gto.getPath());
				isOk = true;
			} else if (m_type.equals(BMUI.type_msg)) {
				// startAdded message policy
				MsgPolicy mpNew = MsgPolicy.createNewPolicy();
				if (m_subtype != null) {
					switch (m_subtype) {
					case MSG_LOGFIL:
						mpNew.setCallType("JAVA"); //$NON-NLS-1$
						mpNew.setIntervalStr("1m"); //$NON-NLS-1$
						mpNew.setMonprog("com.britevio.agent.monitors.MPathLogFileMonitor\n\n.*\n.*\nFROM_LAST\n"); //$NON-NLS-1$
						break;

					case MSG_TRANSACT_LOGFILE:
						mpNew.setCallType("JAVA"); //$NON-NLS-1$
						mpNew.setIntervalStr("1m"); //$NON-NLS-1$
						mpNew.setMonprog("com.britevio.agent.monitors.MPathLogFileTransactionMonitor\n\n\n\n\n3600"); //$NON-NLS-1$
						break;

					case MSG_NAGIN:
						mpNew.setCallType("NAGIN"); //$NON-NLS-1$
						break;
					case MSG_SNMP_TRAP:
						// Edits the first condition in place, so this relies on createNewPolicy
						// giving the message policy at least one condition.
						MsgCondition mc = mpNew.getConditions().getCondition(0);
						mc.setDescription("All Traps"); //$NON-NLS-1$
						mc.setApplicationFilter("SNMPTrapd"); //$NON-NLS-1$
						mc.setGroupFilter("SNMP"); //$NON-NLS-1$
						mc.setObjectFilter(".1.3.6.<*>"); //$NON-NLS-1$
						break;
					case MSG_TRANSACT_LOGFILE_ML:
						mpNew.setCallType("JAVA"); //$NON-NLS-1$
						mpNew.setIntervalStr("1m"); //$NON-NLS-1$
						mpNew.setMonprog("com.britevio.agent.monitors.MPathLogFileTransactionMonitorML\n\n\n\n\n\n3600"); //$NON-NLS-1$
						break;
					default:
						break;

					}
				}
				gtol = new GroupTreeObjectUnsubmitted(new TreeObject(mpNew.getName(), BMUI.type_msg, mpNew), null,
						"IMAGE_MSG"); //$NON-NLS-1$
				m_gto.addElement(gtol);
				PolicyView.showNewPolicyTab(mpNew, m_treeViewer, gtol, true);
				PolicyManager.getInstance().addUnsubmitted(gtol, m_gto.getPath());
				isOk = true;
			}
		} // endAdded policy
		catch (RuntimeException e) {
			e.printStackTrace();
			RTLogger.print(5, "error creation a new policy", e); //$NON-NLS-1$
		}
		// startRefresh tree
		if (isOk) {
			m_treeViewer.refresh();
			for (int index = 0; index < expanded.length; index++) {
				m_treeViewer.setExpandedState(expanded[index], true);
			}
			// Selection is by name plus type, the same pair used to build the TreeObject above.
			PolicyTreeProvider.getInstance().setTreeSelection(gtol.getName(), gtol.getTreeObject().getType());
			RTLogger.print(4, "New Policy has been added."); //$NON-NLS-1$
		} else {
			RTLogger.print(4, "Error creating new Policy!"); //$NON-NLS-1$
			new ShowMessageBox("Add New Policy", "Error creating new Policy!", 1); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// endRefresh tree
	}
}
