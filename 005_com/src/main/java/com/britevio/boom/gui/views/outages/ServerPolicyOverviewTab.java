/*
 * Builds a tab in a CTabFolder that lists a server's policies in a JFace table, with status radio
 * filters, a text filter, refresh, reorder, create and delete buttons, and a right-click menu. The
 * ServerPolicyTableProvider held in m_provider is the table's content provider, label provider and
 * comparer, and every button handler and menu action forwards its work to it. The user's
 * RIGHT_MODIFYPOLICIES level from Repository decides whether the tab is read-only and which
 * actions are enabled. The constructor sets m_server and then calls createMainArea, which calls
 * createTable, which calls createPolicyTable_CM, so the provider is created with the server name
 * already set.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.FancyToolTipSupport;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

/**
 * This one object is the selection listener for every button and radio button, the table's
 * double-click listener, and a command-router listener that refreshes the table.
 */
public class ServerPolicyOverviewTab extends AbstractMaintenanceOverviewTab implements
		SelectionListener, IDoubleClickListener, ICommandListener {

	/**
	 * Radio-button keys: widgetSelected compares a clicked button's data string against them to
	 * choose which StatusViewFilter, if any, stays on the viewer.
	 */
	public static final String SHOWDISABLED = "SHOWDISABLED";
	public static final String SHOWENABLED = "SHOWENABLED";
	public static final String SHOWALL = "SHOWALL";

	private static String REFRESH_BTN = "REFRESH_BTN";

	private static String SEARCH_POL_BTN = "SEARCH_POL_BTN";

	/**
	 * Stored on the table viewer under the VIEWER_TYPE key in createTable.
	 */
	public static String VIEWER_TYPE_OVERVIEW = "OVERVIEW";

	public static String VIEWER_TYPE_NONE = "NONE";

	public static String VIEWER_TYPE = "VIEWER_TYPE";

	/**
	 * Keys matched against a button's data string in widgetSelected; the Top and Bottom keys also
	 * serve as those buttons' labels.
	 */
	public static String BUTTON_SAVE_ORDER = "save";
	public static String BUTTON_UNDO_ORDER = "undo";
	public static String BUTTON_UP = "Up";
	public static String BUTTON_DOWN = "Down";
	public static String BUTTON_TOP = "Top";
	public static String BUTTON_BOTTOM = "Bottom";
	public static String BUTTON_CREATE = "create";
	public static String BUTTON_DELETE = "delete";

	private CTabFolder m_folder = null;
	private Composite m_compositeInView = null;
	private Composite m_compMain = null;
	private Composite m_compTable = null;

	private GUIDisplayElements m_gui = null;

	private Composite m_sc = null;
	private Table m_table = null;
	private TableViewer m_tableViewer = null;

	private Button m_refresh_btn = null;

	/**
	 * Created in createMainArea; checkButtons recomputes their enabled states after every button
	 * click and every selection change.
	 */
	public Button m_save_Button = null;
	public Button m_undo_Button = null;
	public Button m_up_Button = null;
	public Button m_down_Button = null;
	public Button m_top_Button = null;
	public Button m_bottom_Button = null;
	public Button m_create_Button = null;
	public Button m_delete_Button = null;

	public ServerPolicyOverviewTab(CTabFolder parent, int style, String serverName) {
		super(parent, style);
		this.m_folder = parent;
		String tabID = "OVERVIEW";
		if (serverName != null && serverName.length() != 0) {
			// m_server must be set before createMainArea, because createTable passes it to the
			// provider's constructor.
			this.m_server = serverName;
			setText("Overview@@" + serverName);
			tabID = "OVERVIEW@@" + serverName;
		} else
			setText("Overview");

		setImage(BMUI.IMAGE_MODIFYPOL);

		setData("TABID", tabID);

		createMainArea();

		// The listener is only registered when the user's modify-policies right is above DISABLED;
		// dispose removes it under the same command name.
		if (Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES) > UserRight.DISABLED)
			Repository.getInstance()
					.getCmdRouter()
					.addCmdListener(
							"GET_SERVER_POLICIES_STATUS_MOD",
							this);
	}

	/**
	 * The command and action strings are ignored; any routed command triggers a full reload
	 * through refresh.
	 */
	@Override
	public void onCommand(String command, String action) {
		refresh();
	}

	/**
	 * Lays out m_compMain as a four-column grid. Row one holds the status group, the text filter
	 * spanning two cells and the refresh button. Row two holds the table spanning three cells and
	 * the button column. Row three holds the footer buttons.
	 */
	public void createMainArea() {

		GridData gd = null;
		GridLayout gl = null;
		m_gui = new GUIDisplayElements();

		m_compositeInView = new Composite(m_folder, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compositeInView.setLayout(gl);

		m_sc = new Composite(m_compositeInView, SWT.NONE);
		m_sc.setLayout(gl);
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// main component
		m_compMain = new Composite(m_sc, SWT.BORDER);
		gl = new GridLayout(4, false);
		gl.verticalSpacing = 0;
		m_compMain.setLayout(gl);
		m_compMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group filterGroupOnStatus = new Group(m_compMain, SWT.NONE);
		filterGroupOnStatus.setText("Filter on Status");
		filterGroupOnStatus.setLayout(new GridLayout(3, false));
		// The status group does not grab extra space, so it keeps its natural width of at least
		// 100 pixels.
		GridData gdb = new GridData(SWT.FILL, SWT.FILL, false, false);
		gdb.minimumWidth = 100;
		filterGroupOnStatus.setLayoutData(gdb);

		Button showAll = m_gui.addRadioButton(filterGroupOnStatus, SHOWALL,
				"All", true, 1, 1, 0, 0, this);
		showAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));

		Button showEnabled = m_gui.addRadioButton(filterGroupOnStatus,
				SHOWENABLED, "Enabled", false, 1, 1, 0, 0, this);
		showEnabled
				.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));

		Button showDisabled = m_gui.addRadioButton(filterGroupOnStatus,
				SHOWDISABLED, "Disabled", false, 1, 1, 0, 0, this);
		showDisabled
				.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));

		/* filter */
		Group filterGroup = new Group(m_compMain, SWT.NONE);
		filterGroup.setText("Filter");

		gl = new GridLayout(3, false);
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;

		filterGroup.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.minimumWidth = 100;

		filterGroup.setLayoutData(gd);
		// The filter composite receives this tab as its second argument.
		FilterComposite filterComp = new FilterComposite(filterGroup, this);

		filterComp.setCompositeLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, true));

		Composite compBtn_refresh = new Composite(m_compMain, SWT.NONE);

		compBtn_refresh.setLayout(new GridLayout(1, false));
		compBtn_refresh.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));
		// Its data key REFRESH_BTN makes widgetSelected call m_provider.reloadData.
		m_refresh_btn = m_gui.addButton(compBtn_refresh, REFRESH_BTN,
				"Refresh ", true, 35, 20, 0, this);
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);

		((GridData) m_refresh_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_refresh_btn.getLayoutData()).verticalAlignment = SWT.CENTER;
		((GridData) m_refresh_btn.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_refresh_btn.getLayoutData()).verticalIndent = 7;

		// Must exist before createTable, which builds the table inside this composite.
		m_compTable = new Composite(m_compMain, SWT.NONE);
		gl = new GridLayout(1, false);

		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;

		m_compTable.setLayout(gl);
		m_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				3, 1));

		createTable();

		Composite buttons = new Composite(m_compMain, SWT.NONE);
		gl = new GridLayout(1, true);
		gl.verticalSpacing = 3;
		buttons.setLayout(gl);
		GridData gdB = new GridData(SWT.FILL, SWT.FILL, false, true);
		buttons.setLayoutData(gdB);

		// Empty labels are used only as vertical spacers in the button column: one above Top, one
		// between Bottom and Undo Order.
		new Label(buttons, SWT.NONE);

		// All four reorder buttons start disabled; checkButtons enables them once a row is
		// selected and the user is not read-only.
		m_top_Button = m_gui.addButton(buttons, BUTTON_TOP, BUTTON_TOP, false,
				35, 20, 1, this);

		m_top_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		m_up_Button = m_gui.addButton(buttons, BUTTON_UP, " Up ", false, 35, 20,
				1, this);

		m_up_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		m_down_Button = m_gui.addButton(buttons, BUTTON_DOWN, " Down ", false,
				35, 20, 1, this);

		m_down_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		m_bottom_Button = m_gui.addButton(buttons, BUTTON_BOTTOM, BUTTON_BOTTOM,
				false, 35, 20, 1, this);
		m_bottom_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		new Label(buttons, SWT.NONE);

		m_undo_Button = m_gui.addButton(buttons, BUTTON_UNDO_ORDER,
				"Undo Order", false, 35, 20, 1, this);

		m_undo_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		m_save_Button = m_gui.addButton(buttons, BUTTON_SAVE_ORDER,
				"Save Order", false, 35, 20, 1, this);

		m_save_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		// footer buttons
		Composite compBtn_footer = new Composite(m_compMain, SWT.NONE);
		gl = new GridLayout(3, true);
		gl.marginWidth = 0;
		compBtn_footer.setLayout(gl);
		compBtn_footer.setLayoutData(new GridData(SWT.LEFT, SWT.FILL,
				false, false));

		// Create starts enabled unless the user is read-only, while Delete starts disabled until a
		// row is selected.
		m_create_Button = m_gui.addButton(compBtn_footer, BUTTON_CREATE,
				"Create Policy", !isReadOnly(), 35, 20, 0, this);

		m_delete_Button = m_gui.addButton(compBtn_footer, BUTTON_DELETE,
				"Delete Policy", false, 35, 20, 0, this);

		// For read-only users a bold "Read Only!" text in the critical colour is added as the
		// footer's third cell.
		if (isReadOnly()) {
			Text readOnly = m_gui.addTextReadOnlyNoBorder(compBtn_footer, null,
					"Read Only!", 1, 1, 0, 0, null);
			((GridData) readOnly.getLayoutData()).horizontalAlignment = SWT.FILL;
			readOnly.setFont(BMUI.font_arial8_bold);
			readOnly.setForeground(BMUI.color_critical);
		}
		// The outer composite, not m_compMain, becomes the tab's control; m_sc sits in between
		// with zero margins.
		setControl(m_compositeInView);

	}

	/**
	 * Read-only means the modify-policies right is below OWNER. Every button and action check in
	 * this class goes through this method or repeats the same comparison.
	 */
	public boolean isReadOnly() {
		int rights = Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES);

		if (rights < UserRight.OWNER)
			return true;
		return false;
	}

	/**
	 * Static, so each call to createTable replaces both maps for all instances of this tab. They
	 * map header text to the column's creation index and back.
	 */
	public static HashMap<String, Integer> m_colIndices = null;
	public static HashMap<Integer, String> m_colNames = null;
	/**
	 * Initial pixel widths keyed by column header text. Every header created in createTable must
	 * have an entry here.
	 */
	public static HashMap<String, Integer> m_columnWidth = new HashMap<String, Integer>();
	static {
		m_columnWidth.put("ID", 36);
		m_columnWidth.put("Name", 80);
		m_columnWidth.put("Enabled", 20);
		m_columnWidth.put("Enabled by", 80);
		m_columnWidth.put("Disabled by", 80);
		m_columnWidth.put("Filters", 200);
		m_columnWidth.put("Description", 100);
		m_columnWidth.put("Set Application", 100);
		m_columnWidth.put("Set Group", 100);
		m_columnWidth.put("Set Object", 100);
		m_columnWidth.put("Set Host", 100);

		m_columnWidth.put("Set Severity", 50);
		m_columnWidth.put("Set Text", 100);
	}

	public ServerPolicyTableProvider m_provider = null;

	public String m_server = "";

	/**
	 * Creates the multi-select table, attaches the provider and the invisible-policy filter, adds
	 * the thirteen columns, sets their display order, hooks the listeners, loads data and builds
	 * the context menu.
	 */
	protected void createTable() {

		GridData gd = null;
		GridLayout gl = null;
		m_table = new Table(m_compTable, SWT.MULTI | SWT.FULL_SELECTION
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);

		gl = new GridLayout();
		gl.verticalSpacing = 0;
		m_table.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd.verticalIndent = 5;
		// A small height hint with grab-vertical lets the table shrink to 50 pixels and grow to
		// fill the space instead of sizing itself to all rows.
		gd.heightHint = 50;

		m_table.setLayoutData(gd);

		m_tableViewer = new TableViewer(m_table);
		m_tableViewer.setData(VIEWER_TYPE, VIEWER_TYPE_OVERVIEW);
		// The provider gets the viewer, this tab and the server name. The same provider serves as
		// every column's label provider below.
		m_provider = new ServerPolicyTableProvider(m_tableViewer, this, m_server);

		// hide policies whose access level is invisible
		m_tableViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {

				// A row is hidden only if it is a ServerPolicyTemplate whose status exists and
				// whose access is at or below ACCESS_INVISIBLE. Rows without a status entry stay
				// visible.
				if (element instanceof ServerPolicyTemplate) {

					ServerPolicyTemplate spt = (ServerPolicyTemplate) element;
					String id = spt.getID();

					ServerPolicyStatus st = m_provider
							.getServerPolicyStatus(id);

					if (st != null && st.m_access <= ServerPolicyStatus.ACCESS_INVISIBLE)
						return false;
				}
				return true;
			}
		});

		TableViewerColumn col0 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col0.getColumn().setText("ID");
		// The Integer width is turned into a string and parsed back. A header missing from
		// m_columnWidth would produce the string "null" and a NumberFormatException.
		col0.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("ID")));
		col0.setLabelProvider(m_provider);

		TableViewerColumn col1 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col1.getColumn().setText("Name");
		col1.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Name")));
		col1.setLabelProvider(m_provider);

		TableViewerColumn col2 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col2.getColumn().setText("Enabled");
		col2.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Enabled")));
		col2.setLabelProvider(m_provider);
		
		TableViewerColumn col3 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col3.getColumn().setText("Enabled by");
		col3.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Enabled by")));
		col3.setLabelProvider(m_provider);		

		TableViewerColumn col4 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col4.getColumn().setText("Disabled by");
		col4.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Disabled by")));
		col4.setLabelProvider(m_provider);
		
		TableViewerColumn colFL = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colFL.getColumn().setText("Filters");
		colFL.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Filters")));
		colFL.setLabelProvider(m_provider);

		TableViewerColumn colDSC = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colDSC.getColumn().setText("Description");
		colDSC.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Description")));
		colDSC.setLabelProvider(m_provider);

		TableViewerColumn colAPP = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colAPP.getColumn().setText("Set Application");
		colAPP.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Set Application")));
		colAPP.setLabelProvider(m_provider);

		TableViewerColumn colGRP = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colGRP.getColumn().setText("Set Group");
		colGRP.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Set Group")));
		colGRP.setLabelProvider(m_provider);

		TableViewerColumn colOBJ = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colOBJ.getColumn().setText("Set Object");
		colOBJ.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Set Object")));
		colOBJ.setLabelProvider(m_provider);

		TableViewerColumn colTXT = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colTXT.getColumn().setText("Set Text");
		colTXT.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Set Text")));
		colTXT.setLabelProvider(m_provider);

		TableViewerColumn colSEV = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colSEV.getColumn().setText("Set Severity");
		colSEV.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Set Severity")));
		colSEV.setLabelProvider(m_provider);
		

		TableViewerColumn colHOST = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		colHOST.getColumn().setText("Set Host");
		colHOST.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Set Host")));
		colHOST.setLabelProvider(m_provider);	
		

		// Built from the creation order, so the indices are model indices: "Filters" maps to 5
		// even though it is displayed last.
		m_colIndices = new HashMap<String, Integer>();
		m_colNames = new HashMap<Integer, String>();

		TableColumn[] cols = m_table.getColumns();
		for (int i = 0; i < cols.length; i++) {
			TableColumn col = cols[i];
			m_colIndices.put(col.getText(), i);
			m_colNames.put(i, col.getText());
		}

		Table table = m_tableViewer.getTable();

		// The columns were created as ID 0, Name 1, Enabled 2, Enabled by 3, Disabled by 4,
		// Filters 5, Description 6, Set Application 7, Set Group 8, Set Object 9, Set Text 10, Set
		// Severity 11, Set Host 12. This array displays Severity and Host right after Disabled by,
		// and moves Description and Filters to the end.
		table.setColumnOrder(new int[] { 0, 1, 2, 3, 4, 11, 12, 7, 8, 9, 10, 6,
				5 });
		// The content provider and comparer are set before setInput, so the first input is read
		// and matched through the provider.
		m_tableViewer.setContentProvider(m_provider);
		m_tableViewer.setComparer(m_provider);
		m_tableViewer.setInput(m_provider.getElements(null));
		m_tableViewer.addDoubleClickListener(this);

		m_tableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						checkButtons();
					}
				});
		FancyToolTipSupport.enableFor(m_tableViewer, 2);

		// Data is reloaded after the viewer is fully wired. The context menu is built last because
		// its listener reads m_tableViewer.
		m_provider.reloadData();
		createPolicyTable_CM();
	}

	/**
	 * The menu manager is attached to the table once. Its entries are rebuilt on every right-click
	 * from the current selection and each selected policy's status.
	 */
	public void createPolicyTable_CM() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
		m_tableViewer.getControl().setMenu(menu);

		// With remove-all-when-shown on, the manager is emptied before each showing, so the
		// listener below must add every entry again each time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {

					// Starts at ACCESS_EDIT_DELETE and drops to the lowest access found in the
					// selection. One selected policy with less access therefore restricts the
					// actions for the whole selection.
					int minAccess = ServerPolicyStatus.ACCESS_EDIT_DELETE;
					boolean activateEnable = false;
					boolean activateDisable = false;

					IStructuredSelection ss = (IStructuredSelection) m_tableViewer
							.getSelection();

					Iterator it = ss.iterator();
					while (it.hasNext()) {

						// Every selected element is cast to ServerPolicyTemplate, and its status
						// comes from ServerPolicyView's static provider rather than m_provider.
						ServerPolicyTemplate object = (ServerPolicyTemplate) it
								.next();

						String id = object.getID();
						ServerPolicyStatus sp = ServerPolicyView
								.getProvider().getServerPolicyStatus(id);
						// Policies without a status entry neither lower minAccess nor set either
						// flag. An empty selection therefore adds neither Enable nor Disable.
						if (sp != null) {
							minAccess = Math.min(sp.m_access, minAccess);
							if (sp.m_enabled)
								activateDisable = true;
							else
								activateEnable = true;
						}
					}
					manager.add(new RefreshTableAction());

					manager.add(new Separator());
					manager.add(new CreateNewPolicyAction());
					manager.add(new OpenSPAction());

					DeleteSPAction dp = new DeleteSPAction();
					// Delete stays in the menu but is disabled when any selected policy has less
					// than edit-delete access. The action's constructor can also disable it.
					if (minAccess < ServerPolicyStatus.ACCESS_EDIT_DELETE) {
						dp.setEnabled(false);
					}
					manager.add(dp);

					manager.add(new Separator());

					// A mixed selection of enabled and disabled policies adds both entries; each
					// is disabled if minAccess is below ACCESS_ENABLE_DISABLE.
					if (activateEnable) {
						EnableDisableSPAction ea = new EnableDisableSPAction(
								true);
						if (minAccess < ServerPolicyStatus.ACCESS_ENABLE_DISABLE)
							ea.setEnabled(false);
						manager.add(ea);
					}
					if (activateDisable) {
						EnableDisableSPAction da = new EnableDisableSPAction(
								false);
						if (minAccess < ServerPolicyStatus.ACCESS_ENABLE_DISABLE)
							da.setEnabled(false);
						manager.add(da);
					}

				} catch (RuntimeException e) {
					// A runtime failure while building, such as a failed cast, is logged at level
					// 5. The menu keeps whatever entries were added before the failure.
					RTLogger.print(5, "Error creating context menu", e);
				}
			}
		});
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Identifies the clicked button by its data string and runs the matching step, then always
	 * re-runs checkButtons. Selections whose source is a Table, or a button with an unmatched key,
	 * only re-run checkButtons.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		String name = "";

		if (e.getSource() instanceof Table) {

		} else if (e.getSource() instanceof Button) {
			Button b = (Button) e.getSource();
			name = (String) b.getData();

			if (name.equals(REFRESH_BTN)) {
				m_provider.reloadData();
			} else if (name.equals(SEARCH_POL_BTN)) {

			} else if (name.equals(BUTTON_TOP)) {
				// Only one row index is read even when several rows are selected; index 0 is
				// skipped because the first row cannot move up.
				int selected = m_table.getSelectionIndex();
				if (selected > 0) {
					ModifyServerPolicy op = (ModifyServerPolicy) (m_table
							.getItem(selected)).getData();
					// Integer.MIN_VALUE is passed as the move amount for "to the top", and
					// MAX_VALUE below for "to the bottom". Up and Down pass -1 and 1.
					m_provider.order(op.getID(), Integer.MIN_VALUE);
				}
			} else if (name.equals(BUTTON_BOTTOM)) {
				int selected = m_table.getSelectionIndex();
				// getSelectionIndex returns -1 when nothing is selected. The upper bound skips the
				// last row: with 5 modify policies, only indices 0 to 3 can move down.
				if (selected > -1
						&& selected < (m_provider.getModifyPoliciesCount() - 1)) {
					ModifyServerPolicy op = (ModifyServerPolicy) (m_table
							.getItem(selected)).getData();
					m_provider.order(op.getID(), Integer.MAX_VALUE);
				}
			} else if (name.equals(BUTTON_UP)) {
				int selected = m_table.getSelectionIndex();
				if (selected > 0) {
					ModifyServerPolicy op = (ModifyServerPolicy) (m_table
							.getItem(selected)).getData();
					m_provider.order(op.getID(), -1);
				}
			} else if (name.equals(BUTTON_DOWN)) {
				int selected = m_table.getSelectionIndex();
				if (selected > -1
						&& selected < (m_provider.getModifyPoliciesCount() - 1)) {
					ModifyServerPolicy op = (ModifyServerPolicy) (m_table
							.getItem(selected)).getData();

					m_provider.order(op.getID(), 1);
				}
			} else if (name.equals(BUTTON_SAVE_ORDER)) {
				// Saving and undoing only change the provider's order state; checkButtons then
				// disables both buttons once isNewOrderSaved reports true.
				m_provider.saveOrder();

			} else if (name.equals(BUTTON_UNDO_ORDER)) {
				// The pending order is cleared before the reload, so the reload shows the stored
				// order.
				m_provider.m_newOrder.clear();
				m_provider.reloadData();

			} else if (name.equals(BUTTON_DELETE)) {
				// A fresh action is built so that its constructor re-checks rights and selection.
				// Its run returns at once if the constructor disabled it.
				DeleteSPAction del = new DeleteSPAction();
				del.run();
			} else if (name.equals(BUTTON_CREATE)) {
				CreateNewPolicyAction cn = new CreateNewPolicyAction();
				cn.run();
			} else if (name.equals(SHOWALL)) {

				// Keeps every other filter, including the invisible-policy filter from
				// createTable, and drops only the StatusViewFilter. The result is no status
				// filtering.
				LinkedList<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
				for (ViewerFilter vf : m_tableViewer.getFilters()) {

					if (!(vf instanceof StatusViewFilter)) {
						toAdd.add(vf);
					}

				}
				m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
			} else if (name.equals(SHOWENABLED)) {
				LinkedList<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
				for (ViewerFilter vf : m_tableViewer.getFilters()) {
					if (!(vf instanceof StatusViewFilter)) {
						toAdd.add(vf);
					}

				}
				// Any previous StatusViewFilter is removed first, so at most one status filter is
				// active. true keeps enabled policies and false below keeps disabled ones.
				ViewerFilter svf = new StatusViewFilter(m_provider, true);
				toAdd.add(svf);
				m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));

			} else if (name.equals(SHOWDISABLED)) {
				LinkedList<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
				for (ViewerFilter vf : m_tableViewer.getFilters()) {
					if (!(vf instanceof StatusViewFilter)) {
						toAdd.add(vf);
					}

				}
				ViewerFilter svf = new StatusViewFilter(m_provider, false);
				toAdd.add(svf);
				m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));

			}

		}
		checkButtons();
	}

	/**
	 * Save and Undo need an unsaved new order; Create needs only write rights; Delete and the four
	 * reorder buttons also need at least one selected row. Read-only disables all of them.
	 */
	@Override
	protected void checkButtons() {
		m_save_Button.setEnabled(!isReadOnly()
				&& !m_provider.isNewOrderSaved());
		m_undo_Button.setEnabled(!isReadOnly()
				&& !m_provider.isNewOrderSaved());

		m_create_Button.setEnabled(!isReadOnly());
		m_delete_Button.setEnabled(!isReadOnly()
				&& m_table.getSelectionCount() > 0);

		m_top_Button.setEnabled(!isReadOnly()
				&& m_table.getSelectionCount() > 0);
		m_up_Button.setEnabled(!isReadOnly() && m_table.getSelectionCount() > 0);
		m_bottom_Button.setEnabled(!isReadOnly()
				&& m_table.getSelectionCount() > 0);
		m_down_Button.setEnabled(!isReadOnly()
				&& m_table.getSelectionCount() > 0);
	}

	/**
	 * Used by the command listener and the menu's Refresh entry; both reach the same provider
	 * reload as the Refresh button.
	 */
	public void refresh() {
		m_provider.reloadData();

	}

	/**
	 * Opens the policy editor tab for a new policy on this tab's server.
	 */
	private class CreateNewPolicyAction extends Action {

		public CreateNewPolicyAction() {
			super("cnpMP");
			setId("cnpMP");
			setText("Create Server Policy");

			ISharedImages sharedImages = Activator.getDefault().getWorkbench()
					.getActiveWorkbenchWindow().getWorkbench()
					.getSharedImages();

			setImageDescriptor(sharedImages
					.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
			setDisabledImageDescriptor(sharedImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

			// Users below OWNER get the entry greyed out.
			if (Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES) < UserRight.OWNER)
				setEnabled(false);
		}

		@Override
		public void run() {

			// Passing null instead of a policy is how a blank editor is requested for m_server.
			ServerPolicyView.displayTab(null, m_server);
		}
	}

	private class RefreshTableAction extends Action {

		public RefreshTableAction() {
			super("refreshtableMP");
			setId("refreshtableMP");
			setText("Refresh");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
		}

		@Override
		public void run() {
			refresh();
		}
	}

	/**
	 * One class serves both entries; m_enable decides whether the selected IDs are enabled or
	 * disabled.
	 */
	private class EnableDisableSPAction extends Action {

		boolean m_enable = false;

		public EnableDisableSPAction(boolean enable) {
			// The ID includes the flag, "enableMPtrue" or "enableMPfalse", so both entries can sit
			// in one menu with distinct IDs.
			super("enableMP" + enable);
			m_enable = enable;
			setId("enableMP" + enable);
			if (enable)
				setText("Enable");
			else
				setText("Disable");

			// Disabled for users below OWNER, for an empty selection, or when read-only. The else
			// branch only returns and changes nothing.
			if ((Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES) < UserRight.OWNER)
					|| m_tableViewer.getSelection().isEmpty() || isReadOnly())
				setEnabled(false);
			else
				return;
		}

		@Override
		public void run() {
			// The guard repeats the constructor's checks when run is called directly.
			if (!isEnabled())
				return;

			IStructuredSelection ss = (IStructuredSelection) m_tableViewer
					.getSelection();

			List<String> ids = new LinkedList<String>();
			// All selected IDs go to the provider in a single call, in selection order.
			for (Iterator it = ss.iterator(); it.hasNext();) {
				ServerPolicyTemplate object = (ServerPolicyTemplate) it.next();
				ids.add(object.getID());
			}

			m_provider.enablePolicies(ids, m_enable);
		}
	}

	/**
	 * Asks for confirmation in a blocking dialog that lists the selected policies, then deletes
	 * them all by ID.
	 */
	private class DeleteSPAction extends Action {

		public DeleteSPAction() {
			super("deleteMP");
			setId("deleteMP");
			setText("Delete Server Policy");

			ISharedImages sharedImages = Activator.getDefault().getWorkbench()
					.getActiveWorkbenchWindow().getWorkbench()
					.getSharedImages();

			setImageDescriptor(sharedImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			setDisabledImageDescriptor(sharedImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

			// Uses the same checks as the enable action. The plural label is chosen from the
			// table's own selection count.
			if ((Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES) < UserRight.OWNER)
					|| m_tableViewer.getSelection().isEmpty() || isReadOnly())
				setEnabled(false);
			else {
				if (m_tableViewer.getTable().getSelectionCount() > 1)
					setText("Delete Server Policies");
			}

		}

		@Override
		public void run() {
			if (!isEnabled())
				return;

			IStructuredSelection ss = (IStructuredSelection) m_tableViewer
					.getSelection();

			List<String> ids = new LinkedList<String>();
			List<ServerPolicyTemplate> elements = new LinkedList<ServerPolicyTemplate>();
			for (Iterator it = ss.iterator(); it.hasNext();) {
				ServerPolicyTemplate object = (ServerPolicyTemplate) it.next();
				ids.add(object.getID());
				elements.add(object);
			}

			// One policy gets singular texts and several get plural ones, for example "3 Policies
			// to delete!". An empty list leaves title, header and footer empty and the dialog
			// shows noElementsText.
			String header = "";
			String footer = "";
			String title = "";
			String noElementsText = "No Policies to delete!";

			if (elements.size() == 1) {
				title = "   Delete Policy";
				header = "Do you want to delete the following Policy:";
				footer = "1 Policy to delete!";
			} else if (elements.size() > 1) {
				title = "   Delete Policies";
				header = "Do you want to delete the following Policies:";
				footer = elements.size() + " Policies to delete!";
			}

			ShowMessageDialog md = new ShowMessageDialog(Display
					.getCurrent().getActiveShell(), title, header, footer,
					true, "Delete", (List) elements, noElementsText);

			// open blocks until the dialog closes; only return code 0, the confirm button, leads
			// to deletion.
			md.setBlockOnOpen(true);
			md.open();
			// deletes if result is 0
			if (md.getReturnCode() == 0)
				m_provider.deletePolicy(ids);
		}
	}

	/**
	 * Opens one editor tab per selected policy the user may at least read. Double-click and the
	 * context menu both use it.
	 */
	private class OpenSPAction extends Action {

		public OpenSPAction() {
			super("openMP");
			setId("openMP");
			setText("Open Server Policy");

			// Only GUEST rights are needed here, so read-only users can still open policies to
			// view them.
			if ((Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES) < UserRight.GUEST)
					|| m_tableViewer.getSelection().isEmpty())
				setEnabled(false);
			else {
				if (m_tableViewer.getTable().getSelectionCount() > 1)
					setText("Open Server Policies");
			}
		}

		@Override
		public void run() {
			if (!isEnabled())
				return;

			IStructuredSelection ssel = (IStructuredSelection) m_tableViewer
					.getSelection();

			for (Iterator it = ssel.iterator(); it.hasNext();) {
				// Elements are cast to ModifyServerPolicy here, while the other actions cast to
				// ServerPolicyTemplate.
				ModifyServerPolicy mp = (ModifyServerPolicy) it.next();

				ServerPolicyStatus sps = m_provider.getServerPolicyStatus(mp
						.getID());
				// Policies without a status entry, or with access below ACCESS_READONLY, are
				// skipped without any message.
				if(sps!=null && sps.m_access >= ServerPolicyStatus.ACCESS_READONLY)
					ServerPolicyView.displayTab(mp, m_server);
			}
		}
	}

	/**
	 * A new action is built per double-click so that its rights and selection checks use the
	 * current state.
	 */
	public void doubleClick(DoubleClickEvent event) {

		OpenSPAction edit = new OpenSPAction();
		edit.run();
	}

	/**
	 * The listener is removed before super.dispose, so a later GET_SERVER_POLICIES_STATUS_MOD
	 * command no longer reaches this tab's refresh.
	 */
	@Override
	public void dispose() {
		Repository.getInstance().getCmdRouter()
				.removeCmdListener("GET_SERVER_POLICIES_STATUS_MOD", this);
		super.dispose();
	}

	public TableViewer getTableViewer() {
		return m_tableViewer;
	}

}
