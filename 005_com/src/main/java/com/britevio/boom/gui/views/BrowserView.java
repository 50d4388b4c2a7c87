package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.settings.UISettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.part.ViewPart;

/**
 * The browser tab with embedded SWT browser tab items.
 * 
 * @see CTabFolder
 * @see CTabItem
 * @see ViewPart
 * @see BrowserTab
 *
 */
public class BrowserView extends ViewPart implements CTabFolder2Listener, MenuListener, Listener {
  public static final int     VIEW_ID              = 2005;
  public static final String  ID                   = "com.britevio.boom.gui.views.browserview";

  /**
   * Holds the most recently constructed view. Tabs reach the view through it, and the static
   * methods below depend on it being set.
   */
  private  static BrowserView m_instance           = null;

  /** The tab folder for the browser tabs */
  public static CTabFolder    m_folder             = null;

  /** The parent element */
  private Composite           m_parent             = null;

  /** Context menu entry. */
  public static String        NEW_TAB              = "New Tab";
  public static String        REFRESH              = "Refresh";
  public static String        CLOSE_OTHERS         = "Close Others";
  public static String        CLOSE                = "Close";

  /**
   * The constructor.
   */
  public BrowserView()
  {
    m_instance = this;    
  }

  /**
   * Instance getter.
   * 
   * @return the instance
   */
  public static BrowserView getInstance()
  {
    return m_instance;    
  }

  /**
   * Creates the all graphic elements.
   * 
   * @see ViewPart#createPartControl(Composite)
   */
  public void createPartControl(Composite parent) {
    // The parent element    
    m_instance.m_parent = parent;

    // the browser tab item
    createFolder();

    // the view title
    setTitleImage(BMUI.IMAGE_BROWSER); 
    // Runs after the folder exists, because the predefined tabs are added to m_folder.
    UISettings.getInstance().createPredefinedAndUserWBTabs(this, m_folder);
  }

