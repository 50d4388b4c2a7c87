/*
 * A modal dialog lets the user move entries from the user tree on the left into a table of chosen
 * entries on the right, and back again. At the end the chosen entries are read out as one
 * comma-separated string. The constructor fixes the mode once: if any name passed in matches a
 * user login in the tree, single users may be chosen; otherwise only roles (groups) may be added.
 * Selection listeners on the tree and table switch the " >> " and " << " buttons on and off.
 * Buttons, double-clicks and context menus all build a fresh add or remove action from the current
 * selection and run it against the table provider, which holds the chosen list. The dialog
 * registers as a user-tree listener while its tree exists and unregisters in close.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.authentication.UserTreeObject;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.UserDialogTableProvider;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Acts as the selection listener for both of its own buttons, and as the refresh target registered
 * with the user manager.
 */
public class UserTreeDialog extends Dialog implements SelectionListener, IRefreshable {


  private TreeViewer m_treeViewer;           // Tree viewer
  private GroupTreeObject m_root              = null;
  /**
   * Names handed in by the caller; they decide the mode and are passed to the table provider to
   * pre-fill the table.
   */
  private String[] m_userRoles                = null;
  private GUIDisplayElements m_gui            = null;
  
  private Table m_userTable                   = null;
  private TableViewer m_tableViewer           = null;
  private UserDialogTableProvider m_tableProvider = null;
  
  private Button m_select_button              = null;
  private Button m_deselect_button            = null;
  
  /**
   * Keys passed to addButton; widgetSelected compares the pressed button's data against them to
   * tell which was clicked.
   */
  private static String SELECT_BUTTON = "SELECT_BUTTON";
  private static String DESELECT_BUTTON = "DESELECT_BUTTON";
  
  /**
   * Fixed in the constructor; it picks the dialog title, the column labels and the rules used by
   * AddUserAction.
   */
  private Boolean m_isUserSelected = false;
 
  

