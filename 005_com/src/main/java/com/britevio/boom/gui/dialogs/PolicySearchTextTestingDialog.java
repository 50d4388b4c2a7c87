/*
 * Opens a modeless SWT window for testing sample text lines against the search-text conditions of
 * a message policy. The constructor resolves the policy from a selection, reads its version, call
 * type and record split pattern, and then builds the widgets; open must be called afterwards to
 * show the shell. The upper table lists each condition's number and search text, and the lower
 * table holds sample lines. Every sample line is checked against every condition through one
 * shared PatternValidator and a HelperJob per check. When the split pattern is not ".*", lines are
 * regrouped into multi-line records before testing, and selecting a tested line shows the
 * variables its condition captured.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.PatternMatching;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog is itself the selection and mouse listener for its buttons and tables, so their
 * events arrive in widgetSelected and related methods, which dispatch on the string each widget
 * carries as data.
 */
public class PolicySearchTextTestingDialog implements ModifyListener, SelectionListener, MouseListener, IPatternValidation {

    private Shell m_parentShell = null;
    private Shell m_shell;
    /**
     * Policy type and name are set by the constructor from the selection, and fillCondTable passes
     * them to Repository.fetchFile again to read the conditions.
     */
    private String m_polType = null;
    public String m_pattern = "";// NOPMD
    public PatternB m_patternObj = null;
    public TableItem[] m_selection = null;

    private CondVFilterDialog m_condVFilterDialog = null;

    public GUIDisplayElements m_guiElements;
    public TableViewer m_tv_patternTable = null;
    public TableViewer m_tv_searchTextTable = null;

    private SashForm m_main = null;
    private Composite m_top = null;
    private Composite m_bottom = null;
    private ScrolledComposite m_pattern_sComp = null;
    private ScrolledComposite composite = null;
    private Composite bottom_comp = null;
    private Composite m_lineCountComp = null;
    private Label m_validateIcon_JAVA = null;
    public Text m_result_field = null;
    public Text m_patternExample = null;
    private Text m_lineCount_field = null;
    private Button m_add_Button = null;
    private Button m_paste_Button = null;
    private Button m_edit_Button = null;
    private Button m_remove_Button = null;
    private Button m_load_Button = null;
    private Button m_append_Button = null;
    private Button m_saveToFile_Button = null;
    private Button m_testLines_Button = null;
    private Button m_stoptestLines_Button = null;
    private Button m_clearLines_Button = null;
    private Button m_close_Button = null;
    public Button m_save_Button = null;
    private Button m_lineLimit_check = null;
    private Button m_resplit_Button;

    /**
     * widgetSelected compares each button's data string against these names to decide what a click
     * does, so a button and its branch must use the same constant.
     */
    public static String PATTERN_INPUT_FIELD_JAVA = "pattern_input_field_java";
    public static String BUTTON_ADD_PATTERN = "button_add_pattern";
    public static String BUTTON_ADD = "button_add";
    public static String BUTTON_EDIT = "button_edit";
    public static String BUTTON_PASTE = "button_paste";
    public static String BUTTON_REMOVE = "button_remove";
    public static String BUTTON_LOAD = "button_load";
    public static String BUTTON_APPEND = "button_append";
    public static String BUTTON_SAVE_TO_FILE = "button_saveToFile";
    public static String BUTTON_VALIDATAE_LINES = "button_test";
    public static String BUTTON_STOPTEST = "button_stoptest";
    public static String BUTTON_CLEAR = "button_clear";
    public static String BUTTON_CLOSE = "button_close";
    public static String BUTTON_SAVE = "button_save";
    private static String BUTTON_LIMIT = "button_limit";
    public static String BUTTON_RESPLIT = "button_resplit";
    public static String PATTERN_ELEMENTS = "pattern_elements";
    public static String JAVA = "JAVA";
    public static String DESCRIPTION_FIELD = "description_field";

    /**
     * Shown in the checkbox label, so the label reads "Set Limit to 20000", and returned by
     * getLineLimit.
     */
    private static int LINE_LIMIT = 20000;

    public PatternMatching m_pm_patternTable = null;
    public PatternMatching m_pm_searchTextTable = null;

    public boolean m_isCanceled = false;
    public boolean m_isRunning = false;
    /**
     * Starts true to match the initial state of the limit checkbox, and is copied from the
     * checkbox each time it is clicked.
     */
    private boolean m_hasLineLimitActive = true;
    private boolean m_savePattern = false;

    private Composite m_pattern_comp = null;
    private PatternValidator m_patternValidator = null;

    private List m_patternList_List = null;

    private Text m_description_Field = null;

    private Composite m_parent = null;
    private Image m_image = null;
    private String m_polType4Display = null;
    private String m_name = "";
    private String m_version = "";
    private String m_group = "";
    private String m_application = "";
    private String m_callType = "";
    private String m_path = "";
    private Composite m_info = null;
    private String m_monProg = "";
    /**
     * Holds the third line of the monitor program. It stays empty when the policy cannot be read
     * or the program has fewer than three lines.
     */
    private String m_splitRec = "";
    /**
     * Set by createInfoSection: true when a split pattern exists and is not ".*". It decides
     * whether Append Line and Test All regroup rows into records.
     */
    public boolean m_isMultiline = false;

