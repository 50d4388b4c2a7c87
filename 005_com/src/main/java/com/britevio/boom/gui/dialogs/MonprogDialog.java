/*
 * Edits one entry of a monitor program's flat String parameter array in a modeless JFace status
 * dialog. The constructor stores the array and the call type. createDialogArea picks a form by
 * call type, reads the entry's current values from index positions derived from the item index,
 * and builds the widgets through GUIDisplayElements. modifyText and widgetSelected revalidate and
 * recolour the changed field, then call checkDirtyStatus, which enables Save only when that call
 * type's fields are acceptable. On Save, save writes the values back into the array, growing it
 * when needed, and getMonProg hands the result to the caller.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.AbstractPolicyTab;
import com.britevio.boom.gui.views.MonprogTableProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Implements both listener interfaces itself, so each field built with this as its listener
 * reports to modifyText, and each operator combo reports to widgetSelected. The shared validity
 * flags and m_currentOperator tie those callbacks to checkDirtyStatus and save.
 */
public class MonprogDialog extends StatusDialog implements ModifyListener, SelectionListener {

    /**
     * Tooltip texts attached to the matching fields in createDialogArea; they only inform the user
     * and no validation reads them.
     */
    public static final String TRANSACTION_TIMEOUT_TOOLTIP = "Maximum time in seconds to wait end of transaction (Successfull or Failed)";

    public static final String FINISH_PATTERN_TOOLTIP =
            "A record matches with this pattern must indicate successfully finished transaction.\n"
                    + "Capturing group from Start Pattern can be used here.\n"
                    + "use: <$svarN> where N - number of capturing group "
                    + "defined in the Start Pattern\n" 
                    + "Numeration of the variables is started from 1.";

    public static final String FAILED_PATTERN_TOOLTIP =
            "A record matches with this pattern must indicate failed transaction.\n"
                    + "Capturing group from Start Pattern can be used here.\n"
                    + "use: <$svarN> where N - number of capturing group "
                    + "defined in the Start Pattern\n"
                    + "Numeration of the variables is started from 1.";

    public static final String START_TRANSACTION_TOOLTIP =
            "Pattern to match start of transaction.\n"
                    + "Value of defined capturing groups can be re-used in Finish or Fail Patterns";

    public static final String EXEC_TOOLTIP =
            "Will be triggered before checking logfile.\n"
                    + "Can be used to generate a new logfile.";

    public static final String FROM_START_TOOLTIP =
            "FROM_START tells the monitor to scan file from the start "
                    + "each polling interval\n"
                    + "FROM_LAST - indicates to analyze logfile from last " + "position.";

    public static final String GENERAL_PATTERN_TOOLTIP =
            "Only records matched with this pattern will be checked against Policy conditions";

    public static final String SPLIT_RECORDS_TOOLTIP =
            "Allows to split multi-line log records based on the specified pattern.\n"
                    + "A line of the logfile matched with this pattern will indicate a start of a record";

    /**
     * Holds this instance; createDialogArea and the builder methods use it to reach the dialog
     * shell for the pattern field context menus, and the builders also test it for null before
     * reusing m_dialogArea.
     */
    private MonprogDialog m_dialog = null;

    /**
     * Selects the form, the array layout used by save and the rule in checkDirtyStatus; some
     * branches test it with endsWith and others with equals, so both exact and suffixed call types
     * are matched.
     */
    private String m_callType = null;
    /**
     * Operator shown in the table summary combo; createDialogArea sets it, widgetSelected updates
     * it after rebuilding the form, and save and checkDirtyStatus use it to choose between the
     * COUNT layout and the calculation layout.
     */
    private String m_currentOperator = null;
    /**
     * Flat parameter array being edited. The constructor keeps the caller's reference, so an
     * existing entry is written into that same array unless a branch first replaces it with a
     * larger copy; getMonProg returns whichever array is current.
     */
    private String[] m_monprog = null;
    /**
     * Position of the edited entry within its call type's list of entries; for punchcards, -1
     * means a new pair.
     */
    private int m_itemIndex = -1;
    /**
     * Array index of the entry's first value, derived from m_itemIndex in createDialogArea and
     * reused by save for existing entries; it stays -1 for new logfile transaction entries, whose
     * slot save computes itself.
     */
    private int m_startIndex = -1;
    /**
     * When true, save appends or inserts a new entry instead of overwriting the one at
     * m_startIndex.
     */
    private boolean m_isNew = false;
    private GUIDisplayElements m_gui = null;
    /**
     * Read-only dialogs keep Save disabled: createButtonsForButtonBar disables it and setDirty
     * then never re-enables it.
     */
    private boolean m_isReadOnly = false;

    public Composite m_parentComp = null;
    public Composite m_dialogArea = null;
    private Composite m_topComp = null;

    /**
     * Pattern editors shared by several forms: p1 is the split records, start, line or COUNT svarN
     * pattern depending on the call type, and p2 and p3 hold the general, finish and fail
     * patterns; fields the current form does not build stay null.
     */
    public StyledText m_p1_field_styled = null;
    public StyledText m_p2_field_styled = null;
    public StyledText m_p3_field_styled = null;
    public Text m_object_field = null;
    public Text m_calculation_field = null;
    public StyledText m_variable_field_styled = null;
    public Text m_exec_field = null;
    public Text m_timeOut_field = null;
    public CCombo m_fromStartLast_combo = null;
    public CCombo m_operator_combo = null;

    /**
     * Validity flags set when each field is created and after every edit; checkDirtyStatus
     * combines only the ones relevant to the current call type.
     */
    private boolean m_isP1Valid = false;
    private boolean m_isP2Valid = false;
    private boolean m_isP3Valid = false;
    private boolean m_isSVarNValid = false;
    private boolean m_isTimeoutValid = false;

    /**
     * Keys passed to the GUIDisplayElements factories for each widget; modifyText and
     * widgetSelected read the widget's data back as a String and compare it with these keys to
     * tell the fields apart.
     */
    public static String PATTERN1_FIELD = "PATTERN1_FIELD";
    public static String PATTERN2_FIELD = "PATTERN2_FIELD";
    public static String PATTERN3_FIELD = "PATTERN3_FIELD";
    public static String EXEC_FIELD = "EXEC_FIELD";
    public static String TIMEOUT_FIELD = "TIMEOUT_FIELD";
    public static String OBJECT_FIELD = "OBJECT_FIELD";
    public static String CALCULATION_FIELD = "CALCULATCION_FIELD";
    public static String VARIABLE_FIELD = "VARIABLE_FIELD";
    public static String FROM_START_LAST_COMBO = "FROM_START_LAST_COMBO";
    public static String OPERATOR_COMBO = "OPERATOR_COMBO";
    public static String FROM_START = "FROM_START";
    public static String FROM_LAST = "FROM_LAST";
    /**
     * Choices for the read-position combo; the second label carries a ' (default)' suffix, which
     * save strips by storing plain FROM_LAST whenever the text starts with it.
     */
    public static String[] list = {FROM_START, FROM_LAST + " (default)"};

    /**
     * Line-by-line operators; the empty first entry means none was found. Parsing tests the rest
     * in order, so a line containing '=' is split at '=' even if it also contains DELTA.
     */
    public static String[] OP_LIST_LBL = {"", "=", "DELTA"};
    public static String COUNT = "COUNT";
    /**
     * Table summary operators, searched in this order with a plain substring test, so the first
     * listed word found in the line wins; COUNT lines carry a variable and an optional pattern
     * instead of a calculation.
     */
    public static String[] OP_LIST_TS = {"", "SUM", "MIN", "MAX", "AVG", COUNT};

    // Punchcard
    public Text m_punchCard_regex_field = null;
    public Text m_punchCard_variables_field = null;

    /**
     * Keys for the two punchcard input fields, matched in modifyText to recolour them.
     */
    public static String PUNCHCARD_REGEX = "PUNCHCARD_REGEX";
    public static String PUNCHCARD_VARIABLES = "PUNCHCARD_VARIABLES";
    /**
     * True when a line-by-line monitor's first array entry is the SNMP monitor name; such entries
     * have no pattern field, so each entry is a single object, operator and calculation line.
     */
    public boolean m_snmpWalk = false;

