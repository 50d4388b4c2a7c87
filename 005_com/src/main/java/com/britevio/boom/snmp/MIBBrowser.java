/*
 * Builds and runs an SWT window for browsing SNMP MIB definitions and walking a live agent. MIB
 * files are parsed with the Mibble loader on background jobs, and each value symbol is hung into a
 * shared tree under a "/root/..." path built from its OID. Progress and results reach the UI
 * thread through UIJobs. The left pane shows that tree, narrowed by type, name and MIB filters
 * that updateTree combines, plus a text pane with details of the selected node. The right pane
 * collects SNMP parameters, runs a walk on its own thread and lists the returned bindings; the
 * same parameters feed createMonitorCall, which also seeds a new walk policy.
 */
package com.britevio.boom.snmp;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.MIBSelectionDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.MIBBrowserTreeFilterAbstract;
import com.britevio.boom.gui.utils.MIBBrowserTreeFilterName;
import com.britevio.boom.gui.utils.MIBBrowserTreeFilterType;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.views.MonprogTableProvider;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.dnd.DNDCopyMsgConditionAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.shared.Condition;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.ZIP;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibContext;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpTrapType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.snmp4j.smi.VariableBinding;

/**
 * Acts as the listener for its own widgets: buttons and combos reach widgetSelected, text fields
 * reach modifyText, tree selection reaches selectionChanged and table double clicks reach
 * doubleClick, each telling widgets apart by the string stored in the widget's data.
 */
public class MIBBrowser implements ISelectionChangedListener, SelectionListener, ModifyListener, ShellListener, IRefreshable,IDoubleClickListener
{
	/**
	 * Each of these constants is stored as a widget's data when the widget is created, and
	 * widgetSelected or modifyText compares against it to decide which action runs, so a changed
	 * value must stay unique among them.
	 */
	private static final String				BUTTON_SYNC_MIBS		= "BUTTON_SYNC_MIBS";

	public static final String				BUTTON_LOAD_MIBS		= "BUTTON_LOAD_MIBS";

	private static final String				SNMP_CREATE_POLICY	= "SNMP_CREATE_POLICY";

	private static final String				BUTTON_UNLOADALL		= "BUTTON_UNLOADALL";

	private static final String				SNMP_RETRY				= "SNMP_RETRY";

	private static final String				SNMP_TIMEOUT			= "SNMP_TIMEOUT";

	private static final String				BUTTON_LOAD_DIR		= "BUTTON_LOAD_DIR";

	private static final String				SNMP_PASSTYPE			= "SNMP_PASSTYPE";

	private static final String				SNMP_AUTHTYPE			= "SNMP_AUTHTYPE";

	private static final String				SNMP_USER				= "SNMP_USER";

	private static final String				SNMP_PORT				= "SNMP_PORT";

	private static final String				SNMP_START				= "SNMP_START";

	private static final String				SNMP_ENCR				= "SNMP_ENCR";

	private static final String				SNMP_PASS				= "SNMP_PASS";

	private static final String				SNMP_COMMUNITY			= "SNMP_COMMUNITY";

	private static final String				SNMP_VERSION			= "SNMP_VER";

	private static final String				SNMP_OID					= "SNMP_OID";

	private static final String				SNMP_HOST				= "SNMP_HOST";

	private static final String				BUTTON_SEARCH			= "SEARCH_BUTTON";

	private static final String				TEXT_SEARCH				= "SEARCH";

	private static final String				BUTTON_LOAD_MIB		= "LoadMib";

	/**
	 * Static, so the last folder picked in a file or directory dialog is offered again in every
	 * browser instance for the life of the JVM.
	 */
	private static String					m_lastDirSelected		= null;

	/**
	 * Static root shared by all instances; addNode hangs nodes under it by OID path,
	 * parseDirectory seeds it, and unloadAll and loadStart empty it.
	 */
	public static GroupTreeObject			m_root					= new GroupTreeObject(new TreeObject("root", "", null));

	private TreeViewer						m_treeViewer			= null;

	private Composite							m_topLeftComp			= null;

	private Composite							m_filterComp			= null;

	private Group								m_filterByTypeGrp		= null;

	private Composite							m_treeComp				= null;

	private Composite							m_topRightComp			= null;

	private GUIDisplayElements				m_gui						= null;

	private Text								m_text					= null;

	/**
	 * Static and package-visible, so every browser shares one loader and its loaded MIBs;
	 * loadStart checks it to skip reloading when MIBs are already present.
	 */
	static MibLoader						m_mibLoader				= new MibLoader();

	/**
	 * Names of the MIB modules that processMib has added to the tree; it becomes the set handed to
	 * MIBTreeFilter when the user selects MIBs to display, and startLoad extends it with newly
	 * loaded modules.
	 */
	private Set<String>						m_selectedMIBs			= new TreeSet<String>();

	public static Image					m_folder					= BMUI.IMAGE_DESCR_UPLOAD_FILE.createImage();

	public static Image					m_folder_x				= BMUI.IMAGE_HS_O;

	public static Image					m_el						= BMUI.IMAGE_HS_B;

	public static Image					m_el_wo					= BMUI.IMAGE_HS_B_WO;

	public static Image					m_el_x					= BMUI.IMAGE_HS_B_X;

	public static Image					m_elTrap					= BMUI.IMAGE_HS_Y;

	public static Image					m_elNotification		= BMUI.IMAGE_HS_G;

	private Text								m_search;

	private Text								m_host_field;

	private Text								m_OID_field;

	private Text								m_community_field;

	private Text								m_privPassword_field;

	private Text								m_authPassword_field;

	private TableViewer						m_TableViewer;

	private SNMPTableProvider				m_tableProvider;

	private Table								m_table;

	private ProgressBar						m_progressBar;

	private Button								m_walk_btn;

	private Text								m_log_field;

	private SNMPWalkGuiAction				m_lastWalk				= null;

	private Text								m_user_field;

	private Text								m_port_field;

	private Shell								m_shell;

	private ProgressBar						m_progressBarLoad;

	private CCombo								m_version_field;

	private CCombo								m_authType_field;

	private CCombo								m_privateType_field;

	private Text								m_timeout_field;

	private Text								m_retry_field;

	private Button								m_createPolicy_btn	= null;

	/**
	 * The three flags mirror the "Filter by Type" radio buttons; filterTreeByType checks
	 * notifications before traps, so only one type filter is ever installed.
	 */
	private boolean							m_showAll				= true;

	private boolean							m_showNotifOnly		= false;

	private boolean							m_showTrapsOnly		= false;

	/**
	 * Keys of m_treeFilters and also the data of the "Display all" radio button; updateTree reads
	 * the map in the order type, name, MIB.
	 */
	public static String						DISPLAY_ALL				= "TYPE_ALL";

	public static String						FILTER_BY_NAME			= " FILTER_BY_NAME";

	public static String						FILTER_BY_TYPE			= "FILTER_BY_TYPE";

	public static String						FILTER_BY_MIB			= "FILTER_BY_MIB";

	/**
	 * Holds at most one filter per FILTER_* key; updateTree sizes its filter array to this map, so
	 * only those three keys may be stored.
	 */
	public Map<String, ViewerFilter>	m_treeFilters			= new HashMap<String, ViewerFilter>();

	/**
	 * The first entry is the default version shown, which is why the version 3 fields start
	 * disabled in createLiveAction.
	 */
	public static String[]				m_snmp_versions		= { "1", "2c", "3" };

	/**
	 * Index 0 is the empty choice; the walk and the monitor call add the matching flags only when
	 * the selected text is non-empty.
	 */
	public static String[]				m_auth_types			= { "", "MD5", "SHA", "HMAC192SHA256", "HMAC384SHA512" };

	public static String[]				m_priv_types			= { "", "DES", "3DES", "AES", "AES128", "AES192", "AES256", "AES192p", "AES256p" };

	/**
	 * Building the browser creates its shell and all widgets at once; the window becomes visible
	 * only through open().
	 */
	public MIBBrowser()
	{
		m_gui = new GUIDisplayElements();
		createDialog();
	}

	/**
	 * Methode Create Dialog
	 */
	public void createDialog()
	{
		// The shell is opened on the active monitor before its contents exist; createContents then
		// fills it and starts loading MIBs.
		m_shell = new Shell(Display.getCurrent(), 1265);
		m_shell.setLayout(new FillLayout());
		m_shell.setText(" MIB Browser");
		m_shell.setImage(m_folder);
		m_shell.setSize(900, 650);
		m_shell.addShellListener(this);
		m_gui.openShellInActiveMonitor(m_shell);

		createContents(m_shell);
	}

