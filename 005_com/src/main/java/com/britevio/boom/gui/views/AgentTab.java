/*
 * Builds one tab of the agent view: a vertical sash with the agent's detail form and assignment
 * tree on top and an agent-filtered message browser below. Permission is computed once in the
 * constructor and decides which fields and buttons can be edited. Edits to tracked fields call
 * setDirty, which enables Save and prefixes the tab text with "* "; saveAgentDetails then sends an
 * edited copy of the card and merges it into m_ac only on success. Custom attributes, inventory
 * and monitor values are fetched asynchronously, and their callbacks schedule UI jobs that update
 * the widgets. The static m_msgBrowerTab is overwritten by each tab built, so the static
 * showMessagesForSource acts on the most recently created browser.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCMTableProvider;
import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventBrowserProvider;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.HostsTableProvider;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.AgentCMAddAttributeDialog;
import com.britevio.boom.gui.dialogs.RemoteActionDialog;
import com.britevio.boom.gui.dialogs.SelectActionDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.AgentInventoryLabelProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.ActionTreeFilter;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.IColorer;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.ApproveAgentAction;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.DeleteAgentAction;
import com.britevio.boom.gui.views.actions.EnableDisablePolicies;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.RedeployAgentAction;
import com.britevio.boom.gui.views.actions.RestartAgentAction;
import com.britevio.boom.gui.views.actions.SelectAssignmentInTreeAction;
import com.britevio.boom.gui.views.actions.SelectBinaryInTreeAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.actions.ServerClientAction2;
import com.britevio.boom.gui.views.actions.ShowMessagesForSource;
import com.britevio.boom.gui.views.actions.ShowRelatedPolicyInfosAction;
import com.britevio.boom.gui.views.actions.SyncAgentsAction;
import com.britevio.boom.gui.views.actions.TriggerInventoryAction;
import com.britevio.boom.gui.views.actions.UndeployFromAll;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.in.ScGetAgentInventoryCard;
import com.britevio.ctrl.sc.in.ScGetAgentsCM;
import com.britevio.ctrl.sc.in.ScGetAssigned;
import com.britevio.ctrl.sc.in.ScPutAgent;
import com.britevio.ctrl.sc.in.ScPutAgentsCM;
import com.britevio.ctrl.sc.in.ScRemoteAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.Action;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.MonitorSerie;
import com.britevio.shared.UserRight;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.jobs.UnsupportedTypeException;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Defines the tabs in the Agent view.
 */
public class AgentTab extends CTabItem implements ModifyListener, SelectionListener, IColorer {

	private static final String			ERROR_REQUESTING_MONITOR_VALUES_FROM_THE_AGENT	= "Error requesting monitor values from the Agent!";									//$NON-NLS-1$
	private static final String			REFRESH_MON_SERIES								= "refreshMonSeries";																	//$NON-NLS-1$
	/**
	 * Custom-attribute command keys. Each is passed to addButton as the button's key, and
	 * widgetSelected compares the event source's getData() against it to pick a handler. EDIT_CM
	 * and RELOAD_CM hold texts that differ from their identifiers, so any new code must compare
	 * against the constants, not the literal names.
	 */
	public static final String			SAVE_CM											= "SAVE_CM";																			//$NON-NLS-1$
	public static final String			DELETE_CM										= "DELETE_CM";																			//$NON-NLS-1$
	public static final String			EDIT_CM											= "MODIFY_CM";																			//$NON-NLS-1$
	public static final String			ADD_CM											= "ADD_CM";																				//$NON-NLS-1$
	public static final String			RELOAD_CM										= "REFRESH_CM";																			//$NON-NLS-1$
	/**
	 * Stored on the assignment tree viewer under the TREE_VIEWER_TYPE key in createAssignmentTree,
	 * so code that reads that key can identify the tree as this tab's.
	 */
	private static String				AGENT_TAB										= "AGENT_TAB";																			//$NON-NLS-1$
	private static final String			VERSION_HISTORY									= "VERSION_HISTORY";																	//$NON-NLS-1$
	private static final String			REFRESH_INVENTORY								= "REFRESH_INVENTORY";																	//$NON-NLS-1$
	/**
	 * Keys for buttons, checkboxes and text fields. They are passed to the GUIDisplayElements
	 * factory calls and compared against getData() in modifyText and widgetSelected, so renaming
	 * one changes which handler a widget reaches.
	 */
	private static final String			TRIGGER_INVENTORY_BUTTON						= "TriggerInventory";																	//$NON-NLS-1$
	private static final String			COMPARE_BUTTON									= "Compare";																			//$NON-NLS-1$
	private static final String			LABEL											= "label";																				//$NON-NLS-1$
	private static final String			PORT											= "port";																				//$NON-NLS-1$
	private static final String			TLS												= "tls";																				//$NON-NLS-1$
	private static final String			HOST											= "host";																				//$NON-NLS-1$
	private static final String			IP												= "IP";																					//$NON-NLS-1$
	private static final String			REDEPLOY_AGENT									= "REDEPLOY_AGENT";																		//$NON-NLS-1$
	private static final String			RESTART											= "RESTART";																			//$NON-NLS-1$
	private static final String			DESC											= "desc";																				//$NON-NLS-1$
	private static final String			DISABLED_CHECKBOX								= "disabled";																			//$NON-NLS-1$
	private static final String			FIREWALL										= "firewall";																			//$NON-NLS-1$
	private static final String			SAVE											= "SAVE";																				//$NON-NLS-1$
	private static final String			APPROVED										= "approved";																			//$NON-NLS-1$
	public static final String			DELETE											= "DELETE";																				//$NON-NLS-1$
	public static final String			VERSION											= "VERSION (SERVER)";																	//$NON-NLS-1$
	public static final String			POLICYTYPE										= "POLICYTYPE";																			//$NON-NLS-1$
	public static String				TREE_VIEWER_TYPE								= "TREE_VIEWER_TYPE";																	//$NON-NLS-1$
	public static final String			POLICYNAME										= "POLICYNAME";																			//$NON-NLS-1$

	private CTabFolder					m_parent										= null;																					//
	public TableViewer					m_tableViewer									= null;																					//

	public TableViewer					m_hostsViewer									= null;																					//

	private IWorkbenchPartSite			site;																																					//
	private AgentCard					m_ac											= null;																					//
	private HostsTableProvider			m_hostsProvider									= null;

	private TreeViewer					m_treeViewer;

	private SashForm					m_comp_mainArea;

	private SashForm					m_sash											= null;																					//
	private ScrolledForm				m_form											= null;																					//
	public Text							m_agentID										= null;																					//
	public Text							m_hostIP										= null;																					//
	public Button						m_isFirewalled									= null;																					//
	public Button						m_isApproved									= null;																					//
	public Button						m_isDisabled									= null;																					//
	public Button						m_isTls											= null;																					//
	public Text							m_hostname										= null;																					//
	public Text							m_label											= null;																					//
	public Text							m_port											= null;																					//
	public Text							m_os											= null;																					//
	public Text							m_desc											= null;																					//
	private Button						m_delete;																																				//
	private Button						m_save;																																					//
	private Button						m_restart;																																				//
	private Button						m_redeploy;																																				//
	/**
	 * Set once in the constructor from isPermittedAgentModify. It gates the editable fields, most
	 * action buttons and the custom-attribute listeners. A permission change after construction is
	 * not reflected until the tab is rebuilt.
	 */
	private boolean						m_isAuthorized									= false;																				//
	/**
	 * Captured in saveAgentDetails from the edited copy's toString. It is compared with the tab
	 * text after a successful save to decide whether the tab should be renamed.
	 */
	public String						m_oldACName										= null;																					//
	/**
	 * True once a tracked field or checkbox has changed. It decides whether saveAgentDetails
	 * builds and fills a copy of the card, and setDirty(false) clears it after a successful save.
	 */
	public boolean						m_isDirty										= false;																				//
	private GUIDisplayElements			m_gui											= null;																					//
	public AgentInventoryCard			m_aci;
	public TreeViewer					m_ACI											= null;
	private CCombo						m_versionsInv;
	private Button						m_compareInv;
	private Button						m_triggerInv;
	private Text						m_discoveredInv;
	private Text						m_versionInv;
	private Button						m_refreshInv;
	private TableViewer					m_agentCM_tv									= null;
	private AgentCMTableProvider		m_agentCM_tp									= null;
	private Button						m_editCM										= null;
	public Button						m_deleteCM										= null;
	private Button						m_saveCM										= null;
	/**
	 * Backing list for the monitor values table; it is also the viewer input. It is replaced as a
	 * whole only inside the UI job in requestMonitorSeries, so the table never shows a half-parsed
	 * reply.
	 */
	private List<MonitorSerie>			m_monitorSeries									= new ArrayList<MonitorSerie>();														//
	private final static String			REQUEST_MONITOR_SERIES							= "Requesting data from the Agent ...";													//$NON-NLS-1$
	/**
	 * Status text shown beside the monitor Refresh button. It is reset to the "requesting" text on
	 * each request, then set by the reply callback to "" or to an error message before the UI job
	 * copies it into the label.
	 */
	private String						m_monitorSeriesError							= REQUEST_MONITOR_SERIES;																//
	/**
	 * Shared workbench images, read from the active workbench window when the tab object is
	 * created. They supply the delete and add icons.
	 */
	ISharedImages						m_sharedImages									= Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();					//
	private Label						m_monitorSeriesStatus;
	private TableViewer					m_monitorSeriesViewer;
	private Button						m_refreshMonSeries;
	private Button						m_refresgCM;
	private Section						m_sectionAttributes;
	private Section						m_sectionLastMonitorValues;
	private Section						m_sectionInventory;
	private Section						m_sectionMonitoredHosts;
	/**
	 * Static, so every AgentTab writes to it in createMessageBrowser. The static
	 * showMessagesForSource therefore always filters the browser of whichever tab was built last.
	 */
	private static MessageBrowserTab	m_msgBrowerTab									= null;																					//

	/**
	 * Constructor.
	 *
	 * @param parent
	 * @param style
	 * @param position
	 * @param ac
	 */
	public AgentTab(final CTabFolder parent, final int style, final int position, final AgentCard ac) {
		super(parent, style);
		// Any RuntimeException during setup is logged and swallowed, so a failure part-way leaves
		// the tab with only the controls built so far.
		try {
			m_parent = parent;
			site = AgentCardView.getInstance().getSite();
			m_ac = ac;
			// The plain card string is the tab's base title; setDirty prefixes "* " to it and
			// restores it from m_ac when the tab becomes clean again.
			setText(m_ac + ""); //$NON-NLS-1$
			setImage(AgentCard.getOSIcon(m_ac.getOSName()));
			// Attaching the card as item data lets users of the tab folder find the agent from the
			// selected item without going through this class.
			setData(ac);
			if (Repository.getInstance().isPermittedAgentModify(m_ac)) {
				m_isAuthorized = true;
			}

			// Building happens only after m_isAuthorized is known, because every field's editable
			// and enabled state is decided during construction.
			createMainArea();
		}
		catch (final RuntimeException e) {
			RTLogger.print(4, "", e); //$NON-NLS-1$
		}

	}

