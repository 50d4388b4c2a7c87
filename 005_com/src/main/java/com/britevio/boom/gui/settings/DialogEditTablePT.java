/*
 * Edits one predefined tab in a resizable dialog: its name, view, browser type, active/closed
 * mode, closability, sort column and direction, column order and widths, and filters. The
 * constructor copies the tab's values into fields and its columns into clones, or loads default
 * columns when no tab is given. Widget listeners on this same object keep those fields in step
 * with the controls. Column moves and edits act on the clones and on the table rows that carry
 * them, and reSortColumList and refreshTable rebuild the rows after each move. Only Apply writes
 * the fields, clones and filter map back, into the given tab or into a newly built one that
 * getPredefinedTab returns.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog registers itself as the dispose, modify and selection listener of its own controls.
 * Each handler tells the controls apart by the string key stored with setData, so every key
 * constant below must stay unique among controls of the same widget type.
 */
public class DialogEditTablePT extends StatusDialog  implements DisposeListener, ModifyListener, SelectionListener
{
	/**
	 * Holds this dialog so the anonymous menu listener in addContentMenu can pass it on, because
	 * inside that class "this" is the listener.
	 */
	private DialogEditTablePT m_instance = null;
	private Shell m_parentShell = null;
	/**
	 * The tab being edited, or null in add mode until Apply builds a new one.
	 */
	private PredefinedTab m_predefinedTab = null;

	private Composite m_comp = null;
	private CCombo m_viewID_cbo = null;
	private CCombo m_browserType_cbo = null;
	private CCombo m_col_cbo = null;
	private CCombo m_dir_cbo = null;
	private Text m_tabName_field = null;
	private Button m_showActive_radio = null;
	private Button m_showClosed_radio = null;
	private Button m_allowToCloseTab_chb = null;
	private Table m_tbl = null;
	private Button m_btn_up = null;
	private Button m_btn_down = null;
	private Button m_btn_edit = null;
	private Button m_btn_reload = null;

	private Button m_btn_edit_filter = null;

	/**
	 * Set once in the constructor and chooses between the add and edit paths in restore and
	 * buttonPressed.
	 */
	private boolean m_isNew = false;
	private boolean m_isCloseable = true;
	/**
	 * True shows active indications and false shows closed ones; both radio handlers write this
	 * one flag.
	 */
	private boolean m_showActive = true;
	
	private String m_viewID = UISettings.MSG_VIEW1;
	private String m_tabName = "";
	private String m_col = "Time";
	private String m_dir = UISettings.DOWN;
	/**
	 * 0 stands for "Normal" and any other value for "Maintenance", matching the browser-type
	 * combo.
	 */
	private int m_browserType = 0;
	
	/**
	 * Tag stored as the column table's data; both updateTableItem overloads act only on a table
	 * carrying it.
	 */
	public static String TABLE_PT_CS = "TABLE_PT_CS";

	private static String VIEW_ID = "VIEW_ID";
	private static String TAB_NAME = "TAB_NAME";
	private static String SHOW_ACTIVE = "SHOW_ACTIVE";
	private static String SHOW_CLOSED = "SHOW_CLOSED";

	private static String CLOSABLE = "CLOSABLE";
	private static String COL = "COL";
	private static String DIR = "DIR";
	private static String BROWSER_TYPE = "BROWSER_TYPE";

	private static String BTN_UP = "BTN_UP";
	private static String BTN_DOWN = "BTN_DOWN";
	private static String BTN_EDIT_COLSETTINGS = "BTN_EDIT_COLSETTINGS";
	private static String BTN_RELOAD = "BTN_RELOAD";
	private static String BTN_EDIT_FILTER = "BTN_EDIT_FILTER";
	
	private static String LIST_FILTERS = "LIST_FILTERS";

	private List m_filterList = null;
	/**
	 * Working filters keyed by EventFilter.toString(), so two filters with equal strings keep only
	 * the last one put.
	 */
	private Map<String, EventFilter> m_filters = null;

	/**
	 * Working column copies in row order; table rows reference these same objects, so editing a
	 * row edits the list entry.
	 */
	private java.util.List<TblColumn> m_colSorted_clones = null;

	/**
	 * Column names for the sort combo, in the order given by EventStorageUtils.defaultColumnOrder.
	 */
	private String[] m_colList4Combo_sorted = null;


