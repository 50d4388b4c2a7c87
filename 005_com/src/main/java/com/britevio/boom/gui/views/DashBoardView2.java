/*
 * Shows a table of hosts next to a scrollable dashboard of message groups and applications, each
 * carrying a list of counts per severity. A refresh runs loadData, which pulls host, application
 * and group summaries from Repository, drops hosts without hits and sums the counts over the hosts
 * in scope. recalcAppGrpCross then builds the group/application cross counts, and createContent
 * builds or updates the table and the graph. Selecting rows in the table runs
 * DisplayAppsAndGrpsAction, which calls displayAll to rebuild m_selectedHosts and m_filteredHosts
 * and refresh again, so the dashboard narrows to the chosen hosts. Double-clicks on labels or
 * table rows open MessagesView for the matching hosts. stopDashboard disposes all content, and the
 * next createContent rebuilds it from scratch.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.utils.BLabel;
import com.britevio.boom.gui.utils.BLabel2;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.SelectAgentInTreeAction;
import com.britevio.boom.gui.views.actions.ShowAssignedPoliciesAction;
import com.britevio.boom.gui.views.actions.ShowRelatedHostInfosAction;
import com.britevio.shared.SEvent;
import com.britevio.shared.Severity;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.HashMapArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * This view displays hosts and their related groups and applications over all severities.
 *
 */
