package com.britevio.boom.gui.views;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.shared.Interval;
import com.britevio.shared.Policy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class MonitorPolicyTab extends AbstractPolicyTab<Policy> implements ModifyListener, SelectionListener, DisposeListener {

	protected MonitorCondDetails m_conditionDetails=null;
	
	/**
	 * Set by checkInterval; a false value disables Save and makes save_batch rewrite the interval
	 * in minutes.
	 */
	public boolean m_isIntervalValid=true;
    /**
     * Result of the last validate run, over all checks and not only the monitor program.
     */
    public boolean m_isMonprogSectionValid=true;
    
    // Monitor Program Section
    
    protected Button m_editOPMObject_Button=null;
    protected Button m_addOPMObject_Button=null;
    protected Button m_deleteOPMObject_Button=null;

    protected Button m_openMonCall_btn=null;

        protected CCombo m_monprogOPMType_combo=null;
        protected Text m_monprogOPMExecutable=null;
        protected StyledText m_monprogOPMPattern_Field=null;
        private Text m_monprogJAVAPath_Field=null;
        protected Text m_monprogJAVACall_Field=null;
        protected Text m_monParameters_Field=null;

    // General Section
        protected Text m_description_Field=null;
        protected Text m_interval_Field=null;
        protected Text m_application_Field=null;
        protected Text m_condIndicationGroup_Field=null;
        protected Text m_indicationKey_Field=null;
        protected Text m_searchPath_Label=null;

        protected CCombo m_policyType_Combo=null;
        protected CCombo m_monitorType_Combo=null;
        
        protected Button m_reset_YesButton=null;
        protected Button m_reset_NoButton=null;

        protected Text m_monprogOPMPunchCard_object_field=null;
        protected Text m_monprogOPMPunchCard_calculation_field=null;
        public CCombo m_monprogOPMPunchCard_operator_combo=null;
    	
        
        /**
         * Prefixes that mark the punchcard operator inside the stored calculation value.
         */
        public static String DELTA="DELTA";
        
        public static String EQUAL="=";
        
        
        // Monitor Section settings
            // SNMP options
            private Map<String, String> m_snmpCallParams=null;	
            protected Text m_monprogSNMP_host_field=null;
            protected Text m_monprogSNMP_oid_field=null;
            protected Text m_monprogSNMP_community_field=null;
            protected Text m_monprogSNMP_retry_field=null;
            protected Text m_monprogSNMP_port_field=null;
            protected Text m_monprogSNMP_timeout_field=null;
            protected Text m_monprogSNMP_user_field=null;
            protected Text m_monprogSNMP_authPass_field=null;
            protected Text m_monprogSNMP_privPass_field=null;
            
            protected CCombo m_monprogSNMP_authType_combo=null;
            protected CCombo m_monprogSNMP_version_combo=null;
            protected CCombo m_monprogSNMP_privType_combo=null;
        
            protected Button m_monprogSNMP_NoTable=null;
            
	        /**
	         * Call type currently chosen in the combo. It selects which block of validate runs and
	         * is used as the third value when setOPMExec creates the value array.
	         */
	        protected String m_callTypeInCombo="";
    
        protected MonprogTableProvider m_monprogManager=null;
    
    // PUBLIC GETTER/SETTER 

        public String getOPMExec()
        {
            String[] params=getMonprogValues();
            String exec="";
            // A value array shorter than two entries leaves the result as "".
            try { exec = params[1]; exec = MonprogTableProvider.removeLineBreak(exec); } catch (Exception e) {}

            return exec;
        }
        
        public String getOPMType()
        {
            String[] params=getMonprogValues();
            String type="";
            try { type = params[2]; type = MonprogTableProvider.removeLineBreak(type); } catch (Exception e) {}
            // Anything other than the three known types, including a missing value, is reported as
            // LINE_BY_LINE.
            if (!type.equals(MonprogTableProvider.LINE_BY_LINE) &&
                !type.equals(MonprogTableProvider.TABLE_SUMMARY) &&
                !type.equals(MonprogTableProvider.PUNCHCARD))
            	
            	type=MonprogTableProvider.LINE_BY_LINE;

            return type;
        }
        
        public String getOPMPattern()
        {
            String[] params=getMonprogValues();
            String pattern="";
            try { pattern = params[3]; pattern = MonprogTableProvider.removeLineBreak(pattern); } catch (Exception e) {}

            return pattern;
        }
        
        public List<String> getOPMPunchcardObjectCalculation() 
        {
            String[] params=getMonprogValues();
            String object="";
            String calculation="";
            String operator="";
            
            try { object = params[4]; object = MonprogTableProvider.removeLineBreak(object.trim()); } catch (Exception e) {}
            // A leading "=" or "DELTA" is split off as the operator: "= 5" gives operator "=" and
            // calculation "5", "DELTA 10" gives "DELTA" and "10". Without a prefix the operator
            // stays "".
            try { calculation = params[5]; calculation = MonprogTableProvider.removeLineBreak(calculation.trim()); 
            		if (calculation.startsWith(EQUAL))
            		{
            			operator=calculation.substring(0, EQUAL.length());
            			calculation=calculation.substring(EQUAL.length()).trim();
            		}
            		if (calculation.startsWith(DELTA))
            		{
            			operator=calculation.substring(0, DELTA.length());
            			calculation=calculation.substring(DELTA.length()).trim();
            		}
            		
            } catch (Exception e) {}

            // The order is fixed: object, operator, calculation. A missing value is "" rather than
            // an absent entry, so the list always has three items.
            List<String> param=new ArrayList<String>();
            param.add(object);
            param.add(operator);
            param.add(calculation);
            
            return param;
        }
        
        public void setJavaMonprogName(String name)
        {
            String[] params=getMonprogValues();
            // With no values present nothing is stored.
            try { params[0] = name;
            } catch (Exception e) { return; }
            setPolicyMonProg(params);
        }

        public void setJAVACall(String call)
        {
        	String[] params=getMonprogValues();
        	// Without a name there is nothing to attach the call to, so nothing is stored.
        	if (params.length==0) return;
        	String name=params[0];
            // If the name already ends with "\r\n" the call is appended directly; otherwise any
            // line break is stripped first and exactly one "\r\n" is inserted. Only the first
            // value and the call are stored, so any other values are dropped.
            if (name.endsWith("\r\n"))
            	getPolicy().setMonprog(name+call);
            else
            {
	            name=MonprogTableProvider.removeLineBreak2(name);
	            name=MonprogTableProvider.removeLineBreak(name);
            	
            	getPolicy().setMonprog(name+"\r\n"+call);
            }
        }
        
        public void setOPMExec(String exec)
        {
            String[] params=getMonprogValues();
            if (params.length < 3)
            {
                // With fewer than three values the OPM name, the executable and the current call
                // type are put in front and the old values move up by three: ["a","b"] becomes
                // [OPM_MONITOR_NAME, exec, callType, "a", "b"].
                int size=3+params.length;
                String[] elem=new String[size];
                elem[0]=MonprogTableProvider.OPM_MONITOR_NAME;
                elem[1]=exec;
                elem[2]=m_callTypeInCombo;
                for (int i=0; i<params.length; i++)
                    elem[i+3]=params[i];                
                
                params=new String[elem.length];
                params=elem;
            }
            else
                params[1]=exec;
            
            setPolicyMonProg(params);
        }
        public void setOPMType(String type)
        {
            String[] params=getMonprogValues();
            // With fewer than three values the type is not stored and the policy is left
            // unchanged.
            try { params[2] = type; } catch (Exception e) { return; }
            setPolicyMonProg(params);
        }   
        
        public void setOPMPattern(String pattern)
        {
            String[] params=getMonprogValues();
            
            // Shorter arrays are padded to four entries so the pattern always lands at index 3;
            // padded slots stay null, so ["a","b"] becomes ["a","b",null,pattern].
            int min=4;
            if (params.length < min)
            {
                String[] tmp=new String[min];
                for (int i=0; i<params.length; i++)
                    tmp[i]=params[i];
                params=tmp;
            }
            
            try { params[3] = pattern; } catch (Exception e) { return; } 
            setPolicyMonProg(params);
        }


        
        public void updateSearchPathLabel()
        {
            String msg=SEARCH_LOCAL_PATH;
            String tooltip=SEARCH_LOCAL_PATH_TOOLTIP;
            // A monitor program starting with "#" switches the label to the global search path.
            if (getPolicy().getMonprog().startsWith("#"))
            {
                msg=SEARCH_GLOBAL_PATH;
                tooltip=SEARCH_GLOBAL_PATH_TOOLTIP;
            }
            
            m_searchPath_Label.setText(msg);
            m_searchPath_Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            m_searchPath_Label.setToolTipText(tooltip);
            m_searchPath_Label.setVisible(true);
        }        
    
    
    @Override
    protected void processReadOnly() {
        super.processReadOnly();
        
        setEditableFalse(m_interval_Field);
        
        setEditableFalse(m_editOPMObject_Button);
        setEditableFalse(m_addOPMObject_Button);
        setEditableFalse(m_deleteOPMObject_Button);
        setEditableFalse(m_openMonCall_btn);
        setEditableFalse(m_saveWithNewerVersion_check);
        setEditableFalse(m_up_Button);
        setEditableFalse(m_down_Button);
        setEditableFalse(m_top_Button);
        setEditableFalse(m_bottom_Button);
        setEditableFalse(m_add_Button);
        setEditableFalse(m_copy_Button);
        setEditableFalse(m_delete_Button);

        setEditableFalse(m_policyName_Field);
        setEditableFalse(m_activateIFVarName_Field);
        setEditableFalse(m_activateIFPattern_Field);
        setEditableFalse(m_interval_Field);
        setEditableFalse(m_application_Field);
        setEditableFalse(m_condIndicationGroup_Field);
        setEditableFalse(m_indicationKey_Field);
        setEditableFalse(m_description_Field);
        setEditableFalse(m_monParameters_Field);
        setEditableFalse(m_openMonCall_btn);

        setEditableFalse(m_policyType_Combo);
        setEditableFalse(m_monitorType_Combo);
        setEditableFalse(m_monprogOPMType_combo);
        setEditableFalse(m_monprogOPMExecutable);
        setEditableFalse(m_monprogJAVAPath_Field);
        setEditableFalse(m_monprogJAVACall_Field);
        setEditableFalse(m_monprogOPMPattern_Field);
        
        setEditableFalse(m_monprogOPMPunchCard_object_field);
        setEditableFalse(m_monprogOPMPunchCard_operator_combo);        
        setEditableFalse(m_monprogOPMPunchCard_calculation_field);
        
        setEditableFalse(m_reset_YesButton);
        setEditableFalse(m_reset_NoButton);
        
        // The condition details may not exist yet, so their widgets are locked only when present.
        if (m_conditionDetails!=null)
        {
            setEditableFalse(m_conditionDetails.m_condKey_Field);
            setEditableFalse(m_conditionDetails.m_condName_Field);
            setEditableFalse(m_conditionDetails.m_condAdvice_Field);
            setEditableFalse(m_conditionDetails.m_condInstruction_Field);

            setEditableFalse(m_conditionDetails.m_condReset_Field);
           	setEditableFalse(m_conditionDetails.m_condIgnoreReset_YesButton);
           	setEditableFalse(m_conditionDetails.m_condIgnoreReset_NoButton);
           	setEditableFalse(m_conditionDetails.m_condSendFirst);
           	
           	
            setEditableFalse(m_conditionDetails.m_condObject_Field);
            setEditableFalse(m_conditionDetails.m_condSeverity_Combo);

            setEditableFalse(m_conditionDetails.m_condAutoaction_Field);
            setEditableFalse(m_conditionDetails.m_condOpaction_Field);

            setEditableFalse(m_conditionDetails.m_condResend_Field);
            setEditableFalse(m_conditionDetails.m_condSilenceCount_Field);
            setEditableFalse(m_conditionDetails.m_condThreshold_Field);
            setEditableFalse(m_conditionDetails.m_condCloseMask_Field);            
            setEditableFalse(m_conditionDetails.m_condText_Field);

            setEditableFalse(m_conditionDetails.m_condAutoaction_CC);
            setEditableFalse(m_conditionDetails.m_condAA_TIMEOUT_Field);
            setEditableFalse(m_conditionDetails.m_condAAStartOnDuplicate);
            setEditableFalse(m_conditionDetails.m_cond_chType_a);
           	setEditableFalse(m_conditionDetails.m_cond_chType_k);
            setEditableFalse(m_conditionDetails.m_chDedupl);
            setEditableFalse(m_conditionDetails.m_chDeduplKeyOnly);
            setEditableFalse(m_conditionDetails.m_cond_chInsertClosed);
            setEditableFalse(m_conditionDetails.m_condSetApplication_Field);
            setEditableFalse(m_conditionDetails.m_condSetGroup_Field);
            setEditableFalse(m_conditionDetails.m_condSetNode_Field);
            setEditableFalse(m_conditionDetails.m_condSetObject_Field);

            setEditableFalse(m_conditionDetails.m_condType_Combo);
        }
    }
    
    
    public void validate()
    {
        boolean isMonprogTableValid=true;
        // Counts the fields marked critical in this pass; any count above zero makes the section
        // invalid.
        int countFalse=0;
        
        // A null or empty call type skips every call-type check; only the interval, policy name
        // and condition details are then checked.
        if (m_callTypeInCombo != null  &&
            m_callTypeInCombo.length() > 0)
        {
            
            if (m_callTypeInCombo.equals(MonprogTableProvider.EXEC))
            {
                // Widgets are checked only while they exist and are not disposed, because the
                // fields of other call types may not be built.
                if (m_monParameters_Field != null &&
                    !m_monParameters_Field.isDisposed())
                {
                    if (m_monParameters_Field.getText().trim().equals(""))
                    {
                        m_monParameters_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monParameters_Field.setBackground(BMUI.color_white);
                }
            }
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.EXTERNAL))
            {
                // nothing to validate for external monitors
            }
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA))
            {
                if (m_monprogJAVAPath_Field != null &&
                    !m_monprogJAVAPath_Field.isDisposed())
                {
                    if (m_monprogJAVAPath_Field.getText().trim().equals(""))
                    {
                        m_monprogJAVAPath_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monprogJAVAPath_Field.setBackground(BMUI.color_white);
                }
                if (m_monprogJAVACall_Field != null &&
                    !m_monprogJAVACall_Field.isDisposed())
                {
                    if (m_monprogJAVACall_Field.getText().trim().equals(""))
                    {
                        m_monprogJAVACall_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monprogJAVACall_Field.setBackground(BMUI.color_white);
                }
            }                    
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.OPM))
            {
                if (m_monprogOPMExecutable != null)
                {
                    if (m_monprogOPMExecutable.getText().trim().equals(""))
                    {
                        m_monprogOPMExecutable.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monprogOPMExecutable.setBackground(BMUI.color_white);                        
                }

                String opmType = getOPMType();
                if (opmType.equals(MonprogTableProvider.TABLE_SUMMARY) ||
                	opmType.equals(MonprogTableProvider.PUNCHCARD)) 
                {                        
                    // A pattern is required only for TABLE_SUMMARY and PUNCHCARD; LINE_BY_LINE
                    // runs without one.
                    if (m_gui.validateStyledTextField(m_monprogOPMPattern_Field))
                        m_monprogOPMPattern_Field.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPattern_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                }  
                
                // PUNCHCARD additionally needs an object, an operator and a calculation.
                if (opmType.equals(MonprogTableProvider.PUNCHCARD)) 
                {
                	// Object
                    if (m_gui.validateTextField(m_monprogOPMPunchCard_object_field, false))
                        m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                	// Operator
                    if (m_gui.validateCombo(m_monprogOPMPunchCard_operator_combo))
                        m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                	// Calculation
                    if (m_gui.validateTextField(m_monprogOPMPunchCard_calculation_field, false))
                        m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                } 
                
                if (m_monprogManager!=null)                    
                    isMonprogTableValid=m_monprogManager.isMonprogValid();
            }
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.SNMP))
            {
                    // Besides checking fields, this branch rebuilds the SNMP option map from the
                    // widgets and writes it back at the end. The map must be loaded first so the
                    // puts below change the stored options.
                    getSNMPCallParams();
                    m_snmpCallParams.put("-v", m_monprogSNMP_version_combo.getText().trim());
                    
                    String host=m_monprogSNMP_host_field.getText().trim();
                    if (host!=null && host.length() > 0)
                    {
                        m_monprogSNMP_host_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-h", host);
                    }
                    else
                    {
                        m_monprogSNMP_host_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    String oid=m_monprogSNMP_oid_field.getText().trim();
                    if (oid!=null && oid.length() > 0)
                    {
                        m_monprogSNMP_oid_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-o", oid);
                    }
                    else
                    {
                        m_monprogSNMP_oid_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    // Options from disabled widgets are not written, so the enabled state of these
                    // fields decides which options the call gets.
                    if (m_monprogSNMP_community_field.isEnabled())
                        m_snmpCallParams.put("-c", m_monprogSNMP_community_field.getText().trim());
                    
                    if (m_gui.validateIntegerField(m_monprogSNMP_retry_field, true))
                    {
                        m_monprogSNMP_retry_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-r", m_monprogSNMP_retry_field.getText().trim());
                    }
                    else
                    {
                        m_monprogSNMP_retry_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    if (m_gui.validateIntegerField(m_monprogSNMP_port_field, true))
                    {
                        m_snmpCallParams.put("-p", m_monprogSNMP_port_field.getText().trim());
                        m_monprogSNMP_port_field.setBackground(BMUI.color_white);
                    }
                    else
                    {
                        m_monprogSNMP_port_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    if (m_gui.validateIntegerField(m_monprogSNMP_timeout_field, true))
                    {
                        m_monprogSNMP_timeout_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-t", m_monprogSNMP_timeout_field.getText().trim());
                    }
                    else
                    {
                        m_monprogSNMP_timeout_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    if (m_monprogSNMP_user_field.isEnabled())
                    {
                        String user=m_monprogSNMP_user_field.getText().trim();
                        if (user!=null && user.length() > 0)
                        {
                            m_monprogSNMP_user_field.setBackground(BMUI.color_white);
                            m_snmpCallParams.put("-Xu", m_monprogSNMP_user_field.getText().trim());
                        }
                        else
                        {
                            m_monprogSNMP_user_field.setBackground(BMUI.color_critical);
                            countFalse++;
                        }
                    }
                    
                    // The password field is marked according to the user field, so an empty user
                    // marks this field critical too.
                    if (m_monprogSNMP_authPass_field.isEnabled())
                    {
                        String user=m_monprogSNMP_user_field.getText().trim();
                        if (user!=null && user.length() > 0)
                        {
                            m_monprogSNMP_authPass_field.setBackground(BMUI.color_white);
                            m_snmpCallParams.put("-Xs", m_monprogSNMP_authPass_field.getText().trim());                        
                        }
                        else
                        {
                            m_monprogSNMP_authPass_field.setBackground(BMUI.color_critical);
                            countFalse++;
                        }
                    }
                    
                    if (m_monprogSNMP_privPass_field.isEnabled())
                        m_snmpCallParams.put("-Xp", m_monprogSNMP_privPass_field.getText().trim());

                    if (m_monprogSNMP_authType_combo.isEnabled())
                        m_snmpCallParams.put("-Xa", m_monprogSNMP_authType_combo.getText().trim());
                    
                    if (m_monprogSNMP_privType_combo.isEnabled())
                        m_snmpCallParams.put("-Xt", m_monprogSNMP_privType_combo.getText().trim());
                    
                    
                    // "-notTable" is a bare flag with a null value; clearing the checkbox removes
                    // it.
                    if (m_monprogSNMP_NoTable.getSelection())
                    	m_snmpCallParams.put("-notTable", null);
                    else
                    	m_snmpCallParams.remove("-notTable");
                    
                    setSNMPCallParams();
            }
        
        }
        
    
        checkInterval(m_interval_Field);
        

        boolean isCondDetailsValid=m_conditionDetails.validateAll();
        
        
        // Any single failure disables Save. Save is enabled again only when everything passes and
        // the policy has unsaved changes.
        if (countFalse > 0 ||
            !m_isIntervalValid ||
            !m_isPolicyNameValid ||
            !isMonprogTableValid ||
            !isCondDetailsValid)
        {
            m_isMonprogSectionValid=false;
            m_gui.enableField(m_save_Button, false);
        }
        else
        {
            m_isMonprogSectionValid=true;
            if (isDirty)
                m_gui.enableField(m_save_Button, true);            
        }        
    }

    public boolean isMonprogSectionValid()
    {
        return m_isMonprogSectionValid;
    }


    /**
     * Returns null when the save is refused: read-only tab, invalid policy name or failed version
     * check. Otherwise it returns the policy.
     */
    public Policy save_batch(boolean closeTab)
    {
        if (isReadOnly())
            return null;

        if (m_policyName_Field!=null && !m_policyName_Field.isDisposed())
        	if (!m_isPolicyNameValid) 
        	{
	            // The name check comes before anything else is changed, so a refused save leaves
	            // the policy untouched.
	            new ShowMessageBox("Save Monitor Policy", "Invalid Policy Name!", 1);
	            m_policyName_Field.setBackground(BMUI.color_critical);
	        
	            return null;
	        }
        
        
        
        // Resets are validated before the dirty check, so this runs even when there is nothing to
        // save.
        validateAllResets();
            
        // An unchanged policy is returned as it is, and the tab is closed if requested.
        if (!isDirty)
        {
            if (closeTab &&
                !m_tab.isDisposed()
                )
                m_tab.dispose();
            
            return getPolicy();
        }
        
        if (!m_isIntervalValid)
        {
            // An invalid interval is reparsed and stored in whole minutes; integer division drops
            // any remainder, so 90 seconds is saved as "1m" and 59 seconds as "0m".
            int interval=Interval.parseInterval(getPolicy().getIntervalStr(), 60).getIntervalSeconds();
            getPolicy().setIntervalStr((interval/60)+"m");
            // The field is refreshed only when the tab stays open, because a closed tab's widgets
            // may already be disposed.
            if ( !closeTab && 
                 !m_interval_Field.isDisposed() )
            {
                m_interval_Field.setText(getPolicy().getIntervalStr());
            }
        }
        
            
            
        // An EXTERNAL monitor keeps no monitor program, so any value left from another call type
        // is cleared before saving.
        if (getPolicy().getCallType().equals(MonprogTableProvider.EXTERNAL))
            getPolicy().setMonprog("");

        String policyType=BMUI.type_mon;
        
        // A failed version check aborts the save, and setActivateIF is then not applied.
        if (!checkPolicyVersion(policyType))
        	return null;
        
        setActivateIF();            
            
        return getPolicy();
    }

}