  /**
   * Creates the tab folder.
   */
  public static void createFolder() {
    // the browser tab item
    m_folder = new CTabFolder(m_instance.m_parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    m_folder.setSimple(false);
    m_folder.setMinimizeVisible(false);
    m_folder.setMaximizeVisible(false);
    m_folder.setBorderVisible(false);
    m_folder.setBackground(BMUI.color_unknown);
    m_folder.addCTabFolder2Listener(m_instance);
    m_folder.addListener(SWT.MenuDetect, new Listener() {
      public void handleEvent(Event event) {
        // MenuDetect reports display coordinates; they must be mapped to the folder to find the
        // tab under the pointer.
        Point point = m_folder.getDisplay().map(null, m_folder, new Point(event.x, event.y));
        CTabItem cTab = m_folder.getItem(point);

        // Right-clicking a tab selects it, because every context-menu action acts on the selected
        // tab. A click off any tab leaves the selection as it was.
        if (cTab != null && cTab instanceof BrowserTab) {
          BrowserTab tab = (BrowserTab)cTab;
          m_folder.setSelection(tab);
        }
      }
    });

    // creates the tab context menu    
    createContentMenu();
  }

  /**
   * Creates the context menu for the new browser tab item.
   */
  public static void createContentMenu() {
    Menu menu = new Menu(m_folder);
    menu.addMenuListener(m_instance);

    MenuItem mi = new MenuItem(menu, SWT.DEFAULT);
    mi.setText(NEW_TAB);
    // Actions are identified by the data string, not by the label. Separators carry no data.
    mi.setData(NEW_TAB);
    mi.addListener(SWT.Selection, m_instance);

    new MenuItem(menu, SWT.SEPARATOR);

    mi = new MenuItem(menu, SWT.DEFAULT);
    mi.setText(REFRESH);
    mi.setData(REFRESH);
    mi.addListener(SWT.Selection, m_instance);

    new MenuItem(menu, SWT.SEPARATOR);

    mi = new MenuItem(menu, SWT.DEFAULT);
    mi.setText(CLOSE);
    mi.setData(CLOSE);
    mi.addListener(SWT.Selection, m_instance);

    mi = new MenuItem(menu, SWT.DEFAULT);
    mi.setText(CLOSE_OTHERS);
    mi.setData(CLOSE_OTHERS);
    mi.addListener(SWT.Selection, m_instance);

    // set menu
    m_folder.setMenu(menu);
  }

  /**
   * Opens a new tab.
   * 
   * @param startURL
   *          the URL to display
   * @param index
   *          the position on the tab
   */
  public static void openBrowser(String startURL, int index) {
    // A negative index appends the tab at the end.
    if(index < 0)
      index = m_folder.getItemCount();

    BrowserTab tab = new BrowserTab(m_folder, SWT.CLOSE, index, startURL);
    // Only a tab that is still alive after construction is selected.
    if(tab != null && !tab.isDisposed()) {
      m_folder.setSelection(tab);    
    }
  }

  /**
   * Sets the focus.
   * @see ViewPart#setFocus()
   */
  public void setFocus() {
  }

  /**
   * Implements the CTabFolder2Listener.
   * @see CTabFolder2Listener#close(CTabFolderEvent)
   */ 
  public void close(CTabFolderEvent event) {}

  /**
   * Implements the CTabFolder2Listener.
   * @see CTabFolder2Listener#minimize(CTabFolderEvent)
   */ 
  public void minimize(CTabFolderEvent event) {
    m_folder.setMinimized(true);
    m_instance.m_parent.layout(true);
  }

  /**
   * Implements the CTabFolder2Listener.
   * @see CTabFolder2Listener#maximize(CTabFolderEvent)
   */ 
  public void maximize(CTabFolderEvent event) {
    m_folder.setMaximized(true);
    // Maximizing makes the folder fill the parent vertically; restoring gives up the extra height
    // again.
    m_folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    m_instance.m_parent.layout(true);
  }

  /**
   * Implements the CTabFolder2Listener.
   * @see CTabFolder2Listener#restore(CTabFolderEvent)
   */ 
  public void restore(CTabFolderEvent event) {
    m_folder.setMinimized(false);
    m_folder.setMaximized(false);
    m_folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    m_instance.m_parent.layout(true);
  }

  /**
   * Implements the CTabFolder2Listener.
   * @see CTabFolder2Listener#showList(CTabFolderEvent)
   */ 
  public void showList(CTabFolderEvent event) {
  }

  /**
   * Implements the MenuListener.
   * @see MenuListener#menuHidden(MenuEvent)
   */ 
  public void menuHidden(MenuEvent e) {
  }

  /**
   * Implements the MenuListener.
   * @see MenuListener#menuShown(MenuEvent)
   */ 
  public void menuShown(MenuEvent e) {
    Menu menu = (Menu)e.getSource();
    MenuItem[] mi = menu.getItems();

    int cTabCount = m_folder.getItemCount();
    // Enabling rules: with no tabs only New Tab is enabled. With one tab, New Tab and Refresh are
    // enabled. With more tabs, every action is enabled. Separators have no data and are skipped.
    if(cTabCount == 0) {
      for(int index = 0; index < mi.length; index++) {
        String action = (String)mi[index].getData();
        if(action != null) {
          if(action.equals(NEW_TAB))
            mi[index].setEnabled(true);
          else
            mi[index].setEnabled(false);
        }
      }
    }
    else if(cTabCount == 1) {
      for(int index = 0; index < mi.length; index++) {
        String action = (String)mi[index].getData();
        if(action != null) {
          if(action.equals(NEW_TAB) || action.equals(REFRESH))
            mi[index].setEnabled(true);
          else
            mi[index].setEnabled(false);
        }
      }
    }
    else if(cTabCount > 1) {
      for(int index = 0; index < mi.length; index++) {
        String action = (String)mi[index].getData();
        if(action != null) {
          mi[index].setEnabled(true);
        }
      }
    }
  }

  /**
   * Implements the Listener for the Menu actions.
   * @see Listener#handleEvent(Event)
   */ 
  public void handleEvent(Event event) {
    // Only context-menu items are registered with this listener, and each carries its action
    // string as data.
    String menuAction = (String)event.widget.getData();
    CTabItem[] openTabs = m_folder.getItems();
    CTabItem selTab = m_folder.getSelection();

    if(menuAction.equals(NEW_TAB))
    {
      // An empty start URL opens a blank tab at the end of the folder.
      BrowserView.openBrowser("", m_folder.getItemCount());
    }
    else if(menuAction.equals(REFRESH)) {
      ((BrowserTab)selTab).browserRefresh();
    }
    else if(menuAction.equals(CLOSE)) {
      // Disposing the tab runs its dispose listener, which hides the view once no tabs remain.
      selTab.dispose();
    }
    else if(menuAction.equals(CLOSE_OTHERS)) {
      // The loop walks a copy of the tabs taken before any disposal, so removing items does not
      // shift the iteration.
      for(int index = 0; index < openTabs.length; index++)
      {
        if(!openTabs[index].equals(selTab)) {
          CTabItem cTab = openTabs[index];
          cTab.dispose();
        }
      }            
    }
  }

  /**
   * Disposes the view.
   * @see ViewPart#dispose()
   */
  @Override
  public void dispose() {
    super.dispose();
  }
}
