/*
 * Connects a list of monitoring conditions to a JFace table. It supplies the rows as the content
 * provider and draws each cell as the label provider. initList turns the condition list into rows
 * of [row number, condition]. Every edit (move, add, duplicate, delete) changes the condition list
 * first, then calls updateList and updateTable, then setTableSelection in that order, so rows,
 * table and selection stay aligned. The selected condition and its id are stored on the
 * MonitorPolicyTab, and checkButtonStatus enables or disables that tab's editing buttons according
 * to the row count and the selection.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Policy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

public class MonitorCondListProvider extends OwnerDrawLabelProvider implements IStructuredContentProvider {
	
	public TableViewer m_tableViewer = null;
	private Conditions m_conditions = null;
	private Policy m_policy = null;
	/**
	 * Row snapshot, one two-element list per condition; it goes stale after any change to the
	 * condition list until initList runs again.
	 */
	private List<List<Object>> m_condTableList = new ArrayList<List<Object>>();
	public MonitorPolicyTab m_policyTab;
	public MonitorCondDetails m_conditionDetails = null;
	/**
	 * Static, so every instance of this provider shares the same helper.
	 */
	public static GUIDisplayElements m_guiElements = new GUIDisplayElements();
	
	private static String COLOR_UNKNOWN = "COLOR_UNKNOWN";
	private static String COLOR_NORMAL = "COLOR_NORMAL";
	private static String COLOR_WARNING = "COLOR_WARNING";
	private static String COLOR_MINOR = "COLOR_MINOR";
	private static String COLOR_MAJOR = "COLOR_MAJOR";
	private static String COLOR_CRITICAL = "COLOR_CRITICAL";  
	private static String COLOR_LINE = "COLOR_LINE";
	private static String COLOR_SELECTED = "COLOR_SELECTED";
	
	public MonitorCondListProvider( TableViewer tv, Conditions cs, Policy p, MonitorPolicyTab policyTab) {
		
		m_tableViewer = tv;
		m_conditions = cs;
		m_policy = p;
		m_policyTab = policyTab;
		initList();
		
		// Passing null for the column turns owner drawing off for the whole viewer, so the empty
		// measure and paint draw nothing and cells show what update sets.
		setOwnerDrawEnabled( tv, null, false );
	}
	
	static{
		// Registers the colour values under these keys in the shared JFace colour registry once,
		// when the class is loaded; update reads the BMUI colours directly instead.
		JFaceResources.getColorRegistry().put(COLOR_UNKNOWN, BMUI.color_white.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_NORMAL, BMUI.color_normal.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_WARNING, BMUI.color_warning.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_MINOR, BMUI.color_minor.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_MAJOR, BMUI.color_major.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_CRITICAL, BMUI.color_critical.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_LINE, BMUI.color_unknown.getRGB());
		JFaceResources.getColorRegistry().put(COLOR_SELECTED, new RGB(10,36,106));
	}

	public void initList() {
		
		List<Object> subList = null;
		// A new list is built rather than cleared, so any array handed out earlier by getElements
		// is left as it was.
		m_condTableList = new ArrayList<List<Object>>();
		List<Condition> list = getCondList();
		for ( int i = 0; i < list.size(); i++ ) {
			Condition c = list.get(i);
			subList = new ArrayList<Object>();
			// Position at rebuild time; update does not use it and looks the row up by condition
			// id.
			subList.add( i );			// row number
			subList.add( c );				// condition object
			m_condTableList.add(subList);
		}
	}
	
	public void updateList() {
		initList();
	}
	
	public void updateTable() {
		if ( m_tableViewer.getContentProvider() != null ) {
			// The input argument is ignored by getElements, so this always pushes the current row
			// snapshot; nothing happens until a content provider is attached.
			m_tableViewer.setInput( getElements(null) );
		}
	}
	
	public void moveOneUp() {
		// SWT returns -1 when nothing is selected; row 0 cannot move up. Example: [A,B,C] with C
		// selected becomes [A,C,B] and row 1 is selected.
		int ind = m_tableViewer.getTable().getSelectionIndex();
	 	if ( ind == 0 || ind < 0 )
	 		return;
	 	Condition c = getCondList().remove(ind);
	 	getCondList().add(ind - 1, c);
	 	updateList();
	 	updateTable();
		setTableSelection( ind - 1, true);
	}

	public void moveOneDown() {
		int ind = m_tableViewer.getTable().getSelectionIndex();
	 	// The row snapshot size is used as the row count, which matches the condition list only
	 	// because every edit rebuilds the snapshot. Example: [A,B,C] with row 0 selected becomes
	 	// [B,A,C].
	 	int count = m_condTableList.size();
	 	if ( ind == count - 1  || ind <= -1 )
	 		return;
	 	Condition c = getCondList().remove(ind);
	 	getCondList().add(ind + 1, c );
	 	updateList();
	 	updateTable();
		setTableSelection( ind + 1, true);
	}

	public void moveToTop() {
		int ind = m_tableViewer.getTable().getSelectionIndex();
	 	if ( ind == 0 || ind < 0 )
	 		return;
	 	Condition c = getCondList().remove( ind );
	 	getCondList().add(0, c );
	 	updateList();
	 	updateTable();
		setTableSelection( 0, true );
	}

	public void moveToBottom() {
		int ind = m_tableViewer.getTable().getSelectionIndex();
		int count = m_condTableList.size();
		if ( ind >= count - 1 || ind < 0 )
			return;
		Condition c = getCondList().remove( ind );
		// After the remove the list holds count-1 items, so inserting at count-1 appends. Example:
		// count 3, row 0 moves from [A,B,C] to [B,C,A].
		getCondList().add(count - 1, c );
		updateList();
	 	updateTable();
		setTableSelection( count - 1, true );
	}

	public void addCondition( Condition condition ) {
		
		/*
		 * Add a new empty condition
		 */
		if ( condition == null )
			m_policy.getConditions().addNewCondition();
		else {
			m_policy.getConditions().addCondition( condition);
		}

		// Rows and table must be refreshed before selecting, because setTableSelection adds
		// another empty condition whenever the table still has no items.
		updateList();
	 	updateTable();
		int count = m_policy.getConditions().getConditionList().size();
		// Selects the last row, where the new condition is expected to land; m_conditionDetails
		// must have been set through setConditionDetails, since it is used here without a check.
		setTableSelection( count - 1, true);
		m_conditionDetails.reload( m_policy.getConditions().getConditionList().get( count - 1), true );
	}
	
	public void duplicateCondition() {
		Condition cond;
		Condition newCond;
		int[] sIndices = m_tableViewer.getTable().getSelectionIndices();
		if ( sIndices.length == 0 ) {
			return;
		}
		// Clones are appended at the end, so the selected indices still to be read keep pointing
		// at the same originals.
		for ( int i = 0; i < sIndices.length; i++ ) {
			cond = getCondList().get(sIndices[i]);
			newCond = cond.clone();
			getCondList().add(newCond);
		}
		updateList();
	 	updateTable();
		int count = m_policy.getConditions().getConditionList().size();
		// Selects the last clone; if several rows were duplicated, the earlier clones sit just
		// above it. Any failure while reloading the details is ignored.
		setTableSelection( count - 1, true);
		try {
			m_conditionDetails.reload( m_policy.getConditions().getConditionList().get( count - 1), true );
		}
		catch ( Exception e ) {
		}
	}

	public void deleteCondition() {
		List<Condition> condList = getCondList();
		List<Condition> selection = new ArrayList<Condition>();
		int[] sIndices = m_tableViewer.getTable().getSelectionIndices();
		int newSelection;
		if ( sIndices.length == 0 )
			return;
		// Conditions are collected as objects before removing, since removing by index one at a
		// time would shift the indices still waiting to be read.
		for ( int i = 0; i < sIndices.length; i++ ) {
			selection.add( condList.get(sIndices[i]) );
		}
		condList.removeAll( selection );
		// Keeps the selection at the first removed position, or one above when that position is
		// now past the end. Example: [A,B,C,D] minus rows 2 and 3 leaves size 2, so row 1 is
		// selected.
		newSelection = sIndices[0];
		if ( condList.size() != 0 && condList.size() <= newSelection ) {
			newSelection--;
		}
		updateList();
	 	updateTable();
		// If every condition was deleted, the table is empty, so this adds a new empty condition;
		// the reload below may then fail, and that failure is swallowed by the catch.
		setTableSelection( newSelection, true );
		try {
			m_conditionDetails.reload( m_policy.getConditions().getConditionList().get( newSelection), true );
		} catch ( Throwable e ) {
		}
	}
	
	public void setTableSelection( int index, boolean refreshTV ) {
		int pos;
		Table table = m_tableViewer.getTable();
		if ( table.getItemCount() == 0 ) { // add a new empty condition
			this.addCondition( null);
			return;
		}
		
		// select condition
		if ( index == -1 && m_policyTab.m_selectedCondUUID == null ) { // default
			table.select(0);
			// select adds the row to the selection, while setSelection replaces the whole
			// selection and scrolls the row into view.
			table.setSelection(0);
			m_policyTab.m_selectedCond = m_policy.getConditions().getConditionList().get(0);
			m_policyTab.m_selectedCondUUID = m_policyTab.m_selectedCond.getConditionId();
		} else if ( index != -1 ) {
			table.select( index );
			table.setSelection( index );
			m_policyTab.m_selectedCond = m_policy.getConditions().getConditionList().get( index );
			m_policyTab.m_selectedCondUUID = m_policyTab.m_selectedCond.getConditionId();
		} else if ( m_policyTab.m_selectedCondUUID != null ) { // select by uuid
			// Only the table selection is restored here; the stored condition object on the policy
			// tab is left unchanged.
			pos = m_policy.getConditions().getConditionNumber( m_policyTab.m_selectedCondUUID);			
			if ( pos != -1) {
				table.select( pos );
				table.setSelection( pos );
			}			
		}
			
		if ( refreshTV ) {
			// update colours cells by comparing each row to the selected index, so the refresh has
			// to follow the selection change.
			m_tableViewer.refresh();
		}
	}
	
	public void setConditionDetails( MonitorCondDetails condDetails ) {
		m_conditionDetails = condDetails;
	}
	
	@Override
	public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
		
	}
	
	
	@Override
	public Object[] getElements(Object inputElement) {
		// Returns the rows built by initList, each a [row number, condition] list, not the
		// Condition objects themselves.
		return m_condTableList.toArray();
	}
	
	public List<Condition> getCondList() {
		return (m_conditions.getConditionList());
	}
	
	public int getRowIndex( String condID ) {
		Condition cond;
		int rowIndex = -1;
		List<Condition> condList = getCondList();
		// Linear search that returns the first row whose condition id matches, or -1 if none
		// matches.
		for ( int i = 0; i < condList.size(); i++ ) {
			cond = condList.get(i);
			if ( cond.getConditionId().equals( condID) ) {
				rowIndex = i;
				break;
			}
		}
		return rowIndex;
	}
	
	public void checkButtonStatus() {
		// In read-only mode the buttons are left exactly as they are.
		if ( !m_policyTab.isReadOnly() ) {
		
			if ( m_tableViewer.getTable() == null || m_tableViewer.getTable().isDisposed() )
				return;
			
			// Uses the row snapshot size, so call this after updateList so that it reflects the
			// latest edit.
			int count = m_condTableList.size();
			
			if ( count == 0 ) {
				m_guiElements.enableField( m_policyTab.m_up_Button, false );
				m_guiElements.enableField( m_policyTab.m_down_Button, false );
				m_guiElements.enableField( m_policyTab.m_top_Button, false );
				m_guiElements.enableField( m_policyTab.m_bottom_Button, false );
				m_guiElements.enableField( m_policyTab.m_copy_Button, false );
				m_guiElements.enableField( m_policyTab.m_delete_Button, false );
				m_guiElements.enableField( m_policyTab.m_add_Button, true);
			}
			else if ( count == 1 ) {
	            	// With one condition, delete stays off, so the last remaining condition cannot
	            	// be removed.
	            	m_guiElements.enableField( m_policyTab.m_up_Button, false );
	            	m_guiElements.enableField( m_policyTab.m_down_Button, false );
	            	m_guiElements.enableField( m_policyTab.m_top_Button, false );
	            	m_guiElements.enableField( m_policyTab.m_bottom_Button, false );
	            	m_guiElements.enableField( m_policyTab.m_copy_Button, true );
	            	m_guiElements.enableField( m_policyTab.m_delete_Button, false );
	            	m_guiElements.enableField( m_policyTab.m_add_Button, true);
			}
			else if ( count > 1 ) {
				int[] sIndices = m_tableViewer.getTable().getSelectionIndices();
		    	if ( sIndices.length == 0 ) {
		        	m_guiElements.enableField( m_policyTab.m_up_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_down_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_top_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_bottom_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_copy_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_delete_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_add_Button, true);
		    	}
		    	else if ( sIndices.length > 1 ) {
		        	// With several rows selected, moving is disabled because the move methods act
		        	// only on one selection index.
		        	m_guiElements.enableField( m_policyTab.m_up_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_down_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_top_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_bottom_Button, false );
		        	m_guiElements.enableField( m_policyTab.m_copy_Button, true );
		        	m_guiElements.enableField( m_policyTab.m_delete_Button, true );
		        	m_guiElements.enableField( m_policyTab.m_add_Button, true);
		    	}
		    	else if ( sIndices.length == 1 ) {
		    		int selIndex = sIndices[0];
		    		// First row: it cannot go higher, so only down and bottom are offered for
		    		// moving.
		    		if ( selIndex == 0 ) {
		            	m_guiElements.enableField( m_policyTab.m_up_Button, false );
		            	m_guiElements.enableField( m_policyTab.m_down_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_top_Button, false );
		            	m_guiElements.enableField( m_policyTab.m_bottom_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_copy_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_delete_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_add_Button, true);
		    		}
		    		else if ( selIndex == count - 1 ) {
		            	m_guiElements.enableField( m_policyTab.m_up_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_down_Button, false );
		            	m_guiElements.enableField( m_policyTab.m_top_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_bottom_Button, false );
		            	m_guiElements.enableField( m_policyTab.m_copy_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_delete_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_add_Button, true);
		    		}
		    		else if ( selIndex > 0 ) {
		            	m_guiElements.enableField( m_policyTab.m_up_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_down_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_top_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_bottom_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_copy_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_delete_Button, true );
		            	m_guiElements.enableField( m_policyTab.m_add_Button, true);
		    		}
		    	}
			}
		}
	}
	
    
    @Override
    public void addListener( ILabelProviderListener listener ) {
    }
    
    @Override
    public boolean isLabelProperty( Object element, String property ) {
    	// false means a property change never causes the viewer to relabel an element.
    	return false;
    }
    
    @Override
    public void removeListener( ILabelProviderListener listener ) {
    }

    @Override
    public void dispose() {
    }
    
	
	@Override
	protected void measure(Event event, Object element) {
	}
	
	@Override
	protected void paint(Event event, Object element) {
	}
	
	@Override
	public void update(ViewerCell cell) {
		int currRowIndex;
		int selRowIndex;
		String cellText = null;
		@SuppressWarnings("unchecked")
		List<Object> list = (ArrayList<Object>)cell.getElement();
		Condition condition = (Condition)list.get(1);
		int colIndex = cell.getColumnIndex();
		// The row is found by condition id, so the row number stored in the row list is never used
		// here.
		currRowIndex = getRowIndex(condition.getConditionId() );
		selRowIndex = (m_tableViewer.getTable().getSelectionIndex());
		
		switch( colIndex ) {
		// Column 0 is not handled and gets only what the base class sets; column 1 shows a stop
		// icon first, else the insert-closed icon, else a blank 12x12 image.
		case 1:
			
			if ( condition.getActionType().equalsIgnoreCase("STOP") ) {
				cell.setImage( BMUI.IMAGE_STOP );
			} else if ( condition.getInsertClosed() != 0 ) {
				cell.setImage( BMUI.IMAGE_INSERT_CLOSED );
			} else {
				cell.setImage( BMUI.IMAGE_TRANSPARENT_12x12 );
			}
			break;
	
		case 2:
			// Policy types containing "MIN" trigger at or below the threshold. Example: threshold
			// 80 shows "<= 80" for such a type and ">= 80" otherwise.
			if ( !m_policy.getType().contains("MIN") )
				cellText = ">= " + condition.getThreshold();
			else
				cellText = "<= " + condition.getThreshold();
			cell.setText( cellText);
			
			// The severity colour is skipped on the selected row so that the table's own selection
			// highlight is not covered.
			if ( currRowIndex != selRowIndex )
				cell.setBackground( BMUI.getColor( condition.getSetSeverity()));
			break;
		case 3:
			// Concatenation turns a null description into the text "null" instead of throwing.
			cellText = "" + condition.getDescription();
			cell.setText( cellText );
       
			if ( currRowIndex == selRowIndex )
				cell.setBackground( BMUI.color_selected );
			else
				cell.setBackground( BMUI.color_white );
			break;
		}
		
		super.update(cell);
	}

}
