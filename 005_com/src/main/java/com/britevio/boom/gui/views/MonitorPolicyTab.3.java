package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Policy;
import java.util.ArrayList;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Policy tab for monitor policies. It holds the monitor program table with its move, edit, add and
 * delete buttons, and the conditions section with a details tab and an overview table. It is
 * passed as the listener for the buttons it creates.
 */
public class MonitorPolicyTab extends AbstractPolicyTab<Policy> implements ModifyListener, SelectionListener, DisposeListener {

    /** Monitor program buttons */
    protected Composite m_monprogComp = null; // Monitor Program composite with section
    protected Composite compInDetailsCTab = null; // The Details Composite within the tab (used for the size)
    protected Composite m_monprogBtnComp = null;
    protected Composite m_monprogBtnComp2 = null;
    protected MonitorCondDetails m_conditionDetails = null; // The actual details i.e. the input screen
    protected Condition m_selectedCond = null;

    // Operator Message Object Related Variables
    protected Button m_editOPMObject_Button = null;
    protected Button m_addOPMObject_Button = null;
    protected Button m_deleteOPMObject_Button = null;
    protected Button m_upOPMObject_Button = null;
    protected Button m_downOPMObject_Button = null;
    protected Button m_topOPMObject_Button = null;
    protected Button m_bottomOPMObject_Button = null;

    protected static String BUTTON_EDIT_OPM_Object = "Edit Object";
    protected static String BUTTON_ADD_OPM_Object = "Add Object";
    protected static String BUTTON_DELETE_OPM_Object = "Delete Object";
    protected static String BUTTON_UP_OPM_Object = "Move Object Up";
    protected static String BUTTON_DOWN_OPM_Object = "Move Object Down";
    protected static String BUTTON_TOP_OPM_Object = "Move Object to Top";
    protected static String BUTTON_BOTTOM_OPM_Object = "Move Object to Bottom";

    /**
     * This layout is static and shared by every instance, so the margins set in
     * createCondDetailsTab change it for all tabs that use it.
     */
    protected static GridLayout gdLayoutLeft = new GridLayout(4, false);

    /** Condition section */
    /* Layout */
    protected Section m_sectionConditions; // The section composite for condition list and details
    protected Composite m_topCompositeCondition;  
    protected Composite m_compLeft;

    /** Condition list and details  */
    protected MonitorCondListProvider m_condList = null;
    protected CTabFolder m_condFolder = null;
    protected CTabItem m_condDetailsCTab = null;
    protected Composite m_overviewTableComp = null;

    /** Condition overview tab */
    protected TableCursor m_cursor = null;
    protected ControlEditor m_editor = null;

    /**
     * Passed to MonprogTableProvider when the table is created and again on every refresh.
     */
    protected String m_callTypeInCombo = "";

    /** Monitor program table */
    protected Table m_monprogTable = null;
    protected TableViewer m_monprog_tv = null;
    protected MonprogTableProvider m_monprogManager = null;


    /**
     * Column indexes in the condition overview table
     */
    public static int COL_INDEX_TEXT = 23; // 'Text' column
    public static int COL_INDEX_MSGKEY = 7; // 'Indication Key' column
    public static int COL_INDEX_SET_APPLICATION = 16; // 'Set Application' column
    public static int COL_INDEX_SET_GROUP = 18; // 'Set Group'  column
    public static int COL_INDEX_RESET = 10; // 'Reset' column


    /*
     * Monitor program table
     */
    public void createMonprogTable(String opmType) {

        Composite compTable = new Composite(m_monprogComp, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        compTable.setLayout(gl);
        compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1)); // occupy two cells in the section Grid Layout !

