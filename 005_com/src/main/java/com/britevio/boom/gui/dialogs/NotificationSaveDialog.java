/*
 * Asks whether to save a named notification filter and records the answer as one of the YES, NO or
 * CANCEL strings, which the caller reads with getActionType after the dialog closes. buttonPressed
 * sets that string for the three bar buttons and then closes the window without setting a return
 * code. The string, not the result of open(), therefore carries the choice.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.ext.ForwardPolicy;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NotificationSaveDialog extends StatusDialog implements DisposeListener {
	
	private Composite m_comp = null;
	/**
	 * Stays empty when the constructor gets a null policy, so the prompt then shows no filter
	 * name.
	 */
	private String m_fpName  = "";
	
	public static String YES    = "YES";
	public static String NO     = "NO";
	public static String CANCEL = "CANCEL";
	/**
	 * Starts as CANCEL and only buttonPressed changes it, so any close that does not go through
	 * buttonPressed leaves CANCEL.
	 */
	private String type = CANCEL;
	

	public NotificationSaveDialog(Shell parentShell, ForwardPolicy fp) {
		super(parentShell);
		
		setShellStyle(getShellStyle() | SWT.TITLE | 1);
		setTitle("  Save Notification Filter");
		
		setImage(BMUI.IMAGE_PRODUCT);
		if(fp != null)
			m_fpName = fp.policyName;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		m_comp = new Composite(parent, SWT.NONE);
		m_comp.addDisposeListener(this);
		GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginLeft = 10;
		gdLayout.marginTop = 10;
		m_comp.setLayout(gdLayout);
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		GUIDisplayElements gui = new GUIDisplayElements();
		
		gui.addTextField(m_comp,
				null,
				"Do you want to save " + m_fpName + "?",
				1,
				1,
				SWT.NONE,
				SWT.NONE,
				null);
		
		m_comp.computeSize(-1, -1);
		getShell().layout(true);
		return parent;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.YES_ID, "Save", false);
		// Save gets keyboard focus even though Cancel is the button created as the default.
		getButton(IDialogConstants.YES_ID).setFocus();
		createButton(parent, IDialogConstants.NO_ID, "Do Not Save", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
	}
	
	public String getActionType(){
		return type;
	}
	
	protected Point getInitialSize()  {
	    return new Point(325, 150);
	}
	
	protected void buttonPressed(int buttonId) {
		
		if(buttonId ==  IDialogConstants.CANCEL_ID){
			type = NotificationSaveDialog.CANCEL;
		}else if(buttonId == IDialogConstants.NO_ID){
			type = NotificationSaveDialog.NO;
		}else if(buttonId == IDialogConstants.YES_ID){
			type = NotificationSaveDialog.YES;
		}
		
		// super.close() is called directly, so the dialog's return code is left unchanged
		// whichever button was pressed.
		super.close();
	}
	
	public void widgetDisposed(DisposeEvent e) {
		try{
			// Any error raised by this dispose is swallowed.
			m_comp.dispose();
		}catch (Throwable e1) {
		}
	}
	
	
}
