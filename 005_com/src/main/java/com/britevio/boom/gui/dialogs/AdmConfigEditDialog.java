/*
 * Small dialog that collects either a key/value pair or a single value for a job attribute,
 * depending on the widget type. Map type shows key and value fields; list and combo types show one
 * value field, prefilled when the action is EDIT. Every edit goes through modifyText, which stores
 * the trimmed text in m_res_key or m_res_value by the field's tag and enables Save only when the
 * required parts are non-empty. On Save, buttonPressed rejects a key or value already in the
 * attribute and otherwise closes. getResult then returns a String pair for maps or the single
 * string for lists and combos.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ServerJobTabComposite;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.ListAttribute;
import com.britevio.shared.jobs.MapAttribute;
import com.britevio.shared.jobs.SelectAttribute;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AdmConfigEditDialog extends StatusDialog implements ModifyListener{
	
	private AbstractAttribute m_attribute = null;
	private String m_actionType = null;
	private String m_widgetType = null;
	private String m_value2Edit = null;
	private String m_res_key = null;
	private String m_res_value = null;
	private Composite m_dialogArea = null;
	private Text m_key_field = null;
	/**
	 * Tags passed to addInputFieldSingle and compared in modifyText with the field's getData() to
	 * tell which input changed.
	 */
	private static String KEY = "KEY";
	private static String VALUE = "VALUE";
	
	public AdmConfigEditDialog( Shell parentShell, String widgetType, String actionType, String value, AbstractAttribute attribute){
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE  | SWT.MAX | SWT.MIN );
		setImage(null);
		setTitle("  "+ actionType + " Attribute");
		m_attribute = attribute;
		m_widgetType = widgetType;
		m_actionType = actionType;
		m_value2Edit = value;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		GUIDisplayElements gui = new GUIDisplayElements();
		gui.centerShell( parent.getShell(), Display.getCurrent() );
		
		m_dialogArea = new Composite(parent, SWT.NONE);
		GridLayout gdLayout = new GridLayout(2, false);
		gdLayout.marginTop = 5;
		gdLayout.marginRight = 10;
		gdLayout.marginLeft = 10;
		m_dialogArea.setLayout(gdLayout);
		m_dialogArea.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false) );
		
		// A widget type that matches none of the branches leaves the area empty, and getResult
		// then returns null.
		if( m_widgetType.equals(ServerJobTabComposite.TYPE_MAP) ){
			
			// The grid has two columns, so the two labels fill the first row and the two inputs
			// the second, placing each label above its field.
			gui.addTextField(m_dialogArea, null, "Key: ", 1, 1, 1, 1, null);
			gui.addTextField(m_dialogArea, null, "value: ", 1, 1, 1, 1, null);
			
			m_key_field = gui.addInputFieldSingle(m_dialogArea, KEY, null, "" , 1, 1, 0, 0, 200, this);
			gui.addInputFieldSingle(m_dialogArea, VALUE, null, "" , 1, 1, 0, 0, 200, this);
		}
		else if(m_widgetType.equals(ServerJobTabComposite.TYPE_LIST) || m_widgetType.equals(ServerJobTabComposite.TYPE_COMBO) ){
			m_key_field = gui.addInputFieldSingle(m_dialogArea, KEY, "Value: ", "" , 1, 1, 0, 0, 200, this);
			// In edit mode, setText fires modifyText on this listener, so m_res_key is already
			// filled from the prefilled value before the user types anything.
			if( m_actionType.equals(ServerJobTabComposite.EDIT) && m_value2Edit!=null )
				m_key_field.setText(m_value2Edit);
		}
		
		return m_dialogArea;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		Button b = createButton(parent, IDialogConstants.OK_ID, "Save", true);
		// Save starts disabled; modifyText enables it once the required fields hold non-blank
		// text.
		b.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}
	
	  protected void buttonPressed(int buttonId) {
		  
		  if( buttonId==IDialogConstants.CANCEL_ID ){
			  super.cancelPressed();
		  }
		  else if( buttonId==IDialogConstants.OK_ID ){
			 
			  if( m_widgetType.equals(ServerJobTabComposite.TYPE_MAP) ){
				  
				  Map<String,String> map = ((MapAttribute) m_attribute).getValue();
				  // The duplicate check uses the trimmed key. For example, a map already holding
				  // "host" rejects " host ", shows a message box and leaves the dialog open.
				  if(map.containsKey(m_res_key))
					  new ShowMessageBox(" Add Attribute", "Key does already exist!", SWT.ICON_ERROR);
				  else
					  super.okPressed();
			  }
			  else if( m_widgetType.equals(ServerJobTabComposite.TYPE_LIST)  ){
				  
				  List<String> list = ((ListAttribute) m_attribute).getValue();
				  if(list.contains(m_res_key))
					  new ShowMessageBox(" Add Attribute", "Attribute does already exist!", SWT.ICON_ERROR);
				  else
					  super.okPressed();
			  }
			  else if( m_widgetType.equals(ServerJobTabComposite.TYPE_COMBO  )){
				  
				  List<String> list = ((SelectAttribute) m_attribute).getList();
				  if(list.contains(m_res_key))
					  new ShowMessageBox(" Add Attribute", "Attribute does already exist!", SWT.ICON_ERROR);
				  else
					  super.okPressed();
			  }
		  }
	  }
	  
	  protected void cancelPressed() {
		  try{ m_dialogArea.dispose(); }catch(Exception e){}
			super.cancelPressed();
	  }
	  
		protected void okPressed(){
			try{ m_dialogArea.dispose(); }catch(Exception e){}
			super.okPressed();
		}
	  
		/**
		 * Returns null until the required values have been typed; for a map the result is a
		 * two-element array {key, value}.
		 */
		public Object getResult(){
			if( m_widgetType.equals(ServerJobTabComposite.TYPE_MAP) ){
				if( m_res_key!=null && m_res_value!=null ){
					String[] result = new String[2];
					result[0] = m_res_key;
					result[1] = m_res_value;
					return result;
				}
			}
			else if( m_widgetType.equals(ServerJobTabComposite.TYPE_LIST)  || m_widgetType.equals(ServerJobTabComposite.TYPE_COMBO) ){
				if( m_res_key!=null ){
					return m_res_key;
				}
			}
			
			return null;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			String name = null;
			if( e.getSource() instanceof Text){
				Text field = (Text) e.getSource();
				name = (String) field.getData();
				if( name.equals(KEY) ){
					m_res_key = field.getText().trim();
				}
				else if( name.equals(VALUE) ){
					m_res_value = field.getText().trim();
				}
			}
			boolean isValid = true;
			
			if( m_widgetType.equals(ServerJobTabComposite.TYPE_MAP) ){
				if(m_res_key==null || m_res_key.length()==0 || m_res_value==null || m_res_value.length()==0){
					isValid = false;
				}
				
			}
			else if( m_widgetType.equals(ServerJobTabComposite.TYPE_LIST) || m_widgetType.equals(ServerJobTabComposite.TYPE_COMBO) ){
				if(m_res_key==null || m_res_key.length()==0){
					isValid = false;
				}
			}
			
			// This runs during createDialogArea in edit mode, before the buttons exist, when
			// getButton returns null; the check keeps the prefill from failing.
			if( getButton( IDialogConstants.OK_ID )!=null )
				getButton( IDialogConstants.OK_ID ).setEnabled( isValid );
		}

}
