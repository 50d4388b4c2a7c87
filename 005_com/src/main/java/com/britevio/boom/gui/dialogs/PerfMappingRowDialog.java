/*
 * Edits one performance-mapping row: an object pattern plus the class, column and interval of its
 * CFI. Each value sits in its own styled text field that turns light green or light red as it is
 * typed into. Class, column and interval edits are written straight into the row's CFI on every
 * keystroke, while a pattern edit builds a new row around that same CFI. close() puts the saved
 * CFI values back unless the dialog ended with OK, and the caller then reads getPerfMappingRow.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.IntervalHelpListener;
import com.britevio.boom.gui.views.MonPerfSubmitProvider;
import com.britevio.shared.CFI;
import com.britevio.shared.PatternB;
import com.britevio.shared.exceptions.PolicyException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PerfMappingRowDialog extends StatusDialog implements ModifyListener, SelectionListener{

	public static final String PATTERN = "PATTERN";
	public static final String PERFCLASS = "PERFCLASS";
	public static final String PERFCOLUMN = "PERFCOLUMN";
	public static final String PERFINTERVAL = "PERFINTERVAL";
	
	private Composite parent = null;
	
	private Composite m_dialogArea = null;
	
	private MonPerfSubmitProvider.PerfMappingRow row = null;
	
	private StyledText patternText = null;
	private StyledText perfClass = null;
	private StyledText perfColumn = null;
	private StyledText perfInterval = null;
	
	// Values of the row's CFI when the dialog opened, put back if the dialog is cancelled.
	private CFI origCfi = null;
	private String origClass = null;
	private String origColumn = null;
	private String origInterval = null;
	
	public PerfMappingRowDialog(Shell parentShell, MonPerfSubmitProvider.PerfMappingRow row) {
		super(parentShell);
		
		this.row = row;
		
		if(this.row == null){
			try{
				// With no row given, a default row is built from a fixed pattern and CFI string;
				// if either constructor throws PolicyException the row stays null.
				this.row = new MonPerfSubmitProvider.PerfMappingRow(PatternB.getPattern("<*>"), new CFI("PerfClassName.ColumnName.5m"));
			}catch(PolicyException e){
			}
		}
		// Originals are saved only when a CFI exists, so a cancel can restore them in close();
		// without a CFI nothing is restored.
		if(this.row != null && this.row.cfi != null){
			origCfi = this.row.cfi;
			origClass = origCfi.m_class;
			origColumn = origCfi.m_filed;
			origInterval = origCfi.m_intervalOrigStr;
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		this.parent = parent;
		
		GUIDisplayElements m_gui = new GUIDisplayElements();
		m_gui.centerShell(parent.getShell(), Display.getCurrent());
		//========================[ AREA  START ];
        m_dialogArea = new Composite(parent,SWT.NONE); 
	    // Four columns let fields share lines. The label plus the 3-column pattern field fill row
	    // one, the class and column label/field pairs (1 column each) fill row two, and the
	    // interval label, field, help icon and example text fill row three; the explanation then
	    // spans all 4.
	    GridLayout gdLayout = new GridLayout(4, false);
	    gdLayout.marginTop = 5;
	    gdLayout.marginRight = 10;
	    gdLayout.marginLeft = 10;
	    gdLayout.verticalSpacing = 1;
	    m_dialogArea.setLayout(gdLayout);
	    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gd.widthHint = 600;
	    m_dialogArea.setLayoutData(gd);
	    
	    m_gui.addTextField(m_dialogArea, null, "Object pattern ", 1, 1, 0,0, null);
	    // The key passed with each field is the string that modifyText reads back with getData()
	    // to tell which value changed.
	    patternText = m_gui.addStyledText(m_dialogArea, null,  PATTERN , row.pattern.getOvPattern(), 3, 1, 0, 3, this);
	    
	    m_gui.addTextField(m_dialogArea, null, "Perf Class ", 1, 1, 0,0, null);
	    perfClass = m_gui.addStyledText(m_dialogArea, null,  PERFCLASS , row.cfi.m_class, 1, 1, 0, 3, this);
	    // Validating right after creation colours the initial value before any edit is made.
	    validateClassName(perfClass);
	    
	    m_gui.addTextField(m_dialogArea, null, "Perf Column ", 1, 1, 0,0, null);
	    perfColumn = m_gui.addStyledText(m_dialogArea, null,  PERFCOLUMN , row.cfi.m_filed, 1, 1, 0, 3, this);
	    validateColumnName(perfColumn);
	    
	    m_gui.addTextField(m_dialogArea, null, "Interval ", 1, 1, 0,0, null);
	    perfInterval = m_gui.addStyledText(m_dialogArea, null,  PERFINTERVAL , row.cfi.m_intervalOrigStr, 1, 1, 0, 3, this);
	    validateInterval(perfInterval);
	    
	    Label helpIcon = new Label(m_dialogArea, SWT.NONE);
	    helpIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
	    helpIcon.setImage(BMUI.IMAGE_HELP);
	    helpIcon.addListener(SWT.MouseUp, new IntervalHelpListener());
	    new Label(m_dialogArea, SWT.NONE).setText(" i.e. 1m, 5m, 1h, 1d");
	    
	    final String text = 	"Monitor values collected by the policy will also forwarded to the server as performance data.\n" +
				    		"\"Perf Class\" will specify related database tablename. (will be autocreated by server)\n" +
				    		"\"Perf Column\" will specify related database column name. (will be autocreated by server)\n" +
				    		"Please use database compatible table and column names!\n" +
				    		"\n" +
				    		"\"HOST\" column wil be added automatically (Agent hostname). External hosts can not be used.\n" +
				    		"Central performance data collector of the Agent will join performance data from multiple policies\n" +
				    		"if the same \"Perf Class\" is specified.\n" +
				    		"In case of the \"Perf Class\" has different intervals configured - lowest value will be choosen.";
	    m_gui.addTextReadOnlyMulitLineNoBorder(m_dialogArea, "", text, 4, 1, 0, 3, null);  
	    
		//========================[ AREA  END ];
	    return m_dialogArea;
	}
	
	public void modifyText(ModifyEvent e) {
		Object obj = e.getSource();
		 if (obj instanceof StyledText) {
			// Any edit enables OK, even one that leaves a field red.
			setDirty(true);
			StyledText styledText = (StyledText) obj;
			String fieldName  = (String) styledText.getData();
			// The background is cleared first and each branch below sets it again; a field with an
			// unknown key stays cleared.
			styledText.setBackground(null);
			
			if (PATTERN.equals(fieldName )) {
				try {
					// A pattern that fails to parse turns the field red and keeps the previous row
					// object, so getPerfMappingRow still returns the last pattern that parsed.
					row = new MonPerfSubmitProvider.PerfMappingRow(PatternB.getPattern(styledText.getText()), row.cfi);
					styledText.setBackground(BMUI.color_light_green);
				} catch (Exception e1) {
					styledText.setBackground(BMUI.color_light_red);
				}
			}else if(PERFCLASS.equals(fieldName)){
				// This writes into the CFI shared with the caller's row on each keystroke; close()
				// undoes it when the dialog does not end with OK.
				row.cfi.m_class = styledText.getText(); 
				validateClassName(styledText);
			}else if(PERFCOLUMN.equals(fieldName)){
				row.cfi.m_filed = styledText.getText(); 
				validateColumnName(styledText);
			}else if(PERFINTERVAL.equals(fieldName)){
				row.cfi.m_intervalOrigStr = styledText.getText(); 
				validateInterval(styledText);		    
			}
		 }
		
	}
	
	/**
	 * The three validators read the CFI, not the widget text, so they must run after modifyText
	 * has copied the text into row.cfi.
	 */
	private void validateInterval(StyledText styledText) {
		if(!row.cfi.isValidInterval()){
			styledText.setBackground(BMUI.color_light_red);
		}else{
			styledText.setBackground(BMUI.color_light_green);
		}
	}

	private void validateColumnName(StyledText styledText) {
		if(!row.cfi.isValidColumn()){
			styledText.setBackground(BMUI.color_light_red);
		}else{
			styledText.setBackground(BMUI.color_light_green);
		}
	}

	private void validateClassName(StyledText styledText) {
		if(!row.cfi.isValidClassName()){
			styledText.setBackground(BMUI.color_light_red);
		}else{
			styledText.setBackground(BMUI.color_light_green);
		}
	}

	public void  setDirty(boolean b){
		try{
			// getButton returns null before the button bar exists, and the resulting exception is
			// swallowed, so calls made that early have no effect.
			this.getButton(IDialogConstants.OK_ID).setEnabled(b);
		}catch(Exception e){}
	}
	
	public void widgetSelected(SelectionEvent e) {}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	public boolean close(){
		// Window starts its return code at OK, so the restore runs only after something such as
		// Cancel has set another code.
		if(origCfi != null && getReturnCode() != OK){
			origCfi.m_class = origClass;
			origCfi.m_filed = origColumn;
			origCfi.m_intervalOrigStr = origInterval;
		}
		//Dispose the children of the dialog area
        Control[] controls = m_dialogArea.getChildren();
		for(int i=0; i < controls.length; i++){
			controls[i].dispose();
		}
		return super.close();    
	}

	/**
	 * Class, column and interval edits change the CFI object passed in; they are undone if the
	 * dialog is cancelled. A pattern edit replaces the row object but keeps that same CFI.
	 */
	public MonPerfSubmitProvider.PerfMappingRow getPerfMappingRow() {
		return row;
	}
}
