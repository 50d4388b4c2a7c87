/*
 * Builds a free-standing SWT dialog where the user edits one or more Java or simplified patterns,
 * collects text lines in a table, and checks those lines against the active pattern. The
 * constructors store their arguments and call createDialog, which builds every widget through
 * createContents. The pattern fields share one PatternValidator, and PatternMatching handles the
 * table's lines. Button, table and list events all arrive in widgetSelected, which chooses an
 * action from the widget's data string. Validation runs as HelperJob instances, one per line or
 * one for the whole table; the whole-table run shares the m_isRunning and m_isCanceled flags and
 * the progress bar with this dialog through isCanceled, setStopped and getProgressBar. shellClosed
 * removes the dialog from ManageDialogAction and disposes the widgets.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.PatternComposite;
import com.britevio.boom.gui.utils.PatternMatching;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 *
 * A dialog to verify pattern matching/validating using regular expressions.
 *
 */
public class PVDialog implements ModifyListener, SelectionListener, MouseListener, ShellListener, IPatternValidation {

	/**
	 * Passed to HelperJob together with this instance when the whole table is validated.
	 */
	public static final String PVDIALOG = "PVDialog";

	/**
	 * Name given to the pattern example field when GUIDisplayElements creates it; widgetSelected
	 * does not check for it.
	 */
	private static final String PATTERN_EXAMPLE = "PATTERN_EXAMPLE";

	/** The parent shell of the dialog.**/
	private Shell m_parentShell = null;

	/** The shell used by the dialog.**/
	private Shell m_shell;

	/** The type of the pattern ("Simplified" or "Java").**/
	private String m_type = null;

	/** The pattern currently used to match the lines.**/
	public String m_pattern = "";

	/** The pattern recompiled in java runtime object to perform validation.**/
	public PatternB m_patternObj = null;

	/** Selected table items. **/
	public TableItem[] m_selection = null;

	/** Reference to the dialog to update the pattern.**/
	private CondVFilterDialog m_condVFilterDialog = null;

	/** User interface components..**/
	public GUIDisplayElements m_guiElements;

	/** The table viewer allows to add/edit/remove lines.**/
	public TableViewer m_tableViewer = null;

	/** The sash form splitting the dialog into a top and a bottom half.**/
	private SashForm m_main = null;

	/** The top half of the dialog.**/
	private Composite m_top = null;

	/** The bottom half of the dialog.**/
	private Composite m_bottom = null;

	/** Scrolled area holding the pattern fields.**/
	private ScrolledComposite m_pattern_sComp = null;

	/** A composite adjusting the height of the fields.**/
	private Composite bottom_comp = null;

	/** Shows the current lines of the table.**/
	private Composite m_lineCountComp = null;

	/** Label in front of the pattern fields.**/
	private Label m_validateIcon_JAVA = null;

	/** Shows the matching results of the selected line. **/
	public Text m_result_field = null;

	/**
	 * Filled by getSuggestion on ALT+click in the table. It is created only for the Java type and
	 * stays null otherwise, which is why mouseUp checks it for null.
	 */
	public Text m_patternExample = null;

	/** Shows the current lines of the table.**/
	private Text m_lineCount_field = null;

	/** Appends a new line to the table.**/
	private Button m_add_Button = null;

	/** Adds a new line taken from the clipboard.**/
	private Button m_paste_Button = null;

	/** Edit the selected line of the table (EDIT mode).**/
	private Button m_edit_Button = null;

	/** Removes the selected line.**/
	private Button m_remove_Button = null;

	/** Load records from a file.**/
	private Button m_load_Button = null;

	/** Appends records from a file to the table.**/
	private Button m_append_Button = null;

	/** Save the line to a file.**/
	private Button m_saveToFile_Button = null;

	/** Validate all lines against the pattern. **/
	private Button m_testLines_Button = null;

	/** Stop the validation process.**/
	private Button m_stoptestLines_Button = null;

	/** Clear all lines.**/
	private Button m_clearLines_Button = null;

	/** Close the dialog without saving the pattern.**/
	private Button m_close_Button = null;

	/** Close the dialog and save the pattern.**/
	public Button m_save_Button = null;

	/** A checkbox indicating if the number of lines is limited. **/
	private Button m_lineLimit_check = null;

	/**
	 * checkButtonStatus enables this button only when the table holds more than one line.
	 */
	private Button m_resplit_Button;

	// Button IDs
	public static String PATTERN_INPUT_FIELD_JAVA = "pattern_input_field_java";

	/**
	 * widgetSelected reads each button's data as a String and compares it with these constants to
	 * choose the action, so every value here must stay distinct.
	 */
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

	/**
	 * The line-limit checkbox is a Button, so its clicks also arrive in widgetSelected and are
	 * matched against this name.
	 */
	private static String BUTTON_LIMIT = "button_limit";

	public static String BUTTON_RESPLIT = "button_resplit";

	/**
	 * Name of the pattern element list; widgetSelected compares the list's data with it before
	 * refreshing the description.
	 */
	public static String PATTERN_ELEMENTS = "pattern_elements";

	public static String JAVA = "JAVA";

	/**
	 * Name used when creating the read-only description field next to the pattern element list.
	 */
	public static String DESCRIPTION_FIELD = "description_field";

	// maximum number of lines if the limit is active
	private static int LINE_LIMIT = 20000;

	/** Manages the pattern validation and table.**/
	public PatternMatching m_patternMatching = null;

	/** True, if the validation process is canceled.**/
	public boolean m_isCanceled = false;

	/** True, if the validation process is running.**/
	public boolean m_isRunning = false;

	/** True, if the lines are capped to a limit. **/
	private boolean m_hasLineLimitActive = true;

	/** Is set to true, if the pattern should be saved for a condition.**/
	private boolean m_savePattern = false;

	/** The pattern can consist of several pattern fields. **/
	private Composite m_pattern_comp = null;

	/** This is the active pattern field (see m_patternFields). **/
	public PatternComposite m_activePatternComp = null;

	/** The pattern fields. **/
	public List<PatternComposite> m_patternFields = new ArrayList<PatternComposite>();

	/** Validator shared by the pattern fields. **/
	private PatternValidator m_patternValidator = null;

	// list of the predefined pattern elements
	private org.eclipse.swt.widgets.List m_patternList_List = null;

	// description field for the pattern elements
	private Text m_description_Field = null;

	/**
	 * Creates a Pattern Validation dialog.
	 *
	 * @param pattern
	 * @param type
	 *            Subsets of Ovo/Java Patterns
	 */
	public PVDialog(String pattern, String type) {
		super();
		// Every constructor stores its fields before calling createDialog, because createDialog
		// and createContents read m_type, m_pattern, m_parentShell and m_savePattern.
		m_pattern = pattern;
		m_type = type;
		createDialog();
	}

	/**
	 * Creates a Pattern Validation dialog.
	 *
	 * @param pattern
	 * @param parentShell
	 *            the parent of the dialog
	 * @param type
	 *            Subsets of Ovo/Java Patterns
	 */
	public PVDialog(String pattern, Shell parentShell, String type) {
		super();
		m_pattern = pattern;
		m_type = type;
		// With a parent, createDialog creates a child shell and does not call
		// openShellInActiveMonitor.
		m_parentShell = parentShell;
		createDialog();
	}

