/*
 * Shows the history of one monitor's events in a window with three stacked panes: series labels or
 * a title, a chart, and a sortable table of the events. The constructor reads the first event and
 * builds a map from threshold to severity: from fixed tables for the "Availability" monitor and
 * for an empty monitor name, and otherwise from the monitor's policy. That policy is fetched from
 * the slave server for forwarded events, or from the local repository. It then builds the widgets.
 * When a time range is picked on the chart, `changed` filters the table to that range.
 * Double-clicking rows opens a details dialog for each, and Ctrl+P prints.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventSorter;
import com.britevio.boom.engine.ITableBrowserProvider;
import com.britevio.boom.engine.MonitorHistoryTableProvider;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.Chart;
import com.britevio.boom.gui.views.PrintJob;
import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class MonitorHistoryDialog implements ShellListener, SelectionListener,
		ModifyListener, IDateRangeChangeListener, IDoubleClickListener, KeyListener
{
	private static final String COLUMN_SEVERITY = "Severity";
	private static final String COLUMN_DUPLICATES = "Duplicates";
	private static final String COLUMN_FIRSTTIME = "FirstTime";
	private static final String COLUMN_TIME = "Time";
	private static final String COLUMN_TEXT = "Text";
	private static final String COLUMN_VALUE = "Value";
	private static final String COLUMN_FVALUE = "Fin Value";
	private static final String COLUMN_FTIME = "Fin Time";
	private static final String COLUMN_STATUS = "Status";
	private static final String COLUMN_HOST = "Host";
	private static final String COLUMN_SRV_TIME = "SrvTime";
	public static final Color   COLOR_LIGHT_GREY = new Color(239,239,239);
	public static final Color   COLOR_UNKNOWN    = new Color(150,150,150,60);
	
	public static final Color   COLOR_NORMAL     = new Color( 20,255, 20,60);
	public static final Color   COLOR_WARNING    = new Color( 37, 68,131,60);
	public static final Color   COLOR_MINOR      = new Color(255,255, 10,60);
	public static final Color   COLOR_MAJOR      = new Color(222,142, 35,60);
	public static final Color   COLOR_RED        = new Color(255, 0,  0,60);
	public static final Color   COLOR_LINE       = new Color( 10,  3, 10);
		
	/**
	 * Events shown in both the chart and the table; index 0 supplies the monitor, agent and object
	 * used for the thresholds and titles.
	 */
	public List<SEvent> m_arr                = null;
	private Shell                       m_shell;
	/**
	 * True when severity rises as the value rises; passed to the chart together with the
	 * intervals.
	 */
	private boolean                     maxthreshold  = true;
	/**
	 * Threshold to severity, kept in insertion order. A repeated threshold overwrites the earlier
	 * severity without moving its position.
	 */
	private Map<Double, Integer>         m_intervals = new LinkedHashMap<Double, Integer>();
	private String                       monName;
	private String                       agentName;
	private String                       legend;
	private String                       title;
	private Image                       m_image       = null;
	private SEvent							m_firstEvent;
	
	private TableViewer                 m_eventsViewer = null;
	private MonitorHistoryTableProvider m_eventsProvider = null;
	private SashForm 						m_main = null;
	private Composite m_top = null;
	private EventSorter m_eventSorter;
	/**
	 * -1 unless a type is given; any value above 0 picks the second graph icon when no image is
	 * passed.
	 */
	private int m_typeOfGraph = -1;
	
	public MonitorHistoryDialog(Shell parentShell, ArrayList<SEvent> arr, ITableBrowserProvider eventStorage)
	{
		this(parentShell, arr, -1, null, eventStorage);
	}
	
	/**
	 * The list must not be empty: index 0 is read outside any try block, so an empty list throws
	 * before the window is built.
	 */
	public MonitorHistoryDialog(Shell parentShell,  List<SEvent> arr,int type, Image image, ITableBrowserProvider eventStorage )
	{
		m_eventStorage = eventStorage;
		m_typeOfGraph = type;
		
		m_shell = new Shell(Display.getCurrent().getActiveShell(), SWT.TITLE | SWT.RESIZE | SWT.MAX | SWT.CLOSE | SWT.MIN | SWT.DRAG);
		
		m_arr             = arr;
		m_firstEvent         = arr.get(0);
	
		monName          = m_firstEvent.getMonitor();		
		
		agentName        = m_firstEvent.getAgentNode();
	
		try
		{
			// "Availability" gets two bands: thresholds 0.5 to severity 5, and Double.MAX_VALUE to
			// severity 1.
			if(monName.equals("Availability") )
			{
				maxthreshold = false;
				m_intervals.put(new Double(0.5), 5);
				m_intervals.put(Double.MAX_VALUE, 1);
			}
			else
				if( monName.length() == 0 )
				{
					maxthreshold = true;
					m_intervals.put(new Double(4.5), 5 );
					m_intervals.put(new Double(3.5), 4 );
					m_intervals.put(new Double(2.5), 3 );
					m_intervals.put(new Double(1.5), 2 );
					m_intervals.put(new Double(0.5), 1 );
					m_intervals.put(new Double(-0.5), 0 );
				}
				else
				{
					PolicyManager pm = PolicyManager.getInstance();
					m_policy = null;
					
					try
					{
						// forwarded events carry their policy on the originating slave server
						if(m_firstEvent instanceof SEventFwd )
						{
							SEventFwd sef = (SEventFwd)m_firstEvent;
							String slaveServer = null;
							// The slave is named by the server type, unless that type is the
							// product's own name, in which case the server name is used. With no
							// server name, no slave is asked.
							if( sef.getSrv() != null && !sef.getSrv().equals(""))
							{
								if( ! sef.getSrvtype().equals(BM.PRODUCT_lowercase))
								{
									slaveServer = sef.getSrvtype();
								}
								else
								{
									slaveServer = sef.getSrv();
								}
							}
							if( slaveServer != null )
							{
								// Asks the slave for the monitor's policy file and caches it under
								// the user policies directory, in slaves/<slave>/.
								ServerClient sc = ServerClient.getFileSlave(new String[] {monName, BMUI.type_mon, slaveServer, Repository.getUserPoliciesDirectory()+"slaves"+File.separator+slaveServer+File.separator});
								sc.runInUIThread(null);
								// On failure m_policy is set to a fresh policy before the throw.
								// It is then not null, so the local repository lookup below is
								// skipped.
								if(!sc.isSuccess())
								{
									m_policy = Policy.createNewPolicy();
									throw new RuntimeException("Slave server is too deep.");
								}
								File f = (File) sc.getResultObject();
								
								m_policy = pm.getMonitorPolicy(f);
							}
						}
					}
					catch(Throwable e){RTLogger.print(5, "", e);}
					
					// Reached for events that are not forwarded, or when no slave was named. A
					// cached repository copy is used first, and the file is fetched only if none
					// exists.
					if( m_policy == null )
					{					
						File fileP = Repository.getInstance().getFetched(monName, BMUI.type_mon);
						if( fileP == null )
						{
							fileP = Repository.getInstance().fetchFile(monName, BMUI.type_mon);
						}
												
						m_policy = pm.getMonitorPolicy(fileP);
					}
					
					if( m_policy != null )
					{			
						// A policy type starting with "MAX" means values above a threshold are
						// bad.
						maxthreshold = m_policy.getType().startsWith("MAX");


						String obj = m_firstEvent.getObject();
						List<Condition> conds = null;
						// Events that name an object use only the conditions for that object.
						// Otherwise every condition in the policy contributes a threshold.
						if( obj != null && !obj.equals("") )
						{
							conds = m_policy.getConditionsForObject(obj, null);
						}
						else
						{
							conds = m_policy.getConditions().getConditionList();
						}

						for (Iterator<Condition> it = conds.iterator(); it.hasNext();)
						{
							Condition c = it.next();
							
							if( c == null )
							{
								continue;
							}
							m_intervals.put(new Double(c.getThreshold()), c.getSetSeverity());
						}
					}
			}
		}
		catch(Throwable e){RTLogger.print(5, "", e);}
				
		
		legend = getEventLegend(m_firstEvent);

		// Used only as the centered heading when the chart reports no series keys.
		title = "History of Monitor=\""+monName+"\" Object=\""+m_firstEvent.getObject()+"\" Agent: "+ agentName;
		
		
		if(image == null){
			if( m_typeOfGraph > 0 ){
				m_image = BMUI.IMAGE_GR2;
			} else
			m_image = BMUI.IMAGE_GR1;
		} else {
			m_image = image;
		}
		// Runs before createContents, so in the multi-series case the shell text set there
		// replaces the legend.
		setTitles();
		m_shell.addShellListener(this);
		// Field initializers such as sortListener run before this constructor body, so they are
		// ready when the table is built here.
		m_shell.setData(createContents(m_shell));		

	}


	/**
	 * Builds "node:application:group:object (Agent: agent)". For example, node n1, application a,
	 * group g, object o and agent x give "n1:a:g:o (Agent: x)".
	 */
	public static String getEventLegend(SEvent se) {
		StringBuffer sb = new StringBuffer();
		sb.append(se.getNode()).append(":");
		sb.append(se.getApplication()).append(":");
		sb.append(se.getGroup()).append(":");
		sb.append(se.getObject()).append(" (Agent: ").append(se.getAgentNode()).append(")");
		return sb.toString();
	}
	

	/**
	 * The sash form gets three children in order: the top composite, the chart composite, and the
	 * scrolled table added by createEventsTable. Each weights array therefore has three entries.
	 */
	protected Control createContents(Composite parent)
	{
		parent.setLayout(new FillLayout());
		m_main = new SashForm(parent, SWT.VERTICAL);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		
			m_top = new Composite(m_main, SWT.NONE);
		
			Composite comp = new Composite(m_main, SWT.NONE);
			comp.setLayoutData(gd);
				
				comp.setLayout(new FillLayout());

				Chart chart = new Chart(comp, SWT.BORDER,
						  m_arr, m_intervals, maxthreshold,m_typeOfGraph);
				chart.addDateRangeChangeListener(this);
		

		createEventsTable(m_main);
		int size = 1;
		
		// Each key describes one chart series. A null result means a single series, shown as the
		// plain title.
		List<String> keys = chart.getKeys();
		if( keys != null ) {  	
			size = keys.size();
			m_top.setLayout(new GridLayout(6, false));
			
			// one row of labels per chart series, drawn in the series color
			for(int i = 0 ; i < size; i++) {
				String key = keys.get(i);
				// Every key must split on the separator character into at least six parts, or the
				// label lookups below throw.
				String[] arr = key.split("\\Q\u25ba\\E");
				org.eclipse.swt.graphics.Color c = chart.getColor(i);
				
				createSerieLabel(c, "Agent: "+arr[0]);
				createSerieLabel(c, "Host: "+arr[1]);
				createSerieLabel(c, "App: "+arr[2]);
				createSerieLabel(c, "Grp: "+arr[3]);
				createSerieLabel(c, "Obj: "+arr[4]);
				createSerieLabel(c, "Mon: "+arr[5]);
			}
			// The top pane grows by 3 per series, so 4 series give weights {12, 75, 20}.
			m_main.setWeights(new int[]{ 3*size, 75,  20});
			
			m_shell.setText("Monitors History...");
		}
		else {		
			m_top.setLayout(new GridLayout(1, false));
				Label title = new Label(m_top,SWT.CENTER);
				title.setText(this.title);
				title.setFont(BMUI.font_arial8_bold);
				title.setLayoutData(gd);
				
			m_main.setWeights(new int[]{ 5, 75,  20});
		}
		m_main.addKeyListener(this);
		return m_main;
	}


	/**
	 * Adds one cell to the six-column grid in the top pane, colored like its chart series so the
	 * rows read as a legend.
	 */
	private void createSerieLabel(org.eclipse.swt.graphics.Color c, String text) {
		Label label = new Label(m_top,SWT.LEFT);
		label.setText(text);
		label.setToolTipText(text);
		label.setFont(BMUI.font_arial7_bold);
		GridData gd = new GridData(GridData.FILL, GridData.BEGINNING,true,false);
		label.setLayoutData(gd);
		label.setForeground(c);
	}
	
	
	/**
	 * The table is virtual. Only the SrvTime column has a sort listener, and it starts as the sort
	 * column in descending order, to match the sorter's initial "ALLT"/DOWN setting.
	 */
	public void createEventsTable(Composite parent)
	{
		ScrolledComposite scrolledComponent = new ScrolledComposite(parent, SWT.V_SCROLL| SWT.H_SCROLL);
		scrolledComponent.setAlwaysShowScrollBars(false);
		scrolledComponent.setExpandHorizontal(true);
		scrolledComponent.setExpandVertical(true);

		GridData gd0 = new GridData(GridData.FILL, GridData.END, true, false);
		scrolledComponent.setLayoutData(gd0);
		
		Table tbl = new Table(scrolledComponent, SWT.VIRTUAL | SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		tbl.setHeaderVisible(true);
        tbl.setLinesVisible(true);

        TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
        col1.setText(COLUMN_SEVERITY); col1.setWidth(20); col1.setMoveable(true);
        
        TableColumn col1a = new TableColumn(tbl, SWT.LEFT);
        col1a.setText(COLUMN_DUPLICATES); col1a.setWidth(30); col1a.setMoveable(true);
        
        TableColumn col1b = new TableColumn(tbl, SWT.LEFT);
        col1b.setText(COLUMN_FIRSTTIME); col1b.setWidth(85); col1b.setMoveable(true);

        TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
        col2.setText(COLUMN_TIME); col2.setWidth(130); col2.setMoveable(true);

        TableColumn col3 = new TableColumn(tbl, SWT.LEFT);
        col3.setText(COLUMN_TEXT); col3.setWidth(300); col3.setMoveable(true);
        
        TableColumn col4 = new TableColumn(tbl, SWT.LEFT);
        col4.setText(COLUMN_VALUE); col4.setWidth(80); col4.setMoveable(true);
    
        TableColumn col4a = new TableColumn(tbl, SWT.LEFT);
        col4a.setText(COLUMN_FVALUE); col4a.setWidth(80); col4a.setMoveable(true);
        
        TableColumn col4b = new TableColumn(tbl, SWT.LEFT);
        col4b.setText(COLUMN_FTIME); col4b.setWidth(130); col4b.setMoveable(true);
        
        TableColumn col5 = new TableColumn(tbl, SWT.LEFT);
        col5.setText(COLUMN_SRV_TIME); col5.setWidth(130); col5.addListener(SWT.Selection, sortListener); col5.setMoveable(true);

        TableColumn col6 = new TableColumn(tbl, SWT.LEFT);
        col6.setText(COLUMN_STATUS);   col6.setWidth(150); col6.setMoveable(true);
        
        TableColumn col7 = new TableColumn(tbl, SWT.LEFT);
        col7.setText(COLUMN_HOST);     col7.setWidth(250); col7.setMoveable(true);

        tbl.setSortColumn(col5);
        tbl.setSortDirection(SWT.DOWN);
        // The sorter is also installed as the comparer below, so it decides element equality as
        // well as order.
        m_eventSorter = new EventSorter("ALLT", SWT.DOWN);

		m_eventsViewer = new TableViewer(tbl);
		m_eventsProvider = new MonitorHistoryTableProvider(new String[]{COLUMN_SEVERITY,COLUMN_DUPLICATES, COLUMN_FIRSTTIME, COLUMN_TIME, COLUMN_VALUE, COLUMN_FVALUE, COLUMN_FTIME, COLUMN_SRV_TIME}, m_arr);
		m_eventsViewer.setSorter(m_eventSorter);
		
		m_eventsViewer.setContentProvider(m_eventsProvider);
		m_eventsViewer.setComparer(m_eventSorter);
		m_eventsViewer.setLabelProvider(m_eventsProvider);
		m_eventsViewer.setUseHashlookup(true);
		// Hash lookup is switched on before the input is set, as JFace requires.
		m_eventsViewer.setInput(m_eventsProvider.getElements(null));
		m_eventsViewer.addDoubleClickListener(this);
		
		GridData gd = new GridData();
		gd.verticalAlignment = GridData.GRAB_VERTICAL;
		gd.horizontalAlignment = GridData.FILL;
		
		tbl.setLayoutData(gd);
		tbl.setBackground(BMUI.color_lightYellow);
		tbl.setForeground(BMUI.color_black);

		// Scrollbars appear once the pane shrinks below 700×100 pixels.
		scrolledComponent.setMinSize(700, 100);
		scrolledComponent.setContent(m_eventsViewer.getTable());
	}

	public void setTitles() {
		m_shell.setImage(m_image);
		m_shell.setText(legend);
	}
	public void open() {
		m_shell.open();
	}
	
	
	protected Point getInitialSize() {
		return new Point(800, 750);
	}

	
	/**
	 * Brings this shell to the top of the drawing order whenever it gains or loses focus.
	 */
	public void shellActivated(ShellEvent e) {m_shell.moveAbove(null);}
	public void shellClosed(ShellEvent e) {}
	public void shellDeactivated(ShellEvent e) {m_shell.moveAbove(null);}
	public void shellDeiconified(ShellEvent e) {}
	public void shellIconified(ShellEvent e) {}
	public void widgetDefaultSelected(SelectionEvent e) {}
	public void widgetSelected(SelectionEvent e)
	{
	}
	
	
	public void modifyText(ModifyEvent e) {
   }
	
	// restricts the events table to the time range selected in the chart
	public void changed(long start, long end) {	
		// Widens the range by one millisecond on each side before formatting. For example,
		// 1000..2000 becomes 999..2001.
		try {
			String startSTR = BMUI.m_sdf_milliSec.format(new Date(start - 1));
			String endSTR = BMUI.m_sdf_milliSec.format(new Date(end + 1));
			if (m_eventsViewer != null) {
				EventFilter st = new EventFilter(null, "TimePlusDuplicates", startSTR, false, 5, m_eventsViewer, true, 0,0);
				EventFilter fi = new EventFilter(null, "TimePlusDuplicates", endSTR, false, 6, m_eventsViewer, true, 0,0);
				// setFilters replaces the previous pair, so picking a new range never narrows the
				// earlier one.
				m_eventsViewer.setFilters( new ViewerFilter[] { st, fi });
				m_eventsViewer.refresh(true, false);
			}
		}catch (Throwable e) {
		}
	}

	public void drawLine() {
		
	}
	
	/**
	 * Assigned in the constructor. This initializer runs before the constructor body, so it does
	 * not clear that value.
	 */
	private ITableBrowserProvider m_eventStorage = null;


	@Override
	public void doubleClick(DoubleClickEvent event)
	{
		// Each selected row opens its own details dialog, so selecting three rows opens three
		// windows.
		StructuredSelection ssel = (StructuredSelection) event.getSelection();
		if (ssel.isEmpty()) return;
		Iterator it = ssel.iterator();
		while (it.hasNext())
		{
			SEvent se = (SEvent) it.next();
			MessageDetailsDialog mdd = new MessageDetailsDialog(m_shell, se, m_eventStorage);
			mdd.open();
			mdd.setTitles();
		}
	}
	

	/**
	 * Sorts the table when a column header is clicked. Clicking the current sort column flips the
	 * direction, and a different column starts ascending.
	 */
	private Listener sortListener = new Listener()
	{

		public void handleEvent(Event e) 
		{
			if(e.type == SWT.Selection)
			{				
				TableColumn sortColumn = m_eventsViewer.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn)e.widget;
				int dir = m_eventsViewer.getTable().getSortDirection();
				if(sortColumn == currentColumn)
				{
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				}
				else
				{
					m_eventsViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}

				// The header text is passed as the sort key, so a renamed column must still match
				// a key that EventSorter accepts.
				String sortIdentifier = currentColumn.getText();
				m_eventSorter.setConfig(sortIdentifier, dir);
				m_eventsViewer.getTable().setSortDirection(dir);

				// The selection is saved and restored around the refresh so that the selected rows
				// stay selected after sorting.
				ISelection sel = m_eventsViewer.getSelection();
				m_eventsViewer.refresh(true, false);
				m_eventsViewer.setSelection(sel, false);
			}
			else if (e.type != 40 && e.type != 36)
			{
				int type = e.type;
			}
		}
	};

	private Policy m_policy;


	@Override
	public void keyPressed(KeyEvent e)
	{
		
	}


	// Ctrl+P prints the dialog contents
	@Override
	public void keyReleased(KeyEvent e)
	{
		// stateMask must equal CTRL exactly, so Ctrl+Shift+P does nothing. The listener sits only
		// on the sash form, so the source is the whole three-pane control.
		if(e.keyCode == 'p' && e.stateMask == SWT.CTRL) {
			Control o = (Control) e.getSource();
			PrintJob job = new PrintJob("name", o);
			if(job.showDialog()) {
				job.schedule();
			}
		}
	}
}
