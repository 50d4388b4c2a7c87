/*
 * Shows a dialog for renaming, copying or importing a set of policies, with a live preview of the
 * resulting names. The caller passes in a map of policy leaves and an action type; the action type
 * picks the title, the OK label and whether import-only controls appear. Each edit to the
 * prefix/suffix or find/replace fields, and each click on a radio or remove button, re-runs
 * preview() through the shared PolicyRenamingValidation. preview() updates the conflict count, and
 * checkButtonStatus() then turns that count, the last validation result and the force flag into
 * button states. okPressed() records a target group from the tree when one is required, and
 * callers read it with getElements(), getConflicts() and isImportForced().
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.PolicyRenamingValidation;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.actions.AddGroupTreeObjectAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.HashMap;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class PolicyRenamingDialog
        extends StatusDialog
        implements ModifyListener,
        SelectionListener,
        IDoubleClickListener,
        DisposeListener
{
    /**
     * Labels for the OK button; activateCopying swaps between COPY and RENAME when the copy
     * checkbox is toggled.
     */
    private static final String COPY = "Copy";
    private static final String IMPORT = "Apply";
    private static final String RENAME = "Apply";
    private static final String IMPORT_ONLY = "Import";
    /**
     * Widget data key for the import-only checkbox that lets conflicting rows be imported anyway.
     */
    private static final String BUTTON_FORCE_NEW_VERSIONS = "BUTTON_FORCE_NEW_VERSIONS";

    
    
    /**
     * Tree of policy groups used to pick a copy or import target; it is disabled until copying is
     * enabled.
     */
    public TreeViewer m_treeViewer = null;
    public TableViewer m_tableViewer = null;
    
    /**
     * Fills the preview table and computes conflicts; it is created in createPreviewTable, so it
     * is null until the dialog area exists.
     */
    public PolicyRenamingValidation m_renamingValidation = null;
    private HashMap<String, GroupTreeObjectLast> m_hashMap = null;
    /**
     * Filled from the validation only when preview() finds at least one conflict, so it stays null
     * until the first conflict is seen.
     */
    private HashMap<String, GroupTreeObjectLast> m_conflicts = null;
    
    /**
     * One of RENAME_POLICY, IMPORT_POLICY or IMPORT_POLICY_ONLY, and it drives most of the
     * mode-dependent layout and OK handling below.
     */
    public String m_actionType = null;
    /**
     * Last accepted, trimmed values of the four input fields; these, not the raw field text, are
     * what preview() passes to the validation.
     */
    public String m_prefix = "";
    public String m_suffix = "";
    public String m_find = "";
    public String m_replace = "";
    
    /**
     * Group chosen in okPressed; it stays null when renaming in place or when no usable group was
     * selected.
     */
    public GroupTreeObject m_target = null;
    /**
     * Result of the most recent validated edit; while false, OK stays disabled unless import is
     * forced.
     */
    public boolean m_isValid = true;
    private boolean m_isImportForced = false;
    
    /**
     * Conflict count returned by the last preview() run; checkButtonStatus reads it to gate the OK
     * and Remove Conflicts buttons.
     */
    private int m_numOfConflicts = 0;
    public GUIDisplayElements m_guiElements;
    
    public Composite m_parentComp = null;
    public Composite m_leftComp = null;
    public Composite m_previewComp = null;
    public Composite m_btnComp = null;  
    public Composite m_comp = null;   
    public Composite m_comp1 = null;   
    public Composite m_comp2 = null;   
    
    private Group m_renaming_grp = null;
    public Group m_prefixSuffix_grp = null;
    public Group m_findReplace_grp = null;
    public Group m_copying_grp = null;
    public Group m_groupPreview = null;
    
    public Text m_prefix_field = null;
    public Text m_suffix_field = null;
    public Text m_find_field = null;
    public Text m_replace_field = null;
    
    public Label m_totalItems_label = null;    
    public Label m_conflicts_label = null;
    
    public Button m_copy_chk = null;
    public Button m_prefixSuffix_radio = null;
    public Button m_findReplace_radio = null;
    private Button m_removeLine_button = null;
    private Button m_removeConflicts_button = null;
    private Button m_forceNewVersions_button = null;
    
    /**
     * Names stored as widget data on the controls; modifyText and widgetSelected read getData()
     * and compare it against these to tell which control fired.
     */
    public static String BUTTON_REMOVE_LINES = "button_remove";
    public static String BUTTON_REMOVE_CONFLICTS = "button_remove_conflicts";
    public static String PREFIX_SUFFIX = "PREFIX_SUFFIX";
    public static String FIND_REPLACE = "FIND_REPLACE";
    public static String PREFIX = "PREFIX";
    public static String SUFFIX = "SUFFIX";
    public static String FIND = "FIND";    
    public static String REPLACE = "REPLACE";    
    public static String CHECK_COPY = "CHECK_COPY";
    public static String RADIO_PREFIX_SUFFIX = "RADIO_PREFIX_SUFFIX";
    public static String RADIO_FIND_REPLACE = "RADIO_FIND_REPLACE";
    public static String IMPORT_POLICY = "import_policy";
    public static String RENAME_POLICY = "rename_policy";
    public static String IMPORT_POLICY_ONLY = "import_policy_only";
    
  
    /**
     * The action type must be set before setTitles() runs, because the title is chosen from it.
     */
    public PolicyRenamingDialog (Shell parentShell, HashMap<String, GroupTreeObjectLast> hashMap, String type)
    {
        super (parentShell);
        // Adds resize, minimize and maximize to the inherited shell style so the preview table can
        // be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
        m_hashMap = hashMap;
        m_actionType = type;
        setTitles();
        setImage(BMUI.IMAGE_PRODUCT);
    }
    
    
  
    /**
     * Builds the two-column body: renaming controls on the left and the preview on the right.
     */
    protected Control createDialogArea (Composite parent)
    {
        GridData gdData = null;
        GridLayout gdLayout = null;

        m_guiElements = new GUIDisplayElements();

        m_parentComp = new Composite (parent, SWT.NONE);
        // Lets widgetDisposed release the tracked child widgets when this composite goes away.
        m_parentComp.addDisposeListener(this);

        gdLayout = new GridLayout(2, false);
        gdLayout.marginRight = 10;
        gdLayout.marginLeft = 10;
        gdLayout.marginHeight = 10;

        m_parentComp.setLayout(gdLayout);
        gdData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gdData.widthHint = 850;
        gdData.heightHint = 500;
        m_parentComp.setLayoutData (gdData);

        // The renaming section must come first because preview() reads its radio buttons. The
        // preview table must exist before preview() runs, because it creates m_renamingValidation
        // and the labels preview() writes to.
        createRenamingSection(m_parentComp);
        createPreviewTable(m_parentComp);
        preview();
        
        return m_parentComp;
    }
    
    
    
    /**
     * Builds the left column, which holds the prefix/suffix group, the find/replace group, the
     * copy checkbox and the group tree. The dialog is registered as listener on each input.
     */
    public void createRenamingSection(Composite parentComp)
    {
        m_leftComp = new Composite(parentComp, SWT.NONE);
        GridLayout gdLayout = new GridLayout(1, false);
        gdLayout.marginRight = 5;
        m_leftComp.setLayout(gdLayout);
        GridData gdData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
        gdData.widthHint = 300;
        m_leftComp.setLayoutData(gdData);
        
        m_renaming_grp = new Group(m_leftComp, SWT.SHADOW_NONE);
        m_renaming_grp.setText("Policy Renaming");
        m_renaming_grp.setLayout(new GridLayout(4, false));
        m_renaming_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        m_prefixSuffix_grp = new Group(m_renaming_grp, SWT.SHADOW_NONE);
        m_prefixSuffix_grp.setText("Prefix/Suffix");
        m_prefixSuffix_grp.setLayout(new GridLayout(2, false));
        m_prefixSuffix_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
        // Prefix/suffix is the default mode, so its radio starts selected and the find/replace
        // fields below start disabled.
        m_prefixSuffix_radio = m_guiElements.addRadioButton(m_prefixSuffix_grp, RADIO_PREFIX_SUFFIX, "Prefix/Suffix", true, 2, 1, 0, 0, this);
        m_prefix_field = m_guiElements.addInputFieldSingle(m_prefixSuffix_grp, PREFIX, "Add Prefix: ", "", 1, 1, 0, 0, 100, this);
        m_suffix_field = m_guiElements.addInputFieldSingle(m_prefixSuffix_grp, SUFFIX, "Add Suffix: ", "", 1, 1, 0, 0, 100, this);
        
        m_findReplace_grp = new Group(m_renaming_grp, SWT.SHADOW_NONE);
        m_findReplace_grp.setText("Find/Replace");
        m_findReplace_grp.setLayout(new GridLayout(2, false));
        m_findReplace_grp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));
        m_findReplace_radio = m_guiElements.addRadioButton(m_findReplace_grp, RADIO_FIND_REPLACE, "Find/Replace", false, 2, 1, 0, 0, this);
        m_find_field = m_guiElements.addInputFieldSingle(m_findReplace_grp, FIND, "Find: ", "", 1, 1, 0, 0, 100, this);
        m_guiElements.enableField(m_find_field, false);
        m_replace_field = m_guiElements.addInputFieldSingle(m_findReplace_grp, REPLACE, "Replace With: ", "", 1, 1, 0, 0, 100, this);
        m_guiElements.enableField(m_replace_field, false);
        
        // Both import types share the same restricted layout: a red notice and a disabled copy
        // checkbox.
        boolean isImport = m_actionType.equalsIgnoreCase(IMPORT_POLICY) || m_actionType.equalsIgnoreCase(IMPORT_POLICY_ONLY);
        
        // The checkbox gets a 10-pixel top gap when it is the first item after the groups. In
        // import mode the notice takes that gap, so the checkbox gets none.
        int vIndent = 10;
        if(isImport){
            Text text = m_guiElements.addTextReadOnlyNoBorder(m_renaming_grp, null, "Not available for IMPORT!", 4, 1, 0, vIndent, BMUI.font_arial8);
            text.setForeground(BMUI.color_critical);            
            vIndent = 0;
            
        }              
        m_copy_chk = m_guiElements.addCheckbox(m_renaming_grp, CHECK_COPY, "Enable Copying to a different Group", false, 4, 1, vIndent, this);
        if (isImport) m_guiElements.enableField(m_copy_chk, false);

        m_copying_grp = new Group(m_renaming_grp, SWT.SHADOW_NONE);
        m_copying_grp.setText("Copying");
        m_copying_grp.setLayout(new GridLayout(1, false));
        // Only the group is enabled here; the tree itself stays disabled below until
        // activateCopying(true).
        m_copying_grp.setEnabled(m_actionType.equalsIgnoreCase(IMPORT_POLICY) || m_actionType.equalsIgnoreCase(IMPORT_POLICY_ONLY));
        m_copying_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        m_treeViewer = new STreeViewer(m_copying_grp, SWT.SINGLE | SWT.BORDER);
        m_treeViewer.setContentProvider(new ViewContentProvider());
        m_treeViewer.setLabelProvider(new ViewLabelProvider(null, null));
        // Shows the shared policy tree, opened two levels deep.
        m_treeViewer.setInput(PolicyManager.getInstance().getPolicyTree());
        m_treeViewer.expandToLevel(2);
        m_treeViewer.getTree().setEnabled(false);
        m_treeViewer.getTree().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,1));

        // Double-clicking a group node toggles its expansion (see doubleClick), and the context
        // menu lets new groups be added as targets.
        m_treeViewer.addDoubleClickListener(this);
        createContentMenu();
        
    }
    
    
    
    /**
     * Builds the right column, which holds the four-column preview table, the total/conflict
     * labels, the optional force checkbox and the two remove buttons. It returns the table.
     */
    public Table createPreviewTable(Composite parentComp)
    {
        GridData gdData = null;
        m_previewComp = new Composite(parentComp, SWT.NONE);
        m_previewComp.setLayout(new GridLayout(1, false));
        m_previewComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));        
        
        m_groupPreview = new Group(m_previewComp, SWT.SHADOW_NONE);
        m_groupPreview.setText("Preview");
        m_groupPreview.setLayout(new GridLayout(3, false));
        m_groupPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));        
        
        
        
        Table table = new Table(m_groupPreview, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        table.setHeaderVisible(true);    
        table.setLinesVisible(true);

        gdData = new GridData(SWT.FILL,SWT.FILL,true,true, 1, 1);
        gdData.horizontalSpan = 3;
        gdData.horizontalIndent = 3;
        table.setLayoutData(gdData);
        // Row selection is handled in widgetSelected to enable Remove Line(s) and refresh the
        // selected count.
        table.addSelectionListener(this);

        m_tableViewer = new TableViewer(table);
        // The same map is passed for both constructor arguments.
        m_renamingValidation = new PolicyRenamingValidation(m_tableViewer, m_hashMap, m_hashMap);
        
        TableColumn col1 = new TableColumn(table, SWT.NONE);
        col1.setWidth(40);
        col1.setText("valid");
        col1.setAlignment(SWT.CENTER);
        TableColumn col2 = new TableColumn(table, SWT.NONE);
        col2.setWidth(40);
        col2.setText("Type");
        TableColumn col3 = new TableColumn(table, SWT.NONE);
        col3.setWidth(300);
        col3.setText("Name");
        TableColumn col4 = new TableColumn(table, SWT.NONE);
        col4.setWidth(500);
        col4.setText("Path");
        
        
        // Status row below the table: the left cell holds the total/selected counts and the right
        // cell holds the red conflict message.
        m_comp = new Composite(m_groupPreview, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        m_comp.setLayout(gl);
        m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1)); 
        
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        m_comp1 = new Composite(m_comp, SWT.NONE);  
        m_comp1.setLayout(gl);
        m_comp1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        m_comp2 = new Composite(m_comp, SWT.NONE);   
        m_comp2.setLayout(gl);
        m_comp2.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1)); 
       
        m_totalItems_label = m_guiElements.addTextField(m_comp1, null, "", 1, 1, 5, 0, null);
        ((GridData)m_totalItems_label.getLayoutData()).verticalAlignment = SWT.TOP;

        // The conflict label starts hidden and only preview() shows it, when the count is above
        // zero.
        m_conflicts_label = m_guiElements.addTextField(m_comp2, null, "", 1, 1, 5, 0, BMUI.font_arial7_bold);
        m_conflicts_label.setForeground(BMUI.color_critical);
        ((GridData)m_conflicts_label.getLayoutData()).horizontalAlignment = SWT.RIGHT;
        ((GridData)m_conflicts_label.getLayoutData()).verticalAlignment = SWT.TOP;
        m_conflicts_label.setVisible(false);
        // The force checkbox exists only in the import modes. When it is present it supplies the
        // spacing above the buttons, so their top margin drops from 10 to 0.
        int marginTop = 10;
        if(m_actionType.equalsIgnoreCase(IMPORT_POLICY) || m_actionType.equalsIgnoreCase(IMPORT_POLICY_ONLY)){
            m_forceNewVersions_button = m_guiElements.addCheckbox(m_groupPreview, BUTTON_FORCE_NEW_VERSIONS, "Force import all conflicts as next versions ", false, 3, 0, 5, this);
            gdData = (GridData)m_forceNewVersions_button.getLayoutData();
            gdData.horizontalAlignment = SWT.RIGHT;
            gdData.grabExcessHorizontalSpace = true;
            marginTop = 0;
        }
        
        m_btnComp = new Composite(m_groupPreview, SWT.NONE);
        gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginTop = marginTop;
        m_btnComp.setLayout(gl);
        m_btnComp.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1)); 
  
        // Both remove buttons start disabled; checkButtonStatus enables them once rows, a
        // selection or conflicts exist.
        m_removeConflicts_button = m_guiElements.addButton(m_btnComp, BUTTON_REMOVE_CONFLICTS, " Remove Conflicts ", false, 90, 20, 0, this);
        ((GridData)m_removeConflicts_button.getLayoutData()).verticalIndent = 5;

        m_removeLine_button = m_guiElements.addButton(m_btnComp, BUTTON_REMOVE_LINES, " Remove Line(s) ", false, 90, 20, 0, this);
        ((GridData)m_removeLine_button.getLayoutData()).verticalIndent = 5;     

        // Runs after all columns are created, so the validation fills a table with its full column
        // set.
        m_renamingValidation.initTable();

        return table;
    }
    

    
 
    
    
    
    /**
     * Creates OK with a label that depends on the mode, plus Cancel, and then sets their initial
     * enabled state. JFace builds the button bar after the dialog area, so the table and counts
     * exist by this point.
     */
    protected void createButtonsForButtonBar (Composite parent) 
    {
        // These checks are case-sensitive, unlike the equalsIgnoreCase checks elsewhere, so an
        // action type in other letter case gets only a Cancel button.
        if (m_actionType.equals(RENAME_POLICY)) 
        {
            createButton (parent, IDialogConstants.OK_ID, RENAME, true);
        } 
        else if (m_actionType.equals(IMPORT_POLICY)) 
        {
            createButton (parent, IDialogConstants.OK_ID, IMPORT, true);
        }
        else if (m_actionType.equals(IMPORT_POLICY_ONLY))
        {
            createButton (parent, IDialogConstants.OK_ID, IMPORT_ONLY, true);
        }
        createButton (parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        checkButtonStatus();
    }
    
    
       
    
    /**
     * Picks the shell title from the action type; any other value leaves the title unset.
     */
    public void setTitles()
    {
        if (m_actionType.equalsIgnoreCase(RENAME_POLICY)){
            setTitle (" Copy and Renaming Policies");
        }
        else if (m_actionType.equalsIgnoreCase(IMPORT_POLICY)){
            setTitle (" Rename Policies");
        }
        else if (m_actionType.equalsIgnoreCase(IMPORT_POLICY_ONLY)){
            setTitle (" Import Policies");
        }       
    }
    

    
    /**
     * Attaches a context menu to the group tree. Registering it with the policy list view's site
     * lets that site contribute to it.
     */
    public void createContentMenu()
    {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
        m_treeViewer.getControl().setMenu(menu);
        PolicyListView.getInstance().getSite().registerContextMenu(menuMgr, m_treeViewer);
        // The menu is emptied before every showing, so the listener below rebuilds its items from
        // the current selection each time.
        menuMgr.setRemoveAllWhenShown(true);  
        menuMgr.addMenuListener(new IMenuListener() 
        {
            public void menuAboutToShow(IMenuManager manager) 
            {
                try{
                    StructuredSelection ssel = (StructuredSelection)m_treeViewer.getSelection();
                    if (!ssel.isEmpty()) 
                    {
                        Object o = ssel.getFirstElement();
                        // Only group nodes can hold new groups, so leaf entries and a non-group
                        // selection get an empty menu.
                        if (!(o instanceof GroupTreeObject) || o instanceof GroupTreeObjectLast) return;
                        GroupTreeObject gto = (GroupTreeObject) o;
                        manager.add(new AddGroupTreeObjectAction(m_treeViewer, gto, BMUI.type_tree_policy_renaming_dialog, null));
                    } 

                }
                catch (RuntimeException e){
                    // Errors are logged at level 5 instead of thrown, so a failing menu build
                    // leaves the dialog open.
                    RTLogger.print(5,"PolicyRenamingDialog: Error creating conten menu " + e);
                }
            }

        });
    }
    
    
    
    /**
     * Switches the prefix/suffix mode on or off. Switching it on clears the preview table for a
     * fresh run. Switching it off blanks both fields and their stored values, so they no longer
     * affect a later preview.
     */
    public void activatePrefixSuffix(boolean b)
    {
        m_prefixSuffix_radio.setSelection(b);
        m_guiElements.enableField(m_prefix_field, b);
        m_guiElements.enableField(m_suffix_field, b);
        
        if (b)
            m_renamingValidation.resetTable();

        else
        {
            m_prefix_field.setText("");
            m_suffix_field.setText("");
            m_prefix = "";
            m_suffix = "";
        }        
    }
    
    
    
    /**
     * Same pattern as activatePrefixSuffix for the find/replace inputs; widgetSelected always
     * calls the two methods with opposite flags, so only one mode stays active.
     */
    public void activateFindReplace(boolean b)
    {
        m_findReplace_radio.setSelection(b);
        m_guiElements.enableField(m_find_field, b);
        m_guiElements.enableField(m_replace_field, b);

        if(b)
            m_renamingValidation.resetTable();

        else
        {
            m_find_field.setText("");
            m_replace_field.setText("");
            m_find = "";
            m_replace = "";
        }
    }
    
    
    
    /**
     * Called only from the copy checkbox handler, after the button bar exists, because it relabels
     * the OK button.
     */
    public void activateCopying(boolean b)
    {
        if (b) 
            getButton(IDialogConstants.OK_ID).setText(COPY);
        else 
            getButton(IDialogConstants.OK_ID).setText(RENAME);
        
        m_copy_chk.setSelection(b);
        m_copying_grp.setEnabled(b);
        m_treeViewer.getTree().setEnabled(b);

        // Turning copying off drops any picked group, so okPressed falls back to a rename in
        // place.
        if (!b) {
            m_treeViewer.getTree().deselectAll();
            m_target = null;
        }
    }
    
 
    
    
    
    /**
     * Recomputes the enabled state of OK and both remove buttons from the table and the current
     * flags. For example, with 3 rows, 2 conflicts and force off, OK is disabled; checking the
     * force box enables it even with conflicts. With 0 rows everything is disabled.
     */
    public void checkButtonStatus()
    {
        int numOfItems = m_tableViewer.getTable().getItemCount();
        int selIndex = m_tableViewer.getTable().getSelectionIndex();

        if (numOfItems > 0)
        {
            // Remove Line(s) needs a selected row; getSelectionIndex returns -1 when none is
            // selected.
            if (selIndex != -1)
                m_guiElements.enableField(m_removeLine_button, true);
            else
                m_guiElements.enableField(m_removeLine_button, false);

            m_guiElements.enableField(m_removeConflicts_button, m_numOfConflicts > 0);
            
            if(m_isImportForced){
                m_guiElements.enableField(getButton(IDialogConstants.OK_ID), true);
            }else{
                m_guiElements.enableField(getButton(IDialogConstants.OK_ID), m_isValid && m_numOfConflicts == 0);
            }
        }

        else if (numOfItems == 0)
        {
            m_guiElements.enableField(m_removeLine_button, false);
            m_guiElements.enableField(m_removeConflicts_button, false);
            m_guiElements.enableField(getButton(IDialogConstants.OK_ID), false);
        }
    }
        

    
    /**
     * Accepts the dialog only when the mode's target requirement is met; otherwise it shows a
     * message and leaves the dialog open.
     */
    protected void okPressed()
    {
        boolean isOk = false;
        
        // Default to the first tree item when nothing is selected
        if(m_treeViewer.getSelection() == null || m_treeViewer.getSelection().isEmpty()){
            // This also runs in rename mode with copying off, where the forced selection is not
            // used as a target.
            m_treeViewer.getTree().setSelection(m_treeViewer.getTree().getItem(0));
        }
        
        // Import always needs a real group as its target; a leaf or empty selection is refused.
        if(m_actionType.equalsIgnoreCase(IMPORT_POLICY) || m_actionType.equalsIgnoreCase(IMPORT_POLICY_ONLY)){
            ISelection iSelect = m_treeViewer.getSelection();
            if (!iSelect.isEmpty()) {
                Object obj = ((IStructuredSelection) iSelect).getFirstElement();

                if (obj != null && obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast))
                {
                    isOk = true;
                    m_target = (GroupTreeObject) obj;
                    super.okPressed();
                }
            }
            
            if(!isOk){
                m_target = null;
                MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "Import Policy", "Please select a Target Folder!");                
            }
        }else{
            // In rename mode a target is required only when copying is checked; without it, OK
            // closes right away and m_target stays null.
            if (m_copy_chk != null && m_copy_chk.getSelection())
            {
                ISelection iSelect = m_treeViewer.getSelection();
                if (!iSelect.isEmpty()) 
                {
                    Object obj = ((IStructuredSelection) iSelect).getFirstElement();

                    if (obj != null && obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast))
                    {
                        isOk = true;
                        m_target = (GroupTreeObject) obj;
                        super.okPressed();
                    }
                }
            }
            else if (m_copy_chk == null || !m_copy_chk.getSelection()) 
            {
                isOk = true;
                super.okPressed();
            }
            
            // Reached only when copying is on and the selection is not a group node.
            if(!isOk){
                m_target = null;
                MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "Copy and Rename Policies", "Select a Target Folder or deactivate the Section 'Enable copying to a different Group'!");
            }
        }        
        
        
    }
    
    
    
    /**
     * Returns the map given to the constructor.
     */
    public HashMap<String, GroupTreeObjectLast> getElements()
    {
        return m_hashMap;
    }
    
    
    
    /**
     * Conflicts from the last preview that found any; it is not cleared when a later preview finds
     * none.
     */
    public HashMap<String, GroupTreeObjectLast> getConflicts()
    {
        return m_conflicts;
    }
    
    
    
    
    /**
     * Runs the validation for whichever mode radio is selected and stores the conflict count it
     * returns. It then refreshes the counts label and the conflict message. It does not touch the
     * OK button, so callers follow it with checkButtonStatus().
     */
    public void preview()
    {
        if (m_prefixSuffix_radio.getSelection())
        {
            m_numOfConflicts = m_renamingValidation.preview(m_prefix, m_suffix, PREFIX_SUFFIX);
        }

        else if (m_findReplace_radio.getSelection())
        {   
            // If neither radio is selected, m_numOfConflicts keeps its previous value.
            m_numOfConflicts = m_renamingValidation.preview(m_find, m_replace, FIND_REPLACE);         
        }
        
        m_totalItems_label.setText("total: " + m_tableViewer.getTable().getItemCount() + " / selected: " + m_tableViewer.getTable().getSelectionCount());
        // Re-packs the cell so the label width fits the new text.
        m_comp1.pack();

        if (m_numOfConflicts == 0){
            m_conflicts_label.setVisible(false);
            // The force checkbox is only offered while there is something to force.
            m_guiElements.enableField(m_forceNewVersions_button, false);
        }
        else if (m_numOfConflicts > 0)
        {
            m_conflicts = m_renamingValidation.getConflicts();
            m_conflicts_label.setVisible(true);
            m_conflicts_label.setText("You have " + m_numOfConflicts + " Conflicts! ");
            m_guiElements.enableField(m_forceNewVersions_button, true);
        }      
    }
    
    
    
    
    /**
     * An empty string counts as valid, so a field can be cleared. Any other text is valid only
     * when the policy-name validator returns null.
     */
    public boolean validateString(String text)
    {
        if ("".equals(text))
            return true;
        
        else if (new NameValidatorPolicyName().isValid(text) == null)
            return true;
        
        return false;
    }
    
    
    
    
    /**
     * Reacts to typing in any of the four inputs, using the widget data key to find the field.
     * Accepted text is trimmed into the matching field variable. Rejected text is replaced by the
     * last accepted value. Then the preview and button states are refreshed.
     */
    public void modifyText(ModifyEvent e)
    {
        String name = null;
        if (e.getSource() instanceof Text)
        {
            Text text = (Text) e.getSource();
            name = (String)text.getData();
           
            // The prefix is validated after trimming; the suffix and replace texts below are
            // validated before trimming.
            if (name.equals(PREFIX))
            {
                
                m_isValid = validateString(m_prefix_field.getText().trim());

                if (m_isValid)
                    m_prefix = m_prefix_field.getText().trim();
                else
                {
                    // The listener is detached while restoring text, so the setText does not
                    // re-enter this handler. As a result m_isValid stays false until the next
                    // accepted edit. For example, with "ab" accepted, a rejected keystroke puts
                    // back "ab" with the caret at position 2.
                    m_prefix_field.removeModifyListener(this);
                    m_prefix_field.setText(m_prefix);
                    m_prefix_field.addModifyListener(this);
                    try {
                        m_prefix_field.setSelection(m_prefix.length());
                    } catch (Throwable e1) {

                    }

                }
            }
            
            else if (name.equals(SUFFIX))
            { 
                m_isValid = validateString(m_suffix_field.getText());

                if (m_isValid)
                    m_suffix = m_suffix_field.getText().trim();
                else
                {
                    m_suffix_field.removeModifyListener(this);
                    m_suffix_field.setText(m_suffix);
                    m_suffix_field.addModifyListener(this);
                    try {
                        m_suffix_field.setSelection(m_suffix.length());
                    } catch (Throwable e1) {

                    }
                }
            }            
                
            else if (name.equals(FIND))
            {     
                // Find text is taken as typed, with only trimming and no name validation.
                m_find = m_find_field.getText().trim();
            }
            
            else if (name.equals(REPLACE))
            {
                m_isValid = validateString(m_replace_field.getText());

                if (m_isValid)
                    m_replace = m_replace_field.getText().trim();
                else
                {
                    m_replace_field.removeModifyListener(this);
                    m_replace_field.setText(m_replace);
                    m_replace_field.addModifyListener(this);
                    try {
                        m_replace_field.setSelection(m_replace.length());
                    } catch (Throwable e1) {

                    }
                }
            }
            // Runs after every handled field, including a reverted one, so the table always
            // matches the stored values.
            preview();
            checkButtonStatus();
        }
    }
    
    
    
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        
                
    }


    
    /**
     * Handles clicks on the checkbox, radios and buttons, matched by widget data, and also row
     * selection in the preview table.
     */
    @Override
    public void widgetSelected(SelectionEvent e) 
    {
        boolean selected = false;
        if (e.getSource() instanceof Button)
        {
            Button b = (Button) e.getSource();
            String buttonName = (String)b.getData();
            
            if (buttonName.equals(CHECK_COPY))
            {
                activateCopying(m_copy_chk.getSelection());
            }    

            else if (buttonName.equals(RADIO_PREFIX_SUFFIX))
            {
                // The radios sit in separate groups, so the handler sets the other mode to the
                // opposite state itself.
                selected = m_prefixSuffix_radio.getSelection();
                activatePrefixSuffix(selected);
                activateFindReplace(!selected);
                preview();
                checkButtonStatus();
            }

            else if (buttonName.equals(RADIO_FIND_REPLACE))
            {
                selected = m_findReplace_radio.getSelection();
                activateFindReplace(selected);
                activatePrefixSuffix(!selected);
                preview();
                checkButtonStatus();
            }
            
            else if (buttonName.equals(BUTTON_REMOVE_CONFLICTS))
            {
                // Both remove actions change the table, so preview() re-counts conflicts and
                // totals before the buttons are re-evaluated.
                m_renamingValidation.removeConflicts();
                preview();
                checkButtonStatus();
            }
            
            else if (buttonName.equals(BUTTON_REMOVE_LINES))
            {
                m_renamingValidation.removeLines();
                preview();
                checkButtonStatus();             
            }
            else if (buttonName.equals(BUTTON_FORCE_NEW_VERSIONS))
            {
                // Only the button states change here; the preview itself does not depend on the
                // force flag.
                m_isImportForced = ((Button)e.getSource()).getSelection();
                checkButtonStatus();
            }            
        }     
        
        else if (e.getSource() instanceof Table)
        {
            // Any table selection event enables Remove Line(s) and refreshes the selected count
            // without re-running the preview.
            m_guiElements.enableField(m_removeLine_button, true);            
            m_totalItems_label.setText("total: " + m_tableViewer.getTable().getItemCount() + " / selected: " + m_tableViewer.getTable().getSelectionCount());
            m_comp1.pack();
        }
    }



    /**
     * Double-clicking a group node in the target tree collapses it fully if it is expanded, or
     * opens one level if not; leaf entries are ignored.
     */
    @Override
    public void doubleClick(DoubleClickEvent event)
    {
        ISelection iSelect = event.getViewer().getSelection();
        Object obj = ((IStructuredSelection) iSelect).getFirstElement();

        if (obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast))
        {
            if (m_treeViewer.getExpandedState(obj))
                m_treeViewer.collapseToLevel(obj, -1);

            else
                m_treeViewer.expandToLevel(obj, 1);
        }
    }
    
    
    /**
     * Reports whether the user checked the force box, which is always false in rename mode because
     * that box exists only for import.
     */
    public boolean isImportForced(){
        return m_isImportForced;
    }



    /**
     * Called when m_parentComp is disposed. It disposes each tracked widget in its own try block,
     * so a null field or any throw is swallowed and the remaining widgets are still processed.
     */
    @Override
    public void widgetDisposed(DisposeEvent e)
    {
        try {
            m_parentComp.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_leftComp.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_previewComp.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_btnComp.dispose();
        } catch (Throwable e1) {
        }
       
        try {
            m_comp.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_prefixSuffix_grp.dispose();
        } catch (Throwable e1) {
        }

        try {
            m_findReplace_grp.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_renaming_grp.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_copying_grp.dispose();
        } catch (Throwable e1) {
        }

        try {
            m_totalItems_label.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_conflicts_label.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_prefix_field.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_suffix_field.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_find_field.dispose();
        } catch (Throwable e1) {
        }

        try {
            m_replace_field.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            m_prefixSuffix_radio.dispose();
        } catch (Throwable e1) {
        }

        try {
            m_findReplace_radio.dispose();
        } catch (Throwable e1) {
        }
        
        try {
            // The copy checkbox and the force checkbox are the two fields checked for null before
            // disposal; the force checkbox is created only in import modes.
            if(m_copy_chk != null){
                m_copy_chk.dispose();
            }
        } catch (Throwable e1) {
        }
        try {
            m_removeLine_button.dispose();
        } catch (Throwable e1) {
        }
        try {
            m_removeConflicts_button.dispose();
        } catch (Throwable e1) {
        }
        try {
            if(m_forceNewVersions_button != null){
                m_forceNewVersions_button.dispose();
            }
        } catch (Throwable e1) {
        }
        
    }

}
