/*
 * Three-way prompt for one or several unsaved agents, offering Save, Do Not Save or Cancel. The
 * pressed button is recorded as YES, NO or CANCEL and the dialog closes at once. Callers read the
 * choice through getActionType.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AgentSaveDialog extends StatusDialog implements DisposeListener {
	
	private GUIDisplayElements m_guiElements = new GUIDisplayElements();
	private String m_title = null;
	private String m_message = null;
	
	public boolean doSave = false;
	public static String YES = "YES";
	public static String NO = "NO";
	public static String CANCEL = "CANCEL";
	/**
	 * Defaults to CANCEL, so closing the window without pressing a button reads as cancel.
	 */
	private String type = CANCEL;
	
	private Composite m_comp = null;
	private Label m_msg_label = null;
	
	public AgentSaveDialog(Shell parentShell, boolean multipleTabs) {
		
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE  | SWT.MAX | SWT.MIN );
		setImage( BMUI.IMAGE_PRODUCT );
		
		m_title = "  Save Agent";
		m_message = "  Do you want to save the Agent?";
		
		// When several tabs are open, the title and message switch to the plural wording.
		if( multipleTabs ){
			m_title = "  Save Agents";
			m_message = "There are unsaved Agents. Do you want to save them?";
		}
		
		setTitle(m_title);
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		m_comp = new Composite(parent, SWT.NONE);
		m_comp.addDisposeListener(this);
		GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginLeft = 15;
		gdLayout.marginTop = 15;
		m_comp.setLayout(gdLayout);
		m_comp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1) );
		
		m_msg_label = m_guiElements.addTextField(m_comp, null, m_message, 1, 1, 0, 0, null);
		
		return parent;
	}
	
	protected void createButtonsForButtonBar( Composite parent ){
		// Save gets keyboard focus, while Cancel is created as the default button.
		createButton(parent, IDialogConstants.YES_ID, "Save", false);
		getButton( IDialogConstants.YES_ID ).setFocus();
		createButton(parent, IDialogConstants.NO_ID, "Do Not Save", false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true);
	}
	
	public String getActionType(){
		return type;
	}
	
	public boolean doSave(){
		return doSave;
	}
	
	/**
	 * Fixed starting size of 325 by 130 pixels; the shell can still be resized.
	 */
	protected Point getInitialSize(){
		return new Point(325, 130);
	}
	
	/**
	 * Any other button id leaves type unchanged, and the dialog closes for every id.
	 */
	protected void buttonPressed(int buttonId){
		if( buttonId==IDialogConstants.CANCEL_ID ){
			type = CANCEL;
		}
		else if( buttonId==IDialogConstants.NO_ID ){
			type = NO;
		}
		else if( buttonId==IDialogConstants.YES_ID ){
			type = YES;
		}
		
		super.close();
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		try{ m_comp.dispose(); }catch(Throwable e1){}
		try{ m_msg_label.dispose(); }catch(Throwable e1){}
	}
	
}