public class DashBoardView2 extends ViewPart
	implements MouseListener, IRefreshable, SelectionListener, ISelectionChangedListener
{
	/**
	 * Part id used with the workbench page to find and hide this view.
	 */
	final public static String ID = "com.britevio.boom.gui.views.dashboardview2"; //$NON-NLS-1$
	
	/**
	 * Keys read with getData from dashboard labels in mouseDoubleClick to learn the clicked
	 * severity, application and group.
	 */
	final private static String SEV = "SEV";
	final private static String APP = "APP";
	final private static String GRP = "GRP";
		
	/**
	 * Host type codes stored in m_hostAndType; loadData keeps the larger code per node, so AGENT
	 * (1) wins over HOST (0).
	 */
	public static Integer HOST = 0;
	public static Integer AGENT = 1;
	
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed view, or null
	 * before any view exists.
	 */
	private static DashBoardView2		 m_instance 		= null;
	private        DashBoardGraph2D		 m_dashboardGraph2D = null;
	
	public         Composite 			 m_parent			= null;
	private        ScrolledComposite 	 m_sc				= null;
	/**
	 * Passed to DashBoardGraph2D.init on each createDashBoard2D call.
	 */
	private        boolean  			 m_pack				= true;
	
	// forms
	private        SashForm 			 m_mainSash			= null;
		
	// table viewer
	public static final String COL_HOSTS				      = "Hosts";
	public static final String COL_TYPE				      = "Type";
	
	// buttons
	private static String DISPLAY_ALL_CHK        		  = "DISPLAY_ALL_BUTTON";	
	
	
	// the gui tools
	private GUIDisplayElements           m_gui           = null;
	
	// model
	// hosts and application
	private HashMapArray<String, Integer> m_appl2Display = new HashMapArray<String, Integer>();// maps application to its severity sums
	private HashMapArray<String, Integer> m_grpsApps	 = new HashMapArray<String, Integer>(); // group + separator + application to severity sums
	private HashMapArray<String, Integer> m_hostsApps    = new HashMapArray<String, Integer>();
	private HashMapArray<String, Integer> m_hostsGrps    = new HashMapArray<String, Integer>();
	
	/**
	 * Used as a set of host names (values are null); when non-empty it restricts all severity sums
	 * to these hosts.
	 */
	private Map<String, Object>           m_selectedHosts= new HashMap<String, Object>();       // filled from the viewer selection
	
	
	
	/**
	 * This returns the singleton of this view class.
	 * 
	 * @return - {@link DashBoardView2}
	 * 
	 */
	public static DashBoardView2 getInstance() {
		return m_instance;
	}
	
	/**
	 * Empty constructor
	 */
    public DashBoardView2() {
    	// The GUI helper must exist before createTable, which builds the checkbox and footer field
    	// through it.
    	m_instance = this;
    	m_gui = new GUIDisplayElements();
	}

    /**
     *  The drawing is protected by a check of access rights
     */
    @Override
	public void createPartControl(Composite parent)
    {
    	// Users with less than guest rights for indications get only a message and a Close button;
    	// the UIJob below also closes the view without a click.
    	if(Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) < UserRight.GUEST) {
    		parent.setLayout(new GridLayout(2, false));
    		Label l = new Label(parent, SWT.NONE);
    		l.setText(" Insufficient rights.");
    		l.setForeground(BMUI.color_critical);
        	Button close = new Button(parent, SWT.PUSH);
        	close.setText("Close");
        	close.addSelectionListener(new SelectionListener() {
    			@Override
    			public void widgetDefaultSelected(SelectionEvent e){}
    			@Override
    			public void widgetSelected(SelectionEvent e) {
    				getSite().getPage().hideView(getSite().getPage().findView(DashBoardView2.ID));
    			}
    		});
    		// Hiding the view from createPartControl is deferred to a scheduled UI job.
    		UIJob uiJob = new UIJob("Close Viewcom.britevio.boom.gui.views.dashboardview2") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					getSite().getPage().hideView(getSite().getPage().findView(DashBoardView2.ID));
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
    		return;
    	}
		// Only the empty holder is built here; the sash, table and graph are created by the first
		// refresh through createContent.
		m_parent = new Composite(parent, SWT.NONE);
		m_parent.setLayout(new FillLayout(SWT.VERTICAL));		
		// Registers this view with the event provider for refreshes, as startDashBoard also does.
		Repository.getEventProvider().registerRefreshable(this, false);
	}
	
    /**
     *  Refresh all data and register the dashboard on the event provider for refresh.
     */   
    public void startDashBoard()
    {
    	// refresh throws SWTException when m_parent is missing or disposed; that case is swallowed
    	// here and the registration below is then skipped.
    	try {
        	refresh();
        	setTableSelection();
        	Repository.getEventProvider().registerRefreshable(this, false);
    	}
    	catch(SWTException e) {}
    }
	
  	/**
  	 * Unregister the dashboard on the event provider for refresh.
  	 */
  	public void stopDashboard()
  	{
  		try {
  			// The filter text is saved before the children are disposed, so createTable can
  			// restore it when the content is rebuilt. If the content was never built, there is
  			// none to save.
  			if(m_filterComp != null) {
  				m_filterText = m_filterComp.getFilter();
  			}
	  		// Unregistering first stops refreshes from reaching the widgets that are disposed
	  		// next.
	  		Repository.getEventProvider().unregisterRefreshable(this, false);
	  		// Disposing the sash makes createContent take its build branch on the next refresh, so
	  		// the table and graph are recreated. Any exception here is ignored.
	  		Control[] children = m_parent.getChildren();
	  		for(int i=0; i<children.length; i++) {
	  				children[i].dispose();
	  		}
  		}
  		catch(Exception e) {
  		}
  	}

	/**
	 * @return - true if the ScrolledComposite is not disposed.
	 */
	public boolean isVisible() {
  		// Needs m_sc, which createDashBoard2D creates on the first refresh.
  		return !m_sc.isDisposed();
	}
	
	/* (non-Javadoc)
	 * @see com.britevio.boom.gui.dialogs.IRefreshable#refresh()
	 */
	@Override
	public synchronized void refresh()
	{
		// the parent must exist and not be disposed
		if(m_parent == null || m_parent.isDisposed()) {
			// Callers such as startDashBoard rely on this exception to skip work when the view has
			// no live parent.
			throw new SWTException(39);
		}

		// Any failure while loading or laying out is logged. A hidden parent skips the refresh
		// entirely.
		if(m_parent != null && m_parent.isVisible()) {
			// Order matters: loadData fills the maps that createContent reads, and layout then
			// sizes the new or updated children.
			try {
				loadData();
				createContent();
				m_parent.layout();	
			} catch (Throwable e) {
				StatusManager.getManager().handle(new Status(IStatus.ERROR, getSite().getPluginId(), "Dashboard refresh failed", e), StatusManager.LOG);
			}
		}
	}
	
	/**
	 *  Get the data of the host + application / group relations from repository. 
	 */
	public void loadData()
	{
		// hosts
		m_hostAndType.clear();
		HashMapArray<String, Integer> hosts = Repository.getEventsSummary().getHosts();
		
		// remove hosts with no hit
		Iterator<Map.Entry<String, List<Integer>>> it = hosts.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, List<Integer>> entry = it.next();
			List<Integer> li = entry.getValue();
			int t = 0;
			// The sum starts at index 1, so a host whose counts are non-zero only at index 0 is
			// removed. For example [4,0,0,0,0,0] gives t = 0.
			for(int i=1; i<li.size(); i++) {
				t += li.get(i);
			}
			if(t == 0) {
				it.remove();
			}
		}
		
		List<String> hostList = new ArrayList<String>(hosts.keySet());		
		Iterator<String> hostsIT2 = hostList.iterator();
		while(hostsIT2.hasNext()) {
			String key = hostsIT2.next();
			// Keys without the separator are skipped and do not appear in the table.
			int indexOf = key.indexOf('\u25ba');
			if(indexOf!=-1) {
				String node      = key.substring(0, indexOf);
				String agentNode = key.substring(indexOf+1, key.length());
				int typeNew = HOST;
				if(node.equals(agentNode)) {
					typeNew = AGENT;
				}
				if(m_hostAndType.containsKey(node)) {
					int typeExist = m_hostAndType.get(node);
					if(typeNew>typeExist) {
						m_hostAndType.put(node, Math.max(typeNew, typeExist));
					}
				}
				else {
					m_hostAndType.put(node, typeNew);
				}
			}
		}
		
		// applications and groups
		boolean isFiltered = isFiltered();
		
		// The filter state is read before the maps are rebuilt, because getSevForApplication and
		// getSevForGroup pick their host scope from it.
		m_appl2Display.clear();
		// The pair map must be assigned before getSevForApplication runs, since that method
		// iterates m_hostsApps.
		m_hostsApps = Repository.getEventsSummary().getAppAndHost();
		HashMapArray<String, Integer> appls = Repository.getEventsSummary().getApplications();
		List<String> applications = new ArrayList<String>(appls.keySet());
		// Sorting fixes the insertion order; createDashBoard2D sorts the keys again before
		// drawing.
		Collections.sort(applications);
		Iterator<String> applIT = applications.iterator();
		while(applIT.hasNext()) {
			String applName = applIT.next();
			// A null result means no host in scope matched, so the application is left out of the
			// dashboard.
			List<Integer> sevSum = getSevForApplication(applName, isFiltered);
			if(sevSum != null) {
				m_appl2Display.put(applName, sevSum);
			}
		}
		
		// Same pattern for groups, except that getSevForGroup also returns null when every count
		// is zero.
		m_grps2Display.clear();
		m_hostsGrps = Repository.getEventsSummary().getGrpAndHost();
		HashMapArray<String, Integer> grps = Repository.getEventsSummary().getMsgGrps();
		List<String> groups = new ArrayList<String>(grps.keySet());
		Collections.sort(groups);
		Iterator<String> grplIT = groups.iterator();
		while(grplIT.hasNext()) {
			String grpName = grplIT.next();
			List<Integer> sevSum = getSevForGroup(grpName, isFiltered);
			if(sevSum != null) {
				m_grps2Display.put(grpName, sevSum);
			}
		}
		// Runs last because it depends on m_selectedHosts and m_filteredHosts, as the sums above
		// do.
		recalcAppGrpCross();
	}

	/**
	 * This calculates the application and group relations depending of the host selection.
	 */
	public void recalcAppGrpCross()
	{
		if(m_grpsApps == null) {
			m_grpsApps = new HashMapArray<String, Integer>();
		}
		m_grpsApps.clear();
		
		// With display-all off, the cross counts are rebuilt from the active events, counting only
		// hosts in m_selectedHosts or, when none are selected, in m_filteredHosts.
		if(!isDisplayAll()) {
			Iterator<Map.Entry<String, SEvent>> it = Repository.getEventProvider().getActiveMap().entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, SEvent> entry = it.next();
				SEvent se = entry.getValue();
				String host = se.getNode();
				String key = new StringBuffer().append(se.getGroup()).append('\u25ba').append(se.getApplication()).toString();
				if(m_selectedHosts.size() > 0) {
					if(m_selectedHosts.containsKey(host)) {
						_processSEvent_GrpApp(se, key);
					}
				}
				else {
					// With no selection, m_filteredHosts holds the rows shown in the table at the
					// last setFilteredHosts call.
					if(m_filteredHosts.containsKey(host)) {
						_processSEvent_GrpApp(se, key);
					}
				}
			}
		}
		else {
			// Display-all takes the precomputed group/application counts unchanged.
			m_grpsApps.putAll(Repository.getEventsSummary().getGRPandAPP());
		}
	}

	/**
	 * Check and update the related applications and groups. 
	 * 
	 * @param se - {@link SEvent}
	 * @param key - String
	 */
	private void _processSEvent_GrpApp(SEvent se, String key) 
	{
		// Each active event adds one to its severity slot, so the lists count events rather than
		// summing stored values.
		List<Integer> current = m_grpsApps.getArray(key);
		int pos = getPosition(se.getSeverityInt());
		if(current == null) {
			// The new list takes its length from EventStorageUtils.sevEmpty, which also fixes the
			// slots getPosition may return.
			current = new ArrayList<Integer>(EventStorageUtils.sevEmpty); // copy, don't change sevEmpty
			current.set(pos, 1);
			m_grpsApps.put(key, current);
		}
		else {
			current.set(pos, current.get(pos)+1);
		}
	}

	/**
	 * Convert the severity value to its related index in a random access list. 
	 * 
	 * @param severity - int
	 * @return - int
	 */
	private int getPosition(int severity)
	{
		// Negative severities are shifted up by 6, so -1 maps to slot 5 and -6 to slot 0.
		if(severity < 0) {
			severity = severity + 6; // a possible condition
		}
		// Values 0 to 5 map to the same slot; anything else, such as 7 or -7 after the shift,
		// falls back to slot 0.
		switch(severity) {
			case 0 : 
				return 0;
			case 1 :
				return 1;
			case 2 : 
				return 2;
			case 3 : 
				return 3;
			case 4 : 
				return 4;
			case 5 :
				return 5;
			default: return 0;
		}
	}

	/**
	 * Create the DashBoardGraph2D. 
	 */
	public void createContent()
	{
		// A live sash means the content exists, so only the table rows, the host filter set and
		// the graph are refreshed.
		if(m_mainSash != null && !m_mainSash.isDisposed()) {
			updateTable();
			setFilteredHosts();
			createDashBoard2D();
		}
		else {
			// First build, or rebuild after stopDashboard disposed the children: the sash gets the
			// table on the left and the graph on the right.
			m_mainSash = new SashForm(m_parent, SWT.HORIZONTAL);
			createTable();
			createDashBoard2D();
			// Gives the graph six times the width of the table; it must follow the creation of
			// both children.
			m_mainSash.setWeights(new int[] { 1, 6 });
		}
	}
	
	/**
	 * Data for table.
	 */
	private Map<String, Integer> m_hostAndType = new HashMap<String, Integer>();

	/**
	 * This filter is used to display the host selection only from table. 
	 */
	private Map<String, Object>            m_filteredHosts= new HashMap<String, Object>();
		
	/**
	 * Here are the displayed groups in selected order.
	 */
	private HashMapArray<String, Integer>  m_grps2Display = new HashMapArray<String, Integer>();
	
	
	// provider
	private DashBoardViewHostTableProvider m_hostTableProvider = null;
	/**
	 * Stored in the table's data by createTable so that sortListener can find the viewer from a
	 * column event.
	 */
	private TableViewer m_tableViewer = null;
	public static String VIEWER_TYPE                    = "VIEWER_TYPE";
	public static String HOST_LIST                      = "HOST_LIST";

	
	// filtering:
	private FilterComposite               m_filterComp  = null;
	/**
	 * Holds the filter text across stopDashboard, which disposes the FilterComposite, and is
	 * written back in createTable.
	 */
	private String                        m_filterText  = null;
	
	// footer
	private Composite                     m_footerComp  = null; 
	private Text                          m_hostCountField     = null;
	
	/**
	 *  Create the table
	 */
	private void createTable()
	{
    	// Two-column grid: row one holds the checkbox and the filter, then the table, then the
    	// footer.
    	Composite tableComp = new Composite(m_mainSash, SWT.BORDER);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth  = 0;
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));
		
		// display all check box
		m_displayAll_chk = m_gui.addCheckbox(tableComp, DISPLAY_ALL_CHK, "Display All", m_displayAll, this);         
		GridData gd = new GridData();
		gd.verticalIndent   = 3;
		gd.horizontalIndent = 3;
		m_displayAll_chk.setLayoutData(gd);
		
		// filter
		m_filterComp = new FilterComposite(tableComp, this);
		    		   m_filterComp.setCompositeLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		  
    	// Multi-selection allows several hosts to be chosen, which drives displayAll(false)
    	// through selectionChanged.
    	Table table = new Table(tableComp, SWT.VIRTUAL|SWT.FULL_SELECTION|SWT.MULTI|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
    	table.setHeaderVisible(true);
    	table.setLinesVisible(false);
    	gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth  = 0;
		table.setLayout(gl);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2,1));
		
		// set table viewer
		m_tableViewer = new TableViewer(table);
		m_tableViewer.setData(VIEWER_TYPE, HOST_LIST);
		// The provider serves as content provider, label provider and sorter, starting sorted
		// ascending on the Hosts column.
		m_hostTableProvider = new DashBoardViewHostTableProvider(m_hostAndType, COL_HOSTS, SWT.UP);
		TableColumn col0 = new TableColumn(table, SWT.LEFT);
		col0.setText(COL_HOSTS);
		col0.setWidth(100); 
		// Both columns share sortListener, which reads the clicked column's text as the sort key.
		col0.addListener(SWT.Selection, sortListener);		
		TableColumn col1 = new TableColumn(table, SWT.LEFT);
		col1.setText(COL_TYPE);
		col1.setWidth(50); 
		col1.addListener(SWT.Selection, sortListener);		
		m_tableViewer.setContentProvider(m_hostTableProvider);
		m_tableViewer.setLabelProvider  (m_hostTableProvider);
		m_tableViewer.setInput(m_hostTableProvider.getElements(null)); // null replaces m_hostAndType
		m_tableViewer.setSorter(m_hostTableProvider);
		// Selection changes reach selectionChanged, which recomputes the dashboard for the
		// selected hosts.
		m_tableViewer.addSelectionChangedListener(this);
		// sortListener reads the viewer back from this data slot.
		table.setData(m_tableViewer);
		table.addMouseListener(this);
		createTable_ContentMenu(); 
		
		// create footer
		m_footerComp = new Composite(tableComp, SWT.NONE);
    	gl = new GridLayout(2, false);
		gl.verticalSpacing   = 0;
		gl.marginHeight      = 0;
		gl.marginWidth       = 0;
		gl.marginBottom      = 3;
		m_footerComp.setLayout(gl);
		m_footerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The footer shows the number of table rows, set by updateTableFooter.
		m_hostCountField = m_gui.addTextReadOnlyNoBorder(m_footerComp, "Total Hosts: ", "", 1,1,1,1,null);		
		updateTableFooter();
		// Restoring the saved filter comes last, once the viewer and footer exist.
		if(m_filterText != null && m_filterText.length() > 0) {
			m_filterComp.setFilter(m_filterText);
		}
	}	
	
	/**
	 * Catches column selections.
	 */
	private Listener sortListener = new Listener() {
		// A click on the active sort column flips the direction; a click on another column makes
		// it the sort column and sorts ascending.
		public void handleEvent(Event e) {
			TableColumn currentColumn = (TableColumn)e.widget;  
			Table t = currentColumn.getParent();
			TableViewer tableViewer = (TableViewer)t.getData();			
			if(e.type == SWT.Selection) {

				// select column and Sets the criteria in panel 
				TableColumn sortColumn = tableViewer.getTable().getSortColumn();
				int dir = tableViewer.getTable().getSortDirection();			
				if(sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				
				// sort column
				ISelection iSelection = tableViewer.getSelection();
				// The selection is saved before the refresh and set again afterwards so the chosen
				// hosts stay selected after re-sorting.
				m_hostTableProvider.setConfig(currentColumn.getText(),dir);
				tableViewer.getTable().setSortDirection(dir);
				tableViewer.refresh();				
				// set the selection again
				tableViewer.setSelection(iSelection);
			}	
		}
	};

	// this table menu
	/**
	 * table menu with host context
	 */
	public void createTable_ContentMenu()
	{
	    // Entries are built on each show from the current selection; single-host actions are
	    // disabled when more than one row is selected.
	    MenuManager menuMgr = new MenuManager("#PopupMenu");
	    menuMgr.setRemoveAllWhenShown(false);
	    Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
	    m_tableViewer.getControl().setMenu(menu);
	    // The menu is registered with the site of AgentCardView, so that view's getInstance must
	    // return a live instance here.
	    IWorkbenchPartSite site = AgentCardView.getInstance().getSite();
	    site.registerContextMenu(menuMgr, m_tableViewer);
	    menuMgr.setRemoveAllWhenShown(true);	    
		menuMgr.addMenuListener(new IMenuListener() {
	        @Override
	        public void menuAboutToShow(IMenuManager manager) {
	            try {
	                StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();// could be raise a RuntimeException if the selection was disposed
	                if( !ssel.isEmpty() ) {  
	                	String hostName = (String) ssel.getFirstElement();
	                	AgentCard firstSelectedAC = Repository.getInstance().getAgentCardByHostname(hostName);
	                	// The first selected host backs the single-host actions; all selected
	                	// hosts that have an agent card back ShowAssignedPoliciesAction.
	                	ArrayList<AgentCard> selectedACs = getSelectedAgentCards();
		                	
	                	SelectAgentInTreeAction selectAgent = new SelectAgentInTreeAction(firstSelectedAC);
	                	manager.add(selectAgent); 
	                	if(ssel.size() > 1) {
	                		selectAgent.setEnabled(false);
	                	}
		                ShowRelatedHostInfosAction showRelGroups = new ShowRelatedHostInfosAction(m_tableViewer, firstSelectedAC, m_parent.getShell());
		                manager.add(showRelGroups);
		                if(ssel.size() > 1) {
		                	showRelGroups.setEnabled(false); 
		                }
		                // Enabled only for one to ten selected rows, the limit checked in
		                // ShowIndications.
		                manager.add(new ShowIndications(m_tableViewer.getTable()));
		                
		                // separator
		                manager.add(new Separator());
						                
		                // edit actions
						manager.add(new ShowAssignedPoliciesAction(selectedACs));
	                }
	            }
	            catch(RuntimeException e){
	            }
	        }
		});
	}
	
    /**
     * Create a Canvas2D with the calculated host data.
     */
    public void createDashBoard2D()
    {    
    	// The scrolled area, white holder and graph are created only once per sash; later calls
    	// only re-init and repaint the graph.
    	if(m_sc == null || m_sc.isDisposed()) { // just create once
	    	m_sc = new ScrolledComposite(m_mainSash,SWT.V_SCROLL|SWT.H_SCROLL);
	    	m_sc.setExpandHorizontal(true);
	    	m_sc.setExpandVertical(true);
	    	
	    	// dashboard view parent with white background
	    	m_dashboardComp = new Composite(m_sc, SWT.BORDER);
	    	m_dashboardComp.setBackground(BMUI.color_white);
	    	GridLayout gl = new GridLayout(1, false);
			gl.marginWidth  = 0;
			gl.marginHeight = 0;
			gl.verticalSpacing   = 0;
			gl.horizontalSpacing = 0;
			m_dashboardComp.setLayout(gl);
			m_dashboardComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,false));
			
	    	m_dashboardGraph2D = new DashBoardGraph2D(m_dashboardComp, SWT.NONE, m_instance);
	    	m_sc.setContent(m_dashboardComp);
    	}
    	
    	// init receives the pack setting, and the groups and applications below are then added in
    	// sorted order.
    	m_dashboardGraph2D.init(isPack());

    	// set orders
    	List<String> grps2Display = new ArrayList<String>(m_grps2Display.keySet());
		// Groups are added first, and the same sorted list is passed to each addApplicaton call
		// together with the group/application counts.
		Collections.sort(grps2Display);

		// add groups to each application display
		Iterator<String> it = grps2Display.iterator();
		while(it.hasNext()) {
			String grpName = it.next();
			List<Integer> sev = m_grps2Display.getArray(grpName);
			m_dashboardGraph2D.addGroup(grpName, sev);
		}

    	// Applications are drawn in name order, and each receives the groups it relates to through
    	// m_grpsApps.
    	List<String> AppKeys = new ArrayList<String>(m_appl2Display.keySet());
    	Collections.sort(AppKeys);
    	Iterator<String> appl2DisplayIT = AppKeys.iterator();
		while(appl2DisplayIT.hasNext()) {
			String applName = appl2DisplayIT.next();
			List<Integer> sev = m_appl2Display.getArray(applName);
			if(sev != null) {
				m_dashboardGraph2D.addApplicaton(grps2Display, m_grpsApps, applName, sev);
			}
		}
    	
		// The graph is painted and packed before its size is measured for the scroll bounds.
		m_dashboardGraph2D.paint();		
    	m_dashboardGraph2D.pack(true);

    	// set min height to match all configured components
    	m_sc.setMinSize(m_dashboardComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    }

	public void updateTable()
	{		
		// The provider builds the row list from the current host-type map; the footer count is
		// then updated to match.
		m_tableViewer.setInput(m_hostTableProvider.getElements(m_hostAndType));
		updateTableFooter();
	}

	/**
	 * Update the table info elements
	 */
	public void updateTableFooter()
	{
		// Shows the item count of the table.
		m_hostCountField.setText(""+m_tableViewer.getTable().getItemCount());
		m_footerComp.pack();
	}
	