    /**
     * Stored as data on the two tables so the shared selection handlers can tell which table
     * raised an event.
     */
    public static String SEARCHTEXT_TABLE = "searchtext_table";
    public static String PATTERN_TABLE = "pattern_table";
    public static String BUTTON_STEDIT = "button_stedit";
    private Button m_stedit_Button = null;
    public static String BUTTON_STREMOVE = "button_stremove";

    /**
     * Written into the result field whenever the rows are regrouped before testing.
     */
    public static String RESPLIT_ACT = "Due to MULTILINE Re-split activated";

    /**
     * Accepts either a String array holding type and name, or a tree node. Every field the info
     * section shows must be filled before createDialog runs at the end, because the widgets copy
     * these values when they are built.
     */
    public PolicySearchTextTestingDialog(StructuredSelection ssel) {
        Object selection = ssel.getFirstElement();
        if (selection instanceof String[]) {
            String[] element = (String[]) selection;
            // An array shorter than two elements throws here, and the exception is swallowed. The
            // fields keep whatever was assigned before the failure, so a one-element array sets
            // only the type.
            try {
                m_polType = element[0];
                m_name = element[1];
            } catch (Exception e) { // NOPMD
                // do nothing
            }
        } else if (selection instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) selection;
            m_name = gtol.getName();
            m_polType = gtol.getTreeObject().getType();
            m_path = gtol.getPath();
        }

        // When no file is found, version, call type and split pattern stay empty, and the dialog
        // still opens with an empty condition table.
        File fileP = Repository.getInstance().fetchFile(m_name, m_polType);
        if (fileP != null) {
            PolicyManager pm = PolicyManager.getInstance();
            // Only message policies get a display label, an image and policy details. For any
            // other type the header shows just the name.
            if (m_polType.equals(BMUI.type_msg)) {

                m_polType4Display = "Indication";
                m_image = BMUI.IMAGE_MSG;
                MsgPolicy mp = pm.getMessagePolicy(fileP);
                if (mp != null) {
                    m_version = mp.getVersion();
                    m_group = "-";
                    m_application = "-";
                    m_callType = mp.getCallType();
                    m_monProg = mp.getMonprog();

                    if (m_monProg != "") {
                        // the third line of the monitor program holds the record split pattern
                        String[] lines = m_monProg.split("\\r?\\n|\\r");
                        // For a monitor program "a\nb\n^ERR.*\nc", the split yields four lines and
                        // m_splitRec becomes "^ERR.*". Two lines or fewer leave it empty.
                        if (lines.length > 2) {
                            m_splitRec = lines[2];
                        }
                    }
                }
            }
        }

