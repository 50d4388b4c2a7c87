package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.NameValidatorPolicyName;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.ctrl.sc.in.ScUpdatePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Interval;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import java.util.Iterator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Text;

/**
 * Editor tab for monitor policies.
 */
public class MonitorPolicyTab extends AbstractPolicyTab<Policy> implements ModifyListener, SelectionListener, DisposeListener
{
	protected MonitorCondDetails m_conditionDetails = null;
	/**
	 * interval field
	 */
	public boolean m_isIntervalValid = true;
	protected Text        m_interval_Field = null;
	/**
	 * OPM PunchCard fields
	 */
	protected Text        m_monprogOPMPunchCard_object_field        = null;
	protected Text        m_monprogOPMPunchCard_calculation_field   = null;
	public CCombo         m_monprogOPMPunchCard_operator_combo      = null;

	public static String PUNCHCARD_OBJECT       = "PUNCHCARD_OBJECT";
	public static String PUNCHCARD_CALCUATION   = "PUNCHCARD_CALCUATION";

	protected static String MONPROG_CALL = "monprogCall";
	protected static String INTERVAL = "INTERVAL";
	protected static String APPLICATION = "application";
	protected static String INDICATION_GROUP = "indication_group";
	protected static String MONPROG_JAVA_Name = "monprog_java_name";
	protected static String MONPROG_JAVA_CALL = "monprog_java_call";
	protected static String MONPROG_OPM_EXEC = "monprog_opm_exec";
	protected static String MONPROG_OPM_PATTERN = "monprog_opm_pattern";
	protected static String INDICATION_KEY = "indication_key";
	protected static String DESCRIPTION = "description";
	protected CTabFolder  m_condFolder = null;
	protected String      m_callTypeInCombo  = "";

	public void save(boolean closeTab) {
		if (isReadOnly()) {
			new ShowMessageBox("Insufficient rights", "Not enough permissions to change this Policy!", SWT.ICON_ERROR);
			return;
		}
		if (m_policyName_Field != null && !m_policyName_Field.isDisposed()) {
			if(!m_isPolicyNameValid){
				new ShowMessageBox("Save Monitor Policy", "Invalid Policy Name!", SWT.ICON_ERROR);
				m_policyName_Field.setBackground(BMUI.color_critical);
				return;
			}
		}

		validateAllResets();
		RTLogger.print(4, "Save MonitorPolicy " + getPolicy().getName());

		boolean isOk = true;
		// Check interval and save file
		if (isDirty()) {
			Policy curPolicy = getPolicy();
			if (!m_isIntervalValid) {
				// An invalid interval is replaced by the parsed value in whole minutes, rounded
				// down; for example 150 seconds is saved as "2m".
				int interval = Interval.parseInterval(curPolicy.getIntervalStr(), 60).getIntervalSeconds();
				getPolicy().setIntervalStr((interval / 60) + "m");
				// The field is only rewritten when the tab stays open and the widget still exists.
				if(!closeTab && !m_interval_Field.isDisposed()){
					m_interval_Field.setText(getPolicy().getIntervalStr());
				}
			}
			// External call types store no monitor program, so any leftover value is cleared
			// before the file is written.
			if(getPolicy().getCallType().equals(MonprogTableProvider.EXTERNAL)){
				getPolicy().setMonprog("");
			}
			String policyType = BMUI.type_mon;
			String fileName = getPolicy().getName() + BMUI.file_extension_mon;
			// Read before checkPolicyVersion and storePolicy run, so OLDVERSION carries the
			// version the tab held before this save.
			String oldPolicyVersion = getPolicy().getVersion();
			isOk = checkPolicyVersion(policyType);
			if (isOk) {
				setActivateIF();
				getPolicy().applyPerfMap();
				final PolicyFactory pf = new PolicyFactory();
				// The file is written first because the update command is given its path.
				pf.storePolicy(Repository.getUserPoliciesDirectory(), getPolicy());
				// update policy
				final String filePath = Repository.getUserPoliciesDirectory() + fileName;
				ScUpdatePolicy sc = new ScUpdatePolicy(Repository.getInstance(), getPolicy().getName(), policyType, filePath, m_treePath);
				// Closing is left to the post-processors, which get the CLOSE flag, so the tab
				// stays open until the update replies.
				sc.setData("CLOSE", closeTab);
				sc.setData("OLDVERSION", oldPolicyVersion);
				sc.addCmdPostProcess(this);
				sc.addCmdPostProcess(PolicyManager.getInstance());
				sc.start();
			}
		} else if(closeTab && !m_tab.isDisposed()){
			// close tab without reply for file update result ("file not changed")
			m_tab.dispose();
		}
	}

