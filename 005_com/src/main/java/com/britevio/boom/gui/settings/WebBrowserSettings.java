/*
 * Builds two SWT settings panels for web browsing: one chooses between the integrated and an
 * external browser, and the other edits an ordered list of predefined tabs, each a {position, URL}
 * string array. Both panels read the map from UISettings.getInstance().getWebBrowserSettings().
 * The tab list lives in that map under WB_PREDEFINED_TABS, and the table rows hold the very same
 * arrays, so edits made through the table change the map directly. Widget events reach
 * widgetSelected, which dispatches on the type string each widget carries as data. Row order is
 * kept in each array's first element; moves and deletes rewrite those positions, and the rows are
 * rebuilt by sorting them numerically.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as the selection listener for its own widgets, so one instance owns the sections it builds
 * and the state they share.
 */
public class WebBrowserSettings implements SelectionListener
{
	
	//Vars of Main
	private Shell					m_parentShell    		= null;
	/**
	 * Creates the buttons, radios and fields, and switches their enabled state in checkBtnStatus.
	 */
	private GUIDisplayElements		m_gui					= null;
	
	//Buttons of Main
	private Button					m_btn_apply				= null;
	/**
	 * m_btn_apply holds the Apply button of whichever section was built last, since both sections
	 * assign it; the string constants here and below are the type tags that widgetSelected
	 * compares.
	 */
	private static String 			BTN_APPLY 				= "BTN_APPLY";
	
	//Vars for use integrated or external Web Browser
	private Button					m_useIntegratedWB_radio	= null;
	private Button					m_useExternalWB_radio	= null;
	/**
	 * Type tags of the two radio buttons; only the integrated radio's tag leads to a stored value.
	 */
	private static String			USE_INTEGRATED_WB		= "USE_INTEGRATED_WB";
	private static String			USE_EXTERNAL_WB			= "USE_EXTERNAL_WB";
	
	//Vars for predefined tabs
	private Table					m_tbl_PT				= null;
	/**
	 * Up and Down are enabled by checkBtnStatus according to where the selected row sits.
	 */
	private Button					m_btn_up				= null;
	private Button					m_btn_down				= null;
	private Button					m_btn_add				= null;
	private Button					m_btn_delete			= null;
	private Button					m_btn_edit				= null;
	private Button					m_btn_restore_WB		= null;
	/**
	 * Data tag set on the table; addTableItem and deleteTableItem return early unless the table
	 * carries a non-empty tag, and widgetSelected ignores table events when it carries none.
	 */
	private static String			TABLE_BT				= "TABLE_BT";
	/**
	 * Serves both as the first column's header and as the item data key for the row's 0-based
	 * index.
	 */
	private static String			POSITION				= "Position";
	/**
	 * Item data key for the row's {position, URL} array, the same array object that is kept in
	 * m_predefinedTabs.
	 */
	private static String			OBJECT					= "OBJECT";
	private static String			BTN_UP					= "BTN_UP";
	private static String			BTN_DOWN				= "BTN_DOWN";
	private static String			BTN_ADD_PT				= "BTN_ADD_PT";
	private static String			BTN_DELETE_PT			= "BTN_DELETE_PT";
	private static String			BTN_EDIT_PT				= "BTN_EDIT_PT";
	private static String			BTN_RESTORE_WB			= "BTN_RESTORE_WB";
	
	//Vars of the UISettings
	private Map<String, Object>		m_WebBrowserSettings	= null;
	/**
	 * Each element is {position, URL}, where position is a 0-based row index held as text; the
	 * list is the object stored in the settings map, so changes to it need no copy back.
	 */
	private List<String[]>			m_predefinedTabs		= null;
	
	/**
	 * Constructor
	 */
	public WebBrowserSettings( Composite parent )
	{
		// Only the shell is kept; it is the parent of the add and edit dialogs.
		m_parentShell = parent.getShell();
		m_gui = new GUIDisplayElements();
	}
	
