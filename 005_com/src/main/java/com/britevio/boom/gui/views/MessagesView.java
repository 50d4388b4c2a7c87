/*
 * Provides an Eclipse workbench view that holds tabs of filtered message lists, plus static entry
 * points that open a new filtered tab from elsewhere in the GUI. createPartControl builds a
 * MessagesViewFolder and fills it with a default tab and the predefined and user tabs from
 * UISettings, or schedules its own closing when the user lacks the indication right. Most static
 * show methods first ask isTabOpen or isDaBoTabOpen whether a matching tab exists and, if one
 * does, just select it. Otherwise they create a MessageBrowserTab in the folder of the static
 * m_instance and attach EventFilters through ViewFilterAction. They then select the tab, activate
 * the view and call UISettings.storeAndReload. Because m_instance links these methods to the
 * primary view, that view must have been created first.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterAgentAndHost;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.graph.GEventFilter;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.boom.gui.views.dnd.DNDMessageTabItems;
import com.britevio.shared.Severity;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.IServiceStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;

public class MessagesView extends ViewPart
{
  /**
   * Secondary view id of the second message view; the same literal is passed to findViewReference
   * when the view closes itself for lack of rights.
   */
  public static final String SECONDARY_ID = "MsgView2";
  /**
   * Primary view id, used with findView and findViewReference to locate open instances of this
   * view on the workbench page.
   */
  public static final String ID = "com.britevio.boom.gui.views.msgview";
  
  /**
   * Shared entry point for every static show method and the default folder for isTabOpen and
   * isDaBoTabOpen. The constructor sets it only while it is still null, and createPartControl of
   * the primary view, the one without a secondary id, reassigns it to itself. A secondary view
   * therefore never replaces it.
   */
  public static MessagesView m_instance = null;
  /**
   * Tab folder holding all MessageBrowserTab items of this view; it stays null when
   * createPartControl returns early for lack of rights.
   */
  public MessagesViewFolder  m_folder;
  public static MessagesView m_object = null;
  
  public static String RENAMED = "RENAMED";
  public static String DEFAULT = "DEFAULT";
  
  /**
   * The constructor.
   */
  public MessagesView()
  {
    // The first constructed view claims the static slot; later instances leave it alone here, and
    // createPartControl decides which one keeps it.
    if (m_instance == null)
    {
      m_instance = this;
    }
  }
  
  /**
   * Returns the view held in the static slot, which may be null before any view has been
   * constructed; callers in this class dereference it without checking.
   */
  public static MessagesView getInstance()
  {
    return m_instance;
  }
  
  /**
   * This is a callback that will allow us
   * to create the viewer and show initial content.
   */
  public void createPartControl(Composite parent)
  {
    // Without sufficient rights the view closes itself
    if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) <= UserRight.DISABLED) 
    {
    	GuiClient.getInstance();
    	// The hiding is handed to a UIJob so it runs in runInUIThread, outside the part creation
    	// that is still in progress here.
    	UIJob uiJob = new UIJob("Close View")
    	{
    		public IStatus runInUIThread(IProgressMonitor monitor)
              {
    			// Hides the first open instance found under the primary id; findView does not take
    			// a secondary id.
    			MessagesView.this.getSite().getPage().hideView(MessagesView.this.getSite().getPage().findView(MessagesView.ID));
    			 try
                  {
                      // Also hides the second instance by its secondary id; any Throwable is
                      // swallowed so that a missing reference cannot make the job fail, and the
                      // job reports OK_STATUS either way.
                      MessagesView.this.getSite().getPage().hideView(MessagesView.this.getSite().getPage().findViewReference(MessagesView.ID, "MsgView2"));
                  }
                  catch (Throwable e)
                  {


                  }
			return Status.OK_STATUS;
              }
    	};
    	Repository.getUIJobManager().schedule(uiJob);
        return;
        
    }

    // The folder must exist before any tab is created, because every MessageBrowserTab below is
    // added to it and takes its current item count as its index.
    m_folder = new MessagesViewFolder(this,
                                     parent,
                                     SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // A non-null secondary id marks the second message view, which loads its tab set under
    // UISettings.MSG_VIEW2 and gets " (2)" appended to its part name; the primary view uses
    // MSG_VIEW1.
    if (getSecondaryID() != null)
    {
      // Under the server profile no default tab is created, so the folder holds only the
      // predefined and user tabs and can end up empty.
      if (!UISettings.getInstance().getProfileType().equals(UISettings.SERVER_PROFILE))
      {
        // In the second view the default tab is created with the active flag false; the primary
        // view below passes true.
        new MessageBrowserTab(getSite(),m_folder,
                              SWT.CLOSE,
                              m_folder.getItemCount(),
                              null,
                              false,
                              MessageBrowserTab.DEFAULT_TAB,
                              null);
      }
      // Predefined tabs are added before user tabs, so their order in the folder follows this call
      // order after the default tab.
      UISettings.getInstance().createPredifinedIBTabs(this,m_folder,UISettings.MSG_VIEW2);
      UISettings.getInstance().createUserIBTabs(this,m_folder,UISettings.MSG_VIEW2);
      setPartName(getPartName() + " (2)");
    }
    else
    {
      if (!UISettings.getInstance().getProfileType().equals(UISettings.SERVER_PROFILE))
      {
        new MessageBrowserTab(getSite(),m_folder,
                              SWT.CLOSE,
                              m_folder.getItemCount(),
                              null,
                              true,
                              MessageBrowserTab.DEFAULT_TAB,
                              null);
      }
      UISettings.getInstance().createPredifinedIBTabs(this,m_folder,UISettings.MSG_VIEW1);
      UISettings.getInstance().createUserIBTabs(this,m_folder,UISettings.MSG_VIEW1);
      // The primary view takes over the static slot even if another instance was constructed
      // first, so the static show methods always target the view that most recently built its part
      // control without a secondary id.
      if (m_instance != this)
      {
        m_instance = this;
      }
    }
    // Selecting index 0 is guarded because the folder can be empty, for example under the server
    // profile with no configured tabs.
    if (m_folder.getItemCount() > 0)
    {
      m_folder.setSelection(0);
    }
    m_folder.setFocus();
    // Drag and drop of tabs is installed only when the settings allow moving tabs; the helper
    // needs the display of the parent shell.
    if (UISettings.getInstance().IB_canMoveTab())
    {
      DNDMessageTabItems DND = new DNDMessageTabItems(m_folder,parent.getShell().getDisplay());
      DND.addDNDSupport();
    }
    setTitleImage(BMUI.IMAGE_INDICATIONS);
  }
  
  /**
   * Left empty, so giving the view focus does not move focus into the folder; createPartControl
   * sets folder focus once at creation.
   */
  public void setFocus()
  {
  }
  
  public void dispose()
  {
    super.dispose();
  }
  
  /**
   * Works on the view passed in rather than m_instance and does no open-tab check, so each call
   * adds another tab titled with the severity in parentheses, for example "(Critical)" for
   * severity "Critical". The severity filter uses mode value 3 with zeroed type values.
   */
  public static void showMessagesForSeverity(String severity, boolean isActive, MessagesView view)
  {
    MessageBrowserTab mtb = new MessageBrowserTab(view.getSite(),view.m_folder,
                                           SWT.CLOSE,
                                           view.m_folder.getItemCount(),
                                           "(" + severity + ")",
                                           isActive,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    // The filter is bound to the new tab's table viewer, so it narrows only that tab;
    // ViewFilterAction.addFilter then attaches it.
    EventFilter ef = new EventFilter(null,
                                    "Severity",
                                    severity,
                                    false,
                                    3,
                                    mtb.tableViewer,false,0,0);
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    view.m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
              getActivePage().activate(view);
    // Every show method ends with this call, after the tab and its filters exist.
    UISettings.getInstance().storeAndReload();
  }
  
  
  /**
   * The duplicate check looks for "Source (policyName)[Active]" while the tab is created with
   * "Source (policyName)". The filter itself matches the Source column against title, not
   * policyName, using mode value 1.
   */
  public static void showMessagesForSource(String policyName, String title, boolean activate)
  {
	  String longTitle = "Source (" + policyName + ")" + "[Active]";
	  // isTabOpen returns true only after it has already selected and activated a matching tab, so
	  // an early return still leaves that tab in front.
	  if(isTabOpen(longTitle,null))
		  return;
	  
    // getInstance() must return a view whose folder exists; otherwise this call fails on a null
    // reference.
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
    		MessagesView.getInstance().m_folder,
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           "Source (" + policyName + ")",
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "Source",
        title,
        false,
        1,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    
    // The tab is always created and filtered, but it is selected and the view activated only when
    // activate is true, so a background call leaves the current selection unchanged.
    if (activate)
    {
      MessagesView.getInstance().m_folder.setSelection(mtb);
      Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
          getActivePage().activate(MessagesView.getInstance());
    }
    
    
    
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Filters the Agent column by the card's host name; compare showMessagesForAgent, which filters
   * AgentID by the card's agent id.
   */
  public static void showMessagesForHost(AgentCard ac, String title)
  {
	  
	  // Open tabs are matched by prefix against title plus "[Active]", so a tab whose text merely
	  // begins with that string also counts as open.
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    // Mode value 4 and the zeroed type values recur in most single-column filters below; only the
    // column name and the matched value change.
    EventFilter ef = new EventFilter(null,
        "Agent",
        ac.getAgentHost(),
        false,
        4,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  
  /**
   * Same flow as showMessagesForHost(AgentCard), but the filter matches the AgentID column against
   * ac.getAgentID().
   */
  public static void showMessagesForAgent(AgentCard ac, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "AgentID",
        ac.getAgentID(),
        false,
        4,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Uses a dedicated EventFilterAgentAndHost built from the whole AgentCard instead of a
   * column-and-value EventFilter. A fresh random UUID is passed per call, so two tabs for the same
   * agent get distinct filter ids.
   */
  public static void showMessagesForAgentAndHost(AgentCard ac, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    // The filter receives the shared event provider from Repository and the tab's viewer through
    // getTableViewer(), where the other methods read the tableViewer field directly.
    EventFilterAgentAndHost efAgentHost = new EventFilterAgentAndHost(title,UUID.randomUUID().toString(), Repository.getEventProvider(), mtb.getTableViewer(),ac);
    ViewFilterAction.addFilter(mtb, mtb.getTableViewer(), efAgentHost);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Exact node-group match: the Node group column is compared with ngPath as given, using mode
   * value 4. The recursive variant below appends a slash and uses mode value 1.
   */
  public static void showMessagesForNodeGroupString(String ngPath, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "Node group",
        ngPath,
        false,
        4,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Recursive node-group tab. A trailing slash is forced before filtering, for example
   * "/Europe/Paris" becomes "/Europe/Paris/", and the filter uses mode value 1 instead of 4. The
   * duplicate check runs first and uses only title, so the path change does not affect it.
   */
  public static void showMessagesForNodeGroupRecursive(String ngPath, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    // An already slash-terminated path such as "/Europe/" is left as is, so the slash is never
    // doubled.
    if (!ngPath.endsWith("/"))
    {
      ngPath = ngPath + '/';
    }
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,"Node group",
                                    ngPath,
                                    false,
                                    1,
                                    mtb.tableViewer, 
                                    false,
                                    0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());

    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Same as showMessagesForNodeGroupString but on the "Node group [Hosts]" column.
   */
  public static void showMessagesForNodeGroupExtString(String ngPath, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "Node group [Hosts]",
        ngPath,
        false,
        4,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Recursive form of the [Hosts] node-group filter: it appends the trailing slash and uses mode
   * value 1, exactly as showMessagesForNodeGroupRecursive does for the plain node-group column.
   */
  public static void showMessagesForNodeGroupExtRecursive(String ngPath, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    if (!ngPath.endsWith("/"))
    {
      ngPath = ngPath + '/';
    }
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
                                                  MessagesView.getInstance().m_folder,   		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "Node group [Hosts]",
        ngPath,
        false,
        1,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Opens a tab filtered on the SlaveServerName column with the given server name, using mode
   * value 4.
   */
  public static void showMessagesForSlaveServer(String slaveServer, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "SlaveServerName",
        slaveServer,
        false,
        4,
        mtb.tableViewer, false,0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * String overload of showMessagesForHost. It matches the Host column against the given host name
   * directly, where the AgentCard overload matches the Agent column against the card's host.
   */
  public static void showMessagesForHost(String host, String title)
  {
	  
	  String longTitle = title + "[Active]";
	  if(isTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "Host",
        host,
        false,
        4,
        mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
        getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Returns the secondary id from the view site; it is null for the primary view, which is how
   * createPartControl tells the two views apart.
   */
  public String getSecondaryID()
  {
    return getViewSite().getSecondaryId();
  }
  
  /**
   * Builds one tab and adds one filter for each non-null criterion, so a call with only host and
   * monitor set yields two filters. typeA and typeK are passed into every filter unchanged.
   */
  public static void showMessagesForHotSpot(String title,
                                      String host,
                                      String apps,
                                      String msggrp,
                                      String obj,
                                      String monitor,
                                      int typeA,
                                      int typeK)
  {
    String longTitle = title + "[Active]";
	  // Uses the exact-title check isDaBoTabOpen rather than the prefix check, and it ignores
	  // filter locking, so any tab with exactly this text is reused.
	  if(isDaBoTabOpen(longTitle,null))
		  return;
    
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    
    // Each null argument skips its filter entirely; with every criterion null the tab is created
    // with no filter from this method.
    if (host != null)
    {
      EventFilter ef = new EventFilter(null,"Host",
                                      host,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (apps != null)
    {
      EventFilter ef = new EventFilter(null,"Application",
                                      apps,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (msggrp != null)
    {
      EventFilter ef = new EventFilter(null,"Group",
                                      msggrp,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (obj != null)
    {
      EventFilter ef = new EventFilter(null,"Object",
                                      obj,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (monitor != null)
    {
      // The monitor name is wrapped in colons before matching the Source column, for example "cpu"
      // becomes ":cpu:", and this filter uses mode value 3 rather than 4.
      EventFilter ef = new EventFilter(null,
                                      "Source",
                                      ":" + monitor + ":",
                                      false,3,
                                      mtb.tableViewer,
                                      false,typeA,typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MessagesView.getInstance());
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Multi-host variant of showMessages. The host list becomes a single pipe-separated Host filter
   * with mode value 3, and the Application and Group filters pass true as their fourth argument
   * where showMessagesForHotSpot passes false.
   */
  public static void showMessagesForHosts(String title,
		  						   List<String> host,
                                   String apps,
                                   String msggrp,
                                   String obj,
                                   int severity,
                                   String monitor,
                                   int typeA,
                                   int typeK)
  {
    
	  String longTitle = title + "[Active]";
	  if(isDaBoTabOpen(longTitle,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           title,
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    
    // A null or empty list adds no host filter, so the tab is then not limited by host.
    if (host != null && host.size() > 0)
    {
    	// Each name is appended with a trailing '|' and the last one is cut off afterwards, for
    	// example ["a", "b"] gives "a|b|" and then "a|b".
    	StringBuffer sb = new StringBuffer();
    	Iterator<String> it = host.iterator();
    	while (it.hasNext())
    	{
    		String hostName = it.next();
    		sb.append(hostName).append('|');
    	}
    	String hosts = sb.toString();
    	if (hosts.endsWith("|"))
    	{
    		hosts = hosts.substring(0, hosts.length() -1);
    	}
      EventFilter ef = new EventFilter(null,"Host",
                                      hosts,
                                      false,
                                      3,
                                      mtb.tableViewer,
                                      false,
                                      typeA,typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (apps != null)
    {
      EventFilter ef = new EventFilter(null,"Application",
                                      apps,
                                      true,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (msggrp != null)
    {
      EventFilter ef = new EventFilter(null,"Group",
                                      msggrp,
                                      true,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (obj != null)
    {
      EventFilter ef = new EventFilter(null,"Object",
                                      obj,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (monitor != null)
    {
      EventFilter ef = new EventFilter(null,
                                      "Source",
                                      ":" + monitor + ":",
                                      false,
                                      3,
                                      mtb.tableViewer,
                                      false,typeA,typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    // Severity 0 or below adds no severity filter. Value 2 matches severities 1 and 2 together,
    // joined as Severity.getSeverity(1) + "|" + Severity.getSeverity(2); any other positive value
    // matches only Severity.getSeverity(severity).
    if (severity > 0)
    {
      if (severity == 2)
      {
        // Severity filters pass 0 for both type values instead of typeA and typeK, unlike the
        // other filters of this tab.
        EventFilter ef = new EventFilter(null,
                                        "Severity",
                                        Severity.getSeverity(1) + "|" +
                                        Severity.getSeverity(2),
                                        false,
                                        3,
                                        mtb.tableViewer,
                                        false,
                                        0,
                                        0);
        ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
      }
      else
      {
        EventFilter ef = new EventFilter(null,
                                        "Severity",
                                        Severity.getSeverity(severity),
                                        false,
                                        3,
                                        mtb.tableViewer, false, 0,0);
        ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
      }
    }
    
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MessagesView.getInstance());
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Single-host form of showMessagesForHosts. The host goes into a Host filter with mode value 4
   * instead of a joined list with mode value 3; the other criteria, the severity rule and the
   * exact-title reuse check are the same.
   */
  public static void showMessages(String title,
                                  String host,
                                  String apps,
                                  String msggrp,
                                  String obj,
                                  int severity,
                                  String monitor,
                                  int typeA,int typeK)
  {
    String longTitle = title + "[Active]";
	  if(isDaBoTabOpen(longTitle,null))
		  return;
    
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
    		  								  MessagesView.getInstance().m_folder,                      
                                              SWT.CLOSE,
                                              MessagesView.getInstance().m_folder.getItemCount(),
                                              title,
                                              true,
                                              MessageBrowserTab.NEW_TAB,
                                              null);
    
    if (host != null)
    {
      EventFilter ef = new EventFilter(null,"Host",
                                      host,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (apps != null)
    {
      EventFilter ef = new EventFilter(null,"Application",
                                      apps,
                                      true,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (msggrp != null)
    {
      EventFilter ef = new EventFilter(null,"Group",
                                      msggrp,
                                      true,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (obj != null)
    {
      EventFilter ef = new EventFilter(null,"Object",
                                      obj,
                                      false,
                                      4,
                                      mtb.tableViewer,
                                      false,
                                      typeA,
                                      typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    if (monitor != null)
    {
      EventFilter ef = new EventFilter(null,
                                      "Source",
                                      ":" + monitor + ":",
                                      false,
                                      3,
                                      mtb.tableViewer,
                                      false,typeA,typeK);
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    // Same severity rule as in showMessagesForHosts: 2 selects severities 1 and 2 together, other
    // positive values select that level alone, and 0 or less adds nothing.
    if (severity > 0)
    {
      if (severity == 2)
      {
        EventFilter ef = new EventFilter(null,
                                        "Severity",
                                        Severity.getSeverity(1) + "|" +
                                        Severity.getSeverity(2),
                                        false,
                                        3,
                                        mtb.tableViewer,
                                        false,
                                        0,
                                        0);
        ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
      }
      else
      {
        EventFilter ef = new EventFilter(null,
                                        "Severity",
                                        Severity.getSeverity(severity),
                                        false,
                                        3,
                                        mtb.tableViewer, false, 0,0);
        ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
      }
    }
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MessagesView.getInstance());
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Uses the dashboard service object itself as the tab's filter and looks for an open tab by the
   * plain service name, without the "[Active]" suffix.
   */
  public static void showMessages(ServiceDashBoard service)
  {
	  if(isTabOpen(service.getName(),null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           service.getName(),
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    // The service filter is marked locked, which lets isTabOpen treat a tab holding only locked
    // filters as reusable.
    service.m_isLocked = true;
    // A viewer is bound only when the service has none yet, so a service that already carries a
    // viewer keeps it when it is attached to this tab.
    if (service.m_tv == null)
    {
      service.m_tv = mtb.tableViewer;
    }
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, service);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Wraps the service status in a GEventFilter, which is locked and bound to the new tab's viewer
   * when it has none. The tab title and the duplicate check both use iss.toString().
   */
  public static void showMessages(IServiceStatus iss)
  {
	  if(isTabOpen(iss.toString(),null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           iss.toString(),
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    GEventFilter gef = new GEventFilter(iss);
    gef.m_isLocked = true;
    if (gef.m_tv == null)
    {
      gef.m_tv = mtb.tableViewer;
    }
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, gef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MessagesView.getInstance());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Adds every filter of the group to one tab, locking each and binding an unbound one to the
   * tab's viewer. An empty group yields an unfiltered tab titled with the group name.
   */
  public static void showMessages(EventFilterGroup efg)
  {
	  if(isTabOpen(efg.getName(),null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           efg.getName(),
                                           true,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = null;
    Iterator<EventFilter> it = efg.getFilters().iterator();
    while (it.hasNext())
    {
      ef = it.next();
      // Locking marks the group's own filter objects, so the change is visible to anyone else
      // holding the same group.
      ef.m_isLocked = true;
      if (ef.m_tv == null)
      {
        ef.m_tv = mtb.tableViewer;
      }
      ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    }
    
    MessagesView.getInstance().m_folder.setSelection(mtb);
    Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MessagesView.getInstance());
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Opens a tab filtered on the ID column for one indication, with the tab's active flag taken
   * from isMsgActive instead of always true.
   */
  public static void showMessageForID(String indicationID, boolean isMsgActive)
  {
	  if(isTabOpen(indicationID,null))
		  return;
	  
    MessageBrowserTab mtb = new MessageBrowserTab(MessagesView.getInstance().getSite(),
        								   MessagesView.getInstance().m_folder,    		
                                           SWT.CLOSE,
                                           MessagesView.getInstance().m_folder.getItemCount(),
                                           indicationID,
                                           isMsgActive,
                                           MessageBrowserTab.NEW_TAB,
                                           null);
    EventFilter ef = new EventFilter(null,
        "ID",
        indicationID,
        false,
        4,
    mtb.tableViewer, false, 0,0);
    
    ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
    MessagesView.getInstance().m_folder.setSelection(mtb);
    
    // After activating the view, the page's active part is also brought to top, a step the other
    // show methods leave out.
    IWorkbenchPage page = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
    getActivePage();
    
    page.activate(MessagesView.getInstance());
    page.bringToTop(page.getActivePart());
    
    UISettings.getInstance().storeAndReload();
  }
  
  /**
   * Reports whether a reusable tab whose text starts with title exists and, if so, selects the
   * first such tab and activates its view before returning true. A null folder means the folder of
   * m_instance, which must then exist. A matching tab counts as reusable only when none of its
   * viewer filters is unlocked; a tab with no filters qualifies.
   */
  public static boolean isTabOpen(String title,CTabFolder folder)
  {
	  List<MessageBrowserTab> openTabList = new ArrayList<MessageBrowserTab>();
      List<MessageBrowserTab> tabsWithoutFilter = new ArrayList<MessageBrowserTab>();
	  
	  boolean isOpen = false;
	  
      CTabFolder currentFolder = null;
      // The folder passed in, or the static view's folder, must be a MessagesViewFolder, because
      // the view to activate is read from its m_msgView field.
      if(folder == null)
         currentFolder = m_instance.m_folder;
      else
    	 currentFolder = folder;
      
      
      CTabItem[] tabList = currentFolder.getItems();
      for(int i=0;i<tabList.length;i++)
      {
    	  // Only MessageBrowserTab items are considered; other CTabItems in the folder are
    	  // skipped.
    	  if(tabList[i] instanceof MessageBrowserTab)
    	  {
    		  MessageBrowserTab tab = (MessageBrowserTab) tabList[i];
    		  // Meeting a disposed tab ends the search with false, even if a later or earlier tab
    		  // would have matched, so the caller then creates a new tab.
    		  if(tab.isDisposed())
    			  return false;
    		  // Prefix match: for the title "Host A[Active]", a tab whose text starts with that
    		  // string is a candidate, whatever follows.
    		  if(tab.getText().startsWith(title))
    		  {
    			  openTabList.add(tab);
    		  }
    	  }
      }
      
      //We could have more than one open tab with the same name, select the first one
      //that has no unlocked filter.
      for (int ii = 0; ii < openTabList.size();)
      {
    	  boolean hasUnlockFilter = false;
          MessageBrowserTab cTab = openTabList.get(ii);
          ViewerFilter[] filters = cTab.tableViewer.getFilters();
          for (int index = 0; index < filters.length; index++)
          {
        	 
            // Every viewer filter on the tab is cast to EventFilter, so a tab carrying any other
            // ViewerFilter type makes this throw a ClassCastException.
            EventFilter ef = (EventFilter)filters[index];
            if (!ef.m_isLocked)
            {
              hasUnlockFilter = true;
            }
          }
          // A candidate with at least one unlocked filter is passed over, so a tab whose filters
          // were changed by hand is not reused for a new request.
          if (!hasUnlockFilter)
          {
            tabsWithoutFilter.add(cTab);
          }
          ii++;
      }
      // When several candidates qualify, the one earliest in folder order is selected; with none,
      // no selection changes and false is returned.
      if (tabsWithoutFilter.size() > 0)
      {
        currentFolder.setSelection((CTabItem)tabsWithoutFilter.get(0));
        
        MessagesView currentView = ((MessagesViewFolder)currentFolder).m_msgView;
        Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().
                               activate(currentView);
        isOpen = true;
      }
      
      return isOpen;
  }
  
  /**
   * Exact-title check used by the dashboard show methods: it selects and activates the first
   * MessageBrowserTab whose text equals title and returns true, otherwise false. Unlike isTabOpen
   * it does not look at filter locking or disposed tabs. A null folder again means the folder of
   * m_instance, which must be a MessagesViewFolder.
   */
  public static boolean isDaBoTabOpen(String title,CTabFolder folder)
  {
	  	  
	  boolean isOpen = false;
	  
      CTabFolder currentFolder = null;
      if(folder == null)
         currentFolder = m_instance.m_folder;
      else
    	 currentFolder = folder;
      
      
      CTabItem[] tabList = currentFolder.getItems();
      
      for(int i=0;i<tabList.length;i++)
      {
    	  if(tabList[i] instanceof MessageBrowserTab)
    	  {
    		  MessageBrowserTab tab = (MessageBrowserTab) tabList[i];
    		  // An equals match, so "Host A[Active]" does not match a tab whose text only begins
    		  // with it.
    		  if(tab.getText().equals(title))
    		  {
    			  currentFolder.setSelection(tab);
    		        
    			  MessagesView currentView = ((MessagesViewFolder)currentFolder).m_msgView;
    			  Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().
    			                         activate(currentView);
    			  isOpen = true;
    			  // Returns at the first match, so later tabs with the same text are never
    			  // selected.
    			  return isOpen;
    		  }
    	  }
      }
      
      
      return isOpen;
  }
}