	/**
	 * Methode Create Content of the MIB Browser window
	 */
	protected Control createContents(Composite parent)
	{
		// A vertical sash puts the tree and live panes (84 parts) above the button row (16 parts);
		// within the upper half the tree gets 40 parts and the SNMP pane 60.
		SashForm sash_main_vertical = new SashForm(parent, SWT.VERTICAL);

		SashForm sash_main_horizonal = new SashForm(sash_main_vertical, SWT.HORIZONTAL | SWT.BORDER);
		createTree(sash_main_horizonal);
		createLiveAction(sash_main_horizonal);
		createButtons(sash_main_vertical);
		// form vertical
		sash_main_vertical.setWeights(new int[] { 84, 16 });
		// form horizontal
		sash_main_horizonal.setWeights(new int[] { 40, 60 });
		// Passing false loads the user's MIB directory only if the shared loader holds no MIBs
		// yet, so a second browser reuses the tree already built.
		loadStart(false);
		return parent;
	}

	/**
	 * With force set, the tree is rebuilt even when MIBs are loaded, as after fetching MIBs from
	 * the server; the shell stays disabled until parseDirectory's final UIJob enables it again.
	 */
	public void loadStart(boolean force)
	{
		if(!force)
		{
			if(m_mibLoader.getAllMibs().length > 0)
				return;
		}

		// The shared root is cleared on the UI thread before the job starts, so the job rebuilds
		// it from scratch.
		m_root.clean();
		m_shell.setEnabled(false);

		// Parsing runs on an Eclipse Job so the UI stays responsive; all widget updates it needs
		// go through UIJobs scheduled inside parseDirectory.
		Job uijob = new Job("LoadMIBS")
		{
			@Override
			public IStatus run(IProgressMonitor monitor)
			{
				// first load iana mibs
				File dirIANA = new File(Repository.getUserDirectory() + "/mibs/iana");
				// The iana subfolder is only added to the loader's search path, so its modules can
				// resolve imports; it is not parsed file by file like the main folder.
				if(dirIANA.exists() && dirIANA.isDirectory())
				{
					m_mibLoader.addDir(dirIANA);
				}

				// Loads every file in the mibs folder of the user directory; parseDirectory also
				// adds that folder to the loader's search path.
				parseDirectory(Repository.getUserDirectory() + "/mibs");

				return Status.OK_STATUS;
			}
		};
		uijob.schedule();
	}

	/**
	 * Methode Create Buttons
	 */
	public void createButtons(Composite parent)
	{
		// Five columns hold the three load buttons, the search text and the search button on one
		// row; the nested composite and the progress bar each span all five columns.
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(5, false));
		m_gui.addButton(comp, BUTTON_LOAD_MIB, " Load MIB File(s)", true, this);
		m_gui.addButton(comp, BUTTON_LOAD_DIR, " Load MIB Directory ", true, this);
		m_gui.addButton(comp, BUTTON_UNLOADALL, " Unload All ", true, this);

		// The search field carries TEXT_SEARCH as data so modifyText can recognise and ignore it;
		// its text is read only when the search button is pressed.
		m_search = new Text(comp, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 180;
		gd.horizontalIndent = 50;
		m_search.setLayoutData(gd);
		m_search.setData(TEXT_SEARCH);
		m_gui.addButton(comp, BUTTON_SEARCH, " Search OID ", true, this);

		Composite comp2 = new Composite(comp, SWT.NONE);
		GridData gd2 = new GridData();
		gd2.horizontalSpan = 5;
		gd2.horizontalIndent = -5;
		comp2.setLayoutData(gd2);
		comp2.setLayout(new GridLayout(2, false));
		m_gui.addButton(comp2, BUTTON_LOAD_MIBS, " Load MIBs from server", true, this);
		m_gui.addButton(comp2, BUTTON_SYNC_MIBS, " Unload All / Clean / Load MIBs from server", true, this);

		// Hidden until a load starts; startLoad and parseDirectory set its maximum to the number
		// of files and step it once per file.
		m_progressBarLoad = new ProgressBar(comp, SWT.HORIZONTAL);
		m_progressBarLoad.setVisible(false);
		GridData ldp = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		ldp.heightHint = 15;
		ldp.horizontalSpan = 5;
		m_progressBarLoad.setLayoutData(ldp);
	}

	public void createTree(Composite parent)
	{
		// The left pane stacks the filter area and tree (75 parts) above the detail text (25
		// parts); the red background of the top composite sets it apart.
		SashForm sashLeft_vertical = new SashForm(parent, SWT.VERTICAL | SWT.BORDER);
		m_topLeftComp = new Composite(sashLeft_vertical, SWT.NONE);
		m_topLeftComp.setBackground(BMUI.color_critical);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		m_topLeftComp.setLayout(gl);

		m_filterComp = new Composite(m_topLeftComp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginBottom = 3;
		gl.marginHeight = 3;
		gl.marginWidth = 3;
		m_filterComp.setLayout(gl);
		m_filterComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		m_filterByTypeGrp = new Group(m_filterComp, SWT.SHADOW_IN);
		m_filterByTypeGrp.setText("Filter by Type");
		gl = new GridLayout(3, false);
		gl.marginHeight = 3;
		m_filterByTypeGrp.setLayout(gl);
		m_filterByTypeGrp.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		// Radio data values double as MIB type names: "NOTIFICATION-TYPE" and "TRAP-TYPE" are
		// passed straight to MIBBrowserTreeFilterType in filterTreeByType.
		m_gui.addRadioButton(m_filterByTypeGrp, DISPLAY_ALL, "Display all", true, 1, 1, 1, 0, this);
		m_gui.addRadioButton(m_filterByTypeGrp, "NOTIFICATION-TYPE", "Notification only", false, 1, 1, 1, 0, this);
		m_gui.addRadioButton(m_filterByTypeGrp, "TRAP-TYPE", "Traps only", false, 1, 1, 1, 0, this);

		// The filter composite receives this browser so it can reach the name filtering methods.
		new FilterComposite(m_filterComp, this);

		m_treeComp = new Composite(m_topLeftComp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		m_treeComp.setLayout(gl);
		m_treeComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// A virtual tree with hash lookup keeps large MIB trees fast; hash lookup relies on the
		// TreeElementComparer set below to match elements.
		m_treeViewer = new STreeViewer(m_treeComp, SWT.VIRTUAL | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_treeViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		m_treeViewer.setUseHashlookup(true);
		m_treeViewer.setData("MIBBrowser", "true");
		m_treeViewer.setComparer(new TreeElementComparer());
		m_treeViewer.setContentProvider(new ViewContentProvider());
		m_treeViewer.setLabelProvider(new MIBLabelProvider(null));
		m_treeViewer.setInput(m_root);
		// Auto-expanding six levels opens the tree past the first OID levels on every setInput;
		// updateTree and the load jobs expand to the same depth again after changes.
		m_treeViewer.setAutoExpandLevel(6);
		m_treeViewer.expandToLevel(6);

		// Tree selections reach selectionChanged, which writes the node's details into the text
		// pane created below.
		m_treeViewer.addSelectionChangedListener(this);

		createContentMenuTree();

		// Detail text for the selected node, filled by selectionChanged.
		m_text = new Text(sashLeft_vertical, SWT.H_SCROLL | SWT.V_SCROLL);
		sashLeft_vertical.setWeights(new int[] { 75, 25 });

	}

	public void createContentMenuTree()
	{
		// The menu manager is attached before remove-all is turned on, then the listener rebuilds
		// the menu's actions each time it is about to show.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());

		m_treeViewer.getControl().setMenu(menu);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				try
				{
					// Actions are added only when something is selected, so a right click on empty
					// space shows an empty menu.
					IStructuredSelection ssel = (IStructuredSelection) m_treeViewer.getSelection();

					if(ssel != null && !ssel.isEmpty())
					{

						// The clipboard is created on the policy view's display and disposed once
						// both copy actions have been added to the menu.
						Clipboard m_clipboard = new Clipboard(PolicyView.getInstance().getViewSite().getShell().getDisplay());
						// the copy context menu
						manager.add(new DNDCopyMsgConditionAction(DNDShare.DND_COPY_MSG_CONDITION, m_treeViewer, false, m_clipboard));
						manager.add(new DNDCopyMsgConditionAction(DNDShare.DND_COPY_MSG_CONDITION, m_treeViewer, true, m_clipboard));
						// cleanup
						m_clipboard.dispose();

						// Any runtime exception while filling the menu is swallowed below, leaving
						// the menu with whatever actions were added before it.
						manager.add(new CopyOIDToTheClipboardAction(m_treeViewer));
						manager.add(new Separator());
						manager.add(new ShowLoadedMIBsAction(m_mibLoader));
						manager.add(new SelectMIBsToDisplayAction(m_mibLoader));
						manager.add(new Separator());
						manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandSubTree"));
						manager.add(new ExpandCollapseAction(m_treeViewer, "CollagpseSubTree"));
					}
				}
				catch(RuntimeException e)
				{
				}
			}
		});
	}