// selection
	private void setTableSelection()
	{
		// Used after a refresh to restore the visible selection from m_selectedHosts; hosts no
		// longer in the table are skipped.
		if(m_selectedHosts.size() != 0) {
			//select previous table selection
			TableItem[] tableItems = m_tableViewer.getTable().getItems();
			// Sized for every stored host; only count entries are filled. For example 3 stored
			// hosts with 2 still present give count 2, and only those 2 items are selected.
			TableItem[] items = new TableItem[m_selectedHosts.size()];
			int count = 0;
			for(int ii=0; ii<tableItems.length; ii++) {
				TableItem ti = tableItems[ii];
				if(m_selectedHosts.containsKey(ti.getText(0))) {
					items[count] = ti;
					count++;
				}
			}
			// With an empty selection set, any visible selection is cleared.
			if(m_tableViewer!= null) {
				// only the hosts still present in the table
				m_tableViewer.getTable().setSelection(Arrays.copyOf(items, count));
			}
		}
		else {
			if(m_tableViewer!= null) {
				m_tableViewer.getTable().deselectAll();
			}
		}
	}
	
	/**
	 * Get the group list of the given application 
	 * 
	 * @param applName
	 * @return - List<String>
	 */
	public List<String> getGroups4Appl(String applName) 
	{
		List<String> grps   = new LinkedList<String>();
		String       grp    = null;
		String       app    = null;
		
		Iterator<String> it = m_grpsApps.keySet().iterator();
		
		while(it.hasNext()) {
			String key = it.next();
			int iOf = key.indexOf('\u25ba');
			if(iOf != -1) {
				grp = key.substring(0, iOf);
				app = key.substring(iOf+1);
				if(app.equals(applName) && !grps.contains(grp)) {
					grps.add(grp);
				}
			}
		}
		return grps;
	}

	/**
	 * This get for a given group all its severities summarized to one entry.
	 * The filter setting has impact on the active and inactive hosts list that are taken over.
	 * 
	 * @param group - String
	 * @param isFiltered - boolean
	 * @return - List<Integer>
	 */
	private List<Integer> getSevForGroup(String group, boolean isFiltered)
	{
		Iterator<String> hostGrpIT = m_hostsGrps.keySet().iterator();
 		StringBuffer sb = null;
		String hostAndGrp = null;
		List<Integer> sev = null;
		
		while(hostGrpIT.hasNext()) {
			hostAndGrp = hostGrpIT.next();
			// Neither a selection nor a viewer filter: every host counts, so only the group part
			// of the key is compared.
			if(m_selectedHosts.size() == 0 && !isFiltered) {
				int indOf = hostAndGrp.indexOf('\u25ba');
				if(indOf != -1) {
					String grp = hostAndGrp.substring(0, indOf);
					if(group.equals(grp)) {
						List<Integer> sevNew = m_hostsGrps.get(hostAndGrp);
						sev = summerizeSeverities(sev, sevNew);
					}	
				}
			}
			else {
				if(m_selectedHosts.size() > 0) {
					{
						Iterator<String> it = m_selectedHosts.keySet().iterator();
						while(it.hasNext()) {
							String host = it.next();
							sb = new StringBuffer().append(group).append('\u25ba').append(host);
							if(hostAndGrp.equals(sb.toString())) {
								List<Integer> sevNew = m_hostsGrps.get(hostAndGrp);
								sev = summerizeSeverities(sev, sevNew);
							}
						}
					}
				}
				else {
					// No selection but a viewer filter: only hosts in m_filteredHosts count.
					Iterator<String> it = m_filteredHosts.keySet().iterator();
					while(it.hasNext()) {
						String host = it.next();
						sb = new StringBuffer().append(group).append('\u25ba').append(host);
						if(hostAndGrp.equals(sb.toString())) {
							List<Integer> sevNew = m_hostsGrps.get(hostAndGrp);
							sev = summerizeSeverities(sev, sevNew);
						}
					}
				}
			}
		}
		// A sum whose counts are all zero is turned into null, so loadData leaves the group out;
		// null stays null when no key matched.
		if(sev != null) {
			boolean empty = true;
			Iterator<Integer> it = sev.iterator();
			while(it.hasNext()) {
				int s = it.next();
				if(s > 0) {
					empty = false;
					break;
				}
			}
			if(empty) {
				sev = null;
			}
			return sev;
		}
		return sev;
	}

	/**
	 * This get for a given application all its severities summarized to one entry.
	 * The filter setting has impact on the active and inactive hosts list that are taken over in the result.
	 * 
	 * @param application - String
	 * @param isFiltered - boolean
	 * @return - List<Integer>
	 */
	private List<Integer> getSevForApplication(String application, boolean isFiltered)
	{
		Iterator<String> hostsAndAppsIT = m_hostsApps.keySet().iterator();
 		StringBuffer sb = null;
		String hostAndApp = null;
		List<Integer> sev = null;
		
		while(hostsAndAppsIT.hasNext()) {

			hostAndApp = hostsAndAppsIT.next();
			
			if(m_selectedHosts.size() == 0 && !isFiltered) {
				int indOf = hostAndApp.indexOf('\u25ba');
				if(indOf != -1) {
					String app = hostAndApp.substring(0, indOf);
					if(application.equals(app)) {
						List<Integer> sevNew = m_hostsApps.get(hostAndApp);
						sev = summerizeSeverities(sev, sevNew);
					}	
				}
			}
			else {
				if(m_selectedHosts.size() > 0) {
					{
						Iterator<String> it = m_selectedHosts.keySet().iterator();
						while(it.hasNext()) {
							String host = it.next();
							sb = new StringBuffer().append(application).append('\u25ba').append(host);
							if(hostAndApp.equals(sb.toString())) {
								List<Integer> sevNew = m_hostsApps.get(hostAndApp);
								sev = summerizeSeverities(sev, sevNew);
							}
						}
					}
				}
				else {
					Iterator<String> it = m_filteredHosts.keySet().iterator();
					while(it.hasNext()) {
						String host = it.next();
						sb = new StringBuffer().append(application).append('\u25ba').append(host);
						if(hostAndApp.equals(sb.toString())) {
							List<Integer> sevNew = m_hostsApps.get(hostAndApp);
							sev = summerizeSeverities(sev, sevNew);
						}
					}
				}
			}
		}
		// Null when no key matched; a matched sum is returned even if all its counts are zero.
		return sev;
	}
	
	/**
	 * Summarize all values of new list to the existing one.
	 * @param sev - List<Intger>
	 * @param sevNew - List<Integer
	 * @return - List<Integer>
	 */
	private List<Integer> summerizeSeverities(List<Integer> sev, List<Integer> sevNew) 
	{
		// A null running sum starts from a copy of sevEmpty, so the first call returns a new list
		// equal to sevNew within the sevEmpty length.
		if(sev == null) {
			sev = new ArrayList<Integer>(EventStorageUtils.sevEmpty); // copy setting from empty
		}
		// Adds slot by slot over the length of sev; sevNew needs at least that many entries. For
		// example [0,1,2,0,0,3] plus [0,0,1,0,0,1] gives [0,1,3,0,0,4].
		for(int i=0; i<sev.size(); i++) {
			int sum = sev.get(i) + sevNew.get(i);
			sev.set(i, sum);
		}
		return sev;
	}