    /**
     * Constructor
     *
     * @param parentShell The parent shell
     */
    public MonprogDialog(
            Shell parentShell,
            String callType,
            String[] monprog,
            int itemIndex,
            boolean isNew,
            boolean isReadOnly) {

        super(parentShell);

        // The extra style bits make the dialog non-blocking and let the user minimise, maximise
        // and resize it.
        setShellStyle(getShellStyle() | SWT.MODELESS | SWT.MIN | SWT.MAX | SWT.RESIZE);

        setTitle("  " + callType + " Details");

        m_dialog = this;
        m_callType = callType;
        m_monprog = monprog;

        // The monitor name sits at index 0; when it equals the SNMP monitor name, createDialogArea
        // and save treat the entries as bare expression lines instead of pattern and expression
        // pairs.
        if (MonprogTableProvider.LINE_BY_LINE.equals(m_callType)) {
            String monitorClassName = m_monprog[0];
            if (MonprogTableProvider.SNMP_MONITOR_NAME.equals(monitorClassName)) {
                m_snmpWalk = true;
            }
        }


        m_itemIndex = itemIndex;
        m_isNew = isNew;
        m_isReadOnly = isReadOnly;

        // createDialogArea creates a fresh helper again before building widgets, and the builder
        // methods use whichever instance is current.
        m_gui = new GUIDisplayElements();

    }

