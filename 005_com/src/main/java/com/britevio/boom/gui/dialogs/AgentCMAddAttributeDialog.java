/*
 * Dialog that adds a custom attribute to an agent card or edits the value of an existing one. In
 * add mode it offers a drop-down of attribute labels not yet in the table provider's map, shows
 * the column type of the selected attribute, and validates the typed value against that type. In
 * edit mode the attribute and type are fixed and only the value can change. Validation runs in
 * modifyText through AgentCardCM.validateNameValue, which stores the accepted value and toggles
 * OK. Callers read get_dataType and getValue after the dialog closes.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCMTableProvider;
import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.AgentCardCM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AgentCMAddAttributeDialog extends StatusDialog implements ModifyListener {
	
	private AgentCMTableProvider m_agentCM_tp = null;
	private AgentCard m_ac = null;
	private String m_current_dataType = null;
	private String m_current_value = null;
	private Text m_dataType_field = null;
	private Text m_value_field = null;
	
	private boolean doModify = false;
	private boolean m_isExternalHost = false;
	
	private GUIDisplayElements m_gui = null;
	private Composite m_parentComp = null;
	private Composite m_dialogArea = null;
	
	private static String ATTRIBUTES = "ATTRIBUTES";
	private static String VALUE = "VALUE";
	
	public AgentCMAddAttributeDialog(Shell parentShell, AgentCard ac, AgentCMTableProvider agentCM_tp, String dataType_to_modify, String value_to_modify) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE  | SWT.MAX | SWT.MIN );
		setTitle("  Add Custom Attribute");
		
		m_agentCM_tp = agentCM_tp;
		
		m_ac = ac;
		
		// Edit mode is chosen only when both type and value are given; otherwise the title stays
		// "Add" and both current fields stay null.
		if(dataType_to_modify!=null && value_to_modify!=null){
			setTitle("  Edit Custom Attribute");
			doModify = true;
			m_current_dataType = dataType_to_modify;
			m_current_value = value_to_modify;
		}
		
		m_isExternalHost = m_ac.isExternal();
		
		m_gui = new GUIDisplayElements();
		

	}
	
	@ Override
	protected Control createDialogArea(Composite parent){
		
		m_parentComp = parent;
		
		m_gui = new GUIDisplayElements();
		m_gui.centerShell( m_parentComp.getShell(), Display.getCurrent() );
		
		m_dialogArea = new Composite(m_parentComp, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginTop = 10;
		gl.marginRight = 10;
		gl.marginLeft = 10;
		gl.verticalSpacing = 10;
		m_dialogArea.setLayout(gl);
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 600;
		m_dialogArea.setLayoutData( gd );
		
		if( !doModify ){
		
			String[] labels = getAvailableLabels();
			
			// With no free attributes left, the combo gets no real choice and no label is
			// preselected.
			String label = labels.length>0 ? labels[0] : "";
			
			m_gui.addTextField(m_dialogArea, null, "Attribute:  ", 1, 1, 0, 0, null);
			CCombo attribute_combo = m_gui.addDropDown(m_dialogArea, ATTRIBUTES, labels, label, 1, 1, 3, null);
			((GridData)attribute_combo.getLayoutData()).horizontalAlignment = SWT.LEFT;
			attribute_combo.addSelectionListener( new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					CCombo cc = (CCombo)e.getSource();
					
					String label = cc.getText();
					
					// The combo shows labels, so the label is mapped back to the data type key
					// that validation and get_dataType use.
					m_current_dataType = Repository.getInstance().getAgentCMDataType( label );
					
					m_dataType_field.setText( getDataType_label(m_current_dataType) );
					
					// Revalidates the typed value against the newly chosen data type.
					if( m_value_field!=null ){
						Event ev = new Event();
						ev.widget = m_value_field;
						modifyText( new ModifyEvent(ev) );
					}
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			
			// Sets the data type for the preselected first label; the Type field built next needs
			// it.
			m_current_dataType = Repository.getInstance().getAgentCMDataType( label );
			
			m_dataType_field = m_gui.addTextReadOnlyNoBorder(m_dialogArea, "Type:  ", getDataType_label(m_current_dataType), 1, 1, 0, 0, null);
			
			Text value_field = m_gui.addInputFieldSingle(m_dialogArea, VALUE, "Value: ", "", 1, 1, 0, 0, 60, this);
			m_value_field = value_field;
			// The field starts red because the empty value has not yet passed validation; OK also
			// starts disabled.
			value_field.setBackground(BMUI.color_critical);
		}
		else{
			
			String label = Repository.getInstance().getAgentCMLabel( m_current_dataType );
			m_gui.addTextReadOnlyNoBorder(m_dialogArea, "Attribute:  ", label, 1, 1, 0, 0, null);
			
			m_dataType_field = m_gui.addTextReadOnlyNoBorder(m_dialogArea, "Type:  ", getDataType_label(m_current_dataType), 1, 1, 0, 0, null);
			
			m_gui.addInputFieldSingle(m_dialogArea, VALUE, "Value: ", m_current_value, 1, 1, 0, 0, 60, this);
		}
		
		((GridData)m_dataType_field.getLayoutData()).widthHint = 60;
		((GridData)m_dataType_field.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData)m_dataType_field.getLayoutData()).grabExcessHorizontalSpace = true;
		
		return m_dialogArea;
	}
	
	/**
	 * General attributes come first in their declared order, skipping ID and LIT, and skipping EID
	 * unless the host is external. Custom attributes follow, sorted alphabetically. Any attribute
	 * already in the provider's map is left out, and labels rather than keys are returned.
	 */
	public String[] getAvailableLabels(){
		
		Map<String,Object> agentCM_attributes = m_agentCM_tp.getACMs();
		String label = null;
		
		List<String> labels = new ArrayList<String>();
		
		List<String> generalAttributes = new ArrayList<String>(Arrays.asList(AgentCardCM.ATTRIBUTES)) ;
		Iterator<String> it1 = generalAttributes.iterator();
		while(it1.hasNext()){
			String attr = it1.next();
			if( !attr.equals("ID") && !attr.equals("LIT") ){
				if(attr.equals("EID") && !m_isExternalHost)
					continue;
				if( !agentCM_attributes.containsKey(attr) ){
					label = Repository.getInstance().getAgentCMLabel( attr );
					labels.add(label);
				}
			}
		}
		
		List<String> customAttributes = new ArrayList<String>( AgentCardCM.CUSTOM_ATTRIBUTES ) ;
		Collections.sort(customAttributes);
		Iterator<String> it = customAttributes.iterator();
		while(it.hasNext()){
			String attr = it.next();
			if( !agentCM_attributes.containsKey(attr) ){
				label = Repository.getInstance().getAgentCMLabel( attr );
				labels.add(label);
			}
		}
		
		return labels.toArray(new String[0]);
	}
	
	/**
	 * Matches by exact name or prefix, and the first match wins. For example, a type starting with
	 * DOUBLE gives "double", while null or an unmatched type gives "".
	 */
	public String getDataType_label(String type){
		String text = "";
		
		if( type!=null ){
			
			if( type.equals("EMAIL") || type.equals("EID") || type.equals("ACID") )
				text = "varchar(255)";
			else if( type.equals("CONTACT") || type.startsWith("VARCHAR") )
				text = "varchar(1024)";
			else if( type.equals("LIT") || type.startsWith("BIGINT") )
				text = "bigint(20)";
			else if( type.startsWith("INT") )
				text = "int(11)";
			else if( type.startsWith("DOUBLE") )
				text = "double";
			else if( type.startsWith("TIMESTAMP") )
				text = "timestamp  yyyy-[m]m-[d]d hh:mm:ss";
		}
		
		return text;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		Object obj = e.getSource();
		
		if( obj instanceof Text ){
			Text text = (Text) obj;
			String data = (String) text.getData();
			String value = text.getText().trim();
			
			if( data.equals(VALUE) ){
				try{
					// A fresh AgentCardCM for this agent's ID is used only to run validation. Any
					// exception counts as invalid and clears m_current_value, so getValue returns
					// null after a rejected edit.
					AgentCardCM acm  = new AgentCardCM( m_ac.getID() );
					acm.validateNameValue(m_current_dataType, value);
					m_current_value = value;
					text.setBackground( BMUI.color_white );
					setDirty(true);
				}
				catch(Exception e1){
					m_current_value = null;
					text.setBackground( BMUI.color_critical );
					setDirty(false);
				}
				
			}
		}
	}
	
	/**
	 * Called from modifyText, which can run before the OK button exists; the resulting exception
	 * is ignored.
	 */
	public void setDirty(boolean b) {
		try{
		  getButton( IDialogConstants.OK_ID ).setEnabled(b);
		}
		catch(Exception e){}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		Button btn = createButton(parent, IDialogConstants.OK_ID, "OK", true);
		btn.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}
	
	  protected void buttonPressed(int buttonId) {
		  if( buttonId==IDialogConstants.CANCEL_ID ){
			  super.cancelPressed();
		  }
		  else if( buttonId==IDialogConstants.OK_ID ){
			  super.okPressed();
		  }
	  }
	  
	  public String get_dataType(){
		  return m_current_dataType;
	  }
	  
	  public Object getValue(){
		  return m_current_value;
	  }
	  
	  /**
	   * Disposes the dialog area's child controls before the normal close.
	   */
	  public boolean close(){
		  
		  Control[] controls = m_dialogArea.getChildren();
		  
		  for (int i = 0; i < controls.length; i++) {
			controls[i].dispose();
		}
		  
		  return super.close();
	  }

}