	/**
	 * A null predefinedTab opens the dialog in add mode; otherwise all values are read from the
	 * tab and the tab itself is changed only on Apply.
	 */
	public DialogEditTablePT(Shell parentShell, PredefinedTab predefinedTab)
	{
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);

		m_parentShell = parentShell;
		m_instance = this;

		m_predefinedTab = predefinedTab;

		m_filters = new HashMap<String, EventFilter>();

		m_colSorted_clones = new ArrayList<TblColumn>();

		// Edit mode: copy every value so Cancel or Reload can leave the tab unchanged.
		if (m_predefinedTab != null)
		{
			setTitle(" Edit Predefined Tab");
			m_isNew = false;

			m_viewID = m_predefinedTab.getViewID();
			m_isCloseable = m_predefinedTab.getClosable();
			m_tabName = m_predefinedTab.getName();
			m_showActive = m_predefinedTab.getShowActive();
			m_browserType = m_predefinedTab.getType();

			m_col = m_predefinedTab.getSortCol();
			// A missing sort column or direction falls back to "Time" and DOWN, the same defaults
			// used in add mode.
			if (m_col == null) m_col = "Time";

			m_dir = m_predefinedTab.getSortDir();
			if (m_dir == null) m_dir = UISettings.DOWN;

			// Columns are cloned one by one so moves and width edits in this dialog do not touch
			// the tab's own column objects before Apply.
			java.util.List<TblColumn> colSorted = m_predefinedTab.getColumnsSorted();
			for (int i = 0; i < colSorted.size(); i++)
			{
				TblColumn col = colSorted.get(i);
				TblColumn col_clone = col.clone(col);
				m_colSorted_clones.add(col_clone);
			}

			// Each stored TblFilter is rebuilt as an EventFilter, the form the filter list and
			// filter dialog work with here.
			Map<String,TblFilter> filters = m_predefinedTab.getFilters();
			if (filters != null)
			{
				Iterator<String> it = filters.keySet().iterator();
				while (it.hasNext())
				{
					String name = it.next();
					TblFilter filter = filters.get(name);

					EventFilter ef = new EventFilter(filter.getLabelOrName(), filter.getColumnName(), filter.getPattern(), filter.caseSensitive(),
					filter.getMode().intValue(), null, filter.isLocked(), filter.getAvailability().intValue(), filter.getKPIs().intValue(), filter.isNot());
					m_filters.put(ef.toString(), ef);
				}
			}
		}
		else
		{
			setTitle(" Add Predefined Tab");
			m_isNew = true; 

			// Add mode starts from the default column set, already sorted.
			m_colSorted_clones = IndicationBrowserSettings.getSetOfDefaultColumnsSorted();
		}

		// For each column ID in default order, search the name-to-ID map for the name with that
		// ID. Example: if defaultColumnOrder is {4, 1}, slot 0 gets the name mapped to 4 and slot
		// 1 the name mapped to 1. An ID with no matching name leaves its slot null.
		m_colList4Combo_sorted = new String[EventStorageUtils.defaultColumnOrder.length];