// value handling
	
	/**
	 * Here is the status of the {@link #m_displayAll_chk} set:<li>true==displayAll
	 */
	private boolean m_displayAll = true;
	/**
	 * Created by createTable; displayAll reads and sets its check state, so it must exist before
	 * displayAll is called.
	 */
	private Button m_displayAll_chk = null;
	
	/**
	 * Switches between displaying all hosts and displaying only the selected hosts.
	 * @param displayAll
	 */
	public void displayAll(boolean displayAll) 
	{
		// True clears the viewer filters and the stored selection, so the refresh sums over every
		// host; false keeps the table selection as the host scope.
		if(displayAll) {
			m_displayAll = true;
			if(!m_displayAll_chk.getSelection()) {m_displayAll_chk.setSelection(true);} // sync btn status
			m_tableViewer.setFilters(new ViewerFilter[] {});
			setFilteredHosts();
			// Cleared before refresh so loadData and recalcAppGrpCross see no selected hosts.
			m_selectedHosts.clear(); // delete entry since all are shown
			refresh();
			setTableSelection();
		}
		else {
			m_displayAll = false;
			if(m_displayAll_chk.getSelection()) {m_displayAll_chk.setSelection(false);} // sync btn status
			// The filtered set is taken from the current rows before the refresh reloads data.
			setFilteredHosts();
			// Copies the table selection into m_selectedHosts before refresh, so the sums cover
			// only those hosts.
			setSelectedHosts();
			refresh();
			setTableSelection();
		}
	}
	
	/**
	 *  Set all hosts that are currently displayed into the filter.
	 */
	public void setFilteredHosts()
	{
		// Rebuilt from the rows the viewer currently shows, so a viewer filter narrows the set.
		m_filteredHosts.clear();
		TableItem[] items = m_tableViewer.getTable().getItems();
		for(int i=0; i<items.length; i++) {
			// Column 0 holds the host name, the same text that setTableSelection matches.
			String host = items[i].getText(0);
			m_filteredHosts.put(host, null);
		}
	}

	public boolean isDisplayAll() {
		return m_displayAll;
	}

	public boolean isFiltered() {
		// False until createTable has run, and true whenever the viewer has at least one filter
		// installed.
		if(m_tableViewer == null) return false; 
		if(m_tableViewer.getFilters().length > 0) {
			return true;
		}
		return false;
	}

	public void setSelectedHosts() 
	{
		Map<String,Object> selHosts = new HashMap<String,Object>();
		// Replaces the set with a new map, which is empty for an empty selection.
		StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();
		if(!ssel.isEmpty() ) {
			 Iterator<String> it = ssel.iterator();
  			 while(it.hasNext()) {
  				selHosts.put(it.next(), null);
  			 }
		}
		m_selectedHosts = selHosts;
	}

	/**
	 * get hosts. Either from selection or from filter text.
	 * @return - List<String>
	 */
	public List<String> getActiveHosts() 
	{
		List<String> hosts = new LinkedList<String>();
		// Empty when there is neither a selection nor a viewer filter.
		if( hasSelectedHosts() ) {
			hosts.addAll(m_selectedHosts.keySet());
		}
		else if (isFiltered()) { // from viewer with filter text
			hosts.addAll(m_filteredHosts.keySet());
		}
		return hosts;
	}

	/**
	 * Check the existence of hosts that are selected in the table viewer.
	 */
	public boolean hasSelectedHosts() {
		if( m_selectedHosts.size() != 0) {
			return  true;
		}
		return false;
	}
	
	/**
	 *  Get the agent cards with corresponding host name current table selection.
	 * 
	 * @return - List<{@link AgentCard}>
	 */
	public ArrayList<AgentCard> getSelectedAgentCards() 
	{
		// Hosts without an agent card in Repository are skipped, so the list can be shorter than
		// the selection.
		ArrayList<AgentCard> selAgentCards = new ArrayList<AgentCard>();
		// transform the hostname to agent
		StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();
		if( ssel.isEmpty() ) {
			return selAgentCards;
		}
		Iterator it = ssel.iterator();
		while(it.hasNext()) {
			Object obj = it.next();
			if(obj instanceof String) {
				String hostname = (String)obj;
				AgentCard ac = Repository.getInstance().getAgentCardByHostname(hostname);
				if(ac != null) {
					selAgentCards.add(ac);
				}
			}
		}
		return selAgentCards;
	}
	
	/**
	 * @return - {@link DashBoardGraph2D}
	 */
	public DashBoardGraph2D getDashboardGraph() {
		return m_dashboardGraph2D;
	}

	/**
	 * @return - true if the graph is packed
	 */
	public boolean isPack() {
		return m_pack;
	}

	/**
	 * @param pack
	 */
	public void setPack(boolean pack) {
		this.m_pack = pack;
	}

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    @Override
	public void setFocus() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.part.ViewPart#dispose()
     */
    @Override
    public void dispose() {
    	// Disposal goes through stopDashboard, which unregisters from the event provider and
    	// disposes the content.
    	stopDashboard();
    }

    private Composite m_dashboardComp;

    /**
     * Label and BLabel carry group, application and severity as data; a missing severity becomes
     * -1. The label's text becomes the message view title.
     */
    public void mouseDoubleClick(MouseEvent e) {
    	
    	if(e.getSource() instanceof Label) {
    		Label l = (Label)e.getSource();
    		String group = (String) l.getData(GRP);
    		String appl  = (String) l.getData(APP);
    		Integer sev  = (Integer)l.getData(SEV);
    		if(sev == null) {sev = -1;}
    		StringBuffer sb = new StringBuffer();
    		if(group != null) {
    			sb.append("Group:"+group).append(" ");
    		}
    		if(appl != null) {
    			sb.append("Application:"+appl).append(" ");
    		}
    		MessagesView.showMessagesForHosts(sb.toString(), getActiveHosts(), appl, group, null, sev, null, 0, 0);
    	}
    	else if(e.getSource() instanceof BLabel) {
    		BLabel l = (BLabel)e.getSource();
    		String group = (String) l.getData(GRP);
    		String appl  = (String) l.getData(APP);
    		Integer sev  = (Integer)l.getData(SEV);
    		if(sev == null) {sev = -1;}
    		StringBuffer sb = new StringBuffer();
    		if(group != null) {
    			sb.append("Group:"+group).append(" ");
    		}
    		if(appl != null) {
    			sb.append("Application:"+appl).append(" ");
    		}
    		MessagesView.showMessagesForHosts(sb.toString(), getActiveHosts(), appl, group, null, sev, null, 0, 0);
    	}
    	else if(e.getSource() instanceof BLabel2) {
    		// BLabel2 is a bar split into five equal severity segments along its height or width
    		// hint, and the clicked coordinate picks the segment.
    		BLabel2 l = (BLabel2)e.getSource();
    		List<Integer> severities = l.getSeverities();
    		String group = l.getGroup();
    		String appl  = l.getAppliaction();
    		    		
    		int total = 0;
    		int single = 0;
    		int eventCoord = 0;  
    		if(l.isVertical()) {
    			total = ((GridData)l.getLayoutData()).heightHint;        		
        		single = total/5;
        		eventCoord = e.y;
    		}
    		else {
    			total = ((GridData)l.getLayoutData()).widthHint;
        		single = total/5;  
        		eventCoord = e.x;
    		}
    		
    		// find the severity segment that was clicked
    		for(int i=0; i<5; i++) {
    			// Segment i spans i*single+1 to i*single+single and the click must fall strictly
    			// inside. For a width hint of 100, single is 20; x = 45 lands in i = 2 (41 to 60)
    			// and opens severity 3. Edge pixels such as 41 or 60 match no segment.
    			int start = i*single+1;
    			int end   = start-1+single;
    			if(start < eventCoord && eventCoord < end) {
    				// Counts are read from index i+1, so index 0 of the list is never used here;
    				// an empty segment does nothing.
    				int count = severities.get(i+1);
    				if(count == 0) {
    					return;
    				}
    				Integer sev = i+1; // severity index starts at 1
    				StringBuffer sb = new StringBuffer();
    	    		if(group != null) {
    	    			sb.append("Group:"+group).append(" ");
    	    		}
    	    		if(appl != null) {
    	    			sb.append("Application:"+appl).append(" ");
    	    		}
    	    		String severity = null;
    	    		// Severity 2 lists both severity 1 and 2 in the title, while severity 2 alone
    	    		// is passed as the filter value.
    	    		if(sev.intValue() == 2) {
    	    			severity = Severity.getSeverity(1)+"|"+Severity.getSeverity(2);
    	    		}
    	    		else {
    	    			severity = Severity.getSeverity(sev.intValue());
    	    		}
    	    		sb.append("("+severity+")").append(" ");
    	    		MessagesView.showMessagesForHosts(sb.toString(), getActiveHosts(), appl, group, null, sev, null, 0, 0);
    	    		return;
    			} 
    		}
    	}
    	// when the label is to small and double clicked event is handled as Table double click
    	else if(e.getSource() instanceof Table) {
    		// A double-click on the host table shows indications for the selected rows.
    		Table tbl = (Table)e.getSource();
    		ShowIndications showIndications = new ShowIndications(tbl);
    		showIndications.run();
    	}
	}
    
    public void mouseDown(MouseEvent e) {
	}

	public void mouseUp(MouseEvent e) {
    }
	
