/*
 * JFace dialog showing, before an MPI import, what the InstallMPI result holds for policies,
 * packages, assignments, actions and node groups, and collecting overwrite and merge choices.
 * createDialogArea builds one read-only multi-line field per category from InstallMPI's message
 * and lists, sorting several of those lists in place. The message text sets the field's color and
 * whether the category's checkboxes stay enabled. Checkbox clicks reach widgetSelected, which maps
 * each button's data string to one of the public boolean choice fields. createButton disables OK
 * when InstallMPI has none of the four import directories set.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.InstallMPI;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class is display the results after parsing the package before importing.
 * Users can decide to import the package (components/policies/packages) or not
 *
 */
public class ImportMPIDialog extends Dialog implements SelectionListener
{
//////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String UPDATE_TREE_STRUCTURE_POL = "UPDATE_TREE_STRUCTURE_POL";
	/**
	 * widgetSelected matches a button's getData() string against these keys, so each checkbox must
	 * carry the matching constant.
	 */
	private static final String OVERWR_POL = "OVERWR_POL";
	private static final String OVERWR_PKG = "OVERWR_PKG";
	private static final String OVERWR_ASN = "OVERWR_ASN";
	private static final String OVERWR_ACT = "OVERWR_ACT";
	private static final String MERGE_ACT = "MERGE_ACT";
	
	private GUIDisplayElements m_gde = null;
	private InstallMPI m_impi = null;
	private Button m_overwrite_act_btn = null;
	private Button m_merge_act_btn = null;
	private Button m_updatePath_btn = null;
	/**
	 * All choices start false and are changed only by widgetSelected, following the checkbox
	 * states.
	 */
	public boolean m_updateTreeStructure_pol = false;
	public boolean m_overwrite_policies = false;
	public boolean m_overwrite_packages = false;
	public boolean m_overwrite_actions = false;
	public boolean m_merge_actions = false;
	public boolean m_overwrite_assignments = false;

	
//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ImportMPIDialog (Shell parentShell, InstallMPI impi)
	{
		super(parentShell);
		// MAX and RESIZE replace the default dialog shell style.
		setShellStyle(SWT.MAX | SWT.RESIZE);
		
		m_gde = new GUIDisplayElements();
		m_impi = impi;
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		getShell().setText("  Import MPI");
		getShell().setImage(BMUI.IMAGE_IMPORT);
		
		m_gde.centerShell (parent.getShell(), Display.getCurrent ());
		
		Composite compMain = (Composite) super.createDialogArea(parent);
		// Two-column main grid; only compLeft is placed in it, and each category group spans both
		// of its columns.
		compMain.setLayout(new GridLayout(2, false));
		Composite compLeft = new Composite(compMain, SWT.NONE);
		compLeft.setLayout(new GridLayout(2, false));
		compLeft.setLayoutData(new GridData (SWT.FILL, SWT.FILL, true, true, 1,1));

//////////////////////////////////////////////////////////////////////////////////////////////////
		
	    Group grp_pol = new Group(compLeft, SWT.SHADOW_NONE);
		grp_pol.setText("Import Policies");
		grp_pol.setLayout(new GridLayout(2, false));
		grp_pol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));
	  
		// The field starts with the policy message, which the summary below reads back as its
		// first line.
		Text pol = m_gde.addInputFieldMultiLine(grp_pol, "POLICIES", 
                null, m_impi.m_msg_policies, 
                1, 2, 100, 400, 0, 0, null);
		
		((GridData)pol.getLayoutData()).verticalAlignment = SWT.FILL;
		((GridData)pol.getLayoutData()).grabExcessVerticalSpace = true;
		
		StringBuffer sb1 = new StringBuffer();
		sb1.append(pol.getText()).append("\n");
		sb1.append("To import: ").append(m_impi.m_policies.size()).append(" Policies").append("\n");
		// Sorts InstallMPI's own list in place, so the new order also applies to anything else
		// reading m_impi.m_policies.
		Collections.sort(m_impi.m_policies);
		for(int i = 0; i < m_impi.m_policies.size() ; i++)
        {
			GroupTreeObject gtol = m_impi.m_policies.get(i);
			sb1.append("   ").append(gtol.getName()).append("\n");
        }
		// Example: two missing files add "Skip Import for 2 Policies! (Import files are missing,
		// but do exist on the server!)" and two indented names.
		if(m_impi.m_missingImportFiles.size() > 0)
		{
			sb1.append("Skip Import for ").append(m_impi.m_missingImportFiles.size()).append(" Policies!").
					append(" (Import files are missing, but do exist on the server!)").append('\n');
			for(int ii = 0 ; ii < m_impi.m_missingImportFiles.size() ; ii++)
				sb1.append("   ").append(m_impi.m_missingImportFiles.get(ii)).append('\n');
		}
		if(m_impi.m_missingImportAndSrvFiles.size() > 0)
		{
			sb1.append("Skip Import for ").append(m_impi.m_missingImportAndSrvFiles.size()).append(" Poicies (import/server files do not exist):").append('\n');
			for(int ii = 0 ; ii < m_impi.m_missingImportAndSrvFiles.size() ; ii++)
				sb1.append("   ").append(m_impi.m_missingImportAndSrvFiles.get(ii)).append('\n');
		}
		// Each '\r' is replaced by a space, leaving '\n' as the only line break in the shown text.
		pol.setText (sb1.toString().replace('\r', ' '));  
		
		pol.setEditable(false);
		Button chkb1 = m_gde.addCheckbox (grp_pol,
		                           OVERWR_POL,
		                           "Overwrite",
		                           false,
		                           this);
	    chkb1.setLayoutData(new GridData (SWT.LEFT, SWT.TOP, false, false));
	    
	    m_updatePath_btn = m_gde.addCheckbox (grp_pol,
                               UPDATE_TREE_STRUCTURE_POL,
                               "Update Path",
                               false,
                               this);
		// Update Path starts disabled and is enabled only by widgetSelected after the policy
		// Overwrite box is checked.
		m_updatePath_btn.setEnabled(false);
		m_updatePath_btn.setLayoutData(new GridData (SWT.LEFT, SWT.TOP, false, false));
		m_gde.addTextField(grp_pol, null, "", 1 , 1, 0, 0, null);
		
	    // "Nothing to import" is tested first and wins if both phrases appear; any other message
	    // keeps Overwrite enabled and marks the field yellow.
	    if(m_impi.m_msg_policies.indexOf("Nothing to import") != -1)
	    {
	    	chkb1.setEnabled(false);
	    	m_updatePath_btn.setEnabled(false);
	    }
	    else if(m_impi.m_msg_policies.indexOf("Ready to Import.") != -1)
	    {
	    	chkb1.setEnabled(false);
	    	m_updatePath_btn.setEnabled(false);
	    	pol.setBackground(BMUI.color_light_green);
	    }
	    else
	    	pol.setBackground(BMUI.color_light_yellow);

