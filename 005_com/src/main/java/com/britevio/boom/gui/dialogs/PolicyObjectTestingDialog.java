/*
 * Builds an SWT window for testing sample text lines against every condition of one message
 * policy. The constructor takes the policy name and type from the selection and reads the version
 * and MONPROG split pattern from the policy file. It then builds a condition table filled from the
 * policy's condition list, a table of sample lines with a line counter, a limit checkbox, buttons
 * and a result field. Button and table events go to widgetSelected and widgetDefaultSelected,
 * which change rows through PatternMatching helpers and call validateLines to run each condition's
 * pattern, compiled by PatternValidator, through HelperJob. When the split pattern is not ".*",
 * sample lines are first regrouped into multi-line records by resplitRecords.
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
 * The dialog is its own listener for text, selection and mouse events, and the IPatternValidation
 * callback given to both PatternMatching helpers. Widgets are told apart by the String stored on
 * each one with setData.
 */
public class PolicyObjectTestingDialog implements ModifyListener, SelectionListener, MouseListener,
        IPatternValidation {
    private Shell               m_parentShell           = null;
    private Shell               m_shell; 
    /**
     * Policy type from the selection, compared with BMUI.type_msg to decide whether version and
     * MONPROG data are read from the file.
     */
    private String              m_polType               = null;
    public  String              m_pattern               = "";
    public  PatternB            m_patternObj            = null;
    public  TableItem[]         m_selection             = null;
    
    private CondVFilterDialog   m_condVFilterDialog     = null;
    public  GUIDisplayElements  m_guiElements;
    /**
     * Viewer over the sample-line table; its rows are what validateLines tests and what
     * updateLineCount counts.
     */
    public  TableViewer         m_tv_patternTable       = null;
    /**
     * Viewer over the condition table, where fillCondTable writes condition number n into row n-1;
     * the table-click handler relies on that to turn a condition number back into a row index.
     */
    public	TableViewer 		m_tv_searchTextTable 	= null;
 
    private SashForm            m_main                  = null;
    private Composite           m_top                   = null;
    private Composite           m_bottom                = null;
    
    private ScrolledComposite   m_pattern_sComp         = null;
		
    private ScrolledComposite 	composite 				= null;
    
    private Composite           bottom_comp             = null;
	private Composite           m_lineCountComp         = null; 
    private Label               m_validateIcon_JAVA     = null;
    
    public Text                 m_result_field          = null;
    public Text                 m_patternExample        = null;
    private Text                m_lineCount_field       = null;
    
    private Button              m_add_Button            = null;
    private Button              m_paste_Button          = null;
    private Button              m_edit_Button           = null;
    private Button              m_remove_Button         = null;
    private Button              m_load_Button           = null;
    private Button              m_append_Button         = null;
    private Button              m_saveToFile_Button     = null;
    private Button              m_testLines_Button      = null;
    private Button              m_stoptestLines_Button  = null;
    private Button              m_clearLines_Button     = null;
    private Button              m_close_Button          = null;
    public  Button              m_save_Button           = null;
    private Button              m_lineLimit_check       = null;
    private Button              m_resplit_Button;
    
    /**
     * Keys passed to GUIDisplayElements when each control is made, then read back with getData and
     * compared in widgetSelected to find the control that fired.
     */
    public static String        PATTERN_INPUT_FIELD_JAVA= "pattern_input_field_java";
    public static String        BUTTON_ADD_PATTERN      = "button_add_pattern";
    public static String        BUTTON_ADD              = "button_add";
    public static String        BUTTON_EDIT             = "button_edit";
    public static String        BUTTON_PASTE            = "button_paste";
    public static String        BUTTON_REMOVE           = "button_remove";
    public static String        BUTTON_LOAD             = "button_load";
    public static String        BUTTON_APPEND           = "button_append";
    public static String        BUTTON_SAVE_TO_FILE     = "button_saveToFile";
    public static String        BUTTON_VALIDATAE_LINES  = "button_test";
    public static String        BUTTON_STOPTEST         = "button_stoptest";
    public static String        BUTTON_CLEAR            = "button_clear";
    public static String        BUTTON_CLOSE            = "button_close";
    public static String        BUTTON_SAVE             = "button_save";
    private static String       BUTTON_LIMIT            = "button_limit";
    public static String        BUTTON_RESPLIT          = "button_resplit";
    
    public static String        PATTERN_ELEMENTS        = "pattern_elements";
    public static String        JAVA                    = "JAVA";
    public static String        DESCRIPTION_FIELD       = "description_field";
    /**
     * Line cap shown in the checkbox label, for example "Set Limit to 20000", and returned by
     * getLineLimit.
     */
    private static int          LINE_LIMIT              = 20000;
    
    /**
     * Helper over the sample-line table that does the add, edit, load, paste, remove and status
     * work on its rows.
     */
    public  PatternMatching     m_pm_patternTable       = null;
    public  PatternMatching     m_pm_searchTextTable 	= null;
    /**
     * Set to true by the stop-test button.
     */
    public  boolean             m_isCanceled            = false;
    public  boolean             m_isRunning             = false;

    /**
     * Starts true, so the limit checkbox is created checked, and is updated from the checkbox on
     * every toggle.
     */
    private boolean             m_hasLineLimitActive    = true;
    private boolean             m_savePattern           = false;    
    
    
    private Composite           m_pattern_comp          = null;

    /**
     * One validator shared by all tests; each caller reads getPatternObj right after its
     * validatePattern call, taking the pattern built from the text just checked.
     */
    private PatternValidator    m_patternValidator      = null;
    private List                m_patternList_List      = null;
    private Text                m_description_Field     = null;

    
    // GUI display parameters
    private Composite           m_parent                = null;
    /**
     * Set only for message policies; createInfoSection shows the icon only when it is non-null.
     */
    private Image               m_image                 = null;
    private String              m_polType4Display       = null;
    private String              m_name                  = "";
    private String              m_version               = "";
    private String              m_group                 = "";
    private String              m_application           = "";
    private String              m_callType              = "";
    private String              m_path                  = "";
    private Composite           m_info                  = null;
    /**
     * Raw MONPROG text of the policy, split into lines in the constructor to find the split-record
     * pattern.
     */
    private String              m_monProg               = "";
    /**
     * Split-record regex: empty when no file or fewer than three MONPROG lines, ".*" for
     * single-line mode, anything else for multi-line mode.
     */
    private String              m_splitRec              = "";
    /**
     * Stays false until createInfoSection runs; true only for a non-empty split pattern other than
     * ".*". The add and test handlers read it.
     */
    public  boolean             m_isMultiline           = false;

	/**
	 * Data tags on the two tables, so one selection handler can tell the sample table from the
	 * condition table.
	 */
	public static String SEARCHTEXT_TABLE = "searchtext_table";	
	public static String PATTERN_TABLE = "pattern_table";
	
	public static String BUTTON_STEDIT = "button_stedit";
	private Button m_stedit_Button = null;
	public static String BUTTON_STREMOVE = "button_stremove";
	/**
	 * Text put in the result field just before rows are regrouped into records.
	 */
	public static String RESPLIT_ACT = "Due to MULTILINE Re-split activated";


	/** Constructor for SNMP object(s) testing
	 * @param ssel 
	 */
	public PolicyObjectTestingDialog(StructuredSelection ssel) {
	    // Only the first selected element is used: a String array of type then name, or a tree
	    // node; any other object leaves the type null and the name empty.
	    Object selection = ssel.getFirstElement();

        if (selection instanceof String[]) {
            String[] element = (String[]) selection;
            // A shorter array keeps the missing values at their defaults instead of failing; a
            // one-element array sets only the type.
            try {
                m_polType = element[0];
                m_name = element[1];
            } catch (Exception e) {
                // nothing to catch here, it is just preparing the parameters for corresponding displays
            }
        } else if (selection instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) selection;
            m_name = gtol.getName();
            m_polType = gtol.getTreeObject().getType();
            m_path = gtol.getPath();
        }

        // When no file is found, the dialog is still built, with an empty version and no
        // split-record row.
        File fileP = Repository.getInstance().fetchFile(m_name, m_polType);

        if (fileP != null) {
            PolicyManager pm = PolicyManager.getInstance();
            if (m_polType.equals(BMUI.type_msg)) {
                m_polType4Display = "Indication";
                m_image = BMUI.IMAGE_MSG;

                MsgPolicy mp = pm.getMessagePolicy(fileP);
                if (mp != null) {
                	m_version = mp.getVersion(); // fetch the Version from the file
                    m_group = "-";
                    m_application = "-";
	                m_callType = mp.getCallType(); // fetch the CallType from the file (AUTO, CLI, GW)
                    m_monProg = mp.getMonprog(); // fetch MONPROG tokens from the file
                    if (m_monProg != "") {
                        // Splits on CRLF, LF or a lone CR and takes the third line; a MONPROG of
                        // "a\nb\n^START.*" gives the split pattern "^START.*", while two lines
                        // leave it empty.
                        String lines[] = m_monProg.split("\\r?\\n|\\r");
                        if (lines.length > 2) {
                            m_splitRec = lines[2];
                        }
                    }
                }
            }
        }
  	    
		// Widgets are built here, so every field read above must already be set; open() then only
		// shows the shell.
		createDialog();
	}
	
    public void createDialog() {

        // create new GUI Display Elements object
        m_guiElements = new GUIDisplayElements();

        int style = 1265;

        // With a parent shell the new shell is owned by it; otherwise it belongs to the current
        // display and GUIDisplayElements places it on the active monitor.
        if (m_parentShell != null) {
            m_shell = new Shell(m_parentShell, style);
        }
        else {
            m_shell = new Shell(Display.getCurrent(), style);
            m_guiElements.openShellInActiveMonitor(m_shell);
        }

        // createContents replaces this layout with its own two-column grid on the same shell.
        m_shell.setLayout(new GridLayout(1, false));

        createContents(m_shell);
        // Size and title are set after the contents exist; the size is fixed at 700 by 650.
        m_shell.setSize(700, 650);
        m_shell.setText(" SNMP-Policy All Conditions Testing (Object)");
        m_shell.setImage(BMUI.IMAGE_PRODUCT);
   }

    /**
     * Must follow construction, which already built all widgets; SWT's open returns at once
     * without running an event loop.
     */
    public void open() {
        m_shell.open();
    }
    

    public void mouseUp(MouseEvent e) {
        if (e.getSource() instanceof Text) {
            // Nothing to do in the case : mouse event from the pattern text field!
        } else if (e.getSource() instanceof Table) {
            if ((e.stateMask & SWT.ALT) > 0) {
                Table t = (Table) e.getSource();
                TableItem[] ti = t.getSelection();
                if ((ti != null) && (ti.length == 1)) {
                    String text = ti[0].getText( PatternMatching.COLUMN_TEXT);
                    if (text != null && text.length() > 0) {
                    }
                }
            }
        }
    }

    public void mouseDoubleClick(MouseEvent e) {
        // do nothing
    }

    public void mouseDown(MouseEvent e) {
        // do nothing
    }

    
    /**
     * @param parent
     */
    protected void createContents(Composite parent) {
    	// The validator is created before the sections, since the table handlers wired up by them
    	// use it.
    	m_patternValidator = new PatternValidator();
        
        GridLayout gdLayout = null;
        gdLayout = new GridLayout(2, false);
        gdLayout.marginBottom = 0;
        gdLayout.marginRight  = 0;
        gdLayout.marginLeft   = 0;
        parent.setLayout(gdLayout);
        parent.setBackground(BMUI.color_grey);

        m_top                 = new Composite(parent, SWT.NONE);
        GridLayout gl       = new GridLayout(1, false);
        gl.marginTop        = 5;
        gl.marginWidth      = 10;
        m_top.setLayout(gl);
        m_top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Sections stack top to bottom in this order inside m_top; createInfoSection also sets
        // m_isMultiline, which the button handlers read later.
        createInfoSection(m_top);
        createConditionSection(m_top);
        createPatternSection(m_top);
        createResultsArea(m_top);
    }

    
    /**
     * @param parentComp
     */
    private void createInfoSection(Composite parentComp) {
        // First row spans both grid columns and holds the policy icon and the name in bold.
        Composite comp = new Composite(parentComp, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        comp.setLayout(gl);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        Label l = new Label(comp, SWT.NONE);
        if (m_image != null) {
            l.setImage(m_image);
        }
        l = new Label(comp, SWT.NONE);
        l.setText(m_name);
        l.setFont(BMUI.font_arial8_bold);

        Composite compInfo = new Composite(parentComp, SWT.NONE);
        gl = new GridLayout(2, false);
        compInfo.setLayout(gl);
        compInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        m_guiElements.addTextReadOnlyNoBorder(compInfo, "Version:", m_version, 1, 1, 1, 1,
                null);

        // Add Split Record (MONPROG)
        if (m_splitRec != "") {
            // ".*" means each line is its own record; any other pattern switches on regrouping
            // when lines are added or tested. An empty pattern shows no row and leaves
            // m_isMultiline false.
            if (!".*".equals(m_splitRec)) {
                m_isMultiline = true;
                m_guiElements.addTextReadOnlyNoBorder(compInfo, "Split Records (MULTILINE):", m_splitRec, 1, 1, 1, 1,
                        null);
            } else {
                m_isMultiline = false;
                m_guiElements.addTextReadOnlyNoBorder(compInfo, "Split Records (SINGLE LINE):", m_splitRec, 1, 1, 1, 1,
                        null);
            }
        }
    }

    /**
     * @param parentComp
     */
    public Table createConditionSection(Composite parentComp) {
        /*
         * ScrolledComposite COMPOSITE Container For Condition Table
         */
        ScrolledComposite composite = new ScrolledComposite(parentComp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        /*
         * Table for all SearchString
         */
        Table table = new Table(composite, 65552);
        table.setHeaderVisible(true);
        table.addSelectionListener(this);
		// Tag read by the selection handlers: a click here only refreshes buttons and does not
		// start a test.
		table.setData(SEARCHTEXT_TABLE);
		m_tv_searchTextTable = new TableViewer(table);
		m_pm_searchTextTable = new PatternMatching(m_tv_searchTextTable, this);

		composite.setContent(table);
		composite.setExpandHorizontal(true);
		composite.setExpandVertical(true);
		composite.setAlwaysShowScrollBars(true);
		// This first minimum size is measured before any rows exist; it is measured again once the
		// rows are filled.
		composite.setMinSize(table.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
        // Column 1: Condition number column 
        TableColumn col1 = new TableColumn(table, SWT.NONE);
        col1.setWidth(50);
        col1.setText("Cond.");
        col1.setToolTipText("Condition Number");

        // Column 2: Object filter of the condition 
        TableColumn col2 = new TableColumn(table, SWT.NONE);
        col2.setWidth(1646);
        col2.setText("Object");
        col2.setToolTipText("Object to compare");

		table.addMouseListener(this);

		/*
		 * Finally fill condition table 
		 */
		fillCondTable(table);

		// Measured again after fillCondTable so the scroll area covers every condition row.
		composite.setMinSize(table.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		return table;
	}
    
	/**
	 * Reads the policy file again and adds one row per condition in list order, numbered from 1:
	 * the third condition gets "3". The table-click handler takes a number minus one as a row
	 * index, so rows must keep this order; with no file or policy the table stays empty.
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
	            	  seq ++;
	            	  StringBuffer mibOid = new StringBuffer();
	            	  MsgCondition mc =  it.next();
	            	  String condObj = mc.getObjectFilter();
	                  TableItem item = new TableItem(table, SWT.NONE);
	                  String seqnr = Integer.toString(seq);
	                  item.setText(0, seqnr);
	                  // Column 1 holds the condition's object filter, the text later validated as
	                  // a pattern.
	                  item.setText(1, condObj);
	              }
              }
	      }
	}
    
    
    /**
     * @param parentComp
     * @return
     */
    public Table createPatternSection(Composite parentComp) {
    	
    	// Two-column row of edit and remove buttons that act on the condition table.
    	Composite btn1Comp = new Composite(parentComp, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        btn1Comp.setLayout(gl);
        btn1Comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        btn1Comp.setBackground(BMUI.color_grey);

        m_stedit_Button		= m_guiElements.addButton(btn1Comp, BUTTON_STEDIT, " Edit ", true, 90, 20, 10, this);
        m_stedit_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        m_stedit_Button		= m_guiElements.addButton(btn1Comp, BUTTON_STREMOVE, " Remove ", true, 90, 20, 10, this);
        m_stedit_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

        
        /*
         * Composite to arrange the objects under the composite
         */
        Composite compTable = new Composite(parentComp, SWT.NONE);
        GridLayout glt = new GridLayout(1, false);
    	compTable.setLayout(glt);
    	compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    	
    	
        /*
         * Table Pattern 
         */
        Table table = new Table(compTable, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
		table.setData(PATTERN_TABLE);       
		GridData gridData 	= new GridData(SWT.FILL, SWT.FILL, true, false);
		// Height hint of 75 keeps the sample table short, leaving room for the result area below.
		gridData.heightHint = 75;
		table.setLayoutData(gridData);
		table.addSelectionListener(this);

        m_tv_patternTable	= new TableViewer(table);
        m_pm_patternTable 	= new PatternMatching(m_tv_patternTable, this);

        // Column 1: Condition Status column 
        TableColumn col1 = new TableColumn(table, SWT.NONE);
        col1.setWidth(25);
        col1.setText("Status");
        col1.setToolTipText("Compare Status (true|false)");

        // Column 2: Condition Sequence Column
        TableColumn col2 = new TableColumn(table, SWT.LEFT);
        col2.setWidth(50);
        col2.setText("Cond.");
        col2.setToolTipText("Condtion Number");

        // Column 3: Pattern for search string including all existing 
        TableColumn col3 = new TableColumn(table, SWT.NONE);
        col3.setWidth(1646);
        col3.setText("Text Pattern                                                                          ");
        col3.setToolTipText("Text to compare");
        
		table.addMouseListener(this);
        
        
		/* 
		 * "DEL-Key Listener" so that lines can be deleted via the keyboard
		 */
		table.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Nothing to do
				return;
			}

			@Override
			public void keyReleased(KeyEvent e) {
	            if ((e.keyCode ==  127) && ((e.stateMask & SWT.CTRL) == 0)) {
					// Delete pressed without CTRL
	                removeLines();
	            }
			}
        });
        
        

		// Four-column row: the "Current Lines:" label, the count field and the limit checkbox.
		m_lineCountComp = new Composite(parentComp, SWT.NONE);
        gl = new GridLayout(4, false);
        gl.marginHeight = 0; 
        gl.marginWidth = 0;
        gl.marginLeft  = 5;
        gl.horizontalSpacing = 0;
        m_lineCountComp.setLayout(gl);
        m_lineCountComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null, "Current Lines:", 1, 1, 0, 0,
                null);
        // Starts at "0"; updateLineCount rewrites it after rows are added, removed, regrouped or
        // cleared.
        m_lineCount_field = m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null, "0", 1, 1, 0, 0,
                null);
        ((GridData) m_lineCount_field.getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) m_lineCount_field.getLayoutData()).grabExcessHorizontalSpace = true;
        ((GridData) m_lineCount_field.getLayoutData()).widthHint = 50;

        // Created checked because m_hasLineLimitActive starts true; toggles reach widgetSelected
        // under BUTTON_LIMIT.
        m_lineLimit_check = m_guiElements.addCheckbox(m_lineCountComp, BUTTON_LIMIT,
                "Set Limit to " + LINE_LIMIT, m_hasLineLimitActive, 1, 1, 0, this);

        
        Composite btn2Comp = new Composite(parentComp, SWT.NONE);
        gl = new GridLayout(8, false);
        gl.marginWidth = 0;
        btn2Comp.setLayout(gl);
        btn2Comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        btn2Comp.setBackground(BMUI.color_grey);

        // The boolean given to addButton matches what checkButtonStatus sets for an empty table:
        // true for append, paste, load and append-file, false for test, edit, remove and clear.
        m_testLines_Button   = m_guiElements.addButton(btn2Comp, BUTTON_VALIDATAE_LINES, " Test All ", false, 90, 20, 0,
                this);
        m_testLines_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        m_edit_Button			= m_guiElements.addButton(btn2Comp, BUTTON_EDIT, "Edit Line", false, 90, 20, 10, this);
        m_edit_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
         m_add_Button        = m_guiElements.addButton(btn2Comp, BUTTON_ADD, "Append Line", true, 90, 20, 10, this);
          m_add_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        m_paste_Button      = m_guiElements.addButton(btn2Comp, BUTTON_PASTE, "Paste", true, 90, 20, 10, this);
         m_paste_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        m_load_Button       = m_guiElements.addButton(btn2Comp, BUTTON_LOAD, "Load File", true, 90, 20, 10, this);
         m_load_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        m_append_Button     = m_guiElements.addButton(btn2Comp, BUTTON_APPEND, "Append File", true, 90, 20, 10, this);
          m_append_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
         m_remove_Button = m_guiElements.addButton(btn2Comp, BUTTON_REMOVE, " Remove Line ", false, 90, 20, 10, this);
         m_remove_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

         m_clearLines_Button = m_guiElements.addButton(btn2Comp, BUTTON_CLEAR, " Clear All ", false, 90, 20, 0,
                 this);
         m_clearLines_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
         
           return table;
    }

    /**
     * @param comp
     */
    public void createResultsArea(Composite comp) {
        // Initial content of spaces and newlines; a test result or a row click replaces it.
        String text                     = "                               \n\n\n\n\n\n\n\n\n\n\n\n";
        Composite compRes               = new Composite(comp, SWT.NONE);
        GridLayout gl                   = new GridLayout(3, false);
        compRes.setLayout(gl);
        // The result field gets this dialog as its modify listener; the close button sits beside
        // it in the three-column row.
        m_result_field    				= m_guiElements.addInputFieldMultiLine(compRes, "RESULTAREA", " Variables:", text, 1, 1, 20, 450, 1, 1, this);
        m_close_Button    				= m_guiElements.addButton(compRes, BUTTON_CLOSE, "    Close    ", true, 90, 20, 20, this);
    }

    
    private void createButtons(Composite comp) {
        Composite cmp = new Composite(comp, SWT.BORDER);
        GridLayout gl ;
        gl = new GridLayout(1, false);
        cmp.setLayout(gl);
        cmp.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
        m_close_Button = m_guiElements.addButton(cmp, BUTTON_CLOSE, "  Close  ", true, 90, 20, 0, this);
    }
    
    /**
     * @return
     */
    public boolean hasLineLimitActive() {
        return m_hasLineLimitActive;
    }

    public int getLineLimit() {
        return LINE_LIMIT;
    }

    /**
     * updates the LineCount output field
     */
    public void updateLineCount() {
        // Counts the rows of the table itself, so it must be called after every change to them;
        // after Clear All it shows "0".
        m_lineCount_field.setText(m_tv_patternTable.getTable().getItemCount() + "");
    }

    /**
     * Disable all buttons, except for the "BUTTON_STOPTEST" button
     */
    public void disableAllButtons() {
    	// Called before a file load; paste is switched off too and comes back only through
    	// checkButtonStatus.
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
     * Check button status and evaluate the state of the buttons that could be or could not be enabled
     */
    public void checkButtonStatus() {
        // Paste is always enabled, and the rest follow the row count and selection. With 0 rows
        // only append, load and append-file are on. With one or more, test and clear are on too,
        // and edit and remove need a selected row: 5 rows with none selected leave edit and remove
        // off. Any exception during the update is swallowed.
        try {
        	m_guiElements.enableField(m_paste_Button, true);
        	if (m_tv_patternTable != null) {
                Table table = m_tv_patternTable.getTable();
	            if(table != null && !table.isDisposed()) {
		            int numOfItems = table.getItemCount();
		            int selIndex   = table.getSelectionIndex();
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
		            
		            // change text of the remove button depending on the number of selected lines
		            if (m_remove_Button != null) {
			            // The label follows the selection count: 3 selected rows read " Remove
			            // Lines ", while 0 or 1 read " Remove Line ".
			            int selCount = table.getSelectionCount();
			            if (selCount > 1) {
			                m_remove_Button.setText(" Remove Lines ");
			            } else {
			                m_remove_Button.setText(" Remove Line ");
			            }
		            }
	            }
            }
        } catch (Exception e){
        }
    }

    /**
     * removes the currently selected line(s) and updated the pattern line count field
     */
    private void removeLines() {
    	// After the helper drops the selected rows, the count field and button states are brought
    	// in line with the shorter table.
    	m_pm_patternTable.removeLines();
    	updateLineCount();
    	checkButtonStatus();
    }

    /**
     * clean all images
     */
    public void cleanImages() {
        // Has the helper clear row status before a full test, so rows do not keep marks from an
        // earlier run.
        if (m_pm_patternTable != null) {
        	m_pm_patternTable.clearStatus();
        }
    }

    @Override
    public void modifyText(ModifyEvent e) {
        Object obj = e.getSource();
        if (obj instanceof Text) {
            Text     field = (Text) obj;
            String   data  = (String) field.getData();
        } 
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // Check action via double click
        if (e.getSource() instanceof Table) {
            // Double-click or Enter on a row. In the sample table the helper edits the row and
            // only that row is tested again; in the condition table the condition row is edited.
            Table t = (Table) e.getSource();
            String tableName = (String) t.getData();

            if (tableName.equals(PATTERN_TABLE)) {            	            	
                TableItem tableItem = m_pm_patternTable.editLine();
            	// A cancelled or unchanged edit returns null, and then no row is tested.
            	if(tableItem != null && !tableItem.isDisposed()) {
            		validateLines(tableItem, null);
            	}
            } else if (tableName.equals(SEARCHTEXT_TABLE)){
                m_pm_searchTextTable.editSTLine();
            }
        }
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Check action via selection/click

        if (e.getSource() instanceof Button) {
            // Every button here carries a String key as data, and the chain below dispatches on
            // it.
            Button b = (Button) e.getSource();
            String buttonName = (String) b.getData();
                 if (buttonName.equals(BUTTON_ADD)) {
                    // the ADD button is clicked
                    TableItem tableItem = m_pm_patternTable.addNewLine();
                     // With a null row from the helper nothing else happens: no test, no count
                     // update.
                     if(tableItem != null) {
                         // Multi-line mode: the flag below turns true at the first row matching
                         // the split pattern and stays true, so rows "x", "START a", "y" with
                         // "START.*" give true. Unlike resplitRecords, String.matches compiles
                         // without DOTALL, so "." here stops at a newline inside a row.
                         if (m_isMultiline) {
                             TableItem t_i[] =  m_tv_patternTable.getTable().getItems();
                             boolean matchedOne = false;
                             String arr[] = new String[t_i.length];
                             for (int i = 0 ; i < t_i.length ; i++) {
                                 arr[i] = t_i[i].getText(m_pm_patternTable.COLUMN_TEXT);
                                 if (!matchedOne) {
                                     if (arr[i].matches(m_splitRec)) {
                                         matchedOne = true;
                                     }
                                 } else {
                                     matchedOne = true;
                                 }                                   
                             }
                             
                             
                             // When a record start exists, the table is regrouped and every row is
                             // tested against every condition; otherwise the new row stays
                             // untested.
                             if(matchedOne) {
                            	 m_result_field.setText(RESPLIT_ACT);
                                 resplitRecords();

                                 TableItem ti[] = m_tv_patternTable.getTable().getItems();
                                 for (int i = 0; i < ti.length; i++) {
                                     checkTableItem(ti[i]);

                                 }
                             }    
                         } else {
                         	// Single-line mode tests only the new row, not the whole table.
                         	validateLines(tableItem, null);
                         }
                     	 updateLineCount();
                     	 checkButtonStatus();
                     }
                } else if (buttonName.equals(BUTTON_LOAD)) {
                    // Buttons are disabled while loadFromFile runs; the flag is false for Load
                    // File and true for Append File.
                    disableAllButtons();
                    m_pm_patternTable.loadFromFile(false);
                } else if (buttonName.equals(BUTTON_SAVE_TO_FILE)) {
                	m_pm_patternTable.saveToFile();
                	checkButtonStatus();
                } else if (buttonName.equals(BUTTON_VALIDATAE_LINES)) {
                 	
                	if (m_isMultiline) { 
                    	m_result_field.setText(RESPLIT_ACT);
                        resplitRecords();
                        updateLineCount();
                        checkButtonStatus();
                    }
                	
                    try {
                        // validateLines shows RuntimeExceptions itself; this catch also drops any
                        // other Throwable.
                        validateLines(null, null);
                    } catch (Throwable e1) {
                    }
                 } else if (buttonName.equals(BUTTON_STOPTEST)) {
                    m_isCanceled = true;
                 } else if (buttonName.equals(BUTTON_REMOVE)) {
                 	removeLines();
                 	m_result_field.setText("");
                 } else if (buttonName.equals(BUTTON_EDIT)) {
                    // Same path as a double-click: only the edited row is tested again, even in
                    // multi-line mode.
                    TableItem tableItem = m_pm_patternTable.editLine();
                    if(tableItem != null && !tableItem.isDisposed()) {
						validateLines(tableItem, null);
                    }
                     checkButtonStatus();
                } else if (buttonName.equals(BUTTON_APPEND)) {
                    disableAllButtons();
                    m_pm_patternTable.loadFromFile(true);
                } else if (buttonName.equals(BUTTON_PASTE)) {
                    m_pm_patternTable.paste();
                } else if (buttonName == BUTTON_CLEAR) {
                    // Rows are removed straight from the table rather than through the helper;
                    // count, buttons and result text are then reset.
                    m_tv_patternTable.getTable().removeAll();
                    checkButtonStatus();
                    updateLineCount();
                	m_result_field.setText("");
                } else if (buttonName.equals(BUTTON_STEDIT)) {
                    m_pm_searchTextTable.editSTLine();
                } else if (buttonName.equals(BUTTON_STREMOVE)) {
                    m_pm_searchTextTable.removeLines();
                } else if (buttonName.equals(BUTTON_CLOSE)) {
                    // Disposing the shell closes the dialog and all its widgets.
                    m_shell.dispose();
                } else if (buttonName.equals(BUTTON_LIMIT)) {
                	// Copies the checkbox state on every toggle; hasLineLimitActive reports it.
                	m_hasLineLimitActive = m_lineLimit_check.getSelection();
                }
        } else if (e.getSource() instanceof Table) {
        	//Wenn CellSelected

        	String result = "";
        	
        	// A click on a sample row tests it against the condition named in its column 1 and
        	// lists that match's variables. A click on the condition table only returns.
        	Table table = (Table) e.getSource();
            String tableName = (String) table.getData();               
            if (tableName.equals(SEARCHTEXT_TABLE)) {
            	return;
            }
            
			int row = table.getSelectionIndex();
			if (row == -1) {
				checkButtonStatus();
				return;
			}
			TableItem[] ti = table.getItems();
        	// Column 1 of a sample row holds the condition number or numbers it matched; an empty
        	// cell gives a message instead of a test.
        	String condno = ti[row].getText(1);
        	if ("".equals(condno)) {
        		result = "Condition number not available";
    			m_result_field.setText(result);

        	} else {
			    // The greedy ".*," strips everything up to the last comma; text with no comma is
			    // kept whole, so "7" gives 7. Non-numeric text throws NumberFormatException.
			    int condNo = Integer.valueOf(condno.replaceAll(".*,", ""));
			    //"1,44" -> 44 -> idx=43
			    int index = condNo -1;
			    // Condition n sits at row n-1 because fillCondTable numbers rows from 1.
			    TableItem tiST[] = m_tv_searchTextTable.getTable().getItems();
			    String condText = tiST[index].getText(m_pm_searchTextTable.COLUMN_PROCESSING_TIME);
			    // An invalid pattern leaves the result field unchanged and only refreshes the
			    // buttons.
			    boolean isValid = m_patternValidator.validatePattern(PatternValidator.SIMPLIFIED, condText);
			    if (isValid) {
			    	PatternB  patternObj = m_patternValidator.getPatternObj();
				    TableItem item = table.getItem(row);
				    // The job runs at once in the UI thread with a null monitor. Its result is
				    // then read back from the row's data under the PatternMatchResult class name.
				    HelperJob hj = new HelperJob("PatternValidation", item, patternObj, condNo);
				    hj.runInUIThread(null);
				    PatternMatchResult pMatchResult = (PatternMatchResult) item.getData(PatternMatchResult.class.getName());
				    if (pMatchResult != null) {
				    	// An empty variable map gives "No capturing group(s) defined"; with no
				    	// stored result, result stays "" and the field is cleared.
				    	if (pMatchResult.getVariableMap().size() == 0) {
				    		result = "No capturing group(s) defined";
				    	} else {
				    		Map<String, String> resultVars = pMatchResult.getVariableMap();
						    if (resultVars != null){
				                java.util.List<String> varNames = new ArrayList<String>(resultVars.keySet());
				                StringBuffer sb = new StringBuffer();
				                for (Iterator<String> it = varNames.iterator(); it.hasNext();) {
				                    String var = it.next();
				                    Object value = resultVars.get(var);

				                    if (var == null) var = "";
				                // Each pair becomes "name=value" followed by two spaces, in the
				                // map's key order: host=a and port=1 give "host=a  port=1  ".
				                sb.append(var).append("=").append(value).append("  ");
				                }
				                result = sb.toString();
						    }
				    	}
	    			}
		    		// Carriage returns are stripped so CRLF values don't show stray characters in
		    		// the field.
		    		m_result_field.setText(result.replace("\r", ""));
			    }
			    checkButtonStatus();
			}
        } else if (e.getSource() instanceof List) {
        	// CheckButtons for lists like "PATTERN_ELEMENTS" or so on
        	List list = (List) e.getSource();
        	String name = (String) list.getData();	

        	if (name.equals(PATTERN_ELEMENTS)) {
        		checkButtonStatus();
        	}
        }
       
        // Dispatches one pending event before returning, so queued UI updates can run after a long
        // handler.
        Display.getCurrent().readAndDispatch();
    }

    public void widgetDisposed(DisposeEvent e) {
        try {
            m_parent.dispose();
        } catch (Throwable th) {
        }
    }

    /**
	 * 
	 * Trap-Test:    Double/ single Click
	 * 
	 * @param tableItem
	 * @param list
	 * 
	 * if tableItem != null  -> Perform resource check on the current table line
	 * if list		 != null  -> Perform resource check on all lines in the list
	 * if list 		== null  -> Perform resource check on all available lines
	 */
	private void validateLines(TableItem tableItem, java.util.List<TableItem> list) {
        
		// Only the full-table branch sets m_isRunning and clears old status first; every branch
		// ends with setStatus(false) on the helper. A RuntimeException from any row ends the loop,
		// skips setStatus, and is shown in a warning box.
		try {
			if (tableItem != null) {
        		// Test on the current selected line
				checkTableItem(tableItem);
			} else if (list != null) {
				// Test all lines of a list
		    	for (int i = 0; i < list.size(); i++) {
		    		TableItem item = list.get(i);
		    		checkTableItem(item);
		    	}
       		} else {
        		// Test on all lines
        		Table table = m_tv_patternTable.getTable();
        		// An empty table skips the run entirely, so m_isRunning stays unchanged.
        		if ( table != null && table.getItemCount() > 0) {
                	m_isRunning = true;
                	cleanImages();
                	TableItem[] tableItems = table.getItems();
		        	for (int i = 0; i < tableItems.length; i++) {
		        		checkTableItem(tableItems[i]);
		        	}
        		}
        	}
		// Runs after every row was checked, on each path that did not throw.
		m_pm_patternTable.setStatus(false);
		} catch (RuntimeException e){
			new ShowMessageBox("Warning", e.getMessage(), SWT.ICON_WARNING);
		}
	}

	/**
	 * Tests one sample row against each condition in condition-table order. Each condition row
	 * gives a number and pattern text, the text is validated in SIMPLIFIED mode, and only valid
	 * patterns go to a HelperJob called directly in the UI thread. Invalid conditions are skipped
	 * silently. Work grows as rows times conditions: 1000 lines and 20 conditions make 20000 jobs.
	 */
	private void checkTableItem(TableItem item) {
    	// The condition list is read again for every sample row. A non-numeric number cell throws
    	// NumberFormatException, which validateLines turns into its warning box.
    	TableItem ti[] = m_tv_searchTextTable.getTable().getItems();
    	for (int i = 0; i < ti.length; i++) {
    		//get data from cell
    		int condNo = Integer.valueOf(ti[i].getText(m_pm_searchTextTable.COLUMN_STATUS));

    		//get data from cell
		    String condText = ti[i].getText(m_pm_searchTextTable.COLUMN_PROCESSING_TIME);
		    //generate and validate pattern
		    boolean isValid = m_patternValidator.validatePattern(PatternValidator.SIMPLIFIED, condText);

		    //pattern is valid, so you can call is for a test
		    if (isValid) {
		    	PatternB  patternObj = m_patternValidator.getPatternObj();
		    	HelperJob hj = new HelperJob("PatternValidation", item, patternObj, condNo);
		    	hj.runInUIThread(null);
		    }
		}
	}	
	/**
	 * Regroups the pattern table lines into records, each starting at a line matching the split record pattern
	 */
	protected void resplitRecords() {
		int res = 0;
        if (res == 0) {
            String pattern = m_splitRec;
            // Compiled with DOTALL so "." also matches across newlines inside a row; an invalid
            // pattern throws PatternSyntaxException before the table is touched.
            Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
            // ".*" means single-line mode, and rows are left as they are.
            if (!".*".equals(pattern)) {
            	TableItem[] ti = m_tv_patternTable.getTable().getItems();
                String arr[] = new String[ti.length];
                boolean matchedOne = false;
                for (int i = 0 ; i < ti.length ; i++) {
                    arr[i] = ti[i].getText(m_pm_patternTable.COLUMN_TEXT);
                    if (!matchedOne) {
                        if (p.matcher(arr[i]).matches()) {
                            matchedOne = true;
                        }
                    } else {
                        matchedOne = true;
                    }
                }
                // With no row starting a record, the table is left as it is.
                if (!matchedOne) {
                    return;
                }
                // The old rows are cleared only once a record start is known; the texts saved in
                // arr rebuild the table.
                m_tv_patternTable.getTable().removeAll();
                
                // The buffer stays null until the first matching line, so lines before it are
                // dropped. Lines "pre", "S1", "a", "S2", "b" with "S.*" become rows "S1\na" and
                // "S2\nb".
                StringBuffer sb = null;
                for (int i = 0; i < arr.length; i++) {
                    String text = arr[i];
                    Matcher m = p.matcher(text);
                    if (m.matches()) {
                        if(sb != null && sb.length() > 0 ) {
                        	m_pm_patternTable.addNewLine(sb.toString());
                            sb = new StringBuffer();
                        }
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append(text);
                    } else {
                        if (sb != null) {
                            sb.append("\n").append(text);
                        }
                    }
                }
                // Adds the last record, which no later matching line has flushed.
                if(sb != null && sb.length() > 0 ) {
                	m_pm_patternTable.addNewLine(sb.toString());
                }
            }
        }
	}

	/**
	 * Stop callback from the pattern helpers; nothing happens here.
	 */
	@Override
	public void setStopped() {
	}

	/**
	 * Reports false in every case.
	 */
	@Override
	public boolean isCanceled() {
		return false;
	}

	/**
	 * The dialog offers no progress bar, so null is returned.
	 */
	@Override
	public ProgressBar getProgressBar() {
		return null;
	}

	/**
	 * Returns null rather than a pattern string.
	 */
	@Override
	public String getPattern() {
		return null;
	}

}