	/**
	 * Creates a Pattern Validation dialog.
	 *
	 * @param pattern
	 * @param parentShell
	 *            the parent of the dialog
	 * @param type
	 *            Subsets of Ovo/Java Patterns
	 */
	public PVDialog(String pattern, Shell parentShell, String type, boolean savePattern, CondVFilterDialog condVFilterDialog) {
		super();
		m_pattern = pattern;
		m_type = type;
		m_parentShell = parentShell;
		// createButtons reads this flag: when it is true the dialog shows Save Pattern and Cancel,
		// otherwise only Close.
		m_savePattern = savePattern;
		// Save Pattern passes the active pattern to this dialog. When it is null, Save only closes
		// the shell.
		m_condVFilterDialog = condVFilterDialog;
		createDialog();
	}

	/**
	 * Creates the dialog without parent and pattern
	 */
	public PVDialog(String type) {
		// m_pattern keeps its initial empty string, so createContents replaces it with the default
		// pattern for the type.
		m_type = type;
		createDialog();
	}

	/**
	 * Initialize the dialog
	 */
	public void createDialog() {
		// Created first because every widget helper used below goes through it.
		m_guiElements = new GUIDisplayElements();
		// The same literal style value is used for both the child shell and the parentless shell.
		int style = 1265;
		if (m_parentShell != null) {
			m_shell = new Shell(m_parentShell, style);
		} else {
			// Display.getCurrent() belongs to the calling thread, so this path expects to run on
			// the SWT UI thread.
			m_shell = new Shell(Display.getCurrent(), style);
			m_guiElements.openShellInActiveMonitor(m_shell);
		}
		// Registering this listener makes shellClosed run its cleanup when the shell closes.
		m_shell.addShellListener(this);
		m_shell.setLayout(new GridLayout(1, false));
		createContents(m_shell);
		m_shell.setSize(700, 650);
		m_shell.setText(" Pattern Validation (" + m_type + " Pattern)");
		// m_type is dereferenced here, so a null type fails with a NullPointerException. The Java
		// type gets a different icon from every other type.
		if (m_type.equals(PatternValidator.JAVA)) {
			m_shell.setImage(BMUI.IMAGE_PATTERN_VALIDATION);
		} else {
			m_shell.setImage(BMUI.IMAGE_PATTERN_VALIDATION_SP);
		}
	}

	/**
	 * Returns m_pattern, which setActivePattern refreshes from whichever field becomes active.
	 */
	public String getPattern() {
		return m_pattern;
	}

