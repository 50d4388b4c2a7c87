/*
 * Builds an Eclipse view of up to five sections: policies, assignment groups, packages, actions
 * and node groups. Each section pairs a source tree with an export tree, and the >> and << buttons
 * move elements between them. Export then writes the chosen elements into subfolders of a
 * directory the user picks. The source trees come from repository and provider singletons, while
 * each export tree is a private root that holds clones placed at the same paths as their sources.
 * Every add or remove that touches policies, packages or assignments runs identifyUnresolvedLinks
 * again over the assignment export tree, which updates link flags, icons, the broken-links label
 * and the Resolve button. All buttons share widgetSelected, which ends with checkButtons.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.editors.OpenFileAction;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.policies.AssignmentTreeProvider;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.policies.ViewLabelProviderMPIExport;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.IRefreshListener;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.ExportActionGroup;
import com.britevio.boom.gui.views.actions.ExportPolicyAction;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.RefreshTreeAction;
import com.britevio.boom.gui.views.actions.SelectAssignmentInTreeAction;
import com.britevio.boom.gui.views.actions.SelectBinaryInTreeAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.actions.ShowRelatedPolicyInfosAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.ZIP;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;

/**
 * The view is its own listener for disposal, double clicks, button presses, tree selection changes
 * and section expansion, so each handler tells its sources apart by the string data set on the
 * viewer or the button.
 */
public class ExportMPIView extends ViewPart implements DisposeListener, IDoubleClickListener, SelectionListener, ISelectionChangedListener, IExpansionListener {
	
	// ViewPart ID
	public final static String ID = "com.britevio.boom.gui.views.exportmpiview";
	/**
	 * Set in the constructor, so it always refers to the view built most recently, and getInstance
	 * returns null until one is built; the context menus and the worker actions reach the view
	 * through it.
	 */
	private static ExportMPIView	m_instance = null;		// the view instance - for exposed methods
	/**
	 * Static, so the folder last chosen for an export outlives a single view instance and becomes
	 * the start folder of the next DirectoryDialog.
	 */
	private static String m_lastDirSelected = null;

	// conflict map
	private Map<String, List<GroupTreeObject>> m_conflicts = null;
	
	// tree viewer
	private STreeViewer m_tv_pol = null;
	/**
	 * Public, unlike the other viewers; like every viewer here it is built only when the user
	 * holds the rights for its section and stays null otherwise.
	 */
	public TreeViewer m_tv_pol4Export = null;
	private STreeViewer m_tv_asn = null;
	private TreeViewer m_tv_asn4Export = null;
	private STreeViewer m_tv_bin = null;
	private TreeViewer m_tv_bin4Export = null;
	private STreeViewer m_tv_act = null;
	private TreeViewer m_tv_act4Export = null;
	private STreeViewer m_tv_node = null;
	private TreeViewer m_tv_node4Export = null;
	/**
	 * Kept in a field so that dispose can unregister the same listener instance it registered with
	 * the node list view.
	 */
	private IRefreshListener m_nodeListRefresh = null;	// linked refresh registered with the node list view
	
	// data roots
	private GroupTreeObject m_polRoot = null;
	private GroupTreeObject m_asnRoot = null;
	private GroupTreeObject m_binRoot = null;
	private GroupTreeObject m_actRoot = null;
	private GroupTreeObject m_nodRoot = null;
	/**
	 * The five export roots are plain folders named "root" created in the section builders;
	 * addElement rebuilds the source paths beneath them and hangs clones there instead of the
	 * source objects.
	 */
	private GroupTreeObject m_pol4ExportRoot = null;
	private GroupTreeObject m_asn4ExportRoot = null;
	private GroupTreeObject m_bin4ExportRoot = null;
	private GroupTreeObject m_act4ExportRoot = null;
	private GroupTreeObject m_nod4ExportRoot = null;
	
	// GUI related elements
	private GUIDisplayElements	m_gui = null;				// gui helpers
	private ScrolledComposite m_sc = null;
	private FormToolkit	m_toolkit = null;
	private Composite	m_compInView = null;
	private	Composite	m_mainComp = null;
	private Section m_polSection = null;
	private Section m_asnSection = null;
	private Section m_binSection = null;
	private Section m_actSection = null;
	private Section m_nodSection = null;
	/**
	 * Created only in the assignment section, hidden at first; identifyUnresolvedLinks shows it
	 * with the current count of broken links.
	 */
	public Label m_brokenLinks_Field = null;
	
	// buttons
	private Button m_add_pol_btn = null;
	private Button m_add_asn_btn = null;
	private Button m_add_bin_btn = null;
	private Button m_add_act_btn = null;
	private Button m_add_nod_btn = null;
	private Button m_remove_pol_btn = null;
	private Button m_remove_asn_btn = null;
	private Button m_remove_bin_btn = null;
	private Button m_remove_act_btn = null;
	private Button m_remove_nod_btn = null;
	/**
	 * Exists only when the assignment section was built; it is enabled exactly while the
	 * assignment export tree has broken links.
	 */
	private Button m_resolveLinks_btn = null;
	private Button m_clear_btn = null;
	private Button m_selectAll_btn = null;
	private Button m_export_btn = null;

