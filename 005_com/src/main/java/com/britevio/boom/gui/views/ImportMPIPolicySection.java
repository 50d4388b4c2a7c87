/*
 * Drives the policy part of an import: a left tree shows the policies read from the import's group
 * file, and a right preview tree shows an editable clone of it. updateSection clears every state
 * map, stores an MD5 checksum on each monitor and message policy, clones the tree, and then runs
 * checkConflicts. checkConflicts compares each policy with the server tree and records missing
 * files and same-path or different-path matches, moving different-path policies to their server
 * location in the preview. User actions (rename, new version, server or XML path, reset, remove,
 * add) update name-keyed maps, which the label providers and paint listeners read to colour rows
 * and draw icons. Preview elements reach their originals only through getOriginalElement, so
 * cloneTree must run before any conflict query.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.PolicyRenamingAction;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetPolicyTreeMD5;
import com.britevio.ctrl.sc.in.ScValidateCmd;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Section that is also its own listener for expansion, button and tree-selection events, and the
 * post-process callback of the server checksum request. All import state lives in per-instance
 * maps that updateSection rebuilds, and the inner actions read and change those maps through the
 * outer instance.
 */
public class ImportMPIPolicySection extends Section
implements IExpansionListener, SelectionListener, ISelectionChangedListener, ICmdPostProcess
{
	/**
	 * Attribute key under which checksums are stored on import tree elements and read back from
	 * the server tree in postProcess; both sides must use this same key for a match to be found.
	 */
	public static final  String MD5 = "MD5";

	private ImportMPIView m_importMPIView = null;

	/**
	 * Holds this section so anonymous listeners and inner actions can pass it along, where this
	 * would mean the inner object.
	 */
	private ImportMPIPolicySection m_section = null;

	/**
	 * Group file of the current import; its parent directory is where checkConflicts looks for
	 * each policy file named name.type.xml.
	 */
	private File m_polGrpFile = null;

	/**
	 * Server policy tree, fetched from the view at the start of checkConflicts; the server lookups
	 * below read it, so they need checkConflicts to have run first.
	 */
	private GroupTreeObject m_existingPolicyTree = null;

	/**
	 * Chooses which branch of checkConflicts runs; any value other than the two known import types
	 * skips conflict detection entirely.
	 */
	private String m_importType = null;

	/**
	 * Left viewer shows m_polRoot and the right viewer shows m_pol4ImportRoot; each is tagged with
	 * a TREE_VIEWER_TYPE value so that shared code can tell them apart.
	 */
	private TreeViewer m_tv_pol = null;
	private TreeViewer m_tv_pol4Import = null;

	/**
	 * Original import tree, left mostly as read; only the IMPORT_OTHER branch of checkConflicts
	 * removes policies from it.
	 */
	private GroupTreeObject m_polRoot = null;
	/**
	 * Preview tree cloned from m_polRoot; every user action edits this tree, and getFinalPolicies
	 * reads the result from it.
	 */
	private GroupTreeObject m_pol4ImportRoot = null;
	private ContentProviderPolImportTree m_treeContentProvider_final = null;

	private GUIDisplayElements m_gui = null;
	private FormToolkit m_toolkit = null;

	private Group m_importTree_grp = null;
	private Group m_finalTree_grp = null;

	private Text m_polFooter = null;
	private Text m_pol4ImportFooter = null;


	/**
	 * Holds the number of policy leaves in the preview tree as counted by the last footer update
	 * of that tree; the preview footer shows it as the policy total.
	 */
	private int m_totalImportConflicts = 0;

	/**
	 * Policies of the import keyed by name, filled from the list passed to updateSection; a later
	 * entry with the same name replaces an earlier one.
	 */
	private HashMap<String, GroupTreeObjectLast>     m_allPolicies = new HashMap<String, GroupTreeObjectLast>();

	// file does not exist in the import directory
	private List<String> m_missingImportFiles = new ArrayList<String>();
	/**
	 * Names whose policy file is missing both in the import and on the server; these get the
	 * cancel icon and are left out of add, rename and version actions.
	 */
	private List<String> m_missingImportAndSrvFiles = new ArrayList<String>(); // file exists neither in the import directory nor on the server

	/**
	 * Both path maps are keyed by the original import name and hold the server parent path;
	 * addToImport uses the different-path value to place a re-added policy at its server location.
	 */
	private Map<String, String> m_policyExistsWithSamePath = new HashMap<String, String>();         // key = policyName, value = server path without name
	private Map<String, String> m_policyExistsWithDifferentPath = new HashMap<String, String>();   // key = policyName, value = server path without name

	/**
	 * Key is the original name and value is the element name at the time a new version was
	 * requested; getSolvedIcon and the tooltip look the name up among the values.
	 */
	private Map<String, String> m_policiesWithNewVersions = new HashMap<String, String>();
	/**
	 * Original name to the server location kept for a path conflict; useSRVPath stores the full
	 * server path, while removeFromHashMaps stores the server parent path.
	 */
	private Map<String, String> m_policyUseSrvPath = new HashMap<String, String>();
	/**
	 * Original name to the path the import file gives; published through getPoliciesPathsToRename,
	 * and any entry makes updatePath return true.
	 */
	private Map<String, String> m_policyUseXMLPath = new HashMap<String, String>();
	/**
	 * Together with the reverse map below, kept in step by renamePolicies and removeFromHashMaps,
	 * so that a current name and its original name can each be found from the other.
	 */
	private Map<String, String> m_policiesToRename = new HashMap<String, String>(); // Key oldName, value newName
	private Map<String, String> m_policiesToRenameREVERSE = new HashMap<String, String>(); // Key newName, value oldName
	/**
	 * Keys are original names of removed policies; the values are always null in this class, so
	 * only the key set carries meaning.
	 */
	private Map<String, GroupTreeObjectLast> m_skipImport = new HashMap<String, GroupTreeObjectLast>(); // policies we skipped from import
	/**
	 * Rebuilt on every getFinalPolicies call, which returns this very map, so callers see it
	 * cleared by the next call.
	 */
	private Map<String, GroupTreeObjectLast> m_finalPolicies = new HashMap<String, GroupTreeObjectLast>(); // final list of policies

	// contains policies NAMEs, which are equal with server, if checked by the server
	private Map<String, String> m_equalByContent = new HashMap<String, String>();


	/**
	 * Action type strings for UpdatePathAction and ResetElementsAction; compared with equals, so
	 * only the text matters.
	 */
	private static String USE_SRV_PATH = "USE_SRV_PATH";
	private static String USE_XML_PATH = "USE_XML_PATH";
	private static String RESET_POLICY = "RESET_POLICY";

	// data for the buttons
	private static String ADD_BTN  = "ADD_BTN";
	/**
	 * widgetSelected compares each button's data string with these constants to pick the action;
	 * REMOVE_BTN and REMOVE_FROM_IMPORT_BTN run the same removal.
	 */
	private static String REMOVE_BTN  = "REMOVE_BTN";
	private static String RENAME_BTN  = "RENAME_BTN";
	private static String INCREASE_VERSION_BTN = "INCREASE_VERSION_BTN";
	private static String USE_XML_PATH_BTN  = "USE_EXISTING_PATH_BTN";
	private static String USE_SRV_PATH_BTN  = "USE_SRV_PATH_BTN";
	private static String RESET_TREE_BTN  = "RESET_TREE_BTN";
	private static String REMOVE_FROM_IMPORT_BTN = "REMOVE_FROM_IMPORT_BTN";
	private static String CONTENT_COMPARE_BTN = "CONTENT_COMPARE_BTN";

	// buttons
	private Button m_add_btn  = null;
	/**
	 * Enabled and relabelled in selectionChanged from freshly built actions, so a button's state
	 * always follows the current selection.
	 */
	private Button m_remove_btn  = null;
	private Button m_rename_btn  = null;
	private Button m_increaseVersion_btn = null;
	private Button m_useXMLPath_btn  = null;
	private Button m_useSrvPath_btn  = null;
	private Button m_resetTree_btn  = null;
	private Button m_removeFromImport_btn  = null;
	private Button m_contentCompare_btn  = null;

	/**
	 * Only sets the title and layout and stores the view; the trees, buttons and footers come from
	 * initSection, which must run before updateSection, refreshTree or any footer update.
	 */
	public ImportMPIPolicySection(Composite parent, ImportMPIView importMPIView)
	{
		super(parent, 578);
		this.setText("Policies");
		GridData sectionGrid = new GridData(SWT.FILL, SWT.TOP, true, false);
		this.setLayoutData(sectionGrid);

		m_section = this;
		m_importMPIView = importMPIView;
	}

	/**
	 * Builds the two trees with the middle and right-hand buttons. Viewers are created with
	 * whatever roots the fields hold, null on first call; each footer text is created before its
	 * first updateTreeFooter call, which writes to it.
	 */
	public void initSection()
	{
		m_gui = new GUIDisplayElements();

		m_toolkit = BMUI.getFormToolkit(Display.getCurrent());

		Composite sectionClient = m_toolkit.createComposite(m_section, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		sectionClient.setLayout(gl);
		sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		//############################################################
		// GROUP - TREES
		//############################################################

		Composite treeComp = new Composite(sectionClient, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth  = 0;
		treeComp.setLayout(gl);
		treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// GROUP - IMPORT TREE

		m_importTree_grp = new Group(treeComp,SWT.SHADOW_NONE);
		m_importTree_grp.setText("policyGroups.xml");
		m_importTree_grp.setLayout(new GridLayout(1, false));
		m_importTree_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Virtual multi-selection tree with hash lookup; the type tag set next is what
		// updateTreeFooter, getNumberOfConflicts and selectionChanged read to choose their
		// behaviour.
		m_tv_pol = new STreeViewer(m_importTree_grp, SWT.VIRTUAL|SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		m_tv_pol.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.POLICY);
		m_tv_pol.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
		m_tv_pol.setUseHashlookup(true);
		m_tv_pol.setContentProvider(new ViewContentProvider());
		m_tv_pol.setLabelProvider(new StyledLabelProviderPolTree(this,m_tv_pol));
		m_tv_pol.setInput(m_polRoot);
		m_tv_pol.addSelectionChangedListener(this);
		// The same listener handles measure and paint, widening each row and drawing the cancel
		// icon after the label of a policy with no file anywhere.
		m_tv_pol.getTree().addListener(SWT.MeasureItem, paintListenerPolTree);
		m_tv_pol.getTree().addListener(SWT.PaintItem, paintListenerPolTree);

		// Context menu needs m_tv_pol to exist and ImportMPIView.m_instance to provide the site it
		// registers with.
		createXMLTree_CM();

		// TOOL TIP
		FancyToolTipSupport.enableFor(m_tv_pol, ToolTip.NO_RECREATE);
		m_tv_pol.getTree().setToolTipText("");

		// footer
		m_polFooter = m_gui.addTextReadOnlyNoBorder(m_importTree_grp, null, "", 1, 1, 1, 1, BMUI.font_arial8);
		// update footer
		updateTreeFooter(m_tv_pol);

		//######################################################################
		// BUTTONS IN THE MIDDLE
		//######################################################################

		Composite btn1Comp = new Composite(treeComp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth  = 0;
		btn1Comp.setLayout(gl);
		btn1Comp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		// Middle buttons copy policies to the preview (>>) and remove them from it (<<);
		// selectionChanged later turns them on and off.
		m_add_btn = m_gui.addButton(btn1Comp, ADD_BTN,   " >> ", false, this);
		m_remove_btn = m_gui.addButton(btn1Comp, REMOVE_BTN,   " << ", false, this);

		// GROUP - PREVIEW TREE

		m_finalTree_grp = new Group(treeComp,SWT.SHADOW_NONE);
		m_finalTree_grp.setText("Preview");
		m_finalTree_grp.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 10;
		m_finalTree_grp.setLayoutData(gd);

		m_tv_pol4Import = new STreeViewer(m_finalTree_grp, SWT.VIRTUAL|SWT.MULTI|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		m_tv_pol4Import.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.POLICY_4IMPORT);
		m_tv_pol4Import.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
		m_tv_pol4Import.setUseHashlookup(true);
		// Kept in a field as well as set on the viewer; getElements delegates to getChildren, so
		// the input root itself is not shown as a row.
		m_treeContentProvider_final = new ContentProviderPolImportTree();
		m_tv_pol4Import.setContentProvider(m_treeContentProvider_final);
		m_tv_pol4Import.setLabelProvider(new StyledLabelProviderPolImportTree(this,m_tv_pol4Import));
		m_tv_pol4Import.setInput(m_pol4ImportRoot);
		m_tv_pol4Import.addSelectionChangedListener(this);
		// Separate listener for the preview, which draws the initial-conflict icon followed by one
		// icon per applied solution.
		m_tv_pol4Import.getTree().addListener(SWT.MeasureItem, paintListenerPolImportTree);
		m_tv_pol4Import.getTree().addListener(SWT.PaintItem, paintListenerPolImportTree);

		// double click on a policy compares the import version with the server version
		m_tv_pol4Import.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event)
			{
				// Only monitor and message policies are compared; groups and other types fall
				// through. The original name is used because the preview element may carry a
				// renamed name.
				StructuredSelection ss = (StructuredSelection)event.getSelection();
				GroupTreeObject g = (GroupTreeObject)ss.getFirstElement();
				if ((g != null) && ((BMUI.type_mon.equals(g.getType())) || (BMUI.type_msg.equals(g.getType()))))
				{
					try
					{
						PolicyFactory pf = new PolicyFactory();
						GroupTreeObject origG = getOriginalElement(g);
						String origName = (origG != null) ? origG.getName() : g.getName();
						// Import copy is resolved in the view's policy directory from the original
						// name and type, matching the file that the checksum loop in updateSection
						// hashed.
						File impFile = pf.getPolicyFile(m_importMPIView.m_policiesDir, origName, g.getType());

						// Server copy is fetched by the same original name; a null result shows an
						// error box instead of the compare tab, and any throwable is only printed.
						File downloaded = Repository.getInstance().fetchFile(origName, g.getType());

						if (downloaded != null)
						{
							PolicyCompareTab pct = new PolicyCompareTab(getShell(), impFile, downloaded, "Import version","Server version", true);
							pct.open();
						}
						else
						{
							@SuppressWarnings("unused")
							ShowMessageBox smb = new ShowMessageBox("Error","Error getting policy from the server",SWT.ICON_ERROR);
						}
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		} );

		// Built after the double-click listener and before the tooltip support, while the preview
		// viewer already holds its content and label providers.
		createFinalTree_CM();

		// TOOL TIP
		FancyToolTipSupport.enableFor(m_tv_pol4Import, ToolTip.NO_RECREATE);
		m_tv_pol4Import.getTree().setToolTipText("");

		// footer
		m_pol4ImportFooter = m_gui.addTextReadOnlyNoBorder(m_finalTree_grp, null, "", 1, 1, 1, 1, BMUI.font_arial8);
		// update footer
		updateTreeFooter(m_tv_pol4Import);

		//######################################################################
		// BUTTONS AT THE RIGHT
		//######################################################################

		Composite btnComp = new Composite(sectionClient, SWT.NONE);
		btnComp.setLayout(new GridLayout(1, false));
		btnComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));


		m_rename_btn = m_gui.addButton(btnComp, RENAME_BTN,   "Rename", false, this);
		m_rename_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_increaseVersion_btn = m_gui.addButton(btnComp, INCREASE_VERSION_BTN,   "Increase Version", false, this);
		m_increaseVersion_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_useXMLPath_btn = m_gui.addButton(btnComp, USE_XML_PATH_BTN,   "Use XML Path", false, this);
		m_useXMLPath_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_useSrvPath_btn = m_gui.addButton(btnComp, USE_SRV_PATH_BTN,   "Use Server Path", false, this);
		m_useSrvPath_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_resetTree_btn = m_gui.addButton(btnComp, RESET_TREE_BTN, "Reset Tree", false, this);
		m_resetTree_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_removeFromImport_btn = m_gui.addButton(btnComp, REMOVE_FROM_IMPORT_BTN, "Remove", false, this);
		m_removeFromImport_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		m_contentCompare_btn = m_gui.addButton(btnComp, CONTENT_COMPARE_BTN, "Compare with server", false, this);
		m_contentCompare_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Adjust the parent composite and other standard section stuff
		this.setClient(sectionClient);

		addExpansionListener(this);
	}

	public void updateSection(File polGrpFile, List<GroupTreeObjectLast> policies, GroupTreeObject importROOT)
	{
		// A disabled section ignores new import data and keeps its previous state.
		if (!this.isEnabled())
			return;

		// Every map is cleared so nothing from a previous import survives; the maps are refilled
		// below in order: checksums, policy map, clone, conflicts, content compare.
		m_allPolicies.clear();
		m_missingImportFiles.clear();
		m_missingImportAndSrvFiles.clear();
		m_policyExistsWithSamePath.clear();
		m_policyExistsWithDifferentPath.clear();
		m_policiesToRename.clear();         // Key oldName, value newName
		m_policiesToRenameREVERSE.clear();
		m_policiesWithNewVersions.clear();
		m_policyUseSrvPath.clear();
		m_policyUseXMLPath.clear();
		m_skipImport.clear();               // policies we skipped from import
		m_finalPolicies.clear();
		m_equalByContent.clear();

		// Import type and group file are read before checkConflicts, which branches on the first
		// and resolves files relative to the second.
		m_importType = m_importMPIView.getImportType();
		m_polGrpFile = polGrpFile;

		m_polRoot = importROOT;

		// store the checksum of every import policy file
		for (GroupTreeObject gto : m_polRoot.findElementsByType(BMUI.type_mon)){

			// Each monitor policy gets its file checksum as an MD5 attribute; an empty or null
			// checksum leaves the attribute unset, so postProcess compares the server value with
			// null and never marks that policy equal.
			if (gto != null) {
				PolicyFactory pf = new PolicyFactory();
				File policyFile = pf.getPolicyFile(m_importMPIView.m_policiesDir, gto.getName(), gto.getType());

				String md5 = AbstractPolicy.doChecksum(policyFile);

				if ((md5 != null) && (md5.length() > 0)) {
					gto.setAttribute(MD5, md5);
				}
			}

		}

		// Same checksum step for message policies; policies of other types never get an MD5
		// attribute.
		for (GroupTreeObject gto : m_polRoot.findElementsByType(BMUI.type_msg)){

			if (gto != null) {
				PolicyFactory pf = new PolicyFactory();
				File policyFile = pf.getPolicyFile(m_importMPIView.m_policiesDir, gto.getName(), gto.getType());

				String md5 = AbstractPolicy.doChecksum(policyFile);

				if ((md5 != null) && (md5.length() > 0)) {
					gto.setAttribute(MD5, md5);
				}
			}

		}

		// Cleared first so that a null import root also leaves the preview null for the refresh
		// below.
		m_pol4ImportRoot = null;

		// populate the policy map
		for(int i=0; i<policies.size(); i++)
		{
			// Fills the name map that checkConflicts iterates and the left footer counts.
			GroupTreeObjectLast gtol = policies.get(i);
			m_allPolicies.put(gtol.getName(), gtol);
		}

		// cloneTree must precede checkConflicts, which moves and removes nodes in the clone;
		// content comparison runs last and only asks the server when its action is enabled.
		if (m_polRoot != null)
		{
			// populate m_pol4ImportRoot: cloning m_polRoot and setting original TreeObjects
			cloneTree();

			// check for missing XML files and Name conflicts with the server
			checkConflicts();

			// determine if content of policies are equal
			ContentCompare cc = new ContentCompare(this);
			cc.run();
		}

		// Both trees refresh to expansion level 3 and update their footers; the section then
		// collapses when the import has no top-level elements and expands otherwise.
		refreshTree(m_tv_pol, m_polRoot, 3);
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, 3);

		if ((m_polRoot == null) || (m_polRoot.getElements().size() == 0))
			this.setExpanded(false);
		else
			this.setExpanded(true);
	}

	public void clearSection()
	{
		// Drops both roots and the policy map and refreshes both trees and footers; the conflict
		// and choice maps stay filled until the next updateSection clears them.
		m_polRoot = null;
		m_pol4ImportRoot = null;
		m_allPolicies.clear();
		refreshTree(m_tv_pol, m_polRoot, 0);
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, 0);
		updateTreeFooter(m_tv_pol);
		updateTreeFooter(m_tv_pol4Import);
	}

	/**
	 * Clones the import tree and links every cloned element to the path of its original element
	 */
	private void cloneTree()
	{
		// Clones the whole import tree, then gives each cloned element a new TreeObject holding
		// the original element's path, which getOriginalElement later resolves back. The progress
		// bar advances once per element.
		try
		{
			// m_polRoot is GroupTreeObject
			m_pol4ImportRoot = m_polRoot.clone();
			List<GroupTreeObject> elements = m_pol4ImportRoot.getAllElements();
			m_importMPIView.updateProgressBar("Analyzing policies", 0, elements.size());
			int progress = 0;
			GroupTreeObject gto, orig;
			for(Iterator<GroupTreeObject> it=elements.iterator(); it.hasNext();)
			{
				gto = it.next();
				// Right after cloning, each clone's path and type equal its original's, so this
				// search finds the counterpart; an element not found keeps the tree object it was
				// cloned with.
				orig = m_polRoot.searchPath(gto.getPath(), gto.getType()); // search within the original tree
				if (orig != null)
				{
					ITreeObject to = gto.getTreeObject();
					TreeObject toNew = new TreeObject(to.getName(), to.getType(), orig.getPath());
					gto.setTreeObject(toNew);
				}
				progress++;
				m_importMPIView.updateProgressBar("Analyzing policies", progress, elements.size());
			}
		}
		catch(CloneNotSupportedException e)
		{
			// Without a clone the preview stays null and the error is logged at level 5.
			m_pol4ImportRoot = null;
			RTLogger.print(5, "ImportMPI: Error cloning import tree", e);
		}
	}

	/**
	 * This method checks, if the policies of the import have name conflicts with the server
	 * policy tree, if their XML file is missing
	 * and if the policy is at the same position in the tree, or has been moved.
	 * Policies with a path conflict are moved inside the import tree to the server path.
	 */
	private void checkConflicts()
	{
		// Fetched here, so every later server lookup uses the tree known at the time of this
		// import.
		m_existingPolicyTree = m_importMPIView.getExistingPolTree();

		// In IMPORT_OTHER, a readable file leads to the same-path or different-path check, while a
		// missing file removes the policy from both trees without recording it in the missing
		// lists.
		if (m_importType.equals(ImportMPIView.IMPORT_OTHER))
		{
			for(Iterator<GroupTreeObjectLast> it = m_allPolicies.values().iterator(); it.hasNext();)
			{
				String polGrpFileDir = m_polGrpFile.getParent();

				GroupTreeObjectLast gtolNew = it.next();
				String name = gtolNew.getName();
				String type = gtolNew.getType();
				// Expected file name is name, type and xml joined by dots; for a policy Disk of
				// type t the file sought is Disk.t.xml next to the group file.
				String filename = name + "." + type + ".xml";
				GroupTreeObjectLast gtolExist = m_existingPolicyTree.findElement(name, type);

				File f = new File(polGrpFileDir,filename);
				if ((f.exists()) && (f.canRead()))
				{
					if (gtolExist != null)
					{
						// EXISTS ON SERVER
						String newPath = gtolNew.getPath();
						String srvPath = gtolExist.getPath();
						String srvParentPath = gtolExist.getParentPath();
						// Paths are compared as whole strings, including the policy name, so the
						// same name under a different group counts as a different path.
						if (newPath.equals(srvPath))
						{
							m_policyExistsWithSamePath.put(name, srvParentPath);
						}
						else
						{
							// we have in incoming conflict!
							// Server has it somewhere else than the incoming tree wants it to be
							m_policyExistsWithDifferentPath.put(name, srvParentPath);

							// move it in the import tree
							GroupTreeObjectLast gtol2Move = m_pol4ImportRoot.findElement(name, type);
							// Different-path policies are moved in the preview to their server
							// parent, which shows the server location until the user picks a path.
							m_importMPIView.moveElement(m_pol4ImportRoot, gtol2Move, srvParentPath);
						}
					}
					continue;
				}

				// import file is missing: remove the policy from both trees
				GroupTreeObjectLast gtol = m_pol4ImportRoot.findElement(name, type);
				if (gtol != null)
					gtol.getParent().removeElement(gtol);
				gtol = m_polRoot.findElement(name, type);
				if (gtol != null)
					gtol.getParent().removeElement(gtol);
			}
		} // end if (m_importType.equals(ImportMPIView.IMPORT_OTHER))
		else if (m_importType.equals(ImportMPIView.IMPORT_MPI))
		{
			// In IMPORT_MPI a missing file is recorded rather than only removed: without a server
			// copy the policy leaves the preview only, and with one it stays and is still checked
			// for a path conflict.
			String polGrpFileDir = m_polGrpFile.getParent();
			for(Iterator<GroupTreeObjectLast> it = m_allPolicies.values().iterator(); it.hasNext();)
			{
				GroupTreeObjectLast gtolNew = it.next();
				String name = gtolNew.getName();
				String type = gtolNew.getType();
				String filename = name + "." + type + ".xml";
				GroupTreeObjectLast gtolExist = m_existingPolicyTree.findElement(name, type);

				File f = new File(polGrpFileDir,filename);
				if ((!f.exists()) || (!f.canRead()) )
				{
					if (gtolExist == null)
					{
						// policy does not exist on the server as well
						m_missingImportAndSrvFiles.add(name);

						// remove from the import tree
						GroupTreeObjectLast gtol = m_pol4ImportRoot.findElement(name, type);
						if (gtol != null)
							gtol.getParent().removeElement(gtol);
						continue;
					}
					else
					{
						// Policy stays importable from the server copy, but getFinalPolicies will
						// leave it out because doesImportFileExist is false for it.
						m_missingImportFiles.add(name);
					}
				}

				if (gtolExist != null)
				{
					// EXISTS ON SERVER
					String newPath = gtolNew.getPath();
					String srvPath = gtolExist.getPath();
					String srvParentPath = gtolExist.getParentPath();
					// Same whole-path comparison as in the other branch; the conflict type decides
					// the icon shown by getInitialConflictIcon.
					if (newPath.equals(srvPath))
					{
						m_policyExistsWithSamePath.put(name, srvParentPath);
					}
					else
					{
						// we have in incoming conflict!
						// Server has it somewhere else than the incoming tree wants it to be
						m_policyExistsWithDifferentPath.put(name, srvParentPath);

						// move it in the import tree
						GroupTreeObjectLast gtol2Move = m_pol4ImportRoot.findElement(name, type);
						m_importMPIView.moveElement(m_pol4ImportRoot, gtol2Move, srvParentPath);
						continue;
					}
				}
				else
				{
					// DOES NOT EXIST ON THE SERVER
					continue;
				}
			}
		}  // end else if (m_importType.equals(ImportMPIView.IMPORT_MPI))
	}

	private void updateTreeFooter(TreeViewer tv)
	{
		StringBuffer sb = new StringBuffer();

		// Left footer shows the policy-map size and the policies with a missing file; the preview
		// footer counts the leaves in the preview and those with an unresolved conflict. With 10
		// policies, 2 missing, the left reads Policies (10)  Conflicts (2).
		String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
		if (type.equalsIgnoreCase(ImportMPIView.POLICY))
		{
			//Policies (xx)     Conflicts (xx)
			int total = m_allPolicies.size();
			int conflicts = 0;
			if (m_polRoot != null)
				conflicts = getNumberOfConflicts(tv, m_polRoot);
			sb.append("Policies (").append(total).append(")")
			.append("  Conflicts (").append(conflicts).append(")");
			m_polFooter.setText(sb.toString());
			// Packed after each update so the read-only text resizes to its new content.
			m_polFooter.pack(true);
		}
		else if (type.equalsIgnoreCase(ImportMPIView.POLICY_4IMPORT))
		{
			// count the policies of the import tree
			m_totalImportConflicts = 0;
			int conflicts = 0;
			if (m_pol4ImportRoot != null)
			{
				for(Iterator<GroupTreeObject> it = m_pol4ImportRoot.getAllElements().iterator(); it.hasNext();)
				{
					if (it.next() instanceof GroupTreeObjectLast)
						m_totalImportConflicts++;
				}

				conflicts = getNumberOfConflicts(tv, m_pol4ImportRoot);
			}
			sb.append("Policies (").append(m_totalImportConflicts).append(")")
			.append("  Conflicts (").append(conflicts).append(")");
			m_pol4ImportFooter.setText(sb.toString());
			m_pol4ImportFooter.pack(true);
		}
	}

	private boolean doesImportFileExist(GroupTreeObject gto)
	{
		// The missing lists hold original names, so a renamed preview element is checked under its
		// original name; with no original, its own name is used. True unless the name is in either
		// missing list.
		boolean fileExist = true;
		String origName = gto.getName();
		GroupTreeObject origGTO = getOriginalElement(gto);
		if (origGTO != null)
			origName = origGTO.getName();

		if (m_missingImportFiles.contains(origName) || m_missingImportAndSrvFiles.contains(origName))
			fileExist = false;
		return fileExist;
	}

	private boolean doesAnyFileExist(GroupTreeObject gto)
	{
		// False only when the file exists neither in the import nor on the server; a policy
		// present on the server alone still counts.
		boolean fileExist = true;
		String origName = gto.getName();
		GroupTreeObject origGTO = getOriginalElement(gto);
		if (origGTO != null)
			origName = origGTO.getName();

		if (m_missingImportAndSrvFiles.contains(origName))
			fileExist = false;
		return fileExist;
	}

	public boolean doesLinkedPathExistInXML(String path, String type)
	{
		// True when the import tree has an element at the linked path with that type and that
		// element's import file exists.
		if (m_polRoot == null)
			return false;

		GroupTreeObject foundGTO = m_polRoot.searchPath(path,type);
		if (foundGTO != null)
		{
			if (doesImportFileExist(foundGTO))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the original tree holds the name and type and the policy has a file somewhere; the
	 * linked path is not consulted.
	 */
	public boolean isLinkedPolicyPartOfImport(String origName, String type, String linkedPath)
	{
		if (m_polRoot == null)
			return false;

		GroupTreeObject foundGTO = m_polRoot.findElement(origName,type);
		if (foundGTO != null)
		{
			if (!m_missingImportAndSrvFiles.contains(origName))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isLinkedPolicyPartOfImportTree(GroupTreeObjectLast gtol)
	{

		// Looks the policy up in the preview by its current name and type, so a renamed element is
		// found only under its new name.
		if (m_pol4ImportRoot == null)
			return false;

		GroupTreeObjectLast gtolFound = m_pol4ImportRoot.findElement(gtol.getName(), gtol.getType());
		if (gtolFound != null)
		{
			return true;
		}
		return false;
	}

	public void resolveBrokenLinks(Map<GroupTreeObjectLast, String> elements)
	{
		// For each link key whose target path is in the import with a file but absent from the
		// preview, the original target is copied into the preview at its original parent path; the
		// map values are ignored.
		if (m_polRoot == null)
			return;

		for(Iterator<GroupTreeObjectLast> it = elements.keySet().iterator(); it.hasNext(); )
		{
			GroupTreeObjectLast link2Resolve = it.next();
			String linkedPath = link2Resolve.getLinkedPath(); // path without any name
			String type = link2Resolve.getType();

			if (doesLinkedPathExistInXML(linkedPath, type))
			{
				// look if this element is part of the import
				GroupTreeObject gtolExist = m_pol4ImportRoot.searchPath(linkedPath, type);
				if (gtolExist == null)
				{
					// copy it from the original import tree
					GroupTreeObject orig = m_polRoot.searchPath(linkedPath, type);

					if (orig != null)
					{
						// the hashmaps use the original names,
						// renamed policies are not added again
						if (!m_policiesToRename.containsKey(orig.getName()))
						{
							// Only policies without a rename entry are added again, so a policy
							// renamed in the preview is not duplicated under its original name.
							m_importMPIView.addElement2Tree(m_pol4ImportRoot, orig, orig.getParentPath());
						}
					}
				}
			}
		}

		// Expansion level -1 is passed through to the view's refresh, as in every refresh after a
		// user action.
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
	}

	private List<String> getAllMissingFiles()
	{
		List<String> allMissingFiles = m_missingImportFiles;
		allMissingFiles.addAll(m_missingImportAndSrvFiles);
		return allMissingFiles;
	}

	private boolean doesElementExistOnServer(GroupTreeObject gto)
	{
		// Matches by full path and type, so a group with the same name under another parent does
		// not count; the preview label provider uses it to colour new groups.
		GroupTreeObject gtoFound = m_existingPolicyTree.searchPath(gto.getPath(), gto.getType());
		if (gtoFound != null)
		{
			return true;
		}
		return false;
	}

	public boolean doesPolicyExistOnServer(String name, String type)
	{
		// Matches by name and type anywhere in the server tree, unlike doesElementExistOnServer,
		// which needs the same path.
		GroupTreeObject gtoFound = m_existingPolicyTree.findElement(name, type);
		if (gtoFound != null)
		{
			return true;
		}
		return false;
	}


	private boolean hasPathConflict(GroupTreeObject gto)
	{
		// Stays true after the conflict is resolved, because resolving only adds entries to the
		// choice maps; hasPathConflictSolved tells the two apart.
		GroupTreeObject origGTO = getOriginalElement(gto);
		if (origGTO != null)
		{
			String origName = origGTO.getName();
			if (m_policyExistsWithDifferentPath.containsKey(origName))
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasPathConflictSolved(GroupTreeObject gto)
	{
		// A path conflict counts as solved by keeping the server path, taking the XML path, or
		// renaming the policy; all three maps are keyed by original name.
		GroupTreeObject origGTO = getOriginalElement(gto);
		if (origGTO != null)
		{
			String origName = origGTO.getName();
			if (m_policyUseSrvPath.containsKey(origName) ||
					m_policyUseXMLPath.containsKey(origName) ||
					m_policiesToRename.containsKey(origName))
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasRenamed(GroupTreeObject gto)
	{
		// True only when the original name has an entry in the rename map; an element without an
		// original counts as not renamed.
		GroupTreeObject origGTO = getOriginalElement(gto);
		if (origGTO != null)
		{
			String origName = origGTO.getName();
			if (m_policiesToRename.containsKey(origName))
			{
				return true;
			}
		}
		return false;
	}


	private boolean hasInitialConflict(GroupTreeObject binGto)
	{
		boolean hasConflict = false;

		// A server match is a conflict unless it sits at the same path with equal content; a
		// different-path match is always a conflict. Same path with content not checked or
		// different gives true.
		GroupTreeObject origGTOL = getOriginalElement(binGto);

		if (origGTOL != null) {
			String origName = origGTOL.getName();
			// a policy existing on the server is a conflict,
			// unless its content is equal and the path is the same
			if ((m_policyExistsWithSamePath.containsKey(origName) &&
					(!isPolicyEqualByContent(origName))) ||
					m_policyExistsWithDifferentPath.containsKey(origName)) {
				hasConflict = true;
			}
		}

		return hasConflict;
	}

	private boolean hasConflict(GroupTreeObjectLast gtol)
	{
		boolean hasConflict = false;

		// Unresolved means an initial conflict with no solution icon; the solution icons are
		// computed on the original element with origElems true, so its original name is used
		// directly.
		if (hasInitialConflict(gtol))
		{
			GroupTreeObject origGTOL = getOriginalElement(gtol);

			if (origGTOL != null)
			{
				List<Image> list = getSolvedIcon((GroupTreeObjectLast)origGTOL, true);
				if (list == null || list.size() == 0)
				{
					hasConflict = true;
				}
			}
		}
		return hasConflict;
	}


	public int getTotalImportConflicts()
	{
		// Same count as the preview footer, taken over the whole preview root.
		return getNumberOfConflicts(m_tv_pol4Import, m_pol4ImportRoot);
	}

	/**
	 * Counts the conflicting policies below the given element; used for the footers and the label providers
	 */
	private int getNumberOfConflicts(TreeViewer tv, GroupTreeObject gto)
	{
		// The left tree counts policy leaves whose name is in either missing list, while the
		// preview counts leaves for which hasConflict is true; group nodes never count, and any
		// other viewer type gives 0.
		int count = 0;
		if ((tv == null) || (gto == null))
			return count;

		String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
		if (type.equals(ImportMPIView.POLICY))
		{
			List<GroupTreeObject> list = gto.getAllElements();
			for(Iterator<GroupTreeObject> it=list.iterator(); it.hasNext();)
			{
				GroupTreeObject elem = it.next();
				if (elem instanceof GroupTreeObjectLast)
				{

					GroupTreeObjectLast gtol = (GroupTreeObjectLast) elem;
					String name = gtol.getName();

					if (m_missingImportFiles.contains(name) ||
							m_missingImportAndSrvFiles.contains(name))
					{
						count++;
					}
				}
			}
			return count;
		}
		else if (type.equals(ImportMPIView.POLICY_4IMPORT))
		{
			List<GroupTreeObject> list = gto.getAllElements();
			for(Iterator<GroupTreeObject> it=list.iterator(); it.hasNext();)
			{
				GroupTreeObject elem = it.next();
				if (elem instanceof GroupTreeObjectLast)
				{
					if (hasConflict((GroupTreeObjectLast)elem))
					{
						count++;
					}
				}
			}
			return count;
		}
		return count;
	}

	private Image getInitialConflictIcon(GroupTreeObject gtol, boolean origElems)
	{
		// With origElems true the element is taken as the original; otherwise the original is
		// looked up first.
		Image icon = null;
		GroupTreeObject origGTO = null;
		String origName = null;

		if (origElems)
		{
			origGTO = gtol;
			origName = gtol.getName();
		}
		else
		{
			origGTO = getOriginalElement(gtol);
			if (origGTO != null)
			{
				origName = origGTO.getName();
			}
		}

		// First match wins: an empty or dot-leading name, or a file missing in both places, gives
		// the cancel icon, then same path gives the folder icon and different path the red folder.
		// A policy with no entry in any of these gets no icon.
		if(origName.length() < 1 || origName.startsWith("."))
		{
			icon = BMUI.IMAGE_CANCEL_ROUND;
		} else if (m_missingImportAndSrvFiles.contains(origName))
		{
			icon = BMUI.IMAGE_CANCEL_ROUND;
		}
		else if (m_policyExistsWithSamePath.containsKey(origName))
		{
			icon = BMUI.IMAGE_FOLDER;
		}
		else if (m_policyExistsWithDifferentPath.containsKey(origName))
		{
			icon = BMUI.IMAGE_FOLDER_RED;

		}

		return icon;
	}

	private List<Image> getSolvedIcon(GroupTreeObjectLast gtol, boolean origElems)
	{
		// Builds up to four icons in a fixed order: new version, XML path, server path, renamed.
		// An empty list means no solution has been applied, which several enablement checks rely
		// on.
		List<Image> iconList = new ArrayList<Image>();
		GroupTreeObject origGTO = null;
		String origName = null;

		if (origElems)
		{
			origGTO = gtol;
			origName = gtol.getName();
		}
		else
		{
			origGTO = getOriginalElement(gtol);
			if (origGTO != null)
			{
				origName = origGTO.getName();
			}
		}

		// Looked up among the values, which hold the element name given when the version was
		// requested.
		if (m_policiesWithNewVersions.containsValue(origName))
		{
			iconList.add(BMUI.IMAGE_IMPORT_NEW_VERSION);
		}

		if (m_policyUseXMLPath.containsKey(origName))
		{
			iconList.add(BMUI.IMAGE_IMPORT_MOVED);
		}
		if (m_policyUseSrvPath.containsKey(origName))
		{
			iconList.add(BMUI.IMAGE_IMPORT_MOVED);
		}
		if (m_policiesToRename.containsKey(origName))
		{
			iconList.add( BMUI.IMAGE_IMPORT_RENAMED);
		}
		return iconList;
	}

	public GroupTreeObject getOriginalElement(GroupTreeObject gto)
	{
		// Returns null when there is no import tree, no element, no tree object, or a stored path
		// that no longer resolves; callers then fall back or treat the element as unconflicted.
		if (m_polRoot == null)
			return null;

		GroupTreeObject origGTO = null;
		if (gto != null)
		{
			ITreeObject to = gto.getTreeObject();
			if (to != null)
			{
				Object o = to.getObject();
				if ((o != null) && (o instanceof GroupTreeObject))
				{
					// Tree object may carry the original element itself or only its path; a path
					// is resolved in the original tree with the type of the given element.
					origGTO = (GroupTreeObject)o;
				}
				else if ((o != null) && (o instanceof String))
				{
					// the object holds the path of the original element
					String origPath = (String)o;
					origGTO = m_polRoot.searchPath(origPath, gto.getType());
				}
			}
		}
		return origGTO;
	}

	private String getInitConflictToolTipMsg(GroupTreeObjectLast gtol)
	{
		// Builds an HTML fragment for the Conflict row; null when there is nothing to report,
		// which switches the preview tooltip to its No Conflict layout.
		StringBuffer msg = new StringBuffer();

		GroupTreeObject origGTOL = getOriginalElement(gtol);
		if (origGTOL != null)
		{
			String origName = origGTOL.getName();

			if (m_policyExistsWithSamePath.containsKey(origName))
			{
				msg.append("Policy does exist!").append("<br>");
			}
			else if (m_policyExistsWithDifferentPath.containsKey(origName))
			{
				String xmlPath = getXMLPath(origGTOL);
				String srvParentPath = m_policyExistsWithDifferentPath.get(origName);
				// Strips the first /root/ from the server parent path, so /root/Net shows as Net
				// followed by /Disk for a policy named Disk.
				srvParentPath = srvParentPath.replaceFirst("/root/", "");
				msg.append("Path Conflict! Policy does exit with a different path.").append("<br>")
				.append("Incoming:&nbsp;").append(xmlPath).append("<br>")
				.append("Server:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(srvParentPath).append("/").append(origName);

			}

			// Missing import file is appended as information even when no server conflict text was
			// added before it.
			if (m_missingImportFiles.contains(origName))
				msg.append("<br>").append("Info: Missing Import File!");
		}
		if (msg.length() == 0)
			return null;
		return msg.toString();
	}

	private String getSolvedToolTipMsg(GroupTreeObjectLast gtol)
	{
		// Starts at the word none, which is returned as is when no solution applies; each further
		// solution is joined with a line break, so the method never returns null.
		String msg = "none";

		GroupTreeObject origGTOL = getOriginalElement(gtol);
		if (origGTOL != null) {
		String origName = origGTOL.getName();

		if (m_policiesWithNewVersions.containsValue(origName))
		{
			msg = "Import with new Version";
		}

		if (m_policyUseXMLPath.containsKey(origName))
		{
			if ("none".equals(msg)) {
				msg = "Server Policy will be moved to the incoming Path!";
			} else {
				msg = msg + "<br>Server Policy will be moved to the incoming Path!";
			}
		}

		if (m_policyUseSrvPath.containsKey(origName))
		{
			if ("none".equals(msg)) {
				msg = "Keep Server Path<br>" + m_policyUseSrvPath.get(origName);
			} else {
				msg = msg + "<br>Keep Server Path<br>" + m_policyUseSrvPath.get(origName);
			}
		}

		if (m_policiesToRename.containsKey(origName))
		{
			if ("none".equals(msg)) {
				// Rename text shows the preview element's current name, that is the new name, not
				// the original.
				msg = "Renamed to<br>" + gtol.getName();
			} else {
				msg = msg + "<br>Renamed to<br>" + gtol.getName();
			}
		}

		// Equality is looked up by original name here, while the label provider checks it by the
		// element's current name.
		if (isPolicyEqualByContent(origName))
		{
			if ("none".equals(msg)) {
			msg = "The content of the policies are equal with server.";
			} else {
			msg =  msg + "<br>The content of the policies are equal with server.";
			}
		}

		} else {
			return msg;
		}

		return msg;
	}

	private String getXMLPath(GroupTreeObject origGTO)
	{
		// Path of the policy in the original import tree with its first /root/ removed; empty when
		// the policy is not found there.
		String xmlPath = "";
		GroupTreeObject gtoFound = m_polRoot.findElement(origGTO.getName(), origGTO.getType());
		if (gtoFound != null)
		{
			xmlPath = gtoFound.getPath();
			xmlPath = xmlPath.replaceFirst("/root/", "");
		}

		return xmlPath;
	}

	private void removeFromHashMaps(List<GroupTreeObject> origGTOList, boolean origElems)
	{
		// Applies the single-element clean-up to each element with the same origin flag; group
		// nodes go through it too.
		for(Iterator<GroupTreeObject> it=origGTOList.iterator(); it.hasNext();)
		{
			GroupTreeObject origGTO = it.next();
			removeFromHashMaps(origGTO, origElems);
		}
	}

	private void removeFromHashMaps(GroupTreeObject currGTO, boolean origElems)
	{

		// Elements come either from the preview, whose original must be looked up, or from the
		// original tree, where the element is its own original.
		String currName = currGTO.getName();
		String origName = null;
		GroupTreeObject origGTO = null;

		// the elements come either from the import tree
		// or from the original tree, we have to track both.
		if (origElems) {
			origGTO = currGTO;
			origName = currName;
		} else {
			origGTO = getOriginalElement(currGTO);
			if (origGTO != null) {
				origName = origGTO.getName();
			}
		}

		// A current name that is a rename target loses its reverse entry and keeps the original
		// name resolved above; any other name is itself used as the key, which equals the original
		// name for an element never renamed.
		if (m_policiesToRenameREVERSE.containsKey(currName)) {
			// if renamed, we need to get the ORIG name
			m_policiesToRenameREVERSE.remove(currName);
		} else {
			origName = currName;
		}

		if (m_policiesToRename.containsKey(origName))
		{
			m_policiesToRename.remove(origName);
		}
		if (m_policiesWithNewVersions.containsKey(origName))
		{
			m_policiesWithNewVersions.remove(origName);
		}
		if (m_policyUseSrvPath.containsKey(origName))
		{
			m_policyUseSrvPath.remove(origName);
		}
		// Undoing an XML path choice falls back to the server location: when the server has the
		// policy and the element is still a leaf in the preview, it is moved back and recorded as
		// a server path choice. The server entry removed just above is re-added here.
		if (m_policyUseXMLPath.containsKey(origName))
		{
			m_policyUseXMLPath.remove(origName);

			// check if it does exist on the server
			GroupTreeObjectLast srvGTOL = m_existingPolicyTree.findElement(origName, currGTO.getType());

			if (srvGTOL != null)
			{
				// adjust the tree location showing the server location
				if ( currGTO instanceof GroupTreeObjectLast &&
					 m_pol4ImportRoot.findElement(currGTO.getName(), currGTO.getType()) != null) {
					m_importMPIView.moveElement(m_pol4ImportRoot, (GroupTreeObjectLast)currGTO, srvGTOL.getParentPath());
					m_policyUseSrvPath.put(origName, srvGTOL.getParentPath());

				}
			}
		}
		// Dropped from the skip map so a policy added back is no longer treated as skipped.
		if (m_skipImport.containsKey(origName))
		{
			m_skipImport.remove(origName);
		}
	}

	private void renamePolicies(HashMap<String, GroupTreeObjectLast> elements)
	{
		// Keys are the new names chosen in the dialog and values the elements as they were; each
		// element is found in the preview by its path and type and renamed there.
		Set<String> keys = elements.keySet();

		// rename all policies within the pol4Import tree
		for (Iterator<String> iter = keys.iterator(); iter.hasNext();)
		{
			String nameNew = iter.next();

			GroupTreeObjectLast currGtol = elements.get(nameNew);

			String currName = currGtol.getName();
			GroupTreeObject origGTO = getOriginalElement(currGtol);
			if (origGTO != null)
			{
				String origName = origGTO.getName();

				// has the policy been renamed before
				boolean hasRenamed = false;

				if (!currName.equals(origName))
					hasRenamed = true;

				// Names differing only in letter case are not renamed; for example renaming disk
				// to Disk does nothing.
				if (!currName.equalsIgnoreCase(nameNew))
				{
					GroupTreeObject existingGTO = m_pol4ImportRoot.searchPath(currGtol.getPath(), currGtol.getType());
					if (existingGTO != null)
					{
						existingGTO.setName(nameNew);

						// remove the old name
						if (m_policiesWithNewVersions.containsKey(currName)) {
							m_policiesWithNewVersions.remove(currName);
						}

						// For a second rename, both entries of the earlier rename are dropped, so
						// renaming A to B and then B to C leaves A to C and C to A.
						if (hasRenamed)
						{
							// replace it, if renaming
							if (m_policiesToRename.containsKey(origName)) {
								m_policiesToRename.remove(origName);
							}
							m_policiesToRenameREVERSE.remove(currName);
						}

						// Rename maps always key the original name forward and the new name back,
						// whatever the number of earlier renames.
						m_policiesToRename.put(origName, nameNew);
						m_policiesToRenameREVERSE.put(nameNew, origName);
					}
				}
			}
		}
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
	}

	private void updatingVersions(Map<String, GroupTreeObjectLast> elements)
	{
		for(Iterator<String> it = elements.keySet().iterator(); it.hasNext();)
		{
			String currName = it.next();

			// Keys here are current names. A policy whose content equals the server's gets no new
			// version and loses any earlier entry; otherwise it is recorded once, from its
			// original name to its current name.
			if (!isPolicyEqualByContent(currName)) {
				GroupTreeObject currGtol = elements.get(currName);

				if (!m_policiesWithNewVersions.containsKey(currName))
				{
					// the hashes use the ORIG name, in case we have renamed it
					GroupTreeObject origGTOL = getOriginalElement(currGtol);
					if (origGTOL != null)
					{
						String origName = origGTOL.getName();

						m_policiesWithNewVersions.put(origName,currName);
					}

				}
			} else {
				// cleanup
				m_policiesWithNewVersions.remove(currName);
			}
		}
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
	}

	public boolean updatePath()
	{
		// True as soon as one policy is set to take the path from the import file, so callers know
		// server paths have to change.
		if (m_policyUseXMLPath.size() > 0)
			return true;
		return false;
	}

	private void useXMLPath(Map<String, GroupTreeObjectLast> elements)
	{
		if (elements != null)
		{
			// populate the map
			for(Iterator<String> it = elements.keySet().iterator(); it.hasNext();)
			{
				String name = it.next();

				GroupTreeObjectLast gtolSelected = elements.get(name);
				GroupTreeObject origGTO = getOriginalElement(gtolSelected);
				if (origGTO != null)
				{
					String origName = origGTO.getName();
					// Only policies with a different-path conflict are affected; any server path
					// choice is dropped before the import path is recorded and the preview element
					// moved to its original parent.
					if (m_policyExistsWithDifferentPath.containsKey(origName))
					{
						if (m_policyUseSrvPath.containsKey(origName)) {
							m_policyUseSrvPath.remove(origName);
						}
						if (m_policyUseXMLPath.containsKey(origName)) {
							m_policyUseXMLPath.remove(origName);
						}
						m_policyUseXMLPath.put(origName,origGTO.getPath());

						// move it within the final import tree
						m_importMPIView.moveElement(m_pol4ImportRoot, gtolSelected, origGTO.getParentPath());
					}
				}
			}
		}
		else
		{
			// clear map and list
			for(Iterator<String> it = m_policyExistsWithDifferentPath.keySet().iterator(); it.hasNext();)
			{
				// Without a selection the branch walks every different-path policy known in the
				// policy map, records its import path and moves it in the preview to the original
				// parent.
				String origName = it.next();

				GroupTreeObjectLast gtol = m_allPolicies.get(origName);
				if (gtol != null)
				{
					if (m_policyExistsWithDifferentPath.containsKey(origName)) {
						m_policyExistsWithDifferentPath.remove(origName);
					}

					if (m_policyUseSrvPath.containsKey(origName)) {
						m_policyUseSrvPath.remove(origName);
					}
					if (m_policyUseXMLPath.containsKey(origName)) {
						m_policyUseXMLPath.remove(origName);
					}

					GroupTreeObjectLast origGTOL = m_polRoot.findElement(origName, gtol.getType());
					if (origGTOL != null)
					{
						String xmlPath = origGTOL.getPath();
						m_policyUseXMLPath.put(origName,xmlPath);
						// move it within the final import tree
						m_importMPIView.moveElement(m_pol4ImportRoot, gtol, origGTOL.getParentPath());
					}
				}
			}
		}
		// After a path choice the same policies are passed to updatingVersions, so a moved policy
		// whose content differs from the server is also marked for a new version.
		updatingVersions(elements);
	}

	public void useSRVPath(Map<String, GroupTreeObjectLast> elements)
	{
		if (elements != null)
		{
			// populate the map
			for(Iterator<String> it = elements.keySet().iterator(); it.hasNext();)
			{
				String currName = it.next();

				GroupTreeObjectLast gtolSelected = elements.get(currName);
				String type = gtolSelected.getType();
				GroupTreeObject origGTO = getOriginalElement(gtolSelected);
				if (origGTO != null)
				{
					String origName = origGTO.getName();

					// Requires a different-path conflict and a server copy; the full server path
					// is recorded and the preview element moved under the server parent, replacing
					// any XML path choice.
					if (m_policyExistsWithDifferentPath.containsKey(origName))
					{
						GroupTreeObjectLast srvGTOL = m_existingPolicyTree.findElement(origName, type);

						if (srvGTOL != null)
						{
							if (m_policyUseXMLPath.containsKey(origName)) {
								m_policyUseXMLPath.remove(origName);
							}
							if (m_policyUseSrvPath.containsKey(origName)) {
								m_policyUseSrvPath.remove(origName);
							}
							m_policyUseSrvPath.put(origName,srvGTOL.getPath());

							// move it within the final import tree
							m_importMPIView.moveElement(m_pol4ImportRoot, gtolSelected, srvGTOL.getParentPath());
						}
					}
				}
			}
		}
		updatingVersions(elements);
	}


	public void removePoliciesFromImport(Map<String, GroupTreeObjectLast> policies)
	{
		for(Iterator<GroupTreeObjectLast> it = policies.values().iterator(); it.hasNext();)
		{
			GroupTreeObjectLast gtol = it.next();

			// Rename state is read before removeFromHashMaps clears it, because afterwards the
			// rename entry would be gone.
			boolean hasRenamed = hasRenamed (gtol);

			// Policy is found in the preview by its current name; a policy no longer there is
			// skipped and its maps stay as they are.
			GroupTreeObject gtoExist = m_pol4ImportRoot.findElement(gtol.getName(), gtol.getType()); // find with new name

			if (gtoExist != null)
			{
				gtoExist.getParent().removeElement(gtoExist);

				// Clears every choice for the policy, so adding it back later starts without a
				// rename, version or path choice.
				removeFromHashMaps(gtol, false);

				// For a renamed policy a second element with the same name and type, if still
				// present in the preview, is removed as well.
				if (hasRenamed) {
					gtoExist = m_pol4ImportRoot.findElement(gtol.getName(), gtol.getType());
					if (gtoExist != null)
					{
						gtoExist.getParent().removeElement(gtoExist);
					}
				}

				// get the orig element
				GroupTreeObject origGTOL = getOriginalElement(gtol);
				// Skip entry is stored under the original name, the key used by every other map.
				if (origGTOL!= null)
					m_skipImport.put(origGTOL.getName(), null);
			}
		}
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
	}

	/**
	 * Same as removePoliciesFromImport, except that a second element with the same name and type
	 * is looked up and removed whether or not the policy was renamed.
	 */
	public void removePoliciesFromImport2(Map<String, GroupTreeObjectLast> policies)
	{
		for(Iterator<GroupTreeObjectLast> it = policies.values().iterator(); it.hasNext();)
		{
			GroupTreeObjectLast gtol = it.next();

			GroupTreeObject gtoExist = m_pol4ImportRoot.findElement(gtol.getName(), gtol.getType()); // find with new name

			if (gtoExist != null)
			{
				gtoExist.getParent().removeElement(gtoExist);

				removeFromHashMaps(gtol, false);

				gtoExist = m_pol4ImportRoot.findElement(gtol.getName(), gtol.getType());
				if (gtoExist != null)
				{
					gtoExist.getParent().removeElement(gtoExist);
				}
				// get the orig element
				GroupTreeObject origGTOL = getOriginalElement(gtol);
				if (origGTOL!= null)
					m_skipImport.put(origGTOL.getName(), null);
			}
		}
		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
	}


	public void resetElements(Map<GroupTreeObject, String> elements)
	{
		// Only group keys are handled. Each group's policies are removed from the preview, which
		// clears their choices, and then the group and its policies are added back through
		// addToImport.
		Map<String, GroupTreeObjectLast> m_elems2reset = new HashMap<String, GroupTreeObjectLast>();
		Map<GroupTreeObject, String> m_elems2reset_reverse = new HashMap<GroupTreeObject, String>();

		for(Iterator<GroupTreeObject> it = elements.keySet().iterator(); it.hasNext();)
		{
			GroupTreeObject gto = it.next();

			if (!(gto instanceof GroupTreeObjectLast)) // its a group
			{
				m_elems2reset_reverse.put(gto, gto.getName());

				List<GroupTreeObjectLast> map = new ArrayList<GroupTreeObjectLast>();
				map.addAll(GroupTreeObject.collectElements(gto));

				for(int i=0; i<map.size(); i++)
				{
					GroupTreeObjectLast gtol = map.get(i);

					m_elems2reset.put(gtol.getName(), gtol);
					m_elems2reset_reverse.put(gtol, gtol.getName());
				}
				removePoliciesFromImport(m_elems2reset);
				addToImport(m_elems2reset_reverse);
			}

		}
	}

	public void addToImport(Map<GroupTreeObject, String> elements)
	{
		for(Iterator<GroupTreeObject> it1 = elements.keySet().iterator(); it1.hasNext();)
		{
			GroupTreeObject origGTO = it1.next();
			if (!(origGTO instanceof GroupTreeObjectLast))
			{
				removeFromHashMaps(origGTO.getAllElements(), true);

				// A preview without elements gets a fresh top-level Policies node first, so the
				// group has a parent to be added under.
				if (!m_pol4ImportRoot.hasElements())
				{
					m_pol4ImportRoot.addElement(new GroupTreeObject(new TreeObject("Policies", BMUI.type_toplevel, null)));
				}

				// Group is added under its original parent path, after every choice for its
				// elements has been cleared.
				m_importMPIView.addElement2Tree(m_pol4ImportRoot, origGTO, origGTO.getParentPath());

				// remove the policies of the group, whose files exist neither in the import nor on the server
				List<GroupTreeObject> subElements = origGTO.getAllElements();
				// Policies of the group with no file in the import or on the server are taken out
				// of the preview again.
				for(Iterator<GroupTreeObject> iter=subElements.iterator(); iter.hasNext();)
				{
					GroupTreeObject gto = iter.next();
					if (gto instanceof GroupTreeObjectLast)
					{
						GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;

						if (!doesAnyFileExist(gtol))
						{
							GroupTreeObjectLast gtolFound = m_pol4ImportRoot.findElement(gtol.getName(), gtol.getType());
							if (gtolFound != null)
							{
								gtolFound.getParent().removeElement(gtolFound);
							}
						}
					}
				}

				// remove the policies whose server path is the added group
				for(Iterator<String> it2 = m_policyExistsWithDifferentPath.keySet().iterator(); it2.hasNext();)
				{
					String name = it2.next();
					String parentSrvPath = m_policyExistsWithDifferentPath.get(name);

					// A policy whose server parent path equals the path of the added group is
					// dropped from the preview and its choices cleared; the lookup tries the
					// monitor type first, then the message type.
					if (origGTO.getPath().equals(parentSrvPath))
					{
						GroupTreeObject gtolOrig = m_polRoot.findElement(name, BMUI.type_mon);
						GroupTreeObject gtolCurr = m_pol4ImportRoot.findElement(name, BMUI.type_mon);
						if (gtolOrig == null) {
							gtolOrig = m_polRoot.findElement(name, BMUI.type_msg);
							gtolCurr = m_pol4ImportRoot.findElement(name, BMUI.type_msg);
						}
						if (gtolOrig != null) {
							removeFromHashMaps(gtolOrig, true);
						}
						if (gtolCurr != null) {
							gtolCurr.getParent().removeElement(gtolCurr);
						}
					}
				}
			}
		}

		// Second pass handles single policies, including those AddToImportAction collects below a
		// selected group, so they are placed only after their groups exist.
		for(Iterator<GroupTreeObject> it = elements.keySet().iterator(); it.hasNext();)
		{
			GroupTreeObject origGTO = it.next();

			if (origGTO instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast origGTOL = (GroupTreeObjectLast) origGTO;

				removeFromHashMaps(origGTOL, true);
				if (doesAnyFileExist(origGTOL))
				{
					// A policy with a different-path conflict goes to its server parent, otherwise
					// to its original parent; for example Disk in /root/A that the server keeps
					// under /root/B goes under /root/B.
					if (m_policyExistsWithDifferentPath.containsKey(origGTOL.getName()))
					{
						String srvPath = m_policyExistsWithDifferentPath.get(origGTOL.getName());
						m_importMPIView.addElement2Tree(m_pol4ImportRoot, origGTOL, srvPath);
					}
					else
					{
						m_importMPIView.addElement2Tree(m_pol4ImportRoot, origGTOL, origGTOL.getParentPath());
					}
				}
			}
		}

		refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
	}

	public void refreshTree(TreeViewer tv, GroupTreeObject root, int expLevel)
	{
		// Every model change ends here: the view refreshes the viewer, this footer is recounted
		// and the view updates its import button.
		m_importMPIView.refreshTree(tv, root, expLevel);
		updateTreeFooter(tv);
		m_importMPIView.updateImportButtonStatus();
	}

	public Map<String, GroupTreeObjectLast> getFinalPolicies()
	{
		m_finalPolicies.clear();

		if (m_pol4ImportRoot == null)
			return m_finalPolicies;

		// Only leaves whose import file exists are returned, keyed by current name, so a policy
		// present only on the server is not part of the result.
		List<GroupTreeObjectLast> elements = m_pol4ImportRoot.getAllGTOLs();

		for(int i=0; i<elements.size();i++)
		{
			GroupTreeObjectLast gtol = elements.get(i);
			if (doesImportFileExist(gtol))
			{
				m_finalPolicies.put(gtol.getName(), gtol);
			}
		}

		return m_finalPolicies;
	}

	/**
	 * Getters return the live maps, so later changes in this section show up in anything that
	 * keeps them.
	 */
	public Map<String, String> getPoliciesToRename() {
		return m_policiesToRename;
	}

	public Map<String, String> getPoliciesToRenameReverse() {
		return m_policiesToRenameREVERSE;
	}

	public Map<String, String> getPoliciesPathsToRename()
	{
		return m_policyUseXMLPath;
	}

	public Map<String, String> getPoliciesWithNewVersions()
	{
		return m_policiesWithNewVersions;
	}

	public void createXMLTree_CM()
	{

		// ContextMenu
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_tv_pol.getControl());
		m_tv_pol.getControl().setMenu(menu);
		ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_pol);

		// Menu is emptied before each showing, and the listener rebuilds it from the current
		// selection; Add To Import and the subtree entries are left out when the first selected
		// element is the Policies node.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager)
			{
				try
				{
					StructuredSelection ssel = (StructuredSelection) m_tv_pol.getSelection();
					if (!ssel.isEmpty())
					{
						GroupTreeObject firstGTO = (GroupTreeObject) ssel.getFirstElement();
						if (!firstGTO.getName().equals("Policies"))
						{
							manager.add(new AddToImportAction(m_tv_pol, m_polRoot, m_section));
							manager.add( new Separator());
						}

						manager.add(new ExpandCollapseAction(m_tv_pol, "ExpandAll"));
						manager.add(new ExpandCollapseAction(m_tv_pol, "CollapseAll"));

						if (!firstGTO.getName().equals("Policies"))
						{
							manager.add( new Separator());
							manager.add(new ExpandCollapseAction(m_tv_pol, "ExpandSubTree"));
							manager.add(new ExpandCollapseAction(m_tv_pol, "CollagpseSubTree"));
						}
					}
					else
					{
						manager.add(new ExpandCollapseAction(m_tv_pol, "ExpandAll"));
						manager.add(new ExpandCollapseAction(m_tv_pol, "CollapseAll"));
					}
				}
				catch(RuntimeException e)
				{
					RTLogger.print(5, "ImportMPI: Error creating context menu of import tree", e);
				}
			}
		});
	}

	public void createFinalTree_CM()
	{
		// ContextMenu
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_tv_pol4Import.getControl());
		m_tv_pol4Import.getControl().setMenu(menu);
		ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_pol4Import);

		// Entries are rebuilt on each showing: a top-level element offers only Reset Tree, other
		// elements get all the actions, and every action computes its own enabled state from the
		// selection.
		menuMgr.setRemoveAllWhenShown(true);

		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager)
			{
				try
				{
					StructuredSelection ssel = (StructuredSelection) m_tv_pol4Import.getSelection();
					if (!ssel.isEmpty())
					{
						Object o = ssel.getFirstElement();

						// First selected element is cast without a type check, so the preview's
						// content must be GroupTreeObject instances.
						if (((GroupTreeObject) o).getType().equals(BMUI.type_toplevel))
						{
							manager.add(new ResetElementsAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, ImportMPIView.RESET_TREE));
						}
						else
						{
							manager.add(new RenamePolicyAction(m_section.getShell(),m_tv_pol4Import, m_section));

							manager.add(new IncreaseVersionAction(m_tv_pol4Import,m_pol4ImportRoot, m_section));

							manager.add(new Separator());

							manager.add(new UpdatePathAction(m_tv_pol4Import,m_pol4ImportRoot, m_section, USE_SRV_PATH));
							manager.add(new UpdatePathAction(m_tv_pol4Import,m_pol4ImportRoot, m_section, USE_XML_PATH));

							manager.add(new Separator());

							manager.add(new ResetElementsAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, ImportMPIView.RESET_TREE));

							manager.add(new Separator());

							manager.add(new RemoveFromImportAction(m_tv_pol4Import, m_pol4ImportRoot, m_section));
						}
					}
					else
					{
						manager.add(new ResetElementsAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, ImportMPIView.RESET_TREE));
					}

					manager.add( new Separator()); // EXPAND / COLLAPSE
					manager.add(new ExpandCollapseAction(m_tv_pol4Import, "ExpandAll"));
					manager.add(new ExpandCollapseAction(m_tv_pol4Import, "CollapseAll"));

					manager.add(new Separator());
					manager.add(new ExpandCollapseAction(m_tv_pol4Import, "ExpandSubTree"));
					manager.add(new ExpandCollapseAction(m_tv_pol4Import, "CollagpseSubTree"));
				}
				catch(RuntimeException e)
				{
					RTLogger.print(5, "ImportMPI: Error creating context menu of import tree", e);
				}
			}
		});
	}

	/**
	 * Expansion events are part of the listener interface, and this section does not react to
	 * them.
	 */
	@Override
	public void expansionStateChanged(ExpansionEvent e)
	{
	}

	@Override
	public void expansionStateChanging(ExpansionEvent e)
	{
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		Object obj = event.getSource();
		if (obj instanceof TreeViewer)
		{
			TreeViewer tv = (TreeViewer)obj;
			String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);

			// Each selection change builds fresh actions only to read their text and enabled
			// state; the buttons build the same actions again when pressed, so state cannot go
			// stale.
			if (type.equals(ImportMPIView.POLICY))
			{
				AddToImportAction action = new AddToImportAction(m_tv_pol, m_polRoot, m_section);
				m_gui.enableField(m_add_btn, action.isEnabled());
			}
			else if (type.equals(ImportMPIView.POLICY_4IMPORT))
			{
				// this is the preview tree

				RenamePolicyAction action1 = new RenamePolicyAction(m_section.getShell(), m_tv_pol4Import, m_section);
				// Buttons take the action's text, so the button labels follow the texts the
				// actions set.
				m_rename_btn.setText(action1.getText());
				m_gui.enableField(m_rename_btn, action1.isEnabled());

				IncreaseVersionAction action2 = new IncreaseVersionAction(m_tv_pol4Import,m_pol4ImportRoot, m_section);
				m_increaseVersion_btn.setText(action2.getText());
				m_gui.enableField(m_increaseVersion_btn, action2.isEnabled());

				UpdatePathAction action3 = new UpdatePathAction(m_tv_pol4Import, m_pol4ImportRoot, m_section,USE_SRV_PATH);
				m_useSrvPath_btn.setText(action3.getText());
				m_gui.enableField(m_useSrvPath_btn, action3.isEnabled());

				UpdatePathAction action4 = new UpdatePathAction(m_tv_pol4Import, m_pol4ImportRoot, m_section,USE_XML_PATH);
				m_useXMLPath_btn.setText(action4.getText());
				m_gui.enableField(m_useXMLPath_btn, action4.isEnabled());

				ResetElementsAction action6 = new ResetElementsAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, ImportMPIView.RESET_TREE);
				m_resetTree_btn.setText(action6.getText());
				m_gui.enableField(m_resetTree_btn, action6.isEnabled());

				RemoveFromImportAction action7 = new RemoveFromImportAction(m_tv_pol4Import, m_pol4ImportRoot, m_section);
				m_gui.enableField(m_removeFromImport_btn, action7.isEnabled());
				// Middle << button shares the enabled state of the remove action, because it runs
				// that action.
				m_gui.enableField(m_remove_btn, action7.isEnabled());

				// Constructing ContentCompare runs its server validation command, so each
				// selection change in the preview sends that command again.
				ContentCompare action8 = new ContentCompare(m_section);
				m_gui.enableField(m_contentCompare_btn, action8.isEnabled());
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		Object obj = e.getSource();

		if (obj instanceof Button) {

			Button btn = (Button)obj;
			// Each button's data string picks the action; every branch builds its action from the
			// current selection and runs it.
			String name = (String)btn.getData();
			if (name.equals(ADD_BTN)) {
				AddToImportAction action = new AddToImportAction(m_tv_pol, m_polRoot, m_section);
				action.run();
			} else if (name.equals(RENAME_BTN)) {
				RenamePolicyAction action = new RenamePolicyAction(m_section.getShell(), m_tv_pol4Import, m_section);
				action.run();
			} else if (name.equals(INCREASE_VERSION_BTN)) {
				IncreaseVersionAction action = new IncreaseVersionAction(m_tv_pol4Import,m_pol4ImportRoot, m_section);
				action.run();
			} else if (name.equals(USE_XML_PATH_BTN)) {
				UpdatePathAction action = new UpdatePathAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, USE_XML_PATH);
				action.run();
			} else if (name.equals(USE_SRV_PATH_BTN)) {
				UpdatePathAction action = new UpdatePathAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, USE_SRV_PATH);
				action.run();
			} else if (name.equals(RESET_TREE_BTN)) {
				ResetElementsAction action = new ResetElementsAction(m_tv_pol4Import, m_pol4ImportRoot, m_section, ImportMPIView.RESET_TREE);
				action.run();
			} else if (name.equals(REMOVE_FROM_IMPORT_BTN) || name.equals(REMOVE_BTN)) {
				RemoveFromImportAction action = new RemoveFromImportAction(m_tv_pol4Import, m_pol4ImportRoot, m_section);
				action.run();
			} else if (name.equals(CONTENT_COMPARE_BTN)) {
				ContentCompare action = new ContentCompare(m_section);
				action.run();

				// Compare button stays disabled until postProcess re-enables it after a successful
				// answer, or a later preview selection change enables it again.
				m_contentCompare_btn.setEnabled(false);
			}
		}
	}

	/**
	 * Labels for the import tree: a policy shows its name with its icon, or its type image when no
	 * icon is mapped, in the critical colour when its import file is missing; a group shows its
	 * conflict count in grey.
	 */
	class StyledLabelProviderPolTree extends StyledCellLabelProvider
	{
		private ImportMPIPolicySection m_polSection = null;
		private TreeViewer m_tv = null;
		public StyledLabelProviderPolTree(ImportMPIPolicySection section, TreeViewer tv)
		{
			m_polSection = section;
			m_tv = tv;
		}
		@Override
		public void update(ViewerCell cell)
		{
			Object element = cell.getElement();

			if (element instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
				cell.setText(gtol.getName());
				Image image = BMUI.IMAGE_MAP.get(gtol.getIcon());
				if (image == null)
					image = BMUI.IMAGE_MAP.get(gtol.getType());
				cell.setImage(image);

				if (!m_polSection.doesImportFileExist(gtol))
				{
					cell.setForeground(BMUI.color_critical);
				}
			}
			else if (element instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) element;

				StyledString styledString = new StyledString();
				styledString.append(gto.getName());
				// Group decoration counts missing-file policies below the group, for example Disks
				// [2].
				int count = m_polSection.getNumberOfConflicts(m_tv, gto);
				StyledString.Styler styler = StyledString.createColorRegistryStyler(ImportMPIView.COLOR_GREY, null);
				String decoration = MessageFormat.format("  [{0}]",String.valueOf(count));
				styledString.append(decoration, styler);
				cell.setText(styledString.toString());
				cell.setStyleRanges(styledString.getStyleRanges());
				cell.setImage(BMUI.IMAGE_FOLDER_DEFAULT);
			}
			super.update(cell);
		}

		@Override
		public String getToolTipText(Object element)
		{
			StringBuffer sbTT = new StringBuffer();
			sbTT.append("<html>")
			.append("<head><style type=\"text/css\">")
			.append("body { margin-left:5px; margin-right:5px; margin-top:5px; margin-bottom:5px }")
			.append("</style></head>")
			.append("<body bgcolor='#FFFFE1'>");

			if (element instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;

				// Second test implies the first, so the conflict table appears only for policies
				// missing both in the import and on the server.
				if ((!m_polSection.doesImportFileExist(gtol)) && (!m_polSection.doesAnyFileExist(gtol)))
				{
					sbTT.append("<table border='0' cellspacing='0' cellpadding='0'>")
					.append("<tr valign='top'><td nowrap colspan='2'>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("<p style='margin-bottom:5px'>")
					.append(gtol.getName())
					.append("</p>")
					.append("</font></td></tr>")
					.append("<tr valign='top'><td nowrap>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("Conflict:&nbsp;&nbsp;")
					.append("</font></td>")
					.append("<td nowrap >")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("<b>")
					.append("Import and Server Files are missing!")
					.append("</b></font></td></tr>")
					.append("</table>");
				}
				else
				{
					sbTT.append("<font face='Arial' size='1' color='#000000'>")
					.append(gtol.getName())
					.append("</font>");
				}
			}
			else if (element instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) element;

				sbTT.append("<font face='Arial' size='1' color='#000000'>")
				.append("<p style='margin-bottom:5px'>")
				.append(gto.getName())
				.append("</p>")
				.append(m_polSection.getNumberOfConflicts(m_tv, gto)).append(" Conflicts")
				.append("</font>");
			}
			sbTT.append("</body></html>");

			return sbTT.toString();
		}
		@Override
		public Point getToolTipShift(Object object) {
			return new Point( 3, 3 );
		}

		/**
		 * Delay in milliseconds before the tooltip opens.
		 */
		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 50;
		}

		/**
		 * Display time in milliseconds; the large value keeps the tooltip open while the pointer
		 * rests on the row.
		 */
		@Override
		public int getToolTipTimeDisplayed(Object object) {
			return 9999999;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	class StyledLabelProviderPolImportTree extends StyledCellLabelProvider
	{
		private ImportMPIPolicySection m_polSection = null;
		private TreeViewer m_tv = null;
		public StyledLabelProviderPolImportTree(ImportMPIPolicySection section, TreeViewer tv)
		{
			m_polSection = section;
			m_tv = tv;
		}
		@Override
		public void update(ViewerCell cell)
		{
			Object element = cell.getElement();

			if (element instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
				cell.setText(gtol.getName());
				Image image = BMUI.IMAGE_MAP.get(gtol.getIcon());
				if (image == null)
					image = BMUI.IMAGE_MAP.get(gtol.getType());
				cell.setImage(image);

				// Path conflicts come first: unresolved is critical, resolved is green, or dark
				// grey when the content equals the server and the policy was not renamed. Content
				// equality is looked up by the element's current name.
				if (m_section.hasPathConflict(gtol))
				{
					if (m_section.hasPathConflictSolved(gtol))
					{
						if (hasRenamed(gtol)) {
							cell.setForeground(BMUI.color_green);
						} else if (isPolicyEqualByContent(gtol.getName())) {
							cell.setForeground(BMUI.color_darkGrey2);
						} else {
							cell.setForeground(BMUI.color_green);
						}
					}
					else
					{
						cell.setForeground(BMUI.color_critical);
					}
				}
				else
				{
					// Without a path conflict, any applied solution gives green, an unresolved
					// conflict critical, equal content dark grey, and anything else green.
					List <Image> list = m_section.getSolvedIcon(gtol, false);

					if ((list != null) && (list.size() > 0))
					{
						cell.setForeground(BMUI.color_green);
					}
					else if (m_polSection.hasConflict(gtol))
					{
						cell.setForeground(BMUI.color_critical);
					}
					else if (isPolicyEqualByContent(gtol.getName())) {
						cell.setForeground(BMUI.color_darkGrey2);
					}
					else
					{
						cell.setForeground(BMUI.color_green);
					}
				}
			}
			else if (element instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) element;

				StyledString styledString = new StyledString();
				styledString.append(gto.getName());
				int count = m_polSection.getNumberOfConflicts(m_tv, gto);
				StyledString.Styler styler = StyledString.createColorRegistryStyler(ImportMPIView.COLOR_GREY, null);
				String decoration = MessageFormat.format("  [{0}]",String.valueOf(count));
				styledString.append(decoration, styler);
				cell.setText(styledString.toString());
				cell.setStyleRanges(styledString.getStyleRanges());
				cell.setImage(BMUI.IMAGE_FOLDER_DEFAULT);

				// Groups whose full path is not on the server are shown green as new groups.
				if (!m_section.doesElementExistOnServer(gto))
				{
					// groups not existing on the server are new
					cell.setForeground(BMUI.color_green);
				}
			}

			super.update(cell);
		}

		@Override
		public String getToolTipText(Object element)
		{
			StringBuffer sbTT = new StringBuffer();
			sbTT.append("<html>")
			.append("<head><style type=\"text/css\">")
			.append("body { margin-left:5px; margin-right:5px; margin-top:5px; margin-bottom:5px }")
			.append("</style></head>")
			.append("<body bgcolor='#FFFFE1'>");

			if (element instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
				String initConflict_msg = m_polSection.getInitConflictToolTipMsg(gtol);
				String solvedConflict_msg = m_polSection.getSolvedToolTipMsg(gtol);

				sbTT.append("<table border='0' cellspacing='0' cellpadding='0'>");

				// With a conflict the tooltip has a name row, a Conflict row and a Solution row;
				// the solved text is never null, so the Solution row reads none until a choice is
				// made.
				if (initConflict_msg != null)
				{
					sbTT.append("<tr valign='top'><td nowrap colspan='2'>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("<p style='margin-bottom:5px'>")
					.append(gtol.getName())
					.append("</p>")
					.append("</font></td></tr>");

					sbTT.append("<tr valign='top'><td nowrap>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("Conflict:&nbsp;&nbsp;")
					.append("</font>")
					.append("<td nowrap>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("<b>").append(initConflict_msg);
					sbTT.append("</b></font>")
					.append("</td></tr>");

					sbTT.append("<tr valign='top'><td nowrap>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("Solution:&nbsp;&nbsp;")
					.append("</font></td>");

					if (solvedConflict_msg != null)
					{
						sbTT.append("<td nowrap>")
						.append("<font face='Arial' size='1' color='#000000'>")
						.append("<b>").append(solvedConflict_msg)
						.append("</b></font>")
						.append("</td></tr>");
					}
					else
					{
						sbTT.append("<td nowrap>")
						.append("<font face='Arial' size='1' color='#000000'>")
						.append("<b>").append("")
						.append("</b></font>")
						.append("</td></tr>");
					}
				}
				else
				{
					// Without a conflict the policy name is followed by No Conflict and the solved
					// text, for example No Conflict, none.
					sbTT.append("<tr valign='top' rowspan=2>").append("<td nowrap>")
					.append("<font face='Arial' size='1' color='#000000'>")
					.append("<p style='margin-bottom:5px'>")
					.append(gtol.getName())
					.append("</p>")
					.append("<b>")
					.append("No Conflict, ")
					.append(solvedConflict_msg)
					.append("</b>")
					.append("</font>")
					.append("</td></tr>");
				}

				sbTT.append("</table>");
			}
			else if (element instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) element;

				sbTT.append("<font face='Arial' size='1' color='#000000'>")
				.append("<p style='margin-bottom:5px'>")
				.append(gto.getName())
				.append("</p>")
				.append(m_polSection.getNumberOfConflicts(m_tv, gto)).append(" Conflicts")
				.append("</font>");
			}
			sbTT.append("</body></html>");

			return sbTT.toString();
		}
		@Override
		public Point getToolTipShift(Object object) {
			return new Point( 3, 3 );
		}

		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 50;
		}
		@Override
		public int getToolTipTimeDisplayed(Object object) {
			return 9999999;
		}
	}

	//############################################################################################
	// Tree Drawing Elements
	//############################################################################################

	Listener paintListenerPolTree = new Listener() {
		// Called for both measure and paint events of the import tree: only policy leaves with no
		// file in the import or on the server get the cancel icon after their label.
		@Override
		public void handleEvent(Event event)
		{
			int offset = 0;
			Object obj = event.item;
			if (obj instanceof TreeItem)
			{
				TreeItem ti = (TreeItem)(Object)event.item;
				Object o = ti.getData();
				if (o instanceof GroupTreeObjectLast)
				{
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
					Image icon = null;

					if (!doesAnyFileExist(gtol))
					{
						icon = BMUI.IMAGE_CANCEL_ROUND;
					}

					if (icon != null)
					{
						switch (event.type)
						{
						case SWT.MeasureItem:
						{
							Rectangle rect = icon.getBounds();
							event.width += rect.width;
							// Row grows to the icon height plus 2 pixels unless it is already
							// taller.
							event.height = Math.max(event.height, rect.height + 2);
							break;
						}
						case SWT.PaintItem:
						{
							int x = event.x + event.width;
							Rectangle rect = icon.getBounds();
							// Icon is centred vertically: in a 20-pixel row a 16-pixel icon gets
							// offset 2.
							offset = Math.max(0, (event.height - rect.height)/2);
							event.gc.drawImage(icon, x, event.y + offset);
							break;
						}
						}
					}
				}
			}
		};
	};

	Listener paintListenerPolImportTree = new Listener() {
		// Sizes and draws the conflict icon and the solution icons after each preview leaf's
		// label, recomputing both on every measure and paint event.
		@Override
		public void handleEvent(Event event)
		{
			int offset = 0;
			Object obj = event.item;
			if (obj instanceof TreeItem)
			{
				TreeItem ti = (TreeItem)(Object)event.item;
				Object o = ti.getData();
				if (o instanceof GroupTreeObjectLast)
				{
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;

					Image conflictIcon = getInitialConflictIcon(gtol, false);
					List<Image> solvedIconList = getSolvedIcon(gtol, false);

					// Width is the conflict icon width plus 5 pixels and the icon width for each
					// solution icon; one 16-pixel conflict icon and two 16-pixel solution icons
					// give 16 + 21 + 21 = 58.
					int width = 0;
					int hight = 0;

					if (conflictIcon != null)
					{
						width += conflictIcon.getBounds().width;
						hight = conflictIcon.getBounds().height;
					}

					// Solution icons add to the measured width.
					if (solvedIconList.size() > 0)
					{
						for(int i=0; i<solvedIconList.size(); i++)
						{
							Image solvedIcon = solvedIconList.get(i);
							width+=5;
							width += solvedIcon.getBounds().width;
							int h = solvedIcon.getBounds().height;
							if (h > hight)
								hight = h;
						}
					}

					Rectangle rect = new Rectangle(0,0, width, hight);

					switch (event.type)
					{
					case SWT.MeasureItem:
					{
						event.width += rect.width;
						event.height = Math.max(event.height, rect.height + 2);
						break;
					}
					case SWT.PaintItem:
					{
						int x = event.x + event.width;
						offset = Math.max(0, (event.height - rect.height)/2);

						// Icons are drawn left to right: the conflict icon at x, then solution
						// icons at x+21 and x+42 in that example; with no conflict icon the first
						// solution icon starts at x.
						int hIndent = 0;

						if (conflictIcon != null)
						{
							event.gc.drawImage(conflictIcon, x, event.y + offset);
							hIndent = conflictIcon.getBounds().width + 5;
						}

						if(solvedIconList.size() > 0)
						{
							for(int i=0; i<solvedIconList.size(); i++)
							{
								Image solvedIcon = solvedIconList.get(i);
								event.gc.drawImage(solvedIcon, (x+(hIndent)), event.y + offset);
								hIndent += solvedIcon.getBounds().width + 5;
							}
						}
						break;
					}
					}
				}
			}
		};
	};


	//#####################################################
	// INNER CLASSES
	//#####################################################

	class ContentProviderPolImportTree extends ViewContentProvider
	{
		/**
		 * Used only for the preview tree; top-level elements are taken from getChildren on the
		 * input.
		 */
		public ContentProviderPolImportTree()
		{
		}

		public Object[] getElements(Object obj)
		{
			return getChildren(obj);
		}
	}


	/**
	 * Renames the selected policies through the renaming dialog; groups expand to all their
	 * policies, and those without any file are left out.
	 */
	class RenamePolicyAction extends Action
	{
		private Shell m_parentShell = null;
		private ImportMPIPolicySection m_section = null;

		private PolicyRenamingDialog m_dialog = null;

		/**
		 * Keyed by current name, so two selected policies with the same name collapse into one
		 * entry.
		 */
		private HashMap<String, GroupTreeObjectLast> m_elements = new HashMap<String, GroupTreeObjectLast>();

		public RenamePolicyAction(Shell parentShell, TreeViewer tv, ImportMPIPolicySection section)
		{
			super("renamingpolicies");
			setId("renamingpolicies");
			m_parentShell = parentShell;
			m_section = section;
			setText("Rename");

           	// access rights:
           	if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)
			{
           		// Disabled below owner rights on policies, before the selection is even inspected.
           		setEnabled(false);
			}
           	else
           	{
				GroupTreeObject input = (GroupTreeObject) tv.getInput();

				// get all selected elements
				List<GroupTreeObjectLast> elements = new ArrayList<GroupTreeObjectLast>();

				// get all selected elements: either a single or multiple
				StructuredSelection sel = (StructuredSelection)tv.getSelection();
				if (sel.size() > 0)
				{
					for(Iterator it = sel.iterator(); it.hasNext();)
					{
						Object selected = it.next();
						if (selected instanceof GroupTreeObject)
						{
							GroupTreeObject gto = (GroupTreeObject) selected;
							if (gto.isGroup())
							{
								elements.addAll(gto.getAllGTOLs());
							}
							else
							{
								elements.add((GroupTreeObjectLast)gto);
							}
						}
					}

					// collect all policies having a file
					for(int i=0; i<elements.size(); i++)
					{
						GroupTreeObjectLast gtol = elements.get(i);
						// Only policies with a file in the import or on the server can be renamed;
						// an empty result disables the action.
						if (m_section.doesAnyFileExist(gtol))
							m_elements.put(gtol.getName(), gtol);
					}

				}
				// nothing to rename
				if (m_elements.size() == 0)
				{
					setEnabled(false);
				}

           	}
		}

		public void run()
		{
			if (!isEnabled())
				return;


			// Dialog opens only when checkUnsavedPolicies returns true for the collected policies,
			// and blocks until closed.
			if (PolicyRenamingAction.checkUnsavedPolicies(m_parentShell, m_elements))
			{
				m_dialog = new PolicyRenamingDialog(m_parentShell,m_elements,PolicyRenamingDialog.IMPORT_POLICY);

				m_dialog.setBlockOnOpen(true);
				m_dialog.open();

				if (m_dialog.getReturnCode() == Dialog.OK)
				{
					// 1st get renamed elements
					HashMap<String, GroupTreeObjectLast> elements = m_dialog.getElements();

					// Preview is renamed only when the dialog had a prefix, suffix, find or
					// replace text; the assignment section then gets the whole rename map together
					// with the preview root.
					if (doRename())
					{
						// 2nd update ImportTree if any policy has been renamed
						m_section.renamePolicies(elements);

						// 3rd update Assignment Helper
						m_importMPIView.getAsnSection().renamePolicies(m_policiesToRename, m_pol4ImportRoot);
					}
				}
			}
		}

		public boolean doRename() {

			boolean b = false;

			// True when any of the four dialog fields is non-empty; with all four empty the OK
			// result renames nothing.
			if ((m_dialog.m_prefix.length() > 0) || (m_dialog.m_suffix.length() > 0)) {
				b = true;
			} else if ((m_dialog.m_find.length() > 0) || (m_dialog.m_replace.length() > 0)) {
				b = true;
			} else {
				b = false;
			}

			return b;
		}
	}


	public class IncreaseVersionAction extends Action
	{
		private ImportMPIPolicySection m_section = null;

		// a list, that contians possible elements from multiple selection
		private Map<String, GroupTreeObjectLast> m_elements = new HashMap<String, GroupTreeObjectLast>();

		/**
		 * Eligible policies have a file, an initial conflict that is not a path conflict, and no
		 * solution yet; a same-path policy whose content differs qualifies until a new version is
		 * recorded.
		 */
		public IncreaseVersionAction(TreeViewer tv, GroupTreeObject root, ImportMPIPolicySection section)
		{
			super("increaseversion");
			setText("Increase Version");
			setId("increaseversion");
			m_section = section;

			if ((tv == null) || (m_section == null))
			{
				setEnabled(false);
				return;
			}

			// get all selected elements: either a single or multiple
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if (sel.size() > 0)
			{
				Iterator it = sel.iterator();

				// get all selected elements
				List<GroupTreeObjectLast> map = new ArrayList<GroupTreeObjectLast>();

				while (it.hasNext())
				{
					Object selected = it.next();
					if (selected instanceof GroupTreeObject)
					{
						GroupTreeObject gto = (GroupTreeObject) selected;
						if (gto.isGroup())
							map.addAll(gto.getAllGTOLs());
						else
							map.add((GroupTreeObjectLast)gto);
					}
				}

				// collect all policies with an unsolved conflict, which is not a path conflict
				for(int i=0; i<map.size(); i++)
				{
					GroupTreeObjectLast gtol = map.get(i);
					if (m_section.doesAnyFileExist(gtol))
					{
						if (m_section.hasInitialConflict(gtol) && (!m_section.hasPathConflict(gtol)))
						{
							List<Image> list = m_section.getSolvedIcon(gtol, false);

							if ((list == null) || (list.size() == 0))
								m_elements.put(gtol.getName(), gtol);
						}
					}
				}
			}

			// nothing to update
			if (m_elements.size() == 0)
			{
				setEnabled(false);
			}
		}

		public void run()
		{
			if (!isEnabled())
				return;

			// Adds version entries for the collected policies and refreshes the preview;
			// equal-content policies are skipped there.
			m_section.updatingVersions(m_elements);
		}
	}


	public class ResetElementsAction extends Action
	{
		private ImportMPIPolicySection m_section = null;
		private String m_type = null;

		// a list, that contians possible elements from multiple selection
		private Map<GroupTreeObject, String> m_elements = new HashMap<GroupTreeObject, String>();

		/**
		 * Reset Tree is enabled whenever viewer, root and section exist and rebuilds the whole
		 * section; Reset Element collects selected policies with at least one applied solution;
		 * any other type is disabled with the text Reset.
		 */
		public ResetElementsAction(TreeViewer tv, GroupTreeObject root, ImportMPIPolicySection section, String type)
		{
			super("clearelements");
			setId("clearelements");
			m_section = section;
			m_type = type;

			// Text is still chosen before returning, so a disabled action shows the right label in
			// menus and buttons.
			if ((tv == null) || (root == null) || (m_section == null))
			{
				setEnabled(false);

				if (m_type.equals(ImportMPIView.RESET_TREE))
				{
					setText("Reset Tree");
				}
				else if (m_type.equals(RESET_POLICY))
				{
					setText("Reset Element");
				}

				return;
			}

			if (m_type.equals(ImportMPIView.RESET_TREE))
			{
				setText("Reset Tree");
			}
			else if (m_type.equals(RESET_POLICY))
			{
				setText("Reset Element");

				// get all selected elements: either a single or multiple
				StructuredSelection sel = (StructuredSelection)tv.getSelection();
				if (sel.size() > 0)
				{
					Iterator it = sel.iterator();

					// get all selected elements
					List<GroupTreeObjectLast> map = new ArrayList<GroupTreeObjectLast>();

					while (it.hasNext())
					{
						Object selected = it.next();
						if (selected instanceof GroupTreeObject)
						{
							GroupTreeObject gto = (GroupTreeObject) selected;
							if (gto.isGroup())
								map.addAll(gto.getAllGTOLs());
							else
								map.add((GroupTreeObjectLast)gto);
						}
					}

					// collect all policies with a solved conflict
					for(int i=0; i<map.size(); i++)
					{
						GroupTreeObjectLast gtol = map.get(i);
						if (m_section.doesAnyFileExist(gtol))
						{
							List<Image> list = m_section.getSolvedIcon(gtol, false);

							if ((list != null) && (list.size() > 0))
							{
								m_elements.put(gtol, gtol.getName());
							}
						}
					}
				}
				// nothing to reset
				if (m_elements.size() == 0)
				{
					setEnabled(false);
				}
				else if (m_elements.size() > 1)
				{
					if (m_type.equals(RESET_POLICY))
					{
						setText("Reset Elements");
					}
				}
			}
			else
			{
				setText("Reset");
				setEnabled(false);
			}
		}

		public void run()
		{
			if (!isEnabled())
				return;

			// Reset Tree asks the view to run updatePolSection for the whole policy section;
			// afterwards the assignment preview is refreshed in either case.
			if (m_type.equals(ImportMPIView.RESET_TREE))
			{
				m_importMPIView.updatePolSection();
			}
			else if (m_type.equals(RESET_POLICY))
			{
				m_section.resetElements(m_elements);
			}

			m_importMPIView.getAsnSection().refreshTree(ImportMPIView.ASN_4IMPORT);
		}
	}

	public class UpdatePathAction extends Action
	{
		private TreeViewer m_tv = null;
		private GroupTreeObject m_root = null;
		private ImportMPIPolicySection m_section = null;
		private String m_type = null;

		// a list, that contians possible elements from multiple selection
		private Map<String, GroupTreeObjectLast> m_elements = new HashMap<String, GroupTreeObjectLast>();

		/**
		 * Title defaults to Use Server Path and changes only for the XML type. The action is
		 * enabled only when every selected policy has an unresolved path conflict; a single
		 * ineligible one disables it.
		 */
		public UpdatePathAction(TreeViewer tv, GroupTreeObject root, ImportMPIPolicySection section, String type)
		{
			super("updatepathaction");
			setId("updatepathaction");
			m_tv = tv;
			m_root = root;
			m_section = section;
			m_type = type;

			String title = "Use Server Path";
			if (USE_XML_PATH.equals(m_type))
				title = "Use XML Path";

			setText(title);

			if ((m_tv == null) || (m_root == null) || (m_section == null) || (m_type == null))
			{
				setEnabled(false);
				return;
			}

			// get all selected elements: either a single or multiple
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if (sel.size() > 0)
			{
				Iterator it = sel.iterator();

				// get all selected elements
				List<GroupTreeObjectLast> map = new ArrayList<GroupTreeObjectLast>();
				while (it.hasNext())
				{
					Object selected = it.next();
					if (selected instanceof GroupTreeObject)
					{
						GroupTreeObject gto = (GroupTreeObject) selected;

						if (gto.isGroup())
							map.addAll(gto.getAllGTOLs());
						else
							map.add((GroupTreeObjectLast)gto);
					}
				}

				// every selected policy needs an unsolved path conflict
				for(int i=0; i<map.size(); i++)
				{
					GroupTreeObjectLast gtol = map.get(i);

					if (m_section.hasPathConflict(gtol) && !m_section.hasPathConflictSolved(gtol))
					{
						m_elements.put(gtol.getName(), gtol);
					}
					else
					{
						setEnabled(false);
						return;
					}
				}
			}

			// nothing to update
			if (m_elements.size() == 0)
			{
				setEnabled(false);
			}
		}

		public void run()
		{
			if (!isEnabled())
				return;

			if ((m_tv == null) || (m_root == null) || (m_section == null))
				return;

			if (USE_XML_PATH.equals(m_type))
			{
				m_section.useXMLPath(m_elements);
			}
			else if (USE_SRV_PATH.equals(m_type))
			{
				m_section.useSRVPath(m_elements);
			}

			// Refreshes the viewer and root the action was built with, which the section passes as
			// the preview.
			refreshTree(m_tv, m_root, -1);
		}
	}

	/**
	 * Removes the selected policies from the preview and also detaches the selected nodes, so
	 * group nodes disappear as well as their policies.
	 */
	public class RemoveFromImportAction extends Action
	{
		private TreeViewer m_tv = null;
		private GroupTreeObject m_root = null;
		private ImportMPIPolicySection m_section = null;

		// a list, that contians possible elements from multiple selection
		private Map<String, GroupTreeObjectLast> m_elements = new HashMap<String, GroupTreeObjectLast>();

		// the selected elements, which are removed from the tree
		private List<GroupTreeObject> m_remove = new LinkedList<GroupTreeObject>();

		public RemoveFromImportAction(TreeViewer tv, GroupTreeObject root, ImportMPIPolicySection section)
		{
			super("skipimport");
			setId("skipimport");
			setText("Remove");
			m_tv = tv;
			m_root = root;
			m_section = section;

			if ((m_tv == null) || (m_root == null) || (m_section == null))
			{
				setEnabled(false);
				return;
			}

			// get all selected elements: either a single or multiple
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if (sel.size() > 0)
			{
				Iterator it = sel.iterator();
				List<GroupTreeObjectLast> map = new LinkedList<GroupTreeObjectLast>();
				while (it.hasNext())
				{
					Object selected = it.next();

					if (selected instanceof GroupTreeObject)
					{
						GroupTreeObject gto = (GroupTreeObject) selected;
						if (gto.isGroup())
							map.addAll(gto.getAllGTOLs());
						else
							map.add((GroupTreeObjectLast)gto);
					}

					// Every selected element, group or policy, is also kept for detaching, so an
					// emptied group does not stay in the preview.
					if (selected instanceof GroupTreeObject)
					{
						m_remove.add((GroupTreeObject)selected);
					}
				}

				// collect the policies to remove from the import
				for(int i=0; i<map.size(); i++)
				{
					// Keyed by name, so selecting a policy and also its group counts that policy
					// once.
					GroupTreeObjectLast gtol = map.get(i);
					m_elements.put(gtol.getName(), gtol);
				}
			}

			// nothing to remove
			if ((m_remove.size() == 0) && (m_elements.size() == 0))
			{
				setEnabled(false);
			}
		}

		public void run()
		{
			if (!isEnabled())
				return;

			if ((m_tv == null) || (m_root == null) || (m_section == null))
				return;

			// exclude these elements from the final tree
			if (m_elements.size() > 0)
				m_section.removePoliciesFromImport(m_elements);
			// delete these elements from the tree
			for (GroupTreeObject gto : m_remove) {
				// Any throwable while detaching a node is swallowed, so the other selected nodes
				// are still processed.
				try {
					gto.getParent().removeElement(gto);
				} catch (Throwable t) {
				}
			}

			// Refreshes the preview after both steps, then the assignment preview so it reflects
			// the removed policies.
			refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);

			m_importMPIView.getAsnSection().refreshTree(ImportMPIView.ASN_4IMPORT);
		}
	}

	public class AddToImportAction extends Action
	{
		private ImportMPIPolicySection m_section = null;

		// a list, that contians possible elements from multiple selection
		private Map<GroupTreeObject, String> m_elements = new HashMap<GroupTreeObject, String>();

		/**
		 * Collects selected policies, and for a group the group itself plus all its policies;
		 * addToImport handles groups in its first pass and policies in its second.
		 */
		public AddToImportAction(TreeViewer tv, GroupTreeObject root, ImportMPIPolicySection section)
		{
			super("addtoimportaction");
			setId("addtoimportaction");
			setText("Add To Import");
			m_section = section;

			if ((tv == null) || (m_section == null))
			{
				setEnabled(false);
				return;
			}

			// get all selected elements: either a single or multiple
			StructuredSelection sel = (StructuredSelection)tv.getSelection();
			if (sel.size() > 0)
			{
				List<GroupTreeObject>     map = new ArrayList<GroupTreeObject>();
				Iterator it = sel.iterator();
				while (it.hasNext())
				{
					Object selected = it.next();
					if (selected instanceof GroupTreeObjectLast)
					{
						map.add((GroupTreeObjectLast)selected);
					}
					else if (selected instanceof GroupTreeObject)
					{
						// add the group, and the all the policies below
						map.add((GroupTreeObject)selected);
						map.addAll(((GroupTreeObject)selected).getAllGTOLs());
					}
				}

				// collect the elements to add to the import
				for(int i=0; i<map.size(); i++)
				{
					// Keys carry the elements; the values stay null and are not read by
					// addToImport.
					m_elements.put(map.get(i), null);
				}
			}

			if (m_elements.size() == 0)
			{
				setEnabled(false);
			}
		}

		public void run()
		{
			if (!isEnabled())
				return;

			if ((m_section == null) || (m_elements.size() == 0))
				return;

			m_section.addToImport(m_elements);

			m_importMPIView.getAsnSection().refreshTree(ImportMPIView.ASN_4IMPORT);
		}
	}

	/**
	 * Requests the MD5 checksums of the server policies to find the import policies
	 * whose content is equal with the server. Disabled if the server does not support it.
	 */
	public class ContentCompare extends Action
	{
		private ImportMPIPolicySection m_section = null;

		/**
		 * Enabled only when the validation command for GET_POLICYTREE_MD5 succeeds; otherwise it
		 * is disabled with a tooltip explaining that.
		 */
		public ContentCompare(ImportMPIPolicySection section)
		{
			super("comparecontentaction");
			setId("comparecontentaction");
			setText("Compare Content");
			m_section = section;

			ScValidateCmd sc = new ScValidateCmd(Repository.getInstance(), "GET_POLICYTREE_MD5");
			sc.run();

			if (!sc.isSuccess())
			{
				setEnabled(false);
				setToolTipText("Server does ot support this feature");
			}
		}

		public void run()
		{
			if (!isEnabled())
				return;

			// start() launches the request with this section registered as post-processor, so the
			// result comes back through postProcess.
			ScGetPolicyTreeMD5 sc = new ScGetPolicyTreeMD5(Repository.getInstance());
			sc.addCmdPostProcess(m_section);
			sc.start();
		}
	}


	//############################################################################################
	// getters and setters
	//############################################################################################


	public GroupTreeObject getPolRoot() {
    	// Root getters give the live trees, not copies.
    	return m_polRoot;
    }

    public GroupTreeObject getPol4ImportRoot() {
    	return m_pol4ImportRoot;
    }

	/**
	 * Compares the checksums of the import policies with those of the server;
	 * policies with equal content are marked as equal and lose a requested new version
	 */
	@Override
	public void postProcess(ServerClient sc)
	{
		// Only results of the checksum request are handled; results of any other command type are
		// ignored.
		if (sc instanceof ScGetPolicyTreeMD5)
		{
			ScGetPolicyTreeMD5 scpmd5 = (ScGetPolicyTreeMD5)sc;

			if (scpmd5.isSuccess())
			{
				final GroupTreeObject serverTree = scpmd5.getResultObject();

				// The comparison, tree refresh and button re-enable go through a UIJob so they run on the UI
				// thread. finally re-enables the compare button even if the refresh throws.
				UIJob uj = new UIJob(null){
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						try {
							List<GroupTreeObjectLast> gtols = m_pol4ImportRoot.getAllGTOLs();
							for (GroupTreeObjectLast gtol : gtols) {
								String md5Import = gtol.getAttribute(MD5);
								String md5Server = "-";

								// Server tree is searched by name and type, and only the first
								// match is compared; a policy without an import checksum never
								// counts as equal.
								List<GroupTreeObject> policies = serverTree.findElements(gtol.getName(), gtol.getType());

								if (policies.size() > 0) {
									GroupTreeObject gtolImport = policies.get(0);
									md5Server = gtolImport.getAttribute(MD5);
									// On a match the new-version entry keyed by this name is
									// removed and the name marked equal, so the preview shows it
									// grey and version actions skip it.
									if (md5Server != null && md5Server.equals(md5Import)) {
										m_policiesWithNewVersions.remove(gtol.getName());
										m_equalByContent.put(gtol.getName(), md5Import);
									}
								}
							}
							refreshTree(m_tv_pol4Import, m_pol4ImportRoot, -1);
						} finally {
							m_contentCompare_btn.setEnabled(true);
						}
						return Status.OK_STATUS;
					}
				};

				Repository.getUIJobManager().schedule(uj);

			}
			else
			{
				String error = "";
				if (sc.getLastException() != null) {
					error = sc.getLastException().getMessage();
					if (error == null)
					{
						if (sc.getResultObject() != null && sc.getResultObject() instanceof String) {
							error = sc.getResultObject() + "";
						} else {
							error = "";
						}
					}
				}

				// Failure shows a fixed error box; the box is built only for its effect, hence the
				// unused local.
				@SuppressWarnings("unused")
				ShowMessageBox smb = new ShowMessageBox("Error","Error gettting data from the server",SWT.ICON_ERROR);
			}
		}
	}

	/**
	 * Equal-content names are filled only by postProcess after a server comparison and cleared by
	 * updateSection.
	 */
	public boolean isPolicyEqualByContent(String policyName) {
		return m_equalByContent.containsKey(policyName);
	}

}