	/**
	 * Lays out the tab. Vertically it holds the details/tree sash and then the message browser;
	 * horizontally the sash holds the detail form and then the assignment tree.
	 */
	public void createMainArea() {
		m_gui = new GUIDisplayElements();
		m_comp_mainArea = new SashForm(m_parent, SWT.VERTICAL);
		m_sash = new SashForm(m_comp_mainArea, SWT.HORIZONTAL);
		createAgentDetails(m_sash);
		createAssignmentTree(m_sash);
		// SWT requires one weight per child, so both sash children must exist before setWeights.
		// External agents give the assignment tree weight 0, which collapses it and leaves the
		// form the full width.
		if (!m_ac.isExternal()) {
			m_sash.setWeights(new int[] { 60, 40 });
		}
		else {
			m_sash.setWeights(new int[] { 100, 0 });
		}
		createMessageBrowser(m_comp_mainArea);

		// The main area now has exactly two children, the horizontal sash and the message
		// browser's tab folder, matching the two weights.
		m_comp_mainArea.setWeights(new int[] { 60, 40 });

		// Makes the sash the content shown when this tab item is selected.
		setControl(m_comp_mainArea);

	}

	/**
	 * Creates MessageBrowser tab.
	 *
	 * @param comp
	 */
	private void createMessageBrowser(final Composite comp) {
		// Creates a tab folder holding an agent-filtered message browser and, when the user has
		// maintenance rights, a second one over the maintenance event provider. Both browsers
		// share one filter.
		final CTabFolder ctf = new CTabFolder(comp, SWT.BORDER);

		m_msgBrowerTab = new MessageBrowserTab(AgentCardView.getInstance().getSite(), ctf, SWT.NONE, 1, "Agent filtered ", true, MessageBrowserTab.DEFAULT_TAB, null); //$NON-NLS-1$
		// Drops any filter registration already held for the new table viewer, so the agent filter
		// added below is the one that applies to it.
		ViewFilterAction.m_filters.remove(m_msgBrowerTab.tableViewer);
		EventFilter ef = null;
		if (!m_ac.isExternal()) {
			ef = new EventFilter(null, "AgentID", m_ac.getAgentID(), false, 4, m_msgBrowerTab.tableViewer, true, 0, 0); //$NON-NLS-1$
		}
		else {
			ef = new EventFilter(null, "Host", m_ac.getAgentHost() + "|" + m_ac.getAgentIP(), false, 4, m_msgBrowerTab.tableViewer, true, 0, 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ViewFilterAction.addFilter(m_msgBrowerTab, m_msgBrowerTab.tableViewer, ef);
		// The maintenance browser is added only when the right is above DISABLED. It reuses the
		// same EventFilter instance ef rather than a copy.
		if (Repository.getInstance().getRights(UserRight.RIGHT_MAINTENANCE_INDICATIONS) > UserRight.DISABLED) {
			final MessageBrowserTab mtb = new MessageBrowserTab(AgentCardView.getInstance().getSite(), ctf, SWT.NONE, ctf.getItemCount(), "Maintenance Agent filtered ", true, new EventBrowserProvider( //$NON-NLS-1$
					Repository.getOuEventProvider()), Repository.getOuEventsSummary(), MessageBrowserTab.DEFAULT_TAB, null);
			ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
		}
		// The agent-filtered browser is selected even when a maintenance tab was appended after
		// it.
		ctf.setSelection(m_msgBrowerTab);

	}

	/**
	 * Creates Form with agent details.
	 *
	 * @param sash
	 */
	private void createAgentDetails(final SashForm sash) {
		// Builds the scrolled detail form. It holds the identity fields, checkboxes, description
		// and action buttons, followed by collapsible sections whose presence depends on rights
		// and on whether the agent is external.
		m_form = BMUI.getFormToolkit(sash.getDisplay()).createScrolledForm(sash);
		final Composite topComp = m_form.getBody();
		GridLayout tlayout = new GridLayout(1, false);
		tlayout.verticalSpacing = 0;
		tlayout.horizontalSpacing = 0;
		tlayout.marginHeight = 0;
		tlayout.marginWidth = 0;
		topComp.setLayout(tlayout);
		topComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		final Composite agentDetails = new Composite(topComp, SWT.BORDER);
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginLeft = 10;
		gridLayout.marginBottom = 20;
		agentDetails.setLayout(gridLayout);
		agentDetails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The same small indent is used for every row and as the bottom margin of the button row,
		// so the rows stay evenly spaced.
		final int vIndent = 2;

		m_agentID = m_gui.addTextReadOnlyNoBorder(agentDetails, "Agent ID: ", m_ac.getAgentID(), 3, 1, SWT.NONE, vIndent, null); //$NON-NLS-1$
		((GridData) m_agentID.getLayoutData()).horizontalAlignment = SWT.FILL;

		// Managed agents show the IP read-only. External agents get an editable IP field keyed IP,
		// and modifyText marks the tab dirty when it changes.
		if (!m_ac.isExternal()) {
			m_hostIP = m_gui.addTextReadOnlyNoBorder(agentDetails, "IP: ", m_ac.getAgentIP(), 3, 1, SWT.NONE, vIndent, BMUI.font_arial8_bold); //$NON-NLS-1$
			((GridData) m_hostIP.getLayoutData()).horizontalAlignment = SWT.FILL;
		}
		else {
			m_hostIP = m_gui.addInputFieldSingle(agentDetails, IP, "IP: ", m_ac.getAgentIP(), 2, 1, 1, vIndent, 60, this); //$NON-NLS-1$
			((GridData) m_hostIP.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_hostIP.setTextLimit(255);
			m_gui.setEditable(m_hostIP, m_isAuthorized);
			final Label lab = new Label(agentDetails, SWT.NONE);
		}

		// An empty Label takes one cell of the four-column grid before the Firewalled checkbox.
		final Label lab = new Label(agentDetails, SWT.NONE);
		m_isFirewalled = m_gui.addCheckbox(agentDetails, FIREWALL, "Firewalled", m_ac.isFirewalled(), 1, 1, vIndent, this); //$NON-NLS-1$
		// Firewalled and TLS can be toggled only by authorized users and only for managed agents;
		// external agents always show them disabled.
		m_isFirewalled.setEnabled(m_isAuthorized && !m_ac.isExternal());
		((GridData) m_isFirewalled.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_isDisabled = m_gui.addCheckbox(agentDetails, DISABLED_CHECKBOX, "Disabled", m_ac.isDisabled(), 2, 1, vIndent, this); //$NON-NLS-1$
		((GridData) m_isDisabled.getLayoutData()).horizontalIndent = 10;
		((GridData) m_isDisabled.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_isDisabled.setEnabled(m_isAuthorized);

		m_label = m_gui.addInputFieldSingle(agentDetails, LABEL, "Label: ", m_ac.getLabel(), 3, 1, 1, vIndent, 60, this); //$NON-NLS-1$
		m_label.setTextLimit(255);
		m_gui.setEditable(m_label, m_isAuthorized);

		if (!m_ac.isExternal()) {
			m_hostname = m_gui.addTextReadOnlyNoBorder(agentDetails, "Host: ", m_ac.getAgentHost(), 3, 1, SWT.NONE, vIndent, BMUI.font_arial8_bold); //$NON-NLS-1$
			((GridData) m_hostname.getLayoutData()).horizontalAlignment = SWT.FILL;
		}
		else {
			m_hostname = m_gui.addInputFieldSingle(agentDetails, HOST, "Host: ", m_ac.getAgentHost(), 3, 1, 1, vIndent, 60, this); //$NON-NLS-1$
			((GridData) m_hostname.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_hostname.setTextLimit(255);
			m_gui.setEditable(m_hostname, m_isAuthorized);
		}

		if (!m_ac.isExternal()) {
			// Unlike host and IP, the port is editable for managed agents and read-only for
			// external ones. Its text is limited to 6 characters and parsed with Integer.parseInt
			// at save time.
			m_port = m_gui.addInputFieldSingle(agentDetails, PORT, "Port: ", m_ac.getAgentPort() + "", 3, 1, 1, vIndent, 60, this); //$NON-NLS-1$ //$NON-NLS-2$
			m_port.setTextLimit(6);
			m_gui.setEditable(m_port, m_isAuthorized);
		}
		else {
			m_port = m_gui.addTextReadOnlyNoBorder(agentDetails, "Port: ", m_ac.getAgentPort() + "", 3, 1, 1, vIndent, BMUI.font_arial8_bold); //$NON-NLS-1$ //$NON-NLS-2$
		}

		final Label lab2 = new Label(agentDetails, SWT.NONE);
		m_isTls = m_gui.addCheckbox(agentDetails, TLS, "TLS", m_ac.isTlsAgent(), 3, 1, vIndent, this); //$NON-NLS-1$
		((GridData) m_isTls.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_isTls.setEnabled(m_isAuthorized && !m_ac.isExternal());

		// A null related server is shown as an empty string instead of being passed to the text
		// factory.
		final Text server = m_gui.addTextReadOnlyNoBorder(agentDetails, "SlaveServer: ", m_ac.getRelatedServer() == null ? "" : m_ac.getRelatedServer(), 3, 1, 1, vIndent, BMUI.font_arial8_bold); //$NON-NLS-1$ //$NON-NLS-2$
		((GridData) server.getLayoutData()).horizontalAlignment = SWT.FILL;

		m_os = m_gui.addTextReadOnlyNoBorder(agentDetails, "OS: ", m_ac.getOSNameOnly(), 3, 1, SWT.NONE, vIndent, BMUI.font_arial8_bold); //$NON-NLS-1$
		// External agents get a taller description box (150 instead of 80), since they do not get
		// the inventory, monitor and hosts sections.
		int height = 80;
		if (m_ac.isExternal()) {
			height = 150;
		}
		m_desc = m_gui.addInputFieldMultiLineNoWrap(agentDetails, DESC, "Description: ", m_ac.getDescription(), 3, 1, height, 60, 1, vIndent, this); //$NON-NLS-1$
		m_desc.setTextLimit(1024);
		m_gui.setEditable(m_desc, m_isAuthorized);

		final Composite compBtn2 = new Composite(agentDetails, SWT.NONE);
		// The action buttons share a six-column row of equal width. Save is created disabled and
		// is enabled only through setDirty.
		gridLayout = new GridLayout(6, true);
		gridLayout.marginWidth = 0;
		gridLayout.marginBottom = vIndent;
		compBtn2.setLayout(gridLayout);
		compBtn2.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 3, 1));
		m_save = m_gui.addButton(compBtn2, SAVE, " &Save ", false, 80, 20, vIndent, this); //$NON-NLS-1$
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		m_save.setLayoutData(gridData);
		m_save.setImage(BMUI.IMAGE_SAVE);
		if (!m_ac.isExternal()) {
			// Upgrade and Restart are created for managed agents only and enabled only when the
			// agent is approved and the user is authorized. Approve is the reverse: it is enabled
			// only while the agent is still unapproved.
			m_redeploy = m_gui.addButton(compBtn2, REDEPLOY_AGENT, " Upgrade ", m_isAuthorized, 100, 20, vIndent, this); //$NON-NLS-1$
			m_redeploy.setLayoutData(gridData);
			m_gui.enableField(m_redeploy, m_ac.isApproved() && m_isAuthorized);
			m_restart = m_gui.addButton(compBtn2, RESTART, " Restart ", true, 80, 20, vIndent, this); //$NON-NLS-1$
			m_restart.setLayoutData(gridData);
			m_gui.enableField(m_restart, m_ac.isApproved() && m_isAuthorized);
			m_isApproved = m_gui.addButton(compBtn2, APPROVED, " Approve ", !m_ac.isApproved() && m_isAuthorized, 80, 20, vIndent, this); //$NON-NLS-1$
			m_isApproved.setLayoutData(gridData);

			// Run Action is enabled when both the NODES and the ACTIONS rights are at least GUEST.
			// It has its own listener rather than going through widgetSelected.
			final Button runAction = m_gui.addButton(compBtn2, "RUNACTION", "Run Action...", //$NON-NLS-1$ //$NON-NLS-2$
					Repository.getInstance().getRights(UserRight.RIGHT_NODES) >= UserRight.GUEST && Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) >= UserRight.GUEST, new SelectionListener() {
						@Override
						public void widgetSelected(final SelectionEvent e) {
							// Flow: pick an action in a dialog, and return on cancel or when the
							// dialog returns no action or group. If a dialog for the same action
							// ID is already open, it is activated instead. Otherwise a
							// RemoteActionDialog opens with the group's rights and its target list
							// limited to this agent.
							Action action = null;
							String actionGrpName = null;
							final SelectActionDialog sad = new SelectActionDialog(m_parent.getShell(), " Select Action", ActionTreeFilter.DISPLAY_AGENT_ACTIONS); //$NON-NLS-1$
							final int value = sad.open();
							if (value == Window.OK) {
								action = sad.getAction();
								actionGrpName = sad.getActionGrpName();
							}
							else {
								return;
							}
							if (action == null || actionGrpName == null) {
								return;
							}
							final Shell s = ManageDialogAction.isActionDialogOpen(action.m_ID);
							if (s != null) {
								s.setActive();
								return;
							}
							final int rights = Repository.getInstance().getRights(actionGrpName);
							// The last argument is true only when the user is OWNER of the ACTIONS
							// right.
							final RemoteActionDialog rad = new RemoteActionDialog("Run: " + action.m_label, action, true, rights, Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) == UserRight.OWNER); //$NON-NLS-1$
							final List<String> filerList = new ArrayList<String>();
							filerList.add(m_ac.getComparableName());
							rad.setFilters(filerList, m_ac.getComparableName());
							rad.open();
						}

						@Override
						public void widgetDefaultSelected(final SelectionEvent e) {
						}
					});
			runAction.setImage(BMUI.IMAGE_ACTION);
		}
		// Delete follows the same rule as Upgrade: enabled only for an approved agent and an
		// authorized user.
		m_delete = m_gui.addButton(compBtn2, DELETE, " Delete ", true, 80, 20, vIndent, this); //$NON-NLS-1$
		m_delete.setLayoutData(gridData);
		m_delete.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		m_gui.enableField(m_delete, m_ac.isApproved() && m_isAuthorized);

		// The custom-attribute section exists only above DISABLED for this right. Without it,
		// m_agentCM_tv and its buttons stay null.
		if (Repository.getInstance().getRights(UserRight.RIGHT_EXTENDED_AGENT_ATTRIBUTES) > UserRight.DISABLED) {
			createAgentCMSection(agentDetails);
		}
		// External agents skip the inventory, monitor values and monitored hosts sections, so
		// m_aci, m_ACI, the monitor widgets and m_hostsViewer stay null for them.
		if (!m_ac.isExternal()) {
			createInventorySection(agentDetails);
			createMonitorValuesSection(agentDetails);
			createMonitoredHostsSection(agentDetails);
		}

		// The minimum size lets the scrolled form show scrollbars once its content outgrows the
		// view. Each section's expansion listener repeats these two calls so the size follows its
		// collapse state.
		m_form.setContent(agentDetails);
		m_form.setMinSize(agentDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}

	@SuppressWarnings("boxing")
	private void createInventorySection(final Composite agentDetails) {
		// Builds the inventory section: a row with the discovery time, version, version-history
		// dropdown and Compare/Refresh/Trigger buttons, above a tree of inventory data. It starts
		// collapsed and requests fresh data right away.
		m_aci = m_ac.getInventoryCard(true);

		m_sectionInventory = BMUI.getFormToolkit(Display.getCurrent()).createSection(agentDetails, Section.TWISTIE | Section.SHORT_TITLE_BAR);
		m_sectionInventory.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1));

		final Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_sectionInventory, SWT.WRAP | SWT.MULTI);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		sectionClient.setLayout(gl);
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		final Composite comp = new Composite(sectionClient, SWT.NONE);
		gl = new GridLayout(8, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 2;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		m_discoveredInv = m_gui.addTextReadOnly(comp, "Discovered: ", m_aci.getTime(), 1, 1, SWT.NONE, 0, BMUI.defaultBackground, null); //$NON-NLS-1$
		((GridData) m_discoveredInv.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData) m_discoveredInv.getLayoutData()).widthHint = 100;

		m_versionInv = m_gui.addTextReadOnly(comp, "Ver: ", m_aci.getVersion(), 1, 1, SWT.NONE, 0, BMUI.defaultBackground, null); //$NON-NLS-1$
		((GridData) m_versionInv.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData) m_versionInv.getLayoutData()).widthHint = 30;
		// The history string is split on runs of whitespace, so "3 2 1" gives ["3","2","1"] and
		// "3" is preselected. The selected entry becomes the version suffix that Compare
		// downloads.
		final String[] valueList = m_aci.getVersionHistory().split("\\s+"); //$NON-NLS-1$

		m_versionsInv = m_gui.addDropDown(comp, VERSION_HISTORY, null, valueList, valueList[0], "Version history", 1, 1, SWT.NONE, 0, this); //$NON-NLS-1$
		m_compareInv = m_gui.addButton(comp, COMPARE_BUTTON, "Compare", true, 1, 1, SWT.NONE, 0, this); //$NON-NLS-1$
		m_refreshInv = m_gui.addButton(comp, REFRESH_INVENTORY, "Refresh", true, 1, 1, SWT.NONE, 0, this); //$NON-NLS-1$
		m_refreshInv.setImage(BMUI.IMAGE_REFRESH);
		// Trigger Inventory asks the repository for modify permission again here instead of using
		// m_isAuthorized.
		m_triggerInv = m_gui.addButton(comp, TRIGGER_INVENTORY_BUTTON, "Trigger Inventory", Repository.getInstance().isPermittedAgentModify(m_ac), 1, 1, SWT.NONE, 0, this); //$NON-NLS-1$

		final Composite treeComp = new Composite(sectionClient, SWT.NONE);
		final GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginHeight = 0;
		gdLayout.marginWidth = 0;
		gdLayout.verticalSpacing = 0;
		treeComp.setLayout(gdLayout);
		treeComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		m_ACI = new STreeViewer(treeComp, SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.BORDER);
		final GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd.widthHint = 200;
		gd.heightHint = 200;
		m_ACI.getTree().setLayoutData(gd);

		m_ACI.setContentProvider(new ViewContentProvider());
		m_ACI.setLabelProvider(new AgentInventoryLabelProvider(null));
		// Hides every node whose text starts with "_", such as the _VERSION attribute that Compare
		// reads for its label.
		final ViewerFilter vf = new ViewerFilter() {
			@Override
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				return !element.toString().startsWith("_"); //$NON-NLS-1$
			}
		};
		m_ACI.setFilters(new ViewerFilter[] { vf });
		m_ACI.setInput(m_aci.getTree());