//===========================================================================================================================
//	check boxes
//===========================================================================================================================
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Compares the button's data with DISPLAY_ALL_CHK to identify the display-all checkbox.
		if(e.getSource() instanceof Button) {
			Button b = (Button)e.getSource();
			  String name = (String)b.getData();

			  if(name.equals(DISPLAY_ALL_CHK)) {
					// Checking display-all also clears the search text and the search icon before
					// displayAll(true) removes the viewer filters.
					if(m_displayAll_chk.getSelection()) {
						m_filterComp.activateSearchIcon(false);
						m_filterComp.clearSearchText();
						displayAll(true);  // reset the filter
					}
					else  {
						displayAll(true);
						setTableSelection();
					}
				}	
		}
	}
	
	/**
	 * This displays the selected applications and groups. It takes the selected hosts and select all apps and groups related to.
	 * 
	 */
	public class DisplayAppsAndGrpsAction extends Action 
    {
    	/**
    	 * The selection is captured in the constructor, so run acts on the selection at
    	 * construction time.
    	 */
    	private DashBoardView2 m_dashboard   = null;
    	private StructuredSelection m_ssel   = null;
    	
    	public DisplayAppsAndGrpsAction(DashBoardView2 dashboard) {
            super("displayapplicationsandgroups");
            setText("Display Applications and Groups");
        	setId("displayapplicationsAndGroups");
        	m_dashboard = dashboard;
            // An empty selection only disables the action; selectionChanged calls run directly
            // anyway.
            m_ssel = (StructuredSelection)dashboard.getTableViewer().getSelection();
            if(m_ssel.isEmpty()) {
            	setEnabled(false);
            }
        }
        @Override
        public void run() {
        	// Selecting as many rows as there are hosts counts as displaying all. With an empty
        	// selection and at least one host, displayAll(false) runs with no selected hosts, so
        	// the filtered hosts become the scope.
        	if(m_ssel.size() == m_dashboard.m_hostAndType.size()) {
        		displayAll(true);
        	}
        	else {
            	displayAll(false);
        	}
        }
    }
	
	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Each viewer selection change recomputes the dashboard through displayAll.
		DisplayAppsAndGrpsAction displayAppsAndGrps = new DisplayAppsAndGrpsAction(this);
		displayAppsAndGrps.run();
	}

	public class ShowIndications extends Action 
    {
    	private TableItem[] m_selItems = null;
    	/**
    	 * More than this many selected rows disables the action.
    	 */
    	private int MAX        = 10;
    	
    	public ShowIndications(Table table) {
            super("showindications"); //$NON-NLS-1$
            setText("Show Indications");
            setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
            setId("showindications"); //$NON-NLS-1$ 
        	m_selItems = table.getSelection();
            // The selected rows are read once, when the action is built.
            if(m_selItems == null || m_selItems.length == 0 || m_selItems.length > MAX) {
            	setEnabled(false);
            }
        }
        @Override
        public void run() {
            List<String> hosts = new LinkedList<String>();
            StringBuffer sb = new StringBuffer("Hosts:");
        	// Duplicate and empty host names are skipped; each name added is followed by '|'. For
        	// hosts a and b the title grows to "Hosts:a|b|" before the last character is removed.
        	for(int i=0; i<m_selItems.length; i++) {
        		String hostName = m_selItems[i].getText(0);
        		if(hostName != null && hostName.length()>0 && !hosts.contains(hostName)) {
        			hosts.add(hostName);
        			sb.append(hostName).append('|');
        		}
        	}
        	sb.deleteCharAt(sb.length()-1);
        	MessagesView.showMessagesForHosts(sb.toString(), hosts, null, null, null, -1, null, 0,0);
        }
    }

	/**
	 * Used by DisplayAppsAndGrpsAction to read the current selection; null before createTable has
	 * run.
	 */
	public TableViewer getTableViewer() {
		return m_tableViewer;
	}
    
}