	/**
	 * check that all conditions have valid reset values
	 *
	 * @return false = not all resets are valid
	 */
	public boolean validateAllResets() {
		boolean isValid = true;
		Iterator<Condition> it = getPolicy().getConditions().getConditionList().iterator();
		while (it.hasNext()) {
			Condition c = it.next();
			Double threshold = c.getThreshold();
			Double reset = c.getReset();
			// For MAX policies the reset must not exceed the threshold; for example threshold 90
			// with reset 80 passes and reset 95 fails. Other types need reset at or above the
			// threshold.
			if (getPolicy().getType().startsWith("MAX")) {
				if (reset <= threshold)
					c.setReset(reset);
				else {
					isValid = false;
				}
			}
			else {
				if (reset >= threshold)
					c.setReset(reset);
				else {
					isValid = false;
				}
			}
		}
		return isValid;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Read-only tabs ignore all edits.
		if (isReadOnly()) {
			return;
		}
		Object obj = e.getSource();
		String newValue = null;
		String oldValue = null;
		if (obj instanceof StyledText) {
			StyledText styledText = (StyledText) obj;
			String fieldName = (String) styledText.getData();
			newValue = styledText.getText().trim();
			if(fieldName.equals(MONPROG_OPM_PATTERN)){
				try {
					setOPMPattern(newValue);
					// The background is reset before validation so validatePattern can recolour
					// it; exceptions here are dropped without marking the field.
					styledText.setBackground(BMUI.defaultBackground);
					AbstractPolicyTab.validatePattern(styledText);
				}
				catch (Throwable temp) {
				}
			}
			else if(fieldName.equals("ENABLED_IF_PATTERN")){
				try {
					styledText.setBackground(BMUI.defaultBackground);
					AbstractPolicyTab.validatePattern(styledText);
					setActivateIF();
				}
				catch (Throwable temp) {
					// A failed enabled-if pattern stays marked in the critical colour.
					styledText.setBackground(BMUI.color_critical);
				}
			}
			setDirty(true);
		}
		else if (obj instanceof Text) {
			Text field = (Text) obj;
			String fieldName = (String) field.getData();
			newValue = field.getText().trim();
			// The name is applied only to new policies, and the tab title follows it.
			if (fieldName.equals(POLICYNAME) && isNew()) {
				oldValue = getPolicy().getName();
				m_tab.setText(newValue);
				getPolicy().setName(newValue);
				NameValidatorPolicyName validation = new NameValidatorPolicyName();
				String validatorError = validation.isValid(m_policyName_Field.getText().trim());
				m_isPolicyNameValid = validatorError == null;

				if(m_isPolicyNameValid){
					m_policyName_Field.setBackground(BMUI.defaultBackground);
				}
				else if(newValue.equals(getPolicyNameUnsubmitted())){
					m_isPolicyNameValid = true;
					m_policyName_Field.setBackground(BMUI.defaultBackground);
				}
				else{
					m_policyName_Field.setBackground(BMUI.color_critical);
				}
				m_policyName_Field.setToolTipText(validatorError);
				PolicyManager.getInstance().updateUnsubmitted(m_pNameUnsubmitted_orig, newValue, BMUI.type_mon);
			}
			else if (fieldName.equals(MONPROG_CALL)) {
				oldValue = getPolicy().getMonprog();
				getPolicy().setMonprog(newValue);
				if(m_callTypeInCombo.equals(MonprogTableProvider.EXEC)){
					updateSearchPathLabel();
				}
			}
			else if (fieldName.equals(INTERVAL)) {
				oldValue = getPolicy().getIntervalStr();
				getPolicy().setIntervalStr(newValue);
			}
			else if (fieldName.equals(APPLICATION)) {
				oldValue = getPolicy().getSetApplication();
				getPolicy().setSetApplication(newValue);
				// Only the condition subtab currently shown is refreshed.
				String sel = (String) m_condFolder.getSelection().getData();
				if(sel.equals(DETAILS)){
					m_conditionDetails.refreshFields(false);
				}
				else if(sel.equals(OVERVIEW)){
					reloadOverviewTable();
				}
			}
			else if (fieldName.equals(INDICATION_GROUP)) {
				oldValue = getPolicy().getSetGroup();
				getPolicy().setSetGroup(newValue);
				String sel = (String) m_condFolder.getSelection().getData();
				if(sel.equals(DETAILS)){
					m_conditionDetails.refreshFields(false);
				}
				else if(sel.equals(OVERVIEW)){
					reloadOverviewTable();
				}
			}
			else if (fieldName.equals(INDICATION_KEY)) {
				oldValue = getPolicy().getKey();
				getPolicy().setKey(newValue);
				String sel = (String) m_condFolder.getSelection().getData();
				if(sel.equals(DETAILS)){
					m_conditionDetails.refreshFields(false);
				}
				else if(sel.equals(OVERVIEW)){
					reloadOverviewTable();
				}
			}
			else if (fieldName.equals(DESCRIPTION)) {
				oldValue = getPolicy().getDescription();
				getPolicy().setDescription(newValue);
			}
			else if (fieldName.equals(MONPROG_JAVA_Name)) {
				oldValue = getJavaMonprogName();
				setJavaMonprogName(newValue);
			}
			else if (fieldName.equals(MONPROG_JAVA_CALL)) {
				oldValue = getJAVACall();
				setJAVACall(newValue);
			}
			else if (fieldName.equals(MONPROG_OPM_EXEC)) {
				oldValue = getOPMExec();
				setOPMExec(newValue);
			}
			else if(fieldName.equals("ENABLED_IF_VAR")){
				oldValue = getPolicy().getEnabledIfVariable();
				// The pattern field is enabled only when a variable is entered and a stored
				// variable already exists.
				if(oldValue!=null && newValue.length()>0){
					m_gui.enableField(m_activateIFPattern_Field, true);
					AbstractPolicyTab.validatePattern(m_activateIFPattern_Field);
				}
				else{
					m_gui.enableField(m_activateIFPattern_Field, false);
				}
				setActivateIF();
			}
			else if(fieldName.equals(PUNCHCARD_OBJECT) || fieldName.equals(PUNCHCARD_CALCUATION)){
				try {
					if(newValue.equals("")){
						field.setBackground(BMUI.color_critical);
					}
					else{
						field.setBackground(BMUI.defaultBackground);
						setOPMPunchCardOjcCalc();
					}
					oldValue = null;
				}
				catch (Throwable temp) {
				}
			}
			else if(fieldName.equals("SNMP_ENCR")){
				if(newValue.isEmpty()){
					// An empty field shows plain text; as soon as something is typed the input is
					// masked with '*'.
					field.setEchoChar('\0');
				}
				else{
					field.setEchoChar('*');
				}
			}
			else if(fieldName.equals("SNMP_PASS")){
				if(newValue.isEmpty()){
					field.setEchoChar('\0');
				}
				else{
					field.setEchoChar('*');
				}
			}
			// Marks dirty only outside initialisation and when the old and new values differ once
			// line breaks are removed and null is treated as empty; "a\r\nb" and "ab" count as
			// equal. Branches that leave oldValue null mark dirty for any non-empty input.
			if (!m_init && !(oldValue == null ? "" : oldValue).replaceAll("\r*\n", "").equals((newValue==null? "" : newValue).replaceAll("\r*\n", ""))) {
				setDirty(true);
			}
		}
	}

