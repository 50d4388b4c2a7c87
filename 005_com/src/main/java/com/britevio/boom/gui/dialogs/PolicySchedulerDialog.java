/*
 * Edits a policy's deactivation schedule, a newline-separated string with one schedule per line,
 * read from a MsgPolicy or Policy when the dialog is built. Each line becomes a ScheduleComposite
 * paired with a checkbox composite in a two-column grid. m_map links each checkbox composite to
 * its schedule, so Delete Schedule can dispose both halves of every checked row. Add, delete and
 * select-all run through widgetSelected, keyed on each button's data string. On Save the rows are
 * read back in screen order into m_deactivation_str for the caller to read after OK; the policy
 * itself is not written here.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ScheduleComposite;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PolicySchedulerDialog extends StatusDialog implements SelectionListener{
	
	private GUIDisplayElements m_gui = null;
	private ScrolledComposite m_sc = null;
	private Composite m_topComp    = null;
	private Button m_selAll_chk    = null;
	private boolean m_isReadOnly   = false;
	/**
	 * Public so the caller can read the result. Null means no schedule, either because the policy
	 * matched neither class or because Save found no lines.
	 */
	public String m_deactivation_str = null;
	private Object m_policy          = null;
	/**
	 * Holds the checkbox composites of rows whose Delete box is checked; deleteLine consumes the
	 * list and then clears it.
	 */
	private List<Composite> m_compositesToDelete = null;
	/**
	 * Keyed by checkbox composite, which is also the parent of each row's check box, so a click
	 * can find its row through getParent().
	 */
	private Map<Composite, ScheduleComposite> m_map = null;
	
	public static String SEL_CHKBOX  = "SEL_CHKBOX";
	public static String DELETE_LINE = "DELETE_LINE";
	public static String ADD_LINE    = "ADD_LINE";
	public static String SELECT_ALL  = "SELECT_ALL";

	public PolicySchedulerDialog(Shell parentShell, Object policy, boolean isReadOnly) {
		super(parentShell);
		
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		setImage(BMUI.IMAGE_PRODUCT);
		setTitle("   Deactivation Schedule");
		
		m_policy = policy;
		if(m_policy instanceof MsgPolicy){
			m_deactivation_str = ((MsgPolicy)m_policy).getDeactivationTimes();
		}else if(m_policy instanceof Policy){
			m_deactivation_str = ((Policy)m_policy).getDeactivationTimes();
		}		
		m_isReadOnly = isReadOnly;
	}
	
	@Override
        protected Control createDialogArea(Composite parent) {
		
		m_gui = new GUIDisplayElements();
		m_map = new HashMap<Composite, ScheduleComposite>();
		m_compositesToDelete = new ArrayList<Composite>();
		
        Label title = m_gui.addTextField(parent, null, "Deactivation Schedule Configuration:", 1, 1, 10, SWT.NONE, BMUI.font_arial8_bold);
        ((GridData)title.getLayoutData()).horizontalIndent = 8;
        
		m_sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 10;
		m_sc.setLayoutData(gd);
		
		m_topComp = new Composite(m_sc, SWT.NONE); 
		// Two columns make each schedule composite and its checkbox composite, created in that
		// order, share one grid row.
		GridLayout gl = new GridLayout(2, false);
		gl.marginRight = 5;
		gl.marginLeft = 5;
		m_topComp.setLayout(gl);
		m_topComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		//Initialization
		if (m_deactivation_str != null) {
			// Splits on newlines. For example, "A\nB" gives two rows, and an empty string still
			// gives one row with empty text.
			String[] lines = m_deactivation_str.split("\\n");
			for (int i = 0 ; i < lines.length; i++) {
				ScheduleComposite scheduleComp = new ScheduleComposite(m_topComp, SWT.NONE, lines[i], true);
				Composite checkBoxComp         = createCheckBoxComposite(m_topComp);
				// Read-only mode disables every initial row, so nothing can be edited or ticked
				// for deletion.
				scheduleComp.setEnabled(!m_isReadOnly);
				checkBoxComp.setEnabled(!m_isReadOnly);
				m_map.put(checkBoxComp, scheduleComp);
			}
		} else { //Create matrix line even when no default values
			// Even with no stored schedule one row is shown, so the grid never starts empty.
			ScheduleComposite scheduleComp = new ScheduleComposite(m_topComp, SWT.NONE, "0", true);
			Composite checkBoxComp         = createCheckBoxComposite(m_topComp);
			scheduleComp.setEnabled(!m_isReadOnly);
			checkBoxComp.setEnabled(!m_isReadOnly);
			m_map.put(checkBoxComp, scheduleComp);
		 }
		//=========================[ Buttons START ];
		Composite compBtn = new Composite(parent, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginRight = 10;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		/*
		 * ADD_LINE Button 
		 */
		  m_gui.addButton(compBtn, ADD_LINE, " Add Schedule ", !m_isReadOnly, 90, 20, SWT.NONE, this);
		/*
		 * DELETE_LINE Button 
		 */
		  m_gui.addButton(compBtn, DELETE_LINE, " Delete Schedule ", !m_isReadOnly, 90, 20, SWT.NONE, this);
		/*
		 * Check box Select All
		 */  
		m_selAll_chk = m_gui.addCheckbox(compBtn, SELECT_ALL, "Select All", false, 1, 1, SWT.NONE, this);
		
		m_selAll_chk.setEnabled(!m_isReadOnly);
		((GridData)m_selAll_chk.getLayoutData()).horizontalAlignment = SWT.END;
		((GridData)m_selAll_chk.getLayoutData()).grabExcessHorizontalSpace = true;
		//=========================[ Buttons END ];
		m_sc.setContent(m_topComp);
		// The minimum size is the full content size, so scroll bars appear once the rows outgrow
		// the viewport; addLine and deleteLine reset it for the same reason.
		m_sc.setMinSize(m_topComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        return parent;
	}
	
	
	public Composite createCheckBoxComposite(Composite parent) {
		
		Composite checkBoxComp =  new Composite(parent, SWT.NONE);
		checkBoxComp.setLayout(new GridLayout(1, false));
		checkBoxComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// The checkbox composite holds a "Delete" label and one check box; selectAll relies on
		// that box being its only Button child.
		m_gui.addTextField(checkBoxComp, null, "Delete", 1, 1, 1, 1, null);
                Button chkBox = m_gui.addCheckbox(checkBoxComp, SEL_CHKBOX, "", false, 1, 1, SWT.NONE, this);
		((GridData)chkBox.getLayoutData()).horizontalAlignment = SWT.CENTER;
		return checkBoxComp;
	}
	
	public void addLine() {
		// A new row starts with empty text and, unlike the initial rows, is not passed through
		// setEnabled.
		ScheduleComposite sComp = new ScheduleComposite(m_topComp, SWT.NONE, "", true);
		Composite checkBoxComp  = createCheckBoxComposite(m_topComp);
		m_map.put(checkBoxComp, sComp);
		m_sc.setContent(m_topComp);
		m_sc.setMinSize(m_topComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}
	
	public void deleteLine() {
		for (int ii = 0; ii < m_compositesToDelete.size(); ii++) {
			Composite chkBoxCompToDelete = m_compositesToDelete.get(ii);
			ScheduleComposite sCompToDelete = m_map.get(chkBoxCompToDelete);
			// Each disposal is guarded on its own, so one failure stops neither the other nor the
			// rest of the loop; the map entry is removed only if the schedule's dispose succeeds.
			try {chkBoxCompToDelete.dispose();} catch (Throwable e) {}
			try {sCompToDelete.dispose(); m_map.remove(chkBoxCompToDelete);} catch (Throwable e) {}
		}
		//Clear the deleted lists
		m_compositesToDelete.clear();
		//After the deletion is completed then set selectAll to false automatically
		m_selAll_chk.setSelection(false);
		
		m_sc.setContent(m_topComp);
		m_sc.setMinSize(m_topComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}
	
	public void selectAll(boolean doSelectAll) {

		// With no rows there is nothing to select, so Select All is simply unchecked again.
		if (m_map.isEmpty()) {
			m_selAll_chk.setSelection(false);
			return;
		}

		Iterator<Composite> it = m_map.keySet().iterator();
		while (it.hasNext()) {
			Composite selComp = it.next();
			Control[] controls = selComp.getChildren();
			for (int i = 0; i < controls.length; i++) {
				if(controls[i] instanceof Button) {
					Button chkBox = (Button) controls[i];
					chkBox.setSelection(doSelectAll);
					if (doSelectAll == true) {
						// The contains check keeps a composite from being listed twice when Select
						// All follows single boxes that were already checked.
						if (!m_compositesToDelete.contains(selComp))
							m_compositesToDelete.add(selComp);
					}
					else 
						m_compositesToDelete.remove(selComp);
				}
			}
		}
		
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button saveBtn = createButton(parent, IDialogConstants.OK_ID, "Save", false);
		// In read-only mode Save is disabled, so only Cancel can close the dialog from the button
		// bar.
		if(m_isReadOnly){
			GUIDisplayElements gui = new GUIDisplayElements();
			gui.enableField(saveBtn, false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}
	
	public boolean close(){
		try{
			// Errors from disposing the scroll content are swallowed, including the case where
			// createDialogArea never ran and m_topComp is still null.
			m_topComp.dispose();
		}catch(Throwable e){
		}
		return super.close();
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
	
	public void widgetSelected(SelectionEvent e) {
		String name = "";
		Object obj = e.getSource();
		if(obj instanceof Button){
			Button b = (Button) obj;
			// The button's data string picks the action.
			name = (String)b.getData();
			if(name.equals(ADD_LINE)){
				addLine();
			}else if(name.equals(DELETE_LINE)){
				deleteLine();
			}else if(name.equals(SEL_CHKBOX)){
				Boolean selected = b.getSelection();
				Composite selComp = b.getParent();
				if (selected) {
					m_compositesToDelete.add(selComp);
				} else {
					if (m_compositesToDelete.contains(selComp)) {
						m_compositesToDelete.remove(selComp);
					}
				}
				/*
				 * If unselect a checkbox, the Select All box should be unselect. 
				 */
				if(m_selAll_chk.getSelection()){
					// Any click on a row box, checking or unchecking, clears Select All.
					m_selAll_chk.setSelection(false);
				}
			}else if(name.equals(SELECT_ALL)){
				selectAll(b.getSelection());
			}
		}
	}
	
	
	protected void buttonPressed(int buttonId) {
		if(buttonId == IDialogConstants.CANCEL_ID){
			super.cancelPressed();
		}else if(buttonId == IDialogConstants.OK_ID){
			//Save
			List<String> arr = new ArrayList<String>();
			// Children are read in creation order, so saved lines keep their on-screen order; rows
			// already disposed are no longer children and drop out.
			Control[] controls = m_topComp.getChildren();
			for(int i=0; i < controls.length; i++){
				if(controls[i] instanceof ScheduleComposite){
					ScheduleComposite comp = (ScheduleComposite) controls[i];
					String line = comp.getConfigLine();
					// Rows whose getConfigLine returns null are skipped. For example, rows giving
					// "A", null and "B" save as "A\nB".
					if(line != null){
						arr.add(line);
					}	
				}
			}
			
			if(arr.size() > 0){
				StringBuffer sb = new StringBuffer();
				Iterator<String> it = arr.iterator();
				while(it.hasNext()){
					sb.append(it.next());
					if(it.hasNext())
						sb.append("\n");
				}
				m_deactivation_str = sb.toString();
			}else{
				// When there are no lines at all, null is saved rather than an empty string.
				m_deactivation_str = null;
			}
			super.okPressed();
		}
	}
	
	protected Point getInitialSize() {
		// The width is the shell's preferred width for a fixed height of 350 pixels.
		return getShell().computeSize(SWT.DEFAULT, 350, true);
	}
}