        /** MON PROGRAM TABLE **/
        m_monprogTable = new Table(compTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        m_monprogTable.setHeaderVisible(true);
        m_monprogTable.setLinesVisible(true);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.heightHint = 100;
        gd.widthHint = 200;
        gd.verticalIndent = 3;
        gd.horizontalIndent = 1;
        m_monprogTable.setLayoutData(gd);

        String[] columnNames = null;

        if (opmType.equals(MonprogTableProvider.LINE_BY_LINE)) // Line-by-Line case
        {
            columnNames = new String[] { "Pattern", "Object Function Calculation" };

            // The two columns in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(350);
            col1.setText(columnNames[0]);

            TableColumn col2 = new TableColumn(m_monprogTable, SWT.LEFT);
            col2.setWidth(150);
            col2.setText(columnNames[1]);
        } else if (opmType.equals(MonprogTableProvider.TABLE_SUMMARY)) // Table Summary case
        {
            columnNames = new String[] { "Object Function Calculation" };

            // The only one column in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(550);
            col1.setText(columnNames[0]);
        } else if (opmType.equals(MonprogTableProvider.PUNCHCARD)) // Punchcard case
        {
            columnNames = new String[] { "Pattern", "Variables" };

            // The two columns in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(250);
            col1.setText(columnNames[0]);

            TableColumn col2 = new TableColumn(m_monprogTable, SWT.LEFT);
            col2.setWidth(250);
            col2.setText(columnNames[1]);
        } else if (opmType.equals(MonprogTableProvider.SNMP_SUBMIT)) // SNMP submit case
        {
            columnNames = new String[] { "Object Function Calculation" };

            // The only one column in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(250);
            col1.setText(columnNames[0]);
        }

        // The last column is the one widened to fill the remaining width, so its index depends on
        // how many columns the type created.
        m_gui.maximizeTableColumn(compTable, m_monprogTable, m_monprogTable.getColumnCount() - 1);

        // Create table viewer
        m_monprog_tv = new TableViewer(m_monprogTable);
        m_monprog_tv.setUseHashlookup(true); // TableViewer Contents-dependent Properties (optional)
        m_monprog_tv.setColumnProperties(columnNames);

        // Table Manager
        m_monprogManager = new MonprogTableProvider(m_monprog_tv, m_callTypeInCombo, opmType, getPolicy());
        m_monprog_tv.setContentProvider(m_monprogManager);
        m_monprog_tv.setLabelProvider(m_monprogManager);
        // The same call is repeated in refreshMonprogTable whenever the configuration changes.
        m_monprog_tv.setInput(m_monprogManager.getElements(null)); // child elements of the (outer) list

        /*
         * PopUpMenu
         */
        addContentMenuMonprogTable();
        /*
         * End PopUpMenu
         */

        // Table Row selection
        m_monprogTable.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                MonitorPolicyTab.this.checkMonprogTableButtonStatus();
            }
        });

        m_monprog_tv.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Read-only tabs ignore the double click entirely, so no edit action is created.
                if (MonitorPolicyTab.this.isReadOnly())
                    return;

                // Handle the Double click event to start editing the selected object.
                EditOPMMonitorAction editAction = new EditOPMMonitorAction(MonitorPolicyTab.this.isReadOnly());
                editAction.run();
            }
        });

        /*
         * empty Composite, just to get the buttons neatly one over the other in the next Composite
         */
        m_monprogBtnComp2 = new Composite(m_monprogComp, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        m_monprogBtnComp2.setLayout(gl);
        m_monprogBtnComp2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

        m_topOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_TOP_OPM_Object, "Top", false, 35, 20, 1, this);
        m_topOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // fill the cell in both directions
        m_upOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_UP_OPM_Object, "Up", false, 35, 20, 1, this);
        m_upOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // fill the cell in both directions
        m_downOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_DOWN_OPM_Object, "Down", false, 35, 20, 1, this);
        m_downOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // fill the cell in both directions
        m_bottomOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_BOTTOM_OPM_Object, "Bottom", false, 35, 20, 1, this);
        m_bottomOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); // fill the cell in both directions

        /*
         * Buttons for the table
         */
        m_monprogBtnComp = new Composite(m_monprogComp, SWT.WRAP);
        gl = new GridLayout(3, true);
        gl.marginWidth = 0;
        m_monprogBtnComp.setLayout(gl);
        m_monprogBtnComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1)); // fill horizontally, 2 for occupying all cells

        m_editOPMObject_Button = m_gui.addButton(m_monprogBtnComp, BUTTON_EDIT_OPM_Object, "  Edit  ", false, 35, 20, 1, this);
        m_editOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1)); // fill the cell horizontally
        m_addOPMObject_Button = m_gui.addButton(m_monprogBtnComp, BUTTON_ADD_OPM_Object, "  Add  ", true, 35, 20, 1, this);
        m_addOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1)); // fill the cell horizontally
        m_deleteOPMObject_Button = m_gui.addButton(m_monprogBtnComp, BUTTON_DELETE_OPM_Object, " Delete  ", false, 35, 20, 1, this);
        m_deleteOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1)); // fill the cell horizontally
    }

    /*
     * Context menu for Table
     */
    public void addContentMenuMonprogTable() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The manager starts without remove-all so the first menu can be created and registered
        // with the workbench site, which lets other contributions attach to it.
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu(m_monprog_tv.getControl());
        m_monprog_tv.getControl().setMenu(menu);
        IWorkbenchPartSite site = PolicyView.getInstance().getSite();
        site.registerContextMenu(menuMgr, m_monprog_tv);
        // From here on the menu is emptied every time it opens and refilled by the listener below,
        // so each action is rebuilt with the current read-only state.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
                    manager.add(new EditOPMMonitorAction(MonitorPolicyTab.this.isReadOnly()));
                    manager.add(new AddOPMMonitorAction(MonitorPolicyTab.this.isReadOnly()));
                    manager.add(new DeleteOPMMonitorAction(MonitorPolicyTab.this.isReadOnly()));
                } catch (java.lang.RuntimeException e) {
                }
            }
        });
    }

    public void refreshMonprogTable() {
        // The provider gets the current call type and policy before the input is reset, so the
        // rows reflect them.
        m_monprogManager.setConfig(m_callTypeInCombo, getPolicy());
        m_monprog_tv.setInput(m_monprogManager.getElements(null)); // child elements of the (outer) list
        m_monprog_tv.refresh(true, true);
    }

    /**
     * Enables the edit and move buttons from the current selection. In read-only mode the buttons
     * keep whatever state they already have.
     */
    public void checkMonprogTableButtonStatus() {
        if (isReadOnly())
            return;

        int itemCount = m_monprog_tv.getTable().getItemCount();
        if (itemCount == 0 || m_monprog_tv.getSelection().isEmpty()) // No row or Nothing selected
        {
            m_gui.enableField(m_editOPMObject_Button, false);
            m_gui.enableField(m_deleteOPMObject_Button, false);
            m_gui.enableField(m_topOPMObject_Button, false);
            m_gui.enableField(m_upOPMObject_Button, false);
            m_gui.enableField(m_downOPMObject_Button, false);
            m_gui.enableField(m_bottomOPMObject_Button, false);
        } else // One row selected
        {
            m_gui.enableField(m_editOPMObject_Button, true);
            m_gui.enableField(m_deleteOPMObject_Button, true);

            // The first row is tested before the last. When the table has only one row, the
            // first-row branch is the one that applies.
            int selIndex = m_monprog_tv.getTable().getSelectionIndex();
            if (selIndex == 0) {
                m_gui.enableField(m_topOPMObject_Button, false);
                m_gui.enableField(m_upOPMObject_Button, false);
                m_gui.enableField(m_downOPMObject_Button, true);
                m_gui.enableField(m_bottomOPMObject_Button, true);
            } else if (selIndex == m_monprog_tv.getTable().getItemCount() - 1) {
                m_gui.enableField(m_topOPMObject_Button, true);
                m_gui.enableField(m_upOPMObject_Button, true);
                m_gui.enableField(m_downOPMObject_Button, false);
                m_gui.enableField(m_bottomOPMObject_Button, false);
            } else {
                m_gui.enableField(m_topOPMObject_Button, true);
                m_gui.enableField(m_upOPMObject_Button, true);
                m_gui.enableField(m_downOPMObject_Button, true);
                m_gui.enableField(m_bottomOPMObject_Button, true);
            }
        }
    }

    /**
     * Condition section: Conditional statements, severity to objects
     */
    protected Section createConditionSection(Composite parent) {
        m_sectionConditions = BMUI.getFormToolkit(Display.getCurrent()).createSection(parent, 576);

        m_sectionConditions.setText("Conditions");

        m_topCompositeCondition = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_sectionConditions, SWT.WRAP);
        GridLayout gdLayout = new GridLayout(2, false);
        gdLayout.marginHeight = 0;
        gdLayout.marginWidth = 0;
        m_topCompositeCondition.setLayout(gdLayout);

        m_condFolder = new CTabFolder(m_topCompositeCondition, SWT.H_SCROLL | SWT.V_SCROLL);
        m_condFolder.setSimple(true);
        m_condFolder.setBorderVisible(true);
        m_condFolder.setBackground(BMUI.color_unknown);
        m_condFolder.setLayout(new GridLayout(1, false));
        m_condFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_condFolder.addSelectionListener(this);

        // The details tab must be created before the overview tab: the overview height calculation
        // reads compInDetailsCTab's client area. If that composite does not exist yet, the cap
        // falls back to 600.
        createCondDetailsTab();
        createCondOverviewTab();
        setCondViewSelection(null);

        m_sectionConditions.setClient(m_topCompositeCondition);
        m_sectionConditions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return m_sectionConditions;
    }

    /**
     * Builds the details tab: the condition list with its move, add, duplicate and delete buttons
     * on the left, then the MonitorCondDetails input screen for the resolved selection.
     */
    public void createCondDetailsTab() {
        m_condDetailsCTab = new CTabItem(m_condFolder, SWT.NONE);
        m_condDetailsCTab.setText(DETAILS);
        m_condDetailsCTab.setData(DETAILS);

        // The eight-column grid lets m_compLeft take two cells and leaves the rest to the details
        // screen.
        compInDetailsCTab = new Composite(m_condFolder, SWT.NONE);
        GridLayout gdLayout = new GridLayout(8, false);
        gdLayout.horizontalSpacing = 2;
        gdLayout.marginHeight = 0;
        gdLayout.marginWidth = 0;
        gdLayout.marginRight = 5;
        gdLayout.verticalSpacing = 0;
        compInDetailsCTab.setLayout(gdLayout);
        compInDetailsCTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        m_condDetailsCTab.setControl(compInDetailsCTab);

        m_compLeft = new Composite(compInDetailsCTab, SWT.NONE);
        gdLayoutLeft.marginTop = 1;
        gdLayoutLeft.marginBottom = 10;
        gdLayoutLeft.marginRight = 15;
        m_compLeft.setLayout(gdLayoutLeft);
        m_compLeft.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 2, 1));

        Conditions cs = getPolicy().getConditions();
        createConditionList(m_compLeft, cs);

        m_top_Button = m_gui.addButton(m_compLeft, BUTTON_TOP, BUTTON_TOP, !isReadOnly(), 35, 20, 1, this);
        m_top_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        m_up_Button = m_gui.addButton(m_compLeft, BUTTON_UP, BUTTON_UP, !isReadOnly(), 35, 20, 1, this);
        m_up_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        m_down_Button = m_gui.addButton(m_compLeft, BUTTON_DOWN, BUTTON_DOWN, !isReadOnly(), 35, 20, 1, this);
        m_down_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        m_bottom_Button = m_gui.addButton(m_compLeft, BUTTON_BOTTOM, BUTTON_BOTTOM, !isReadOnly(), 35, 20, 1, this);
        m_bottom_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        /*
         * Sub composite for alignment
         */
        Composite comp = new Composite(m_compLeft, SWT.NONE);
        // Three equal-width columns keep Add, Duplicate and Delete the same size. The composite
        // spans three of the four columns of gdLayoutLeft.
        GridLayout gl = new GridLayout(3, true);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.horizontalSpacing = 3;
        comp.setLayout(gl);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1)); // fill/grab the cell horizontally

        m_add_Button = m_gui.addButton(comp, BUTTON_ADD, " Add ", !isReadOnly(), 53, 20, 1, this);
        m_add_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally
        m_copy_Button = m_gui.addButton(comp, BUTTON_COPY, "Duplicate", !isReadOnly(), 53, 20, 1, this);
        m_copy_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally
        m_delete_Button = m_gui.addButton(comp, BUTTON_DELETE, " Delete ", !isReadOnly(), 53, 20, 1, this);
        m_delete_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally
        /*
         * End sub composite
         */

        m_gui.addTextField(m_compLeft, null, "", 1, 1, 1, 0, null); // spacing to separate from the details

        // Resolves which condition the details show. With nothing selected, the first condition is
        // used, and the selection stays null when the list is empty. An existing Condition wins
        // and refreshes the UUID. A UUID alone is looked up in the policy's condition list again.
        if (m_selectedCond == null && m_selectedCondUUID == null) {
            if (m_condList.getCondList().size() > 0) {
                m_selectedCond = m_condList.getCondList().get(0);
                m_selectedCondUUID = m_selectedCond.getConditionId();
            }
        } else if (m_selectedCond != null) {
            m_selectedCondUUID = m_selectedCond.getConditionId();
        } else if (m_selectedCondUUID != null) {
            int pos = getPolicy().getConditions().getConditionNumber(m_selectedCondUUID);
            m_selectedCond = getPolicy().getConditions().getConditionList().get(pos);
        }
        m_conditionDetails = new MonitorCondDetails(getPolicy(), this, compInDetailsCTab, m_condList, m_selectedCond);
        // The list and the details screen are linked only after both exist, so list selections can
        // update the details.
        m_condList.setConditionDetails(m_conditionDetails);
    }

    /**
     * Adds the overview tab as the folder's second item, holding the overview table.
     */
    public void createCondOverviewTab() {
        CTabItem tab = new CTabItem(m_condFolder, SWT.NONE);
        tab.setText(OVERVIEW);
        tab.setData(OVERVIEW);

        m_overviewTableComp = new Composite(m_condFolder, SWT.NONE);
        m_overviewTableComp.setLayout(new GridLayout(1, false));
        m_overviewTableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tab.setControl(m_overviewTableComp);

        createCondOverviewTable();
    }

    /**
     * Builds the condition overview table, its viewer and ConditionOverviewManager, sizes it, and
     * attaches the cursor.
     */
    public void createCondOverviewTable() {
        m_overviewTable = new Table(m_overviewTableComp, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        m_overviewTable.setHeaderVisible(true);
        m_overviewTable.setLinesVisible(true);

        // There are 25 columns. Columns given no width below keep the width from pack(), which is
        // based on the header text.
        String[] columnNames = new String[] { "Type", "Name", "AV", "KPI", "Duplicates", "De-Dup KeyOnly", "Closed", "Indication Key", "Close Mask", "Threshold",
                "Reset", "Ignore Reset", "Silence Count", "Severity", "Object", "Set Host", "Set Application", "Set Object", "Set Group", "Auto Action", "AA Host",
                "AA Timeout", "Operator Action", "Text", "CondType"
        };

        ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
        TableColumn col = null;

        for (int i = 0; i < columnNames.length; i++) {
            col = new TableColumn(m_overviewTable, SWT.LEFT);
            col.setText(columnNames[i]);
            col.pack();
            columns.add(col);
        }

        columns.get(0).setWidth(20);
        columns.get(1).setWidth(150);
        columns.get(2).setWidth(28);
        columns.get(3).setWidth(28);
        columns.get(4).setWidth(28);
        columns.get(5).setWidth(28);
        columns.get(6).setWidth(28);
        columns.get(COL_INDEX_MSGKEY).setWidth(300);
        columns.get(8).setWidth(100);
        columns.get(COL_INDEX_RESET).setWidth(55);
        columns.get(14).setWidth(65);
        columns.get(15).setWidth(65);
        columns.get(COL_INDEX_SET_APPLICATION).setWidth(65);
        columns.get(17).setWidth(65);
        columns.get(COL_INDEX_SET_GROUP).setWidth(65);
        columns.get(COL_INDEX_TEXT).setWidth(300);

        // Create table viewer
        m_overview_tv = new TableViewer(m_overviewTable);
        m_overview_tv.setUseHashlookup(true); // TableViewer Contents-dependent Properties (optional)
        m_overview_tv.setColumnProperties(columnNames);

        // Table Manager
        m_condManager = new ConditionOverviewManager(m_overview_tv, getPolicy().getConditions(), this);
        m_overview_tv.setContentProvider(m_condManager);
        m_overview_tv.setLabelProvider(m_condManager);
        m_overview_tv.setInput(m_condManager.getElements(null)); // child elements of the (outer) list

        setOverviewTableLayoutData();

        // The cursor is always created. The editor and the table and cursor listeners are only
        // added when the policy is editable.
        m_cursor = new TableCursor(m_overviewTable, SWT.NONE);
        if (!isReadOnly()) {
            m_editor = new ControlEditor(m_cursor);
            m_editor.grabHorizontal = true;
            m_editor.grabVertical = true;

            addListenersToTable();
            addListenersToCursor();
        }
    }

    /**
     * Sizes the overview table to its rows, clamped between 150 and the height of the details tab.
     * For example, a 25 px header plus 10 rows of 20 px gives 225, which is used as is. With 40
     * rows the total is 825, which is capped at the details height, or at 600 when that height is
     * still 0. Anything at or below 150 gets 150.
     */
    public void setOverviewTableLayoutData() {
        int m = 0;
        try {
            // Before the first layout the client area can be 0 high. Failures here are ignored and
            // leave m at 0, which selects the 600 fallback.
            m = compInDetailsCTab.getClientArea().height;
        } catch (Exception e) {
        }
        int min = 150;
        int max = m > 0 ? m : 600;

        int hight = 0;
        try {
            hight = m_overviewTable.getHeaderHeight() + m_overviewTable.getItemCount() * m_overviewTable.getItemHeight();
        } catch (Throwable e) {
        }

        int tableHight = min;
        if (hight > min && hight <= max)
            tableHight = hight;
        else if (hight > max)
            tableHight = max;

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.heightHint = tableHight;
        gd.widthHint = 500;
        m_overviewTable.setLayoutData(gd);
        m_overviewTableComp.layout(true);
    }

    public void setOverviewTableSelection() {
        // The row is found from the stored condition UUID, so the selection follows the condition
        // even after the table is reordered or refreshed.
        int selIndex = m_condList.getRowIndex(m_selectedCondUUID);
        m_overviewTable.setSelection(selIndex);
    }

    /**
     * Refresh first so the row count is current, then resize, because the height depends on the
     * item count, then reselect, because row indexes may have shifted.
     */
    public void reloadOverviewTable() {
        m_overview_tv.refresh(true);
        setOverviewTableLayoutData();
        setOverviewTableSelection();
    }


}