	/**
	 * The right pane stacks the SNMP parameter form, buttons, walk table and progress bar (75
	 * parts) above the walk log text (25 parts).
	 */
	public void createLiveAction(Composite parent)
	{
		SashForm m_sashRight_vertical = new SashForm(parent, SWT.VERTICAL | SWT.BORDER);
		m_topRightComp = new Composite(m_sashRight_vertical, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		m_topRightComp.setLayout(gl);
		m_topRightComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		Composite compLeft = new Composite(m_topRightComp, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		compLeft.setLayout(gl);
		compLeft.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		// Each field carries its SNMP_* constant as data and reports edits to modifyText; the
		// defaults give a version 1 walk of localhost from 1.3.6 with community "public".
		m_host_field = m_gui.addInputFieldSingle(compLeft, SNMP_HOST, "Host: ", "localhost", 1, 1, 0, 0, 60, this);

		m_OID_field = m_gui.addInputFieldSingle(compLeft, SNMP_OID, "OID: ", "1.3.6", 1, 1, 0, 0, 60, this);

		m_community_field = m_gui.addInputFieldSingle(compLeft, SNMP_COMMUNITY, "Community: ", "public", 1, 1, 0, 0, 60, this);

		m_retry_field = m_gui.addInputFieldSingle(compLeft, SNMP_RETRY, "Retry: ", "2", 1, 1, 0, 0, 60, this);

		// Auth and priv dropdowns start on the empty choice, which leaves the walk and the monitor
		// call without those flags.
		m_authType_field = m_gui.addDropDown(compLeft, SNMP_AUTHTYPE, "Auth Type: ", m_auth_types, m_auth_types[0], null, 1, 1, 0, 0, this);

		m_privateType_field = m_gui.addDropDown(compLeft, SNMP_PASSTYPE, "Priv Type: ", m_priv_types, m_priv_types[0], null, 1, 1, 0, 0, this);

		Composite compRight = new Composite(m_topRightComp, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		compRight.setLayout(gl);
		compRight.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		m_port_field = m_gui.addInputFieldSingle(compRight, SNMP_PORT, "Port: ", "161", 1, 1, 0, 0, 60, this);

		m_version_field = m_gui.addDropDown(compRight, SNMP_VERSION, "SNMP Version:", m_snmp_versions, m_snmp_versions[0], null, 1, 1, 0, 0, this);

		m_timeout_field = m_gui.addInputFieldSingle(compRight, SNMP_TIMEOUT, "Timeout (sec): ", "2", 1, 1, 0, 0, 60, this);

		m_user_field = m_gui.addInputFieldSingle(compRight, SNMP_USER, "User: ", "", 1, 1, 0, 0, 60, this);
		m_user_field.setBackground(BMUI.color_critical);

		m_authPassword_field = m_gui.addInputFieldSingle(compRight, SNMP_ENCR, "Auth Password: ", "", 1, 1, 0, 0, 60, this);
		m_authPassword_field.setEchoChar('*');

		m_privPassword_field = m_gui.addInputFieldSingle(compRight, SNMP_PASS, "Priv Password: ", "", 1, 1, 0, 0, 60, this);
		m_privPassword_field.setEchoChar('*');

		// All SNMPv3 fields start disabled because the default version is "1"; widgetSelected
		// toggles them and the community field when the version combo changes.
		m_gui.enableField(m_authType_field, false);
		m_gui.enableField(m_authPassword_field, false);
		m_gui.enableField(m_privPassword_field, false);
		m_gui.enableField(m_privateType_field, false);
		m_gui.enableField(m_user_field, false);

		Composite compBtn = new Composite(m_topRightComp, SWT.NONE);
		compBtn.setLayout(new GridLayout(2, false));
		compBtn.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false, 2, 1));
		m_walk_btn = m_gui.addButton(compBtn, SNMP_START, " Walk ", true, this);
		m_createPolicy_btn = m_gui.addButton(compBtn, SNMP_CREATE_POLICY, " Create Walk Policy ", true, this);
		// Creating a walk policy needs a console session (none in a standalone run) with a rights
		// level of at least 3 for right 1001.
		if(Repository.getInstance() == null || Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)
			m_createPolicy_btn.setEnabled(false);

		// The indeterminate bar is shown while a walk runs and hidden again in refresh.
		m_progressBar = new ProgressBar(m_topRightComp, SWT.HORIZONTAL | SWT.INDETERMINATE);
		m_progressBar.setVisible(false);
		GridData gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gd.heightHint = 15;
		gd.horizontalSpan = 3;
		m_progressBar.setLayoutData(gd);

		Composite compTable = new Composite(m_topRightComp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;

		compTable.setLayout(gl);
		compTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));

		// Four columns show each VariableBinding; the last column is stretched to fill the
		// remaining table width.
		m_table = new Table(compTable, SWT.VIRTUAL | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 450;
		m_table.setLayoutData(gd);

		m_TableViewer = new TableViewer(m_table);

		TableColumn col1 = new TableColumn(m_table, SWT.NONE);
		col1.setWidth(220);
		col1.setText("Variable");

		TableColumn col2 = new TableColumn(m_table, SWT.NONE);
		col2.setWidth(140);
		col2.setText("OID");

		TableColumn col3 = new TableColumn(m_table, SWT.NONE);
		col3.setWidth(100);
		col3.setText("Value");

		TableColumn col4 = new TableColumn(m_table, SWT.NONE);
		col4.setWidth(100);
		col4.setText("Full Path");
		m_gui.maximizeTableColumn(compTable, m_table, m_table.getColumnCount() - 1);
		
		// The same provider supplies the rows and their labels, and the walk action writes its
		// results into it.
		m_tableProvider = new SNMPTableProvider(this);
		m_TableViewer.setContentProvider(m_tableProvider);
		m_TableViewer.setLabelProvider(m_tableProvider);
				
		// Double clicking a row looks up its OID in the tree through doubleClick.
		m_TableViewer.addDoubleClickListener(this);
		
		createContentMenuTable();

		// Log of the last walk, written by refresh.
		m_log_field = new Text(m_sashRight_vertical, SWT.H_SCROLL | SWT.V_SCROLL);
		m_sashRight_vertical.setWeights(new int[] { 75, 25 });
	}
	
	public void createContentMenuTable()
	{
		// A plain SWT menu, built once, with Copy OID and Search in the tree entries that act on
		// the first selected row.
		Menu menu = new Menu(m_TableViewer.getTable().getShell(), SWT.POP_UP);
		m_TableViewer.getControl().setMenu(menu);
		MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("Copy OID");
		// Ctrl+C is only shown as the menu item's accelerator; the copy itself runs from the
		// selection listener below.
		mi.setAccelerator(SWT.CTRL | 'C');
		mi.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Only VariableBinding rows are copied; other or empty selections do nothing.
				StructuredSelection sel = (StructuredSelection) m_TableViewer.getSelection();
				Object obj = sel.getFirstElement();
				if(obj instanceof VariableBinding)
				{
					VariableBinding vb = (VariableBinding) obj;
					String oid = vb.getOid().toString();
					Clipboard clipboard = new Clipboard(Display.getCurrent());
					TextTransfer textTransfer = TextTransfer.getInstance();
					// The OID is placed on the system clipboard as plain text and the clipboard
					// handle is released at once.
					clipboard.setContents(new Object[] { oid }, new Transfer[] { textTransfer });
					clipboard.dispose();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		MenuItem mi2 = new MenuItem(menu, SWT.PUSH);
		mi2.setText("Search in the tree");
		mi2.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				StructuredSelection sel = (StructuredSelection) m_TableViewer.getSelection();
				Object obj = sel.getFirstElement();
				if(obj instanceof VariableBinding)
				{
					VariableBinding vb = (VariableBinding) obj;
					// For "1.3.6.1.2.1.1.1.0" the loop first tries the full OID, then
					// "1.3.6.1.2.1.1.1" and so on, stopping at the first node that searchInTree
					// finds and selects, or when no dot remains.
					String oid = vb.getOid().toString();
					// strip trailing OID parts until a tree node matches
					while(searchInTree(oid) == null && oid.indexOf('.') != -1)
					{
						oid = oid.substring(0, oid.lastIndexOf('.'));
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

	/**
	 * Adds every value symbol of one loaded MIB to the shared tree, records the module name in
	 * m_selectedMIBs and returns the node made for the first symbol, or null when the MIB has no
	 * value symbols.
	 */
	private GroupTreeObject processMib(Mib mib)
	{
		GroupTreeObject first = null;
		Iterator<?> iter = mib.getAllSymbols().iterator();
		while(iter.hasNext())
		{
			MibSymbol symbol = (MibSymbol) iter.next();
			if(symbol instanceof MibValueSymbol)
			{
				// Non-value symbols such as type definitions get no tree node.
				GroupTreeObject ff = addNode((MibValueSymbol) symbol, m_root);
				if(first == null)
					first = ff;
			}
		}
		m_selectedMIBs.add(mib.getName());
		return first;
	}

	/**
	 * Places one symbol under the node for its parent OID, creating missing ancestors first, and
	 * returns the node made for the symbol; parents are found by path, so node names are the OID
	 * digits.
	 */
	public static GroupTreeObject addNode(MibValueSymbol oid, GroupTreeObject root)
	{
		GroupTreeObject created = null;
		// find parent:
		String pathP = oid.toString();
		String oidStrP = null;
		
		// Three ways to find the parent: the parent symbol when there is one, else the parent OID
		// value, else for a TRAP-TYPE the enterprise OID; a symbol matching none of them keeps
		// created as null.
		if(oid.getParent() != null)
		{
			oidStrP = oid.getParent().toString();

			oidStrP = oidStrP.substring(oidStrP.indexOf("::=") + 3);
			pathP = "/root/" + oidStrP.trim().replace('.', '/');

			// A folder node at the path is preferred over another node type with the same path;
			// only when neither exists is the parent symbol added recursively, which builds the
			// chain of ancestors down to a symbol with no parent.
			created = root.searchPath(pathP, BMUI.type_folder);
			if(created == null)
				created = root.searchPath(pathP);
			if(created == null)
				created = addNode(oid.getParent(), root);
		}
		else if(oid.getValue() instanceof ObjectIdentifierValue)
		{
			// Without a parent symbol, missing path segments are created as plain path nodes by
			// GroupTreeObject.createPath rather than as MIB symbol nodes.
			ObjectIdentifierValue oi = (ObjectIdentifierValue) oid.getValue();
			if(oi.getParent() != null)
			{
				oidStrP = ((oi.getParent())).toString();
				pathP = "/root/" + oidStrP.trim().replace('.', '/');
				created = root.searchPath(pathP, BMUI.type_folder);
				if(created == null)
					created = root.searchPath(pathP);
				if(created == null)
					created = GroupTreeObject.createPath(pathP, root);
			}
		}
		else
		{
			// TRAP-TYPE definitions hang under their enterprise OID; if that node is missing, the
			// symbol the enterprise value refers to is added first.
			MibType type = oid.getType();
			if(type instanceof SnmpTrapType)
			{
				SnmpTrapType stype = (SnmpTrapType) type;
				oidStrP = ((stype.getEnterprise())).toString();
				pathP = "/root/" + oidStrP.trim().replace('.', '/');
				created = root.searchPath(pathP, BMUI.type_folder);
				if(created == null)
					created = root.searchPath(pathP);
				if(created == null)
				{
					created = addNode(((ObjectIdentifierValue) stype.getEnterprise()).getReferenceSymbol(), root);
				}
			}
		}

		// When no parent node was found, only a node named "1" is attached, directly under the
		// root; any other parentless symbol is returned without being attached.
		GroupTreeObject newGTO = new MibTreeObject(oid);
		if(created == null)
		{
			// need to be on top
			if(newGTO.getName().equals("1"))
				root.addElement(newGTO);
		}
		else
		{
			try
			{
				// When addElement throws, the catch below treats it as a node already present
				// under this parent.
				created.addElement(newGTO);
			}
			catch(Throwable e)
			{
				// if the element has been seen before -> update the gto to the new gto
				GroupTreeObject old = created.getChild(newGTO.getName(), newGTO.getType());
				// The existing node with the same name and type gives its children to newGTO, then
				// newGTO replaces it, so subtrees built from earlier symbols stay in the tree when
				// a symbol is seen again.
				List<GroupTreeObject> children = old.getElements();
				Iterator<GroupTreeObject> it = children.iterator();
				while(it.hasNext())
				{
					GroupTreeObject child = it.next();
					try
					{
						newGTO.addElement(child);
					}
					catch(Exception e1)
					{
						StringWriter sw = new StringWriter();
						e1.printStackTrace(new PrintWriter(sw));
						System.out.println("" + sw.toString());
					}
				}
				// The old node is removed before newGTO is added, so the parent ends up with a
				// single child of that name and type.
				created.removeElement(old);
				created.addElement(newGTO);
			}
		}
		created = newGTO;
		return created;
	}

	/**
	 * Rebuilds the type filter from the radio flags: with m_showAll set no type filter remains,
	 * otherwise notifications win over traps if both flags happen to be set.
	 */
	public void filterTreeByType()
	{
		m_treeFilters.remove(FILTER_BY_TYPE);
		if(m_showAll == false)
		{
			if(m_showNotifOnly)
			{
				m_treeFilters.put(FILTER_BY_TYPE, new MIBBrowserTreeFilterType("NOTIFICATION-TYPE"));
			}
			else if(m_showTrapsOnly)
			{
				m_treeFilters.put(FILTER_BY_TYPE, new MIBBrowserTreeFilterType("TRAP-TYPE"));
			}
		}
		updateTree();
	}

	/**
	 * A null or empty text removes the name filter, so clearing the filter field shows all names
	 * again.
	 */
	public void filterTreeByName(String filterText)
	{
		m_treeFilters.remove(FILTER_BY_NAME);

		if(filterText != null && filterText.length() != 0)
		{
			MIBBrowserTreeFilterName filterOnName = new MIBBrowserTreeFilterName(filterText);
			m_treeFilters.put(FILTER_BY_NAME, filterOnName);
		}
		updateTree();
	}

	/**
	 * Rebuilds the viewer's filter array from m_treeFilters in the fixed order type, name, MIB, so
	 * the array length matches the number of filters stored.
	 */
	public void updateTree()
	{
		// For example with a name and a MIB filter stored, the array has length 2 and holds the
		// name filter at index 0 and the MIB filter at index 1.
		ViewerFilter[] filters = new ViewerFilter[m_treeFilters.size()];
		int count = 0;
		if(m_treeFilters.containsKey(FILTER_BY_TYPE))
		{
			filters[count] = m_treeFilters.get(FILTER_BY_TYPE);
			count++;
		}

		if(m_treeFilters.containsKey(FILTER_BY_NAME))
		{
			MIBBrowserTreeFilterName filter = (MIBBrowserTreeFilterName) m_treeFilters.get(FILTER_BY_NAME);
			filters[count++] = filter;
		}

		if(m_treeFilters.containsKey(FILTER_BY_MIB))
		{
			ViewerFilter filter = m_treeFilters.get(FILTER_BY_MIB);
			filters[count] = filter;
		}

		m_treeViewer.setFilters(filters);
		// setFilters collapses the tree, so it is expanded again to the same depth used at load.
		m_treeViewer.expandToLevel(m_treeViewer.getAutoExpandLevel());
	}

	/**
	 * Fills the detail text with the MIB file, module, expected trap variables, full label,
	 * description and comments of the first selected MIB node; other nodes leave the text
	 * unchanged.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		if(event.getSource() instanceof TreeViewer)
		{
			TreeViewer view = (TreeViewer) event.getSource();
            GroupTreeObject gto = (GroupTreeObject) ((IStructuredSelection) view.getSelection()).getFirstElement();
			if(gto != null && gto.getTreeObject() instanceof MibTreeObject)
			{
				MibTreeObject mto = (MibTreeObject) gto.getTreeObject();
				Map<String,String> m = mto.getTrapVariables();
				StringBuffer res = new StringBuffer();
				String mibfn = mto.getMIBfilename();
				if(mibfn != null)
					res.append("MIB File: ").append(mibfn).append("\n");
				
				Mib mib = mto.getMIB();
				if(mib != null)
				{
					String mibModule = mib.getName(); 
					if(mibModule != null)
						res.append("MIB Module: ").append(mibModule).append("\n");
				}
				
				// Variables appear only for nodes that define some, as traps and notifications do.
				if(m.size() > 0)
				{
					res.append("Variables expected\n");
					res.append(getExpectedVariables(m));
				}
				
				res.append(mto.getFullLabel()).append("\n\n");
				res.append(mto.getDescription());
				// Comment lines are each prefixed with a tab and "--" so they read like MIB
				// comments under the description.
				if(mto.getComments() != null)
					res.append("\n\n\t--").append(mto.getComments().replace("\n", "\n\t--"));
					
			
				m_text.setText(res.toString());
			}
		}
	}

	/**
	 * Writes one line per entry, name then OID as a placeholder; the entry "1.2" to "a" becomes "a
	 * : <$1.2>", and a blank line ends the block.
	 */
	private StringBuffer getExpectedVariables(Map<String, String> m)
	{
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = m.keySet().iterator();
		while(it.hasNext())
		{
			String oid = it.next();
			String name = m.get(oid);
			sb.append(name).append(" : <$").append(oid).append(">\n");
		}
		sb.append("\n");
		return sb;
	}

	public TreeViewer getTreeViewer()
	{
		return m_treeViewer;
	}

	// ==========================================================================================================

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Dispatches by the string stored as the source widget's data: buttons and radio buttons in
	 * the first branch, the version combo in the second.
	 */
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		Object obj = event.getSource();
		if(obj instanceof Button)
		{
			Button b = (Button) obj;
			String btnName = (String) b.getData();
			// Both load buttons end in startLoad with a base path and plain file names; the chosen
			// folder is also added to the loader's search path so imports between the files
			// resolve.
			if(BUTTON_LOAD_MIB.equals(btnName) || BUTTON_LOAD_DIR.equals(btnName))
			{
				String path = null;
				String[] fnames = null;
				String fileFIRST = null;
				// For a directory every entry name is passed on; startLoad skips entries that are
				// not files.
				if(BUTTON_LOAD_DIR.equals(btnName))
				{
					DirectoryDialog dd = new DirectoryDialog(m_treeViewer.getControl().getShell());
					dd.setText("Select Directory");
					if(m_lastDirSelected != null)
						dd.setFilterPath(m_lastDirSelected);
					fileFIRST = dd.open();
					if(fileFIRST == null)
						return;
					File dir = new File(fileFIRST);
					// File.list gives bare names, which startLoad joins with the directory path.
					fnames = dir.list();
					path = fileFIRST;
				}
				else
				{
					FileDialog fd = new FileDialog(m_treeViewer.getControl().getShell(), SWT.MULTI);
					fd.setText("Select MIB file(s)");
					if(m_lastDirSelected != null)
						fd.setFilterPath(m_lastDirSelected);
					fileFIRST = fd.open();
					// The dialog returns the first selected file, while getFileNames lists all
					// selected names relative to getFilterPath.
					fnames = fd.getFileNames();
					path = fd.getFilterPath();
					if(fnames == null || fnames.length == 0)
						return;
				}

				// For a file dialog this is a file path, so the parent folder is taken below
				// before it is added to the loader's search path.
				m_lastDirSelected = fileFIRST;
				File filer = new File(m_lastDirSelected);
				if(filer.isFile())
					filer = filer.getParentFile();

				if(filer != null)
					m_mibLoader.addDir(filer);
				// Returns at once; parsing continues in startLoad's job.
				startLoad(path, fnames);
			}
			else if(SNMP_CREATE_POLICY.equals(btnName))
			{
				createWalkPolicy();
			}
			else if(BUTTON_LOAD_MIBS.equals(btnName) || BUTTON_SYNC_MIBS.equals(btnName))
			{
				// Both server buttons write into the mibs folder of the user directory, the same
				// folder loadStart parses.
				String dirM = Repository.getUserDirectory() + File.separator + "mibs";
				// The backup name carries the current time in milliseconds, so repeated syncs
				// write separate zip files in the temp directory.
				String bkpzip = Repository.getUserTmpDirectory() + File.separator + "mibs" + System.currentTimeMillis() + ".zip";

				if(BUTTON_SYNC_MIBS.equals(btnName))
				{
					unloadAll();
					try
					{
						// we're going to cleanup everything
						ZIP zip = new ZIP();
						// backup old content in case of error
						zip.zipDir(dirM, bkpzip);
						// The old folder is deleted only after the backup zip was written; if
						// zipping or deleting fails the sync stops before contacting the server.
						FileUtils.deleteDirectoryRecursive(dirM);
					}
					catch(Throwable e)
					{
						new ShowMessageBox("Error", "Can't cleanup directory: " + dirM, 1);
						return;
					}
				}
				// The request runs on the calling thread, so the UI waits until the server
				// answers.
				ServerClient sc = ServerClient.getMIBS();
				sc.run();
				// On success the tree is rebuilt with force, so MIBs from the server replace what
				// was loaded before.
				if(sc.isSuccess())
				{
					loadStart(true);
				}
				else
				{
					// After a failed sync the backup is unzipped back into place and the zip is
					// deleted; if unzipping fails, the zip is kept and named. The MIBs are then
					// reloaded from disk. A failed plain load leaves the directory untouched.
					if(btnName.equals(BUTTON_SYNC_MIBS))
					{
						new ShowMessageBox("Error getting mibs from server", sc.getResultObject() + "\n old content will be restored...", 1);
						// restore old content
						ZIP zip = new ZIP();
						try
						{
							zip.unzip(bkpzip, dirM);
							try
							{
								File bkp = new File(bkpzip);
								bkp.delete();
							}
							catch(Throwable e)
							{
							}

						}
						catch(Throwable e)
						{
							new ShowMessageBox("Error", "Can't restore directory: " + dirM + " from backup: " + bkpzip, 1);
						}
						loadStart(true);
					}
					else
						new ShowMessageBox("Error getting mibs from server", sc.getResultObject() + "", 1);
				}
			}
			else if(BUTTON_UNLOADALL.equals(btnName))
			{
				unloadAll();
			}
			else if(BUTTON_SEARCH.equals(btnName))
			{
				// Selects the node whose path matches the typed OID; on no match the selection is
				// cleared and the detail text says so.
				String search = m_search.getText();
				GroupTreeObject obj1 = searchInTree(search);
				if(obj1 == null)
				{
					m_treeViewer.setSelection(null);
					m_text.setText("No element found for: " + search);
				}
			}
			else if(SNMP_START.equals(btnName))
			{
				// The button stays disabled until refresh re-enables it when the walk reports
				// back.
				m_walk_btn.setEnabled(false);
				List<String> params = new ArrayList<String>();
				params.add("-v");
				String ver = m_version_field.getText();
				params.add(ver);
				params.add("-c");
				params.add(m_community_field.getText());
				params.add("-p");
				params.add(m_port_field.getText());
				params.add("-t");
				params.add(m_timeout_field.getText());
				params.add("-r");
				params.add(m_retry_field.getText());

				// The parameters form a command line; version "2c", community "public", port 161,
				// timeout 2 and retry 2 give "-v 2c -c public -p 161 -t 2 -r 2 localhost 1.3.6",
				// and the community is sent whatever the version.
				if(ver.equalsIgnoreCase("3"))
				{
					params.add("-Xu");
					params.add(m_user_field.getText());

					// Auth and priv flags with their passwords are added only when a type other
					// than the empty choice is selected.
					if(m_authType_field.getText().length() > 0)
					{
						params.add("-Xa");
						params.add(m_authType_field.getText());
						params.add("-Xs");
						params.add(m_authPassword_field.getText());
					}

					if(m_privateType_field.getText().length() > 0)
					{
						params.add("-Xt");
						params.add(m_privateType_field.getText());
						params.add("-Xp");
						params.add(m_privPassword_field.getText());
					}
				}
				// Host and OID must stay last, after all flags.
				params.add(m_host_field.getText());
				params.add(m_OID_field.getText());
				// The walk is kept in m_lastWalk because refresh appends the monitor call to that
				// walk's status log.
				m_lastWalk = new SNMPWalkGuiAction(m_tableProvider, params.toArray(new String[0]), 1000, this);
				Thread tr = new Thread(m_lastWalk);
				tr.start();
				m_progressBar.setVisible(true);
				m_progressBar.setState(0);
			}
			else if(DISPLAY_ALL.equals(btnName))
			{
				// Radio buttons fire for both the button losing and the one gaining selection;
				// only a gain rebuilds the type filter, while a loss just clears the flag.
				m_showAll = b.getSelection();
				if(m_showAll)
					filterTreeByType();
			}
			else if("NOTIFICATION-TYPE".equals(btnName))
			{
				// The comparison ignores repeated events with no change, so the filter is rebuilt
				// once per switch.
				if(m_showNotifOnly != b.getSelection())
				{
					m_showNotifOnly = b.getSelection();
					if(m_showNotifOnly)
						filterTreeByType();
				}
			}
			else if("TRAP-TYPE".equals(btnName))
			{
				if(m_showTrapsOnly != b.getSelection())
				{
					m_showTrapsOnly = b.getSelection();
					if(m_showTrapsOnly)
						filterTreeByType();
				}
			}
		}
		else if(obj instanceof CCombo)
		{
			// Combos are told apart by their data; only the version combo reacts, the auth and
			// priv combos are read later when needed.
			CCombo combo = (CCombo) obj;
			String name = (String) combo.getData();
			if(name.equals(SNMP_VERSION))
			{
				// Version 3 uses user, auth and priv fields instead of a community; an empty user
				// field is marked red as in modifyText.
				if(combo.getText().equalsIgnoreCase("3"))
				{
					m_gui.enableField(m_authType_field, true);
					m_gui.enableField(m_authPassword_field, true);
					m_gui.enableField(m_privPassword_field, true);
					m_gui.enableField(m_privateType_field, true);
					m_gui.enableField(m_user_field, true);
					if(m_user_field.getText().trim().equals(""))
						m_user_field.setBackground(BMUI.color_critical);
					m_gui.enableField(m_community_field, false);
				}
				else
				{
					m_gui.enableField(m_authType_field, false);
					m_gui.enableField(m_authPassword_field, false);
					m_gui.enableField(m_privPassword_field, false);
					m_gui.enableField(m_privateType_field, false);
					m_gui.enableField(m_user_field, false);
					m_gui.enableField(m_community_field, true);
				}
				// The monitor call is rebuilt here but its text is not used; the walk log gets a
				// fresh one from refresh.
				createMonitorCall();
			}
		}
	}

	/**
	 * Empties the shared loader and its search path, then resets the viewer to the now empty root;
	 * every browser sees the cleared tree.
	 */
	private void unloadAll()
	{
		m_mibLoader.unloadAll();
		m_mibLoader.removeAllDirs();
		m_root.clean();
		m_treeViewer.setInput(m_root);
		m_treeViewer.refresh();
	}

	/**
	 * Runs off the UI thread from loadStart and touches widgets only through UIJobs; files are
	 * loaded one by one so a bad file adds an error but does not stop the rest.
	 */
	public void parseDirectory(String dir)
	{
		MibContext mc = m_mibLoader.getDefaultContext();
		// The iso symbol from the loader's default context seeds the tree, so standard top nodes
		// exist before any file is read; failures here are ignored.
		MibSymbol msISO = mc.findSymbol("iso", false);
		if(msISO != null)
		{
			try
			{
				addNode((MibValueSymbol) msISO, m_root);
			}
			catch(Throwable e)
			{
			}
		}
		// Errors from all files are gathered in one buffer and shown together at the end.
		final StringBuffer Errors = new StringBuffer();

		File dirF = new File(dir);
		if(dirF.exists() && dirF.isDirectory())
		{
			// Subfolders are counted in the progress maximum but skipped by the loop, so the bar
			// may not reach its end.
			File[] list = dirF.listFiles();
			final int size = list.length;
			// Adding the folder to the search path lets a file's imports be resolved from its
			// neighbours.
			m_mibLoader.addDir(dirF);

			UIJob ui = new UIJob("lm1")
			{
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					m_progressBarLoad.setVisible(true);
					m_progressBarLoad.setMaximum(size);
					m_progressBarLoad.setSelection(0);
					return null;
				};
			};
			UIJobManager.getInstance().schedule(ui);

			for(int i = 0; i < list.length; i++)
			{
				File file = list[i];
				if(file.isFile())
				{
					try
					{
						// A MIB already loaded from the same file is unloaded first so the file is
						// read again; a failing unload is ignored and loading goes ahead.
						if(m_mibLoader.getMib(file) != null)
						{
							try
							{
								m_mibLoader.unload(file);
							}
							catch(Throwable e)
							{
							}
						}
						// MibReader wraps the file reader and is closed only after processMib
						// succeeds.
						MibReader mr = new MibReader(new FileReader(file));
						Mib mib = m_mibLoader.load(mr);
						processMib(mib);
						mr.close();
					}
					catch(Throwable e)
					{
						// Loader exceptions carry a log with one entry per problem, expanded by
						// addErrors; other failures add just their message.
						if(e instanceof MibLoaderException)
						{
							MibLoaderException me = (MibLoaderException) e;
							addErrors(Errors, file, me);
						}
						else
						{
							Errors.append(e.getMessage()).append("\n");
						}
					}
					// One progress step is scheduled per regular file, loaded or not.
					UIJob ui1 = new UIJob("lm2")
					{
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							m_progressBarLoad.setSelection(m_progressBarLoad.getSelection() + 1);
							return null;
						};
					};
					UIJobManager.getInstance().schedule(ui1);
				}
			}
		}
		// remove zero element
		GroupTreeObject zero = m_root.getFirstChild("0");
		// The "0" child, if the loader produced one, is removed, and then all levels are sorted
		// once after every file is in.
		m_root.removeElement(zero);
		m_root.sortElementsRecursive();

		final String str = Errors.toString();
		// The last UIJob shows the rebuilt tree, re-enables the shell disabled in loadStart and,
		// only when there were errors, opens a blocking error list.
		UIJob ui2 = new UIJob("lm3")
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				m_progressBarLoad.setVisible(false);
				m_treeViewer.setInput(m_root);
				m_treeViewer.expandToLevel(6);
				m_treeViewer.refresh();
				m_shell.setEnabled(true);

				if(str.length() > 0)
				{
					ShowMessageDialog smd = new ShowMessageDialog(new Shell(Display.getCurrent().getActiveShell()), "Errors occured", "Error list:", str, "", // No detailed
																																									// message for
																																									// this dialog
							false, "OK", 600);
					smd.setBlockOnOpen(true);
					smd.open();
				}

				return null;
			};
		};
		UIJobManager.getInstance().schedule(ui2);
	}