//////////////////////////////////////////////////////////////////////////////////////////////////
		Group grp_pkg = new Group(compLeft, SWT.SHADOW_NONE);
		grp_pkg.setText("Import Packages");
		grp_pkg.setLayout(new GridLayout(2, false));
		grp_pkg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));
	  
		Text pkg = m_gde.addInputFieldMultiLine(grp_pkg, "PACKAGES", 
                null, m_impi.m_msg_packages, 
                1, 2, 100, 400, 0, 0, null);
		
		((GridData)pkg.getLayoutData()).verticalAlignment = SWT.FILL;
		((GridData)pkg.getLayoutData()).grabExcessVerticalSpace = true;
		
		StringBuffer sb2 = new StringBuffer();
		sb2.append(pkg.getText()).append("\n");
		sb2.append("To import: ").append(m_impi.m_packages.size()).append(" binary packages").append("\n");
		Collections.sort(m_impi.m_packages);
		for(int i = 0; i < m_impi.m_packages.size() ; i++)
        {
			sb2.append("   ").append(m_impi.m_packages.get(i)).append("\n");
        }
		pkg.setText (sb2.toString().replace('\r', ' '));
		pkg.setEditable(false);
		Button chkb2 = m_gde.addCheckbox (grp_pkg,
		                           OVERWR_PKG,
		                           "Overwrite",
		                           false,
		                           this);
		if(m_impi.m_msg_packages.indexOf("Nothing to import") != -1)
			chkb2.setEnabled(false);
		else if(m_impi.m_msg_packages.indexOf("Ready to Import.") != -1)
		{
			pkg.setBackground(BMUI.color_light_green);
			chkb2.setEnabled(false);
		}
		else
			pkg.setBackground(BMUI.color_light_yellow);
		
