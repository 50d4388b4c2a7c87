/*
 * A dialog for writing a text-matching pattern in one of two syntaxes, the simplified one (type
 * value "SIMPLIFIED") and Java regular expressions, and for testing it against sample lines held
 * in a table. Each edit of a pattern field goes through modifyText to validatePattern, which asks
 * PatternMatching to check the text and then updates the icon, the background and the stored
 * pattern string. checkButtonStatus then works out which buttons are enabled from m_patternType,
 * the two validation flags, the table's item count and selection, and m_isRunning. validateLines
 * builds a PatternB and either schedules a HelperJob over the whole table or matches the selected
 * row and prints its variables. The IPatternValidation methods give the running validation the
 * progress bar, the cancel flag and the current pattern, and saving passes the pattern string to
 * the FilterCondDetails caller before closing with OK.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.PatternMatching;
import com.britevio.boom.gui.views.FilterCondDetails;
import com.britevio.log.RTLogger;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PatternValidationDialog extends StatusDialog implements ModifyListener,SelectionListener,IPatternValidation,DisposeListener {

	/**
	 * Tag passed to the HelperJob that validateLines schedules for a full-table run.
	 */
	public static final String PATTERNVDIALOG = "PatternVDialog";
	
	/**
	 * Caller that receives the saved pattern through setPattern; when it is null, both save
	 * buttons are hidden in createPatternInputSection.
	 */
	public FilterCondDetails			m_filterCondDetails = null;
	
	/**
	 * Last Java pattern that passed validation, kept without a leading "java=" prefix;
	 * validatePattern resets it to "" when the check fails, and validateLines adds the prefix back
	 * when it builds a PatternB.
	 */
	public String			m_patternJAVA   ="";
	/**
	 * Last simplified pattern that passed validation, or "" after a failed check; convertToJava
	 * translates this value, not the raw field text.
	 */
	public String			m_patternOVO = "";
	/**
	 * Either JAVA or OVO. It stays null until setPattern picks one from the pattern prefix, and is
	 * later overwritten by validatePattern and by the combo's text.
	 */
	public String			m_patternType = null;
	public TableItem[]		m_selection  = null;
	
	public GUIDisplayElements	m_guiElements;
	public TableViewer 			m_tableViewer = null;
	public PatternMatching		m_patternMatching = null;
	/**
	 * Both flags start true and are set by validatePattern; checkButtonStatus enables the save and
	 * convert buttons only when the flag is true and the field holds non-blank text.
	 */
	public boolean				m_isValidated_OVO = true;
	public boolean				m_isValidated_JAVA = true;
	/**
	 * Set by the stop button, by edits to either pattern and by a type change while a run is
	 * active; isCanceled reports it and setStopped clears it together with m_isRunning.
	 */
	public boolean				m_isCanceled = false;
	public boolean				m_isRunning = false;
	private ProgressBar 		m_progressBar;
	
	private ScrolledComposite 	m_scrolledComp = null;
	private Composite 	 		m_parent = null;
	private Composite			m_parentComp = null;
	
	private Composite			m_leftComp = null;
	private Composite			m_rightComp = null;
	private Composite			patternInputComp = null;
	private Composite			m_lineCountComp = null;
	private Composite			m_compBtn1 = null;
	private Composite			m_compBtn2 = null;
	private Composite			m_bottomComp = null;
	
	private Label				m_validateIcon_OVO = null;
	private Label				m_validateIcon_JAVA = null;
	private Text				m_pattern_inputField_OVO = null;
	private Text				m_pattern_inputField_JAVA = null;
	private Text				m_result_field = null;
	private Text				m_lineCount_field = null;
	private Button				m_save_OVOPattern_Button = null;
	private Button				m_save_JAVAPattern_Button = null;
	private Button				m_convert_Button = null;
	private Button				m_add_Button = null;
	private Button				m_paste_Button = null;
	private Button				m_edit_Button = null;
	private Button				m_remove_Button = null;
	private Button				m_load_Button = null;
	private Button				m_append_Button = null;
	private Button				m_saveToFile_Button = null;
	private Button				m_testLines_Button = null;
	private Button				m_close_Button = null;
	private CCombo				m_patternTypes_Combo = null;
	private List				m_patternList_List = null;
	private Text				m_description_Field = null;
	private Button				m_stoptestLines_Button = null;
	private Button				m_clearLines_Button = null;
	private Button				m_lineLimit_check = null;
	
	private Button m_resplit_Button;

	/**
	 * These names are stored as widget data, and the listeners read them back with getData() to
	 * tell the widgets apart, so each one has to stay unique.
	 */
	public static String			PATTERN_INPUT_FIELD_OVO ="pattern_input_field_ovo";
	public static String			PATTERN_INPUT_FIELD_JAVA ="pattern_input_field_java";
	public static String			BUTTON_SAVE_OVO_PATTERN ="button_save_ovo";
	public static String			BUTTON_SAVE_JAVA_PATTERN ="button_save_java";
	public static String			BUTTON_CONVERT ="button_convert";
	public static String			BUTTON_ADD ="button_add";
	public static String			BUTTON_PASTE ="button_paste";
	public static String			BUTTON_EDIT ="button_edit";
	public static String			BUTTON_REMOVE ="button_remove";
	public static String			BUTTON_LOAD ="button_load";
	public static String			BUTTON_APPEND ="button_append";
	public static String			BUTTON_SAVE_TO_FILE ="button_saveToFile";
	public static String			BUTTON_VALIDATE ="button_test";
	public static String			BUTTON_CLOSE ="button_close";
	public static String			BUTTON_RESPLIT ="button_resplit";
	public static String			CHECK_SELECT_ALL ="SELECT_ALL";
	
	public static String			PATTERN_TYPE ="pattern_type";
	public static String			PATTERN_ELEMENTS ="pattern_elements";
	public static String			DESCRIPTION_FIELD ="description_field";
	/**
	 * These two values are both the pattern type names and the combo entries, so the combo text
	 * can be copied straight into m_patternType.
	 */
	public static String			JAVA ="JAVA";
	public static String			OVO = "SIMPLIFIED";

	public static String			BUTTON_STOPTEST ="button_stoptest";
	public static String			BUTTON_CLEAR ="button_clear";
	/**
	 * The limit checkbox is a Button, so its events arrive in the Button branch of widgetSelected
	 * under this name.
	 */
	private static String			BUTTON_LIMIT = "button_limit";
	
	// indicates if the validation works with a limit for the number of possible matching lines
	// i.e. 20k: with default the validation can handle 20k lines
	private static int 				LINE_LIMIT = 20000;
	/**
	 * Follows the checkbox state and is read through hasLineLimitActive; it starts checked.
	 */
	private boolean					m_hasLineLimitActive = true;
	
	/**
	 * The order matters, because refreshPatternCombo selects index 0 for JAVA and index 1 for OVO.
	 */
	public static String[] 		m_pList = { JAVA,OVO };
	/**
	 * Parallel arrays filled by initPatternLists: entry i of a list array is the element shown in
	 * the list, and entry i of the matching desc array is the text refreshDescriptionField shows
	 * for it.
	 */
	public String[]				m_ovoList = null;
	public String[]				m_ovoDesc = null;
	public String[]				m_javaList = null;
	public String[]				m_javaDesc = null;

	/**
	 * A LinkedHashMap keeps insertion order, so the element list shows the entries in the order
	 * they are put here. Each key is the literal text appended to the Java field on double-click,
	 * and each value is its description.
	 */
	public static Map<String,String> m_javaPattern = new LinkedHashMap<String,String>();
	static {
		// chars
		m_javaPattern.put(".","Any character (may or may not match line terminators)");
		// Inside the Java string literal "\\d" is the two characters backslash and d, which is
		// exactly what gets appended to the pattern field.
		m_javaPattern.put("\\d","Any digit: [0-9]");
		m_javaPattern.put("\\D","Any non-digit: [^0-9]");
		m_javaPattern.put("\\s","Any whitespace character: [ \\t\\n\\x0B\\f\\r]");
		m_javaPattern.put("\\S","Any non-whitespace character: [^\\s]");
		m_javaPattern.put("\\w","Any word character (letter, digit, underscore): [a-zA-Z_0-9]");
		m_javaPattern.put("\\W","Any none-word character: [^\\w]");
		
		// character classes
		m_javaPattern.put("[abc]","a, b, or c (simple class)");
		m_javaPattern.put("[^abc]","Any character except a, b, or c (negation)");
		m_javaPattern.put("[a-zA-Z]","a through z  or A through Z, inclusive (range)");
		m_javaPattern.put("[a-d[m-p]]","a through d, or m through p: [a-dm-p] (union)");
		m_javaPattern.put("[a-z&&[def]]","d, e, or f (intersection)");
		m_javaPattern.put("[a-z&&[^bc]]","a through z, except for b and c: [ad-z] (subtraction)");
		m_javaPattern.put("[a-z&&[^m-p]]","a through z, and not m through p: [a-lq-z](subtraction)");
		
		// boundary matcher
		m_javaPattern.put("^","The beginning of a line");
		m_javaPattern.put("$","The end of a line");
		m_javaPattern.put("\\b","A word boundary");
		m_javaPattern.put("\\B","A non-word boundary");
		m_javaPattern.put("\\A","The beginning of the input");
		m_javaPattern.put("\\G","The end of the previous match");
		m_javaPattern.put("\\Z","The end of the input but for the final terminator, if any");
		m_javaPattern.put("\\z","The end of the input");
		
		// quotation
		m_javaPattern.put("\\Q","Nothing, but quotes all characters until \\E");
		m_javaPattern.put("\\E","Nothing, but ends quoting started by \\Q");

		m_javaPattern.put("[a-z]","Any lower case letter");
		m_javaPattern.put("[0-9a-fA-F]","any hexadecimal character");
		m_javaPattern.put("[^a-z]","Any character except a lower case letter");
		m_javaPattern.put("[^%0-9]","Any character except a digit or a % character");
		
		// Quantifier entries apply to whatever element comes before them, so appending one to an
		// empty field gives a pattern the validation rejects.
		m_javaPattern.put("+","One or more. i.e. \"\\s+\" matches one or more whitespace characters");
		m_javaPattern.put("*","zero or more. i.e. \"\\s*\" matches zero or more whitespace characters");
		m_javaPattern.put("?","zero or one. i.e. \"\\s?\" matches zero or one whitespace characters");
	}
	
	/**
	 * Elements of the simplified syntax, in the order shown in the list when the SIMPLIFIED type
	 * is active; keys and descriptions are used in the same way as m_javaPattern.
	 */
	public static Map<String,String> m_ovoPattern = new LinkedHashMap<String,String>();
	static {
		m_ovoPattern.put("<*>","Matches any string of zero or more arbitrary characters (including separators).");
		m_ovoPattern.put("<n*>","Matches a string of n arbitrary characters (including separators).");
		m_ovoPattern.put("<#>","Matches a sequence of one or more digits.");
		m_ovoPattern.put("<n#>","Matches a number composed of n digit.");
		m_ovoPattern.put("<_>","Matches a sequence of one or more field separators.");
		m_ovoPattern.put("<n_>","Matches a string of n separators.");
		m_ovoPattern.put("<@>","Matches any string that contains no separator characters, in other words, a sequence of one or more non-separators; this can be used for matching words.");
		m_ovoPattern.put("<*.var>","Writes the result of <*> into the variable 'var'. ");
		m_ovoPattern.put("<#.var>","Writes the result of <#> into the variable 'var'. ");
		m_ovoPattern.put("<@.var>","Writes the result of <@> into the variable 'var'. ");
		m_ovoPattern.put("<<#> -lt N>","A number less than N");
		m_ovoPattern.put("<<#> -le N>","A number less than or equal to N");
		m_ovoPattern.put("<<#> -gt N>","A number greater than N");
		m_ovoPattern.put("<<#> -ge N>","A number greater than or equal to N");
		m_ovoPattern.put("<<#> -eq N>","A number equal to N");
		m_ovoPattern.put("<<#> -ne N>","A number not equal to N");
		m_ovoPattern.put("<N -lt [<#>] -lt M>","A number between N and M");
		m_ovoPattern.put("<^javaPattern^>","Inject native java pattern");
	}
	
	/**
	 * initPatternLists and setPattern only fill fields and create no widgets, but they must run
	 * here because createDialogArea reads m_patternType and the list arrays while it builds the
	 * controls.
	 */
	public PatternValidationDialog(Shell parent,String pattern,FilterCondDetails fcd) {
		super(parent);
		// keep the reference to the calling object
		m_filterCondDetails = fcd;
		// window style and title
		setShellStyle(SWT.SHELL_TRIM);
		setTitle("  Pattern Validation (Simplified & Java)");
		initPatternLists();
		setPattern(pattern);
	}
	
	/**
	 * This override builds only the scrolled dialog area; the dialog's only button is the Close
	 * button that createDialogArea adds.
	 */
	@Override
	protected Control createContents(Composite parent) {
		m_parent = parent;
		m_parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Create the custom dialog area
		m_scrolledComp = new ScrolledComposite(m_parent, SWT.NONE);
		m_scrolledComp.setAlwaysShowScrollBars(false);
		m_scrolledComp.setExpandHorizontal(true);
		m_scrolledComp.setExpandVertical(true);
		m_scrolledComp.setLayout(new FillLayout(257));
		
		// Disposing the scrolled composite calls widgetDisposed, which disposes the widgets one by
		// one.
		m_scrolledComp.addDisposeListener(this);
		
		applyDialogFont(m_scrolledComp);
		// initializeDialogUnits records the font metrics that JFace's dialog-unit conversions use,
		// so it runs before the area's children are created.
		initializeDialogUnits(m_scrolledComp);

	    dialogArea = createDialogArea(m_scrolledComp);
		m_scrolledComp.setContent(dialogArea);
		// The minimum size is the area's preferred size, so the ScrolledComposite shows scrollbars
		// once the shell is smaller than the content.
		m_scrolledComp.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));		
		return m_parent;
	}

	/**
	 * Builds a two-column grid: the input fields and the line table on the left, the type chooser
	 * on the right, and the results area and Close button below. createTableSection must run
	 * before the first validatePattern call, because it creates m_patternMatching, and
	 * createPatternTypeSection must run before refreshPatternList.
	 */
	protected Control createDialogArea(Composite scrolledComposite) {

		GridData gdData  = null;
		GridLayout gdLayout = null;
		m_guiElements = new GUIDisplayElements();

		// parent composite for this view
		m_parentComp = new Composite(scrolledComposite, SWT.NONE);
		gdLayout = new GridLayout(2,false);
		gdLayout.marginBottom = 10;
		gdLayout.marginRight = 10;
		gdLayout.marginLeft = 10;
		
		m_parentComp.setLayout(gdLayout);
		m_parentComp.setBackground(BMUI.color_grey);

		// comp for left side
		m_leftComp = new Composite(m_parentComp, SWT.NONE);
		m_leftComp.setLayout(new GridLayout(1,false));
		m_leftComp.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		m_leftComp.setBackground(BMUI.color_grey);
		
		// comp for right side
		m_rightComp = new Composite(m_parentComp, SWT.NONE);
		gdLayout = new GridLayout(1,false);
		gdLayout.marginRight = 10;
		gdLayout.marginLeft = 10;
		gdLayout.marginHeight = 15;
		m_rightComp.setLayout(gdLayout);
		m_rightComp.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false));
		m_rightComp.setBackground(BMUI.color_grey);
		
		// create the single gui Elements
		createPatternInputSection(m_leftComp);
		createTableSection(m_leftComp);
		createPatternTypeSection(m_rightComp);
		// The results area is added to the outer grid, not to a column composite, so it spans the
		// full width under both sides.
		createResultsArea(m_parentComp);
			
		// close button
		m_close_Button = m_guiElements.addButton(m_parentComp, BUTTON_CLOSE, " Close ", true, 90, 20, 20, this);
		gdData = (GridData)m_close_Button.getLayoutData();
		gdData.horizontalSpan = 2;
		gdData.horizontalAlignment = SWT.RIGHT;
		gdData.grabExcessHorizontalSpace = true;
		
		// validate the initial pattern
		if ( (m_patternType).equalsIgnoreCase(OVO)) {
			validatePattern(m_patternOVO,OVO);
		} else {
			validatePattern(m_patternJAVA,JAVA);
		}
		refreshPatternList();
		refreshDescriptionField();
		checkButtonStatus();
		
		// Focus is set again here because the fields now hold their validated state.
		if (m_patternType.equals(OVO)) {
			m_pattern_inputField_OVO.setFocus();
		} else if (m_patternType.equals(JAVA)) {
			m_pattern_inputField_JAVA.setFocus();
		}
		return m_parentComp;
	}
	
	
	/**
	 * Lays out a four-column grid with one row per syntax (label, status icon, input field, save
	 * button) and the convert button spanning all four columns between the rows. The icons start
	 * grey until validatePattern replaces them.
	 */
	public void createPatternInputSection(Composite parent ) {
		// Pattern input segment
		GridData gdData = null;
		patternInputComp = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout(4,false);
		gl.marginWidth = 0;
		patternInputComp.setLayout(gl);
		patternInputComp.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		patternInputComp.setBackground(BMUI.color_grey);
		
		// OVO Pattern
		m_guiElements.addTextField(patternInputComp, null, "Simplified Pattern:", 1, 1, 5 , 0, BMUI.font_arial8_bold);
		m_validateIcon_OVO = new Label(patternInputComp,1);
		m_validateIcon_OVO.setImage(BMUI.IMAGE_ICON_GREY);
		// Passing this as the listener makes each keystroke call modifyText, which revalidates the
		// pattern.
		m_pattern_inputField_OVO = m_guiElements.addInputFieldSingle(patternInputComp, PATTERN_INPUT_FIELD_OVO, null, m_patternOVO, 1, 1, 0, 5, 100, this);
		((GridData)m_pattern_inputField_OVO.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_pattern_inputField_OVO.getLayoutData()).grabExcessHorizontalSpace=true;
		
		m_save_OVOPattern_Button = m_guiElements.addButton(patternInputComp, BUTTON_SAVE_OVO_PATTERN, " Save Simplified Pattern ", true, 100, 20, 5, this);
		
		if (m_filterCondDetails == null) {
			m_save_OVOPattern_Button.setVisible(false);
		}

		// The span of 4 puts the convert button on its own row between the simplified and Java
		// rows.
		m_convert_Button = m_guiElements.addButton(patternInputComp, BUTTON_CONVERT, " Convert Simplified -> JAVA ", true, 160, 20, 1, this);
		gdData = (GridData)m_convert_Button.getLayoutData();
		gdData.horizontalSpan=4;
		gdData.horizontalAlignment=SWT.CENTER;
		
		// Java Pattern
		m_guiElements.addTextField(patternInputComp, null, "JAVA Pattern:    ", 1, 1, 5, 0, BMUI.font_arial8_bold);
		m_validateIcon_JAVA = new Label(patternInputComp,1);
		m_validateIcon_JAVA.setImage(BMUI.IMAGE_ICON_GREY);
		m_pattern_inputField_JAVA = m_guiElements.addInputFieldSingle(patternInputComp, PATTERN_INPUT_FIELD_JAVA, null, m_patternJAVA, 1, 1, 0, 5, 100, this);
		((GridData)m_pattern_inputField_JAVA.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_pattern_inputField_JAVA.getLayoutData()).grabExcessHorizontalSpace=true;
		m_save_JAVAPattern_Button = m_guiElements.addButton(patternInputComp, BUTTON_SAVE_JAVA_PATTERN, " Save JAVA Pattern ", true, 100, 20, 5, this);
		((GridData)m_save_JAVAPattern_Button.getLayoutData()).horizontalAlignment=SWT.FILL;
		if (m_filterCondDetails == null) {
			m_save_JAVAPattern_Button.setVisible(false);
		}
		
		if (m_patternType.equals(OVO)) {
			m_pattern_inputField_OVO.setFocus();
		} else {
			m_pattern_inputField_JAVA.setFocus();
		}
	}
	
	/**
	 * Builds the line-editing buttons, the virtual multi-select table with its Status, Time and
	 * Text columns, the progress bar, the line counter with the limit checkbox, and the test
	 * buttons. It also creates m_tableViewer and m_patternMatching, which every later table
	 * operation goes through, and returns the table.
	 */
	public Table createTableSection(Composite parent) {
		// Add, Edit, Delete and Save Table Buttons
		m_compBtn1 = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout(7,false);
		gl.marginWidth = 0;
		gl.marginTop = 10;
		gl.horizontalSpacing = 3;
		m_compBtn1.setLayout(gl);
		m_compBtn1.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,1,1));

		m_edit_Button = m_guiElements.addButton(m_compBtn1, BUTTON_EDIT, " Edit Line ", false, 90, 20, 20, this);
		m_edit_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		m_add_Button = m_guiElements.addButton(m_compBtn1, BUTTON_ADD, " Append Line ", true, 90, 20, 20, this);
		m_add_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		m_paste_Button = m_guiElements.addButton(m_compBtn1, BUTTON_PASTE, " Paste ", true, 90, 20, 20, this);
		m_paste_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));

		// load button
		m_load_Button = m_guiElements.addButton(m_compBtn1, BUTTON_LOAD, " Load From File ", true, 90, 20, 20, this);
		m_load_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		// append button
		m_append_Button = m_guiElements.addButton(m_compBtn1, BUTTON_APPEND, " Append From File ", true, 90, 20, 20, this);
		m_append_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));

		m_saveToFile_Button = m_guiElements.addButton(m_compBtn1, BUTTON_SAVE_TO_FILE, " Save To File ", false, 90, 20, 20, this);
		m_saveToFile_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		m_resplit_Button = m_guiElements.addButton(m_compBtn1, BUTTON_RESPLIT, " Re-split ", false, 90, 20, 20, this);
		m_resplit_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		GridData gdList = new GridData(SWT.FILL,SWT.FILL,true,true,1,1);
		gdList.heightHint = 250;
		// SWT.MULTI allows several rows to be selected, which removeLines and the plural "Remove
		// Lines" label rely on.
		Table table = new Table(parent,SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		table.setHeaderVisible(true); 
		table.setLinesVisible(true); 
		table.setLayoutData(gdList);
		table.addSelectionListener(this);
		table.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// do nothing
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Plain Delete removes the selected lines; with Ctrl held down the key does
				// nothing here.
				if (e.keyCode == SWT.DEL && (e.stateMask & SWT.CTRL) == 0) {
					removeLines();
				}
			}
			
		});

		m_tableViewer = new TableViewer(table);
		// PatternMatching gets both the viewer and this dialog, so it can work on the table rows
		// and reach the IPatternValidation callbacks.
		m_patternMatching = new PatternMatching(m_tableViewer,this);
		 
		// The row text is read back through PatternMatching.COLUMN_TEXT, so the column order here
		// has to match what PatternMatching expects.
		TableColumn col = new TableColumn(table, SWT.NONE); 
		col.setWidth(25); 
		col.setText("Status"); 
		col.setToolTipText("Validation Status (true|false)");

		TableColumn col2 = new TableColumn(table, SWT.RIGHT); 
		col2.setWidth(30);
		col2.setText("Time(nanoSec)");
		col2.setToolTipText("Processing Time in nano seconds");

		TableColumn col3 = new TableColumn(table, SWT.NONE);
		col3.setWidth(550);
		col3.setText("Text"); 
		col3.setToolTipText("Text to validate");
		
		m_bottomComp = new Composite(parent,SWT.NONE);
		gl = new GridLayout(2,false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_bottomComp.setLayout(gl);
		m_bottomComp.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		
		// initially disabled, will be enabled if validation starts
		m_progressBar = new ProgressBar(m_bottomComp, SWT.HORIZONTAL);
		// The bar stays disabled until validateLines starts a full run, enables it and sets its
		// maximum to the row count.
		m_progressBar.setEnabled(false);
		GridData ldp = new GridData(SWT.FILL,SWT.TOP,true,false);
		ldp.heightHint = 10;
		m_progressBar.setLayoutData(ldp);
		
		m_lineCountComp = new Composite(m_bottomComp,SWT.NONE);
		gl = new GridLayout(2,false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginLeft = 10;
		gl.horizontalSpacing = 0;
		m_lineCountComp.setLayout(gl);
		m_lineCountComp.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,1,2));
		
		// number of lines
		m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null,"Current Lines:", 1, 1, 0, 0, null);
		m_lineCount_field = m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null,"0", 1,1,0, 0, null);
		((GridData)m_lineCount_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData)m_lineCount_field.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData)m_lineCount_field.getLayoutData()).widthHint = 42;

		// line count checkbox
		m_lineLimit_check = m_guiElements.addCheckbox(m_lineCountComp, BUTTON_LIMIT, "Set Limit to " + LINE_LIMIT, m_hasLineLimitActive, 2, 1, 0, this);

		
		// Test Buttons
		m_compBtn2 = new Composite(m_bottomComp,SWT.NONE);
		gl = new GridLayout(4,true);
		gl.marginWidth = 0;
		gl.horizontalSpacing = 3;
		gl.marginTop = 10;
		m_compBtn2.setLayout(gl);
		m_compBtn2.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,1,1));

		// test button
		m_testLines_Button = m_guiElements.addButton(m_compBtn2, BUTTON_VALIDATE, " Validate All Lines ", false, 90, 20,0, this);
		m_testLines_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));

		
		// stoptest button
		m_stoptestLines_Button = m_guiElements.addButton(m_compBtn2, BUTTON_STOPTEST, " Stop Validation ", false, 90, 20,0, this);
		m_stoptestLines_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));

		// remove button
		m_remove_Button = m_guiElements.addButton(m_compBtn2, BUTTON_REMOVE, " Remove Line ", false, 90, 20, 0, this);
		m_remove_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		
		// clear button
		m_clearLines_Button = m_guiElements.addButton(m_compBtn2, BUTTON_CLEAR, " Clear All Lines ", false, 90, 20, 0, this);
		m_clearLines_Button.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));

		
		return table;
	}
	
	/**
	 * Fills the right column with the type combo, which starts at m_patternType, the element list
	 * and a read-only description box. The list stays empty here and is filled by
	 * refreshPatternList.
	 */
	public void createPatternTypeSection(Composite parent) {
		// Pattern Type Selection - and pattern List and Desc
		m_guiElements.addTextField(parent, null, "Select Pattern Type:", 1, 1, 0, 0, BMUI.font_arial8_bold);
		m_patternTypes_Combo = m_guiElements.addDropDown(parent, 
														PATTERN_TYPE, 
														null, 									// tooltiptext
														m_pList, 								// list of values on selection
														m_patternType,							// initial selection 
														null,									// additional interceptor	
														1, 										// column span
														1, 										// row span 
														0, 										// #chars
														5, 										// indentation in pixels
														this);									// modify listener
		m_patternTypes_Combo.setBackground(BMUI.color_normal);
		m_patternTypes_Combo.setFont(BMUI.font_arial8_bold);
		GridData gdData = (GridData)m_patternTypes_Combo.getLayoutData();
		gdData.verticalAlignment = SWT.TOP;
		gdData.widthHint = 130;
		
		// Pattern Element List
		m_guiElements.addTextField(parent, null, "Pattern Elements:", 7, 1, 10, 0, BMUI.font_arial8_bold);
		// Passing this as the listener sends single clicks to widgetSelected, which updates the
		// description, and double-clicks to widgetDefaultSelected, which inserts the element.
		m_patternList_List = m_guiElements.addList(parent, PATTERN_ELEMENTS, null, null, 1, 1, 215, 135, 1, this);
		
		// Pattern Description
		m_guiElements.addTextField(parent, null, "Description:", 7, 1, 10, 0, BMUI.font_arial8_bold);
		m_description_Field = m_guiElements.addMultiLineFieldReadOnlyWrap(parent, 
																		  DESCRIPTION_FIELD, 
																		  null, 											// tooltip 
																		  null,												// initial text 
																		  1, 												// columnSpan
																		  1,												// rowSpan
																		  100,												// width hint
																		  127,												// height hint
																		  0,												// indent
																		  1);											    // style hint
	}
	
	public void createResultsArea(Composite comp) {
		// Results
		m_guiElements.addTextField(comp, null, "Results", 7, 1, 3, 0, BMUI.font_arial8_bold);
		// Multi-line field where validateLines writes the variables captured from a single-line
		// match; it stretches vertically to fill the remaining height.
		m_result_field = m_guiElements.addInputFieldMultiLine(comp, "RESULTSAREA", null, "", 7, 2, 80, 100, 0, 3, this);
		((GridData)m_result_field.getLayoutData()).verticalAlignment=SWT.FILL;
		((GridData)m_result_field.getLayoutData()).grabExcessVerticalSpace = true;
	}
	
	/**
	 * Copies each static map into its two parallel arrays in iteration order, so for example
	 * m_javaList[0] is "." and m_javaDesc[0] is its description. If a map is empty, its arrays
	 * stay null.
	 */
	public void initPatternLists() {
		// build JAVA Drawdown list (m_javaList,m_javaDesc)
		int index = 0;
		int size = 0;

		size = m_javaPattern.size();
		if (size > 0) {
			m_javaList = new String[size];
			m_javaDesc = new String[size];
			Set<Map.Entry<String,String>> set = m_javaPattern.entrySet();
			Iterator<Map.Entry<String,String>> i = set.iterator();
			while(i.hasNext()) {
				Map.Entry<String,String> me = i.next();
				m_javaList[index] = me.getKey();
				m_javaDesc[index] = me.getValue();
				index++;
			}
		}
		
		// build OVO Pattern List (m_ovoList,m_ovoDesc)
		size = m_ovoPattern.size();
		if (size > 0) {
			m_ovoList = new String[size];
			m_ovoDesc = new String[size];
			index = 0;
			Set<Map.Entry<String,String>> set = m_ovoPattern.entrySet();
			Iterator<Map.Entry<String,String>> i = set.iterator();
			while(i.hasNext()) {
				Map.Entry<String,String> me = i.next();
				m_ovoList[index] = me.getKey();
				m_ovoDesc[index] = me.getValue();
				index++;
			}	
		}
	}
	
	/**
	 * The type is decided only while m_patternType is null, that is on the call from the
	 * constructor. The "java=" prefix is found without regard to case, so "Java=\d+" gives type
	 * JAVA and pattern "\d+". Any other string is taken whole as a simplified pattern. Later calls
	 * keep the existing type and only replace the stored pattern of that type.
	 */
	public void setPattern(String pattern) {
		if (m_patternType == null) {
			if (pattern.toLowerCase().startsWith("java=")) {
				m_patternType = JAVA;
				pattern = pattern.substring("java=".length());
			} else {
				m_patternType = OVO;
			}
		} 
		
		// set the received pattern with the defined type
		if (m_patternType.equals(JAVA)) {
			m_patternJAVA = pattern;
		} else if (m_patternType.equals(OVO)) {
			m_patternOVO = pattern;
		}
	}

	
	
	/**
	 * A null pattern is treated as empty, and an empty pattern always counts as invalid, whatever
	 * PatternMatching returns. The call also makes patternType the active type. The save button is
	 * enabled first and disabled again on failure, so it ends up enabled only for a valid,
	 * non-empty pattern.
	 */
	public void validatePattern(String patternNew, String patternType) {
		if (patternNew == null) {
			patternNew = "";
		}
		int length = patternNew.length();
		boolean isValidated = false;
		isValidated = m_patternMatching.validatePattern(patternNew, patternType);
		
		m_patternType = patternType;
		if (patternType.equals(OVO)) {
			m_guiElements.enableField(m_save_OVOPattern_Button, true);
			if (length > 0 && isValidated) { 
				m_patternOVO = patternNew;
				m_isValidated_OVO = true;						// pattern valid
				m_validateIcon_OVO.setImage(BMUI.IMAGE_ACCEPT_GREEN);
				m_pattern_inputField_OVO.setBackground(BMUI.defaultBackground);
			} else {
				m_patternOVO = "";
				m_isValidated_OVO = false;
				m_validateIcon_OVO.setImage(BMUI.IMAGE_CANCEL_ROUND);
				m_pattern_inputField_OVO.setBackground(BMUI.color_critical);
				m_guiElements.enableField(m_save_OVOPattern_Button, false);
			}
		} else if (patternType.equals(JAVA)) {
			m_guiElements.enableField(m_save_JAVAPattern_Button, true);
			if (length > 0 && isValidated) { 
				// if pattern start with java= remove it!
				if (patternNew.toLowerCase().startsWith("java=")) {
					m_patternJAVA = patternNew.substring("java=".length());
				} else {
					m_patternJAVA = patternNew;
				}
				m_isValidated_JAVA = true;						// pattern valid
				m_validateIcon_JAVA.setImage(BMUI.IMAGE_ACCEPT_GREEN);
				m_pattern_inputField_JAVA.setBackground(BMUI.defaultBackground);
			} else {
				m_patternJAVA = "";
				m_isValidated_JAVA = false;
				m_validateIcon_JAVA.setImage(BMUI.IMAGE_CANCEL_ROUND);
				m_pattern_inputField_JAVA.setBackground(BMUI.color_critical);
				m_guiElements.enableField(m_save_JAVAPattern_Button, false);
			}
		}
	}
	
	/**
	 * Builds a PatternB from the stored, already validated pattern of the active type, with Java
	 * patterns prefixed by "java=". ALL_LINES schedules a background HelperJob over the table and
	 * returns at once. SINGLE_LINE checks the first selected row and also matches it inline to
	 * fill the results field.
	 */
	public void validateLines(String type) {
		PatternB pattern = null;
		try {
			if (m_patternType.equals(JAVA)) {
				pattern = new PatternB("java="+m_patternJAVA);
			} else if (m_patternType.equals(OVO)) {
				pattern = new PatternB(m_patternOVO);
			}

			if (type.equals(PatternMatching.ALL_LINES)) {
				Table table = m_tableViewer.getTable(); 
				// An empty table starts no run, so m_isRunning stays false and the progress bar
				// stays disabled.
				if (table != null && table.getItemCount() > 0) {
					m_isRunning = true;
					cleanImages();
					m_progressBar.setEnabled(true);
					// One progress step per row, for example a maximum of 350 when the table holds
					// 350 lines.
					m_progressBar.setMaximum(table.getItemCount());
					
					HelperJob hj = new HelperJob("PatternValidation",0,table,pattern,this,PATTERNVDIALOG);
					Repository.getUIJobManager().schedule(hj);
				}
			} else if (type.equals(PatternMatching.SINGLE_LINE) ) {
				// Only the first selected row is checked, even when several are selected.
				TableItem[] tableItems = m_tableViewer.getTable().getSelection();
				String line = tableItems[0].getText(PatternMatching.COLUMN_TEXT);
				// The status update for the row is handed to a HelperJob, separate from the inline
				// match below that feeds the results field.
				checkTableItem(tableItems[0], pattern);
				if (m_patternType.equals(OVO)) {
					boolean match = true;
					StringBuffer result = new StringBuffer();
					PatternMatchResult matchesR = pattern.matchesR(line);
					match = matchesR.isMatch();
					if (match) {
						Map<String, String> m = matchesR.getVariableMap();
						if (m.size() > 0) {
							Iterator<Map.Entry<String, String>> iterator = m.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, String> entry = iterator.next();
								String key   = entry.getKey();
								// Variable names containing "$$" are left out of the output; any
								// other variable is shown as, for example, "<$host>=srv1" when
								// variable host captured srv1.
								if (key.indexOf("$$") != -1 ) { // skip all internally defined variables to display
									continue;
								}
								String value = entry.getValue();
								result.append("<$").append(key).append(">=").append(value).append("\n");
							}
						} else {
							result.append("No variables defined!");
						}
						m_result_field.setText(result.toString());
					} else {
						// A line that does not match clears the results field, so old variables
						// from an earlier line never stay on screen.
						m_result_field.setText("");
					}
				} else if (m_patternType.equals(JAVA)) {
					String result = "";
					PatternMatchResult matchesR = pattern.matchesR(line);
					if (matchesR.isMatch()) {
						if (matchesR.getVariableMap().size() != 0) {
							// Group names are sorted so the output order does not depend on the
							// map's iteration order, giving lines such as "1 = abc".
							java.util.List<String> varNames = new ArrayList<String>(matchesR.getVariableMap().keySet());
							Collections.sort(varNames);
							StringBuffer sb = new StringBuffer();
							Iterator<String> it = varNames.iterator();
							while (it.hasNext()) {
								String var = it.next();
								Object value = matchesR.getVariableMap().get(var);
								if (var == null) {
									var = "";
								}
								sb.append(var)
									.append(" = ").append(value).append('\n');
							}
							result = sb.toString();
						} else {
							result = "No capturing group(s) defined";
						}
					}
					// Carriage returns are removed so captured Windows line endings do not show up
					// as stray characters in the results field.
					m_result_field.setText(result.replace("\r",""));
				}
			}
			m_patternMatching.setStatus(false);
		} catch (RuntimeException e) {
			new ShowMessageBox("Warning", e.getMessage(), SWT.ICON_WARNING);
		} catch (Throwable e) {
			RTLogger.print(5, "PatternValidationDialog: validation error");
		}
	}
	
	/**
	 * Schedules a HelperJob for a single table row with the given pattern on the UI job manager;
	 * it does not wait for the job.
	 */
	private void checkTableItem(final TableItem item,final PatternB patternObj)  {
		HelperJob hj = new HelperJob("PatternValidation",item,patternObj);
		Repository.getUIJobManager().schedule(hj);
	}

	/**
	 * Translates the last valid simplified pattern with PatternB.getJavaPattern. setText on the
	 * Java field fires modifyText, which validates the Java text and stores it as m_patternJAVA.
	 * The combo, element list and description are then switched to the Java entries.
	 */
	protected void convertToJava() {
		m_patternType = JAVA;
		PatternB pt = new PatternB(m_patternOVO);
		m_patternJAVA = pt.getJavaPattern();
		m_pattern_inputField_JAVA.setText(m_patternJAVA);
		refreshPatternCombo();
		refreshPatternList();
		refreshDescriptionField();
	}
	
	/**
	 * After PatternMatching removes the selected rows, the counter and button states are refreshed
	 * so edit and remove turn off once the selection is gone.
	 */
	private void removeLines() {
		m_patternMatching.removeLines();
		updateLineCount();
		checkButtonStatus();
	}
	
	/**
	 * Saves the raw trimmed field text, not the stored validated string, and adds the "java="
	 * prefix to Java patterns, the same format setPattern reads, so "\d+" is saved as "java=\d+".
	 * okPressed closes the dialog with the OK return code.
	 */
	protected void savePattern(String patternType) {
		String patternStr = "";
		if (patternType.equals(JAVA)) {
			patternStr = "java="+m_pattern_inputField_JAVA.getText().trim();
		} else if (patternType.equals(OVO)) {
			patternStr = m_pattern_inputField_OVO.getText().trim();
		}
		
		if (m_filterCondDetails != null) {
			// set the new filter pattern
			m_filterCondDetails.setPattern(patternStr);
		}
		super.okPressed();
	}

	// Helpers
	public void refreshPatternCombo() {
		if (m_patternType.equals(JAVA)) {
			m_patternTypes_Combo.select(0);
		} else if(m_patternType.equals(OVO)) {
			m_patternTypes_Combo.select(1);
		}
	}
	
	/**
	 * Replaces the list items with the elements of the active syntax and selects the first one, so
	 * refreshDescriptionField always finds a selected index afterwards.
	 */
	public void refreshPatternList() {
		if (m_patternType.equals(JAVA)) {
			m_patternList_List.removeAll();
			m_patternList_List.setItems(m_javaList);
			m_patternList_List.select(0);
		} else if(m_patternType.equals(OVO)) {
			m_patternList_List.removeAll();
			m_patternList_List.setItems(m_ovoList);
			m_patternList_List.select(0);
		}
	}
	
	/**
	 * Chooses the description array by the combo text rather than m_patternType; the index lines
	 * up because the list items came from the array of the same position. For example, index 2 in
	 * Java mode shows m_javaDesc[2], "Any non-digit: [^0-9]".
	 */
	public void refreshDescriptionField() {
		m_description_Field.setText("");
		int index = m_patternList_List.getSelectionIndex();
		if ((index > -1) && (m_patternTypes_Combo.getText()).equals(JAVA)) {
			m_description_Field.setText(m_javaDesc[index]);
		} else if ((index > -1) && (m_patternTypes_Combo.getText()).equals(OVO)) {
			m_description_Field.setText(m_ovoDesc[index]);
		}
	}
	
	/**
	 * Reports whether the line limit checkbox is ticked; it follows m_hasLineLimitActive.
	 */
	public boolean hasLineLimitActive() {
		return m_hasLineLimitActive;
	}
	
	public int getLineLimit() {
		return LINE_LIMIT;
	}
	
	/**
	 * Shows the table's current row count; any failure while reading or writing the widgets is
	 * only logged.
	 */
	public void updateLineCount() {
		try {
			m_lineCount_field.setText(""+m_tableViewer.getTable().getItemCount());
		} catch (Exception e) {
			RTLogger.print(1, "", e);
		}
	}
	
	/**
	 * Turns off every action button before loading, appending or a full validation; a later
	 * checkButtonStatus call, such as the one in setStopped, restores them from the current state.
	 */
	public void disableAllButtons() {
		m_guiElements.enableField(m_save_OVOPattern_Button, false);
		m_guiElements.enableField(m_save_JAVAPattern_Button, false);
		m_guiElements.enableField(m_convert_Button, false);
		m_guiElements.enableField(m_edit_Button, false);
		m_guiElements.enableField(m_add_Button, false);
		m_guiElements.enableField(m_remove_Button, false);
		m_guiElements.enableField(m_load_Button, false);
		m_guiElements.enableField(m_append_Button, false);
		m_guiElements.enableField(m_saveToFile_Button, false);
		m_guiElements.enableField(m_testLines_Button, false);
		m_guiElements.enableField(m_clearLines_Button, false);
		m_guiElements.enableField(m_paste_Button, false);
		m_guiElements.enableField(m_stoptestLines_Button, false);
		m_guiElements.enableField(m_resplit_Button, false);
	}
	
	/**
	 * Works out the enabled state of each control from the current state: the stop button only
	 * while a run is active, paste only while none is; only the active type's field is editable;
	 * save and convert need a validated, non-blank pattern. With 0 rows only add, load and append
	 * work, re-split needs at least 2 rows, and edit and remove need a selected row. Exceptions
	 * are swallowed, so the method can be called even while widgets are being torn down.
	 */
	public void checkButtonStatus() {
		try {
			m_guiElements.enableField(m_stoptestLines_Button, m_isRunning);
			m_guiElements.enableField(m_paste_Button, !m_isRunning);
			
			if (m_patternType.equals(OVO)) {
				int ovoPatternLength = m_pattern_inputField_OVO.getText().trim().length();
				// enable OVO Pattern field
				m_guiElements.enableField(m_pattern_inputField_OVO, true);
				if (m_isValidated_OVO && ovoPatternLength > 0) { 
					m_guiElements.enableField(m_save_OVOPattern_Button, true);
					m_guiElements.enableField(m_convert_Button, true);
				} else {
					m_guiElements.enableField(m_save_OVOPattern_Button, false);
					m_guiElements.enableField(m_convert_Button, false);
				}
				// disable JAVA Pattern field
				m_guiElements.enableField(m_pattern_inputField_JAVA, false);
				m_guiElements.enableField(m_save_JAVAPattern_Button, false);
			} 
			else if (m_patternType.equals(JAVA)) {
				int javaPatternLength = m_pattern_inputField_JAVA.getText().trim().length();
				// enable JAVA Pattern field
				m_guiElements.enableField(m_pattern_inputField_JAVA, true);
				// enable save JAVA pattern if inputField is valid
				if (m_isValidated_JAVA && javaPatternLength > 0) {
					m_guiElements.enableField(m_save_JAVAPattern_Button, true);
				} else {
					m_guiElements.enableField(m_save_JAVAPattern_Button, false);
				}
				// disable OVO Pattern field
				m_guiElements.enableField(m_pattern_inputField_OVO, false);
				m_guiElements.enableField(m_save_OVOPattern_Button, false);
				m_guiElements.enableField(m_convert_Button, false);
				
			}
			
			if (m_tableViewer != null) {
				Table table = m_tableViewer.getTable();
				// just proceed if not disposed (i.e. mainwindow is closed while thread is running)
				if (table == null || table.isDisposed()) { 
					return;
				}
				int numOfItems = table.getItemCount();
				int selIndex = table.getSelectionIndex();
				if (numOfItems == 0) {			
					m_guiElements.enableField(m_edit_Button, false);
					m_guiElements.enableField(m_add_Button, true);
					m_guiElements.enableField(m_remove_Button, false);
					m_guiElements.enableField(m_load_Button, true);
					m_guiElements.enableField(m_append_Button, true);
					m_guiElements.enableField(m_saveToFile_Button, false);
					m_guiElements.enableField(m_testLines_Button, false);
					m_guiElements.enableField(m_clearLines_Button, false);
					m_guiElements.enableField(m_resplit_Button, false);
				} 
				
				else if (numOfItems == 1) {
					m_guiElements.enableField(m_add_Button, true);
					m_guiElements.enableField(m_load_Button, true);
					m_guiElements.enableField(m_append_Button, true);
					m_guiElements.enableField(m_saveToFile_Button, true);
					m_guiElements.enableField(m_testLines_Button, true);
					m_guiElements.enableField(m_clearLines_Button, true);
					m_guiElements.enableField(m_resplit_Button, false);
					if (selIndex != -1) {			
						m_guiElements.enableField(m_edit_Button, true);
						m_guiElements.enableField(m_remove_Button, true);
					} else {
						m_guiElements.enableField(m_edit_Button, false);
						m_guiElements.enableField(m_remove_Button, false);
					}
				} 
				
				else if (numOfItems > 1) {
					m_guiElements.enableField(m_add_Button, true);
					m_guiElements.enableField(m_load_Button, true);
					m_guiElements.enableField(m_append_Button, true);
					m_guiElements.enableField(m_saveToFile_Button, true);
					m_guiElements.enableField(m_testLines_Button, true);
					m_guiElements.enableField(m_clearLines_Button, true);
					m_guiElements.enableField(m_resplit_Button, true);
					if (selIndex != -1) {			
						m_guiElements.enableField(m_edit_Button, true);
						m_guiElements.enableField(m_remove_Button, true);
					} else {
						m_guiElements.enableField(m_edit_Button, false);
						m_guiElements.enableField(m_remove_Button, false);
					}
				}

				// The label follows the selection size, for example " Remove Lines " with 3 rows
				// selected and " Remove Line " with 1.
				if (m_remove_Button != null) {
					int selCount = table.getSelectionCount();
					if (selCount > 1) {
						m_remove_Button.setText(" Remove Lines ");
					} else {
						m_remove_Button.setText(" Remove Line ");
					}
				}
				
			}
		} catch (Exception e) {
			// do nothing
		}
	}
		
	/**
	 * clean all images (check and unchecked)
	 */
	private void cleanImages() {	
		// Clears the per-row status through PatternMatching and rewinds the progress bar before a
		// new full run.
		m_patternMatching.clearStatus();
		if (m_progressBar.getSelection() != 0) {
			m_progressBar.setSelection(0);
		}
	}
		
	/*********************************************************************************************************
	 * 																										 *
	 * interface implementation																				 *
	 * 																										 *
	 *********************************************************************************************************/
	
    public void modifyText(ModifyEvent e) {
		// The field is identified by the name stored as its data. Any edit during a run sets
		// m_isCanceled, and clears the table selection and the results, because they belong to the
		// old pattern. The field's text is then revalidated as the active type, and the button
		// states are recomputed. Errors in the simplified branch are swallowed.
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text field = (Text)obj;
			String fieldName = (String)field.getData();
			
			if (PATTERN_INPUT_FIELD_OVO.equals(fieldName)) {
				try  {
					if (m_isRunning) {
						m_isCanceled = true;
					}
					m_patternType = OVO;
					m_pattern_inputField_JAVA.setBackground(BMUI.defaultBackground);
					m_tableViewer.getTable().deselectAll();
					m_result_field.setText("");
					validatePattern(m_pattern_inputField_OVO.getText().trim(),m_patternType);
					checkButtonStatus();
				} catch (Throwable th) {
					
				}
			} else if (PATTERN_INPUT_FIELD_JAVA.equals(fieldName)) {
				if (m_isRunning) {
					m_isCanceled = true;
				}
				m_patternType = JAVA;
				m_pattern_inputField_JAVA.setBackground(BMUI.defaultBackground);
				m_tableViewer.getTable().deselectAll();
				m_result_field.setText("");
				validatePattern(m_pattern_inputField_JAVA.getText().trim(),m_patternType);				
				checkButtonStatus();
				
			}
		}

	}
	
	/**
	 * handles the doubleclick to edit mode for the Table
	 * The Detailsview updates the table line 
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// A double-click on a table row opens the line editor and rechecks the row if an edit came
		// back. A double-click on a pattern element appends its text to the active field, and that
		// append fires modifyText, which revalidates the pattern.
		Object obj = e.getSource();
		if (obj instanceof Table) {
			TableItem tableItem = m_patternMatching.editLine();
			if (tableItem != null) {
				validateLines(PatternMatching.SINGLE_LINE);	
			}
		} else if (obj instanceof List) {
			List list = (List)obj;
			String name = (String)list.getData();
			// insert selection in text field
			if (PATTERN_ELEMENTS.equals(name)) {
				String[] selection = list.getSelection();
				if (selection[0] != null && selection[0] != "") {
					if (m_patternType.equals(JAVA) ) {
						// A leading "java=" typed into the Java field is removed before the
						// element is appended.
						if (m_pattern_inputField_JAVA.getText().toLowerCase().startsWith("java=")) {
							m_pattern_inputField_JAVA.setText(m_pattern_inputField_JAVA.getText().substring("java=".length()));
						}
						m_pattern_inputField_JAVA.append(selection[0]);
					} else if (m_patternType.equals(OVO)) { 
						m_pattern_inputField_OVO.append(selection[0]);
					}		
					refreshDescriptionField();
				}
			}
		}

	}

	/**
	 * handles the selection events of the buttons, the table, the list and the combo
	 */
	public void widgetSelected(SelectionEvent e) {
		// Sends each event by source type, and for buttons by the name stored in their data; the
		// order of the checks does not matter because the names are distinct.
		Object obj = e.getSource();
		if (obj instanceof Button) {
			Button b = (Button)obj;
			String buttonName = (String)b.getData();
			if (buttonName.equals(BUTTON_SAVE_OVO_PATTERN)) {
				savePattern(OVO);
			} else if (buttonName.equals(BUTTON_SAVE_JAVA_PATTERN)) {
				savePattern(JAVA);
			} else if (buttonName.equals(BUTTON_CONVERT)) {
				convertToJava();	
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_ADD)) {
				// A newly added line is checked right away with the single-line path before the
				// counter and buttons are updated.
				TableItem tableItem = m_patternMatching.addNewLine();
				if (tableItem != null) {
					validateLines(PatternMatching.SINGLE_LINE);
					updateLineCount();
					checkButtonStatus();
				}
			} else if (buttonName.equals(BUTTON_PASTE)) {
				m_patternMatching.paste();
			} else if (buttonName.equals(BUTTON_LOAD)) {
				// Load and append disable all buttons first, and the states are restored by later
				// checkButtonStatus calls.
				disableAllButtons();
				m_patternMatching.loadFromFile(false);
			} else if (buttonName.equals(BUTTON_SAVE_TO_FILE)) {
				m_patternMatching.saveToFile();
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_VALIDATE)) {
				// After all buttons are disabled, only the stop button is re-enabled;
				// validateLines then sets m_isRunning for the background run.
				disableAllButtons();
				m_guiElements.enableField(m_stoptestLines_Button, true);
				validateLines(PatternMatching.ALL_LINES);
			} else if (buttonName.equals(BUTTON_REMOVE)) {
				removeLines();
			} else if (buttonName.equals(BUTTON_EDIT)) {
				TableItem tableItem = m_patternMatching.editLine();
				if (tableItem != null) {
					validateLines(PatternMatching.SINGLE_LINE);
					checkButtonStatus();
				}
			} else if (buttonName.equals(BUTTON_APPEND)) {
				disableAllButtons();
				m_patternMatching.loadFromFile(true);
			} else if (buttonName.equals(BUTTON_CLOSE)) {
				// The early return skips readAndDispatch because the dialog is closing.
				super.cancelPressed();
				return;
			} else if (buttonName.equals(BUTTON_STOPTEST)) {
				// Stop only sets the flag; m_isRunning stays set until setStopped is called.
				m_isCanceled = true; // pattern validation is stopped
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_CLEAR)) {
				// Clears the rows directly on the table, without going through PatternMatching.
				m_tableViewer.getTable().removeAll();
				updateLineCount();
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_LIMIT)) {
				m_hasLineLimitActive = m_lineLimit_check.getSelection();
			} else if (buttonName.equals(BUTTON_RESPLIT)) {
				try {
					resplitRecords();
				} catch (Throwable e1) {
					new ShowMessageBox("Error", "Unexpected error occured", SWT.ICON_WARNING);
				}
				updateLineCount();
				checkButtonStatus();
			}
		} else if (obj instanceof Table) {
			// Row clicks are ignored while a full run is active, so the single-line path does not
			// run alongside it.
			if (m_isRunning) {
				return;
			}
			validateLines(PatternMatching.SINGLE_LINE);	
			checkButtonStatus();
		} else if (obj instanceof List) { 
			List list = (List)obj;
			String name = (String)list.getData();
			if (name.equals(PATTERN_ELEMENTS)) {
				refreshDescriptionField();
				checkButtonStatus();
			}
		} else if (obj instanceof CCombo) {
			CCombo combo =(CCombo)obj;
			String fieldName = (String)combo.getData();
			if (fieldName.equals(PATTERN_TYPE)) {
				if (m_isRunning) {
					m_isCanceled = true;
				}
				// The combo text becomes the active type directly, which works because the combo
				// entries are the JAVA and OVO values themselves.
				m_patternType = combo.getText();
				m_patternMatching.clearStatus();
				m_result_field.setText("");
				refreshPatternList();
				refreshDescriptionField();
				checkButtonStatus();
			}
		}
		// Handles one pending event, if there is one, before returning, so state changes made
		// above can show on screen.
		Display.getCurrent().readAndDispatch();
	}
	
	/**
	 * Regroups the table rows into multi-line records, each starting at a row that fully matches a
	 * Java pattern the user enters. For example, with rows "A1", "x", "A2", "y" and pattern "A\d",
	 * the result is two rows, "A1\nx" and "A2\ny". Rows before the first match are dropped.
	 * Keeping the default ".*" leaves the table unchanged.
	 */
	protected void resplitRecords() {
		IInputValidator iid = new IInputValidator() {
			public String isValid(String newText) {
				// The input dialog accepts only text that PatternMatching reports as a valid Java
				// pattern, so Pattern.compile below gets validated input.
				if (m_patternMatching.validatePattern(newText, JAVA)) {
					return null;
				}
				return "invalid java pattern";
			}
			
		};
		
		SinglelineInputDialog sld = new SinglelineInputDialog(getShell(), "Split records java pattern", "Pattern matching the start line of a multiline record:", ".*", iid);
		sld.setBlockOnOpen(true);
		int res = sld.open();
		if (res == Dialog.OK) {
			String pattern = sld.getValue();
			Pattern p = Pattern.compile(pattern);
			if (!".*".equals(pattern)) {
				// The row texts are copied out first because the table is emptied before the
				// records are rebuilt; once a match is found, matchedOne short-circuits further
				// matching but the copying goes on.
				TableItem[] ti = m_tableViewer.getTable().getItems();
				String[] arr = new String[ti.length];
				boolean matchedOne = false;
				for (int i = 0; i < ti.length; ++i) {
					arr[i] = ti[i].getText(PatternMatching.COLUMN_TEXT);
					if (matchedOne || p.matcher(arr[i]).matches()) {
						matchedOne = true;
					}
				}
				// When no row matches, the table is left untouched, because removeAll only runs
				// after this check.
				if (!matchedOne) {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING);
					mb.setMessage("Pattern does not match with any String\nSplit operation discarded"); 
					mb.setText("Warning");
					mb.open();
					return;
				}
				
				m_tableViewer.getTable().removeAll();
				updateLineCount();
				StringBuffer sb = null;
				for (int i = 0; i < arr.length; ++i) {
					String text = arr[i];
					Matcher m = p.matcher(text);
					if (m.matches()) {
						// A new start line closes the record built so far and adds it as one table
						// row.
						if (sb != null && sb.length() > 0) {
							m_patternMatching.addNewLine(sb.toString());
							sb = new StringBuffer();
						}
						if (sb == null) {
							sb = new StringBuffer();
						}
						sb.append(text);
					} else if (sb != null) {
						sb.append("\n").append(text);
					}
				}
				// The last record has no following start line to close it, so it is added after
				// the loop.
				if (sb != null && sb.length() > 0) {
					m_patternMatching.addNewLine(sb.toString());
				}
			}
		}
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.britevio.boom.gui.dialogs.IPatternValidation#getProgressBar()
	 */
	public ProgressBar getProgressBar() {
		// Lets the validation run advance the bar that validateLines enabled and sized.
		return m_progressBar;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.britevio.boom.gui.dialogs.IPatternValidation#isCanceled()
	 */
	public boolean isCanceled() {
		// Reports the cancel flag set by the stop button, by pattern edits and by type changes.
		return m_isCanceled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.britevio.boom.gui.dialogs.IPatternValidation#setStopped()
	 */
	public void setStopped() {
		// Ends a run by clearing both flags and recomputing the buttons, which disables stop and
		// re-enables the rest.
		m_isCanceled = false;
		m_isRunning = false;
		checkButtonStatus();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.britevio.boom.gui.dialogs.IPatternValidation#getPattern()
	 */
	public String getPattern() {
		// Returns the stored pattern of the active type without any "java=" prefix; after a failed
		// validation this is "", because validatePattern clears the stored value.
		String pattern = null;
		
		if (m_patternType.equals(JAVA)) {
			pattern = m_patternJAVA;
			if (m_patternJAVA.toLowerCase().startsWith("java=")) {
				pattern = m_patternJAVA.substring("java=".length());
			}
		} else if (m_patternType.equals(OVO)) {
			pattern = m_patternOVO;
		}
		return pattern;
	}

	/**
	 * Called when the scrolled composite is disposed; disposes the listed widgets one by one,
	 * controls before their composites and m_parent last, and ignores any error, for example from
	 * a widget that is already disposed.
	 */
	public void widgetDisposed(DisposeEvent e) {
		try { m_validateIcon_OVO.dispose(); } catch (Throwable ex) { }
		try { m_validateIcon_JAVA.dispose(); } catch (Throwable ex) { }
		try { m_pattern_inputField_OVO.dispose(); } catch (Throwable ex) { }
		try { m_pattern_inputField_JAVA.dispose(); } catch (Throwable ex) { }
		try { m_result_field.dispose(); } catch (Throwable ex) { }
		try { m_description_Field.dispose(); } catch (Throwable ex) { }
		try { m_lineCount_field.dispose(); } catch (Throwable ex) { }
		try { m_save_OVOPattern_Button.dispose(); } catch (Throwable ex) { }
		try { m_save_JAVAPattern_Button.dispose(); } catch (Throwable ex) { }
		try { m_convert_Button.dispose(); } catch (Throwable ex) { }
		try { m_add_Button.dispose(); } catch (Throwable ex) { }
		try { m_paste_Button.dispose(); } catch (Throwable ex) { }
		try { m_edit_Button.dispose(); } catch (Throwable ex) { }
		try { m_remove_Button.dispose(); } catch (Throwable ex) { }
		try { m_load_Button.dispose(); } catch (Throwable ex) { }
		try { m_append_Button.dispose(); } catch (Throwable ex) { }
		try { m_saveToFile_Button.dispose(); } catch (Throwable ex) { }
		try { m_testLines_Button.dispose(); } catch (Throwable ex) { }
		try { m_close_Button.dispose(); } catch (Throwable ex) { }
		try { m_stoptestLines_Button.dispose(); } catch (Throwable ex) { }
		try { m_clearLines_Button.dispose(); } catch (Throwable ex) { }
		try { m_patternTypes_Combo.dispose(); } catch (Throwable ex) { }
		try { m_patternList_List.dispose(); } catch (Throwable ex) { }
		try { m_lineLimit_check.dispose(); } catch (Throwable ex) { }
		try { m_progressBar.dispose(); } catch (Throwable ex) { }
		
		try { patternInputComp.dispose(); } catch (Throwable ex) { }
		try { m_compBtn1.dispose(); } catch (Throwable ex) { }
		try { m_compBtn2.dispose(); } catch (Throwable ex) { }
		try { m_lineCountComp.dispose(); } catch (Throwable ex) { }
		try { m_leftComp.dispose(); } catch (Throwable ex) { }
		try { m_rightComp.dispose(); } catch (Throwable ex) { }
		try { m_bottomComp.dispose(); } catch (Throwable ex) { }
		try { m_scrolledComp.dispose(); } catch (Throwable ex) { }
		try { m_parentComp.dispose(); } catch (Throwable ex) { }
		try { m_parent.dispose(); } catch (Throwable ex) { }
	}
}
