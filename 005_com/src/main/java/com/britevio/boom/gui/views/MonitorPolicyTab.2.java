package com.britevio.boom.gui.views;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.snmp.MIBBrowser;
import com.britevio.shared.Policy;
import java.util.List;
import java.util.Map;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * This policy tab builds the monitor program section and listens to its own widgets' modify,
 * selection and dispose events.
 */
public class MonitorPolicyTab
        extends AbstractPolicyTab<Policy>
        implements ModifyListener, SelectionListener, DisposeListener {

    protected Composite m_sectionClient = null;
    protected Composite m_monprogComp = null;
    protected Button m_editOPMObject_Button = null;
    protected Button m_addOPMObject_Button = null;
    protected Button m_deleteOPMObject_Button = null;
    protected Button m_openMonCall_btn = null;

    protected Label m_patternLabel = null;

    protected CCombo m_monprogOPMType_combo = null;
    protected Text m_monprogOPMExecutable = null;
    protected StyledText m_monprogOPMPattern_Field = null;
    private Text m_monprogJAVAPath_Field = null;
    protected Text m_monprogJAVACall_Field = null;

    protected Text m_monParameters_Field = null;
    protected Text m_searchPath_Label = null;

    protected Label m_punchCard_label = null;
    protected Text m_monprogOPMPunchCard_object_field = null;
    protected Text m_monprogOPMPunchCard_calculation_field = null;
    public CCombo m_monprogOPMPunchCard_operator_combo = null;
    public static String PUNCHCARD_OBJECT = "PUNCHCARD_OBJECT";
    public static String PUNCHCARD_CALCUATION = "PUNCHCARD_CALCUATION";
    /**
     * The key value "OPERATOR_COMBO" differs from the constant's name, so compare against the
     * constant rather than the literal.
     */
    public static String PUNCHCARD_OPERATOR_COMBO = "OPERATOR_COMBO";

    private Map<String, String> m_snmpCallParams = null;
    protected Text m_monprogSNMP_host_field = null;
    protected Text m_monprogSNMP_oid_field = null;
    protected Text m_monprogSNMP_community_field = null;
    protected Text m_monprogSNMP_retry_field = null;
    protected Text m_monprogSNMP_port_field = null;
    protected Text m_monprogSNMP_timeout_field = null;
    protected Text m_monprogSNMP_user_field = null;
    protected Text m_monprogSNMP_authPass_field = null;
    protected Text m_monprogSNMP_privPass_field = null;
    protected CCombo m_monprogSNMP_authType_combo = null;
    protected CCombo m_monprogSNMP_version_combo = null;
    protected CCombo m_monprogSNMP_privType_combo = null;
    protected Button m_monprogSNMP_NoTable = null;

    protected static String MONPROG_CALL = "monprogCall";
    protected static String MONPROG_JAVA_Name = "monprog_java_name";
    protected static String MONPROG_JAVA_CALL = "monprog_java_call";
    protected static String MONPROG_OPM_EXEC = "monprog_opm_exec";
    protected static String MONPROG_OPM_TYPE = "monprog_opm_type";
    protected static String MONPROG_OPM_PATTERN = "monprog_opm_pattern";

    protected static String BUTTON_OPEN_MONITOR_CALL = "BUTTON_OPEN_MONITOR_CALL";

    /**
     * This order is the order of the OPM type dropdown.
     */
    public static String[] OPM_TYPE_LIST = {MonprogTableProvider.LINE_BY_LINE, MonprogTableProvider.TABLE_SUMMARY, MonprogTableProvider.PUNCHCARD};

    // call type selected in the "Call Combo"
    protected String m_callTypeInCombo = "";

    protected Table m_monprogTable = null;

    /**
     * The empty first entry means no operator is chosen.
     */
    public static String[] OP_LIST_LBL = {"", "=", "DELTA"};

    /**
     * This method ensures that a monitoring section of render, modify and
     * initialization is carried out analog to the policy type
     */
    //TODO: this might be a good place for a switch-pattern
    public void createMonprogSection() {
        // reset if required
        if ((m_monprogComp == null) || m_monprogComp.isDisposed()) {

            // create if not exists

            // need some controls in a grid-layout
            m_monprogComp = new Composite(m_sectionClient, SWT.NONE);
            m_monprogComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            // Three columns. Each branch's labels, fields and spans are laid out against this
            // count.
            GridLayout gl_callComp = new GridLayout(3, false);
            gl_callComp.marginHeight = 0;
            gl_callComp.marginWidth = 0;
            gl_callComp.marginTop = 5;
            gl_callComp.marginLeft = 5;
            gl_callComp.verticalSpacing = 1;
            m_monprogComp.setLayout(gl_callComp);
        } else {
            // dispose all sub-contents
            Control[] controls = m_monprogComp.getChildren();
            // Only the children are disposed, so m_monprogComp keeps its layout and its place in
            // m_sectionClient. Widget fields from the previous call type keep pointing at disposed
            // controls until a branch reassigns them.
            for (int i = 0; i < controls.length; i++) {
                controls[i].dispose();
            }
        }

        // The search path label is hidden for every call type. Only the EXEC branch calls
        // updateSearchPathLabel afterwards.
        m_searchPath_Label.setVisible(false);

        // render and initialize depending on the mode

        if (m_callTypeInCombo.equals(MonprogTableProvider.EXEC)) { // EXEC
            updateSearchPathLabel();
            // EXEC prefills the call from the policy's monprog, while EXTERNAL below starts empty
            // and disabled.
            m_monParameters_Field = m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MONPROG_CALL, "Monitor Call:    ", getPolicy().getMonprog(), 2, 1, 60, 80, 1, 1, this);
            AbstractPolicyTab.addContentMenu4PatternField(m_monParameters_Field, true, null);

            // This empty text field only fills grid cells ahead of the button. Its span is 2 here
            // and 1 in the EXTERNAL and JAVA branches.
            m_gui.addTextField(m_monprogComp, null, "", 2, 1, 0, 0, null); // placeholder
            m_openMonCall_btn = m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ", true, 60, 0, 5, this);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.EXTERNAL)) { // EXTERNAL
            m_monParameters_Field = m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MONPROG_CALL, "Monitor Call:    ", "", 2, 1, 60, 80, 1, 1, this);
            m_gui.enableField(m_monParameters_Field, false);

            m_gui.addTextField(m_monprogComp, null, "", 1, 1, 0, 0, null); // placeholder
            m_openMonCall_btn = m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ", false, 60, 0, 5, this);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA)) { // JAVA
            m_monprogJAVAPath_Field = m_gui.addInputFieldSingle(m_monprogComp, MONPROG_JAVA_Name, "Monitor Name: ", getJavaMonprogName(), 2, 1, 1, 1, 60, this);
            m_monprogJAVACall_Field = m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MONPROG_JAVA_CALL, "Monitor Call: ", getJAVACall(), 2, 1, 60, 80, 1, 1, this);
            AbstractPolicyTab.addContentMenu4PatternField(m_monprogJAVACall_Field, true, null);

            m_gui.addTextField(m_monprogComp, null, "", 1, 1, 0, 0, null); // placeholder
            m_openMonCall_btn = m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ", true, 60, 0, 5, this);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.OPM)) { // OPM
            // check the OPM data
            checkOPMData();

            // Monitor Name (only for display)
            m_gui.addTextField(m_monprogComp, "Monitor Name: ", MonprogTableProvider.OPM_MONITOR_NAME, 2, 1, 1, 1, BMUI.font_arial8_bold);

            String opmExec = getOPMExec();
            m_monprogOPMExecutable = m_gui.addInputFieldSingle(m_monprogComp, MONPROG_OPM_EXEC, "Executable: ", opmExec, 2, 1, 1, 5, 60, this);

            // The OPM type decides the extra fields. For LINE_BY_LINE neither branch below runs,
            // so only the executable, the type and the result table are rebuilt, and the pattern
            // and punchcard fields are not reassigned.
            String opmType = this.getOPMType();
            m_monprogOPMType_combo = m_gui.addDropDown(m_monprogComp, MONPROG_OPM_TYPE, "OPM Type: ", OPM_TYPE_LIST, opmType, null, 2, 1, 1, 1, this);
            ((GridData) m_monprogOPMType_combo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;

            // check, where we have to split the further rendering of the opm config depending on the kind of opmType
            if (opmType.equals(MonprogTableProvider.TABLE_SUMMARY)) {
                // here add Pattern Field
                m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Pattern: ", 1, 1, 0, 0, null);
                ((GridData) (m_patternLabel.getLayoutData())).horizontalIndent = 2;

                // This field is built directly rather than through m_gui, so the
                // MONPROG_OPM_PATTERN key is attached with setData.
                m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
                m_monprogOPMPattern_Field.setText(getOPMPattern());
                m_monprogOPMPattern_Field.setEditable(true);
                m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
                GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
                gd.widthHint = 60;
                m_monprogOPMPattern_Field.setLayoutData(gd);
                m_monprogOPMPattern_Field.addModifyListener(this);
                AbstractPolicyTab.addContentMenu4PatternField(m_monprogOPMPattern_Field, true, null);
                // Validation runs after setText, so a stored pattern is checked as soon as the
                // field appears.
                AbstractPolicyTab.validatePattern(m_monprogOPMPattern_Field);
            } else if (opmType.equals(MonprogTableProvider.PUNCHCARD)) {
                // here add Pattern Field, Object, and Calculation

                // here pattern for punchcard ("separator")
                m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Split-Pattern: ", 1, 1, 0, 0, null);
                ((GridData) (m_patternLabel.getLayoutData())).horizontalIndent = 2;

                // This is the same pattern field as for TABLE_SUMMARY, labeled as the split
                // pattern for punchcard rows.
                m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
                m_monprogOPMPattern_Field.setText(getOPMPattern());
                m_monprogOPMPattern_Field.setEditable(true);
                m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
                GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
                gd.widthHint = 60;
                m_monprogOPMPattern_Field.setLayoutData(gd);
                m_monprogOPMPattern_Field.addModifyListener(this);
                AbstractPolicyTab.addContentMenu4PatternField(m_monprogOPMPattern_Field, true, null);
                AbstractPolicyTab.validatePattern(m_monprogOPMPattern_Field);
                // punchcard object
                List<String> params = getOPMPunchcardObjectCalculation();
                // The list must hold at least three entries in the order object, operator,
                // calculation, or get throws IndexOutOfBoundsException.
                String object = params.get(0);
                String operator = params.get(1);
                String calculation = params.get(2);

                // Object label, then one row with object textfield, operator dropdown and calculation textfield
                m_punchCard_label = m_gui.addTextField(m_monprogComp, null, "Object: ", 1, 1, 0, 0, null);
                ((GridData) (m_punchCard_label.getLayoutData())).horizontalIndent = 2;

                // A nested 3-column grid spanning 2 outer cells puts object, operator and
                // calculation on one row next to the "Object: " label.
                Composite comp = new Composite(m_monprogComp, SWT.NONE);
                GridLayout gl = new GridLayout(3, false);
                gl.verticalSpacing = 0;
                gl.marginWidth = 0;
                gl.marginHeight = 0;
                comp.setLayout(gl);
                comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

                // Punchcard object
                m_monprogOPMPunchCard_object_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_OBJECT, null, object, 1, 1, 0, 0, 20, this);
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gd.widthHint = 60;
                m_monprogOPMPunchCard_object_field.setLayoutData(gd);
                // A missing object, null or empty, is highlighted in the critical color.
                if (object == null || object.equals("")) {
                    m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_critical);
                }

                // Operator dropdown
                m_monprogOPMPunchCard_operator_combo = m_gui.addDropDown(comp, PUNCHCARD_OPERATOR_COMBO, OP_LIST_LBL, operator, 1, 1, 0, null);
                // This addDropDown overload gets null instead of this, so the selection listener
                // is attached here.
                m_monprogOPMPunchCard_operator_combo.addSelectionListener(this);
                // The operator is trimmed without a null check, so it must be non-null. A blank or
                // whitespace-only operator is flagged in the critical color, as the empty first
                // entry of OP_LIST_LBL is.
                if (operator.trim().equals("")) {
                    m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
                }

                // Punchcard calcualation
                m_monprogOPMPunchCard_calculation_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_CALCUATION, null, calculation, 1, 1, 0, 0, 60, this);
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gd.widthHint = 60;
                m_monprogOPMPunchCard_calculation_field.setLayoutData(gd);
                // A missing calculation, null or empty, is highlighted in the critical color.
                if (calculation == null || calculation.equals("")) {
                    m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_critical);
                }
            }

            // here create and add the ResultTable
            createMonprogTable(opmType);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.SNMP)) { // SNMP
            m_gui.addTextField(m_monprogComp, "Monitor Name: ", MonprogTableProvider.SNMP_MONITOR_NAME, 2, 1, 1, 1, BMUI.font_arial8_bold);

            // Define main Composite
            Composite comp = new Composite(m_monprogComp, SWT.NONE);
            GridLayout gl = new GridLayout(2, false);
            gl.marginWidth = 0;
            comp.setLayout(gl);
            // Spanning 3 columns makes the SNMP block use the full width of the outer grid.
            comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

            // LEFT Composite
            Composite compLeft = new Composite(comp, SWT.NONE);
            gl = new GridLayout(2, false);
            gl.marginHeight = 0;
            gl.verticalSpacing = 1;
            compLeft.setLayout(gl);
            compLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            // Fetch defaults
            getSNMPCallParams();
            // getSNMPCallParams fills m_snmpCallParams; the map must hold "-v", since version is
            // dereferenced without a null check.
            String version = m_snmpCallParams.get("-v");
            String community = "", xu = "", xa = "", xt = "", xs = "", xp = "";
            // For version 3 the map must also hold "-Xa", "-Xt", "-Xs" and "-Xp", because those
            // values are later used through equals and length without null checks. For other
            // versions they stay "" and only "-c" is read.
            if (version.equals("3")) {
                xu = m_snmpCallParams.get("-Xu");
                xa = m_snmpCallParams.get("-Xa");
                xt = m_snmpCallParams.get("-Xt");
                xs = m_snmpCallParams.get("-Xs");
                xp = m_snmpCallParams.get("-Xp");
            } else {
                community = m_snmpCallParams.get("-c");
            }

            // An empty auth or priv type falls back to the first entry of the MIBBrowser list, so
            // both combos always get a value. For versions other than 3 this fallback always
            // applies.
            if (xa.equals("")) {
                xa = MIBBrowser.m_auth_types[0];
            }
            if (xt.equals("")) {
                xt = MIBBrowser.m_priv_types[0];
            }

            m_monprogSNMP_host_field = m_gui.addInputFieldSingle(compLeft, "SNMP_HOST", "Host: ",
                    m_snmpCallParams.get("-h"), 1, 1, 0, 0, 60, this);
            m_monprogSNMP_oid_field = m_gui.addInputFieldSingle(compLeft, "SNMP_OID", "OID: ", m_snmpCallParams.get("-o"),
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_community_field = m_gui.addInputFieldSingle(compLeft, "SNMP_COMMUNITY", "Community: ", community,
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_retry_field = m_gui.addInputFieldSingle(compLeft, "SNMP_RETRY", "Retry: ", m_snmpCallParams.get("-r"),
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_authType_combo = m_gui.addDropDown(compLeft, "SNMP_AUTHTYPE", "Auth Type: ",
                    MIBBrowser.m_auth_types, xa, null, 1, 1, 0, 0, this);
            m_monprogSNMP_privType_combo = m_gui.addDropDown(compLeft, "SNMP_PASSTYPE", "Priv Type: ", MIBBrowser.m_priv_types,
                    xt, null, 1, 1, 0, 0, this);


            // RIGHT Composite
            Composite compRight = new Composite(comp, SWT.NONE);
            gl = new GridLayout(2, false);
            gl.marginHeight = 0;
            gl.verticalSpacing = 1;
            compRight.setLayout(gl);
            compRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            m_monprogSNMP_port_field = m_gui.addInputFieldSingle(compRight, "SNMP_PORT", "Port: ", m_snmpCallParams.get("-p"),
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_version_combo = m_gui.addDropDown(compRight, "SNMP_VER", "SNMP Version:",
                    MIBBrowser.m_snmp_versions, version, null, 1, 1, 0, 0, this);
            m_monprogSNMP_timeout_field = m_gui.addInputFieldSingle(compRight, "SNMP_TIMEOUT", "Timeout (sec): ",
                    m_snmpCallParams.get("-t"), 1, 1, 0, 0, 60, this);
            m_monprogSNMP_user_field = m_gui.addInputFieldSingle(compRight, "SNMP_USER", "User: ", xu, 1, 1, 0, 0, 60, this);
            m_monprogSNMP_authPass_field = m_gui.addInputFieldSingle(compRight, "SNMP_ENCR", "Auth Password: ", xs, 1, 1, 0, 0, 60, this);
            // The echo char is set only if a password exists when the section is built. A field
            // that starts empty shows typed text in clear until the section is rebuilt.
            if (xs.length() > 0) {
                // Provides *** if a password is defined
                m_monprogSNMP_authPass_field.setEchoChar('*');
            }
            m_monprogSNMP_privPass_field = m_gui.addInputFieldSingle(compRight, "SNMP_PASS", "Priv Password: ", xp, 1, 1, 0, 0, 60, this);
            if (xp.length() > 0) {
                m_monprogSNMP_privPass_field.setEchoChar('*');
            }

            // Only the presence of the "-notTable" key counts; its value is ignored.
            boolean noTableFlag = m_snmpCallParams.containsKey("-notTable");
            // The checkbox goes into the left composite, below the auth and priv type combos.
            m_monprogSNMP_NoTable = m_gui.addCheckbox(compLeft, "SNMP_NOTABLE", "Single value GET", noTableFlag, 1, 1, 5, this);

            // Deactivate 'SNMPV3' fields or 'SNMPV1/V2' fields
            if (m_monprogSNMP_version_combo.getText().equals("3")) {
                m_gui.enableField(m_monprogSNMP_authType_combo, true);
                m_gui.enableField(m_monprogSNMP_authPass_field, true);
                m_gui.enableField(m_monprogSNMP_privPass_field, true);
                m_gui.enableField(m_monprogSNMP_privType_combo, true);
                m_gui.enableField(m_monprogSNMP_user_field, true);
                m_gui.enableField(m_monprogSNMP_community_field, false);
            } else {
                m_gui.enableField(m_monprogSNMP_authType_combo, false);
                m_gui.enableField(m_monprogSNMP_authPass_field, false);
                m_gui.enableField(m_monprogSNMP_privPass_field, false);
                m_gui.enableField(m_monprogSNMP_privType_combo, false);
                m_gui.enableField(m_monprogSNMP_user_field, false);
                m_gui.enableField(m_monprogSNMP_community_field, true);
            }

            // refreshMonProgTable4SNMP works on m_monprogTable and the three OPM object buttons,
            // so the table is created first.
            createMonprogTable(MonprogTableProvider.SNMP_SUBMIT);
            refreshMonProgTable4SNMP(noTableFlag);
        }
    }

    /**
     * The table and its edit, add and delete buttons are enabled only when "Single value GET" is
     * off.
     */
    private void refreshMonProgTable4SNMP(boolean noTableFlag) {
        // If the "No Table" option is selected, the table and its buttons are deactivated
        if (noTableFlag) {
            m_gui.enableField(m_monprogTable, false);
            m_gui.enableField(m_editOPMObject_Button, false);
            m_gui.enableField(m_addOPMObject_Button, false);
            m_gui.enableField(m_deleteOPMObject_Button, false);
        } else {
            m_gui.enableField(m_monprogTable, true);
            m_gui.enableField(m_editOPMObject_Button, true);
            m_gui.enableField(m_addOPMObject_Button, true);
            m_gui.enableField(m_deleteOPMObject_Button, true);

        }
    }
}
