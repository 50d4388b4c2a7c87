/*
 * Builds a collapsible form section with two trees side by side. The left tree shows the node
 * groups parsed from an XML file, and the right tree is an editable preview of what will be
 * imported. updateSection parses the file and clones the parsed tree into the preview root. It
 * then sorts each incoming group under the "_Groups" folder into new or existing, by looking its
 * path up in the repository's agent tree, and marks existing groups for merge by default. Menu
 * actions and buttons collect the current selection and call addToImport, removeFromImport,
 * mergeNodeGroups or resetNodeGroups, which edit the preview tree and the skip and merge maps.
 * Each of these ends in refreshTree, which redraws the tree, recounts the footers and the conflict
 * total, and refreshes the view's import button.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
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
 * The section is its own expansion, button and tree-selection listener, so both viewers and all
 * four buttons report to this one instance. Only widgetSelected and selectionChanged do any work.
 */
public class ImportMPINodeGroupsSection extends Section implements IExpansionListener, SelectionListener, ISelectionChangedListener {

    /**
     * Holds this same instance, so the anonymous menu listeners and the actions can be given the
     * section without a qualified this.
     */
    private ImportMPINodeGroupsSection m_nodSection = null;
    private ImportMPIView m_importMPIView = null;
    /**
     * Starts as IMPORT_MPI until updateSection stores the caller's value. Reset Tree passes it
     * back into updateSection unchanged.
     */
    private String m_importType = ImportMPIView.IMPORT_MPI;

    /**
     * The repository's agent tree, fetched in checkConflicts. Incoming groups are matched against
     * it by path and type.
     */
    private GroupTreeObject m_existingNodeGrpTree = null;
    /**
     * Parsed tree of the loaded file, shown in the left viewer. getOriginalElement also uses it as
     * the reference to map preview elements back to their source. It is null when no file is
     * loaded or parsing failed.
     */
    private GroupTreeObject m_nodRoot = null;
    /**
     * Preview tree, created as a clone of m_nodRoot and then edited by add, remove and reset.
     * getNodeGrps4Import reads the final result from here.
     */
    private GroupTreeObject m_nod4ImportRoot = null;

    /**
     * Source viewer, tagged NOD so that updateTreeFooter and selectionChanged can tell it apart
     * from the preview viewer.
     */
    private TreeViewer m_tv_nod = null;
    /**
     * Preview viewer, tagged NOD_4IMPORT.
     */
    private TreeViewer m_tv_nod4Import = null;

    private ContentProviderNodImportTree m_treeContentProvider_final = null;

    /**
     * Footer texts under each tree, rewritten by updateTreeFooter with group and conflict counts.
     */
    private Text m_nodFooter = null;
    private Text m_nod4ImportFooter = null;

    /**
     * Recomputed only when the preview footer is updated. getTotalImportConflicts returns the last
     * computed value.
     */
    private int m_totalImportConflicts = 0;

    
    private GUIDisplayElements m_gui = null;
    private FormToolkit m_toolkit = null;
        
    private Composite m_sectionClient = null;

    /**
     * Every group found directly under "_Groups" in the last file, keyed by name, so two incoming
     * groups with the same name keep only the later one.
     */
    public HashMap<String,GroupTreeObject> m_allIncomingNodGrp = new HashMap<String,GroupTreeObject>();
   
    /**
     * Incoming groups whose path and type are not found in the agent tree. Only checkConflicts
     * fills this map and only updateSection clears it, so the new or existing classification stays
     * fixed until the next load.
     */
    public Map<String,GroupTreeObject> m_nodGrpNew = new HashMap<String,GroupTreeObject>();
    /**
     * Incoming groups whose path and type already exist in the agent tree. hasInitialConflict
     * tests membership here by the original name.
     */
    public Map<String,GroupTreeObject> m_nodGrpExist = new HashMap<String,GroupTreeObject>();
    /**
     * Names of groups the user removed from the preview. removeFromHashMaps clears an entry again
     * when that group is added, merged or reset.
     */
    public Map<String,GroupTreeObject> m_nodGrpSkipImport = new HashMap<String,GroupTreeObject>();
    /**
     * Existing groups the user accepts to merge. It starts equal to m_nodGrpExist, and
     * getNodeGrps2Merge hands it out to callers.
     */
    public Map<String,GroupTreeObject> m_nodGrp2Merge = new HashMap<String,GroupTreeObject>();
    
    /**
     * widgetSelected reads a button's data as a String and compares it with these keys to decide
     * which action to run.
     */
    private static String ADD_BTN = "ADD_BTN";
    private static String REMOVE_BTN = "REMOVE_BTN";
    /**
     * Public because it selects the per-group mode of ResetElementsAction, as opposed to
     * ImportMPIView.RESET_TREE.
     */
    public static String RESET_NODE_GRP = "RESET_NODE_GRP";

    private static String REMOVE_FROM_IMPORT_BTN = "REMOVE_FROM_IMPORT_BTN";
    private static String RESET_TREE_BTN = "RESET_TREE_BTN";

    private Button m_add_btn = null;
    private Button m_remove_btn = null;
    private Button m_removeFromImport_btn = null;
    private Button m_resetTree_btn = null;

    /**
     * Kept even when null, so Reset Tree reloads exactly the path that was last passed in.
     */
    private String m_lastNodeGroupFilePath = null;
    
    /**
     * Only sets the title and layout. The widgets are built later by initSection, which must run
     * before any update or refresh touches the viewers or footers.
     */
    public ImportMPINodeGroupsSection(Composite parent, ImportMPIView importMPIView) {
        super(parent, 578);
        this.setText("Node Groups");
        this.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_nodSection = this;
        m_importMPIView = importMPIView;
    }

    /**
     * Lays out a row holding the source tree, a column with the ">>" and "<<" buttons, and the
     * preview tree. To its right is a second column with the "Reset Tree" and "Remove" buttons.
     * Both trees start with whatever roots are set, normally null, and stay empty until
     * updateSection.
     */
    public void initSection(){
        m_gui = new GUIDisplayElements();
        m_toolkit = BMUI.getFormToolkit(Display.getCurrent());
        m_sectionClient = m_toolkit.createComposite(m_nodSection, SWT.NONE);
        m_sectionClient.setLayout(new GridLayout(2,false));
        m_sectionClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                
        Composite treeComp = new Composite(m_sectionClient, SWT.NONE);
        // Three columns: source tree group, centred button column, preview tree group.
        GridLayout gl = new GridLayout(3,false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        treeComp.setLayout(gl);
        treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Group importTree_grp = new Group(treeComp, SWT.SHADOW_NONE);
        importTree_grp.setText("nodeGroups.xml");
        importTree_grp.setLayout(new GridLayout(1,false));
        importTree_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // MULTI lets the actions collect several selected elements at once. Hash lookup lets the
        // viewer find items by element when refreshing.
        m_tv_nod = new STreeViewer(importTree_grp, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.VIRTUAL);
        m_tv_nod.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.NOD);
        m_tv_nod.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);

