package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * The browser element.
 *
 */
public class BrowserTab extends CTabItem implements DisposeListener {
  /** the representing view */
  private BrowserView  m_browserView = null;

  /** the parent folder */
  private CTabFolder   m_folder      = null;

  public static String URL           = "URL";
  public static String BACK          = "Back";
  public static String FORWARD       = "Forward";
  public static String REFRESH       = "Refresh";
  public static String HISTORY       = "History";
  public static String HOME          = "Home";
  public static String BROWSER       = "BROWSER";
  public static String GO            = "Open URL";
  public static String STOP          = "STOP";

  private String       m_url         = null;
  private String       m_home        = null;
  private List<String> m_history     = null;
  private int          m_index       = 0;

  private ToolItem     m_back;
  private ToolItem     m_forward;

  private Text         m_url_field   = null;
  private Text         m_progress_field = null;
  private Text         m_status_field = null;
  private Browser      m_browser     = null;

  private DropdownSelectionListener m_historyListener = null;

  /**
   * The default constructor.
   * 
   * @param parent
   *          the parent folder
   * @param style
   *          the style
   * @param index
   *          the position on the tab
   * @param url
   *          the url to display
   */
  public BrowserTab(CTabFolder parent, int style, int index, String url) {
    // Wraps a null url as an empty home: the tab then keeps the NEW_TAB label and no page is
    // loaded until the user navigates.
    super(parent, style, index);

    this.m_folder = parent;

    m_browserView = BrowserView.getInstance();
    this.m_history = new ArrayList<String>();


    // define home
    if (url == null) {
      this.m_home = "";
      setText(BrowserView.NEW_TAB);
    } 
    else {
      this.m_home = url;
      setText(m_home);
    }
    m_url = this.m_home;
    setData(HOME, m_home);

    // add itself as dispose listener
    addDisposeListener(this);

    // set image
    setImage(BMUI.IMAGE_BROWSER);

    // create the content
    createContent();
  }