    /**
     * Called by JFace when the dialog contents are created, before the button bar. It picks the
     * form from m_callType, loads the entry's current values by index arithmetic on m_monprog,
     * builds the widgets and records the initial validity flags; the returned composite is the
     * dialog area. A call type that matches none of the branches yields an empty area.
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        m_parentComp = parent;

        m_gui = new GUIDisplayElements();
        // Centres the dialog on the current display before its contents are laid out.
        m_gui.centerShell(m_parentComp.getShell(), Display.getCurrent());

        m_dialogArea = new Composite(m_parentComp, SWT.NONE);
        // Four columns let full-width rows span 4 while the line-by-line object field, operator
        // combo and calculation field share one row spanning 2, 1 and 1.
        GridLayout gdLayout = new GridLayout(4, false);
        gdLayout.marginTop = 5;
        gdLayout.marginRight = 10;
        gdLayout.marginLeft = 10;
        gdLayout.verticalSpacing = 1;
        m_dialogArea.setLayout(gdLayout);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 600;
        m_dialogArea.setLayoutData(gd);

        // Simple logfile monitor with fixed slots: [2] split records, [3] general pattern, [4]
        // read position, [5] executable call. Each slot is read in its own try, so a short array
        // leaves only the missing values blank.
        if (m_callType.endsWith(MonprogTableProvider.LOGFILE_MONITOR)) {

            String startPattern = "";
            String generalPattern = "";
            String fromStart_fromLast = "";
            String execCall = "";

            try {
                startPattern = m_monprog[2];
                startPattern = MonprogTableProvider.removeLineBreak(startPattern);
            } catch (Exception e) {
                // do nothing
            }
            try {
                generalPattern = m_monprog[3];
                generalPattern = MonprogTableProvider.removeLineBreak(generalPattern);
            } catch (Exception e) {
                // do nothing
            }
            try {
                fromStart_fromLast = m_monprog[4];
                fromStart_fromLast = MonprogTableProvider.removeLineBreak(fromStart_fromLast);

                // Any stored value other than FROM_START, compared ignoring case, is shown as the
                // FROM_LAST default label, as is a missing slot; for example 'FROM_LAST', '' and
                // 'XYZ' all become 'FROM_LAST (default)'.
                if (!fromStart_fromLast.equalsIgnoreCase(FROM_START)) {
                    if (fromStart_fromLast.equalsIgnoreCase(FROM_LAST)) {
                        fromStart_fromLast = FROM_LAST + " (default)";
                    } else {
                        fromStart_fromLast = FROM_LAST + " (default)";
                    }
                }
            } catch (Exception e) {
                fromStart_fromLast = FROM_LAST + " (default)";
            }
            try {
                execCall = m_monprog[5];
                execCall = MonprogTableProvider.removeLineBreak(execCall);
            } catch (Exception e) {
                // do nothing
            }


            // Split Records
            m_gui.addTextField(m_dialogArea, null, "Split Records: ", 4, 1, 0, 0, null);
            // The editor spans the full row below its label. The first validatePattern call sets
            // the flag before any edit, so Save already reflects a loaded pattern that fails
            // validation.
            m_p1_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    PATTERN1_FIELD, startPattern, 4, 1, 0, 3, this);
            m_p1_field_styled.setToolTipText(SPLIT_RECORDS_TOOLTIP);
            AbstractPolicyTab.addContentMenu4PatternField(m_p1_field_styled, false, m_dialog.getShell());
            m_isP1Valid = AbstractPolicyTab.validatePattern(m_p1_field_styled);

            // General Pattern
            m_gui.addTextField(m_dialogArea, null, "General Pattern: ", 4, 1, 0, 0, null);
            m_p2_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    PATTERN2_FIELD, generalPattern, 4, 1, 0, 3, this);
            m_p2_field_styled.setToolTipText(GENERAL_PATTERN_TOOLTIP);
            AbstractPolicyTab.addContentMenu4PatternField(m_p2_field_styled, false, m_dialog.getShell());
            m_isP2Valid = AbstractPolicyTab.validatePattern(m_p2_field_styled);

            // FROM_START, FROM_LAST Combobox
            m_fromStartLast_combo = m_gui.addDropDown(this.m_dialogArea, FROM_START_LAST_COMBO,
                    "FROM_START Or FROM_LAST: ", list, fromStart_fromLast, "Default value is 'From_Last'", 4, 1, 0, 3, this);
            m_fromStartLast_combo.setToolTipText(FROM_START_TOOLTIP);

            // Exec Field
            m_exec_field = m_gui.addInputFieldSingle(m_dialogArea, EXEC_FIELD,
                    "Executable Call (optional): ",
                    execCall, 4, 1, 0, 3, 60, this);
            m_exec_field.setToolTipText(EXEC_TOOLTIP);
            ((GridData) m_exec_field.getLayoutData()).horizontalAlignment = SWT.FILL;

        } else if (m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)
                || m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {

            // Transaction monitors store each transaction as a group of four slots: start, finish
            // and fail pattern, then timeout. New entries start from catch-all patterns and a 60
            // second timeout.
            String startPattern = "";
            String finishPattern = "";
            String failPattern = "";
            String timeout = "";

            if (m_isNew) {
                startPattern = ".*";
                finishPattern = ".*";
                failPattern = ".*";
                timeout = "60";
            } else {

                // Group offset: the single-line layout has two header slots, so item 0 starts at 2
                // and item 1 at 6. The multiline layout has a third header slot for split records,
                // so item 1 starts at 7. For item 0 the >0 test gives the same value as the base.
                if (m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)) {
                    m_startIndex = 2;

                    if (m_itemIndex > 0) {
                        m_startIndex = (m_itemIndex * 4) + 2;
                    }
                } else if (m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
                    m_startIndex = 3;

                    if (m_itemIndex > 0) {
                        m_startIndex = (m_itemIndex * 4) + 3;
                    }
                }

                if (m_startIndex > -1) {
                    // The four reads share one try, so a truncated group keeps the values read
                    // before the failing index and leaves the rest empty.
                    try {
                        startPattern = m_monprog[m_startIndex];
                        startPattern = MonprogTableProvider.removeLineBreak(startPattern);
                        finishPattern = m_monprog[m_startIndex + 1];
                        finishPattern = MonprogTableProvider.removeLineBreak(finishPattern);
                        failPattern = m_monprog[m_startIndex + 2];
                        failPattern = MonprogTableProvider.removeLineBreak(failPattern);
                        timeout = m_monprog[m_startIndex + 3];
                        timeout = MonprogTableProvider.removeLineBreak(timeout);
                    } catch (Exception e) {
                        // do nothing
                    }
                }

            }

            // Start Pattern
            m_gui.addTextField(m_dialogArea, null, "Start Pattern: ", 4, 1, 0, 0, null);
            m_p1_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    PATTERN1_FIELD, startPattern, 4, 1, 0, 3, this);
            m_p1_field_styled.setToolTipText(START_TRANSACTION_TOOLTIP);
            AbstractPolicyTab.addContentMenu4PatternField(m_p1_field_styled, false, m_dialog.getShell());
            m_isP1Valid = AbstractPolicyTab.validatePattern(m_p1_field_styled);

            // Finish Pattern
            m_gui.addTextField(m_dialogArea, null, "Finish Pattern: ", 4, 1, 0, 0, null);
            m_p2_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    PATTERN2_FIELD, finishPattern, 4, 1, 0, 3, this);
            m_p2_field_styled.setToolTipText(FINISH_PATTERN_TOOLTIP);
            AbstractPolicyTab.addContentMenu4PatternField(m_p2_field_styled, false, m_dialog.getShell());
            m_isP2Valid = AbstractPolicyTab.validatePattern(m_p2_field_styled);

            // Fail Pattern
            m_gui.addTextField(m_dialogArea, null, "Fail Pattern: ", 4, 1, 0, 0, null);
            m_p3_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    PATTERN3_FIELD, failPattern, 4, 1, 0, 3, this);
            m_p3_field_styled.setToolTipText(FAILED_PATTERN_TOOLTIP);
            AbstractPolicyTab.addContentMenu4PatternField(m_p3_field_styled, false, m_dialog.getShell());
            m_isP3Valid = AbstractPolicyTab.validatePattern(m_p3_field_styled);


            // Timeout Field
            m_timeOut_field = m_gui.addInputFieldSingle(m_dialogArea, TIMEOUT_FIELD, "Timeout (Sec): ",
                    timeout + "", 4, 1, 0, 3, 60, this);
            m_timeOut_field.setToolTipText(TRANSACTION_TIMEOUT_TOOLTIP);
            ((GridData) m_timeOut_field.getLayoutData()).horizontalAlignment = SWT.FILL;

            // An empty timeout counts as valid because save substitutes 60 for it.
            m_isTimeoutValid = validateTimeout(timeout, m_timeOut_field);

        } else if (m_callType.equals(MonprogTableProvider.LINE_BY_LINE)) {

            // SNMP walk: entries from index 1 that start with '-' are skipped, and the first other
            // entry is item 0. For example [name, '-v', '-c', 'a = 1', 'b DELTA 5'] gives
            // firstOFCline 3, so item 1 is read from index 4.
            if (m_snmpWalk) {
                int firstOFCline = -1;
                for (int i = 1; i < m_monprog.length; i++) {
                    if (!m_monprog[i].startsWith("-")) {
                        firstOFCline = i;
                        break;
                    }
                }

                String object = "";
                String calculation = "";
                String operator = "";
                // Entry position is the item index plus the offset of the first expression line;
                // save overwrites this same slot for existing entries.
                m_startIndex = m_itemIndex + firstOFCline;

                if (!m_isNew) {
                    if (m_startIndex != -1) {
                        try {
                            String obj = m_monprog[m_startIndex];
                            obj = MonprogTableProvider.removeLineBreak(obj);

                            // Find
                            operator = OP_LIST_LBL[0];
                            // Finds the first operator from OP_LIST_LBL contained anywhere in the
                            // line. The line is then split around it without trimming, so 'ifIn
                            // DELTA 5' gives object 'ifIn ' and calculation ' 5'; save trims both
                            // again.
                            for (int i = 1; i < OP_LIST_LBL.length; i++) {
                                if (obj.indexOf(OP_LIST_LBL[i]) != -1) {
                                    operator = OP_LIST_LBL[i];
                                    break;
                                }
                            }

                            if (operator != "") {
                                String[] sub = obj.split(operator);

                                // A line ending in the operator, such as 'x =', splits into a
                                // single element because split drops trailing empty strings, so
                                // reading sub[1] fails and the calculation falls back to empty.
                                try {
                                    object = sub[0];
                                } catch (Exception e) {
                                    object = "";
                                }

                                try {
                                    calculation = sub[1];
                                } catch (Exception e) {
                                    calculation = "";
                                }
                            } else {
                                // Without an operator, the whole trimmed line becomes the object
                                // while the operator and calculation stay empty, which paints
                                // those two widgets red below.
                                object = obj.trim();
                            }

                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                // Object
                m_gui.addTextField(m_dialogArea, null, "Object: ", 3, 1, 10, 0, null);
                // Calculation
                m_gui.addTextField(m_dialogArea, null, "Calculation: ", 1, 1, 10, 0, null);

                m_object_field = m_gui.addInputFieldSingle(m_dialogArea, OBJECT_FIELD, null, object, 2, 1, 0, 5, 150,
                        this);
                ((GridData) m_object_field.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
                ((GridData) m_object_field.getLayoutData()).grabExcessHorizontalSpace = false;

                // Empty values are flagged red right away; modifyText recolours them as the user
                // types.
                if (object.trim().equals("")) {
                    m_object_field.setBackground(BMUI.color_light_red);
                }

                // The factory call passes no listener, so the selection listener is added
                // separately; widgetSelected then recolours the combo and rechecks Save.
                m_operator_combo = m_gui.addDropDown(m_dialogArea, OPERATOR_COMBO, OP_LIST_LBL, operator, 1, 1, 3,
                        null);
                m_operator_combo.addSelectionListener(this);
                if (operator.trim().equals("")) {
                    m_operator_combo.setBackground(BMUI.color_light_red);
                }

                m_calculation_field = m_gui.addInputFieldSingle(m_dialogArea, CALCULATION_FIELD, null, calculation, 1,
                        1, 0, 3, 60, this);
                ((GridData) m_calculation_field.getLayoutData()).horizontalAlignment = SWT.FILL;
                ((GridData) m_calculation_field.getLayoutData()).grabExcessHorizontalSpace = true;

                if (calculation.trim().equals("")) {
                    m_calculation_field.setBackground(BMUI.color_light_red);
                }
            } else {
                String pattern = "";
                String object = "";
                String calculation = "";
                String operator = "";

                // Two slots per entry after three header slots: item 0 uses [3] for the pattern
                // and [4] for the expression, and item 2 uses [7] and [8].
                m_startIndex = (m_itemIndex * 2) + 3;

                if (!m_isNew) {
                    if (m_startIndex != -1) {
                        // Pads a short array up to the entry's two slots, turning nulls into empty
                        // strings; for example length 5 with item 1 (start 5) grows to 7 with [5]
                        // and [6] set to ''. Null entries in the original array are replaced in
                        // place as well.
                        int size = m_startIndex + 2;
                        if (m_monprog.length < size) {
                            String[] newParams = new String[size];
                            for (int i = 0; i < m_monprog.length; i++) {

                                if (m_monprog[i] == null) {
                                    m_monprog[i] = "";
                                }

                                newParams[i] = m_monprog[i];
                            }
                            for (int i = 0; i < newParams.length; i++) {
                                if (newParams[i] == null) {
                                    newParams[i] = "";
                                }
                            }

                            m_monprog = newParams;
                        }

                        try {
                            pattern = m_monprog[m_startIndex];
                            pattern = MonprogTableProvider.removeLineBreak(pattern);
                        } catch (Exception e) {
                            // do nothing
                        }
                        try {
                            // Same operator search and split as the SNMP branch, applied to the
                            // expression slot that follows the pattern.
                            String obj = m_monprog[m_startIndex + 1];
                            obj = MonprogTableProvider.removeLineBreak(obj);

                            // Find
                            operator = OP_LIST_LBL[0];
                            for (int i = 1; i < OP_LIST_LBL.length; i++) {
                                if (obj.indexOf(OP_LIST_LBL[i]) != -1) {
                                    operator = OP_LIST_LBL[i];
                                    break;
                                }
                            }

                            if (operator != "") {
                                String[] sub = obj.split(operator);

                                try {
                                    object = sub[0];
                                } catch (Exception e) {
                                    object = "";
                                }

                                try {
                                    calculation = sub[1];
                                } catch (Exception e) {
                                    calculation = "";
                                }
                            } else {
                                object = obj.trim();
                            }

                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }

                // Pattern
                m_gui.addTextField(m_dialogArea, null, "Pattern: ", 4, 1, 0, 0, null);
                m_p1_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                        PATTERN1_FIELD, pattern, 4, 1, 0, 3, this);
                AbstractPolicyTab.addContentMenu4PatternField(m_p1_field_styled, false, m_dialog.getShell());
                // The line pattern has no tooltip but is validated like the others;
                // checkDirtyStatus requires it to be valid for non-SNMP entries.
                m_isP1Valid = AbstractPolicyTab.validatePattern(m_p1_field_styled);


                // Object
                m_gui.addTextField(m_dialogArea, null, "Object: ", 3, 1, 10, 0, null);
                m_gui.addTextField(m_dialogArea, null, "Calculation: ", 1, 1, 10, 0, null);

                m_object_field = m_gui.addInputFieldSingle(m_dialogArea, OBJECT_FIELD, null, object, 2, 1, 0, 5, 150,
                        this);
                ((GridData) m_object_field.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
                ((GridData) m_object_field.getLayoutData()).grabExcessHorizontalSpace = false;

                if (object.trim().equals("")) {
                    m_object_field.setBackground(BMUI.color_light_red);
                }

                m_operator_combo = m_gui.addDropDown(m_dialogArea, OPERATOR_COMBO, OP_LIST_LBL, operator, 1, 1, 3,
                        null);
                m_operator_combo.addSelectionListener(this);
                if (operator.trim().equals("")) {
                    m_operator_combo.setBackground(BMUI.color_light_red);
                }

                m_calculation_field = m_gui.addInputFieldSingle(m_dialogArea, CALCULATION_FIELD, null, calculation, 1,
                        1, 0, 3, 60, this);
                ((GridData) m_calculation_field.getLayoutData()).horizontalAlignment = SWT.FILL;
                ((GridData) m_calculation_field.getLayoutData()).grabExcessHorizontalSpace = true;

                if (calculation.trim().equals("")) {
                    m_calculation_field.setBackground(BMUI.color_light_red);
                }

            }
        } else if (m_callType.equals(MonprogTableProvider.TABLE_SUMMARY)) {

            // Table summary entries are single lines after four header slots, so item 0 is [4] and
            // item 3 is [7].
            m_startIndex = m_itemIndex + 4;

            // New entries start with an empty operator; createTableSummeryDialog treats the null
            // operator as a new entry and builds the calculation layout with blank fields.
            if (m_isNew) {
                m_currentOperator = "";
                createTableSummeryDialog(null, null, null, null, null);
            } else {
                if (m_startIndex != -1) {

                    List<String> params = getTableSummaryParams();

                    String object = params.get(0);
                    String operator = params.get(1);
                    String calculation = params.get(2);
                    String variable = params.get(3);
                    String pattern = params.get(4);

                    // m_currentOperator must match what the form shows, because widgetSelected
                    // compares the next combo choice against it to decide whether to rebuild.
                    m_currentOperator = operator;

                    createTableSummeryDialog(object, operator, calculation, variable, pattern);
                }
            }
        } else if (m_callType.equals(MonprogTableProvider.PUNCHCARD)) {

            // each punchcard entry is a regex/variables pair starting at index 6
            m_startIndex = 6;

            String regex = "";
            String vars = "";

            // An item index of -1 marks a new pair, so the fields start empty; otherwise pair i
            // sits at [6+2i] and [7+2i], so item 1 reads [8] and [9]. A missing slot leaves its
            // value empty.
            if (m_itemIndex != -1) {
                m_startIndex = (m_itemIndex * 2) + 6;
                try {
                    regex = m_monprog[m_startIndex];
                } catch (Exception e) {
                    // do nothing
                }

                try {
                    vars = m_monprog[m_startIndex + 1];
                } catch (Exception e) {
                    // do nothing
                }
            }

            createPunchCardDialog(regex, vars);
        }

        return m_dialogArea;
    }

    /*
     * Returns the object, operator, calculation, variable and pattern
     * parsed from the current table summary line, in this order.
     */