////////////////////////////////////////////////////////////////////////////////////////////////////
		
		Group grp_asn = new Group(compLeft, SWT.SHADOW_NONE);
		grp_asn.setText("Import Assignments");
		grp_asn.setLayout(new GridLayout(2, false));
		grp_asn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));

		// Unlike the other categories, this field starts empty, so its whole text comes from sb3.
		Text asn = m_gde.addInputFieldMultiLine(grp_asn, "ASSIGNMENTS", 
                null, "",  
                1, 1, 100, 400, 0, 0, null);
		
		((GridData)asn.getLayoutData()).verticalAlignment = SWT.FILL;
		((GridData)asn.getLayoutData()).grabExcessVerticalSpace = true;
		
		StringBuffer sb3 = new StringBuffer();
		// The error list m_notRemovedAsnLinks_err only triggers this branch; its entries are not
		// listed, only the removed links are.
		if(m_impi.m_removedAsnLinks.size() > 0 || m_impi.m_notRemovedAsnLinks_err.size() > 0 )
		{
			if(m_impi.m_msg_assignments.indexOf("CONFLICTS found!")==-1)
			{
				// The message on m_impi itself is rewritten. Example: no conflicts and one removed
				// link give "Ready to Import. WARNINGS found!", which the coloring below turns
				// yellow.
				m_impi.m_msg_assignments = "Ready to Import. WARNINGS found!";
				sb3.append("Ready to Import. WARNINGS found!").append("\n");
			}
			if(m_impi.m_removedAsnLinks.size() > 0)
			{
				sb3.append("Broken links detected (will be skipped): ").append('\n');
				for(int count = 0; count < m_impi.m_removedAsnLinks.size(); count++)
				{
					sb3.append("   ").append(m_impi.m_removedAsnLinks.get(count)).append('\n');
				}
			}
		}
		else
			sb3.append(m_impi.m_msg_assignments).append("\n");
		
		sb3.append("To import: ").append(m_impi.m_assignments.size()).append(" Assignment Groups").append("\n");
		Collections.sort(m_impi.m_assignments);
		for(int i = 0; i < m_impi.m_assignments.size() ; i++)
		{
			sb3.append("   ").append(m_impi.m_assignments.get(i).getName()).append("\n");
		}
		if(m_impi.m_asnAlreadyExist.size() > 0)
		{
			sb3.append("Skip Import of ").append(m_impi.m_asnAlreadyExist.size()).append(" Assignment Groups (do already exist): ").append("\n");
			for(int i = 0; i < m_impi.m_asnAlreadyExist.size() ; i++)
				sb3.append("   ").append(m_impi.m_asnAlreadyExist.get(i)).append("\n");
		}
		
		asn.setText (sb3.toString().replace('\r', ' '));
		asn.setEditable(false);
		// Assignments have no checkbox, only a color. The WARNINGS phrase is tested before "Ready
		// to Import." because it contains that phrase too.
		if(m_impi.m_msg_assignments.indexOf("Nothing to import") == -1)
		{
			if(m_impi.m_msg_assignments.indexOf("Ready to Import. WARNINGS found!") != -1)
				asn.setBackground(BMUI.color_light_yellow);
			else if (m_impi.m_msg_assignments.indexOf("Ready to Import.") != -1)
				asn.setBackground(BMUI.color_light_green);
			else
				asn.setBackground(BMUI.color_light_yellow);
		}
		