    public void validatePolicyName(String newName) {
        NameValidatorPolicyName validation = new NameValidatorPolicyName();
        String validatorError = validation.isValid(m_policyName_Field.getText().trim());
        m_isPolicyNameValid = validatorError == null;
        if(m_isPolicyNameValid){
        	m_policyName_Field.setBackground(BMUI.defaultBackground);
        }
        else if(newName.equals(getPolicyNameUnsubmitted())){
        	m_isPolicyNameValid = true;
        	m_policyName_Field.setBackground(BMUI.defaultBackground);
        }
        else{
        	m_policyName_Field.setBackground(BMUI.color_critical);
        }
        m_policyName_Field.setToolTipText(validatorError);
        setDirty(true);
    }

    public void setOPMPunchCardOjcCalc() {
        String obj_regex = m_monprogOPMPunchCard_object_field.getText().trim();
        String operator = m_monprogOPMPunchCard_operator_combo.getText();
        String calc = m_monprogOPMPunchCard_calculation_field.getText().trim();
        // When any of object, operator or calculation is empty, the monitor program is left
        // unchanged.
        if(obj_regex.equals("") || operator.equals("") || calc.equals("")){
        	// do nothing
        }
        else{
            String params[] = getMonprogValues();
            // Values are padded to at least six entries; slot 4 holds the object regex and slot 5
            // "operator calc", e.g. ">" and "80" give "> 80". Padded slots that are not filled
            // stay null.
            int maxIndex = 6;
            if(params.length < maxIndex){
            	String tmp[] = new String[maxIndex];
            	for(int i=0; i<params.length; i++){
            		tmp[i] = params[i];
            	}
            	params = tmp;
            }
        	try{
		        params[4] = obj_regex;
		        params[5] = operator + " " + calc;
        	}
            catch (Exception e) {
			}
        	setPolicyMonProg(params);
        }
    }
	/**
	 * Validates the interval in the given field and stores it in the policy when valid.
	 */
	public void checkInterval(Text field) {
		String interval = field.getText().trim();
		boolean isValid = false;
		try {
			// A plain positive integer counts as minutes, so "5" becomes "5m"; zero, negatives and
			// other text fall through to the Interval checks.
			int i = Integer.parseInt(interval);
			if (i > 0) {
				interval += "m";
				isValid = true;
			}
		} catch (NumberFormatException nfe) {
		}
		try {
			// With a second argument of 0 the text is accepted only when it starts with "sec:", in
			// any case.
			if (!isValid && (Interval.checkInterval(interval, 60) || 
					      (Interval.checkInterval(interval, 0) && interval.toLowerCase().startsWith("sec:"))) )
				isValid = true;
		} catch (Throwable temp) {
		}
		// save reads this flag and normalises the interval when it is false.
		m_isIntervalValid = isValid;
		if (isValid)
		{
			getPolicy().setIntervalStr(interval);
			field.setBackground(BMUI.defaultBackground);
		} else {
			field.setBackground(BMUI.color_light_red);
		}
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
