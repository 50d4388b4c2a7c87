/*
 * Runs a dialog that adds or edits one result host: a text field holds the host name, and a
 * checkable table holds its alias rows, each with an alias and an optional agent ID. The inner
 * TableProvider keeps a list of String[] pairs. It fills that list from the host object when
 * editing, and rebuilds it from the table items after every add, inline edit or delete, so
 * getAliases still answers after the widgets are disposed. A left mouse-down records which column
 * was hit. The table's selection listener then either refreshes the Delete button (column 0) or
 * opens an inline Text editor over the cell. Save is enabled only while the host name is non-empty
 * and at least one row exists.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Serves as its own ModifyListener for the host field and SelectionListener for the Add and Delete
 * buttons, and tells widgets apart by the String stored in their data.
 */
public class ResultHostDialog extends StatusDialog implements ModifyListener, SelectionListener
{
	private Composite 					m_mainComp 	    	= null;
	/**
	 * Only an exact match with EDIT loads the given host object; any other non-null value starts
	 * with empty names, and a null value throws in the constructor.
	 */
	private String 						m_actionType 		= null;
	//used for editing
	private String						m_origHostName 		= null;
	//user Input
	private String 						m_hostName 			= null;
	/**
	 * Stays null unless EDIT was requested with a non-null object, in which case TableProvider
	 * starts with no rows.
	 */
	private ResultHostTreeObject        m_hostObject        = null;

	//GUI Elements
	private Table	 					m_table 			= null;
	private TableViewer 				m_tableViewer 		= null;
	private TableProvider 				m_tableProvider 	= null;
	private GUIDisplayElements 			m_gui  			    = null;	
	private Button						m_del_btn 			= null;
	/**
	 * Written by the left-button mouse-down listener and read by the selection listener; -1 means
	 * the press fell to the right of the last column.
	 */
	private int 						m_colIndex 			= -1;
	
