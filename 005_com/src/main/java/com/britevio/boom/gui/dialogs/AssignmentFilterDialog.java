/*
 * Asks for a column, a match mode and a text, and builds an AssignmentFilter for the given table
 * viewer. The column choices depend on the viewer type stored in the viewer's data under
 * VIEWER_TYPE. On OK the chosen mode label is mapped to a numeric code and the new filter is left
 * in the public m_assignFilter field for the caller, which stays null if the dialog is cancelled.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AssignmentFilter;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.AssignmentsSummaryView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AssignmentFilterDialog extends Dialog 
{
	private Combo m_column, m_mode;
	private Text m_text;
	
	 public TableViewer m_tableViewer = null;
	 /**
	  * Result for the caller; assigned only in okPressed.
	  */
	 public AssignmentFilter m_assignFilter = null; 
	 
	  public AssignmentFilterDialog(Shell parent, TableViewer tv)
	  {
		  super(parent);
		  m_tableViewer = tv;
	  }
	  
	  @Override
	protected Control createDialogArea(Composite parent) 
	  {
		getShell().setText("  New Filter");
		setDefaultImage(BMUI.IMAGE_FILTERED);
		
		Composite comp = (Composite)super.createDialogArea(parent);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint=160;
		GridData gd2 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd2.widthHint=160;
		gd2.verticalIndent=5;
		
		Label colLabel = new Label(comp, SWT.NONE);
		colLabel.setText("Choose column:");
		colLabel.setLayoutData(gd2);
		m_column = new Combo(comp, SWT.BORDER|SWT.READ_ONLY);
		// Each of the three known viewer types offers its own column labels; any other type leaves
		// the column combo empty.
		String viewerType = (String)m_tableViewer.getData(AssignmentsSummaryView.VIEWER_TYPE);
		if (viewerType.equals(AssignmentsSummaryView.SINGLE_DEPLOYED_TABLE_VIEWER))
		{
		m_column.add("Name");
		m_column.add("Agent");
		m_column.add("User");
		}
		else if
		(viewerType.equals(AssignmentsSummaryView.DEPLOYMENT_QUEUE_TABLE_VIEWER))
		{
			m_column.add("Assignment Groups");
			m_column.add("Name");
			m_column.add("Agent");
			m_column.add("Action");
			m_column.add("User");
		}
		else if (viewerType.equals(AssignmentsSummaryView.DEPLOYMENTS_RUNNING_TABLE_VIEWER))
		{
			m_column.add("Size");
			m_column.add("Name");
			m_column.add("Status");
			m_column.add("Action");
			m_column.add("Agent");
		}
		// Preselects the first column so OK always has a column text.
		m_column.select(0);
		m_column.setLayoutData(gd);

		Label textLabel = new Label(comp, SWT.NONE);
		textLabel.setText("Choose ");
		textLabel.setLayoutData(gd2);
		m_mode = new Combo(comp, SWT.BORDER|SWT.READ_ONLY);
		m_mode.add("CONTAINS");
		m_mode.add("STARTS WITH");
		m_mode.add("ENDS WITH");
		m_mode.add("EXACTLY");
		m_mode.select(0);
		m_mode.setLayoutData(gd);
		
		GUIDisplayElements gui = new GUIDisplayElements();
		m_text = gui.addInputFieldSingle(comp, "", "Text to match:", "", 
				1, 1, 1, 1,60,null);
		
		return comp;
	  }

	 @Override
	protected void okPressed() 
	 {
		// match mode codes understood by AssignmentFilter
		int mode=0;
		String text = m_mode.getText();
		if(text.equals("CONTAINS")) mode = 3;
		else if(text.equals("STARTS WITH")) mode = 1;
		else if(text.equals("ENDS WITH")) mode = 2;
		else if(text.equals("EXACTLY")) mode = 4;
		
		// The column is passed as its displayed label, for example "Agent", so these labels must
		// match what AssignmentFilter compares against.
		m_assignFilter = new AssignmentFilter(m_column.getText(), m_text.getText(), true, mode, m_tableViewer, 
				false);

		super.okPressed();
	 }
	
}