  /**
   * userRoles must not be null, because isUserSelected loops over it.
   */
  public UserTreeDialog(Shell parentShell, String[] userRoles) {
    super(parentShell);
    super.setShellStyle(SWT.APPLICATION_MODAL|SWT.MAX|SWT.MIN|SWT.RESIZE);
    setDefaultImage(BMUI.IMAGE_USERS);
    m_userRoles = userRoles;

    // Must run after m_userRoles is set, since isUserSelected reads it.
    m_isUserSelected = isUserSelected();
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    super.getShell().setText( (m_isUserSelected)?"  Select Users/Roles":"  Select User Roles" );
    m_gui = new GUIDisplayElements();
    
    Composite comp = (Composite) super.createDialogArea(parent);
    // Three columns: tree, button column and table, in that order of creation.
    GridLayout gl = new GridLayout(3, false);
    gl.marginTop = 7;
    gl.marginRight = 7;
    gl.marginLeft = 7;

    comp.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = 600;
    gd.heightHint = 350;
    comp.setLayoutData(gd);

    m_gui.addTextField(comp, null, (m_isUserSelected)?"Users/Roles: ":"User Roles: ", 2, 1, 1, 1, null);
    m_gui.addTextField(comp, null, (m_isUserSelected)?"Selected Users/Roles: ":"Selected User Roles: ", 1, 1, 1, 1, null);
    createTree(comp);
    
    Composite btnComp = new Composite(comp, SWT.NONE);
    btnComp.setLayout(new GridLayout(1, false));
    btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
    // Both buttons are later switched on and off by the tree and table selection listeners.
    m_select_button = m_gui.addButton(btnComp, SELECT_BUTTON, " >> ", false, 120, 10, 1, SWT.NONE, this);
    m_deselect_button = m_gui.addButton(btnComp, DESELECT_BUTTON, " << ", false, 120, 10, 1, SWT.NONE, this);
    
    // Must come after createTree, because the table provider is initialised with m_root, which
    // createTree sets.
    createUserTable(comp);
    
    return comp;
  }  

  
  public void createTree(Composite parent) {  
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = 250;
    gd.heightHint = 250;
    
    m_treeViewer = new STreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    m_treeViewer.setContentProvider(new ViewContentProvider());
    m_treeViewer.getTree().setLayoutData(gd);
    m_treeViewer.setLabelProvider(new StyledTreeLabelProvider(StyledTreeLabelProvider.UserTreeDialog));

    // Paired with removeUserTreeListener in close, so refresh() reaches this dialog only while it
    // is open.
    Repository.getInstance().getUserManager().addUserTreeListener(this);
    m_root = Repository.getInstance().getUserManager().getUserTree();
    m_treeViewer.setInput(m_root);
    m_treeViewer.collapseAll();
    

    m_treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {
        // 2 cases:
        //   -users may be selected -> enable Select button on any selection
        //   -only roles may be selected -> enable if a group/sub-group is selected
        boolean isValidSelection = false;
        // In roles-only mode any non-leaf in the selection is enough. For example, one user leaf
        // plus one group enables the button, while two user leaves alone leave it disabled. In
        // user mode any non-empty selection enables it.
        List<GroupTreeObject> treeSelection = getTreeSelection();
        if(!m_isUserSelected){
          for (int i = 0;i< treeSelection.size();i++) {
            GroupTreeObject gto = treeSelection.get(i);
            if ( !(gto instanceof GroupTreeObjectLast)) {
              isValidSelection = true;
              break;
            }
          }
        }else if(treeSelection.size() > 0)
          isValidSelection = true;
        
        
        if(isValidSelection)
          m_gui.enableField(m_select_button, true);
        else
          m_gui.enableField(m_select_button, false);
        
        m_gui.enableField(m_select_button, isValidSelection);
      }
    }); // addSelectionChangedListener ends

    
    // double click action for the entire tree; this is done when we press ENTER on the selection
    m_treeViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
          // The action reads the selection as it is now; if that selection gives it nothing to
          // add, it is disabled and run does nothing.
          AddUserAction addAction = new AddUserAction(m_isUserSelected);
          addAction.run();
        }
    });
    
    
    createTree_contentMenu();
  } // createTree ends
  
  
  
  //
  // build content menu for tree
  ////////////////////////////////////////////
  /**
   * Create all adequate actions
   */
  public void createTree_contentMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
    m_treeViewer.getControl().setMenu(menu);
    // The menu is emptied each time it opens and refilled with new actions, so labels and enabled
    // state match the selection at that moment.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        try {
            manager.add(new AddUserAction(m_isUserSelected));
            manager.add(new Separator());
            // expand all collapse all node(s)
            manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll"));
            manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll"));
          } catch (RuntimeException e){ }
      } // menuAboutToShow end
    }); // addMenuListener end
  } // createTree_contentMenu ends
  
  

  
  
  public void createUserTable(Composite parent) {
    // Multi-select table that shows the chosen users and roles.
    m_userTable = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    m_userTable.setHeaderVisible(false);
    m_userTable.setLinesVisible(false);
    GridLayout gl = new GridLayout();
    gl.verticalSpacing = 0;
    m_userTable.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    gd.heightHint = 250;
    gd.widthHint = 250;
    m_userTable.setLayoutData(gd);
    
    TableColumn col1 = new TableColumn(m_userTable, SWT.LEFT);
    // The header is hidden, so this column text is never shown; the column only sets the width.
    col1.setText("Number");
    col1.setWidth(160);

    m_tableViewer = new TableViewer(m_userTable);
    m_tableProvider = new UserDialogTableProvider(m_tableViewer);
    // Must run before setInput, so that getElements returns the pre-filled list built from the
    // passed-in names.
    m_tableProvider.init(m_root, m_userRoles);

    m_tableViewer.setContentProvider(m_tableProvider);
    m_tableViewer.setLabelProvider(m_tableProvider);
    // The provider serves as both content and label provider, and its own element list is the
    // input.
    m_tableViewer.setInput(m_tableProvider.getElements(null));
    
    m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {
        // The " << " button is enabled only while at least one table row is selected.
        List<GroupTreeObject> selection = getTableSelection();
        if (selection.size() > 0)
          m_gui.enableField(m_deselect_button, true);
        else
          m_gui.enableField(m_deselect_button, false);
      }
    }); // addSelectionChangedListener ends
    
    
    // double click action for the entire table; this is done when we press ENTER on the selection
    m_tableViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
          // Removes the rows selected now; with nothing selected the action is disabled and run
          // returns at once.
          RemoveUserAction removeUser = new RemoveUserAction();
          removeUser.run();
        }
    });
    
    createTable_contentMenu();
  } // createUserTable ends
  
  //
  // build content menu for table
  ////////////////////////////////////////////
  /**
   * Create all adequate actions
   */
  public void createTable_contentMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
    m_tableViewer.getControl().setMenu(menu);
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        try {
            manager.add(new RemoveUserAction());
          } catch (RuntimeException e){ }
      } // menuAboutToShow end
    }); // addMenuListener end
  } // createTable_contentMenu ends
  
  
  /**
   * Returns true at the first passed-in name that findUserByLoginName resolves to a user leaf in
   * the current tree. If no name matches, or the array is empty, it returns false and the dialog
   * runs in roles-only mode.
   */
  private boolean isUserSelected() {
    GroupTreeObject root = Repository.getInstance().getUserManager().getUserTree();
    for (int i=0; i<m_userRoles.length; i++) {
      GroupTreeObjectLast gtol = UserDialogTableProvider.findUserByLoginName(root, m_userRoles[i]);
      if (gtol != null)
        return true;
    }
    
    return false;
  }
  
  
  //
  // Remove User action for the table
  ////////////////////////////////////////////////
  private class RemoveUserAction extends Action  {
    /**
     * Taken once in the constructor, so run removes the rows selected when the action was built,
     * not those selected when it runs.
     */
    private ArrayList<GroupTreeObject> m_tableSelection = null;
    
    public RemoveUserAction( ) {
      super("RemoveUserRole");
      setId("RemoveUserRole");
      setText("Remove User Role");
      
      // One user leaf gives "Remove User", one group "Remove User Role", several rows "Remove
      // Users/Roles", and none disables the action.
      m_tableSelection = getTableSelection();
      if (m_tableSelection.size() == 1) {
        GroupTreeObject gto = m_tableSelection.get(0);
        if (gto instanceof GroupTreeObjectLast){
          setText("Remove User");
        } else {
          setText("Remove User Role");
        }
      } else if (m_tableSelection.size() > 1) {
        setText("Remove Users/Roles");
      } else {
        setEnabled(false);
      } 
    } // constructor end
    
    
    public void run() {
      // Disabled actions still appear in the context menu, and buttons and double-clicks call run
      // directly, so this guard stops an empty removal.
      if (!isEnabled())
        return;

      m_tableProvider.removeUsers(m_tableSelection);
      // The viewer is refreshed so it shows the provider's changed list.
      m_tableViewer.refresh();
    }
    
  } // RemoveUserAction ends
  
  
  
  //
  // ADD User action for the tree
  ////////////////////////////////////////////////
  private class AddUserAction extends Action  {
    private boolean m_hasUser = false;
    /**
     * Captured at construction, in the same way as RemoveUserAction.
     */
    private ArrayList<GroupTreeObject> m_treeSelection = null;
    public AddUserAction(final boolean hasUser) {
      super("AddUsers");
      setId("AddUsers");
      setText("Add User Role");
      m_hasUser = hasUser;
      m_treeSelection = getTreeSelection();
      
      // User mode: a single entry is labelled by its kind, several entries get a combined label,
      // and an empty selection disables the action.
      if(hasUser){
        if (m_treeSelection.size() == 1) {
          GroupTreeObject gto = m_treeSelection.get(0);
          if (gto instanceof GroupTreeObjectLast){
            setText("Add User");
          } else {
            setText("Add User Role");
          }
        } else if ( m_treeSelection.size() > 1 ) {
          setText(( m_hasUser)?"Add Users/Roles" : "Add User Roles");
        } else {
          // no selection
          setEnabled(false);
        }
      } else {
        // Roles-only mode: a single user leaf cannot be added, so the action is disabled.
        if (m_treeSelection.size() == 1) {
          GroupTreeObject gto = m_treeSelection.get(0);
          if (gto instanceof GroupTreeObjectLast){
            setEnabled(false);
          } else {
            setText("Add User Role");
          }
        } else if ( m_treeSelection.size() > 1 ) {
          // Only counts the groups in a mixed selection. For example, two leaves plus one group
          // gives 1, so the label is "Add User Role"; only leaves gives 0 and disables the action.
          List<GroupTreeObject> userRoles = new ArrayList<GroupTreeObject>();
          for (int i=0; i<m_treeSelection.size(); i++) {
            GroupTreeObject gto = m_treeSelection.get(i);
            if (gto instanceof GroupTreeObjectLast) continue;
            userRoles.add(gto);
          }
          
          if (userRoles.size() == 1) {
            setText("Add User Role");
          } else if (userRoles.size() > 1) {
            setText("Add User Roles");
          } else {
            setEnabled(false);
          }
        } else {
          // no selection
          setEnabled(false);
        }
      }
    } // constructor end
    
    
    public void run() {
      if (!isEnabled())
        return;

      // The whole captured selection, leaves included, goes to addUsers; the group count above
      // only decides the label and enabled state.
      m_tableProvider.addUsers(m_treeSelection);
      m_tableViewer.refresh();
    }
    
  } // AddUserAction ends
  
  
  

  //
  // Selection
  ////////////////////////
  /**
   * Get Tree item selection
   * @return ArrayList<GroupTreeObject> - selected tree items
   */
  public ArrayList<GroupTreeObject> getTreeSelection() {
    ArrayList<GroupTreeObject> selection = new ArrayList<GroupTreeObject>();
    // The cast assumes the tree viewer returns a StructuredSelection.
    StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
    try {
      if ( !sel.isEmpty()) {
        Iterator it = sel.iterator();
        
        while(it.hasNext()){
          // If an element is not a GroupTreeObject, the cast throws, the catch ends the loop, and
          // the items collected so far are returned.
          selection.add((GroupTreeObject)it.next());
        }
      }
    } catch(RuntimeException e) { }
      
    return (selection);
  } // getTreeSelection ends
  
  
  
  /**
   * Get Table item selection
   * @return ArrayList<GroupTreeObject>
   */
  public ArrayList<GroupTreeObject> getTableSelection() {
    ArrayList<GroupTreeObject> selection = new ArrayList<GroupTreeObject>();
    StructuredSelection sel = (StructuredSelection) m_tableViewer.getSelection();
    try {
      if ( !sel.isEmpty()) {
        Iterator it = sel.iterator();
        
        while(it.hasNext()){
          Object o = it.next();
          // Unlike getTreeSelection, rows of any other type are skipped rather than ending the
          // loop.
          if ( o instanceof GroupTreeObject)
            selection.add((GroupTreeObject)o);
        }
      }
    } catch(RuntimeException e) { }
      
    return (selection);
  } // getTableSelection ends
  

  
  /**
   * Get selected users/roles of the table
   * @return String - selections separated by comma
   */
  public String getSelectionSeparatedByComma() {
    StringBuffer selection_sb = new StringBuffer();
    // Reads the provider's full chosen list, not just the selected table rows.
    List<GroupTreeObject> selection = m_tableProvider.getUsers();
    
    for (int i=0; i<selection.size(); i++) {
      GroupTreeObject gto = selection.get(i);
      // Users are written by login name and groups by name in brackets. For example, a user
      // "userA" and a group "Admins" build ",userA,[Admins]".
      if (gto instanceof GroupTreeObjectLast)
        selection_sb.append(',').append( ((UserTreeObject)gto.getTreeObject()).m_user.m_loginName );
      else
        selection_sb.append(",[").append(gto.getName()).append(']');
    }
    
    // Removes the leading comma left by the first append, so the example becomes "userA,[Admins]";
    // an empty list yields "".
    if(selection_sb.toString().startsWith(","))
      selection_sb.delete(0, 1);
      
    return (selection_sb.toString());
  } // getSelectionSeparatedByComma ends
  
  
  /**
   * Only delegates to Dialog.
   */
  protected void okPressed() {
    super.okPressed();
  } // okPressed ends

  protected void cancelPressed() {
    super.cancelPressed();
  } // cancelPressed ends

  
  /**
   * Each disposal sits in its own try, so one failure does not skip the rest. The listener removal
   * matches the registration in createTree, and super.close runs last.
   */
  public boolean close() {
    try { m_userTable.dispose(); } catch(Throwable t) {};
    try { m_select_button.dispose(); } catch(Throwable t) {};
    try { m_deselect_button.dispose(); } catch(Throwable t) {};
    try { m_tableProvider.dispose(); } catch(Throwable t) {};
    try { Repository.getInstance().getUserManager().removeUserTreeListener(this); } catch(Throwable t) {};
    return ( super.close() );
  }


  /**
   * Default selection (such as Enter on a button) does nothing.
   */
  public void widgetDefaultSelected(SelectionEvent e) {
  }


  public void widgetSelected(SelectionEvent e) {
    if (e.getSource() instanceof Button) {
      Button b = (Button) e.getSource();
      // The data string tells the buttons apart; the labels " >> " and " << " are not used for
      // this.
      String name = (String) b.getData();
      
      if( name.equals(SELECT_BUTTON)){
          AddUserAction addAction = new AddUserAction(m_isUserSelected);
          addAction.run();
      }else if (name.equals(DESELECT_BUTTON)){
        RemoveUserAction removeUser = new RemoveUserAction();
        removeUser.run();
      }   
    }
  } // widgetSelected ends


  /**
   * Reloads the tree from its current input; the dialog was registered as a user-tree listener in
   * createTree.
   */
  public void refresh() {
    m_treeViewer.refresh();
  }
  
  
   
} // UserTreeDialog class ends
