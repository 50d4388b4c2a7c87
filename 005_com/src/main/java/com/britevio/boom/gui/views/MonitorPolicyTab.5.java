package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.CryptUtil;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Policy;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the monprog of a Policy: newline separated text whose first line names the monitor,
 * followed by its parameters.
 */
public class MonitorPolicyTab extends AbstractPolicyTab<Policy> implements ModifyListener, SelectionListener, DisposeListener {

    protected Composite m_parentComp = null;
    protected ScrolledComposite m_sc = null;
    
    /*
	 * MONPROG SECTION
	 */
    // General buttons for monprog
    protected Composite m_monprogComp = null;
    protected Composite m_monprogBtnComp = null;
    protected Composite m_monprogBtnComp2 = null;
    protected Button m_editOPMObject_Button = null;
    protected Button m_addOPMObject_Button = null;
    protected Button m_deleteOPMObject_Button = null;
    protected Button m_upOPMObject_Button = null;
    protected Button m_downOPMObject_Button = null;
    protected Button m_topOPMObject_Button = null;
    protected Button m_bottomOPMObject_Button = null;
    protected Label m_patternLabel = null; //Summary or punchcard
    protected StyledText m_monprogOPMPattern_Field = null; //Summary or punchcard
    protected Text m_searchPath_Label = null;
    // Component for punchcard monitoring type
    protected Label m_punchCard_label = null;
    protected Text m_monprogOPMPunchCard_object_field = null;
    protected Text m_monprogOPMPunchCard_calculation_field = null;
    public CCombo m_monprogOPMPunchCard_operator_combo = null;    
    public static String PUNCHCARD_OBJECT = "PUNCHCARD_OBJECT";
    public static String PUNCHCARD_CALCUATION = "PUNCHCARD_CALCUATION";
    public static String PUNCHCARD_OPERATOR_COMBO = "OPERATOR_COMBO";
    // SNMP CALL FOR MONITORING
    private Map<String,String> m_snmpCallParams = null;
    private List<String> m_snmpSubmits =  null;
    
    // Common data for policy
    protected static String CALLTYPE = "callType";
    protected static String MONPROG_OPM_TYPE = "monprog_opm_type";
    protected static String MONPROG_OPM_PATTERN = "monprog_opm_pattern";
    // Components to show the Monitor calls for SNMP and JAVA call
    protected Table m_monprogTable = null;
    protected TableViewer m_monprog_tv = null;
    protected MonprogTableProvider m_monprogManager = null;
    /**
     * The empty first entry stands for no operator, which refreshMonprogSection highlights as
     * critical.
     */
    public static String[] OP_LIST_LBL = {"","=","DELTA"};
	
    /**
	 * This class is used to move OPM monitor entries in the table
	 *
	 */
	public class MoveOPMMonitorAction extends Action
	{
		private String m_type = null;
		int selIndex = -1;

		public MoveOPMMonitorAction(String type,boolean isReadOnly)
		{
			super("moveopmmonitor");
			setId("moveopmmonitor");
			setText("Move");
			m_type=type;

			// The selection index and enabled state are fixed when the action is built, so it must
			// be created from the current selection right before it runs.
			selIndex = m_monprog_tv.getTable().getSelectionIndex();
			if(isReadOnly || type == null || selIndex == -1) setEnabled(false);
			else
			{
				setText(type);
				if(type.equals(MonitorPolicyTab.MOVE_UP) || type.equals(MonitorPolicyTab.MOVE_TOP))
				{
					// Up and top are disabled on the first row, down and bottom on the last, so
					// run never computes an index outside the table.
					if(selIndex == 0) setEnabled(false);
				}else if(type.equals(MonitorPolicyTab.MOVE_DOWN) || type.equals(MonitorPolicyTab.MOVE_BOTTOM))
				{
					int count = m_monprog_tv.getTable().getItemCount();
					if(count == 1 ||selIndex == (count - 1)) setEnabled(false);
				}
			}
		}