	// GUI sizes
	private static GridData m_gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true);
	static {
		// This GridData holds the size hints that every tree in the view gets its own copy of.
		m_gd_tree.heightHint = 200;
		m_gd_tree.widthHint = 150;
	}

	/**
	 * Every tree gets a fresh GridData because SWT layout data must not be shared between
	 * controls; the static template only supplies the height and width hints.
	 */
	private static GridData createTreeGridData() {
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = m_gd_tree.heightHint;
		gd.widthHint = m_gd_tree.widthHint;
		return gd;
	}

	// tree viewer data mark
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	/**
	 * These markers are stored on each viewer under the TREE_VIEWER_TYPE key, and the shared
	 * listeners read them back to know which tree fired and which rules apply; they are compared
	 * with equals, so only their values matter.
	 */
	public static String POLICY = "POLICY";
	public static String POLICY_4EXPORT = "POLICY_4EXPORT";
	public static String ASSIGNMENT = "ASSIGNMENT";
	public static String ASSIGNMENT_4EXPORT = "ASSIGNMENT_4EXPORT";
	public static String BINARY = "BINARY";
	public static String BINARY_4EXPORT = "BINARY_4EXPORT";
	public static String ACTION = "ACTION";
	public static String ACTION_4EXPORT = "ACTION_4EXPORT";
	public static String NODE = "NODE";
	public static String NODE_4EXPORT = "NODE_4EXPORT";

	// buttons data mark
	public static String ADD_POL_BTN = "ADD_POL_BTN";
	/**
	 * Each button carries one of these strings as its data, and widgetSelected compares the data
	 * with them; the stored value is what counts, not the constant's name.
	 */
	public static String ADD_ASN_BTN = "ADD_ASN_BTN";
	public static String ADD_BIN_BTN = "ADD_BIN_BTN";
	public static String ADD_ACTION_BTN = "ADD_ACTTION_BTN";
	public static String ADD_NODE_BTN = "ADD_NODE_BTN";
	public static String REMOVE_POL_BTN = "REMOVE_POL_BTN";
	public static String REMOVE_ASN_BTN = "REMOVE_ASN_BTN";
	public static String REMOVE_BIN_BTN = "REMOVE_BIN_BTN";
	public static String REMOVE_ACTION_BTN = "REMOVE_ACTTION_BTN";
	public static String REMOVE_NODE_BTN = "REMOVE_NODE_BTN";
	public static String RESOLVE_LINKS_BTN = "RESOLVE_LINKS_BTN";
	public static String CLEAR_BTN = "CLEAR_BTN";
	public static String SELECT_ALL_BTN = "SELECT_ALL_BTN";
	public static String EXPORT_BTN = "EXPORT_BTN";
	
	
	//the export directories
	private File m_exportDir_pol = null;
	/**
	 * The five export folders are reset to null at the start of exportMPI and set by
	 * createExportDirectory; a section is exported only when its folder is non-null.
	 */
	private File m_exportDir_act = null;
	private File m_exportDir_asn = null;
	private File m_exportDir_bin = null;
	private File m_exportDir_nod = null;
	

	/**
	 * This is a view to export packages/policies or mpi
	 */
	public ExportMPIView() {
		// Records this view in the static instance field before SWT builds any controls.
		super();
		m_instance = this;
	}



	// ===================================================================================
	// =============== HERE START THE STANDARD VIEW METHODS ==============================
	// ===================================================================================
	
	/**
	 * returns this view instance
	 * @return
	 */
	public static ExportMPIView getInstance() {
		// Returns null until a view has been constructed.
		return m_instance;
	}
	
	
	
	/**
	 * standard createPartControl right before view is build - called by ViewPart
	 */
	public void createPartControl(Composite parent) {
		// Order matters here: the conflict map must exist before createBinarySection hands it to
		// the package export label provider, and all sections must exist before the scrolled
		// composite measures its content for the minimum size.
		setTitleImage(BMUI.IMAGE_EXPORT);
		m_gui = new GUIDisplayElements();
		m_toolkit = BMUI.getFormToolkit(Display.getCurrent());
		
		//initialize conflict map
		m_conflicts = new HashMap<String, List<GroupTreeObject>>();
		
		// outer composite
		m_compInView = new Composite(parent, SWT.NONE);
		// Zero margins let the scrolled area and the button row sit flush with the view edges.
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compInView.setLayout(gl);
		m_compInView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// scrolled composite
		m_sc = new ScrolledComposite(m_compInView, SWT.H_SCROLL | SWT.V_SCROLL);
		// Expanding in both directions fills the view, and the minimum size set below makes the
		// scroll bars appear once the view is smaller than the sections.
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout());
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// main composite
		m_mainComp =  new Composite(m_sc, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginBottom = 10;
		gl.marginTop = 10;
		gl.marginWidth = 10;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// create sections
		createPolicySection(m_mainComp);
		createAssignSection(m_mainComp);
		createBinarySection(m_mainComp);
		createActionSection(m_mainComp);
		createNodeSection(m_mainComp);
		
		// add main comp to scrollcomposite
		m_sc.setContent(m_mainComp);
		// The minimum size is the preferred size of all sections at this moment;
		// expansionStateChanged computes it again when sections open or close.
		m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT,SWT.DEFAULT, true));

		
		// line 
		Composite compLine = new Composite(m_compInView, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Label line = new Label(compLine, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// buttons composite
		Composite compBtn = new Composite(m_compInView, SWT.NONE);
		// Three equal columns, one for each of the Select All, Clear All and Export buttons.
		gl = new GridLayout(3, true);
		gl.marginHeight = 0;
		gl.marginBottom = 5;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
			
		// select all button
		m_selectAll_btn = m_gui.addButton(compBtn, SELECT_ALL_BTN, "&Select All", true, 90 , 30, SWT.NONE, this);
		m_selectAll_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		// clear all button
		m_clear_btn = m_gui.addButton(compBtn, CLEAR_BTN, "&Clear All", true, 90 , 30, SWT.NONE, this);
		m_clear_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		// export button
		m_export_btn = m_gui.addButton(compBtn, EXPORT_BTN, "&Export", false, 90 , 30, SWT.NONE, this);
		m_export_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		// check buttons
		checkButtons();	
	}
	
	
	
	// policy section
	public void createPolicySection(Composite parent) {
		// Builds a three-column client of source tree, a column with the >> and << buttons, and
		// the export tree; without policy rights the section is collapsed and disabled and its
		// viewers, buttons and roots stay null, which the null guards in processAddElements and
		// refreshTree rely on.
		m_polSection = m_toolkit.createSection(parent,
			Section.TWISTIE | Section.SHORT_TITLE_BAR | Section.EXPANDED);
		m_polSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_polSection.addExpansionListener(this);
		// section title
		setSectionTitle(ExportMPIView.POLICY);
		
		Composite sectionClient = m_toolkit.createComposite(m_polSection, SWT.NONE);
		sectionClient.setLayout(new GridLayout(3, false));
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Any right level above DISABLED is enough to show the section; the same test gates every
		// section.
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) > UserRight.DISABLED) {
			// tree viewer
			m_tv_pol = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_pol.getTree().setLayoutData(createTreeGridData());	
			m_tv_pol.setData(TREE_VIEWER_TYPE, POLICY);
			m_tv_pol.setUseHashlookup(true);
			m_tv_pol.setContentProvider(new ViewContentProvider());	
			m_tv_pol.setLabelProvider(new ViewLabelProvider(null, null));
			m_polRoot = PolicyTreeProvider.getInstance().createPolicyTree();
			m_tv_pol.setInput(m_polRoot);
			m_tv_pol.expandToLevel(2);
			m_tv_pol.addSelectionChangedListener(this);
			m_tv_pol.addDoubleClickListener(this);
			createCM(m_tv_pol);
					
			// add/remove buttons
			Composite btnComp = new Composite(sectionClient, SWT.NONE);
			btnComp.setLayout(new GridLayout(1, false));
			btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			m_add_pol_btn = m_gui.addButton(btnComp, ADD_POL_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
			m_remove_pol_btn = m_gui.addButton(btnComp, REMOVE_POL_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);
					
			// export tree viewer
			m_tv_pol4Export = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_pol4Export.getTree().setLayoutData(createTreeGridData());	
			m_tv_pol4Export.setData(TREE_VIEWER_TYPE, POLICY_4EXPORT);
			m_tv_pol4Export.setUseHashlookup(true);
			m_tv_pol4Export.setContentProvider(new ViewContentProvider());	
			m_tv_pol4Export.setLabelProvider(new ViewLabelProviderMPIExport(null, m_tv_pol4Export));
			// A fresh, empty folder root; addElement creates the folders of each added element's
			// path beneath it.
			m_pol4ExportRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			m_tv_pol4Export.setInput(m_pol4ExportRoot);
			m_tv_pol4Export.addSelectionChangedListener(this);
			m_tv_pol4Export.addDoubleClickListener(this);
			createCM_4Export(m_tv_pol4Export);
		} else {
			m_polSection.setExpanded(false);
			m_polSection.setEnabled(false);
		}
		
		// The client is attached in both branches so a disabled section still has its empty
		// composite.
		m_polSection.setClient(sectionClient);
	}
	
	
		
	// assignment sections
	public void createAssignSection(Composite parent) {
		// Builds the assignment group section the same way as the policy section, with an extra
		// row for the broken-links label and the Resolve button.
		m_asnSection = m_toolkit.createSection(parent,
			Section.TWISTIE | Section.SHORT_TITLE_BAR | Section.EXPANDED );
		m_asnSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_asnSection.addExpansionListener(this);
		// section title
		setSectionTitle(ASSIGNMENT);
		
		Composite sectionClient = m_toolkit.createComposite(m_asnSection, SWT.NONE);
		sectionClient.setLayout(new GridLayout(3, false));
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Requires assignment, binary and policy rights together, because link checking and
		// resolving read the policy and package trees.
		if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) > UserRight.DISABLED &&
			Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.DISABLED &&
			Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) > UserRight.DISABLED) {

			// tree viewer
			m_tv_asn = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_asn.getTree().setLayoutData(createTreeGridData());
			m_tv_asn.setData(TREE_VIEWER_TYPE, ASSIGNMENT);
			m_tv_asn.setUseHashlookup(true);
			m_tv_asn.setContentProvider(new ViewContentProvider());
			m_tv_asn.setLabelProvider(new ViewLabelProvider(null, m_tv_asn));
			m_asnRoot = AssignmentTreeProvider.getInstance().createAssignmentTree();
			m_tv_asn.setInput(m_asnRoot);
			m_tv_asn.expandToLevel(2);
			m_tv_asn.addSelectionChangedListener(this);
			m_tv_asn.addDoubleClickListener(this);
			createCM(m_tv_asn);
			
			// buttons
			Composite btnComp = new Composite(sectionClient, SWT.NONE);
			btnComp.setLayout(new GridLayout(1, false));
			btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			m_add_asn_btn = m_gui.addButton(btnComp, ADD_ASN_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
			m_remove_asn_btn = m_gui.addButton(btnComp, REMOVE_ASN_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);
	
			// export tree viewer
			m_tv_asn4Export = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_asn4Export.getTree().setLayoutData(createTreeGridData());
			m_tv_asn4Export.setData(TREE_VIEWER_TYPE, ASSIGNMENT_4EXPORT);
			m_tv_asn4Export.setUseHashlookup(true);
			m_tv_asn4Export.setContentProvider(new ViewContentProvider());	
			m_tv_asn4Export.setLabelProvider(new ViewLabelProviderMPIExport(null, m_tv_asn4Export));
			m_asn4ExportRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			m_tv_asn4Export.setInput(m_asn4ExportRoot);
			m_tv_asn4Export.addSelectionChangedListener(this);
			m_tv_asn4Export.addDoubleClickListener(this);
			createCM_4Export(m_tv_asn4Export);
			
			// resolve links controls
            Composite comp = new Composite(sectionClient, SWT.NONE);
            comp.setLayout( new GridLayout(2, false));
            GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 3, 1);
            comp.setLayoutData(gd);
            // The label starts hidden with placeholder text; identifyUnresolvedLinks replaces the
            // text with the real count.
            m_brokenLinks_Field = m_gui.addTextField(comp, null, "0 broken links!       ", 1, 1, 1, SWT.NONE, BMUI.font_arial7);
            m_brokenLinks_Field.setForeground(BMUI.color_critical);
            ((GridData)m_brokenLinks_Field.getLayoutData()).horizontalAlignment = SWT.LEFT;
            m_brokenLinks_Field.setVisible(false);
            m_resolveLinks_btn = m_gui.addButton(comp, RESOLVE_LINKS_BTN, "Resolve broken Links", false, 120, 10, 1, SWT.NONE, this);
		} else {
			m_asnSection.setExpanded(false);
			m_asnSection.setEnabled(false);
		}

		m_asnSection.setClient(sectionClient);
	}
	
	
	// binary sections
	public void createBinarySection(Composite parent) {
		// Builds the package section; unlike the others it also reacts when its source tree is
		// refreshed.
		m_binSection = m_toolkit.createSection(parent,
			Section.TWISTIE | Section.SHORT_TITLE_BAR | Section.EXPANDED);
		m_binSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_binSection.addExpansionListener(this);
		setSectionTitle(BINARY);
		
		Composite sectionClient = m_toolkit.createComposite(m_binSection, SWT.NONE);
		sectionClient.setLayout(new GridLayout(3, false));
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.DISABLED) {

			// tree viewer
			m_tv_bin = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_bin.getTree().setLayoutData(createTreeGridData());
			m_tv_bin.setData(TREE_VIEWER_TYPE, BINARY);
			m_tv_bin.setUseHashlookup(true);
			m_tv_bin.setContentProvider(new ViewContentProvider());
			m_tv_bin.setLabelProvider(new ViewLabelProvider(null, null));
			// The source package tree is taken straight from the repository singleton.
			m_binRoot = Repository.getInstance().getBinaryTree();
			m_tv_bin.setInput(m_binRoot);
			m_tv_bin.expandToLevel(2);
			m_tv_bin.addSelectionChangedListener(this);
			m_tv_bin.addDoubleClickListener(this);
			createCM(m_tv_bin);
			// After the source package tree refreshes, each package export element missing from
			// the updated tree is recorded as a conflict, then the export tree is redrawn so its
			// label provider, which shares the conflict map, sees the result.
			m_tv_bin.addRefreshListener(new IRefreshListener() {
				public void linkedRefresh(GroupTreeObject updatedGTO) {
					validateExportTrees(BINARY_4EXPORT, updatedGTO, m_bin4ExportRoot);
					refreshTree(m_tv_bin4Export, m_bin4ExportRoot);
				}
			});
			
			// add/remove buttons
			Composite btnComp = new Composite(sectionClient, SWT.NONE);
			btnComp.setLayout(new GridLayout(1, false));
			btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			m_add_bin_btn = m_gui.addButton(btnComp, ADD_BIN_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
			m_remove_bin_btn = m_gui.addButton(btnComp, REMOVE_BIN_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);

			// export tree viewer
			m_tv_bin4Export = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_bin4Export.getTree().setLayoutData(createTreeGridData());
			m_tv_bin4Export.setData(TREE_VIEWER_TYPE, BINARY_4EXPORT);
			m_tv_bin4Export.setUseHashlookup(true);
			m_tv_bin4Export.setContentProvider(new ViewContentProvider());	
			// The only export label provider that receives m_conflicts, so conflicts show up only
			// in the package export tree.
			m_tv_bin4Export.setLabelProvider(new ViewLabelProviderMPIExport(null, m_tv_bin4Export, m_conflicts));
			m_bin4ExportRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			m_tv_bin4Export.setInput(m_bin4ExportRoot);
			m_tv_bin4Export.addSelectionChangedListener(this);
			m_tv_bin4Export.addDoubleClickListener(this);
			createCM_4Export(m_tv_bin4Export);
		} else {
			m_binSection.setExpanded(false);
			m_binSection.setEnabled(false);
		}

		m_binSection.setClient(sectionClient);
	}
	
	
	// action sections
	public void createActionSection(Composite parent) {
		// Built without the EXPANDED style, so the action section starts collapsed; the node
		// section does the same.
		m_actSection = m_toolkit.createSection(parent,
				Section.TWISTIE | Section.SHORT_TITLE_BAR);
		m_actSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_actSection.addExpansionListener(this);
		setSectionTitle(ACTION);
		
		Composite sectionClient = m_toolkit.createComposite(m_actSection, SWT.NONE);
		sectionClient.setLayout(new GridLayout(3, false));
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) > UserRight.DISABLED) {
			
			// tree viewer
			m_tv_act = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_act.getTree().setLayoutData(createTreeGridData());
			m_tv_act.setData(TREE_VIEWER_TYPE, ACTION);
			m_tv_act.setUseHashlookup(true);
			m_tv_act.setContentProvider(new ViewContentProvider());
			m_tv_act.setLabelProvider(new ViewLabelProvider(null, null));
			m_actRoot = Repository.getInstance().getActionTree(m_tv_act);
			m_tv_act.setInput(m_actRoot);
			// Only the first level is expanded here, and refreshTree likewise never auto-expands
			// the action export tree.
			m_tv_act.expandToLevel(1);
			m_tv_act.addSelectionChangedListener(this);
			m_tv_act.addDoubleClickListener(this);
			createCM(m_tv_act);
			
			// add/remove buttons
			Composite btnComp = new Composite(sectionClient, SWT.NONE);
			btnComp.setLayout(new GridLayout(1, false));
			btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			m_add_act_btn = m_gui.addButton(btnComp, ADD_ACTION_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
			m_remove_act_btn = m_gui.addButton(btnComp, REMOVE_ACTION_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);
	
			// export tree
			m_tv_act4Export = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_act4Export.getTree().setLayoutData(createTreeGridData());
			m_tv_act4Export.setData(TREE_VIEWER_TYPE, ACTION_4EXPORT);
			m_tv_act4Export.setUseHashlookup(true);
			m_tv_act4Export.setContentProvider(new ViewContentProvider());	
			m_tv_act4Export.setLabelProvider(new ViewLabelProviderMPIExport(null, m_tv_act4Export));
			m_act4ExportRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			m_tv_act4Export.setInput(m_act4ExportRoot);
			m_tv_act4Export.addSelectionChangedListener(this);
			m_tv_act4Export.addDoubleClickListener(this);
			createCM_4Export(m_tv_act4Export);
		} else {
			m_actSection.setExpanded(false);
			m_actSection.setEnabled(false);
		}

		m_actSection.setClient(sectionClient);
	}
	
	
	// node group section
	public void createNodeSection(Composite parent) {
		// Builds the node group section; its source tree is a wrapper root holding a clone of the
		// repository node group tree.
		m_nodSection = m_toolkit.createSection(parent,
				Section.TWISTIE | Section.SHORT_TITLE_BAR);
		m_nodSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_nodSection.addExpansionListener(this);
		setSectionTitle(NODE);
		
		Composite sectionClient = m_toolkit.createComposite(m_nodSection, SWT.NONE);
		sectionClient.setLayout(new GridLayout(3, false));
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED) {

			// tree viewer
			m_tv_node = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_node.getTree().setLayoutData(createTreeGridData());
			m_tv_node.setData(TREE_VIEWER_TYPE, NODE);
			m_tv_node.setUseHashlookup(true);
			m_tv_node.setContentProvider(new ViewContentProvider());
			m_tv_node.setLabelProvider(new StyledTreeLabelProvider());
			// The wrapper root holds the cloned repository tree as its child; Select All looks up
			// the folder "_Groups" beneath this wrapper.
			m_nodRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			GroupTreeObject nodeRoot = Repository.getInstance().getNodeGroupTree();
			if (nodeRoot != null) {
				try {
					// Cloning keeps the view's tree apart from the repository's object; a failed
					// clone leaves the wrapper empty.
					m_nodRoot.addElement(nodeRoot.clone());
				} catch (CloneNotSupportedException e1) {
					//cant happen
				}
			}
			m_tv_node.setInput(m_nodRoot);
			m_tv_node.expandToLevel(1);
			m_tv_node.addSelectionChangedListener(this);
			m_tv_node.addDoubleClickListener(this);
			try {
				// Registers a linked refresh on the node list view's tree and keeps the listener
				// for dispose; any Throwable, such as no node list view instance, just skips the
				// linked refresh.
				NodeListView.getInstance().m_treeViewer.addRefreshListener(m_nodeListRefresh = new IRefreshListener() {
					public void linkedRefresh(GroupTreeObject updatedGTO) {
						refreshTree(m_tv_node, m_nodRoot);
					}
				});
			} catch (Throwable e1) {
				// node list view not available - no linked refresh
			}
			createCM(m_tv_node);
			
			// add/remove buttons
			Composite btnComp = new Composite(sectionClient, SWT.NONE);
			btnComp.setLayout(new GridLayout(1, false));
			btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			m_add_nod_btn = m_gui.addButton(btnComp, ADD_NODE_BTN, " >> ", false, 120, 10, 1, SWT.NONE, this);
			m_remove_nod_btn = m_gui.addButton(btnComp, REMOVE_NODE_BTN, " << ", false, 120, 10, 1, SWT.NONE, this);
	
			// export tree
			m_tv_node4Export = new STreeViewer(sectionClient, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
			m_tv_node4Export.getTree().setLayoutData(createTreeGridData());
			m_tv_node4Export.setData(TREE_VIEWER_TYPE, NODE_4EXPORT);
			m_tv_node4Export.setUseHashlookup(true);
			m_tv_node4Export.setContentProvider(new ViewContentProvider());	
			m_tv_node4Export.setLabelProvider(new ViewLabelProviderMPIExport(null, m_tv_node4Export));
			m_nod4ExportRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			m_tv_node4Export.setInput(m_nod4ExportRoot);
			m_tv_node4Export.addSelectionChangedListener(this);
			m_tv_node4Export.addDoubleClickListener(this);
			createCM_4Export(m_tv_node4Export);
		} else {
			m_nodSection.setExpanded(false);
			m_nodSection.setEnabled(false);
		}
		
		m_nodSection.setClient(sectionClient);
	}
	


	// context menus
	public void createCM(final TreeViewer tv) {
		// Builds the context menu of a source tree; because remove-all-when-shown is set, the
		// listener rebuilds the entries on every opening from the tree type and the first selected
		// element, and nothing is shown for an empty tree.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(tv.getControl());
		tv.getControl().setMenu(menu);
		// Registering with the site lets menu contributions from extensions join this menu.
		getSite().registerContextMenu(menuMgr, tv);
	    menuMgr.setRemoveAllWhenShown(true);
	    menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				if (tv == null)
					return;
				
				int iCount = tv.getTree().getItemCount();
				if (iCount > 0) {
					String treeTYPE = (String)tv.getData(TREE_VIEWER_TYPE);
					StructuredSelection ssel = (StructuredSelection)tv.getSelection();
					Object o = ssel.getFirstElement();
					try {
						manager.add(new RefreshTreeAction(tv, null, null, null));
						// Policy leaves get open, select-in-tree and related-information actions;
						// policy folders get only refresh and expand or collapse.
						if (treeTYPE.equals(POLICY)) {
							if (o != null && o instanceof GroupTreeObjectLast) {
								manager.add(new Separator());
								manager.add(new OpenPolicyAction(tv, true));
								manager.add(new SelectPolicyInTreeAction(tv));
								manager.add(new ShowRelatedPolicyInfosAction(tv, Display.getCurrent().getActiveShell()));
							}
						} else if (treeTYPE.equals(ASSIGNMENT)) {
							// Monitor and message links point to policies, so they get
							// SelectPolicyInTree; package links get SelectBinaryInTree; an
							// assignment group of policy type gets SelectAssignmentInTree by its
							// name.
							if (o != null && o instanceof GroupTreeObjectLast) {
								GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
								if (!gtol.getType().equals(BMUI.type_mon) && !gtol.getType().equals(BMUI.type_msg)) {
									if (gtol.getType().equals(BMUI.type_assignment_bin)) {
										manager.add(new Separator());
										manager.add(new SelectBinaryInTreeAction(tv));
									}
								} else {
									manager.add(new Separator());
									manager.add(new SelectPolicyInTreeAction(tv));
								}
							} else if (o != null && o instanceof GroupTreeObject) {
								GroupTreeObject gto = (GroupTreeObject)o;
								if (gto.getType().equals(BMUI.type_assignment_pol)) {
									manager.add(new Separator());
									manager.add(new SelectAssignmentInTreeAction(gto.getName()));
								}
							}
						} else if (treeTYPE.equals(BINARY)) {
							// A package file leaf can be opened in the workbench, while a package
							// group can be selected in the package tree by its name.
							if (o != null && o instanceof GroupTreeObjectLast) {
								manager.add(new Separator());
								manager.add(new OpenFileAction(m_instance.getSite().getWorkbenchWindow(), ssel));
							} else if (o != null && o instanceof GroupTreeObject) {
								GroupTreeObject gto = (GroupTreeObject)o;
								if (gto.getType().equals(BMUI.type_assignment_bin)) {
									manager.add(new Separator());
									manager.add(new SelectBinaryInTreeAction(gto.getName()));
								}
							}
						}
						manager.add(new Separator());
						manager.add(new ExpandCollapseAction(tv, "ExpandAll"));
						manager.add(new ExpandCollapseAction(tv, "CollapseAll"));
					} catch (RuntimeException e) {
						RTLogger.print(5, "Error creating context menu", e);
					}
				}
			}
	    });
	}

	// context menus
	public void createCM_4Export(final TreeViewer tv) {
		// Builds the context menu of an export tree like createCM, but the assignment export tree
		// always gets a separator and a ResolveLinks entry, and package groups in the package
		// export tree also get UpdatePackage.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(tv.getControl());
		tv.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tv);
	    menuMgr.setRemoveAllWhenShown(true);
	    menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				if (tv == null)
					return;
				
				int iCount = tv.getTree().getItemCount();
				if (iCount > 0) {
					String treeTYPE = (String)tv.getData(TREE_VIEWER_TYPE);
					StructuredSelection ssel = (StructuredSelection)tv.getSelection();
					Object o = ssel.getFirstElement();
					try {
						manager.add(new RefreshTreeAction(tv, null, null, null));
						if (treeTYPE.equals(ExportMPIView.POLICY_4EXPORT)) {
							if (o != null && o instanceof GroupTreeObjectLast) {
								manager.add(new Separator());
								manager.add(new OpenPolicyAction(tv, true));
								manager.add(new SelectPolicyInTreeAction(tv));
								manager.add(new ShowRelatedPolicyInfosAction(tv, Display.getCurrent().getActiveShell()));
							}
						} else if (treeTYPE.equals(ASSIGNMENT_4EXPORT)) {
							manager.add(new Separator());
							if (o != null && o instanceof GroupTreeObjectLast) {
								GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
								if (!gtol.getType().equals(BMUI.type_mon) && !gtol.getType().equals(BMUI.type_msg)) {
									if (gtol.getType().equals(BMUI.type_assignment_bin)) {
										manager.add(new SelectBinaryInTreeAction(tv));
									}
								} else {
									manager.add(new SelectPolicyInTreeAction(tv));
								}
							} else if (o != null && o instanceof GroupTreeObject) {
								GroupTreeObject gto = (GroupTreeObject)o;
								if (gto.getType().equals(BMUI.type_assignment_pol)) {
									manager.add(new SelectAssignmentInTreeAction(gto.getName()));
								}
							}
							// This constructor collects the broken links among the current
							// assignment export selection and disables the entry when there are
							// none.
							manager.add(new ResolveLinks(m_instance));
						} else if (treeTYPE.equals(BINARY_4EXPORT)) {
							if (o != null && o instanceof GroupTreeObjectLast) {
								manager.add(new Separator());
								manager.add(new OpenFileAction(m_instance.getSite().getWorkbenchWindow(), ssel));
							} else if (o != null && o instanceof GroupTreeObject) {
								GroupTreeObject gto = (GroupTreeObject)o;
								if (gto.getType().equals(BMUI.type_assignment_bin)) {
									manager.add(new Separator());
									// Offered only on package groups, so Update re-adds the
									// selected packages from the source tree.
									manager.add(new UpdatePackage(m_instance, gto));
									manager.add(new SelectBinaryInTreeAction(gto.getName()));
								}
							}
						}
						manager.add(new Separator());
						manager.add(new ExpandCollapseAction(tv, "ExpandAll"));
						manager.add(new ExpandCollapseAction(tv, "CollapseAll"));
					} catch (RuntimeException e) {
						RTLogger.print(5, "Error creating context menu", e);
					}
				}
			}
	    });
	}
	
	
	
	// ===================================================================================
	// =============== HERE START THE SPEZIAL METHODS FOR THIS VIEW =====================
	// ===================================================================================
	
	/**
	 * process the add elements button - adds selected elements from the import tree to the export tree
	 * @param tv
	 * @param tv_export
	 * @param exportAll
	 */
	@SuppressWarnings("unchecked")
	public void processAddElements(TreeViewer tv, TreeViewer tv_export, boolean exportAll) {
		// Adds the selection of a source tree, or with exportAll its whole top node, to the paired
		// export tree, then redraws it and checks links again; a null viewer returns at once, so
		// Select All skips sections built without rights.
		if (tv == null || tv_export == null)
			return;
		
		// get the selection and their list
		StructuredSelection ssel = null;
		String treeTYPE = (String)tv.getData(TREE_VIEWER_TYPE);
		// Select All uses fixed top nodes: "Policies", "Assignments", "Packages", every child of
		// the action root, and the "_Groups" folder under the node wrapper.
		if (exportAll) {
			if (treeTYPE.equals(POLICY)) {
				ssel = new StructuredSelection(m_polRoot.getFirstChild("Policies"));
			} else if (treeTYPE.equals(ASSIGNMENT)) {
				ssel = new StructuredSelection(m_asnRoot.getFirstChild("Assignments"));
			} else if (treeTYPE.equals(BINARY)) {
				ssel = new StructuredSelection(m_binRoot.getFirstChild("Packages"));
			} else if (treeTYPE.equals(ACTION)) {
				ssel = new StructuredSelection(m_actRoot.getElements());
			} else if (treeTYPE.equals(NODE)) {
				ssel = new StructuredSelection(m_nodRoot.getChild("_Groups", BMUI.type_folder));
			}
		} else
			ssel = (StructuredSelection)tv.getSelection();
		if (ssel != null && !ssel.isEmpty()) {
			Iterator it = ssel.iterator();
			while(it.hasNext()) {
				Object o = it.next();
				// Items that are not GroupTreeObjects are skipped; the type filters below match
				// those in selectionChanged that enable the add buttons.
				if (o instanceof GroupTreeObject) {
					GroupTreeObject selGTO = (GroupTreeObject)o;
					String gtoTYPE = selGTO.getType();
					if (treeTYPE.equals(POLICY)) {
						addElement(tv_export, m_pol4ExportRoot, selGTO);
					} else if (treeTYPE.equals(ASSIGNMENT)) {
						if (gtoTYPE.equals(BMUI.type_toplevel) || gtoTYPE.equals(BMUI.type_assignment_pol)) {
							// since the trees have the same structure add the element with the same path
							addElement(tv_export, m_asn4ExportRoot, selGTO);
						}
					} else if (treeTYPE.equals(BINARY)) {
						// Only top-level folders and whole package groups go across; single files
						// inside a package are ignored.
						if (gtoTYPE.equals(BMUI.type_toplevel) || gtoTYPE.equals(BMUI.type_assignment_bin)) {
							addElement(tv_export, m_bin4ExportRoot, selGTO);
						}
					} else if (treeTYPE.equals(ACTION)) {
						addElement(tv_export, m_act4ExportRoot, selGTO);
					} else if (treeTYPE.equals(NODE)) {
						// Only groups of nodes are exported, never single node leaves.
						if (!(selGTO instanceof GroupTreeObjectLast))
							addElement(tv_export, m_nod4ExportRoot, selGTO);
					}
				}
			}
			
			// refresh trees and check for unresolved links in asn file
			if (treeTYPE.equals(POLICY)) {
				// Adding policies or packages can fix or break assignment links, so every add in
				// these three sections checks the assignment export tree again and redraws it.
				refreshTree(tv_export, m_pol4ExportRoot);
				identifyUnresolvedLinks(m_asn4ExportRoot);
				refreshTree(m_tv_asn4Export, m_asn4ExportRoot);
			} else if (treeTYPE.equals(ASSIGNMENT)) {
				refreshTree(tv_export, m_asn4ExportRoot);
				identifyUnresolvedLinks(m_asn4ExportRoot);
				refreshTree(m_tv_asn4Export, m_asn4ExportRoot);
			} else if (treeTYPE.equals(BINARY)) {
				refreshTree(tv_export, m_bin4ExportRoot);
				identifyUnresolvedLinks(m_asn4ExportRoot);
				refreshTree(m_tv_asn4Export, m_asn4ExportRoot);
			} else if (treeTYPE.equals(ACTION)) {
				// Actions and node groups take no part in assignment links, so only their own
				// export tree is redrawn.
				refreshTree(tv_export, m_act4ExportRoot);
			} else if (treeTYPE.equals(NODE)) {
				refreshTree(tv_export, m_nod4ExportRoot);
			}
		}
	}

	/**
	 * adds a clone of the given element to the export tree at the same path,
	 * replacing an already existing element
	 * @param tv_export
	 * @param exportTreeRoot
	 * @param selected
	 */
	public void addElement(TreeViewer tv_export, GroupTreeObject exportTreeRoot, GroupTreeObject selected) {

		// Looks up an element with the same path and type in the export tree; if found, it is
		// removed and the new clone goes into the same parent, so adding again replaces instead of
		// duplicating; otherwise the parent path is created under the export root.
		if (tv_export == null || exportTreeRoot == null || selected == null)
			return;
		
		String treeTYPE = (String)tv_export.getData(TREE_VIEWER_TYPE);

		// determine parent and duplicates
		GroupTreeObject parentGTO = null;
		GroupTreeObject existingGTO = null;
		if (treeTYPE.equals(ACTION_4EXPORT)) {
			String path = selected.getPath();
			// The source action tree's paths begin with "/Actions" while the export root is named
			// "root", so the prefix is swapped before the lookup: "/Actions/Backup" is searched as
			// "/root/Backup"; other action paths leave nothing to replace.
			if (path.startsWith("/Actions")) {
				path = path.replaceFirst("/Actions", "/root");
				existingGTO = exportTreeRoot.searchPath(path, selected.getType());
			}
		} else
			existingGTO = exportTreeRoot.searchPath(selected.getPath(), selected.getType());
		if (existingGTO != null) {
			parentGTO = existingGTO.getParent();
			parentGTO.removeElement(existingGTO);
		} else {
			try {
				// An exception while creating the path leaves the parent null, and the element is
				// not added.
				parentGTO = GroupTreeObject.createPath(selected.getParentPath(), exportTreeRoot);
				// The created parent takes the type of the source parent, so type checks such as
				// the assignment and package filters see the same type in both trees.
				parentGTO.setType(selected.getParent().getType());
			} catch (Exception e) {
				// no parent could be created - element is not added
			}
		}
		
		if (parentGTO != null) {
		
			try {
				// policies the user is not permitted to read
				List<GroupTreeObjectLast> noPermittedToRead = new LinkedList<GroupTreeObjectLast>();
				
				// clone elements and add to tree
				GroupTreeObject clone = selected.clone();
				if (clone != null) {
					
					// additional step if adding policy groups
					// check if the user has read policy rights to all elements in this group
					if (treeTYPE.equals(POLICY_4EXPORT)) {
						// Every policy leaf the user may not read is taken out of the clone and
						// listed, so only readable policies enter the export tree.
						List<GroupTreeObjectLast> elements =  clone.getAllGTOLs();
						for (GroupTreeObjectLast el : elements) {
							if (!PolicyManager.getInstance().isPermittedPolicyRead(el)) {
								el.getParent().removeElement(el);
								noPermittedToRead.add(el);
							}
						}
					}
					
					// additional step if adding node groups
					// remove the leaf elements
					if (treeTYPE.equals(NODE_4EXPORT))
						clone = removeGTOLs(clone);
					
					// add element to the export tree
					parentGTO.addElement(clone);
					
					// show user a message if he could not add elements
					if (noPermittedToRead.size() > 0) {
						// The blocking dialog lists the policies that were left out and how many
						// there were.
						ShowMessageDialog smd = new ShowMessageDialog(this.getSite().getShell(), "Not permitted elements selected", "You are not permitted to export:", noPermittedToRead.size()+" policies", true, "Continue", noPermittedToRead, "");
						smd.setIconInHeader(BMUI.IMAGE_CRITICAL);
						smd.setBlockOnOpen(true);
						int res = smd.open();
						// A result of 1 takes the clone out of the export tree again and restores
						// any element it replaced.
						if (res == 1) {
							parentGTO.removeElement(clone);
							// Puts back the element that this clone replaced, so the export tree
							// is as it was before the add.
							if (existingGTO != null)
								parentGTO.addElement(existingGTO);
							return;
						}
					}
				}
			} catch (CloneNotSupportedException e) {
				// Logged only; the element is not added.
				RTLogger.print(5, "Error cloning element "+selected.getName(), e );
			}		
		}
	}
	
	/**
	 * removes all GTOL from the given gtol and all its elements
	 * @param gtol
	 * @return
	 */
	public GroupTreeObject removeGTOLs(GroupTreeObject gtol) {
		// Walks all descendants from getAllElements and detaches each leaf from its own parent,
		// leaving only the folder structure; the same object is returned, changed in place, and
		// null returns null.
		if (gtol == null)
			return null;
		
		List<GroupTreeObject> l = gtol.getAllElements();
		Iterator<GroupTreeObject> it = l.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			if (o instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtol2Del = (GroupTreeObjectLast)o;
				gtol2Del.getParent().removeElement(gtol2Del);
			}
		}
		
		return gtol;
	}
	
	
	/**
	 * Detaches each selected export element from its parent and drops it from the conflict list of
	 * this tree type, then checks links again when policies, packages or assignments changed, and
	 * finally redraws the tree; an empty selection returns before any change.
	 */
	public void processRemoveElements(TreeViewer tv_export, GroupTreeObject root4Export) {
		if (tv_export == null || root4Export == null)
			return;
		
		StructuredSelection ssel = (StructuredSelection)tv_export.getSelection();
		if (ssel.isEmpty())
			return;
		
		Iterator it = ssel.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof GroupTreeObject) {
				GroupTreeObject selection = (GroupTreeObject)o;
				selection.getParent().removeElement(selection);
				String treeType = (String)tv_export.getData(TREE_VIEWER_TYPE);
				removeConflict(treeType, selection);
			}
		}

		// if the export tree is any of the trees containing informations of the assignments tree 
		// check for unresolved links
		// refresh the assignment tree if it is not the given one
		String treeTYPE = (String)tv_export.getData(TREE_VIEWER_TYPE);
		if (treeTYPE.equals(POLICY_4EXPORT) ||
			treeTYPE.equals(BINARY_4EXPORT) ||
			treeTYPE.equals(ASSIGNMENT_4EXPORT)) { 
			identifyUnresolvedLinks(m_asn4ExportRoot);
			// When the assignment export tree itself was edited, the final refresh below already
			// redraws it, so it is not redrawn twice.
			if (tv_export != m_tv_asn4Export) 
				refreshTree(m_tv_asn4Export, m_asn4ExportRoot);
		}
	
		// refresh the given tree
		refreshTree(tv_export, root4Export);
	}
	
	
	
	/**
	 * searches through the export assignment tree and identifies broken links
	 * - either the policy or the binary this link points to must exist in the appropriate export tree
	 * if link is broken, the link flag is set to false
	 * and the broken link image is set
	 */
	private void identifyUnresolvedLinks(GroupTreeObject gto) {
		// Links are matched by name, not by full path. Monitor and message leaves look for a
		// policy of the same name and type in the policy export tree, and package leaves for a
		// group of the same name in the package export tree. A match sets the link flag and the
		// normal icon, a miss sets the broken ones; other leaves are left alone. A null root
		// returns before the assignment-only widgets are touched.
		if (gto == null)
			return;
		
		List<GroupTreeObject> elements = new ArrayList<GroupTreeObject>();
		// A single leaf is checked on its own; for a group every element below it is checked.
		if (gto instanceof GroupTreeObjectLast) {
			elements.add(gto);
		} else
			elements = gto.getAllElements();
		for (int i=0; i<elements.size(); i++) {
			GroupTreeObject gto2 = elements.get(i);
			if (gto2 instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)gto2;
				String type = gtol.getTreeObject().getType();
				if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
					GroupTreeObject gto_pol = m_pol4ExportRoot.findElement(gtol.getName(), type);
					if (gto_pol == null) {
						gtol.setLinkOK(false);
						if (type.equals(BMUI.type_mon))
							gtol.setIcon("IMAGE_MON_LNK_BROKEN");
						else
							gtol.setIcon("IMAGE_MSG_LNK__BROKEN");
					} else {
						gtol.setLinkOK(true);
						if (type.equals(BMUI.type_mon))
							gtol.setIcon("IMAGE_MON_LNK");
						else
							gtol.setIcon("IMAGE_MSG_LNK");
					}
				} else if (type.equals(BMUI.type_assignment_bin)) {
					// Package links match the first group with the link's name, so a package group
					// added under any folder satisfies them.
					GroupTreeObject gto_bin = m_bin4ExportRoot.findFirstGroupByName(gtol.getName());
					if (gto_bin == null) {
						gtol.setLinkOK(false);
						gtol.setIcon("IMAGE_PKG_LNK_BROKEN");
					} else {
						gtol.setLinkOK(true);
						gtol.setIcon("IMAGE_PKG_LNK");
					}
				}
			}
		}
		// The count below covers the whole assignment export tree, whichever subtree was passed
		// in. Example: two monitor links, one whose policy is exported, give a count of 1, so the
		// label reads "1 broken links!" and the Resolve button is enabled.
		m_gui.enableField(m_resolveLinks_btn, hasUnresolvedLinks());
		
		// setting count of broken links
		int numOfBrokenLinks = getUnresolvedLinksCount();
		if (numOfBrokenLinks == 0) {
			m_brokenLinks_Field.setVisible(false);
		} else if (numOfBrokenLinks > 0) {
			m_brokenLinks_Field.setVisible(true);
			m_brokenLinks_Field.setText(numOfBrokenLinks + " broken links!");
		}
	}
	
	/**
	 * returns true if the export assignment tree has unresolved links
	 * @return
	 */
	public boolean hasUnresolvedLinks() {
		// True when at least one assignment export leaf has its link flag false.
		if (getUnresolvedLinksCount() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * returns the number of unresolved links in the export assignment tree
	 * @return
	 */
	public int getUnresolvedLinksCount() {
		// Counts every leaf in the assignment export tree whose link flag is false; an empty or
		// null root gives 0.
		List<GroupTreeObjectLast> brokenLinkedPaths = new ArrayList<GroupTreeObjectLast>();
		if (m_asn4ExportRoot != null && m_asn4ExportRoot.hasElements()) {
			List<GroupTreeObject> elements = m_asn4ExportRoot.getAllElements();
			Iterator<GroupTreeObject> it = elements.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o instanceof GroupTreeObjectLast) {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
					if (!gtol.isLinkOK())
						brokenLinkedPaths.add(gtol);
				}
			}
		}
		
		return brokenLinkedPaths.size();
	}

	
	/**
	 * refresh export tree after modifications
	 */
	public void refreshTree(TreeViewer tv, GroupTreeObject root) {
		// Setting the input again redraws the tree but collapses it, so the expanded elements are
		// captured first and expanded again afterwards; hash lookup on the viewers lets the same
		// objects be found again. With nothing expanded, the tree opens to level 2, except the
		// action export tree, which stays collapsed.
		if (tv == null || root == null)
			return;
		
		Object[] expanded = tv.getExpandedElements();
		tv.setInput(root);
		if (expanded == null || expanded.length == 0) {
			String treeTYPE = (String)tv.getData(TREE_VIEWER_TYPE);
			if (!ACTION_4EXPORT.equals(treeTYPE))
				tv.expandToLevel(2);
		} else {
			for (int i=0; i<expanded.length; i++)
				tv.setExpandedState(expanded[i], true);
		}		
		tv.refresh();
	}
	
	
	/**
	 * checks all main buttons and enables/disables them
	 * if all export trees are empty - disable clear and export buttons
	 */
	public void checkButtons() {
		// Clear and Export are enabled as soon as any export root has elements; roots of sections
		// built without rights are null and count as empty.
		if (isTreeEmpty(m_pol4ExportRoot) && isTreeEmpty(m_asn4ExportRoot) &&
			isTreeEmpty(m_bin4ExportRoot) && isTreeEmpty(m_act4ExportRoot) &&
			isTreeEmpty(m_nod4ExportRoot)) {
			m_gui.enableField(m_clear_btn, false);
			m_gui.enableField(m_export_btn, false);
		} else {
			m_gui.enableField(m_clear_btn, true);
			m_gui.enableField(m_export_btn, true);
		}
	}
	
	/**
	 * checks the given tree and returns if it is empty or not
	 * @param treeViewerGTO
	 * @return
	 */
	public boolean isTreeEmpty(GroupTreeObject treeViewerGTO) {
		// A null root counts as empty.
		boolean isEmpty = true;
		
		if (treeViewerGTO != null) {
			if (treeViewerGTO.hasElements())
				isEmpty = false;
		}
		
		return isEmpty;
	}
	
	
	/**
	 * clears the given section
	 * @param tv
	 * @param root
	 */
	public void clearSection(TreeViewer tv, GroupTreeObject root) {
		// The root object itself is kept and only emptied, so the fields and viewers that refer to
		// it stay valid; resetting the input redraws the empty tree.
		if (root != null && !isTreeEmpty(root))
			root.clean();
		
		if (tv != null)
			tv.setInput(root);
	}
	
	
	/**
	 * exports the data into an mpi structure on the file system
	 */
	public void exportMPI() {
		// Runs the whole export. The folder fields are reset, the user picks a directory, the
		// subfolders are created or emptied, and then each enabled section with content is written
		// in this order: policies, actions, assignments, packages, node groups. Each section's
		// failure is logged on its own so the rest still run, and a cancelled directory dialog
		// ends without any message.
		boolean hasElem4Export = false;
		m_exportDir_pol = null;
		m_exportDir_act = null;
		m_exportDir_asn = null;
		m_exportDir_bin = null;
		m_exportDir_nod = null;
		File exportDir = askForExportDirectory();
		if (exportDir != null) {
			boolean success = createExportDirectory(exportDir);
			if (success) {
				if (m_polSection.isEnabled()) {
					// The export tree mirrors the source paths, so exported policies sit under a
					// "Policies" child of the export root.
					GroupTreeObject polGTO = m_pol4ExportRoot.getFirstChild("Policies");
					if (m_exportDir_pol != null && polGTO != null && polGTO.hasElements()) {
						try {
							ExportPolicyAction exportPolicies = new ExportPolicyAction( m_tv_pol4Export, m_pol4ExportRoot, m_exportDir_pol);
							// Policies and actions count as exported only when their export action
							// reports elements; assignments, packages and node groups count as
							// soon as their tree has content.
							if (exportPolicies.hasElements4Export()) {
								exportPolicies.run();
								hasElem4Export = true;
							}
						} catch (Throwable e) {
							RTLogger.print(5, "Error exporting MPI Policies", e);
						}
					}
				} 
				
				if (m_actSection.isEnabled()) {
					// Actions have no named top child, so the export root itself is checked for
					// content.
					if (m_exportDir_act != null && m_act4ExportRoot.hasElements()) {
						try {
							ExportActionGroup exportActions = new ExportActionGroup(m_tv_act4Export, m_act4ExportRoot, m_exportDir_act);
							if (exportActions.hasElements4Export()) {
								exportActions.run();
								hasElem4Export = true;
							}
						} catch (Throwable e) {
							RTLogger.print(5, "Error exporting MPI Actions", e);
						}
					}
				} 
				
				if (m_asnSection.isEnabled()) {
					GroupTreeObject asnGTO = m_asn4ExportRoot.getFirstChild("Assignments");
					if (m_exportDir_asn != null && asnGTO != null && asnGTO.hasElements()) {
						hasElem4Export = true;
						try {
							exportAssignments(asnGTO);
						} catch (Throwable e) {
							RTLogger.print(5, "Error exporting MPI Assignment Groups "+asnGTO.getName(), e);
						}
					}
				}
				
				if (m_binSection.isEnabled()) {
					GroupTreeObject packagesGTO = m_bin4ExportRoot.getFirstChild("Packages");
					if (m_exportDir_bin != null && packagesGTO != null && packagesGTO.hasElements()) {
						hasElem4Export = true;
						try {
							exportPackages(packagesGTO);
						} catch (Throwable e) {
							RTLogger.print(5, "Error exporting MPI Packages", e);
						}
					}
				} 
				if (m_nodSection.isEnabled()) {
					GroupTreeObject nodeGroupGTO = m_nod4ExportRoot.getFirstChild("_Groups");
					if (m_exportDir_nod != null && nodeGroupGTO != null && nodeGroupGTO.hasElements()) {
						hasElem4Export = true;
						try {
							exportNodeGroups(nodeGroupGTO);
						} catch (Throwable e) {
							RTLogger.print(5, "Error exporting MPI NodeGroups", e);
						}
					}
				}
			}
			
			if (!hasElem4Export) {
				new ShowMessageBox("   Export MPI", "There was nothing to export!", 32);
			}
		}
	}
	
	/**
	 * True when the folder already has any of the four subfolders an earlier export creates; if
	 * listFiles returns null the answer is false.
	 */
	public boolean doesOldMPIDirExist(File exportDir) {
		boolean exist = false;
		
		File[] contents = exportDir.listFiles();
		if (contents != null){
			for (int i=0; i<contents.length; i++) {
				File f = contents[i];
				if (f.isDirectory()) {
					if (f.getName().equals("policies") || 
							f.getName().equals("actions") || 
							f.getName().equals("packages") ||
							f.getName().equals("nodes")) {
						exist = true;
						break;
					}
				}
			}
		}
		
		return exist;
	}

	/**
	 * exports the assignment groups
	 * @param asnGTO
	 */
	public void exportAssignments(GroupTreeObject asnGTO) {
		// start progressbar
		XMLTree m_xmlTools = new XMLTree();
		// Writes "assignmentGroups.xml" into the assignment export folder. An existing readable
		// file is parsed, its parsed tree becomes m_asn4ExportRoot, and the file is written back
		// only if "Assignments" had to be set to the top-level type; otherwise the current
		// assignment export tree is serialized. The parameter only sizes the progress dialog.
		ProgressDialog pd = new ProgressDialog("Export Assignments", "Initialization... ", 1, asnGTO.getElements().size());
		pd.setBlockOnOpen(false);
		// A non-blocking dialog returns at once so the export runs while it is shown; the finally
		// block always closes it.
		pd.open();
		
		try {
			// assignmentroot m_asn4ExportRoot -> children "Assignments"
			try {
				// if the group file already exists parse it and fix its top level type,
				// otherwise write the export tree
				String asnGroupsFile = m_exportDir_asn+File.separator+"assignmentGroups.xml";
				File asnGrpFile = new File(asnGroupsFile);
				if (asnGrpFile.exists() && asnGrpFile.canRead() ) {
					FileInputStream fio = new FileInputStream(asnGroupsFile);
					try {
						m_asn4ExportRoot = m_xmlTools.parseXML(fio, true);
					} finally {
						try {fio.close();} catch (Throwable th) {}
					}
					// The "Assignments" node must carry the top-level type, so a parsed file with
					// another type is corrected and saved again.
					if (!m_asn4ExportRoot.getFirstChild("Assignments").getTreeObject().getType().equals(BMUI.type_toplevel)) {
						m_asn4ExportRoot.getFirstChild("Assignments").setType(BMUI.type_toplevel);
						Document doc = m_xmlTools.getXML(m_asn4ExportRoot);
						XMLFactory.writeXml(doc, asnGroupsFile);
					}
				} else {
					Document doc = m_xmlTools.getXML(m_asn4ExportRoot);
					XMLFactory.writeXml(doc, asnGroupsFile);
				}
			} catch (Throwable th) {
				RTLogger.print(2, "Assignment groups tree failed to be initialized");
			}
		} finally {
			try {pd.close();} catch (Throwable th) {}
		}
	}
	
	
	/**
	 * exports the packages to the corresponding directory
	 * @param packagesGTO
	 */
	public void exportPackages(GroupTreeObject packagesGTO) {
		// start progress bar
		ServerClientBatch scb = null;
		// Fetches each package group found anywhere under "Packages" from the server as a zip file
		// and unpacks it into a folder of the package's name inside the package export folder;
		// each package moves the progress bar twice, once for fetching and once for unzipping.
		ProgressDialog pd = new ProgressDialog("Export binary package", "Initialization... ", 1, packagesGTO.getElements().size());
		pd.setBlockOnOpen(false);
		pd.open();

		try {
			try {
				Iterator<GroupTreeObject> it = packagesGTO.getAllElements().iterator();
				// One batch object serves every package, with only its command changed each time;
				// the finally block closes it and ignores any failure there, including the batch
				// never having been created.
				scb = new ServerClientBatch("GET_BINPKG_ZIP");
				boolean failed = false;
				while(it.hasNext()) {
					try {
						GroupTreeObject pkg = it.next();
						if (pkg.getType().equals(BMUI.type_assignment_bin)) {
							String pkgName = pkg.getName();
							pd.setProgress("getting "+pkgName, 1);
							scb.setCommand("GET_BINPKG_ZIP", pkgName, new String[0]);
							// The batch result is the local path of a temporary zip file; a null
							// path or an unsuccessful batch counts as a failed package.
							String tmpZip = (String)scb.runBatch();
							if (scb.isSuccess() && tmpZip != null) {
								File pkgDir = new File(m_exportDir_bin, pkgName);
								pkgDir.mkdir();
								ZIP zz = new ZIP();
								pd.setProgress("unzipping "+pkgName, 1);
								zz.unzip(tmpZip, pkgDir.getCanonicalPath());
							} else {
								throw new RuntimeException("Failed to get package from the server");
							}
						}
					} catch (Throwable th) {
						// failures of single packages are logged, and the export goes on to export as many packages as possible
						RTLogger.print(3, "Error exporting package", th);
						failed = true;
					}
				}
				// One message covers all failed packages, shown after every package has been
				// tried.
				if (failed)
					new ShowMessageBox("  Error", "Some packages could not be exported!", SWT.ICON_ERROR);
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		} finally {
			try {scb.close();} catch (Throwable e) {}
			try {pd.close();} catch (Throwable e) {}
		}
	}
	
	
	
	/**
	 * exports the node groups
	 * @param nodeGroupGTO
	 */
	public void exportNodeGroups(GroupTreeObject nodeGroupGTO) {
		// start progressbar
		XMLTree m_xmlTools = new XMLTree();
		GroupTreeObject nodeTreeRoot = null;
		// Writes "nodeGroups.xml" into the node export folder. An existing readable file only gets
		// its "_Groups" node set to the top-level type and saved again. Otherwise a new folder
		// root wraps the given node groups and is serialized.
		ProgressDialog pd = new ProgressDialog("Export Node Groups", "Initialization... ", 1, nodeGroupGTO.getElements().size());
		pd.setBlockOnOpen(false);
		pd.open();

		try {
			try {
				// if the group file already exists parse it and fix its top level type,
				// otherwise write the given node groups
				String nodeGroupsFile = m_exportDir_nod+File.separator+"nodeGroups.xml";
				File nodeGrpFile = new File(nodeGroupsFile);
				if (nodeGrpFile.exists() && nodeGrpFile.canRead() ) {
					FileInputStream fio = new FileInputStream(nodeGrpFile);
					try {
						nodeTreeRoot = m_xmlTools.parseXML(fio, true);
					} finally {
						try {fio.close();} catch (Throwable th) {}
					}
					// Same type correction as for assignments, here on the "_Groups" node.
					if (!nodeTreeRoot.getFirstChild("_Groups").getTreeObject().getType().equals(BMUI.type_toplevel)) {
						nodeTreeRoot.getFirstChild("_Groups").setType(BMUI.type_toplevel);
						Document doc = m_xmlTools.getXML(nodeTreeRoot);
						XMLFactory.writeXml(doc, nodeGroupsFile);
					}
				} else {
					nodeTreeRoot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
					nodeTreeRoot.addElement(nodeGroupGTO);
					Document doc = m_xmlTools.getXML(nodeTreeRoot);
					XMLFactory.writeXml(doc, nodeGroupsFile);
				}
			} catch (Throwable th) {
				RTLogger.print(2, "Node Group tree failed to be initialized");
			}
		} finally {
			try {pd.close();} catch (Throwable th) {}
		}
	}
	
	
	/**
	 * ask for a target directory to store the exported data
	 * returns null or the selected directory
	 * @return
	 */
	public File askForExportDirectory() {
		// Opens the dialog at the last chosen folder and remembers the new choice; a path that is
		// not a directory is replaced by its parent. If an earlier export's folders are found, the
		// user must confirm, and any answer but Overwrite (index 0) opens the dialog again and
		// returns that result, which is null on cancel.
		File dir = null;
		DirectoryDialog fd = new DirectoryDialog(Display.getCurrent().getActiveShell());
		fd.setText("Select directory");
		if (m_lastDirSelected != null)
			fd.setFilterPath(m_lastDirSelected);
		String dirName = fd.open();
		if (dirName != null) {
			dir = new File(dirName);
			if (!dir.isDirectory())
				dir = dir.getParentFile();
			
			// set directory as last selected one
			m_lastDirSelected = dir.getPath();
			
			// check for old export mpi
			boolean exist = doesOldMPIDirExist(dir);
			if (exist) {
				String msg = "Previous Export Data found. Do you want to overwrite them?";
				ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "  Export Data found", msg, "Overwrite", "Cancel");
				int res = dialog.open();
				// Example: picking a folder that already has a "packages" subfolder shows the
				// dialog; Cancel reopens the directory dialog, Overwrite keeps the folder.
				if (res == 0) {
					//overwriting is okay
				} else {
					//ask again
					dir = askForExportDirectory();
				}
			}
		}
		
		return dir;
	}
	
	/**
	 * creates and clears the export directories in the given directory
	 * @param dir
	 * @return
	 */
	public boolean createExportDirectory(File dir) {
		// Empties each subfolder that exists and creates the ones that do not. The assignment
		// folder is the same "policies" folder as the policy export, so "assignmentGroups.xml" is
		// written beside the exported policies. An exception shows an error and returns false, and
		// exportMPI then writes nothing.
		boolean created = false;
		
		String exportPath = dir.getPath();
		try {
			m_exportDir_pol = new File(exportPath+File.separator+"policies");
			if (m_exportDir_pol.exists()) {
				clearDirectory(m_exportDir_pol);
			} else 
				m_exportDir_pol.mkdir();
			
			m_exportDir_act = new File(exportPath+File.separator+"actions");
			if (m_exportDir_act.exists()) {
				clearDirectory(m_exportDir_act);
			} else 
				m_exportDir_act.mkdir();
			
			m_exportDir_asn = new File(exportPath+File.separator+"policies");
			if (m_exportDir_asn.exists()) {
				clearDirectory(m_exportDir_asn);
			} else 
				m_exportDir_asn.mkdir();

			m_exportDir_bin = new File(exportPath+File.separator+"packages");
			if (m_exportDir_bin.exists()) {
				clearDirectory(m_exportDir_bin);
			} else 
				m_exportDir_bin.mkdir();

			m_exportDir_nod = new File(exportPath+File.separator+"nodes");
			if (m_exportDir_nod.exists()) {
				clearDirectory(m_exportDir_nod);
			} else 
				m_exportDir_nod.mkdir();
			
			created = true;
		} catch (Exception e) {
			RTLogger.print(3, "Error creating export diretories: "+e.getMessage());
			new ShowMessageBox("  Error", "Error creating Export Directories!", SWT.ICON_ERROR);
			created = false;
		}
		
		return created;
	}
	
	
	/**
	 * recursively clears a directory
	 */			
	public void clearDirectory(File diretory) {
		// Deletes the contents depth first, because File.delete removes only empty directories;
		// the given directory itself is kept.
		if (diretory.exists()) {
			File[] files = diretory.listFiles();
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory()) {
					clearDirectory(files[i]);
					files[i].delete();
				} else {
					files[i].delete();
				}
			}
		}
	}
	
	
	/**
	 * sets the sections title for the given type
	 */
	public void setSectionTitle(String type) {
		// Each section builder calls this right after creating its section, so only the field of
		// the matching section has to exist at that point.
		if (type.equals(ExportMPIView.POLICY)) {
			m_polSection.setText("Policies");
		} else if (type.equals(ExportMPIView.ASSIGNMENT)) {
			m_asnSection.setText("Assignment Groups");
		} else if (type.equals(ExportMPIView.BINARY)) {
			m_binSection.setText("Packages");
		} else if (type.equals(ExportMPIView.ACTION)) {
			m_actSection.setText("Actions");
		} else  if (type.equals(ExportMPIView.NODE)){
			m_nodSection.setText("Node Groups");
		}
	}
	
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// The linked refresh leaves the node list view, so the closed view is neither kept nor
		// refreshed by it.
		try {
			// Removes the same listener instance that createNodeSection registered; any failure,
			// such as no node list view, is ignored, and super.dispose runs in every case.
			NodeListView.getInstance().m_treeViewer.removeRefreshListener(m_nodeListRefresh);
		} catch (Throwable e) {
			// node list view not available - nothing to remove
		}
		super.dispose();
	}
	
	
	// ===================================================================================
	// =============== HERE START THE LISTENERS FOR THIS VIEW ============================
	// ===================================================================================
	
	
	public void doubleClick(DoubleClickEvent event) {
		// With exactly one group selected, a double click toggles its expansion; leaves and
		// multiple selections do nothing here.
		Viewer v = event.getViewer();
		if (v instanceof TreeViewer) {
			TreeViewer tv = (TreeViewer)v;
			StructuredSelection ssel = (StructuredSelection)event.getViewer().getSelection();
			if (ssel.size() == 1) {
				Object obj = ssel.getFirstElement();
				if (obj instanceof GroupTreeObjectLast) {
				} else if (obj instanceof GroupTreeObject) {
					tv.setExpandedState((GroupTreeObject)obj, !tv.getExpandedState((GroupTreeObject)obj));
				}
			}
		}
		return;
	}


	/**
	 * Drops the references to viewers and tree roots; the null guards in processAddElements,
	 * addElement and refreshTree then turn later calls on them into no-ops.
	 */
	public void widgetDisposed(DisposeEvent e) {
		m_tv_pol4Export = null;
		m_tv_asn = null;
		m_tv_asn4Export = null;
		m_tv_bin = null;
		m_tv_bin4Export = null;
		m_tv_act = null;
		m_tv_act4Export = null;
		m_tv_node = null;
		m_tv_node4Export = null;
		m_polRoot = null;
		m_asnRoot = null;
		m_binRoot = null;
		m_actRoot = null;
		m_pol4ExportRoot = null;
		m_asn4ExportRoot = null;
		m_bin4ExportRoot = null;
		m_act4ExportRoot = null;
	}


	/**
	 * not used
	 */
	public void keyPressed(KeyEvent e) {
	}

	
	/**
	 * need by SelectionListener
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}


	/* 
	 * handles the widget selected events coming from all buttons
	 */
	public void widgetSelected(SelectionEvent e) {
		// Every button shares this handler and is told apart by its data string; after any button
		// the Clear and Export state is checked again.
		if (e.getSource() instanceof Button ) {
			Button b = (Button)e.getSource();
			String name = (String)b.getData();
			if (name.equals(ADD_POL_BTN)) {
				processAddElements(m_tv_pol, m_tv_pol4Export, false);
			} else if (name.equals(REMOVE_POL_BTN)) {
				processRemoveElements(m_tv_pol4Export, m_pol4ExportRoot);
			} else if (name.equals(ADD_ASN_BTN)) {
				processAddElements(m_tv_asn, m_tv_asn4Export, false);
			} else if (name.equals(REMOVE_ASN_BTN)) {
				processRemoveElements(m_tv_asn4Export, m_asn4ExportRoot);
			} else if (name.equals(ADD_BIN_BTN)) {
				processAddElements(m_tv_bin, m_tv_bin4Export, false);
			} else if (name.equals(REMOVE_BIN_BTN)) {
				processRemoveElements(m_tv_bin4Export, m_bin4ExportRoot);
			} else if (name.equals(ADD_ACTION_BTN)) {
				processAddElements(m_tv_act, m_tv_act4Export, false);
			} else if (name.equals(REMOVE_ACTION_BTN)) {
				processRemoveElements(m_tv_act4Export, m_act4ExportRoot);
			} else if (name.equals(ADD_NODE_BTN)) {
				processAddElements(m_tv_node, m_tv_node4Export, false);
			} else if (name.equals(REMOVE_NODE_BTN)) {
				processRemoveElements(m_tv_node4Export, m_nod4ExportRoot);
			} else if (name.equals(RESOLVE_LINKS_BTN)) {
				// This constructor collects every broken link in the whole assignment export tree,
				// not just the selection; the button is disabled once none remain.
				ResolveLinks resolve = new ResolveLinks(m_instance, m_asn4ExportRoot);
				resolve.run();
				if (!hasUnresolvedLinks())
					m_gui.enableField(m_resolveLinks_btn, false);
			} else if (name.equals(CLEAR_BTN)) {
				clearSection(m_tv_pol4Export, m_pol4ExportRoot);
				clearSection(m_tv_asn4Export, m_asn4ExportRoot);
				clearSection(m_tv_bin4Export, m_bin4ExportRoot);
				clearSection(m_tv_act4Export, m_act4ExportRoot);
				clearSection(m_tv_node4Export, m_nod4ExportRoot);
				// Once all export trees are emptied, the link check finds no broken links, which
				// hides the label and disables the Resolve button; the conflict map is emptied
				// too.
				identifyUnresolvedLinks(m_asn4ExportRoot);
				m_conflicts.clear();
			} else if (name.equals(SELECT_ALL_BTN)) {
				// Sections built without rights have null viewers, so their calls return at once.
				processAddElements(m_tv_pol, m_tv_pol4Export, true);
				processAddElements(m_tv_asn, m_tv_asn4Export, true);
				processAddElements(m_tv_bin, m_tv_bin4Export, true);
				processAddElements(m_tv_act, m_tv_act4Export, true);
				processAddElements(m_tv_node, m_tv_node4Export, true);
			} else if (name.equals(EXPORT_BTN)) {
				exportMPI();
			}
			
			checkButtons();
		}
	}
	
	
	/**
	 * called during solecting items in the trees
	 * we need to distinguish the tree types to properly enable/disable the buttons
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// Enables the add or remove button that belongs to the tree that fired. For the
		// assignment, package and node source trees and the package export tree, every selected
		// item must pass the same type filter processAddElements applies; one failing item
		// disables the button. Example: a package group plus an item of any other type disables
		// the package add button. An empty selection leaves the buttons as they were.
		boolean validSel = true;
		TreeViewer tv = (TreeViewer)event.getSource();
		String treeType = (String)tv.getData(TREE_VIEWER_TYPE);
		StructuredSelection ssel = (StructuredSelection)tv.getSelection();
		if (!ssel.isEmpty()) {
			Iterator it = ssel.iterator();
			if (treeType.equals(POLICY)) {
				if (!m_add_pol_btn.isEnabled())
					m_add_pol_btn.setEnabled(true);
			} else if (treeType.equals(ASSIGNMENT)) {
				while (it.hasNext()) {
					GroupTreeObject gto = (GroupTreeObject)it.next();
					if (!(gto.getType().equals(BMUI.type_toplevel) || gto.getType().equals(BMUI.type_assignment_pol))) {
						validSel = false;
						break;
					}
				}
				m_add_asn_btn.setEnabled(validSel);
			} else if (treeType.equals(BINARY)) {
				while(it.hasNext()) {
					GroupTreeObject gto = (GroupTreeObject)it.next();
					if (!gto.getType().equals(BMUI.type_toplevel) && !gto.getType().equals(BMUI.type_assignment_bin)) {
						validSel = false;
						break;
					}
				}
				m_add_bin_btn.setEnabled(validSel);
			} else if (treeType.equals(ACTION)) {
				if (!m_add_act_btn.isEnabled()) 
					m_add_act_btn.setEnabled(true);
			} else if (treeType.equals(NODE)) {
				while(it.hasNext()) {
					GroupTreeObject gto = (GroupTreeObject)it.next();
					if (gto instanceof GroupTreeObjectLast) {
						validSel = false;
						break;
					}
				}
				m_add_nod_btn.setEnabled(validSel);
			} else if (treeType.equals(POLICY_4EXPORT)) {
				if (!m_remove_pol_btn.isEnabled())
					m_remove_pol_btn.setEnabled(true);
			} else if (treeType.equals(ASSIGNMENT_4EXPORT)) {
				if (!m_remove_asn_btn.isEnabled())
					m_remove_asn_btn.setEnabled(true);
			} else if (treeType.equals(BINARY_4EXPORT)) {
				while(it.hasNext()) {
					GroupTreeObject gto = (GroupTreeObject)it.next();
					if (!gto.getType().equals(BMUI.type_toplevel) && !gto.getType().equals(BMUI.type_assignment_bin)) {
						validSel = false;
						break;
					}
				}
				m_remove_bin_btn.setEnabled(validSel);
			} else if (treeType.equals(ACTION_4EXPORT)) {
				if (!m_remove_act_btn.isEnabled()) 
					m_remove_act_btn.setEnabled(true);
			} else if (treeType.equals(NODE_4EXPORT)) {
				if (!m_remove_nod_btn.isEnabled()) 
					m_remove_nod_btn.setEnabled(true);
			}
		}
	}

	
	/**
	 * called when any of the sections expands or collapses
	 */
	public void expansionStateChanged(ExpansionEvent e) {
		// When the display is taller than the scrolled area, the content and its minimum size are
		// set again so the scroll range follows the new section sizes.
		int hight1 = Display.getCurrent().getClientArea().height;
		int hight2 = m_sc.getClientArea().height;
		if (hight1 > hight2) {
			m_sc.setContent(m_mainComp);
			m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT,SWT.DEFAULT, true));
		}
	}

	/**
	 * called when the sections expand or collapse
	 */
	public void expansionStateChanging(ExpansionEvent e) {
	}




	// ===================================================================================
	// =============== ADDITIONAL WORKER CLASSES ======================================
	// ===================================================================================	
	
	// resolve broken links
	public class ResolveLinks extends Action {
		/**
		 * Resolves broken assignment links by copying each missing policy or package from its
		 * source tree into the matching export tree, then checking the links again and redrawing
		 * the trees.
		 */
		private ExportMPIView m_exportMPIView = null;
		private List<GroupTreeObjectLast> m_brokenLinkedPaths = new ArrayList<GroupTreeObjectLast>();
		
		public ResolveLinks(ExportMPIView exportMPIView) {
			 super("resolvelinks");
			 setText("Resolve broken Links");
			 setId("resolvelinks");
			 m_exportMPIView = exportMPIView;
	
			// The entry is offered only in the assignment export tree's menu, so this viewer
			// exists whenever this constructor runs; both selected leaves and the leaves inside
			// selected groups are collected.
			StructuredSelection ssel = (StructuredSelection)exportMPIView.m_tv_asn4Export.getSelection();
			if (!ssel.isEmpty()) {
				Iterator it = ssel.iterator();
				while(it.hasNext()) {
					Object o = it.next();
					if (o instanceof GroupTreeObjectLast) {
						GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
						if (!gtol.isLinkOK())
							m_brokenLinkedPaths.add(gtol);
					} else if (o instanceof GroupTreeObject) {
						GroupTreeObject gto = (GroupTreeObject)o;
						List<GroupTreeObject> elems = gto.getAllElements();
						for (int i=0; i<elems.size(); i++) {
							Object obj = elems.get(i);
							if (obj instanceof GroupTreeObjectLast) {
								GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
								if (!gtol.isLinkOK())
									m_brokenLinkedPaths.add(gtol);
							}
						}
					}	
				}
			}
						
			// With nothing to fix the action is disabled, and run also returns at once.
			if (m_brokenLinkedPaths.size() == 0)
				setEnabled(false);
		}
		
		/**
		 * Collects every broken leaf below the given group, whatever is selected.
		 */
		public ResolveLinks(ExportMPIView exportMPIView, GroupTreeObject gto) {
			 super("resolvelinks");
			 setText("Resolve broken Links");
			 setId("resolvelinks");
			 m_exportMPIView = exportMPIView;
	
			m_brokenLinkedPaths = new ArrayList<GroupTreeObjectLast>();
			List<GroupTreeObject> elements = gto.getAllElements();
			Iterator<GroupTreeObject> it = elements.iterator();
			while(it.hasNext()) {
				Object o = it.next();
				if (o instanceof GroupTreeObjectLast) {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
					if (!gtol.isLinkOK())
						m_brokenLinkedPaths.add(gtol);
				}
			}
						
			if (m_brokenLinkedPaths.size() == 0)
				setEnabled(false);
		}
		
		/**
		 * Each link is looked up by its linked path and type in the full source tree, not the
		 * export tree; found targets are marked OK and added through addElement. A link whose
		 * target is missing from the source stays broken, and the final link check recomputes
		 * every flag.
		 */
		public void run() {
			if (m_brokenLinkedPaths == null || m_brokenLinkedPaths.size() == 0)
				return;
			
			Iterator<GroupTreeObjectLast> it = m_brokenLinkedPaths.iterator();
			while(it.hasNext()) {
				GroupTreeObjectLast gtol = it.next();
				String linkedPath = gtol.getLinkedPath();
				String type = gtol.getType();
				if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
					GroupTreeObject foundPol = m_exportMPIView.m_polRoot.searchPath(linkedPath, type);
					if (foundPol != null) {
						gtol.setLinkOK(true);
						m_exportMPIView.addElement(m_exportMPIView.m_tv_pol4Export, m_exportMPIView.m_pol4ExportRoot, foundPol);
					}
				} else if (type.equals(BMUI.type_assignment_bin)) {
					GroupTreeObject foundBin = m_exportMPIView.m_binRoot.searchPath(linkedPath, type);
					if (foundBin != null) {
						gtol.setLinkOK(true);
						m_exportMPIView.addElement(m_exportMPIView.m_tv_bin4Export, m_exportMPIView.m_bin4ExportRoot, foundBin);
					}
				}
			}
			
			// refresh policy and binary export trees
			m_exportMPIView.refreshTree(m_exportMPIView.m_tv_pol4Export, m_exportMPIView.m_pol4ExportRoot);
			m_exportMPIView.refreshTree(m_exportMPIView.m_tv_bin4Export, m_exportMPIView.m_bin4ExportRoot);
			
			// refresh assignment export tree
			m_exportMPIView.identifyUnresolvedLinks(m_exportMPIView.m_asn4ExportRoot);
			m_exportMPIView.refreshTree(m_tv_asn4Export, m_asn4ExportRoot);
		}
	}
	
	
	/**
	 * Menu action on a package group in the package export tree that adds again the packages
	 * selected in the source package tree.
	 */
	public class UpdatePackage extends Action {
		private ExportMPIView m_exportMPIView = null;
		private GroupTreeObject m_pkgGTO = null;
		
		public UpdatePackage(ExportMPIView exportMPIView, GroupTreeObject pkgGTO) {
			 super("updatepackage");
			 setText("Update Package");
			 setId("updatepackage");
			 m_exportMPIView = exportMPIView;
			 m_pkgGTO = pkgGTO;
	
			if (m_pkgGTO == null)
				setEnabled(false);
		}
		
		/**
		 * The stored group only decides whether the action is enabled; run adds whatever is
		 * selected in the source package tree, and addElement replaces the export copies at the
		 * same paths.
		 */
		public void run() {
			if (m_pkgGTO == null)
				return;
			
			// process add elements - as usual
			m_exportMPIView.processAddElements(m_exportMPIView.m_tv_bin, m_exportMPIView.m_tv_bin4Export, false);
		}
	}


	
	/**
	 * marks all elements of the export tree missing in the updated tree as conflicts
	 * @param treeType
	 * @param updatedRoot
	 * @param exportRoot
	 */
	public void validateExportTrees(String treeType, GroupTreeObject updatedRoot, GroupTreeObject exportRoot){
		
		// The whole conflict map is emptied, for every tree type, before rebuilding; then each
		// element below the export root whose path and type are missing from the updated tree
		// becomes a conflict, such as a package removed from the source tree after it was added.
		m_conflicts.clear();
			Iterator<GroupTreeObject> it = exportRoot.getAllElements().iterator();
			
			while(it.hasNext()){
				GroupTreeObject gto = it.next();
				  if(updatedRoot.searchPath(gto.getPath(), gto.getType()) == null){
					  addConflict(treeType, gto);
					  
				  }else{
					  removeConflict(treeType, gto);
				  }
			}
		}
	
	public void addConflict(String treeType, GroupTreeObject gto){
		
		// One list per tree type, created on first use; contains prevents the same element from
		// being listed twice.
		if(m_conflicts.containsKey(treeType)){
			List<GroupTreeObject> list = m_conflicts.get(treeType);
			if(!list.contains(gto)){
				list.add(gto);
			}
		}else{
			List<GroupTreeObject> list = new ArrayList<GroupTreeObject>();
			list.add(gto);
			m_conflicts.put(treeType, list);
		}
	}
	
	public void removeConflict(String treeType, GroupTreeObject gto){
		
		// An unknown tree type or an element not in the list leaves the map unchanged.
		if(m_conflicts.containsKey(treeType)){
			
			List<GroupTreeObject> list= m_conflicts.get(treeType);
			if(list.contains(gto)){
				list.remove(gto);
			}
			m_conflicts.put(treeType, list);
		}
	}
	
}