	/**
	 * Loads the settings map again, so it replaces any map that an earlier section call loaded.
	 */
	public void createGeneralSection( Composite parent )
	{
		//Get the WebBrowser settings from the UISettings
		m_WebBrowserSettings = UISettings.getInstance().getWebBrowserSettings();
		
		Group grp_colSettings = new Group( parent, SWT.SHADOW_IN );
		grp_colSettings.setText( "Open a URL" );
		grp_colSettings.setLayout( new GridLayout( 2, false ) );
		grp_colSettings.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		
		// Example: if the map has no WB_INTEGRATED entry, "" + null yields "null", parseBoolean
		// returns false and the external radio starts selected.
		boolean wbIntegrated = Boolean.parseBoolean( "" + m_WebBrowserSettings.get( "WB_INTEGRATED" ) );
		m_useIntegratedWB_radio = m_gui.addRadioButton( grp_colSettings, USE_INTEGRATED_WB, "Use the integrated WebBrowser", wbIntegrated, 1, 1, 0, 0, this );
		m_useExternalWB_radio = m_gui.addRadioButton( grp_colSettings, USE_EXTERNAL_WB, "Use an external WebBrowser", !wbIntegrated, 1, 1, 0, 0, this );
		
		Composite compBtn2 = new Composite( parent, SWT.NONE );
		GridLayout gl = new GridLayout( 2, true );
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compBtn2.setLayout( gl );
		compBtn2.setLayoutData( new GridData( SWT.RIGHT, SWT.BOTTOM, true, true ) );
		
		m_btn_restore_WB = m_gui.addButton( compBtn2, BTN_RESTORE_WB, " Restore Defaults ", true, 80, 60, 0, this );
		m_btn_restore_WB.setToolTipText( "Restore Defaults" );
		m_btn_restore_WB.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, false, false ) );
		
		m_btn_apply = m_gui.addButton( compBtn2, BTN_APPLY, " Apply ", true, 80, 60, 0, this );
		m_btn_apply.setToolTipText( "Apply Changes" );
		m_btn_apply.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, false, false ) );
		
		// Lays the parent out again so the widgets just added get their sizes.
		parent.layout( true );
	}
	
	/**
	 * Must run before checkBtnStatus, the move methods or refreshTable are used, because
	 * checkBtnStatus reads m_tbl_PT without a null check.
	 */
	public void createWBPredefinedTabSection( Composite parent )
	{
		//Get the WebBrowser settings from the UISettings
		m_WebBrowserSettings = UISettings.getInstance().getWebBrowserSettings();
		
		//Get the predefined tabs
		m_predefinedTabs = (List<String[]>)m_WebBrowserSettings.get( "WB_PREDEFINED_TABS" );
		// A missing list is created and put into the map, so that tabs added later are saved with
		// the other settings.
		if( m_predefinedTabs == null ) {
			m_predefinedTabs = new ArrayList<String[]>();
			m_WebBrowserSettings.put( "WB_PREDEFINED_TABS", m_predefinedTabs );
		}
		
		Composite compTbl = new Composite( parent, SWT.NONE );
		compTbl.setLayout( new GridLayout( 2, false ) );
		compTbl.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		
		m_tbl_PT = new Table( compTbl, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL );
		m_tbl_PT.setData( TABLE_BT );
		m_tbl_PT.setHeaderVisible( true );
		m_tbl_PT.setLinesVisible( true );
		m_tbl_PT.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 5 ) );
		// Table selection events go to widgetSelected, where they only refresh the button states.
		m_tbl_PT.addSelectionListener( this );
		
		TableColumn col0 = new TableColumn( m_tbl_PT, SWT.RIGHT );
		col0.setText( POSITION );
		col0.setWidth( 60 );
		col0.setToolTipText( POSITION );
		
		TableColumn col1 = new TableColumn( m_tbl_PT, SWT.LEFT );
		col1.setText( "URL / Web Addresss" );
		col1.setWidth( 340 );
		col1.setToolTipText( "URL" );
		
		// Rows are keyed by position string; if two tabs share a position, the later one replaces
		// the earlier here and only it gets a row, although both stay in the list.
		Map<String, String[]> tmpMap = new HashMap<String, String[]>();
		
		if( m_predefinedTabs != null && m_predefinedTabs.size() > 0 ) {
			
			Iterator<String[]> it = m_predefinedTabs.iterator();
			while( it.hasNext() ) {
				
				String[] tab = it.next();
				// Null entries are removed from the list itself through the iterator, not just
				// skipped.
				if( tab == null ) {
					it.remove();
					continue;
				}
				
				String pos = tab[0];
				
				tmpMap.put( pos, tab );
				
			}
			
			List<String> list = new ArrayList<String>();
			list.addAll( tmpMap.keySet() );
			
			// The positions are sorted as numbers, so "2" comes before "10".
			sortPositions( list );
			
			for( int i = 0; i < list.size(); i++ ) {
				
				String pos = list.get( i );
				String[] tab = tmpMap.get( pos );
				
				String url = tab[1];
				
				TableItem item = new TableItem( m_tbl_PT, SWT.NONE );
				// The first column shows the 1-based rank after sorting, not the stored position;
				// for example, stored positions "0", "1", "5" show as 1, 2, 3.
				item.setText( new String[] { ( i+1 ) + "", url } );
				item.setData( POSITION, i );
				item.setData( OBJECT, tab );
				
			}
			
		}
		
		// Selecting the first row lets checkBtnStatus enable Edit, Remove and Down right away.
		if( m_tbl_PT.getItemCount() > 0 ) {
			m_tbl_PT.setSelection( 0 );
		}
		
		m_btn_up = m_gui.addButton( compTbl, BTN_UP, "Up", true, 80, 60, 0, this );
		m_btn_up.setToolTipText( "Move one line up" );
		m_btn_up.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
		
		m_btn_down = m_gui.addButton( compTbl, BTN_DOWN, "Down", true, 80, 60, 0, this );
		m_btn_down.setToolTipText( "Move one line down" );
		m_btn_down.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
		
		m_btn_add = m_gui.addButton( compTbl, BTN_ADD_PT, "Add", true, 80, 60, 0, this );
		m_btn_add.setToolTipText( "Add Tab" );
		GridData gd = new GridData( SWT.FILL, SWT.TOP, false, false );
		gd.widthHint = 80;
		m_btn_add.setLayoutData( gd );
		
		m_btn_delete = m_gui.addButton( compTbl, BTN_DELETE_PT, " Remove ", true, 80, 60, 0, this );
		m_btn_delete.setToolTipText( "Remove Tab" );
		m_btn_delete.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
		
		// checkBtnStatus enables Edit whenever a row is selected.
		m_btn_edit = m_gui.addButton( compTbl, BTN_EDIT_PT, "Edit...", false, 80, 60, 0, this );
		m_btn_edit.setToolTipText( "Edit Tab" );
		m_btn_edit.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
		
		Composite compBtn = new Composite( parent, SWT.NONE );
		GridLayout gl = new GridLayout( 2, true );
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 20;
		compBtn.setLayout( gl );
		compBtn.setLayoutData( new GridData( SWT.RIGHT, SWT.BOTTOM, true, false ) );
		
		// Its empty type string matches no branch in widgetSelected, so a click on it would do
		// nothing even if it were visible.
		Button btn = m_gui.addButton( compBtn, "", " Restore Defaults ", true, 120, 60, 0, this );
		btn.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, false, false ) );
		btn.setVisible( false ); //For just now hide the button
		
		m_btn_apply = m_gui.addButton( compBtn, BTN_APPLY, " Apply ", true, 120, 60, 0, this );
		m_btn_apply.setToolTipText( "Apply Changes" );
		m_btn_apply.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, false, false ) );
		
		parent.layout( true );
		
		checkBtnStatus();
		
	}
	
	/**
	 * Swaps the selected tab with the one above by exchanging their stored positions, then redraws
	 * from the list; the shown order follows because refreshTable sorts by position. Example: with
	 * row 2 selected, its array gets "1" and the row-1 array gets "2", so after the refresh the
	 * two have traded places.
	 */
	public void moveTableItemUp()
	{
		
		if( m_tbl_PT == null || m_tbl_PT.isDisposed() || m_tbl_PT.getItemCount() < 1 )
			return;
		
		int selIndex = m_tbl_PT.getSelectionIndex();
		// The first row cannot move up.
		if( selIndex == 0 )
			return;
		
		int newIndex = selIndex - 1;
		
		//Get the selected item and set the new position
		TableItem ti1 = m_tbl_PT.getItem( selIndex );
		String[] tab1 = (String[])ti1.getData( OBJECT );
		
		tab1[0] = "" + newIndex;
		
		ti1.setData( OBJECT, tab1 );
		ti1.setData( POSITION, newIndex );
		// setText receives the raw array, so the cell briefly shows the 0-based position;
		// refreshTable redraws every row right after.
		ti1.setText( tab1 );
		
		//Get the item, which move down and set the position
		TableItem ti2 = m_tbl_PT.getItem( newIndex );
		String[] tab2 = (String[])ti2.getData( OBJECT );
		
		tab2[0] = "" + selIndex;
		
		ti2.setData( OBJECT, tab2 );
		ti2.setData( POSITION, selIndex );
		ti2.setText( tab2 );
		
		// refreshTable removes all rows, which also drops the selection, so the moved row is
		// selected again by index afterwards.
		refreshTable();
		
		m_tbl_PT.setSelection( newIndex );
		
		checkBtnStatus();
		
	}

	/**
	 * Mirror of moveTableItemUp: the selected tab and the one below exchange positions. Example:
	 * with row 0 selected, its array gets "1" and the row-1 array gets "0".
	 */
	public void moveTableItemDown()
	{
		
		if( m_tbl_PT == null || m_tbl_PT.isDisposed() || m_tbl_PT.getItemCount() < 1 )
			return;
		
		int selIndex = m_tbl_PT.getSelectionIndex();
		// The last row cannot move down; this check also makes Down a no-op with a single row,
		// where checkBtnStatus leaves it enabled.
		if( selIndex == m_tbl_PT.getItemCount()-1 )
			return;
		
		int newIndex = selIndex + 1;
		
		//Get the selected item and set the new position
		TableItem ti1 = m_tbl_PT.getItem( selIndex );
		String[] tab1 = (String[])ti1.getData( OBJECT );
		
		tab1[0] = "" + newIndex;
		
		ti1.setData( OBJECT, tab1 );
		ti1.setData( POSITION, newIndex );
		ti1.setText( tab1 );
		
		//Get the item, which move up and set the position
		TableItem ti2 = m_tbl_PT.getItem( newIndex );
		String[] tab2 = (String[])ti2.getData( OBJECT );
		
		tab2[0] = "" + selIndex;
		
		ti2.setData( OBJECT, tab2 );
		ti2.setData( POSITION, selIndex );
		ti2.setText( tab2 );
		
		refreshTable();
		
		m_tbl_PT.setSelection( newIndex );
		
		checkBtnStatus();
		
	}
	
	/**
	 * Do the edit for the selected item
	 */
	public void editTableItem()
	{
		
		// Does nothing without a selection, for instance after a double-click on an empty table.
		if( m_tbl_PT == null || m_tbl_PT.isDisposed() || m_tbl_PT.getSelectionCount() == 0 )
			return;
		
		TableItem[] sel = m_tbl_PT.getSelection();
		// The table was created without SWT.MULTI, so at most one row is selected.
		TableItem selectedItem = sel[0];
		
		Object o = selectedItem.getData( OBJECT );
		if( o instanceof String[] ) {
			
			//The predefined tab
			String[] selTab = (String[])o;
			
			int pos = -1;
			try {
				// A non-numeric position leaves pos at -1, so the dialog shows position 0.
				pos = Integer.parseInt( selTab[0] );
			} catch( NumberFormatException ignore ) { }
			String url = selTab[1];
			
			// The dialog gets the 1-based position; a stored "2" is shown as 3.
			DialogEditTablePT_WB dialog = new DialogEditTablePT_WB( m_parentShell, pos+1, url, false );
			dialog.setBlockOnOpen( true );
			// open blocks until the dialog closes, so getURL below reads the final text.
			int value = dialog.open();
			if( value == Window.OK ) {
				
				//Get the values
				selTab[1] = dialog.getURL();
				
				// The URL is written into the shared array, so the list in the settings map sees
				// the change; setText gets the raw array, so the first cell shows the stored
				// 0-based position until the next refresh.
				selectedItem.setText( selTab );
				selectedItem.setData( OBJECT, selTab );
				
				m_tbl_PT.update();
				
			}
			
		}
		
		// Runs whether or not the dialog was confirmed.
		checkBtnStatus();
		
	}
	
	/**
	 * Add a new TableItem
	 */
	public void addTableItem()
	{
		
		if( m_tbl_PT == null || m_tbl_PT.isDisposed() )
			return;
		
		String tableType = (String)m_tbl_PT.getData();
		if( tableType == null || tableType.length() == 0 )
			return;
		
		// The dialog shows a 1-based position equal to the row count plus one, and the tab is stored
		// with its 0-based row index. For example, with 3 rows the new tab is stored as "3".
		int newPosition = m_tbl_PT.getItemCount()+1;
		
		DialogEditTablePT_WB dialog = new DialogEditTablePT_WB( m_parentShell, newPosition, "", true );
		dialog.setBlockOnOpen( true );
		int value = dialog.open();
		if( value == Window.OK ) {
			
			// The stored position is the 0-based index of the row about to be appended, which
			// equals lineIndex below.
			String[] newTab = new String[] { "" + ( newPosition - 1 ), dialog.getURL() };
			
			//Add the new tab to the list
			if( m_predefinedTabs != null )
				m_predefinedTabs.add( newTab );
			
			//Now the table
			int lineIndex = m_tbl_PT.getItemCount();
			
			// The new row goes after all existing rows without resorting; its first cell shows
			// newPosition, which is the old row count plus one.
			TableItem item = new TableItem( m_tbl_PT, SWT.NONE, lineIndex );
			item.setText( new String[] { "" + newPosition, newTab[1] } );
			item.setData( POSITION, lineIndex );
			item.setData( OBJECT, newTab );
			
			m_tbl_PT.update();
			
			//Select the new created item
			m_tbl_PT.setSelection( lineIndex );
			
		}
		
		checkBtnStatus();
		
	}

	/**
	 * Delete the selected TableItem
	 */
	private void deleteTableItem()
	{
		
		if( m_tbl_PT == null || m_tbl_PT.isDisposed() )
			return;
		
		String tableType = (String)m_tbl_PT.getData();
		if( tableType == null || tableType.length() == 0 )
			return;
		
		// -1 means nothing is selected, and nothing is removed.
		int selIndex = m_tbl_PT.getSelectionIndex();
		if( selIndex > -1 ) {
			
			m_tbl_PT.remove( selIndex );
			
			// After the last row is removed, the selection moves to the new last row; for example,
			// with 3 rows and index 2 deleted, the selection becomes 1.
			if( selIndex >= m_tbl_PT.getItemCount() )
				selIndex = m_tbl_PT.getItemCount() - 1;
			
			m_tbl_PT.setSelection( selIndex );
			
			//Rebuild the predefined tabs list from the table
			if( m_predefinedTabs != null ) {
				
				//First of all clear old list
				m_predefinedTabs.clear();
				
				//Second generate tab array from the table
				TableItem[] items = m_tbl_PT.getItems();
				// Positions are renumbered from the table's current order, so they stay
				// contiguous: A "0", B "1", C "2" with B removed becomes A "0", C "1". The same
				// list object is cleared and refilled, so the map still holds it.
				for( int i = 0; i < items.length; i++ ) {
					
					TableItem ti = items[i];
					String[] tab = (String[])ti.getData( OBJECT );
					// Rows without an array are left out of the rebuilt list.
					if( tab != null ) {
						tab[0] = "" + i;
						m_predefinedTabs.add( tab );
					}
					
				}
				
			}
			
		}
		
		checkBtnStatus();
		
	}

	/**
	 * Rebuilds every row from m_predefinedTabs in the same way as createWBPredefinedTabSection:
	 * null entries dropped, rows keyed by position string, numeric sort, 1-based display. The
	 * selection is lost, so callers must set it again.
	 */
	public void refreshTable()
	{
		
		if( m_tbl_PT == null || m_tbl_PT.isDisposed() )
			return;
		
		//Remove all old data from the table
		m_tbl_PT.removeAll();
		
		Map<String, String[]> tmpMap = new HashMap<String, String[]>();
		
		if( m_predefinedTabs != null && m_predefinedTabs.size() > 0 ) {
			
			Iterator<String[]> it = m_predefinedTabs.iterator();
			while( it.hasNext() ) {
				
				String[] tab = it.next();
				if( tab == null ) {
					it.remove();
					continue;
				}
				
				String pos = tab[0];
				
				tmpMap.put( pos, tab );
				
			}
			
			List<String> list = new ArrayList<String>();
			list.addAll( tmpMap.keySet() );
			
			sortPositions( list );
			
			for( int i = 0; i < list.size(); i++ ) {
				
				String pos = list.get( i );
				String[] tab = tmpMap.get( pos );
				
				String url = tab[1];
				
				TableItem item = new TableItem( m_tbl_PT, SWT.NONE );
				item.setText( new String[] { ( i+1 ) + "", url } );
				item.setData( POSITION, i );
				item.setData( OBJECT, tab );
				
			}
			
		}
		
	}
	
	/**
	 * Orders position strings by numeric value with non-numbers last, so "10", "2", "x" becomes
	 * "2", "10", "x".
	 */
	private static void sortPositions( List<String> list )
	{
		Collections.sort( list, new Comparator<String>() {
			public int compare( String a, String b )
			{
				int pa = positionValue( a );
				int pb = positionValue( b );
				if( pa != pb )
					return pa < pb ? -1 : 1;
				// Equal numbers from different strings, such as "02" and "2", fall back to text
				// order, which puts "02" first and keeps the order total.
				return a.compareTo( b );
			}
		} );
	}
	
	/**
	 * Surrounding spaces are ignored, so " 3" counts as 3; text that is not an int, including
	 * values beyond int range, counts as Integer.MAX_VALUE and sorts at the end.
	 */
	private static int positionValue( String pos )
	{
		try {
			return Integer.parseInt( pos.trim() );
		} catch( NumberFormatException e ) {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Needs the table and its five buttons to exist. Example with 4 rows: index 0 enables only
	 * Down, index 3 only Up, and indexes 1 and 2 enable both.
	 */
	public void checkBtnStatus()
	{
		
		int selIndex = m_tbl_PT.getSelectionIndex();
		if( selIndex == -1 ) {
			m_gui.enableField( m_btn_edit, false );
			m_gui.enableField( m_btn_delete, false );
			
			m_gui.enableField( m_btn_up, false );
			m_gui.enableField( m_btn_down, false );
		} else {
			m_gui.enableField( m_btn_edit, true );
			m_gui.enableField( m_btn_delete, true );
			
			// With a single row, index 0 lands in this branch, so Down stays enabled; the last-row
			// check in moveTableItemDown then makes it a no-op.
			if( selIndex == 0 ) {
				m_gui.enableField( m_btn_up, false );
				m_gui.enableField( m_btn_down, true );
			} else if( selIndex == m_tbl_PT.getItemCount() - 1 ) {
				m_gui.enableField( m_btn_up, true );
				m_gui.enableField( m_btn_down, false );
			} else {
				m_gui.enableField( m_btn_up, true );
				m_gui.enableField( m_btn_down, true );
			}
		}
		
	}
	
	/**
	 * The argument is not read. Only the browser choice is reset, the predefined tabs stay as they
	 * are, and both radios must have been created by createGeneralSection.
	 */
	public void restoreDefaults( Object object )
	{
		m_useIntegratedWB_radio.setSelection( true );
		m_useExternalWB_radio.setSelection( false );
		
		//Programmatic selection fires no event, so store the default directly
		if( m_WebBrowserSettings != null )
			m_WebBrowserSettings.put( "WB_INTEGRATED", "true" );
		
	}
	
	public void widgetSelected( SelectionEvent e )
	{
		
		Object o = e.getSource();
		if( o instanceof Button ) {
			
			//Check, if the widget has a type
			Button chkBox = (Button)o;
			String type = (String)chkBox.getData();
			if( type == null )
				return;
			
			if( type.equals( USE_INTEGRATED_WB ) ) {
				
				// SWT also sends a selection event to a radio that loses its selection, so
				// clicking the external radio reaches this line with false; the map gets "true" or
				// "false" as text.
				m_WebBrowserSettings.put( "WB_INTEGRATED", chkBox.getSelection()+"" );
				
			} else if( type.equals( USE_EXTERNAL_WB ) ) {
				
				//Nothing to do, the state is stored by the integrated radio button
				
			} else if( type.equals( BTN_RESTORE_WB ) ) {
				
				restoreDefaults( type );
				
			} else if( type.equals( BTN_UP ) ) {
				
				moveTableItemUp();
				
			} else if( type.equals( BTN_DOWN ) ) {
				
				moveTableItemDown();
				
			} else if( type.equals( BTN_APPLY ) ) {
				
				// Radio and tab changes are already in the settings map, so Apply only passes
				// control to UISettings and reads no widgets.
				UISettings.getInstance().storeAndReload();
				
			} else if( type.equals( BTN_EDIT_PT ) ) {
				
				editTableItem();
				
			} else if( type.equals( BTN_ADD_PT ) ) {
				
				addTableItem();
				
			} else if( type.equals( BTN_DELETE_PT ) ) {
				
				deleteTableItem();
				
			}
				
		} else if( o instanceof Table ) {
			
			//Check, if the table has a type
			Table tbl = (Table)o;
			String tableType = (String)tbl.getData();
			if( tableType == null )
				return;
			
			// Row selection changes only the button states.
			checkBtnStatus();
			
		}
		
	}

	public void widgetDefaultSelected( SelectionEvent e )
	{
		
		Object o = e.getSource();
		if( o instanceof Table ) { //a doubleclick on the table
			// Default selection on a table comes from a double-click or Enter on a row.
			editTableItem();
		}
		
	}
	
	/**
	 * The Dialog, which gives the user the ability to add or edit a TableItem
	 * 
	 */
	public class DialogEditTablePT_WB extends StatusDialog implements DisposeListener, ModifyListener
	{
		
		//Composite, the parent of all GUI elements
		private Composite		m_comp		= null;
		
		//Vars for the position and the URL
		private int				m_pos		= -1;
		/**
		 * Holds the trimmed URL as typed; it starts with the value passed in, and getURL returns
		 * it after the dialog closes.
		 */
		private String			m_url		= "";
		/**
		 * Data name that modifyText compares to recognise the URL field.
		 */
		private String 			URL			= "URL";
		
		/**
		 * Constructor
		 * 
		 * @param parentShell
		 * @param position
		 * @param url
		 * @param isNew
		 */
		public DialogEditTablePT_WB( Shell parentShell, int position, String url, boolean isNew )
		{
			super( parentShell );
			
			// Adds resizing to the default shell style.
			setShellStyle( getShellStyle() | SWT.RESIZE );
			
			if( isNew ) {
				setTitle( " Add Browser Tab" );
			} else {
				setTitle( " Edit Browser Tab" );
			}
			
			m_pos = position;
			m_url = url;
			
		}

		
		protected Control createDialogArea( Composite parent )
		{
			
			GUIDisplayElements gui = new GUIDisplayElements();
			
			m_comp = new Composite( parent, SWT.NONE );
			GridLayout gl = new GridLayout( 2, false );
			gl.horizontalSpacing = 10;
			gl.marginTop = 5;
			gl.marginLeft = 5;
			gl.marginRight = 5;
			m_comp.setLayout( gl );
			m_comp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
			m_comp.addDisposeListener( this );
			
			// The position is shown as passed, which callers have already made 1-based.
			gui.addTextReadOnlyNoBorder( m_comp, "Position:", "" + m_pos, 1, 1, 0, 0, BMUI.font_arial8_bold );
			// The dialog itself is the field's modify listener, so each keystroke runs modifyText.
			gui.addInputFieldSingle( m_comp, URL, "Url: ", m_url, 1, 1, 0, 0, 300, this );
			
			return parent;
			
		}

		public String[] getPredefinedTab()
		{
			// The order here is URL first and position second, the reverse of the {position, URL}
			// arrays that the table rows hold.
			return new String[] { m_url, "" + m_pos };
		}
		
		public String getURL()
		{
			return m_url;
		}
		
		public void widgetDisposed( DisposeEvent e )
		{
			try {
				m_comp.dispose();
			} catch( Throwable e1 ) { }
		}

		/**
		 * The GUI elements listener
		 */
		public void modifyText( ModifyEvent event )
		{
			
			Object o = event.getSource();
			if( o instanceof Text ) {
				
				Text t = (Text)o;
				
				String name = (String)t.getData();
				
				if( name.equals( URL ) ) {
					
					// The text is trimmed, so input of only spaces counts as empty and keeps Apply
					// disabled.
					m_url = t.getText().trim();
					
				}
				
				// Runs after every edit of any Text that reports here.
				checkApplyButtonStatus();
				
			}
			
		}
		
		protected Control createButtonBar( Composite parent )
		{
			Composite comp = (Composite)super.createButtonBar( parent );
			return comp;
		}

		
		//This method adds the buttons to the dialog's button bar
		protected void createButtonsForButtonBar( Composite parent )
		{
			
			//Create the OK button
			createButton( parent, IDialogConstants.OK_ID, "Apply", true );
			// JFace's OK_ID is 0 and CANCEL_ID is 1, so these index lookups return the two buttons
			// just created; Apply stays disabled until an edit leaves a non-empty URL, even in
			// edit mode.
			Button ok = getButton( 0 );
			ok.setEnabled( false );
			
			//Create a Cancel button
			createButton( parent, IDialogConstants.CANCEL_ID, "Cancel", false );
			Button cancel = getButton( 1 );
			cancel.setFocus();
			
		}
		

		/**
		 * okPressed and cancelPressed set the return code that open() hands to addTableItem and
		 * editTableItem; Window.OK comes only from Apply.
		 */
		protected void buttonPressed( int buttonId )
		{
			if( buttonId == IDialogConstants.OK_ID )
				super.okPressed();
			else if( buttonId == IDialogConstants.CANCEL_ID )
				super.cancelPressed();
			
			super.close();
		}

		private void checkApplyButtonStatus()
		{
			
			// Apply is enabled exactly when the trimmed URL is non-empty.
			if( m_url.length() > 0 ) {
				getButton( IDialogConstants.OK_ID ).setEnabled( true );
			} else {
				getButton( IDialogConstants.OK_ID ).setEnabled( false );
			}
			
		}
		
	}
	
}