    public List<String> getTableSummaryParams() {

        // All five values default to empty, and a failure inside the try keeps the defaults for
        // values not yet set, so the returned list always has exactly five entries.
        String object = "";
        String operator = "";
        String calculation = "";
        String variable = "";
        String pattern = "";

        try {
            String obj = "";
            // An index past the end of the array leaves the line empty, so every value comes back
            // empty.
            if (m_monprog.length >= (m_startIndex + 1)) {
                // Line can be empty
                obj = m_monprog[m_startIndex];
                obj = MonprogTableProvider.removeLineBreak(obj);
            }

            // Find
            operator = OP_LIST_TS[0];
            for (int i = 1; i < OP_LIST_TS.length; i++) {
                if (obj.indexOf(OP_LIST_TS[i]) != -1) {
                    operator = OP_LIST_TS[i];
                    break;
                }
            }

            if (operator != "") {
                // Example: 'cpu AVG load' splits at AVG into object 'cpu' and calculation 'load'.
                // For 'errors COUNT svar1 ERR.*' the object is 'errors', and the remainder is
                // split once on whitespace into variable 'svar1' and pattern 'ERR.*'.
                String[] sub = obj.split(operator);

                // A line ending in the operator splits into one element, so only the object is
                // set.
                if (sub.length == 1) {
                    object = sub[0].trim();
                } else if (sub.length > 1) {
                    object = sub[0].trim();

                    String subStr = sub[1].trim();
                    if (operator.equals(COUNT)) {
                        // The limit of 2 keeps whitespace inside the pattern; for example the
                        // remainder 'svar2 a b' gives variable 'svar2' and pattern 'a b'.
                        String[] arr = subStr.split("\\s+", 2);
                        if (arr.length > 0) {
                            variable = arr[0].trim();
                        }
                        if (arr.length > 1) {
                            pattern = arr[1].trim();
                        }
                    } else {
                        calculation = subStr;
                    }
                }
            } else {
                object = obj.trim();
            }
        } catch (Exception e) {
            // do nothing
        }

        List<String> params = new ArrayList<String>();
        params.add(object);
        params.add(operator);
        params.add(calculation);
        params.add(variable);
        params.add(pattern);

        return params;
    }

