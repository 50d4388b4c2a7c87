/*
 * Builds a modal, resizable, read-only dialog that shows one forward policy: a header with its
 * icon and name, rows for type, description and status, then an attribute-filter table and a
 * forward-condition table, each with a count row beneath it. JFace calls configureShell, which
 * titles the window from the policy type, and then createDialogArea, which adds the sections in a
 * fixed order to a two-column grid. Each table gets its own ServerFilterDialogTableProvider, built
 * from its viewer and the same policy, which supplies both rows and cell labels. The policy is
 * given once in the constructor and read by every section, and OK is the only button.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.FancyToolTipSupport;
import com.britevio.shared.ext.ForwardPolicy;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class RelatedServerFilterInfoDialog extends Dialog{
	
	/**
	 * Policy shown by every section; configureShell copes with null, but the content sections read
	 * its fields directly, so it must be non-null once the dialog area is built.
	 */
	private ForwardPolicy m_fp = null;
	
	private Table m_fwdCondition_tbl = null;
	private Table m_attributeFilter_tbl = null;
	private TableViewer m_fwdCondition_tv = null;
	private TableViewer m_attrFilter_tv = null;
	private GUIDisplayElements m_gui = null;
	
	
	/**
	 * Key for the viewers' named data; each viewer stores its table tag under it.
	 */
	private static String VIEWER_TYPE = "VIEWER_TYPE";
	
	/**
	 * Public tags, set both as each Table's plain data and under VIEWER_TYPE on its viewer.
	 */
	public static String ATTRIBUTE_FILTER_TABLE = "ATTRIBUTE_FILTER_TABLE";
	public static String FWD_CONDITION_TABLE = "FWD_CONDITION_INFO_TABLE";

	
	
	
	public RelatedServerFilterInfoDialog(
			Shell parentShell, 
			ForwardPolicy fp){
		super(parentShell);
		// This style replaces the default one: RESIZE, MAX and MIN let the user enlarge the
		// tables, and APPLICATION_MODAL blocks the application's other windows while the dialog is
		// open.
		super.setShellStyle( SWT.RESIZE | SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN);
		setDefaultImage(BMUI.IMAGE_PRODUCT);
		m_fp = fp;
	}
	
	protected Control createDialogArea(Composite parent){


		
		// ----- GENERAL INFORMATION ---------------
		m_gui = new GUIDisplayElements();

		Composite m_topComp;
		m_topComp = new Composite( parent, SWT.NONE );
		m_topComp.setLayout(new GridLayout(2,false));

		// The 600x400 hints set the starting size, and the grab flags let the content grow when
		// the shell is resized.
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.widthHint = 600;
		gd.heightHint = 400;
		m_topComp.setLayoutData(gd);
		
		// Create the different sections of the dialog.
		createInfoSection(m_topComp);
		// The grid fills left to right and then top to bottom, so sections appear in call order;
		// each table section reads its row count right after loading, so the count row follows its
		// table.
		createAttrFilterTable(m_topComp);
		createFwdConditionTable(m_topComp);

		return m_topComp;

		
	}
	
	
	
	
	private void createInfoSection(Composite parent){
		
		Label label;
		
		Composite titleComp = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout(2,false);
		gl.verticalSpacing = 0;
		titleComp.setLayout(gl);
		// Spanning both columns gives the header a row of its own.
		titleComp.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,2,1));
		
		label = new Label(titleComp, SWT.NONE);
		label.setImage(BMUI.IMAGE_FWD);
		
		label = new Label(titleComp, SWT.NONE);
		label.setText(m_fp.policyName);
		label.setFont(BMUI.font_arial8_bold);
		
		Composite detailsComp = new Composite(parent,SWT.NONE);
		// Three columns so the Status label, its icon and its text sit on one row.
		gl = new GridLayout(3,false);
		gl.marginBottom = 5 ;
		detailsComp.setLayout(gl);
		detailsComp.setLayoutData(new GridData(SWT.BEGINNING,SWT.TOP,false,false,2,1));
		
		// A user policy shows "User Filter"; any other shows "Notification Filter".
		m_gui.addTextReadOnlyNoBorder(detailsComp, "Type: ",m_fp.isUserPolicy()?"User Filter":"Notification Filter",2,1,0,0,null);
		m_gui.addTextReadOnlyNoBorder(detailsComp, "Description:  ",m_fp.description, 2, 1, 1, 1, null);
			
		label = new Label(detailsComp, SWT.NONE);
		label.setText("Status: ");
		
		Label statusImage = new Label(detailsComp, SWT.NONE);
		Label statusText = new Label(detailsComp, SWT.NONE);

		// An active policy gets the green accept icon and "ACTIVE"; otherwise the round cancel
		// icon and "NOT ACTIVE".
		if(m_fp.isActive()){
			statusImage.setImage(BMUI.IMAGE_ACCEPT_GREEN);
			statusText.setText("ACTIVE");
		}else{
			statusImage.setImage(BMUI.IMAGE_CANCEL_ROUND);
			statusText.setText("NOT ACTIVE");
		}
		
	}
	
	
	
	
	private void createAttrFilterTable(Composite parent){
		
		m_attributeFilter_tbl = new Table(
				parent,
				SWT.BORDER | 
				SWT.MULTI | 
				SWT.H_SCROLL | 
				SWT.V_SCROLL | 
				SWT.FULL_SELECTION);
		
		// Plain data tag, separate from the keyed VIEWER_TYPE data set on the viewer below.
		m_attributeFilter_tbl.setData(ATTRIBUTE_FILTER_TABLE);
		
		m_attributeFilter_tbl.setHeaderVisible(true);
		m_attributeFilter_tbl.setLinesVisible(false);
		
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		m_attributeFilter_tbl.setLayout(gl);
		// Spans both columns so the table takes the full width and grabs any extra space.
		m_attributeFilter_tbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		
		
		m_attrFilter_tv = new TableViewer(m_attributeFilter_tbl);
		m_attrFilter_tv.setData(VIEWER_TYPE,ATTRIBUTE_FILTER_TABLE);
		// One provider acts as content provider and, through its labelProvider field, as label
		// provider for all five columns.
		ServerFilterDialogTableProvider m_attrFilter_tblProvider = new ServerFilterDialogTableProvider(m_attrFilter_tv,m_fp);
		
		TableViewerColumn col1 = new TableViewerColumn(m_attrFilter_tv,SWT.LEFT);
		col1.getColumn().setText("Assigned Filters");
		col1.getColumn().setWidth(150);
		col1.setLabelProvider(m_attrFilter_tblProvider.labelProvider);
		
		TableViewerColumn col2 = new TableViewerColumn(m_attrFilter_tv,SWT.LEFT);
		col2.getColumn().setText("Attribute");
		col2.getColumn().setWidth(100);
		col2.setLabelProvider(m_attrFilter_tblProvider.labelProvider);
		
		TableViewerColumn col3 = new TableViewerColumn(m_attrFilter_tv,SWT.LEFT);
		col3.getColumn().setText("Pattern");
		col3.getColumn().setWidth(150);
		col3.setLabelProvider(m_attrFilter_tblProvider.labelProvider);
		
		TableViewerColumn col4 = new TableViewerColumn(m_attrFilter_tv,SWT.LEFT);
		col4.getColumn().setText("Description");
		col4.getColumn().setWidth(150);
		col4.setLabelProvider(m_attrFilter_tblProvider.labelProvider);
		
		TableViewerColumn col5 = new TableViewerColumn(m_attrFilter_tv,SWT.LEFT);
		col5.getColumn().setText("Number");
		col5.getColumn().setWidth(30);
		col5.setLabelProvider(m_attrFilter_tblProvider.labelProvider);
		
		m_attrFilter_tv.setContentProvider(m_attrFilter_tblProvider);
		// The input is the element list the provider itself returns for a null argument.
		m_attrFilter_tv.setInput(m_attrFilter_tblProvider.getElements(null));

		
		// Enable tooltips for table.
		FancyToolTipSupport.enableFor(m_attrFilter_tv, ToolTip.NO_RECREATE);
		m_attributeFilter_tbl.setToolTipText("");

		
		
		Composite filterComp = new Composite(parent,SWT.NONE);
		gl = new GridLayout(2,false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.marginBottom = 10 ;
		filterComp.setLayout(gl);
		// No span, so this count row takes one of the parent's two columns; the conditions table,
		// spanning two, then starts a new row.
		filterComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false));
		
		m_gui.addTextReadOnlyNoBorder(filterComp, null, "Total Attribute Filters: ", 1, 1, 0, 0, null);
		// The count is read once, after setInput, and is not refreshed later; with three loaded
		// filters it shows "3".
		m_gui.addTextReadOnlyNoBorder(filterComp, null, ""+m_attributeFilter_tbl.getItemCount(), 1, 1, 0, 0, null);

		
	}
	
	
	
	
	private void createFwdConditionTable(Composite parent){
		
		m_fwdCondition_tbl = new Table(
				parent,
				SWT.BORDER | 
				SWT.MULTI | 
				SWT.H_SCROLL | 
				SWT.V_SCROLL | 
				SWT.FULL_SELECTION);
		
		m_fwdCondition_tbl.setData(FWD_CONDITION_TABLE);
				
		m_fwdCondition_tbl.setHeaderVisible(true);
		m_fwdCondition_tbl.setLinesVisible(false);
		
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		m_fwdCondition_tbl.setLayout(gl);
		m_fwdCondition_tbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		
		
		m_fwdCondition_tv = new TableViewer(m_fwdCondition_tbl);
		m_fwdCondition_tv.setData(VIEWER_TYPE,FWD_CONDITION_TABLE);
		// A separate provider instance for this viewer, built from the same policy, so the two
		// tables do not share provider state.
		ServerFilterDialogTableProvider m_fCond_tableProvider = new ServerFilterDialogTableProvider(m_fwdCondition_tv,m_fp);
		
		TableViewerColumn col0 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col0.getColumn().setText("Condition Name");
		col0.getColumn().setWidth(150);
		col0.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col1 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col1.getColumn().setText("ActivationTime");
		col1.getColumn().setWidth(50);
		col1.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col2 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col2.getColumn().setText("DeactivatingTime");
		col2.getColumn().setWidth(50);
		col2.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col3 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col3.getColumn().setText("AV");
		col3.getColumn().setWidth(30);
		col3.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col4 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col4.getColumn().setText("KPI");
		col4.getColumn().setWidth(30);
		col4.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		
		TableViewerColumn col5 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col5.getColumn().setText("Type");
		col5.getColumn().setWidth(60);
		col5.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col6 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col6.getColumn().setText("Target");
		col6.getColumn().setWidth(100);
		col6.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col7 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col7.getColumn().setText("Severities");
		col7.getColumn().setWidth(150);
		col7.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col8 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col8.getColumn().setText("Description");
		col8.getColumn().setWidth(200);
		col8.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		TableViewerColumn col9 = new TableViewerColumn(m_fwdCondition_tv,SWT.LEFT);
		col9.getColumn().setText("Send");
		col9.getColumn().setWidth(200);
		col9.setLabelProvider(m_fCond_tableProvider.labelProvider);
		
		
		m_fwdCondition_tv.setContentProvider(m_fCond_tableProvider);
		// Loaded the same way as the attribute table, before the count below is read.
		m_fwdCondition_tv.setInput(m_fCond_tableProvider.getElements(null));

		// Enable tooltips for table.
		FancyToolTipSupport.enableFor(m_fwdCondition_tv, ToolTip.NO_RECREATE);
		m_fwdCondition_tbl.setToolTipText("");

		
		Composite fConditionComp = new Composite(parent,SWT.NONE);
		gl = new GridLayout(2,false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		fConditionComp.setLayout(gl);
		// Unlike the attribute count row, this one spans both columns and grabs space in both
		// directions.
		fConditionComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		
		m_gui.addTextReadOnlyNoBorder(fConditionComp, null, "Total Conditions: ", 1, 1, 0, 0, null);
		// Shows the condition rows present right after loading, as a string.
		m_gui.addTextReadOnlyNoBorder(fConditionComp, null, ""+m_fwdCondition_tbl.getItemCount(), 1, 1, 0, 0, null);

	}
	
	

	/**
	 * Only delegates, so the dialog closes with the OK return code and nothing is saved.
	 */
	protected void okPressed() {

		super.okPressed();
	}
	
	/**
	 * OK is the only button and is not the default button; with no Cancel the dialog is
	 * informational only.
	 */
	protected void createButtonsForButtonBar( Composite parent ) {
		createButton( parent, IDialogConstants.OK_ID, "OK",
				false );
	}
	
	public boolean close(){

		return super.close();
	}
	
	
	/**
	 * Runs when the shell is created, before createDialogArea; with a null policy the title is
	 * blank and the product icon is used.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		Image defaultImage = BMUI.IMAGE_PRODUCT;

		if( m_fp == null ){
			newShell.setText(" ");
			newShell.setImage(defaultImage);
		} else {
			String name = m_fp.policyName;
			if (name == null) { name = ""; }

			// The title depends only on the policy type; the name read above does not appear in
			// it.
			if(m_fp.isUserPolicy()){
				newShell.setText("Related User Filter Information");
			}else{
				newShell.setText("Related Notification Filter Information");
			}
			newShell.setImage(BMUI.IMAGE_FWD);

		}
	}

}