  /**
   * Creates the browser tab content.
   */
  private void createContent() {
    // Layout is a 3-column grid: left toolbar, URL field, right toolbar. The browser area below
    // spans all three columns.
    GUIDisplayElements gui = new GUIDisplayElements();

    Composite compInCTab = new Composite(m_folder, SWT.NONE);
    GridLayout gl = new GridLayout(3,false);
    gl.horizontalSpacing  = 0;
    gl.verticalSpacing    = 0;
    gl.marginWidth        = 0;
    gl.marginHeight       = 0;

    gl.marginTop          = 5;
    compInCTab.setLayout(gl);
    compInCTab.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));


    try { 
      ToolBar navBar_left = new ToolBar(compInCTab, SWT.NONE);
      gl = new GridLayout(4,false);
      gl.horizontalSpacing  = 0;
      navBar_left.setLayout(gl);
      navBar_left.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

      // add back button
      m_back = new ToolItem(navBar_left, SWT.PUSH);
      m_back.setData(BACK);
      m_back.setImage(BMUI.IMAGE_BROWSER_BACK);
      m_back.setToolTipText(BACK);
      m_back.setEnabled(false);
      m_back.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          browserBack();
        }
      });

      // add forward button
      m_forward = new ToolItem(navBar_left, SWT.PUSH);
      m_forward.setData(FORWARD);
      m_forward.setImage(BMUI.IMAGE_BROWSER_FORWARD);
      m_forward.setToolTipText(FORWARD);
      m_forward.setEnabled(false);
      m_forward.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          browserForward();
        }
      });

      // add home button
      ToolItem home = new ToolItem(navBar_left, SWT.PUSH);
      home.setData(HOME);
      home.setImage(BMUI.IMAGE_BROWSER_HOME);
      home.setToolTipText(m_home);
      home.setEnabled(true);
      home.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          browserHome();
        }
      });

      // add refresh button
      ToolItem refresh = new ToolItem(navBar_left, SWT.PUSH);
      refresh.setData(REFRESH);
      refresh.setImage(BMUI.IMAGE_BROWSER_REFRESH);
      refresh.setToolTipText(REFRESH);
      refresh.setEnabled(true);
      refresh.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          browserRefresh();
        }
      });

      // add history dropdown button
      ToolItem history = new ToolItem(navBar_left, SWT.DROP_DOWN);
      history.setData(HISTORY);
      history.setImage(BMUI.IMAGE_BROWSER_HISTORY);
      history.setToolTipText(HISTORY);
      history.setEnabled(true);
      m_historyListener = new DropdownSelectionListener(history);
      history.addSelectionListener(m_historyListener);

      /**** the URL text field  ********************/
      m_url_field = gui.addInputFieldSingle(compInCTab, URL, null, m_home, 1, 1, 0, 0, 60, null);
      m_url_field.addKeyListener(new KeyListener(){

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
          if (e.character == SWT.CR || e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.CR) // RETURN KEY PRESSED
          {
            browserGo();
          }        
        }
      });

      /**** the right navigation bar  ********************/
      ToolBar navBar_right = new ToolBar(compInCTab, SWT.NONE);
      navBar_right.setLayout(new GridLayout(2,false));
      navBar_right.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

      // add go button
      ToolItem go = new ToolItem(navBar_right, SWT.PUSH);
      go.setData(GO);
      go.setImage(BMUI.IMAGE_RUN);
      go.setToolTipText(GO);
      go.setEnabled(true);
      go.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          browserGo();
        }
      });

      ToolItem stop = new ToolItem(navBar_right, SWT.PUSH);
      stop.setData(STOP);
      stop.setImage(BMUI.IMAGE_DEL);
      stop.setToolTipText(STOP);
      stop.setEnabled(true);
      stop.addListener(SWT.Selection, new Listener() {
        public void handleEvent(Event event) {
          browserStop();
        }
      });

      /**** the browser  ********************/
      Composite browserComp = new Composite(compInCTab, SWT.NONE);
      gl = new GridLayout(1,false);
      gl.verticalSpacing    = 0;
      gl.horizontalSpacing  = 0;
      gl.marginTop          = 5;
      browserComp.setLayout(gl);
      browserComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

      // the browser widget may fail to initialize; fall back and finally advise the user to use an external browser
      try // open up SWT browser widget
      { 
        m_browser = new Browser(browserComp, 64);
      } 
      catch (Error e) 
      { 
        // unsupported browser -> try to open with the Mozilla based browser
        RTLogger.print(3, e.getMessage());
        try {
          RTLogger.print(3, "try to open link in integrated browser ....");
          m_browser = new Browser(browserComp, SWT.MOZILLA | 64);
        }
        catch (Error e1) {
          // The navigation toolbar is removed because there is no browser for it to drive. The URL
          // field and right toolbar remain.
          navBar_left.dispose();
          browserComp.setLayout(new GridLayout(2,false));

          Label l = new Label(browserComp, SWT.NONE);
          l.setImage(BMUI.IMAGE_CANCEL_ROUND);

          l = new Label(browserComp, SWT.NONE);
          l.setText("Browser initialization failed.");
          l.setForeground(BMUI.color_critical);

          // Empty filler cell, so the Text lands in the second column of the 2-column grid, under
          // the message.
          l = new Label(browserComp, SWT.NONE);
          Text text = new Text(browserComp, SWT.NONE);
          text.setText("Please use external browser: " + m_home);
          text.setEditable(false);
          // An SWTError rethrown here is caught by the outer handler, so setControl still runs and
          // the tab shows the failure text. Any other Error leaves the constructor. Either way,
          // none of the browser listeners below are registered.
          throw e1;
        }
      }

      m_browser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
      m_browser.addLocationListener(new LocationListener() {
        public void changing(LocationEvent event) {
          // Only top-level frame changes touch the URL field and history. Changes in inner frames
          // are ignored.
          if (event.top) {
            m_url_field.setText("Loading " + event.location + "...");
          }
        }

        public void changed(LocationEvent event) {
          if (event.top) {
            m_url = event.location;
            // The first page loaded becomes the tab's home and the first history entry, with the
            // 1-based index at 1.
            if (m_history.isEmpty()) {
              m_index = 1;
              m_url_field.setText(m_url);
              m_home = m_url;
              setData(HOME, m_home);
              addToHistory(m_url);
              refreshBtnStatus();
            } 
            else {
              String lastURL = m_history.get(m_history.size()-1);
              // A location is appended only when it differs from the last history entry, so
              // reloads add nothing. Back and forward loads that reach a different URL are
              // appended like any other.
              if (!m_url.equals(lastURL)) {
                m_url_field.setText(m_url);
                addToHistory(m_url);
                refreshBtnStatus();
              }
            }
          }
        }
      });

      m_browser.addProgressListener(new ProgressListener() {
        public void completed(ProgressEvent event) {
          m_progress_field.setText("Completed");
        }
        public void changed(ProgressEvent event) {
          // A total of 0 means the size is unknown, so the field is blanked rather than dividing
          // by it. Example: current 50 of total 200 shows "25%".
          if (event.total != 0) {
            int percent = event.current * 100 / event.total;
            m_progress_field.setText(percent + "%");
          } 
          else {
            m_progress_field.setText("");
          }
        }
      });

      m_browser.addTitleListener(new TitleListener() {
        public void changed(TitleEvent event) {
          String title = event.title;
          // about:blank titles are skipped so an empty tab keeps its NEW_TAB label.
          if (!title.equals("about:blank")) {

            // Titles over 30 characters become their first 29 characters plus "...". A
            // 40-character title therefore shows as 32 characters.
            if(title.length() > 30) {
              title = title.substring(0, 29) + "...";
            }

            setText(title);
          }
        }
      });

      m_browser.addStatusTextListener(new StatusTextListener() {
        public void changed(StatusTextEvent event) {
          m_status_field.setText(event.text);
        }
      });

      // A page asking to close its window closes this browser tab.
      m_browser.addCloseWindowListener(new CloseWindowListener() {
        public void close(WindowEvent event) {
          BrowserTab.this.dispose();
        }

      });

      // An empty home loads nothing; the tab waits for user input.
      if ( m_home.equals("")) {
        setText(BrowserView.NEW_TAB);
      }
      else {
        m_browser.setUrl(m_home);
      }

      // status line of browser
      Composite statusLineComp = new Composite(compInCTab, SWT.NONE);
      gl = new GridLayout(2,false);
      gl.marginHeight = 0;
      statusLineComp.setLayout(gl);
      statusLineComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));

      m_status_field = gui.addTextReadOnlyNoBorder(statusLineComp, null, "", 1, 1, 0, 0, null);
      ((GridData)m_status_field.getLayoutData()).horizontalAlignment   = GridData.FILL;
      ((GridData)m_status_field.getLayoutData()).grabExcessHorizontalSpace = true;

      m_progress_field = gui.addTextReadOnlyNoBorder(statusLineComp, null, "", 1, 1, 0, 0, null);
      ((GridData)m_progress_field.getLayoutData()).horizontalAlignment   = SWT.RIGHT;
      ((GridData)m_progress_field.getLayoutData()).horizontalIndent      = 10;
    } 
    catch(SWTError swterr) {
      RTLogger.print(3, swterr.getMessage());
    }

    setControl(compInCTab);
  }

  /**
   * The getter for the current URL content.
   * 
   * @return
   *        the URL
   */
  public String getCurrentURL() {
    return m_url;
  }

  /**
   * Opens the given URL, called by enter in URL field or open URL button.
   */
  public void browserGo() {
    // Input is trimmed, so surrounding spaces in the URL field are not sent to the browser.
    browserGo(m_url_field.getText().trim());
  }

  /**
   * Opens the given URL, called by enter in URL field or open URL button.
   * 
   * @param url
   *          the URL to open
   */
  public void browserGo(String url) {
    if (m_browser == null)
      return;
    m_url = url;

    // Entering the URL that was last added to history reloads it and leaves m_index unchanged. Any
    // other URL advances m_index before loading.
    if (m_history.size() > 0 && m_history.get(m_history.size()-1).equals(m_url))
      browserRefresh();
    else {
      m_index++;
      m_browser.setUrl(m_url);
    }
  }

  /**
   * Sets the current URL to the predefined home URL, will open the home URL.
   */
  public void browserHome() {
    browserGo(m_home);
  }

  /**
   * Goes back in the current URL history.
   */
  public void browserBack() {
    m_browser.back();
    m_index--;
  }

  /**
   * Goes forward in the current URL history.
   */
  public void browserForward() {
    m_browser.forward();
    m_index++;
  }

  /**
   * Will stop loading the current URL.
   */
  public void browserStop() {
    if (m_browser == null)
      return;
    m_browser.stop();
  }

  /**
   * Refreshes the current URL, e.g. reloads the content.
   */
  public void browserRefresh() {
    m_browser.refresh();
    // Restores the URL text, which the location listener may have replaced with a "Loading ..."
    // message.
    m_url_field.setText(m_url);
  }

  /**
   * Adds the given URL to the history list.
   * 
   * @param url
   *          the URL to add
   */
  public void addToHistory(String url) {
    // The dropdown menu and m_history are appended together, so menu order matches history order.
    m_historyListener.add(url);
    m_history.add(url);
  }

  /**
   * Private helper method to refresh the status of the Back and Forward button.
   */
  private void refreshBtnStatus() {
    // The browser's own history decides, so links clicked in the page count too.
    m_back.setEnabled(m_browser.isBackEnabled());
    m_forward.setEnabled(m_browser.isForwardEnabled());
  }

  /**
   * Implements the dispose callback for dispose of the SWT tab folder element entry, dispose of the embedded SWT browser element.
   * 
   * @see DisposeListener#widgetDisposed(DisposeEvent)
   */
  public void widgetDisposed(DisposeEvent e) {
    CTabItem tab = (CTabItem)e.getSource();
    // Each disposal step has its own try block, so a failure in one does not stop the next step or
    // the hiding of the view.
    try {
      tab.getControl().dispose();
    }
    catch(Throwable e1) {
    }

    try {
      tab.dispose();
    }
    catch(Throwable e1) {
    }

    // get remaining sheets
    CTabItem[] items = m_folder.getItems();
    // When the last tab is gone, the whole view is hidden through the current workbench page.
    if(items.length == 0) {
      // hide view if no items in tab folder exist
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(m_browserView);
    }
  }

  /**
   * This selection listener keeps a menu showing all history items. Selecting an
   * item opens its URL.
   */
  class DropdownSelectionListener extends SelectionAdapter {
    private ToolItem dropdown;
    private Menu menu;

    public DropdownSelectionListener(ToolItem dropdown) {
      this.dropdown = dropdown;
      // The menu belongs to the shell rather than the toolbar, so it can appear outside the
      // toolbar's bounds.
      menu = new Menu(dropdown.getParent().getShell());
      dropdown.addDisposeListener(new DisposeListener() {
        public void widgetDisposed(DisposeEvent e) {
          menu.dispose();
        }
      });
    }

    public void add(String item) {
      MenuItem menuItem = new MenuItem(menu, SWT.NONE);
      menuItem.setText(item);
      menuItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
          // The entry's text is the URL itself, so the stored text is used for navigation.
          String url = ((MenuItem)event.widget).getText();
          browserGo(url);
        }
      });    
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
      // Only a click on the arrow opens the menu. A click on the button body does nothing.
      if (event.detail == SWT.ARROW) {
        ToolItem item = (ToolItem)event.widget;
        Rectangle rect = item.getBounds();
        // Item bounds are relative to the toolbar, so they are converted to display coordinates.
        // The menu opens just below the button.
        Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
        menu.setLocation(pt.x, pt.y + rect.height);
        menu.setVisible(true);
      }
    }
  }
}