	protected void createContents(Composite parent) {

		// A single validator instance is handed to every PatternComposite, including those added
		// later by addPatternField.
		m_patternValidator = new PatternValidator();
		// An empty or null pattern becomes ".*", or "<*>" for the simplified type. Any other type
		// string keeps ".*".
		if (m_pattern == null || m_pattern.equals("")) {
			m_pattern = ".*";
			if (m_type.equals(PatternValidator.SIMPLIFIED)) {
				m_pattern = "<*>";
			}
		}

		// The shell has two columns: the sash form (top and bottom halves) on the left and
		// m_mRightComp on the right.
		GridLayout gdLayout = null;
		gdLayout = new GridLayout(2, false);
		gdLayout.marginBottom = 0;
		gdLayout.marginRight = 0;
		gdLayout.marginLeft = 0;
		parent.setLayout(gdLayout);
		parent.setBackground(BMUI.color_grey);

		// sash form (top/bottom halfs)
		m_main = new SashForm(parent, SWT.VERTICAL | SWT.NONE);
		GridData gdData = null;
		gdData = new GridData();
		gdData.horizontalSpan = 1;
		gdData.horizontalAlignment = SWT.LEFT;
		gdData.grabExcessHorizontalSpace = true;
		gdData.grabExcessVerticalSpace = true;
		m_main.setLayoutData(gdData);

		// add the top half
		m_top = new Composite(m_main, SWT.NONE);
		// The top half has two columns. The type label and the pattern area share a row, and the
		// Add Pattern button sits below the label because the pattern area spans two rows.
		GridLayout gl = new GridLayout(2, false);
		gl.marginTop = 5;
		gl.marginWidth = 10;
		m_top.setLayout(gl);

		// ... and the bottom half
		m_bottom = new Composite(m_main, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 10;
		m_bottom.setLayout(gl);

		// create the pattern field
		m_validateIcon_JAVA = new Label(m_top, SWT.NONE);
		// The label uses the type string itself, for example "JAVA Pattern:".
		m_validateIcon_JAVA.setText(m_type + " Pattern:   ");

		// With expand set on both axes and a minimum size, the scrolled area shows scroll bars
		// only when the pattern fields outgrow it.
		m_pattern_sComp = new ScrolledComposite(m_top, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_pattern_sComp.setAlwaysShowScrollBars(false);
		m_pattern_sComp.setExpandHorizontal(true);
		m_pattern_sComp.setExpandVertical(true);
		m_pattern_sComp.setLayout(new GridLayout(1, false));
		m_pattern_sComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2));

		m_pattern_comp = new Composite(m_pattern_sComp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		m_pattern_comp.setLayout(gl);
		m_pattern_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Kept in a local and applied to the first field only at the end, once the table and the
		// results area have been built.
		String incomingPatternInitial = m_pattern;
		// The first field becomes m_activePatternComp. Two more fields follow, so three pattern
		// fields exist from the start, and m_patternFields lists them in the same order as the
		// children of m_pattern_comp.
		m_activePatternComp = new PatternComposite(m_pattern_comp, this, m_patternValidator);
		m_patternFields.add(m_activePatternComp);

		PatternComposite pattern1 = new PatternComposite(m_pattern_comp, this, m_patternValidator);
		// The extra fields are given a null pattern and the dialog's type.
		pattern1.setPattern(null, m_type);
		m_patternFields.add(pattern1);

		PatternComposite pattern2 = new PatternComposite(m_pattern_comp, this, m_patternValidator);
		pattern2.setPattern(null, m_type);
		m_patternFields.add(pattern2);

		m_pattern_sComp.setContent(m_pattern_comp);
		// The minimum size must be recomputed whenever fields are added or removed;
		// addPatternField and deletePatternField repeat these two calls.
		m_pattern_sComp.setMinSize(m_pattern_comp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		// Clicking this button routes to addPatternField through widgetSelected.
		Button add_btn = m_guiElements.addButton(m_top, BUTTON_ADD_PATTERN, "Add Pattern", true, 90, 20, 0, this);
		((GridData) add_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;

		// Only Java patterns get the example row that mouseUp fills from an ALT+clicked line.
		if (m_type.equals(PatternValidator.JAVA)) {
			Label l = new Label(m_top, SWT.NONE);
			l.setText(" Pattern Example (ALT+MouseClick):");
			GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
			gd.verticalIndent = 10;
			l.setLayoutData(gd);

			// Spans both columns of the top half so it lines up under the pattern area.
			m_patternExample = m_guiElements.addInputFieldSingle(m_top, PATTERN_EXAMPLE, null, null, 2, 1,
					0, 5, 365, this);
			((GridData) m_patternExample.getLayoutData()).verticalIndent = 0;
		}

		// top half: add the table which shows the lines captured
		createTableSection(m_top);

		// bottom half: create the results panel
		createResultsArea(m_bottom);

		// The incoming pattern is set and the first field activated only now, after all widgets of
		// both halves exist.
		m_activePatternComp.setPattern(incomingPatternInitial, m_type);
		m_activePatternComp.setActive(true, true);

		// top/bottom weight ratio
		m_main.setWeights(new int[] { 72, 25 });

		// The right column holds the pattern element list, its description and the dialog buttons.
		// The field is public and is declared at the end of the class.
		m_mRightComp = new Composite(parent, SWT.NONE);
		gdLayout = new GridLayout(1, false);
		gdLayout.marginRight = 2;
		gdLayout.marginLeft = 2;
		gdLayout.marginHeight = 0;
		m_mRightComp.setLayout(gdLayout);
		m_mRightComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		m_mRightComp.setBackground(BMUI.color_grey);

		// a list of pattern elements assists the user in writing patterns
		createPatternTypeSection(m_mRightComp);
		// Buttons are added after the element section, so they appear below it.
		createButtons(m_mRightComp);
	}

	/**
	 * Creates a panel with pre-defined patterns to aid users.
	 *
	 * @param parent
	 */
	public void createPatternTypeSection(Composite parent) {
		// Header label for the list of predefined pattern elements.
		m_guiElements.addTextField(parent, null, "Pattern Elements:", 7, 1, 10, 0, null);
		String[] patterns = (String[]) null;
		if (m_type.equals(PatternValidator.JAVA)) {
			// The list entries are the keys of the static map for the type, in that map's key
			// order. refreshDescriptionField looks up the same map by the selected entry.
			patterns = PatternValidationDialog.m_javaPattern.keySet().toArray(new String[0]);
		} else {
			patterns = PatternValidationDialog.m_ovoPattern.keySet().toArray(new String[0]);
		}
		// Selections in this list arrive in widgetSelected, which identifies the list by
		// PATTERN_ELEMENTS.
		m_patternList_List = m_guiElements.addList(parent, PATTERN_ELEMENTS, null, patterns, 1, 1, 355, 135, 1, this);
		// If the layout data is not a GridData, the cast throws and the list simply keeps its
		// default size.
		try {
			GridData gd = (GridData) m_patternList_List.getLayoutData();
			gd.grabExcessVerticalSpace = true;
			gd.verticalAlignment = GridData.FILL;
		} catch (Throwable t) {
		}
		m_guiElements.addTextField(parent, null, "Description:", 7, 1, 10, 0, null);
		// Read-only, wrapping field that refreshDescriptionField fills from the selected element.
		m_description_Field = m_guiElements.addMultiLineFieldReadOnlyWrap(parent, DESCRIPTION_FIELD, null,
				null, 1, 1, 100, 127, 0, 1);
		// Same guard as above: if the cast fails, the description field does not stretch
		// vertically.
		try {
			GridData gd = (GridData) m_description_Field.getLayoutData();
			gd.grabExcessVerticalSpace = true;
			gd.verticalAlignment = GridData.FILL;
		} catch (Throwable t) {
		}
	}

	/**
	 * Creates and adds a new {@link PatternComposite} to the dialog.
	 *
	 */
	public void addPatternField() {
		// The new field is appended as the last child, so m_patternFields keeps the same order as
		// the children of m_pattern_comp.
		PatternComposite patternField = new PatternComposite(m_pattern_comp, this, m_patternValidator);
		patternField.setPattern(null, m_type);
		m_patternFields.add(patternField);

		// Resetting the content and the minimum size lets the scrolled area grow to show the new
		// field.
		m_pattern_sComp.setContent(m_pattern_comp);
		m_pattern_sComp.setMinSize(m_pattern_comp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		// Marks the new field active, then setActivePattern deactivates every other field and
		// copies the new field's pattern into m_pattern.
		patternField.setActive(true, false);
		setActivePattern(patternField);
	}

	/**
	 * Deletes a pattern from the dialog.
	 *
	 * @param patternField
	 */
	public void deletePatternField(PatternComposite patternField) {
		// A null field is ignored.
		if (patternField == null) {
			return;
		}
		// Read before disposal, because a disposed field can no longer be asked.
		boolean wasActive = patternField.isActive();
		// A snapshot taken before disposal, so indices i+1 and i-1 still name the deleted field's
		// neighbours afterwards.
		Control[] controls = m_pattern_comp.getChildren();
		for (int i = 0; i < controls.length; i++) {
			Control child = controls[i];
			if ((child instanceof PatternComposite) && (child.equals(patternField))) {
				// The list removal is followed immediately by break, so the iterator is never
				// advanced after the list changes; advancing it would throw
				// ConcurrentModificationException.
				Iterator<PatternComposite> it = m_patternFields.iterator();
				while (it.hasNext()) {
					PatternComposite pComp = it.next();
					if (patternField.equals(pComp)) {
						m_patternFields.remove(patternField);
						break;
					}
				}
				// Disposal removes the field from m_pattern_comp; the scrolled area is then
				// resized to the remaining fields.
				child.dispose();
				m_pattern_sComp.setContent(m_pattern_comp);
				m_pattern_sComp.setMinSize(m_pattern_comp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
				// A new active field is chosen only if the deleted one was active and at least one
				// field remains. The next neighbour is tried first, then the previous one, then
				// the first child.
				if (wasActive && m_pattern_comp.getChildren().length > 0) {
					Control next = null;
					try {
						// Past the end this throws ArrayIndexOutOfBoundsException, which is
						// swallowed, leaving next null. Example: with fields A, B and C, deleting
						// active C at index 2 falls through to controls[1], so B becomes active.
						next = controls[i + 1];
					} catch (Exception e) {
					}

					if (next == null) {
						try {
							next = controls[i - 1];
						} catch (Exception e) {
						}
					}
					if (next == null) {
						try {
							next = controls[0];
						} catch (Exception e) {
						}
					}
					// The chosen neighbour is cast to PatternComposite and marked active.
					if (next != null) {
						((PatternComposite) next).setActive(true, false);
					}
				}

				// Only the first child equal to the given field is handled.
				break;
			}
		}
	}

	/**
	 * Sets the current active pattern. The parameter activePattern is set
	 * active, all others inactive.
	 *
	 * @param newActivePattern
	 *            the composite which should be set the new active pattern
	 */
	public void setActivePattern(PatternComposite newActivePattern) {
		// newActivePattern must not be null, because equals is called on it. If it is not in
		// m_patternFields, every field is deactivated and m_activePatternComp keeps its old value.
		Iterator<PatternComposite> it = m_patternFields.iterator();
		while (it.hasNext()) {
			PatternComposite pComp = it.next();
			if (newActivePattern.equals(pComp)) {
				m_activePatternComp = newActivePattern;
				// The pattern is copied once, at activation.
				this.m_pattern = m_activePatternComp.getPattern();
				// active is already set in the PatternField
			} else {
				// Every field other than the new one is deactivated.
				pComp.setActive(false, false);
			}
		}
	}

	public void createResultsArea(Composite comp) {

		// Initial text made of blanks and empty lines.
		String text = "                               \n\n\n\n\n\n\n\n\n\n\n\n";
		// widgetSelected writes the capture group results of the selected line into this field.
		m_result_field = m_guiElements.addInputFieldMultiLine(comp, "RESULTAREA", " Results:",
				text, 1, 1, 250, 500, 1, 1, this);
		((GridData) m_result_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData) m_result_field.getLayoutData()).verticalAlignment = GridData.FILL;
		((GridData) m_result_field.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_result_field.getLayoutData()).grabExcessVerticalSpace = true;
	}

	/**
	 * Sets up all buttons of the dialog.
	 *
	 * @param comp
	 */
	private void createButtons(Composite comp) {
		// In save mode both buttons sit in a two-column composite, and m_save_Button stays null
		// otherwise. shellClosed's try block absorbs that null when it disposes the button.
		if (m_savePattern) {
			Composite btnComp = new Composite(comp, SWT.NONE);
			GridLayout gl = new GridLayout(2, false);
			gl.verticalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginHeight = 0;

			btnComp.setLayout(gl);
			btnComp.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

			m_save_Button = m_guiElements.addButton(btnComp, BUTTON_SAVE, " Save Pattern ", true, 90, 20, 0, this);
			m_close_Button = m_guiElements.addButton(btnComp, BUTTON_CLOSE, "  Cancel  ", true, 90, 20, 0, this);
		} else {
			// Without save mode a single Close button takes the spare space and sits in the
			// bottom-right corner of the right column.
			m_close_Button = m_guiElements.addButton(comp, BUTTON_CLOSE, "  Close  ", true, 90, 20, 5, this);
			((GridData) m_close_Button.getLayoutData()).grabExcessHorizontalSpace = true;
			((GridData) m_close_Button.getLayoutData()).grabExcessVerticalSpace = true;
			((GridData) m_close_Button.getLayoutData()).horizontalAlignment = SWT.RIGHT;
			((GridData) m_close_Button.getLayoutData()).verticalAlignment = SWT.END;
		}
	}

	/**
	 * Creates a composite containing the table and its edit buttons.
	 *
	 * @param parentComp
	 * @return the created table
	 */
	public Table createTableSection(Composite parentComp) {
		// buttons for the table: edit, add, paste, load, append, save, re-split

		Composite btn1Comp = new Composite(parentComp, SWT.NONE);
		// Seven columns, one per button, so all table buttons share a single row.
		GridLayout gl = new GridLayout(7, false);
		gl.marginWidth = 0;
		gl.marginTop = 5;
		gl.horizontalSpacing = 3;

		btn1Comp.setLayout(gl);
		btn1Comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		btn1Comp.setBackground(BMUI.color_grey);

		// Edit Line, Save to File and Re-split are created with false where the other table
		// buttons pass true; checkButtonStatus later sets every button from the table's state.
		m_edit_Button = m_guiElements.addButton(btn1Comp, BUTTON_EDIT, "Edit Line", false, 90,
				20, 10, this);
		m_edit_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_add_Button = m_guiElements.addButton(btn1Comp, BUTTON_ADD, "Append Line", true, 90,
				20, 10, this);
		m_add_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_paste_Button = m_guiElements.addButton(btn1Comp, BUTTON_PASTE, "Paste", true, 90,
				20, 10, this);
		m_paste_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_load_Button = m_guiElements.addButton(btn1Comp, BUTTON_LOAD, "Load from File", true, 90,
				20, 10, this);
		m_load_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_append_Button = m_guiElements.addButton(btn1Comp, BUTTON_APPEND, "Append from File", true, 90,
				20, 10, this);
		m_append_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_saveToFile_Button = m_guiElements.addButton(btn1Comp, BUTTON_SAVE_TO_FILE, "Save to File", false, 90,
				20, 10, this);
		m_saveToFile_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_resplit_Button = m_guiElements.addButton(btn1Comp, BUTTON_RESPLIT, " Re-split ", false, 90,
				20, 20, this);
		m_resplit_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		// MULTI lets several lines be selected and removed at once; FULL_SELECTION highlights the
		// whole row.
		Table table = new Table(parentComp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.FULL_SELECTION | SWT.MULTI | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gridData.heightHint = 700;
		table.setLayoutData(gridData);
		// Single clicks reach widgetSelected (show results); double-click or Enter reaches
		// widgetDefaultSelected (edit the line).
		table.addSelectionListener(this);
		m_tableViewer = new TableViewer(table);
		// PatternMatching works on this viewer and gets the dialog so it can call back into it.
		// The dialog delegates adding, editing, pasting, loading, saving and removing lines to it.
		m_patternMatching = new PatternMatching(m_tableViewer, this);
		// Columns are Status, Time and Text. Line text is read through
		// PatternMatching.COLUMN_TEXT, so that constant must match this column order.
		TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setWidth(25);
		col1.setText("Status");
		col1.setToolTipText("Validation Status (true|false)");
		TableColumn col2 = new TableColumn(table, SWT.RIGHT);
		col2.setWidth(30);
		col2.setText("Time(nanoSec)");
		col2.setToolTipText("Processing Time in nano seconds");
		TableColumn col3 = new TableColumn(table, SWT.NONE);
		col3.setWidth(1646);
		col3.setText("Text");
		col3.setToolTipText("Text to validate");
		table.addMouseListener(this);
		// On key release, Delete without Ctrl removes the selected lines, the same as the Remove
		// button.
		table.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.DEL && ((e.stateMask & SWT.CTRL) == 0)) {
					removeLines();
				}
			}
		});

		// keeps the progress bar, line count and buttons below the table
		bottom_comp = new Composite(parentComp, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		bottom_comp.setLayout(gl);
		bottom_comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// Disabled until a whole-table validation enables it and sets its maximum to the number of
		// lines.
		m_progressBar = new ProgressBar(bottom_comp, SWT.HORIZONTAL);
		m_progressBar.setEnabled(false);
		GridData ldp = new GridData(SWT.FILL, SWT.TOP, true, false);
		ldp.verticalIndent = 2;
		ldp.heightHint = 10;
		m_progressBar.setLayoutData(ldp);
		m_lineCountComp = new Composite(bottom_comp, SWT.NONE);
		gl = new GridLayout(4, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginLeft = 5;
		gl.horizontalSpacing = 0;
		m_lineCountComp.setLayout(gl);
		m_lineCountComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null, "Current Lines:", 1, 1, 0, 0, null);

		m_lineCount_field = m_guiElements.addTextReadOnlyNoBorder(m_lineCountComp, null, "0", 1, 1,
				0, 0, null);
		((GridData) m_lineCount_field.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_lineCount_field.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_lineCount_field.getLayoutData()).widthHint = 50;

		// The checkbox label shows LINE_LIMIT, and the box starts checked because
		// m_hasLineLimitActive starts true. Toggling it updates that flag in widgetSelected.
		m_lineLimit_check = m_guiElements.addCheckbox(m_lineCountComp, BUTTON_LIMIT, "Set Limit to " + LINE_LIMIT, m_hasLineLimitActive, 1, 1, 0,
				this);

		Composite btn2Comp = new Composite(bottom_comp, SWT.NONE);
		gl = new GridLayout(4, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;

		btn2Comp.setLayout(gl);
		btn2Comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 4, 1));

		// Validate, Stop, Remove and Clear share an equal-width, four-column row below the table.
		m_testLines_Button = m_guiElements.addButton(btn2Comp, BUTTON_VALIDATAE_LINES, " Validate all Lines ", false, 90, 20, 0, this);
		m_testLines_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_stoptestLines_Button = m_guiElements.addButton(btn2Comp, BUTTON_STOPTEST, " Stop Validation ", false, 90, 20, 0, this);
		m_stoptestLines_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_remove_Button = m_guiElements.addButton(btn2Comp, BUTTON_REMOVE, " Remove Lines ", false, 90, 20, 10, this);
		m_remove_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		m_clearLines_Button = m_guiElements.addButton(btn2Comp, BUTTON_CLEAR, " Clear All Lines ", false, 90, 20, 0, this);
		m_clearLines_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		return table;
	}

	/**
	 * Removes all selected lines.
	 */
	private void removeLines() {
		// After PatternMatching removes the selected lines, the line count and the button states
		// are refreshed.
		m_patternMatching.removeLines();
		updateLineCount();
		checkButtonStatus();
	}

	public void cleanImages() {
		// Both steps are null-guarded, so calling this before the table or the progress bar exists
		// does nothing.
		if (m_patternMatching != null) {
			m_patternMatching.clearStatus();
		}
		if (m_progressBar != null) {
			m_progressBar.setSelection(0);
		}
	}

	/**
	 * No-op; the dialog is passed as a listener to fields created through GUIDisplayElements.
	 */
	public void modifyText(ModifyEvent me) {
	}

	/**
	 * When this is true the dialog's line limit applies, and getLineLimit returns LINE_LIMIT.
	 */
	public boolean hasLineLimitActive() {
		return m_hasLineLimitActive;
	}

	public int getLineLimit() {
		return LINE_LIMIT;
	}

	public void updateLineCount() {
		// Shows the table's current item count.
		m_lineCount_field.setText(m_tableViewer.getTable().getItemCount() + "");
	}

	/**
	 * Disables every table button but leaves Close and Save untouched. checkButtonStatus, also
	 * called from setStopped, enables them again.
	 */
	public void disableAllButtons() {
		m_guiElements.enableField(m_edit_Button, false);
		m_guiElements.enableField(m_add_Button, false);
		m_guiElements.enableField(m_remove_Button, false);
		m_guiElements.enableField(m_load_Button, false);
		m_guiElements.enableField(m_append_Button, false);
		m_guiElements.enableField(m_stoptestLines_Button, false);
		m_guiElements.enableField(m_paste_Button, false);
		m_guiElements.enableField(m_saveToFile_Button, false);
		m_guiElements.enableField(m_testLines_Button, false);
		m_guiElements.enableField(m_clearLines_Button, false);
		m_guiElements.enableField(m_resplit_Button, false);
	}

	public void checkButtonStatus() {
		try {
			// Stop is enabled only while a whole-table run is in progress, and Paste only while
			// none is.
			m_guiElements.enableField(m_stoptestLines_Button, m_isRunning);
			m_guiElements.enableField(m_paste_Button, !m_isRunning);
			if (m_tableViewer != null) {
				Table table = m_tableViewer.getTable();
				if (table != null && !table.isDisposed()) {
					int numOfItems = table.getItemCount();
					int selIndex = table.getSelectionIndex();
					// No lines: only Append Line, Load and Append from File are enabled.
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
					} else {
						// One line: everything except Re-split is enabled. Validate also needs a
						// valid active pattern, and Edit and Remove need a selected row.
						if (numOfItems == 1) {
							m_guiElements.enableField(m_add_Button, true);
							m_guiElements.enableField(m_load_Button, true);
							m_guiElements.enableField(m_append_Button, true);
							m_guiElements.enableField(m_saveToFile_Button, true);
							m_guiElements.enableField(m_testLines_Button, m_activePatternComp.isValid());
							m_guiElements.enableField(m_clearLines_Button, true);
							m_guiElements.enableField(m_resplit_Button, false);
							if (selIndex != -1) {
								m_guiElements.enableField(m_edit_Button, true);
								m_guiElements.enableField(m_remove_Button, true);
							} else {
								m_guiElements.enableField(m_edit_Button, false);
								m_guiElements.enableField(m_remove_Button, false);
							}
						} else {
							// More than one line also enables Re-split. Example: 3 lines, no
							// selection, valid pattern: Append Line, Load, Append from File, Save
							// to File, Validate, Clear and Re-split are enabled; Edit and Remove
							// are not.
							if (numOfItems > 1) {
								m_guiElements.enableField(m_add_Button, true);
								m_guiElements.enableField(m_load_Button, true);
								m_guiElements.enableField(m_append_Button, true);
								m_guiElements.enableField(m_saveToFile_Button, true);
								m_guiElements.enableField(m_testLines_Button, m_activePatternComp.isValid());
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
						}
					}

					// The label becomes plural only when more than one row is selected.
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
			// ignore, e.g. "Widget is disposed"
		}
	}

	/**
	 * Double-click or Enter on a row opens editLine. The returned item is re-validated on its own
	 * if it is still alive.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		if (e.getSource() instanceof Table) {
			TableItem tableItem = m_patternMatching.editLine();
			if (tableItem != null && !tableItem.isDisposed()) {
				validateLines(tableItem, null);
			}
		}
	}

	public void widgetSelected(SelectionEvent e) {

		if (e.getSource() instanceof Button) {
			Button b = (Button) e.getSource();
			// Every Button wired to this listener must carry a String in its data, or this cast or
			// the equals call below fails.
			String buttonName = (String) b.getData();
			if (buttonName.equals(BUTTON_ADD)) {
				// A new line is validated alone before the count and button states refresh; a null
				// item means nothing was added.
				TableItem tableItem = m_patternMatching.addNewLine();
				if (tableItem != null) {
					validateLines(tableItem, null);
					updateLineCount();
					checkButtonStatus();
				}
			} else if (buttonName.equals(BUTTON_LOAD)) {
				// All buttons are disabled before loading. Nothing in this branch enables them
				// again; checkButtonStatus must be called afterwards.
				disableAllButtons();
				m_patternMatching.loadFromFile(false);
			} else if (buttonName.equals(BUTTON_SAVE_TO_FILE)) {
				m_patternMatching.saveToFile();
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_VALIDATAE_LINES)) {
				// Validates every line. Buttons stay disabled until the run ends, and throwables
				// from validateLines are swallowed here.
				disableAllButtons();
				try{
					validateLines(null, null);
				}catch(Throwable t){
				}
			} else if (buttonName.equals(BUTTON_STOPTEST)) {
				// Only sets the flag; isCanceled exposes it to the running validation.
				m_isCanceled = true;
			} else if (buttonName.equals(BUTTON_REMOVE)) {
				removeLines();
			} else if (buttonName.equals(BUTTON_EDIT)) {
				TableItem tableItem = m_patternMatching.editLine();
				if (tableItem != null && !tableItem.isDisposed()) {
					validateLines(tableItem, null);
				}
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_APPEND)) {
				disableAllButtons();
				m_patternMatching.loadFromFile(true);
			} else if (buttonName.equals(BUTTON_PASTE)) {
				m_patternMatching.paste();
			} else if (buttonName == BUTTON_CLEAR) {
				// Clears the table directly, without going through PatternMatching.
				m_tableViewer.getTable().removeAll();
				checkButtonStatus();
				updateLineCount();
			} else if (buttonName.equals(BUTTON_CLOSE)) {
				m_shell.dispose();
			} else if (buttonName.equals(BUTTON_SAVE)) {
				if (m_condVFilterDialog != null) {
					// Passes the text of the active field to the calling dialog before closing.
					m_condVFilterDialog.setPattern(m_activePatternComp.getPattern());
				}
				m_shell.dispose();
			} else if (buttonName.equals(BUTTON_LIMIT)) {
				// Takes the new checkbox state.
				m_hasLineLimitActive = m_lineLimit_check.getSelection();
			} else if (buttonName.equals(BUTTON_RESPLIT)) {
				// Any throwable from re-splitting is reported as a warning box; the count and
				// buttons refresh either way.
				try {
					resplitRecords();
				} catch (Throwable error3) {
					new ShowMessageBox("Error", "Unexpected error occured", SWT.ICON_WARNING);
				}
				updateLineCount();
				checkButtonStatus();
			} else if (buttonName.equals(BUTTON_ADD_PATTERN)) {
				addPatternField();
			}

		} else if (e.getSource() instanceof Table) {

			// Row clicks are ignored while a whole-table validation is running.
			if (m_isRunning) {
				return;
			}

			// display pattern matching results for the selected line

			String result = "";
			Table table = (Table) e.getSource();
			int row = table.getSelectionIndex();

			// Results are shown only while the active pattern is valid; otherwise the results
			// field keeps its old text.
			if (m_activePatternComp.isValid()) {

				TableItem item = table.getItem(row);
				// Run directly on the UI thread instead of being scheduled, so the result it
				// leaves on the item can be read on the next line.
				HelperJob hj = new HelperJob("PatternValidation", item, m_patternObj);
				hj.runInUIThread(null);
				PatternMatchResult pMatchResult = (PatternMatchResult) item
						.getData(PatternMatchResult.class.getName());
				if (pMatchResult != null) {
					// An empty variable map means the pattern has no capturing groups, and that
					// message is shown instead.
					if (pMatchResult.getVariableMap().size() == 0) {
						result = "No capturing group(s) defined";
					} else {
						Map<String, String> resultVars = pMatchResult.getVariableMap();
						// display variables
						if (resultVars != null) {
							// Each variable becomes a "name = value" line, and a null name prints
							// as empty. Example: a map holding id=42 shows "id = 42".
							List<String> varNames = new ArrayList<String>(resultVars.keySet());
							StringBuffer sb = new StringBuffer();
							String var;
							Object value;
							Iterator<String> it = varNames.iterator();
							while (it.hasNext()) {
								var = it.next();
								value = resultVars.get(var);
								if (var == null) {
									var = "";
								}
								sb.append(var).append(" = ").append(value).append('\n');
							}
							result = sb.toString();
						}
					}
				}
				// Carriage returns are stripped before the text is shown.
				m_result_field.setText(result.replace("\r", ""));
			}

			checkButtonStatus();

		} else if (e.getSource() instanceof org.eclipse.swt.widgets.List) {

			org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) e.getSource();
			// The list's data string tells which list fired; only the pattern element list is
			// handled.
			String name = (String) list.getData();

			// show the description for the selected pattern element
			if (name.equals(PATTERN_ELEMENTS)) {
				refreshDescriptionField();
				checkButtonStatus();
			}
		}
		// Processes one pending event so the UI repaints before the handler returns.
		Display.getCurrent().readAndDispatch();
	}

	public void refreshDescriptionField() {
		// Cleared first, then filled from the static map of the dialog's type, keyed by the text
		// of the selected list entry.
		m_description_Field.setText("");
		int index = m_patternList_List.getSelectionIndex();
		if (m_type.equals(PatternValidator.JAVA)) {
			m_description_Field.setText(PatternValidationDialog.m_javaPattern.get(m_patternList_List
					.getItem(index)));
		} else {
			m_description_Field.setText(PatternValidationDialog.m_ovoPattern.get(m_patternList_List
					.getItem(index)));
		}
	}

	protected void resplitRecords() {

		// Ask for a pattern
		IInputValidator iid = new IInputValidator() {
			/** Check, if the pattern is a valid java pattern. **/
			public String isValid(String newText) {
				if (m_patternMatching.validatePattern(newText, PVDialog.JAVA)) {
					return null;
				}
				return "invalid java pattern";
			}
		};

		// 1/ Open up a dialog to let the user ask the pattern
		SinglelineInputDialog sld = new SinglelineInputDialog(m_shell, "  Split Records (Java Pattern)",
				"Pattern matching the start line of a Multiline Record:", ".*", iid);
		// Blocks until the input dialog closes, so the table is only rebuilt after the user
		// confirms.
		sld.setBlockOnOpen(true);
		int res = sld.open();
		// 0: the dialog was confirmed
		if (res == 0) {
			String pattern = sld.getValue();
			// DOTALL lets "." also match the newlines inside lines that are already multi-line.
			Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
			// Entering the default ".*" leaves the table untouched.
			if (!".*".equals(pattern)) {
				// 2/ Store all values temporarily
				TableItem[] ti = m_tableViewer.getTable().getItems();
				String[] arr = new String[ti.length];
				boolean matchedOne = false;
				for (int i = 0; i < ti.length; i++) {
					arr[i] = ti[i].getText(PatternMatching.COLUMN_TEXT);
					// Once a match is found, the short-circuit skips matching the remaining lines.
					if (matchedOne || p.matcher(arr[i]).matches()) {
						matchedOne = true;
					}
				}
				// no matches
				if (!matchedOne) {
					MessageBox mb = new MessageBox(m_shell, SWT.ICON_WARNING);
					mb.setMessage("Pattern does not match with any String\nSplit operation discarded");
					mb.setText("Warning");
					mb.open();
					return;
				}

				// The table is cleared only after at least one match is known.
				m_tableViewer.getTable().removeAll();
				updateLineCount();

				// 3/ Add the lines newly
				StringBuffer sb = null;
				// Each matching line starts a new record, and later non-matching lines are joined
				// to it with a newline. Lines before the first match are dropped, because sb is
				// still null. Example: with pattern "START.*", the lines "START a", "x", "START
				// b", "y" become "START a\nx" and "START b\ny".
				for (int i = 0; i < arr.length; i++) {
					String text = arr[i];

					Matcher m = p.matcher(text);
					if (m.matches()) {
						// Flushes the previous record before starting a new one.
						if (sb != null && sb.length() > 0) {
							m_patternMatching.addNewLine(sb.toString());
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
				// The last record is flushed after the loop.
				if (sb != null && sb.length() > 0) {
					m_patternMatching.addNewLine(sb.toString());
				}
			}
		}
	}

	/**
	 * Validates lines in either the table view or in the list of table items.
	 *
	 * @param tableItem
	 *            if not null, validates the given table item only
	 * @param list
	 *            if not null (and 'tableItem' is null), validates the given
	 *            items; if both parameters are null, all lines of the table
	 *            are validated.
	 */

	private void validateLines(TableItem tableItem,
			List<TableItem> list) {
		try {
			if (tableItem != null) {// from the table, can be filtered or not
				// A single item is validated with a scheduled job.
				checkTableItem(tableItem);
			} else {
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						TableItem item = list.get(i);
						// Each item in the list gets its own scheduled job.
						checkTableItem(item);
					}
				} else {// from the table, all the lines without sorting or
						// filtering
					Table table = m_tableViewer.getTable();
					// A run over the whole table starts only if it has lines. It sets m_isRunning,
					// clears old statuses, sizes the progress bar to the item count, switches
					// Validate off and Stop on, and clears any old cancel request before
					// scheduling one job for the whole table.
					if (table != null && table.getItemCount() > 0) {
						m_isRunning = true;
						cleanImages();
						m_progressBar.setEnabled(true);
						m_progressBar.setMaximum(table.getItemCount());
						m_testLines_Button.setEnabled(false);
						m_stoptestLines_Button.setEnabled(true);
						m_isCanceled = false;
						HelperJob hj = new HelperJob("PatternValidation", 0,
								table, m_patternObj, this, PVDIALOG);
						Repository.getUIJobManager().schedule(hj);
					}
				}
			}
			// Runs after each of the three modes.
			m_patternMatching.setStatus(false);
		} catch (RuntimeException e) {
			// Runtime failures while setting up validation are shown as a warning box instead of
			// propagating.
			new ShowMessageBox("Warning", e.getMessage(), SWT.ICON_WARNING);
		}

	}

	/**
	 * Adds the job to validate the table item to a job manager.
	 *
	 * @param item
	 */
	private void checkTableItem(TableItem item) {
		// The job receives the m_patternObj that is current at scheduling time.
		HelperJob hj = new HelperJob("PatternValidation", item, m_patternObj);
		Repository.getUIJobManager().schedule(hj);
	}

	public void mouseUp(MouseEvent e) {
		// Clicks on text fields are ignored.
		if (e.getSource() instanceof Text) {
			// ignored
		} else if (e.getSource() instanceof Table) {

			// ALT+MouseUp
			if ((e.stateMask & SWT.ALT) > 0) {
				// ALT+click on a table row turns that row's text into a suggested pattern.
				Table t = (Table) e.getSource();
				TableItem[] ti = t.getSelection();
				// only for one selected Table item the pattern suggestion is
				// filled into the field
				if (ti != null && ti.length == 1) {
					String text = ti[0].getText(PatternMatching.COLUMN_TEXT);
					if (text != null && text.length() > 0 && m_patternExample != null) {
						// Filled only when the example field exists (Java type) and the row text
						// is not empty.
						m_patternExample.setText(getSuggestion(text));
					}
				}
			}
		}
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
	}

	/**
	 * Returns the pattern type (simplified or java).
	 *
	 * @return
	 */
	public String getType() {
		// The same type string that chose the icon, the default pattern and the element list.
		return m_type;
	}

	/**
	 * Activates the dialog.
	 */
	public void activate() {
		// m_shell is null after shellClosed, so this does nothing once the dialog is closed.
		if (m_shell != null) {
			m_shell.setActive();
			// A minimized dialog is restored as well as activated.
			if (m_shell.getMinimized()) {
				m_shell.setMinimized(false);
			}
		}
	}

	/**
	 * Closes the dialog.
	 */
	public void close() {
		try {
			// Closing the shell raises the close event that runs shellClosed. Any throwable, such
			// as a NullPointerException once m_shell is null, is swallowed.
			m_shell.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Opens the dialog and registers the instance with the
	 * {@link ManageDialogAction} instance.
	 */
	public void open() {
		// The dialog registers with ManageDialogAction only once it is open; shellClosed removes
		// it again.
		m_shell.open();
		ManageDialogAction.addPVDialog(this);
	}

	/**
	 * The patterns below classify the whitespace-separated tokens in getSuggestion. This one
	 * matches only digits, for example "404".
	 */
	Pattern digits = Pattern.compile("\\d+");
	/**
	 * Digits and dots followed by letters, percent signs or commas; group 1 keeps the suffix, so
	 * "12.5ms" gives "ms".
	 */
	Pattern digitsWp = Pattern.compile("[0-9\\.]+([%a-zA-Z,]+)");
	/**
	 * Digits mixed with dots, commas or colons, for example "12:30:05".
	 */
	Pattern digitsWp2 = Pattern.compile("[0-9\\.,:]+");
	/**
	 * A token made only of word characters.
	 */
	Pattern words = Pattern.compile("\\w+");
	/**
	 * A token that begins with an opening bracket; group 1 is the bracket and group 2 the rest.
	 */
	Pattern bracket1 = Pattern.compile("([\\Q[{(<\\E])(.*)");
	/**
	 * A token that ends with a closing bracket; group 1 is the text before it and group 2 the
	 * bracket.
	 */
	Pattern bracket2 = Pattern.compile("(.*)([\\Q]})>\\E])");
	/**
	 * A token made only of punctuation.
	 */
	Pattern punkt = Pattern.compile("\\p{Punct}+");
	/**
	 * A decimal number such as "4.520309".
	 */
	Pattern doubleP = Pattern.compile("\\d+\\.\\d+");
	/**
	 * Digits between two punctuation characters, for example "[42]".
	 */
	Pattern digitBr = Pattern.compile("(\\p{Punct})(\\d+)(\\p{Punct})");
	/**
	 * Used for whole-table runs: validateLines sets its maximum, cleanImages resets it, and
	 * getProgressBar exposes it.
	 */
	private ProgressBar m_progressBar;

	/**
	 * The first matching rule in the if chain decides each token. Example: "Error 404 at 12:30:05"
	 * gives (\w+)\s+(\d+)\s+(\w+)\s+([0-9\.,:]*).
	 */
	public String getSuggestion(String text) {
		// Analyses the line and wildcards the parts which contain digits (and
		// maybe Character . , :
		StringBuffer pattern = new StringBuffer();
		try {
			// split drops trailing empty strings but keeps a leading one when the text starts with
			// whitespace.
			String[] parts = text.split("\\s+");
			for (int i = 0; i < parts.length; i++) {

				// At most eleven tokens are converted. From the twelfth token on, ".*" is appended
				// once and the loop stops.
				if (i > 10) {
					pattern.append(".*");
					break;
				}
				Matcher m1 = digits.matcher(parts[i]);
				Matcher m2 = punkt.matcher(parts[i]);
				Matcher m4 = digitsWp.matcher(parts[i]);
				Matcher m5 = digitsWp2.matcher(parts[i]);
				Matcher doublePm = this.doubleP.matcher(parts[i]);
				Matcher w1 = this.words.matcher(parts[i]);
				Matcher dBr = this.digitBr.matcher(parts[i]);
				Matcher br1 = this.bracket1.matcher(parts[i]);
				Matcher br2 = this.bracket2.matcher(parts[i]);
				String group;
				if (m1.matches()) {
					pattern.append("(\\d+)");
				} else {
					if (m5.matches()) {
						// 4.520309
						if (doublePm.matches()) {
							pattern.append("(\\d+\\.\\d+)");
						} else {
							// 4.
							if (Pattern.matches("\\d+.", parts[i])) {
								pattern.append("(\\d+).");
							} else {
								pattern.append("([0-9\\.,:]*)");
							}
						}
					} else {
						if (m4.matches()) {
							// A number keeps its literal suffix, so "12.5ms" gives "([0-9\.]+)ms".
							pattern.append("([0-9\\.]+)").append(m4.group(1));
						} else {
							if (m2.matches()) {
								// A single punctuation character is escaped with a backslash ("-"
								// gives "\-"); longer runs are quoted ("--" gives "\Q--\E").
								if (parts[i].length() == 1) {
									pattern.append("\\" + parts[i]);
								} else {
									pattern.append("\\Q" + parts[i] + "\\E");
								}
							} else {
								// "[42]" gives "\[(\d+)\]".
								if (dBr.matches()) {
									pattern.append("\\" + dBr.group(1)).append("(\\d+)")
											.append("\\" + dBr.group(3));
								} else {
									if (br1.matches()) {
										group = br1.group(2);
										// When the token both opens and closes with a bracket, the
										// closing bracket is trimmed off the group. "(abc)" gives
										// "\((\w+)\)".
										if (br2.matches()) {
											// String "(asdf)"
											group = group.substring(0, group.length() - 1);
										}
										if (Pattern.matches("\\w+", group)) {
											pattern.append("\\" + br1.group(1)).append("(\\w+)");
										} else {
											if (Pattern.matches("\\d+", group)) {
												pattern.append("\\" + br1.group(1)).append(
														"(\\d+)");
											} else {
												pattern.append("\\" + br1.group(1)).append(
														"(.*)");
											}
										}
										if (br2.matches()) {
											pattern.append("\\" + br2.group(2));
										}
									} else {
										// A token that only ends with a bracket keeps that
										// bracket, so "abc)" gives "(\w+)\)".
										if (br2.matches()) {
											group = br2.group(1);
											if (Pattern.matches("\\w+", group)) {
												pattern.append("(\\w+)").append("\\" + br2.group(2));
											} else {
												if (Pattern.matches("\\d+", group)) {
													pattern.append("(\\d+)").append(
															"\\" + br2.group(2));
												} else {
													pattern.append("(.*)").append(
															"\\" + br2.group(2));
												}
											}
										} else {
											// Any remaining token becomes (\w+) if it is a word,
											// and (.*) otherwise.
											if (w1.matches()) {
												pattern.append("(\\w+)");
											} else {
												pattern.append("(.*)");
											}
										}
									}

								}
							}
						}
					}
				}
				// Tokens are joined with \s+, with no separator after the last one.
				if (i != parts.length - 1) {
					pattern.append("\\s+");
				}
			}
		} catch (Throwable e) {
			// Any failure while building the pattern leaves only the whitespace adjustments below.
			pattern = new StringBuffer();
		}

		String patternString = pattern.toString();

		// if the text starts with white space i.e. "^\s"
		Pattern pStart = Pattern.compile("\\s+.*");
		Matcher mStart = pStart.matcher(text);
		// With leading whitespace, split yields an empty first token, which becomes "(.*)".
		// Example: " 12" gives "\s*(.*)\s+(\d+)".
		if (mStart.matches()) {
			patternString = "\\s*" + patternString;
		}

		// if the text ends with white space i.e. "\s$"
		Pattern pEnd = Pattern.compile(".*\\s+");
		Matcher mEnd = pEnd.matcher(text);
		// Trailing whitespace adds "\s*"; split already dropped the empty tail, so "a " gives
		// "(\w+)\s*".
		if (mEnd.matches()) {
			patternString = patternString + "\\s*";
		}

		return patternString;
	}

	public void shellClosed(ShellEvent e) {
		// The dialog is unregistered first, so ManageDialogAction no longer lists it even if a
		// disposal below fails.
		ManageDialogAction.removePVDialog(this);
		try {
			// Each disposal has its own try block, so a null field or a failure does not stop the
			// others. Disposing the shell also disposes its children, so most later calls find
			// their widgets already disposed.
			m_validateIcon_JAVA.dispose();
		} catch (Throwable t) {
		}
		try {
			m_result_field.dispose();
		} catch (Throwable t) {
		}
		try {
			m_patternExample.dispose();
		} catch (Throwable t) {
		}
		try {
			m_lineCount_field.dispose();
		} catch (Throwable t) {
		}
		try {
			m_add_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_paste_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_edit_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_remove_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_load_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_append_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_close_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_save_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_saveToFile_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_testLines_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_stoptestLines_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_progressBar.dispose();
		} catch (Throwable t) {
		}
		try {
			m_clearLines_Button.dispose();
		} catch (Throwable t) {
		}
		try {
			m_shell.dispose();
		} catch (Throwable t) {
		}
		try {
			m_patternMatching.dispose();
		} catch (Throwable t) {
		}
		try {
			m_lineLimit_check.dispose();
		} catch (Throwable t) {
		}
		try {
			m_lineCountComp.dispose();
		} catch (Throwable t) {
		}
		try {
			bottom_comp.dispose();
		} catch (Throwable t) {
		}
		try {
			m_top.dispose();
		} catch (Throwable t) {
		}
		try {
			m_bottom.dispose();
		} catch (Throwable t) {
		}
		try {
			m_description_Field.dispose();
		} catch (Throwable t) {
		}
		try {
			m_patternList_List.dispose();
		} catch (Throwable t) {
		}
		try {
			m_mRightComp.dispose();
		} catch (Throwable t) {
		}
		try {
			m_main.dispose();
		} catch (Throwable t) {
		}
		try {
			m_shell.dispose();
		} catch (Throwable t) {
		}
		// After closing, m_shell is null. activate() and isDisposed() check for this, but close()
		// uses m_shell directly.
		m_shell = null;
	}

	/**
	 * The remaining shell events need no handling.
	 */
	public void shellActivated(ShellEvent e) {
	}

	public void shellDeactivated(ShellEvent e) {
	}

	public void shellDeiconified(ShellEvent e) {
	}

	public void shellIconified(ShellEvent e) {
	}

	/**
	 * Gives the validation run access to the progress bar sized in validateLines.
	 */
	public ProgressBar getProgressBar() {
		return m_progressBar;
	}

	/**
	 * True after Stop Validation is pressed, until validateLines or setStopped clears it.
	 */
	public boolean isCanceled() {
		return m_isCanceled;
	}

	public void setStopped() {
		// Marks the run as finished: both flags are cleared and the buttons are recomputed from
		// the table.
		m_isCanceled = false;
		m_isRunning = false;
		checkButtonStatus();
	}

	public boolean isDisposed() {
		// A closed dialog counts as disposed whether m_shell is null or already disposed.
		return m_shell == null || m_shell.isDisposed();
	}

	/**
	 * Right-hand column created in createContents and disposed in shellClosed.
	 */
	public Composite m_mRightComp;
}
