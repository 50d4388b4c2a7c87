/*
 * Extends the JFace input dialog with a bordered, scrollable multi-line text box 100 pixels high
 * that has the default text context menu. It also lets callers set the OK button's label and
 * enabled state. createButton reads those settings when the buttons are created, so the setters
 * take effect only if called before the dialog builds its button bar.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MultilineInputDialog extends InputDialog
{
	
	protected String m_okButtonText = "OK";
	protected boolean m_isOkButtonEnabled = true;

	public MultilineInputDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue,
			IInputValidator validator)
	{
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
	}

	
	protected int getInputTextStyle()
	{
		return SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
	}

	
	/**
	 * Reuses the layout data the parent dialog gave the text and aligns the text box to the top
	 * instead of filling the space.
	 */
	protected Control createDialogArea(Composite parent)
	{
		Control ctrl = super.createDialogArea(parent);
		GridData gdText = (GridData) getText().getLayoutData();
		gdText.verticalAlignment = GridData.BEGINNING;
		gdText.heightHint = 100;
		gdText.verticalIndent = 1;
		
		Text text = getText();
		text.setLayoutData(gdText);
		
		GUIDisplayElements gui = new GUIDisplayElements();
		gui.addDefaultTextContentMenu(text, true);
		
		return ctrl;
	}
	
	/**
	 * Has no effect on an OK button that already exists, since the label is applied only in
	 * createButton.
	 */
	public void setOKButtonText(String label)
	{
		m_okButtonText = label;
	}
	
	public void setOKButtonEnabled(boolean enable)
	{
		m_isOkButtonEnabled = enable;
	}
	
	
	/**
	 * Only the OK button is changed; Cancel and any other buttons keep the parent's label and
	 * state.
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
	{
		Button b = super.createButton(parent, id, label, defaultButton);
		if( id == IDialogConstants.OK_ID )
		{
			b.setText(m_okButtonText);
			b.setEnabled(m_isOkButtonEnabled);
		}
		return b;
	}
	
	
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// The initial value is set and validated after the buttons exist, so apply the disabled state again.
		if( !m_isOkButtonEnabled && getOkButton() != null )
		{
			getOkButton().setEnabled(false);
		}
	}
}