    /**
     * Builds or rebuilds the table summary form inside m_dialogArea. widgetSelected calls it again
     * whenever the operator changes, so existing children are disposed first and the field
     * references are reassigned. COUNT gets a four-column row of object, operator, variable and
     * optional pattern; any other operator gets a three-column row of object, operator and
     * calculation. A null operator marks a new entry and blanks all values.
     */
    public void createTableSummeryDialog(String object, String operator, String calculation, String variable,
            String pattern) {


        // A fresh composite is made only when none can be reused; otherwise the current area is
        // cleared so the new widgets replace the old ones in place.
        if (m_dialog == null || m_dialogArea.isDisposed()) {
            m_dialogArea = new Composite(m_parentComp, SWT.NONE);
            m_dialogArea.setLayout(new GridLayout(3, false));

            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            gd.widthHint = 600;
            m_dialogArea.setLayoutData(gd);
        } else {
            Control[] controls = m_dialogArea.getChildren();
            for (int i = 0; i < controls.length; i++) {
                try {
                    controls[i].dispose();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        if ((operator != null) && operator.equals(COUNT)) {

            GridLayout gdLayout = new GridLayout(4, false);
            gdLayout.marginTop = 5;
            gdLayout.marginRight = 10;
            gdLayout.marginLeft = 10;
            gdLayout.verticalSpacing = 1;
            m_dialogArea.setLayout(gdLayout);


            // The labels span 2, 1 and 1 over four columns: the object field and operator combo
            // sit under 'Object', with one field under each of the other two labels.
            m_gui.addTextField(m_dialogArea, null, "Object: ", 2, 1, 10, 10, null);
            m_gui.addTextField(m_dialogArea, null, "Variable (svarN):", 1, 1, 10, 10, null);
            m_gui.addTextField(m_dialogArea, null, "svarN Pattern (optional): ", 1, 1, 10, 10, null);

            m_object_field = m_gui.addInputFieldSingle(m_dialogArea, OBJECT_FIELD, null, object, 1, 1, 0, 3,
                    100, this);

            if (object.trim().equals("")) {
                m_object_field.setBackground(BMUI.color_light_red);
            }

            m_operator_combo = m_gui.addDropDown(m_dialogArea, OPERATOR_COMBO, OP_LIST_TS, operator, 1, 1, 3,
                    null);
            m_operator_combo.addSelectionListener(this);

            m_variable_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    VARIABLE_FIELD, variable, 1, 1, 0, 3, this);
            AbstractPolicyTab.addContentMenu4PatternField(m_variable_field_styled, false, m_dialog.getShell());
            // The variable must have the svarN form; validateSVarN both colours the field and
            // returns the flag.
            m_isSVarNValid = validateSVarN(m_variable_field_styled);

            m_p1_field_styled = m_gui.addStyledText(this.m_dialogArea, null,
                    PATTERN1_FIELD, pattern, 1, 1, 0, 3, this);
            ((GridData) m_p1_field_styled.getLayoutData()).horizontalAlignment = SWT.FILL;
            ((GridData) m_p1_field_styled.getLayoutData()).grabExcessHorizontalSpace = true;
            ((GridData) m_p1_field_styled.getLayoutData()).widthHint = 200;
            AbstractPolicyTab.addContentMenu4PatternField(m_p1_field_styled, false, m_dialog.getShell());
            // An empty svarN pattern is allowed and shown green, the same rule modifyText applies
            // while COUNT is selected.
            if (m_p1_field_styled.getText().trim().length() == 0) {
                m_p1_field_styled.setBackground(BMUI.color_light_green);
                m_isP1Valid = true;
            } else {
                m_isP1Valid = AbstractPolicyTab.validatePattern(m_p1_field_styled);
            }

        } else {

            if (operator == null) {
                object = "";
                operator = "";
                calculation = "";
            }

            // Three columns: the 'Object' label spans the object field and operator combo, and
            // 'Calculation' sits over the calculation field.
            GridLayout gdLayout = new GridLayout(3, false);
            gdLayout.marginTop = 5;
            gdLayout.marginRight = 10;
            gdLayout.marginLeft = 10;
            gdLayout.verticalSpacing = 1;
            m_dialogArea.setLayout(gdLayout);

            // Object
            m_gui.addTextField(m_dialogArea, null, "Object: ", 2, 1, 10, 10, null);
            m_gui.addTextField(m_dialogArea, null, "Calculation", 1, 1, 10, 10, null);

            m_object_field = m_gui.addInputFieldSingle(m_dialogArea, OBJECT_FIELD, null, object, 1, 1, 0, 3,
                    100, this);

            if (object.trim().equals("")) {
                m_object_field.setBackground(BMUI.color_light_red);
            }

            m_operator_combo = m_gui.addDropDown(m_dialogArea, OPERATOR_COMBO, OP_LIST_TS, operator, 1, 1, 3,
                    null);
            m_operator_combo.addSelectionListener(this);
            if (operator.trim().equals("")) {
                m_operator_combo.setBackground(BMUI.color_light_red);
            }

            m_calculation_field = m_gui.addInputFieldSingle(m_dialogArea, CALCULATION_FIELD, null, calculation, 1, 1,
                    0, 3, 100, this);

            if (calculation.trim().equals("")) {
                m_calculation_field.setBackground(BMUI.color_light_red);
            }
        }

        // Forces a relayout so the rebuilt widgets appear in place of the disposed children.
        m_dialogArea.layout(true);

    }

    /**
     * Builds the punchcard form as a nested two-column composite with label and field rows for the
     * regex and its variables. Like the table summary builder, it clears any existing children
     * first, and empty or null values start red.
     */
    public void createPunchCardDialog(String regex, String vars) {

        if (m_dialog == null || m_dialogArea.isDisposed()) {
            m_dialogArea = new Composite(m_parentComp, SWT.NONE);

        } else {
            Control[] controls = m_dialogArea.getChildren();
            for (int i = 0; i < controls.length; i++) {
                try {
                    controls[i].dispose();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        GridLayout gl = new GridLayout(2, false);
        m_dialogArea.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 600;
        m_dialogArea.setLayoutData(gd);

        // The nested composite holds both label and field pairs so they line up in their own
        // two-column grid.
        m_topComp = new Composite(m_dialogArea, SWT.NONE);
        gl = new GridLayout(2, false);
        gl.marginRight = 5;
        gl.marginLeft = 5;
        m_topComp.setLayout(gl);
        m_topComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        m_punchCard_regex_field = m_gui.addInputFieldSingle(m_topComp, PUNCHCARD_REGEX, "Regex: ", regex, 1, 1, 0, 0,
                60, this);
        if (regex == null || regex.equals("")) {
            m_punchCard_regex_field.setBackground(BMUI.color_light_red);
        }

        m_punchCard_variables_field = m_gui.addInputFieldSingle(m_topComp, PUNCHCARD_VARIABLES, "Variables: ", vars, 1,
                1, 0, 0, 60, this);
        if (vars == null || vars.equals("")) {
            m_punchCard_variables_field.setBackground(BMUI.color_light_red);
        }
    }

    /**
     * Enables or disables Save; read-only dialogs ignore the call. getButton returns null until
     * the button bar exists, so calls made before createButtonsForButtonBar end in the caught
     * exception and change nothing.
     */
    public void setDirty(boolean b) {
        if (!this.m_isReadOnly) {
            try {
                getButton(IDialogConstants.OK_ID).setEnabled(b);
            } catch (Exception e) {
                // button not available
            }
        }
    }

    /**
     * Called for every text change in the fields registered with this listener. It tells fields
     * apart by the key stored as widget data, revalidates and recolours the changed field, updates
     * its validity flag, then rechecks Save. Pattern and svarN editors reset to the default colour
     * first, and any Throwable thrown during validation marks the field invalid and red.
     */
    @Override
    public void modifyText(ModifyEvent e) {

        Object obj = e.getSource();

        if (obj instanceof StyledText) {

            StyledText styledText = (StyledText) obj;
            String fieldName = (String) styledText.getData();

            if (fieldName.equals(PATTERN1_FIELD)) {

                try {
                    styledText.setBackground(BMUI.defaultBackground);
                    // While the table summary operator is COUNT, p1 is the optional svarN pattern,
                    // so empty text counts as valid and turns green instead of going through
                    // pattern validation.
                    if (m_callType.equals(MonprogTableProvider.TABLE_SUMMARY) &&
                            m_currentOperator.equals(COUNT)
                            && styledText.getText().trim().length() == 0) {
                        m_isP1Valid = true;
                        styledText.setBackground(BMUI.color_light_green);
                    } else {
                        m_isP1Valid = AbstractPolicyTab.validatePattern(styledText);
                    }
                } catch (Throwable e1) {
                    m_isP1Valid = false;
                    styledText.setBackground(BMUI.color_light_red);
                }

            } else if (fieldName.equals(PATTERN2_FIELD)) {
                try {
                    styledText.setBackground(BMUI.defaultBackground);
                    m_isP2Valid = AbstractPolicyTab.validatePattern(styledText);
                } catch (Throwable e1) {
                    m_isP2Valid = false;
                    styledText.setBackground(BMUI.color_light_red);
                }

            } else if (fieldName.equals(PATTERN3_FIELD)) {
                try {
                    styledText.setBackground(BMUI.defaultBackground);
                    m_isP3Valid = AbstractPolicyTab.validatePattern(styledText);
                } catch (Throwable e1) {
                    m_isP3Valid = false;
                    styledText.setBackground(BMUI.color_light_red);
                }
            } else if (fieldName.equals(VARIABLE_FIELD)) {
                try {
                    styledText.setBackground(BMUI.defaultBackground);
                    m_isSVarNValid = validateSVarN(styledText);
                } catch (Throwable e1) {
                    m_isSVarNValid = false;
                    styledText.setBackground(BMUI.color_light_red);
                }
            }
        } else if (obj instanceof Text) {

            Text text = (Text) obj;
            String fieldName = (String) text.getData();
            String value = text.getText().trim();

            // Object and calculation fields only get an empty-or-not colour; no flag is kept for
            // them because checkDirtyStatus reads their text directly.
            if (fieldName.equals(OBJECT_FIELD)) {
                if (value.equals("")) {
                    text.setBackground(BMUI.color_light_red);
                } else {
                    text.setBackground(BMUI.color_white);
                }
            } else if (fieldName.equals(CALCULATION_FIELD)) {
                if (value.equals("")) {
                    text.setBackground(BMUI.color_light_red);
                } else {
                    text.setBackground(BMUI.color_white);
                }
            } else if (fieldName.equals(PUNCHCARD_REGEX)) {
                if (value.equals("")) {
                    text.setBackground(BMUI.color_light_red);
                } else {
                    text.setBackground(BMUI.defaultBackground);
                }
            } else if (fieldName.equals(PUNCHCARD_VARIABLES)) {
                if (value.equals("")) {
                    text.setBackground(BMUI.color_light_red);
                } else {
                    text.setBackground(BMUI.defaultBackground);
                }
            } else if (fieldName.equals(TIMEOUT_FIELD)) {
                // Timeout is the only plain text field with a flag, since the transaction rule in
                // checkDirtyStatus needs it.
                m_isTimeoutValid = validateTimeout(value, m_timeOut_field);
            }
        }

        checkDirtyStatus();
    }

    /**
     * Decides whether Save is enabled for the current call type. Branches are tested in order, so
     * a call type ending with the logfile monitor suffix takes the first rule even if a later test
     * would also match. Pattern fields contribute their flags, while object, operator, calculation
     * and punchcard fields are checked through their trimmed text; an unknown call type keeps Save
     * disabled.
     */
    private void checkDirtyStatus() {
        if (m_callType.endsWith(MonprogTableProvider.LOGFILE_MONITOR)) {
            setDirty(m_isP1Valid && m_isP2Valid);
        } else if (m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR) ||
                m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
            setDirty(m_isP1Valid && m_isP2Valid && m_isP3Valid && m_isTimeoutValid);
        } else if (m_callType.equals(MonprogTableProvider.LINE_BY_LINE)) {

            // Line-by-line needs object, operator and calculation all non-empty, plus a valid
            // pattern unless the entry is an SNMP walk, which has no pattern field.
            if ((!m_snmpWalk && !m_isP1Valid) ||
                    (m_object_field.getText().trim().length() <= 0)
                    || (m_operator_combo.getText().trim().length() <= 0)
                    || (m_calculation_field.getText().trim().length() <= 0)) {
                setDirty(false);
            } else {
                setDirty(true);
            }
        } else if (m_callType.equals(MonprogTableProvider.TABLE_SUMMARY)) {
            // COUNT needs a valid svarN, a valid or empty pattern, an object and a variable; other
            // operators need an operator, an object and a calculation.
            if (m_currentOperator.equals(COUNT)) {
                if (m_isSVarNValid &&
                        m_isP1Valid
                        && (m_object_field.getText().trim().length() > 0)
                        && (m_variable_field_styled.getText().trim().length() > 0)) {
                    setDirty(true);
                } else {
                    setDirty(false);
                }
            } else {
                if ((m_currentOperator.length() > 0)
                        && (m_object_field.getText().trim().length() > 0)
                        && (m_calculation_field.getText().trim().length() > 0)) {
                    setDirty(true);
                } else {
                    setDirty(false);
                }
            }
        } else if (m_callType.equals(MonprogTableProvider.PUNCHCARD)) {
            String regex = m_punchCard_regex_field.getText().trim();
            String vars = m_punchCard_variables_field.getText().trim();
            if ((regex.length() > 0) && (vars.length() > 0)) {
                setDirty(true);
            } else {
                setDirty(false);
            }
        } else {
            setDirty(false);
        }
    }

    /**
     * Accepts only 'svar' followed by one or more digits as the whole trimmed text: 'svar1' and
     * 'svar12' pass, while 'svar', 'svar1a' and 'SVAR1' fail. The field is coloured green or red
     * to match.
     */
    private boolean validateSVarN(StyledText styledText) {
        boolean isValid = false;
        String svarN = styledText.getText().trim();
        if (svarN != null) {
            Pattern p = Pattern.compile("^svar[0-9]+$");
            Matcher m = p.matcher(svarN);
            if (m.find()) {
                isValid = true;
            }
        }

        if (isValid) {
            styledText.setBackground(BMUI.color_light_green);
        } else {
            styledText.setBackground(BMUI.color_light_red);
        }

        return isValid;
    }

    /**
     * Creates Save and Cancel, then runs checkDirtyStatus once the Save button exists, so its
     * initial state follows the flags set in createDialogArea; in read-only mode setDirty ignores
     * that call and Save stays disabled.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        Button btn = createButton(parent, IDialogConstants.OK_ID, "Save", false);

        if (m_isReadOnly) {
            btn.setEnabled(false);
        }
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        checkDirtyStatus();
    }

    /**
     * save runs before okPressed so the edited array is in place when the dialog closes and the
     * caller reads getMonProg; button ids other than OK and Cancel are ignored.
     */
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.CANCEL_ID) {
            super.cancelPressed();
        } else if (buttonId == IDialogConstants.OK_ID) {
            save();
            super.okPressed();
        }
    }

    /**
     * Writes the form values back into m_monprog using the same layout createDialogArea read.
     * Existing entries are overwritten at m_startIndex, and the array is grown first if it is too
     * short. New entries are appended, or placed after the last complete group, in a new larger
     * copy. The logfile branches store '.*' and '60' for empty patterns and timeouts, and Save
     * ends up disabled.
     */
    public void save() {

        if (m_callType.endsWith(MonprogTableProvider.LOGFILE_MONITOR)) {

            // Layout: [0] monitor name, [1] path to logsearcher, [2] split records pattern,
            // [3] general pattern, [4] FROM_START / FROM_LAST, [5] executable call

            String[] newMonprog = new String[6];

            // The monitor name is chosen by exact call type, and the logsearcher path is carried
            // over from the old array.
            if (m_callType.equals(MonprogTableProvider.LOGFILE_MONITOR)) {
                newMonprog[0] = MonprogTableProvider.LOGFILE_MONITOR_NAME;
            } else if (m_callType.equals(MonprogTableProvider.LOGFILE_MONITOR_MPATH)) {
                newMonprog[0] = MonprogTableProvider.LOGFILE_MONITOR_NAME_MPATH;
            }

            try {
                newMonprog[1] = this.m_monprog[1]; // Keep the same path to
                // logsearcher
            } catch (Exception e) {
                newMonprog[1] = "";
            }

            String startPattern = this.m_p1_field_styled.getText().trim();

            // An empty pattern is stored as the catch-all '.*'.
            if (startPattern.length() == 0) {
                startPattern = ".*";
            }

            newMonprog[2] = startPattern;

            String generalPattern = this.m_p2_field_styled.getText().trim();

            if (generalPattern.length() == 0) {
                generalPattern = ".*";
            }

            newMonprog[3] = generalPattern;

            String value = this.m_fromStartLast_combo.getText();
            // Strips the ' (default)' suffix from the combo label; FROM_START is stored as shown.
            if (value.startsWith(FROM_LAST)) {
                value = FROM_LAST;
            }
            newMonprog[4] = value;
            newMonprog[5] = this.m_exec_field.getText().trim();
            this.m_monprog = newMonprog;
        } else if (m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)) {

            // Layout: [0] monitor name, [1] path to logsearcher, then groups of four:
            // start pattern, finish pattern, fail pattern, timeout
            int startIndex = m_startIndex;
            int monprogLength = this.m_monprog.length;

            if (m_isNew) {

                String[] newMonprog = null;

                // Check if monprog config file open first time
                if (monprogLength < 6) {
                    // An array shorter than six cannot hold one complete group after the two
                    // header slots, so it is rebuilt as header plus one group and the entry goes
                    // at index 2.
                    newMonprog = new String[6];

                    if (m_callType.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)) {
                        newMonprog[0] = MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_NAME;
                    } else if (m_callType.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MPATH)) {
                        newMonprog[0] = MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_NAME_MPATH;
                    }

                    // The logsearcher path at [1] is kept, and a missing slot becomes empty.
                    try {
                        newMonprog[1] = this.m_monprog[1];
                    } catch (Exception e) {
                        newMonprog[1] = "";
                    }

                    // Start inserting from index 2
                    startIndex = 2;
                    this.m_monprog = newMonprog;
                } else {
                    // Keeps groups aligned to four slots after the two header slots. Length 6 has
                    // mod 0, so the array grows to 10 and the entry takes [6..9]. Length 8 has mod
                    // 2, giving count 1 and correctSize 10; the array grows to 14, the entry takes
                    // [10..13], and the partial group is padded with empty strings.
                    int fix = 2; // ==> (1)class (2)path_to_logsearcher
                    int mod = (monprogLength - fix) % 4;
                    if (mod == 0) {
                        this.m_monprog = expandMonprog(monprogLength + 4);
                        startIndex = monprogLength;
                    } else {
                        // calculate the correct size of array first
                        int count = (monprogLength - fix) / 4;
                        int correctSize = ((count + 1) * 4) + fix;

                        // add room for the new entry
                        this.m_monprog = expandMonprog(correctSize + 4);

                        startIndex = this.m_monprog.length - 4;
                    }
                }
            } else {
                // existing entry: make sure the array is large enough to hold it
                int minSize = startIndex + 4;
                if (monprogLength < minSize) {
                    this.m_monprog = expandMonprog(minSize);
                }
            }

            String defaultPattern = ".*";
            String defaultTimeout = "60";

            // Each of the four values falls back to its default when blank, so none of the group's
            // slots is stored empty.
            this.m_monprog[startIndex] =
                    m_p1_field_styled.getText().trim().length() == 0 ?
                            defaultPattern :
                            m_p1_field_styled.getText().trim();

            this.m_monprog[startIndex + 1] =
                    m_p2_field_styled.getText().trim().length() == 0 ?
                            defaultPattern :
                            m_p2_field_styled.getText().trim();

            this.m_monprog[startIndex + 2] =
                    m_p3_field_styled.getText().trim().length() == 0 ?
                            defaultPattern :
                            m_p3_field_styled.getText().trim();

            this.m_monprog[startIndex + 3] =
                    m_timeOut_field.getText().trim().length() == 0 ?
                            defaultTimeout :
                            m_timeOut_field.getText().trim();
        } else if (m_callType.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {

            // Layout: [0] monitor name, [1] path to logsearcher, [2] split log record,
            // then groups of four: start pattern, finish pattern, fail pattern, timeout
            int startIndex = m_startIndex;
            int monprogLength = this.m_monprog.length;

            if (m_isNew) {

                String[] newMonprog = null;

                // Check if monprog config file open first time
                if (monprogLength >= 7) {
                    int fix = 3; // ==> (1)class (2)path_to_logsearcher (3)split
                    // records
                    int mod = (monprogLength - fix) % 4;
                    if (mod == 0) {
                        newMonprog = new String[monprogLength + 4];

                        // copy to the new array
                        for (int i = 0; i < monprogLength; i++) {
                            newMonprog[i] = this.m_monprog[i];
                        }

                        // new entry occupies the last four slots
                        startIndex = newMonprog.length - 4;

                        this.m_monprog = newMonprog;
                    } else {
                        // calculate the correct size of array first
                        int count = (monprogLength - fix) / 4;
                        int correctSize = ((count + 1) * 4) + fix;

                        // add room for the new entry
                        correctSize = correctSize + 4;

                        newMonprog = new String[correctSize];

                        // copy elements
                        for (int i = 0; i < correctSize; i++) {
                            // Copying up to correctSize fills each index past the old end with an
                            // empty string.
                            try {
                                newMonprog[i] = this.m_monprog[i];
                            } catch (Exception e) {
                                newMonprog[i] = "";
                            }
                        }

                        // new entry occupies the last four slots
                        startIndex = newMonprog.length - 4;

                        this.m_monprog = newMonprog;
                    }
                } else {
                    // A short array is rebuilt with the name, logsearcher path and split records
                    // kept from the old array, and the entry starts at index 3.
                    newMonprog = new String[7];

                    if (m_callType.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
                        newMonprog[0] = MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME;
                    } else if (m_callType.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH)) {
                        newMonprog[0] = MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME_MPATH;
                    }

                    try {
                        newMonprog[1] = this.m_monprog[1];
                    } catch (Exception e) {
                        newMonprog[1] = "";
                    }

                    try {
                        newMonprog[2] = this.m_monprog[2];
                    } catch (Exception e) {
                        newMonprog[2] = "";
                    }

                    // Start inserting from index 3
                    startIndex = 3;
                    this.m_monprog = newMonprog;
                }
            } else {
                // existing entry: make sure the array is large enough to hold it
                int minSize = startIndex + 4;
                if (monprogLength < minSize) {
                    this.m_monprog = expandMonprog(minSize);
                }
            }

            String defaultPattern = ".*";
            String defaultTimeout = "60";

            this.m_monprog[startIndex] =
                    m_p1_field_styled.getText().trim().length() == 0 ?
                            defaultPattern :
                            m_p1_field_styled.getText().trim();

            this.m_monprog[startIndex + 1] =
                    m_p2_field_styled.getText().trim().length() == 0 ?
                            defaultPattern :
                            m_p2_field_styled.getText().trim();

            this.m_monprog[startIndex + 2] =
                    m_p3_field_styled.getText().trim().length() == 0 ?
                            defaultPattern :
                            m_p3_field_styled.getText().trim();

            this.m_monprog[startIndex + 3] =
                    m_timeOut_field.getText().trim().length() == 0 ?
                            defaultTimeout :
                            m_timeOut_field.getText().trim();
        } else if (m_callType.equals(MonprogTableProvider.LINE_BY_LINE)) {

            // SNMP entries are a single expression line: new ones append one slot at the end, and
            // existing ones overwrite m_startIndex.
            if (m_snmpWalk) {

                String object = m_object_field.getText().trim();
                String operator = m_operator_combo.getText();

                if (operator == "") {
                    operator = OP_LIST_LBL[1];
                }

                String calculation = m_calculation_field.getText().trim();
                calculation = MonprogTableProvider.checkCalculation(calculation);

                if (m_isNew) {
                    String[] newMonprog = null;
                    newMonprog = new String[this.m_monprog.length + 1];

                    int i;
                    for (i = 0; i < this.m_monprog.length; i++) {
                        newMonprog[i] = this.m_monprog[i];
                    }

                    // Stored as object, operator and calculation joined by single spaces, such as
                    // 'ifIn DELTA 5', which is the form createDialogArea splits again.
                    newMonprog[i] = object + " " + operator + " " + calculation;
                    this.m_monprog = newMonprog;
                } else {
                    this.m_monprog[m_startIndex] = object + " " + operator + " " + calculation;
                }
            } else {
                String[] newMonprog = null;
                int startIndex = m_startIndex;

                if (m_isNew) {
                    // A new entry takes the two slots added at the end, pattern first and then
                    // expression.
                    newMonprog = new String[this.m_monprog.length + 2];
                    for (int i = 0; i < this.m_monprog.length; i++) {
                        newMonprog[i] = this.m_monprog[i];
                    }
                    this.m_monprog = newMonprog;

                    startIndex = this.m_monprog.length - 2;
                } else {
                    // An existing entry needs two slots from startIndex; any added slots start
                    // null and are filled just below.
                    int newSize = startIndex + 2;

                    if (this.m_monprog.length < newSize) {
                        newMonprog = new String[newSize];
                        for (int i = 0; i < this.m_monprog.length; i++) {
                            newMonprog[i] = this.m_monprog[i];
                        }
                        this.m_monprog = newMonprog;
                        startIndex = m_startIndex;
                    }
                }

                // The pattern is stored trimmed, with no '.*' fallback in this branch.
                this.m_monprog[startIndex] = this.m_p1_field_styled.getText().trim();

                String object = m_object_field.getText().trim();
                String operator = m_operator_combo.getText();

                if (operator == "") {
                    operator = OP_LIST_LBL[1];
                }

                String calculation = m_calculation_field.getText().trim();
                calculation = MonprogTableProvider.checkCalculation(calculation);

                if (object == "" && calculation == "") {
                    this.m_monprog[startIndex + 1] = "";
                } else if (object == "" && calculation != "") {
                    this.m_monprog[startIndex + 1] = calculation;
                } else if (object != "" && calculation == "") {
                    this.m_monprog[startIndex + 1] = object;
                } else {
                    // With both parts present they are joined as 'object operator calculation'
                    // with single spaces, for example 'bytes = 1024'.
                    this.m_monprog[startIndex + 1] = object + " " + operator + " " + calculation;
                }
            }
        } else if (m_callType.equals(MonprogTableProvider.TABLE_SUMMARY)) {

            int startIndex = m_startIndex;

            // A new summary line goes in the last slot of an array one longer than before, with at
            // least five slots so the first line lands at index 4. For example, length 2 becomes 5
            // and writes [4], and length 6 becomes 7 and writes [6]. Slots between the old end and
            // the new line stay null.
            if (m_isNew) {
                int count = this.m_monprog.length + 1;
                if (count < 5) {
                    count = 5;
                }

                String[] newMonprog = new String[count];

                for (int i = 0; i < this.m_monprog.length; i++) {
                    newMonprog[i] = this.m_monprog[i];
                }
                this.m_monprog = newMonprog;

                startIndex = this.m_monprog.length - 1;
            }

            if (m_currentOperator.equals(COUNT)) {
                String object = m_object_field.getText().trim();

                String variable = m_variable_field_styled.getText().trim();
                // Spaces are removed from the variable so it stays a single token, because the
                // parser splits the remainder at the first whitespace.
                variable = variable.replace(" ", "");

                String pattern = m_p1_field_styled.getText().trim();

                // For example 'errors COUNT svar1 ERR.*'; with no pattern the line ends in a
                // space, which getTableSummaryParams trims away when reading it back.
                this.m_monprog[startIndex] =
                        object + " " + m_currentOperator + " " + variable + " " + pattern;
            } else {

                String object = m_object_field.getText().trim();

                if (m_currentOperator == "") {
                    m_currentOperator = OP_LIST_TS[1];
                }

                String calculation = m_calculation_field.getText().trim();

                this.m_monprog[startIndex] =
                        object + " " + m_currentOperator + " " + calculation;
            }
        } else if (m_callType.equals(MonprogTableProvider.PUNCHCARD)) {

            // A new pair goes in the last two slots of an array grown by two, with a minimum of
            // eight so the first pair lands at [6] and [7]. For example, length 4 becomes 8, and
            // length 8 becomes 10 and writes [8] and [9].
            if (m_itemIndex == -1) {

                int total = this.m_monprog.length + 2;
                if (total < 8)
                    total = 8;
                String[] newMonprog = new String[total];
                for (int i = 0; i < this.m_monprog.length; i++) {
                    newMonprog[i] = this.m_monprog[i];
                }
                this.m_monprog = newMonprog;

                String regex = m_punchCard_regex_field.getText().trim();
                String vars = m_punchCard_variables_field.getText().trim();

                this.m_monprog[this.m_monprog.length - 2] = regex;
                this.m_monprog[this.m_monprog.length - 1] = vars;

            } else {
                // first pair in monProg starts at index 6
                // if itemIndex = 0, we want to update index 6
                // if itemIndex = 1, we want to update index 8
                // if itemIndex = 2, we want to update index 10

                int total = 6 + ((m_itemIndex + 1) * 2);
                m_startIndex = 6 + ((m_itemIndex + 1) * 2) - 2;

                int startIndex = m_startIndex;

                // Grows the array to fit the pair when the existing entry lies past its end; the
                // added slots start null and are overwritten next.
                if (this.m_monprog.length < total) {
                    String[] newMonprog = new String[total];
                    for (int i = 0; i < this.m_monprog.length; i++) {
                        newMonprog[i] = this.m_monprog[i];
                    }
                    this.m_monprog = newMonprog;
                }

                String regex = m_punchCard_regex_field.getText().trim();
                String vars = m_punchCard_variables_field.getText().trim();

                this.m_monprog[startIndex] = regex;
                this.m_monprog[++startIndex] = vars;
            }
        }

