package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/** dialog for viewing/entering result host alias information */
public class ResultHostAliasDialog extends StatusDialog implements ModifyListener
{
	/** mainComp */
	private Composite 				m_mainComp		= null;

	/** type of action to perform with dialog (e.g. ADD or EDIT)*/
	private String  					m_actionType 		= null;

	/** host object relevant for alias */
	private ResultHostTreeObject 		m_hostObject		= null;

	/** host name - in case m_hostObject is null */
	private String 					m_hostName 			= null;

	/** AgentID field */
	private Text						m_agentID_field		= null;
	
	/** displayed alias */
	private Text						m_alias_field			= null;

	/** gui utility class */
	private GUIDisplayElements		m_gui 					= null;
	
	/** incoming agentID */
	private String agentID = null;

	/** incoming hostname alias */
	private String alias = null;

	/** ADD action type */
	public static String ADD = "Add";

	/** EDIT action type */
	public static String EDIT = "Edit";

	/** field marker string */
	public static String AGENT_ID = "AGENT_ID";

	/** field marker string */
	public static String ALIAS = "ALIAS";

	/**
	 * public constructor
	 *
	 * @param actionType
	 */
	public ResultHostAliasDialog(String actionType, ResultHostTreeObject host)
	{
		// pass shell to super class
		super(Display.getCurrent().getActiveShell());
		// Adds resize, minimise and maximise to the default dialog style.
		this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.setImage(null);

		// For example, actionType "Edit" gives the title "  Edit Alias".
		this.setTitle("  "+actionType+" Alias");
		this.m_actionType = actionType;
		this.m_hostObject = host;
	}

	/**
	 * public constructor, use this if the host object passed to the dialog is not necessary
	 *
	 * @param actionType
	 */
	public ResultHostAliasDialog(String actionType, String hostName)
	{
		// pass shell to super class
		super(Display.getCurrent().getActiveShell());
		this.setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		this.setImage(null);

		this.setTitle("  "+actionType+" Alias");
		this.m_actionType = actionType;
		this.m_hostName = hostName;
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent)
	{
		m_gui = new GUIDisplayElements();
		m_gui.centerShell(parent.getShell(), Display.getCurrent());

		// create main container
		m_mainComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 10;
		gl.marginTop = 10;
		m_mainComp.setLayout(gl);
	 	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	 	gd.widthHint = 400;
	 	m_mainComp.setLayoutData(gd);

		// preset values when editing an existing alias
		if (m_actionType.equals(EDIT) && m_hostObject != null)
		{
			agentID = m_hostObject.getAgentID();
			alias = m_hostObject.getAliasName();						
		}

		// display result hostname
		if (m_hostObject != null)
			m_gui.addTextReadOnlyNoBorder(m_mainComp, "Result Host: ", m_hostObject.getHostName(), 1, 1, 1, 1, BMUI.font_arial8);
		else if (m_hostName != null)
			m_gui.addTextReadOnlyNoBorder(m_mainComp, "Result Host: ", m_hostName, 1, 1, 1, 1, BMUI.font_arial8);

		// input fields for alias and agent ID
		m_alias_field = m_gui.addInputFieldSingle(m_mainComp, ALIAS, "Incoming Host Alias: ", alias, 1, 1, 1, 1, 60, this);
		m_agentID_field = m_gui.addInputFieldSingle(m_mainComp, AGENT_ID, "(Optional) AgentID: ", agentID, 1, 1, 1, 1, 60, this);

		return m_mainComp;
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) 
	{
		// Starts enabled only if a trimmed alias is already preset; modifyText re-checks it on every edit.
		Button b = createButton(parent, OK, "Save", true);
		// disable unless a preset alias is already complete, will enable once alias field is complete
		b.setEnabled(alias != null && alias.trim().length() > 0);
		createButton(parent, CANCEL, "Cancel", false);
	}
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	protected void cancelPressed() 
	{
		// dispose of resources
		try{ m_mainComp.dispose(); }
		catch(Exception e){	}

		super.cancelPressed();
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() 
	{
		// Disposing the widgets is fine here because agentID and alias are plain strings kept by
		// modifyText, so getResult still works afterwards.
		try{ m_mainComp.dispose(); }
		catch(Exception e){	}

		super.okPressed();
	}

	/**
	 * get resulting agent ID and alias name
	 *
	 * @return List<String>
	 */
	public List<String> getResult()
	{
		// Fixed order: index 0 is the agent ID, index 1 the alias. The agent ID is optional and
		// may be null or empty.
		List<String> result = new ArrayList<String>();
		result.add(agentID);
		result.add(alias);
		
		return result;
	}

	/**
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent e)
	{
		if (e.getSource() instanceof Text)
		{
			Text field = (Text)e.getSource();
			// The data marker (AGENT_ID or ALIAS) tells which field changed.
			String name = (String)field.getData();

			boolean isValid = true;
			
			// Values are trimmed, so an alias of only spaces counts as empty and keeps Save
			// disabled. Editing either field re-checks validity, which depends only on the alias.
			if (name.equals(AGENT_ID))  	agentID = m_agentID_field.getText().trim();
			else if (name.equals(ALIAS))  alias = m_alias_field.getText().trim();
			
			// alias must be set
			if (alias ==null || alias.length()==0 )			isValid = false;

			// enable or disable buttons
			this.getButton(OK).setEnabled(isValid);
		}
	}
}