        createDialog();
    }

    /**
     * Builds the shell and every widget but does not open it. A new GUIDisplayElements helper is
     * created here, and every section builder depends on it.
     */
    public void createDialog() {
        m_guiElements = new GUIDisplayElements();

        int style = 1 | SWT.SHELL_TRIM | SWT.MODELESS | SWT.RESIZE | SWT.MAX | SWT.MIN;
        if (m_parentShell != null) {
            // With no parent shell, the new shell goes on the current display and is placed on the
            // active monitor.
            m_shell = new Shell(m_parentShell, style);
        } else {
            // Shell immer ins aktive display
            m_shell = new Shell(Display.getCurrent(), style);
            m_guiElements.openShellInActiveMonitor(m_shell);
        }

        m_shell.setLayout(new GridLayout(1, false));

        // createContents replaces the one-column layout set just above with a two-column grid, so
        // the layout call above only matters until this runs.
        createContents(m_shell);

        m_shell.setSize(700, 650);
        m_shell.setText(" Policy All Conditions Testing (Search Text)");
        m_shell.setImage(BMUI.IMAGE_PRODUCT);
    }

    public void open() {
        m_shell.open();
    }

    @Override
    public void mouseUp(MouseEvent e) {
        if (!(e.getSource() instanceof Text)) {
            if (e.getSource() instanceof Table) {
                if ((e.stateMask & SWT.ALT) > 0) {
                    Table t = (Table) e.getSource();
                    TableItem[] ti = t.getSelection();
                    if (ti != null && ti.length == 1) {
                        String text = ti[0].getText(PatternMatching.COLUMN_TEXT);
                        if (text != null && text.length() > 0) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
    }

    @Override
    public void mouseDown(MouseEvent e) {
    }

    /**
     * A fresh PatternValidator is created here, and checkTableItem and the row-selection handler
     * share it. The four sections are stacked in a one-column grid inside m_top, so the order of
     * the calls below is the order they appear from top to bottom.
     */
    protected void createContents(Composite parent) {
        m_patternValidator = new PatternValidator();
        GridLayout gdLayout = null;
        gdLayout = new GridLayout(2, false);
        gdLayout.marginBottom = 0;
        gdLayout.marginRight = 0;
        gdLayout.marginLeft = 0;
        parent.setLayout(gdLayout);
        parent.setBackground(BMUI.color_grey);
        m_top = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginTop = 5;
        gl.marginWidth = 10;
        m_top.setLayout(gl);
        m_top.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // create parts of the dialog
        createInfoSection(m_top);
        createConditionSection(m_top);
        createPatternSection(m_top);
        createResultsArea(m_top);
    }

    /**
     * Shows the policy image and name, then the version and, when there is one, the split pattern
     * labelled MULTILINE or SINGLE LINE. This method is also where m_isMultiline gets its value,
     * so it must run before any test button can be used.
     */
    private void createInfoSection(Composite parentComp) {
        Composite comp = new Composite(parentComp, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        comp.setLayout(gl);
        comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));

        // display Name and Image of Policy
        Label l = new Label(comp, SWT.NONE);
        if (m_image != null) {
            l.setImage(m_image);
        }
        l = new Label(comp, SWT.NONE);
        l.setText(m_name);
        l.setFont(BMUI.font_arial8_bold);

        // new Composite for main part of the Policy Info
        Composite compInfo = new Composite(parentComp, SWT.NONE);
        gl = new GridLayout(2, false);
        compInfo.setLayout(gl);
        compInfo.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));

        m_guiElements.addTextReadOnlyNoBorder(compInfo, "Version:", m_version, 1, 1, 1, 1, null);
        if (m_splitRec != "") {
            // A split pattern of ".*" matches every line, so each line is its own record and no
            // regrouping is needed.
            if (!".*".equals(m_splitRec)) {
                m_isMultiline = true;
                m_guiElements.addTextReadOnlyNoBorder(compInfo, "Split Records (MULTILINE):", m_splitRec, 1, 1, 1, 1, null);
            } else {
                m_isMultiline = false;
                m_guiElements.addTextReadOnlyNoBorder(compInfo, "Split Records (SINGLE LINE):", m_splitRec, 1, 1, 1, 1, null);
            }
        }
    }

    /**
     * Builds the table of condition numbers and search texts inside a scrolled composite. Column 0
     * holds the number and column 1 the text, and checkTableItem and widgetSelected read them back
     * to get the patterns to test.
     */
    public Table createConditionSection(Composite parentComp) {
        // ########## definition of special composite for the table, sort of workaround ##########
        ScrolledComposite composite = new ScrolledComposite(parentComp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(//
                GridData.FILL, GridData.FILL, //
                true, true));
        // ########## end ##########

        Table table = new Table(composite, SWT.FULL_SELECTION | SWT.RESIZE);
        table.setHeaderVisible(true);
        table.addSelectionListener(this);
        table.setData(SEARCHTEXT_TABLE);
        m_tv_searchTextTable = new TableViewer(table);
        m_pm_searchTextTable = new PatternMatching(m_tv_searchTextTable, this);

        // ########## definition of special composite for the table, sort of workaround ##########
        composite.setContent(table);
        composite.setExpandHorizontal(true);
        composite.setExpandVertical(true);
        composite.setAlwaysShowScrollBars(true);
        // The minimum size is computed once for the empty table and again after fillCondTable, so
        // the scroll bars take in every condition row.
        composite.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // ########## end ##########
        TableColumn col1 = new TableColumn(table, SWT.NONE);
        col1.setWidth(50);
        col1.setText("Cond.");
        col1.setToolTipText("Condition Number");

        TableColumn col2 = new TableColumn(table, SWT.NONE);
        col2.setWidth(1646);
        col2.setText("Search Text");
        col2.setToolTipText("Search Text to compare");

        table.addMouseListener(this);

        // The rows must be in place before any test runs, because checkTableItem builds its list
        // of patterns only from this table.
        fillCondTable(table);

        // ########## definition of special composite for the table, sort of workaround ##########
        composite.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // ########## end ##########

        return table;
    }

    /**
     * Appends one row per condition in policy order: number (1-based) and search text. The table
     * is not cleared first, so a second call adds duplicate rows. Other code finds a condition's
     * row by this number. If the file or the policy is missing, the table is left as it is.
     */
    public void fillCondTable(Table table) {
        PolicyManager pm = PolicyManager.getInstance();
        File fileP = null;

        fileP = Repository.getInstance().fetchFile(m_name, m_polType);

        if (fileP != null) {
            MsgPolicy mp = pm.getMessagePolicy(fileP);
            if (mp != null) {
                int seq = 0;
                for (Iterator<MsgCondition> it = mp.getConditions().getConditionList().iterator(); it.hasNext();) {
                    // Numbering starts at 1 and follows list order. For three conditions the rows
                    // read 1, 2 and 3.
                    seq++;
                    StringBuffer fvlTextBuf = new StringBuffer();

                    MsgCondition mc = it.next();
                    String condText = mc.getTextFilter();

                    TableItem item = new TableItem(table, SWT.NONE);
                    String seqnr = Integer.toString(seq);
                    item.setText(0, seqnr);
                    item.setText(1, condText);
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Builds the search-text Edit and Remove buttons, the sample-line table, the line counter with
     * the limit checkbox, and the row of line buttons. The pattern table allows several rows to be
     * selected, which Remove Lines and the plural label in checkButtonStatus depend on.
     */
    public Table createPatternSection(Composite parentComp) {
        Composite btn1Comp = new Composite(parentComp, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        btn1Comp.setLayout(gl);
        btn1Comp.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
        btn1Comp.setBackground(BMUI.color_grey);

        m_stedit_Button = m_guiElements.addButton(btn1Comp, BUTTON_STEDIT, " Edit ", true, 90, 20, 10, this);
        m_stedit_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        // Both search-text buttons are assigned to the same field one after the other, so after
        // this line the field refers to the Remove button.
        m_stedit_Button = m_guiElements.addButton(btn1Comp, BUTTON_STREMOVE, " Remove ", true, 90, 20, 10, this);
        m_stedit_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        Composite compTable = new Composite(parentComp, SWT.NONE);
        GridLayout glt = new GridLayout(1, false);
        compTable.setLayout(glt);
        compTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

        // Columns are Status, Cond. and Text. The selection handler reads the condition number
        // from column 1 of the row the user picks.
        Table table = new Table(compTable, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setData(PATTERN_TABLE);
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        gridData.heightHint = 75;
        table.setLayoutData(gridData);
        table.addSelectionListener(this);
        m_tv_patternTable = new TableViewer(table);
        m_pm_patternTable = new PatternMatching(m_tv_patternTable, this);

        TableColumn col1 = new TableColumn(table, SWT.NONE);
        col1.setWidth(25);
        col1.setText("Status");
        col1.setToolTipText("Compare Status (true|false)");

        TableColumn col2 = new TableColumn(table, SWT.LEFT);
        col2.setWidth(50);
        col2.setText("Cond.");
        col2.setToolTipText("Condtion Number");

        TableColumn col3 = new TableColumn(table, SWT.NONE);
        col3.setWidth(1646);
        col3.setText("Text Pattern                                                                          ");
        col3.setToolTipText("Text to compare");

        table.addMouseListener(this);

        table.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                // Delete without CTRL removes the selected rows
                if (e.keyCode == SWT.DEL) {
                    // Delete held together with Ctrl does nothing here. Plain Delete removes every
                    // selected row and then refreshes the counter and the buttons.
                    if ((e.stateMask & SWT.CTRL) == 0) {
                        removeLines();
                    }
                }
            }
        });

        // line counter and limit active checkbox
        m_lineCountComp = new Composite(parentComp, SWT.NONE);
        gl = new GridLayout(4, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginLeft = 5;
        gl.horizontalSpacing = 0;
        m_lineCountComp.setLayout(gl);
        m_lineCountComp.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
        m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null, "Current Lines:", 1, 1, 0, 0, null);
        m_lineCount_field = m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null, "0", 1, 1, 0, 0, null);
        ((GridData) m_lineCount_field.getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) m_lineCount_field.getLayoutData()).grabExcessHorizontalSpace = true;
        ((GridData) m_lineCount_field.getLayoutData()).widthHint = 50;
        // The checkbox carries BUTTON_LIMIT as data, so a click reaches widgetSelected, which
        // copies its state into m_hasLineLimitActive.
        m_lineLimit_check = m_guiElements.addCheckbox(m_lineCountComp, BUTTON_LIMIT, "Set Limit to " + LINE_LIMIT, m_hasLineLimitActive, 1, 1, 0, this);

        Composite btn2Comp = new Composite(parentComp, SWT.NONE);
        gl = new GridLayout(8, false);
        gl.marginWidth = 0;
        btn2Comp.setLayout(gl);
        btn2Comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        btn2Comp.setBackground(BMUI.color_grey);

        // The flag passed for each line button matches the state checkButtonStatus sets for an
        // empty table: Test All, Edit Line, Remove Line and Clear All are off, and Append Line,
        // Paste, Load File and Append File are on.
        m_testLines_Button = m_guiElements.addButton(btn2Comp, BUTTON_VALIDATAE_LINES, " Test All ", false, 90, 20, 0, this);
        m_testLines_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_edit_Button = m_guiElements.addButton(btn2Comp, BUTTON_EDIT, "Edit Line", false, 90, 20, 10, this);
        m_edit_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_add_Button = m_guiElements.addButton(btn2Comp, BUTTON_ADD, "Append Line", true, 90, 20, 10, this);
        m_add_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_paste_Button = m_guiElements.addButton(btn2Comp, BUTTON_PASTE, "Paste", true, 90, 20, 10, this);
        m_paste_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_load_Button = m_guiElements.addButton(btn2Comp, BUTTON_LOAD, "Load File", true, 90, 20, 10, this);
        m_load_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_append_Button = m_guiElements.addButton(btn2Comp, BUTTON_APPEND, "Append File", true, 90, 20, 10, this);
        m_append_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_remove_Button = m_guiElements.addButton(btn2Comp, BUTTON_REMOVE, " Remove Line ", false, 90, 20, 10, this);
        m_remove_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        m_clearLines_Button = m_guiElements.addButton(btn2Comp, BUTTON_CLEAR, " Clear All ", false, 90, 20, 0, this);
        m_clearLines_Button.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));

        return table;
    }

    /**
     * The result field shows the captured variables of the selected row, or a status message. The
     * close button sits beside it in the same three-column grid.
     */
    public void createResultsArea(Composite comp) {

        String text = "                               \n\n\n\n\n\n\n\n\n\n\n\n";
        Composite compRes = new Composite(comp, SWT.NONE);
        GridLayout gl = new GridLayout(3, false);
        compRes.setLayout(gl);
        m_result_field = m_guiElements.addInputFieldMultiLine(compRes, "RESULTAREA", " Variables:", text, 1, 1, 20, 450, 1, 1, this);
        m_close_Button = m_guiElements.addButton(compRes, BUTTON_CLOSE, "    Close    ", true, 90, 20, 20, this);
    }

    private void createButtons(Composite comp) {
        Composite cmp = new Composite(comp, SWT.BORDER);
        GridLayout gl = new GridLayout(1, false);
        cmp.setLayout(gl);
        cmp.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
        // cancel Button
        m_close_Button = m_guiElements.addButton(cmp, BUTTON_CLOSE, "  Close  ", true, 90, 20, 0, this);
    }

    /**
     * Returns the checkbox state as of its last click. It starts true.
     */
    public boolean hasLineLimitActive() {
        return m_hasLineLimitActive;
    }

    public int getLineLimit() {
        return LINE_LIMIT;
    }

    /**
     * Writes the number of rows currently in the pattern table. Callers invoke it after rows are
     * added, removed or cleared, because the table does not update the counter by itself.
     */
    public void updateLineCount() {
        m_lineCount_field.setText(m_tv_patternTable.getTable().getItemCount() + "");
    }

    /**
     * deactivates all buttons
     */
    public void disableAllButtons() {
        m_guiElements.enableField(m_edit_Button, false);
        m_guiElements.enableField(m_add_Button, false);
        m_guiElements.enableField(m_remove_Button, false);
        m_guiElements.enableField(m_load_Button, false);
        m_guiElements.enableField(m_append_Button, false);
        m_guiElements.enableField(m_paste_Button, false);
        m_guiElements.enableField(m_testLines_Button, false);
        m_guiElements.enableField(m_clearLines_Button, false);
    }

    /**
     * activates the respective buttons
     */
    public void checkButtonStatus() {
        try {
            m_guiElements.enableField(m_paste_Button, true);
            if (m_tv_patternTable != null) {
                Table table = m_tv_patternTable.getTable();
                if (table != null && !table.isDisposed()) {
                    int numOfItems = table.getItemCount();
                    int selIndex = table.getSelectionIndex();
                    if (numOfItems == 0) {
                        m_guiElements.enableField(m_edit_Button, false);
                        m_guiElements.enableField(m_add_Button, true);
                        m_guiElements.enableField(m_remove_Button, false);
                        m_guiElements.enableField(m_load_Button, true);
                        m_guiElements.enableField(m_append_Button, true);
                        m_guiElements.enableField(m_testLines_Button, false);
                        m_guiElements.enableField(m_clearLines_Button, false);
                    } else if (numOfItems == 1) {
                        m_guiElements.enableField(m_add_Button, true);
                        m_guiElements.enableField(m_load_Button, true);
                        m_guiElements.enableField(m_append_Button, true);
                        m_guiElements.enableField(m_testLines_Button, true);
                        m_guiElements.enableField(m_clearLines_Button, true);
                        if (selIndex != -1) {
                            m_guiElements.enableField(m_edit_Button, true);
                            m_guiElements.enableField(m_remove_Button, true);
                        } else {
                            m_guiElements.enableField(m_edit_Button, false);
                            m_guiElements.enableField(m_remove_Button, false);
                        }
                    } else if (numOfItems > 1) {
                        m_guiElements.enableField(m_add_Button, true);
                        m_guiElements.enableField(m_load_Button, true);
                        m_guiElements.enableField(m_append_Button, true);
                        m_guiElements.enableField(m_testLines_Button, true);
                        m_guiElements.enableField(m_clearLines_Button, true);
                        if (selIndex != -1) {
                            m_guiElements.enableField(m_edit_Button, true);
                            m_guiElements.enableField(m_remove_Button, true);
                        } else {
                            m_guiElements.enableField(m_edit_Button, false);
                            m_guiElements.enableField(m_remove_Button, false);
                        }
                    }

                    // ueberschrift dynamisieren
                    if (m_remove_Button != null) {
                        int selCount = table.getSelectionCount();
                        if (selCount > 1) {
                            m_remove_Button.setText(" Remove Lines ");
                        } else {
                            m_remove_Button.setText(" Remove Line ");
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * removes the selected lines from TableViewer
     */
    private void removeLines() {
        m_pm_patternTable.removeLines();
        updateLineCount();
        checkButtonStatus();
    }

    /**
     * clears the image for every item of the TableViewer
     */
    public void cleanImages() {
        if (m_pm_patternTable != null) {
            m_pm_patternTable.clearStatus();
        }
    } // cleanImages

    @Override
    public void modifyText(ModifyEvent e) {
        Object obj = e.getSource();
        if (obj instanceof Text) {
            Text field = (Text) obj;
            String data = (String) field.getData();
        }
    }

    /**
     * catches double clicks on a Text-Element of a Item of a TableViewer
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        if (e.getSource() instanceof Table) {
            Table t = (Table) e.getSource();
            String tableName = (String) t.getData();
            if (tableName.equals(PATTERN_TABLE)) {
                TableItem tableItem = m_pm_patternTable.editLine();
                // a single table item is validated
                if (tableItem != null && !tableItem.isDisposed()) {
                    validateLines(tableItem, null);
                }
            } else if (tableName.equals(SEARCHTEXT_TABLE)) {
                m_pm_searchTextTable.editSTLine();
            }
        }
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() instanceof Button) {
            Button b = (Button) e.getSource();
            String buttonName = (String) b.getData();
            // Each branch below handles one button, picked by the data string it carries. After
            // the branches, one pending event is processed so the display catches up after long
            // work.
            if (buttonName.equals(BUTTON_ADD)) {

                // The returned row is the new line. In multi-line mode it does not survive a
                // regrouping, because resplitRecords clears the table and rebuilds every row.
                TableItem tableItem = m_pm_patternTable.addNewLine();
                // a single table item is validated
                if (tableItem != null) {

                    if (m_isMultiline) {
                        TableItem[] t_i = m_tv_patternTable.getTable().getItems();

                        boolean matchedOne = false;

                        String[] arr = new String[t_i.length];
                        for (int i = 0; i < t_i.length; i++) {
                            arr[i] = t_i[i].getText(PatternMatching.COLUMN_TEXT);
                            if (matchedOne) {
                                matchedOne = true;
                            } else {
                                matchedOne = arr[i].matches(m_splitRec);
                            }
                        }
                        // Re-splitting only happens when some row starts a record. resplitRecords
                        // drops every row that comes before the first matching row, and with no
                        // match it leaves the table as it is.
                        if (matchedOne) {
                            m_result_field.setText(RESPLIT_ACT);
                            resplitRecords();
                            // After a regrouping every row is new, so all rows are tested rather
                            // than only the line that was just added.
                            TableItem[] ti = m_tv_patternTable.getTable().getItems();
                            for (int i = 0; i < ti.length; i++) {
                                checkTableItem(ti[i]);
                            }
                        }

                    } else {
                        validateLines(tableItem, null);
                    }
                    updateLineCount();
                    checkButtonStatus();
                }
            } else if (buttonName.equals(BUTTON_LOAD)) {
                // first all other buttons are disabled
                disableAllButtons();
                // load lines from a file
                m_pm_patternTable.loadFromFile(false);
            } else if (buttonName.equals(BUTTON_SAVE_TO_FILE)) {
                // save the current lines to a file
                m_pm_patternTable.saveToFile();
                checkButtonStatus();
            } else if (buttonName.equals(BUTTON_VALIDATAE_LINES)) {
                // Unlike Append Line, this re-splits without first checking for a matching row. If
                // no row matches m_splitRec, resplitRecords leaves the table as it is.
                if (m_isMultiline) {
                    m_result_field.setText(RESPLIT_ACT);
                    resplitRecords();
                }

                // all lines in the TableViewer are validated
                try {
                    // Without a single item or a list, validateLines tests every row in the table.
                    // Throwables that escape it are discarded here.
                    validateLines(null, null);
                } catch (Throwable e1) {
                }
            } else if (buttonName.equals(BUTTON_STOPTEST)) {
                m_isCanceled = true;
            } else if (buttonName.equals(BUTTON_REMOVE)) {
                // selected lines in the TableViewer are deleted
                removeLines();
                // The field is cleared because the variables it showed may belong to a row that
                // was just removed.
                m_result_field.setText("");
            } else if (buttonName.equals(BUTTON_EDIT)) {
                TableItem tableItem = m_pm_patternTable.editLine();
                // a single table item is validated
                if (tableItem != null) {
                    if (!tableItem.isDisposed()) {
                        validateLines(tableItem, null);
                    }
                }
                checkButtonStatus();
            } else if (buttonName.equals(BUTTON_APPEND)) {
                // first all other buttons are disabled
                disableAllButtons();
                // load lines from a file
                m_pm_patternTable.loadFromFile(true);
            } else if (buttonName.equals(BUTTON_PASTE)) {
                m_pm_patternTable.paste();
            } else if (buttonName == BUTTON_CLEAR) {
                // Removes every sample line. Buttons, counter and result field are then reset to
                // the empty-table state.
                m_tv_patternTable.getTable().removeAll();
                checkButtonStatus();
                updateLineCount();
                m_result_field.setText("");
            } else if (buttonName.equals(BUTTON_STEDIT)) {
                // These two buttons act on the condition table. Sample lines are not tested again
                // after a search text is edited or removed.
                m_pm_searchTextTable.editSTLine();
            } else if (buttonName.equals(BUTTON_STREMOVE)) {
                m_pm_searchTextTable.removeLines();
            } else if (buttonName.equals(BUTTON_CLOSE)) {
                // Disposing the shell closes the dialog and all of its widgets.
                m_shell.dispose();
            } else if (buttonName.equals(BUTTON_LIMIT)) {
                m_hasLineLimitActive = m_lineLimit_check.getSelection();
            }
        } else if (e.getSource() instanceof Table) {
            String result = "";
            Table table = (Table) e.getSource();
            String tableName = (String) table.getData();
            if (tableName.equals(SEARCHTEXT_TABLE)) {
                return;
            }

            int row = table.getSelectionIndex();
            // A Ctrl-click on the only selected row deselects it and leaves no row to show.
            if (row == -1) {
                return;
            }

            TableItem[] ti = table.getItems();
            String condno = ti[row].getText(1);
            // An empty Cond. cell means no condition was recorded for the line, so a message is
            // shown in place of the variables.
            if (condno.equals("")) {
                result = "Condition number not available";
                m_result_field.setText(result);

            } else {
                // Keeps only the text after the last comma, so "1,3" gives 3. A cell without a
                // comma is parsed whole. The condition's row is found by its number, because
                // removed conditions leave gaps in the numbering.
                int condNo = Integer.valueOf(condno.replaceAll(".*,", ""));

                TableItem[] tiST = m_tv_searchTextTable.getTable().getItems();
                // Reads the same search-text cell that checkTableItem reads, so the shown
                // variables come from the condition named in the row. A removed condition leaves
                // null, which fails validation.
                String condText = null;
                for (int i = 0; i < tiST.length; i++) {
                    if (Integer.parseInt(tiST[i].getText(PatternMatching.COLUMN_STATUS)) == condNo) {
                        condText = tiST[i].getText(PatternMatching.COLUMN_PROCESSING_TIME);
                    }
                }

                // Validation also compiles the search text. When it fails, the result field keeps
                // its previous text.
                boolean isValid = m_patternValidator.validatePattern(PatternValidator.SIMPLIFIED, condText);

                if (isValid) {
                    PatternB patternObj = m_patternValidator.getPatternObj();
                    TableItem item = table.getItem(row);

                    // The row is tested again on this thread, and the outcome is then read back
                    // from the item's data, stored under the PatternMatchResult class name.
                    HelperJob hj = new HelperJob("PatternValidation", item, patternObj, condNo);
                    hj.runInUIThread(null);
                    PatternMatchResult pMatchResult = (PatternMatchResult) item.getData(PatternMatchResult.class.getName());
                    if (pMatchResult != null && pMatchResult.isMatch()) {
                        if (pMatchResult.getVariableMap().size() == 0) {
                            // A match whose pattern has no capturing groups yields an empty map,
                            // and this message is shown in place of the variables.
                            result = "No capturing group(s) defined";
                        } else {
                            Map<String, String> resultVars = pMatchResult.getVariableMap();
                            if (resultVars != null) {
                                java.util.List<String> varNames = new ArrayList<String>(resultVars.keySet());

                                StringBuffer sb = new StringBuffer();
                                for (Iterator<String> it = varNames.iterator(); it.hasNext();) {
                                    String var = it.next();
                                    Object value = resultVars.get(var);

                                    if (var == null) {
                                        var = "";
                                    }

                                    // Each variable becomes "name=value" followed by two spaces,
                                    // in the map's key order. For example, {host=srv1, code=42}
                                    // may give "host=srv1  code=42  ". A null name is shown as an
                                    // empty string.
                                    sb.append(var).append("=").append(value).append("  ");
                                }// end for
                                result = sb.toString();
                            }
                        }
                    }

                    // Carriage returns are removed before display. When the row did not match,
                    // result is still "" and the field is cleared.
                    m_result_field.setText(result.replace("\r", ""));

                }
                checkButtonStatus();
            }
        } else if (e.getSource() instanceof List) {
            List list = (List) e.getSource();
            String name = (String) list.getData();
            if (name.equals(PATTERN_ELEMENTS)) {
                checkButtonStatus();
            }
        }
        // Processes one pending event, so repaints and button changes show up while long handlers
        // are still running.
        Display.getCurrent().readAndDispatch();
    }

    public void widgetDisposed(DisposeEvent e) {
        // the parent composite is disposed as well
        try {
            m_parent.dispose();
        } catch (Throwable e1) {
        }
    }


    /**
     * Works in three modes: a single item, a list of items, or, when both are null, every row in
     * the pattern table. Each checked item is tested against every condition. A RuntimeException
     * from any mode is shown as a warning box holding its message.
     */
    private void validateLines(TableItem tableItem, java.util.List<TableItem> list) {
        try {
            // if a TableItem was given, only this item is validated
            if (tableItem != null) {
                checkTableItem(tableItem);
                // if a list of TableItems was given, each of these items is validated
            } else if (list != null) {

                for (int i = 0; i < list.size(); i++) {
                    TableItem item = list.get(i);
                    checkTableItem(item);

                } // end for

                // all lines in the table are validated
            } else {
                // Old status images are cleared before a full run, so rows from an earlier test do
                // not keep stale marks. An empty table skips the run.
                Table table = m_tv_patternTable.getTable();
                if (table != null && table.getItemCount() > 0) {
                    m_isRunning = true;
                    // old images are removed
                    cleanImages();
                    TableItem[] tableItems = table.getItems();
                    for (int i = 0; i < tableItems.length; i++) {
                        checkTableItem(tableItems[i]);
                    } // end for
                }

            } // end else

            // Runs after every mode, including a run on an empty table.
            m_pm_patternTable.setStatus(false);
        } catch (RuntimeException e) {
            new ShowMessageBox("Warning", e.getMessage(), SWT.ICON_WARNING);
        }
    } // validateLines

    /**
     * Tests one sample line against every condition row. The cost grows with rows times
     * conditions: 100 lines and 3 conditions give 300 validations, and each search text is
     * compiled again for every line.
     */
    private void checkTableItem(TableItem item) {
        // the item is tested against the search text of every condition
        TableItem[] ti = m_tv_searchTextTable.getTable().getItems();

        for (int i = 0; i < ti.length; i++) {

            // The condition number goes to the HelperJob, so the result recorded on the line can
            // name the condition that produced it.
            int condNo = Integer.valueOf(ti[i].getText(PatternMatching.COLUMN_STATUS));
            String condText = ti[i].getText(PatternMatching.COLUMN_PROCESSING_TIME);

            // A search text that fails validation is skipped without a message, so the line simply
            // gets no result for that condition.
            boolean isValid = m_patternValidator.validatePattern(PatternValidator.SIMPLIFIED, condText);

            if (isValid) {
                // The pattern object is taken from the shared validator straight after the
                // validatePattern call that produced it.
                PatternB patternObj = m_patternValidator.getPatternObj();

                HelperJob hj = new HelperJob("PatternValidation", item, patternObj, condNo);
                hj.runInUIThread(null);

            }
        }
    }

    /**
     * do the re-split
     */
    protected void resplitRecords() {
        int res = 0;
        if (res != 0) {
        } else {

            String pattern = m_splitRec;

            // DOTALL lets "." also match line breaks, which matters when a row already holds a
            // joined record. matches() requires the whole row to match, not just its start.
            Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
            if (!".*".equals(pattern)) {
                TableItem[] ti = m_tv_patternTable.getTable().getItems();
                String[] arr = new String[ti.length];

                boolean matchedOne = false;

                for (int i = 0; i < ti.length; i++) {
                    arr[i] = ti[i].getText(PatternMatching.COLUMN_TEXT);
                    if (matchedOne) {
                        matchedOne = true;
                    } else {
                        matchedOne = p.matcher(arr[i]).matches();
                    }
                }
                // With no row starting a record, the table is left as it is.
                if (!matchedOne) {
                    return;
                }

                // The row texts are already copied into arr, so clearing the table here loses
                // nothing needed for the rebuild.
                m_tv_patternTable.getTable().removeAll();
                StringBuffer sb = null;
                for (int i = 0; i < arr.length; i++) {
                    String text = arr[i];
                    Matcher m = p.matcher(text);
                    boolean b = m.matches();
                    if (b) {
                        // A new matching row closes the record collected so far and adds it as a
                        // table row before starting the next record.
                        if (sb != null) {
                            if (sb.length() > 0) {
                                m_pm_patternTable.addNewLine(sb.toString());
                            }
                            sb = new StringBuffer();
                        }
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        // a matching line starts a new record
                        sb.append(text);

                    } else {
                        // sb stays null until the first matching row, so non-matching rows before
                        // it are discarded.
                        if (sb != null) {
                            sb.append("\n").append(text);
                        }
                    }

                }
                // The last record is only added here, after the loop, because no later matching
                // row closes it.
                if (sb != null) {
                    if (sb.length() > 0) {
                        m_pm_patternTable.addNewLine(sb.toString());
                    }
                }
            }
        }
    }

    @Override
    public String getPattern() {
        return null;
    }

    @Override
    public ProgressBar getProgressBar() {
        return null;
    }

    @Override
    public void setStopped() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