	/**
	 * Loads the chosen files on an Eclipse Job; path is joined with each name, and names that are
	 * not regular files are skipped without an error.
	 */
	private void startLoad(final String path, final String[] fnames)
	{
		// Runs on the UI thread before the job starts, so fnames must not be null; the bar gets
		// one step per name.
		m_progressBarLoad.setVisible(true);
		m_progressBarLoad.setMaximum(fnames.length);
		m_progressBarLoad.setSelection(0);
		Job job = new Job("lll")
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				List<String> loadedMibs = new LinkedList<String>();
				StringBuffer Errors = new StringBuffer();
				try
				{
					for(int i = 0; i < fnames.length; i++)
					{
						// For path "/tmp/m" and name "A.mib" this is "/tmp/m" plus the platform
						// separator plus "A.mib".
						String pName = path + File.separator + fnames[i];
						File mibFile = new File(pName);

						// Unlike parseDirectory, no earlier copy is unloaded first, so loading the
						// same file again is left to the loader.
						if(mibFile.isFile())
						{
							try
							{
								MibReader mr = new MibReader(new FileReader(mibFile));
								Mib mib = m_mibLoader.load(mr);
								processMib(mib);
								// Only modules that loaded and processed without exception are
								// counted and listed in the success message.
								loadedMibs.add(mib.getName());
								mr.close();
							}
							catch(Throwable e)
							{
								if(e instanceof MibLoaderException)
								{
									MibLoaderException me = (MibLoaderException) e;
									addErrors(Errors, mibFile, me);
								}
								else
								{
									Errors.append(e.getMessage()).append("\n");
								}
							}
							UIJob ui1 = new UIJob("lm2")
							{
								public IStatus runInUIThread(IProgressMonitor monitor)
								{
									m_progressBarLoad.setSelection(m_progressBarLoad.getSelection() + 1);
									return null;
								};
							};
							UIJobManager.getInstance().schedule(ui1);
						}
					}

					final List<String> loadedMibsFinal = loadedMibs;
					final String str = Errors.toString();
					// The final UIJob refreshes filters and tree, then shows either the error list
					// or a list of loaded modules, never both.
					UIJob ui2 = new UIJob("lm3")
					{
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							int numOfLoadedMibs = loadedMibsFinal.size();
							m_progressBarLoad.setVisible(false);

							// Name and type filters drop their caches because the tree gained
							// nodes; an active MIB filter is replaced by one that also admits the
							// new modules, so they do not vanish from view.
							ViewerFilter[] vfs = m_treeViewer.getFilters();
							if(vfs != null)
							{
								for(int i = 0; i < vfs.length; i++)
								{
									ViewerFilter vf = vfs[i];
									if(vf instanceof MIBBrowserTreeFilterAbstract)
									{
										((MIBBrowserTreeFilterAbstract) vf).cleanCache();
									}
									// The new filter goes both into the viewer array and
									// m_treeFilters, so a later updateTree keeps the widened MIB
									// set.
									if(vf instanceof MIBTreeFilter)
									{
										MIBTreeFilter mtf = (MIBTreeFilter) vf;
										m_selectedMIBs.addAll(loadedMibsFinal);
										mtf = new MIBTreeFilter(m_selectedMIBs);
										m_treeFilters.put(FILTER_BY_MIB, mtf);
										vfs[i] = mtf;
									}
								}
							}
							if(vfs != null)
								m_treeViewer.setFilters(vfs);

							m_treeViewer.setInput(m_root);
							m_treeViewer.expandToLevel(6);
							m_treeViewer.refresh();
							m_TableViewer.refresh();

							if(str.length() > 0)
							{
								ShowMessageDialog smd = new ShowMessageDialog(new Shell(Display.getCurrent().getActiveShell()), "Errors occured", "Error list: \n", str, "", // No
																																																// detailed
																																																// message
																																																// for
																																																// this
																																																// dialog
										false, "OK", 600);
								smd.setBlockOnOpen(true);
								smd.open();
							}
							else
							{
								// The list text "[A, B]" loses its brackets and its separators
								// become line breaks, giving "A" and "B" on separate lines.
								String mibStr = loadedMibsFinal.toString();
								mibStr = mibStr.replace("[", "");
								mibStr = mibStr.replace("]", "");
								mibStr = mibStr.replace(", ", ",");
								mibStr = mibStr.replace(",", "\n");

								// Plural only above one, so a single module reads "1 MIB File" and
								// none reads "0 MIB File".
								String s = (numOfLoadedMibs > 1) ? "s" : "";
								String msg = "Successfully loaded " + numOfLoadedMibs + " MIB File" + s;

								ShowMessageDialog smd = new ShowMessageDialog(new Shell(Display.getCurrent().getActiveShell()), "Load MIB Files", "", msg + ": \n" + mibStr,
										"", // No detailed message for this dialog
										false, "OK", 600);
								smd.setBlockOnOpen(true);
								smd.open();
							}

							return null;
						};
					};
					UIJobManager.getInstance().schedule(ui2);
				}
				catch(Throwable e)
				{
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Turns an OID string into a tree path and selects the node found there; a blank string finds
	 * nothing, and the node or null is returned.
	 */
	private GroupTreeObject searchInTree(String search)
	{
		GroupTreeObject gto = null;
		if(search.trim().length() > 0)
		{
			// One leading and one trailing dot are dropped, so ".1.3.6." becomes "1.3.6" and then
			// the path "/root/1/3/6".
			if(search.startsWith("."))
				search = search.substring(1);
			if(search.endsWith("."))
				search = search.substring(0, search.lastIndexOf('.'));
			String path = "/root/" + search.replace('.', '/');

			gto = m_root.searchPath(path);
			if(gto != null)
			{
				m_treeViewer.setSelection(new StructuredSelection(gto));
			}
		}
		return gto;
	}

	/**
	 * Called back after a walk: loads the provider's elements into the table, stops the bar,
	 * re-enables Walk and appends the monitor call with sample calculation lines to the walk's
	 * status text.
	 */
	@Override
	public void refresh()
	{
		m_TableViewer.setInput(m_tableProvider.getElements(null));
		// remove showing process
		m_progressBar.setState(SWT.PAUSED);
		m_progressBar.setVisible(false);
		m_walk_btn.setEnabled(true);
		// m_lastWalk must be set, so this is valid only after a walk was started; a blank line
		// separates the new block from earlier status text.
		if(m_lastWalk.m_status.length() > 0)
			m_lastWalk.m_status.append("\n\n");
		m_lastWalk.m_status.append("======== SNMPWalkMonitor parameters ===========\n");
		m_lastWalk.m_status.append(createMonitorCall());

		m_lastWalk.m_status.append("<object1> = <calculation string>").append("\n");
		m_lastWalk.m_status.append("<object2> = <calculation string>").append("\n");
		m_lastWalk.m_status.append("...");

		m_log_field.setText(m_lastWalk.m_status.toString());
	}

	/**
	 * Builds the monitor parameters from the current form, one flag per line after the monitor
	 * name; version 1 or 2c with defaults ends with "-v 1" and "-c public".
	 */
	public String createMonitorCall()
	{
		StringBuffer mcall = new StringBuffer();
		mcall.append(MonprogTableProvider.SNMP_MONITOR_NAME).append("\n");
		mcall.append("-h ").append(m_host_field.getText()).append("\n");
		mcall.append("-p ").append(m_port_field.getText()).append("\n");
		mcall.append("-o ").append(m_OID_field.getText()).append("\n");
		mcall.append("-r ").append(m_retry_field.getText()).append("\n");
		mcall.append("-t ").append(m_timeout_field.getText()).append("\n");

		String version = m_version_field.getText();
		mcall.append("-v ").append(version).append("\n");

		// Version 3 lists user, auth type and priv type even when empty, while a password line
		// appears only when that password field has text.
		if(version.equals("3") == true)
		{
			mcall.append("-Xu ").append(m_user_field.getText()).append("\n");
			mcall.append("-Xa ").append(m_authType_field.getText()).append("\n");
			String xs = m_authPassword_field.getText();
			// The password is stored only in encrypted form, wrapped in the placeholder text the
			// monitor call uses.
			if(xs.length() > 0)
				mcall.append("-Xs <$BOOMMON_ONINIT($$").append(Cryptor.encrypt(xs)).append(")>\n");

			mcall.append("-Xt ").append(m_privateType_field.getText()).append("\n");
			String xp = m_privPassword_field.getText();
			if(xp.length() > 0)
				mcall.append("-Xp <$BOOMMON_ONINIT($$").append(Cryptor.encrypt(xp)).append(")>\n");
		}
		else
		{
			mcall.append("-c ").append(m_community_field.getText()).append("\n");
		}
		return mcall.toString();
	}

	/**
	 * Only two data values matter here: the search field is ignored and the user field is coloured
	 * by whether its trimmed text is empty.
	 */
	@Override
	public void modifyText(ModifyEvent event)
	{
		if(event.getSource() instanceof Text)
		{
			Text field = (Text) event.getSource();
			String name = (String) field.getData();
			String value = field.getText().trim();

			if(name.equals(TEXT_SEARCH))
			{
			}
			else if(name.equals(SNMP_USER))
			{
				if(value.equals(""))
					field.setBackground(BMUI.color_critical);
				else
					field.setBackground(BMUI.color_white);
			}
		}
	}

	/**
	 * Launches an MIB Browser Dialog
	 */
	public void open()
	{
		m_shell.open();
	}

	// ==========================================================================================================

	@Override
	public void shellActivated(ShellEvent e)
	{
	}

	@Override
	public void shellDeactivated(ShellEvent e)
	{
	}

	@Override
	public void shellDeiconified(ShellEvent e)
	{
	}

	@Override
	public void shellIconified(ShellEvent e)
	{
	}

	@Override
	public void shellClosed(ShellEvent e)
	{
	}

	/**
	 * Creates a new policy that runs the SNMP walk monitor with the current form values and opens
	 * it unsubmitted in the policy editor; it needs the workbench, the policy tree and a policy
	 * whose condition list has at least one entry.
	 */
	private void createWalkPolicy()
	{
		Policy pNew = Policy.createNewPolicy();
		pNew.setCallType("JAVA");
		pNew.setSetGroup("SNMP");
		pNew.setDescription("Generated from MibBrowser " + BMUI.m_sdf.format(new Date()));

		// The first condition's node is set to a host placeholder rather than a fixed host.
		Condition c = pNew.getConditions().getConditionList().get(0);
		c.setSetNode("<$host>");

		pNew.setMonprog(createMonitorCall());

		// The policy is wrapped in an unsubmitted tree node, then added under the "Policies" child
		// of the policy tree and registered with the policy manager by that folder's path.
		GroupTreeObjectUnsubmitted gtol = new GroupTreeObjectUnsubmitted(new TreeObject(pNew.getName(), BMUI.type_mon, pNew), null, "IMAGE_MON");

		GroupTreeObject POLICIES = PolicyTreeProvider.getInstance().getRoot().getFirstChild("Policies");
		POLICIES.addElement(gtol);

		PolicyView.showNewPolicyTab(pNew, m_treeViewer, gtol, true);
		PolicyManager.getInstance().addUnsubmitted(gtol, POLICIES.getPath());

		// The browser shell goes behind the workbench window so the new policy tab is visible.
		m_shell.moveBelow(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	}

	/**
	 * Context menu action that copies the SNMP OID of the first selected tree element as text;
	 * other selections do nothing.
	 */
	public class CopyOIDToTheClipboardAction extends Action
	{

		private TreeViewer	m_tv	= null;

		public CopyOIDToTheClipboardAction(TreeViewer tv)
		{
			setId("CopyOIDToTheClipboard");
			setText("Copy OID to the Clipboard");
			m_tv = tv;

			IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
			ISharedImages sharedImages = window.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_COPY"));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_COPY_DISABLED"));
		}

		/**
		 * @see Action#run
		 */
		@Override
		public void run()
		{
			StructuredSelection ssel = (StructuredSelection) m_tv.getSelection();
			if(ssel != null && !ssel.isEmpty())
			{
				Object o = ssel.getFirstElement();
				if(o instanceof MibTreeObject)
				{
					MibTreeObject mto = (MibTreeObject) o;
					Clipboard clipboard = new Clipboard(Display.getCurrent());
					TextTransfer textTransfer = TextTransfer.getInstance();
					// The clipboard is created on the current display and released right after the
					// text is set.
					clipboard.setContents(new Object[] { mto.getSNMP_OID() }, new Transfer[] { textTransfer });
					clipboard.dispose();
				}
			}
		}
	}