        // Save stays disabled after writing until another edit re-enables it.
        setDirty(false);
    }

    /**
     * Returns the edited monprog parameters.
     *
     * @return String[]
     */
    public String[] getMonProg() {
        // Returns the current array, which may be the caller's original array changed in place or
        // a larger copy made by save, so callers use this return value rather than their own
        // reference.
        return this.m_monprog;
    }

    /**
     * Returns a copy of m_monprog resized to totalSize without changing the field. Indexes past
     * the old end become empty strings, nulls inside the old range stay null, and a smaller
     * totalSize drops the tail; callers assign the result back to m_monprog.
     */
    public String[] expandMonprog(int totalSize) {

        String[] monprog_tmp = new String[totalSize];

        for (int i = 0; i < totalSize; i++) {
            try {
                monprog_tmp[i] = m_monprog[i];
            } catch (Exception e) {
                monprog_tmp[i] = "";
            }
        }

        return monprog_tmp;
    }

    /**
     * Colours the field and returns whether the timeout is acceptable. An empty or null value
     * counts as valid because save then stores 60; otherwise it must parse as a positive int. '30'
     * passes, while '0', '-5', '1.5', 'abc' and values beyond the int range fail.
     */
    public boolean validateTimeout(String timeout, Text field) {

        boolean isValid = false;

        if (timeout != null && !timeout.equals("")) {
            try {
                int i = Integer.parseInt(timeout);

                if (i > 0) {
                    isValid = true;
                }
            } catch (NumberFormatException e) {
                // not a valid value
            }
        } else {
            isValid = true;
        }

        if (isValid) {
            field.setBackground(BMUI.defaultBackground);
        } else {
            field.setBackground(BMUI.color_light_red);
        }

        return isValid;
    }

    /**
     * Handles operator combo changes. For table summaries it rebuilds the form when the operator
     * changes and carries text across layouts: leaving COUNT moves the variable text into the
     * calculation, entering COUNT moves the calculation text into the variable, and other changes
     * keep the calculation. For line-by-line it only recolours an empty choice red. Save is
     * rechecked afterwards.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        Object obj = e.getSource();

        if (obj instanceof CCombo) {
            CCombo combo = (CCombo) obj;
            String data = (String) combo.getData();

            String newSelectedOperator = combo.getText().trim();

            if (data.equals(OPERATOR_COMBO)) {
                if (m_callType.equals(MonprogTableProvider.TABLE_SUMMARY)) {
                    String object = m_object_field.getText().trim();
                    String calculation = "";
                    String variable = "";
                    String pattern = "";
                    // m_currentOperator still holds the previous choice here and is updated only
                    // after the rebuild, so these comparisons see both the old and the new
                    // operator.
                    if (m_currentOperator.equals(COUNT) &&
                            !newSelectedOperator.equals(COUNT)) {
                        if (m_variable_field_styled != null) {
                            calculation = m_variable_field_styled.getText().trim();
                        }
                        createTableSummeryDialog(object, newSelectedOperator, calculation, variable,
                                pattern);
                    } else if (!m_currentOperator.equals(COUNT) &&
                            newSelectedOperator.equals(COUNT)) {
                        if (m_calculation_field != null) {
                            variable = m_calculation_field.getText().trim();
                        }
                        createTableSummeryDialog(object, newSelectedOperator, calculation, variable,
                                pattern);
                    } else if (!m_currentOperator.equals(newSelectedOperator)) {
                        calculation = m_calculation_field.getText().trim();
                        createTableSummeryDialog(object, newSelectedOperator, calculation, variable,
                                pattern);
                    }
                    m_currentOperator = newSelectedOperator;
                } else if (m_callType.equals(MonprogTableProvider.LINE_BY_LINE)) {
                    String operator = combo.getText().trim();
                    if ((operator != null) && operator.trim().equals("")) {
                        m_operator_combo.setBackground(BMUI.color_light_red);
                    } else {
                        m_operator_combo.setBackground(BMUI.color_white);
                    }
                }
            }

            checkDirtyStatus();
        }

    }

    /**
     * Default selection needs no separate handling, since widgetSelected processes every operator
     * change.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Disposes the dialog area's children before JFace closes and disposes the shell.
     */
    @Override
    public boolean close(){

        Control[] controls = m_dialogArea.getChildren();
        for (int i = 0; i < controls.length; i++) {
            controls[i].dispose();
        }

        return super.close();
    }

}
