/*
 * Presents a checkbox list of dirty editor tabs so the user can pick which ones to save before
 * tabs close. A caller constructs the dialog, calls init with the tab folder, the close action and
 * the tab type, and then opens it. init sorts the tabs into unsaved, read-only and unchanged
 * lists, and both createDialogArea and createButtonsForButtonBar read those lists, so init must
 * run before the dialog is created. createDialogArea builds one table row per unsaved tab, and
 * createButtonsForButtonBar uses the same lists to decide whether OK is offered. On OK or Just
 * Close, buttonPressed fills the public m_tabs_doSave and m_tabs_doNotSave lists from the rows'
 * check states, and the caller reads them after the dialog returns.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.ActionTab;
import com.britevio.boom.gui.views.AgentOverviewTab;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.boom.gui.views.PolicyOverviewTab;
import com.britevio.boom.gui.views.outages.ScheduledMaintenanceTab;
import com.britevio.boom.gui.views.outages.ServerPolicyTab;
import com.britevio.shared.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class SaveDialog extends StatusDialog implements DisposeListener
{
	private GUIDisplayElements      m_gui             = null;
	private Composite               m_compMain        = null;
	private Composite               m_compBtn         = null;
	/**
	 * Dirty tabs in the order init found them; each one becomes exactly one table row.
	 */
	private ArrayList<CTabItem>     m_unsavedTabs     = null;
	/**
	 * Subset of m_unsavedTabs holding dirty tabs that are read-only; their rows are greyed and can
	 * never end up in m_tabs_doSave.
	 */
	private ArrayList<CTabItem>     m_readOnlyTabs    = null;
	/**
	 * Filled only by OK or Just Close, so it stays null after Cancel unless an earlier OK or Just
	 * Close set it.
	 */
	public  ArrayList<CTabItem>     m_tabs_doSave     = null;
	public  ArrayList<CTabItem>     m_tabs_doNotSave  = null;
	/**
	 * Candidate tabs that were not dirty; init fills it, but it is never shown in the table.
	 */
	public  ArrayList<CTabItem>     m_unchangedTabs   = null;
	private Table                   m_table           = null;
	private String                  m_msg             = null;
	
	
	public static String DIRTY_STATUS       = "dirty_Status";
	public static final String CLOSE        = "CLOSE";
	public static final String CLOSE_OTHERS = "CLOSE_OTHERS";
	public static String POLICY_RENAMING    = "POLICY_RENAMING";
	public static String POLICY             = "POLICY";
	public static String ACTION             = "ACTION";
	public static String AGENT              = "AGENT";
	/**
	 * Custom button id, also used as the return code, which lets the caller tell Just Close apart
	 * from OK (0) and Cancel (1).
	 */
	public static int    JUST_CLOSE_ID 		= 999999;
	
	
	public SaveDialog(Shell parentShell)
	{
		super(parentShell);
		// Adds maximize, minimize and resize to the inherited style so a long list can be
		// enlarged.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.MIN | SWT.RESIZE);
		setImage(BMUI.IMAGE_PRODUCT);
	}
	
	/**
	 * type picks the title, the message and the candidate tabs; action CLOSE narrows the
	 * candidates to the selected tab, and any other action takes every tab in the folder. type
	 * must be non-null, and for POLICY, ACTION and AGENT action must be non-null too. An unknown
	 * type leaves all three lists empty.
	 */
	public void init(CTabFolder folder, String action, List<CTabItem> cTabs, String type)
	{
		boolean isDirty         = false;
		boolean isReadOnly      = false;
		m_unsavedTabs           = new ArrayList<CTabItem>();
		m_readOnlyTabs          = new ArrayList<CTabItem>();
		m_unchangedTabs         = new ArrayList<CTabItem>();
		List<CTabItem> tabList  = new ArrayList<CTabItem>();
		
		
		// Renaming a policy
		if (type.equals(SaveDialog.POLICY_RENAMING))
		{
			setTitle("  Save Policies");
			m_msg = "Select the Policies to save:";
			// Uses the caller's list as given, so folder and action only matter here for the later
			// CLOSE_OTHERS step.
			tabList   = cTabs;
		}
		else if (type.equals(SaveDialog.POLICY))
		{
			setTitle("  Save Policies");
			m_msg = "Select the Policies to save:";
			if (!action.equals(SaveDialog.CLOSE))
			{
				// Every tab except the policy overview tab becomes a candidate.
				CTabItem[] tabs = folder.getItems();
				for (int i = 0; i < tabs.length; i++)
				{
					if (!(tabs[i] instanceof PolicyOverviewTab))
					{
						tabList.add(tabs[i]);
					}
				}
			}
			else
			{
				// With CLOSE, only the selected tab is a candidate, and only when it is not the
				// overview tab.
				if (!(folder.getSelection() instanceof PolicyOverviewTab))
					tabList.add(folder.getSelection());
			}
		}
		else if (type.equals(SaveDialog.ACTION))
		{
			setTitle("  Save Actions");
			m_msg = "Select the Actions to save:";
			if (!action.equals(SaveDialog.CLOSE))
			{
				CTabItem[] tabs = folder.getItems();
				for (int i = 0; i < tabs.length; i++)
				{
					tabList.add(tabs[i]);
				}
			}
			else
			{
				// The action branch has no overview exclusion, so the selected tab is added
				// unconditionally.
				tabList.add(folder.getSelection());
			}
		}
		else if (type.equals(SaveDialog.AGENT))
		{
			setTitle("  Save Agents");
			m_msg = "Select the Agents to save:";
			if (!action.equals(SaveDialog.CLOSE))
			{
				CTabItem[] tabs = folder.getItems();
				for (int i = 0; i < tabs.length; i++)
				{
					if (!(tabs[i] instanceof AgentOverviewTab))
					{
						tabList.add(tabs[i]);
					}
				}
			}
			else 
			{
				if (!(folder.getSelection() instanceof AgentOverviewTab))
					tabList.add(folder.getSelection());
			}
		}
		
		
		// Forward the tabs of interest only
		for(int i = 0; i < tabList.size(); i++)
		{
			CTabItem cTab = tabList.get(i);
			// Both flags are reset for each tab; without this, a tab type that is not queried
			// below would inherit the previous tab's state.
			isDirty       = false;
			isReadOnly    = false;
			if (cTab instanceof MonitorPolicyTab)
			{
				MonitorPolicyTab tab = (MonitorPolicyTab)cTab;
				isDirty     = tab.isDirty();
				isReadOnly  = tab.isReadOnly();
			}
			else if (cTab instanceof FilterPolicyTab)
			{
				FilterPolicyTab tab = (FilterPolicyTab)cTab;
				isDirty     = tab.isDirty();
				isReadOnly  = tab.isReadOnly();
			}
			else if (cTab instanceof ActionTab)
			{
				ActionTab tab = (ActionTab)cTab;
				isDirty = tab.isDirty();
			}
			else if (cTab instanceof AgentTab)
			{
				AgentTab tab = (AgentTab)cTab;
				isDirty = tab.isDirty();
			}
			else if (cTab instanceof ScheduledMaintenanceTab)
			{
				ScheduledMaintenanceTab tab = (ScheduledMaintenanceTab)cTab;
				isDirty = tab.isDirty();
			}
			else if (cTab instanceof ServerPolicyTab)
			{
				ServerPolicyTab tab = (ServerPolicyTab)cTab;
				isDirty = tab.isDirty();
			}
			
			if (isDirty)
			{
				m_unsavedTabs.add(cTab);
				// A read-only tab is added only after it is already in m_unsavedTabs, so
				// m_readOnlyTabs stays a subset; createButtonsForButtonBar relies on this when it
				// compares their sizes.
				if (isReadOnly)
				{
					m_readOnlyTabs.add(cTab);
				}
			}
			else
			{
				m_unchangedTabs.add(cTab);
			}
		}// for
		
		
		
		// ================================================================
		// When closing 'Close Others' the currently selected
		// Tab stays open, so it is taken out of the lists.
		// ================================================================
		if (action != null && action.equals("CLOSE_OTHERS"))
		{
			// The selected tab is removed from every list it is in. For example, with dirty tabs
			// A, B and C and B selected, the table lists only A and C. Removing it from both
			// unsaved and read-only lists keeps the subset rule intact.
			CTabItem selected = folder.getSelection();
			if (m_unsavedTabs.contains(selected))
			{
				m_unsavedTabs.remove(selected);
				m_readOnlyTabs.remove(selected);
			}
			else if (m_unchangedTabs.contains(selected))
			{
				m_unchangedTabs.remove(selected);
			}
		}
		
	}//END: init()
	
	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		final int F_INDENT_TOP  = 10;
		final int F_INDENT_LEFT = 10;
		
		m_gui     = new GUIDisplayElements();
		m_compMain= new Composite(parent, SWT.NONE);

		GridLayout gl               = new GridLayout( 2, false );
		gl.marginHeight             = 0;
		gl.marginTop                = F_INDENT_TOP;
		gl.marginWidth              = F_INDENT_LEFT;
		m_compMain.setLayout(gl);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
		m_compMain.setLayoutData(layoutData);
		m_compMain.addDisposeListener(this);
		
		// The init message forms the first row and spans both grid columns.
		m_gui.addTextField(m_compMain, null, m_msg, 2, 1, 0, 0, null);
		
		//  LIST OF TABS
		m_table = new Table (m_compMain, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_table.setHeaderVisible(false);
		m_table.setLinesVisible(false);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		m_table.setLayoutData(gd);
		
		TableColumn col1 = new TableColumn(m_table, SWT.NONE);
		col1.setWidth(400);
		
		// Read-only items must not change their check state
		m_table.addListener(SWT.Selection, new Listener() 
		{
			public void handleEvent(Event event) 
			{
				// SWT sends a checkbox click as Selection with detail CHECK after the box has
				// already toggled. For read-only policy tabs the handler toggles it back with
				// redraw suspended to avoid a visible flicker, so such rows stay unchecked.
				if(event.detail == SWT.CHECK && event.item instanceof TableItem)
				{ 
					TableItem ti = (TableItem)event.item;
					boolean isReadOnly = false;
					
					if (ti.getData() instanceof MonitorPolicyTab)
					{
						MonitorPolicyTab tab = (MonitorPolicyTab)ti.getData();
						isReadOnly = tab.isReadOnly();
					}
					else if (ti.getData() instanceof FilterPolicyTab)
					{
						FilterPolicyTab tab = (FilterPolicyTab)ti.getData();
						isReadOnly = tab.isReadOnly();
					}
					
					if (isReadOnly)
					{
						// Clears the event's detail, type and doit so later Selection listeners do
						// not treat the click as a check change.
						event.detail= SWT.NONE;
						event.type  = SWT.None;
						event.doit  = false;
						try
						{
							m_table.setRedraw(false);
							ti.setChecked(!ti.getChecked());
						}
						finally
						{
							m_table.setRedraw(true);
						}
						
					}
				}
			}
		});
		
		//------------------------------------------
		// Populate Table
		//------------------------------------------
		Iterator<CTabItem> it = m_unsavedTabs.iterator();
		while(it.hasNext())
		{
			// Label and icon depend on tab type: policy tabs show the policy name, action tabs
			// pick a new, server or plain icon, and agent tabs show the AgentCard's string form.
			// Any other tab reuses its own image and text without the leading space.
			CTabItem cTab     = it.next();
			Image    image    = null;
			String   name     = "";
			
			if (cTab instanceof MonitorPolicyTab)
			{
				MonitorPolicyTab tab = (MonitorPolicyTab)cTab;
				image = BMUI.IMAGE_MON;
				name  = " " + tab.m_policy.getName();
			}
			else if (cTab instanceof FilterPolicyTab)
			{
				FilterPolicyTab tab = (FilterPolicyTab)cTab;
				image = BMUI.IMAGE_MSG;
				name  = " " + tab.m_policy.getName();
			}
			else if (cTab instanceof ActionTab)
			{
				ActionTab tab      = (ActionTab)cTab;
				// The Action stored under the ACTION key must be present, because its label is
				// read below; isNew is tested first, so a new action gets the workbench new-wizard
				// icon even if it is a server action.
				Action    action   = (Action)tab.getData(ACTION);
				if (tab.isNew())
				{
					image = PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_NEW_WIZARD");
				}
				else if (action.m_serverAction)
				{
					image= BMUI.IMAGE_ACTION_SERVER;
				}
				else
				{
					image= BMUI.IMAGE_ACTION;
				}
				name = " " + action.m_label;
			}
			else if (cTab instanceof AgentTab)
			{
				AgentTab  tab             = (AgentTab)cTab;
				AgentCard agentcard       = (AgentCard)tab.getData();
				image                     = tab.getImage();
				name                      = " " + agentcard;
			}
			else
			{
				image = cTab.getImage();
				name  = cTab.getText();
			}
			
			TableItem i = new TableItem (m_table, SWT.NONE);
			i.setImage(0, image);
			i.setData(cTab);
			
			// Read-only rows get a suffix and grey text; selectTableItems and the listener keep
			// them unchecked.
			if (!m_readOnlyTabs.contains(cTab))
			{
				i.setText(name);
			}
			else
			{
				i.setText(name + " (ReadOnly!)");
				i.setForeground(BMUI.color_darkGrey2);
			}
		}//while
		// The element count fills the left grid cell under the table, and the Select All /
		// Deselect All bar takes the right one.
		m_gui.addTextField(m_compMain, null, m_table.getItemCount()+" Elements", 1, 1, 0, 0, null);
		
		
		// By default select all (unsaved) elements, if possible
		selectTableItems(true);
		
		//---------------------------------------------------
		// Button Bar (Select All, Deselect All)
		//---------------------------------------------------
		m_compBtn = new Composite(m_compMain, SWT.None);
		// The grid starts with zero columns because Dialog.createButton increments the parent
		// GridLayout's numColumns for each button it adds, which puts the two buttons side by
		// side.
		gl = new GridLayout(0, true);
		gl.marginWidth= 0;
		m_compBtn.setLayout(gl);
		GridData gd2= new GridData(SWT.END, SWT.TOP, true, false, 1, 1);
		m_compBtn.setLayoutData(gd2);
		
		// Ids 18 and 19 are routed back through buttonPressed; they must not collide with OK_ID,
		// CANCEL_ID or JUST_CLOSE_ID.
		createButton(m_compBtn, 18, "Select All", false);
		createButton(m_compBtn, 19, "Deselect All", false);
		
		return m_compMain;
	}//END: createDialogArea()
	
	
	
	/**
	 * Grab button
	 * @param id - button ID
	 */
	@Override
	protected Button getButton(int id)
	{
		return super.getButton(id);
	}
	
	
	
	/** 
	 * Specialized button handler which considers
	 * the status of the checkbox elements
	*/
	@Override
	protected void buttonPressed(int buttonId)
	{
		
		// Every row, checked or not, goes to m_tabs_doNotSave, and m_tabs_doSave stays empty; the
		// JUST_CLOSE_ID return code tells the caller to close the tabs without saving.
		if (buttonId == SaveDialog.JUST_CLOSE_ID)
		{// Close without saving any element
			m_tabs_doSave     = new ArrayList<CTabItem>();
			m_tabs_doNotSave  = new ArrayList<CTabItem>();
			
			TableItem[] items = m_table.getItems();
			
			for (int i = 0; i < items.length; i++)
			{
				TableItem ti = items[i];
				m_tabs_doNotSave.add((CTabItem)ti.getData());
			}
			setReturnCode(SaveDialog.JUST_CLOSE_ID);
			close();
		}
		else if (buttonId == IDialogConstants.CANCEL_ID)
		{
			// Cancel leaves both result lists untouched and returns CANCEL_ID.
			super.cancelPressed();
		}
		else if (buttonId == IDialogConstants.OK_ID)
		{
			// A row is saved only if it is checked and not read-only; read-only state is tested
			// again here, so a checked read-only row still lands in m_tabs_doNotSave. For example,
			// rows A checked, B unchecked and R read-only give doSave [A] and doNotSave [B, R].
			m_tabs_doSave     = new ArrayList<CTabItem>();
			m_tabs_doNotSave  = new ArrayList<CTabItem>();
			
			TableItem[] items = m_table.getItems();
			
			for (int i = 0; i < items.length; i++)
			{
				TableItem ti          = items[i];
				boolean isReadOnly    = false;
				CTabItem cTab         = (CTabItem)ti.getData();
				
				if (cTab instanceof FilterPolicyTab)
				{
					FilterPolicyTab tab = (FilterPolicyTab)cTab;
					isReadOnly      = tab.isReadOnly();
				}
				else if (cTab instanceof MonitorPolicyTab)
				{
					MonitorPolicyTab tab = (MonitorPolicyTab)cTab;
					isReadOnly      = tab.isReadOnly();
				}
				
				if (!isReadOnly && ti.getChecked())
				{
					m_tabs_doSave.add((CTabItem)ti.getData());
				}
				else
				{
					m_tabs_doNotSave.add((CTabItem)ti.getData());
				}
			}
			// okPressed sets the OK return code and closes the dialog once both lists are
			// complete.
			super.okPressed();
		}
		else if (buttonId == 18)// Select All
		{
			selectTableItems(true);
		}
		else if (buttonId == 19)// Deselect All
		{
			selectTableItems(false);
		}
	}
	
	
	
	/**
	 * Select/deselect all table items; read-only items stay unchecked
	 * @param select
	 */
	public void selectTableItems(boolean select)
	{
		// Needs m_table, so it works only after createDialogArea has run; it is first called
		// there, before the buttons exist.
		TableItem[] items = m_table.getItems();
		
		for (int i = 0; i < items.length; i++)
		{
			TableItem ti = items[i];
			boolean check = select;
			if (ti.getData() instanceof MonitorPolicyTab)
			{
				MonitorPolicyTab tab = (MonitorPolicyTab)ti.getData();
				if (tab.isReadOnly())
				{
					check = false;
				}
			}
			else if (ti.getData() instanceof FilterPolicyTab)
			{
				FilterPolicyTab tab = (FilterPolicyTab)ti.getData();
				if (tab.isReadOnly())
				{
					check = false;
				}
			}
			ti.setChecked(check);
		}
	}
	
	
	//------------------------------------------------
	// Handles the dialog's initial size/position
	//------------------------------------------------
	@Override
	protected Point getInitialSize()
	{
		// Starting size only; create then resizes the width to the preferred width at this height.
		return new Point(345, 420);
	}
	
	@Override
	public void widgetDisposed(DisposeEvent e)
	{
		try
		{
			m_compMain.dispose();
		}
		catch (Throwable t)
		{	
		}
	}
	
	/**
	 * Create Just Close, OK and Cancel buttons
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{	
		((GridLayout)parent.getLayout()).marginHeight = 0;
		((GridLayout)parent.getLayout()).marginBottom = 10;
		
		/* All tabs are read only, just allow "Just Close" */
		if (m_unsavedTabs.size() == m_readOnlyTabs.size())
		{
			// The sizes are equal when every dirty tab is read-only, and also when there are no
			// dirty tabs at all (0 == 0); in both cases no OK is offered and Just Close is the
			// default.
			createButton(parent, SaveDialog.JUST_CLOSE_ID, "Just Close", true);
			createButton(parent, IDialogConstants.CANCEL_ID,   IDialogConstants.CANCEL_LABEL, false);
		}
		else
		{
			// When at least one tab can be saved, OK becomes the default button and Just Close
			// stays available.
			createButton(parent, SaveDialog.JUST_CLOSE_ID, "Just Close", false);
			createButton(parent, IDialogConstants.OK_ID,   IDialogConstants.OK_LABEL,     true);
			createButton(parent, IDialogConstants.CANCEL_ID,   IDialogConstants.CANCEL_LABEL, false);
		}
	}
	
	
	/**
	 * Dialog Creator
	 */
	@Override
	public void create() 
	{
		// Once the shell exists, the width is set to the computed preferred width at the current
		// height; if that fails, the trace is printed and the dialog keeps its initial size.
		super.create();
		try
		{
			Point size = getShell().computeSize(SWT.DEFAULT, getShell().getSize().y);
			getShell().setSize(size);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
}//END: CLASS def....SaveDialog
