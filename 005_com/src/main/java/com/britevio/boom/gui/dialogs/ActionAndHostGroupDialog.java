/*
 * Single-line input dialog for a group name, prefilled with the given name, that rechecks the
 * trimmed text on every edit. Each change runs modifyText, which colours the field, sets a tooltip
 * with the reason and enables or disables OK. The supplied validator is consulted only after the
 * built-in empty, length and leading-dot checks pass.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ActionAndHostGroupDialog extends InputDialog implements ModifyListener {
	
	private String m_initialValue = null;
	private String m_actionGrpName = null;

	public ActionAndHostGroupDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue, String actionGrpName, IInputValidator validator) {
		// The parent dialog gets an empty string instead of null, so its text field always starts
		// with a value; m_initialValue is kept separately and is only compared in modifyText.
		super(parentShell, dialogTitle, dialogMessage, actionGrpName == null ? "" : actionGrpName, validator);
		
		m_initialValue = initialValue;
		m_actionGrpName = actionGrpName;
	}
	
	protected int getInputTextStyle(){
		return SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL;
	}
	
	protected Control createDialogArea(Composite parent) {
		GUIDisplayElements gui = new GUIDisplayElements();
		// The superclass builds the message label and text field with GridLayout and GridData,
		// which is why the casts below hold.
		Composite comp = (Composite) super.createDialogArea(parent);
		((GridLayout)comp.getLayout()).marginWidth = 15;
		((GridLayout)comp.getLayout()).marginTop = 5;
		Text inputField = getText();
		((GridData)inputField.getLayoutData()).widthHint = 500;
		((GridData)inputField.getLayoutData()).verticalIndent = 2;
		gui.addDefaultTextContentMenu(inputField, true);
		
		if( m_actionGrpName!=null && m_actionGrpName.length()>0 ){
			inputField.setText(m_actionGrpName);
		}
		
		// The listener is added after setText, so the prefilled name does not run modifyText
		// before the buttons exist. Buttons are created after the dialog area, and modifyText
		// calls getButton.
		inputField.addModifyListener(this);
		return comp;
	}
	
	  protected void buttonPressed(int buttonId) {
		  super.buttonPressed( buttonId );
	  }
	  
	@Override
	public void modifyText(ModifyEvent e) {
		Text text = (Text) e.getSource();
		// The text is trimmed, so " x " is checked as "x" and a name made only of spaces counts as
		// empty.
		String fName = text.getText().trim();
		
		if(fName.length()==0){
			text.setBackground( BMUI.color_critical );
			text.setToolTipText("Empty Group Name!");
			getButton( IDialogConstants.OK_ID ).setEnabled(false);
		}
		else if(fName.length()> 255){
			text.setBackground( BMUI.color_critical );
			text.setToolTipText("Group Name is too long (max. 255 chars)!");
			getButton( IDialogConstants.OK_ID ).setEnabled(false);
		}
		else if(fName.startsWith(".")){
			text.setBackground( BMUI.color_critical );
			text.setToolTipText("Group Name does not start with a '.' !");
			getButton( IDialogConstants.OK_ID ).setEnabled(false);
		}
		else if(getValidator().isValid(fName)!=null){
			text.setBackground( BMUI.color_critical );
			text.setToolTipText( getValidator().isValid(fName) );
			getButton( IDialogConstants.OK_ID ).setEnabled(false);
		}
		else if(m_initialValue!=null && m_initialValue.equals(fName)){
			text.setBackground( BMUI.color_white );
			text.setToolTipText("");
			getButton( IDialogConstants.OK_ID ).setEnabled(true);
		}
		else{
			text.setBackground( BMUI.color_white );
			text.setToolTipText("");
			getButton( IDialogConstants.OK_ID ).setEnabled(true);
		}
	}

}
