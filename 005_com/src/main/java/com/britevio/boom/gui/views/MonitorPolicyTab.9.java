package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import com.britevio.shared.Severity;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Policy tab whose conditions table (BMUI.type_mon) is edited through a TableCursor, placing a
 * Text or CCombo editor per cell.
 */
public class MonitorPolicyTab extends AbstractPolicyTab<Policy>
	implements ModifyListener, SelectionListener, DisposeListener {
	
    protected TableCursor m_cursor = null;
    protected ControlEditor m_editor = null;
    protected Text m_tableCellText = null;
    protected CCombo m_tableCellCombo = null;
    /**
     * Holds "column_conditionId" keys, for example column 7 and condition 42 give "7_42". A key is
     * added on the first click into an empty override cell and removed when that cell loses focus.
     */
    private List<String> m_registerMouseClick = new ArrayList<String>();
    
    /**
     * These are compared with TableCursor.getColumn(), so they must match the column order of
     * m_overviewTable.
     */
    public static int COL_INDEX_TEXT = 23;
    public static int COL_INDEX_MSGKEY = 7;
    public static int COL_INDEX_SET_APPLICATION = 16;
    public static int COL_INDEX_SET_GROUP = 18;
    public static int COL_INDEX_RESET = 10;
    public static int COL_INDEX_SEVERITY = 13;
    

	/** Create all listeners necessary to deal with the table cursor. */
	public void addListenersToCursor()
	{   
		// MouseListener for setting checkboxes
		m_cursor.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {}
			// Only the left button toggles checkboxes.
			public void mouseDown(MouseEvent e) {
				if (e.button == 1) {
					// user clicked on a checkbox
					if (m_cursor == null) { return; } 
					int column = m_cursor.getColumn();
					TableItem item = m_cursor.getRow();
					if (item == null) { return; }
					if (m_condManager.hasCheckbox(BMUI.type_mon, column)) {
						m_condManager.changeTableCheckboxSelection(
								m_cursor, column, item);
					}
				}
			}
			public void mouseUp(MouseEvent e) {}
		});
		
		// SelectionListener for moving from one cell to another
		m_cursor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if ((m_cursor == null) || (m_condManager == null)) { return; }
				int column = m_cursor.getColumn();
				TableItem cRow = m_cursor.getRow();
				int tRowIndex = m_overviewTable.getSelectionIndex();
				TableItem tRow = m_overviewTable.getItem(tRowIndex);
				if (tRow == null) { return; }
				
				// Column 0 and checkbox columns are never edited in place. The cursor is snapped
				// back to the table's selected row so both stay on the same row.
				if ((column == 0) || (m_condManager.hasCheckbox(BMUI.type_mon, column))) {
					// move selection to the currently selected row
					if (!(cRow.equals(tRow))){
						m_cursor.setSelection(tRow, column);
					}
				} else {
					// make value editable
					m_overviewTable.setSelection(new TableItem[] { cRow });
					m_condManager.makeCellEditable(
							m_cursor, m_editor, cRow, tRowIndex, column);
				}
			}
		});
		
		
		m_cursor.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				if ((m_cursor == null) || (m_condManager == null)) { return; }
				TableItem row = m_cursor.getRow();
				int currColumn = m_cursor.getColumn();
				
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					// first, try to move to next cell in row
					boolean moved = m_condManager.moveToNextCell(
							m_cursor, m_editor, currColumn);
					// Default traversal is cancelled only when the cursor moved within the row. At
					// the row's end, Tab leaves the table as usual.
					if (moved == true) { e.doit = false; }					
				} else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					// first, try to move to previous cell in row
					boolean moved = m_condManager.moveToPreviousCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }					
				} else if (e.character == SWT.CR) {
					// ENTER key was pressed
					// first, determine whether we clicked on a checkbox
					if (m_condManager.hasCheckbox(
							BMUI.type_mon, currColumn)) {
						// toggle checkbox state
						m_condManager.changeTableCheckboxSelection(
								m_cursor, currColumn, row);
					}
				} else if ((e.keyCode == SWT.ARROW_DOWN)
						|| (e.keyCode == SWT.ARROW_UP)) {
					// move to the same column in the next or previous row
					int nextRowIndex = -1;
					if (e.keyCode == SWT.ARROW_DOWN) {
						nextRowIndex = m_condManager.getNextRow();
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextRowIndex = m_condManager.getPreviousRow();
					}
					// -1 means there is no row in that direction, and SWT's own arrow handling
					// then runs.
					if (nextRowIndex != -1) {
						m_condManager.moveToCell(m_cursor, nextRowIndex, currColumn);
						e.doit = false;
					}
				}
			}
		});
		
		// Key press listener
		m_cursor.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {	
				if (m_cursor == null) { return; }
				int colIndex = m_cursor.getColumn();
				TableItem row = m_cursor.getRow();
				// Copy and paste are handled only in the TEXT column.
				if ((colIndex == COL_INDEX_TEXT) &&
					(e.stateMask == SWT.CTRL)) {
					// CTRL+C or CTRL+V had been pressed in the TEXT column
					if (e.keyCode == 99) {
						// CTRL+C was pressed - copy to clipboard
						DNDCopyTextAction copyAction =
							new DNDCopyTextAction(
									row.getText(colIndex),
									isReadOnly());
						copyAction.run();
						
					} else if (e.keyCode == 118) {
						// CTRL+V was pressed - paste from clipboard
						// clear text field, first
						row.setText("");
						// paste clipboard contents
						DNDPasteTextAction pasteAction =
							new DNDPasteTextAction(
									row, colIndex, isReadOnly());
						pasteAction.run();
					}
				}
			}
		});
	}
	
	
	/** Add event listeners to the combo cell editor. */
	public void addListenersToCellCombo() 
	{	
		// FocusLostEvent makes sure we update the list values
		// when the user does not have a chance to press enter:
		m_tableCellCombo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if ((m_tableCellCombo == null) ||
						(m_tableCellCombo.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) { return; }
				
				int column = m_cursor.getColumn();
				TableItem row = m_cursor.getRow();
				// Every row's data is expected to be the Condition it displays.
				Condition condition = (Condition)row.getData();
				
				// update condition object
				boolean modified = m_condManager.updateCondition(
						condition, column, m_tableCellCombo.getText(),
						m_tableCellCombo, row);
				if (modified == true) { 
					// The cell text changes, and both the manager and the tab are marked dirty,
					// only when updateCondition reports a change.
					row.setText(column, m_tableCellCombo.getText());
					m_condManager.setDirty(true); 
					setDirty(true); 
				}
				// Disposal comes after the last getText(), since a disposed combo throws on
				// access. The later isDisposed() checks guard listeners that fire after this.
				m_tableCellCombo.dispose();
			}
		 });
		
		// TraverseEvent allows us to switch from one cell to another:
		m_tableCellCombo.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if ((m_tableCellCombo == null) ||
						(m_tableCellCombo.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) {
					return;
				}
				
				// read the current cell state and the edited value
				int column = m_cursor.getColumn();
				TableItem row = m_cursor.getRow();
				Condition condition = (Condition)row.getData();
				String newValue = m_tableCellCombo.getText();
				
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					// update condition object
					boolean modified = m_condManager.updateCondition(
							condition, column, newValue, m_tableCellCombo, row);
					if (modified == true) { 
						row.setText(column, m_tableCellCombo.getText());
						m_condManager.setDirty(true); 
						setDirty(true); 
					}
					m_tableCellCombo.dispose();
					
					// now move selection to next cell
					boolean moved = m_condManager.moveToNextCell(
							m_cursor, m_editor, column);
					// prevent default action if we moved to the next column
					if (moved == true) { e.doit = false; }
					m_tableCellCombo.dispose();
					
				} else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					// update condition object
					boolean modified = m_condManager.updateCondition(
							condition, column, newValue, m_tableCellCombo, row);
					if (modified == true) {
						row.setText(column, m_tableCellCombo.getText());
						m_condManager.setDirty(true); 
						setDirty(true); 
					}
					m_tableCellCombo.dispose();
					
					// now move selection to previous cell
					boolean moved = m_condManager.moveToPreviousCell(
							m_cursor, m_editor, column);
					// prevent default action if we moved to the previous column
					if (moved == true) { e.doit = false; }
					m_tableCellCombo.dispose();
					
				// handle ENTER key, and UP/DOWN arrow keys:
				} else if ((e.character == SWT.CR)
					|| (e.keyCode == SWT.ARROW_DOWN)
					|| (e.keyCode == SWT.ARROW_UP)) {
					// get index in m_overviewTable of the row to move to
					int nextRowIndex = -1;
					if ((e.keyCode == SWT.ARROW_DOWN)
					|| (e.character == SWT.CR)) {
						nextRowIndex = m_condManager.getNextRow();
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextRowIndex = m_condManager.getPreviousRow();
					}
					// With no row to move to, nothing is committed here and the editor stays open
					// until it loses focus.
					if (nextRowIndex != -1) {
						// update condition object
						boolean modified = m_condManager.updateCondition(
								condition, column, newValue, m_tableCellCombo, row);
						if (modified == true) { 
							row.setText(column, m_tableCellCombo.getText());
							m_condManager.setDirty(true); 
							setDirty(true);
						}
						m_tableCellCombo.dispose();
						
						// move selection to next cell
						TableItem nextRow = m_condManager.moveToCell(
								m_cursor, nextRowIndex, column);
						// make cell editable
						m_condManager.makeCellEditable(
								m_cursor, m_editor, nextRow, nextRowIndex, column);
					}
				}
			}
		 });
	}
	
	
	/** Add event listeners to the text cell editor. */
	public void addListenersToCellText() 
	{	
		// FocusLostEvent makes sure we update the list values
		// when the user does not have a chance to press enter:
		m_tableCellText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {}

			@Override
			public void focusLost(FocusEvent e) {
				if ((m_tableCellText == null) ||
						(m_tableCellText.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) { return; }
				
				int column = m_cursor.getColumn();
				// Column 0 and checkbox columns have no text value to write back.
				if ((column == 0) ||
					(m_condManager.hasCheckbox(BMUI.type_mon, column))) { return; 
				}
				// first, stop editing and write text field content back
				TableItem row = m_cursor.getRow();
				Condition condition = (Condition)row.getData();
				String newValue = m_tableCellText.getText().trim();

				// The reset value is already stored by the modify listener. Only the text and the
				// editor's valid or critical background are copied to the cell.
				if (column ==  COL_INDEX_RESET) { 
					row.setText(column, newValue);
					row.setBackground(column, m_tableCellText.getBackground());
				} else if (column == COL_INDEX_MSGKEY) {
					// Clearing the key lets the next edit of this cell select all again on its
					// first click.
					m_registerMouseClick.remove(column + "_" + condition.getConditionId());
					// When the condition has its own key it is shown in black. Otherwise the key
					// is normalised to "" and the policy's key is shown in dark grey as the
					// inherited value.
					if (condition.getKey() != null && !condition.getKey().equals("")) {
						row.setText(column, newValue);
						row.setForeground(column,BMUI.color_black);
					} else {
						condition.setKey("");
						row.setText(column, getPolicy().getKey());
						row.setForeground(column,BMUI.color_darkGrey2);
					}
				} else if (column == COL_INDEX_SET_APPLICATION) {
					m_registerMouseClick.remove(column + "_" + condition.getConditionId());
					if (condition.getSetApplication() != null && !condition.getSetApplication().equals("")) {
						row.setText(column, newValue);
						row.setForeground(column,BMUI.color_black);
					} else {
						condition.setSetApplication("");
						row.setText(column, getPolicy().getSetApplication());
						row.setForeground(column,BMUI.color_darkGrey2);
					}
				} else if (column == COL_INDEX_SET_GROUP) {
					m_registerMouseClick.remove(column + "_" + condition.getConditionId());
					if (condition.getSetGroup() != null && !condition.getSetGroup().equals("")) {
						row.setText(column, newValue);
						row.setForeground(column,BMUI.color_black);
					} else {
						condition.setSetGroup("");
						row.setText(column, getPolicy().getSetGroup());
						row.setForeground(column,BMUI.color_darkGrey2);
					}
				} else if (column ==  COL_INDEX_SEVERITY) {
					// The round trip from text to int and back shows the canonical severity text.
					// Column 1, not the edited column, takes the severity colour.
					int severity = Severity.getSeverity(newValue);
					condition.setSetSeverity(severity);
					row.setText(column, Severity.getSeverity(severity));
					row.setBackground(1, BMUI.getColor(severity));
				} else { row.setText(column, newValue); }
				m_tableCellText.dispose();
			}
		});
		
		// Mouse click selects all text
		m_tableCellText.addMouseListener((new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {}
			public void mouseDown(MouseEvent e) {}
			public void mouseUp(MouseEvent e) {
				if ((m_cursor == null) ||
					(m_tableCellText == null) || (m_tableCellText.isDisposed())) { 
					return;
				} 
				
				int column = m_cursor.getColumn();
				if (column == COL_INDEX_MSGKEY) {
					TableItem row = m_cursor.getRow();
					Condition condition = (Condition)row.getData();
					// An empty own value means the cell shows the policy default in grey. The
					// first mouse-up selects everything so that typing replaces that default.
					// Later clicks in the same edit are not re-selected, so the caret can be
					// placed.
					if (condition.getKey() == null || condition.getKey().equals("")) {
						condition.setKey("");
						String id = column + "_" + condition.getConditionId();
						if (!m_registerMouseClick.contains(id)) {
							m_registerMouseClick.add(id);
							m_tableCellText.selectAll();	
						}
					}
				} else if (column == COL_INDEX_SET_APPLICATION) {
					TableItem row = m_cursor.getRow();
					Condition condition = (Condition)row.getData();
					if (condition.getSetApplication() == null || condition.getSetApplication().equals("")) {
						condition.setSetApplication("");
						String id = column + "_" + condition.getConditionId();
						if (!m_registerMouseClick.contains(id)) {
							m_registerMouseClick.add(id);
							m_tableCellText.selectAll();	
						}
					}
				} else if (column == COL_INDEX_SET_GROUP) {
					TableItem row = m_cursor.getRow();
					Condition condition = (Condition)row.getData();
					if (condition.getSetGroup() == null || condition.getSetGroup().equals("")) {
						condition.setSetGroup("");
						String id = column + "_" + condition.getConditionId();
						if (!m_registerMouseClick.contains(id)) {
							m_registerMouseClick.add(id);
							m_tableCellText.selectAll();	
						}
					}
				} else {
					m_tableCellText.selectAll();
				}
			}
		}));
		
		// TextEvent makes sure we update the list values
		// whenever the user changes the text content:
		m_tableCellText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if ((m_tableCellText == null) ||
						(m_tableCellText.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) { return; }
				
				int column = m_cursor.getColumn();
				if ((column == 0) ||
					(m_condManager.hasCheckbox(BMUI.type_mon, column))) { return; }
				
				TableItem row = m_cursor.getRow();
				Condition condition = 
					(Condition)row.getData();
				// Every keystroke is written into the Condition here, so focusLost only has to
				// refresh the row's display text and colours.
				String newValue = m_tableCellText.getText().trim();
				
				// update condition object
				boolean modified = m_condManager.updateCondition(
						condition, column, newValue, m_tableCellText, row);
				if (modified == true) {
					// validate the reset value against the threshold
					if (column == COL_INDEX_RESET) {
						// A policy type containing "MIN" needs reset >= threshold; any other type
						// needs reset <= threshold. For example, with threshold 90 on a non-MIN
						// type, 80 is valid and 95 turns the editor red. The parsed reset is
						// stored even when it is invalid.
						boolean isValid = false;
						try {
							double val = Double.parseDouble(newValue);
							if (!getPolicy().getType().contains("MIN")) {
								condition.setReset(val);
								if (val <= condition.getThreshold()) { isValid = true; }
							} else {
								condition.setReset(val);
								if (val >= condition.getThreshold()) { isValid = true; }
							}
						} catch (NumberFormatException e1) {
							// Empty input falls back to the threshold as reset, but isValid stays
							// false, so the editor still shows red. Non-numeric text leaves the
							// stored reset unchanged.
							if (newValue.isEmpty()) { condition.setReset(condition.getThreshold());  }
						}
						if (isValid) {
							m_tableCellText.setBackground(BMUI.defaultBackground); 
						} else {
							m_tableCellText.setBackground(BMUI.color_critical); 
						}
					} else if (column == COL_INDEX_MSGKEY
						|| column == COL_INDEX_SET_APPLICATION
						|| column == COL_INDEX_SET_GROUP){
						// Typed override values are shown in black instead of the grey inherited
						// default.
						m_tableCellText.setForeground(BMUI.color_black);
					} 
					m_condManager.setDirty(true);
					setDirty(true); 
				}
			}
		});
		
		// TraverseEvent allows us to switch from one cell to another:
		m_tableCellText.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if ((m_cursor == null) || (m_condManager == null)) { return; }
				int currColumn = m_cursor.getColumn();
				
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					leaveCell();
					
					// first, try to move to next cell in row
					boolean moved = m_condManager.moveToNextCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }

				} else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					leaveCell();
					
					// try to move to previous cell in row
					boolean moved = m_condManager.moveToPreviousCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }
				
				// handle ENTER key, and UP/DOWN arrow keys:
				} else if ((e.character == SWT.CR)
						|| (e.keyCode == SWT.ARROW_DOWN)
						|| (e.keyCode == SWT.ARROW_UP)) {
					// get index in m_overviewTable of the row to move to
					int nextRowIndex = -1;
					if ((e.keyCode == SWT.ARROW_DOWN)
					|| (e.character == SWT.CR)) {
						nextRowIndex = m_condManager.getNextRow();
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextRowIndex = m_condManager.getPreviousRow();
					}
					if (nextRowIndex != -1) {
						leaveCell();
						
						// move selection to next cell
						TableItem nextRow = m_condManager.moveToCell(
								m_cursor, nextRowIndex, currColumn);
						// make cell editable
						m_condManager.makeCellEditable(
								m_cursor, m_editor, nextRow, nextRowIndex, currColumn);
					}
				}
			}
		 });
	}

}