	/**
	 * Context menu action that opens a dialog listing the loaded MIB modules, each name once and
	 * sorted.
	 */
	public class ShowLoadedMIBsAction extends Action
	{
		private MibLoader	m_ml	= null;

		public ShowLoadedMIBsAction(MibLoader ml)
		{
			setId("showloadedmibs");
			setText("Show loaded MIBs");
			m_ml = ml;
		}

		/**
		 * @see Action#run
		 */
		@Override
		public void run()
		{
			// Null entries are skipped and a module loaded more than once is listed once.
			Mib[] mibs = m_ml.getAllMibs();
			List<String> names = new ArrayList<String>();
			for(int i = 0; i < mibs.length; i++)
			{
				Mib mib = mibs[i];
				if(mib != null)
				{
					if(names.contains(mib.getName()) == false)
						names.add(mib.getName());
				}
			}
			// sort
			Collections.sort(names);
			// proper display list
			ArrayList<String> names2 = new ArrayList<String>();
			Iterator<String> it = names.iterator();
			while(it.hasNext())
			{
				String name = it.next();
				name = name.replaceAll("\\s*,\\s*", "\n");
				name = name.replaceAll("[\\]\\[]", "");
				names2.add(name);
			}

			// The dialog receives the sorted list of distinct names.
			MIBSelectionDialog md = new MIBSelectionDialog(new Shell(Display.getCurrent().getActiveShell()), names);
			md.setBlockOnOpen(true);
			md.open();
		}
	}

