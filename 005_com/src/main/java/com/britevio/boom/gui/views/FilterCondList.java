package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Severity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Event;

/**
 * This class handles the condition table list
 */

public class FilterCondList extends OwnerDrawLabelProvider implements IStructuredContentProvider
{
  // Variables  
  public  TableViewer               m_tableViewer              = null;
  public  MsgConditions             m_conditions               = null;
  private MsgPolicy                 m_policy                   = null;
  /**
   * Each row is a two-element list, [row index, MsgCondition], and update() reads the condition at
   * position 1. initList rebuilds it from getCondList(), so after any reorder, add or delete it is
   * stale until updateList() runs.
   */
  public  List<List<Object>>        m_condList                 = new ArrayList<List<Object>>();
  public  FilterPolicyTab           m_policyTab                = null;
  public  FilterCondDetails         m_conditionDetails         = null;
  /**
   * This field is static, so one instance is shared by every condition list.
   */
  public  static GUIDisplayElements m_guiElements              = new GUIDisplayElements();
  public  int                       m_condNo                   = 0;
  public  int                       m_conds                    = 0;
    
  /**
   * Constructor for condition list
   * 
   * @param tv TableViewer object
   * @param cs MsgConditions object
   * @param p MsgPolicy object
   * @param policyTab FilterPolicyTab object
   */
  public FilterCondList(TableViewer tv, MsgConditions cs, MsgPolicy p, FilterPolicyTab policyTab)
  {    
    m_tableViewer          = tv;
    m_conditions           = cs;
    m_policy               = p;
    m_policyTab            = policyTab;
    initList();
    
    // Owner drawing is off, so the empty measure() and paint() do no drawing. Cells show the text,
    // images and colours set in update().
    setOwnerDrawEnabled(tv, null, false);
  }
    
  /**
   * Initiate the condition list
   */
  public void initList()
  {
    List<Object> subList = null;
    m_condList = new ArrayList<List<Object>>();

    List<MsgCondition> list = getCondList();
    for (int i = 0; i < list.size(); i++)  // This will select all conditions
    {
      MsgCondition c =  list.get(i);
      subList = new ArrayList<Object>();

      subList.add(i);   // First object index in the table
      subList.add(c);   // Second object condition
      m_condList.add(subList);
    }   
  }
  
  /**
   * Update the condition list
   */
  public void updateList()
  {
    initList();
    // update() reads sequence numbers from this static map by condition id. It must therefore be
    // rebuilt before the table is refreshed, or new conditions have no entry.
    FilterPolicyTab.mapCondPos(getCondList());
  }
  
  /**
   * Updates the condition table
   */
  public void updateTable()
  {
    if (m_tableViewer.getContentProvider() != null)
    {
      // StructuredViewer.setInput requires a content provider. The input is a fresh array of the
      // current rows.
      m_tableViewer.setInput(getElements(null));
    }    
  }
  
  /**
   * Move a condition one steps up in the table
   */
  public void moveOneUp()
  {    
    int ind       = m_tableViewer.getTable().getSelectionIndex();
    
    // getSelectionIndex() is -1 when nothing is selected. Row 0 cannot move up, so only ind > 0
    // proceeds.
    if (ind != 0 && ind > 0)
    {
      // Get the condition to move
      MsgCondition c = getCondList().remove(ind);
    
      // Change the order in the condition list
      getCondList().add(ind-1, c);
      
      // Update list and table
      updateList();
      updateTable();
       
      // Reset the selection to the same condition again
      setTableSelection(ind-1);
    } 
  }
  
  /**
   * Move a condition one step down in the table
   */
  public void moveOneDown()
  {     
    int ind        = m_tableViewer.getTable().getSelectionIndex();
    int count      = m_condList.size();
    
    // The last row cannot move down, and -1 means no selection.
    if (ind != count - 1 && ind > -1)
    {
      // Get the condition to move
      MsgCondition c = getCondList().remove(ind);
    
      // Change the order in the condition list
      getCondList().add(ind +1, c);
      
      // Update list and table
      updateList();
      updateTable();
      
      // Reset the selection to the same condition again
      setTableSelection(ind+1);
    }
  }
  
