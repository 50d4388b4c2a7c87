/*
 * Dialog that shows a predefined view's ID and one checkbox controlling whether new indication
 * tabs may be added. The constructor copies the view's ID and flag. Checkbox changes are held in a
 * field and written to the view through setAddTabs only when Apply is pressed; Cancel closes
 * without changing the view.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DialogEditTablePV extends StatusDialog implements DisposeListener,SelectionListener{
	
	private Composite m_comp = null;
	private PredefinedView m_view = null; 
	private String m_viewID = null; 
	/**
	 * Working copy of the view's flag, edited by the checkbox and applied on OK.
	 */
	private boolean m_canAddTab = true;

	/**
	 * The view must be non-null, because its ID and flag are read immediately.
	 */
	public DialogEditTablePV(Shell shell,PredefinedView view){
		super(shell);
		setShellStyle(getShellStyle());
		setTitle(" Predefined View");
		m_view = view;
		m_viewID = view.getViewID();
		m_canAddTab = view.canAddTabs();
	}
	
	protected Control createDialogArea(Composite parent) {
		
		GUIDisplayElements gui = new GUIDisplayElements();

		// main composite
		m_comp = new Composite(parent,SWT.NONE);
		
		// main layout
		GridLayout gl = new GridLayout(2,false);
		gl.marginTop = 5;
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.horizontalSpacing = 0;
		m_comp.setLayout(gl);

		// main layout data
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		m_comp.setLayoutData(gd);
		m_comp.addDisposeListener(this);

		// header
		Text header = gui.addTextReadOnlyNoBorder(m_comp, "View ID: ", m_viewID, 1, 1, 0, 0, BMUI.font_arial8_bold);
		((GridData)header.getLayoutData()).grabExcessHorizontalSpace = true;
		
		
		Composite comp = new Composite(m_comp,SWT.NONE);
		gl = new GridLayout(1,false);
		gl.marginWidth = 0;
		comp.setLayout(gl);
		gd = new GridData(SWT.FILL,SWT.FILL,false,false,2,1);
		comp.setLayoutData(gd);
		// "ADD_TAB" is the value widgetSelected compares against the button's data to decide which
		// flag to update.
		gui.addCheckbox(comp, "ADD_TAB", "Allow adding new Indication Tabs", m_canAddTab, 1, 1, 0, this);
		
		return parent;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		
		Composite comp = (Composite) super.createButtonBar(parent);	
		return comp;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Unlike the column dialog, Apply is enabled from the start, so pressing it without
		// changes simply writes back the current flag.
		createButton(parent,IDialogConstants.OK_ID,"Apply", false);
		Button ok = getButton(IDialogConstants.OK_ID);
		ok.setFocus();
		createButton(parent,IDialogConstants.CANCEL_ID,"Cancel", false);
		getButton(IDialogConstants.CANCEL_ID);
		
	}
	
	@Override
	protected void buttonPressed(int buttonId) {

		if(buttonId == IDialogConstants.OK_ID){
			// The only place the view itself is modified.
			m_view.setAddTabs(m_canAddTab);
			super.okPressed();
		} else if(buttonId == IDialogConstants.CANCEL_ID){
			super.cancelPressed();
		}
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		if(e.getSource() instanceof Button){
			Button btn = (Button) e.getSource();
			// Selections from buttons whose data is not "ADD_TAB" leave the flag unchanged.
			String cboType = (String) btn.getData();
			if(cboType.equals("ADD_TAB")) m_canAddTab = btn.getSelection();
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	public void widgetDisposed(DisposeEvent e) {
		
		try{
			// Errors while disposing are swallowed, so closing the dialog never raises from here.
			m_comp.dispose();
		}
		catch(Throwable e1){}
	}
}
