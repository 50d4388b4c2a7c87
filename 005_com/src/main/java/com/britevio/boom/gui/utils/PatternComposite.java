/*
 * One editable row of a pattern list, made of a radio button that marks the row active, a
 * single-line pattern field and a delete icon. Each text edit reruns the shared PatternValidator
 * with the current type and copies its pattern string and pattern object into the owning PVDialog.
 * The edit also has the dialog clean its images and recheck its buttons. Edits and radio clicks
 * both mark the row active and register it with the dialog as the active pattern. Clicking the
 * icon asks the dialog to remove the row unless it is the only one.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PatternComposite extends Composite implements ModifyListener, SelectionListener, MouseListener{

	private PVDialog m_pvd = null;
	
	/**
	 * Chooses which default setPattern fills in and which syntax the validator checks.
	 */
	private String m_type = PatternValidator.SIMPLIFIED;
	private String m_pattern = null;
	
	private PatternValidator m_patternValidator = null;
	private boolean m_isValid = false;
	private boolean m_isActive = false;
	private GUIDisplayElements m_gui = null;

	private StyledText m_patternInput_field = null;
	
	private Button m_activate_btn = null;
	private Label m_del_label = null;

	
	/**
	 * Stored as widget data and compared in the listeners to tell which control fired the event.
	 */
	private static String ACTIVATE = "ACTIVATE";
	private static String DELETE = "DELETE";
	
	
	public PatternComposite(Composite parent, PVDialog pvd, PatternValidator patternValidator) {
		super(parent, SWT.NONE);
		
		GridLayout gl = new GridLayout(3,false);
		gl.marginHeight = 0;
		gl.marginWidth  = 0;
		this.setLayout(gl);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		m_pvd = pvd;
		m_patternValidator = patternValidator;
		
		m_gui = new GUIDisplayElements();
		
		m_activate_btn = m_gui.addRadioButton(this, 
											  ACTIVATE, 
											  "", 
											  false, 
											  1, 1, 1, 1, 
											  this);
		((GridData)m_activate_btn.getLayoutData()).verticalAlignment = SWT.CENTER;
		
		m_patternInput_field = new StyledText(this, SWT.BORDER | SWT.SINGLE);
		// The text is set before the modify listener is attached, so construction triggers no
		// validation.
		m_patternInput_field.setText("");
		m_patternInput_field.setEditable(true);
		m_patternInput_field.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		m_patternInput_field.addModifyListener(this);
		
		m_del_label = new Label(this, SWT.NONE);
		m_del_label.setImage(BMUI.IMAGE_DEL_14x14);
		m_del_label.setData(DELETE);
		m_del_label.addMouseListener(this);
	}

	public void setPattern(String pattern, String type){
		m_type = type;
		m_pattern = pattern;
		
		// A null or empty pattern becomes a match-all default for its type, "<*>" for SIMPLIFIED
		// or ".*" for JAVA; any other type keeps the value as given.
		if ((m_pattern == null) 
			|| (m_pattern.equals("")))
		{
			if (m_type.equals(PatternValidator.SIMPLIFIED)){
				m_pattern = "<*>";
			}
			else if (m_type.equals(PatternValidator.JAVA)){
				m_pattern = ".*";
			}			
		}
		
		// On a StyledText, setText fires modifyText, so loading a pattern also validates it,
		// activates this row and makes it the dialog's active pattern.
		m_patternInput_field.setText(m_pattern);
		
		validatePattern();
	}
	
	/**
	 * Activating re-validates so the dialog holds this row's pattern; the init argument is not
	 * read.
	 */
	public void setActive(boolean activate, boolean init){
		m_isActive = activate;

		if (m_isActive){
			if (!m_activate_btn.getSelection()){
				m_activate_btn.setSelection(true);
			}
			
			validatePattern();
		}
		else if (!m_isActive){
			m_activate_btn.setSelection(false);
		}
	}
	
	/**
	 * The validator reads the text from the field itself, and its normalised string replaces
	 * m_pattern, so the dialog always reflects the most recently validated row.
	 */
	public boolean validatePattern(){
		m_isValid = m_patternValidator.validatePattern(m_type, m_patternInput_field);
		m_pattern = m_patternValidator.getPatternStr();

		m_pvd.m_pattern    = m_pattern;
		m_pvd.m_patternObj = m_patternValidator.getPatternObj();
		
		m_pvd.cleanImages();

		return m_isValid;
	}
	
	/**
	 * m_pattern stays null until setPattern or a text edit has run validation.
	 */
	public String getPattern(){
		return m_pattern.trim();
	}
	
	public boolean isActive(){
		return m_isActive;
	}
	
	public boolean isValid(){
		return m_isValid;
	}
	
	public void disableDelBtn(){
		m_del_label.setEnabled(false);
	}
	
	@Override
	public void modifyText(ModifyEvent e) {
		if (e.getSource() instanceof StyledText){
			try{
				
				// A changed pattern makes any running job and any shown result stale, so the job
				// is flagged as cancelled and the table selection and result text are cleared.
				if (m_pvd.m_isRunning){
					m_pvd.m_isCanceled = true;
				}
				
				if (m_pvd.m_tableViewer != null){
					m_pvd.m_tableViewer.getTable().deselectAll();
					m_pvd.m_result_field.setText("");
				}
				
				m_isValid = validatePattern();
				
				m_pvd.checkButtonStatus();

				if ((m_pvd.m_save_Button != null) && (!m_pvd.m_save_Button.isDisposed())){
					// Save is enabled only while the current pattern validates.
					if (m_isValid){
						m_gui.enableField(m_pvd.m_save_Button, true);
					}	
					else {
						m_gui.enableField(m_pvd.m_save_Button, false);
					}
				}
				
				setActive(true, false);
				m_pvd.setActivePattern(this);
			}
			catch(Throwable e1){
				
			}
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {}

	@Override
	public void widgetSelected(SelectionEvent se) {
		Object obj = se.getSource();
		if (obj instanceof Button){
			Button btn = (Button)obj;
			
			String name = (String) btn.getData();	
			
			if (name.equals(ACTIVATE)){
				setActive(true, false);
				m_pvd.setActivePattern(this);
			}
		}
	}

	public void mouseUp(MouseEvent e) {
		Object o = e.getSource();
		
		if (o instanceof Label){
			Label l = (Label)o;
			String name = (String) l.getData();	

			if (name.equals(DELETE)){
				// Rows are deleted only while more than one exists; with exactly one, an
				// information box is shown instead, and with none nothing happens.
				if (m_pvd.m_patternFields.size() > 1){
					m_pvd.deletePatternField( this);
				}
				else if (m_pvd.m_patternFields.size() == 1){
					new ShowMessageBox("   Delete Pattern", "Cannot delete last Pattern!", SWT.ICON_INFORMATION);
				}
			}
		}
	}
	
	public void mouseDoubleClick(MouseEvent e) {}

	public void mouseDown(MouseEvent e) {}

}
