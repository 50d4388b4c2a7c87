/*
 * Shows one closable tab per Action in a CTabFolder and keeps a static map from action ID to tab,
 * so callers outside the view can open, reopen and close tabs through static methods. The static
 * fields hold the folder, the tree objects and the last constructed view. createPartControl must
 * run before the static methods, because createFolder builds on that view's stored parent.
 * Selecting a tab disposes the controls of the other tabs and rebuilds the chosen one through
 * createMainArea. Closing through the context menu or a tab's close button reads each tab's
 * DIRTY_STATUS data and sends dirty sets through SaveDialog, while clean tabs are disposed
 * directly. A dispose listener on each tab removes its map entry and hides the view once the map
 * is empty.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.boom.gui.views.actions.ShowViewAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;

public class ActionView extends ViewPart implements Listener, DisposeListener, CTabFolder2Listener, SelectionListener
{
  /**
   * Passed to findView, hideView and ShowViewAction to locate or open this view.
   */
  public static final String ID = "com.britevio.boom.gui.views.actionview";
  /**
   * Set by the constructor; the static methods reach the parent composite and the listener methods
   * through it, so it refers to the most recently constructed view.
   */
  private static ActionView m_instance = null;
  /**
   * Keys are exact action IDs. displayAction adds entries; closeActionTab and widgetDisposed
   * remove them. An empty map makes the view hide itself.
   */
  public static HashMap<String,CTabItem> m_tabList = new HashMap<String,CTabItem>();
  public static CTabFolder m_folder = null;
  public Composite m_parent = null;
  /**
   * Remembered from the last displayAction call so reOpenActionTab can rebuild a tab with the same
   * tree objects.
   */
  public static GroupTreeObject m_gto = null;
  public static GroupTreeObjectLast m_gtol = null;
  
  /**
   * Key of tab data holding a Boolean dirty flag, read by handleEvent and close.
   */
  public static String DIRTY_STATUS = "DIRTY_STATUS";
  
  /**
   * Data values of the three context menu items; handleEvent and closeOpenTabs branch on them, and
   * the dialog receives them in init.
   */
  public static final String CLOSE_ALL = "CLOSE_ALL";
  public static final String CLOSE_OTHERS = "CLOSE_OTHERS";
  public static final String CLOSE = "CLOSE";
  
  public static String YES = "YES";
  public static String NO = "NO";
  public static String CANCEL = "CANCEL";
  
  /**
   * Registers this instance as the static singleton, replacing any earlier one.
   */
  public ActionView()
  {
    m_instance = this;
  }
  
  public static ActionView getInstance()
  {
    return m_instance;
  }
  
  public CTabFolder getFolder()
  {
    return m_folder;
  }
  
  public HashMap<String,CTabItem> getTabList()
  {
    return m_tabList;
  }
  
  public static CTabItem getTab(String name)
  {
    return m_tabList.get(name);
  }
  
  public void createPartControl(Composite parent)
  {
    // Below GUEST rights the view gets only a message and a Close button, and it returns before
    // building the folder, so m_folder stays as it was.
    if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.GUEST)
    {
      parent.setLayout(new GridLayout(2, false));

      Label l = new Label(parent, SWT.NONE);
        l.setText(" Insufficient rights.");
        l.setForeground(BMUI.color_critical);

      Button close = new Button(parent, SWT.PUSH);
      close.setText("Close");
        close.addSelectionListener(new SelectionListener(){
          public void widgetDefaultSelected(SelectionEvent e){}
          public void widgetSelected(SelectionEvent e)
          {
            ActionView.this.getSite().getPage().hideView(ActionView.this.getSite().getPage().findView(ID));
          }});
        // Besides the button, a UI job hides the view on the UI thread, so the view also closes
        // without a click.
        UIJob uiJob = new UIJob("Close View" + ID)
        {
          public IStatus runInUIThread(IProgressMonitor monitor)
          {
            ActionView.this.getSite().getPage().hideView(ActionView.this.getSite().getPage().findView(ID));
            return Status.OK_STATUS;
          }
       };
      Repository.getUIJobManager().schedule(uiJob);
      return;
    }
  
    RTLogger.print(5, "ActionView here.");
    // Must be stored before createFolder, which builds the folder on m_instance.m_parent.
    m_instance.m_parent = parent;
    
    createFolder();
    
    setTitleImage(BMUI.IMAGE_ACTION);
  }
  
  public static void createFolder()
  {
    // Replaces any earlier folder in the static field. The view instance is registered as
    // tab-folder and selection listener, so the close, minimize and selection callbacks below
    // receive its events.
    m_folder = new CTabFolder(m_instance.m_parent, 2816);
    m_folder.setSimple(false);
    m_folder.setMinimizeVisible(false);
    m_folder.setMaximizeVisible(false);
    m_folder.setBorderVisible(false);
    m_folder.setBackground(BMUI.color_unknown);
    m_folder.addCTabFolder2Listener(m_instance);
    m_folder.addSelectionListener(m_instance);
    m_folder.addListener(SWT.MenuDetect, new Listener()
    {
      public void handleEvent(Event event)
      {
        // The event position is in display coordinates, so it is mapped into the folder to find
        // the tab under the pointer. That tab is rebuilt and selected before the menu appears,
        // because the Close item acts on the folder's selection.
        Point point = m_folder.getDisplay().map(null, m_folder, new Point(event.x, event.y));
        CTabItem cTabItem = m_folder.getItem(point);
        if (cTabItem != null && cTabItem instanceof ActionTab)
        {
          ActionTab tab = (ActionTab)cTabItem;
          tab.createMainArea();
          tab.getControl().setVisible(true);
          m_folder.setSelection(tab);
        }
      }
    });
    
    createContentMenu();

  }
  public static void createContentMenu()
  {
    Menu menu = new Menu(m_folder);
    menu.addMenuListener(new MenuListener()
    {
      public void menuHidden(MenuEvent e){}
      // Enables items by tab count: with 0 tabs every item is disabled, with 1 only Close is
      // enabled, and with 2 or more all are enabled. For example, with a single open tab, Close
      // Others and Close All are greyed out.
      public void menuShown(MenuEvent e)
      {
        Menu menu = (Menu)e.getSource();
        MenuItem[] mi = menu.getItems();
        int count = m_folder.getItemCount();
        if (count == 0)
        {
          for (int index = 0; index < mi.length; index++)
            mi[index].setEnabled(false);
          return;
        }
        else if (count == 1)
        {
          for (int index = 0; index < mi.length; index++)
          {
            if (mi[index].getData().equals(CLOSE))
              mi[index].setEnabled(true);
            else
              mi[index].setEnabled(false);
          }
          return;
        }
        else if (count > 1)
        {
          for (int index = 0; index < mi.length; index++)
            mi[index].setEnabled(true);
          return;
        }
      }
    });
    // All three items share the view as their Selection listener; handleEvent tells them apart by
    // the data string set on each.
    MenuItem mi_close = new MenuItem(menu, -1);
      mi_close.setText("Close");
      mi_close.setData(CLOSE);
      mi_close.addListener(SWT.Selection, m_instance);
    MenuItem mi_closeOthers = new MenuItem(menu, -1);
      mi_closeOthers.setText("Close Others");
      mi_closeOthers.setData(CLOSE_OTHERS);
      mi_closeOthers.addListener(SWT.Selection, m_instance);
    MenuItem mi_closeAll = new MenuItem(menu, -1);
      mi_closeAll.setText("Close All");
      mi_closeAll.setData(CLOSE_ALL);
      mi_closeAll.addListener(SWT.Selection, m_instance);
      
    m_folder.setMenu(menu);

  }
  /**
   * Reuses the tab already mapped to the action ID and rebuilds its control through
   * internalRestore if that control is gone. Otherwise it appends a new ActionTab at index
   * getItemCount. The chosen tab is then selected, and the other tabs lose their controls.
   */
  public static void displayAction(Action action, String group, GroupTreeObject gto, GroupTreeObjectLast gtol, 
      boolean isNewAction)
  {
    m_gto = gto;
    m_gtol = gtol;
    
    IWorkbenchPage page = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
    page.activate(ActionView.getInstance());
    
    CTabItem cTabItem = null;
    if (m_tabList.containsKey(action.m_ID))
    {
      cTabItem = m_tabList.get(action.m_ID);
      if (cTabItem.getControl() == null || cTabItem.getControl().isDisposed())
        ((ActionTab)cTabItem).internalRestore();
    }
    else
    {
      // With no live folder, running ShowViewAction opens the view first. This runs
      // createPartControl, which builds the folder used on the next line.
      if (m_folder == null || m_folder.isDisposed())
      {
        int itemID = Repository.getInstance().getUserManager().getUItemIDForActionGroup(group);
        ShowViewAction activateView = new ShowViewAction(itemID, IAction.AS_PUSH_BUTTON, ID, 
            "Action View", BMUI.IMAGE_DESCR_ACTION);
        activateView.run();
      }
      cTabItem = new ActionTab(m_folder, SWT.CLOSE, m_folder.getItemCount(), action, group, m_gtol, isNewAction);
      // The dispose listener keeps m_tabList in step when the tab is closed by any path.
      cTabItem.addDisposeListener(m_instance);
      m_tabList.put(action.m_ID, cTabItem);      
    }
    
    m_folder.setSelection(cTabItem);
    hideAllOther(cTabItem);
  }
  
  /**
   * Disposes only the other tabs' content controls and keeps the tab items themselves;
   * widgetSelected rebuilds a control when its tab is chosen again.
   */
  private static void hideAllOther(CTabItem cTabItem)
  {
    for (int i = 0; i < m_folder.getItemCount(); i++)
    {
      CTabItem item = m_folder.getItem(i);
      if (!item.equals(cTabItem))
      {
        if (item.getControl() != null)
          item.getControl().dispose();
      }
    }
  }
  
  /**
   * A non-Action argument or an ID that is not in the map does nothing.
   */
  public static void closeActionTab(Object obj)
  {
    Action action = null;
    
    if (obj instanceof Action)
      action = (Action)obj;
    
    if (action == null)
      return;
    
    if (m_tabList.get(action.m_ID) == null)
      return;
    
    CTabItem cTabItem = m_tabList.get(action.m_ID);
    // Disposing fires widgetDisposed, which already drops the map entry and hides the view if this
    // was the last tab.
    cTabItem.dispose();
    
    m_tabList.remove(action.m_ID);
  }
  
  /**
   * Does nothing for an action without an open tab; otherwise the tab is disposed and recreated as
   * not new, using the stored tree objects.
   */
  public static void reOpenActionTab(Action action, String group)
  {
    if (m_tabList.containsKey(action.m_ID))
    {
      closeActionTab(action);
      displayAction(action, group, m_gto, m_gtol, false);
    }
  }
  
  /**
   * Searches the folder's items by their ACTION data and compares IDs ignoring case, unlike the
   * exact keys of m_tabList. Returns null when there is no live folder or no match.
   */
  public static CTabItem getCTabItem(String actionID)
  {
    CTabItem cti = null;
    if (m_folder == null || m_folder.isDisposed())
      return null;
    
    CTabItem[] list = m_folder.getItems();
    for (int i = 0; i < list.length; i++)
    {
      cti = list[i];
      if (cti == null || cti.isDisposed()) 
        continue;
      
      Action action = (Action)cti.getData(ActionTab.ACTION);
      
      if (action.m_ID.equalsIgnoreCase(actionID))
        return cti;
    }
    return null;
  }

  /**
   * Which tabs decide on the dialog depends on the item. For Close only the selected tab is
   * checked, for Close Others every tab except the selected one, and for Close All every tab. For
   * example, with three tabs where only the selected one is dirty, Close Others disposes the other
   * two without a dialog.
   */
  public void handleEvent(Event event)
  {
    boolean dirtyStatus = false;
    String name = (String)event.widget.getData();
    
    if (name.equals(CLOSE))
    {
      CTabItem selectedTab = m_folder.getSelection();
      if ((Boolean)selectedTab.getData(DIRTY_STATUS))
        openSaveDialogMulitple(CLOSE);
      else
        closeOpenTabs(CLOSE);
    }
    else if (name.equals(CLOSE_OTHERS))
    {
      CTabItem selectedTab = m_folder.getSelection();
      CTabItem[] cTabs = m_folder.getItems();
      for (int index = 0; index < cTabs.length; index++)
      {
        CTabItem tab = cTabs[index];
        if (!selectedTab.equals(tab))
        {
          if ((Boolean)tab.getData(DIRTY_STATUS))
          {
            dirtyStatus = true;
            break;
          }
        }
      }
      if (dirtyStatus)
        openSaveDialogMulitple(CLOSE_OTHERS);
      else
        closeOpenTabs(CLOSE_OTHERS);
    }
    else if (name.equals(CLOSE_ALL))
    {
      CTabItem[] cTabs = m_folder.getItems();
      for (int i = 0; i < cTabs.length; i++)
      {
        if ((Boolean)cTabs[i].getData(DIRTY_STATUS))
        {
          dirtyStatus = true;
          break;
        }
      }
      if (dirtyStatus)
        openSaveDialogMulitple(CLOSE_ALL);
      else
        closeOpenTabs(CLOSE_ALL);
    }
  }

  /**
   * Opens the dialog modally, so the following code runs only after it closes. The dialog is given
   * the folder and the action string and supplies three tab lists. Return code 0 and JUST_CLOSE_ID
   * dispose tabs as below; any other code leaves every tab open and is returned to the caller.
   */
  public int openSaveDialogMulitple(String action)
  {
    int returnCode = -1;
    SaveDialog dialog = new SaveDialog(m_instance.getFolder().getShell());
    dialog.init(getFolder(), action, null, SaveDialog.ACTION);
    dialog.setBlockOnOpen(true);
    dialog.open();
    
    returnCode = dialog.getReturnCode();
    if (returnCode == 0)
    {
      // Tabs in the save list are disposed without undoing their changes.
      List<CTabItem> tabs_doSave = dialog.m_tabs_doSave;
      for (int index = 0; index < tabs_doSave.size(); index++)
      {
        CTabItem cTab = tabs_doSave.get(index);
        cTab.dispose();
      }
      // Read after the save-list tabs are disposed. For CLOSE_ALL this selected tab is skipped in
      // the loop and handled after it. That tab is undone and disposed even if the dialog did not
      // put it in the do-not-save list.
      CTabItem selected = (m_folder == null || m_folder.isDisposed()) ? null : m_folder.getSelection();
      List<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
      for (int index = 0; index < tabs_doNotSave.size(); index++)
      {
        CTabItem cTab = tabs_doNotSave.get(index);
        if (action.equals(CLOSE_ALL) && cTab.equals(selected))
        {
          continue;
        }

        ((ActionTab)cTab).undoChanges(true);
        ((ActionTab)cTab).setDirty(false);
        cTab.dispose();
      }
      if (action.equals(CLOSE_ALL))
      {
        if (selected != null)
        {
          ((ActionTab)selected).undoChanges(true);
          ((ActionTab)selected).setDirty(false);
          selected.dispose();
        }
      }
      // Unchanged tabs need no undo and are simply disposed.
      List<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;
      for (int index = 0; index < tabs_unchanged.size(); index++)
      {
        CTabItem cTab = tabs_unchanged.get(index);
        cTab.dispose();
      }
    }
    else if (returnCode == SaveDialog.JUST_CLOSE_ID)
    {
      // This path also undoes the do-not-save tabs and disposes the unchanged ones, but it leaves
      // the save list alone.
      List<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
      for (int index = 0; index < tabs_doNotSave.size(); index++)
      {
        CTabItem cTab = tabs_doNotSave.get(index);
        ((ActionTab)cTab).undoChanges(true);
        ((ActionTab)cTab).setDirty(false);
        cTab.dispose();
      }
      List<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;
      for (int index = 0; index < tabs_unchanged.size(); index++)
      {
        CTabItem cTab = tabs_unchanged.get(index);
        cTab.dispose();
      }
    }
    
    return returnCode;
  }

  /**
   * With no live folder nothing is disposed, but the view is still hidden if the map is empty.
   */
  public void closeOpenTabs(String type)
  {
    if (m_folder != null && !m_folder.isDisposed())
    {
      // The item array is read before any disposal, because disposing tabs changes the folder's
      // item list.
      CTabItem[] openTabs = m_folder.getItems();
      if (type.equals(CLOSE))
      {
        CTabItem cTab = m_folder.getSelection();
        if (cTab != null && !cTab.isDisposed())
          cTab.dispose();
      }
      else if (type.equals(CLOSE_ALL))
      {
        for (int index = 0; index < openTabs.length; index++)
        {
          CTabItem cTab = openTabs[index];
          if (cTab != null && !cTab.isDisposed())
            cTab.dispose();
        }
      }
      else if (type.equals(CLOSE_OTHERS))
      {
        CTabItem selectedCTab = m_folder.getSelection();
        for (int index = 0; index < openTabs.length; index++)
        {
          if (!openTabs[index].equals(selectedCTab))
          {
            CTabItem cTab = openTabs[index];
            if (cTab != null && !cTab.isDisposed())
              cTab.dispose();
          }
        }
      }
      
    }
    // Usually the dispose listeners have already emptied the map and hidden the view. This check
    // also covers the case where nothing was disposed.
    if (m_tabList.size() == 0)
      closeView();
  }
  
  public void minimize(CTabFolderEvent event)
  {
     // Redoes the parent layout so the new folder state takes effect.
     m_folder.setMinimized(true);
     m_instance.m_parent.layout(true);
  }

  public void maximize(CTabFolderEvent event)
  {
    m_folder.setMaximized(true);
    // When maximized the folder grabs spare vertical space; restore switches vertical grabbing off
    // again.
    m_folder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
    m_instance.m_parent.layout(true);
  }

  public void restore(CTabFolderEvent event)
  {
    m_folder.setMinimized(false);
    m_folder.setMaximized(false);
    m_folder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
    m_instance.m_parent.layout(true);
  }

  public void close(CTabFolderEvent event)
  {
    // Called for the tab's close button; if event.doit stays true, the folder closes the tab
    // itself.
    CTabItem cTab = (CTabItem)event.item;
    if (cTab == null || cTab.isDisposed())
      return;

    if (cTab instanceof ActionTab)
    {
      ActionTab tab = (ActionTab)cTab;
      // A tab that is not active or has no live control is rebuilt and selected, so it is the
      // folder's selection when the dialog runs with CLOSE.
      if (!isTabActiv(tab) || tab.getControl().isDisposed())
      {
        tab.createMainArea();
        tab.getControl().setVisible(true);
        m_folder.setSelection(tab);
      }
      
      if ((Boolean)tab.getData(DIRTY_STATUS))
      {//hat Änderungen
        int returnCode = openSaveDialogMulitple(CLOSE);
        // A return code of 1 sets doit to false, which keeps the tab open. Any other code lets the
        // folder close it. A clean tab skips the dialog and closes directly.
        if (returnCode == 1)
        {
          event.doit = false;
        }
      }
    }

  }
  
  /**
   * Compares the tab's displayed text with the selected tab's text; returns false when there is no
   * live folder.
   */
  public boolean isTabActiv(CTabItem tab)
  {
    boolean b = false;
    if (m_folder == null || m_folder.isDisposed())
      return b;
    
    CTabItem activeTab = m_folder.getSelection();
    if (tab.getText().equals(activeTab.getText()))
      b = true;
    
    return b;
  }
  
  /**
   * Hides this view on the active page. Any Throwable raised while reaching or hiding the view is
   * ignored.
   */
  public void closeView()
  {
    try
    {
      IWorkbenchPage activePage =  
        Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
      activePage.hideView(getInstance());
    }
    catch(Throwable t){}
  }
  
  public void showList(CTabFolderEvent event)
  {
    
  }
  
  public void dispose(){super.dispose();}

  public void setFocus()
  {
  }

  /**
   * Only ActionTab sources are handled: the entry for the tab's action ID is removed, and the view
   * hides itself once no tabs remain.
   */
  public void widgetDisposed(DisposeEvent event)
  {
    if (event.getSource() instanceof ActionTab)
    {
      ActionTab aTab = (ActionTab)event.getSource();
      m_tabList.remove(aTab.getAction().m_ID);
      if (m_tabList.size() == 0)
        closeView();
    }
  }

  public void widgetDefaultSelected(SelectionEvent e)
  {
    
  }

  /**
   * On a tab change, every other tab's control is disposed and the selected ActionTab's content is
   * rebuilt. The dirty flag is read before createMainArea and written back after, so the rebuild
   * leaves the tab's dirty state unchanged.
   */
  public void widgetSelected(SelectionEvent e)
  {
    Object obj = e.getSource();
    
    if (obj instanceof CTabFolder)
    {
      CTabFolder folder = (CTabFolder)obj;
      CTabItem cTabItem = folder.getSelection();
      for (int i = 0; i < folder.getItemCount(); i++)
      {
        CTabItem item = folder.getItem(i);
        if (!item.equals(cTabItem))
        {
          if (item.getControl() != null)
            item.getControl().dispose();
        }
        else if (item instanceof ActionTab)
        {
          ActionTab acTab = (ActionTab)item;
          boolean wasDirty = acTab.isDirty();
          acTab.createMainArea();
          acTab.getControl().setVisible(true);   
          acTab.setDirty(wasDirty);
        }
      }
    }
  }
}