		m_sectionInventory.setText("Inventory Data"); //$NON-NLS-1$
		m_sectionInventory.setClient(sectionClient);
		m_sectionInventory.setExpanded(false);
		// After a toggle the form is resized to fit. Just before the state changes, the inventory
		// tree is fully expanded so its contents are visible when the section opens.
		m_sectionInventory.addExpansionListener(new IExpansionListener() {
			@Override
			public void expansionStateChanged(final ExpansionEvent e) {
				m_form.setContent(agentDetails);
				m_form.setMinSize(agentDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			}

			@Override
			public void expansionStateChanging(final ExpansionEvent e) {
				m_ACI.expandAll();
			}
		});

		// The section is first filled from the card returned by getInventoryCard, and this request
		// then fetches the current card from the server.
		reloadInventory();
	}

	/**
	 * Creates Agent Custom attributes section.
	 *
	 * @param agentDetails
	 */
	private void createAgentCMSection(final Composite agentDetails) {

		// Builds the custom-attribute section: Reload, Save, Add, Edit and Delete buttons over a
		// sorted table fed by an AgentCMTableProvider. Add, edit and delete change only the
		// provider's local data until Save sends it.
		m_sectionAttributes = BMUI.getFormToolkit(Display.getCurrent()).createSection(agentDetails, Section.TWISTIE | Section.SHORT_TITLE_BAR);
		m_sectionAttributes.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		final Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_sectionAttributes, SWT.WRAP | SWT.MULTI);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginLeft = 5;
		sectionClient.setLayout(gl);
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Composite buttons = new Composite(sectionClient, SWT.NONE);
		gl = new GridLayout(5, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 5;
		buttons.setLayout(gl);
		buttons.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		// Only Reload starts enabled, and Add is enabled when the user is authorized. Save waits
		// for a local change, and Edit and Delete wait for a single-row selection.
		m_refresgCM = m_gui.addButton(buttons, RELOAD_CM, "Reload", true, this); //$NON-NLS-1$
		m_refresgCM.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_refresgCM.setImage(BMUI.IMAGE_REFRESH);

		m_saveCM = m_gui.addButton(buttons, SAVE_CM, "Save", false, this); //$NON-NLS-1$
		m_saveCM.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_saveCM.setImage(BMUI.IMAGE_SAVE);

		final Button addCM = m_gui.addButton(buttons, ADD_CM, "Add", m_isAuthorized, this); //$NON-NLS-1$
		addCM.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		addCM.setImage(m_sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));

		m_editCM = m_gui.addButton(buttons, EDIT_CM, "Edit", false, this); //$NON-NLS-1$
		m_editCM.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_editCM.setImage(BMUI.IMAGE_EDIT);