		int[] defaultColOrder = EventStorageUtils.defaultColumnOrder;
		for (int i = 0; i < defaultColOrder.length; i++)
		{
			int pos = i;
			int colID = defaultColOrder[i];

			Iterator<String> it = EventStorageUtils.m_columnMap.keySet().iterator();
			while (it.hasNext())
			{
				String colName = it.next();
				int id = EventStorageUtils.m_columnMap.get(colName).intValue();
				if (colID == id)
				{
					m_colList4Combo_sorted[pos] = colName;
					break;
				}
			}
		}
	}
	
	/**
	 * Builds the controls from top to bottom in a two-column grid, seeding each from the fields
	 * the constructor filled. The button states are checked only at the end, because
	 * checkBtnStatus reads all three column buttons and they must exist by then.
	 */
	protected Control createDialogArea(Composite parent)
	{
		GUIDisplayElements gui = new GUIDisplayElements();

		m_comp = new Composite(parent, SWT.NONE);
	
		GridLayout gl = new GridLayout(2, false);
		gl.marginTop = 10;
		gl.marginLeft = 10;
		gl.marginRight = 10;
		gl.horizontalSpacing = 10;
		gl.horizontalSpacing = 10;
		m_comp.setLayout(gl);
		
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_comp.addDisposeListener(this);

		//         parent, data, labelText, value, lh, lv, th, tv, tw, listener
		m_tabName_field = gui.addInputFieldSingle(
		m_comp,
		TAB_NAME,
		"Name: ",
		m_tabName,
		1,
		1,
		0,
		0,
		300,
		this);
	
		m_viewID_cbo = gui.addDropDown(
		m_comp,
		VIEW_ID,
		"ViewID: ",
		new String[] { UISettings.MSG_VIEW1, UISettings.MSG_VIEW2 },
		m_viewID,
		"Select View",
		1,
		1,
		0,
		0,
		this);

		m_browserType_cbo = gui.addDropDown(
		m_comp,
		BROWSER_TYPE,
		"Browser Type: ",
		new String[] { "Normal", "Maintenance" },
		m_browserType == 0 ? "Normal" : "Maintenance",
		"",
		1,
		1,
		0,
		0,
		this);
		(((GridData) m_browserType_cbo.getLayoutData()).horizontalAlignment) = SWT.BEGINNING;


		Group showActiveClosed_grp = new Group(m_comp, SWT.NONE);
		showActiveClosed_grp.setText("Show Indications");

		showActiveClosed_grp.setLayout(new GridLayout(2, false));
		showActiveClosed_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		// The two radio buttons start opposite each other from the single m_showActive flag.
		m_showActive_radio = gui.addRadioButton(showActiveClosed_grp, SHOW_ACTIVE, "Show Active", m_showActive, 1, 1, 0, 0, this);
		m_showClosed_radio = gui.addRadioButton(showActiveClosed_grp, SHOW_CLOSED, "Show Closed", !m_showActive, 1, 1, 0, 0, this);

		Group sorting_grp = new Group(m_comp, SWT.NONE);
		sorting_grp.setText("Table Sorting");
	
		sorting_grp.setLayout(new GridLayout(4, false));
		sorting_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		// The values of the sort combos reach m_col and m_dir only through widgetSelected.
		m_col_cbo = gui.addDropDown(sorting_grp, COL, "Column: ", m_colList4Combo_sorted, m_col, "", 1, 1, 0, 0, this);
		m_dir_cbo = gui.addDropDown(sorting_grp, DIR, null, new String[] { UISettings.UP, UISettings.DOWN }, m_dir, "", 1, 1, 0, 0, this);




		m_allowToCloseTab_chb = gui.addCheckbox(m_comp, CLOSABLE, "Allow to close Tab", m_isCloseable, 2, 1, 0, this);




		Group grp_colSettings = new Group(m_comp, SWT.SHADOW_IN);
		grp_colSettings.setText("Column Settings");
	
		grp_colSettings.setLayout(new GridLayout(2, false));
		grp_colSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		m_tbl = new Table(grp_colSettings, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		m_tbl.setHeaderVisible(true);
		m_tbl.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		gd.widthHint = 350;
		gd.heightHint = 140;
		m_tbl.setLayoutData(gd);

		// The tag lets updateTableItem recognise this table.
		m_tbl.setData(TABLE_PT_CS); // table identification

		// Three columns: one-based position, column name and width in pixels.
		TableColumn col0 = new TableColumn(m_tbl, SWT.CENTER);
		col0.setText(IndicationBrowserSettings.POSITION);
		col0.setWidth(60);

		TableColumn col1 = new TableColumn(m_tbl, SWT.LEFT);
		col1.setText("Name");
		col1.setWidth(170);

		TableColumn col2 = new TableColumn(m_tbl, SWT.RIGHT);
		col2.setText("Width");
		col2.setWidth(50);

		m_tbl.addSelectionListener(this);

		// add a context menu to the table
		TableViewer tv = new TableViewer(m_tbl);
		// Gives the table a right-click menu for setting column widths.
		this.addContentMenu(tv);

		// fill the table
		fillTable();

		// Preselect the first row so the Up, Down and Edit buttons start in a usable state.
		if (m_tbl.getItemCount() > 0)
		{
			m_tbl.setSelection(0);
		}

		m_btn_up = 
		gui.addButton(
		grp_colSettings,
		BTN_UP,
		"Up",
		false,
		80,
		60,
		0,
		this);
		m_btn_up.setToolTipText("Move column one position up");
		gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = 80;
		m_btn_up.setLayoutData(gd);



		m_btn_down = 
		gui.addButton(
		grp_colSettings,
		BTN_DOWN,
		"Down",
		false,
		80,
		60,
		0,
		this);
		m_btn_down.setToolTipText("Move colum one position down");
		m_btn_down.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));


		m_btn_edit = 
		gui.addButton(
		grp_colSettings,
		BTN_EDIT_COLSETTINGS,
		" Edit... ",
		true,
		80,
		60,
		0,
		this);
		m_btn_edit.setToolTipText("Edit column settings");
		m_btn_edit.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));


		m_btn_reload = 
		gui.addButton(
		grp_colSettings,
		BTN_RELOAD,
		" Reload ",
		true,
		80,
		60,
		0,
		this);
		m_btn_reload.setToolTipText("Reload column settings");
		m_btn_reload.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));




		Group grp_filters = new Group(m_comp, SWT.SHADOW_IN);
		grp_filters.setText("Filters");

		grp_filters.setLayout(new GridLayout(2, false));
		grp_filters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		m_filterList = new List(grp_filters, SWT.BORDER | SWT.V_SCROLL);
		m_filterList.setData(LIST_FILTERS);

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 300;
		gd.heightHint = 90;
		m_filterList.setLayoutData(gd);

		// Filter names come from a HashMap, so their order in the list is not defined.
		if (m_filters != null)
		{
			Iterator<String> it = m_filters.keySet().iterator();
			while (it.hasNext())
			{
				String filterName = it.next();
				EventFilter ef = m_filters.get(filterName);
				m_filterList.add(ef.getLabelOrName());
			}
		}

		m_filterList.addSelectionListener(this);

		m_btn_edit_filter =
		gui.addButton(
		grp_filters,
		BTN_EDIT_FILTER,
		" Edit... ",
		true,
		80,
		60,
		0,
		this);
		m_btn_edit_filter.setToolTipText("Edit...");
		gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = 70;
		m_btn_edit_filter.setLayoutData(gd);     




		// Runs last so that every button it enables or disables has been created.
		checkBtnStatus();

		return parent;
	}


	/**
	 * Adds a right-click menu to the table's control. Because remove-all-when-shown is true, the
	 * menu is emptied before each showing and the listener adds a new SetColWidthAction bound to
	 * the current table and dialog.
	 */
	public void addContentMenu(TableViewer tableViewer)
	{
		final MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);

		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);

		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(final IMenuManager manager)
			{
				try
				{
					manager.add(new SetColWidthAction(m_parentShell, m_tbl, m_instance));
				}
				catch (RuntimeException e)
				{
					// A failure while building the menu entry is logged instead of reaching SWT's
					// event loop.
					RTLogger.print(4, "", e);
				}
			}
		});
	}

	/**
	 * fill the table for column selection and sorting
	 *
	 */
	public void fillTable()
	{
		for (int i = 0; i < m_colSorted_clones.size(); i++)
		{
			TblColumn col_clone = m_colSorted_clones.get(i);

			TableItem item = new TableItem(m_tbl, SWT.NONE);

			int pos = col_clone.getPosition();

			item.setText(new String[] { "" + (pos + 1), col_clone.getName(), "" + col_clone.getWidth() });
			item.setData(IndicationBrowserSettings.POSITION, Integer.valueOf(i));
			item.setData(IndicationBrowserSettings.OBJECT, col_clone);
		}
	}

	/**
    * update table item of column selection in attribute table
    *
    * @param table 
    * @param selItem 
    * @param obj 
    */
	public void updateTableItem(Table table, TableItem selItem, Object obj)
	{
		if (table == null || table.isDisposed() || selItem == null || obj == null) return;

		// The table's data is its type tag, so a table without a tag or with another tag is left
		// alone.
		String tableType = (String) table.getData();
		if (tableType == null || tableType.length() == 0) return;

		int selIndex = table.getSelectionIndex();

		if (tableType.equals(TABLE_PT_CS))
		{
			if (obj instanceof TblColumn)
			{
				TblColumn col = (TblColumn) obj;
				int colWidth = col.getWidth();

				selItem.setText(2, "" + colWidth);

				table.update();

				if (table.getItemCount() > selIndex)
				{
					table.setSelection(selIndex);
				}      
				else if (table.getItemCount() > 0)
				{
					table.setSelection(0);
				}
			}
		}
	}

	/**
    * update table items (after filling)
    *
    * @param table 
    * @param selItems 
    */
	public void updateTableItem(Table table, TableItem[] selItems)
	{
		if (table == null || table.isDisposed() || selItems == null || selItems.length == 0) return;

		String tableType = (String) table.getData();
		if (tableType == null || tableType.length() == 0) return;

		int selIndex = table.getSelectionIndex();

		if (tableType.equals(TABLE_PT_CS))
		{
			for (int i = 0; i < selItems.length; i++)
			{
				TableItem ti = selItems[i];

				TblColumn col = (TblColumn) ti.getData(IndicationBrowserSettings.OBJECT);

				if (col != null)
				{
					ti.setText(0, "" + col.getPosition());
					ti.setText(1, "" + col.getName());
					ti.setText(2, "" + col.getWidth());
				}
			}

			table.update();

			if (table.getItemCount() > selIndex)
			{
				table.setSelection(selIndex);
			}      
			else if (table.getItemCount() > 0)
			{
				table.setSelection(0);
			}

		 return;
		}
	}

	/**
    * update table items
    *
    * @param keepSelection whether the previous selection is restored after filling
    */
	public void refreshTable(boolean keepSelection)
	{
		int selIndex = m_tbl.getSelectionIndex();

		// remove all table items, create new items for each column
		m_tbl.removeAll();

		for (int i = 0; i < m_colSorted_clones.size(); i++)
		{
			TblColumn col_clone = m_colSorted_clones.get(i);

			TableItem item = new TableItem(m_tbl, SWT.NONE);

			int pos = col_clone.getPosition();

			item.setText(new String[] { "" + (pos + 1), col_clone.getName(), "" + col_clone.getWidth() });
			item.setData(IndicationBrowserSettings.POSITION, Integer.valueOf(i));
			item.setData(IndicationBrowserSettings.OBJECT, col_clone);
		}

		if (keepSelection)
		{
			// just select the same index as before
			if (selIndex == -1)
			{
				if (m_tbl.getItemCount() > 0)
				{
					m_tbl.setSelection(0);
				}
			}
			else
			{
				if (m_tbl.getItemCount() > selIndex)
				{
					m_tbl.setSelection(selIndex);
				}      
				else if (m_tbl.getItemCount() > 0)
				{
					m_tbl.setSelection(0);
				}
			}
		}
	}

	/**
	 * restore the original selection settings
	 *
	 */
	private void restore()
	{
		if (!m_isNew)
		{
			m_viewID = m_predefinedTab.getViewID();
			m_isCloseable = m_predefinedTab.getClosable();
			m_tabName = m_predefinedTab.getName();
			m_showActive = m_predefinedTab.getShowActive();
			m_browserType = m_predefinedTab.getType();

			m_col = m_predefinedTab.getSortCol();
			if (m_col == null) m_col = "Time";

			m_dir = m_predefinedTab.getSortDir();
			if (m_dir == null) m_dir = UISettings.DOWN;

			// Cleared and refilled in place, because the table rows are rebuilt from this same
			// list right after.
			m_colSorted_clones.clear();

			java.util.List<TblColumn> colSorted = m_predefinedTab.getColumnsSorted();
			for (int i = 0; i < colSorted.size(); i++)
			{
				TblColumn col = colSorted.get(i);
				TblColumn col_clone = col.clone(col);
				m_colSorted_clones.add(col_clone);
			}

			m_tabName_field.setText(m_tabName);
			m_viewID_cbo.setText(m_viewID);
			m_browserType_cbo.select(m_browserType == 0 ? 0 : 1);
			m_showActive_radio.setSelection(m_showActive);
			m_showClosed_radio.setSelection(!m_showActive);
			m_allowToCloseTab_chb.setSelection(m_isCloseable);
			m_col_cbo.setText(m_col);
			m_dir_cbo.setText(m_dir);

			refreshTable(true);
		}
		else
		{
			m_viewID_cbo.select(0); //default value
			m_viewID = UISettings.MSG_VIEW1;
			m_tabName_field.setText("");      
			m_browserType_cbo.select(0); //default value
			m_browserType = 0;
			m_showActive = true;
			m_showActive_radio.setSelection(true); //default value 
			m_showClosed_radio.setSelection(false); //default value 
			m_col = "Time"; //default value
			m_dir = UISettings.DOWN; //default value
			m_col_cbo.setText(m_col);
			m_dir_cbo.setText(m_dir);
			m_allowToCloseTab_chb.setSelection(true); //default value
			m_isCloseable = true;

			m_tbl.removeAll();
			m_colSorted_clones = IndicationBrowserSettings.getSetOfDefaultColumnsSorted();
			refreshTable(true);
		}
	}

	/**
    * activate/disable buttons
    *
    */
	public void checkBtnStatus()
	{
		int[] sel = m_tbl.getSelectionIndices();

		// check if no selection
		if (sel.length <= 0)
		{
			m_btn_up.setEnabled(false);
			m_btn_down.setEnabled(false);
			m_btn_edit.setEnabled(false);
		}
		else if (sel.length == 1)
		{
			int index = sel[0];
			// check if invalid
			if (index == -1)
			{ 
				m_btn_up.setEnabled(false);
				m_btn_down.setEnabled(false);
				m_btn_edit.setEnabled(false);
			}
			// check if first item
			else if (index == 0)
			{
				m_btn_up.setEnabled(false);
				m_btn_down.setEnabled(true);
				m_btn_edit.setEnabled(true);			
			}
			// check if last item
			else if (index == m_tbl.getItemCount() - 1)
			{
				m_btn_up.setEnabled(true);
				m_btn_down.setEnabled(false);
				m_btn_edit.setEnabled(true);
		  }
			// there is an item before and after the item
			else
			{
				m_btn_up.setEnabled(true);
				m_btn_down.setEnabled(true);
				m_btn_edit.setEnabled(true);
			}
		}
		else
		{
			m_btn_up.setEnabled(false);
			m_btn_down.setEnabled(false);
			m_btn_edit.setEnabled(false);
		}
	}


	/**
    * move a table item one position up
    *
    */
	public void moveTableItemUp()
	{
		int selIndex = m_tbl.getSelectionIndex();

		// The first row cannot move up. This check runs before the -1 check, but a -1 index falls
		// through to it.
		if (selIndex == 0)
		{
			return;
		}

		//the item which is aimed for
		int newIndex = selIndex - 1;

		// check for invalid selection
		if (selIndex == -1)
		{
			// just re-activate/de-activate buttons
			checkBtnStatus();
			return;
		}

		// get selected item
		TableItem ti1 = m_tbl.getItem(selIndex);
		TblColumn col1 = (TblColumn) ti1.getData(IndicationBrowserSettings.OBJECT);
		col1.setPosition(newIndex);

		// get column at position in list
		TableItem ti2 = m_tbl.getItem(newIndex);
		TblColumn col2 = (TblColumn) ti2.getData(IndicationBrowserSettings.OBJECT);
		col2.setPosition(selIndex);

		reSortColumList();
		refreshTable(false);

		m_tbl.setSelection(newIndex);
	}

	/**
    * move a table item one position down
    *
    */
	public void moveTableItemDown()
	{
		int selIndex = m_tbl.getSelectionIndex();

		// The last row cannot move down. With an empty table this also catches the -1 index,
		// because the item count minus one is -1 as well.
		if (selIndex == m_tbl.getItemCount() - 1)
		{
			return;
		}

		//the item which is aimed for
		int newIndex = selIndex + 1;

		// check for invalid selection
		if (selIndex == -1)
		{
			// just re-activate/de-activate buttons
			checkBtnStatus();
			return;
		}

		// get selected item
		TableItem ti1 = m_tbl.getItem(selIndex);
		TblColumn col1 = (TblColumn) ti1.getData(IndicationBrowserSettings.OBJECT);
		col1.setPosition(newIndex);

		// get column at position in list
		TableItem ti2 = m_tbl.getItem(newIndex);
		TblColumn col2 = (TblColumn) ti2.getData(IndicationBrowserSettings.OBJECT);
		col2.setPosition(selIndex);

		reSortColumList();
		refreshTable(false);

		m_tbl.setSelection(newIndex);
	}

	/**
    * Edit column settings
    *
    */
	private void editTableItem()
	{
		String tableType = (String) m_tbl.getData();
		
		// get selected items, empty if no selection
		TableItem[] selection = m_tbl.getSelection();

		if (selection.length > 0)
		{
			TableItem selectedItem = selection[0];		
			TblColumn tblCol = (TblColumn) selectedItem.getData(IndicationBrowserSettings.OBJECT);

			DialogEditTableColSettings dialog = new DialogEditTableColSettings(m_comp.getShell(), tblCol, tableType);
			dialog.setBlockOnOpen(true);
			int value = dialog.open();

			if (value == IDialogConstants.OK_ID)
			{
				updateTableItem(m_tbl, selectedItem, tblCol);
			}    
		}
	}

	/**
	 * rebuild the column list ordered by column position
	 *
	 */
	public void reSortColumList()
	{
		Map<Integer,TblColumn> tmpMap = new HashMap<Integer,TblColumn>();
		Iterator<TblColumn> it = m_colSorted_clones.iterator();
		while (it.hasNext())
		{
			TblColumn col = it.next();
			tmpMap.put(Integer.valueOf(col.getPosition()), col);
		}

		java.util.List<Integer> list = new ArrayList<Integer>();
		list.addAll(tmpMap.keySet());

		Collections.sort(list);

		m_colSorted_clones.clear();
		new ArrayList<TblColumn>();

		for (int i = 0; i < list.size(); i++)
		{
			int pos = list.get(i).intValue();
			m_colSorted_clones.add(tmpMap.get(Integer.valueOf(pos)));
		}
	}

	protected Control createButtonBar(Composite parent)
	{
		Composite comp = (Composite) super.createButtonBar(parent);
		return comp;
	}

	/**
	 * Apply starts disabled and is enabled later by checkApplyButtonStatus once the tab name is
	 * not blank. Cancel takes the initial focus.
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, "Apply", true);
		Button ok = getButton(IDialogConstants.OK_ID);
		ok.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		Button cancel = getButton(IDialogConstants.CANCEL_ID);
		cancel.setFocus();
	}

	/**
	 * On Apply, writes the working state into the tab, then closes. Cancel only closes, and any
	 * other button ID goes straight to close.
	 */
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.OK_ID)
		{
			if (m_isNew)
			{
				// Add mode: a new tab is built from the fields, and new TblColumn objects are made
				// from the rows in table order, so the new tab does not share the working copies.
				m_predefinedTab = new PredefinedTab(m_viewID, m_tabName, m_browserType, m_showActive, m_isCloseable, m_col, m_dir);
				
				TableItem[] items = m_tbl.getItems();
				for (int i = 0; i < items.length; i++)
				{
					TableItem ti = items[i];
					TblColumn colClone = (TblColumn) ti.getData(IndicationBrowserSettings.OBJECT);

					TblColumn col = new TblColumn(colClone.getName(), colClone.getPosition(), colClone.getWidth(), colClone.isColoringActive());					
					m_predefinedTab.addColumn(col);
				}

				// Each working filter is turned back into a TblFilter, with its label or name
				// passed for both of the first two arguments.
				Iterator<String> it = m_filters.keySet().iterator();
				while (it.hasNext())
				{
					String filter = it.next();

					EventFilter ef = m_filters.get(filter);

					TblFilter tblFilter = new TblFilter(ef.getLabelOrName(), ef.getLabelOrName(), ef.m_column, ef.m_isActive,
					ef.m_isLocked, true, ef.m_Availability, ef.m_KPIs, ef.m_isNOT, ef.m_caseSensitive, ef.m_mode, ef.m_pattern);
					m_predefinedTab.addFilter(tblFilter);
				}
			}
			else
			{
				m_predefinedTab.setViewID(m_viewID);
				m_predefinedTab.setName(m_tabName);
				m_predefinedTab.setType(m_browserType);
				m_predefinedTab.setShowActive(m_showActive);
				m_predefinedTab.setClosable(m_isCloseable);

				m_predefinedTab.setSortCol(m_col);
				m_predefinedTab.setSortDir(m_dir);

				// Edit mode: columns are matched by name, and each matching tab column takes the
				// clone's position, width and coloring flag. Clones whose name the tab does not
				// have are skipped.
				Iterator<TblColumn> it = m_colSorted_clones.iterator();
				while (it.hasNext())
				{
					TblColumn colClone = it.next();
					
					TblColumn col2Update = m_predefinedTab.getColumn(colClone.getName());
					if (col2Update != null)
					{
						col2Update.setName(colClone.getName());
						col2Update.setPosition(colClone.getPosition());
						col2Update.setWidth(colClone.getWidth());
						col2Update.setColoringActive(colClone.isColoringActive());
					}
				}

				// Filters are replaced as a whole, so filters removed in the filter dialog
				// disappear from the tab.
				m_predefinedTab.removeFilterAll();
				Iterator<String> it2 = m_filters.keySet().iterator();
				while (it2.hasNext())
				{
					String filter = it2.next();

					EventFilter ef = m_filters.get(filter);

					TblFilter tblFilter = new TblFilter(ef.getLabelOrName(), ef.getLabelOrName(), ef.m_column, ef.m_isActive,
					ef.m_isLocked, true, ef.m_Availability, ef.m_KPIs, ef.m_isNOT, ef.m_caseSensitive, ef.m_mode, ef.m_pattern);
					m_predefinedTab.addFilter(tblFilter);
				}
			}

			super.okPressed();
		}
		else if (buttonId == IDialogConstants.CANCEL_ID)
		{
			super.cancelPressed();
		}

		super.close();
	}


	/**
	 * checks whether apply-button should be active or not
	 *
	 */
	private void checkApplyButtonStatus()
	{			
		if (m_tabName.length() > 0)
		{
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
		else
		{
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}

	/**
	 * In add mode this stays null unless Apply was pressed; in edit mode it returns the same tab
	 * passed in.
	 */
	public PredefinedTab getPredefinedTab()
	{
		return m_predefinedTab;
	}

	/**
	 * Disposes the dialog's main composite when its dispose event arrives; any Throwable raised
	 * there is ignored.
	 */
	public void widgetDisposed(DisposeEvent e)
	{
		try
		{
			m_comp.dispose();
		}
		catch (Throwable e1)
		{
		}
	}

	/**
	 * Only the name field is handled. The text is trimmed before it is stored, so a name of only
	 * spaces becomes "" and keeps Apply disabled.
	 */
	public void modifyText(ModifyEvent event)
	{
		Object o = event.getSource();

		if (o instanceof Text)
		{
			Text t = (Text) o;

			String name = (String) t.getData();

			if (name.equals(TAB_NAME))
			{
				m_tabName = t.getText().trim();
				checkApplyButtonStatus();
			}
		}
	}

	/**
	 * Routes each selection by widget type and data key. Combos and option buttons update their
	 * fields, the column buttons run their action and then recheck the button states, and table
	 * clicks only recheck the buttons. Apply is rechecked after every event.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		Object obj = e.getSource();

		if (obj instanceof CCombo)
		{
			CCombo c = (CCombo) obj;

			String name = (String) c.getData();

			if (name.equals(VIEW_ID))
			{
				m_viewID = c.getText();
			}
			else if (name.equals(BROWSER_TYPE))
			{
				// Any text other than "Normal" maps to type 1.
				m_browserType = (c.getText().equals("Normal") ? 0 : 1);
			}
			else if (name.equals(COL))
			{
				m_col = c.getText();
			}
			else if (name.equals(DIR))
			{
				m_dir = c.getText();
			}
		}
		else if (obj instanceof Button)
		{
			Button btn = (Button) obj;

			String name = (String) btn.getData();

			// SWT sends selection events to both radio buttons of a group, the one turned off and
			// the one turned on, so these two branches always give the same flag.
			if (name.equals(SHOW_ACTIVE))
			{
				m_showActive = btn.getSelection();
			}
			else if (name.equals(SHOW_CLOSED))
			{
				m_showActive = !btn.getSelection();
			}
			else if (name.equals(CLOSABLE))
			{
				m_isCloseable = btn.getSelection();
			}
			else if (name.equals(BTN_EDIT_COLSETTINGS))
			{
				editTableItem();
				checkBtnStatus();
			}
			else if (name.equals(BTN_UP))
			{
				moveTableItemUp();
				checkBtnStatus();
			}
			else if (name.equals(BTN_DOWN))
			{
				moveTableItemDown();
				checkBtnStatus();
			}
			else if (name.equals(BTN_RELOAD))
			{
				restore();
				checkBtnStatus();
			}
			else if (name.equals(BTN_EDIT_FILTER))
			{
				// The filter dialog gets the working filter map and the list widget. Apply later
				// copies whatever m_filters then holds.
				PredefinedFilterDialog efd = new PredefinedFilterDialog(Repository.getEventsSummary(), m_filters, m_filterList);
				efd.open();
			}
		}
		else if (obj instanceof Table)
		{
			checkBtnStatus();
		}

		checkApplyButtonStatus();
	}

	/**
	 * A double-click or Enter on a table row opens the column editor, and on the filter list opens
	 * the filter dialog, the same as the Edit buttons.
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
		Object obj = e.getSource();

		if (obj instanceof Table)
		{
			editTableItem();
			checkBtnStatus();
		}
		else if (obj instanceof List)
		{
			PredefinedFilterDialog efd = new PredefinedFilterDialog(Repository.getEventsSummary(), m_filters, m_filterList);
			efd.open();
		}
	}
}