	//buttons and fields
	public static String 				ADD 			= "Add";
	public static String 				EDIT 			= "Edit";
	/**
	 * These keys are matched against getData() of the widget that fires an event, so they must
	 * equal the names given when the widgets are created.
	 */
	public static String 				ADD_BTN 		= "ADD_BTN";
	public static String 				DEL_BTN 		= "DEL_BTN";
	public static String 				HOST 			= "HOST";


	
	/**
	 * Parents the dialog on the active shell of Display.getCurrent(), so it must be constructed on
	 * the UI thread, where that call returns a display.
	 */
	public ResultHostDialog(String actionType, ResultHostTreeObject hostObject)
	{
		super(Display.getCurrent().getActiveShell());
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		setImage(null);
		setTitle("  "+actionType+ " Result Host");
		m_actionType = actionType;
		if (m_actionType.equals(EDIT) && hostObject != null)
		{
			m_hostObject = hostObject;
			m_origHostName = m_hostObject.getHostName();
			m_hostName = m_origHostName;
		} else 
		{
			m_origHostName = "";
			m_hostName = "";
		}
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		m_gui = new GUIDisplayElements();
		m_gui.centerShell(parent.getShell(), Display.getCurrent());

		m_mainComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 10;
		gl.marginTop = 5;
		m_mainComp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 590;
		gd.heightHint = 300;
		m_mainComp.setLayoutData(gd);
		
		// Pre-fills the field with the original name and registers this dialog as listener, so
		// every keystroke updates m_hostName through modifyText.
		m_gui.addInputFieldSingle(m_mainComp, HOST, "Result Host: ", m_origHostName, 1, 1, 1, 1, 60, this);
		
        Label alias = m_gui.addTextField(m_mainComp, null, "Incoming Hosts: ", 1, 1, 1, 1, BMUI.font_arial8);
        ((GridData) alias.getLayoutData()).verticalAlignment = SWT.TOP;
		
        Composite tableComp = new Composite(m_mainComp, SWT.NONE);
        gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        tableComp.setLayout(gl);
        tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // SWT.CHECK adds a checkbox to each row; deleteAlias deletes the checked rows, not the
        // highlighted ones.
        m_table = new Table(tableComp, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        m_table.setHeaderVisible(true);
        m_table.setLinesVisible(true);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_table.setLayout(gl);
	    GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2,1);
	    m_table.setLayoutData(gd_table);
	    
	    // Visual column indices are 0 for the checkbox, 1 for the alias and 2 for the agent ID;
	    // col2 is index 1 and col1 is index 2.
	    TableColumn col0 = new TableColumn(m_table, SWT.LEFT);
	    col0.setText("");
	    col0.setWidth(30);	    
	    TableColumn col2 = new TableColumn(m_table, SWT.LEFT);
	    col2.setText("Incoming Host Alias");
	    col2.setWidth(250);	
	    TableColumn col1 = new TableColumn(m_table, SWT.LEFT);
	    col1.setText("Agent ID (optional)");
	    col1.setWidth(250);	    	    
	    
		m_tableViewer = new TableViewer(m_table);
	    m_tableProvider = new TableProvider (m_tableViewer, m_hostObject);
	    m_tableViewer.setUseHashlookup(true);
	    m_tableViewer.setContentProvider(m_tableProvider);
		m_tableViewer.setLabelProvider(m_tableProvider);
		// getElements ignores its argument and returns the provider's current rows, so the
		// viewer's input is that array itself.
		m_tableViewer.setInput(m_tableProvider.getElements(null));
	    
		// One shared TableEditor is used, and each new selection disposes the previous Text before
		// a new one is placed.
		final TableEditor editor = new TableEditor(m_table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

	    m_table.addMouseListener(new MouseListener()
	    {
			public void mouseDoubleClick(MouseEvent e) {}
			public void mouseUp(MouseEvent e) {}
			public void mouseDown(MouseEvent e) 
			{
				// Only button 1 updates the column, so a right-click leaves the value from the
				// last left-click.
				if (e.button == 1)
				{
					Table t = (Table) e.getSource();
					m_colIndex = getColumnIndex (t, e.x);
				}
			}
		});
	    m_table.addSelectionListener(new SelectionAdapter()
	    {
			public void widgetSelected(SelectionEvent e) 
			{
				Control oldEditor = editor.getEditor();
				if (oldEditor != null) 
				{
					oldEditor.dispose();
				}
				TableItem item = (TableItem) e.item;
				// With no item, or a press outside every column, the old editor is closed and
				// nothing else happens.
				if (item == null || m_colIndex < 0)
					return;
				
				// Column 0 holds the checkbox, which is not text-editable; a click there may have
				// toggled a check, so the Delete button state is re-evaluated instead.
				if (m_colIndex == 0)
				{
					checkDelBtnStatus();
					return;
				}
				
				final Text newEditor = new Text(m_table, SWT.NONE);
				newEditor.setText(item.getText(m_colIndex));
				newEditor.addModifyListener(new ModifyListener()
				{
					public void modifyText(ModifyEvent me) 
					{
						Object obj = me.getSource();
						if (obj instanceof Text)
						{
							// Compares the cell text with the trimmed editor text. Typing "web "
							// over "web" gives equal strings, so no update is made.
							String text_old = editor.getItem().getText(editor.getColumn());
							String text_new = ((Text)editor.getEditor()).getText().trim();
							if (!text_old.equals(text_new))
							{
								editor.getItem().setText(editor.getColumn(), text_new);
								// editAlias writes the same text into the item again and rebuilds
								// the provider's rows, and only then is the Save state checked.
								editAlias (m_table.indexOf(editor.getItem()), editor.getColumn(), text_new);
								checkSaveBtnStatus();
							}
						}
					}
				});
				newEditor.selectAll();
				newEditor.setFocus();
				editor.setEditor(newEditor, item, m_colIndex);
			}
		});
	    
		m_gui.addButton(tableComp, ADD_BTN, " Add ", true, this);
		m_del_btn = m_gui.addButton(tableComp, DEL_BTN, " Delete ", false, this);
	    return m_mainComp;
	}

	/**
	 * Collects the checked rows in ascending order, and the provider removes them in one
	 * Table.remove call. With no rows checked, the list is empty and only the rebuild runs.
	 */
	public void deleteAlias()
	{
		List<Integer> selIndices = new ArrayList<Integer>();
		
		int total = m_table.getItemCount();
		for (int i = 0; i < total; i++)
		{
			TableItem ti = m_table.getItem(i);
			if (ti.getChecked())
				selIndices.add(i);
		}
		
		m_tableProvider.remove(selIndices);
	}
	
	public void addAlias()
	{
		// The alias dialog gets the current host name. A return value of 0 is the OK button's id.
		// Its result is read as [agentID, alias], where the agent ID may be null.
		ResultHostAliasDialog dialog = new ResultHostAliasDialog(ResultHostAliasDialog.ADD, m_hostName);
		dialog.setBlockOnOpen(true);
		int value = dialog.open();
		if (value == 0)
		{
			List<String> result = dialog.getResult();
			m_tableProvider.add(result);
		}
	}

	public void editAlias (int rowIndex, int m_colIndex, String text)
	{
		m_tableProvider.edit (rowIndex, m_colIndex, text);
	}

	//finds the column under the given x position, -1 if none
	public int getColumnIndex (Table t, int position)
	{
		int colIndex = -1;
		int start = 0, end = 0;
		
		Map<Integer,Integer> m = new LinkedHashMap<Integer,Integer>();
		 
		TableColumn [] colList = t.getColumns();
		for (int index = 0; index < t.getColumnCount(); index++)
		{
			m.put (index, colList[index].getWidth());
		}
		
		// Adds up column widths left to right and picks the first column whose [start, end] range
		// holds the x position. With widths 30, 250 and 250: x=10 gives 0, x=100 gives 1
		// (30..280), x=300 gives 2 (280..530), and x=600 gives -1. Both ends are inclusive, so
		// x=30 resolves to column 0.
		for (int index = 0; index < m.size(); index++)
		{
			if (index > 0)
				start += Integer.valueOf(m.get(index-1).toString()).intValue();
			
			end = start+Integer.valueOf(m.get(index).toString()).intValue();
			
			if (position >= start && position <= end)
			{
				colIndex = index;
				break;
			}
		}
		return colIndex;
	}
	
	/**
	 * Delete is enabled while at least one row is checked.
	 */
	public void checkDelBtnStatus()
	{
		boolean enable = false;
		
		TableItem [] items = m_table.getItems();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].getChecked())
			{
				enable = true;
				break;
			}
		}
		m_gui.enableField(m_del_btn, enable);
	}
	
	/**
	 * Button id 0 is the OK button created as "Save" in createButtonsForButtonBar.
	 */
	public void checkSaveBtnStatus()
	{
		if (m_hostName != null && m_hostName.length() > 0 && m_table.getItems().length > 0)
			getButton(0).setEnabled(true);
		else
			getButton(0).setEnabled(false);
	}
	
	protected void createButtonsForButtonBar(Composite parent) 
	{
		// Save starts disabled even when editing an existing host; it is enabled only after a
		// change triggers checkSaveBtnStatus.
		Button b = createButton(parent, OK, "Save", true);
		b.setEnabled(false);
		createButton(parent, CANCEL, "Cancel", false);
	}
    
	/**
	 * Calls the superclass okPressed and cancelPressed directly, so the overrides below that
	 * dispose m_mainComp are not reached from here.
	 */
	protected void buttonPressed(int buttonId) 
	{
		if (buttonId == OK) 
			super.okPressed();
		else  
			super.cancelPressed();
	}
	
	protected void cancelPressed() 
	{
		// Any exception from disposing the area is ignored so that closing still proceeds.
		try	{ m_mainComp.dispose(); } catch (Exception e2) { }
		super.cancelPressed();
	}
	
	protected void okPressed() 
	{
		try	{ m_mainComp.dispose(); } catch (Exception e2) { }
		super.okPressed();
	}
	
	//Getter Methods
	public String getHostName() { return m_hostName; }
	/**
	 * Reads only the provider's list and no widgets, so it can be called after the dialog has
	 * closed.
	 */
	public List<String> getAliases() { return m_tableProvider.getResult(); }
	
	//Table Provider
	private class TableProvider implements IStructuredContentProvider, ITableLabelProvider
	{
		private TableViewer m_tv 	   = null;
		private ResultHostTreeObject m_hostObj = null;
	    /**
	     * Each entry is [agentID, alias], which is the reverse of the table's column order (1 =
	     * alias, 2 = agent ID).
	     */
	    private List <String[]> 	m_elements = new ArrayList <String[]>();
		
		public TableProvider(TableViewer tv, ResultHostTreeObject hostObject)
		{
			m_tv = tv;
			m_hostObj = hostObject;
			init();
		}
		
		/**
		 * Copies each alias child of the host object into a pair; with no host object or no
		 * aliases, the list stays empty.
		 */
		public void init()
		{
			//convert the tree to table
			if (m_hostObj != null && m_hostObj.getAliases().size() > 0)
			{
				List<ResultHostTreeObject> children = m_hostObj.getAliases();
				Iterator<ResultHostTreeObject> it = children.iterator();
				while (it.hasNext())
				{
					ResultHostTreeObject mto = it.next();
					String [] list = new String[2];
					list[0] = mto.getAgentID();
					list[1] = mto.getAliasName();
					m_elements.add(list);
				}
			}
		}
		
		/**
		 * Rebuilds the list in table row order, taking column 2 into slot 0 and column 1 into slot
		 * 1, so the list always mirrors what the table shows.
		 */
		public void update()
		{
			m_elements.clear();		
			TableItem [] items = m_tv.getTable().getItems();
            for (int i = 0; i < items.length; i++)
            {
            	TableItem ti = items [i];
            	String [] list = new String[2];
            	list[0] = ti.getText(2);
            	list[1] = ti.getText(1);
            	m_elements.add(list);
            }
		}

		public void add (List<String> result)
		{
        	// Appends the new row after the last existing one. result.get(0) is the agent ID and
        	// result.get(1) is the alias.
        	TableItem ti = new TableItem (m_tableViewer.getTable(), SWT.NONE, m_tableViewer.getTable().getItemCount());
        	String agentID = result.get(0);
        	String alias = result.get(1);
        	ti.setText(1, alias);
        	// A null agent ID is shown and stored as an empty string, which getResult later treats
        	// as "no agent".
        	if (agentID == null) 
        		agentID = "";
        	ti.setText(2, agentID);
        	update();
		}
		
		public void edit (int rowIndex, int colIndes, String text)
		{
        	TableItem ti = m_tableViewer.getTable().getItem(rowIndex);
        	ti.setText(colIndes, text);
        	update();
		}
		
		/**
		 * Unboxes the indices into the int[] form that Table.remove expects, then resyncs the list
		 * with the remaining rows.
		 */
		public void remove (List<Integer> selIndices)
		{
			int [] indices = new int [selIndices.size()];
			for (int i = 0; i < selIndices.size(); i++)
			{
				int index = selIndices.get(i);
				indices [i] = index;
			}
			m_tableViewer.getTable().remove(indices);
			update();
		}
		
		//Content Provider Methods
		public Object[] getElements(Object inputElement) 
		{
			if (m_elements == null)
				return null;
			return m_elements.toArray();
		}
		public void dispose() { }
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

		//Label Provider Methods
		public Image getColumnImage(Object element, int columnIndex) { return null; }
		/**
		 * Column 0 returns null, so the checkbox column shows no text. For pairs, column 1 shows
		 * slot 1 (alias) and column 2 shows slot 0 (agent ID).
		 */
		public String getColumnText (Object element, int columnIndex)
		{
			String result = null;
			if (element instanceof ResultHostTreeObject)
			{
				ResultHostTreeObject mto = (ResultHostTreeObject)element;
				switch (columnIndex)
				{
					case 1: result = mto.getAliasName (); break;
					case 2: result = mto.getAgentID(); break;
				}
			} else if (element instanceof String[])
			{
				String [] elem = (String[]) element;
				switch (columnIndex)
				{
					case 1: try { result = elem[1]; } catch (Throwable e) {} break;
					case 2: try { result = elem[0]; } catch (Throwable e) {} break;
				}
			}
			return result;
		}
		
		/**
		 * Encodes each pair as "agentID|alias" when an agent ID is present, and otherwise as the
		 * alias alone. ["42","web"] gives "42|web", and ["","web"] gives "web".
		 */
		public List<String> getResult()
		{
			StringBuffer sb = null;
			List<String> list = new ArrayList<String>();
			Iterator<String[]> it = m_elements.iterator();
			while (it.hasNext())
			{
				String [] strList = it.next();
				sb = new StringBuffer();
				if (strList[0] != null && strList[0].length() > 0 )
					sb.append(strList[0]).append('|').append(strList[1]);
				else 
					sb.append(strList[1]);
				list.add(sb.toString());
			}
			return list;
		}
		
		public void addListener(ILabelProviderListener listener) 	{ }
		public boolean isLabelProperty(Object element, String property) { return false; }
		public void removeListener(ILabelProviderListener listener) { }
	}
	
	//Listeners
	public void modifyText(ModifyEvent e) 
	{
		Object obj = e.getSource();
		if (obj instanceof Text)
		{
			Text field = (Text) obj;
			String name = (String) field.getData();
			
			// The Text's data must be a non-null String, because equals is called on it.
			if (name.equals(HOST)) 
				m_hostName = field.getText().trim();
			
			checkSaveBtnStatus();
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) 
	{

	}

	public void widgetSelected(SelectionEvent e) 
	{
		Object obj = e.getSource();
		if (obj instanceof Button)
		{
			Button btn = (Button) obj;
			String name = (String) btn.getData();
			
			// Adding can create the first row, so Save is re-checked. Deleting removes checked
			// rows, so both buttons are re-checked.
			if (name.equals(ADD_BTN)) 
			{
				addAlias();
				checkSaveBtnStatus();
			} 
			else if (name.equals(DEL_BTN)) 
			{
				deleteAlias();
				checkDelBtnStatus();
				checkSaveBtnStatus();
			}
		}
	}
}