  /**
   * Move a condition to the top of the table
   */
  public void moveToTop()
  {  
    int ind    = m_tableViewer.getTable().getSelectionIndex();

    if (ind != 0 && ind > 0)
    {  
      // Get the condition to move
      MsgCondition c = getCondList().remove(ind);
    
      // Change the order in the condition list
      getCondList().add(0,c);
      
      // Update list and table
      updateList();
      updateTable();
      
      // Reset the selection to the same condition again
      setTableSelection(0);
    }
  }
  
  /**
   * Move a condition to the bottom of the table
   */
  public void moveToBottom()
  {  
    int ind     = m_tableViewer.getTable().getSelectionIndex();
    int count   = m_condList.size();
    
    // Once the condition is removed the list has count-1 entries, so add(count-1) appends it.
    // Example: count 5, ind 2; after the remove 4 remain, and index 4 is the end.
    if (ind != count - 1 && ind > -1 && ind < count-1)
    {
      // Get the condition to move
      MsgCondition c = getCondList().remove(ind);
    
      // Change the order in the condition list
      getCondList().add(count-1,c);
      
      // Update list and table
      updateList();
      updateTable();
      
      // Reset the selection to the last condition in the table
      setTableSelection(count-1);
    }  
  }
  
  /**
   * Add a condition to the list
   * 
   * @param msgCondition MsgCondition object
   */
  public void addCondition(MsgCondition msgCondition)
  {
    addConditionWithoutRefresh(msgCondition);    
    refresh();
  }
  
  /**
   * Refresh the table
   */
  public void refresh()
  {
    // Update the table      
    updateList();
    updateTable();     
    
    // Reset the selection to the last condition
    int count = m_policy.getConditions().getConditionList().size();
    // A new condition is always appended, so the last row is the one just added.
    setTableSelection(count-1);
    
    // Reset the details
    try
    {
      // m_conditionDetails stays null until setConditionDetails is called. Any failure here,
      // including index -1 on an empty list, is ignored.
      m_conditionDetails.reload(m_policy.getConditions().getConditionList().get(count-1), true);
    }
    catch (Throwable e)
    {
    } 
  }
  
  /**
   * Add a condition but do not refresh the table
   * 
   * @param msgCondition MsgCondition object
   */
  public void addConditionWithoutRefresh(MsgCondition msgCondition)
  {
    // Add the condition    
    if (msgCondition == null)
    {
      // A null argument adds a default new condition instead of the given one.
      m_policy.getConditions().addNewCondition();
    }
    else
    {      
      m_policy.getConditions().addCondition(msgCondition);
    }
  }  
  
  /**
   * Duplicate a condition
   */
  public void duplicateCondition()
  {
    // Save the selection indices
    int[] sIndices = m_tableViewer.getTable().getSelectionIndices();
    
    // Duplicate the selected conditions
    for (int i = 0; i < sIndices.length; i++)
    { 
      // Table row indices match condition list positions only while the rows are in sync. Each
      // clone is appended, so it never shifts the positions still to be read.
      MsgCondition cond = getCondList().get(sIndices[i]);
      MsgCondition newCond = cond.clone();

      // Newly added condition is appended last
      getCondList().add(newCond);
    }
       
    // Refresh
    refresh();     
  }
  
  /**
   * Delete a condition in the table
   */
  public void deleteCondition()
  {  
    List<MsgCondition> condList     = getCondList();
    List<MsgCondition> selection    = new ArrayList<MsgCondition>();
    
    int[] sIndices = m_tableViewer.getTable().getSelectionIndices();
    
    if (sIndices.length == 0)
    {
      return;
    }
    else
    {       
      // Collect the selected elements to be removed
      for (int i = 0; i < sIndices.length; i++)
      {  
        // The objects are collected first because removing by index would shift every later index.
        selection.add(condList.get(sIndices[i])); 
      }

      // Remove the deleted elements
      condList.removeAll(selection);
      
      // Set selection
      int newSelection = sIndices[0];
      
      if (condList.size() != 0)
      {
        // This step back is only one row. Example: of 5 rows, deleting rows 3 and 4 leaves 3, so
        // index 3 becomes 2. If every row is deleted, the index is kept and setTableSelection adds
        // a fresh condition.
        if (condList.size() <= newSelection)
        {
          // Select the last element if that was a part of the elements deleted
          newSelection = newSelection - 1;
        }
      }
    
      // Update table and list
      updateList();
      updateTable();
          
      // Set new selection in the list
      setTableSelection(newSelection);
      
      // Reset the details
      try 
      {
        // A missing details panel or an out-of-range index is ignored here.
        m_conditionDetails.reload(m_policy.getConditions().getConditionList().get(newSelection), true);
      }
      catch (Throwable e) 
      {
      }      
    }
  }
  