        m_tv_nod.setUseHashlookup(true);
        m_tv_nod.setContentProvider(new ViewContentProvider());
        m_tv_nod.setLabelProvider(new StyledLabelProviderNodTree(this));

        // m_nodRoot is normally still null here, so the tree stays empty until a file is loaded.
        m_tv_nod.setInput(m_nodRoot);
        m_tv_nod.addSelectionChangedListener(this);

        // The same listener handles both events. MeasureItem widens the row to make room for a
        // status icon, and PaintItem draws that icon after the text.
        m_tv_nod.getTree().addListener(SWT.MeasureItem, paintListenerNodTree);
        m_tv_nod.getTree().addListener(SWT.PaintItem, paintListenerNodTree);

        createXMLTree_CM();
        // The footer has to exist before the next line, because updateTreeFooter writes straight
        // into it.
        m_nodFooter = m_gui.addTextReadOnlyNoBorder(importTree_grp, null,"", GridData.BEGINNING, 1, 1, 1, BMUI.font_arial8);
        
        updateTreeFooter(m_tv_nod);

        Composite btn1Comp = new Composite(treeComp, SWT.NONE);
        gl = new GridLayout(1,false);
        gl.marginHeight =0;
        gl.marginWidth = 0;
        btn1Comp.setLayout(gl);
        btn1Comp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        
        // ">>" adds the source selection to the preview. "<<" removes the preview selection,
        // exactly like the Remove button.
        m_add_btn = m_gui.addButton(btn1Comp, ADD_BTN, " >> ", false, this);
        m_remove_btn = m_gui.addButton(btn1Comp, REMOVE_BTN, " << ", false,this);

        Group finalTree_grp = new Group(treeComp, SWT.SHADOW_NONE);
        finalTree_grp.setText("Preview");
        finalTree_grp.setLayout(new GridLayout(1,false));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalIndent = 10;
        finalTree_grp.setLayoutData(gd);
        m_tv_nod4Import = new STreeViewer(finalTree_grp, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.VIRTUAL);
        m_tv_nod4Import.setData(ImportMPIView.TREE_VIEWER_TYPE, ImportMPIView.NOD_4IMPORT);
        m_tv_nod4Import.getTree().setLayoutData(ImportMPIView.m_sectionTree_gd);
        
        m_tv_nod4Import.setUseHashlookup(true);
        
        // Kept in a field and set as the preview's provider, so the preview's top level lists the
        // input's children rather than the root object itself.
        m_treeContentProvider_final = new ContentProviderNodImportTree();
        m_tv_nod4Import.setContentProvider(m_treeContentProvider_final);
        m_tv_nod4Import.setLabelProvider(new StyledLabelProviderNodImportTree(this));

        m_tv_nod4Import.setInput(m_nod4ImportRoot);
        m_tv_nod4Import.addSelectionChangedListener(this);

        // Status icons are only produced for group elements of this tree, and getIcon decides
        // which ones show the merge image.
        m_tv_nod4Import.getTree().addListener(SWT.MeasureItem, paintListenerNodImportTree);
        m_tv_nod4Import.getTree().addListener(SWT.PaintItem, paintListenerNodImportTree);
        
        createFinalTree_CM();
        
        m_nod4ImportFooter = m_gui.addTextReadOnlyNoBorder(finalTree_grp, null,"", GridData.BEGINNING, 1, 1, 1, BMUI.font_arial8);
        updateTreeFooter(m_tv_nod4Import);

