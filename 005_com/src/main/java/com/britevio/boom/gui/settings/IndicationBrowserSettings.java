/*
 * Builds and drives three Indication Browser settings pages inside a UISettingsDialog: a general
 * page, a predefined-views page and a predefined-tabs page. Each create*Section method first loads
 * its setting collections from the UISettings singleton into fields. It then builds SWT widgets
 * from them and registers this object as the selection listener of every widget. Every widget
 * carries a string key via setData, and widgetSelected and widgetDefaultSelected route events by
 * that key, editing the same maps, lists and model objects the widgets were filled from. The Apply
 * button calls UISettings.storeAndReload and resets the input of the currently selected message
 * browser tab. The constructor must run first, and a page's section method must run before any
 * event or checkBtnStatus call that touches that page's widget fields.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.EventBrowserProvider;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventStorage;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * One listener object for all pages: widgets are told apart only by the String stored with
 * setData, so a new widget must get a unique key and a matching branch in widgetSelected or
 * changeTable.
 */
public class IndicationBrowserSettings implements SelectionListener {
	/**
	 * Holds this so the anonymous menu listener can hand the settings object to the menu actions;
	 * inside that anonymous class, this would refer to the listener instead.
	 */
	private IndicationBrowserSettings m_instance = null;
	/**
	 * Owner shell for every modal dialog opened from these pages (color, column, view and tab
	 * editors).
	 */
	private Shell m_parentShell = null;
	/**
	 * Asked to redraw its content area once the general page has been built.
	 */
	private UISettingsDialog m_settingsDialog = null;
	/**
	 * Widget factory used for checkboxes, drop downs and buttons; each call passes this as the
	 * listener and a key that becomes the widget's data.
	 */
	private GUIDisplayElements m_gui = null;
	
	// ----- GENERAL SECTION -----
	private Button m_btn_apply = null;
	private static String BTN_APPLY = "BTN_APPLY";
	/**
	 * Checkbox keys are UISettings constants, so widgetSelected compares the checkbox data
	 * directly with those constants.
	 */
	private Button m_showIndiView2_chk = null;
	private Button m_canMoveTabs_chk = null;
	private Button m_canSort_chk = null;
	private Button m_canSwitch_chk = null;
	private Button m_canModifyFilters_chk = null;
	/**
	 * Column names laid out in default column order, filled by the constructor and used as the
	 * items of the global sort column drop down.
	 */
	private String[] m_colList4Combo_sorted = null;
	// global sorting
	private String m_sortCol = "Time";
	private String m_sortDir = UISettings.DOWN;
	/**
	 * Data keys of the two sort drop downs, matched in the CCombo branch of widgetSelected.
	 */
	private static String SORT_COL = "SORT_COL";
	private static String SORT_DIR = "SORT_DIR";
	// Column settings
	private Table m_tbl_IB_CS = null;
	private Button m_btn_up_IB_CS = null;
	private Button m_btn_down_IB_CS = null;
	private Button m_btn_edit_IB_CS = null;
	private Button m_btn_restore_IB_CS = null;
	/**
	 * Public because it is also passed as the table kind to DialogEditTableColSettings.
	 */
	public static String TABLE_IB_CS = "TABLE_IB_CS";
	private static String BTN_UP_IB_CS = "BTN_UP_IB_CS";
	private static String BTN_DOWN_IB_CS = "BTN_DOWN_IB_CS";
	private static String BTN_EDIT_IB_CS = "BTN_EDIT_IB_CS";
	private static String BTN_RESTORE_IB = "BTN_RESTORE_IB";
	// global filter
	private static List m_list_IB_globalFilters = null;
	private Button m_btn_edit_globalFilter = null;
	private static String LIST_IB_GLOBAL_FILTER = "LIST_IB_GLOBAL_FILTER";
	private static String BTN_EDIT_IB_GLOBAL_FILTER = "BTN_EDIT_IB_GLOBAL_FILTER";
	// ----- PREDEFINED VIEWS SECTION -----
	// Views
	private Table m_tbl_PV = null;
	private static String TABLE_PV = "TABLE_PV";
	private Button m_btn_edit_PV = null;
	private Button m_btn_restore_PV = null;
	private static String BTN_EDIT_PV = "BTN_EDIT_PV";
	private static String BTN_RESTORE_PV = "BTN_RESTORE_PV";
	// ----- PREDEFINED TABS SECTION -----
	private Table m_tbl_PT = null;
	private static String TABLE_PT = "TABLE_PT";
	private Button m_btn_add_PT = null;
	private Button m_btn_delete_PT = null;
	private Button m_btn_edit_PT = null;
	private Button m_btn_up_PT = null;
	private Button m_btn_down_PT = null;
	private static String BTN_ADD_PT = "BTN_ADD_PT";
	private static String BTN_DELETE_PT = "BTN_DELETE_PT";
	private static String BTN_EDIT_PT = "BTN_EDIT_PT";
	private static String BTN_UP_PT = "BTN_UP_PT";
	private static String BTN_DOWN_PT = "BTN_DOWN_PT";
	// ----- COLOR OPTIONS SECTION -----
	private Label m_ib_bgColor_active = null;
	private Label m_ib_bgColor_closed = null;
	private Label m_ob_bgColor_active = null;
	private Label m_ob_bgColor_closed = null;
	private static String BTN_IB_COLOR_ACTIVE = "BTN_IB_COLOR_ACTIVE";
	private static String BTN_IB_COLOR_CLOSED = "BTN_IB_COLOR_CLOSED";
	private static String BTN_OB_COLOR_ACTIVE = "BTN_OB_COLOR_ACTIVE";
	private static String BTN_OB_COLOR_CLOSED = "BTN_OB_COLOR_CLOSED";
	
	/**
	 * POSITION and OBJECT are the setData keys used on every table row, holding the row index and
	 * the model object; POSITION and NAME are also column header texts.
	 */
	public static String POSITION = "Position";
	public static String OBJECT = "OBJECT";
	public static String NAME = "Name";

	
	// ********************************************************************************

	private Map<String, Object> m_globalSettings = null;
	/**
	 * Column settings keyed by column name; the table order comes from each TblColumn's position,
	 * not from map order.
	 */
	private Map<String, TblColumn> m_colSettings = null;
	/**
	 * Global filters keyed by filter name; the list widget shows their labels in map iteration
	 * order.
	 */
	private Map<String, EventFilter> m_globalFilters = null;
	/**
	 * Colours keyed by the UISettings colour constants; the colour buttons replace entries here
	 * and in the swatch labels.
	 */
	private Map<String, Color> m_colorOptions = null;
	/**
	 * Views keyed by view ID; table rows follow map iteration order.
	 */
	private Map<String, PredefinedView> m_predefViews = null;
	/**
	 * Ordered tab list; its order is the row order of the tabs table and is changed by the Up and
	 * Down buttons.
	 */
	private java.util.List<PredefinedTab> m_predefTabs = null;
 
	/**
	 * Constructor
	 * @param dialog	the dialog to redraw the content
	 */
	public IndicationBrowserSettings(UISettingsDialog dialog, Composite parent) {
		// The dialog is kept for redraws and the parent's shell becomes the owner of every dialog
		// opened later.
		this.m_settingsDialog = dialog;
		this.m_parentShell = parent.getShell();
		this.m_instance = this;
		this.m_gui = new GUIDisplayElements();
		
		// Reverse lookup: for each column ID in default order, the name mapped to that ID is found
		// by scanning the column map. For example, if the first ID in defaultColumnOrder is the
		// one mapped to "Time", slot 0 becomes "Time". An ID with no matching name leaves its slot
		// null.
		m_colList4Combo_sorted = new String[EventStorageUtils.defaultColumnOrder.length];
		for (int i=0; i<EventStorageUtils.defaultColumnOrder.length; i++) {
			int pos = i;
			final int colID = EventStorageUtils.defaultColumnOrder[i];
			// Linear scan per position, so the cost is positions times map entries; the break
			// stops at the first name with a matching ID.
			Iterator<String> it = EventStorageUtils.m_columnMap.keySet().iterator();
			while (it.hasNext()) {
				String colName = it.next();
				final int id = EventStorageUtils.m_columnMap.get(colName);
				if (colID == id) {
					m_colList4Combo_sorted[pos] = colName;
					break;
				}
			}
		}
	}
	
	/*************************************************************************************
	 *********************************** GENERAL SECTION *********************************
	 *************************************************************************************/
	