	/**
	 * Context menu action letting the user pick which modules the tree shows; its choice replaces
	 * m_selectedMIBs and the MIB filter.
	 */
	public class SelectMIBsToDisplayAction extends Action
	{

		private MibLoader	m_ml	= null;

		public SelectMIBsToDisplayAction(MibLoader ml)
		{
			setId("SelectMIBs");
			setText("Select MIBs to display ...");
			m_ml = ml;
		}

		/**
		 * @see Action#run
		 */
		@Override
		public void run()
		{
			Mib[] mibs = m_ml.getAllMibs();
			List<String> mibNamesSorted = new ArrayList<String>();
			for(int i = 0; i < mibs.length; i++)
			{
				Mib mib = mibs[i];
				if(mib != null)
				{
					if(mibNamesSorted.contains(mib.getName()) == false)
						mibNamesSorted.add(mib.getName());
				}
			}
			Collections.sort(mibNamesSorted);

			// The dialog starts with the current m_selectedMIBs as its selection.
			MIBSelectionDialog md = new MIBSelectionDialog(new Shell(Display.getCurrent().getActiveShell()), mibNamesSorted, m_selectedMIBs);
			md.setBlockOnOpen(true);
			int res = md.open();
			if(res == Dialog.OK)
			{
				// Cancel changes nothing; OK replaces the set, and an empty selection removes the
				// MIB filter so every module shows again.
				m_selectedMIBs = new TreeSet<String>(md.getSelection());
				if(m_selectedMIBs.size() == 0)
				{
					m_treeFilters.remove(FILTER_BY_MIB);
				}
				else
				{
					MIBTreeFilter mtf = new MIBTreeFilter(m_selectedMIBs);
					m_treeFilters.put(FILTER_BY_MIB, mtf);
				}
				updateTree();
			}
		}
	}

