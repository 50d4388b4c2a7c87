package com.britevio.boom.gui.views;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.MonprogDialog;
import com.britevio.boom.gui.views.dnd.DNDCopyMonConditionAction;
import com.britevio.boom.gui.views.dnd.DNDPasteMonConditionsAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Policy;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Policy tab for monitor policies: condition list, condition actions and OPM monitor actions.
 */
public class MonitorPolicyTab extends AbstractPolicyTab<Policy> 
        implements ModifyListener, SelectionListener, DisposeListener {
  protected MonitorCondDetails m_conditionDetails = null;
  protected Condition m_selectedCond = null;
  
  protected Button m_editOPMObject_Button = null;
  protected Button m_deleteOPMObject_Button = null;
  
  protected Table m_condListTable = null;
  protected TableViewer m_tableViewer;
  protected MonitorCondListProvider m_condList = null;
  protected CTabFolder m_condFolder = null;
  
  protected TableViewer m_monprog_tv= null;
  protected MonprogTableProvider m_monprogManager = null;

  //---
  /**
   * Creates the condition list table with its viewer, listeners and context menu.
   * @param parent
   * @param cs
   */
  public void createConditionList(Composite parent, Conditions cs) {
    m_condListTable = new Table(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL |SWT.MULTI | SWT.FULL_SELECTION);
    m_condListTable.setHeaderVisible(false);
    m_condListTable.setLinesVisible(false);
    
    GridData gdData = new GridData(GridData.FILL_BOTH);
    gdData.horizontalSpan = 3;
    gdData.verticalSpan = 4;
    gdData.widthHint = 200;
    gdData.heightHint = 140;
    m_condListTable.setLayoutData(gdData);

    TableColumn col0 = new TableColumn(m_condListTable, SWT.LEFT);
    col0.setText("");
    col0.setWidth(5);

    TableColumn col1 = new TableColumn(m_condListTable, SWT.LEFT);
    col1.setWidth(20);

    TableColumn col2 = new TableColumn(m_condListTable, SWT.LEFT);
    col2.setText("");
    col2.setWidth(75);

    TableColumn col3 = new TableColumn(m_condListTable, SWT.LEFT);
    col3.setText("");
    col3.setWidth(200);
    
    //create viewer
    m_tableViewer = new TableViewer(m_condListTable);
    m_condList = new MonitorCondListProvider(m_tableViewer, cs, getPolicy(), this);
    m_tableViewer.setContentProvider(m_condList);
    m_tableViewer.setLabelProvider(m_condList);
    m_tableViewer.setInput(m_condList.getElements(null));//initial input
    
    /* selection listener per cond list */
    m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        if (event.getSource() instanceof TableViewer) {
          int[] sIndices = ((TableViewer)event.getSource()).getTable().getSelectionIndices();
          
          // The details reload only when exactly one row is selected. With several rows or none,
          // the details keep their last condition, but the button states are still rechecked.
          if (sIndices.length == 1) {
            //one item is selected
            int sIndex = sIndices[0];
            // The dirty state is read before the selection changes, since switching condition can
            // alter it. Afterwards the earlier state is passed to setDirty again so its routine
            // runs.
            boolean wasDirty = isDirty();
            m_condList.setTableSelection(sIndex, true);
            if (sIndex != -1) {
              m_conditionDetails.reload(m_selectedCond, false);
              RTLogger.print(4, "selected condition=" + m_selectedCond.getDescription());
            }
            if (wasDirty != isDirty) {
              setDirty(wasDirty); //schedule dirty routine now for handling maybe modified name
            }
          } else {
            //multiple items are selected or nothing provided (length=0) here
          }
          /* enable/disable buttons */
          m_condList.checkButtonStatus();
        }
      }
    });
    
    /* KeyListener per cond list */
    m_condListTable.addKeyListener(new KeyListener() {
      @Override
      public void keyReleased(KeyEvent e) {
        // stateMask must equal exactly 262144, the SWT.CTRL bit, so combinations such as
        // Ctrl+Shift+C or Ctrl+Alt+V trigger nothing. Key codes 99 and 118 are the lowercase 'c'
        // and 'v' characters.
        if (e.stateMask == 262144) { //strg Win32 262144
          if (e.keyCode == 99) { //copy
            DNDCopyMonConditionAction copyAction = new DNDCopyMonConditionAction(DNDShare.DND_COPY_MON_CONDITION_INTERN, m_tableViewer, m_systemClipboard);
            copyAction.run();
          } else if (e.keyCode == 118) { //paste
            DNDPasteMonConditionsAction pasteAction = new DNDPasteMonConditionsAction(m_tab, m_condList, isReadOnly(), m_systemClipboard);
            pasteAction.run();
          }
        } else if (e.stateMask == 0) {
          if (e.keyCode == 127) { //DEL
            DeleteConditionAction delAction = new DeleteConditionAction(isReadOnly());
            delAction.run();
          }
        }
      }
      @Override
      public void keyPressed(KeyEvent e) {
      }
    });
    /* mouse listener per cond list */
    m_condListTable.addMouseListener(new MouseListener() {
      @Override
      public void mouseUp(MouseEvent e) {
        Table table = (Table)e.getSource();
        // getItem returns null when the click lands below the last row or outside any item, so
        // clicking empty space clears the selection.
        TableItem item = table.getItem(new Point(e.x, e.y));
        if (item == null) {
          //if selected item now is null, make sure that nothing is selected: reset 
          table.deselectAll();
        }
      }
      @Override
      public void mouseDown(MouseEvent e) {
      }
      @Override
      public void mouseDoubleClick(MouseEvent e) {
      }
    });
    
    /* select the remembered condition, or the first one by default */
    List<Condition> list = m_condList.getCondList();
    // When the table is built, the remembered UUID is selected if set, otherwise row 0. An empty
    // list passes -1 for no selection.
    if (list != null && list.size() > 0) {
      if (m_selectedCondUUID != null) {
        m_selectedCond = cs.getCondition(m_selectedCondUUID);
        m_condList.setTableSelection(cs.getConditionNumber(m_selectedCondUUID), true);
      } else {
        m_condList.setTableSelection(0, true);        
      }
    } else {
      m_condList.setTableSelection(-1, true);
    }
    
    addContentMenuToCondList();
  } 
  
  /**
   * Context menu per endpoint Monitor Condition list table control.
   */
  public void addContentMenuToCondList() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
    m_tableViewer.getControl().setMenu(menu);
    PolicyView.getInstance().getSite().registerContextMenu(menuMgr, m_tableViewer);
    //create for any move the appropriate actions - including enable/disable
    menuMgr.setRemoveAllWhenShown(true);
    
    /* Action items */
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        try {
          manager.add(new AddConditionAction(isReadOnly()));
          manager.add(new Separator());
          StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();
          if (!ssel.isEmpty()) {
            manager.add(new DuplicateConditionAction(isReadOnly()));
            manager.add(new DNDCopyMonConditionAction(DNDShare.DND_COPY_MON_CONDITION_INTERN, m_tableViewer, m_systemClipboard));
          }
          //paste
          manager.add(new DNDPasteMonConditionsAction(m_tab, m_condList, isReadOnly(), m_systemClipboard));
          manager.add(new Separator());
          //delete and move actions only with a selection
          if (!ssel.isEmpty()) {
            manager.add(new DeleteConditionAction(isReadOnly()));
            manager.add(new Separator());
            manager.add(new MoveConditionAction(MOVE_TOP, m_condList, isReadOnly()));
            manager.add(new MoveConditionAction(MOVE_UP, m_condList, isReadOnly()));
            manager.add(new MoveConditionAction(MOVE_DOWN, m_condList, isReadOnly()));
            manager.add(new MoveConditionAction(MOVE_BOTTOM, m_condList, isReadOnly()));
          }
        } catch(RuntimeException re) {
        }
      }
    });
  }
  
  public void setConditionListSelection(String conditionUUID) {
    Conditions cs = null;
    
    // A null UUID, or the one already remembered, changes nothing. Otherwise the table row and the
    // details both move to the given condition.
    if (conditionUUID != null && !conditionUUID.equals(m_selectedCondUUID)) {
      cs = getPolicy().getConditions();
      m_condList.setTableSelection(cs.getConditionNumber(conditionUUID), true);
      m_condList.m_conditionDetails.reload(cs.getCondition(conditionUUID), false);
    }
  }  
  
  public void setCondViewSelection(String view) {
    // A null view reuses the remembered tab. Folder index 0 is details and 1 is overview; any
    // other string leaves the folder and the remembered tab unchanged.
    if (view == null) {
      view = m_selectedCondTab;
    }
    
    if (view.equals(DETAILS)) {
      m_selectedCondTab = DETAILS;
      m_condFolder.setSelection(0);
      reloadOverviewTable();
     
    } else if (view.equals(OVERVIEW)) {
      m_selectedCondTab = OVERVIEW;
      m_condFolder.setSelection(1);
      reloadOverviewTable();
    }
  }
  
  /**
   * Add a new condition to the condition list.
   */
  public class AddConditionAction extends Action {
    public AddConditionAction(boolean isReadOnly) {
      super("addcondition");
      setId("addcondition");
      setText("New Condition");
      if (isReadOnly) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      m_condList.addCondition(null);
      setDirty(true);
    }
  }
  
  /**
   * Delete one condition list item.
   */
  public class DeleteConditionAction extends Action {
    public DeleteConditionAction(boolean isReadOnly) {
      super("deletecondition");
      setId("deletecondition");
      setText("Delete Condition");      
      
      ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
      setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
      
      if (isReadOnly) {
        setEnabled(false);
      }
      
      // Disabled for an empty table or no selection, as well as for read-only. The DEL key builds
      // a new action each time, so these counts reflect the table at key release.
      int itemCount = m_tableViewer.getTable().getItemCount();
      int selCount =  m_tableViewer.getTable().getSelectionIndices().length;
      if (itemCount == 0 || selCount == 0) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      // The DEL key handler calls run directly, so this check is what keeps a read-only policy or
      // an empty selection from deleting.
      if (!isEnabled()) {
        return; 
      }
      m_condList.deleteCondition();
      setDirty(true);
    }
  }
  
  /**
   * Duplicate one condition list item.
   */
  public class DuplicateConditionAction extends Action {
    public DuplicateConditionAction(boolean isReadOnly) {
      super("duplicatecondition");
      setId("duplicatecondition");
      setText("Duplicate Condition");
      
      ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
      setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
      
      int selCount =  m_tableViewer.getTable().getSelectionIndices().length;
      if (isReadOnly || selCount == 0) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      m_condList.duplicateCondition();
      setDirty(true);
    }
  }

  /**
   * Move one condition list item.
   */
  public class MoveConditionAction extends Action {
    private String m_type = null;
    private MonitorCondListProvider m_conditionList = null;
    public MoveConditionAction(String type, MonitorCondListProvider conditionList, boolean isReadOnly) {
      super("movecondition");
      setId("movecondition");
      setText("Move");
      m_type = type;
      m_conditionList = conditionList;
      
      TableViewer tv = m_conditionList.m_tableViewer;
      if (m_type == null || m_conditionList == null || tv == null) {
        setEnabled(false);
      } else {
        setText(type);
        int[] selIndices = tv.getTable().getSelectionIndices();
        // Moves work on a single row only; a multi selection disables every direction.
        if (selIndices.length > 1 || isReadOnly) {
          setEnabled(false);
        } else {
          // The first row disables up and top, and the last row disables down and bottom; with 5
          // conditions the last index is 4. With no selected row neither check disables, but the
          // context menu adds move actions only when the selection is not empty.
          if (m_type.equals(MOVE_UP) || m_type.equals(MOVE_TOP)) {
            if (selIndices.length == 1 && selIndices[0] == 0) {
              //disable for first items
              setEnabled(false);
            }
            
          } else if (m_type.equals(MOVE_DOWN) || m_type.equals(MOVE_BOTTOM)) {
            int count = conditionList.getCondList().size();
            if (selIndices.length == 1 && selIndices[0] == count - 1) {
              //disable for last items
              setEnabled(false);
            }
          }
        }
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      if (m_type.equals(MOVE_UP)) {
        m_conditionList.moveOneUp();
      } else if (m_type.equals(MOVE_DOWN)) {
        m_conditionList.moveOneDown();
      } else if (m_type.equals(MOVE_TOP)) {
        m_conditionList.moveToTop();
      } else if (m_type.equals(MOVE_BOTTOM)) {
        m_conditionList.moveToBottom();
      } 
      setDirty(true);
    }
  }

  /**
   * Context menu action for operational code object table, copies the given text.
   * Disabled if no text is given or the policy is read only.
   */
  public class DNDCopyTextAction extends Action {
    private String m_props = null;
    
    public DNDCopyTextAction(String value, boolean isReadOnly) {
      super("DNDCopyTextAction");
      IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
      ISharedImages sharedImages = window.getWorkbench().getSharedImages();
      setText("Copy");
      setId("dndcopytextaction");
      setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
      // Read-only also disables copying, and a null value leaves nothing to copy.
      if (value == null || isReadOnly) {
        setEnabled(false);
      } else {
        m_props = value;
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled() || m_props == null) {
        return; 
      }    
      // The clipboard is cleared first; if setContents then fails, it stays empty and the error is
      // logged.
      m_systemClipboard.clearContents();
      try {
        m_systemClipboard.setContents(new Object[]{m_props}, new Transfer[]{TextTransfer.getInstance()});
      } catch (Exception e) {
        RTLogger.print(5, "Error: cannot add text to the system clipboard", e);
      }
    }
  }
  
  /**
   * Context menu action for operational code object table, paste text.
   *  - m_value is the string, which can be parsed
   *  - cell's column is selected for modification.
   */
  public class DNDPasteTextAction extends Action {
    private String m_value = null;
    private int m_colIndex = -1;
    private TableItem m_row = null;
    
    public DNDPasteTextAction(TableItem row, int colIndex, boolean isReadOnly) {
      super("DNDPasteTextAction");
      setText("Paste");
      setId("dndpastetextaction");
      
      if (isReadOnly || row == null || colIndex == -1) {
        setEnabled(false);
      } else {
        m_row = row;
        m_colIndex = colIndex;
        
        // The clipboard is read when the action is built, not when it runs.
        String props = (String)m_systemClipboard.getContents(TextTransfer.getInstance());
        String[] arr = null;
        if (props != null) {
          // Only clipboard text that splits into exactly one field is accepted. "abc;def" gives
          // two fields and leaves the action disabled, while "abc;" gives the single field "abc"
          // because String.split drops trailing empty strings.
          arr = props.split(";");
          if (arr != null && arr.length == 1) {
            m_value = arr[0];
          }
        }  
        if (m_value == null) {
          setEnabled(false); 
        }
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled() || m_value == null || m_colIndex == -1) {
        return; 
      }
      // The cell text, dirty flags and overview refresh follow only when updateCondition reports a
      // change; otherwise nothing else is touched.
      boolean modified = m_condManager.updateCondition(m_row.getData(), m_colIndex, m_value, null, m_row);
      if (modified) {
        m_row.setText(m_colIndex, m_value);
        m_condManager.setDirty(true);
        setDirty(true);
        m_overview_tv.refresh(true);
        RTLogger.print(5, "DNDPaste text to FilterConditionOverviewTable " + m_value);
      }
    }
  }

  
  /**
   * OPM monitor action - edit selected monitor.
   */
  public class EditOPMMonitorAction extends Action {
    int m_selIndex = -1;
    public EditOPMMonitorAction(boolean isReadOnly) {
      super("editopmmonitor");
      setId("editopmmonitor");
      setText("Edit OPM Monitor");  
      if (isReadOnly) {
        setEnabled(false);
        return;
      }
      // The selected row is captured when the action is built. run edits that index and selects it
      // again after the table refresh.
      m_selIndex = m_monprog_tv.getTable().getSelectionIndex();
      if (m_selIndex == -1) {
        // With no selected monitor, the edit button is disabled along with the action.
        m_gui.enableField(m_editOPMObject_Button, false);
        setEnabled(false);
        return;
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      
      // The dialog blocks until closed, and only OK writes the monitor list back to the policy and
      // marks the tab dirty.
      MonprogDialog dialog = new MonprogDialog(Display.getCurrent().getActiveShell(), getOPMType(), getMonprogValues(), m_selIndex, false, isReadOnly());
      dialog.setBlockOnOpen(true);
      int res =  dialog.open();
      if (res == IDialogConstants.OK_ID) {
        setPolicyMonProg(dialog.getMonProg());
        refreshMonprogTable();
        m_monprog_tv.getTable().select(m_selIndex);
        checkMonprogTableButtonStatus();        
        setDirty(true);
      }
    }
  }
 
  /**
   * OPM monitor action - add monitor to policy.
   */
  public class AddOPMMonitorAction extends Action {
    
    public AddOPMMonitorAction(boolean isReadOnly) {
      super("addopmmonitor");
      setId("addopmmonitor");
      setText("Add OPM Monitor");  
      if (isReadOnly) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      MonprogDialog dialog = new MonprogDialog(Display.getCurrent().getActiveShell(), getOPMType(), getMonprogValues(), -1, true, isReadOnly());
      dialog.setBlockOnOpen(true);
      int res =  dialog.open();
      if (res == IDialogConstants.OK_ID) {
        setPolicyMonProg(dialog.getMonProg());
        refreshMonprogTable();
        // After an add the last row is selected; with 3 rows after the refresh that is index 2.
        m_monprog_tv.getTable().select(m_monprog_tv.getTable().getItemCount()-1);
        checkMonprogTableButtonStatus();        
        setDirty(true);
      }
    }
  }

  /**
   * OPM monitor action - delete selected monitor.
   */
  public class DeleteOPMMonitorAction extends Action {
    int selIndex = -1;
    public DeleteOPMMonitorAction(boolean isReadOnly) {
      super("deleteopmmonitor");
      setId("deleteopmmonitor");
      setText("Delete OPM Monitor");  
      if (isReadOnly) {
        setEnabled(false);
        return;
      }
      
      selIndex = m_monprog_tv.getTable().getSelectionIndex();
      if (selIndex == -1) {
        // With no selected monitor, the delete button is disabled along with the action.
        m_gui.enableField(m_deleteOPMObject_Button, false);
        setEnabled(false);
      }     
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      
      // A null result leaves the policy, the table and the dirty flag unchanged.
      String[] monprog_new = m_monprogManager.deleteOPMMonitor(selIndex, getOPMType());
      if (monprog_new != null) {
        setPolicyMonProg(monprog_new);
        refreshMonprogTable();
        // After a delete the first row is selected, whichever row was removed.
        m_monprog_tv.getTable().select(0);
        checkMonprogTableButtonStatus();
        setDirty(true);
      }
    }
  }
}