	public void createGeneralSection(Composite parent) {

		// Loads the global settings, column settings, global filters and colour options before
		// creating any widget, because every widget's initial state is read from those fields and
		// every handler writes back into them.
		Composite comp = new Composite(parent, SWT.NONE);	
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// global settings
		m_globalSettings = UISettings.getInstance().getIB_GlobalSettings();
		
		// column settings
		m_colSettings = UISettings.getInstance().getIB_GlobalColSettings();

		// global filters
		m_globalFilters = UISettings.getInstance().getIB_PredefinedGlobalFilters();

		// color options
		m_colorOptions = UISettings.getInstance().getIB_Colors();


		

					// ------------- Application and Indication View settings -------------
					boolean showIndiView2 = true;
					// These defaults only apply when there is no global settings map at all.
					boolean canModifyFilters = true;
					boolean canSortTable = true;
					boolean canMoveView = true;
					boolean canSwitchTable = true;
					if (m_globalSettings != null) {
						// "" + value turns a Boolean, a String or null into text; parseBoolean
						// yields true only for "true" in any case. A missing key therefore reads
						// as "null" and becomes false, not the default true.
						showIndiView2 = Boolean.parseBoolean("" + m_globalSettings.get(UISettings.SHOW_INDI_VIEW2));
						canModifyFilters = Boolean.parseBoolean("" + m_globalSettings.get(UISettings.CAN_MODIFY_FILTERS));
						canSortTable = Boolean.parseBoolean("" + m_globalSettings.get(UISettings.CAN_SORT));
						canMoveView = Boolean.parseBoolean("" + m_globalSettings.get(UISettings.CAN_MOVE_TABS));
						canSwitchTable = Boolean.parseBoolean("" + m_globalSettings.get(UISettings.CAN_SWITCH));
						// global sorting
						m_sortCol = "" + m_globalSettings.get(UISettings.GLOBAL_SORT_COL);
						m_sortDir = "" + m_globalSettings.get(UISettings.GLOBAL_SORT_DIR);
					}
					// Each checkbox's data is its UISettings key, which widgetSelected uses to
					// write the new state back into m_globalSettings.
					m_showIndiView2_chk = m_gui.addCheckbox(comp, UISettings.SHOW_INDI_VIEW2,
							"Show closed Indications on startup", showIndiView2, 
							1, 1, SWT.NONE, this);
					m_canSwitch_chk = m_gui.addCheckbox(comp, UISettings.CAN_SWITCH,
							"Allow to switch between active/closed Indications", 
							canSwitchTable, 1, 1, SWT.NONE, this);
					m_canMoveTabs_chk = m_gui.addCheckbox(comp, UISettings.CAN_MOVE_TABS,
							"Allow to move Tabs", 
							canMoveView, 1, 1, SWT.NONE, this);
					m_canSort_chk = m_gui.addCheckbox(comp, UISettings.CAN_SORT,
							"Allow to sort Tables", 
							canSortTable, 1, 1, SWT.NONE, this);
					m_canModifyFilters_chk = m_gui.addCheckbox(comp, UISettings.CAN_MODIFY_FILTERS,
							"Allow to modify Filters", 
							canModifyFilters, 1, 1, SWT.NONE, this);
					
					// ------------- Global Sorting settings -------------
					Group sorting_grp = new Group(comp, SWT.NONE);
					// The two drop downs created below hold sort column and direction; their
					// changes are stored through the CCombo branch of widgetSelected.
					sorting_grp.setText("Global Table Sorting");
					sorting_grp.setLayout(new GridLayout(4, false));
					sorting_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
					// sort column combo
					m_gui.addDropDown(sorting_grp, SORT_COL, "Column: ", 
							m_colList4Combo_sorted, m_sortCol, "", 1, 1, SWT.NONE, SWT.NONE, this);
					// sort direction combo
					m_gui.addDropDown(sorting_grp, SORT_DIR, null, 
							new String[] {UISettings.UP, UISettings.DOWN}, m_sortDir, "", 1, 1, SWT.NONE, SWT.NONE, this); //$NON-NLS-1$ //$NON-NLS-2$

		
		
		
				// ----- Global Column settings -----
				Group grp_colSettings = new Group(parent, SWT.SHADOW_IN);
				grp_colSettings.setText("Global Column Settings");
				grp_colSettings.setLayout(new GridLayout(2, false));
				grp_colSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
					// MULTI selection enables the two-action case of the context menu, while
					// checkBtnStatus disables Up, Down and Edit whenever more than one row is
					// selected.
					m_tbl_IB_CS = new Table(grp_colSettings, SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
					m_tbl_IB_CS.setHeaderVisible(true);
					m_tbl_IB_CS.setLinesVisible(true);
					
					// Spans three grid rows so the Up, Down and Edit buttons stack in the second
					// column beside the table.
					GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
					gd.widthHint = 300;
					gd.heightHint = 180;
					m_tbl_IB_CS.setLayoutData(gd);
					// This key is how moveTableItemUp, refreshTable, checkBtnStatus and the
					// listeners recognise the column table.
					m_tbl_IB_CS.setData(TABLE_IB_CS);
					
					TableColumn col0 = new TableColumn(m_tbl_IB_CS, SWT.CENTER);
					col0.setText(POSITION);
					col0.setWidth(60);
					TableColumn col1 = new TableColumn(m_tbl_IB_CS, SWT.LEFT);
					col1.setText(NAME);
					col1.setWidth(170);
					TableColumn col2 = new TableColumn(m_tbl_IB_CS, SWT.RIGHT);
					col2.setText("Width");
					col2.setWidth(70);
					TableColumn col3 = new TableColumn(m_tbl_IB_CS, SWT.CENTER);
					col3.setText("Coloring");
					col3.setWidth(70);
					
					// Sorting goes through a map keyed by position, so two columns with the same
					// stored position collapse into one row and the one visited last is kept.
					if (m_colSettings != null) {
						// first sort TalbeItems according to Position
						Map<Integer, TblColumn> tmpMap = new HashMap<Integer, TblColumn>();
						Iterator<String> it = m_colSettings.keySet().iterator();
						while (it.hasNext()) {
							String colName = it.next();
							TblColumn column = m_colSettings.get(colName);
							tmpMap.put(column.getPosition(), column);
						}
						java.util.List<Integer> list = new ArrayList<Integer>();
						list.addAll(tmpMap.keySet());
						Collections.sort(list);
						
						// create TableItems sorted by position
						for (int i=0; i<list.size(); i++) {
							int pos = list.get(i);
							TblColumn column = tmpMap.get(pos);
							TableItem item = new TableItem(m_tbl_IB_CS, SWT.NONE);
							// The first cell shows the 1-based rank in sorted order, not the
							// stored position: columns with positions 0, 2 and 5 are shown as 1, 2
							// and 3, while the POSITION data holds 0, 1 and 2.
							item.setText(new String[] {i+1+"", 
									  column.getName(), 
									  column.getWidth()+"",
									  column.isColoringActive()+""});
							item.setData(POSITION, i);
							item.setData(OBJECT, column);
						}
					}
					// Selection events on the table only refresh button states through
					// checkBtnStatus.
					m_tbl_IB_CS.addSelectionListener(this);
					// A programmatic setSelection raises no selection event, so the button states
					// are not recalculated here.
					if (m_tbl_IB_CS.getItemCount()>0)
						m_tbl_IB_CS.setSelection(0);

					// Table editor
					TableViewer tv = new TableViewer(m_tbl_IB_CS);
					addContentMenu_IB_CS(tv);
					
				
					// The width hint on the Up button sets the button column width; the buttons
					// below fill to it.
					m_btn_up_IB_CS = m_gui.addButton(grp_colSettings, BTN_UP_IB_CS, 
							"Up", false,
							80, 60, SWT.NONE, this);
					m_btn_up_IB_CS.setToolTipText("Move Column Up");
					gd = new GridData(SWT.FILL, SWT.TOP, false, false);
					gd.widthHint = 70;
					m_btn_up_IB_CS.setLayoutData(gd);
					m_btn_down_IB_CS = m_gui.addButton(grp_colSettings, BTN_DOWN_IB_CS, 
							"Down", true,
							80, 60, SWT.NONE, this);
					m_btn_down_IB_CS.setToolTipText("Move Column Down");
					m_btn_down_IB_CS.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
					m_btn_edit_IB_CS = m_gui.addButton(grp_colSettings, BTN_EDIT_IB_CS, 
							" Edit... ", true,
							80, 60, SWT.NONE, this);
					m_btn_edit_IB_CS.setToolTipText("Edit Column Settings");
					m_btn_edit_IB_CS.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
				
					
				
				// ----- Global Filters Section -----
				Group grp_filters = new Group(parent, SWT.SHADOW_IN);
				grp_filters.setText("Global Filters");
				grp_filters.setLayout(new GridLayout(2, false));
				grp_filters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
					// Single-selection list of global filters; a double click or Enter opens the
					// filter dialog through widgetDefaultSelected.
					m_list_IB_globalFilters = new List(grp_filters, SWT.BORDER | SWT.V_SCROLL);
					m_list_IB_globalFilters.setData(LIST_IB_GLOBAL_FILTER);
					gd = new GridData(SWT.FILL, SWT.FILL, true, true);
					gd.widthHint = 300;
					gd.heightHint = 90;
					m_list_IB_globalFilters.setLayoutData(gd);
					m_list_IB_globalFilters.addSelectionListener(this);
					
					// Entries are added in map iteration order, showing each filter's label or its
					// name.
					if (m_globalFilters != null) {
						Iterator<String> it = m_globalFilters.keySet().iterator();
						while (it.hasNext()) {
							String filterName = it.next();
							EventFilter ef = m_globalFilters.get(filterName);
							m_list_IB_globalFilters.add(ef.getLabelOrName());
						}
					}
					
					m_btn_edit_globalFilter = m_gui.addButton(grp_filters, BTN_EDIT_IB_GLOBAL_FILTER, 
							" Edit... ", true, 80, 60, SWT.NONE, this);
					m_btn_edit_globalFilter.setToolTipText("Edit...");//$NON-NLS-1$
					gd = new GridData(SWT.FILL, SWT.TOP, false, false);
					gd.widthHint = 70;
					m_btn_edit_globalFilter.setLayoutData(gd);
					
					// For the filter list this always enables the Edit button, whatever is
					// selected.
					checkBtnStatus(LIST_IB_GLOBAL_FILTER);		
				
					
					
				// ----- Global Color Options Section -----
				Group grp_colorOptions = new Group(parent, SWT.SHADOW_IN);
				grp_colorOptions.setText("Global Color Options");
				grp_colorOptions.setLayout(new GridLayout(3, false));
				grp_colorOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
					
					// Three grid columns hold caption, colour swatch and change button; the
					// browser headings span all three.
					Label l0 = new Label(grp_colorOptions, SWT.NONE);
					l0.setText("Indication Browser");
					gd = new GridData();
					gd.horizontalSpan = 3;
					l0.setLayoutData(gd);
					
					Label l1 = new Label(grp_colorOptions, SWT.NONE);
					l1.setText("backround active Indications: ");
					gd = new GridData();
					gd.horizontalIndent = 10;
					l1.setLayoutData(gd);
					m_ib_bgColor_active = new Label(grp_colorOptions, SWT.NONE);
					// The blank text only gives the swatch label its width; its background shows
					// the colour.
					m_ib_bgColor_active.setText("                         ");
					// Relies on getIB_Colors having returned a map; unlike the other collections
					// it is used here without a null check.
					m_ib_bgColor_active.setBackground(m_colorOptions.get(UISettings.IB_COLOR_ACTIVE));
					// The button key selects which map entry and which swatch the colour handler
					// in widgetSelected updates.
					m_gui.addButton(grp_colorOptions, BTN_IB_COLOR_ACTIVE, 
							"Change Color...", true, this);
					
					Label l2 = new Label(grp_colorOptions, SWT.NONE);
					l2.setText("backround closed Indications: ");
					gd = new GridData();
					gd.horizontalIndent = 10;
					l2.setLayoutData(gd);
					m_ib_bgColor_closed = new Label(grp_colorOptions, SWT.NONE);
					m_ib_bgColor_closed.setText("                         ");
					m_ib_bgColor_closed.setBackground(m_colorOptions.get(UISettings.IB_COLOR_CLOSED));
					m_gui.addButton(grp_colorOptions, BTN_IB_COLOR_CLOSED, 
							"Change Color...", true, this);
		
					Label l00 = new Label(grp_colorOptions, SWT.NONE);
					l00.setText("Maintenance Indications Browser");
					gd = new GridData();
					gd.horizontalSpan = 3;
					l00.setLayoutData(gd);
					
					Label l3 = new Label(grp_colorOptions, SWT.NONE);
					l3.setText("backround active Indications: ");
					gd = new GridData();
					gd.horizontalIndent = 10;
					l3.setLayoutData(gd);
					m_ob_bgColor_active = new Label(grp_colorOptions, SWT.NONE);
					m_ob_bgColor_active.setText("                         ");
					m_ob_bgColor_active.setBackground(m_colorOptions.get(UISettings.OB_COLOR_ACTIVE));
					m_gui.addButton(grp_colorOptions, BTN_OB_COLOR_ACTIVE, 
							"Change Color...", true, this);
					
					Label l4 = new Label(grp_colorOptions, SWT.NONE);
					l4.setText("backround closed Indications: ");
					gd = new GridData();
					gd.horizontalIndent = 10;
					l4.setLayoutData(gd);
					m_ob_bgColor_closed = new Label(grp_colorOptions, SWT.NONE);
					m_ob_bgColor_closed.setText("                         ");
					m_ob_bgColor_closed.setBackground(m_colorOptions.get(UISettings.OB_COLOR_CLOSED));
					m_gui.addButton(grp_colorOptions, BTN_OB_COLOR_CLOSED, 
							"Change Color...", true, this);
				
					
					
					

					
		
		// Buttons
		Composite compBtn = new Composite(parent, SWT.NONE);	
		// Two equal columns hold Restore Defaults on the left and Apply on the right, aligned to
		// the bottom right of the page.
		gl = new GridLayout(2, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true));
			
		// restore settings
		m_btn_restore_IB_CS = m_gui.addButton(compBtn, BTN_RESTORE_IB, 
							  " Restore Defaults ", true,
							  80, 60, SWT.NONE, this);
		m_btn_restore_IB_CS.setToolTipText("Restore Defaults");
		m_btn_restore_IB_CS.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		// apply button for all sections
		m_btn_apply = m_gui.addButton(compBtn, BTN_APPLY, 
							  " Apply ", true,
							  80, 60, SWT.NONE, this);
		m_btn_apply.setToolTipText("Apply Changes");
		m_btn_apply.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		
		
		// update view
		m_settingsDialog.updateContentArea();
	}