	/**
	 * Appends one line per log entry, prefixed by its kind and giving file name, line, column and
	 * message; a line already in the buffer is not added again.
	 */
	private void addErrors(StringBuffer Errors, File mibFile, MibLoaderException me)
	{
		MibLoaderLog log = me.getLog();
		Iterator it = log.entries();
		while(it.hasNext())
		{
			MibLoaderLog.LogEntry le = (MibLoaderLog.LogEntry) it.next();
			StringBuilder sb = new StringBuilder();
			// Entry kinds other than the three listed get no prefix but are still reported.
			switch(le.getType())
			{
				case MibLoaderLog.LogEntry.ERROR:
					sb.append("ERROR - ");
					break;
				case MibLoaderLog.LogEntry.INTERNAL_ERROR:
					sb.append("IERROR - ");
					break;
				case MibLoaderLog.LogEntry.WARNING:
					sb.append("WARN - ");
					break;
			}
			sb.append("File: ").append(mibFile.getName()).append(" line:").append(le.getLineNumber()).append(" col:").append(le.getColumnNumber()).append(" : ")
						.append(le.getMessage()).append("\n");

			// avoid duplicates - especially when we load whole directory
			if(Errors.indexOf(sb.toString()) == -1)
			{
				Errors.append(sb);
			}
		}
	}