		public void run()
		{
			if(! isEnabled()) return;
			// A type other than the four move constants leaves the target at 0.
			int newIndex = 0;
			if(m_type.equals(MonitorPolicyTab.MOVE_TOP))
			{
				newIndex = 0;
			}else if(m_type.equals(MonitorPolicyTab.MOVE_UP))
			{
				newIndex = selIndex -1 ;
			}else if(m_type.equals(MonitorPolicyTab.MOVE_DOWN))
			{
				newIndex = selIndex + 1 ;
			}else if(m_type.equals(MonitorPolicyTab.MOVE_BOTTOM))
			{
				newIndex = m_monprog_tv.getTable().getItemCount() -1 ;
			}
			String[] monprog_changed = m_monprogManager.moveOPMMonitor(getOPMType(),getMonprogValues(), selIndex, newIndex);
			// A null result leaves the policy, the table and the dirty flag untouched.
			if(monprog_changed != null)
			{
				setPolicyMonProg(monprog_changed);
				refreshMonprogTable();
				// The moved row is reselected at its new index and the button states are
				// recomputed for it.
				m_monprog_tv.getTable().select(newIndex);
				checkMonprogTableButtonStatus();
				setDirty(true);
			}
		}
	}

	
	
	
	/**
	 * Refreshes the monprog section.
     * parameter is a string that determines the part to refresh
	 */
	public void refreshMonprogSection(String type)
	{
		// CALLTYPE rebuilds the whole section and resets the scrolled content. MONPROG_OPM_TYPE
		// rebuilds only the OPM widgets and the table.
		if(type.equals(CALLTYPE))
		{
			createMonprogSection();
			m_sc.setContent(m_parentComp);
			resizeScrollable();
		}else if(type.equals(MONPROG_OPM_TYPE))
		{

            m_searchPath_Label.setVisible(false);
            // 	Check the policy elements, for good format
            checkOPMData();
        	String opmType = getOPMType();
        	// Check for table summary
        	if(opmType.equals(MonprogTableProvider.TABLE_SUMMARY))
        	{
        		disposeElements();

        		// If the pattern label survived disposeElements, only its caption changes and the
        		// field keeps its text. Otherwise the label and field are created.
        		if(m_patternLabel != null && ! m_patternLabel.isDisposed()) m_patternLabel.setText("Pattern: ");
        		else
        		{
    				m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Pattern: ", 1, 1, 0, 0, null);
    				((GridData) m_patternLabel.getLayoutData()).horizontalIndent = 2;
    				
    	            m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
    				m_monprogOPMPattern_Field.setText(getOPMPattern());
    				m_monprogOPMPattern_Field.setEditable(true);
    				m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
    				GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    				gd.widthHint = 60;
    				m_monprogOPMPattern_Field.setLayoutData(gd);
    				m_monprogOPMPattern_Field.addModifyListener(this);
                    addContentMenu4PatternField(m_monprogOPMPattern_Field,true,null);
                    validatePattern(m_monprogOPMPattern_Field);
        		}
        	}else if(opmType.equals(MonprogTableProvider.LINE_BY_LINE))
        	{
        		disposeElements();
        	}else if(opmType.equals(MonprogTableProvider.PUNCHCARD))
        	{
        		disposeElements();
        		if(m_patternLabel != null && ! m_patternLabel.isDisposed()) m_patternLabel.setText("Split Pattern: ");
        		else
        		{
    				m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Split Pattern: ", 1, 1, 0, 0, null);
    				((GridData) m_patternLabel.getLayoutData()).horizontalIndent = 2;
    				
    	            m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
    				m_monprogOPMPattern_Field.setText(getOPMPattern());
    				m_monprogOPMPattern_Field.setEditable(true);
    				m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
    				GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    				m_monprogOPMPattern_Field.setLayoutData(gd);
    				m_monprogOPMPattern_Field.addModifyListener(this);
                    addContentMenu4PatternField(m_monprogOPMPattern_Field,true,null);
                    validatePattern(m_monprogOPMPattern_Field);
        		}

				// The list holds object, operator and calculation in that order. The operator must
				// not be null, since it is trimmed below.
				List<String> params = getOPMPunchcardObjectCalculation();
				String object = params.get(0);
				String operator = params.get(1);
				String calculation = params.get(2);
				
				m_punchCard_label = m_gui.addTextField(m_monprogComp, null, "Object: ", 1, 1, 0, 0, null);
				((GridData) m_punchCard_label.getLayoutData()).horizontalIndent = 2;

				Composite comp = new Composite(m_monprogComp, SWT.NONE);
				GridLayout gl = new GridLayout(3,false); //columns
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginHeight = 0;
				comp.setLayout(gl);
				comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2,1));

				m_monprogOPMPunchCard_object_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_OBJECT, null, object, 1, 1, 0, 0, 20, this);

				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.widthHint = 60;
				m_monprogOPMPunchCard_object_field.setLayoutData(gd);
				// Empty values are highlighted with the critical color.
				if(object == null || object.equals("")) m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_critical);

				m_monprogOPMPunchCard_operator_combo = m_gui.addDropDown(comp, PUNCHCARD_OPERATOR_COMBO, OP_LIST_LBL, operator, 1, 1, 0, null);
				m_monprogOPMPunchCard_operator_combo.addSelectionListener(this);
				if(operator.trim().equals("")) m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
				
				m_monprogOPMPunchCard_calculation_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_CALCUATION, null, calculation, 1, 1, 0, 0, 60, this);
				gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.widthHint = 60;
				m_monprogOPMPunchCard_calculation_field.setLayoutData(gd);
				if(calculation == null || calculation.equals("")) m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_critical);
        	}
        	// disposeElements removed the table and its buttons, so they are rebuilt for every OPM
        	// type.
        	createMonprogTable(opmType);
        	resizeScrollable();
		}
	}
	
	public void disposeElements()
	{
			// The branch follows the OPM type already set in the policy. Line by line removes the
			// punchcard and pattern widgets. Table summary removes only the punchcard widgets, so
			// the pattern label and field can be reused. Punchcard removes neither.
			String opmType = getOPMType();
			if(opmType.equals(MonprogTableProvider.LINE_BY_LINE))
			{

				// Each dispose has its own try, so a null or already disposed widget does not stop
				// the rest.
				try
				{
					m_punchCard_label.dispose();
				}catch(Exception e){}
				// The parent composite is taken before the object field is disposed, because SWT
				// throws on getParent of a disposed widget. Disposing the composite also takes the
				// combo and calculation field with it, so their later dispose calls end in the
				// catch.
				Composite c = null;
				try
				{
					c = m_monprogOPMPunchCard_object_field.getParent();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_object_field.dispose();
				}catch(Exception e){}
				try
				{
					c.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_operator_combo.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_calculation_field.dispose();
				}catch(Exception e){}
				
				
				try
				{
					m_patternLabel.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPattern_Field.dispose();
				}catch(Exception e){}


			}else if(opmType.equals(MonprogTableProvider.TABLE_SUMMARY))
			{
				try
				{
					m_punchCard_label.dispose();
				}catch(Exception e){}
				Composite c = null;
				try
				{
					c = m_monprogOPMPunchCard_object_field.getParent();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_object_field.dispose();
				}catch(Exception e){}
				try
				{
					c.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_operator_combo.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_calculation_field.dispose();
				}catch(Exception e){}
			}
			// Dispose the Monprog tab elements (Table,toolBar, buttons)
			Composite comp = null;
			// The parent is read before the table is disposed, for the same reason as the
			// punchcard composite above.
			try{comp = m_monprogTable.getParent();}catch(Exception e){}
			
			try{m_monprogTable.dispose();}catch(Exception e){}
			try{comp.dispose();}catch(Exception e){}
			
			
			
			try{m_editOPMObject_Button.dispose();}catch(Exception e){}
			try{m_addOPMObject_Button.dispose();}catch(Exception e){}
			try{m_deleteOPMObject_Button.dispose();}catch(Exception e){}
			try{m_monprogBtnComp.dispose();}catch(Exception e){}
			try{m_topOPMObject_Button.dispose();}catch(Exception e){}
			try{m_upOPMObject_Button.dispose();}catch(Exception e){}
			try{m_downOPMObject_Button.dispose();}catch(Exception e){}
			try{m_bottomOPMObject_Button.dispose();}catch(Exception e){}
			try{m_monprogBtnComp2.dispose();}catch(Exception e){}
			
	}
	
	
	
	/**
	 * Makes sure the monprog starts with the OPM monitor name followed by a known OPM type,
	 * inserting the missing lines (defaulting to line by line) otherwise.
	 */
	public void checkOPMData()
	{
		// Expected layout: line 1 is the OPM monitor name, line 2 is any text, line 3 is the OPM
		// type.
		String[] params = getMonprogValues();
		boolean dataCorrect = false;
		if(params.length >=3)
		{
			String name = params[0];
			name = MonprogTableProvider.removeLineBreak(name);
			if(name.equals(MonprogTableProvider.OPM_MONITOR_NAME))
			{
				String opmType = params[2];
				opmType = MonprogTableProvider.removeLineBreak(opmType);
				if(
						opmType.equals(MonprogTableProvider.LINE_BY_LINE) ||
						opmType.equals(MonprogTableProvider.TABLE_SUMMARY) ||
						opmType.equals(MonprogTableProvider.PUNCHCARD)
				  )
					dataCorrect = true;
				else
				{
					// Example: [NAME, "x", "foo"] becomes [NAME, "x", LINE_BY_LINE, "foo"]. The
					// old third line shifts down rather than being replaced.
					String[] elem = new String[params.length + 1];
					elem[0] = params[0];
					elem[1] = params[1];
					elem[2] = MonprogTableProvider.LINE_BY_LINE;
					for (int i = 2; i < params.length; i++) elem[i+1] = params[i];
					setPolicyMonProg(elem);
					dataCorrect = true;
				}
			}
		}
		if(! dataCorrect)
		{
			// All existing lines are kept below a new three line header. An empty monprog splits
			// to [""] and gives [NAME, "", LINE_BY_LINE, ""]. A monprog of only line breaks splits
			// to an empty array and gives just the header.
			int size = 3 + params.length;
			String[] elem = new String[size];
			elem[0] = MonprogTableProvider.OPM_MONITOR_NAME;
			elem[1] = "";
			elem[2] = MonprogTableProvider.LINE_BY_LINE;
			for (int i = 0; i < params.length; i++) elem[i+3] = params[i];
			setPolicyMonProg(elem);
		}
	}

	
	/**
	 * This method retrieves the lines of the current policy monprog
	 */
	public String[] getMonprogValues() { return getPolicy().getMonprog().split("\n");	}
	
	/**
	 * This method takes a string array of the monprog parameters and builds the monprog string.
	 */
	public void setPolicyMonProg(String[] params)
	{
		// A null array leaves the policy unchanged; an empty array sets an empty monprog.
		if(params == null) return;
		String monprog = "";
		for (int i = 0; i < params.length; i++)
		{
			String line = params[i];
			line = MonprogTableProvider.removeLineBreak(line);
			monprog += ("\n"+line);
		}
		// Lines are joined with "\n" and the leading separator is removed, so ["a","b"] gives
		// "a\nb".
		if(monprog.startsWith("\n")) monprog = monprog.substring(1);
		getPolicy().setMonprog(monprog);
	}
	
	/**
	 * This method returns the monprog name (first line)
	 */
	public String getJavaMonprogName() {
		String[] params = getMonprogValues();
		String name = "";
		// A monprog of only line breaks splits to an empty array, and the catch then leaves the
		// name empty.
		try {
			name = params[0];
			name = MonprogTableProvider.removeLineBreak(name);
		} catch (Exception e) {	}
		return name;
	}
	/**
	 * This method returns the call for the JAVA monprog class (all lines after the name)
	 */
	public String getJAVACall()
	{
		String[] params = getMonprogValues();
		String call = "";
		// Lines after the first are joined unchanged, and a one line monprog yields "".
		for (int i = 1; i < params.length; i++) call += ("\n"+ params[i]);
		if(call.startsWith("\n")) call = call.substring(1);
		return call;
	}
	
	
	
	// SNMP
	/**
	 * Put the call parameters into a new hashMap "m_snmpCallParams". It is necessary, because we have to parse some parameters.
	 */
	public void getSNMPCallParams()
	{
		m_snmpCallParams = new LinkedHashMap<String,String>();
		m_snmpSubmits = new LinkedList<String>();
		String host="";
		String port="";
		String oid="";
		String version="";
		String community="";
		String timeout="";
		String retry="";
		String xu = "";
		String xa = "";
		String xt = "";
		String xs = "";
		String xp = "";
		boolean noTable = false;

		String[] monprog=getMonprogValues();

		for (int i = 0; i < monprog.length; i++)
		{
			String param = monprog[i];
			// Lines are matched by prefix alone, so the value may follow the flag with or without
			// a space. For example, "-h host1" gives "host1".
			if (param.startsWith("-h"))
			{
				host=param.replaceFirst("-h", "").trim();
				host = MonprogTableProvider.removeLineBreak(host);
			} else if (param.startsWith("-p"))
			{
				port=param.replaceFirst("-p", "").trim();
				port = MonprogTableProvider.removeLineBreak(port);
			} else if (param.startsWith("-o"))
			{
				oid=param.replaceFirst("-o", "").trim();
				oid = MonprogTableProvider.removeLineBreak(oid);
			} else if (param.startsWith("-v"))
			{
				version=param.replaceFirst("-v", "").trim();
				version = MonprogTableProvider.removeLineBreak(version);
			} else if (param.startsWith("-c"))
			{
				community=param.replaceFirst("-c", "").trim();
				community = MonprogTableProvider.removeLineBreak(community);
			} else if (param.startsWith("-t"))
			{
				timeout=param.replaceFirst("-t", "").trim();
				timeout = MonprogTableProvider.removeLineBreak(timeout);
			} else if (param.startsWith("-r"))
			{
				retry=param.replaceFirst("-r", "").trim();
				retry = MonprogTableProvider.removeLineBreak(retry);
			} else if (param.startsWith("-Xu"))
			{
				xu=param.replaceFirst("-Xu", "").trim();
				xu = MonprogTableProvider.removeLineBreak(xu);
			} else if (param.startsWith("-Xa"))
			{
				xa=param.replaceFirst("-Xa", "").trim();
				xa = MonprogTableProvider.removeLineBreak(xa);
			} else if (param.startsWith("-Xs"))
			{
				xs=param.replaceFirst("-Xs", "").trim();
				xs = MonprogTableProvider.removeLineBreak(xs);
				// -Xs and -Xp are decrypted on read and held in clear in the map;
				// setSNMPCallParams encrypts them again.
				xs = new CryptUtil().decrypt(xs);
			} else if (param.startsWith("-Xt"))
			{
				xt=param.replaceFirst("-Xt", "").trim();
				xt = MonprogTableProvider.removeLineBreak(xt);
			} else if (param.startsWith("-Xp"))
			{
				xp=param.replaceFirst("-Xp", "").trim();
				xp = MonprogTableProvider.removeLineBreak(xp);
				xp = new CryptUtil().decrypt(xp);
			} else if (param.equalsIgnoreCase("-notTable"))
			{
				noTable = true;
			}else if(!param.startsWith("-") && !param.equals(MonprogTableProvider.SNMP_MONITOR_NAME))
			{
				m_snmpSubmits.add(param);
			}
		}

		// An absent or empty version means "2c", both here and in setSNMPCallParams.
		if(version.equals("")) version="2c";

		m_snmpCallParams.put("-h",host);
		m_snmpCallParams.put("-p",port);
		m_snmpCallParams.put("-o",oid);
		m_snmpCallParams.put("-v",version);
		m_snmpCallParams.put("-t",timeout);
		m_snmpCallParams.put("-r",retry);
		// Version 3 keeps the -X entries and drops the community; any other version keeps only the
		// community.
		if(version.equals("3"))
		{
			m_snmpCallParams.put("-Xu",xu);
			m_snmpCallParams.put("-Xa",xa);
			m_snmpCallParams.put("-Xs",xs);
			m_snmpCallParams.put("-Xt",xt);
			m_snmpCallParams.put("-Xp",xp);

		}else m_snmpCallParams.put("-c",community);

		// This entry is stored with a null value, and only containsKey is used for it.
		if(noTable) m_snmpCallParams.put("-notTable",null);
	}

	/**
	 * This method sets the policy monprog from the SNMP call parameters.
	 */
	public void setSNMPCallParams()
	{
		StringBuffer sb = new StringBuffer();
		// Requires getSNMPCallParams to have filled the map first. -p, -t and -r are read without
		// a null check and would throw on length() if missing.
		String port = m_snmpCallParams.get("-p");
		String timeout = m_snmpCallParams.get("-t");
		String retry = m_snmpCallParams.get("-r");

		sb.append(MonprogTableProvider.SNMP_MONITOR_NAME).append("\n");
		sb.append("-h ").append(m_snmpCallParams.get("-h")).append("\n");
		sb.append("-o ").append(m_snmpCallParams.get("-o")).append("\n");
		if(port.length()>0) sb.append("-p ").append(m_snmpCallParams.get("-p")).append("\n");
		if(timeout.length()>0) sb.append("-t ").append(m_snmpCallParams.get("-t")).append("\n");
		if(retry.length()>0) sb.append("-r ").append(m_snmpCallParams.get("-r")).append("\n");

		String version = "";
		if(m_snmpCallParams.containsKey("-v")) version = m_snmpCallParams.get("-v");
		if(version.equals("")) version="2c";
		sb.append("-v ").append(version).append("\n");

		if(version.equals("3"))
		{
			String xu = "";
			String xa = "";
			String xt = "";
			String xs = "";
			String xp = "";
			
			if(m_snmpCallParams.containsKey("-Xu")) xu = m_snmpCallParams.get("-Xu");
			if(m_snmpCallParams.containsKey("-Xa")) xa = m_snmpCallParams.get("-Xa");
			if(m_snmpCallParams.containsKey("-Xt")) xt = m_snmpCallParams.get("-Xt");
			if(m_snmpCallParams.containsKey("-Xs")) xs = m_snmpCallParams.get("-Xs");
			if(m_snmpCallParams.containsKey("-Xp")) xp = m_snmpCallParams.get("-Xp");
		
			if(xu.length()>0) sb.append("-Xu ").append(xu).append("\n");
			if(xa.length()>0) sb.append("-Xa ").append(xa).append("\n");
			if(xs.length()>0)
			{
				if(xs.contains("$BOOMMON_ONINIT($$")) System.out.println("ERR");
				// The value is encrypted with Cryptor and wrapped in "<$BOOMMON_ONINIT($$...)>"
				// before it is written.
				sb.append("-Xs <$BOOMMON_ONINIT($$").append(Cryptor.encrypt(xs)).append(")>\n");
			}
			// -Xt is written even when empty, unlike the other version 3 entries.
			sb.append("-Xt ").append(xt).append("\n");
			if(xp.length()>0) sb.append("-Xp <$BOOMMON_ONINIT($$").append(Cryptor.encrypt(xp)).append(")>\n");
			
		}else
		{
			String community = "";
			if(m_snmpCallParams.containsKey("-c")) community = m_snmpCallParams.get("-c");
			if(community.length()>0) sb.append("-c ").append(community).append("\n");
		}

		if(m_snmpCallParams.containsKey("-notTable")) sb.append("-notTable").append("\n");
		// m_snmpSubmits is null until getSNMPCallParams has run.
		if(m_snmpSubmits!=null)for(String triada : m_snmpSubmits) sb.append(triada).append("\n");

		// trim drops the trailing line break left by the last append.
		getPolicy().setMonprog(sb.toString().trim());
	}

}
