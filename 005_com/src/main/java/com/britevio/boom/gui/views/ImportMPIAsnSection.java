/*
 * Builds a collapsible form section that previews the import of assignment groups read from
 * assignmentGroups.xml in a policy directory. updateSection parses the file into a left tree,
 * flags each policy and binary link against the owning view's policy and binary sections, clones
 * it into a right preview tree, and sorts groups and links into the public status maps by
 * comparing them with the server's cached assignment tree. The label providers, paint listeners
 * and footers read those maps to color, decorate and count. The inner actions, started from
 * context menus or buttons, edit the preview tree and the maps and then end in refreshTree.
 * initSection must run before updateSection, since it creates the viewers and footers.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.NameValidatorHostGroup;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * @see { @link ImportMPIView }
 */
public class ImportMPIAsnSection extends Section implements IExpansionListener, SelectionListener, ISelectionChangedListener {

    /**
     * Points at this section, so the anonymous menu listeners and inner actions can pass the
     * section to new actions without qualifying the outer instance.
     */
    private ImportMPIAsnSection m_asnSection = null;
    private ImportMPIView m_importMPIView = null;

    // model and config file elements
    private String m_polDir = null;
    /**
     * Set by loadAsnGrpXMLFile to the file under the policy directory, and set back to null when
     * reading or parsing that file throws.
     */
    private File m_asnGrpFile = null; // file object to config file
    /**
     * The server's cached assignment tree from PolicyManager, fetched again on each load. Group
     * lookups go through its "Assignments" child, and RenameAction checks it for name clashes.
     */
    private GroupTreeObject m_existingAsnTree = null;
    /**
     * The existing policy tree, taken from the view in checkConflicts. A link whose target is
     * missing from the XML is kept only if its linked path is found here.
     */
    private GroupTreeObject m_existingPolicyTree = null;
    private GroupTreeObject m_asnRoot = null; // left hand side tree (before parsing)
    /**
     * Each element of this clone stores, in its tree object, the path of its twin in m_asnRoot
     * (see processClonedTree). This is how getOriginalElementFromImportTree maps a preview node,
     * even a renamed one, back to the parsed one.
     */
    private GroupTreeObject m_asn4ImportRoot = null; // right hand side tree (parsed)
    private TreeViewer m_tv_asn = null;
    private TreeViewer m_tv_asn4Import = null;
    /**
     * Kept in a field because its getElements returns the input's children, so the preview shows
     * the root's children as its top rows.
     */
    private ContentProviderAsnImportTree m_treeContentProvider_final = null; // content provider for parsed tree
    private GUIDisplayElements m_gui = null;

    // section layout
    private FormToolkit m_toolkit = null;
    private Composite m_sectionClient = null;
    private Group m_importTree_grp = null;
    private Group m_finalTree_grp = null;
    /**
     * Read-only footer texts under each tree, rewritten by updateTreeFooter after every refresh.
     */
    private Text m_asnFooter = null;
    private Text m_asn4ImportFooter = null;

    /**
     * Every incoming group under "Assignments", keyed by name. It is filled in checkConflicts and
     * its size is the left footer's group count.
     */
    public Map<String, GroupTreeObject> m_allAsnGroups = new HashMap<String, GroupTreeObject>();
    /**
     * Incoming groups whose name has no assignment group under the server's "Assignments", keyed
     * by name and checked by doesElemBelongToNewAsnGroup.
     */
    public Map<String, GroupTreeObject> m_asnGroupsNew = new HashMap<String, GroupTreeObject>();
    /**
     * Incoming groups that exist on the server and whose every link was found there at the same
     * path and type. The preview shows such groups grey.
     */
    public Map<String, GroupTreeObject> m_asnGroupsExistWithoutConflict = new HashMap<String, GroupTreeObject>();
    /**
     * Incoming groups that exist on the server but hold at least one link the server lacks.
     * hasAsnGrpConflict flags them until they are merged or renamed.
     */
    public Map<String, GroupTreeObject> m_asnGroupsExistWithConflict = new HashMap<String, GroupTreeObject>();
    /**
     * Path of every incoming link of every classified group, whether the group is new or already
     * exists.
     */
    public Map<String, GroupTreeObject> m_allAsnElems = new HashMap<String, GroupTreeObject>();
    /**
     * Links of existing groups that are not found by path and type in the server tree. The preview
     * shows them green.
     */
    public Map<String, GroupTreeObject> m_asnElementsNew = new HashMap<String, GroupTreeObject>();
    /**
     * Links of existing groups that were found on the server at the same path and type.
     */
    public Map<String, GroupTreeObject> m_asnElemsExist = new HashMap<String, GroupTreeObject>();
    /**
     * For an incoming link path, the server links in the same group with the same name and type
     * but another path. Kept only for groups with conflicts.
     */
    public Map<String, List<GroupTreeObjectLast>> m_asnElemsFoundWithDifferentPath = new HashMap<String, List<GroupTreeObjectLast>>();
    /**
     * Server links and folders of an existing group that the incoming group lacks, keyed by server
     * path. They are also inserted into the preview, and renames, removals and the missing-link
     * count skip them.
     */
    public Map<String, GroupTreeObject> m_asnElemsNotInImport_butExistOnSrv = new HashMap<String, GroupTreeObject>();
    /**
     * Policy links whose linked path is in neither the XML nor the server policy tree. They are
     * taken out of the preview and count as invalid links.
     */
    public Map<String, GroupTreeObjectLast> m_asnElemsWithBrokenLink_removed = new HashMap<String, GroupTreeObjectLast>();
    /**
     * Links that stay in the preview although their target is not imported: policy links whose
     * target exists on the server, and binary links whose binary is not part of the import.
     */
    public Map<String, GroupTreeObjectLast> m_asnElemsWithBrokenLink_toImport = new HashMap<String, GroupTreeObjectLast>();
    /**
     * Groups renamed by the user, keyed by their original name. getAsnGrpsNew reports them as new
     * under their current name.
     */
    public Map<String, GroupTreeObject> m_asnGrpNewAfterRename = new HashMap<String, GroupTreeObject>();
    /**
     * Groups the user chose to merge with the existing server group, keyed by original name and
     * read by getAsnGrps2Merge.
     */
    public Map<String, GroupTreeObject> m_asnGrpsMerge = new HashMap<String, GroupTreeObject>();
    /**
     * Elements the user removed from the preview, keyed by original path.
     */
    public Map<String, GroupTreeObject> m_elementsSkipImport = new HashMap<String, GroupTreeObject>();

    // button and action IDs
    public static String RESET_ACTION_GRP = "RESET_ASN_GRP";
    /**
     * IDs stored as button data by addButton and compared in widgetSelected. Their values only
     * need to differ from each other.
     */
    private static String ADD_BTN = "ADD_BTN";
    private static String REMOVE_BTN = "REMOVE_BTN";
    private static String RENAME_BTN = "RENAME_BTN";
    private static String ADD_PREFIX_BTN = "ADD_PREFIX_BTN";
    private static String ADD_SUFFIX_BTN = "ADD_SUFFIX_BTN";
    private static String MERGE_BTN = "MERGE_BTN";
    private static String RESET_TREE_BTN = "RESET_TREE_BTN";
    private static String REMOVE_FROM_IMPORT_BTN = "REMOVE_FROM_IMPORT_BTN";
    private static String RESOLVE_BTN = "SOLVE_BTN";

    // buttons
    private Button m_add_btn = null;
    /**
     * selectionChanged recomputes each button's enabled state and label from a freshly built
     * action for the current selection.
     */
    private Button m_remove_btn = null;
    private Button m_rename_btn = null;
    private Button m_addPrefix_btn = null;
    private Button m_addSuffix_btn = null;
    private Button m_merge_btn = null;
    private Button m_resetTree_btn = null;
    private Button m_removeFromImport_btn = null;
    private Button m_resolve_btn = null;

    // constructor
    public ImportMPIAsnSection(Composite parent, ImportMPIView importMPIView) {
        // Section with a compact title bar and a twistie, opened by default. initSection must be
        // called afterwards to build the client area.
        super(parent, Section.SHORT_TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        setText("Assignments");
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_asnSection = this;
        m_importMPIView = importMPIView;
    }

    /**
     * Builds a two-column client: on the left the parsed tree, the >> and << buttons and the
     * preview tree, on the right a column of action buttons. Both viewers start with null input
     * because updateSection has not loaded anything yet. Both get MeasureItem and PaintItem
     * listeners that draw an extra status icon after the label.
     */
    public void initSection() {
        m_gui = new GUIDisplayElements();
        m_toolkit = BMUI.getFormToolkit(Display.getCurrent());
        m_sectionClient = m_toolkit.createComposite(m_asnSection, SWT.NONE);
        // Two columns: the tree composite, and the button column added at the end.
        m_sectionClient.setLayout(new GridLayout(2, false));
        m_sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite treeComp = new Composite(m_sectionClient, SWT.NONE);
        // Three columns hold the parsed-tree group, the >>/<< buttons and the preview group.
        GridLayout gl = new GridLayout(3, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        treeComp.setLayout(gl);
        treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        m_importTree_grp = new Group(treeComp, SWT.SHADOW_NONE);
        m_importTree_grp.setText("assignmentGroups.xml");
        m_importTree_grp.setLayout(new GridLayout(1, false));
        m_importTree_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        m_tv_asn = new STreeViewer(m_importTree_grp, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.VIRTUAL);
        // This data tag is how the shared handlers (updateTreeFooter, getNumberOfConflicts,
        // selectionChanged) tell the two viewers apart.
        m_tv_asn.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.ASN);
        m_tv_asn.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
        // Hash lookup lets the viewer map model elements to tree items without walking the tree,
        // which helps with the VIRTUAL style.
        m_tv_asn.setUseHashlookup(true);
        m_tv_asn.setContentProvider(new ViewContentProvider());
        m_tv_asn.setLabelProvider(new StyledLabelProviderAsnTree(this, m_tv_asn));
        m_tv_asn.setInput(m_asnRoot);
        m_tv_asn.addSelectionChangedListener(this);
        // MeasureItem widens each row by the status icon's width, and PaintItem then draws the
        // icon in that extra space.
        m_tv_asn.getTree().addListener(SWT.MeasureItem, paintListenerAsnTree);
        m_tv_asn.getTree().addListener(SWT.PaintItem, paintListenerAsnTree);
        createXMLTree_CM();
        FancyToolTipSupport.enableFor(m_tv_asn, ToolTip.NO_RECREATE);
        m_tv_asn.getTree().setToolTipText("");
        // The footer must exist before updateTreeFooter runs, because that method writes straight
        // into this field.
        m_asnFooter = m_gui.addTextReadOnlyNoBorder(m_importTree_grp, null, "", 1, 1, 1, 1, BMUI.font_arial8);
        // With m_asnRoot still null, this shows all counts as zero.
        updateTreeFooter(m_tv_asn);

        Composite btn1Comp = new Composite(treeComp, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        btn1Comp.setLayout(gl);
        btn1Comp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // >> runs AddToImportAction on the parsed tree's selection. << runs RemoveFromImportAction
        // on the preview's selection, the same as the Remove button.
        m_add_btn = m_gui.addButton(btn1Comp, ADD_BTN, " >> ", false, this);
        m_remove_btn = m_gui.addButton(btn1Comp, REMOVE_BTN, " << ", false, this);

        m_finalTree_grp = new Group(treeComp, SWT.SHADOW_NONE);
        m_finalTree_grp.setText("Preview");
        m_finalTree_grp.setLayout(new GridLayout(1, false));
        m_finalTree_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_tv_asn4Import = new STreeViewer(m_finalTree_grp, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.VIRTUAL);
        m_tv_asn4Import.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.ASN_4IMPORT);
        m_tv_asn4Import.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
        m_tv_asn4Import.setUseHashlookup(true);
        m_treeContentProvider_final = new ContentProviderAsnImportTree();
        m_tv_asn4Import.setContentProvider(m_treeContentProvider_final);
        m_tv_asn4Import.setLabelProvider(new StyledLabelProviderAsnImportTree(this));
        // Null until updateSection clones the parsed tree.
        m_tv_asn4Import.setInput(m_asn4ImportRoot);
        m_tv_asn4Import.addSelectionChangedListener(this);
        m_tv_asn4Import.getTree().addListener(SWT.MeasureItem, paintListenerAsnImportTree);
        m_tv_asn4Import.getTree().addListener(SWT.PaintItem, paintListenerAsnImportTree);
        createFinalTree_CM();
        FancyToolTipSupport.enableFor(m_tv_asn4Import, ToolTip.NO_RECREATE);
        m_tv_asn4Import.getTree().setToolTipText("");
        m_asn4ImportFooter = m_gui.addTextReadOnlyNoBorder(m_finalTree_grp, null, "", 1, 1, 1, 1, BMUI.font_arial8);
        updateTreeFooter(m_tv_asn4Import);


        Composite btnComp = new Composite(m_sectionClient, SWT.NONE);
        btnComp.setLayout(new GridLayout(1, false));
        btnComp.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        m_rename_btn = m_gui.addButton(btnComp, RENAME_BTN, "Rename", false, this);
        m_rename_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_addPrefix_btn = m_gui.addButton(btnComp, ADD_PREFIX_BTN, "Add Prefix", false, this);
        m_addPrefix_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_addSuffix_btn = m_gui.addButton(btnComp, ADD_SUFFIX_BTN, "Add Suffix", false, this);
        m_addSuffix_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_merge_btn = m_gui.addButton(btnComp, MERGE_BTN, "Merge", false, this);
        m_merge_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_resetTree_btn = m_gui.addButton(btnComp, RESET_TREE_BTN, "Reset Tree", false, this);
        m_resetTree_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_removeFromImport_btn = m_gui.addButton(btnComp, REMOVE_FROM_IMPORT_BTN, "Remove", false, this);
        m_removeFromImport_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_resolve_btn = m_gui.addButton(btnComp, RESOLVE_BTN, "Resolve Links", false, this);
        m_resolve_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // setClient attaches the composite, so the twistie shows and hides it.
        setClient(m_sectionClient);
        addExpansionListener(this);
    }

    /**
     * Reloads both trees from polDir. All status maps are cleared first. Then loading, link
     * flagging, cloning, path recording and conflict checks run in that order, with progress steps
     * 0 to 4. identifyBrokenLinks runs before the clone so the flags and icons are already on the
     * nodes being copied. processClonedTree runs before checkConflicts so only cloned nodes get an
     * original path, not the server elements that checkConflicts inserts.
     */
    public void updateSection(String polDir, boolean resetAction) {
        // A disabled section keeps its trees and maps untouched.
        if (!isEnabled()) return;

        // Clearing first stops classifications and user decisions from an earlier directory from
        // leaking into this load.
        m_allAsnGroups.clear();
        m_asnGroupsNew.clear();
        m_asnGroupsExistWithoutConflict.clear();
        m_asnGroupsExistWithConflict.clear();
        m_allAsnElems.clear();
        m_asnElemsExist.clear();
        m_asnElemsNotInImport_butExistOnSrv.clear();
        m_asnElementsNew.clear();
        m_asnElemsFoundWithDifferentPath.clear();
        m_asnElemsWithBrokenLink_removed.clear();
        m_asnElemsWithBrokenLink_toImport.clear();
        m_asnGrpNewAfterRename.clear();
        m_asnGrpsMerge.clear();
        m_elementsSkipImport.clear();
        m_polDir = polDir;

        m_importMPIView.updateProgressBar("Reading Aggignment groups", 0, 4);

        // read xml file assignmentGroups.xml into memory
        loadAsnGrpXMLFile();
        // loadAsnGrpXMLFile leaves m_asnRoot null when polDir is null, the file is missing or
        // parsing fails. Both trees are then refreshed empty.
        if (m_asnRoot != null) {

            try {
                m_importMPIView.updateProgressBar("Reading Aggignment groups", 1, 4);
                identifyBrokenLinks(); // checks, wich links will be broken or not
                m_asn4ImportRoot = m_asnRoot.clone(); // clone the tree for processing and output
                m_importMPIView.updateProgressBar("Reading Aggignment groups", 2, 4);
                processClonedTree(); // stores the original path in each cloned element
                m_importMPIView.updateProgressBar("Reading Aggignment groups", 3, 4);
                checkConflicts(); // checks conflicts, detects new Grp, but conflicts with existing resource tree
            } catch (CloneNotSupportedException e) {
                m_asn4ImportRoot = null;
                RTLogger.print(5, "ImportMPI: Error cloning import tree", e);
            }
        }

        // refresh GUI trees
        int expLevel = 2; // expand till this level
        // A reset expands the whole preview, while a normal load opens two levels.
        if (resetAction)
            expLevel = -1; // expand all
        m_importMPIView.updateProgressBar("Reading Aggignment groups", 4, 4);
        // The parsed tree is always opened two levels deep.
        refreshTree(m_tv_asn, m_asnRoot, 2);
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, expLevel);

        // The section opens only when something was parsed. For example, a file with one group
        // expands it and a missing file collapses it.
        if (m_asnRoot != null && m_asnRoot.getElements().size() != 0)
            setExpanded(true);
        else
            setExpanded(false);
    }