////////////////////////////////////////////////////////////////////////////////////////////////////
		Group grp_act = new Group(compLeft, SWT.SHADOW_NONE);
		grp_act.setText("Import Actions");
		grp_act.setLayout(new GridLayout(2, false));
		grp_act.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));
	  
		Text act = m_gde.addInputFieldMultiLine(grp_act, "ACTIONS", 
                null, m_impi.m_msg_actions, 
                1, 2, 100, 400, 0, 0, null);
		
		((GridData)act.getLayoutData()).verticalAlignment = SWT.FILL;
		((GridData)act.getLayoutData()).grabExcessVerticalSpace = true;
		
		StringBuffer sb4 = new StringBuffer();
		sb4.append(act.getText()).append("\n");
		sb4.append("To import: ").append(m_impi.m_actionGroups.size()).append(" Action groups.").append("\n");
		// Action groups are a map; its keys are copied and sorted, so the map itself is left
		// unchanged.
		ArrayList<String> list = new ArrayList<String>(m_impi.m_actionGroups.keySet());
		Collections.sort(list);
		
		for(int i=0; i<list.size(); i++)
			sb4.append("   ").append(list.get(i)).append("\n");
			
		act.setText (sb4.toString().replace('\r', ' '));
		act.setEditable(false);
		// A borderless one-column composite stacks Overwrite and Merge at the top right of the
		// group.
		Composite chckComp = new Composite(grp_act, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 10;
		chckComp.setLayout(gl);
		chckComp.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		m_overwrite_act_btn = m_gde.addCheckbox (chckComp,
												OVERWR_ACT,
												"Overwrite",
												false,
												this);
		m_merge_act_btn = m_gde.addCheckbox (chckComp,
				MERGE_ACT,
				"Merge",
				false,
				this);
	
		// "Nothing to import" disables both boxes, "Ready to Import." disables them and marks
		// green, and any other message leaves them enabled on yellow.
		if(m_impi.m_msg_actions.indexOf("Nothing to import") != -1)
		{
			m_overwrite_act_btn.setEnabled(false);
			m_merge_act_btn.setEnabled(false);
		}
		else if(m_impi.m_msg_actions.indexOf("Ready to Import.") != -1)
		{
			m_overwrite_act_btn.setEnabled(false);
			m_merge_act_btn.setEnabled(false);
			act.setBackground(BMUI.color_light_green);
		}
		else
			act.setBackground(BMUI.color_light_yellow);
		
////////////////////////////////////////////////////////////////////////////////////////////////////

		Group grp_nod = new Group(compLeft, SWT.SHADOW_NONE);
		grp_nod.setText("Import Node Groups");
		grp_nod.setLayout(new GridLayout(3, false));
		grp_nod.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));

		Text nod = m_gde.addInputFieldMultiLine(grp_nod, "NODEGROUPS", 
                null, m_impi.m_msg_nodegroups, 
                1, 2, 100, 400, 0, 0, null);
		
		((GridData)nod.getLayoutData()).verticalAlignment = SWT.FILL;
		((GridData)nod.getLayoutData()).grabExcessVerticalSpace = true;
		
		StringBuffer sb5 = new StringBuffer();
		sb5.append(nod.getText()).append("\n");
		sb5.append("To import: ").append(m_impi.m_nodegroups.size()).append(" Node Groups.").append("\n");
		Collections.sort(m_impi.m_nodegroups);
		for(int i = 0; i < m_impi.m_nodegroups.size() ; i++)
		{
			sb5.append("   ").append(m_impi.m_nodegroups.get(i).getName()).append("\n");
		}

		nod.setText (sb5.toString().replace('\r', ' '));
		nod.setEditable(false);
		
		// Node groups have no checkbox; only the field color follows the message, and "Nothing to
		// import" leaves the default color.
		if(m_impi.m_msg_nodegroups.indexOf("Nothing to import") == -1)
		{
			if (m_impi.m_msg_nodegroups.indexOf("Ready to Import.") != -1)
				nod.setBackground(BMUI.color_light_green);
			else
				nod.setBackground(BMUI.color_light_yellow);
		}
		
		
		return compMain;
	}


//////////////////////////////////////////////////////////////////////////////////////////////////
	
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
        Button b = super.createButton(parent, id, label, defaultButton);
        // The Dialog calls this for each button; OK is recognised by its label and disabled only
        // when all four directories are null.
        if(m_impi.packagesDir==null && m_impi.policiesDir==null && m_impi.actionsDir==null && m_impi.nodegroupsDir==null && label.equals("OK"))
            b.setEnabled(false);
        return  b;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void widgetDefaultSelected(SelectionEvent e){}
	
	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		if(e.getSource() instanceof Button)
		{
			Button b = (Button)e.getSource();
			
			// Every button wired to this listener must carry a String data value; a null value
			// fails on the equals calls below.
			String value = (String)b.getData();
			if(value.equals(OVERWR_ACT))
			{
				// Overwrite and Merge are exclusive: checking one unchecks the other box and
				// clears its flag, while unchecking leaves the other alone.
				this.m_overwrite_actions = b.getSelection();
				if(m_overwrite_actions)
				{
					m_merge_act_btn.setSelection(false);
					m_merge_actions = false;
				}
			}
			else if(value.equals(MERGE_ACT))
			{
				this.m_merge_actions = b.getSelection();
				if(m_merge_actions)
				{
					m_overwrite_act_btn.setSelection(false);
					m_overwrite_actions = false;
				}
			}
			else if(value.equals(OVERWR_PKG))
				this.m_overwrite_packages = b.getSelection();
			else if(value.equals(OVERWR_POL))
			{
				// Unchecking policy Overwrite also clears and disables Update Path, so
				// m_updateTreeStructure_pol can be true only together with m_overwrite_policies.
				this.m_overwrite_policies = b.getSelection();
				if(m_overwrite_policies)
					m_gde.enableField(m_updatePath_btn,true);
				else
				{
					m_updatePath_btn.setSelection(false);
					m_updateTreeStructure_pol = false;
					m_gde.enableField(m_updatePath_btn,false);
				}
			}
			else if(value.equals(OVERWR_ASN))
				this.m_overwrite_assignments = b.getSelection();
			else if(value.equals(UPDATE_TREE_STRUCTURE_POL))
				this.m_updateTreeStructure_pol = b.getSelection();
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	
	
}