		m_deleteCM = m_gui.addButton(buttons, DELETE_CM, "Delete", false, this); //$NON-NLS-1$
		m_deleteCM.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		m_deleteCM.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		m_deleteCM.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Composite tableComp = new Composite(sectionClient, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		tableComp.layout(true);

		final Table tbl = new Table(tableComp, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		tbl.setLayout(gl);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.minimumHeight = 250;
		tbl.setLayoutData(gridData);
		tbl.setBackground(BMUI.color_unknown);

		final TableColumn col1 = new TableColumn(tbl, SWT.RIGHT);
		col1.setAlignment(SWT.LEFT);
		col1.setText("Type"); //$NON-NLS-1$
		// Width 0 hides the Type column but keeps it at index 0, so the provider's column indices
		// still line up with the table.
		col1.setWidth(0);

		final TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setAlignment(SWT.LEFT);
		col2.setText("Custom Attribute"); //$NON-NLS-1$
		col2.setWidth(160);

		final TableColumn col3 = new TableColumn(tbl, SWT.RIGHT);
		col3.setAlignment(SWT.LEFT);
		col3.setText("Value"); //$NON-NLS-1$
		col3.setWidth(330);

		// Only marks the header. The row order actually comes from AttributeSorted, which compares
		// display labels rather than raw keys.
		tbl.setSortColumn(col2);
		m_agentCM_tp = new AgentCMTableProvider(m_ac);
		m_agentCM_tv = new TableViewer(tbl);
		m_agentCM_tv.setSorter(new AttributeSorted());
		m_agentCM_tv.setContentProvider(m_agentCM_tp);
		m_agentCM_tv.setLabelProvider(m_agentCM_tp);

		m_agentCM_tv.setInput(m_agentCM_tp.getElements(null));
		// Edit and Delete are enabled only when exactly one row is selected. For unauthorized
		// users the listener returns at once, so both buttons stay disabled.
		m_agentCM_tv.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (!m_isAuthorized) {
					return;
				}
				final Object o = event.getSource();
				if (o instanceof TableViewer) {
					final TableViewer tv = (TableViewer) o;
					if (tv.getTable().getSelectionCount() == 1) {
						m_gui.enableField(m_deleteCM, true);
						m_gui.enableField(m_editCM, true);
					}
					else {
						m_gui.enableField(m_deleteCM, false);
						m_gui.enableField(m_editCM, false);
					}
				}
			}
		});
		// A double-click edits the first selected entry, the same as pressing Edit. The value is
		// passed as its toString() text.
		m_agentCM_tv.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(final DoubleClickEvent event) {
				if (!m_isAuthorized) {
					return;
				}
				final StructuredSelection ssel = (StructuredSelection) event.getSelection();
				final Object o = ssel.getFirstElement();
				if (o instanceof Map.Entry) {
					@SuppressWarnings("unchecked") final Map.Entry<String, Object> sel = (Map.Entry<String, Object>) ssel.getFirstElement();
					final String sel_attribute = sel.getKey();
					final String sel_value = sel.getValue().toString();
					modifyAgentCM(sel_attribute, sel_value);

				}
			}
		});
		m_sectionAttributes.setText("Attributes"); //$NON-NLS-1$
		m_sectionAttributes.setClient(sectionClient);
		m_sectionAttributes.setExpanded(false);
		m_sectionAttributes.addExpansionListener(new IExpansionListener() {
			@Override
			public void expansionStateChanged(final ExpansionEvent e) {
				m_form.setContent(agentDetails);
				m_form.setMinSize(agentDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			}

			@Override
			public void expansionStateChanging(final ExpansionEvent e) {
			}
		});

		// Sends the first server request for this agent's attributes; the table is filled when the
		// reply's UI job runs.
		reloadAgentCM();

	}

	/**
	 * Creates Monitored hosts group.
	 *
	 * @param agentDetails
	 */
	private void createMonitoredHostsSection(final Composite agentDetails) {
		// Builds the collapsible monitored-hosts section, which holds the table created by
		// createHostsTable.
		m_sectionMonitoredHosts = BMUI.getFormToolkit(Display.getCurrent()).createSection(agentDetails, Section.TWISTIE | Section.SHORT_TITLE_BAR);
		m_sectionMonitoredHosts.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 6, 1));

		final Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_sectionMonitoredHosts, SWT.WRAP);
		final GridLayout gdLayout = new GridLayout(1, false);
		sectionClient.setLayout(gdLayout);
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		createHostsTable(sectionClient);

		m_sectionMonitoredHosts.setText("Monitored Hosts"); //$NON-NLS-1$
		m_sectionMonitoredHosts.setClient(sectionClient);
		m_sectionMonitoredHosts.setExpanded(false);
		m_sectionMonitoredHosts.addExpansionListener(new IExpansionListener() {
			@Override
			public void expansionStateChanged(final ExpansionEvent e) {
				m_form.setContent(agentDetails);
				m_form.setMinSize(agentDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			}

			@Override
			public void expansionStateChanging(final ExpansionEvent e) {
			}
		});

	}

	/**
	 * Creates Monitored hosts table.
	 *
	 * @param parent
	 */
	public void createHostsTable(final Composite parent) {
		// Builds a multi-select table with a host column and one column per severity. The provider
		// supplies one map per row, keyed by the same header names, which is why "Monitored host"
		// is used as a map key below.
		final Table tbl = new Table(parent, SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);

		final TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setText("Monitored host"); //$NON-NLS-1$
		col1.setWidth(180);

		final TableColumn col2 = new TableColumn(tbl, SWT.RIGHT);
		col2.setText("Unknown"); //$NON-NLS-1$
		col2.setImage(BMUI.IMAGE_UNKNOWN);
		col2.setWidth(30);

		final TableColumn col3 = new TableColumn(tbl, SWT.RIGHT);
		col3.setText("Normal"); //$NON-NLS-1$
		col3.setImage(BMUI.IMAGE_NORMAL);
		col3.setWidth(30);

		final TableColumn col4 = new TableColumn(tbl, SWT.RIGHT);
		col4.setText("Warning"); //$NON-NLS-1$
		col4.setImage(BMUI.IMAGE_WARNING);
		col4.setWidth(30);

		final TableColumn col5 = new TableColumn(tbl, SWT.RIGHT);
		col5.setText("Minor"); //$NON-NLS-1$
		col5.setImage(BMUI.IMAGE_MINOR);
		col5.setWidth(30);

		final TableColumn col6 = new TableColumn(tbl, SWT.RIGHT);
		col6.setText("Major"); //$NON-NLS-1$
		col6.setImage(BMUI.IMAGE_MAJOR);
		col6.setWidth(30);

		final TableColumn col7 = new TableColumn(tbl, SWT.RIGHT);
		col7.setText("Critical"); //$NON-NLS-1$
		col7.setImage(BMUI.IMAGE_CRITICAL);
		col7.setWidth(30);

		m_hostsViewer = new TableViewer(tbl);

		m_hostsProvider = new HostsTableProvider(m_ac.getAgentHost(), new String[] { "Monitored host", "Unknown", "Normal", "Warning", "Minor", "Major", "Critical" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		m_hostsViewer.setContentProvider(m_hostsProvider);
		m_hostsViewer.setLabelProvider(m_hostsProvider);
		m_hostsViewer.setInput(m_hostsProvider.getElements(null));
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		tbl.setLayoutData(gd);
		tbl.setBackground(BMUI.color_unknown);
		// Registers the viewer with the event provider's list of tables to refresh, so the counts
		// are updated when that provider refreshes.
		Repository.getEventProvider().addTableToRefresh(m_hostsViewer);
		m_hostsViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				// Returns without doing anything when the INDICATION right is above OWNER.
				// Otherwise it opens the messages view for the first selected host; for host
				// "db01" the filter is "Host=db01".
				if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.OWNER) {
					return;
				}
				final ISelection iSelect = event.getViewer().getSelection();
				@SuppressWarnings("unchecked") final Map<String, Object> obj = (Map<String, Object>) ((IStructuredSelection) iSelect).getFirstElement();

				if (obj != null) {
					final String hostname = obj.get("Monitored host") + ""; //$NON-NLS-1$ //$NON-NLS-2$
					MessagesView.showMessagesForHost(hostname, "Host=" + hostname); //$NON-NLS-1$
				}
			}
		});
		createContentMenuMonitoredHosts();
	}

	/**
	 * Creates context menu for the monitored hosts table.
	 */
	public void createContentMenuMonitoredHosts() {
		// Context menu with a single Copy entry for the hosts table. Because the menu is cleared
		// each time it is shown, the listener rebuilds it on every show.
		final MenuManager menuMgr = new MenuManager("#PopupMenuMH"); //$NON-NLS-1$
		final Menu menu = menuMgr.createContextMenu(m_hostsViewer.getControl());
		m_hostsViewer.getControl().setMenu(menu);
		site.registerContextMenu(menuMgr, m_hostsViewer);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(final IMenuManager manager) {
				// Copy joins the "Monitored host" value of every selected row with a trailing
				// newline each, so rows "a" and "b" give "a\nb\n". The clipboard is disposed on
				// both paths.
				final org.eclipse.jface.action.Action action = new org.eclipse.jface.action.Action("Copy") //$NON-NLS-1$
				{
					@Override
					public void run() {
						final Clipboard cb = new Clipboard(Display.getDefault());
						final ISelection selection = m_hostsViewer.getSelection();
						if (selection != null && selection instanceof IStructuredSelection) {
							final StringBuilder sb = new StringBuilder();
							final IStructuredSelection sel = (IStructuredSelection) selection;
							Iterator<Map<String, Object>> iterator = sel.iterator();
							while (iterator.hasNext()) {
								Map<String, Object> map = iterator.next();
								sb.append(map.get("Monitored host")).append('\n'); //$NON-NLS-1$
							}

							final TextTransfer textTransfer = TextTransfer.getInstance();
							cb.setContents(new Object[] { sb.toString() }, new Transfer[] { textTransfer });
							cb.dispose();

							return;
						}
						cb.dispose();

					}
				};
				// The accelerator only shows Ctrl+C next to the menu entry.
				action.setAccelerator(SWT.CTRL | 'C');

				// When the workbench images cannot be read, the error is ignored and Copy is added
				// without icons.
				ISharedImages sharedImages = null;
				try {
					final IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
					sharedImages = window.getWorkbench().getSharedImages();
				}
				catch (final Throwable e) {
				}
				if (sharedImages != null) {
					action.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
					action.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
				}
				manager.add(action);

			}
		});

	}

	/**
	 * Creates Assignment tree
	 *
	 * @param parent
	 */
	public void createAssignmentTree(final Composite parent) {

		try {
			// Builds the assignment tree over the card's m_asn model. Double-click toggles
			// folders, opens message or monitor policies, and selects binaries in the binary tree.
			// A rebuildable context menu is attached, and the viewer is registered with the
			// repository.
			m_treeViewer = new STreeViewer(parent, SWT.VIRTUAL | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
			m_treeViewer.setData(TREE_VIEWER_TYPE, AGENT_TAB);

			m_treeViewer.setContentProvider(new ViewContentProvider());
			m_treeViewer.setUseHashlookup(true);
			m_treeViewer.setLabelProvider(new AgentViewLabelProvider());
			// While the model is empty, a "Requesting data ..." node is added to the card's own
			// model, so it stays there until that model is changed.
			if (m_ac.m_asn.numberOfElements() == 0) {
				m_ac.m_asn.addElement(new GroupTreeObject("Requesting data ...", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			m_treeViewer.setInput(m_ac.m_asn);

			m_treeViewer.collapseAll();

			m_treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(final DoubleClickEvent event) {
					final ISelection iSelect = event.getViewer().getSelection();
					final Object obj = ((IStructuredSelection) iSelect).getFirstElement();

					// A folder double-click flips its expansion. A binary assignment leaf is
					// selected in the binary tree only if the repository's binary tree has a group
					// with that name; otherwise nothing happens.
					if (obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast)) {

						m_treeViewer.setExpandedState((GroupTreeObject) obj, !m_treeViewer.getExpandedState((GroupTreeObject) obj));

					}
					else if (obj instanceof GroupTreeObjectLast) {
						final GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;

						final String type = gtol.getType();
						if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
							final OpenPolicyAction action = new OpenPolicyAction(m_treeViewer, true);
							action.run();
						} else if (type.equals(BMUI.type_assignment_bin)) {
							final String gtol_name = gtol.getTreeObject().getObject().toString();

							final GroupTreeObject root_bin = Repository.getInstance().getBinaryTree();
							final GroupTreeObject gto_bin = root_bin.findFirstGroupByName(gtol_name);
							if (gto_bin != null) {
								final SelectBinaryInTreeAction selectAction = new SelectBinaryInTreeAction(gtol_name);
								selectAction.run();
							}
						}
					}
				}
			});

			createContentMenu2();
			Repository.getInstance().addAgentAssignmentsViewer(m_treeViewer);
		}
		catch (final Throwable e) {
			RTLogger.print(5, "", e); //$NON-NLS-1$
		}

	}

	/**
	 * Creates Context menu.
	 *
	 */
	public void createContentMenu2() {
		// Register the context menu for the target part so that other
		// plug-ins can contribute actions to our context menu
		final MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// Registering with the site lets other plug-ins add to this menu. With
		// remove-all-when-shown, the listener rebuilds the entries from the current selection
		// every time the menu opens.
		final Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
		m_treeViewer.getControl().setMenu(menu);
		site.registerContextMenu(menuMgr, m_treeViewer);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(final IMenuManager manager) {
				try {
					// External agents get an empty menu, because all entries are cleared before
					// this listener runs.
					if (m_ac.isExternal()) {
						return;
					}
					StructuredSelection ssel = (StructuredSelection) m_treeViewer.getSelection();

					// Every managed agent's menu starts with a refresh of its assignments (the
					// repository handles the reply), a sync and undeploy-from-all, whatever is
					// selected.
					final ScGetAssigned sc = new ScGetAssigned(Repository.getInstance(), m_ac.getAgentID());
					sc.addCmdPostProcess(Repository.getInstance());
					manager.add(new ServerClientAction2(sc, m_treeViewer, null, null));
					manager.add(new SyncAgentsAction(new StructuredSelection(m_ac)));
					manager.add(new Separator());
					manager.add(new UndeployFromAll(m_ac.getAgentID()));

					if (!ssel.isEmpty()) {
						if (ssel.size() == 1) {

							final Object o = ssel.getFirstElement();
							// A single policy-assignment folder gets "select in tree" plus
							// immediate and delayed deploy/undeploy. A folder named "Single
							// deployed" (any case) gets only the deploy entries.
							if ((o instanceof GroupTreeObject) && !(o instanceof GroupTreeObjectLast)) {
								final GroupTreeObject gto = (GroupTreeObject) o;
								if (gto.getTreeObject().getType().equals(BMUI.type_assignment_pol)) {

									manager.add(new Separator());
									manager.add(new SelectAssignmentInTreeAction(m_treeViewer));
								}
								if (gto.getTreeObject().getType().equals(BMUI.type_assignment_pol) || gto.getName().equalsIgnoreCase("Single deployed")) { //$NON-NLS-1$
									manager.add(new Separator());
									manager.add(new AssignToNodeAction(m_treeViewer, "DEPLOY", m_ac)); //$NON-NLS-1$
									manager.add(new AssignToNodeAction(m_treeViewer, "UNDEPLOY", m_ac)); //$NON-NLS-1$
									manager.add(new Separator());
									manager.add(new AssignToNodeAction(m_treeViewer, "DEPLOY_DELAYED", m_ac)); //$NON-NLS-1$
									manager.add(new AssignToNodeAction(m_treeViewer, "UNDEPLOY_DELAYED", m_ac)); //$NON-NLS-1$
								}

							}
							else if (o instanceof GroupTreeObjectLast) {
								final GroupTreeObjectLast gtolOne = (GroupTreeObjectLast) o;
								// An agent-type leaf returns here, so it also misses the
								// enable/disable and expand/collapse entries added at the end.
								if (gtolOne.getTreeObject().getType().equals(BMUI.type_agt)) { // nothing for this tree node
									return;
								}

								// A name containing "(DELETED)" gets only undeploy, the policy
								// entries for message/monitor types and expand/collapse. The
								// return skips the enable/disable entries.
								if (gtolOne.getName().indexOf("(DELETED)") != -1) { //$NON-NLS-1$

									manager.add(new AssignToNodeAction(m_treeViewer, "UNDEPLOY", m_ac)); //$NON-NLS-1$
									manager.add(new Separator());

									final String name = gtolOne.getTreeObject().getObject().toString();
									final String type = gtolOne.getType();
									if (type.equals(BMUI.type_msg) || type.equals(BMUI.type_mon)) {
										manager.add(new OpenPolicyAction(m_treeViewer, true));
										manager.add(new SelectPolicyInTreeAction(name, type));
										manager.add(new ShowRelatedPolicyInfosAction(name, type, m_parent.getShell()));
										manager.add(new ShowMessagesForSource(name, type, m_ac.getAgentID()));
									}
									manager.add(new Separator());
									manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll")); //$NON-NLS-1$
									manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll")); //$NON-NLS-1$
									return;
								}

								// Only leaves directly under a "Single deployed" folder get
								// deploy/undeploy. The other leaves get just the navigation
								// entries for their type.
								if (gtolOne.getParent().getName().equalsIgnoreCase("Single deployed")) { //$NON-NLS-1$
									manager.add(new AssignToNodeAction(m_treeViewer, "DEPLOY", m_ac)); //$NON-NLS-1$
									manager.add(new AssignToNodeAction(m_treeViewer, "UNDEPLOY", m_ac)); //$NON-NLS-1$
									manager.add(new Separator());
									final String name = gtolOne.getTreeObject().getObject().toString();
									final String type = gtolOne.getType();
									if (type.equals(BMUI.type_msg) || type.equals(BMUI.type_mon)) {
										manager.add(new OpenPolicyAction(m_treeViewer, true));
										manager.add(new SelectPolicyInTreeAction(name, type));
										manager.add(new ShowRelatedPolicyInfosAction(name, type, m_parent.getShell()));
										manager.add(new ShowMessagesForSource(name, type, m_ac.getAgentID()));
									} else if (type.equals(BMUI.type_assignment_bin)) {
										manager.add(new SelectBinaryInTreeAction(name));
									}
								}
								else {
									final String name = gtolOne.getTreeObject().getObject().toString();
									final String type = gtolOne.getType();
									if (type.equals(BMUI.type_msg) || type.equals(BMUI.type_mon)) {
										manager.add(new OpenPolicyAction(m_treeViewer, true));
										manager.add(new SelectPolicyInTreeAction(name, type));
										manager.add(new ShowRelatedPolicyInfosAction(name, type, m_parent.getShell()));
										manager.add(new ShowMessagesForSource(name, type, m_ac.getAgentID()));
									} else if (type.equals(BMUI.type_assignment_bin)) {
										manager.add(new SelectBinaryInTreeAction(name));
									}

								}

							}

						}
						else if (ssel.size() > 1) {
							// Deploy/undeploy appear only for a uniform selection. flagFolder
							// survives only if every item is an eligible folder, and flagElement
							// only if every item is a leaf under "Single deployed". Two such
							// leaves leave flagElement true, while one folder plus one leaf clears
							// both.
							boolean flagElement = true;
							boolean flagFolder = true;
							final Iterator<?> it = ssel.iterator();
							while (it.hasNext()) {
								final Object o = it.next();
								if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) {
									flagElement = false;
									final GroupTreeObject gto = (GroupTreeObject) o;
									if (!gto.getTreeObject().getType().equals(BMUI.type_assignment_pol) && !gto.getName().equalsIgnoreCase("Single deployed")) { //$NON-NLS-1$
										flagFolder = false;
									}
								}
								else if (o instanceof GroupTreeObjectLast) {
									flagFolder = false;
									final GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
									if (!gtol.getParent().getName().equalsIgnoreCase("Single deployed")) { //$NON-NLS-1$
										flagElement = false;
									}
								}
							}
							if (flagFolder || flagElement) {
								manager.add(new AssignToNodeAction(m_treeViewer, "DEPLOY", m_ac)); //$NON-NLS-1$
								manager.add(new AssignToNodeAction(m_treeViewer, "UNDEPLOY", m_ac)); //$NON-NLS-1$
							}
							// Only the first selected element decides whether Open Policy is
							// offered.
							final Object o = ssel.getFirstElement();
							if (o instanceof GroupTreeObjectLast) {
								final GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
								if (gtol.getType().equals(BMUI.type_msg) || gtol.getType().equals(BMUI.type_mon)) {
									manager.add(new Separator());
									manager.add(new OpenPolicyAction(m_treeViewer, true));
								}
							}
						}
					}

					manager.add(new Separator());
					// Collects policy names from selected message/monitor leaves and from every
					// leaf under selected folders. An empty selection gives an empty list, which
					// is still passed to both enable and disable actions.
					final LinkedList<String> pol = new LinkedList<String>();
					final Iterator<?> it = ssel.iterator();
					while (it.hasNext()) {
						final Object object = it.next();
						if (object instanceof GroupTreeObjectLast) {
							final GroupTreeObjectLast gtol = (GroupTreeObjectLast) object;
							addIfPolicy(pol, gtol);
						} else if (object instanceof GroupTreeObject) {
							final GroupTreeObject gto = (GroupTreeObject) object;
							final List<GroupTreeObjectLast> els = GroupTreeObject.collectElements(gto);
							for (final GroupTreeObjectLast gtol : els) {
								addIfPolicy(pol, gtol);
							}
						}
					}

					manager.add(new EnableDisablePolicies(m_ac, true, pol));
					manager.add(new EnableDisablePolicies(m_ac, false, pol));

					manager.add(new Separator());
					manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll")); //$NON-NLS-1$
					manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll")); //$NON-NLS-1$
				}
				catch (final RuntimeException e) {
					RTLogger.print(5, "Error creating content menu ", e); //$NON-NLS-1$
				}
			}

			// Adds the leaf's object name only for message or monitor types. Any error is logged
			// and that leaf is skipped.
			private void addIfPolicy(final LinkedList<String> pol, final GroupTreeObjectLast gtol) {
				try {
					final String name = gtol.getTreeObject().getObject().toString();
					final String type = gtol.getType();
					if (type.equals(BMUI.type_msg) || type.equals(BMUI.type_mon)) {
						pol.add(name);
					}
				}
				catch (final Throwable e) {
					RTLogger.print(5, "", e); //$NON-NLS-1$
				}
			}
		});
	}

	/**
	 * Updates fields in AgentCard Details.
	 *
	 * @param ac
	 */
	public void udpateFields(final AgentCard ac) {
		// Copies the given card's values into the widgets and resets enablement. Approval comes
		// from the argument and the external check from m_ac. The Throwable catch also covers
		// fields left null when a section was not built.
		try {
			m_agentID.setText(ac.getAgentID());
			m_hostIP.setText(ac.getAgentIP());
			if (m_isFirewalled != null) {
				m_isFirewalled.setSelection(ac.isFirewalled());
				m_gui.enableField(m_isFirewalled, m_isAuthorized && !m_ac.isExternal());
			}
			if (m_isApproved != null) {
				m_gui.enableField(m_isApproved, !ac.isApproved() && m_isAuthorized);
			}
			if (m_isDisabled != null) {
				m_isDisabled.setSelection(ac.isDisabled());
				m_gui.enableField(m_isDisabled, m_isAuthorized);
			}
			if (m_isTls != null) {
				m_isTls.setSelection(ac.isTlsAgent());
				m_gui.enableField(m_isTls, m_isAuthorized && !m_ac.isExternal());
			}
			m_port.setText(ac.getAgentPort() + "");//$NON-NLS-1$
			m_hostname.setText(ac.getAgentHost());
			m_label.setText(ac.getLabel());
			m_gui.setEditable(m_label, m_isAuthorized);

			m_os.setText(ac.getOSNameOnly());
			m_desc.setText(ac.getDescription());
			m_gui.setEditable(m_desc, m_isAuthorized);
			m_gui.enableField(m_delete, ac.isApproved() && m_isAuthorized);
			// Save is disabled here without touching m_isDirty. The setText below replaces the tab
			// text, dropping any "* " prefix.
			m_gui.enableField(m_save, false);
			m_gui.enableField(m_restart, ac.isApproved() && m_isAuthorized);
			m_gui.enableField(m_redeploy, ac.isApproved() && m_isAuthorized);

			this.setText(ac + ""); //$NON-NLS-1$
			m_agentCM_tv.refresh();

		}
		catch (final Throwable e) {
			RTLogger.print(5, "", e); //$NON-NLS-1$

		}

	}

	/**
	 * Updates the Inventory data in the WGT.
	 *
	 * @param aci
	 */
	@SuppressWarnings("boxing")
	public void udpateAgentInventoryCard(final AgentInventoryCard aci) {
		// The inventory widgets are filled from the m_aci field; the parameter aci is not read in
		// this method.
		m_discoveredInv.setText(m_aci.getTime());
		m_versionInv.setText(m_aci.getVersion());

		final String versionHistory = m_aci.getVersionHistory();
		// History strings of length 0 or 1 disable the dropdown. "5 4" enables it with ["5","4"],
		// while "5" alone disables it and keeps the old items.
		if (versionHistory.length() > 1) {
			final String[] val = versionHistory.split("\\s+"); //$NON-NLS-1$
			m_versionsInv.setItems(val);
			m_versionsInv.setEnabled(true);
		}
		else {
			m_versionsInv.setEnabled(false);
		}
		m_ACI.setInput(m_aci.getTree());
		m_ACI.expandAll();
	}

	/**
	 * Invoked when users click modify RC button.
	 *
	 * @param attribute
	 * @param value
	 */
	public void modifyAgentCM(final String attribute, final String value) {
		try {

			// Opens the attribute dialog filled with the chosen entry. On OK, the provider's data
			// is changed, the table is redrawn and Save is enabled; nothing reaches the server
			// until saveAgentCM.
			final AgentCardCM acm = new AgentCardCM(m_ac.getID());
			acm.add(attribute, value);

			final AgentCMAddAttributeDialog dialog = new AgentCMAddAttributeDialog(Display.getCurrent().getActiveShell(), m_ac, m_agentCM_tp, attribute, value);
			dialog.setBlockOnOpen(true);
			final int ret = dialog.open();
			if (ret == Window.OK) {
				final String attribute_modified = dialog.get_dataType();
				final Object value_modified = dialog.getValue();

				m_agentCM_tp.modifyACM(attribute_modified, value_modified);
				refreshAgentCM_table();

				m_gui.enableField(m_saveCM, true);
			}
		}
		catch (final Exception e1) {
			RTLogger.print(3, "", e1); //$NON-NLS-1$
		}

	}

	/**
	 * Enables approve button.
	 *
	 * @param b
	 */
	public void enableApproveButton(final boolean b) {
		m_gui.enableField(m_isApproved, b);

	}

	/**
	 * Sets dirty property.
	 *
	 * @param b
	 */
	public void setDirty(final boolean b) {
		// Keeps the flag, the Save button and the tab's "* " prefix in step. For tab "agent1",
		// true gives "* agent1", and a second true leaves it unchanged because of the prefix
		// check. False restores the text from m_ac.
		m_isDirty = b;
		// Guarded because m_save may still be null when the method is called.
		if (m_save != null) {
			m_gui.enableField(m_save, m_isAuthorized && b);
		}

		if (!getText().startsWith("*") && b) { //$NON-NLS-1$
			setText("* " + getText()); //$NON-NLS-1$
		}
		else if (getText().startsWith("*") && !b) { //$NON-NLS-1$
			setText(m_ac + ""); //$NON-NLS-1$
		}
	}

	/**
	 * Returns if AgentCard has been modified since last save.
	 *
	 * @return
	 */
	public boolean isDirty() {
		return m_isDirty;
	}

	/**
	 * Saves AgentCard details to the server.
	 */
	public void saveAgentDetails() {
		// Only when dirty, the card is deep-copied by writing it with the detected server protocol
		// version and reading it back. The copy is edited, so m_ac stays unchanged unless the
		// server accepts the save.
		AgentCard tempAC = null;
		if (m_isDirty) {
			tempAC = new AgentCard();
			try {
				final ByteArrayOutputStream buff = new ByteArrayOutputStream();
				m_ac.send(new SDataOutputStream(buff, ServerClient.getDetectedServerProtocolVersion()));
				tempAC.read(new SDataInputStream(new ByteArrayInputStream(buff.toByteArray())));
			}
			catch (final Throwable e) {
			}

			// The Firewalled checkbox is stored as mode value 7 when checked and 0 when not; no
			// other mode value is written here.
			if (m_isFirewalled != null) {
				if (m_isFirewalled.getSelection()) {
					tempAC.setMode(7);
				}
				else {
					tempAC.setMode(0);
				}
			}
			// Taken after the mode change but before label and description are applied. After a
			// successful save it is compared with the tab text.
			m_oldACName = tempAC.toString();
			if (m_isDisabled != null) {
				tempAC.setDisabled(m_isDisabled.getSelection());
			}
			if (m_isTls != null) {
				if (m_isTls.getSelection()) {
					// The TLS checkbox sets or clears the single flag 64 on the copy.
					tempAC.setSingleFlagON(64);
				}
				else {
					tempAC.setSingleFlagOFF(64);
				}
			}
			tempAC.setDescription(m_desc.getText());

			tempAC.setLabel(m_label.getText());
			// External agents save the edited host and IP. Managed agents save the port, and text
			// that is not a number leaves the copied port unchanged.
			if (tempAC.isExternal()) {
				tempAC.setHost(m_hostname.getText());
				tempAC.setIP(m_hostIP.getText());
			}
			else {
				try {
					tempAC.setAgentPort(Integer.parseInt(m_port.getText()));
				}
				catch (final Throwable e) {
				}
			}
		}
		try {
			final ScPutAgent sc = new ScPutAgent(Repository.getInstance(), new AbstractAgentCard[] { tempAC });
			// run() is called directly, so the put request runs on the calling thread and the
			// result is checked right after.
			sc.run();
			if (sc.isSuccess()) {
				m_treeViewer.refresh(true);
				// setDirty(false) resets the tab text from m_ac before the merge. The check after
				// updateFrom then switches to the merged name, but only while the text still
				// equals the name captured before the save.
				setDirty(false);
				if (tempAC != null) {
					m_ac.updateFrom(tempAC);
				}
				m_ac.resetPreparedToString();
				if (this.getText().equals(m_oldACName) && !this.getText().equals(m_ac.toString())) {
					this.setText(m_ac.toString());
				}
				RTLogger.print(5, "Saved AC: " + m_ac.getAgentID()); //$NON-NLS-1$
			}
			else {
				new ShowMessageBox("Error", sc.getResultObject(), 1); //$NON-NLS-1$
				RTLogger.print(5, "Error saving AC:" + m_ac.getAgentID()); //$NON-NLS-1$
			}
		}
		catch (final RuntimeException e) {
			RTLogger.print(5, "Error saving AC:" + m_ac.getAgentID(), e); //$NON-NLS-1$
		}

	}

	/**
	 * Saves Agent custom attributes to the server.
	 */
	public void saveAgentCM() {
		// Clears the card's attribute values and refills them from the provider's map. Values that
		// add rejects are skipped silently. The result is then sent as a single-entry list.
		final AgentCardCM acm = m_ac.getAgentCardCM();
		final Map<String, Object> acms_newAndModified = m_agentCM_tp.getACMs();
		final Iterator<String> it = acms_newAndModified.keySet().iterator();
		acm.getValues().clear();
		while (it.hasNext()) {
			final String key = it.next();
			final Object value = acms_newAndModified.get(key);
			try {
				acm.add(key, value);
			}
			catch (final Exception e) {
			}
		}

		final Map<String, AgentCardCM> m = new HashMap<String, AgentCardCM>(1);
		m.put(m_ac.getAgentID(), acm);
		final ScPutAgentsCM scpcm = new ScPutAgentsCM(Repository.getInstance(), new ArrayList<AgentCardCM>(m.values()));
		// The put is scheduled as a background job and Save is disabled at once, whatever the
		// outcome of that job.
		Repository.getJobManager().schedule(scpcm);
		m_gui.enableField(m_saveCM, false);
	}

	/**
	 * Reloads Agent custom attributes.
	 */
	public void reloadAgentCM() {
		// Requests this agent's attributes. The repository is also a post-process of the reply,
		// and the anonymous post-process schedules a UI job because SWT widgets may be touched
		// only on the UI thread.
		final ScGetAgentsCM sccm = new ScGetAgentsCM(Repository.getInstance(), m_ac.getAgentID());
		sccm.addCmdPostProcess(Repository.getInstance());
		sccm.addCmdPostProcess(new ICmdPostProcess<ScGetAgentsCM>() {
			@Override
			public void postProcess(final ScGetAgentsCM sc) {
				final UIJob uij = new UIJob(RELOAD_CM) {
					@Override
					public IStatus runInUIThread(final IProgressMonitor monitor) {
						// The title shows the element count, so three attributes give "Attributes
						// (3)" and none gives "Attributes". Save is disabled again and Reload is
						// enabled once the data is in.
						final Object[] elements = m_agentCM_tp.getElements(m_ac);
						if (elements != null && elements.length > 0) {
							m_sectionAttributes.setText("Attributes (" + elements.length + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						else {
							m_sectionAttributes.setText("Attributes"); //$NON-NLS-1$
						}
						m_sectionAttributes.layout();
						m_agentCM_tv.setInput(elements);
						m_gui.enableField(m_saveCM, false);
						m_gui.enableField(m_refresgCM, true);
						return Status.OK_STATUS;
					}
				};
				UIJobManager.getInstance().schedule(uij);
			}

		});
		Repository.getJobManager().schedule(sccm);
		// Reload stays disabled from here until the UI job runs.
		m_gui.enableField(m_refresgCM, false);

	}

	/**
	 * Creates Filter for the event Report.
	 *
	 * @param policyName
	 * @param filterName
	 * @param agentID
	 */
	public static void showMessagesForSource(final String policyName, final String filterName, final String agentID) {
		final IWorkbenchPartSite site = AgentCardView.getInstance().getSite();

		// Leaves only the filters whose pattern equals agentID, so the agent filter stays and any
		// earlier Source filter is dropped. The new Source filter is then added and the tab is
		// retitled "Source (<policy>)".
		final EventFilter ef = new EventFilter(null, "Source", filterName, false, 1, m_msgBrowerTab.tableViewer, false, 0, 0); //$NON-NLS-1$
		final List<EventFilter> filters = ViewFilterAction.getFilters(m_msgBrowerTab.tableViewer);
		final Iterator<EventFilter> it = filters.iterator();
		while (it.hasNext()) {
			final EventFilter ev = it.next();
			if (!ev.m_pattern.equals(agentID)) {
				it.remove();
			}
		}
		ViewFilterAction.addFilter(m_msgBrowerTab, m_msgBrowerTab.tableViewer, ef);
		m_msgBrowerTab.setText("Source (" + policyName + ")"); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/**
	 * Listens to text field modifications.
	 */
	@Override
	public void modifyText(final ModifyEvent e) {
		// Only the five text keys (description, label, port, host, IP) mark the tab dirty; changes
		// to any other Text are ignored.
		final Object obj = e.getSource();
		if (obj instanceof Text) {
			final Text text = (Text) obj;
			final String name = (String) text.getData();

			if (DESC.equals(name)) {
				setDirty(true);
			}
			else if (LABEL.equals(name)) {
				setDirty(true);
			}
			else if (PORT.equals(name)) {
				setDirty(true);
			}
			else if (HOST.equals(name)) {
				setDirty(true);
			}
			else if (IP.equals(name)) {
				setDirty(true);
			}
		}
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
	}

	/**
	 * Listens to button widget selection.
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {
		// Dispatches on the clicked button's data key; buttons whose key matches no branch do
		// nothing.
		final Object obj = e.getSource();
		if (obj instanceof Button) {
			final Button b = (Button) obj;
			final String name = (String) b.getData();
			if (APPROVED.equals(name)) {
				// Approve is disabled before the action runs, so a second click cannot start it
				// again.
				m_gui.enableField(m_isApproved, false);
				final ArrayList<AgentCard> list = new ArrayList<AgentCard>(1);
				list.add(m_ac);
				final ApproveAgentAction action = new ApproveAgentAction(list);
				action.run();
			}
			else if (DELETE.equals(name)) {
				final DeleteAgentAction delete = new DeleteAgentAction(null, m_ac, this);
				delete.run();
			}
			else if (SAVE.equals(name)) {
				saveAgentDetails();
			}
			else if (RESTART.equals(name)) {
				final ArrayList<AgentCard> ac1 = new ArrayList<AgentCard>(1);
				ac1.add(m_ac);
				final RestartAgentAction restart = new RestartAgentAction(ac1);
				restart.run();
			}
			else if (REDEPLOY_AGENT.equals(name)) {
				final RedeployAgentAction redeploy = new RedeployAgentAction(null, m_ac);
				redeploy.run();
			}
			else if (DISABLED_CHECKBOX.equals(name)) {
				setDirty(true);
			}
			else if (FIREWALL.equals(name)) {
				setDirty(true);
			}
			else if (TLS.equals(name)) {
				setDirty(true);
			}
			else if (TRIGGER_INVENTORY_BUTTON.equals(name)) {
				final TriggerInventoryAction triggerAction = new TriggerInventoryAction(m_ac);
				triggerAction.run();
			}
			else if (REFRESH_INVENTORY.equals(name)) {
				reloadInventory();
			}
			else if (COMPARE_BUTTON.equals(name)) {
				// Compare downloads the selected historic version into the user temp "inventory"
				// folder. It uses the related slave server when there is one, otherwise the main
				// server; ID "A1" with version "3" requests "srv/inventory/A1.3".
				ServerClient sc = null;
				if (m_ac.getRelatedServer() != null) {
					sc = ServerClient.getFileSlave(new String[] { "srv/inventory/" + m_aci.getID() + "." + m_versionsInv.getText(), BMUI.type_file, m_ac.getRelatedServer(), Repository.getUserTmpDirectory() + "/inventory" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				else {
					sc = ServerClient.getFile(new String[] { "srv/inventory/" + m_aci.getID() + "." + m_versionsInv.getText(), BMUI.type_file, Repository.getUserTmpDirectory() + "/inventory" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				// The download runs synchronously on the UI thread, so the result can be checked
				// right away.
				sc.runInUIThread(null);
				if (sc.isSuccess()) {
					final File version = (File) sc.getResultObject();
					final File dir = new File(Repository.getUserTmpDirectory() + "/inventory"); //$NON-NLS-1$
					// The current card is written into the same folder as a file named by its ID.
					// The compare tab then shows it against the download, labelled with the
					// _VERSION attribute and "v" plus the selected version.
					m_aci.saveSDIS(dir);
					final File orig = new File(dir, m_aci.getID());
					final FileCompareTab compare = new FileCompareTab(Display.getCurrent().getActiveShell(), orig, version, m_ac.toString() + " v" + m_aci.getAttribute(AgentInventoryCard.getPath("_VERSION")), "v" + m_versionsInv.getText(), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					compare.open();
				}
				else {
					new ShowMessageBox("Error", "Error getting version from the server.", 1); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else if (RELOAD_CM.equals(name)) {
				reloadAgentCM();
			}
			else if (SAVE_CM.equals(name)) {
				saveAgentCM();
			}
			else if (ADD_CM.equals(name)) {
				addAgentCMAttribute();
			}
			else if (EDIT_CM.equals(name)) {
				editAgentCMAttribute();
			}
			else if (DELETE_CM.equals(name)) {
				deleteAgentCMAttribute();
			}
			else if (REFRESH_MON_SERIES.equals(name)) {
				requestMonitorSeries();
			}
		}
	}

	/**
	 * Reloads agent inventory data.
	 */
	private void reloadInventory() {
		// Starts an asynchronous inventory request by card ID. On success the reply is handed to
		// the repository's updateOpenAgentCardInventory; on failure a UI job shows the error box.
		final ScGetAgentInventoryCard sc = new ScGetAgentInventoryCard(Repository.getInstance(), m_aci.getID());
		sc.addCmdPostProcess(new ICmdPostProcess<ScGetAgentInventoryCard>() {
			@Override
			public void postProcess(final ScGetAgentInventoryCard sca) {
				if (sca.isSuccess()) {
					final AgentInventoryCard resultObject = sca.getResultObject();
					Repository.getInstance().updateOpenAgentCardInventory(resultObject);
				}
				else {
					final UIJob uj = new UIJob("ErrorGettingInventory") { //$NON-NLS-1$
						@Override
						public IStatus runInUIThread(final IProgressMonitor monitor) {
							new ShowMessageBox("Error", "Error getting inventory from the server.", 1); //$NON-NLS-1$ //$NON-NLS-2$
							return Status.OK_STATUS;
						}
					};
					Repository.getUIJobManager().schedule(uj);
				}

			}
		});
		sc.start();

	}

	/**
	 * Deletes agent attribute.
	 */
	private void deleteAgentCMAttribute() {
		// Removes only the first selected entry from the provider's local data and enables Save;
		// the server copy changes only when Save is pressed.
		final StructuredSelection ssel = (StructuredSelection) m_agentCM_tv.getSelection();

		if (!ssel.isEmpty()) {
			final Object o = ssel.getFirstElement();
			if (o instanceof Map.Entry) {
				@SuppressWarnings("unchecked") final Map.Entry<String, Object> sel = (Map.Entry<String, Object>) ssel.getFirstElement();
				final String attribute = sel.getKey();
				m_agentCM_tp.removeACM(attribute);
				refreshAgentCM_table();
				m_gui.enableField(m_saveCM, true);
			}
		}

	}

	/**
	 * Edits AgentCMT attribute.
	 */
	private void editAgentCMAttribute() {
		final StructuredSelection ssel = (StructuredSelection) m_agentCM_tv.getSelection();

		if (!ssel.isEmpty()) {
			final Object o = ssel.getFirstElement();
			if (o instanceof Map.Entry) {
				@SuppressWarnings("unchecked") final Map.Entry<String, Object> sel = (Map.Entry<String, Object>) ssel.getFirstElement();
				final String sel_attribute = sel.getKey();
				final String sel_value = sel.getValue().toString();
				modifyAgentCM(sel_attribute, sel_value);

			}
		}
	}

	/**
	 * Adds new AgentCMT attribute.
	 */
	private void addAgentCMAttribute() {

		// The dialog opens with null attribute and value for a new entry. On OK the pair is added
		// to the provider, and an exception from addACM is logged and leaves the table unchanged.
		final AgentCMAddAttributeDialog dialog = new AgentCMAddAttributeDialog(Display.getCurrent().getActiveShell(), m_ac, m_agentCM_tp, null, null);
		dialog.setBlockOnOpen(true);
		final int ret = dialog.open();
		if (ret == Window.OK) {
			final String attribute = dialog.get_dataType();
			final Object value = dialog.getValue();
			try {
				m_agentCM_tp.addACM(attribute, value);
				refreshAgentCM_table();
				m_gui.enableField(m_saveCM, true);
			}
			catch (final Exception e1) {
				RTLogger.print(3, "", e1); //$NON-NLS-1$
			}

		}

	}

	/**
	 * Requests Agent latest values from monitors.
	 */
	private void requestMonitorSeries() {
		// Shows the "requesting" text and disables Refresh until the reply's UI job runs, so only
		// one request is in flight from this button.
		m_monitorSeriesError = REQUEST_MONITOR_SERIES;
		m_monitorSeriesStatus.setText(m_monitorSeriesError);
		m_monitorSeriesStatus.getParent().layout();
		m_refreshMonSeries.setEnabled(false);

		// A fresh random ID is used for each request; 120 is passed to the remote action as given.
		final String uuid = UUID.randomUUID().toString();
		final ScRemoteAction sc = new ScRemoteAction(Repository.getInstance(), uuid, "BOOM_AGENT GET_MONITOR_HISTORY", m_ac.getAgentID(), 120); //$NON-NLS-1$
		sc.addCmdPostProcess(new ICmdPostProcess<ScRemoteAction>() {
			@Override
			public void postProcess(final ScRemoteAction cmd) {
				List<MonitorSerie> received = null;
				if (cmd.isSuccess()) {
					try {
						final GsonBuilder builder = new GsonBuilder();
						final Gson gson = builder.create();
						// Lines are split on an optional run of carriage returns plus a newline.
						// Lines starting "===" or "Result = Success" are dropped and the rest
						// rejoined; for example, ["=== x", "[{...}]", "Result = Success"] leaves
						// "[{...}]".
						final String[] array = cmd.getResultObject().split("\\r*\\n"); //$NON-NLS-1$
						final StringBuilder sb = new StringBuilder();
						for (final String s : array) {
							if (s != null && !s.startsWith("===") && !s.startsWith("Result = Success")) { //$NON-NLS-1$ //$NON-NLS-2$
								if (sb.length() > 0) {
									sb.append('\n');
								}
								sb.append(s);
							}
							// A failed reply ends parsing. An offline agent leads to the generic
							// error text, and an online one to the "does not support" text via
							// UnsupportedTypeException.
							if (s.startsWith("Result = FAILED")) { //$NON-NLS-1$
								if (!m_ac.isOnline()) {
									throw new Exception("Agent is offline"); //$NON-NLS-1$
								}
								throw new UnsupportedTypeException();

							}

						}

						// The joined text must be a JSON array; each element becomes one
						// MonitorSerie. Anything else throws and falls to the generic error
						// message.
						final JsonElement json = gson.fromJson(sb.toString(), JsonElement.class);
						final JsonArray arr = json.getAsJsonArray();
						final List<MonitorSerie> msList = new ArrayList<MonitorSerie>(arr.size());
						final Iterator<JsonElement> it = arr.iterator();
						while (it.hasNext()) {
							final MonitorSerie ms = MonitorSerie.create(it.next());
							msList.add(ms);
						}
						// The shared list is replaced in the UI job below only after the whole
						// reply parsed, so a bad reply keeps the previous values.
						received = msList;
						// received already points to msList, so this in-place sort is what the UI
						// job sees. Keys are compared case-insensitively, and a null first element
						// compares as equal.
						Collections.sort(msList, new Comparator<MonitorSerie>() {
							@Override
							public int compare(final MonitorSerie o1, final MonitorSerie o2) {
								return o1 == null ? 0 : (o1.getKey().compareToIgnoreCase(o2.getKey()));
							}
						});
						m_monitorSeriesError = ""; //$NON-NLS-1$
					}
					catch (final UnsupportedTypeException e) {
						m_monitorSeriesError = "The Agent does not supports this feature! Please update the Agent to the latest version."; //$NON-NLS-1$
					}
					catch (final Throwable e) {
						RTLogger.print(4, "Error getting Monitor series from Agent: " + m_ac, e); //$NON-NLS-1$
						m_monitorSeriesError = ERROR_REQUESTING_MONITOR_VALUES_FROM_THE_AGENT;
					}
				}
				else {
					RTLogger.print(4, "Error getting Monitor series from Agent: " + m_ac + ". " + cmd.getResultObject()); //$NON-NLS-1$ //$NON-NLS-2$
					m_monitorSeriesError = ERROR_REQUESTING_MONITOR_VALUES_FROM_THE_AGENT;
				}

				// result stays null after any failure, so the UI job keeps the previous series and
				// updates only the status text, the Refresh button and the title.
				final List<MonitorSerie> result = received;
				final UIJob job = new UIJob("RefreshMonitorSeries") { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(final IProgressMonitor monitor) {

						if (result != null) {
							m_monitorSeries.clear();
							m_monitorSeries.addAll(result);
						}
						m_monitorSeriesStatus.setText(m_monitorSeriesError);
						m_monitorSeriesViewer.setInput(m_monitorSeries);
						m_monitorSeriesViewer.refresh();
						m_refreshMonSeries.setEnabled(true);
						m_monitorSeriesStatus.getParent().layout();

						// The title shows how many series are listed, for example "Last Monitor
						// values (4)".
						if (m_monitorSeries.size() > 0) {
							m_sectionLastMonitorValues.setText("Last Monitor values (" + m_monitorSeries.size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
							m_sectionLastMonitorValues.layout();
						}
						else {
							m_sectionLastMonitorValues.setText("Last Monitor values"); //$NON-NLS-1$
							m_sectionLastMonitorValues.layout();
						}
						return null;
					}
				};
				UIJobManager.getInstance().schedule(job);
			}

		});
		sc.start();
	}

	/**
	 * Refreshes Agent custom attributes.
	 */
	public void refreshAgentCM_table() {
		// Resets the viewer input from the provider's current elements, so local add, edit and
		// delete changes appear right away.
		m_agentCM_tv.setInput(m_agentCM_tp.getElements(null));
		m_agentCM_tv.refresh();

	}

	/**
	 * Gets associated AgentCard class.
	 *
	 * @return
	 */
	public AgentCard getAgentCard() {
		return m_ac;
	}

	/**
	 * Gets background color for the GroupTreeObjectLast
	 */
	@Override
	public Color getBackground(final Object element) {
		// Colours assignment leaves by their name suffix: "(OK)" light green, "(X)" light red and
		// "(!)" light yellow. Folders, other names and null get null, which leaves the default
		// background.
		if (element == null) {
			return null;
		}
		if (element instanceof GroupTreeObjectLast) {
			final GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
			if (gtol.getName().endsWith("(OK)")) {
				return BMUI.color_light_green;
			}
			if (gtol.getName().endsWith("(X)")) {
				return BMUI.color_light_red;
			}
			if (gtol.getName().endsWith("(!)")) {
				return BMUI.color_light_yellow;
			}
		}
		return null;
	}

	/**
	 * Gets foreground.
	 */
	@Override
	public Color getForeground(final Object element) {

		return null;
	}

	/**
	 * Disposes the tab together with its main area controls.
	 */
	@Override
	public void dispose() {
		// The tab item is disposed first, then its main area and sash. Each disposal has its own
		// try, so a failure on the first does not stop the second.
		super.dispose();
		try {
			m_comp_mainArea.dispose();
		}
		catch (final Throwable e) {
		}
		try {
			m_sash.dispose();
		}
		catch (final Throwable e) {
		}
	}

	/**
	 * ViewerSorter to sort Agent Card Attributes.
	 *
	 *
	 */
	public class AttributeSorted extends ViewerSorter implements Comparator<Object> {

		/**
		 * Sorts custom-attribute rows. Map entries are compared by the repository's display label
		 * for their key, case-insensitively, and all other elements fall back to the default
		 * viewer comparison.
		 */
		@Override
		public int compare(final Viewer viewer, final Object e1, final Object e2) {
			if (e1 instanceof Map.Entry && e2 instanceof Map.Entry) {
				return compare((Map.Entry<?, ?>) e1, (Map.Entry<?, ?>) e2);
			}
			return super.compare(viewer, e1, e2);
		}

		@Override
		public void sort(final Viewer viewer, final Object[] elements) {
			// A null or empty array is left as is; otherwise Arrays.sort uses compare(Object,
			// Object) below.
			if (elements == null || elements.length <= 0) {
				return;
			}
			Arrays.sort(elements, this);
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			String s1 = ""; //$NON-NLS-1$
			String s2 = ""; //$NON-NLS-1$
			if (o1 instanceof Map.Entry && o2 instanceof Map.Entry) {
				final Map.Entry<?, ?> e1 = (Map.Entry<?, ?>) o1;
				final Map.Entry<?, ?> e2 = (Map.Entry<?, ?>) o2;
				// Entries are ordered by label rather than key, and case is ignored, so labels
				// "beta" and "Alpha" sort as "Alpha", "beta". Non-entries are compared by their
				// string form.
				s1 = Repository.getInstance().getAgentCMLabel(e1.getKey() + ""); //$NON-NLS-1$
				s2 = Repository.getInstance().getAgentCMLabel(e2.getKey() + ""); //$NON-NLS-1$

			}
			else {
				s1 = o1 + ""; //$NON-NLS-1$
				s2 = o2 + ""; //$NON-NLS-1$
			}
			return s1.compareToIgnoreCase(s2);

		}

	}

	/**
	 * Creates last monitor values section.
	 *
	 * @param agentDetails
	 */
	private void createMonitorValuesSection(final Composite agentDetails) {
		// Builds the collapsible monitor values section. Refresh and the status label share the
		// first row of a two-column grid, and the table spans both columns below them.
		m_sectionLastMonitorValues = BMUI.getFormToolkit(Display.getCurrent()).createSection(agentDetails, Section.TWISTIE | Section.SHORT_TITLE_BAR);
		m_sectionLastMonitorValues.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 6, 1));

		final Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_sectionLastMonitorValues, SWT.WRAP | SWT.MULTI);

		final GridLayout gdLayout = new GridLayout(2, false);
		sectionClient.setLayout(gdLayout);
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		m_refreshMonSeries = m_gui.addButton(sectionClient, REFRESH_MON_SERIES, " Refresh ", true, this); //$NON-NLS-1$
		m_refreshMonSeries.setImage(BMUI.IMAGE_REFRESH);

		m_monitorSeriesStatus = new Label(sectionClient, SWT.SHADOW_IN);
		// The label starts with the "requesting" text because createMonitorsTable fires the first
		// request as soon as the table exists.
		m_monitorSeriesStatus.setText(m_monitorSeriesError);

		createMonitorsTable(sectionClient);

		m_sectionLastMonitorValues.setText("Last Monitor values"); //$NON-NLS-1$
		m_sectionLastMonitorValues.setClient(sectionClient);
		m_sectionLastMonitorValues.setExpanded(false);
		m_sectionLastMonitorValues.addExpansionListener(new IExpansionListener() {
			@Override
			public void expansionStateChanged(final ExpansionEvent e) {
				m_form.setContent(agentDetails);
				m_form.setMinSize(agentDetails.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			}

			@Override
			public void expansionStateChanging(final ExpansionEvent e) {
			}
		});
	}

	/**
	 * Creates monitor values table.
	 *
	 * @param parent
	 */
	public void createMonitorsTable(final Composite parent) {
		final Table tbl = new Table(parent, SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);

		final TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setText("Monitor Policy"); //$NON-NLS-1$
		col1.setImage(BMUI.IMAGE_MON);
		col1.setWidth(180);

		final TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setText("Object"); //$NON-NLS-1$
		col2.setWidth(180);

		final TableColumn col3 = new TableColumn(tbl, SWT.LEFT);
		col3.setText("Host"); //$NON-NLS-1$
		col3.setWidth(50);

		final TableColumn col4 = new TableColumn(tbl, SWT.LEFT);
		col4.setText("Value"); //$NON-NLS-1$
		col4.setWidth(50);

		final TableColumn col5 = new TableColumn(tbl, SWT.LEFT);
		col5.setText("Last time"); //$NON-NLS-1$
		col5.setWidth(120);

		// The viewer's input is the shared m_monitorSeries list itself. The reply's UI job refills
		// that list and sets it as input again.
		m_monitorSeriesViewer = new TableViewer(tbl);
		final MonitorTableProvider mt = new MonitorTableProvider();
		m_monitorSeriesViewer.setContentProvider(mt);
		m_monitorSeriesViewer.setLabelProvider(mt);
		m_monitorSeriesViewer.setInput(m_monitorSeries);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		tbl.setLayoutData(gd);
		tbl.setBackground(BMUI.color_white);
		Repository.getEventProvider().addTableToRefresh(m_monitorSeriesViewer);
		// Requests the values as soon as the table is built, before the section is expanded.
		requestMonitorSeries();
	}

	/**
	 * Provides monitor series layout.
	 *
	 *
	 */
	public class MonitorTableProvider implements IStructuredContentProvider, ITableLabelProvider {
		/**
		 * The content and labels for the monitor table come from one object. data is the current
		 * viewer input list, and it stays null until the viewer sets one.
		 */
		private List<MonitorSerie>	data	= null;

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		@Override
		public void addListener(final ILabelProviderListener arg0) {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
		 */
		@Override
		public void dispose() {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		@Override
		public Image getColumnImage(final Object arg0, final int arg1) {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		@Override
		public String getColumnText(final Object element, final int columnIndex) {
			if (element instanceof MonitorSerie) {
				final MonitorSerie ms = (MonitorSerie) element;
				switch (columnIndex) {
				case 0:
					return ms.getPolicyName();
				case 1:
					return ms.getObject();
				case 2:
					return ms.getHost();
				case 3:
					if (ms.getLatestValue() == null) {
						return "-"; //$NON-NLS-1$
					}
					// Values use three decimals, and a ".000" ending is cut off: 12.5 gives
					// "12.500" and 3.0 gives "3". With no latest value, the value and time columns
					// show "-".
					String dblStr = String.format("%4.3f", ms.getLatestValue().getValue()); //$NON-NLS-1$
					if (dblStr.endsWith(".000")) //$NON-NLS-1$
					{
						dblStr = dblStr.substring(0, dblStr.length() - 4);
					}
					return dblStr;
				case 4:
					if (ms.getLatestValue() == null) {
						return "-"; //$NON-NLS-1$
					}
					// The time of the latest value is shown in the default time zone as
					// "yyyy-MM-dd HH:mm:ss".
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
					return sdf.format(new Date(ms.getLatestValue().getTime()));

				}
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		@Override
		@SuppressWarnings("boxing")
		public Object[] getElements(final Object arg0) {
			// A null input gives an empty row set instead of failing.
			return data == null ? new Object[] {} : data.toArray();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void inputChanged(final Viewer arg0, final Object arg1, final Object arg2) {
			// Casts the new input to the series list; the viewer passes m_monitorSeries here each
			// time setInput is called.
			data = (List<MonitorSerie>) arg2;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
		 */
		@Override
		public boolean isLabelProperty(final Object element, final String property) {
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
		 */
		@Override
		public void removeListener(final ILabelProviderListener listener) {
		}
	}
}