	/**
	 * Attaches a popup menu to the column table whose entries depend on the rows selected when the
	 * menu opens.
	 */
	public void addContentMenu_IB_CS(TableViewer tableViewer) {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is created with removeAll off, then removeAll is switched on so the manager
		// empties itself before each display and the listener rebuilds it from the current
		// selection.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);
		
		menuMgr.addMenuListener(new IMenuListener() {
			// The width action is always offered. One selected row gets the coloring toggle
			// opposite to its current state. Several rows get both enable and disable. No
			// selection leaves only the width action.
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// store selected table lines
					TableItem[] selection = m_tbl_IB_CS.getSelection();
					
					manager.add(new SetColWidthAction(m_parentShell, m_tbl_IB_CS, m_instance));
					
					if (selection.length == 1) {
						// Assumes every row of this table carries a TblColumn under OBJECT, as all
						// table fillers here set it.
						TblColumn col = (TblColumn)selection[0].getData(OBJECT);
						if (col.isColoringActive()) {
							manager.add(new EnableDisableBGColoringAction(false, m_tbl_IB_CS, m_instance));
						} else {
							manager.add(new EnableDisableBGColoringAction(true, m_tbl_IB_CS, m_instance));
						}
					} else if (selection.length > 1) {
						manager.add(new EnableDisableBGColoringAction(true, m_tbl_IB_CS, m_instance));
						manager.add(new EnableDisableBGColoringAction(false, m_tbl_IB_CS, m_instance));
					}
				} catch (RuntimeException e) {
					RTLogger.print(4, "", e); //$NON-NLS-1$
				}
			}
		});
	}
		
	
	
	
	
	
	
	
	
	
	/*************************************************************************************
	 ****************************** PREDEFINED VIEWS SECTION *****************************
	 *************************************************************************************/
	/**
	 * Creates the predefined Views page
	 * @param parent
	 */
	public void createPredefinedViewSection(Composite parent) {
		
		// init members
		m_predefViews = UISettings.getInstance().getIB_PredefinedViews();

		// Builds the predefined views page: a two-column grid with the views table on the left and
		// an Edit button beside it, then a Restore/Apply button row.
		Composite compTbl = new Composite(parent, SWT.NONE);	
		compTbl.setLayout(new GridLayout(2, false));
		compTbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// ----- Views -----
				m_tbl_PV = new Table(compTbl, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
				m_tbl_PV.setHeaderVisible(true);
				m_tbl_PV.setLinesVisible(true);
				
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
				gd.widthHint = 350;
				gd.heightHint = 140;
				m_tbl_PV.setLayoutData(gd);
				m_tbl_PV.setData(TABLE_PV);
				
				// Only view ID and Add Tab columns exist here, while refreshTable and
				// updateTableItem also supply texts for closable and moveable.
				TableColumn col0 = new TableColumn(m_tbl_PV, SWT.LEFT);
				col0.setText("ViewID");
				col0.setWidth(260);
				TableColumn col1 = new TableColumn(m_tbl_PV, SWT.LEFT);
				col1.setText("Add Tab");
				col1.setWidth(70);
				col1.setToolTipText("Allow adding Indication Tabs");
				
				// Rows follow map iteration order; POSITION stores the running row index.
				if (m_predefViews != null) {
					int count = 0;
					Iterator<String> it = m_predefViews.keySet().iterator();
					while (it.hasNext()) {
						String viewID = it.next();
						PredefinedView view = m_predefViews.get(viewID);
						TableItem item = new TableItem(m_tbl_PV, SWT.NONE);
						item.setText(new String[] {viewID, 
								  view.canAddTabs()+"" //$NON-NLS-1$
								  });
						item.setData(POSITION, count);
						item.setData(OBJECT, view);
						count++;
					}
				}
				m_tbl_PV.addSelectionListener(this);
				// Preselects the first view; since no event fires, the Edit button state is not
				// recalculated here.
				if (m_tbl_PV.getItemCount()>0)
					m_tbl_PV.setSelection(0);
			
			// Opens the PV dialog for the selected row; a double click on a row does the same
			// through widgetDefaultSelected.
			m_btn_edit_PV = m_gui.addButton(compTbl, BTN_EDIT_PV, 
								  "  Edit...  ", true,
								  80, 60, SWT.NONE, this);
			gd = new GridData(SWT.FILL, SWT.TOP, false, false);
			gd.widthHint = 80;
			m_btn_edit_PV.setLayoutData(gd);
			m_btn_edit_PV.setToolTipText("Edit Predefined View");

			
			// ------------------ buttons -----------------
			Composite compBtn = new Composite(parent, SWT.NONE);	
			GridLayout gl = new GridLayout(2, true);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			compBtn.setLayout(gl);
			compBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
				
			// restore settings
			m_btn_restore_PV = m_gui.addButton(compBtn, BTN_RESTORE_PV, 
								  " Restore Defaults ", true,
								  120, 60, SWT.NONE, this);
			m_btn_restore_PV.setToolTipText("Restore Defaults");
			m_btn_restore_PV.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
			// apply button for all sections
			m_btn_apply = m_gui.addButton(compBtn, BTN_APPLY, 
								  " Apply ", true,
								  120, 60, SWT.NONE, this);
			m_btn_apply.setToolTipText("Apply Changes");
			m_btn_apply.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
			
		// update view
		parent.layout(true);
	}
	
	
	/*************************************************************************************
	 ******************************* PREDEFINED TABS SECTION *****************************
	 *************************************************************************************/
	/**
	 * Creates the predefined Tabs page
	 * @param parent
	 */
	public void createPredefinedTabSection(Composite parent) {
		
		// init members
		m_predefTabs = UISettings.getInstance().getIB_PredefinedTabs();

		// Builds the predefined tabs page: the tabs table with a column of Up, Down, Add, Remove
		// and Edit buttons, then the Apply row.
		Composite compTbl = new Composite(parent, SWT.NONE);	
		compTbl.setLayout(new GridLayout(2, false));
		compTbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			// ----- Tabs -----
				m_tbl_PT = new Table(compTbl, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
				m_tbl_PT.setHeaderVisible(true);
				m_tbl_PT.setLinesVisible(true);
				// Spans five grid rows so the five buttons stack beside it in the second column.
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5);
				m_tbl_PT.setLayoutData(gd);
				m_tbl_PT.setData(TABLE_PT);
				
				TableColumn col0 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col0.setText("ViewID");
				col0.setWidth(260);
				col0.setToolTipText("The ViewID in which the Tab will be opend");
				TableColumn col1 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col1.setText("Name");
				col1.setWidth(150);
				col1.setToolTipText("Predefined Tab name");
				TableColumn col2 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col2.setText("Active");
				col2.setWidth(45);
				col2.setToolTipText("Display active Indications");
				TableColumn col3 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col3.setText("Sorting");
				col3.setWidth(120);
				col3.setToolTipText("Table sorting 'columnName/sortDirection'");
				TableColumn col4 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col4.setText("Type");
				col4.setWidth(55);
				col4.setToolTipText("Indication Browser Type");
				TableColumn col5 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col5.setText("Active/NotActive Filters");
				col5.setWidth(120);
				col5.setToolTipText("Number of active/notActive Filters");
				TableColumn col6 = new TableColumn(m_tbl_PT, SWT.LEFT);
				col6.setText("Visible/Hidden Columns");
				col6.setWidth(100);
				col6.setToolTipText("Number of visible/hidden Columns");
				
				// Filling goes through predefinedTabs_refreshTable, which also drops null entries
				// from the tab list.
				predefinedTabs_refreshTable();
				
				// Selection changes only recalculate the state of the tab buttons.
				m_tbl_PT.addSelectionListener(this);
				if (m_tbl_PT.getItemCount()>0)
					m_tbl_PT.setSelection(0);
		
			m_btn_up_PT = m_gui.addButton(compTbl, BTN_UP_PT, 
								  " Up ", true,//$NON-NLS-1$
								  80, 60, SWT.NONE, this);
			m_btn_up_PT.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			m_btn_up_PT.setToolTipText("Move Up");
			
			m_btn_down_PT = m_gui.addButton(compTbl, BTN_DOWN_PT, 
								  " Down ", true, 80, 60, SWT.NONE, this);//$NON-NLS-1$
			m_btn_down_PT.setToolTipText("Move Down");
			m_btn_down_PT.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			
			m_btn_add_PT = m_gui.addButton(compTbl, BTN_ADD_PT, 
								  "Add", true, 80, 60, SWT.NONE, this);//$NON-NLS-1$
			m_btn_add_PT.setToolTipText("Add Tab");
			gd = new GridData(SWT.FILL, SWT.TOP, false, false);
			gd.widthHint = 80;
			m_btn_add_PT.setLayoutData(gd);
			
			m_btn_delete_PT = m_gui.addButton(compTbl, BTN_DELETE_PT, 
								  " Remove ", true, 80, 60, SWT.NONE, this);//$NON-NLS-1$
			m_btn_delete_PT.setToolTipText("Remove Tab");
			m_btn_delete_PT.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
				
			m_btn_edit_PT = m_gui.addButton(compTbl, BTN_EDIT_PT, 
								  "Edit...", false,
								  80, 60, SWT.NONE, this);
			m_btn_edit_PT.setToolTipText("Edit Tab");
			m_btn_edit_PT.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			
			// ------------------ buttons -----------------
			Composite compBtn = new Composite(parent, SWT.NONE);	
			GridLayout gl = new GridLayout(2, true);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.marginTop = 20;
			compBtn.setLayout(gl);
			compBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		
			// restore settings (hidden)
			Button btn = m_gui.addButton(compBtn, "", 	//$NON-NLS-1$
								  " Restore Defaults ", true,//$NON-NLS-1$
								  120, 60, SWT.NONE, this);
			btn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
			btn.setVisible(false);
			// apply button for all sections
			m_btn_apply = m_gui.addButton(compBtn, BTN_APPLY, 
								  " Apply ", true,//$NON-NLS-1$
								  120, 60, SWT.NONE, this);
			m_btn_apply.setToolTipText("Apply Changes");
			m_btn_apply.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
					
		// update view
		parent.layout(true);
		// Runs once the table is filled and preselected, because the programmatic selection raises
		// no event that would set the button states.
		checkBtnStatus(TABLE_PT);
	}
	
	
	/**
	 * Rebuilds every row from m_predefTabs in list order. Null entries are removed from the list
	 * itself through the iterator, and index counts only kept entries, so each row's POSITION
	 * equals the tab's index in the list afterwards.
	 */
	public void predefinedTabs_refreshTable() {
		m_tbl_PT.removeAll();
		int index = 0;
		if (m_predefTabs != null) {
			Iterator<PredefinedTab> it = m_predefTabs.iterator();
			while (it.hasNext()) {
				PredefinedTab tab = it.next();
				if (tab==null) {
					it.remove();
					continue;
				}
				// The filter cell shows active and inactive counts: 5 filters with 2 active give
				// "2|3". The column cell works the same way with visible and hidden columns.
				int filterActive = tab.getActiveFilterCount();
				int filterNotActive = tab.getFilters().size() - filterActive;
				int colsVisible = tab.getVisibleColumnsCount();
				int colsHidden = tab.getColumns().size()-colsVisible;
				
				TableItem item = new TableItem(m_tbl_PT, SWT.NONE);
				// This filler shows the tab type through getTypeStr.
				item.setText(new String[] {tab.getViewID(),
						  tab.getName(),
						  tab.getShowActive()+"", //$NON-NLS-1$
						  tab.getSorting(),
						  tab.getTypeStr(),
						  filterActive+"|"+filterNotActive, //$NON-NLS-1$
						  colsVisible+"|"+colsHidden//$NON-NLS-1$
						  });
				item.setData(POSITION, index);
				item.setData(OBJECT, tab);
				index++;
			}
		}
	}
	
	/**
	 * Moves the selected tab one place up in m_predefTabs and rebuilds the table from the list.
	 * Selecting row 2 moves that tab to index 1 and reselects row 1. Row 0 and no selection (-1)
	 * change nothing.
	 */
	public void predefinedTabs_moveOneUp() {
		int index = m_tbl_PT.getSelectionIndex();
		if (index != 0) { // is not first linie
			// nothing selected
			if (index < 0) return;
			// Removing first and reinserting at index-1 swaps the tab with its predecessor; the
			// rows are rebuilt afterwards, so list and table order stay the same.
			PredefinedTab tab = m_predefTabs.remove(index);
			m_predefTabs.add(index-1, tab);
			
			predefinedTabs_refreshTable();
			m_tbl_PT.select(index-1);
			m_tbl_PT.setSelection(index-1);
		}
	}

	/**
	 * Moves the selected tab one place down. With 4 tabs, row 3 is last and is left alone. With no
	 * tabs and no selection, -1 equals count-1 and the method returns through the outer test.
	 */
	public void predefinedTabs_moveOneDown() {
		int index = m_tbl_PT.getSelectionIndex();
		int count = m_predefTabs.size();
		if (index != count-1) { // is not last linie
			// nothing selected
			if (index < 0) return;
			// Remove then insert at index+1 swaps the tab with its successor; the table is rebuilt
			// from the list before reselecting.
			PredefinedTab tab = m_predefTabs.remove(index);
			m_predefTabs.add(index+1, tab);
			
			predefinedTabs_refreshTable();
			m_tbl_PT.select(index+1);
			m_tbl_PT.setSelection(index+1);
		}	
	}


	/*************************************************************************************
	 *********************************** ACTION LISTENER *********************************
	 *************************************************************************************/
	
	public void changeTable(String btnType) {
		// Routes the table button keys to their actions and then recalculates button states,
		// because selection changes made in code raise no selection event. Keys not listed here do
		// nothing.
		if (btnType.equals(BTN_UP_IB_CS)) {
			moveTableItemUp(m_tbl_IB_CS);
			checkBtnStatus(TABLE_IB_CS);
		} else if (btnType.equals(BTN_DOWN_IB_CS)) {
			moveTableItemDown(m_tbl_IB_CS);
			checkBtnStatus(TABLE_IB_CS);
		} else if (btnType.equals(BTN_EDIT_IB_CS)) {
			editTableItem(m_tbl_IB_CS);
			checkBtnStatus(TABLE_IB_CS);
		} else if (btnType.equals(BTN_EDIT_PV)) {
			editTableItem(m_tbl_PV);
			checkBtnStatus(TABLE_PV);
		} else if (btnType.equals(BTN_EDIT_PT)) {
			editTableItem(m_tbl_PT);
			checkBtnStatus(TABLE_PT);
		} else if (btnType.equals(BTN_ADD_PT)) {
			addTableItem(m_tbl_PT);
			checkBtnStatus(TABLE_PT);
		} else if (btnType.equals(BTN_DELETE_PT)) {
			deleteTableItem(m_tbl_PT);
			checkBtnStatus(TABLE_PT);
		} else if (btnType.equals(BTN_UP_PT)) {
			predefinedTabs_moveOneUp();
			checkBtnStatus(TABLE_PT);
		} else if (btnType.equals(BTN_DOWN_PT)) {
			predefinedTabs_moveOneDown();
			checkBtnStatus(TABLE_PT);
		} 
	}
	
	
	/**
	 * Only acts on the column table. It swaps the selected column with the row above by writing
	 * each one's new row index into its stored position, then rebuilds the rows sorted by
	 * position. When stored positions equal row indices, selecting row 3 gives that column
	 * position 2 and the old row-2 column position 3. The first row is left alone.
	 */
	public void moveTableItemUp(Table table) {
		if (table==null || table.isDisposed()) return;
		int selIndex = table.getSelectionIndex();
		if (selIndex==0) return;
		int newIndex = selIndex-1;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		if (tableType.equals(TABLE_IB_CS)) {
			// The row-to-model link is the TblColumn under OBJECT; the positions are changed on
			// those objects, which are also the values of m_colSettings.
			TableItem ti1 = table.getItem(selIndex);
			TblColumn col1 = (TblColumn)ti1.getData(OBJECT);
			col1.setPosition(newIndex);
			TableItem ti2 = table.getItem(newIndex);
			TblColumn col2 = (TblColumn)ti2.getData(OBJECT);
			col2.setPosition(selIndex);
			// refreshTable re-sorts from m_colSettings, so the swap only shows once the positions
			// have been written.
			refreshTable(table);
			table.setSelection(newIndex);
		}
	}

	/**
	 * Mirror of moveTableItemUp: swaps the selected column with the row below through their stored
	 * positions. The last row is left alone.
	 */
	public void moveTableItemDown(Table table) {
		if (table==null || table.isDisposed()) return;
		int selIndex = table.getSelectionIndex();
		if (selIndex==table.getItemCount()-1) return;
		int newIndex = selIndex+1;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		if (tableType.equals(TABLE_IB_CS)) {
			TableItem ti1 = table.getItem(selIndex);
			TblColumn col1 = (TblColumn)ti1.getData(OBJECT);
			col1.setPosition(newIndex);
			TableItem ti2 = table.getItem(newIndex);
			TblColumn col2 = (TblColumn)ti2.getData(OBJECT);
			col2.setPosition(selIndex);
			// The rebuild reads positions from the same TblColumn objects just changed, then the
			// moved row is reselected.
			refreshTable(table);
			table.setSelection(newIndex);
		}
	}

	/**
	 * Only the tabs table supports adding. A modal tab dialog opened with no tab creates a new
	 * PredefinedTab; on OK it is appended to m_predefTabs and one row is appended at the end,
	 * without rebuilding the table.
	 */
	public void addTableItem(Table table) {
		if (table==null || table.isDisposed()) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		if (tableType.equals(TABLE_PT)) {
			// create new line
			DialogEditTablePT dialog = new DialogEditTablePT(m_parentShell, null);
			dialog.setBlockOnOpen(true);
			int value = dialog.open();
			if (value==IDialogConstants.OK_ID) {
				// PredefinedTab created within dialog
				PredefinedTab newTab = dialog.getPredefinedTab();
				// With a null tab list the row is still added, but no list holds the new tab.
				if (m_predefTabs != null) {
					m_predefTabs.add(newTab);
				}
				
				// refresh Table
				int lineIndex = table.getItemCount();
				int filterActive = newTab.getActiveFilterCount();
				int filterNotActive = newTab.getFilters().size() - filterActive;
				int colsVisible = newTab.getVisibleColumnsCount();
				int colsHidden = newTab.getColumns().size() - colsVisible;

				TableItem item = new TableItem(table, SWT.NONE, lineIndex);
				item.setText(new String[] {newTab.getViewID(),
						  newTab.getName(),
						  newTab.getShowActive()+"", //$NON-NLS-1$
						  newTab.getSorting(),
						  newTab.getTypeStr(),
						  filterActive+"|"+filterNotActive, //$NON-NLS-1$
						  colsVisible+"|"+colsHidden//$NON-NLS-1$
						  });
				item.setData(POSITION, lineIndex);
				item.setData(OBJECT, newTab);
				// Forces the table to paint the new row; the button states are recalculated by
				// changeTable afterwards.
				table.update();
				table.setSelection(lineIndex);
			}
		}
	}
	
	/**
	 * Opens the matching modal editor for the first selected row of any of the three tables. The
	 * dialog gets the row's model object, and on OK updateTableItem rewrites the row from that
	 * same object. Cancel leaves the row as it was.
	 */
	public void editTableItem(Table table) {
		if (table==null || table.isDisposed()) return;
		if (table.getSelectionCount()==0) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		TableItem[] sel = table.getSelection();
		// Only the first selected row is edited, even when the column table allows several rows to
		// be selected.
		TableItem selectedItem = sel[0];
		
		if (tableType.equals(TABLE_IB_CS)) {
			TblColumn tblCol = (TblColumn)selectedItem.getData(OBJECT);
			DialogEditTableColSettings dialog = new DialogEditTableColSettings(m_parentShell, tblCol, TABLE_IB_CS);
			dialog.setBlockOnOpen(true);
			int value = dialog.open();
			if (value==IDialogConstants.OK_ID) {
				updateTableItem(table, selectedItem, tblCol);
			}
		} else if (tableType.equals(TABLE_PV)) {
			// edit Predefined View Object
			PredefinedView view = (PredefinedView)selectedItem.getData(OBJECT);
			DialogEditTablePV dialog = new DialogEditTablePV(m_parentShell, view);
			dialog.setBlockOnOpen(true);
			int value = dialog.open();
			if (value==IDialogConstants.OK_ID) {
				updateTableItem(table, selectedItem, view);
			}
		} else if (tableType.equals(TABLE_PT)) {
			// edit Predefined Tab Object
			Object o = selectedItem.getData(OBJECT);
			// Unlike the other two branches, the tab branch checks the object's type before
			// casting and ignores rows without a PredefinedTab.
			if (o instanceof PredefinedTab) {
				PredefinedTab selTab = (PredefinedTab)o;
				DialogEditTablePT dialog= new DialogEditTablePT(m_parentShell, selTab);
				dialog.setBlockOnOpen(true);
				int value = dialog.open();
				if (value==IDialogConstants.OK_ID) {
					updateTableItem(table, selectedItem, selTab);
				}
			}
		} 
	}
		
	/**
	 * Only tabs can be deleted. The row is removed first, the selection is moved to the nearest
	 * remaining row, and updateObject then rebuilds m_predefTabs from the rows that remain. With 3
	 * rows, deleting row 2 leaves 2 rows and selects row 1.
	 */
	public void deleteTableItem(Table table) {
		if (table==null || table.isDisposed()) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		if (tableType.equals(TABLE_PT)) {
			int selIndex = table.getSelectionIndex();
			if (selIndex>-1) {
				table.remove(selIndex);
				// setSelection
				if (selIndex>=table.getItemCount()) {
					selIndex = table.getItemCount()-1;
				}
				table.setSelection(selIndex);
				// Must come after the row removal, because the list is rebuilt from the table
				// rows.
				updateObject(table);
			}
		} 
	}

	/**
	 * Makes the table the source of the tab order: m_predefTabs is cleared and refilled with each
	 * row's OBJECT in row order, skipping rows that hold none.
	 */
	public void updateObject(Table table) {
		if (table==null || table.isDisposed()) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		if (tableType.equals(TABLE_PT) && m_predefTabs!=null) {
			// update objectList from table content
			m_predefTabs.clear();
			TableItem[] items = table.getItems();
			for (int i=0; i<items.length; i++) {
				TableItem ti = items[i];
				PredefinedTab tab = (PredefinedTab)ti.getData(OBJECT);
				if (tab!=null) {
					m_predefTabs.add(tab);
				}	
			}
		}
	}
	
	/**
	 * Accepts a button key; non-strings and empty strings are ignored. BTN_RESTORE_IB resets the
	 * five general checkboxes and flags and rebuilds the column settings from defaults.
	 * BTN_RESTORE_PV replaces the predefined views.
	 */
	public void restoreDefaults(Object object) {
		if (object==null) return;
		
		if (object instanceof String) {
			String type = (String)object;
			if (type == null || type.length() == 0) return;
			
			if (type.equals(BTN_RESTORE_IB)) {
				// Indication View 2
				m_showIndiView2_chk.setSelection(true);
				m_canModifyFilters_chk.setSelection(true);
				m_canSort_chk.setSelection(true);
				m_canMoveTabs_chk.setSelection(true);
				m_canSwitch_chk.setSelection(true);
				// Flags are written back as "true" strings, which the "" + value readers parse the
				// same way as Boolean values.
				m_globalSettings.put(UISettings.SHOW_INDI_VIEW2, "true"); //$NON-NLS-1$
				m_globalSettings.put(UISettings.CAN_MODIFY_FILTERS, "true"); //$NON-NLS-1$
				m_globalSettings.put(UISettings.CAN_SORT, "true"); //$NON-NLS-1$
				m_globalSettings.put(UISettings.CAN_MOVE_TABS, "true"); //$NON-NLS-1$
				m_globalSettings.put(UISettings.CAN_SWITCH, "true"); //$NON-NLS-1$
				
				// restore default columns
				m_colSettings.clear();
				Iterator<String> it = EventStorageUtils.m_columnMap.keySet().iterator();
				while (it.hasNext()) {
					String colName = it.next();
					final int colID = EventStorageUtils.m_columnMap.get(colName);
					if (colID<33) {
						// Unboxing requires a default width entry for every column created here; a
						// missing entry throws.
						int width = EventStorageUtils.defaultColumnWidth.get(colName);
						// determine Position
						int pos = 99;
						for (int i=0; i<EventStorageUtils.defaultColumnOrder.length; i++) {
							if (colID == EventStorageUtils.defaultColumnOrder[i]) {
								pos = i;
								break;
							}
						}
						TblColumn column = new TblColumn(colName, pos, width, false);
						m_colSettings.put(colName, column);
					}
				}
				// Rebuilds the column rows from the new settings, sorted by the positions assigned
				// above.
				refreshTable(m_tbl_IB_CS);
			} else if (type.equals(BTN_RESTORE_PV)) {
				// The three true flags are the defaults for both message views.
				PredefinedView view1 = new PredefinedView(UISettings.MSG_VIEW1, true, true, true);
				PredefinedView view2 = new PredefinedView(UISettings.MSG_VIEW2, true, true, true);
				// remove old ones
				m_predefViews.clear();
				// add new ones
				m_predefViews.put(UISettings.MSG_VIEW1, view1);
				m_predefViews.put(UISettings.MSG_VIEW2, view2);
				// Rebuilds the view rows from the two new entries.
				refreshTable(m_tbl_PV);
			}
		}
	}


	/**
	 * Rewrites one row's cells from its edited model object and then restores the selection. For
	 * the column table only width and coloring change, since name and rank are unaffected. Views
	 * get all four texts and tabs all seven, with the type shown through getTypeStr. A table key
	 * that does not match the object's type leaves the row untouched.
	 */
	public void updateTableItem(Table table, TableItem selItem, Object obj) {
		if (table==null || table.isDisposed()) return;
		if (selItem==null || obj==null) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		// The selection index is taken before the update so the same row can be reselected; if it
		// is no longer valid, the first row is selected when rows exist.
		int selIndex = table.getSelectionIndex();
		boolean doUpdate = false;
		if (tableType.equals(TABLE_IB_CS) && obj instanceof TblColumn) {
			TblColumn tblCol = (TblColumn)obj;
			selItem.setText(2, tblCol.getWidth()+"");
			selItem.setText(3, tblCol.isColoringActive()+"");
			doUpdate=true;
		} else if (tableType.equals(TABLE_PV) && obj instanceof PredefinedView) {
			PredefinedView view = (PredefinedView)obj;
			selItem.setText(new String[] {view.getViewID(),
					  view.canAddTabs()+"", //$NON-NLS-1$
					  view.isClosable()+"", //$NON-NLS-1$
					  view.isMoveable()+"" //$NON-NLS-1$
							});
			doUpdate=true;
		} else if (tableType.equals(TABLE_PT) && obj instanceof PredefinedTab) {
			PredefinedTab tab = (PredefinedTab)obj;
			int filterActive = tab.getActiveFilterCount();
			int filterNotActive = tab.getFilters().size() - filterActive;
			int colsVisible = tab.getVisibleColumnsCount();
			int colsHidden = tab.getColumns().size() - colsVisible;
			selItem.setText(new String[] {tab.getViewID(),
					  tab.getName(),
					  tab.getShowActive()+"", //$NON-NLS-1$
					  tab.getSorting(),
					  tab.getTypeStr(),
					  filterActive+"|"+filterNotActive, //$NON-NLS-1$
					  colsVisible+"|"+colsHidden//$NON-NLS-1$
					  });
			doUpdate=true;
		}
		
		if (doUpdate) {
			table.update();
			if (table.getItemCount()>(selIndex)) {
				table.setSelection(selIndex);
			} else if (table.getItemCount()>0) {
				table.setSelection(0);
			}
		}
	}

	/**
	 * Rewrites the text of several rows at once from their OBJECT data, skipping rows that hold
	 * none, then restores the selection as the single-row version does.
	 */
	public void updateTableItem(Table table, TableItem[] selItems) {
		if (table==null || table.isDisposed()) return;
		if (selItems==null || selItems.length==0) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		int selIndex = table.getSelectionIndex();
		if (tableType.equals(TABLE_IB_CS)) {
			for (int i=0; i<selItems.length; i++) {
				TableItem ti = selItems[i];
				TblColumn column = (TblColumn)ti.getData(OBJECT);
				if (column!=null) {
					// The first cell is numbered from the position in the passed array, starting
					// at 1.
					ti.setText(new String[] {i+1+"", 
							  column.getName(), 
							  column.getWidth()+"", //$NON-NLS-1$
							  column.isColoringActive()+"" //$NON-NLS-1$
							  });
				}
			}
			table.update();
		} else if (tableType.equals(TABLE_PT)) {
			for (int i=0; i<selItems.length; i++) {
				TableItem ti = selItems[i];
				PredefinedTab tab = (PredefinedTab)ti.getData(OBJECT);
				if (tab!=null) {
					int filterActive = tab.getActiveFilterCount();
					int filterNotActive = tab.getFilters().size() - filterActive;
					int colsVisible = tab.getVisibleColumnsCount();
					int colsHidden = tab.getColumns().size() - colsVisible;
					// This variant shows the tab type as getType() converted to text rather than
					// getTypeStr.
					ti.setText(new String[] {tab.getViewID(),
											  tab.getName(),
											  tab.getShowActive()+"", //$NON-NLS-1$
											  tab.getSorting(),
											  tab.getType()+"", //$NON-NLS-1$
											  filterActive+"|"+filterNotActive, //$NON-NLS-1$
											  colsVisible+"|"+colsHidden//$NON-NLS-1$
											  });
				}
			}
			table.update();
		}
		
		if (table.getItemCount()>(selIndex)) {
			table.setSelection(selIndex);
		} else if (table.getItemCount()>0) {
			table.setSelection(0);
		}
	}
	
	/**
	 * Rebuilds all rows of the given table from its model field and then reselects the previous
	 * row index, or the first row when that index no longer exists. Column rows are sorted by
	 * position exactly as when the page is built. View rows follow map order, and tab rows follow
	 * list order.
	 */
	public void refreshTable(Table table) {
		if (table==null || table.isDisposed()) return;
		String tableType = (String)table.getData();
		if (tableType == null || tableType.length() == 0) return;
		
		int selIndex = table.getSelectionIndex();
		if (tableType.equals(TABLE_IB_CS)) {
			if (m_colSettings != null) {
				// first sort TableItems according to Position
				Map<Integer, TblColumn> tmpMap = new HashMap<Integer, TblColumn>();
				Iterator<String> it = m_colSettings.keySet().iterator();
				while (it.hasNext()) {
					String colName = it.next();
					TblColumn column = m_colSettings.get(colName);
					tmpMap.put(column.getPosition(), column);
				}
				java.util.List<Integer> list = new ArrayList<Integer>();
				list.addAll(tmpMap.keySet());
				Collections.sort(list);
				
				// delete old table items
				table.removeAll();
				// create TableItems sorted by position
				for (int i=0; i<list.size(); i++) {
					int pos = list.get(i);
					TblColumn column = tmpMap.get(pos);
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(new String[] {i+1+"", 
							  column.getName(), 
							  column.getWidth()+"", //$NON-NLS-1$
							  column.isColoringActive()+"" //$NON-NLS-1$
							  });
					item.setData(POSITION, i);
					item.setData(OBJECT, column);
				}
			}
		} else if (tableType.equals(TABLE_PV)) {
			// refresh table
			if (m_predefViews != null) {
				int count = 0;
				// delete old table items
				table.removeAll();
				Iterator<String> it = m_predefViews.keySet().iterator();
				while (it.hasNext()) {
					String viewID = it.next();
					PredefinedView view = m_predefViews.get(viewID);
					TableItem item = new TableItem(table, SWT.NONE);
					
				// Four texts are written although the views table created on its page has two
				// columns.
				item.setText(new String[] {view.getViewID(),
							  view.canAddTabs()+"", //$NON-NLS-1$
							  view.isClosable()+"", //$NON-NLS-1$
							  view.isMoveable()+"" //$NON-NLS-1$
							  });
					item.setData(POSITION, count);
					item.setData(OBJECT, view);
					count++;
				}
			}
		} else if (tableType.equals(TABLE_PT)) {
			if (m_predefTabs != null) {
				int index = 0;
				table.removeAll();
				Iterator<PredefinedTab> it = m_predefTabs.iterator();
				while (it.hasNext()) {
					PredefinedTab tab = it.next();
					int filterActive = tab.getActiveFilterCount();
					int filterNotActive = tab.getFilters().size() - filterActive;
					int colsVisible = tab.getVisibleColumnsCount();
					int colsHidden = tab.getColumns().size() - colsVisible;
					
					TableItem item = new TableItem(table, SWT.NONE);
					// Each model object is stored on its row again, so later edits and moves keep
					// working on the same objects.
					item.setText(new String[] {tab.getViewID(),
							  tab.getName(),
							  tab.getShowActive()+"", //$NON-NLS-1$
							  tab.getSorting(),
							  tab.getType()+"", //$NON-NLS-1$
							  filterActive+"|"+filterNotActive, //$NON-NLS-1$
							  colsVisible+"|"+colsHidden//$NON-NLS-1$
							  });
					item.setData(POSITION, index);
					item.setData(OBJECT, tab);
					index++;
				}
			}
		}
		// Example: with row 5 selected before a rebuild that leaves 3 rows, row 0 is selected
		// instead.
		if (table.getItemCount()>(selIndex)) {
			table.setSelection(selIndex);
		} else if (table.getItemCount()>0) {
			table.setSelection(0);
		}
	}
	
	
	/*************************************************************************************
	 ***********************************  BUTTON STATUS **********************************
	 *************************************************************************************/
	
	public void checkBtnStatus(String type) {
		if (type == null || type.length() == 0) return;
		
		// Up, Down and Edit are enabled only with exactly one selected row. Up is off on the first
		// row and Down is off on the last row.
		if (type.equals(TABLE_IB_CS)) {
			int[] sel = m_tbl_IB_CS.getSelectionIndices();
			if (sel.length<=0) {
				// nothing selected
				m_btn_up_IB_CS.setEnabled(false);
				m_btn_down_IB_CS.setEnabled(false);
				m_btn_edit_IB_CS.setEnabled(false);
			} else if (sel.length==1) {
				int index = sel[0];
				if (index==-1) {
					m_btn_up_IB_CS.setEnabled(false);
					m_btn_down_IB_CS.setEnabled(false);
					m_btn_edit_IB_CS.setEnabled(false);
				} else if (index==0) {
					m_btn_up_IB_CS.setEnabled(false);
					m_btn_down_IB_CS.setEnabled(true);
					m_btn_edit_IB_CS.setEnabled(true);
				} else if (index == m_tbl_IB_CS.getItemCount()-1) {
					m_btn_up_IB_CS.setEnabled(true);
					m_btn_down_IB_CS.setEnabled(false);
					m_btn_edit_IB_CS.setEnabled(true);
				} else {
					m_btn_up_IB_CS.setEnabled(true);			
					m_btn_down_IB_CS.setEnabled(true);
					m_btn_edit_IB_CS.setEnabled(true);
				}
			} else {
				// more than one selected
				m_btn_up_IB_CS.setEnabled(false);
				m_btn_down_IB_CS.setEnabled(false);
				m_btn_edit_IB_CS.setEnabled(false);
			}
		} else if (type.equals(LIST_IB_GLOBAL_FILTER)) {
			// The global filter Edit button is enabled unconditionally.
			m_gui.enableField(m_btn_edit_globalFilter, true);
		} else if (type.equals(TABLE_PV)) {
			int index = m_tbl_PV.getSelectionIndex();
			if (index==-1) {
				m_btn_edit_PV.setEnabled(false);
			} else {
				m_btn_edit_PV.setEnabled(true);
			}
		} else if (type.equals(TABLE_PT)) {
			// The last-row test uses the size of m_predefTabs, so the list must hold the same
			// number of entries as the table has rows.
			int index = m_tbl_PT.getSelectionIndex();
			if (index==-1) {
				m_gui.enableField(m_btn_edit_PT, false);
				m_gui.enableField(m_btn_delete_PT, false);
				m_gui.enableField(m_btn_up_PT, false);
				m_gui.enableField(m_btn_down_PT, false);
			} else {
				m_gui.enableField(m_btn_edit_PT, true);
				m_gui.enableField(m_btn_delete_PT, true);
				if (index==0) {
					m_gui.enableField(m_btn_up_PT, false);
					m_gui.enableField(m_btn_down_PT, true);
				} else if (index==m_predefTabs.size()-1) {
					m_gui.enableField(m_btn_up_PT, true);
					m_gui.enableField(m_btn_down_PT, false);
				} else {
					m_gui.enableField(m_btn_up_PT, true);
					m_gui.enableField(m_btn_down_PT, true);
				}
			}
		}
	}
	
	/**
	 * Builds the default column set without touching any widget or setting. Columns with ID below
	 * 33 get their default width, coloring off and their index in defaultColumnOrder as position
	 * (99 when not listed). The result is returned sorted by position, and positions collide the
	 * same way as in restoreDefaults.
	 */
	public static java.util.List<TblColumn> getSetOfDefaultColumnsSorted() {
		Map<Integer, TblColumn> tmp = new HashMap<Integer, TblColumn>();
		java.util.List<TblColumn> defaultColsSorted = new ArrayList<TblColumn>();

		// An exception while the columns are collected leaves the sorted list empty, and the empty
		// list is returned.
		try {
			Iterator<String> it = EventStorageUtils.m_columnMap.keySet().iterator();
			while (it.hasNext()) {
				String colName = it.next();
				final int colID = EventStorageUtils.m_columnMap.get(colName);
				if (colID<33) {
					int width = EventStorageUtils.defaultColumnWidth.get(colName);
					// determine Position
					int pos = 99;
					for (int i=0; i<EventStorageUtils.defaultColumnOrder.length; i++) {
						if (colID == EventStorageUtils.defaultColumnOrder[i]) {
							pos = i;
							break;
						}
					}
					TblColumn column = new TblColumn(colName, pos, width, false);
					tmp.put(pos, column);
				}
			}
			// sort
			Set<Integer> set = tmp.keySet();
			java.util.List<Integer> sorted = new ArrayList<Integer>();
			sorted.addAll(set);
			Collections.sort(sorted);
			for (int ii=0; ii<sorted.size(); ii++) {
				int pos = sorted.get(ii);
				TblColumn column = tmp.get(pos);
				defaultColsSorted.add(column);
			}
			return defaultColsSorted;
			
		} catch (Exception e) {
		}
		
		return defaultColsSorted;
	}
	

	// **************************************************************************
	// ********************************* UTILS **********************************
	// **************************************************************************

	/**
	 * Open a ColorDialog and return the selected color.
	 * @param color
	 * @return
	 */
	private Color selectColorDialog(Color color) {
		// get current color
		RGB rgb = null;
		// Presets the dialog with the current colour when one is given. It returns a new Color
		// built from the chosen RGB, or null when the dialog is cancelled or throws. The new Color
		// is created on the current Display, so this must run on the UI thread.
		if (color!=null) {
			rgb = color.getRGB();
		}
		
		Color color_new = null;
		try {
		    ColorDialog dlg = new ColorDialog(m_parentShell);
		    dlg.setText("Choose a Color");

		    // preset the current color
		    dlg.setRGB(rgb);

		    // Open the dialog and retrieve the selected color
		    RGB rgb_new = dlg.open();
		    if (rgb_new != null) {
		        color_new = new Color(Display.getCurrent(), rgb_new.red, 
		            rgb_new.green, rgb_new.blue);
		    }
		} catch (Exception e) {
		}
		
		return color_new;

	}

	
	/*************************************************************************************
	 **************************************** TABLE **************************************
	 *************************************************************************************/
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Buttons are routed by their data key: flags, restore, Apply, colours and filter editing
		// are handled here, and the rest go to changeTable. Tables only refresh button states,
		// labels do nothing, and combos store the sort settings.
		Object o = e.getSource();
		
		if (o instanceof Button) {
			Button chkBox = (Button)o;
			String type = (String)chkBox.getData();
			if (type == null) return;

			if (type.equals(UISettings.SHOW_INDI_VIEW2)) {
				// These two flags are stored as Boolean objects while the other three are stored
				// as strings; both forms are read back through "" + value.
				m_globalSettings.put(UISettings.SHOW_INDI_VIEW2, chkBox.getSelection());
			} else if (type.equals(UISettings.CAN_MODIFY_FILTERS)) {
				m_globalSettings.put(UISettings.CAN_MODIFY_FILTERS, chkBox.getSelection());
			} else if (type.equals(UISettings.CAN_SORT)) {
				m_globalSettings.put(UISettings.CAN_SORT, chkBox.getSelection() + "");//$NON-NLS-1$
			} else if (type.equals(UISettings.CAN_MOVE_TABS)) {
				m_globalSettings.put(UISettings.CAN_MOVE_TABS, chkBox.getSelection() + "");//$NON-NLS-1$
			} else if (type.equals(UISettings.CAN_SWITCH)) {
				m_globalSettings.put(UISettings.CAN_SWITCH, chkBox.getSelection() + "");//$NON-NLS-1$
			} else if (type.equals(BTN_RESTORE_IB)) {
				// Button states are recalculated after a restore because the rebuilt rows and
				// selection raise no selection event.
				restoreDefaults(type);
				checkBtnStatus(TABLE_IB_CS);
			} else if (type.equals(BTN_RESTORE_PV)) {
				restoreDefaults(type);
				checkBtnStatus(TABLE_PV);
			} else if (type.equals(BTN_APPLY)) {
				// Saves and reloads all settings, then resets the input of the tab selected in the
				// messages view so it redraws with them. A failing cast or lookup is printed, and
				// the settings stay stored.
				UISettings.getInstance().storeAndReload();
				try {
					MessageBrowserTab mbt = (MessageBrowserTab)MessagesView.getInstance().m_folder.getSelection();
					mbt.getTableViewer().setInput(new EventBrowserProvider(EventStorage.getInstance()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (type.equals(BTN_IB_COLOR_ACTIVE)) {
				// Each colour button follows the same steps: ask for a colour starting from the
				// current one, then on a real choice update both the swatch and the colour map.
				// Cancelling keeps the old colour.
				Color color = m_colorOptions.get(UISettings.IB_COLOR_ACTIVE);
				Color newColor = selectColorDialog(color);
				if (newColor!=null) {
					m_ib_bgColor_active.setBackground(newColor);
					m_colorOptions.put(UISettings.IB_COLOR_ACTIVE, newColor);
				}
			} else if (type.equals(BTN_IB_COLOR_CLOSED)) {
				Color color = m_colorOptions.get(UISettings.IB_COLOR_CLOSED);
				Color newColor = selectColorDialog(color);
				if (newColor!=null) {
					m_ib_bgColor_closed.setBackground(newColor);
					m_colorOptions.put(UISettings.IB_COLOR_CLOSED, newColor);
				}
			} else if (type.equals(BTN_OB_COLOR_ACTIVE)) {
				Color color = m_colorOptions.get(UISettings.OB_COLOR_ACTIVE);
				Color newColor = selectColorDialog(color);
				if (newColor!=null) {
					m_ob_bgColor_active.setBackground(newColor);
					m_colorOptions.put(UISettings.OB_COLOR_ACTIVE, newColor);
				}
			} else if (type.equals(BTN_OB_COLOR_CLOSED)) {
				Color color = m_colorOptions.get(UISettings.OB_COLOR_CLOSED);
				Color newColor = selectColorDialog(color);
				if (newColor!=null) {
					m_ob_bgColor_closed.setBackground(newColor);
					m_colorOptions.put(UISettings.OB_COLOR_CLOSED, newColor);
				}
			} else if (type.equals(BTN_EDIT_IB_GLOBAL_FILTER)) {
				// open Dialog to edit the global filters
   		    	PredefinedFilterDialog efd  = new PredefinedFilterDialog(Repository.getEventsSummary(), m_globalFilters, m_list_IB_globalFilters);
   		    	efd.open();
			} else {
				// Table buttons and any unknown key end up in changeTable, where unknown keys do
				// nothing.
				changeTable(type);
			}
		} else if (o instanceof Table) {
			Table tbl = (Table)o;
			String tableType = (String)tbl.getData();
			if (tableType == null) return;
			if (tableType.equals(TABLE_IB_CS)) {
				checkBtnStatus(TABLE_IB_CS);
			} else if (tableType.equals(TABLE_PV)) {
				checkBtnStatus(TABLE_PV);
			} else if (tableType.equals(TABLE_PT)) {
				checkBtnStatus(TABLE_PT);
			}
		} else if (o instanceof Label) {
			Label l = (Label)o;
			String type = (String)l.getData();
			if (type == null) return;
		} else if (o instanceof CCombo) {
			CCombo c = (CCombo)o;
			String name = (String)c.getData();
			// Both combos store their current text in the field and in the global settings map
			// under the UISettings sort keys.
			if (name.equals(SORT_COL)) {
				m_sortCol = c.getText();
				m_globalSettings.put(UISettings.GLOBAL_SORT_COL, m_sortCol);
			} else if (name.equals(SORT_DIR)) {
				m_sortDir = c.getText();
				m_globalSettings.put(UISettings.GLOBAL_SORT_DIR, m_sortDir);
			}
		}
	}

	/**
	 * A double click or Enter on a table row edits that row, exactly like its Edit button. The
	 * same on the filter list opens the global filter dialog.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		Object o = e.getSource();
		if (o instanceof Table) {
			Table tbl = (Table)o;
			String name = (String)tbl.getData();
			if (name.equals(TABLE_IB_CS)) {
				changeTable(BTN_EDIT_IB_CS);
			} else if (name.equals(TABLE_PV)) {
				changeTable(BTN_EDIT_PV);
			} else if (name.equals(TABLE_PT)) {
				changeTable(BTN_EDIT_PT);
			}
		} else if (o instanceof List) {
			// open Dialog to edit the global filters
	    	PredefinedFilterDialog efd  = new PredefinedFilterDialog(Repository.getEventsSummary(), m_globalFilters, m_list_IB_globalFilters);
	    	efd.open();
		}
		
	}

 	
}
