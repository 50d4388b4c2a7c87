/*
 * Dialog that edits one table column's width and, for one table type, its background-coloring
 * flag. The constructor copies the current width from the column and the coloring state from
 * UISettings. modifyText validates the typed width, and widgetSelected tracks the checkbox. Both
 * values are written back to the TblColumn only when Apply is pressed; Cancel leaves the column
 * unchanged.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DialogEditTableColSettings extends StatusDialog implements DisposeListener,ModifyListener,SelectionListener{

	private Composite m_comp = null;
	/**
	 * Default used only when the constructor returns early for a null column.
	 */
	private Integer m_width = 20;
	private boolean m_coloringActive = false;
	/**
	 * Whether the last typed width was a positive integer. Checkbox toggles read it so they cannot
	 * enable Apply while the width is invalid.
	 */
	private boolean m_widthValid = true;
	private TblColumn m_tblCol = null;
	private String m_tableType = null;
	
	public DialogEditTableColSettings(Shell shell, TblColumn tblCol, String tableType){
		super(shell);
		setShellStyle(getShellStyle());
		setTitle(" Column Settings");
		m_tblCol = tblCol;
		// createDialogArea reads the column and the table type, so it needs both to be non-null.
		if(m_tblCol == null) return;
		
		m_tableType = tableType;
		m_width = m_tblCol.getWidth();
		m_coloringActive = UISettings.getInstance().IB_isBGColoringActive(m_tblCol.getName());
	}
	
	protected Control createDialogArea(Composite parent) {
		GUIDisplayElements gui = new GUIDisplayElements();
		m_comp = new Composite(parent,SWT.NONE);
		
		GridLayout gl = new GridLayout(2,false);
		gl.horizontalSpacing = 10;
		gl.marginTop = 5;
		gl.marginLeft = 5;
		gl.marginRight = 5;
		m_comp.setLayout(gl);

		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		m_comp.setLayoutData(gd);
		m_comp.addDisposeListener(this);
		
		// Position is shown one-based, so stored position 0 displays as 1.
		gui.addTextReadOnlyNoBorder(m_comp, "Position:", (m_tblCol.getPosition()+1)+"", 1, 1, 0, 0, BMUI.font_arial8_bold);
		gui.addTextReadOnlyNoBorder(m_comp, "Name:", m_tblCol.getName(), 1, 1, 0, 0, BMUI.font_arial8_bold);
		
		gui.addInputFieldSingle(m_comp, null, "Width: ", m_width+ "", 1, 1, 0, 0, 200, this);
				
		Composite comp = new Composite(m_comp,SWT.NONE);
		gl = new GridLayout(1,false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		gd = new GridData(SWT.FILL,SWT.FILL,false,false,2,1);
		comp.setLayoutData(gd);
		
		// Only the TABLE_IB_CS table type gets the checkbox. For other types Apply still writes
		// back the coloring flag read in the constructor.
		if(m_tableType.equals(IndicationBrowserSettings.TABLE_IB_CS)){
			gui.addCheckbox(comp,null,"Activate background coloring", m_coloringActive, 1, 1, 0, this);
		}

		return parent;
	}
	
	@Override
    protected Control createButtonBar(Composite parent) {

		Composite comp = (Composite) super.createButtonBar(parent);	

		GridLayout gl = new GridLayout(1,false);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);
		
		GridData gd = new GridData(SWT.FILL,SWT.FILL,false,false);
		comp.setLayoutData(gd);
		
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		createButton(parent,IDialogConstants.OK_ID,"Apply", true);
		// Apply starts disabled and is enabled only after a valid width edit or a checkbox toggle.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent,IDialogConstants.CANCEL_ID,"Cancel", false);
		getButton(IDialogConstants.CANCEL_ID);
	}

	@Override
	protected void buttonPressed(int buttonId) {

		if(buttonId == IDialogConstants.OK_ID){
			// Writes both values to the column before closing.
			m_tblCol.setWidth(m_width);
			m_tblCol.setColoringActive(m_coloringActive);
			super.okPressed();
		} else if(buttonId == IDialogConstants.CANCEL_ID){
			super.cancelPressed();
		}
	}

	@Override
	public void modifyText(ModifyEvent event) {

		// Parses the trimmed text, and anything unparsable stays -1. Zero, negative or unparsable
		// input marks the field with the critical color and disables Apply, while m_width keeps
		// the last valid value. For example, "abc" gives -1 (invalid) and " 150 " gives 150
		// (valid).
		Object o = event.getSource();
		if(o instanceof Text){
			Text width_field = (Text) o;	
			String text = width_field.getText().trim();
			int width = -1;
			try{
				width = Integer.parseInt(text);
			}
			catch(NumberFormatException e){}

			m_widthValid = width > 0;
			if(width > 0){
				m_width = width;
				// A null background restores the default color.
				width_field.setBackground(null);
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
			else{
				width_field.setBackground(BMUI.color_critical);
				width_field.setToolTipText("Invalid Value!");
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		}
	}
	
	public void widgetDisposed(DisposeEvent e) {

		try{
			// Errors while disposing are swallowed, so closing the dialog never raises from here.
			m_comp.dispose();		
		}
		catch(Throwable e1){}
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent e) {

		if(e.getSource() instanceof Button){
			// The coloring checkbox is the only Button that reports here, so any Button selection
			// is read as the coloring state.
			m_coloringActive = ((Button) e.getSource()).getSelection();
			getButton(IDialogConstants.OK_ID).setEnabled(m_widthValid);
		}
	}
}