  /**
   * Set the selection in the table list
   * 
   * @param index int   index = -1 means search for an old selected object
   */
  public void setTableSelection(int index)
  {   
    // Always add 1 row if no row exists
    if (m_tableViewer.getTable().getItemCount() == 0)
    {
      // The table is never left empty. addCondition refreshes and calls back here once, and by
      // then the table has a row, so the recursion stops.
      addCondition(null);
      return;
    }
    
    // Nothing selected before, select the first row
    if (index == -1 && m_policyTab.m_selectedCond == null && m_policyTab.m_selectedCondUUID == null)
    {
      // With no index and nothing remembered, row 0 is selected and stored both as an object and
      // as a UUID.
      m_tableViewer.getTable().select(0);
      m_tableViewer.getTable().setSelection(0);
      if (m_policy.getConditions().getConditionList().size() > 0)
      {
        m_policyTab.m_selectedCond = m_policy.getConditions().getConditionList().get(0);     
        m_policyTab.m_selectedCondUUID = m_policyTab.m_selectedCond.getConditionId();
      }
    }
    else if (index != -1)
    {
      m_tableViewer.getTable().select(index);
      m_tableViewer.getTable().setSelection(index);
      try
      {
        // An out-of-range index keeps the previously remembered condition.
        m_policyTab.m_selectedCond = m_policy.getConditions().getConditionList().get(index);  
      }
      catch (Throwable e)
      {        
      }     
      
      m_policyTab.m_selectedCondUUID = m_policyTab.m_selectedCond.getConditionId();      
    }
    // Search for the object
    else if (m_policyTab.m_selectedCond != null)
    {
      // Positions may have shifted, so the remembered condition is found again by its id. If it is
      // gone (-1), the selection is left unchanged.
      m_policyTab.m_selectedCondUUID = m_policyTab.m_selectedCond.getConditionId();      
      int pos = m_policy.getConditions().getConditionNumber(m_policyTab.m_selectedCondUUID);
      if (pos != -1)
      {
         m_tableViewer.getTable().select(pos);
         m_tableViewer.getTable().setSelection(pos);       
      }
    }
    else if (m_policyTab.m_selectedCondUUID != null)
    {
      // In case the obj is not updated
      m_policyTab.m_selectedCond = m_policyTab.m_conditionList.m_conditions.getCondition(m_policyTab.m_selectedCondUUID);
        
      // When only the id survived, the object is first looked up again from the condition list.
      int pos = m_policy.getConditions().getConditionNumber(m_policyTab.m_selectedCondUUID);
      if (pos != -1)
      {
         m_tableViewer.getTable().select(pos);
         m_tableViewer.getTable().setSelection(pos);       
      }
    }
       
    // Repainting makes update() recompute the highlight of the selected row.
    m_tableViewer.refresh();
  }
  