	/**
	 * Starts the browser without the workbench, on the default display.
	 */
	public static void main(String[] args)
	{
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// No workbench runs here: UI jobs run at once, and the open shell is the active one the
		// browser centres on.
		UIJobManager.getTestInstance();
		shell.open();
		// The browser is built while the helper shell is open and active, then that shell is
		// disposed before the browser window is shown.
		MIBBrowser db = new MIBBrowser();
		shell.dispose();
		db.open();
		// Events are dispatched until the browser shell is disposed, then the JVM exits.
		while(!db.m_shell.isDisposed())
			if(!Display.getDefault().readAndDispatch())
				Display.getDefault().sleep();
		System.exit(0);
	}

	/**
	 * Double clicking a walk row selects the deepest tree node whose OID is a prefix of the row's
	 * OID, as the table's "Search in the tree" entry does.
	 */
	@Override
	public void doubleClick(DoubleClickEvent arg0)
	{
		Object obj = arg0.getSource();
		if(obj instanceof TableViewer)
		{
			TableViewer tv = (TableViewer)obj;
			StructuredSelection selection = (StructuredSelection) tv.getSelection();

			VariableBinding vb = (VariableBinding) selection.getFirstElement();
			// An OID with no matching node at any length is shortened to its first part and the
			// loop ends with no selection change.
			String oid = vb.getOid().toString();

			// strip trailing OID parts until a tree node matches
			while(searchInTree(oid) == null && oid.indexOf('.') != -1)
			{
				oid = oid.substring(0, oid.lastIndexOf('.'));
			}
		}		
	}
}