        Composite btnComp = new Composite(m_sectionClient, SWT.NONE);
        gl = new GridLayout(1,false);
        btnComp.setLayout(gl);
        btnComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        // selectionChanged later updates the text and enabled state of these buttons from the
        // actions built on the current selection.
        m_resetTree_btn = m_gui.addButton(btnComp, RESET_TREE_BTN, "Reset Tree", false, this);
        m_resetTree_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        m_removeFromImport_btn = m_gui.addButton(btnComp, REMOVE_FROM_IMPORT_BTN, "Remove", false, this);
        m_removeFromImport_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Handing the composite to the Section as its client makes expanding and collapsing show
        // or hide the whole area.
        this.setClient(m_sectionClient);
        this.addExpansionListener(this);
    }
    
    /**
     * Updates the tree with the given data.
     * @param nodeGroupsFilePath	
     * @param keepExpElems	if true the trees are refreshed with all levels expanded
     * @param importType	
     */
    public void updateSection(String nodeGroupsFilePath, boolean keepExpElems, String importType){
    	// A disabled section ignores the call entirely and does not even remember the path.
    	if (!this.isEnabled()) return;

    	// save it, in case reset tree is pressed.
    	m_lastNodeGroupFilePath = nodeGroupsFilePath;
    	
        if (nodeGroupsFilePath == null)
            return;

        m_importType = importType;

        // Classifications from the previous file are dropped before loading, so checkConflicts
        // refills the maps from scratch.
        m_allIncomingNodGrp.clear();
        m_nodGrpExist.clear();
        m_nodGrpNew.clear();
        m_nodGrp2Merge.clear();
        m_nodGrpSkipImport.clear();
        
        // load from xml
        loadNodeGroups(nodeGroupsFilePath);

        // clone the import tree => final tree
        if (m_nodRoot != null){
             try{
                 // The preview starts as a clone of the parsed tree. getOriginalElement then maps
                 // preview elements back to m_nodRoot by path and type.
                 m_nod4ImportRoot = m_nodRoot.clone();

                 ImportMPIView.IMPORT_OTHER.equals(m_importType);
                 // compare the incoming node groups with the existing ones
                 checkConflicts();
             }
             catch (CloneNotSupportedException cnse){
                 // On a clone failure the preview tree is empty, but the source tree is still
                 // refreshed and shown below.
                 m_nod4ImportRoot = null;
                 RTLogger.print(5,"ImportMPI: Error cloning import tree",cnse);
             }
         }

         // Level 2 shows the root and one level below it. The value -1 expands every level, as
         // Reset Tree requests by passing keepExpElems as true.
         int expLevel = 2;
         if (keepExpElems) expLevel = -1;

         // refresh the tree
         refreshTree(m_tv_nod, m_nodRoot, expLevel);

         refreshTree(m_tv_nod4Import, m_nod4ImportRoot, expLevel);

         // The section collapses when nothing was parsed or the parsed root has no children, and
         // expands otherwise.
         if (m_nodRoot == null || m_nodRoot.getElements().size() == 0) this.setExpanded(false); 
         else this.setExpanded(true); 
    }

    /**
     * Any Throwable during opening or parsing is logged, not rethrown. The caller sees only a null
     * m_nodRoot. The finally block closes the stream again, which has no effect if the stream is
     * already closed.
     */
    private void loadNodeGroups(String nodeGroupsFilePath){
        m_nodRoot = null;
        m_nod4ImportRoot = null;
        FileInputStream fis = null;
        try{
            XMLTree xt = new XMLTree();
            fis = new FileInputStream(nodeGroupsFilePath);
            m_nodRoot = xt.parseXML(fis, true);
            fis.close();
        }
        catch(Throwable t){
            RTLogger.print(5,"ImportMPI: Error loading node groups file " + nodeGroupsFilePath, new Exception(t));
        }
        finally{
            if (fis != null){
                try{ fis.close(); } catch (Exception e){ }
            }
        }
    }

    /**
     * Only the children of the first group named "_Groups" are classified. Example: incoming
     * groups A and B, where A's path and type exist in the agent tree. A goes into m_nodGrpExist
     * and m_nodGrp2Merge, and B goes into m_nodGrpNew. Without a "_Groups" folder, every map stays
     * empty. The method needs a non-null m_nodRoot, which updateSection checks first.
     */
    private void checkConflicts() {
        m_existingNodeGrpTree = Repository.getInstance().getAgentTree();

        GroupTreeObject nodeRoot = m_nodRoot.findFirstGroupByName("_Groups");
        if (nodeRoot != null) {
            // process node groups
            List<GroupTreeObject> nodeGroups = nodeRoot.getElements();
            for (int i = 0; i < nodeGroups.size(); i++) {
                GroupTreeObject inGto = nodeGroups.get(i);
                // Keyed by name, so a second incoming group with the same name replaces the first.
                m_allIncomingNodGrp.put(inGto.getName(), inGto);

                // check if does not already exists
                String inNGName = inGto.getName();
                // Matching uses the full path and the type, so a group with the same name under a
                // different path counts as new.
                GroupTreeObject nodGrpExist = m_existingNodeGrpTree.searchPath(inGto.getPath(), inGto.getType());
                if (nodGrpExist == null) {
                    m_nodGrpNew.put(inNGName, inGto);
                }
                else {
                    // node group already exists
                    m_nodGrpExist.put(inGto.getName(), inGto);

                    // by default the node group merged
                    m_nodGrp2Merge.put(inGto.getName(), inGto);
                }
            }
        }
    }

    /**
     * Empty the tree section.
     */
    public void clearSection(){
        // Only the roots are dropped. The classification maps keep their contents until the next
        // updateSection clears them.
        m_nodRoot = null;
        m_nod4ImportRoot = null;

        refreshTree(m_tv_nod, m_nodRoot, 0);
        refreshTree(m_tv_nod4Import, m_nod4ImportRoot, 0);
    }

    /**
     * Updates the tree footer.
     * @param tv
     */
    public void updateTreeFooter(TreeViewer tv){
        // The viewer's type tag selects which footer to update. Groups are counted as the direct
        // children of the "_Groups" folder-type child of the root. Example: a preview with groups
        // A, B and C, where A exists and is not merged, shows "Groups (3)  Conflicts (1)".
        int totalNodeGrps = 0;
        StringBuffer sb = new StringBuffer();
        String type = (String)tv.getData(ImportMPIView.TREE_VIEWER_TYPE);

        if (type.equalsIgnoreCase(ImportMPIView.NOD)){
            if (m_nodRoot != null){
                GroupTreeObject toplevelGTO = m_nodRoot.getChild("_Groups", BMUI.type_folder);
                if (toplevelGTO != null){
                    List<GroupTreeObject> nodeGrps = toplevelGTO.getElements();
                    totalNodeGrps  = nodeGrps.size();
                }
            }
            sb.append("Groups (").append(totalNodeGrps).append(")");
            m_nodFooter.setText(sb.toString());
            m_nodFooter.pack(true);
        }
        else if (type.equalsIgnoreCase(ImportMPIView.NOD_4IMPORT)){
            List<GroupTreeObject> list = null;
            // Reset first, so an empty or missing preview reports zero conflicts instead of a
            // stale total.
            m_totalImportConflicts = 0;
            if (m_nod4ImportRoot != null){
                GroupTreeObject toplevelGTO = m_nod4ImportRoot.getChild("_Groups", BMUI.type_folder);
                if (toplevelGTO != null){
                    list = toplevelGTO.getElements();
                    totalNodeGrps  = list.size();
                    // count the node groups that still conflict
                    for (GroupTreeObject nodGrp : list){
                        // Only direct children of "_Groups" are tested, so each conflicting group
                        // counts once however many elements it holds.
                        if (hasConflict(nodGrp)) m_totalImportConflicts++;
                    }
                }
            }

            sb.append("Groups (").append(totalNodeGrps).append(")").append("  Conflicts (").append(m_totalImportConflicts).append(")");
            m_nod4ImportFooter.setText(sb.toString());
            m_nod4ImportFooter.pack(true);
        }
    }

    /**
     * Maps an element to its counterpart in the parsed source tree by path and type. It returns
     * null when that path does not exist there. m_nodRoot must be set before this is called.
     */
    public GroupTreeObject getOriginalElement(GroupTreeObject gto){
        if (gto == null) return null;

        return m_nodRoot.searchPath(gto.getPath(), gto.getType());
    }

    /**
     * The clone's TreeObject payload is set to the source element's path string. If cloning is not
     * supported, the exception is swallowed and null is returned.
     */
    public GroupTreeObject cloneElement(GroupTreeObject gto){
        if (gto == null) return null;

        GroupTreeObject clone = null;

        try{
            clone = gto.clone();
            clone.getTreeObject().setObject(gto.getPath());
        }
        catch(CloneNotSupportedException e){ }
        return clone;
    }

    /**
     * Climbs from an element to its ancestor that sits directly under "_Groups". Example: for
     * _Groups/A/B/leaf, it climbs leaf to B to A and stops because A's parent is "_Groups", so it
     * returns A. An element with no parent is returned as is. If the climb runs out of parents
     * before reaching "_Groups", the exception is caught and null is returned.
     */
    private GroupTreeObject getParentNodeGrp(GroupTreeObject gto){
        if (gto == null) return null;

        GroupTreeObject gto2 = null;

        // if node group -> self;
        if (isNodeGroup(gto)){
            return gto;
        }

        // got to parents level2: node group
        try{
        	gto2 = gto;
        	GroupTreeObject parent = gto2.getParent();
        	if (parent == null) return gto2;
        	
        	while (!gto2.getParent().getName().equals("_Groups")){
        		parent = gto2.getParent();
        		if (parent != null)
        			gto2 = parent;
        		else break;
        	}
        }
        catch (Exception e){
            gto2 = null;
        }

        return gto2;
    }
    
    /**
     * Looks at the element itself without climbing, so only a node-group-level element whose
     * original name is in m_nodGrpExist counts.
     */
    public boolean hasInitialConflict(GroupTreeObject nodeGrpGTO){
    	// if node group exist then it was a conflict
    	boolean hasConflict = false;
    	
    	if (this.doesElemBelongToExistingNodeGrp(nodeGrpGTO)) hasConflict = true;
    	
    	return hasConflict;
    }

    /**
     * Example: existing group A right after loading is in both m_nodGrpExist and m_nodGrp2Merge,
     * so it has no conflict. After the user adds A again with ">>", its merge mark is removed, and
     * A becomes a conflict until it is merged.
     */
    public boolean hasConflict(GroupTreeObject nodeGrpGTO){
    	boolean hasConflict = false;
    	// an existing node group stays in conflict until it is marked for merge
    	if (hasInitialConflict(nodeGrpGTO) && !doMergeNodeGroup(nodeGrpGTO)) hasConflict = true;
    	return hasConflict;
    }
    
    /**
     * Climbs to the owning node group and returns true if the original group has a different path
     * or its name is listed as existing.
     */
    public boolean doesElemBelongToExistingNodGrp(GroupTreeObject gto){
        if (gto == null) return false;

        boolean isNew = false;
        GroupTreeObject nodGrpGto = null;

        nodGrpGto = getParentNodeGrp(gto);

        if (nodGrpGto != null){
            // check if element belong to a node group
            String nodGrpPath = nodGrpGto.getPath();
            GroupTreeObject gtoOrig = this.getOriginalElement(nodGrpGto);
            if (gtoOrig != null){
                // node group moved
                if (!nodGrpPath.equals(gtoOrig.getPath())) isNew = true;
                // node group exists
                else if (m_nodGrpExist.containsKey(gtoOrig.getName()))isNew=true;
            }
        }

        return isNew;
    }
    
    // check if element is a node group
    private boolean isNodeGroup(GroupTreeObject gto){
    	boolean isNG = false;
    	
    	if (gto != null && gto.getParent() != null && gto.getParent().getName().equals("_Groups")) isNG = true;
    	    	
    	return isNG;
    }

    /**
     * Climbs to the owning node group and maps it back to the source. The result is true when the
     * original's path differs or its name is in m_nodGrpNew. Example: a leaf under new group B
     * gives true, so the label provider paints it green and getIcon gives it no merge icon.
     */
    public boolean doesElemBelongToNewNodeGrp(GroupTreeObject gto){
        if (gto == null) return false;

        boolean isNew = false;
        GroupTreeObject nodGrpGto = null;

        nodGrpGto = this.getParentNodeGrp(gto);

        if (nodGrpGto != null){
            // check if element belong to a new node group
            String nodGrpPath = nodGrpGto.getPath();
            GroupTreeObject gtoOrig = this.getOriginalElement(nodGrpGto);
            if (gtoOrig != null){
                // node group moved
                if (!nodGrpPath.equals(gtoOrig.getPath())) isNew = true;
                // node group new
                else if (m_nodGrpNew.containsKey(gtoOrig.getName())) isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Unlike the other membership tests, this one does not climb. The given element is mapped to
     * its original and checked by name against m_nodGrpExist.
     */
    public boolean doesElemBelongToExistingNodeGrp(GroupTreeObject gto){
        if (gto == null) return false;

        boolean belongToExist = false;
        GroupTreeObject nodGrpGto = gto;

        GroupTreeObject origGto = this.getOriginalElement(nodGrpGto);
        if (origGto != null){
            belongToExist = m_nodGrpExist.containsKey(origGto.getName());
        }

        return belongToExist;
    }

    
    /**
     * Climbs to the owning node group first, so every element inside a merged group counts as
     * merged.
     */
    public boolean doMergeNodeGroup(GroupTreeObject gto){
        if (gto == null) return false;

        boolean merge = false;
        GroupTreeObject nodGrpGto = getParentNodeGrp(gto);
        if (nodGrpGto != null){
            GroupTreeObject origNodGrpGto = this.getOriginalElement(nodGrpGto);
            if (origNodGrpGto != null){
                merge = m_nodGrp2Merge.containsKey(origNodGrpGto.getName());
            }
        }
        return merge;
    }

    /**
     * Only the preview tree gets a status icon. Any element outside a new node group, except one
     * of toplevel type, gets the merge image. Null arguments give null.
     */
    public Image getIcon(GroupTreeObject gto, String treeType){
        Image icon = null;
        if (gto == null || treeType == null) return icon;

        // The source tree gets no status icon, so this branch leaves the icon null.
        if (treeType.equals(ImportMPIView.NOD)){
        }
        else if (treeType.equals(ImportMPIView.NOD_4IMPORT)){
            // elem does not belong to a new node group
            if (!doesElemBelongToNewNodeGrp(gto)){
                if (BMUI.type_toplevel.equals(gto.getType())){
                    
                }
                else {
                    icon = BMUI.IMAGE_MERGE;
                }
            }
        }

        return icon;
    }

    /**
     * The keys are preview elements collected by MergeAction, and leaf elements are skipped. Each
     * group found in the source tree is first cleared from the skip and merge maps and then marked
     * for merge. The preview is then redrawn fully expanded.
     */
    public void mergeNodeGroups(Map<GroupTreeObject,String> elements){
        // check if node group exist
        // update hashmap
        Iterator<GroupTreeObject> it = elements.keySet().iterator();
        while (it.hasNext()){
            GroupTreeObject gto = it.next();
            if (gto instanceof GroupTreeObjectLast) continue;

            GroupTreeObject origGto = getOriginalElement(gto);
            if (origGto != null){
                // node group exists
                this.removeFromHashMaps(origGto, true);

                m_nodGrp2Merge.put(origGto.getName(), origGto);
            }

        }

        refreshTree(m_tv_nod4Import, m_nod4ImportRoot, -1);
    }

    /**
     * Each selected element is looked up in the preview by path and type, detached from its
     * parent, and recorded in the skip map under its original name. Elements that can no longer be
     * found are skipped. HashMap order is unspecified, so if a group is detached before its
     * selected child, the child's lookup fails and it is ignored.
     */
    public void removeFromImport(Map<GroupTreeObject,String> elements){

        Iterator<GroupTreeObject> it = elements.keySet().iterator();
        while (it.hasNext()){
            GroupTreeObject gto = it.next();
            GroupTreeObject gtoExist = m_nod4ImportRoot.searchPath(gto.getPath(), gto.getType());
            if (gtoExist != null){
                gtoExist.getParent().removeElement(gtoExist);
                // Existing skip or merge marks are cleared before the skip mark is set, so a
                // removed existing group no longer counts as merged.
                removeFromHashMaps(gto, false);

                GroupTreeObject origGTO = this.getOriginalElement(gto);
                if (origGTO != null){
                   m_nodGrpSkipImport.put(origGTO.getName(), origGTO);
                }
            }
        }

        refreshTree(m_tv_nod4Import, m_nod4ImportRoot, -1);
    }
    
    /**
     * Keys are group names from ResetElementsAction. Each preview group with a source counterpart
     * is detached and replaced by a fresh clone of that original. Clearing its map entries first
     * means an existing group is no longer merged afterwards and shows as a conflict again.
     */
    public void resetNodeGroups(Map<String,GroupTreeObject> elements){
        Iterator<GroupTreeObject> it = elements.values().iterator();
        while (it.hasNext()){
            GroupTreeObject gto = it.next();
            GroupTreeObject origGTO = getOriginalElement(gto);
            if (origGTO != null){
                removeFromHashMaps(gto, false);

                GroupTreeObject parent = gto.getParent();
                parent.removeElement(gto);

                // The clone is made from the source element, so edits made to the group in the
                // preview are discarded.
                GroupTreeObject clone = this.cloneElement(origGTO);
                parent.addElement(clone);
            }
        }

        refreshTree(m_tv_nod4Import, m_nod4ImportRoot, -1);
    }
    
    /**
     * Adds the source elements in two passes: groups first, then leaf elements. This way a leaf's
     * parent path already exists in the preview when the leaf is placed. The preview is redrawn at
     * two levels.
     */
    public void addToImport(Map<GroupTreeObject,String> elements){
        // add parent groups first
        Iterator<GroupTreeObject> it = elements.keySet().iterator();
        while (it.hasNext()){
            GroupTreeObject origGTO = it.next();
            if (origGTO instanceof GroupTreeObjectLast) continue;
            // origElems is true because the keys come from the source tree. The group and each of
            // its descendants lose their skip and merge marks, so re-adding an existing group
            // turns it into a conflict.
            removeFromHashMaps(origGTO, true);
            removeFromHashMaps(origGTO.getAllElements(), true);

            // An empty preview root has lost its "_Groups" folder, for example after everything
            // was removed, so the folder is recreated before anything is placed under it.
            if (!m_nod4ImportRoot.hasElements()){
                TreeObject ngTO = new TreeObject("_Groups", BMUI.type_folder, null);
                GroupTreeObject ngd = new GroupTreeObject(ngTO);
                m_nod4ImportRoot.addElement(ngd);
            }

            // The view places the element under its source parent path inside the preview root.
            m_importMPIView.addElement2Tree(m_nod4ImportRoot, origGTO, origGTO.getParentPath());
        }

        // add the last-level elements now
        it = elements.keySet().iterator();
        while (it.hasNext()){
            GroupTreeObject origGTO = it.next();
            // The second pass takes only the leaf elements that the first pass skipped.
            if (!(origGTO instanceof GroupTreeObjectLast)) continue;
            removeFromHashMaps(origGTO, true);

            if (!m_nod4ImportRoot.hasElements()){
                TreeObject ngTO = new TreeObject("_Groups", BMUI.type_folder, null);
                GroupTreeObject ngd = new GroupTreeObject(ngTO);
                m_nod4ImportRoot.addElement(ngd);
            }

            m_importMPIView.addElement2Tree(m_nod4ImportRoot, origGTO, origGTO.getParentPath());
        }

        refreshTree(m_tv_nod4Import, m_nod4ImportRoot, 2);
    }

    /**
     * Applies the single-element variant to each list entry with the same origElems flag.
     */
    public void removeFromHashMaps(List<GroupTreeObject> origGTOList, boolean origElems){
        Iterator<GroupTreeObject> it = origGTOList.iterator();
        while (it.hasNext()){
            GroupTreeObject gto = it.next();
            removeFromHashMaps(gto, origElems);
        }
    }

    /**
     * With origElems true, the element already belongs to the source tree and its own name is
     * used. Otherwise it is mapped back through getOriginalElement. Only the skip and merge maps
     * are touched, and the new and existing classification is left as it is.
     */
    public void removeFromHashMaps(GroupTreeObject gto, boolean origElems){
        if (gto == null) return;
        String currName = gto.getName();
        String origName=null;
        GroupTreeObject origGTO = null;

        if (origElems){
            origGTO = gto;
            origName = currName;
        }
        else{
            origGTO = this.getOriginalElement(gto);
            if (origGTO != null)
                origName = origGTO.getName();
        }

        // this group will not be imported -> remove it for further import
        if (m_nodGrpSkipImport.containsKey(origName)) m_nodGrpSkipImport.remove(origName);

        // this group will not be merged -> remove it for further merge
        if (m_nodGrp2Merge.containsKey(origName)) m_nodGrp2Merge.remove(origName);
    }

    /**
     * Finds an element by name and type anywhere under root. It returns null if the element is not
     * found, and returns the element itself if its parent path already matches. Otherwise the view
     * adds it under newParentPath, the old entry is removed, and the view's result is returned.
     */
    public GroupTreeObject moveElement(GroupTreeObject root, String name, String type, String newParentPath){
        GroupTreeObject movedGTO =null;

        GroupTreeObjectLast gtolExist = root.findElement(name, type);
        if (gtolExist == null) return null;

        // if element in correct place -> return it
        if ( gtolExist.getParentPath() != null && gtolExist.getParentPath().equals(newParentPath)){
            return gtolExist;
        }

        // otherwise we move it to its correct parent
        movedGTO = m_importMPIView.addElement2Tree(root, gtolExist, newParentPath);
        m_importMPIView.removeElementFromTree(gtolExist);

        return movedGTO;
    }

    /**
     * The footer is recomputed before the view's import button is updated, so
     * getTotalImportConflicts already returns the new total at that point.
     */
    public void refreshTree(TreeViewer tv, GroupTreeObject root, int expLevel){
        m_importMPIView.refreshTree(tv, root, expLevel);
        updateTreeFooter(tv);
        m_importMPIView.updateImportButtonStatus();
    }

    /**
     * The value comes from the last preview footer update. Any change through refreshTree has
     * already refreshed it.
     */
    public int getTotalImportConflicts() {
        return this.m_totalImportConflicts;
    }

    /**
     * With remove-all-when-shown, the listener rebuilds the menu each time it opens, so every
     * action is built from the selection at that moment. Registering with the view site lets
     * workbench contributions join this menu.
     */
    public void createXMLTree_CM() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(m_tv_nod.getControl());
        m_tv_nod.getControl().setMenu(menu);
        ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_nod);
        menuMgr.setRemoveAllWhenShown(true);

        // add context menu
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    StructuredSelection ssel = (StructuredSelection) m_tv_nod.getSelection();
                    if (!ssel.isEmpty()) {
                        GroupTreeObject firstGTO = (GroupTreeObject)ssel.getFirstElement();

                        // The add action reads the selection in its constructor, so it is enabled
                        // only if the selection holds something to add.
                        manager.add(new AddToImportAction(m_tv_nod, m_nodRoot, m_nodSection));
                        manager.add(new Separator());
                        manager.add(new ExpandCollapseAction(m_tv_nod, "ExpandAll"));
                        manager.add(new ExpandCollapseAction(m_tv_nod, "CollapseAll"));
                        
                        // Subtree expand and collapse are offered for any first selected element
                        // except the "_Groups" folder.
                        if (!firstGTO.getName().equals("_Groups")){
                            manager.add(new Separator());
                            manager.add(new ExpandCollapseAction(m_tv_nod, "ExpandSubTree"));
                            manager.add(new ExpandCollapseAction(m_tv_nod, "CollagpseSubTree"));
                        }
                    }
                    else{
                        manager.add(new ExpandCollapseAction(m_tv_nod, "ExpandAll"));
                        manager.add(new ExpandCollapseAction(m_tv_nod, "CollapseAll"));
                    }
                }
                catch (RuntimeException e) {
                    RTLogger.print(5,"ImportMPI: Error creating context menu of import tree", e);
                }
            }
        });
    }

    /**
     * Same rebuild-on-open pattern as the source menu, but built for the preview. Merge appears
     * only for non-leaf selections, and Reset Tree appears whenever something is selected.
     */
    public void createFinalTree_CM() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(m_tv_nod4Import.getControl());
        m_tv_nod4Import.getControl().setMenu(menu);
        ImportMPIView.m_instance.getSite().registerContextMenu(menuMgr, m_tv_nod4Import);
        menuMgr.setRemoveAllWhenShown(true);

        // add context menu
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    StructuredSelection ssel = (StructuredSelection) m_tv_nod4Import.getSelection();
                    if (!ssel.isEmpty()) {
                        GroupTreeObject firstGTO = (GroupTreeObject)ssel.getFirstElement();

                        // we can merge if not the last level
                        if (!(firstGTO instanceof GroupTreeObjectLast)) {
                            manager.add(new MergeAction(m_tv_nod4Import,m_nodSection));
                            manager.add(new Separator());
                        }
                        // In RESET_TREE mode the action stays enabled, and running it reloads the
                        // last file.
                        manager.add(new ResetElementsAction(m_tv_nod4Import, m_nodSection, ImportMPIView.RESET_TREE));
                        manager.add(new Separator());
                        manager.add(new ExpandCollapseAction(m_tv_nod4Import, "ExpandAll"));
                        manager.add(new ExpandCollapseAction(m_tv_nod4Import, "CollapseAll"));

                        // Subtree items are skipped for leaves and for the "_Groups" folder.
                        if (!firstGTO.getName().equals("_Groups") && !(firstGTO instanceof GroupTreeObjectLast)){
                            manager.add(new Separator());
                            manager.add(new ExpandCollapseAction(m_tv_nod4Import, "ExpandSubTree"));
                            manager.add(new ExpandCollapseAction(m_tv_nod4Import, "CollagpseSubTree"));
                        }
                    }
                    else{
                        manager.add(new ExpandCollapseAction(m_tv_nod4Import, "ExpandAll"));
                        manager.add(new ExpandCollapseAction(m_tv_nod4Import, "CollapseAll"));
                    }
                }
                catch (RuntimeException e) {
                    RTLogger.print(5,"ImportMPI: Error creating context menu of import tree", e);
                }
            }
        });
    }

    /**
     * Leaf elements look up their icon by icon key first and then by type. Groups look it up by
     * their TreeObject type. If no image is found, the default folder image is used.
     */
    class StyledLabelProviderNodTree extends StyledCellLabelProvider {

        ImportMPINodeGroupsSection m_section = null;

        public StyledLabelProviderNodTree(ImportMPINodeGroupsSection section){
            m_section = section;
        }

        @Override
        public void update(ViewerCell cell) {
            Object element = cell.getElement();
            Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;
            Image icon = null;

            if (element instanceof GroupTreeObjectLast){
                GroupTreeObjectLast gtol = (GroupTreeObjectLast)element;
                cell.setText(gtol.getName());

                icon = BMUI.IMAGE_MAP.get(gtol.getIcon());
                if (icon == null) icon = BMUI.IMAGE_MAP.get(gtol.getType());
            }
            else if (element instanceof GroupTreeObject){
                GroupTreeObject gto = (GroupTreeObject)element;
                cell.setText(gto.getName());

                String type = gto.getTreeObject().getType();
                if (type != null) icon = BMUI.IMAGE_MAP.get(type);
            }
            // default icon is the folder
            if (icon == null) icon = defaultIcon;
            cell.setImage(icon);
            super.update(cell);
        }
    }

    class StyledLabelProviderNodImportTree extends StyledCellLabelProvider {

        /**
         * Gives the label provider access to the section's membership tests when it colours cells.
         */
        ImportMPINodeGroupsSection m_section = null;

        public StyledLabelProviderNodImportTree(ImportMPINodeGroupsSection section){
            m_section = section;
        }

        @Override
        public void update(ViewerCell cell) {
            Object element = cell.getElement();
            Image defaultIcon = BMUI.IMAGE_FOLDER_DEFAULT;
            Image icon = null;

            // Clears any background and foreground colour left on the cell from a previous element.
            cell.setBackground(null);
            // The foreground is cleared first, so only elements of new groups end up green and a
            // reused cell does not keep an old colour.
            cell.setForeground(null);

            if (element instanceof GroupTreeObjectLast){
                GroupTreeObjectLast gtol = (GroupTreeObjectLast)element;
                cell.setText(gtol.getName());

                icon = BMUI.IMAGE_MAP.get(gtol.getIcon());
                if (icon == null) icon = BMUI.IMAGE_MAP.get(gtol.getType());
            }
            else if (element instanceof GroupTreeObject){
                GroupTreeObject gto = (GroupTreeObject)element;
                cell.setText(gto.getName());

                String type = gto.getTreeObject().getType();
                if (type != null) icon = BMUI.IMAGE_MAP.get(type);

                // set color
                if (!gto.getName().equals("_Groups")){
                    // new node groups are green
                    if (m_section.doesElemBelongToNewNodeGrp(gto)){
                        // The "_Groups" folder itself is excluded by the enclosing test and keeps
                        // the default colour.
                        cell.setForeground(BMUI.color_green);
                    }
                    else {
                        m_section.doesElemBelongToExistingNodeGrp(gto);
                    }
                }
            }
            // default icon is the folder
            if (icon == null) icon = defaultIcon;
            cell.setImage(icon);
            super.update(cell);
        }
    }

    /**
     * Handles only leaf items of the source tree. getIcon returns null for the source tree type,
     * so no icon is drawn here.
     */
    Listener paintListenerNodTree = new Listener() {
        public void handleEvent(Event event) {
            final Object obj = event.item;

    		if (obj instanceof TreeItem) 
    		{
    			TreeItem ti = (TreeItem) event.item;
    			Object o = ti.getData();
    			if (o instanceof GroupTreeObjectLast)
    			{
    				GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
    				// draw the status icon behind the item text
    				Image icon = getIcon(gtol, ImportMPIView.NOD);

    				if (icon != null){
    					switch (event.type) {
    					case SWT.MeasureItem:
    						Rectangle rect = icon.getBounds();
    						event.width += rect.width;
    						// The row height becomes at least the icon height plus 2 pixels.
    						event.height = Math.max(event.height, rect.height + 2);
    						break;
    					case SWT.PaintItem:
    						int x = event.x + event.width;
    						rect = icon.getBounds();
    						// Centres the icon vertically. Example: a row 18 pixels high with a
    						// 16-pixel icon gives an offset of 1. Math.max keeps the offset at
    						// zero when the icon is taller than the row.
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
     * Handles only group items of the preview, and leaves are ignored. Groups outside a new node
     * group get the merge image drawn just after their text.
     */
    Listener paintListenerNodImportTree = new Listener() {
        public void handleEvent(Event event) {
            final Object obj = event.item;

    		if (obj instanceof TreeItem) 
    		{
    			TreeItem ti = (TreeItem) event.item;
    			Object o = ti.getData();
    			if (o instanceof GroupTreeObjectLast)
    			{
    				// ignore
    			}
    			else if (o instanceof GroupTreeObject){
    				GroupTreeObject gto = (GroupTreeObject)o;
    				// draw the status icon behind the item text
    				Image icon = getIcon(gto, ImportMPIView.NOD_4IMPORT);

    				if (icon != null){
    					switch (event.type) {
    					case SWT.MeasureItem:
    						Rectangle rect = icon.getBounds();
    						event.width += rect.width;
    						event.height = Math.max(event.height, rect.height + 2);
    						break;
    					case SWT.PaintItem:
    						int x = event.x + event.width;
    						rect = icon.getBounds();
    						int offset = Math.max(0, (event.height - rect.height) / 2);
    						event.gc.drawImage(icon, x, event.y + offset);
    						break;
    					}
    				}
    			}
    		}
    	}
    };
    
    // content provider whose root elements are the children of the input
    class ContentProviderNodImportTree extends ViewContentProvider {

        public ContentProviderNodImportTree(){
            super();
        }

        @Override
        public Object[] getElements(Object obj) {
            // Returning the input's children makes the root's direct children, normally the
            // "_Groups" folder, the top-level items.
            return getChildren(obj);
        }
    }

    /**
     * Collects, from the preview selection, the existing node groups that are not yet marked for
     * merge. Leaf elements and groups deeper than node-group level are ignored. If nothing
     * qualifies, the action is disabled.
     */
    public class MergeAction extends Action {
        private ImportMPINodeGroupsSection m_section = null;
        private Map<GroupTreeObject,String> m_elements = new HashMap<GroupTreeObject, String>();

        public MergeAction(TreeViewer tv, ImportMPINodeGroupsSection section){
            super("mergeaction");
            this.setId("mergeaction");
            this.setText("Merge");
            m_section = section;

            if (tv == null || m_section == null){
                this.setEnabled(false);
                return;
            }

            StructuredSelection sel = (StructuredSelection)tv.getSelection();
            if (sel.size() > 0){
                Iterator it = sel.iterator();
                while (it.hasNext()){
                    Object selected = it.next();
                    // ignore the last level
                    if (selected instanceof GroupTreeObjectLast) continue;
                    if (selected instanceof GroupTreeObject){
                        GroupTreeObject gto = (GroupTreeObject) selected;
                        if (gto.getName().equals("_Groups")){
                            // Selecting the "_Groups" folder replaces anything already gathered
                            // with all of its unmerged existing children, and the break below ends
                            // the scan.
                            m_elements.clear();
                            List<GroupTreeObject> list  = gto.getElements();
                            Iterator<GroupTreeObject> iter = list.iterator();
                            while (iter.hasNext()){
                                GroupTreeObject nodGrp = iter.next();
                                if (!m_section.hasInitialConflict(nodGrp)) continue;
                                
                                if (!m_section.doMergeNodeGroup(nodGrp))
                                	m_elements.put(nodGrp, nodGrp.getName());
                            }
                            break;
                        }
                        else if (gto.getParent().getName().equals("_Groups")){
                            // only node groups can be merged
                        	if (!m_section.hasInitialConflict(gto)) continue;
                        	
                        	// Only direct children of "_Groups" reach this point. Groups without
                        	// an initial conflict were skipped above, and those already merged are
                        	// skipped here.
                        	if (!m_section.doMergeNodeGroup(gto))
                        		m_elements.put(gto, gto.getName());
                        }


                    }
                }
            }

            if (m_elements.size() == 0) this.setEnabled(false);
        }


        /**
         * The guards allow run to be called directly on a freshly built action, as widgetSelected
         * does, without going through a menu.
         */
        public void run(){
            if (!this.isEnabled()) return;

            if (m_section == null || m_elements.size() == 0) return;

            m_section.mergeNodeGroups(m_elements);
        }
    }
    
    /**
     * Collects every selected element, leaf or group, without filtering. The action is disabled
     * when the preview root is null or nothing is selected.
     */
    public class RemoveFromImportAction extends Action {
        private ImportMPINodeGroupsSection m_section = null;
        private Map<GroupTreeObject,String> m_elements = new HashMap<GroupTreeObject, String>();

        public RemoveFromImportAction(TreeViewer tv, GroupTreeObject root, ImportMPINodeGroupsSection section){
            super("skipimport");
            this.setId("skipimport");
            this.setText("Remove");
            m_section = section;

            if (root == null || m_section == null){
                this.setEnabled(false);
                return;
            }

            StructuredSelection sel = (StructuredSelection)tv.getSelection();
            if (sel.size() > 0){
                Iterator it = sel.iterator();
                while (it.hasNext()){
                    Object selected = it.next();
                    if (selected instanceof GroupTreeObjectLast){
                        GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;
                        m_elements.put(gtol, gtol.getName());
                    }
                    else if (selected instanceof GroupTreeObject){
                        GroupTreeObject gto = (GroupTreeObject) selected;
                        m_elements.put(gto, gto.getName());
                    }
                }
            }

            if (m_elements.size() == 0) this.setEnabled(false);
        }


        /**
         * Hands the collected preview elements to removeFromImport, which detaches them and marks
         * their originals as skipped.
         */
        public void run(){
            if (!this.isEnabled()) return;

            if (m_section == null || m_elements.size() == 0) return;

            m_section.removeFromImport(m_elements);
        }
    }
    
    /**
     * Selected groups are expanded into the group plus all its descendants. Map keys remove
     * duplicates. Example: selecting group A and its leaf x gives A, its descendants including x,
     * and x again, but x is stored only once.
     */
    public class AddToImportAction extends Action {
        private ImportMPINodeGroupsSection m_section = null;
        private Map<GroupTreeObject,String> m_elements = new HashMap<GroupTreeObject, String>();

        public AddToImportAction(TreeViewer tv, GroupTreeObject root, ImportMPINodeGroupsSection section){
            super("addtoimportaction");
            this.setId("addtoimportaction");
            this.setText("Add To Import");
            m_section = section;

            if (tv == null || m_section == null){
                this.setEnabled(false);
                return;
            }

            StructuredSelection sel = (StructuredSelection)tv.getSelection();
            if (sel.size() > 0){
                List<GroupTreeObject> map = new ArrayList<GroupTreeObject>();
                Iterator it = sel.iterator();
                while (it.hasNext()){
                    Object selected = it.next();
                    if (selected instanceof GroupTreeObjectLast){
                        map.add((GroupTreeObjectLast)selected);
                    }
                    // groups are added together with all their children
                    else if (selected instanceof GroupTreeObject){
                        GroupTreeObject gto = (GroupTreeObject) selected;
                        map.add(gto);
                        map.addAll(gto.getAllElements());
                    }
                }

                for (int i=0;i<map.size();i++){
                    GroupTreeObject gto = map.get(i);
                    m_elements.put(gto,gto.getName());
                }

            }

            if (m_elements.size() == 0) this.setEnabled(false);
        }

        /**
         * Runs the two-pass addToImport over the collected source elements.
         */
        public void run(){
            if (!this.isEnabled()) return;

            if (m_section == null || m_elements.size() == 0) return;

            m_section.addToImport(m_elements);
        }
    }
    
    /**
     * In RESET_TREE mode the action is enabled once the viewer, section and type are non-null, and
     * it ignores the selection. In RESET_NODE_GRP mode it collects direct children of "_Groups".
     * Any other type leaves it disabled with the text "Reset".
     */
    public class ResetElementsAction extends Action {
        private ImportMPINodeGroupsSection m_section = null;
        private String m_type = null;
        private Map<String,GroupTreeObject> m_elements = new HashMap<String,GroupTreeObject>();

        public ResetElementsAction(TreeViewer tv, ImportMPINodeGroupsSection section, String type){
            super("clearelements");
            this.setId("clearelements");

            m_section = section;
            m_type = type;

            this.setText("Reset");

            if (tv == null || section == null || type == null){
                this.setEnabled(false);
                return;
            }

            StructuredSelection sel = (StructuredSelection)tv.getSelection();

            if (m_type.equals(ImportMPIView.RESET_TREE)){
                this.setText("Reset Tree");
                return;
            }
            else if (m_type.equals(RESET_NODE_GRP)){
                this.setText("Reset Group");

                if (sel.size() > 0){
                    Iterator it = sel.iterator();
                    while (it.hasNext()){
                        Object selected = it.next();
                        if (selected instanceof GroupTreeObjectLast) continue;
                        if (selected instanceof GroupTreeObject){
                            GroupTreeObject gto = (GroupTreeObject) selected;
                            // node groups are on the second level
                            // can reset only node groups (no children)
                            if (gto.getName().equals("_Groups") || !gto.getParent().getName().equals("_Groups") )
                                continue;
                            // Keyed by name, so two selected groups with the same name are reset
                            // only once.
                            m_elements.put(gto.getName(),gto);
                        }
                    }
                }

                if (m_elements.size() == 0) this.setEnabled(false);
                else {
                    // The label becomes plural for two or more groups, for example "Reset Groups"
                    // when groups A and B are selected.
                    if (m_elements.size() > 1) this.setText("Reset Groups");
                }
                return;
            }

            this.setText("Reset");
            this.setEnabled(false);
        }

        public void run(){
            if (!this.isEnabled()) return;

            if (m_type.equals(ImportMPIView.RESET_TREE)){
                // Reloads the last path with every level expanded and the same import type. This
                // discards all preview edits, and the maps are rebuilt by checkConflicts.
                m_section.updateSection(m_lastNodeGroupFilePath,true,m_importType);
                return;
            }
            else if (m_type.equals(RESET_NODE_GRP)){
                m_section.resetNodeGroups(m_elements);
                return;
            }
        }
    }

    /**
     * Returns the children of a clone of the preview's "_Groups" folder. Any exception, such as a
     * missing preview root or folder, yields an empty list.
     */
    public List<GroupTreeObject> getNodeGrps4Import(){
    	List<GroupTreeObject> nodeGrps = new ArrayList<GroupTreeObject>();
    	
    	try{
    		GroupTreeObject nodeGrpsTO = m_nod4ImportRoot.getChild("_Groups", BMUI.type_folder).clone();
    		nodeGrps = nodeGrpsTO.getElements(); 
    	}
    	catch (Exception e){
    		
    	}
    	return nodeGrps;
    }
    
    /**
     * Returns the field itself, so changes a caller makes also change this section's merge state.
     */
    public Map<String,GroupTreeObject> getNodeGrps2Merge(){ return m_nodGrp2Merge; }
    

    /**
     * No work is done on expansion changes or on default selection.
     */
    public void expansionStateChanged(ExpansionEvent e) {  }
    public void expansionStateChanging(ExpansionEvent e) {  }
    public void widgetDefaultSelected(SelectionEvent e) { }

    /**
     * Each button builds an action from the current selection and runs it at once. The "<<" and
     * Remove buttons both remove the preview selection.
     */
    public void widgetSelected(SelectionEvent e) {
        Object obj = e.getSource();

        if (obj instanceof Button) {
            Button btn = (Button) obj;
            String name = (String) btn.getData();
            if (name.equals(ADD_BTN)) {
                AddToImportAction action = new AddToImportAction(m_tv_nod, m_nodRoot, m_nodSection);
                action.run();
            }
            else if (name.equals(RESET_TREE_BTN)) {
                ResetElementsAction action = new ResetElementsAction(m_tv_nod4Import, m_nodSection, ImportMPIView.RESET_TREE);
                action.run();
            }
            else if (name.equals(REMOVE_FROM_IMPORT_BTN) || name.equals(REMOVE_BTN)) {
                // The preview viewer and preview root are passed even for "<<", because removal
                // always works on the preview tree.
                RemoveFromImportAction action = new RemoveFromImportAction(m_tv_nod4Import, m_nod4ImportRoot, m_nodSection);
                action.run();
            }
        }
    }

    /**
     * The actions are built only to read their enabled state and text. The source tree drives
     * ">>". The preview drives Reset Tree, Remove and "<<", and the last two share one enabled
     * state.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        Object obj = event.getSource();
        if (obj instanceof TreeViewer){

            TreeViewer tv = (TreeViewer) obj;
            String type = (String) tv.getData(ImportMPIView.TREE_VIEWER_TYPE);

            if (type.equals(ImportMPIView.NOD)){
                AddToImportAction action = new AddToImportAction(m_tv_nod, m_nodRoot, m_nodSection);
                m_gui.enableField(m_add_btn, action.isEnabled());
            }
            else if (type.equals(ImportMPIView.NOD_4IMPORT)){
                ResetElementsAction resetAction = new ResetElementsAction(m_tv_nod4Import, m_nodSection,ImportMPIView.RESET_TREE);
                // Reset Tree mode always sets the text "Reset Tree" and stays enabled, so this
                // button is on whenever the preview has a selection event.
                m_resetTree_btn.setText(resetAction.getText());
                m_gui.enableField(m_resetTree_btn, resetAction.isEnabled());

                RemoveFromImportAction removeAction = new RemoveFromImportAction(m_tv_nod4Import, m_nod4ImportRoot, m_nodSection);
                m_gui.enableField(m_removeFromImport_btn, removeAction.isEnabled());

                m_gui.enableField(m_remove_btn, removeAction.isEnabled());
            }
        }
    }
}
