/*
 * Builds the collapsible "Actions" part of the MPI import view. It loads action groups from the
 * archive's actions folder into a source tree and clones that tree into a preview tree. It then
 * sorts each incoming group and action against the server's action repository tree as new,
 * existing, conflicting or present only on the server. Each preview element stores its source
 * element's path, which getOriginalElement uses to find the source again, and the classification
 * and decision maps are keyed by those originals' names or paths. User operations from buttons and
 * context menus (add, remove, rename, prefix/suffix, overwrite, merge, reset) record decisions in
 * the maps and reshape the preview before refreshTree re-renders it and recounts conflicts.
 * initSection must run before updateSection, and getActGrps4Import and getActions4Import read the
 * final decisions.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GActionsRepository;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The section is its own listener for expansion events, for all of its buttons and for selection
 * changes in both tree viewers, so every user input in this section is routed through this one
 * instance.
 */
public class ImportMPIActionSection extends Section implements IExpansionListener,
        SelectionListener, ISelectionChangedListener {
    /**
     * Reference to this section
     */
    private ImportMPIActionSection m_actionSection = null;
    /**
     * Reference to the parent class
     */
    private ImportMPIView m_importMPIView = null;
    /**
     * Tree containing all action groups
     */
    private GroupTreeObject m_existingActTree = null;
    /**
     * Import directory
     */
    private String m_importDir = null;
    /**
     * Root for the import tree containing all the action groups
     */
    private GroupTreeObject m_actRoot = null;
    /**
     * Root for the final action import tree
     */
    private GroupTreeObject m_act4ImportRoot = null;
    /**
     * Tree viewer
     */
    private TreeViewer m_tv_act = null;
    /**
     * Tree viewer of the final action import tree
     */
    private TreeViewer m_tv_act4Import = null;
    /**
     * Tree content provider for the final import tree
     */
    private ContentProviderActImportTree m_treeContentProvider_final = null;
    /**
     * Container containing methods to crate GUI elements
     */
    private GUIDisplayElements m_gui = null;
    /**
     * Form toolkit
     */
    private FormToolkit m_toolkit = null;
    /**
     * Composite holding all the UI elements
     */
    private Composite m_sectionClient = null;
    /**
     * Text field containing tree information 
     */
    private Text m_actFooter = null;
    /**
     * Text field containing tree information of the final import tree
     */
    private Text m_act4ImportFooter = null;
    /**
     * Indicated how many action groups of the final import tree have some conflicts
     */
    private int m_totalImportConflicts = 0;

    /**
     * Hash map containing all the action(group) from the archive 
     */
    public HashMap<String, List<Action>> m_allActionGrps = new HashMap<>();
    /**
     * Map containing all the action(group) from the archive
     */
    public Map<String, GroupTreeObject> m_allIncomingElements = new HashMap<>();
    /**
     *  Map containing all the NEW action groups
     */
    public Map<String, GroupTreeObject> m_actGrpNew = new HashMap<>();
    /**
     *  Map containing all the EXISTING action groups without any conflicts
     */
    public Map<String, GroupTreeObject> m_actGrpExistWithoutConflict = new HashMap<>();
    /**
     *  Map containing all the EXISTING action groups with any conflicts
     */
    public Map<String, GroupTreeObject> m_actGrpExistWithConflict = new HashMap<>();
    /**
     *  Map containing all the NEW actions
     */
    public Map<String, GroupTreeObjectLast> m_actNew = new HashMap<>();
    /**
     *  Map containing all the EXISTING actions
     */
    public Map<String, GroupTreeObjectLast> m_actExist = new HashMap<>();
    /**
     *  Map containing all the actions, which will not be overwritten. they are only existent on the server
     */
    public Map<String, GroupTreeObjectLast> m_actNotInImport_butExistOnSrv = new HashMap<>();
    /**
     *  Renamed action groups
     */
    public Map<String, String> m_actGrpNewAfterRename = new HashMap<>();
    /**
     *  Overwritten action groups 
     */
    public Map<String, GroupTreeObject> m_actGrp2Overwrite = new HashMap<>();
    /**
     *  Action groups which will be/are merged
     */
    public Map<String, GroupTreeObject> m_actGrpsMerge = new HashMap<>();
    /**
     *  Renamed actions 
     */
    public Map<String, GroupTreeObjectLast> m_actNewAfterRename = new HashMap<>();
    /**
     *  Action not to be imported
     */
    public Map<String, GroupTreeObject> m_elemetsSkipImport = new HashMap<>();
    /**
     * Identifier for the reset action group action button
     */
    public static String RESET_ACTION_GRP = "RESET_ACTION_GRP";
    /**
     * Identifier for add action button 
     */
    private static String ADD_BTN = "ADD_BTN";
    /**
     * Identifier for remove action button
     */
    private static String REMOVE_BTN = "REMOVE_BTN";
    /**
     * Identifier for the rename action button
     */
    private static String RENAME_BTN = "RENAME_BTN";
    /**
     * Identifier for "add prefix" action button
     */
    private static String ADD_PREFIX_BTN = "ADD_PREFIX_BTN";
    /**
     * Identifier "add suffix" action button
     */
    private static String ADD_SUFFIX_BTN = "ADD_SUFFIX_BTN";
    /**
     * Identifier for the merge action button
     */
    private static String MERGE_BTN = "MERGE_BTN";
    /**
     * Identifier for the overwrite action button
     */
    private static String OVERWRITE_BTN = "OVERWRITE_BTN";
    /**
     * Identifier for the reset tree action button
     */
    private static String RESET_TREE_BTN = "RESET_TREE_BTN";
    /**
     * Identifier for the remove from import action button
     */
    private static String REMOVE_FROM_IMPORT_BTN = "REMOVE_FROM_IMPORT_BTN";

    /**
     * "Add" button
     */
    private Button m_add_btn = null;
    /**
     * "Remove button in the middle of the section
     */
    private Button m_remove_btn = null;
    /**
     * "Rename" button
     */
    private Button m_rename_btn = null;
    /**
     * "Add prefix" button
     */
    private Button m_addPrefix_btn = null;
    /**
     * "Add suffix" button
     */
    private Button m_addSuffix_btn = null;
    /**
     * "Merge" button
     */
    private Button m_merge_btn = null;
    /**
     * "Overwrite" button
     */
    private Button m_overwrite_btn = null;
    /**
     * "Reset tree" button
     */
    private Button m_resetTree_btn = null;
    /**
     * "Remove from import" button
     */
    private Button m_removeFromImport_btn = null;

    /**
     * Class constructor
     * Creates an instance of a parent section in the import view. This is the action section containing
     * all the actions and action groups which are going to be imported
     * 
     * @param parent
     * @param importMPIView
     */
    public ImportMPIActionSection(Composite parent, ImportMPIView importMPIView) {
        // A short title bar with a twistie that starts expanded; the layout data fills
        // horizontally but not vertically, so the section's height follows its client.
        super(parent, Section.SHORT_TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
        setText("Actions");
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Keeps a plain reference to this instance so the anonymous menu listeners and the inner
        // action classes can hand the section on without a qualified this.
        m_actionSection = this;
        m_importMPIView = importMPIView;
    }

    /**
     * Initializes this section
     */
    public void initSection() {
        // Every widget field is created here, so this method must run before updateSection,
        // clearSection or refreshTree, which all refresh the viewers and write the footers created
        // below.
        m_gui = new GUIDisplayElements();
        m_toolkit = BMUI.getFormToolkit(Display.getCurrent());
        m_sectionClient = m_toolkit.createComposite(m_actionSection, SWT.NONE);
        // Two columns: the left one holds both trees with the move buttons between them, the right
        // one holds the column of operation buttons.
        m_sectionClient.setLayout(new GridLayout(2, false));
        m_sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite treeComp = new Composite(m_sectionClient, SWT.NONE);
        // Three columns with no margins: the source tree group, a narrow column with the ">>" and
        // "<<" buttons, and the preview group.
        GridLayout gl = new GridLayout(3, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        treeComp.setLayout(gl);
        treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Group importTree_grp = new Group(treeComp, SWT.SHADOW_NONE);
        importTree_grp.setText("Actions");
        importTree_grp.setLayout(new GridLayout(1, false));
        importTree_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // SWT.MULTI lets the user select several elements, which the add, remove, prefix, suffix,
        // overwrite and merge actions all collect; rename alone requires a single selection.
        m_tv_act = new STreeViewer(importTree_grp, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.MULTI);
        // This tag is read back by updateTreeFooter and selectionChanged to tell which of the two
        // viewers a refresh or selection event belongs to.
        m_tv_act.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.ACT);
        m_tv_act.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
        // JFace requires hash lookup to be configured before the viewer gets an input, which is
        // why this comes before setInput.
        m_tv_act.setUseHashlookup(true);
        m_tv_act.setContentProvider(new ViewContentProvider());
        m_tv_act.setLabelProvider(new StyledLabelProviderActTree(this));
        // If no archive has been loaded yet m_actRoot is null and the tree starts empty;
        // updateSection later passes the loaded root through refreshTree.
        m_tv_act.setInput(m_actRoot);
        m_tv_act.addSelectionChangedListener(this);
        m_tv_act.getTree().addListener(SWT.MeasureItem, paintListenerActTree);
        m_tv_act.getTree().addListener(SWT.PaintItem, paintListenerActTree);
        // The context menu is rebuilt on every opening from the current selection of the source
        // tree.
        createXMLTree_CM();
        m_actFooter = m_gui.addTextReadOnlyNoBorder(importTree_grp, null, "", 1, 1, 1, 1,
                BMUI.font_arial8);
        // With no root loaded the footer reads "Groups (0)  Actions (0)".
        updateTreeFooter(m_tv_act);

        Composite btn1Comp = new Composite(treeComp, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        btn1Comp.setLayout(gl);
        btn1Comp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // The identifier given to each button is what widgetSelected reads back from the button's
        // data to decide which action to run.
        m_add_btn = m_gui.addButton(btn1Comp, ADD_BTN, " >> ", false, this);
        // The "<<" button does the same as the "Remove" button: it removes the current preview
        // selection from the import.
        m_remove_btn = m_gui.addButton(btn1Comp, REMOVE_BTN, " << ", false, this);

        Group finalTree_grp = new Group(treeComp, SWT.SHADOW_NONE);
        finalTree_grp.setText("Preview");
        finalTree_grp.setLayout(new GridLayout(1, false));
        finalTree_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_tv_act4Import = new STreeViewer(finalTree_grp, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.MULTI);
        m_tv_act4Import.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.ACT_4IMPORT);
        m_tv_act4Import.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
        m_tv_act4Import.setUseHashlookup(true);
        // The preview's content provider returns the input's children as top-level items, so the
        // root node itself is never shown.
        m_treeContentProvider_final = new ContentProviderActImportTree();
        m_tv_act4Import.setContentProvider(m_treeContentProvider_final);
        m_tv_act4Import.setLabelProvider(new StyledLabelProviderActImportTree(this));
        // Usually null here as well; updateSection builds the preview root by cloning the source
        // root.
        m_tv_act4Import.setInput(m_act4ImportRoot);
        m_tv_act4Import.addSelectionChangedListener(this);
        m_tv_act4Import.getTree().addListener(SWT.MeasureItem, paintListenerActImportTree);
        m_tv_act4Import.getTree().addListener(SWT.PaintItem, paintListenerActImportTree);
        createFinalTree_CM();
        m_act4ImportFooter = m_gui.addTextReadOnlyNoBorder(finalTree_grp, null, "", 1, 1,
                1, 1, BMUI.font_arial8);
        // The preview footer also counts the top-level groups that still have unresolved
        // conflicts, which sets m_totalImportConflicts.
        updateTreeFooter(m_tv_act4Import);

        // Right-hand column of operation buttons; each button's enabled state and text are updated
        // in selectionChanged from a throwaway action built on the preview selection.
        Composite btnComp = new Composite(m_sectionClient, SWT.NONE);
        btnComp.setLayout(new GridLayout(1, false));
        btnComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        m_rename_btn = m_gui.addButton(btnComp, RENAME_BTN, "Rename", false, this);
        m_rename_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_addPrefix_btn = m_gui.addButton(btnComp, ADD_PREFIX_BTN, "Add Prefix", false, this);
        m_addPrefix_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_addSuffix_btn = m_gui.addButton(btnComp, ADD_SUFFIX_BTN, "Add Suffix", false, this);
        m_addSuffix_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_merge_btn = m_gui.addButton(btnComp, MERGE_BTN, "Merge", false, this);
        m_merge_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_overwrite_btn = m_gui.addButton(btnComp, OVERWRITE_BTN, "Overwrite", false, this);
        m_overwrite_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_resetTree_btn = m_gui.addButton(btnComp, RESET_TREE_BTN, "Reset Tree", false, this);
        m_resetTree_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_removeFromImport_btn = m_gui.addButton(btnComp, REMOVE_FROM_IMPORT_BTN, "Remove", false, this);
        m_removeFromImport_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The Section shows or hides this composite when the twistie is toggled.
        setClient(m_sectionClient);
        addExpansionListener(this);
    }

    /**
     * Updates the section and refreshes the trees after a new archive has been selected 
     * 
     * @param importDir
     * @param resetAction
     */
    public void updateSection(String importDir, boolean resetAction) {
        // A disabled section ignores a new archive and keeps its previous trees and maps
        // unchanged.
        if (!isEnabled()) {
            return;
        }
        // Every classification and decision map is cleared first because they are keyed by group
        // names and element paths of the previous archive; leftover entries would colour, resolve
        // or import groups of the new archive that happen to share a name.
        m_allActionGrps.clear();
        m_allIncomingElements.clear();
        m_actGrpNew.clear();
        m_actGrpExistWithoutConflict.clear();
        m_actGrpExistWithConflict.clear();
        m_actNew.clear();
        m_actExist.clear();
        m_actGrpNewAfterRename.clear();
        m_actNotInImport_butExistOnSrv.clear();
        m_actGrp2Overwrite.clear();
        m_actGrpsMerge.clear();
        m_actNewAfterRename.clear();
        m_elemetsSkipImport.clear();

        m_importDir = importDir;
        // Rebuilds m_actRoot from the new directory and sets the preview root to null; if there is
        // no actions folder, both roots stay null and the steps below are skipped.
        loadActions();
        if (m_actRoot != null) {
            try {
                // The order matters: the clone gets its links to the source first, and
                // checkConflicts runs afterwards because it inserts server-only actions into this
                // cloned preview root.
                m_act4ImportRoot = m_actRoot.clone();
                processClonedTree();
                checkConflicts();
            } catch (final CloneNotSupportedException e) {
                // When cloning fails there is no preview and checkConflicts never runs, so all
                // classification maps stay empty for this archive.
                m_act4ImportRoot = null;
                RTLogger.print(5, "ImportMPI: Error cloning import tree", e);
            }
        }
        // A reset passes -1 instead of 1 as the preview's expansion level to the view's
        // refreshTree; the source tree always gets 1.
        int expLevel = 1;
        if (resetAction == true) {
            expLevel = -1;
        }

        // Empty folders are removed only in the preview; the source tree is shown exactly as
        // loaded.
        refreshTree(m_tv_act, m_actRoot, 1, false);
        refreshTree(m_tv_act4Import, m_act4ImportRoot, expLevel, true);

        // The section collapses when the archive has no actions folder or no action files, and
        // expands otherwise.
        if (m_actRoot == null || m_actRoot.getElements().size() == 0) {
            setExpanded(false);
        } else {
            setExpanded(true);
        }
    }

    /**
     * Loads all the actions from the archive
     */
    private void loadActions() {
        // Both roots are dropped first so a failed load leaves no tree from an earlier archive
        // behind.
        m_actRoot = null;
        m_act4ImportRoot = null;
        // Adds a trailing separator so the folder name is appended as a child, e.g. "/tmp/arch"
        // becomes "/tmp/arch/" and then "/tmp/arch/actions".
        if (m_importDir.endsWith(File.separator) == false) {
            m_importDir = m_importDir + File.separator;
        }
        String actionsDir = m_importDir + "actions";
        final File actDir = new File(actionsDir);

        // Without an actions directory both roots remain null and the message is logged at level
        // 1.
        if ((actDir == null) || (actDir.isDirectory() == false)) {
            actionsDir = null;
            RTLogger.print(1, "No conf directory found");
        } else {
            m_actRoot = new GroupTreeObject(new TreeObject("Actions", BMUI.type_folder, null));
            // Elements are added without sorting while files are read, and the whole tree is
            // sorted once at the end, so the listing order of the directory does not matter.
            final File[] fileList = actDir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].getName().endsWith(BMUI.file_extension_act)) {
                    final String filename = fileList[i].getName();
                    // The group name is the file name with the action-file extension removed; a
                    // file named "Tools" followed by that extension becomes the group "Tools".
                    final String groupName = filename.replace(BMUI.file_extension_act, "");
                    final GroupTreeObject actGrpGtoIN = new GroupTreeObject(
                            new TreeObject(groupName, BMUI.type_folder, null));
                    m_actRoot.addElementNoSorting(actGrpGtoIN);
                    // m_allIncomingElements is keyed by tree path and holds groups as well as
                    // actions; checkConflicts later tells them apart with instanceof.
                    m_allIncomingElements.put(actGrpGtoIN.getPath(), actGrpGtoIN);
                    List<Action> actions = null;
                    final GActionsRepository GA = Repository.getInstance().m_actionRepository;
                    try {
                        // Any failure while reading a file is swallowed: the group node stays in
                        // the tree with no children and gets no entry in m_allActionGrps, so
                        // getActions4Import returns nothing for it.
                        actions = GA.loadActions(fileList[i]);
                        if (actions != null && actions.size() > 0) {
                            // Keyed by group name, which is the key getActions4Import uses after
                            // resolving a preview group to its original.
                            m_allActionGrps.put(actGrpGtoIN.getName(), actions);
                        }
                    } catch (final Throwable tw) {
                        // ignore
                    }
                    if (actions != null && actions.size() > 0) {
                        for (int j = 0; j < actions.size(); j++) {
                            final Action a = actions.get(j);
                            // The node label is the Action's m_label; getActions4Import later
                            // matches preview children back to Action objects by this label.
                            final TreeObject to = new TreeObject(a.m_label, BMUI.type_act, a);

                            GroupTreeObjectLast actGtolIN = null;
                            // The stored icon key is resolved through BMUI.IMAGE_MAP by both label
                            // providers; server actions get a separate key from client actions.
                            if (a.m_serverAction == true) {
                                actGtolIN = new GroupTreeObjectLast(to, null, "IMAGE_ACTION_SERVER");
                            } else {
                                actGtolIN = new GroupTreeObjectLast(to, null, "IMAGE_ACTION");
                            }
                            actGrpGtoIN.addElementNoSorting(actGtolIN);
                            m_allIncomingElements.put(actGtolIN.getPath(), actGtolIN);
                        }
                    }
                }
            }
            // One recursive sort after all files are read gives both trees a stable order
            // independent of the directory listing.
            m_actRoot.sortElementsRecursive();
        }
    }

    /**
     * Gets the cloned tree and assigns to every cloned element its corresponding
     * origin element 
     */
    private void processClonedTree() {
        // Walks every element of the freshly cloned preview tree; at this point clone paths are
        // identical to source paths because nothing has been renamed yet.
        final List<GroupTreeObject> elements = m_act4ImportRoot.getAllElements();
        final Iterator<GroupTreeObject> it = elements.iterator();
        while (it.hasNext()) {
            final GroupTreeObject gto = it.next();
            // Looks up the same path and type in the source tree to find the element the clone
            // came from.
            final GroupTreeObject orig = m_actRoot.searchPath(gto.getPath(), gto.getType());
            if (orig != null) {
                // The clone's payload becomes the original's path string; getOriginalElement
                // resolves such strings with m_actRoot.searchPath, which keeps the link intact
                // even after the clone is renamed.
                gto.getTreeObject().setObject(orig.getPath());
            }
        }
    }

    /**
     * Checks for every "incoming" action and action group whether a corresponding
     * element exists on the server. After this step all this elements can be identified
     * and assigned to a list (new, existent, existent on the server only)
     */
    public void checkConflicts() {
        // The server's current action tree is fetched on every call, so the classification
        // reflects the repository at the time of the check.
        m_existingActTree = Repository.getInstance().m_actionRepository.getTree();
        final Iterator<String> iter = m_allIncomingElements.keySet().iterator();
        while (iter.hasNext()) {
            final String inActName = iter.next();
            Object obj = m_allIncomingElements.get(inActName);
            // Only group entries are classified at this level; actions are reached through their
            // group below.
            if (obj != null && !(obj instanceof GroupTreeObjectLast) && obj instanceof GroupTreeObject) {
                final GroupTreeObject inGto = (GroupTreeObject) obj;
                final GroupTreeObject existGto = m_existingActTree.searchPath(inGto.getPath(), inGto
                        .getType());
                // A group unknown on the server is new as a whole; its actions are not entered
                // into m_actNew or m_actExist.
                if (existGto == null) {
                    m_actGrpNew.put(inGto.getName(), inGto);
                } else {
                    // A group that exists on the server conflicts if any incoming action is absent
                    // on the server or any server action is absent from the import. Example:
                    // incoming {A, B}, server {B, C}: A goes to m_actNew, B to m_actExist, C to
                    // the server-only map, and the group is conflicting; incoming {A, B} against
                    // server {A, B} is without conflict.
                    boolean hasConflict = false;
                    {
                        final List<GroupTreeObject> list = inGto.getAllElements();
                        final Iterator<?> it = list.iterator();
                        while (it.hasNext()) {
                            obj = it.next();
                            if (obj instanceof GroupTreeObjectLast) {
                                final GroupTreeObjectLast inGtol = (GroupTreeObjectLast) obj;
                                final GroupTreeObject existGtol = m_existingActTree.searchPath(inGtol
                                        .getPath(), inGtol.getType());
                                if (existGtol == null) {
                                    // Action maps are keyed by full path, so equal action names in
                                    // different groups do not collide.
                                    m_actNew.put(inGtol.getPath(), inGtol);
                                    hasConflict = true;
                                } else {
                                    m_actExist.put(inGtol.getPath(), inGtol);
                                }
                            }
                        }
                    }

                    // Reverse pass over the server group's elements, looking each action up in the
                    // incoming group by path and type.
                    final List<GroupTreeObject> existElements = existGto.getAllElements();
                    final Iterator<GroupTreeObject> it2 = existElements.iterator();
                    while (it2.hasNext()) {
                        obj = it2.next();
                        if (obj instanceof GroupTreeObjectLast) {
                            final GroupTreeObjectLast existGtol = (GroupTreeObjectLast) obj;
                            final GroupTreeObject inGtol = inGto.searchPath(existGtol.getPath(),
                                    existGtol.getType());
                            if (inGtol == null) {
                                m_actNotInImport_butExistOnSrv.put(existGtol.getPath(), existGtol);
                                // Server-only actions are inserted into the preview under their
                                // parent path so the user sees them beside the imported ones; they
                                // are drawn with the blue left-arrow icon and cannot be removed
                                // from the import.
                                m_importMPIView.addElement2Tree(m_act4ImportRoot, existGtol, existGtol
                                        .getParentPath());
                                hasConflict = true;
                            }
                        }
                    }
                    // Group classifications are keyed by group name; every other lookup of these
                    // two maps goes through the original group's name.
                    if (hasConflict) {
                        m_actGrpExistWithConflict.put(inGto.getName(), inGto);
                    } else {
                        m_actGrpExistWithoutConflict.put(inGto.getName(), inGto);
                    }
                }
            }
        }
    }

    /**
     * Clears this section
     */
    public void clearSection() {
        // Only the source root is dropped; the preview is refreshed with its current root, and
        // both refreshes pass expansion level 0.
        m_importDir = null;
        m_actRoot = null;
        refreshTree(m_tv_act, m_actRoot, 0, false);
        refreshTree(m_tv_act4Import, m_act4ImportRoot, 0, true);
    }

    /**
     * Updates the footer text field of the specific tree (import tree or final tree)
     * 
     * @param tv
     */
    public void updateTreeFooter(TreeViewer tv) {
        final StringBuffer sb = new StringBuffer();
        // Which counts are shown depends on the viewer's type tag set in initSection.
        final String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
        if (type.equalsIgnoreCase(ImportMPIView.ACT)) {
            int totalActGrps = 0;
            int totalActions = 0;
            if (m_actRoot != null) {
                // Groups are the root's direct children and actions are whatever
                // GroupTreeObject.collectElements returns for the root, e.g. "Groups (2)  Actions
                // (5)".
                final List<GroupTreeObject> actionGrps = m_actRoot.getElements();
                totalActGrps = actionGrps.size();
                totalActions = GroupTreeObject.collectElements(m_actRoot).size();
            }
            sb.append("Groups (").append(totalActGrps).append(")").append(
                    "  Actions (").append(totalActions).append(")");
            m_actFooter.setText(sb.toString());
            m_actFooter.pack(true);
        } else if (type.equalsIgnoreCase(ImportMPIView.ACT_4IMPORT)) {
            int totalActGrps = 0;
            int totalActions = 0;
            // The conflict count is recomputed only here, so getTotalImportConflicts reports the
            // state of the last preview footer update, which refreshTree performs after every
            // preview change.
            m_totalImportConflicts = 0;
            if (m_act4ImportRoot != null) {
                final List<GroupTreeObject> list = m_act4ImportRoot.getElements();
                totalActGrps = list.size();

                final Iterator<GroupTreeObject> iter = list.iterator();
                while (iter.hasNext()) {
                    final GroupTreeObject actGrpGto = iter.next();
                    // Counts top-level preview groups that conflicted initially and have not been
                    // resolved by an overwrite, a merge or a rename.
                    if (hasConflict(actGrpGto)) {
                        m_totalImportConflicts++;
                    }
                }
                totalActions = GroupTreeObject.collectElements(m_act4ImportRoot).size();
            }
            // Example result: "Groups (3)  Actions (12)  Groups with Conflicts(1)".
            sb.append("Groups (").append(totalActGrps).append(")").append(
                    "  Actions (").append(totalActions).append(")").append(
                    "  Groups with Conflicts(").append(m_totalImportConflicts).append(")");
            m_act4ImportFooter.setText(sb.toString());
            m_act4ImportFooter.pack(true);
        }
    }

    /**
     * Returns the original element linked to the specified elements
     * The specified element can be any element of the final import tree which still have 
     * links from the previous import tree
     * 
     * @param gto
     * @return
     */
    public GroupTreeObject getOriginalElement(GroupTreeObject gto) {
        if (gto == null) {
            return null;
        }
        GroupTreeObject origGTO = null;
        // Preview elements carry their original's path string (set by processClonedTree or
        // cloneElement), which is resolved in the source tree; a payload that is already a
        // GroupTreeObject is returned as is, and any other payload, such as an Action or null in
        // source-tree nodes, gives null.
        final ITreeObject to = gto.getTreeObject();
        if (to != null) {
            final Object o = to.getObject();
            if (o instanceof GroupTreeObject) {
                origGTO = (GroupTreeObject) o;
            } else if (o instanceof String) {
                final String origPath = (String) o;
                if (m_actRoot != null) {
                    // The path stored in the payload is the pre-rename path, so a renamed preview
                    // group still resolves to its original.
                    origGTO = m_actRoot.searchPath(origPath, gto.getType());
                }
            }
        }
        return origGTO;
    }

    /**
     * Clones and relinks the specified element and its children
     * 
     * @param gto
     * @return
     */
    public GroupTreeObject cloneElement(GroupTreeObject gto) {
        if (gto == null) {
            return null;
        }
        GroupTreeObject clone = null;
        try {
            // On CloneNotSupportedException the failure is swallowed and null is returned.
            clone = gto.clone();
            // Only the returned top element's payload is set here, to the path of the element it
            // was cloned from, so getOriginalElement on the clone returns that element when it
            // lives in m_actRoot.
            clone.getTreeObject().setObject(gto.getPath());
        } catch (final CloneNotSupportedException e) {
            // ignore
        }
        return clone;
    }

    /**
     * Returns the action group to which the specified action belongs to
     * 
     * @param gto
     * @return
     */
    private GroupTreeObject getParentActGrp(GroupTreeObject gto) {
        if (gto == null) {
            return null;
        }
        String type = gto.getType();
        GroupTreeObject gto2 = gto;
        // Climbs past action nodes to the first ancestor that is not an action, e.g. action "Run"
        // in group "Tools" yields "Tools"; a group yields itself, and if the parent chain ends the
        // last element reached is returned.
        while (type.equals(BMUI.type_act)) {
            final GroupTreeObject parent = gto2.getParent();
            if (parent == null) {
                break;
            }
            type = parent.getType();
            gto2 = parent;
        }
        return gto2;
    }

    /**
     * Checks whether there is an initial conflict between the specified action group and the 
     * affected action groups on the server
     * 
     * @param actGrpGto
     * @return
     */
    public boolean hasInitialConflict(GroupTreeObject actGrpGto) {
        boolean hasConflict = false;
        // "Initial" means the classification made by checkConflicts for the original group,
        // regardless of any decision the user has recorded since.
        if (doesRelActGrpExistWithConflict(actGrpGto)) {
            hasConflict = true;
        }
        return hasConflict;
    }

    /**
     * Checks if a conflict between the specified action group and the 
     * affected action groups still exist
     * 
     * @param actGrpGto
     * @return
     */
    public boolean hasConflict(GroupTreeObject actGrpGto) {
        boolean hasConflict = false;
        // A conflict counts as resolved once the group is marked for overwrite, marked for merge
        // or renamed. Example: a conflicting group marked for merge returns false; the same group
        // with no decision returns true.
        if (hasInitialConflict(actGrpGto)) {
            if (!doOverwriteActionGrp(actGrpGto)) {
                if (!doMergeActionGrp(actGrpGto)) {
                    if (!isActGrpNewAfterRename(actGrpGto)) {
                        hasConflict = true;
                    }
                }
            }
        }
        return hasConflict;
    }

    /**
     * Checks if the specified action is new
     * 
     * @param gtol
     * @return
     */
    public boolean isActionNew(GroupTreeObjectLast gtol) {
        if (gtol == null) {
            return false;
        }
        boolean isNew = false;
        // m_actNew is keyed by source path and is filled only for actions inside groups that
        // already exist on the server, so actions of wholly new groups return false here.
        final GroupTreeObject origGTOL = getOriginalElement(gtol);
        if (origGTOL != null) {
            if (m_actNew.containsKey(origGTOL.getPath())) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Checks whether the specified action exists on the server
     * 
     * @param gtol
     * @return
     */
    public boolean doesActionExist(GroupTreeObjectLast gtol) {
        if (gtol == null) {
            return false;
        }
        boolean isNew = false;
        // True when the original action was found on the server inside an existing group; same
        // lookup as isActionNew but against m_actExist.
        final GroupTreeObject origGTOL = getOriginalElement(gtol);
        if (origGTOL != null) {
            if (m_actExist.containsKey(origGTOL.getPath())) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Checks if the specified action group and all its children are new
     * 
     * @param gto
     * @return
     */
    public boolean isRelActGrpNew(GroupTreeObject gto) {
        if (gto == null) {
            return false;
        }
        boolean isNew = false;
        GroupTreeObject actGrpGto = null;
        // An action is judged by the group that contains it.
        if (gto.getType().equals(BMUI.type_act)) {
            actGrpGto = getParentActGrp(gto);
        } else {
            actGrpGto = gto;
        }
        if (actGrpGto != null) {
            // The current path of the preview group, which changes when the group is renamed or
            // given a prefix or suffix.
            final String currBinPath = actGrpGto.getPath();
            final GroupTreeObject origGTO = getOriginalElement(actGrpGto);
            if (origGTO != null) {
                // A group whose current path differs from its original's path counts as new, e.g.
                // "Tools" renamed to "ToolsV2"; otherwise it is new only if checkConflicts found
                // no server group of that name.
                if (!currBinPath.equals(origGTO.getPath())) {
                    isNew = true;
                } else {
                    if (m_actGrpNew.containsKey(origGTO.getName())) {
                        isNew = true;
                    }
                }
            }
        }
        return isNew;
    }

    /**
     * Checks whether the specified action group has conflict with an action group on the server
     * 
     * @param gto
     * @return
     */
    public boolean doesRelActGrpExistWithConflict(GroupTreeObject gto) {
        if (gto == null) {
            return false;
        }
        final boolean belongToNew = false;
        // Both actions and groups are mapped to their group before the original's name is looked
        // up in the conflict map.
        final GroupTreeObject actGrpGto = getParentActGrp(gto);
        if (actGrpGto != null) {
            final GroupTreeObject origGTO = getOriginalElement(actGrpGto);
            if (origGTO != null) {
                // The answer depends only on the initial classification; a later overwrite, merge
                // or rename does not change it.
                return m_actGrpExistWithConflict.containsKey(origGTO.getName());
            }
        }
        return belongToNew;
    }

    /**
     * Checks whether the specified action group has NO conflict with an action group on the server
     * 
     * @param gto
     * @return
     */
    public boolean doesRelActGrpExistWithoutConflict(GroupTreeObject gto) {
        if (gto == null) {
            return false;
        }
        final boolean belongToNew = false;
        final GroupTreeObject actGrpGto = getParentActGrp(gto);
        if (actGrpGto != null) {
            final GroupTreeObject origGTO = getOriginalElement(actGrpGto);
            if (origGTO != null) {
                // Same lookup as doesRelActGrpExistWithConflict, against groups that exist on the
                // server and match the import exactly.
                return m_actGrpExistWithoutConflict.containsKey(origGTO.getName());
            }
        }
        return belongToNew;
    }

    /**
     * Checks whether the specified action does only exist on the server
     * 
     * @param actGtol
     * @return
     */
    public boolean doesActExistButMissingInImport(GroupTreeObjectLast actGtol) {
        if (actGtol == null) {
            return false;
        }
        // Matches the element's current path against the keys of the server-only map, so any
        // preview action sitting at the path of a recorded server-only action counts.
        if (m_actNotInImport_butExistOnSrv.containsKey(actGtol.getPath())) {
            final GroupTreeObjectLast actGtolOnSrv = m_actNotInImport_butExistOnSrv
                    .get(actGtol.getPath());
            if ((actGtolOnSrv != null) && actGtol.getPath().equals(actGtolOnSrv.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the specified action group will be overwritten
     * 
     * @param gto
     * @return
     */
    public boolean doOverwriteActionGrp(GroupTreeObject gto) {
        if (gto == null) {
            return false;
        }
        boolean overwrite = false;
        // The original is resolved from the element passed in and looked up by name among the
        // overwrite decisions, which overwriteActionGrp records under original group names.
        final GroupTreeObject actGrpGto = getParentActGrp(gto);
        if (actGrpGto != null) {
            final GroupTreeObject origGTO = getOriginalElement(gto);
            if (origGTO != null) {
                overwrite = m_actGrp2Overwrite.containsKey(origGTO.getName());
            }
        }
        return overwrite;
    }

    /**
     * Checks whether the specified element is about be merged with an element on the server
     * 
     * @param gto
     * @return
     */
    public boolean doMergeActionGrp(GroupTreeObject gto) {
        if (gto == null) {
            return false;
        }
        boolean overwrite = false;
        // Same pattern as doOverwriteActionGrp, against the merge decisions recorded by
        // mergeActionGrp.
        final GroupTreeObject actGrpGto = getParentActGrp(gto);
        if (actGrpGto != null) {
            final GroupTreeObject origGTO = getOriginalElement(gto);
            if (origGTO != null) {
                overwrite = m_actGrpsMerge.containsKey(origGTO.getName());
            }
        }
        return overwrite;
    }

    /**
     * Checks whether the specified action group has been renamed
     * 
     * @param gto
     * @return
     */
    public boolean isActGrpNewAfterRename(GroupTreeObject gto) {
        if (gto == null) {
            return false;
        }
        boolean isNew = false;
        // Same pattern against m_actGrpNewAfterRename, which renameElements fills with original
        // group names.
        final GroupTreeObject actGrpGto = getParentActGrp(gto);
        if (actGrpGto != null) {
            final GroupTreeObject origGTO = getOriginalElement(gto);
            if (origGTO != null) {
                isNew = m_actGrpNewAfterRename.containsKey(origGTO.getName());
            }
        }
        return isNew;
    }

    /**
     * Returns the icon for the specified action or action group
     * 
     * @param gto
     * @param treeType
     * @return
     */
    public Image get2ndIcon(GroupTreeObject gto, String treeType) {
        // A null result means no second icon; the paint listener then leaves the item's size and
        // drawing unchanged.
        if (gto == null || treeType == null) {
            return null;
        }
        if (treeType.equals(ImportMPIView.ACT)) {
        } else if (treeType.equals(ImportMPIView.ACT_4IMPORT)) {
            // In the preview, an action gets the blue left arrow only when it exists solely on the
            // server; every other action falls through to null.
            if (gto.getType().equals(BMUI.type_act)) {
                if (doesActExistButMissingInImport((GroupTreeObjectLast) gto)) {
                    return BMUI.IMAGE_ARROW_LEFT_BLUE;
                }
                if (isRelActGrpNew(gto)) {
                } else if (doesRelActGrpExistWithoutConflict(gto)) {
                } else if (doesRelActGrpExistWithConflict(gto)) {
                    final GroupTreeObject actGrpGto = getParentActGrp(gto);
                    if (doOverwriteActionGrp(actGrpGto)) {
                    } else if (doMergeActionGrp(actGrpGto)) {
                    }
                }
            } else {
                if (isRelActGrpNew(gto)) {
                } else if (doesRelActGrpExistWithoutConflict(gto)) {
                } else if (doesRelActGrpExistWithConflict(gto)) {
                    // For a conflicting group, an overwrite decision is checked before merge and
                    // yields no icon; only a merge decision returns the merge icon.
                    if (doOverwriteActionGrp(gto)) {
                    } else if (doMergeActionGrp(gto)) {
                        return BMUI.IMAGE_MERGE;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Renames the already selected elements
     * 
     * @param elements
     * @param value
     * @param type
     */
    public void renameElements(Map<GroupTreeObject, String> elements, String value, String type) {
        // Keys are preview groups; the map's values are not read.
        final Iterator<GroupTreeObject> it = elements.keySet().iterator();
        while (it.hasNext()) {
            final GroupTreeObject gto = it.next();
            // Example: prefix "old_" turns "Tools" into "old_Tools", suffix "_v2" turns it into
            // "Tools_v2", and RENAME replaces the name with the value.
            if (type.equals(ImportMPIView.PREFIX)) {
                gto.setName(value + gto.getName());
            } else if (type.equals(ImportMPIView.SUFFIX)) {
                gto.setName(gto.getName() + value);
            } else if (type.equals(ImportMPIView.RENAME)) {
                gto.setName(value);
            }
            // The payload still holds the path from before the rename, so the original is found
            // even though the preview name has just changed.
            final GroupTreeObject origGto = getOriginalElement(gto);
            if (origGto != null) {
                // Earlier decisions for this original (merge, overwrite, skip, rename) are cleared
                // so only the new rename applies.
                removeFromHashMaps(origGto);
                if (gto instanceof GroupTreeObjectLast) {
                    // Renamed actions are recorded by original path; renamed groups map original
                    // name to new name, which getActGrps2Rename exposes.
                    m_actNewAfterRename.put(origGto.getPath(), (GroupTreeObjectLast) origGto);
                } else {
                    final String newName = gto.getName();
                    m_actGrpNewAfterRename.put(origGto.getName(), newName);
                    // Server-only actions listed under a server group with the original name are
                    // taken out of the preview; they are removed by name and type through the
                    // view.
                    final Iterator<String> it2 = m_actNotInImport_butExistOnSrv.keySet().iterator();
                    while (it2.hasNext()) {
                        final String actPath = it2.next();
                        final GroupTreeObjectLast actSrvGto = m_actNotInImport_butExistOnSrv.get(actPath);
                        if (actSrvGto.getParent().getName().equals(origGto.getName())) {
                            m_importMPIView.removeElementFromTree(m_act4ImportRoot, actSrvGto
                                    .getName(), actSrvGto.getType());
                        }
                    }
                }
            }
        }
        // The preview is refreshed with all levels requested (-1) and empty groups removed.
        refreshTree(m_tv_act4Import, m_act4ImportRoot, -1, true);
    }

    /**
     * Overwrites the already selected action groups
     * 
     * @param actGrps
     */
    public void overwriteActionGrp(Map<String, GroupTreeObject> actGrps) {
        final Iterator<String> it = actGrps.keySet().iterator();
        while (it.hasNext()) {
            final String actGrpName = it.next();
            final GroupTreeObject gto = actGrps.get(actGrpName);
            // Only group entries are recorded; action entries in the map are skipped.
            if (!gto.getType().equals(BMUI.type_act)) {
                final GroupTreeObject origGTO = getOriginalElement(gto);
                if (origGTO != null) {
                    // Earlier decisions on the original group are cleared before the overwrite is
                    // recorded under its name.
                    removeFromHashMaps(origGTO);
                    m_actGrp2Overwrite.put(origGTO.getName(), origGTO);
                    // Server-only actions of the same-named server group are removed from the
                    // preview, as after a rename.
                    final Iterator<String> it2 = m_actNotInImport_butExistOnSrv.keySet().iterator();
                    while (it2.hasNext()) {
                        final String actPath = it2.next();
                        final GroupTreeObjectLast actSrvGto = m_actNotInImport_butExistOnSrv.get(actPath);
                        if (actSrvGto.getParent().getName().equals(origGTO.getName())) {
                            m_importMPIView.removeElementFromTree(m_act4ImportRoot, actSrvGto
                                    .getName(), actSrvGto.getType());
                        }
                    }
                }
            }
        }
        refreshTree(m_tv_act4Import, m_act4ImportRoot, -1, true);
    }

    /**
     * Merge the already selected action groups
     * 
     * @param actGrps
     */
    public void mergeActionGrp(Map<String, GroupTreeObject> actGrps) {
        final Iterator<String> it = actGrps.keySet().iterator();
        while (it.hasNext()) {
            final String actGrpName = it.next();
            final GroupTreeObject actGrpGTO = actGrps.get(actGrpName);
            if (!actGrpGTO.getType().equals(BMUI.type_act)) {
                final GroupTreeObject origGTO = getOriginalElement(actGrpGTO);
                if (origGTO != null) {
                    // Unlike overwrite and rename, a merge leaves the server-only actions in the
                    // preview. Example: merging {A, B} into server {B, C} keeps C visible with the
                    // blue arrow.
                    removeFromHashMaps(origGTO);
                    m_actGrpsMerge.put(origGTO.getName(), origGTO);
                }
            }
        }
        refreshTree(m_tv_act4Import, m_act4ImportRoot, -1, true);
    }

    /**
     * Resets the selected action groups in the final import tree
     * 
     * @param actGrps
     */
    public void resetActGroups(Map<String, GroupTreeObject> actGrps) {
        // Values are preview groups; the keys are not read here.
        final Iterator<GroupTreeObject> it = actGrps.values().iterator();
        while (it.hasNext()) {
            final GroupTreeObject gto = it.next();
            final GroupTreeObject origGTO = getOriginalElement(gto);
            if (origGTO != null) {
                // Decisions on the group and on every element below it are cleared so the group
                // returns to its initial classification.
                removeFromHashMaps(origGTO);
                removeFromHashMaps(origGTO.getAllElements());
                // The preview node is replaced by a fresh clone of its original, discarding
                // renames and removals inside the group; the group must still be attached to a
                // parent.
                final GroupTreeObject parent = gto.getParent();
                parent.removeElement(gto);
                final GroupTreeObject clone = cloneElement(origGTO);
                parent.addElement(clone);

                // Server-only actions of the same-named server group are put back into the
                // preview, undoing their removal by an earlier overwrite or rename.
                final Iterator<GroupTreeObjectLast> iter = m_actNotInImport_butExistOnSrv.values()
                        .iterator();
                while (iter.hasNext()) {
                    final GroupTreeObjectLast existAction = iter.next();
                    if (existAction.getParent().getName().equals(origGTO.getName())) {
                        m_importMPIView.addElement2Tree(m_act4ImportRoot, existAction, existAction
                                .getParentPath());
                    }
                }
            }
        }
        refreshTree(m_tv_act4Import, m_act4ImportRoot, -1, true);
    }

    /**
     * Removes the selected elements from the final import tree 
     * 
     * @param elements
     */
    public void removeFromImport(Map<GroupTreeObject, String> elements) {
        final Iterator<GroupTreeObject> it = elements.keySet().iterator();
        while (it.hasNext()) {
            final GroupTreeObject gto = it.next();
            // The element is looked up again in the preview by its current path and type; an
            // element that is no longer found there, for instance an action whose group was
            // removed earlier in the same loop, is skipped.
            final GroupTreeObject gtoExist = m_act4ImportRoot.searchPath(gto.getPath(),
                    gto.getType());
            if (gtoExist != null) {
                gtoExist.getParent().removeElement(gtoExist);
                final GroupTreeObject origGTO = getOriginalElement(gto);
                if (origGTO != null) {
                    removeFromHashMaps(origGTO);
                    // The skip decision is keyed by the original's path, and removeFromHashMaps
                    // clears it again when the element is re-added or reset.
                    m_elemetsSkipImport.put(origGTO.getPath(), origGTO);
                }
            }
        }
        refreshTree(m_tv_act4Import, m_act4ImportRoot, -1, true);
    }

    /**
     * Adds the selected elements to the final import tree
     * 
     * @param elements
     */
    public void addToImport(Map<GroupTreeObject, String> elements) {
        final Map<String, GroupTreeObject> actGrps = new HashMap<>();
        final Iterator<GroupTreeObject> it = elements.keySet().iterator();
        while (it.hasNext()) {
            // Keys come from the source-tree selection, so they are original elements themselves
            // and need no resolving.
            final GroupTreeObject origGTO = it.next();
            removeFromHashMaps(origGTO);
            // Decisions on the element and on everything below it are cleared before it re-enters
            // the preview.
            removeFromHashMaps(origGTO.getAllElements());
            // The view inserts the element into the preview under its parent's path.
            m_importMPIView.addElement2Tree(m_act4ImportRoot, origGTO, origGTO.getParentPath());
            // Groups are collected by name after insertion and handed to resetActGroups, which
            // replaces them with relinked clones and restores their server-only actions; actions
            // are left as inserted.
            if (!(origGTO instanceof GroupTreeObjectLast)) {
                final GroupTreeObject newAddedGTO = m_act4ImportRoot.searchPath(origGTO.getPath(),
                        origGTO.getType());
                if (newAddedGTO != null) {
                    actGrps.put(newAddedGTO.getName(), newAddedGTO);
                }
            }
        }
        resetActGroups(actGrps);
        refreshTree(m_tv_act4Import, m_act4ImportRoot, -1, true);
    }

    /**
     * Removes a list of elements from the actions hash maps
     * 
     * @param origGTOList
     */
    public void removeFromHashMaps(List<GroupTreeObject> origGTOList) {
        // Applies the single-element removal to each element of the list in order.
        final Iterator<GroupTreeObject> it = origGTOList.iterator();
        while (it.hasNext()) {
            final GroupTreeObject origGTO = it.next();
            removeFromHashMaps(origGTO);
        }
    }

    /**
     * Removes an element from the actions hash maps
     * 
     * @param origGTO
     */
    public void removeFromHashMaps(GroupTreeObject origGTO) {
        if (origGTO == null) {
            return;
        }
        // Group decisions are keyed by name and action and skip decisions by path, so both keys
        // are needed. The classification maps filled by checkConflicts are not touched here.
        final String origName = origGTO.getName();
        final String origPath = origGTO.getPath();

        if (m_elemetsSkipImport.containsKey(origPath)) {
            m_elemetsSkipImport.remove(origPath);
        }

        if (m_actGrpsMerge.containsKey(origName)) {
            m_actGrpsMerge.remove(origName);
        }

        if (m_actGrp2Overwrite.containsKey(origName)) {
            m_actGrp2Overwrite.remove(origName);
        }

        if (m_actGrpNewAfterRename.containsKey(origName)) {
            m_actGrpNewAfterRename.remove(origName);
        }

        if (m_actNewAfterRename.containsKey(origPath)) {
            m_actNewAfterRename.remove(origPath);
        }
    }

    /**
     * Refreshes the specified tree
     * 
     * @param tv
     * @param root
     * @param expLevel
     * @param removeEmptyFolders
     */
    public void refreshTree(TreeViewer tv, GroupTreeObject root, int expLevel,
            boolean removeEmptyFolders) {
        // Empty groups are removed before the view refreshes so they never appear.
        if (removeEmptyFolders == true && root != null) {
            GroupTreeObject.cleanEmptyGroups(root, root);
        }
        m_importMPIView.refreshTree(tv, root, expLevel);
        // The footer update recomputes m_totalImportConflicts before the view updates its
        // import-button status.
        updateTreeFooter(tv);
        m_importMPIView.updateImportButtonStatus();
    }

    // CONTEXT MENU CREATION

    /**
     * Creates a context menu for the import tree
     */
    public void createXMLTree_CM() {
        // Registering the manager with the view site lets the workbench add its own contributions
        // to this viewer's menu.
        final MenuManager menuMgr = new MenuManager("#PopupMenu");
        final Menu menu = menuMgr.createContextMenu(m_tv_act.getControl());
        m_tv_act.getControl().setMenu(menu);
        ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_act);

        // With remove-all-when-shown the menu is emptied before each opening, and the listener
        // rebuilds it so enablement matches the current selection.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    // The action computes its enabled state from the selection at the moment the
                    // menu opens.
                    manager.add(new AddToImportAction(m_tv_act, m_actRoot, m_actionSection));
                    manager.add(new Separator());
                    manager.add(new ExpandCollapseAction(m_tv_act,
                            "ExpandAll"));
                    manager.add(new ExpandCollapseAction(m_tv_act,
                            "CollapseAll"));
                    manager.add(new Separator());
                    manager.add(new ExpandCollapseAction(m_tv_act,
                            "ExpandSubTree"));
                    manager.add(new ExpandCollapseAction(m_tv_act,
                            "CollagpseSubTree"));
                } catch (final RuntimeException e) {
                    RTLogger
                            .print(5,
                                    "ImportMPI: Error creating context menu of import tree", e);
                }
            }
        });
    }

    /**
     * Creates a context menu for the final import tree
     */
    public void createFinalTree_CM() {
        final MenuManager menuMgr = new MenuManager("#PopupMenu");
        final Menu menu = menuMgr.createContextMenu(m_tv_act4Import.getControl());
        m_tv_act4Import.getControl().setMenu(menu);
        ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_act4Import);

        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    final StructuredSelection ssel = (StructuredSelection) m_tv_act4Import
                            .getSelection();
                    // The first selected element decides the menu: an action gives only "Reset
                    // Tree", a group gives rename, prefix, suffix, overwrite, merge, reset and
                    // remove, and an empty selection gives only "Reset Tree".
                    if (!ssel.isEmpty()) {
                        final Object o = ssel.getFirstElement();
                        // The cast expects every preview element to be a GroupTreeObject; a
                        // ClassCastException would be caught and logged below.
                        if (((GroupTreeObject) o).getType().equals(BMUI.type_act)) {
                            manager.add(new ResetElementsAction(m_tv_act4Import, m_act4ImportRoot,
                                    m_actionSection, ImportMPIView.RESET_TREE));
                        } else {
                            manager.add(new RenameAction(m_tv_act4Import, m_actionSection,
                                    ImportMPIView.RENAME));
                            manager.add(new RenameAction(m_tv_act4Import, m_actionSection,
                                    ImportMPIView.PREFIX));
                            manager.add(new RenameAction(m_tv_act4Import, m_actionSection,
                                    ImportMPIView.SUFFIX));
                            manager.add(new Separator());
                            manager.add(new OverwriteAction(m_tv_act4Import, m_actionSection));
                            manager.add(new MergeAction(m_tv_act4Import, m_actionSection));
                            manager.add(new Separator());
                            manager.add(new ResetElementsAction(m_tv_act4Import, m_act4ImportRoot,
                                    m_actionSection, ImportMPIView.RESET_TREE));
                            manager.add(new Separator());
                            manager.add(new RemoveFromImportAction(m_tv_act4Import,
                                    m_act4ImportRoot, m_actionSection));
                        }
                    } else {
                        manager.add(new ResetElementsAction(m_tv_act4Import, m_act4ImportRoot,
                                m_actionSection, ImportMPIView.RESET_TREE));
                    }
                    manager.add(new Separator());
                    manager.add(new ExpandCollapseAction(m_tv_act4Import,
                            "ExpandAll"));
                    manager.add(new ExpandCollapseAction(m_tv_act4Import,
                            "CollapseAll"));
                    manager.add(new Separator());
                    manager.add(new ExpandCollapseAction(m_tv_act4Import,
                            "ExpandSubTree"));
                    manager.add(new ExpandCollapseAction(m_tv_act4Import,
                            "CollagpseSubTree"));
                } catch (final RuntimeException e) {
                    RTLogger
                            .print(5,
                                    "ImportMPI: Error creating context menu of import tree", e);
                }
            }
        });
    }

    /**
     * Getter Method
     * 
     * @return Returns a list of "new after rename" action groups 
     */
    public Map<String, String> getActGrps2Rename() {
        // Returns the live map of original group name to new name, not a copy.
        return m_actGrpNewAfterRename;
    }

    /**
     * Getter Method
     * 
     * @return Returns a list of action groups which will be imported
     */
    public List<GroupTreeObject> getActGrps4Import() {
        // Only top-level preview groups are considered. A group is kept when it is new (including
        // a changed path), renamed, marked for overwrite or marked for merge; unchanged existing
        // groups and unresolved conflicts are left out.
        final List<GroupTreeObject> list = new ArrayList<>();
        try {
            List<GroupTreeObject> tmp = new ArrayList<>();
            tmp = m_act4ImportRoot.getElements();
            final Iterator<GroupTreeObject> it = tmp.iterator();
            while (it.hasNext()) {
                final GroupTreeObject actGrp = it.next();
                if (isRelActGrpNew(actGrp) || isActGrpNewAfterRename(actGrp)
                        || doOverwriteActionGrp(actGrp) || doMergeActionGrp(actGrp)) {
                    list.add(actGrp);
                }
            }
        } catch (final Exception e) {
            // ignore
        }
        return list;
    }

    /**
     * Getter Method
     *  
     * @param actGrpGto
     * @return Returns a list of action which will be imported
     */
    public List<Action> getActions4Import(GroupTreeObject actGrpGto) {
        List<Action> allIncommingActions = new ArrayList<>();
        final List<Action> actions4Import = new ArrayList<>();
        // The Action objects come from m_allActionGrps under the original group's name, since
        // preview nodes hold path strings rather than Actions.
        final GroupTreeObject origGTO = getOriginalElement(actGrpGto);
        if (origGTO != null) {
            allIncommingActions = m_allActionGrps.get(origGTO.getName());
            // No entry means the group's file could not be read or held no actions, so nothing is
            // imported for it.
            if (allIncommingActions == null) {
                return actions4Import;
            }
            final Iterator<Action> it = allIncommingActions.iterator();
            while (it.hasNext()) {
                final Action action = it.next();
                // Only actions whose label still names an action element under this preview group
                // are kept. Example: loaded A, B, C with C removed from the preview gives [A, B].
                if (actGrpGto.findElement(action.m_label, BMUI.type_act) != null) {
                    actions4Import.add(action);
                }
            }
            return actions4Import;
        }
        return actions4Import;
    }

    /**
     * Getter Method
     * 
     * @return Returns the total amount off all conflicts which have been identified
     */
    public int getTotalImportConflicts() {
        return m_totalImportConflicts;
    }

    /**
     * Creates a rename action
     * 
     */
    public class RenameAction extends org.eclipse.jface.action.Action {
        
        /**
         * Each instance captures the viewer selection once, in its constructor; callers create a
         * new instance whenever the selection may have changed.
         */
        private TreeViewer m_tv = null;
        private ImportMPIActionSection m_section = null;
        private String m_title = null;
        private String m_type = null;
        /**
         * Only the key set is used; values are always null.
         */
        private Map<GroupTreeObject, String> m_elements = new HashMap<>();

        public RenameAction(TreeViewer tv, ImportMPIActionSection section, String type) {
            super("renameaction");
            setId("renameaction");
            m_tv = tv;
            m_section = section;
            m_type = type;
            if (m_tv == null) {
                setEnabled(false);
            }
            if (m_section == null) {
                setEnabled(false);
            }
            if (m_type == null) {
                setEnabled(false);
            }

            // The type selects the title; an unknown type disables the action under the text
            // "Rename".
            if (m_type.equals(ImportMPIView.PREFIX)) {
                m_title = "Add Prefix";
            } else if (m_type.equals(ImportMPIView.SUFFIX)) {
                m_title = "Add Suffix";
            } else if (m_type.equals(ImportMPIView.RENAME)) {
                m_title = "Rename";
            } else {
                setText("Rename");
                setEnabled(false);
                return;
            }
            setText(m_title);

            // The selection is read now, at construction, not when run is called.
            final StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.isEmpty() == false) {
                // Prefix and suffix collect every selected group; both GroupTreeObjectLast nodes
                // and nodes typed as actions are ignored.
                if (type.equals(ImportMPIView.RENAME) == false) {
                    final Iterator<?> it = sel.iterator();
                    while (it.hasNext()) {
                        final Object obj = it.next();
                        if (obj instanceof GroupTreeObjectLast) {
                        } else if (obj instanceof GroupTreeObject) {
                            final GroupTreeObject gto = (GroupTreeObject) obj;
                            if (gto.getType().equals(BMUI.type_act)) {
                            } else {
                                m_elements.put((GroupTreeObject) obj, null);
                            }
                        }
                    }
                } else if (sel.size() == 1) {
                    Object obj = sel.getFirstElement();
                    if (obj instanceof GroupTreeObjectLast) {
                    } else if (obj instanceof GroupTreeObject) {
                        final GroupTreeObject gto = (GroupTreeObject) obj;
                        if (gto.getType().equals(BMUI.type_act)) {
                        } else {
                            m_elements.put((GroupTreeObject) obj, null);
                        }
                    }
                }
            }
            // Disabled when no group was collected, e.g. when only actions are selected.
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        /**
         * Returns early when disabled or nothing was collected, so pressing a button with an
         * unsuitable selection does nothing.
         */
        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            if (m_tv == null) {
                return;
            }
            if (m_section == null) {
                return;
            }
            if (m_elements.size() == 0) {
                return;
            }

            String title = null;
            String msg = null;
            String initalValue = "";
            // Dialog texts follow the type; a rename starts from the group's current name and
            // shows no message.
            if (m_type.equals(ImportMPIView.PREFIX)) {
                title = "Add Prefix";
                msg = "Prefix: ";
            } else if (m_type.equals(ImportMPIView.SUFFIX)) {
                title = "Add Suffix";
                msg = "Suffix: ";
            } else if (m_type.equals(ImportMPIView.RENAME)) {
                final GroupTreeObject gto = m_elements.keySet().iterator().next();
                initalValue = gto.getName();
                title = "  Rename Action Grp";
            }

            // Input is validated by NameValidatorFile, and the title gets a two-space indent.
            final InputDialog id = new InputDialog(m_tv.getControl().getShell(), "  " + title, msg,
                    initalValue, new NameValidatorFile());
            id.setBlockOnOpen(true);
            // setDefaultImage is static in JFace, so it sets the default image for windows created
            // after this call.
            InputDialog.setDefaultImage(BMUI.IMAGE_PRODUCT);
            // The dialog blocks until closed, and only OK applies the value.
            final int res = id.open();
            if (res == Window.OK) {
                final String value = id.getValue();
                // An empty value changes nothing.
                if (value == null || value.length() == 0) {
                } else {
                    if (m_type.equals(ImportMPIView.RENAME)) {
                        // A rename applies to the single captured group.
                        final GroupTreeObject gto2Rename = m_elements.keySet().iterator().next();
                        final Map<GroupTreeObject, String> elem = new HashMap<>();
                        elem.put(gto2Rename, null);
                        m_section.renameElements(elem, value, ImportMPIView.RENAME);
                    } else if (m_type.equals(ImportMPIView.PREFIX)
                            || m_type.equals(ImportMPIView.SUFFIX)) {
                        // All captured groups receive the same prefix or suffix in one call.
                        final Map<GroupTreeObject, String> elem = new HashMap<>();
                        final Iterator<GroupTreeObject> it = m_elements.keySet().iterator();
                        while (it.hasNext()) {
                            elem.put(it.next(), null);
                        }
                        m_section.renameElements(elem, value, m_type);
                    }
                }
            }
        }
    }

    /**
     * Creates a "remove from import" action
     * 
     */
    public class RemoveFromImportAction extends org.eclipse.jface.action.Action {
        private ImportMPIActionSection m_section = null;
        private Map<GroupTreeObject, String> m_elements = new HashMap<>();

        public RemoveFromImportAction(TreeViewer tv, GroupTreeObject root,
                ImportMPIActionSection section) {
            super("skipimport");
            setId("skipimport");
            setText("Remove");
            m_section = section;
            // Disabled without a preview root or section.
            if (root == null) {
                setEnabled(false);
                return;
            }
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            final StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.size() > 0) {
                final List<GroupTreeObject> map = new ArrayList<>();
                final Iterator<?> it = sel.iterator();
                while (it.hasNext()) {
                    final Object selected = it.next();
                    // Server-only actions shown in the preview are not collected when selected
                    // directly, so they cannot be removed on their own.
                    if (selected instanceof GroupTreeObjectLast) {
                        if (!section
                                .doesActExistButMissingInImport(((GroupTreeObjectLast) selected))) {
                            map.add((GroupTreeObjectLast) selected);
                        }
                    } else if (selected instanceof GroupTreeObject) {
                        // A selected group brings along its descendants as returned by
                        // getAllGTOLs, without the server-only filter.
                        map.add((GroupTreeObject) selected);
                        map.addAll(((GroupTreeObject) selected).getAllGTOLs());
                    }
                }
                // Putting the list into a map drops duplicates, e.g. when a group and one of its
                // actions are both selected.
                for (int i = 0; i < map.size(); i++) {
                    m_elements.put(map.get(i), null);
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            if (m_section == null) {
                return;
            }
            if (m_elements.size() == 0) {
                return;
            }
            // Passes the collected preview elements to removeFromImport.
            m_section.removeFromImport(m_elements);
        }
    }

    /**
     * Creates an "add to import" action
     * 
     * 
     */
    public class AddToImportAction extends org.eclipse.jface.action.Action {
        private ImportMPIActionSection m_section = null;
        private Map<GroupTreeObject, String> m_elements = new HashMap<>();

        public AddToImportAction(TreeViewer tv, GroupTreeObject root,
                ImportMPIActionSection section) {
            super("addtoimportaction");
            setId("addtoimportaction");
            setText("Add To Import");
            m_section = section;
            if (tv == null) {
                setEnabled(false);
                return;
            }
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            final StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.size() > 0) {
                final List<GroupTreeObject> map = new ArrayList<>();
                final Iterator<?> it = sel.iterator();
                while (it.hasNext()) {
                    final Object selected = it.next();
                    // The selection comes from the source tree, so the collected elements are
                    // originals.
                    if (selected instanceof GroupTreeObjectLast) {
                        map.add((GroupTreeObjectLast) selected);
                    } else if (selected instanceof GroupTreeObject) {
                        // A selected group brings along its descendants as returned by
                        // getAllGTOLs.
                        map.add((GroupTreeObject) selected);
                        map.addAll(((GroupTreeObject) selected).getAllGTOLs());
                    }
                }
                // Duplicates collapse in the map, as in RemoveFromImportAction.
                for (int i = 0; i < map.size(); i++) {
                    m_elements.put(map.get(i), null);
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            if (m_section == null) {
                return;
            }
            if (m_elements.size() == 0) {
                return;
            }
            // Passes the collected originals to addToImport.
            m_section.addToImport(m_elements);
        }
    }

    /**
     * Creates a "overwrite" action
     * 
     * 
     */
    public class OverwriteAction extends org.eclipse.jface.action.Action {
        
        private ImportMPIActionSection m_section = null;
        private Map<String, GroupTreeObject> m_elements = new HashMap<>();

        public OverwriteAction(TreeViewer tv, ImportMPIActionSection section) {
            super("overwriteaction");
            setId("overwriteaction");
            setText("Overwrite");
            m_section = section;
            if (tv == null) {
                setEnabled(false);
                return;
            }
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            final StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.isEmpty() == false) {
                if (sel.size() > 0) {
                    final Iterator<?> it = sel.iterator();
                    while (it.hasNext()) {
                        final Object selected = it.next();
                        // Every selected element is cast to GroupTreeObject.
                        final GroupTreeObject gto = (GroupTreeObject) selected;
                        if (gto instanceof GroupTreeObjectLast) {
                        } else if (gto instanceof GroupTreeObject) {
                            // Only groups that conflicted initially and are not already marked for
                            // overwrite qualify; a group marked for merge still qualifies and
                            // switches to overwrite.
                            if (m_section.doesRelActGrpExistWithConflict(gto)) {
                                if (!m_section.doOverwriteActionGrp(gto)) {
                                    // Keyed by the group's current name, so two selected groups
                                    // with the same name reduce to one entry.
                                    m_elements.put(gto.getName(), gto);
                                }
                            }
                        }
                    }
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            if (m_section == null) {
                return;
            }
            if (m_elements.size() == 0) {
                return;
            }
            // Resetting first restores a clean clone and clears old decisions; the detached old
            // nodes still carry their original path payload, so overwriteActionGrp resolves the
            // same originals.
            m_section.resetActGroups(m_elements);
            m_section.overwriteActionGrp(m_elements);
        }
    }

    /**
     * Creates a "Merge" action
     * 
     * 
     */
    public class MergeAction extends org.eclipse.jface.action.Action {
        
        private ImportMPIActionSection m_section = null;
        private Map<String, GroupTreeObject> m_elements = new HashMap<>();

        public MergeAction(TreeViewer tv, ImportMPIActionSection section) {
            super("mergeaction");
            setId("mergeaction");
            setText("Merge");
            m_section = section;
            if (tv == null) {
                setEnabled(false);
                return;
            }
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            final StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.isEmpty() == false) {
                if (sel.size() > 0) {
                    final Iterator<?> it = sel.iterator();
                    while (it.hasNext()) {
                        final Object selected = it.next();
                        if (selected instanceof GroupTreeObjectLast) {
                        } else if (selected instanceof GroupTreeObject) {
                            final GroupTreeObject gto = (GroupTreeObject) selected;
                            // Same eligibility as overwrite: initially conflicting groups not
                            // already marked for merge, so an overwrite decision can be switched
                            // to merge.
                            if (m_section.doesRelActGrpExistWithConflict(gto)) {
                                if (!m_section.doMergeActionGrp(gto)) {
                                    m_elements.put(gto.getName(), gto);
                                }
                            }
                        }
                    }
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            if (m_section == null) {
                return;
            }
            if (m_elements.size() == 0) {
                return;
            }
            // Reset first, then merge; the server-only actions restored by the reset stay in the
            // preview.
            m_section.resetActGroups(m_elements);
            m_section.mergeActionGrp(m_elements);
        }
    }

    /**
     * Creates a reset action
     * 
     * 
     */
    public class ResetElementsAction extends org.eclipse.jface.action.Action {
        private ImportMPIActionSection m_section = null;
        private String m_type = null;
        private Map<String, GroupTreeObject> m_elements = new HashMap<>();

        public ResetElementsAction(TreeViewer tv, GroupTreeObject root,
                ImportMPIActionSection section, String type) {
            super("clearelements");
            setId("clearelements");
            m_section = section;
            m_type = type;
            // The default text, replaced below according to the type.
            setText("Reset Group");
            if (tv == null) {
                setEnabled(false);
                return;
            }
            if (root == null) {
                setEnabled(false);
                return;
            }
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            if (m_type == null) {
                setEnabled(false);
                return;
            }
            final StructuredSelection sel = (StructuredSelection) tv.getSelection();
            // RESET_TREE needs no selection and stays enabled whenever viewer, root, section and
            // type are present.
            if (m_type.equals(ImportMPIView.RESET_TREE)) {
                setText("Reset Tree");
            } else if (m_type.equals(ImportMPIActionSection.RESET_ACTION_GRP)) {
                setText("Reset Group");
                if (sel.size() > 0) {
                    final Iterator<?> it = sel.iterator();
                    while (it.hasNext()) {
                        final Object selected = it.next();
                        if (selected instanceof GroupTreeObjectLast) {
                        } else if (selected instanceof GroupTreeObject) {
                            final GroupTreeObject gto = (GroupTreeObject) selected;
                            m_elements.put(gto.getPath(), gto);
                        }
                    }
                }
                if (m_elements.size() == 0) {
                    setEnabled(false);
                } else if (m_elements.size() > 1) {
                    setText("Reset Groups");
                }
            } else {
                // Any other type gives a disabled "Reset" item.
                setText("Reset");
                setEnabled(false);
                return;
            }
        }

        @Override
        public void run() {
            if (!isEnabled()) {
                return;
            }
            // Resetting the tree reloads the whole archive from this section's import directory
            // with resetAction set, discarding every decision made so far.
            if (m_type.equals(ImportMPIView.RESET_TREE)) {
                m_section.updateSection(m_importDir, true);
            } else if (m_type.equals(ImportMPIActionSection.RESET_ACTION_GRP)) {
                // Group reset restores only the collected groups.
                m_section.resetActGroups(m_elements);
            }
        }
    }

    /**
     * Sets the content of the final action import tree
     * 
     * 
     */
    class ContentProviderActImportTree extends ViewContentProvider {
        public ContentProviderActImportTree() {
        }

        @Override
        public Object[] getElements(Object obj) {
            // Top-level items are the root's children, so the root node does not appear in the
            // preview.
            return getChildren(obj);
        }
    }

    /**
     * Sets the label of the action import tree
     * 
     * 
     */
    class StyledLabelProviderActTree extends StyledCellLabelProvider {
        ImportMPIActionSection m_actSection = null;

        public StyledLabelProviderActTree(ImportMPIActionSection section) {
            m_actSection = section;
        }

        @Override
        public void update(ViewerCell cell) {
            // Actions use their stored icon key and groups the icon for their tree-object type,
            // with the default folder icon as fallback.
            final Object element = cell.getElement();
            final Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;
            Image icon = null;
            if (element instanceof GroupTreeObjectLast) {
                final GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
                cell.setText(gtol.getName());
                icon = BMUI.IMAGE_MAP.get(gtol.getIcon());
            } else if (element instanceof GroupTreeObject) {
                final GroupTreeObject gto = (GroupTreeObject) element;
                cell.setText(gto.getName());
                final String type = gto.getTreeObject().getType();
                if (type != null) {
                    icon = BMUI.IMAGE_MAP.get(type);
                }
            }
            if (icon == null) {
                icon = defaultIcon;
            }
            cell.setImage(icon);

            // The superclass applies the text and image set on the cell.
            super.update(cell);
        }
    }

    /**
     * Sets the label and color of the final action import tree
     * 
     * 
     */
    class StyledLabelProviderActImportTree extends StyledCellLabelProvider {
        ImportMPIActionSection m_actSection = null;

        public StyledLabelProviderActImportTree(ImportMPIActionSection section) {
            m_actSection = section;
        }

        @Override
        public void update(ViewerCell cell) {
            final Object element = cell.getElement();
            final Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;
            Image icon = null;
            // The background is cleared on each update, since this provider only ever sets
            // foreground colours.
            cell.setBackground(null);
            if (element instanceof GroupTreeObjectLast) {
                final GroupTreeObjectLast actGtol = (GroupTreeObjectLast) element;
                cell.setText(actGtol.getName());
                icon = BMUI.IMAGE_MAP.get(actGtol.getIcon());
                final GroupTreeObject actGrpGto = m_actSection.getParentActGrp(actGtol);
                // Server-only actions keep the default foreground; other actions take their colour
                // from their group: green for new, dark grey for existing without conflict, the
                // selection colour for overwrite.
                if (!m_actSection.doesActExistButMissingInImport(actGtol)) {
                    if (isRelActGrpNew(actGrpGto)) {
                        cell.setForeground(BMUI.color_green);
                    } else if (m_actSection.doesRelActGrpExistWithoutConflict(actGrpGto)) {
                        cell.setForeground(BMUI.color_darkGrey2);
                    } else if (m_actSection.doesRelActGrpExistWithConflict(actGrpGto)) {
                        if (m_actSection.doOverwriteActionGrp(actGrpGto)) {
                            cell.setForeground(BMUI.color_selected);
                        } else if (!m_actSection.doMergeActionGrp(actGrpGto)) {
                            // In an unresolved conflicting group each action gets its own colour:
                            // green if new on the server, dark grey if it already exists; a merged
                            // group sets no colour.
                            if (m_actSection.isActionNew(actGtol)) {
                                cell.setForeground(BMUI.color_green);
                            } else if (m_actionSection.doesActionExist(actGtol)) {
                                cell.setForeground(BMUI.color_darkGrey2);
                            }
                        }
                    }
                }
            } else if (element instanceof GroupTreeObject) {
                final GroupTreeObject actGrpGto = (GroupTreeObject) element;
                cell.setText(actGrpGto.getName());
                final String type = actGrpGto.getType();
                if (type != null) {
                    icon = BMUI.IMAGE_MAP.get(type);
                }

                // Renamed groups are caught here, since their changed path makes them count as
                // new.
                if (m_actSection.isRelActGrpNew(actGrpGto)) {
                    cell.setForeground(BMUI.color_green);
                } else if (m_actSection.doesRelActGrpExistWithoutConflict(actGrpGto)) {
                    cell.setForeground(BMUI.color_darkGrey2);
                } else if (m_actSection.doesRelActGrpExistWithConflict(actGrpGto)) {
                    if (m_actSection.doOverwriteActionGrp(actGrpGto)) {
                        cell.setForeground(BMUI.color_selected);
                    } else if (!m_actSection.doMergeActionGrp(actGrpGto)) {
                        // A conflicting group with neither an overwrite nor a merge decision is
                        // drawn in the critical colour.
                        cell.setForeground(BMUI.color_critical);
                    }
                }
            }
            if (icon == null) {
                icon = defaultIcon;
            }
            cell.setImage(icon);

            super.update(cell);
        }
    }

    /**
     * Paint listener for the action import tree
     */
    Listener paintListenerActTree = new Listener() {
        @Override
        public void handleEvent(Event event) {
            final Object obj = event.item;
            if (obj instanceof TreeItem) {
                final TreeItem ti = (TreeItem) event.item;
                final Object o = ti.getData();
                final boolean isLastElement = (o instanceof GroupTreeObjectLast);
            }
        }
    };

    /**
     * Paint listener for the final action import tree
     */
    Listener paintListenerActImportTree = new Listener() {
        @Override
        public void handleEvent(Event event) {
            final Object obj = event.item;
            if (obj instanceof TreeItem) {
                final TreeItem ti = (TreeItem) event.item;
                final Object o = ti.getData();
                Image icon = null;
                if (o instanceof GroupTreeObjectLast) {
                    final GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
                    // The second icon is decided by get2ndIcon from the element's classification
                    // and decisions.
                    icon = get2ndIcon(gtol, ImportMPIView.ACT_4IMPORT);
                } else if (o instanceof GroupTreeObject) {
                    final GroupTreeObject gto = (GroupTreeObject) o;
                    icon = get2ndIcon(gto, ImportMPIView.ACT_4IMPORT);
                }
                if (icon != null) {
                    switch (event.type) {
                        // Measuring widens the item by the icon's width and sets its height to at
                        // least icon height plus 2, e.g. a 16-pixel icon raises a 14-pixel row to
                        // 18.
                        case SWT.MeasureItem:
                            final Rectangle rect = icon.getBounds();
                            event.width += rect.width;
                            event.height = Math.max(event.height, rect.height + 2);
                            break;
                        case SWT.PaintItem:
                            // The icon is drawn just after the measured content and centred
                            // vertically, e.g. a 20-pixel row with a 16-pixel icon gives an offset
                            // of 2.
                            final int x = event.x + event.width;
                            final Rectangle rect2 = icon.getBounds();
                            final int offset = Math.max(0, (event.height - rect2.height) / 2);
                            event.gc.drawImage(icon, x, event.y + offset);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Unused Method
     */
    @Override
    public void expansionStateChanging(ExpansionEvent e) {
    }

    /**
     * Unused Method
     */
    @Override
    public void expansionStateChanged(ExpansionEvent e) {
    }

    /**
     * Enables and disables the button in the importTree depending on the fact whether an element has aleady 
     * been selected or not 
     * 
     */
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        // The viewer type tag decides which set of buttons is updated.
        final Object obj = event.getSource();
        if (obj instanceof TreeViewer) {
            final TreeViewer tv = (TreeViewer) obj;
            final String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
            if (type.equals(ImportMPIView.ACT)) {
                // A throwaway action built on the current selection decides whether ">>" is
                // enabled, so the button follows the same rules as the context menu.
                final AddToImportAction action = new AddToImportAction(m_tv_act, m_actRoot, m_actionSection);
                m_gui.enableField(m_add_btn, action.isEnabled());
            } else if (type.equals(ImportMPIView.ACT_4IMPORT)) {
                final RenameAction renameAct = new RenameAction(m_tv_act4Import, m_actionSection,
                        ImportMPIView.RENAME);
                // Button texts are taken from the actions, which set them from their type and
                // selection.
                m_rename_btn.setText(renameAct.getText());
                m_gui.enableField(m_rename_btn, renameAct.isEnabled());

                final RenameAction prefixAct = new RenameAction(m_tv_act4Import, m_actionSection,
                        ImportMPIView.PREFIX);
                m_addPrefix_btn.setText(prefixAct.getText());
                m_gui.enableField(m_addPrefix_btn, prefixAct.isEnabled());

                final RenameAction suffixAct = new RenameAction(m_tv_act4Import, m_actionSection,
                        ImportMPIView.SUFFIX);
                m_addSuffix_btn.setText(suffixAct.getText());
                m_gui.enableField(m_addSuffix_btn, suffixAct.isEnabled());

                final MergeAction mergeAct = new MergeAction(m_tv_act4Import, m_actionSection);
                m_merge_btn.setText(mergeAct.getText());
                m_gui.enableField(m_merge_btn, mergeAct.isEnabled());

                final OverwriteAction overwriteAct = new OverwriteAction(m_tv_act4Import, m_actionSection);
                m_overwrite_btn.setText(overwriteAct.getText());
                m_gui.enableField(m_overwrite_btn, overwriteAct.isEnabled());

                // Reset Tree is enabled whenever a preview root exists, regardless of the
                // selection.
                final ResetElementsAction resetAct = new ResetElementsAction(m_tv_act4Import, m_act4ImportRoot,
                        m_actionSection, ImportMPIView.RESET_TREE);
                m_resetTree_btn.setText(resetAct.getText());
                m_gui.enableField(m_resetTree_btn, resetAct.isEnabled());

                final RemoveFromImportAction removeAct = new RemoveFromImportAction(m_tv_act4Import, m_act4ImportRoot,
                        m_actionSection);
                m_gui.enableField(m_removeFromImport_btn, removeAct.isEnabled());

                // The "<<" button follows the same enablement as the "Remove" button.
                m_gui.enableField(m_remove_btn, removeAct.isEnabled());
            }
        }
    }

    /**
     * Default selection on buttons does nothing; only widgetSelected runs actions.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Runs the action belonging to the pressed button
     * 
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        final Object obj = e.getSource();
        if (obj instanceof Button) {
            final Button btn = (Button) obj;
            // The button's data holds the identifier given at creation, which decides the action
            // to run.
            final String name = (String) btn.getData();
            if (name.equals(ADD_BTN)) {
                final AddToImportAction action = new AddToImportAction(m_tv_act, m_actRoot, m_actionSection);
                // A new action is built on the current selection, and its run checks enablement
                // again, so pressing a button with no suitable selection does nothing.
                action.run();
            } else if (name.equals(RENAME_BTN)) {
                final RenameAction action = new RenameAction(m_tv_act4Import, m_actionSection,
                        ImportMPIView.RENAME);
                action.run();
            } else if (name.equals(ADD_PREFIX_BTN)) {
                final RenameAction action = new RenameAction(m_tv_act4Import, m_actionSection,
                        ImportMPIView.PREFIX);
                action.run();
            } else if (name.equals(ADD_SUFFIX_BTN)) {
                final RenameAction action = new RenameAction(m_tv_act4Import, m_actionSection,
                        ImportMPIView.SUFFIX);
                action.run();
            } else if (name.equals(MERGE_BTN)) {
                final MergeAction action = new MergeAction(m_tv_act4Import, m_actionSection);
                action.run();
            } else if (name.equals(OVERWRITE_BTN)) {
                final OverwriteAction action = new OverwriteAction(m_tv_act4Import, m_actionSection);
                action.run();
            } else if (name.equals(RESET_TREE_BTN)) {
                final ResetElementsAction action = new ResetElementsAction(m_tv_act4Import, m_act4ImportRoot,
                        m_actionSection, ImportMPIView.RESET_TREE);
                action.run();
            } else if (name.equals(REMOVE_FROM_IMPORT_BTN) || name.equals(REMOVE_BTN)) {
                final RemoveFromImportAction action = new RemoveFromImportAction(m_tv_act4Import, m_act4ImportRoot,
                        m_actionSection);
                action.run();
            }
        }
    }

}