    /**
     * Empties both viewers without touching the status maps; the next updateSection clears those.
     */
    public void clearSection() {
        m_asnRoot = null;
        m_asn4ImportRoot = null;
        refreshTree(m_tv_asn, m_asnRoot, 0);
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, 0);
    }

    /**
     * Reads specified .xml file into Model for further processing
     */
    private void loadAsnGrpXMLFile() {
        // Reset first, so any early exit below leaves both trees empty.
        m_asnRoot = null;
        m_asn4ImportRoot = null;

        // get cached assoc tree
        m_existingAsnTree = PolicyManager.getInstance().getAsnTree();

        // set the filename and create a file object
        if (m_polDir != null) {
            // For example, polDir "/exp" gives "/exp/assignmentGroups.xml" on a system whose
            // separator is "/".
            String asnGrpXMLFileName = m_polDir + File.separator + "assignmentGroups.xml";
            m_asnGrpFile = new File(asnGrpXMLFileName);
            if (!m_asnGrpFile.exists()) {
                RTLogger.print(5, "assignmentGroups.xml not found - no Assignments to import ");
                // A missing file is logged and reported to the user, and m_asnRoot stays null.
                new ShowMessageBox("  MPI Import",
                        "No Assignments (assignmentGroups.xml) found to import: : \n" + m_polDir, 2);
            } else {
                try {
                    XMLTree xt = new XMLTree();
                    FileInputStream fis = new FileInputStream(m_asnGrpFile);
                    try {
                        m_asnRoot = xt.parseXML(fis, true);
                    } finally {
                        fis.close();
                    }
                } catch (Throwable e) {
                    m_asnGrpFile = null;
                    RTLogger.print(5, "Error parsing assignmentGroups.xml", e);
                }
            }
        }
    }

    /**
     * Check if the "parsed" Links are broken or not
     */
    private void identifyBrokenLinks() {
        // Walks every node of the parsed tree and, for each leaf, sets the link flag and an icon
        // key that BMUI.IMAGE_MAP resolves in the parsed tree's label provider. Monitor and
        // message links are OK when the policy section's root holds an element with the same name
        // and type. Binary links are OK when the binary section's root has a group with that name.
        // Leaves of other types are left alone, and a null section root marks every link of that
        // kind broken.
        GroupTreeObject polRoot = m_importMPIView.getPolSection().getPolRoot();
        GroupTreeObject binRoot = m_importMPIView.getBinSection().getBinRoot();
        List<GroupTreeObject> elements = new ArrayList<GroupTreeObject>();
        elements = m_asnRoot.getAllElements();
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject gto2 = elements.get(i);
            if (gto2 instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto2;
                String type = gtol.getTreeObject().getType();
                if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
                    if (polRoot != null && polRoot.findElement(gtol.getName(), type) != null) {
                        gtol.setLinkOK(true);
                        if (type.equals(BMUI.type_mon))
                            gtol.setIcon("IMAGE_MON_LNK");
                        else
                            gtol.setIcon("IMAGE_MSG_LNK");
                    } else {
                        gtol.setLinkOK(false);
                        if (type.equals(BMUI.type_mon))
                            gtol.setIcon("IMAGE_MON_LNK_BROKEN");
                        else
                            gtol.setIcon("IMAGE_MSG_LNK__BROKEN");
                    }
                } else if (type.equals(BMUI.type_assignment_bin)) {
                    if (binRoot != null && binRoot.findFirstGroupByName(gtol.getName()) != null) {
                        gtol.setLinkOK(true);
                        gtol.setIcon("IMAGE_PKG_LNK");
                    } else {
                        gtol.setLinkOK(false);
                        gtol.setIcon("IMAGE_PKG_LNK_BROKEN");
                    }
                }
            }
        }
    }

    /**
     * Returns the number of broken links
     *
     * @param root
     * @return
     */
    public int getBrokenLinksCount(GroupTreeObject root) {
        // Counts leaves under root whose link flag is false; a null or childless root gives 0.
        // Only the list's size is used.
        List<GroupTreeObjectLast> brokenLinkedPaths = new LinkedList<GroupTreeObjectLast>();
        if (root != null && root.hasElements()) {
            List<GroupTreeObject> elements = root.getAllElements();
            for (Iterator it = elements.iterator(); it.hasNext(); ) {
                Object o = it.next();
                if (o instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
                    if (!gtol.isLinkOK()) {
                        brokenLinkedPaths.add(gtol);
                    }
                }
            }
        }
        return brokenLinkedPaths.size();
    }

    /**
     * Gives each preview node a way back to its parsed twin: the twin is found by the same path
     * and type, and its path string is stored in the node's tree object. Because the clone was
     * just made, the paths match one to one. A later rename changes the node's path but not the
     * stored string. For example, a group cloned at .../G1 and renamed G2 still resolves to
     * .../G1.
     */
    private void processClonedTree() {
        List<GroupTreeObject> elements = m_asn4ImportRoot.getAllElements();
        for (Iterator it = elements.iterator(); it.hasNext(); ) {
            GroupTreeObject gto = (GroupTreeObject) it.next();
            GroupTreeObject orig = m_asnRoot.searchPath(gto.getPath(), gto.getType());
            if (orig != null)
                gto.getTreeObject().setObject(orig.getPath());
        }
    }

    /**
     * Makes two passes over the parsed groups under "Assignments". The first records each group,
     * classifies it against the server with checkIncomingAsnGroup, and inserts server-only
     * elements into the preview with checkExistingAsnGroup. The second checks every policy and
     * binary link. A policy link whose linked path is in neither the XML nor the server policy
     * tree is recorded as removed and taken out of the preview. One whose target exists on the
     * server is kept as a broken link to import. Binary links whose binary is not part of the
     * import are also kept as broken.
     */
    private void checkConflicts() {
        m_existingPolicyTree = m_importMPIView.getExistingPolTree();
        GroupTreeObject inR = m_asnRoot.getFirstChild("Assignments");
        List<GroupTreeObject> asnGrpsListNew = inR.getElements();
        for (int i = 0; i < asnGrpsListNew.size(); i++) {
            GroupTreeObject asnGrpNew = asnGrpsListNew.get(i);
            String asnGrpNewName = asnGrpNew.getName();
            m_allAsnGroups.put(asnGrpNewName, asnGrpNew);
            checkIncomingAsnGroup(asnGrpNew);
            checkExistingAsnGroup(asnGrpNew);
        }
        // The second pass runs only after every group is classified and the preview holds its
        // server elements.
        GroupTreeObject in = m_asnRoot.getFirstChild("Assignments");
        List<GroupTreeObject> asnGrpsNew = in.getElements();
        for (int i = 0; i < asnGrpsNew.size(); i++) {
            List<GroupTreeObject> allChild = asnGrpsNew.get(i).getAllElements();
            for (Iterator it = allChild.iterator(); it.hasNext(); ) {
                GroupTreeObject gto = (GroupTreeObject) it.next();
                String type = gto.getType();
                if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
                    String linkName = gtol.getName();
                    String linkedPath = gtol.getLinkedPath();
                    // First asks the policy section whether the XML itself contains the linked
                    // policy.
                    if (!m_importMPIView.getPolSection().doesLinkedPathExistInXML(linkedPath, type)) {
                        if (m_existingPolicyTree.searchPath(linkedPath, type) == null) {
                            m_asnElemsWithBrokenLink_removed.put(gtol.getPath(), gtol);
                            // The view removes the node with this name and type from the preview
                            // tree. The parsed tree keeps it, so it can still be shown as invalid.
                            m_importMPIView.removeElementFromTree(m_asn4ImportRoot, linkName, gtol.getType());
                        } else {
                            m_asnElemsWithBrokenLink_toImport.put(gtol.getPath(), gtol);
                        }
                    }
                } else if (gto.getTreeObject().getType().equals(BMUI.type_assignment_bin)) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
                    String binName = gtol.getName();
                    // Binaries are checked against the import by name only, with no server lookup,
                    // so binary links are never removed here.
                    if (!m_importMPIView.getBinSection().isLinkedBinaryPartOfImport(binName))
                        m_asnElemsWithBrokenLink_toImport.put(gtol.getPath(), gtol);
                }
            }
        }
    }

    /**
     * Classifies one incoming group by looking it up by name as an assignment group under the
     * server's "Assignments". If it is absent, the group is new and all its links are recorded. If
     * it is present, each link is looked up by exact path and type in the server tree. A link
     * found there counts as existing; one not found counts as new and gives the group a conflict.
     * Example: link A at the same path on the server and link B missing make the group a conflict
     * group. A group with no links stays conflict-free.
     */
    private void checkIncomingAsnGroup(GroupTreeObject asnGrpNew) {
        String asnGrpName = asnGrpNew.getName();
        boolean existWithAllElements = true;
        GroupTreeObject asnGrpExist = m_existingAsnTree.getFirstChild("Assignments")
                .getChild(asnGrpName, BMUI.type_assignment_pol);
        if (asnGrpExist == null) {
            m_asnGroupsNew.put(asnGrpName, asnGrpNew);
            for (Iterator it = asnGrpNew.getAllElements().iterator(); it.hasNext(); ) {
                GroupTreeObject gtoIN = (GroupTreeObject) it.next();
                if (gtoIN instanceof GroupTreeObjectLast)
                    m_allAsnElems.put(gtoIN.getPath(), gtoIN);
            }
        } else {
            // Collected per incoming path, and copied to m_asnElemsFoundWithDifferentPath only if
            // the group turns out to have a conflict.
            Map<String, List<GroupTreeObjectLast>> tmp = new HashMap<String, List<GroupTreeObjectLast>>();
            for (Iterator it = asnGrpNew.getAllElements().iterator(); it.hasNext(); ) {
                GroupTreeObject gtoIN = (GroupTreeObject) it.next();
                if (gtoIN instanceof GroupTreeObjectLast) {
                    m_allAsnElems.put(gtoIN.getPath(), gtoIN);
                    String newName = gtoIN.getName();
                    String newPath = gtoIN.getPath();
                    String newType = gtoIN.getType();
                    GroupTreeObject gtoFound = m_existingAsnTree.searchPath(newPath, newType);
                    if (gtoFound != null) {
                        m_asnElemsExist.put(newPath, gtoIN);
                    } else {
                        m_asnElementsNew.put(newPath, gtoIN);
                        existWithAllElements = false;
                    }
                    List<GroupTreeObjectLast> foundLinks = new ArrayList<GroupTreeObjectLast>();
                    // Scans all server links of the group for each incoming link, so the work
                    // grows with the product of both sizes.
                    for (Iterator it2 = asnGrpExist.getAllElements().iterator(); it2.hasNext(); ) {
                        GroupTreeObject gto = (GroupTreeObject) it2.next();
                        if (gto instanceof GroupTreeObjectLast) {
                            GroupTreeObjectLast gtolExist = (GroupTreeObjectLast) gto;
                            if (newName.equals(gtolExist.getName())) {
                                if (newType.equals(gtolExist.getType())) {
                                    // A link at the identical path is the same link, not a moved
                                    // copy.
                                    if (!(newPath.equals(gtolExist.getPath()))) {
                                        foundLinks.add(gtolExist);
                                    }
                                }
                            }
                        }
                    }
                    if (foundLinks.size() > 0)
                        tmp.put(newPath, foundLinks);
                }
            }
            if (existWithAllElements) {
                m_asnGroupsExistWithoutConflict.put(asnGrpName, asnGrpNew);
            } else {
                m_asnGroupsExistWithConflict.put(asnGrpName, asnGrpNew);
                if (tmp.size() > 0)
                    m_asnElemsFoundWithDifferentPath.putAll(tmp);
            }
        }
    }

    /**
     * Undoes the classification of one group so it can be reclassified. The group leaves the new,
     * conflict-free, conflict and merge maps by name, and every element entry whose path starts
     * with the group path plus '/' is dropped. The slash keeps a sibling such as G10 from being
     * cleared together with G1. m_allAsnGroups, the server-only map, the rename map and the skip
     * map are not touched.
     */
    private void cleanStatus(GroupTreeObject asnGrpNew) {
        // remove all Group dependencies
        m_asnGroupsNew.remove(asnGrpNew.getName());
        m_asnGroupsExistWithoutConflict.remove(asnGrpNew.getName());
        m_asnGroupsExistWithConflict.remove(asnGrpNew.getName());
        m_asnGrpsMerge.remove(asnGrpNew.getName());
        String path = asnGrpNew.getPath() + '/';

        cleanStartedWith(path, m_allAsnElems.keySet());
        cleanStartedWith(path, m_asnElemsExist.keySet());
        cleanStartedWith(path, m_asnElementsNew.keySet());
        cleanStartedWith(path, m_asnElemsFoundWithDifferentPath.keySet());
        cleanStartedWith(path, m_asnElemsWithBrokenLink_toImport.keySet());
        cleanStartedWith(path, m_asnElemsWithBrokenLink_removed.keySet());
    }

    // removes keys of the given Set, that start with the path
    private void cleanStartedWith(String path, Collection<String> keySet) {
        // Removing through the key set's iterator deletes the entries from the backing map without
        // a ConcurrentModificationException.
        for (Iterator<String> it0 = keySet.iterator(); it0.hasNext(); ) {
            String elPath = it0.next();
            if (elPath.startsWith(path))
                it0.remove();
        }
    }

    /**
     * For a group that exists on the server, looks at every server link or folder of that group.
     * Each one whose path and type are not found in the incoming group is recorded as server-only
     * and inserted into the preview under its server parent path. A group missing on the server
     * returns at once. The lookup compares server paths with incoming paths, so both trees must
     * use the same path layout.
     */
    private void checkExistingAsnGroup(GroupTreeObject asnGrpNew) {
        // check for elements, that did exist before but are not part of the new Group - add them
        String name = asnGrpNew.getName();
        GroupTreeObject asnGrpExist = m_existingAsnTree.getFirstChild("Assignments")
                .getChild(name, BMUI.type_assignment_pol);
        if (asnGrpExist == null)
            return;
        List<GroupTreeObject> list = asnGrpExist.getAllElements();
        for (Iterator ITexist = list.iterator(); ITexist.hasNext(); ) {
            GroupTreeObject gto = (GroupTreeObject) ITexist.next();
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtolExist = (GroupTreeObjectLast) gto;
                GroupTreeObject gtoNew = asnGrpNew.searchPath(gtolExist.getPath(), gtolExist.getType());
                if (gtoNew == null) {
                    m_asnElemsNotInImport_butExistOnSrv.put(gtolExist.getPath(), gtolExist);
                    m_importMPIView.addElement2Tree(m_asn4ImportRoot, gtolExist, gtolExist.getParentPath());
                }
            } else if (gto instanceof GroupTreeObject) {
                GroupTreeObject gtoNew = asnGrpNew.searchPath(gto.getPath(), gto.getType());
                if (gtoNew == null) {
                    m_asnElemsNotInImport_butExistOnSrv.put(gto.getPath(), gto);
                    m_importMPIView.addElement2Tree(m_asn4ImportRoot, gto, gto.getParentPath());
                }
            }
        }
    }

    /*
    * Extracts the information from the tree and updates the footer text
    */
    public void updateTreeFooter(TreeViewer tv) {
        // Rewrites the footer of the given viewer, chosen by its data tag. The parsed footer shows
        // groups, links and invalid links, e.g. "Groups (3)  Links (12)  Invalid Links (1)". The
        // preview footer shows groups directly under "Assignments", links that resolve to a parsed
        // node, groups with conflicts, and links whose target is not in the import. pack resizes
        // each text to its new content.
        StringBuffer sb = new StringBuffer();
        String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
        if (type.equalsIgnoreCase(ImportMPIView.ASN)) {
            int totalLinks = 0;
            int totalAsnGrps = 0;
            int conflicts = 0;
            if (m_asnRoot != null) {
                for (Iterator it = m_asnRoot.getAllElements().iterator(); it.hasNext(); ) {
                    GroupTreeObject elem = (GroupTreeObject) it.next();
                    if (elem instanceof GroupTreeObjectLast) {
                        totalLinks++;
                    }
                }
                totalAsnGrps = m_allAsnGroups.size();
                conflicts = getNumberOfConflicts(tv, m_asnRoot);
            }
            sb.append("Groups (").append(totalAsnGrps).append(")").append("  Links (").append(totalLinks).append(")")
                    .append("  Invalid Links (").append(conflicts).append(")");
            m_asnFooter.setText(sb.toString());
            m_asnFooter.pack(true);

        } else if (type.equalsIgnoreCase(ImportMPIView.ASN_4IMPORT)) {
            int totalLinks = 0;
            int totalAsnGrps = 0;
            int conflicts = 0;
            int brokenLinks = 0;
            if (m_asn4ImportRoot != null) {
                for (Iterator it = m_asn4ImportRoot.getAllElements().iterator(); it.hasNext(); ) {
                    GroupTreeObject elem = (GroupTreeObject) it.next();
                    if (elem instanceof GroupTreeObjectLast) {
                        GroupTreeObjectLast gtol = (GroupTreeObjectLast) elem;
                        // Only leaves that resolve to a parsed node through
                        // getOriginalElementFromImportTree are counted as links.
                        GroupTreeObject origGTO = getOriginalElementFromImportTree(gtol);
                        if (origGTO != null
                                && (!m_asnElemsNotInImport_butExistOnSrv.containsKey(origGTO.getPath()) || !m_asnElemsNotInImport_butExistOnSrv
                                .containsKey(origGTO.getPath()))) {
                            totalLinks++;
                        }
                    }
                }
                brokenLinks = getNumberOfMissingLinkedElemsInImportTree(m_asn4ImportRoot);
                // Guarded because the preview may have no "Assignments" node, for example after
                // everything was removed. The group count then stays 0.
                if (m_asn4ImportRoot.getFirstChild("Assignments") != null)
                    totalAsnGrps = m_asn4ImportRoot.getFirstChild("Assignments").getElements().size();
                conflicts = getNumberOfConflicts(tv, m_asn4ImportRoot);
            }
            sb.append("Groups (").append(totalAsnGrps).append(")").append("  Links (").append(totalLinks).append(")")
                    .append("  Group with Conflicts (").append(conflicts).append(")").append("  Broken Links (")
                    .append(brokenLinks).append(")");
            m_asn4ImportFooter.setText(sb.toString());
            m_asn4ImportFooter.pack(true);
        }
    }

    /**
     * Get the number of conflicts with the current tree
     */
    public int getNumberOfConflicts(TreeViewer tv, GroupTreeObject gto) {
        // The result depends on the viewer tag. For the parsed tree it counts leaves recorded as
        // removed invalid links. For the preview it counts non-leaf nodes below gto that
        // hasAsnGrpConflict flags, and only assignment groups can be flagged. A null argument or a
        // leaf gives 0.
        int count = 0;
        if (tv == null || gto == null)
            return count;
        if (gto instanceof GroupTreeObjectLast)
            return count;
        String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
        if (type.equals(ImportMPIView.ASN)) {
            List<GroupTreeObject> list = gto.getAllElements();
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                GroupTreeObject elem = (GroupTreeObject) it.next();
                if (elem instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast) elem;
                    if (isLinkRemovedFromImport(gtol)) {
                        count++;
                    }
                }
            }
        } else if (type.equals(ImportMPIView.ASN_4IMPORT)) {
            List<GroupTreeObject> list = gto.getAllElements();
            for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
                GroupTreeObject elem = (GroupTreeObject) it2.next();
                if (elem instanceof GroupTreeObjectLast)
                    continue;
                if (hasAsnGrpConflict(elem))
                    count++;
            }
        }
        return count;
    }

    /**
     * Same count as getTotalImportConflicts: preview groups that still have unresolved conflicts.
     */
    public int getNumOfImportConflicts() {
        return getNumberOfConflicts(m_tv_asn4Import, m_asn4ImportRoot);
    }

    /**
     * Get the number of invalid links with the current tree
     *
     * @param gto
     * @return
     */
    public int getNumberOfInvalidLinks(GroupTreeObject gto) {
        // Counts leaves under gto recorded as removed invalid links; null or a leaf gives 0. This
        // is the grey [n] shown after each non-leaf node in the parsed tree.
        int count = 0;
        if (gto == null || gto instanceof GroupTreeObjectLast)
            return count;
        List<GroupTreeObject> list = gto.getAllElements();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            GroupTreeObject elem = (GroupTreeObject) it.next();
            if (elem instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) elem;
                if (isLinkRemovedFromImport(gtol)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the number of broken links
     *
     * @param gto
     * @return
     */
    public int getNumberOfBrokenLinks(GroupTreeObject gto) {
        // Counts leaves under gto kept as broken links to import. The parsed tree's tooltip shows
        // this count as a warning.
        int count = 0;
        if (gto == null || gto instanceof GroupTreeObjectLast)
            return count;
        List<GroupTreeObject> list = gto.getAllElements();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            GroupTreeObject elem = (GroupTreeObject) it.next();
            if (elem instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) elem;
                if (isLinkBroken(gtol)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the number of links whose linked policy or binary is not part
     * of the import tree
     *
     * @param gto
     * @return
     */
    public int getNumberOfMissingLinkedElemsInImportTree(GroupTreeObject gto) {
        // Counts leaves under gto whose linked policy or binary is not in the import tree, asking
        // the policy or binary section for each leaf. Server-only links are skipped because they
        // point at server content. The result feeds the preview footer and the top-level [n]
        // decoration.
        int count = 0;
        if (gto == null)
            return count;
        List<GroupTreeObjectLast> list = GroupTreeObject.collectElements(gto);
        for (Iterator<GroupTreeObjectLast> it = list.iterator(); it.hasNext(); ) {
            GroupTreeObjectLast gtol = it.next();
            if (m_asnElemsNotInImport_butExistOnSrv.containsKey(gtol.getPath()))
                continue;
            if (gtol != null && gtol instanceof GroupTreeObjectLast) {
                if (gtol.getType().equals(BMUI.type_mon) || gtol.getType().equals(BMUI.type_msg)) {
                    String linkedPath = gtol.getLinkedPath();
                    if (!m_importMPIView.getPolSection().isLinkedPolicyPartOfImportTree(gtol)) {
                        count++;
                    }
                } else if (gtol.getType().equals(BMUI.type_assignment_bin)) {
                    String linkedPath = gtol.getLinkedPath();
                    if (!m_importMPIView.getBinSection().isLinkedBinaryPartOfImportTree(gtol.getName(), linkedPath)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * A group is in conflict only when it exists on the server with missing links and the user has
     * neither renamed it nor chosen to merge it; a rename makes it count as new. Leaves and
     * non-group nodes are never in conflict.
     */
    public boolean hasAsnGrpConflict(GroupTreeObject gto) {
        boolean hasConflict = false;
        if (!(gto instanceof GroupTreeObjectLast)) {
            if (gto.getType().equals(BMUI.type_assignment_pol)) { // group
                if (!m_asnSection.doesElemBelongToNewAsnGroup(gto) && !m_asnSection.doesElemExistWithAllElements(gto)
                        && !m_asnSection.doMergeAsnGrp(gto) && m_asnSection.doesElemBelongToAsnGrpWithConflicts(gto)) {
                    hasConflict = true;
                }
            }
        }
        return hasConflict;
    }

    /**
     * Finds the enclosing group and resolves its parsed original. The group is new when its
     * current path differs from the original path, meaning it was renamed, or when its unchanged
     * name is in the new-groups map. Without a resolvable original the answer is false.
     */
    public boolean doesElemBelongToNewAsnGroup(GroupTreeObject gto) {
        // check against new group status
        boolean isNew = false;
        GroupTreeObject asnGrp = getParentAsnGrp(gto);
        if (asnGrp != null) {
            String currAsnGrpPath = asnGrp.getPath();
            GroupTreeObject gtoOrig = getOriginalElementFromImportTree(asnGrp);
            if (gtoOrig != null) {
                if (!currAsnGrpPath.equals(gtoOrig.getPath())) {
                    isNew = true;
                } else if (m_asnGroupsNew.containsKey(asnGrp.getName())) {
                    isNew = true;
                }
            }
        }
        return isNew;
    }

    /**
     * True when the enclosing group's original name is among the groups with conflicts. The
     * original name is used, so a rename does not change the answer.
     */
    public boolean doesElemBelongToAsnGrpWithConflicts(GroupTreeObject gto) {
        // check against existing group status
        boolean doesBelong = false;
        GroupTreeObject asnGrp = getParentAsnGrp(gto);
        if (asnGrp != null) {
            GroupTreeObject gtoOrig = getOriginalElementFromImportTree(asnGrp);
            if (gtoOrig != null) {
                doesBelong = m_asnGroupsExistWithConflict.containsKey(gtoOrig.getName());
            }
        }
        return doesBelong;
    }

    /**
     * True when the enclosing group's original name is among the groups found complete on the
     * server.
     */
    public boolean doesElemExistWithAllElements(GroupTreeObject gto) {
        // check against conflict group status
        boolean belongToNew = false;
        GroupTreeObject asnGrp = getParentAsnGrp(gto);
        if (asnGrp != null) {
            GroupTreeObject gtoOrig = getOriginalElementFromImportTree(asnGrp);
            if (gtoOrig != null) {
                belongToNew = m_asnGroupsExistWithoutConflict.containsKey(gtoOrig.getName());
            }
        }
        return belongToNew;
    }

    /**
     * Checks if the element is part of the invalid Link box
     *
     * @param gtol
     * @return a boolean
     */
    public boolean isLinkRemovedFromImport(GroupTreeObjectLast gtol) {
        // Looks up by current path, so it matches parsed-tree nodes and preview nodes that have
        // not been renamed.
        return m_asnElemsWithBrokenLink_removed.containsKey(gtol.getPath());
    }

    /**
     * Checks if the element is part of broken Links box
     *
     * @param gtol
     * @return a boolean
     */
    public boolean isLinkBroken(GroupTreeObjectLast gtol) {
        return m_asnElemsWithBrokenLink_toImport.containsKey(gtol.getPath());
    }

    /**
     * True for links of existing groups that the server lacks, keyed by the path they had at
     * classification time.
     */
    public boolean isNewLink(GroupTreeObjectLast gtol) {
        return m_asnElementsNew.containsKey(gtol.getPath());
    }

    /**
     * Checks if the link is missing within the import tree, but does exist in
     * the config repository
     *
     * @param gto
     * @return a boolean
     */
    public boolean doesLinkExistButMissingInImport(GroupTreeObject gto) {
        // True when a node with this path was inserted from the server because the incoming group
        // lacks it. The lookup is by path, so a node at the same path in either tree matches.
        if (m_asnElemsNotInImport_butExistOnSrv.containsKey(gto.getPath())) {
            GroupTreeObject gtolSrv = m_asnElemsNotInImport_butExistOnSrv.get(gto.getPath());
            if (gtolSrv != null && gto.getPath().equals(gtolSrv.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the enclosing group's parsed original and checks its name in the merge map; null
     * gives false.
     */
    public boolean doMergeAsnGrp(GroupTreeObject gto) {
        if (gto == null)
            return false;
        boolean merge = false;
        GroupTreeObject asnGrpGto = getParentAsnGrp(gto);
        if (asnGrpGto != null) {
            GroupTreeObject origGTO = getOriginalElementFromImportTree(asnGrpGto);
            if (origGTO != null)
                merge = m_asnGrpsMerge.containsKey(origGTO.getName());
        }
        return merge;
    }

    /**
     * Return the original element within the unmodified import tree. The element
     * is actually a copy made with { @link TreeObject#setObject(Object) } holding
     * the reference to the original unmodified object from import.
     *
     * @param gto
     * @return a GroupTreeObject
     */
    public GroupTreeObject getOriginalElementFromImportTree(GroupTreeObject gto) {
        // The tree object's payload is either a node, which is returned directly, or a path string
        // stored by processClonedTree or cloneElement. A path string is searched in the parsed
        // tree using the node's current type. Any other payload, or none, gives null.
        GroupTreeObject origGTO = null;
        ITreeObject to = gto.getTreeObject();
        if (to != null) {
            Object o = to.getObject();
            if (o instanceof GroupTreeObject) {
                origGTO = (GroupTreeObject) o;
            } else if (o instanceof String) {
                String origPath = (String) o;
                // Searches the parsed tree, so m_asnRoot must be loaded at this point.
                origGTO = m_asnRoot.searchPath(origPath, gto.getType());
            }
        }
        return origGTO;
    }

    /**
     * Returns a clone copy of the given element and sets the parameter element
     * as reference within the cloned element.
     *
     * @param gto
     * @return a GroupTreeObject
     */
    public GroupTreeObject cloneElement(GroupTreeObject gto) {
        // Used when a group is reset: the copy is tied back to gto by its path, like the nodes
        // made in processClonedTree. A failing clone is swallowed and null is returned.
        GroupTreeObject clone = null;
        try {
            clone = gto.clone();
            clone.getTreeObject().setObject(gto.getPath());
        } catch (CloneNotSupportedException e) {
            ;
        }
        return clone;
    }

    /**
     * Walks up from gto until it finds a node of assignment group type; a group returns itself. If
     * no ancestor is a group, the topmost ancestor is returned, e.g. the root for the
     * "Assignments" node. Only null input gives null.
     */
    private GroupTreeObject getParentAsnGrp(GroupTreeObject gto) {
        GroupTreeObject gto2 = gto;
        if (gto != null) {
            String type = gto.getType();
            while (!type.equals(BMUI.type_assignment_pol)) {
                GroupTreeObject parent = gto2.getParent();
                if (parent == null)
                    return gto2;
                type = parent.getType();
                gto2 = parent;
            }
        }
        return gto2;
    }

    /**
     * Supplies the extra icon the paint listeners draw after a label, or null for none.
     * Server-only nodes get the blue arrow in both trees. In the parsed tree, removed invalid
     * links get the cancel icon. In the preview, a leaf whose parsed original is a policy or
     * binary link gets the broken-link icon when its target is not in the import. A group marked
     * for merge gets the merge icon.
     */
    public Image getIcon(GroupTreeObject gto, String treeType) {
        // TODO: if we get here to often, we might cache the icons for better performance

        if (doesLinkExistButMissingInImport(gto))
            return BMUI.IMAGE_ARROW_LEFT_BLUE;

        if (treeType.equals(ImportMPIView.ASN)) {
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
                if (isLinkRemovedFromImport(gtol))
                    return BMUI.IMAGE_CANCEL_ROUND;
            }
        } else if (treeType.equals(ImportMPIView.ASN_4IMPORT)) {
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
                GroupTreeObject orig = getOriginalElementFromImportTree(gtol);
                if (orig != null && orig instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast origGTOL = (GroupTreeObjectLast) orig;
                    if (origGTOL.getType().equals(BMUI.type_mon) || origGTOL.getType().equals(BMUI.type_msg)) {
                        if (!m_importMPIView.getPolSection().isLinkedPolicyPartOfImportTree(gtol)) {
                            return BMUI.IMAGE_BROKEN_LINK;
                        } else {
                            System.out.println();
                        }
                    } else if (origGTOL.getType().equals(BMUI.type_assignment_bin)) {
                        if (!m_importMPIView.getBinSection().isLinkedBinaryPartOfImportTree(origGTOL.getName(),
                                gtol.getLinkedPath())) {
                            return BMUI.IMAGE_BROKEN_LINK;
                        }
                    }
                }
            } else if (gto.getType().equals(BMUI.type_assignment_pol)) {
                if (doMergeAsnGrp(gto)) {
                    return BMUI.IMAGE_MERGE;
                }
            } else {
                if (doesLinkExistButMissingInImport(gto))
                    return BMUI.IMAGE_ARROW_LEFT_BLUE;
            }
        }
        return null;
    }

    public int getTotalImportConflicts() {
        // all tree elements
        return getNumberOfConflicts(m_tv_asn4Import, m_asn4ImportRoot);
    }

    /**
     * Applies a prefix, suffix or new name to each key; the map values are ignored. For example,
     * prefix X_ turns G1 into X_G1. Each node that resolves to a parsed original then drops its
     * skip, merge and rename entries and is recorded as renamed under its original name, so
     * getAsnGrpsNew lists it as new. Only the node's name changes, so its path no longer matches
     * the stored original path, which makes doesElemBelongToNewAsnGroup true.
     */
    public void renameElements(Map<GroupTreeObject, String> elements, String value, String type) {
        for (Iterator<GroupTreeObject> it = elements.keySet().iterator(); it.hasNext(); ) {
            GroupTreeObject gto = it.next();
            if (type.equals(ImportMPIView.PREFIX))
                gto.setName(value + gto.getName()); // add prefix
            else if (type.equals(ImportMPIView.SUFFIX))
                gto.setName(gto.getName() + value); // add suffix
            else if (type.equals(ImportMPIView.RENAME))
                gto.setName(value); // rename

            GroupTreeObject origGTO = getOriginalElementFromImportTree(gto);
            if (origGTO != null) {
                removeFromHashMaps(origGTO);
                m_asnGrpNewAfterRename.put(origGTO.getName(), origGTO);
            }
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * In the renames, referenced policies in the asn/bin-grps export are affected
     * and need to be renamed to the import tree as well
     *
     * @param old2newNames
     * @param rootPoliciyTree
     */
    public void renamePolicies(Map<String, String> old2newNames, GroupTreeObject rootPoliciyTree) {
        // Carries policy renames made elsewhere into the preview. Each imported policy link, not
        // server-only, is considered if its original name is a key of old2newNames. The new policy
        // is looked up by new name and type; if found, the link gets the new name and linked path,
        // and its group is noted once. Those groups are then cleared and reclassified. Example:
        // {CPU=CPU2} renames a link originally named CPU only if rootPoliciyTree holds CPU2.
        if (m_asn4ImportRoot == null)
            return;
        List<GroupTreeObject> listAffectedAsnGroups = new LinkedList<GroupTreeObject>();
        for (Iterator<GroupTreeObject> it = m_asn4ImportRoot.getAllElements().iterator(); it.hasNext(); ) {
            GroupTreeObject gto = it.next();
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
                // Server-only links refer to server policies, not to renamed import policies.
                if (!m_asnElemsNotInImport_butExistOnSrv.containsKey(gtol.getPath())) {
                    if (BMUI.type_mon.equals(gtol.getType()) || BMUI.type_msg.equals(gtol.getType())) { // policies
                        GroupTreeObject origGTO = getOriginalElementFromImportTree(gtol);
                        if (origGTO != null) {
                            // The original name is used, so a link renamed earlier still matches
                            // its key in the rename map.
                            String name = origGTO.getName();
                            if (old2newNames.containsKey(name)) {
                                String type = gtol.getType();
                                String newName = old2newNames.get(name);
                                GroupTreeObjectLast gto_new = rootPoliciyTree.findElement(newName, type);
                                if (gto_new != null) {
                                    gtol.setName(newName);
                                    gtol.setLinkedPath(gto_new.getPath());
                                    GroupTreeObject asnGroup4thisElement = getParentAsnGrp(gtol);
                                    if (asnGroup4thisElement != null && !listAffectedAsnGroups.contains(asnGroup4thisElement))
                                        listAffectedAsnGroups.add(asnGroup4thisElement);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reclassifying after the names changed makes the status maps follow the new paths.
        for (Iterator<GroupTreeObject> it2 = listAffectedAsnGroups.iterator(); it2.hasNext(); ) {
            GroupTreeObject affectedAsnGroup = it2.next();
            cleanStatus(affectedAsnGroup);
            checkIncomingAsnGroup(affectedAsnGroup);
            checkExistingAsnGroup(affectedAsnGroup);
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * In the renames, referenced binaries in the asn/bin-grps export are affected
     * and need to be renamed to the import tree as well.
     *
     * @param old2newNames
     * @param binPkgTree
     */
    public void renameBinaries(Map<String, String> old2newNames, GroupTreeObject binPkgTree) {
        // loop acts the same as on re-naming the pols ... refer { #renamePolicies(Map old2newNames, GroupTreeObject rootPoliciyTree)
        if (m_asn4ImportRoot == null)
            return;
        // Same flow as renamePolicies, but for binary links. The new binary is found by path under
        // /root/Packages, e.g. "/root/Packages/pkgB" for the new name pkgB.
        List<GroupTreeObject> listAffectedAsnGroups = new LinkedList<GroupTreeObject>();
        for (Iterator<GroupTreeObject> it = m_asn4ImportRoot.getAllElements().iterator(); it.hasNext(); ) {
            GroupTreeObject gto = it.next();
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
                if (!m_asnElemsNotInImport_butExistOnSrv.containsKey(gtol.getPath())) {
                    if (BMUI.type_assignment_bin.equals(gtol.getType())) { // binaries
                        GroupTreeObject origGTO = getOriginalElementFromImportTree(gtol);
                        if (origGTO != null) {
                            String name = origGTO.getName();
                            if (old2newNames.containsKey(name)) { // this is a renamed element
                                String type = gtol.getType();
                                String newName = old2newNames.get(name);
                                GroupTreeObject gto_new = binPkgTree.searchPath("/root/Packages/" + newName, type);
                                if (gto_new != null) {
                                    gtol.setName(newName);
                                    gtol.setLinkedPath(gto_new.getPath());
                                    GroupTreeObject asnGroup4thisElement = getParentAsnGrp(gtol);
                                    if (asnGroup4thisElement != null && !listAffectedAsnGroups.contains(asnGroup4thisElement))
                                        listAffectedAsnGroups.add(asnGroup4thisElement);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (Iterator<GroupTreeObject> it2 = listAffectedAsnGroups.iterator(); it2.hasNext(); ) {
            GroupTreeObject affectedAsnGroup = it2.next();
            cleanStatus(affectedAsnGroup);
            checkIncomingAsnGroup(affectedAsnGroup);
            checkExistingAsnGroup(affectedAsnGroup);
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * Both sections get the whole map of selected links to names. The preview is then refreshed so
     * its icons and counts follow.
     */
    public void resolveBrokenLinks(Map<GroupTreeObjectLast, String> elements) {
        m_importMPIView.getPolSection().resolveBrokenLinks(elements);
        m_importMPIView.getBinSection().resolveBrokenLinks(elements);
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * Detaches each selected preview node found by its current path and type, skipping server-only
     * nodes. Its parsed original is recorded as skipped after any merge or rename entry is
     * dropped. Because the lookup is by path, a node already detached together with its parent
     * earlier in the loop is not found again and is skipped.
     */
    public void removeFromImport(Map<GroupTreeObject, String> elements) {
        for (Iterator<GroupTreeObject> it = elements.keySet().iterator(); it.hasNext(); ) {
            GroupTreeObject gto = it.next();
            String currPath = gto.getPath();
            GroupTreeObject gtoExist = m_asn4ImportRoot.searchPath(currPath, gto.getType());
            if (gtoExist != null && !m_asnElemsNotInImport_butExistOnSrv.containsKey(gto.getPath())) {
                gtoExist.getParent().removeElement(gtoExist);
                GroupTreeObject origGTO = getOriginalElementFromImportTree(gto);
                if (origGTO != null) {
                    removeFromHashMaps(origGTO);
                    m_elementsSkipImport.put(origGTO.getPath(), origGTO);
                }
            }
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * Marks each selected group for merging under its parsed original's name, after clearing its
     * skip and rename entries. hasAsnGrpConflict then no longer flags it, and getAsnGrps2Merge
     * returns it.
     */
    public void mergeAsnGrp(Map<String, GroupTreeObject> elements) {
        for (Iterator<GroupTreeObject> it = elements.values().iterator(); it.hasNext(); ) {
            GroupTreeObject gto = it.next();
            GroupTreeObject origGTO = getOriginalElementFromImportTree(gto);
            if (origGTO != null) {
                removeFromHashMaps(origGTO);
                m_asnGrpsMerge.put(origGTO.getName(), origGTO);
            }
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * Keys are nodes from the parsed tree. Groups are added first, under their original parent
     * path, and then replaced with fresh clones by resetAsnGroups. This brings back children
     * skipped earlier and re-inserts server-only elements. Other nodes are added in a second pass,
     * when their groups are already present. Each added node and its descendants first lose any
     * skip, merge or rename entry.
     */
    public void addToImport(Map<GroupTreeObject, String> elements) {
        Map<String, GroupTreeObject> asnGrps = new HashMap<String, GroupTreeObject>();
        for (Iterator<GroupTreeObject> it = elements.keySet().iterator(); it.hasNext(); ) { // process Groups
            GroupTreeObject origGTO = it.next();
            if (origGTO.getType().equals(BMUI.type_assignment_pol)) {
                removeFromHashMaps(origGTO);
                removeFromHashMaps(origGTO.getAllElements());
                // An emptied preview gets its "Assignments" node back, so the parent path of each
                // added group exists.
                if (!m_asn4ImportRoot.hasElements()) {
                    m_asn4ImportRoot.addElement(new GroupTreeObject(new TreeObject("Assignments",
                            BMUI.type_toplevel, null)));
                }
                m_importMPIView.addElement2Tree(m_asn4ImportRoot, origGTO, origGTO.getParentPath());
                if (!(origGTO instanceof GroupTreeObjectLast)) {
                    // The inserted node is found again in the preview by the original's path,
                    // because resetAsnGroups works on preview nodes.
                    GroupTreeObject newAddedGTO = m_asn4ImportRoot.searchPath(origGTO.getPath(), origGTO.getType());
                    if (newAddedGTO != null)
                        asnGrps.put(newAddedGTO.getName(), newAddedGTO);
                }
            }
        }

        resetAsnGroups(asnGrps); // assign all skipped elements within the added Grp back to the Grp

        for (Iterator<GroupTreeObject> it1 = elements.keySet().iterator(); it1.hasNext(); ) { // process other
            // elements
            GroupTreeObject origGTO = it1.next();
            if (!origGTO.getType().equals(BMUI.type_assignment_pol)) {
                removeFromHashMaps(origGTO);
                removeFromHashMaps(origGTO.getAllElements());
                if (!m_asn4ImportRoot.hasElements()) {
                    m_asn4ImportRoot.addElement(new GroupTreeObject(new TreeObject("Assignments",
                            BMUI.type_toplevel, null)));
                }
                m_importMPIView.addElement2Tree(m_asn4ImportRoot, origGTO, origGTO.getParentPath());
            }
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * For each preview group that resolves to a parsed original: clears the user decisions of the
     * original and its descendants, and swaps the preview group for a fresh clone of the original
     * under the same parent. It then re-inserts the server-only elements with
     * checkExistingAsnGroup. This undoes renames and removals inside the group. Map keys are
     * ignored.
     */
    public void resetAsnGroups(Map<String, GroupTreeObject> elements) {
        for (Iterator<GroupTreeObject> it = elements.values().iterator(); it.hasNext(); ) {
            GroupTreeObject gto = it.next();
            GroupTreeObject origGTO = getOriginalElementFromImportTree(gto);
            if (origGTO != null) {
                removeFromHashMaps(origGTO);
                removeFromHashMaps(origGTO.getAllElements());
                GroupTreeObject parent = gto.getParent();
                parent.removeElement(gto);
                GroupTreeObject clone = cloneElement(origGTO);
                parent.addElement(clone);
                checkExistingAsnGroup(origGTO);
            }
        }
        refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
    }

    /**
     * Applies the single-node overload to each entry of the list.
     */
    public void removeFromHashMaps(List<GroupTreeObject> origGTOList) {
        for (Iterator<GroupTreeObject> it = origGTOList.iterator(); it.hasNext(); ) {
            GroupTreeObject origGTO = it.next();
            removeFromHashMaps(origGTO);
        }
    }

    /**
     * Clears only the user decisions for one parsed node: its skip entry by path, and its merge
     * and rename entries by name. Classification maps are left unchanged, and null is ignored.
     */
    public void removeFromHashMaps(GroupTreeObject origGTO) {
        if (origGTO == null)
            return;
        String origName = origGTO.getName();
        String origPath = origGTO.getPath();
        if (m_elementsSkipImport.containsKey(origPath))
            m_elementsSkipImport.remove(origPath);
        if (m_asnGrpsMerge.containsKey(origName))
            m_asnGrpsMerge.remove(origName);
        if (m_asnGrpNewAfterRename.containsKey(origName))
            m_asnGrpNewAfterRename.remove(origName);
    }

    /**
     * Every editing method ends here, so the viewer, its footer and the view's import button stay
     * in step with the maps.
     */
    public void refreshTree(TreeViewer tv, GroupTreeObject root, int expLevel) {
        m_importMPIView.refreshTree(tv, root, expLevel);
        updateTreeFooter(tv);
        m_importMPIView.updateImportButtonStatus();
    }

    /**
     * Refreshes one tree, chosen by its tag, fully expanded; a disabled section does nothing.
     */
    public void refreshTree(String treeType) {
        if (!isEnabled())
            return;
        if (treeType.equals(ImportMPIView.ASN)) {
            refreshTree(m_tv_asn, m_asnRoot, -1);
        } else if (treeType.equals(ImportMPIView.ASN_4IMPORT)) {
            refreshTree(m_tv_asn4Import, m_asn4ImportRoot, -1);
        }
    }

    /**
     * Creates a context menu for this tree viewer
     */
    public void createXMLTree_CM() {
        // The menu is rebuilt every time it is shown (setRemoveAllWhenShown), so each action is
        // built from the selection at that moment. Registering with the view's site lets other
        // contributions add items. Errors while building the menu are logged, not thrown.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(m_tv_asn.getControl());
        m_tv_asn.getControl().setMenu(menu);
        ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_asn);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {

                    // create actions
                    StructuredSelection ssel = (StructuredSelection) m_tv_asn.getSelection();
                    if (!ssel.isEmpty()) {
                        // Only the first selected node decides whether the sub-tree entries
                        // appear.
                        String type = ((GroupTreeObject) ssel.getFirstElement()).getType();

                        manager.add(new AddToImportAction(m_tv_asn, m_asnRoot, m_asnSection));
                        manager.add(new Separator());

                        // expand / collapse all
                        manager.add(new ExpandCollapseAction(m_tv_asn, "ExpandAll"));
                        manager.add(new ExpandCollapseAction(m_tv_asn, "CollapseAll"));
                        if (!type.equals(BMUI.type_toplevel)) {
                            manager.add(new Separator());
                            manager.add(new ExpandCollapseAction(m_tv_asn, "ExpandSubTree"));
                            manager.add(new ExpandCollapseAction(m_tv_asn, "CollagpseSubTree"));
                        }
                    } else {
                        manager.add(new ExpandCollapseAction(m_tv_asn, "ExpandAll"));
                        manager.add(new ExpandCollapseAction(m_tv_asn, "CollapseAll"));
                    }

                } catch (RuntimeException e) {
                    RTLogger.print(5, "ImportMPI: Error creating context menu of import tree", e);
                }
            }
        });
    }

    /**
     * Creates a context menu for this tree viewer
     */
    public void createFinalTree_CM() {
        // Builds the preview's context menu each time it opens. If the first selected node is not
        // top-level, it offers rename, prefix, suffix, merge, reset, remove and resolve. If the
        // first selected node is top-level, it leaves out the plain rename. With no selection it
        // offers only Reset Tree. Expand and collapse always follow, plus sub-tree entries for a
        // non-top-level first node. Each action disables itself when the selection does not fit
        // it.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(m_tv_asn4Import.getControl());
        m_tv_asn4Import.getControl().setMenu(menu);
        ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_asn4Import);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    // create actions
                    StructuredSelection ssel = (StructuredSelection) m_tv_asn4Import.getSelection();
                    if (!ssel.isEmpty()) {
                        GroupTreeObject gtoFirst = (GroupTreeObject) ssel.getFirstElement();
                        if (!gtoFirst.getType().equals(BMUI.type_toplevel)) {
                            manager.add(new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.RENAME));
                            manager.add(new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.PREFIX));
                            manager.add(new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.SUFFIX));
                            manager.add(new Separator());

                            manager.add(new MergeAction(m_tv_asn4Import, m_asnSection));
                            manager.add(new Separator());
                            int countAsnGrps = 0;
                            int countLinksAndFolders = 0;
                            for (Iterator it = ssel.iterator(); it.hasNext(); ) {
                                GroupTreeObject gto = (GroupTreeObject) it.next();
                                String type = gto.getType();
                                if (type.equals(BMUI.type_toplevel)) {
                                    countAsnGrps = 0;
                                    countLinksAndFolders = 0;
                                    break;
                                } else if (type.equals(BMUI.type_assignment_pol)) {
                                    countAsnGrps++;
                                } else if (type.equals(BMUI.type_folder) || type.equals(BMUI.type_mon)
                                        || type.equals(BMUI.type_msg)) {
                                    countLinksAndFolders++;
                                }
                            }
                            manager.add(new ResetElementsAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection,
                                    ImportMPIView.RESET_TREE));
                            manager.add(new Separator());

                            manager.add(new RemoveFromImportAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection));

                            manager.add(new ResolveBrokenLinksAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection));
                        } else {
                            manager.add(new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.PREFIX));
                            manager.add(new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.SUFFIX));
                            manager.add(new Separator());

                            manager.add(new MergeAction(m_tv_asn4Import, m_asnSection));
                            manager.add(new Separator());

                            manager.add(new ResetElementsAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection,
                                    ImportMPIView.RESET_TREE));
                            manager.add(new Separator());

                            manager.add(new RemoveFromImportAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection));

                            manager.add(new ResolveBrokenLinksAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection));
                        }
                    } else {
                        manager.add(new ResetElementsAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection,
                                ImportMPIView.RESET_TREE));
                    }
                    manager.add(new Separator());

                    manager.add(new ExpandCollapseAction(m_tv_asn4Import, "ExpandAll"));
                    manager.add(new ExpandCollapseAction(m_tv_asn4Import, "CollapseAll"));
                    if (!ssel.isEmpty()) {
                        GroupTreeObject gtoFirst = (GroupTreeObject) ssel.getFirstElement();
                        if (!gtoFirst.getType().equals(BMUI.type_toplevel)) {
                            manager.add(new Separator());
                            manager.add(new ExpandCollapseAction(m_tv_asn4Import,
                                    "ExpandSubTree"));
                            manager.add(new ExpandCollapseAction(m_tv_asn4Import,
                                    "CollagpseSubTree"));
                        }
                    }

                } catch (RuntimeException e) {
                    RTLogger.print(5, "ImportMPI: Error creating context menu of import tree", e);
                }
            }
        });
    }

    /**
     * Collects preview groups whose parsed original is marked for merge, keyed by current name. An
     * empty or missing preview gives an empty map.
     */
    public Map<String, GroupTreeObject> getAsnGrps2Merge() {
        // get all conflict Grp, that need to be merged with existing resource tree
        Map<String, GroupTreeObject> asnGrps2Merge = new HashMap<String, GroupTreeObject>();
        if (m_asn4ImportRoot != null && m_asn4ImportRoot.hasElements()) {
            List<GroupTreeObject> elems = m_asn4ImportRoot.getAllElements();
            for (Iterator<GroupTreeObject> it = elems.iterator(); it.hasNext(); ) {
                GroupTreeObject gto = it.next();
                if (gto.getType().equals(BMUI.type_assignment_pol)) {
                    GroupTreeObject origGTO = getOriginalElementFromImportTree(gto);
                    if (origGTO != null
                            && (m_asnGrpsMerge.containsKey(origGTO.getName())))
                        asnGrps2Merge.put(gto.getName(), gto);
                }
            }
        }
        return asnGrps2Merge;
    }

    /**
     * Lists the new groups among the direct children of the preview's "Assignments" node: renamed
     * groups, and groups absent on the server. Both are keyed by their current name, so G1 renamed
     * to X_G1 appears as X_G1. An empty or missing preview gives an empty map.
     */
    public Map<String, GroupTreeObject> getAsnGrpsNew() {
        Map<String, GroupTreeObject> allNewAsnGrps = new HashMap<String, GroupTreeObject>();
        if (m_asn4ImportRoot != null && m_asn4ImportRoot.hasElements()) {
            List<GroupTreeObject> elems = m_asn4ImportRoot.getFirstChild("Assignments").getElements();
            for (Iterator<GroupTreeObject> it = elems.iterator(); it.hasNext(); ) {
                GroupTreeObject gto = it.next();
                if (gto.getType().equals(BMUI.type_assignment_pol)) {
                    GroupTreeObject origGTO = getOriginalElementFromImportTree(gto);
                    if (origGTO != null && !m_elementsSkipImport.containsKey(origGTO.getName())) {
                        if (m_asnGrpNewAfterRename.containsKey(origGTO.getName())) { // NOTE: If changed the original name is used as key
                            allNewAsnGrps.put(gto.getName(), gto); // NOTE: Tree has changed names of elements and we must use the new name - since those are new Grps
                        } else if (m_asnGroupsNew.containsKey(origGTO.getName())) {
                            allNewAsnGrps.put(gto.getName(), gto); // NOTE: Tree has not changed names of elements and we must use the org. name
                        }
                    }
                }
            }
        }
        return allNewAsnGrps;
    }

    /**
     * Expansion events need no handling; these methods exist only for IExpansionListener.
     */
    public void expansionStateChanged(ExpansionEvent e) {
    }

    public void expansionStateChanging(ExpansionEvent e) {
    }

    /**
     * Keeps the buttons in step with the selection by building the same actions the menus use and
     * copying their text and enabled state. A change in the parsed tree updates only the >>
     * button. A change in the preview updates the other buttons, and << follows the Remove action.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        Object obj = event.getSource();
        if (obj instanceof TreeViewer) {
            TreeViewer tv = (TreeViewer) obj;

            String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);
            if (type.equals(ImportMPIView.ASN)) {
                AddToImportAction action = new AddToImportAction(m_tv_asn, m_asnRoot, m_asnSection);
                m_gui.enableField(m_add_btn, action.isEnabled());
            } else if (type.equals(ImportMPIView.ASN_4IMPORT)) {
                RenameAction action1 = new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.RENAME);
                m_rename_btn.setText(action1.getText());
                m_gui.enableField(m_rename_btn, action1.isEnabled());

                RenameAction action2 = new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.PREFIX);
                m_addPrefix_btn.setText(action2.getText());
                m_gui.enableField(m_addPrefix_btn, action2.isEnabled());

                RenameAction action3 = new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.SUFFIX);
                m_addSuffix_btn.setText(action3.getText());
                m_gui.enableField(m_addSuffix_btn, action3.isEnabled());

                MergeAction action4 = new MergeAction(m_tv_asn4Import, m_asnSection);
                m_merge_btn.setText(action4.getText());
                m_gui.enableField(m_merge_btn, action4.isEnabled());

                ResetElementsAction action6 = new ResetElementsAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection,
                        ImportMPIView.RESET_TREE);
                m_resetTree_btn.setText(action6.getText());
                m_gui.enableField(m_resetTree_btn, action6.isEnabled());

                RemoveFromImportAction action7 = new RemoveFromImportAction(m_tv_asn4Import, m_asn4ImportRoot,
                        m_asnSection);
                m_gui.enableField(m_removeFromImport_btn, action7.isEnabled());
                m_gui.enableField(m_remove_btn, action7.isEnabled());

                ResolveBrokenLinksAction action8 = new ResolveBrokenLinksAction(m_tv_asn4Import, m_asn4ImportRoot,
                        m_asnSection);
                m_gui.enableField(m_resolve_btn, action8.isEnabled());
            }
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Dispatches by the ID stored as button data. Each action is built from the current selection,
     * and its run returns early when it is disabled. Remove and << both act on the preview's
     * selection.
     */
    public void widgetSelected(SelectionEvent e) {
        Object obj = e.getSource();
        if (obj instanceof Button) {
            Button btn = (Button) obj;
            String name = (String) btn.getData();
            if (name.equals(ADD_BTN)) {
                AddToImportAction action = new AddToImportAction(m_tv_asn, m_asnRoot, m_asnSection);
                action.run();
            } else if (name.equals(RENAME_BTN)) {
                RenameAction action = new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.RENAME);
                action.run();
            } else if (name.equals(ADD_PREFIX_BTN)) {
                RenameAction action = new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.PREFIX);
                action.run();
            } else if (name.equals(ADD_SUFFIX_BTN)) {
                RenameAction action = new RenameAction(m_tv_asn4Import, m_asnSection, ImportMPIView.SUFFIX);
                action.run();
            } else if (name.equals(MERGE_BTN)) {
                MergeAction action = new MergeAction(m_tv_asn4Import, m_asnSection);
                action.run();
            } else if (name.equals(RESET_TREE_BTN)) {
                ResetElementsAction action = new ResetElementsAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection,
                        ImportMPIView.RESET_TREE);
                action.run();
            } else if (name.equals(REMOVE_FROM_IMPORT_BTN) || name.equals(REMOVE_BTN)) {
                RemoveFromImportAction action = new RemoveFromImportAction(m_tv_asn4Import, m_asn4ImportRoot, m_asnSection);
                action.run();
            } else if (name.equals(RESOLVE_BTN)) {
                ResolveBrokenLinksAction action = new ResolveBrokenLinksAction(m_tv_asn4Import, m_asn4ImportRoot,
                        m_asnSection);
                action.run();
            }
        }
    }

    // left hand side tree: before parsing / editing
    class StyledLabelProviderAsnTree extends StyledCellLabelProvider {

        private ImportMPIAsnSection m_asnSection = null;
        private TreeViewer m_tv = null;

        public StyledLabelProviderAsnTree(ImportMPIAsnSection section, TreeViewer tv) {
            m_asnSection = section;
            m_tv = tv;
        }

        /**
         * Labels the parsed tree. A leaf shows its name with the icon chosen in
         * identifyBrokenLinks, colored critical when it was removed as invalid. Other nodes show
         * their type icon and a grey count of the invalid links beneath them, e.g. "Folder  [2]".
         * A node without an icon falls back to the default folder image.
         */
        public void update(ViewerCell cell) {
            Object element = cell.getElement();

            Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;

            Image icon = null;
            if (element instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
                cell.setText(gtol.getName());
                icon = BMUI.IMAGE_MAP.get(gtol.getIcon());

                if (m_asnSection.isLinkRemovedFromImport(gtol)) {
                    cell.setForeground(BMUI.color_critical);
                }

            } else if (element instanceof GroupTreeObject) {
                GroupTreeObject gto = (GroupTreeObject) element;
                String type = gto.getTreeObject().getType();
                if (type != null)
                    icon = BMUI.IMAGE_MAP.get(type);

                StyledString styledString = new StyledString();
                styledString.append(gto.getName());
                int count = m_asnSection.getNumberOfInvalidLinks(gto);
                StyledString.Styler styler = StyledString.createColorRegistryStyler(ImportMPIView.COLOR_GREY, null);
                // The count is passed as a string so MessageFormat applies no number grouping:
                // 1000 stays "1000" instead of "1,000".
                String decoration = MessageFormat.format("  [{0}]", new Object[]{count + ""});
                styledString.append(decoration, styler);
                cell.setText(styledString.toString());
                cell.setStyleRanges(styledString.getStyleRanges());
            }
            if (icon == null)
                icon = defaultIcon;
            cell.setImage(icon);

            // The superclass applies the text, styles and image set above to the tree item.
            super.update(cell);
        }

        /**
         * Builds an HTML tooltip. A leaf kept as a broken link gets a warning that its policy or
         * binary exists on the server. A leaf removed as invalid gets a conflict message saying it
         * cannot be imported, and any other leaf shows just its name. A non-leaf node with either
         * kind of link below it shows both counts; otherwise it shows its name.
         */
        public String getToolTipText(Object element) {
            StringBuffer sbTT = new StringBuffer();
            sbTT.append("<html>").append("<head><style type=\"text/css\">").append(
                    "body { margin-left:5px; margin-right:5px; margin-top:5px; " + "margin-bottom:5px }").append(
                    "</style></head>").append("<body bgcolor='#FFFFE1'>");
            if (element instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
                String name = "";
                if (gtol.getType().equals(BMUI.type_mon) || gtol.getType().equals(BMUI.type_msg))
                    name = "Policy";
                else if (gtol.getType().equals(BMUI.type_assignment_bin))
                    name = "Binary";
                if (m_asnSection.isLinkBroken(gtol)) { // does exist on the server
                    sbTT.append("<table border='0' cellspacing='0' cellpadding='0'>").append(
                            "<tr valign='top'><td nowrap colspan='2'>").append("<font face='Arial' size='1'" + " color='#000000'>").append(
                            "<p style='margin-bottom:5px'>").append(gtol.getName()).append("</p>").append(
                            "</font></td></tr>").append("<tr valign='top'>" + "<td nowrap><font face='Arial' size='1'" + " color='#000000'>").append(
                            "Warning:&nbsp;&nbsp;").append("</font></td>").append("<td nowrap ><font face='Arial'" + " size='1' color='#000000'><b>").append(
                            "Broken Link<br>").append(name).append(" is missing in import, but does exist on the Server. <br>").append(
                            name).append(" link can be imported!").append("</b></font></td></tr>").append("</table>");
                } else if (m_asnSection.isLinkRemovedFromImport(gtol)) { // does not exist on the server
                    sbTT.append("<table border='0' cellspacing='0' cellpadding='0'>").append(
                            "<tr valign='top'><td nowrap colspan='2'>").append("<font face='Arial' size='1' color=" + "'#000000'>").append(
                            "<p style='margin-bottom:5px'>").append(gtol.getName()).append("</p>").append(
                            "</font></td></tr>").append("<tr valign='top'><" + "td nowrap><font face='Arial' size='1'" + " color='#000000'>").append(
                            "Conflict:&nbsp;&nbsp;").append("</font></td>").append("<td nowrap ><font face='Arial'" + " size='1' color='#000000'><b>").append(
                            "Invalid Link <br>").append(name).append(" is missing in import and does not exist on the server." + " <br>").append(
                            name).append(" link CANNOT be imported!").append("</b></font></td></tr>").append("</table>");
                } else {
                    sbTT.append("<font face='Arial' size='1' color='#000000'>").append(gtol.getName()).append(
                            "</font");
                }
            } else if (element instanceof GroupTreeObject) {
                GroupTreeObject gto = (GroupTreeObject) element;
                int broken = m_asnSection.getNumberOfBrokenLinks(gto);
                int invalid = m_asnSection.getNumberOfInvalidLinks(gto);
                if (broken > 0 || invalid > 0) {
                    sbTT.append("<table border='0' cellspacing='0' cellpadding='0'>").append(
                            "<tr valign='top'><td nowrap colspan='2'>").append("<font face='Arial' size='1'" + " color='#000000'>").append(
                            "<p style='margin-bottom:5px'>").append(gto.getName()).append("</p>").append(
                            "</font></td></tr>").append("<tr valign='top'>" + "<td nowrap><font face='Arial' size='1'" + " color='#000000'>").append(
                            "Conflict:&nbsp;&nbsp;").append("</font></td>").append("<td nowrap ><font face='Arial'" + " size='1' color='#000000'><b>").append(
                            invalid).append(" invalid links").append("</b></font></td></tr>").append(
                            "<tr valign='top'><td nowrap><font face='Arial' size='1' color='#000000'>").append(
                            "Warning:").append("</font></td>").append("<td nowrap ><font face='Arial' size='1'" + " color='#000000'><b>").append(
                            broken).append(" broken links").append("</b></font></td></tr>").append("</table>");
                } else {
                    sbTT.append("<font face='Arial' size='1' color='#000000'>").append(gto.getName()).append(
                            "</font>");
                }
            }
            sbTT.append("</body></html>");
            return sbTT.toString();
        }

        /**
         * The tooltip is placed 3 pixels right of and below the pointer, and it appears after 50
         * ms.
         */
        public Point getToolTipShift(Object object) {
            return new Point(3, 3);
        }

        public int getToolTipDisplayDelayTime(Object object) {
            return 50;
        }

        /**
         * 9,999,999 ms is about 2.8 hours of display time.
         */
        public int getToolTipTimeDisplayed(Object object) {
            return 9999999;
        }
    }

    // root tree view: parsed
    class StyledLabelProviderAsnImportTree extends StyledCellLabelProvider {

        ImportMPIAsnSection m_asnSection = null;

        public StyledLabelProviderAsnImportTree(ImportMPIAsnSection section) {
            m_asnSection = section;
        }

        /**
         * Labels the preview. The foreground color follows a fixed order of status checks: green
         * for nodes of new groups and for new links; grey for complete groups, server-only nodes
         * and links the server already has; critical for groups with conflicts. Only the top-level
         * node gets the grey [n] count of links whose target is missing from the import.
         */
        public void update(ViewerCell cell) {
            Object element = cell.getElement();

            Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;

            Image icon = null;
            // Clears any background left on the cell from an earlier update.
            cell.setBackground(null);
            if (element instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
                cell.setText(gtol.getName());
                icon = BMUI.IMAGE_MAP.get(gtol.getIcon());

                if (m_asnSection.doesElemBelongToNewAsnGroup(gtol)) {
                    cell.setForeground(BMUI.color_green);
                } else if (m_asnSection.doesElemExistWithAllElements(gtol)) {
                    cell.setForeground(BMUI.color_darkGrey2);
                } else if (m_asnSection.doesLinkExistButMissingInImport(gtol)) {
                    cell.setForeground(BMUI.color_darkGrey2);
                } else if (m_asnSection.isNewLink(gtol)) {
                    cell.setForeground(BMUI.color_green);
                } else {
                    cell.setForeground(BMUI.color_darkGrey2);
                }
            } else if (element instanceof GroupTreeObject) {
                GroupTreeObject gto = (GroupTreeObject) element;
                StyledString styledString = new StyledString();
                styledString.append(gto.getName());
                int count = getNumberOfMissingLinkedElemsInImportTree(gto);
                if (gto.getType().equals(BMUI.type_toplevel)) {
                    StyledString.Styler styler = StyledString.createColorRegistryStyler(ImportMPIView.COLOR_GREY, null);
                    String decoration = MessageFormat.format("  [{0}]", new Object[]{count + ""});
                    styledString.append(decoration, styler);
                }
                cell.setText(styledString.toString());
                cell.setStyleRanges(styledString.getStyleRanges());

                String type = gto.getTreeObject().getType();
                if (type != null)
                    icon = BMUI.IMAGE_MAP.get(type);

                // The top-level node keeps the default foreground.
                if (!gto.getType().equals(BMUI.type_toplevel)) {
                    if (m_asnSection.doesLinkExistButMissingInImport(gto)) {
                        cell.setForeground(BMUI.color_darkGrey2);
                    } else if (m_asnSection.doesElemBelongToNewAsnGroup(gto)) {
                        cell.setForeground(BMUI.color_green);
                    } else if (m_asnSection.doesElemExistWithAllElements(gto)) {
                        cell.setForeground(BMUI.color_darkGrey2);
                    } else if (m_asnSection.doMergeAsnGrp(gto)) {
                    } else if (m_asnSection.doesElemBelongToAsnGrpWithConflicts(gto)) {
                        // Reached only when the group is not server-only, new, complete or merged.
                        // Merged groups stop at the empty branch above, so they keep the default
                        // color instead of turning critical.
                        cell.setForeground(BMUI.color_critical);
                    }
                }
            }
            if (icon == null)
                icon = defaultIcon;
            cell.setImage(icon);

            super.update(cell);
        }

        /**
         * The tooltip text follows the same order of checks as the colors in update, so the
         * message matches the color shown.
         */
        public String getToolTipText(Object element) {
            StringBuffer sbTT = new StringBuffer();
            sbTT.append("<html>").append("<head><style type=\"text/css\">").append("body { margin-left:5px;" +
                    " margin-right:5px; margin-top:5px; margin-bottom:5px }")
                    .append("</style></head>").append("<body bgcolor='#FFFFE1'>");
            if (element instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
                sbTT.append("<font face='Arial' size='1' color='#000000'>").append(
                        "<p style='margin-bottom:5px'>").append(gtol.getName()).append("</p>");
                if (m_asnSection.doesElemBelongToNewAsnGroup(gtol)) {
                    sbTT.append("<b>").append("Link belongs to a new AsnGroup.").append("</b>");
                } else if (m_asnSection.doesElemExistWithAllElements(gtol)) {
                    sbTT.append("<b>").append("This Link is part of an AsnGroup that does exist with all elements.")
                            .append("<br>").append("Related AsnGroup will not be imported!").append("</b>");
                } else if (m_asnSection.doesLinkExistButMissingInImport(gtol)) {
                    sbTT.append("<b>").append("(FYI) This Link exists on the server").append("<br>").append(
                            "but is NOT part of the incoming AsnGroup.").append("</b>");
                } else if (m_asnSection.isNewLink(gtol)) {
                    sbTT.append("<b>").append("New incoming Link.").append("</b>");
                } else {
                    sbTT.append("<b>").append("This Link exists already on the server and will not be imported.")
                            .append("<br>").append("-> We cannot overwrite existing Links!").append("</b>");
                }
                sbTT.append("</font>");

            } else if (element instanceof GroupTreeObject) {
                GroupTreeObject gto = (GroupTreeObject) element;
                if (gto.getType().equals(BMUI.type_assignment_pol)) {
                    sbTT.append("<font face='Arial' size='1' color='#000000'>").append(
                            "<p style='margin-bottom:5px'>").append(gto.getName()).append("</p>");
                    if (m_asnSection.doesElemBelongToNewAsnGroup(gto)) {
                        sbTT.append("<b>").append("New incoming AsnGroup.").append("</b>");
                    } else if (m_asnSection.doesElemExistWithAllElements(gto)) {
                        sbTT.append("<b>").append("Skip Import! AsnGroup exists with all elements.").append("</b>");
                    } else if (m_asnSection.doMergeAsnGrp(gto)) {
                        sbTT.append("<b>").append("AsnGroup will be merged.").append("</b>");
                    } else if (m_asnSection.doesElemBelongToAsnGrpWithConflicts(gto)) {
                        sbTT.append("<b>").append("AsnGroup has some conflicts inside!").append("</b>");
                    }
                    sbTT.append("</font>");
                } else {
                    sbTT.append("<font face='Arial' size='1' color='#000000'>").append(gto.getName()).append(
                            "</font>");
                }
            }
            sbTT.append("</body></html>");
            return sbTT.toString();
        }

        public Point getToolTipShift(Object object) {
            return new Point(3, 3);
        }

        public int getToolTipDisplayDelayTime(Object object) {
            return 50;
        }

        public int getToolTipTimeDisplayed(Object object) {
            return 9999999;
        }
    }

    /**
     * Draws the status icon from getIcon after each leaf's label in the parsed tree. MeasureItem
     * adds the icon width and makes the row at least the icon height plus 2. PaintItem draws the
     * icon at the end of the measured text, centered vertically: a 20-pixel row and a 16-pixel
     * icon give an offset of 2.
     */
    Listener paintListenerAsnTree = new Listener() {
        public void handleEvent(Event event) {
            Object obj = event.item;
            if (obj instanceof TreeItem) {
                TreeItem ti = (TreeItem) event.item;
                Object o = ti.getData();
                if (o instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
                    Image icon = ImportMPIAsnSection.this.getIcon(gtol, ImportMPIView.ASN);
                    if (icon != null) {
                        switch (event.type) {
                            case SWT.MeasureItem: {
                                Rectangle rect = icon.getBounds();
                                event.width += rect.width;
                                event.height = Math.max(event.height, rect.height + 2);
                                break;
                            }
                            case SWT.PaintItem: {
                                int x = event.x + event.width;
                                Rectangle rect = icon.getBounds();
                                int offset = Math.max(0, (event.height - rect.height) / 2);
                                event.gc.drawImage(icon, x, event.y + offset);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same drawing as for the parsed tree, but for every preview node except the top-level one, so
     * group merge icons and server-only arrows appear too.
     */
    Listener paintListenerAsnImportTree = new Listener() {
        public void handleEvent(Event event) {
            Object obj = event.item;
            if (obj instanceof TreeItem) {
                TreeItem ti = (TreeItem) event.item;
                Object o = ti.getData();
                Image icon = null;
                if (o instanceof GroupTreeObject) {
                    GroupTreeObject gto = (GroupTreeObject) o;
                    if (gto.getType().equals(BMUI.type_toplevel)) {
                        return;
                    }
                    icon = ImportMPIAsnSection.this.getIcon(gto, ImportMPIView.ASN_4IMPORT);
                }
                if (icon != null) {
                    switch (event.type) {
                        case SWT.MeasureItem: {
                            Rectangle rect = icon.getBounds();
                            event.width += rect.width;
                            event.height = Math.max(event.height, rect.height + 2);
                            break;
                        }
                        case SWT.PaintItem: {
                            int x = event.x + event.width;
                            Rectangle rect = icon.getBounds();
                            int offset = Math.max(0, (event.height - rect.height) / 2);
                            event.gc.drawImage(icon, x, event.y + offset);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * getElements returns the input's children, so the preview's top rows are those children
     * rather than the input node itself.
     */
    class ContentProviderAsnImportTree extends ViewContentProvider {

        public ContentProviderAsnImportTree() {
        }

        public Object[] getElements(Object obj) {
            return getChildren(obj);
        }
    }

    /**
     * Decides its targets from the selection when it is built. Prefix and suffix take the selected
     * assignment groups, or every direct child of a top-level node once one is met. Rename takes
     * exactly one selected group. The action is disabled when no target is found or the type is
     * unknown.
     */
    public class RenameAction extends Action {

        private TreeViewer m_tv = null;
        private ImportMPIAsnSection m_section = null;
        private String m_title = null;
        private String m_type = null;
        private Map<GroupTreeObject, String> m_elements = new HashMap<GroupTreeObject, String>();

        public RenameAction(TreeViewer tv, ImportMPIAsnSection section, String type) {
            super("renameaction");
            setId("renameaction");
            m_tv = tv;
            m_section = section;
            m_type = type;

            if (m_tv == null || m_section == null || type == null) {
                setEnabled(false);
            }

            if (m_type.equals(ImportMPIView.PREFIX))
                m_title = "Add Prefix";
            else if (m_type.equals(ImportMPIView.SUFFIX))
                m_title = "Add Suffix";
            else if (m_type.equals(ImportMPIView.RENAME))
                m_title = "Rename";
            else { // exit here - type not known!
                setText("Rename");
                setEnabled(false);
                return;
            }
            setText(m_title);

            StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (!sel.isEmpty()) {

                if (!type.equals(ImportMPIView.RENAME)) {
                    for (Iterator it = sel.iterator(); it.hasNext(); ) {
                        Object obj = it.next();
                        if (obj instanceof GroupTreeObject) {
                            if (((GroupTreeObject) obj).getType().equals(BMUI.type_toplevel)) {
                                GroupTreeObject toplevel = (GroupTreeObject) obj;
                                List<GroupTreeObject> list = toplevel.getElements();
                                for (int i = 0; i < list.size(); i++) {
                                    m_elements.put(list.get(i), null);
                                }
                                // Stops scanning after a top-level node; groups picked up before
                                // it stay in the map.
                                break;
                            } else if (((GroupTreeObject) obj).getType().equals(BMUI.type_assignment_pol)) {
                                m_elements.put((GroupTreeObject) obj, null);
                            }
                        }
                    }
                } else { // rename
                    // A plain rename needs a single selected node.
                    if (sel.size() == 1) {
                        Object obj = sel.getFirstElement();
                        if (obj instanceof GroupTreeObject) {
                            if (((GroupTreeObject) obj).getType().equals(BMUI.type_assignment_pol)) {
                                m_elements.put((GroupTreeObject) obj, null);
                            }
                        }
                    }
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        /**
         * Asks for the value in a blocking dialog that uses the host-group name validator. For a
         * rename, the new name is checked against the server tree and then against the preview
         * under the same parent. For a prefix or suffix, each new name is checked against the
         * server tree only. Any clash shows a message and opens the dialog again through a nested
         * run, until a free name is given or the dialog is cancelled.
         */
        public void run() {
            if (!isEnabled())
                return;

            if (m_tv == null || m_section == null || m_elements.size() == 0)
                return;

            String title = null;
            String msg = null;
            String initalValue = "";
            if (m_type.equals(ImportMPIView.PREFIX)) {
                title = "Add Prefix";
                msg = "Prefix: ";
            } else if (m_type.equals(ImportMPIView.SUFFIX)) {
                title = "Add Suffix";
                msg = "Suffix: ";
            } else if (m_type.equals(ImportMPIView.RENAME)) {
                GroupTreeObject gto = m_elements.keySet().iterator().next();
                initalValue = gto.getName();
                String type = gto.getType();
                if (type.equals(BMUI.type_assignment_pol)) {
                    title = "  Rename Assignment Group";
                    msg = "Please enter a new Assignment Group Name: ";
                } else if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
                    title = "  Rename Assignment Link";
                    msg = "Please enter a new Assignment Link Name: ";
                } else {
                    title = "  Rename Folder";
                    msg = "Please enter a new Folder Name: ";
                }
            }
            InputDialog id = new InputDialog(m_tv.getControl().getShell(), "  " + title, msg, initalValue,
                    new NameValidatorHostGroup());

            id.setBlockOnOpen(true);
            // setDefaultImage is static, so the image applies to every JFace window created
            // afterwards.
            InputDialog.setDefaultImage(BMUI.IMAGE_PRODUCT);
            int res = id.open();
            if (res == Dialog.OK) {
                String value = id.getValue();
                // Cancel or an empty value changes nothing.
                if (value == null || value.length() == 0)
                    return;
                if (m_type.equals(ImportMPIView.RENAME)) {
                    GroupTreeObject gto2Rename = m_elements.keySet().iterator().next();
                    String parentPath = gto2Rename.getParentPath();
                    // For example, parent path P and value G2 are checked as P/G2 with the group's
                    // type.
                    GroupTreeObject gtoFound = m_section.m_existingAsnTree.searchPath(parentPath + "/" + value,
                            gto2Rename.getType());
                    if (gtoFound == null) // if found in existing - does we check for the same name?
                        gtoFound = m_section.m_asn4ImportRoot.searchPath(parentPath + "/" + value, gto2Rename
                                .getType());
                    if (gtoFound != null) {
                        new ShowMessageBox("  Rename ", "An element with this name does already exist!",
                                2);
                        run(); // recursive
                    } else {
                        Map<GroupTreeObject, String> elem = new HashMap<GroupTreeObject, String>();
                        elem.put(gto2Rename, null);
                        m_section.renameElements(elem, value, ImportMPIView.RENAME);
                    }
                } else if (m_type.equals(ImportMPIView.PREFIX) || m_type.equals(ImportMPIView.SUFFIX)) {
                    Map<GroupTreeObject, String> elem = new HashMap<GroupTreeObject, String>();
                    StringBuffer sb = new StringBuffer();
                    for (Iterator<GroupTreeObject> it = m_elements.keySet().iterator(); it.hasNext(); ) {
                        GroupTreeObject gto2Rename = it.next();
                        // Server-only nodes are neither checked nor renamed.
                        if (m_section.m_asnElemsNotInImport_butExistOnSrv.containsKey(gto2Rename.getPath()))
                            continue;
                        String parentPath = gto2Rename.getParentPath();
                        // For example, value X_ and name G1 give X_G1 as a prefix and G1X_ as a
                        // suffix.
                        String newName = value + gto2Rename.getName();
                        if (m_type.equals(ImportMPIView.SUFFIX))
                            newName = gto2Rename.getName() + value;
                        String path = parentPath + "/" + newName;
                        GroupTreeObject gtoFound = m_section.m_existingAsnTree.searchPath(path, gto2Rename.getType());
                        if (gtoFound != null) {
                            sb.append(path).append("\n");
                        } else {
                            elem.put(gto2Rename, null);
                        }
                    }
                    if (sb.length() > 0) {
                        new ShowMessageBox("  Rename ",
                                "The following elements do already exist:\n" + sb.toString(), 2);
                        run(); // recursive
                        return;
                    }
                    // The raw value is passed because renameElements does the concatenation
                    // itself.
                    m_section.renameElements(elem, value, m_type);
                }
            }
        }
    }

    /**
     * Targets assignment groups that hasAsnGrpConflict flags, either selected directly or found
     * among the direct children of a selected top-level node. It is disabled when there are none.
     * Running hands the groups to mergeAsnGrp.
     */
    public class MergeAction extends Action {

        private ImportMPIAsnSection m_section = null;
        private Map<String, GroupTreeObject> m_elements = new HashMap<String, GroupTreeObject>(); // Name-GTO
        // map

        public MergeAction(TreeViewer tv, ImportMPIAsnSection section) {
            super("mergeasngroup");
            setId("mergeasngroup");
            setText("Merge");
            m_section = section;
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.size() > 0) {
                for (Iterator it = sel.iterator(); it.hasNext(); ) {
                    Object selected = it.next();
                    if (selected instanceof GroupTreeObject) {
                        GroupTreeObject gto = (GroupTreeObject) selected;
                        if (gto.getType().equals(BMUI.type_toplevel)) {
                            GroupTreeObject toplevel = gto;
                            List<GroupTreeObject> list = toplevel.getElements();
                            for (int i = 0; i < list.size(); i++) {
                                GroupTreeObject asnGrp = list.get(i);
                                if (m_section.hasAsnGrpConflict(asnGrp)) {
                                    m_elements.put(asnGrp.getName(), asnGrp);
                                }
                            }
                            break;
                        } else if (gto.getType().equals(BMUI.type_assignment_pol)) {
                            GroupTreeObject asnGrp = gto;
                            if (m_section.hasAsnGrpConflict(asnGrp)) {
                                m_elements.put(asnGrp.getName(), asnGrp);
                            }
                        }
                    }
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        public void run() {
            if (!isEnabled())
                return;

            if (m_section == null || m_elements.size() == 0) {
                return;
            } else {
                m_section.mergeAsnGrp(m_elements);
            }
        }
    }

    /**
     * Gathers links to resolve from the selection: selected leaves directly, and all leaves below
     * a selected non-leaf. A top-level node contributes only its leaves, replacing what was
     * gathered. For any non-leaf selection, every assignment group in the whole tree is
     * remembered, so it can be reclassified before the sections resolve the links.
     */
    public class ResolveBrokenLinksAction extends Action {

        private ImportMPIAsnSection m_section = null;
        private Map<GroupTreeObjectLast, String> m_elements = new HashMap<GroupTreeObjectLast, String>();
        private Set<GroupTreeObject> m_asnGroups = new HashSet<GroupTreeObject>();

        public ResolveBrokenLinksAction(TreeViewer tv, GroupTreeObject root, ImportMPIAsnSection section) {
            super("resolveaction");
            setId("resolveaction");
            setText("Resolve Links");
            m_section = section;
            if (m_section == null) {
                setEnabled(false);
                return;
            }
            StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.size() > 0) {
                List<GroupTreeObjectLast> map = new ArrayList<GroupTreeObjectLast>();
                for (Iterator it = sel.iterator(); it.hasNext(); ) {
                    Object selected = it.next();
                    if (selected instanceof GroupTreeObjectLast) {
                        map.add(((GroupTreeObjectLast) selected));
                    } else if (selected instanceof GroupTreeObject) {
                        GroupTreeObject gto = (GroupTreeObject) selected;
                        // Searched from the root, so all groups of the tree are included whichever
                        // node was selected.
                        List<GroupTreeObject> asngroups = gto.getRoot().findGroups(null, BMUI.type_assignment_pol);
                        if (asngroups != null)
                            m_asnGroups.addAll(asngroups);
                        if (gto.getType().equals(BMUI.type_toplevel)) {
                            // Clearing avoids adding leaves twice, since the top-level node
                            // already covers all of them.
                            map.clear();
                            map.addAll(GroupTreeObject.collectElements(gto));
                            break;
                        } else {
                            map.addAll(GroupTreeObject.collectElements(gto));
                        }
                    }
                }
                for (int i = 0; i < map.size(); i++) {
                    GroupTreeObjectLast gtol = map.get(i);
                    m_elements.put(gtol, gtol.getName());
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        /**
         * When only leaves were selected, m_asnGroups is empty and no group is reclassified before
         * resolving.
         */
        public void run() {
            if (!isEnabled())
                return;

            if (m_section == null || m_elements.size() == 0) {
                return;
            } else {
                // reset status for all affected Grp
                for (Iterator<GroupTreeObject> it2 = m_asnGroups.iterator(); it2.hasNext(); ) {
                    GroupTreeObject pga = it2.next();
                    // cleanStatus drops these groups from every status map; they are then
                    // classified again.
                    cleanStatus(pga);
                    checkIncomingAsnGroup(pga);
                    checkExistingAsnGroup(pga);
                }
                m_section.resolveBrokenLinks(m_elements);
            }
        }
    }

    /**
     * Targets the selected nodes plus every leaf below a selected non-leaf. It is disabled when
     * the preview root is null or nothing was picked. Running hands the nodes to removeFromImport.
     */
    public class RemoveFromImportAction extends Action {

        private ImportMPIAsnSection m_section = null;
        private Map<GroupTreeObject, String> m_elements = new HashMap<GroupTreeObject, String>();

        public RemoveFromImportAction(TreeViewer tv, GroupTreeObject root, ImportMPIAsnSection section) {
            super("skipimport");
            setId("skipimport");
            setText("Remove");
            m_section = section;
            if (root == null || m_section == null) {
                setEnabled(false);
                return;
            }
            StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.size() > 0) {
                List<GroupTreeObject> map = new ArrayList<GroupTreeObject>();
                for (Iterator it = sel.iterator(); it.hasNext(); ) {
                    Object selected = it.next();
                    if (selected instanceof GroupTreeObjectLast) {
                        map.add(((GroupTreeObjectLast) selected));
                    } else if (selected instanceof GroupTreeObject) {
                        map.add(((GroupTreeObject) selected));
                        map.addAll(((GroupTreeObject) selected).getAllGTOLs());
                    }
                }
                for (int i = 0; i < map.size(); i++) {
                    m_elements.put(map.get(i), null);
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        public void run() {
            if (!isEnabled())
                return;

            if (m_section == null || m_elements.size() == 0) {
                return;
            } else {
                m_section.removeFromImport(m_elements);
            }
        }
    }

    /**
     * Collects parsed-tree nodes to add: selected leaves, and each selected non-leaf with all its
     * descendants. A top-level node contributes all its descendants but not itself, replacing what
     * was gathered. Values are node names. Running hands the map to addToImport.
     */
    public class AddToImportAction extends Action {

        private ImportMPIAsnSection m_section = null;
        private Map<GroupTreeObject, String> m_elements = new HashMap<GroupTreeObject, String>();

        public AddToImportAction(TreeViewer tv, GroupTreeObject root, ImportMPIAsnSection section) {
            super("addtoimportaction");
            setId("addtoimportaction");
            setText("Add To Import");
            m_section = section;
            if (tv == null || m_section == null) {
                setEnabled(false);
                return;
            }
            StructuredSelection sel = (StructuredSelection) tv.getSelection();
            if (sel.size() > 0) {
                List<GroupTreeObject> map = new ArrayList<GroupTreeObject>();
                for (Iterator it = sel.iterator(); it.hasNext(); ) {
                    Object selected = it.next();
                    if (selected instanceof GroupTreeObjectLast) {
                        map.add(((GroupTreeObjectLast) selected));
                    } else if (selected instanceof GroupTreeObject) {
                        GroupTreeObject selectedGTO = ((GroupTreeObject) selected);
                        if (selectedGTO.getType().equals(BMUI.type_toplevel)) {
                            map.clear();
                            map.addAll(selectedGTO.getAllElements());
                            break;
                        } else {
                            map.add(selectedGTO);
                            map.addAll(selectedGTO.getAllElements());
                        }
                    }
                }
                for (int i = 0; i < map.size(); i++) {
                    GroupTreeObject gto = map.get(i);
                    m_elements.put(gto, gto.getName());
                }
            }
            if (m_elements.size() == 0) {
                setEnabled(false);
            }
        }

        public void run() {
            if (!isEnabled())
                return;

            if (m_section == null || m_elements.size() == 0) {
                return;
            } else {
                m_section.addToImport(m_elements);
            }
        }
    }

    /**
     * Works in two modes. RESET_TREE is always enabled when all arguments are given, and it asks
     * the view to rebuild the section with updateAsnSection(true). RESET_ACTION_GRP collects the
     * selected assignment groups by path, reads "Reset Groups" when there is more than one, and
     * runs resetAsnGroups on them. Any other type is disabled.
     */
    public class ResetElementsAction extends Action {

        private ImportMPIAsnSection m_section = null;
        private String m_type = null;
        private Map<String, GroupTreeObject> m_elements = new HashMap<String, GroupTreeObject>();

        public ResetElementsAction(TreeViewer tv, GroupTreeObject root, ImportMPIAsnSection section, String type) {
            super("clearelements");
            setId("clearelements");
            m_section = section;
            m_type = type;
            setText("Reset");
            if (tv == null || root == null || section == null || type == null) {
                setEnabled(false);
                return;
            }
            if (m_type.equals(ImportMPIView.RESET_TREE)) {
                setText("Reset Tree");
            } else if (m_type.equals(ImportMPIAsnSection.RESET_ACTION_GRP)) {
                setText("Reset Group");
                StructuredSelection sel = (StructuredSelection) tv.getSelection();
                if (sel.size() > 0) {
                    for (Iterator it = sel.iterator(); it.hasNext(); ) {
                        Object selected = it.next();
                        if (selected instanceof GroupTreeObjectLast)
                            continue;
                        GroupTreeObject asnGto = (GroupTreeObject) selected;
                        String gtoType = asnGto.getType();
                        if (gtoType.equals(BMUI.type_assignment_pol)) { // asn grp
                            m_elements.put(asnGto.getPath(), asnGto);
                        }
                    }
                }
                if (m_elements.size() == 0) {
                    setEnabled(false);
                } else {
                    if (m_elements.size() > 1) {
                        setText("Reset Groups");
                    }
                }
            } else {
                setText("Reset");
                setEnabled(false);
            }
        }

        public void run() {
            if (!isEnabled())
                return;

            if (m_type.equals(ImportMPIView.RESET_TREE))
                m_importMPIView.updateAsnSection(true);
            else if (m_type.equals(RESET_ACTION_GRP))
                m_section.resetAsnGroups(m_elements);
        }
    }
}
