/*
 * Acts as both the row source and the cell renderer for a JFace table of message or monitor
 * conditions. It also turns a user's edit back into a change on the condition. The rows come from
 * the condition list of the container handed to the constructor. Each cell is styled by column
 * index, with one switch for MsgCondition and one for Condition. Editing follows a fixed path:
 * makeCellEditable asks canModifyCell and getCellType, then opens a Text or read-only CCombo over
 * the cell and hands it to the policy tab, and the tab's listeners later feed the value back
 * through updateCondition. The policy tab is shared state and is cast to FilterPolicyTab for
 * message conditions or MonitorPolicyTab for monitor conditions; the navigation methods wrap the
 * table cursor around rows and columns.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.views.actions.AddDefaultContentMenuAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The same instance serves as label provider and content provider for one TableViewer. Owner
 * drawing is turned off in the constructor, so every cell's look comes from update(ViewerCell).
 */
public class ConditionOverviewManager extends OwnerDrawLabelProvider implements
		IStructuredContentProvider {
    
    /**
     * Typed as Object and cast at each use. It must be a FilterPolicyTab when the rows are
     * MsgCondition and a MonitorPolicyTab when they are Condition, or the casts throw
     * ClassCastException.
     */
    private Object m_policyTab = null;
    
    /**
     * Navigation and refresh read selection, item count and column count from this viewer's table.
     */
    private TableViewer m_tableViewer = null;
	
    /**
     * The list returned by the container's getConditionList; list order is row order. It stays
     * null when the constructor receives neither a MsgConditions nor a Conditions, and getElements
     * then throws NullPointerException.
     */
    public List m_conditionList = null;
    
    /**
     * Set to true by the checkbox and combo change methods after a successful change, or through
     * setDirty.
     */
    private boolean m_isDirty = false;
    
    /**
     * Ignore Reset edits are matched against these literals without regard to case, so "TRUE" and
     * "False" are both accepted.
     */
    private static String TRUE = "true";
    private static String FALSE = "false";
    
    /**
     * Tags returned by getCellType and compared in makeCellEditable to choose between a Text and a
     * CCombo editor.
     */
    private static String TYPE_TEXT = "TYPE_TEXT";
    private static String TYPE_COMBO = "TYPE_COMBO";
    

    
    public ConditionOverviewManager(TableViewer tv, Object conditions, Object policyTab) {
        m_tableViewer = tv;
        m_policyTab = policyTab;
                
        // MsgConditions is tested first, so a container that matches both checks is read as a
        // message container.
        if(conditions instanceof MsgConditions) {
            MsgConditions msgConditions = (MsgConditions) conditions;
            m_conditionList = msgConditions.getConditionList();
        }
        else if(conditions instanceof Conditions) {
            Conditions monConditions = (Conditions) conditions;
            m_conditionList = monConditions.getConditionList();
        }
        
        // Owner draw stays disabled, which is why measure and paint are empty and all styling goes
        // through update.
        setOwnerDrawEnabled(tv, null, false);
        
    }
    
    
    // methods from 'IStructuredContentProvider'
    public Object[] getElements(Object inputElement) {
        // Builds a fresh array from the list on every call, so rows added to or removed from
        // m_conditionList show up on the next refresh.
        return m_conditionList.toArray();
    }
    
    
    // methods from 'IContentProvider'  
    public void dispose() {}  
    
    /**
     * The rows come only from m_conditionList, which is fixed at construction, so a new viewer
     * input does not change what is shown.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    
    
    // methods from 'OwnerDrawLabelProvider'  
    @Override
    protected void measure(Event event, Object element) {}

    /**
     * Left empty on purpose, since owner drawing is disabled and neither hook needs to draw
     * anything.
     */
    @Override
    protected void paint(Event event, Object element) {}
    
    /**
     * Chooses the renderer by the element's runtime type. An element that is neither kind gets no
     * text, image or colour from this class before the base update runs.
     */
    @Override
    public void update(ViewerCell cell) {               
        
        // MsgCondition is tested before Condition, so an object matching both is rendered with the
        // message column layout.
        Object o = cell.getElement();
        if( o instanceof MsgCondition ) {            
            MsgCondition msgCond = (MsgCondition) o;            
            updateMsgCondition(msgCond, cell);            
        }
        else if( o instanceof Condition ) {
            Condition monCond = (Condition) o;
            updateMonCondition(monCond, cell);
        }
        
        // Runs only after the cell's text, image and colours are set, so the base provider sees
        // the finished cell.
        super.update(cell);     
    }
    
    /**
     * Renders message-condition columns 0 to 28. Any other index is left unchanged, and some cases
     * write normalised values back to the condition as a side effect of drawing.
     */
    private void updateMsgCondition(MsgCondition msgCond, ViewerCell cell) {
        
        int colIndex = cell.getColumnIndex();
        
        switch (colIndex) {
        case 0: // Open/Stop
            
            // A STOP action type outranks insert-closed in this column. Here insert-closed counts
            // only when the flag is exactly 1, while column 6 treats any nonzero flag as checked.
            if(msgCond.getActionType().equalsIgnoreCase("STOP")) {
                cell.setImage(BMUI.IMAGE_STOP);
            } else if(msgCond.getInsertClosed() == 1) {
                cell.setImage(BMUI.IMAGE_INSERT_CLOSED);
            } else {
                cell.setImage(BMUI.IMAGE_TRANSPARENT_12x12);
            }            

            break;
        case 1: // Description
            
            // Needs mapCondPos to hold an entry for this condition id, because toString is called
            // on the looked-up value. For example, position 3 and description "Disk full" produce
            // "(3) Disk full".
            String seqnr = FilterPolicyTab.mapCondPos(null).get(msgCond.getConditionId()).toString();
            cell.setText("(" + seqnr + ") " + msgCond.getDescription());
            
            // A severity string that maps to 0 means no severity and gives a white background.
            // Every other level uses the colour BMUI supplies for that number.
            int sev = Severity.getSeverity(msgCond.getSetSeverity());            
            if(sev == 0) {
                cell.setBackground(BMUI.color_white);
            } else {
                cell.setBackground(BMUI.getColor(sev));
            }
            
            break;
        case 2: // Suppress chk
            // The int flags read as booleans: 0 shows the unchecked image and any other value
            // shows the checked one.
            if(msgCond.getTypeA() == 0) {               
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            
            break;       
        case 3: // Forward Chk
            if(msgCond.getTypeK() == 0) {                
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            
            break;
        case 4: // Dedupe Chk
            
            // Unlike the int flags above, dedupe and dedupe-key-only are real booleans on the
            // condition.
            if(msgCond.isDedupl() == false){
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            
            break;
        case 5: // Dedup Key Only?
            if(msgCond.isDeduplKeyOnly() == false){
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            
            break;
        case 6: // Insert Closed
            
            // Any nonzero insert-closed value counts as checked here.
            if(msgCond.getInsertClosed() != 0) {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            }
            
            break;
        case 7: // Key
            
            cell.setText(msgCond.getKey());
            
            break;
        case 8: // Close Mask
            
            cell.setText(msgCond.getCloseMask());
            
            break;
        case 9: // Application Filter
            
            cell.setText(msgCond.getApplicationFilter());
            
            break;
        case 10: // Group Filter
            
            cell.setText(msgCond.getGroupFilter());
            
            break;
        case 11: // Object Filter
            
            cell.setText(msgCond.getObjectFilter());
            
            break;
        case 12: // Node Filter
            
            cell.setText(msgCond.getNodeFilter());
            
            break;
        case 13: // Severity Filter
            
            cell.setText(msgCond.getSeverityFilter());
            
            break;
        case 14: // Set Application
            
            String set_appl = msgCond.getSetApplication();
            
            // Drawing writes back to the model: a null Set Application becomes "". The cell then
            // shows the policy-wide value in dark grey, marking it as inherited rather than set on
            // this condition.
            if(set_appl == null || set_appl.equals("")) {
                msgCond.setSetApplication("");
                cell.setText(((FilterPolicyTab) m_policyTab).getPolicy().getSetApplication());
                cell.setForeground(BMUI.color_darkGrey2);
            }
            else {
                cell.setText(set_appl);
                cell.setForeground(BMUI.color_black);
            }
            
            break;
        case 15: // Set Group
            
            String set_group = msgCond.getSetGroup();
            
            if(set_group == null || set_group.equals("")) {
                msgCond.setSetGroup("");
                cell.setText(((FilterPolicyTab) m_policyTab).getPolicy().getSetGroup());
                cell.setForeground(BMUI.color_darkGrey2);
            }
            else {
                cell.setText(set_group);
                cell.setForeground(BMUI.color_black);
            }            
            
            break;
        case 16: // Set Object
            
            cell.setText(msgCond.getSetObject());
            
            break;
        case 17: // Set Node
            
            cell.setText(msgCond.getSetNode());
            
            break;
        case 18: // Set Severity
            String severity = msgCond.getSetSeverity();
            // A null severity is shown as an empty cell instead of being passed on to setText.
            if( severity == null ) {
                severity = "";
            }
            cell.setText(severity);            
            
            break;
        case 19: // Text Filter
            
            cell.setText(msgCond.getTextFilter());
            
            break;
        case 20: // Set Text
            
            cell.setText(msgCond.getSetText());
            
            break;
        case 21: // Suppress Interval            
            
            // A negative interval is clamped to 0 in the model while drawing. The raw stored
            // number is shown, for example 300 appears as "300" and not as minutes.
            if(msgCond.getSuppressInterval() < 0)
                msgCond.setSuppressInterval(0);            
            cell.setText(msgCond.getSuppressInterval() + "");
            
            break;
        case 22: // Suppress Count
            
            cell.setText(msgCond.getSuppressCount() + "");
            
            break;
        case 23: // Execute Action
            
            cell.setText(msgCond.getAutoAction());
            
            break;
        case 24: // Remote Node
            
            cell.setText(msgCond.getAutoAction_Node());
            
            break;
        case 25: // Execute Actions Timeout
            
            cell.setText(msgCond.getAutoActionTimeout() + "");
            
            break;
        case 26: // Operator Action
            
            cell.setText(msgCond.getOpAction());
            
            break;
        case 27: // Exp. Msg
            
            // The image is inverted relative to the flag: the box shows checked when getExpected()
            // returns false.
            if(msgCond.getExpected() == false) {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            }
            
            break;
        case 28: // Action Type  
            
            // An empty action type is shown as SEND, the same value that updateMsgCondition stores
            // for any input other than STOP.
            if("".equals(msgCond.getActionType())) {
            	cell.setText("SEND"); // default when no action type is set
            } else {
            	cell.setText(msgCond.getActionType());
            }
        
            break;
            
        default:
            
            break;
        }
    }
    
    /**
     * Renders monitor-condition columns 0 to 24. Several cases cast m_policyTab to
     * MonitorPolicyTab to read policy-level defaults or the reset switch.
     */
    private void updateMonCondition(Condition monCond, ViewerCell cell) {
        
        Color textColor = null;
        StyledString styledString = null;
        
        int colIndex = cell.getColumnIndex();
        
        switch (colIndex) {
        case 0: // Open/Stop
            // Same order as the message table, except that any nonzero insert-closed value shows
            // the insert-closed image here.
            if(monCond.getActionType().equalsIgnoreCase("STOP")) {
                cell.setImage(BMUI.IMAGE_STOP);
            } else if (monCond.getInsertClosed() != 0) {
                cell.setImage(BMUI.IMAGE_INSERT_CLOSED);
            } else {
                cell.setImage(BMUI.IMAGE_TRANSPARENT_12x12);                
            }
            
            break;
        case 1: // Description            
            cell.setText(monCond.getDescription());                       
            // The integer severity goes straight to BMUI.getColor, without the white case for 0
            // that the message renderer has.
            cell.setBackground(BMUI.getColor(monCond.getSetSeverity()));
            break;
        case 2:
            if(monCond.getTypeA() == 0) {               
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            break;
        case 3:
            if(monCond.getTypeK() == 0) {                
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            break;
        case 4:
            if(!monCond.isDedupl()){
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            break;
        case 5:
            if(!monCond.isDeduplKeyOnly()){                
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            break;
            
        case 6: // Insert Closed
            if(monCond.getInsertClosed() == 0) {
                cell.setImage(BMUI.IMAGE_COMBO_UNCHECKED);
            } else {
                cell.setImage(BMUI.IMAGE_COMBO_CHECKED);
            }
            
            break;
        case 7: // Key              
             
            String msgKey = monCond.getKey();
            
            // An empty Key works like Set Application in the message table: null is stored as "",
            // and the policy key is shown in dark grey as the inherited value.
            if(msgKey == null || msgKey.equals("")) {
                monCond.setKey("");
                cell.setText(((MonitorPolicyTab) m_policyTab).getPolicy().getKey());
                cell.setForeground(BMUI.color_darkGrey2);
            } else {
                cell.setText(msgKey);
                cell.setForeground(BMUI.color_black);
            }              
           
            break;
        case 8: // Close Mask
            
            cell.setText(monCond.getCloseMask());
            
            break;
        case 9: // Threshold
            
            cell.setText(monCond.getThreshold() + "");
            
            break;
        case 10: // Reset
            
            // Reset and Ignore Reset appear greyed whenever the policy has reset turned off.
            // canModifyMonCondition blocks editing of both columns in that same state.
            textColor = BMUI.color_black;
            if(!((MonitorPolicyTab) m_policyTab).getPolicy().isReset()) { // grey out             
                textColor = BMUI.color_darkGrey2;
            }
                        
            // The StyledString has no style ranges, so toString gives back the plain number text,
            // for example "12.5".
            String text = monCond.getReset() + "";            
            styledString = new StyledString();
            styledString.append(text);
            
            cell.setForeground(textColor);
            cell.setText(styledString.toString());
            
            break;
        case 11: // Ignore Reset
            
            textColor = BMUI.color_black;
            if(!((MonitorPolicyTab) m_policyTab).getPolicy().isReset()) { // grey out
                textColor = BMUI.color_darkGrey2;
            }
            
            String txt = monCond.isIgnoreReset() + "";
            styledString = new StyledString();
            styledString.append(txt);
            
            cell.setForeground(textColor);
            cell.setText(styledString.toString());
            
            break;
        case 12: // Silence Count
            
            cell.setText(monCond.getSilenceCount() + "");
            
            break;
        case 13: // Severity
            
            // The stored integer severity is turned back into its name for display, the reverse of
            // the conversion made when this column is edited.
            cell.setText(Severity.getSeverity(monCond.getSetSeverity()));
            
            break;
        case 14: // Object Filter
            
            cell.setText(monCond.getObjectFilter());
            
            break;
        case 15: // Node
            
            cell.setText(monCond.getSetNode());
            
            break;
        case 16: // Application
            
            String set_application = monCond.getSetApplication();
            if(set_application == null || set_application.equals("")) {
                monCond.setSetApplication("");
                cell.setText(((MonitorPolicyTab) m_policyTab).getPolicy().getSetApplication());
                cell.setForeground(BMUI.color_darkGrey2);
            } else {
                cell.setText(set_application);
                cell.setForeground(BMUI.color_black);
            }
            
            break;
        case 17: // Object
            
            cell.setText(monCond.getSetObject());
            
            break;        
        case 18: // Set Group
            
            String set_msgGrp = monCond.getSetGroup();
            
            if(set_msgGrp == null || set_msgGrp.equals("")) {
                monCond.setSetGroup("");
                cell.setText(((MonitorPolicyTab) m_policyTab).getPolicy().getSetGroup());
                cell.setForeground(BMUI.color_darkGrey2);
            } else {
                cell.setText(set_msgGrp);
                cell.setForeground(BMUI.color_black);
            }
            
            break;
        case 19: // Execute Action
            
            cell.setText(monCond.getAutoAction());
            
            break;         
        // Shows the host chosen in the policy tab's node list for this condition, not the raw
        // agent id kept in the model.
        case 20: // Remote Node
            
         // get the text from the node dropdown list
            cell.setText(((MonitorPolicyTab) m_policyTab).getSelectedHost(monCond));
            
            break;
        case 21: // Execute Action timeout
            
            cell.setText(monCond.getAutoActionTimeout() + "");
            
            break;
        case 22: // Operator Action
            
            cell.setText(monCond.getOpAction());
            
            break;
        case 23: // Set Text
            
            cell.setText(monCond.getSetText());
            
            break;
        case 24: // Action Type
        	
        	if("".equals(monCond.getActionType())) {
        		cell.setText("SEND"); // default when no action type is set
        	} else {
        		cell.setText(monCond.getActionType());
        	}
        	
            break;
            
        default:
            
            break;
        }
        
    }
    
    /**
     * Any element other than the two condition kinds is read-only.
     */
    public boolean canModifyCell(Object element, int columnIndex) {
        
        boolean canModify = false;
        
        if(element instanceof MsgCondition) {
            canModify = canModifyMsgCondition(columnIndex);
        } else if (element instanceof Condition) {
            canModify = canModifyMonCondition(columnIndex);
        }
        
        return canModify;
    }
    
    /**
     * Only the Action Type column is a combo: column 28 for message conditions and column 24 for
     * monitor conditions. These indices must stay in step with getComboList and both
     * updateXCondition switches.
     */
    public String getCellType(Object element, int columnIndex) {
        String type = this.TYPE_TEXT;
        
        if(element instanceof MsgCondition) {
            if(columnIndex == 28) { // Action Type
                type = this.TYPE_COMBO;
            }
        } else if (element instanceof Condition) {
            if(columnIndex == 24) { // Action Type
                type = this.TYPE_COMBO;
            }
        }
        
        return type;
    }
    
    public List getConditionList() {
        return m_conditionList;
    }
    
    /**
     * Checkbox columns are not opened for editing, because they are toggled through
     * changeTableCheckboxSelection. Column 0 is display only, and column 20 has no case in
     * updateMsgCondition. For example, column 13 returns true and column 3 returns false.
     */
    public boolean canModifyMsgCondition(int columnIndex) {
        
        boolean canModify = true;
        
        if(hasCheckbox(BMUI.type_msg, columnIndex)) {
            canModify = false;
        } else { // Check for other disabled ones...
        
            // Every column outside these two and the checkbox set is editable, including those
            // whose update case would ignore the edit.
            if(columnIndex == 0 || 
                    columnIndex == 20) { // Set Text
                canModify = false;
            }
        }
        
        return canModify;
        
    }
    
    /**
     * Same rule as for message conditions, plus a runtime check: Reset and Ignore Reset are
     * editable only while the policy's reset switch is on.
     */
    public boolean canModifyMonCondition(int columnIndex) {
        
        boolean canModify = true;
        
        if(hasCheckbox(BMUI.type_mon, columnIndex)) {
            canModify = false;
        } else { // Check for other disabled ones...
        
        // The policy is read on each call, so turning reset on in the policy makes both columns
        // editable again without rebuilding this object.
        if(columnIndex == 10 || columnIndex == 11) { // Reset, ignore reset enabled or not?
                    
                    if(!((MonitorPolicyTab) m_policyTab).getPolicy().isReset()) { // grey out
                        canModify = false;
                    }                
                } else if(columnIndex == 0 || 
                    columnIndex == 23) { // Set Text
                canModify = false;
            }
        }
        
        return canModify;
        
    }
    
    /**
     * Returns true only when the model was changed. Checkbox columns never read value,
     * tableCellElement or row, so the checkbox path can pass null for all three.
     */
    public boolean updateCondition(Object element, int columnIndex, String value, Object tableCellElement, TableItem row) {
        
    	boolean modified = false;
        
        if(element instanceof MsgCondition) {
            MsgCondition msgCond = (MsgCondition) element;
            modified = updateMsgCondition(msgCond, columnIndex, value, tableCellElement, row);
        } else if (element instanceof Condition) { // no point in checking it. done for code safety.
            Condition monCond = (Condition) element;
            modified = updateMonCondition(monCond, columnIndex, value, tableCellElement, row);
        }
        
        return modified;
    }
    
    /**
     * Applies one edited cell to a message condition. Text columns trim the value, so value must
     * not be null. Columns 13, 18, 21, 22 and 25 also need tableCellElement to be the editing
     * Text, because they write a corrected value back into it.
     */
    public boolean updateMsgCondition(MsgCondition msgCond, int columnIndex, String value, 
    		Object tableCellElement, TableItem row) {
        
        boolean modified = false;
        String oldValue = "";
        
        switch (columnIndex) {
        case 1: // Description
            
            // Each free-text column stores the trimmed input as is, so an empty string is a valid
            // value, and modified is always true.
            msgCond.setDescription(value.trim());
            modified = true;
            
            break;
        case 2: // Suppress Chk
            
            // Toggling either flag always clears the other, even when switching off. For example,
            // typeA=0 and typeK=1 become typeA=1 and typeK=0 after a click in this column.
            msgCond.setTypeA(msgCond.getTypeA() == 0 ? 1 : 0); // Swap existing value
            msgCond.setTypeK(0);    // Suppress and Handover are mutually exclusive
            modified = true;
            
            break;
        case 3: // Forward Chk
            
            msgCond.setTypeK(msgCond.getTypeK() == 0 ? 1 : 0); // Swap existing value
            msgCond.setTypeA(0);    // Suppress and Handover are mutually exclusive
            modified = true;
            
            break;
        case 4: // Dedupe Chk
            
            // Dedupe and dedupe-key-only follow the same rule: toggling one always clears the
            // other, so at most one is ever set through this table.
            msgCond.setDedupl(!msgCond.isDedupl()); // Swap existing value
            msgCond.setDeduplKeyOnly(false);
            modified = true;
            
            break;
        case 5: // Dedup Key Only 
            
            msgCond.setDeduplKeyOnly(!msgCond.isDeduplKeyOnly()); // Swap existing value
            msgCond.setDedupl(false);
            modified = true;
            
            break;
        case 6: // Insert Closed Chk
                
                // Flips between 0 and 1. Any nonzero starting value becomes 0.
                msgCond.setInsertClosed(msgCond.getInsertClosed() == 0 ? 1 : 0); // Swap existing value
                modified = true;
                
                break;        
        case 7: // Key
            
            msgCond.setKey(value.trim());
            modified = true;
            
            break;
        case 8: // Close Mask
            
            msgCond.setCloseMask(value.trim());
            modified = true;
            
            break;
        case 9: // Application Filter
            
            msgCond.setApplicationFilter(value.trim());
            modified = true;
            
            break;
        case 10: // Group Filter
            
            msgCond.setGroupFilter(value.trim());
            modified = true;
            
            break;
        case 11: // Object Filter
            
            msgCond.setObjectFilter(value.trim());
            modified = true;
            
            break;
        case 12: // Node Filter            
            
            msgCond.setNodeFilter(value.trim());
            modified = true;            
            
            break;
        case 13: // Severity Filter
            
            oldValue = msgCond.getSeverityFilter();
            String sevOrig = value.trim();
            // validateSeverities turns the text into canonical level names. The editor is
            // rewritten only when that changes what the user typed, and the normalised form is
            // what gets stored.
            String sevValidated = validateSeverities(sevOrig);
            if(!sevOrig.equals(sevValidated)) {    
                ((Text)tableCellElement).setText(sevValidated);
            }
            msgCond.setSeverityFilter(sevValidated);
            modified = true;
            
            break;
        case 14: // Application
            
            msgCond.setSetApplication(value.trim());
            modified = true;
            
            break;
        case 15: // Group
            
            msgCond.setSetGroup(value.trim());
            modified = true;
            
            break;
        case 16: // Message Object
            
            msgCond.setSetObject(value.trim());
            modified = true;
            
            break;
        case 17: // Node
            
            msgCond.setSetNode(value.trim());
            modified = true;            
            
            break;
        case 18: // Severity   
            
            Color color = null;
            String severity = value.trim();
            
            oldValue = msgCond.getSetSeverity();
            // Round-tripping through the integer stores the canonical name. An unrecognised entry
            // maps to 0 and is stored as "" with a white background. The Description column
            // background (index 1) is recoloured here to match what update would draw.
            int sev = Severity.getSeverity(severity);
            if(sev == 0) {
                severity = "";
                color = BMUI.color_white;
            }
            else {
                severity = Severity.getSeverity(sev);
                color = BMUI.getColor(Severity.getSeverity(severity));
            }
            
            msgCond.setSetSeverity(severity);
            ((Text)tableCellElement).setText(severity);            
            row.setBackground(1, color);            
            
            modified = true;            
            
            break;
        case 19: // Text Filter
            
            msgCond.setTextFilter(value.trim());
            modified = true;
            
            break;      
        case 21: // Suppress Interval
            
            if(msgCond.getSuppressInterval() < 0)
                msgCond.setSuppressInterval(0);
            // The stored value is in seconds but the rollback text is in whole minutes, for
            // example 150 seconds restores as "2m".
            oldValue = msgCond.getSuppressInterval()/60 + "m";
            
            // Interval.checkInterval is a syntax gate; if it fails the model is untouched, the old
            // text is put back and modified stays false.
            if(Interval.checkInterval(value)) { // check the values before setting.
                // Passes -1 as the fallback, so a negative result means nothing usable was parsed.
                // Zero counts as a valid interval.
                int parsed = Interval.parseInterval(value, -1).getIntervalSeconds();                
                
                if(parsed >= 0) { // There was something valid to parse                                    
                    msgCond.setSuppressInterval(parsed);
                    modified = true;                    
                } else { // Restore from old value if there was no valid parse result
                    ((Text)tableCellElement).setText(oldValue);
                }            
            } else {
                // roll back old value in table
                ((Text)tableCellElement).setText(oldValue);              
            }
            
            break;
        case 22: // Suppress Count            
            
            // Integer.valueOf accepts any int, negatives included. An empty entry is treated as 0
            // and counts as a change. Any other unparsable text restores the previous count and
            // leaves modified false, for example "abc" with an old count of 5 shows "5" again.
            oldValue = msgCond.getSuppressCount() + "";
            int old = msgCond.getSuppressCount();
            
            try{
                msgCond.setSuppressCount(Integer.valueOf(value.trim()));
                modified = true;
            } catch (NumberFormatException nfe) {
                if(value.trim().isEmpty()) {
                    ((Text)tableCellElement).setText("0");
                    msgCond.setSuppressCount(0);
                    modified = true;
                } else {
                    ((Text)tableCellElement).setText(oldValue);                
                    msgCond.setSuppressCount(old);
                }
            }
            
            break;        
        case 23: // Execute Actions
            
            msgCond.setAutoAction(value.trim());
            modified = true;
            
            break;
        case 24: // Remote Node
            
            msgCond.setAutoAction_Node(value.trim());
            modified = true;
            
            break;
        case 25: // Manage automated action timeout            
            
            // A value that does not parse resets the timeout to 120 in both model and editor, but
            // modified stays false, so the checkbox and combo paths would not mark the policy
            // dirty for it.
            try {
                msgCond.setAutoActionTimeout(Integer.parseInt(value.trim()));
                modified = true;                
            } catch (NumberFormatException nfe) {
                ((Text)tableCellElement).setText("120");                
                msgCond.setAutoActionTimeout(120);                
            }
            
            break;
        case 26: // Operator
            
            msgCond.setOpAction(value.trim());
            modified = true;
            
            break;
        case 27: // Exp. Msg Chk
            
            // A plain toggle. Keep in mind that the display in update shows this flag inverted.
            msgCond.setExpected(!msgCond.getExpected()); // Swap existing value
            modified = true;
            break;
            
        case 28: // Actions Type
        	
        	// Matches without regard to case, so "stop" stores "STOP". Anything else, including
        	// "", stores "SEND", and modified is always true.
        	String type = value.trim().toUpperCase();
        	if(type.equals("STOP")) {
        		msgCond.setActionType("STOP");
        	} else {
        		msgCond.setActionType("SEND"); // anything else falls back to SEND
        	}
        	
        	modified = true;
        	break;
        default:
            
            break;
        }
        
        return modified;
        
    }
    
    /**
     * Applies one edited cell to a monitor condition. Every time the editor text is corrected or
     * restored, the policy tab's m_conditionDetails modify listener is removed first and added
     * back after. This is needed because SWT's Text.setText fires a Modify event, and without the
     * detach that listener would see the programmatic rollback as a new edit.
     */
    public boolean updateMonCondition(Condition monCond, int columnIndex, String value, 
    		Object tableCellElement, TableItem row) {
        
        boolean modified = false;
        String old = "";
        
        switch (columnIndex) {
        case 1: // Description
            
            monCond.setDescription(value.trim());
            modified = true;
            
            break;
        case 2: // Suppress Chk
            
            monCond.setTypeA(monCond.getTypeA() == 0 ? 1 : 0); // Swap existing value
            monCond.setTypeK(0);    // Suppress and Handover are mutually exclusive
            modified = true;
            
            break;
        case 3: // Forward Chk
            
            monCond.setTypeK(monCond.getTypeK() == 0 ? 1 : 0); // Swap existing value
            monCond.setTypeA(0);    // Suppress and Handover are mutually exclusive
            modified = true;
            
            break;
        case 4: // Dedupe Chk
            
            monCond.setDedupl(!monCond.isDedupl()); // Swap existing value
            monCond.setDeduplKeyOnly(false);
            modified = true;
            
            break;
        case 5: // Dedup Key Only 
            
            monCond.setDeduplKeyOnly(!monCond.isDeduplKeyOnly()); // Swap existing value
            monCond.setDedupl(false);
            modified = true;
            
            break;
        case 6: // Insert Closed Chk
            
            monCond.setInsertClosed(monCond.getInsertClosed() == 0 ? 1 : 0); // Swap existing value
            modified = true;
            
            break;
        case 7: // Key
            
            monCond.setKey(value.trim());
            modified = true;
            
            break;
        case 8: // Close Mask
            
            monCond.setCloseMask(value.trim());
            modified = true;
            
            break;
        case 9: // Threshold            
            
            // The old value is kept as text so that a failed parse, for example "8o", puts
            // "80.0"-style text back into the editor. A valid entry such as "85.5" is stored as a
            // double.
            old = monCond.getThreshold() + "";
            
            try{                
                
                monCond.setThreshold(Double.parseDouble(value.trim()));
                modified = true;
                
            } catch(NumberFormatException nfe) { // On Error, restore old value
                                
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText(old);
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
            }
            
            break;
        case 10: // Reset
            
            // Same rollback pattern as Threshold. The column is only reachable while the policy's
            // reset switch is on.
            old = monCond.getReset() + "";
            
            try {
                
                monCond.setReset(Double.parseDouble(value.trim()));
                modified = true;
                
            } catch (NumberFormatException e) { // On error, get the table text back in sync with the model.
                
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText(old);                
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
            }            
            
            break;
        case 11: // Ignore Reset
            
            old = monCond.isIgnoreReset() + "";
            
            try {
                String strBool = value.trim();                
                
                // Only "true" or "false", in any case, change the flag. Any other text leaves the
                // model and the editor as they are, and modified stays false.
                if(strBool.equalsIgnoreCase(this.FALSE)) {
                    monCond.setIgnoreReset(false);
                    ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                    ((Text)tableCellElement).setText(((Text)tableCellElement).getText()); // refresh the text because of ignore reset's foreground
                    ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                    modified = true;
                } else if (strBool.equalsIgnoreCase(this.TRUE)){
                    monCond.setIgnoreReset(true);
                    ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                    ((Text)tableCellElement).setText(((Text)tableCellElement).getText()); // refresh the text because of ignore reset's foreground
                    ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                    modified = true;
                }
                
            } catch (NumberFormatException e) { // On error, get the table text back in sync with the model.
                
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText(old);
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
            }            
            
            break;
        case 12: // Silence Count
            
            // Parsed as a long. An invalid entry restores the previous count in the editor.
            old = monCond.getSilenceCount() + "";
            
            try {
                
                monCond.setSilenceCount(Long.parseLong(value.trim()));                
                modified = true;
                
            } catch (NumberFormatException e) {
                
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText(old);
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
            }
            
            break;
        case 13: // Severity
            
            // The old value is kept as a level name so the rollback can restore both the text and,
            // through the name-to-number conversion, the background.
            old = Severity.getSeverity(monCond.getSetSeverity());
            
            try {
                String sev = value.trim();                
                
                int severity = Severity.getSeverity(sev);
                monCond.setSetSeverity(severity);
                modified = true;
                
            } catch (NumberFormatException e) {
                
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText(old);
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                
                // On rollback column 0 is recoloured from the old level, which is a different
                // column from the one the message table recolours.
                row.setBackground(0, BMUI.getColor(Severity.getSeverity(old)));
            }
            
            break;
        case 14: // Object Filter
            
            monCond.setObjectFilter(value.trim());
            modified = true;
            
            break;
        case 15: // Node
            
            monCond.setSetNode(value.trim());
            modified = true;
            
            break;
        case 16: // Application
            
            monCond.setSetApplication(value.trim());
            modified = true;
            
            break;
        case 17: // Message Object
            
            monCond.setSetObject(value.trim());
            modified = true;
            
            break;
        case 18: // Set Group
            
            monCond.setSetGroup(value.trim());
            modified = true;
            
            break;
        case 19: // Execute Action            
            
            monCond.setAutoAction(value.trim());
            modified = true;
            
            break;
        case 20: // Remote Node
            
            // The expected input has the form "host|agentID". Only the part after the first '|' is
            // stored, and only if the repository knows that agent.
            String newNode = value.trim();
            
            // value has the form "host|agentID"
            if(newNode.indexOf('|') != -1) {            
                // For example "h1|a7" gives the agent id "a7". Any further '|' characters stay
                // inside the id.
                newNode = newNode.substring(newNode.indexOf('|')+1);
                
                // A null result means no agent card has that id. In that case neither the model
                // nor the editor changes and modified stays false.
                String host = checkNode(newNode);
                
                if(host != null) {
                    monCond.setAutoAction_Node(newNode);
                    ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                    ((Text)tableCellElement).setText(host);
                    ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                    modified = true;
                }
            }
            else {
                // Input with no '|' at all clears the remote node, including free text typed by
                // hand, and counts as a change.
                monCond.setAutoAction_Node("");
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText("");
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                modified = true;
            }
            
            break;
        case 21: // Manage automated action timeout                        
            
            // Unlike the message table's fallback to 120, an invalid timeout here restores the
            // previous value.
            old = monCond.getAutoActionTimeout() + "";
            
            try {
                
                monCond.setAutoActionTimeout(Integer.parseInt(value.trim()));
                modified = true;
                
            } catch (NumberFormatException nfe) {
                
                ((Text)tableCellElement).removeModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
                ((Text)tableCellElement).setText(old);
                ((Text)tableCellElement).addModifyListener(((MonitorPolicyTab)m_policyTab).m_conditionDetails);
            }
            
            break;
        case 22: // Operator Action            
            
            monCond.setOpAction(value.trim());
            modified = true;
            
            break;
        case 23: // Set Text
            
            monCond.setSetText(value.trim());
            modified = true;
            
            break;
        case 24: // Actions Type
        	
        	// Same normalisation as the message table: STOP in any case, otherwise SEND.
        	String type = value.trim().toUpperCase();
        	if(type.equals("STOP")) {
        		monCond.setActionType("STOP");
        	} else {
        		monCond.setActionType("SEND"); // anything else falls back to SEND
        	}
        	
        	modified = true;
        	break;
            
        default:
            
            break;
        }
        
        return modified;        
    }
    
    /**
     * Reflects only the flag kept by this object; the policy tab keeps its own dirty state, which
     * the change methods set alongside it.
     */
    public boolean isDirty() {
        return m_isDirty;
    }
    
    public void setDirty(boolean b) {
        m_isDirty = b;
    }
    
    /**
     * Looks through the repository's agent cards one by one and stops at the first whose id equals
     * hostID. It returns "host|agentID" built from that card, or null when none matches.
     */
    private String checkNode(String hostID) {       
        String host = null;
        Collection<AgentCard> agents = Repository.getInstance().getAgentCards();      
        
        Iterator<AgentCard> it = agents.iterator();
        while(it.hasNext()){
            AgentCard agentCard = it.next();
            if(agentCard.getAgentID().equals(hostID)) {                     
                host = agentCard.getAgentHost() + "|" +agentCard.getAgentID();
                break;
            }
        }
        
        return host;
    }
    
    public void addContentMenuToCell(final Control control) {
        
        // Builds the right-click menu for an inline editor. Registering it with the PolicyView
        // site lets the workbench add contributions to the same menu.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        Menu menu = menuMgr.createContextMenu(control);        
        control.setMenu(menu);
        PolicyView.getInstance().getSite().registerContextMenu(menuMgr, null);
        // With remove-all-when-shown, the listener below rebuilds the items every time the menu
        // opens, so the items are never added twice.
        menuMgr.setRemoveAllWhenShown(true);
        
        menuMgr.addMenuListener(new IMenuListener() {
            
            public void menuAboutToShow(IMenuManager manager) {
                
                try{
                    
                    // The five default-content actions differ only by their index argument and are
                    // split into a group of four and a single one by separators.
                    manager.add(new Separator());   // Position cursor before separator
                    manager.add(new AddDefaultContentMenuAction(control, 1, true));
                    manager.add(new AddDefaultContentMenuAction(control, 2, true));
                    manager.add(new AddDefaultContentMenuAction(control, 3, true));
                    manager.add(new AddDefaultContentMenuAction(control, 4, true));
                    manager.add(new Separator());                   
                    manager.add(new AddDefaultContentMenuAction(control, 5, true));
                    manager.add(new Separator());
                    
                } catch(RuntimeException e) {
                    // A failure while building the items is logged instead of being thrown, so the
                    // menu can still open with whatever was added.
                    RTLogger.print(5, "Error creating context menu", e);
                }
            }
        });
        
    }
    
    /**
     * Toggles a checkbox cell. It does nothing if cursor or item is null. It relies on the
     * checkbox cases of updateCondition, which are the only cases that accept null value, editor
     * and row.
     */
    public void changeTableCheckboxSelection(TableCursor cursor, int column, TableItem item) {
        
        if(cursor == null || item == null) {
            return;
        }
        
        
        // The row's data is the condition object that the content provider supplied for that row.
        Object condition = item.getData();
        boolean modified = updateCondition(condition, column, null, null, null);
        
        if(modified) {                        
            
            // After a real change the viewer is refreshed, and both this object and the matching
            // policy tab are marked dirty.
            m_tableViewer.refresh();
            setDirty(true);            
            if(m_policyTab instanceof MonitorPolicyTab) {
                ((MonitorPolicyTab) m_policyTab).setDirty(true);
            } else if(m_policyTab instanceof FilterPolicyTab) {
                ((FilterPolicyTab) m_policyTab).setDirty(true);
            }
            
            // Selects the cursor's row again after the refresh so the highlighted row keeps
            // following the cursor.
            m_tableViewer.getTable().setSelection(new TableItem[] { cursor.getRow() });
            
        }
    }
    
    /**
     * Applies a combo choice. The new value is read from the row's displayed text in that column,
     * so the cell must already show the chosen entry when this is called.
     */
    public void changeTableComboSelection(TableCursor cursor, int column, TableItem item) {
        
        if(cursor == null || item == null) {
            return;
        }
        
        Object condition = item.getData();
        // Action Type always reports a change, so any combo edit refreshes the table and marks the
        // policy dirty.
        boolean modified = updateCondition(condition, column, item.getText(column), null, null);
        
        if(modified) {           
            
            m_tableViewer.refresh();
            setDirty(true);            
            if(m_policyTab instanceof MonitorPolicyTab) {
                ((MonitorPolicyTab) m_policyTab).setDirty(true);
            } else if(m_policyTab instanceof FilterPolicyTab) {
                ((FilterPolicyTab) m_policyTab).setDirty(true);
            }
            
            m_tableViewer.getTable().setSelection(new TableItem[] { cursor.getRow() });
            
        }
    }
    
    /**
     * Moves the cursor to the given cell and focuses it. rowIndex must be a valid item index,
     * because Table.getItem throws for an index out of range.
     */
    public TableItem moveToCell(TableCursor cursor, int rowIndex, int columnIndex) {
        
        TableItem nextRow = m_tableViewer.getTable().getItem(rowIndex);
        // The table selection is changed only when it differs, so moving within the same row does
        // not reselect it.
        if(m_tableViewer.getTable().getSelectionIndex() != rowIndex) {
            m_tableViewer.getTable().setSelection(new TableItem[] { nextRow });
        }
        cursor.setSelection(nextRow, columnIndex);
        cursor.setVisible(true);
        cursor.setFocus();
        
        return nextRow;
    }
    
    /**
     * Advances one cell in reading order and opens that cell for editing. For example, with 29
     * columns and 10 rows, column 28 of row 4 goes to column 0 of row 5, and column 28 of row 9
     * wraps to column 0 of row 0.
     */
    public boolean moveToNextCell(TableCursor cursor, ControlEditor editor, int currColumn) {
        
        if(cursor == null || editor == null) {
            return false;
        }
        
        boolean moved = false;
        
        int rowIndex = m_tableViewer.getTable().getSelectionIndex();
        int nextColumn = -1;
        
        // A row must be selected, because the selection index is the row moved from and -1 would
        // reach getItem.
        if(currColumn == m_tableViewer.getTable().getColumnCount() - 1) { // Last column reached, loop back to beginning
            
            nextColumn = 0; // Beginning column
            
            if(rowIndex == m_tableViewer.getTable().getItemCount() - 1) { // Last row reached, go to the uppermost row
                rowIndex = 0;
            } else {    // Next row is the very row beneath current row
                rowIndex ++;
            }
        } else {
            nextColumn = currColumn + 1;
        }
        
        if(nextColumn != -1) {
            
            TableItem nextRow = moveToCell(cursor, rowIndex, nextColumn);            
            makeCellEditable(cursor, editor, nextRow, rowIndex, nextColumn);
            moved = true;
        }
        
        return moved;
    }
    
    /**
     * Steps back one cell in reading order. Column 0 moves to the last column of the previous row,
     * and row 0 wraps to the last row.
     */
    public boolean moveToPreviousCell(TableCursor cursor, ControlEditor editor, int currColumn) {
        
        if(cursor == null || editor == null) {
            return false;
        }
        
        boolean moved = false;
        
        int rowIndex = m_tableViewer.getTable().getSelectionIndex();
        int nextColumn = -1;
        
        // Both directions always compute a target column, so moved is true whenever cursor and
        // editor are not null.
        if(currColumn == 0) { // Column 0 reached, loop back to the end
            
            nextColumn = m_tableViewer.getTable().getColumnCount() - 1; // Last column
            
            if(rowIndex == 0) { // Row 0 already reached, loop back
                rowIndex = m_tableViewer.getTable().getItemCount() - 1; // Last row
            } else {
                rowIndex --;    // previous row
            }
        } else {
            nextColumn = currColumn - 1;
        }
        
        if(nextColumn != -1) {
            
            TableItem nextRow = moveToCell(cursor, rowIndex, nextColumn);            
            makeCellEditable(cursor, editor, nextRow, rowIndex, nextColumn);
            moved = true;
        }
        
        return moved;
    }
    
    /**
     * Returns the row below the selection and wraps from the last row to 0. For example, selection
     * 9 of 10 rows gives 0.
     */
    public int getNextRow() {
    
        int nextRowIndex = -1;
        
        int rowIndex = m_tableViewer.getTable().getSelectionIndex();        
        
        if(rowIndex == m_tableViewer.getTable().getItemCount() - 1) { // Last row reached, go to the uppermost row
            nextRowIndex = 0;
        } else {    // Next row is the very row beneath current row
            nextRowIndex = rowIndex + 1;
        }
        
        return nextRowIndex;
    }
    
    /**
     * Returns the row above the selection and wraps from row 0 to the last row. For example,
     * selection 0 of 10 rows gives 9.
     */
    public int getPreviousRow() {
        
        int nextRowIndex = -1;
        
        int rowIndex = m_tableViewer.getTable().getSelectionIndex();        
        
        if(rowIndex == 0) { // Row 0 already reached, loop back
            nextRowIndex = m_tableViewer.getTable().getItemCount() - 1; // Last row
        } else {
            nextRowIndex = rowIndex - 1;    // previous row
        }
        
        return nextRowIndex;
    }
    
    /**
     * Only the literals "msg" and "mon" are recognised, and any other policy type has no checkbox
     * columns. Column 27, Exp. Msg, is a checkbox only in the message layout.
     */
    public boolean hasCheckbox(String polType, int colIndex) {
        
        boolean hasCheckbox = false; // default
        
        if(polType.equals("msg")) {
            if(colIndex == 2 ||   // Suppress Chk
                    colIndex == 3 ||   // Forward Chk
                    colIndex == 4 ||   // Dedupe Chk
                    colIndex == 5 ||   // Dedupe Key Only
                    colIndex == 6 ||   // Insert Closed
                    colIndex == 27) {  // Exp Msg
                hasCheckbox = true;
            }
            
        } else if (polType.equals("mon")){
            if(colIndex == 2 || // Suppress Chk
                    colIndex == 3 || // Forward Chk
                    colIndex == 4 || // Dedupe Chk
                    colIndex == 5 || // Dedupe Key Only
                    colIndex == 6) // Insert Closed
            {
                    hasCheckbox = true;
            }
        }
        
        return hasCheckbox;
    }
    
    /**
     * Opens an inline editor over the given cell when canModifyCell allows it; otherwise nothing
     * happens. The new control is passed to the policy tab, whose listeners later call
     * updateCondition with its value.
     */
    public void makeCellEditable(TableCursor cursor, ControlEditor editor, TableItem row, int rowIndex, int columnIndex) {
        
        if(cursor == null || editor == null) {
            return;
        }
                
        // Check if cell is editable or not
        final Object condition = row.getData();
        // Editability is decided per condition kind and column. For monitor conditions it also
        // depends on the policy's current reset switch.
        boolean b = canModifyCell(condition, columnIndex);                
        
        if(b) {     
            String cellType = getCellType(condition, columnIndex);
            
            if(cellType.equals(TYPE_COMBO)) {
                
                // If the cell text is not one of the entries, the index is -1 and the combo opens
                // with no selection.
                String[] list = getComboList(condition, columnIndex);    
                int selIndex = getComboSelIndex(list, row.getText(columnIndex));
                CCombo newEditableCombo = new CCombo(cursor, SWT.READ_ONLY);
                
                
                // Each editor carries [rowIndex, columnIndex] as its data so the listeners can
                // tell which cell the value belongs to.
                newEditableCombo.setData(getCellPropsList(rowIndex, columnIndex));
                newEditableCombo.setItems(list);
                newEditableCombo.select(selIndex);
                
                // The condition kind decides which tab cast is used, which is why m_policyTab must
                // match the kind of rows in this table.
                if(condition instanceof Condition) {
                    ((MonitorPolicyTab) m_policyTab).setEditableCell(newEditableCombo);
                    ((MonitorPolicyTab) m_policyTab).addListenersToCellCombo();
                    
                }
                else if (condition instanceof MsgCondition) {
                    ((FilterPolicyTab) m_policyTab).setEditableCell(newEditableCombo);
                    ((FilterPolicyTab) m_policyTab).addListenersToCellCombo();
                }
                
                // Position the editor over the selected cell
                editor.setEditor(newEditableCombo);
                newEditableCombo.setFocus();
                
            }
            else {
                
                final Text newEditableCell = new Text(cursor, SWT.NONE); // cursor as parent, so that mouse click on grid can be passed to cursor as mouse click too.
                                           
                
                // Stores the same [row, column] data as the combo path.
                newEditableCell.setData(getCellPropsList(rowIndex, columnIndex));
                
                // Transfer the text from the cell to the Text
                newEditableCell.setText(row.getText(columnIndex));
                newEditableCell.setBackground(row.getBackground(columnIndex));
                newEditableCell.setForeground(row.getForeground(columnIndex));
                // Copying the cell's text and colours makes the editor look like the cell, and
                // selecting all means the first keystroke replaces the old value.
                newEditableCell.selectAll();
                
                // Each text editor gets its own context menu with the default-content actions.
                addContentMenuToCell(newEditableCell);
                
                if(condition instanceof Condition) {
                    ((MonitorPolicyTab) m_policyTab).setEditableCell(newEditableCell);
                    ((MonitorPolicyTab) m_policyTab).addListenersToCellText();
                    
                }
                else if (condition instanceof MsgCondition) {
                    ((FilterPolicyTab) m_policyTab).setEditableCell(newEditableCell);
                    ((FilterPolicyTab) m_policyTab).addListenersToCellText();
                }
                
                // Position the editor over the selected cell
                editor.setEditor(newEditableCell);
                newEditableCell.setFocus();
            }
        }
    }
    
    /**
     * Returns a new two-element list, for example [3, 7] for row 3 and column 7.
     */
    public List<Integer> getCellPropsList(int rowIndex, int columnIndex) {
        
        List<Integer> list = new ArrayList<Integer>();
        list.add(rowIndex); list.add(columnIndex);
        
        return list;
        
    }
    
    /**
     * Returns null for every column that is not a combo. makeCellEditable only calls it after
     * getCellType has reported a combo, so it always gets a list there.
     */
    public String[] getComboList(Object element, int columnIndex) {
        
        String[] list = null;
        
        if(element instanceof MsgCondition) {
            if(columnIndex == 28) {
                list = new String[] { "SEND", "STOP" }; // Action types
            }
        } else if(element instanceof Condition) {
            if(columnIndex == 24) {
                list = new String[] { "SEND", "STOP" }; // Action types
            }
        }            
        
        return list;
    }
    
    /**
     * Case-sensitive, exact match; the first matching index wins and -1 means not found.
     */
    public int getComboSelIndex(String[] comboList, String text) {
        
        for(int i=0;i<comboList.length; i++) {            
            if(text.equals(comboList[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Normalises a '|'-separated severity filter by turning each part into its level number and
     * back into the canonical name.
     */
    public String validateSeverities(String severity) {
        String[] split = severity.split("\\|");
        
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<split.length; i++) {
            String sev = split[i];
            
            // Parts are not trimmed before lookup, so any spaces around a '|' go into the Severity
            // lookup unchanged.
            int sevInt = Severity.getSeverity(sev);
            
            // A single part that maps to 0 throws away everything collected so far and the result
            // becomes "<*>". For example, a recognised first part followed by an unrecognised
            // second part still yields "<*>".
            if(sevInt == 0) {
                sb = new StringBuffer(); // remove all parts -> means anything
                sb.append("<*>");
                break;
            }
            if(i>0) {
                sb.append('|');
            }
            sb.append(Severity.getSeverity(sevInt));
            
        }
        return sb.toString();
    }
}