  /**
   * Reset a reference to the selected conndition details
   * 
   * @param condDetails The selected condition details object
   */
  public void setConditionDetails(FilterCondDetails condDetails)
  {
    m_conditionDetails = condDetails;    
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
   */
  @Override
  public Object[] getElements(Object inputElement)
  {
    return m_condList.toArray();
  }
  
  /** 
   * @return List of MsgCondition objects
   */
  public List<MsgCondition> getCondList()
  {
    return m_conditions.getConditionList();
  }
  
  /**
   * Get the row index by the condition id 
   * 
   * @param condID           search for the conditiond id in the table to find the row index
   * @return the row index for the condition id
   */
  public int getRowIndex(String condID)
  {
    // Returns -1 when no condition has this id. Every condition must have a non-null id.
    int rowIndex = -1;
    
    List<MsgCondition> condList = getCondList();
    for (int i = 0; i < condList.size(); i++)
    {
      MsgCondition cond = condList.get(i);
      
      if (cond.getConditionId().equals(condID))
      {
        // Found the condition        
        rowIndex = i;
        break;
      }
    }
    
    return rowIndex;
  }

  /**
   *Check if buttons should be activated or not
   */
  public void checkButtonStatus()
  {
    // Always disabled if the policy is read only
    if (m_policyTab.isReadOnly())
    {
      // A read-only policy returns before any button is touched, so the buttons keep their current
      // state.
      return;
    }
    else if (m_tableViewer.getTable() == null || 
               m_tableViewer.getTable().isDisposed())
    {
      return;
    }
       
    // An empty table
    int count = m_condList.size();
    if (count == 0)
    {
      m_guiElements.enableField(m_policyTab.m_up_Button, false);
      m_guiElements.enableField(m_policyTab.m_down_Button, false);
      m_guiElements.enableField(m_policyTab.m_top_Button, false);
      m_guiElements.enableField(m_policyTab.m_bottom_Button, false);
      m_guiElements.enableField(m_policyTab.m_copy_Button, false);
      m_guiElements.enableField(m_policyTab.m_delete_Button, false);
      m_guiElements.enableField(m_policyTab.m_add_Button, true);  
    }
    // A single object is present
    else if (count == 1)
    {
      m_guiElements.enableField(m_policyTab.m_up_Button,   false);             
      m_guiElements.enableField(m_policyTab.m_down_Button, false);
      m_guiElements.enableField(m_policyTab.m_top_Button, false);             
      m_guiElements.enableField(m_policyTab.m_bottom_Button, false);  
      m_guiElements.enableField(m_policyTab.m_copy_Button, true);
      // Delete is disabled for the last remaining condition, which keeps at least one condition in
      // the list.
      m_guiElements.enableField(m_policyTab.m_delete_Button, false); 
      m_guiElements.enableField(m_policyTab.m_add_Button, true);
    }
    // Two or more objects are present
    else if (count > 1)
    {
      int[] sIndices = m_tableViewer.getTable().getSelectionIndices();
      
      // Add is always available
      if (sIndices.length == 0)
      {
        m_guiElements.enableField(m_policyTab.m_up_Button, false);
        m_guiElements.enableField(m_policyTab.m_down_Button, false);
        m_guiElements.enableField(m_policyTab.m_top_Button, false);
        m_guiElements.enableField(m_policyTab.m_bottom_Button, false);
        m_guiElements.enableField(m_policyTab.m_copy_Button, false);
        m_guiElements.enableField(m_policyTab.m_delete_Button, false);
        m_guiElements.enableField(m_policyTab.m_add_Button, true);
      }
      // If many are selected
      else if (sIndices.length > 1)
      {
        // Up and down are disabled as many can be selected if non adjacent
        m_guiElements.enableField(m_policyTab.m_up_Button, false);
        m_guiElements.enableField(m_policyTab.m_down_Button, false);
        m_guiElements.enableField(m_policyTab.m_top_Button, false);
        m_guiElements.enableField(m_policyTab.m_bottom_Button, false);
        m_guiElements.enableField(m_policyTab.m_copy_Button, true);
        m_guiElements.enableField(m_policyTab.m_delete_Button, true);
        m_guiElements.enableField(m_policyTab.m_add_Button, true);
      }
      else if (sIndices.length == 1)
      {
        int selIndex = sIndices[0];

        // If the condition is the first in the list then up should be disabled
        if (selIndex == 0)
        {
          // count > 1 here, so row 0 and row count-1 can never be the same row.
          m_guiElements.enableField(m_policyTab.m_up_Button, false);
          m_guiElements.enableField(m_policyTab.m_down_Button, true);
          m_guiElements.enableField(m_policyTab.m_top_Button, false);
          m_guiElements.enableField(m_policyTab.m_bottom_Button, true);
          m_guiElements.enableField(m_policyTab.m_copy_Button, true);
          m_guiElements.enableField(m_policyTab.m_delete_Button, true);
          m_guiElements.enableField(m_policyTab.m_add_Button, true);
        }
        // If the condition is the last in the list then down should be disabled
        else if (selIndex == count - 1)
        {
          m_guiElements.enableField(m_policyTab.m_up_Button, true);
          m_guiElements.enableField(m_policyTab.m_down_Button, false);
          m_guiElements.enableField(m_policyTab.m_top_Button, true);
          m_guiElements.enableField(m_policyTab.m_bottom_Button, false);
          m_guiElements.enableField(m_policyTab.m_copy_Button, true);
          m_guiElements.enableField(m_policyTab.m_delete_Button, true);
          m_guiElements.enableField(m_policyTab.m_add_Button, true);
        }
        // Up and down arrows are available
        else if (selIndex > 0)
        {
          m_guiElements.enableField(m_policyTab.m_up_Button, true);
          m_guiElements.enableField(m_policyTab.m_down_Button, true);
          m_guiElements.enableField(m_policyTab.m_top_Button, true);
          m_guiElements.enableField(m_policyTab.m_bottom_Button, true);
          m_guiElements.enableField(m_policyTab.m_copy_Button, true);
          m_guiElements.enableField(m_policyTab.m_delete_Button, true);
          m_guiElements.enableField(m_policyTab.m_add_Button, true);
        }   
      }      
    }
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IStructuredContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
  }
  
  @Override
  public void addListener(ILabelProviderListener listener)
  {
  }

  @Override
  public boolean isLabelProperty(Object element, String property)
  { 
    return false;
  }

  @Override
  public void removeListener(ILabelProviderListener listener)
  {
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IStructuredContentProvider#dispose()
   */
  @Override
  public void dispose()
  {
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.OwnerDrawLabelProvider#measure(org.eclipse.swt.widgets.Event, java.lang.Object)
   */
  @Override
  protected void measure(Event event, Object element) 
  {    
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.OwnerDrawLabelProvider#paint(org.eclipse.swt.widgets.Event, java.lang.Object)
   */
  @Override
  protected void paint(Event event, Object element)  
  {   
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.OwnerDrawLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
   */
  @Override
  public void update(ViewerCell cell)
  { 
    String cellText = "";
    
    @SuppressWarnings("rawtypes")
    List    cList     = (ArrayList) cell.getElement();     
    MsgCondition condition = (MsgCondition)cList.get(1);
    
    int colIndex = cell.getColumnIndex();
    
    switch (colIndex)
    {  
      case 1:  // Cond active
      {
        // The STOP image wins over the insert-closed image. getActionType() must not return null.
        if (condition.getActionType().equalsIgnoreCase("STOP"))
        {
          cell.setImage(BMUI.IMAGE_STOP);
        }
        else
        {
          if (condition.getInsertClosed() != 0)
          {
            cell.setImage(BMUI.IMAGE_INSERT_CLOSED);
          }
          else
          {
            cell.setImage(BMUI.IMAGE_TRANSPARENT_12x12);
          }
        }
        break;
      }
      case 2:  // Cond description
      {
        cellText = condition.getDescription();
        
        // The sequence number comes from the map built in updateList(), giving text such as "(3)
        // description". A condition missing from that map throws here.
        String seqnr = FilterPolicyTab.mapCondPos(null).get(condition.getConditionId()).toString();
        cell.setText("(" + seqnr + ") " + cellText);
        
        // Change the background color of the selected rows
        int currRowIndex = getRowIndex(condition.getConditionId());
        int selRowIndex = m_tableViewer.getTable().getSelectionIndex();

        // Default color
        Color sevColor = BMUI.color_white;
        
        // Change the background to the selected color
        if (currRowIndex == selRowIndex)
        {  
          // Only the row at getSelectionIndex() is highlighted, even when several rows are
          // selected.
          cell.setBackground(BMUI.color_selected);
        }
        else
        {
          String sev = condition.getSetSeverity();
          
          // An empty severity or "<*>" keeps the default white background.
          if (sev != null &&
             !sev.equals("") &&
             !sev.equals("<*>"))
          {  
            sevColor = BMUI.getColor(Severity.getSeverity(condition.getSetSeverity()));                
          }                
          cell.setBackground(sevColor);
        } 
        break;        
      }
      default:
        break;
    }     
    super.update(cell);
  }
}
