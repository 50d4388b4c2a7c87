/*
 * Builds a single shared window that shows four "top 5" charts (hosts, applications, objects,
 * groups) in a scrolled left pane. To the right of that pane sit two status matrices, availability
 * (AV) and KPI, each a table with its own HotspotTableProvider. Ranked chart datasets come from
 * the repository's event summary through refreshHostsDataset and refreshDataset, and refresh()
 * also resets both tables' input and sizes their status columns. The dialog registers itself with
 * the event provider as a refreshable, and twelve severity flags per matrix are kept here, read by
 * displayEvent and set by the checkboxes. Toggling "Always on top" disposes the shell and rebuilds
 * the singleton with the current flags, because an SWT style bit can only be given when a shell is
 * created.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStatus;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.HotSpotChart;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.utils.HashMapArray;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class HotSpotDialog2 
implements DisposeListener, SelectionListener, ShellListener, IRefreshable, MouseListener
{
	/**
	 * Suffixes for the host count labels; the singular form is used only when the count is exactly
	 * one.
	 */
	private static final String TOTAL_HOSTS = " hosts";
	private static final String TOTAL_HOST = " host";
	/**
	 * Data key of the "Always on top" checkbox, which widgetSelected compares against the clicked
	 * button's data.
	 */
	private static final String ONTOP = "ONTOP";
	public static final Color COLOR_WARNING = new Color(139, 163, 199);
	public static final Color COLOR_MINOR = new Color(249, 249, 50);
	public static final Color COLOR_MAJOR = new Color(237, 125, 44);
	public static final Color COLOR_RED = new Color( 255, 11, 11);

	
	/**
	 * The dialog's own shell; m_parentshell is only stored so the always-on-top rebuild can pass
	 * the same value back into the factory.
	 */
	private Shell m_shell = null;
	private Shell m_parentshell = null;
	
	/**
	 * Each chart dataset maps a name to its severity count list, in rank order, with at most five
	 * entries; refreshes clear and refill the same map object once it exists, so the reference
	 * handed to a chart keeps pointing at current data.
	 */
	private LinkedHashMap<String, List<Integer>> hostsDatasetN = null;
	private LinkedHashMap<String, List<Integer>> appsDatasetN = null;
	private LinkedHashMap<String, List<Integer>> objectsDatasetN = null;
	private LinkedHashMap<String, List<Integer>> msggrpsDatasetN = null;
	/**
	 * Initial state of the on-top checkbox and the flag the factory used when choosing the shell
	 * style.
	 */
	private boolean m_isOnTOP = true;
	
	private Table m_typeA_table = null;
	private Table m_typeK_table = null;
	private TableViewer m_tv_typeA = null;
	private TableViewer m_tv_typeK = null;
	/**
	 * One provider per table serves as both content and label provider for its viewer; refresh
	 * asks it for the elements and for the widest row's status count.
	 */
	private HotspotTableProvider m_tableProvider_typeA = null;
	private HotspotTableProvider m_tableProvider_typeK = null;
	
	private Composite m_availabilityComp;
	private Composite m_kpi_comp;
	private SashForm m_sashForm;
	private ScrolledComposite m_sc_A, m_sc_K;
	
	private ScrolledComposite m_sc = null;
	private Composite m_chartsLeft = null;
	private Composite m_comp1 = null;
	private Composite m_comp2 = null;
	private Composite m_comp_cairo = null;
	private Composite m_typeA_mainComp = null;
	private Composite m_typeA_row = null;
	private Composite m_typeK_mainComp = null;
	private Composite m_typeK_row = null;
	
	private Label m_top5_label = null;
	private Label m_label = null;
	private Label m_typeA_l1 = null;
	private Label m_typeA_l2 = null;
	private Label m_typeA_line = null;
	private Label m_typeA_total = null;
	private Label m_typeK_l1 = null;
	private Label m_typeK_l2 = null;
	private Label m_typeK_line = null;
	private Label m_typeK_total = null;
	private Button m_onTop_check = null;
	private Button m_typeA_checkSev = null;
	private Button m_typeK_checkSev = null;
	private Group m_typeA_grp = null;
	private Group m_typeK_grp = null;
	
	/**
	 * Used only for the on-top checkbox; the severity checkboxes are made with local
	 * GUIDisplayElements instances.
	 */
	private GUIDisplayElements m_gde = null;
	/**
	 * Type tags stored on each viewer under TV_TYPE and compared in displayEvent and
	 * mouseDoubleClick.
	 */
	private static String AV = "AV";
	private static String KPI = "KPI";
	
	//save the state of severity checkboxes
	private boolean m_AV_displayUnknown = false;
	/**
	 * The AV flags and the KPI flags below start with unknown and normal hidden; their order
	 * (unknown, normal, warning, minor, major, critical, AV then KPI) is the same twelve-slot
	 * order the factory reads and widgetSelected writes.
	 */
	private boolean m_AV_displayNormal = false;
	private boolean m_AV_displayWarning = true;
	private boolean m_AV_displayMinor = true;
	private boolean m_AV_displayMajor = true;
	private boolean m_AV_displayCritical = true;
	
	private boolean m_KPI_displayUnknown = false;
	private boolean m_KPI_displayNormal = false;
	private boolean m_KPI_displayWarning = true;
	private boolean m_KPI_displayMinor = true;
	private boolean m_KPI_displayMajor = true;
	private boolean m_KPI_displayCritical = true;
	
	/**
	 * Data keys for the twelve severity checkboxes; widgetSelected matches the clicked button's
	 * data against them with equals to pick which flag to set.
	 */
	private static String m_AV_unknown = "m_AV_unknown";
	private static String m_AV_normal = "m_AV_normal";
	private static String m_AV_warning = "m_AV_warning";
	private static String m_AV_minor = "m_AV_minor";
	private static String m_AV_major = "m_AV_major";
	private static String m_AV_critical = "m_AV_critical";
	private static String m_KPI_unknown = "m_KPI_unknown";
	private static String m_KPI_normal = "m_KPI_normal";
	private static String m_KPI_warning = "m_KPI_warning";
	private static String m_KPI_minor = "m_KPI_minor";
	private static String m_KPI_major = "m_KPI_major";
	private static String m_KPI_critical = "m_KPI_critical";
	
	public static String TV_TYPE = "TV_TYPE";
	
	/**
	 * The one live dialog; getHotSpotDialog2 hands it out again while its shell is undisposed.
	 */
	private static HotSpotDialog2 m_instance = null;
	
	/**
	 * Number of status columns created after the two fixed columns, so each table has
	 * m_maxColCount + 2 columns; refresh addresses columns up to the provider's max element count
	 * + 1, which therefore must not exceed this value or getColumn throws.
	 */
	public int m_maxColCount = 100;
	/**
	 * Status column count applied at the last refresh of each table, so the next refresh only
	 * widens or hides the difference.
	 */
	private int m_maxElemTypeA_remember  = 0;
	private int m_maxElemTypeK_remember  = 0;
	
	
	/**
	 * Instances come only from getHotSpotDialog2.
	 */
	private HotSpotDialog2()
	{
	}

	/**
	 * Returns the existing instance unchanged (all arguments ignored) while its shell is alive;
	 * otherwise builds a new shell, applies the flags and fills the content. The shell's parent is
	 * the display's active shell, not parentShell, and Display.getCurrent() is only non-null on
	 * the UI thread, so this must run there. A non-null list must hold at least twelve non-null
	 * Booleans in the field order, or get/booleanValue throws; null keeps the defaults.
	 */
	public static synchronized HotSpotDialog2 getHotSpotDialog2(Shell parentShell, boolean isOnTOP, List<Boolean> list) 
	{
		if (m_instance != null  
			&& m_instance.m_shell != null
			&& m_instance.m_shell.isDisposed() == false) 
		{	
			return m_instance;
		}
		
		m_instance = new HotSpotDialog2();
		int style = 1265;
		// ON_TOP is added only when requested; because the style cannot change afterwards,
		// switching it later goes through a full rebuild in widgetSelected.
		if ( isOnTOP) style |= SWT.ON_TOP;
		
		m_instance.m_shell = new Shell(Display.getCurrent().getActiveShell(), style );
		m_instance.m_shell.setLayout( new GridLayout(1, false ) );
		m_instance.m_shell.setSize(760, 460);
		m_instance.m_shell.setText( " HotSpot" );
		m_instance.m_shell.setImage(BMUI.IMAGE_HOTSPOT);
		m_instance.m_shell.setBackground(BMUI.color_grey);
		m_instance.m_parentshell = parentShell;
		m_instance.m_shell.addShellListener(m_instance);
		m_instance.m_isOnTOP = isOnTOP;
		if (list != null) 
		{
			m_instance.m_AV_displayUnknown = list.get(0).booleanValue();
			m_instance.m_AV_displayNormal = list.get(1).booleanValue();
			m_instance.m_AV_displayWarning = list.get(2).booleanValue();
			m_instance.m_AV_displayMinor = list.get(3).booleanValue();
			m_instance.m_AV_displayMajor = list.get(4).booleanValue();
			m_instance.m_AV_displayCritical = list.get(5).booleanValue();
			m_instance.m_KPI_displayUnknown = list.get(6).booleanValue();
			m_instance.m_KPI_displayNormal = list.get(7).booleanValue();
			m_instance.m_KPI_displayWarning = list.get(8).booleanValue();
			m_instance.m_KPI_displayMinor = list.get(9).booleanValue();
			m_instance.m_KPI_displayMajor = list.get(10).booleanValue();
			m_instance.m_KPI_displayCritical = list.get(11).booleanValue();
		}
		 
		// This FormLayout replaces the grid layout set above, and createDialogArea attaches the
		// sash with FormData, which only a FormLayout reads.
		m_instance.m_shell.setLayout(new FormLayout());
		
		RTLogger.print( 4, "Hotspot open 1.0" );
		// Content is built and filled here, but the shell stays hidden until the caller calls
		// open().
		m_instance.createDialogArea( m_instance.m_shell );
		
		return m_instance;
	}
	
	/**
	 * Creates the sash children in order, which also sets their left-to-right order: the charts
	 * pane, then the AV column, then the KPI column. refresh() runs last because both tables are
	 * still empty when they are created. Returns the parent it was given.
	 */
	protected Control createDialogArea(Composite parent) 
	{
		m_gde = new GUIDisplayElements();
		m_sashForm = new SashForm(parent, SWT.HORIZONTAL);
		m_sashForm.setLayout(new FillLayout());
	    
		// Attaches the sash 1 px inside every edge of the shell; width and height are set on the
		// same FormData object after it was attached, so they still count as its size hint.
		FormData formFill = new FormData();   
		formFill.top = new FormAttachment(0, 1);
		formFill.left = new FormAttachment(0, 1);
		formFill.bottom = new FormAttachment(100, -1);
		formFill.right = new FormAttachment(100, -1);
		m_sashForm.setLayoutData(formFill);
		formFill.width = 1000;
		formFill.height = 650;
		
	    m_sc = new ScrolledComposite( m_sashForm, SWT.H_SCROLL | SWT.V_SCROLL );					   
	    m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal( true);
		m_sc.setExpandVertical( true );
		m_sc.setLayout(new GridLayout() );
 
		// Holds the four label and chart pairs plus the on-top row, one per grid row.
		m_chartsLeft = new Composite( m_sc, SWT.BORDER );                        				
        GridLayout gl = new GridLayout(1, false );         
        m_chartsLeft.setLayout( gl );        
        m_chartsLeft.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
        m_chartsLeft.setBackground(BMUI.color_white);
        
        // Errors while building the charts are logged so the two status tables below are still
        // created.
        try
    	{
        	createDialogContent( m_chartsLeft );
    	}
	    catch(final Throwable t)
	    {
	    	RTLogger.print( 5, "Hotspot chart creation failed: " + t );
	    	// createDialogContent registers the dialog only at its end, so a failure before that
	    	// point would skip registration; registering here keeps event refreshes coming.
	    	Repository.getEventProvider().registerRefreshable(this, true);
	    }
        m_sc.setContent( m_chartsLeft );
        // The minimum size comes from the content's preferred size, so the pane shows scrollbars
        // once the sash makes it smaller than that.
        m_sc.setMinSize( m_chartsLeft.computeSize(SWT.DEFAULT, SWT.DEFAULT, true ) );
 
        //create Type A table
        long start = System.currentTimeMillis();
        getTypeAStatus( m_sashForm );
        RTLogger.print( 6, "Hotspot createTable A takes: " + (System.currentTimeMillis() - start ) + "ms" );
        
        //create Type K table
        start = System.currentTimeMillis();
        getTypeKStatus( m_sashForm );
        RTLogger.print( 6, "Hotspot createTable K takes: " + (System.currentTimeMillis() - start) + "ms" );
        
        //finally fill the charts and both tables
        start = (System.currentTimeMillis());
		refresh();
		RTLogger.print( 6, "Hotspot initial setInput of both tables takes: " + (System.currentTimeMillis() - start) + "ms" );
		
		return parent;
	}
	
	/**
	 * Adds four titled charts, then the on-top checkbox row, and registers the dialog for
	 * refreshes last. The same GridData object is given to all four charts, so each gets a 100 px
	 * height hint and fills horizontally. m_top5_label is reassigned for every title, so the field
	 * ends up holding only the last one.
	 */
	public void createDialogContent( Composite parent )
	{
		// line 1*********************************
		m_top5_label = new Label(parent, SWT.NONE );
		m_top5_label.setText("top 5 hosts");
		m_top5_label.setBackground(BMUI.color_white);
		m_top5_label.setFont(BMUI.font_arial8_bold);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL );
		gridData.heightHint = 100;
		// Each get*Chart call also refreshes its dataset, so the chart starts with current data.
		Composite hosts = getHostsChart( parent );
		hosts.setLayoutData(gridData);	
		
		// line 2*********************************
		m_top5_label = new Label(parent, SWT.NONE );
		m_top5_label.setBackground(BMUI.color_white);
		m_top5_label.setText("top 5 applications");		
		m_top5_label.setFont(BMUI.font_arial8_bold);
		Composite apps = getAppsChart( parent );
        apps.setLayoutData(gridData);	
		       
		// line 3*********************************
		m_top5_label = new Label(parent, SWT.NONE );
		m_top5_label.setBackground(BMUI.color_white);
		m_top5_label.setText("top 5 objects");
		m_top5_label.setFont(BMUI.font_arial8_bold);
		Composite objs = getObjectsChart( parent );
        objs.setLayoutData(gridData);
        
        // line 4*********************************
		m_top5_label = new Label(parent, SWT.NONE );
		m_top5_label.setText("top 5 groups");
		m_top5_label.setBackground(BMUI.color_white);
		m_top5_label.setFont(BMUI.font_arial8_bold);
		Composite mgs = getMsgGrpsChart( parent );
        mgs.setLayoutData(gridData);
		
        // line 5*********************************
		m_comp_cairo = new Composite(parent, SWT.NONE);
		m_comp_cairo.setBackground(BMUI.color_white);
		m_comp_cairo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BOTTOM, true, true, 1, 1));
		m_comp_cairo.setLayout(new GridLayout(3, false));
		
		// The checkbox gets ONTOP as its data and this dialog as its listener, which is how
		// widgetSelected recognises it.
		Button check = m_gde.addCheckbox(m_comp_cairo, ONTOP, "Always on top", m_isOnTOP, this);
		check.setBackground(BMUI.color_white);

		Repository.getEventProvider().registerRefreshable(this, true);
	}
		
	/**
	 * Builds the AV column top to bottom: title, separator line, scrolled area holding the table,
	 * host count label, and a group of six severity checkboxes. The children must be created in
	 * this order because the one-column grid places them in creation order.
	 */
	public void getTypeAStatus( Composite parent )
	{
		m_typeA_mainComp = new Composite(parent, SWT.NONE);
		m_typeA_mainComp.setLayout(new GridLayout(1, false));
		m_typeA_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		m_typeA_mainComp.setBackground(BMUI.color_light_yellow);

		m_typeA_l1 = new Label(m_typeA_mainComp, SWT.NONE);
		m_typeA_l1.setText("Availability Matrix");
		m_typeA_l1.setFont(BMUI.font_arial8_bold);
		m_typeA_l1.setBackground(BMUI.color_light_yellow);
		
		m_typeA_line = new Label(m_typeA_mainComp, 259 );
		m_typeA_line.setForeground(BMUI.color_darkGrey2);
		m_typeA_line.setLayoutData(new GridData(
			SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		//created the scrolledComposite to allow
		//a scrollbar when the matrix gets greater than the comp.
		m_sc_A = new ScrolledComposite( m_typeA_mainComp, SWT.V_SCROLL | SWT.H_SCROLL | SWT.VIRTUAL );
		m_sc_A.setAlwaysShowScrollBars(false);
		m_sc_A.setExpandHorizontal( true);
		m_sc_A.setExpandVertical( true );
		
		GridLayout gridLayout = new GridLayout(1, false );
		gridLayout.verticalSpacing = 1;
		gridLayout.horizontalSpacing = 1;
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 1;
		m_sc_A.setLayout( gridLayout);
        m_sc_A.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );
        
		m_availabilityComp = new Composite( m_sc_A, SWT.NONE );
		m_availabilityComp.setLayout( gridLayout );
		m_availabilityComp.setLayoutData(
			new GridData(SWT.FILL, SWT.TOP, true, false));
		m_availabilityComp.setBackground(BMUI.color_light_yellow);
        
		m_sc_A.setContent( m_availabilityComp );
		m_sc_A.setMinSize( m_availabilityComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true ) );
    
		
		createTypeAStatusTable(m_availabilityComp);
		
		m_typeA_total = new Label(m_typeA_mainComp, SWT.NONE);
		// The table has no input yet, so this shows " 0 hosts" until refresh() rewrites it with
		// the real row count.
		int hostCount = m_typeA_table.getItemCount();
		m_typeA_total.setText(" " + hostCount + ((hostCount == 1 ? TOTAL_HOST : TOTAL_HOSTS)));
		m_typeA_total.setFont(BMUI.font_arial7_bold);
		m_typeA_total.setBackground(BMUI.color_light_yellow);
		m_typeA_total.setLayoutData(new GridData(
			SWT.FILL, SWT.TOP, true, false));
		
		m_typeA_grp = new Group(m_typeA_mainComp, SWT.NONE);
		m_typeA_grp.setText(" Select Severity: ");
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false);
		gridData.verticalIndent = 10;
		m_typeA_grp.setLayoutData(gridData);
		m_typeA_grp.setLayout(new GridLayout(3, false));
		m_typeA_grp.setBackground( BMUI.color_light_yellow);
		m_typeA_grp.setForeground(BMUI.defaultForeground );
		
		// Each checkbox carries its key string as data and this dialog as its listener, and starts
		// from the current flag, so a rebuilt dialog shows the states that were saved.
		// m_typeA_checkSev ends up holding only the last checkbox.
		GUIDisplayElements gde = new GUIDisplayElements();
		m_typeA_checkSev = gde.addCheckbox(m_typeA_grp, HotSpotDialog2.m_AV_unknown, "unknown", m_AV_displayUnknown, 
		 					1, 1, 1,  BMUI.IMAGE_UNKNOWN, this );
		m_typeA_checkSev.setBackground(BMUI.color_light_yellow);
		m_typeA_checkSev = gde.addCheckbox(m_typeA_grp, HotSpotDialog2.m_AV_normal, "normal", m_AV_displayNormal, 
							1,  1, 1,  BMUI.IMAGE_NORMAL, this );
		m_typeA_checkSev.setBackground( BMUI.color_light_yellow);
		m_typeA_checkSev = gde.addCheckbox(m_typeA_grp, HotSpotDialog2.m_AV_warning, "warning", m_AV_displayWarning, 
								1,  1, 1,  BMUI.IMAGE_WARNING, this );
		m_typeA_checkSev.setBackground( BMUI.color_light_yellow );
		m_typeA_checkSev = gde.addCheckbox(m_typeA_grp, HotSpotDialog2.m_AV_minor, "minor", m_AV_displayMinor, 
				1,  1, 1,  BMUI.IMAGE_MINOR, this );
		m_typeA_checkSev.setBackground( BMUI.color_light_yellow );
		m_typeA_checkSev = gde.addCheckbox(m_typeA_grp, HotSpotDialog2.m_AV_major, "major", m_AV_displayMajor, 
				1,  1, 1,  BMUI.IMAGE_MAJOR, this );
		m_typeA_checkSev.setBackground( BMUI.color_light_yellow );
		m_typeA_checkSev = gde.addCheckbox(m_typeA_grp, HotSpotDialog2.m_AV_critical, "critical", m_AV_displayCritical, 
				1,  1, 1,  BMUI.IMAGE_CRITICAL, this );	
		m_typeA_checkSev.setBackground( BMUI.color_light_yellow );	
	}
	
	/**
	 * Column 0 is hidden (width 0), column 1 is the 130 px name column, and m_maxColCount status
	 * columns follow at width 0 until refresh widens the used ones to 20 px. Hovering shows a
	 * hand-made tooltip shell instead of the table's own tooltip.
	 */
	public void createTypeAStatusTable( Composite parent)
	{	
		m_typeA_table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
		m_typeA_table.setHeaderVisible(false);
		m_typeA_table.setLinesVisible(false);
		m_typeA_table.setBackground(BMUI.color_light_yellow);
		GridData gdData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdData.widthHint = 300;
		gdData.heightHint = 500 ;
		m_typeA_table.setLayoutData(gdData);
		m_typeA_table.addMouseListener( this );
		
		m_tv_typeA = new TableViewer( m_typeA_table );
		// Tags the viewer as the AV matrix; the provider receives the viewer in its constructor.
		m_tv_typeA.setData(TV_TYPE, AV);
		m_tableProvider_typeA = new HotspotTableProvider(this, m_tv_typeA);
		m_tv_typeA.setContentProvider(m_tableProvider_typeA);
		m_tv_typeA.setLabelProvider( m_tableProvider_typeA);
				
		final TableColumn col1 = new TableColumn(m_typeA_table, SWT.LEFT);
		col1.setWidth(0);
				
		final TableColumn col2 = new TableColumn(m_typeA_table, SWT.LEFT);
		col2.setWidth(130);
		for (int i=0; i < m_maxColCount; i++)
		{
			final TableColumn col = new TableColumn(m_typeA_table, SWT.LEFT);
			col.setWidth(0);
			col.setAlignment(SWT.LEFT);
		} 
		
		m_typeA_table.setToolTipText("");
		
		// Handles clicks and exits on the tooltip label. A click selects the row the tooltip
		// belongs to and sends the table a Selection event carrying that item. The case then falls
		// through so the tooltip also closes. A plain mouse exit only closes it.
		Listener labelListener = new Listener () 
		{
			public void handleEvent (Event event) 
			{
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch (event.type) 
				{
					case SWT.MouseDown:
						Event e = new Event ();
						e.item = (TableItem) label.getData("_TABLEITEM");
						//Select the item that was clicked in the parent table
						m_typeA_table.setSelection(new TableItem [] {(TableItem) e.item});
						m_typeA_table.notifyListeners(SWT.Selection, e);
						//no break: fall through to close the tip as well.
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};
		
	// Keeps at most one tooltip shell in its own fields. Any key press or mouse move over the
	// table closes it, and a hover opens a new one for the cell under the pointer.
	Listener tableListener = new Listener () {
		Shell tooltip_shell = null;
		Label label = null;
		public void handleEvent (Event event) 
		{
			switch (event.type) 
			{
				case SWT.KeyDown:
				case SWT.Dispose:
				{
					if (tooltip_shell == null) break;
					tooltip_shell.dispose ();
					tooltip_shell = null;
					label = null;
					break;
				}
				case SWT.MouseMove:
				{
					if (tooltip_shell == null) break;
					tooltip_shell.dispose ();
					tooltip_shell = null;
					label = null;
					break;
				}
				case SWT.MouseHover: 
				{
					// The row is looked up at x = 5 so it is found whatever column the pointer is
					// over; the column is worked out separately from the column widths because
					// getItem(Point) only gives the row.
					TableItem item = m_typeA_table.getItem (new Point (5, event.y));
					
					int columnIndex = getColumnIndex( m_typeA_table, event.x );
					if (item == null)
					{
						return;
					}
					String tooltip = null;
					// Column 1 shows the row's address; a status column n shows entry n - 2 of the
					// row's tooltip map, so a hover over column 4 reads key 2. Column 0, or -1 for
					// a point past the last column, gives no tooltip.
					if( item != null && columnIndex == 1)
					{
						HotspotTableProvider.HotspotTableObject to = 
							(HotspotTableProvider.HotspotTableObject) item.getData();
						tooltip = to.getIPAddress();					
					}
					else if( item != null && columnIndex > 1)
					{
						HotspotTableProvider.HotspotTableObject to = (HotspotTableProvider.HotspotTableObject) item.getData();
						TreeMap<Integer, List<Object>> statusList = to.getStatusTooltipList();
						// The size check keeps the index within the number of entries; the lookup
						// relies on the map's keys running 0, 1, 2, … without gaps.
						if( statusList != null && (columnIndex-2) < statusList.size() )
						{
							List<Object> list = statusList.get( columnIndex-2 );
								// Slot 1 of an entry holds the tooltip text; slot 0 holds the
								// EventStatus that mouseDoubleClick reads.
								tooltip = (String) list.get(1);
						}
					}
					if (tooltip == null)
					{
						return;
					}
					// Any tooltip still open is disposed first, so only one exists at a time.
					if( tooltip_shell != null && !tooltip_shell.isDisposed() )
					{
						tooltip_shell.dispose();
					}
					tooltip_shell = new Shell (m_shell, SWT.ON_TOP |
								SWT.TOOL);
					tooltip_shell.setLayout(new FillLayout ());
					label = new Label (tooltip_shell, SWT.NONE);
					label.setForeground(m_shell.getDisplay ().getSystemColor
								(SWT.COLOR_INFO_FOREGROUND));
					label.setBackground(m_shell.getDisplay ().getSystemColor
								(SWT.COLOR_INFO_BACKGROUND));
					label.setData ("_TABLEITEM", item);
					label.setText(tooltip);
					label.addListener(SWT.MouseExit, labelListener);
					label.addListener(SWT.MouseDown, labelListener);
					// The tooltip is sized to its text and placed 10 px right of the pointer and
					// 10 px below the row's top edge; toDisplay turns the row's table coordinates
					// into screen coordinates.
					Point size = tooltip_shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					Rectangle rect = item.getBounds(0);
					Point pt = m_typeA_table.toDisplay(rect.x, rect.y);
					tooltip_shell.setBounds(pt.x+event.x+10, pt.y + 10, size.x, size.y);
					tooltip_shell.setVisible(true);
					break;
				}
			}
		}
	};
	// Only these three events are registered, so this listener never sees a Dispose event.
	m_typeA_table.addListener(SWT.KeyDown, tableListener);
	m_typeA_table.addListener(SWT.MouseMove, tableListener);
	m_typeA_table.addListener(SWT.MouseHover, tableListener);
	
	}
	
	/**
	 * Mirrors getTypeAStatus for the KPI matrix, with a white background and the KPI checkbox keys
	 * and flags; a layout change to one column usually needs the same change in the other.
	 */
	public void getTypeKStatus( Composite parent )
	{
		m_typeK_mainComp = new Composite(parent, SWT.NONE);
		m_typeK_mainComp.setLayout(new GridLayout(1, false));
		m_typeK_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		m_typeK_mainComp.setBackground(BMUI.color_white);

		m_typeK_l1 = new Label(m_typeK_mainComp, SWT.NONE);
		m_typeK_l1.setText("KPI Matrix");
		m_typeK_l1.setFont(BMUI.font_arial8_bold);
		m_typeK_l1.setBackground(BMUI.color_white);

		m_typeK_line = new Label(m_typeK_mainComp, SWT.SEPARATOR+SWT.HORIZONTAL );
		m_typeK_line.setForeground(BMUI.color_darkGrey2);
		m_typeK_line.setLayoutData(new GridData(
			SWT.FILL, SWT.TOP, true, false, 1, 1));

		//created the scrolledComposite to allow
		//a scrollbar when the matrix gets greater than the comp.
		m_sc_K = new ScrolledComposite( m_typeK_mainComp, SWT.V_SCROLL | SWT.H_SCROLL );
		m_sc_K.setAlwaysShowScrollBars(false);
		m_sc_K.setExpandHorizontal( true);
		m_sc_K.setExpandVertical( true );
		
		GridLayout gridLayout = new GridLayout(1, false );
		gridLayout.verticalSpacing = 1;
		gridLayout.horizontalSpacing = 1;
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 1;
		m_sc_K.setLayout( gridLayout);
		m_sc_K.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
        
		// Unlike the AV content composite, this one also fills vertically.
		m_kpi_comp = new Composite( m_sc_K, SWT.NONE );
		m_kpi_comp.setLayout( gridLayout );
		m_kpi_comp.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );
		m_kpi_comp.setBackground(BMUI.color_white);
 
		
		m_sc_K.setContent( m_kpi_comp );
		m_sc_K.setMinSize( m_kpi_comp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true ) );
        
		createTypeKStatusTable(m_kpi_comp);
		
		m_typeK_total = new Label(m_typeK_mainComp, SWT.NONE);
		int hostCount = m_typeK_table.getItemCount();
		m_typeK_total.setText(" " + hostCount + ((hostCount == 1 ? TOTAL_HOST : TOTAL_HOSTS)));
		m_typeK_total.setFont(BMUI.font_arial7_bold);
		m_typeK_total.setBackground(BMUI.color_white);
		m_typeK_total.setLayoutData(new GridData(
			SWT.FILL, SWT.TOP, true, false));
		
		m_typeK_grp = new Group(m_typeK_mainComp, SWT.NONE);
		m_typeK_grp.setText(" Select Severity: ");
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false);
		gridData.verticalIndent = 10;
		m_typeK_grp.setLayoutData(gridData);
		m_typeK_grp.setLayout(new GridLayout(3, false));
		m_typeK_grp.setBackground(BMUI.color_white);
		
		GUIDisplayElements gde = new GUIDisplayElements();
		m_typeK_checkSev = gde.addCheckbox(m_typeK_grp, HotSpotDialog2.m_KPI_unknown, "unknown", m_KPI_displayUnknown, 
		 					1, 1, 1,  BMUI.IMAGE_UNKNOWN, this );
		m_typeK_checkSev.setBackground( BMUI.color_white );
		m_typeK_checkSev = gde.addCheckbox(m_typeK_grp, HotSpotDialog2.m_KPI_normal, "normal", m_KPI_displayNormal, 
							1,  1, 1,  BMUI.IMAGE_NORMAL, this );
		m_typeK_checkSev.setBackground( BMUI.color_white );
		m_typeK_checkSev = gde.addCheckbox(m_typeK_grp, HotSpotDialog2.m_KPI_warning, "warning", m_KPI_displayWarning, 
								1,  1, 1,  BMUI.IMAGE_WARNING, this );
		m_typeK_checkSev.setBackground( BMUI.color_white );
		m_typeK_checkSev = gde.addCheckbox(m_typeK_grp, HotSpotDialog2.m_KPI_minor, "minor", m_KPI_displayMinor, 
				1,  1, 1,  BMUI.IMAGE_MINOR, this );
		m_typeK_checkSev.setBackground( BMUI.color_white );
		m_typeK_checkSev = gde.addCheckbox(m_typeK_grp, HotSpotDialog2.m_KPI_major, "major", m_KPI_displayMajor, 
				1,  1, 1,  BMUI.IMAGE_MAJOR, this );
		m_typeK_checkSev.setBackground( BMUI.color_white );
		m_typeK_checkSev = gde.addCheckbox(m_typeK_grp, HotSpotDialog2.m_KPI_critical, "critical", m_KPI_displayCritical, 
				1,  1, 1,  BMUI.IMAGE_CRITICAL, this );	
		m_typeK_checkSev.setBackground( BMUI.color_white );
	}
	
	/**
	 * Same column scheme, click handling and tooltip handling as createTypeAStatusTable, but
	 * working on the KPI table and viewer.
	 */
	public void createTypeKStatusTable( final Composite parent)
	{	
		m_typeK_table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
		m_typeK_table.setHeaderVisible(false);
		m_typeK_table.setLinesVisible(false);
		m_typeK_table.setBackground(BMUI.color_white);
		GridData gdData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdData.widthHint = 300 ;
		gdData.heightHint = 500 ;
		m_typeK_table.setLayoutData(gdData);
		m_typeK_table.addMouseListener( this );
		
		m_tv_typeK = new TableViewer(m_typeK_table);
		// Tags the viewer as the KPI matrix.
		m_tv_typeK.setData(TV_TYPE, KPI);
		m_tableProvider_typeK = new HotspotTableProvider(this, m_tv_typeK);
		m_tv_typeK.setContentProvider(m_tableProvider_typeK);
		m_tv_typeK.setLabelProvider(m_tableProvider_typeK);
		
		final TableColumn col1 = new TableColumn(m_typeK_table, SWT.LEFT);
		col1.setWidth(0);
		
		final TableColumn col2 = new TableColumn(m_typeK_table, SWT.LEFT);
		col2.setWidth(130);
		for (int i=0; i < m_maxColCount; i++) 
		{
			final TableColumn col = new TableColumn(m_typeK_table, SWT.LEFT);
			col.setWidth(0);
			col.setAlignment(SWT.LEFT);
		}
		
		m_typeK_table.setToolTipText("");
		
		// Works the same as the AV tooltip label listener: a click selects and announces the row,
		// then falls through to close the tooltip.
		Listener labelListener = new Listener () 
		{
			public void handleEvent (Event event) 
			{
				Label label = (Label) event.widget;
				Shell shell = label.getShell();
				switch (event.type) 
				{
					case SWT.MouseDown:
						Event e = new Event ();
						e.item = (TableItem) label.getData("_TABLEITEM");
						//Select the item that was clicked in the parent table
						m_typeK_table.setSelection(new TableItem [] {(TableItem) e.item});
						m_typeK_table.notifyListeners(SWT.Selection, e);
						//no break: fall through to close the tip as well.
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};
		
	// Holds a single tooltip shell for the KPI table, as the AV listener does.
	Listener tableListener = new Listener () 
	{
		Shell tooltip_shell = null;
		Label label = null;
		public void handleEvent (Event event) 
		{
			switch (event.type) 
			{
				case SWT.KeyDown:
				case SWT.Dispose:
				{
					if (tooltip_shell == null) break;
					tooltip_shell.dispose ();
					tooltip_shell = null;
					label = null;
					break;
				}
				case SWT.MouseMove:
				{
					if (tooltip_shell == null) break;
					tooltip_shell.dispose ();
					tooltip_shell = null;
					label = null;
					break;
				}
				case SWT.MouseHover: 
				{
					// The row is looked up at a fixed x so the lookup does not depend on which
					// column is hovered.
					TableItem item = m_typeK_table.getItem (new Point (5, event.y));
					int columnIndex = getColumnIndex( m_typeK_table, event.x );
					if (item == null) 
					{
						return;
					}
					String tooltip = null;
					// Column 1 is the name column and shows the address; status entries are
					// looked up with an offset of 2.
					if( item != null && columnIndex == 1)
					{
						HotspotTableProvider.HotspotTableObject to = 
							(HotspotTableProvider.HotspotTableObject) item.getData();
						tooltip = to.getIPAddress();					
					}
					else if( item != null && columnIndex > 1)
					{
						HotspotTableProvider.HotspotTableObject to = (HotspotTableProvider.HotspotTableObject) item.getData();
						TreeMap<Integer, List<Object>> statusList = to.getStatusTooltipList();
						// Bounded by the number of status entries, as in the AV table.
						if( statusList != null && (columnIndex-2) < statusList.size() )
						{
							List<Object> list = statusList.get( columnIndex-2 );
								tooltip = (String) list.get(1);
						}
					}
					if (tooltip == null)
					{
						return;
					}
					if( tooltip_shell != null && !tooltip_shell.isDisposed() )
					{
						tooltip_shell.dispose();
					}
					tooltip_shell = new Shell (m_shell, SWT.ON_TOP |
								SWT.TOOL);
					tooltip_shell.setLayout(new FillLayout ());
					label = new Label (tooltip_shell, SWT.NONE);
					label.setForeground(m_shell.getDisplay ().getSystemColor
								(SWT.COLOR_INFO_FOREGROUND));
					label.setBackground(m_shell.getDisplay ().getSystemColor
								(SWT.COLOR_INFO_BACKGROUND));
					label.setData ("_TABLEITEM", item);
					label.setText(tooltip);
					label.addListener(SWT.MouseExit, labelListener);
					label.addListener(SWT.MouseDown, labelListener);
					Point size = tooltip_shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					Rectangle rect = item.getBounds(0);
					Point pt = m_typeK_table.toDisplay(rect.x, rect.y);
					tooltip_shell.setBounds(pt.x+event.x+10, pt.y + 10, size.x, size.y);
					tooltip_shell.setVisible(true);
					break;
				}
			}
		}
	};
	// Same three event registrations as the AV table.
	m_typeK_table.addListener(SWT.KeyDown, tableListener);
	m_typeK_table.addListener(SWT.MouseMove, tableListener);
	m_typeK_table.addListener(SWT.MouseHover, tableListener);
	}
	
	//returns whether an event of the given type passes the severity checkboxes
	public boolean displayEvent(String type, SEvent event )
	{
		// Returns true only when the type is exactly AV or KPI and that type's flag for the
		// event's severity is set; any other type, or a severity outside -6..5, returns false.
		boolean display = false;
		int severity = event.getSeverityInt();
		// For example, -1 becomes 5 and is checked against the critical flag, and -6 becomes 0
		// (unknown).
		if( severity < 0 ) severity = severity + 6; //map negative severities into 0..5
		switch( severity )
		{
			case 0:
				if( (type.equals(AV) && m_AV_displayUnknown) 
				|| (type.equals(KPI) && m_KPI_displayUnknown ))
				{ 
					display = true;
				} 
				break;
			case 1:
				if( (type.equals(AV) && m_AV_displayNormal) 
				|| (type.equals(KPI) && m_KPI_displayNormal) 
				)
				{
					display = true;
				}
				break;
			case 2:
				if( (type.equals(AV) && m_AV_displayWarning )
				|| (type.equals(KPI) && m_KPI_displayWarning ))
				{
					display = true;
				}
				break;
			case 3:
				if( (type.equals(AV) && m_AV_displayMinor )
				|| (type.equals(KPI) && m_KPI_displayMinor ))
				{
					display = true;
				}
				break;
			case 4:
				if( (type.equals(AV) && m_AV_displayMajor )
				|| (type.equals(KPI) && m_KPI_displayMajor ))
				{
					display = true;
				}
				break;
			case 5:
				if( (type.equals(AV) && m_AV_displayCritical )
				|| (type.equals(KPI) && m_KPI_displayCritical ))
				{
					display = true;
				}
				break;
		}
		return display;
	}
	
	/**
	 * Rebuilds the hosts dataset, then wraps the shared map in a new chart.
	 */
	public Composite getHostsChart( Composite parent )
	{
		refreshHostsDataset();
		return new HotSpotChart(parent, SWT.NONE, hostsDatasetN);
	}
	
	public Composite getAppsChart( Composite parent )
	{
		// The result is assigned back because refreshDataset creates the map on the first call.
		appsDatasetN = refreshDataset( appsDatasetN, Repository.getEventsSummary().getApplications() );
		return new HotSpotChart(parent, SWT.NONE, appsDatasetN);
	}
	
	public Composite getObjectsChart( Composite parent )
	{
		objectsDatasetN = refreshDataset(objectsDatasetN, Repository.getEventsSummary().getObjects());
		return new HotSpotChart(parent, SWT.NONE, objectsDatasetN);
	}
	
	public Composite getMsgGrpsChart( Composite parent )
	{
		msggrpsDatasetN = refreshDataset(msggrpsDatasetN, Repository.getEventsSummary().getMsgGrps());
		return new HotSpotChart(parent, SWT.NONE, msggrpsDatasetN);
	}
	
	/**
	 * Callback used by the event provider's refreshes; updates both tables.
	 */
	@Override
	public void refresh( )
	{
		refresh( true, true );	
	}

	/**
	 * All four chart datasets are always rebuilt, because they do not depend on the checkboxes;
	 * only the requested tables get new input. For each table, the status columns between the old
	 * and the new maximum count are shown (20 px) or hidden (0 px). Then the host count is updated
	 * and the first row is selected. The statements run in a fixed order: the old maximum is
	 * needed by the width loops, so it is overwritten only after them.
	 */
	public void refresh( boolean typeA, boolean typeK )
	{
		refreshHostsDataset(); //no changes based on checkbox selections
		appsDatasetN = refreshDataset( appsDatasetN, Repository.getEventsSummary().getApplications() );
		objectsDatasetN = refreshDataset(objectsDatasetN, Repository.getEventsSummary().getObjects());
		msggrpsDatasetN = refreshDataset(msggrpsDatasetN, Repository.getEventsSummary().getMsgGrps());
		
		if( typeA )
		{
			long start = System.currentTimeMillis();
			m_tv_typeA.setInput( m_tableProvider_typeA.getElements( null ) );
			int maxElements = m_tableProvider_typeA.getMaxElements();
			if( maxElements > m_maxElemTypeA_remember )
			{
				// Example: growing from 3 to 5 status entries widens columns 5 and 6, since status
				// entry k sits in column k + 2.
				for(int i= m_maxElemTypeA_remember + 2; i < maxElements + 2; i++)
				{
					final TableColumn col = m_typeA_table.getColumn(i);
					col.setWidth(20);
				}
			}
			else if( maxElements < m_maxElemTypeA_remember )
			{
				// Example: shrinking from 3 to 1 hides columns 3 and 4.
				for(int i= maxElements + 2; i < m_maxElemTypeA_remember + 2; i++)
				{
					final TableColumn col = m_typeA_table.getColumn(i);
					col.setWidth(0);
				}
			}
			RTLogger.print( 6, "Hotspot setInput A (refresh) takes: " + (System.currentTimeMillis() - start) + "ms");
			int hostCount = m_typeA_table.getItemCount();
			m_typeA_total.setText(" " + hostCount + ((hostCount==1 ? TOTAL_HOST : TOTAL_HOSTS)));
			m_maxElemTypeA_remember = maxElements;
			// Selecting index 0 on an empty table does nothing in SWT, so no row check is needed.
			m_typeA_table.setSelection(0);
		}
		if( typeK )
		{
			long start = (System.currentTimeMillis());
			m_tv_typeK.setInput( m_tableProvider_typeK.getElements( null ) );
			int maxElements = m_tableProvider_typeK.getMaxElements();
			if( maxElements > m_maxElemTypeK_remember )
			{
				for(int i= m_maxElemTypeK_remember + 2; i < maxElements + 2; i++)
				{
					final TableColumn col = m_typeK_table.getColumn(i);
					col.setWidth(20);
				}
			}
			else if( maxElements < m_maxElemTypeK_remember )
			{
				for(int i= maxElements + 2; i < m_maxElemTypeK_remember + 2; i++)
				{
					final TableColumn col = m_typeK_table.getColumn(i);
					col.setWidth(0);
				}
			}
			RTLogger.print( 6, "Hotspot setInput K (refresh) takes: " + (System.currentTimeMillis() - start) + "ms");
			int hostCount = m_typeK_table.getItemCount();
			m_typeK_total.setText(" " + hostCount + ((hostCount==1 ? TOTAL_HOST : TOTAL_HOSTS)));
			m_maxElemTypeK_remember = maxElements;
			m_typeK_table.setSelection(0);
		}
	}
	
	
	/**
	 * Ranks hosts for the hosts chart. Summary keys contain a host name before the first '►', and
	 * all entries of one host are merged. Each host scores 1,000,000 plus the counts from index 2
	 * onward. Keys are rebuilt as score►host in a TreeMap and read in reverse, so the highest
	 * scores come first, and the top five host → count list pairs are copied into hostsDatasetN.
	 */
	public void refreshHostsDataset()
	{
		
		HashMapArray<String, Integer> hosts = Repository.getEventsSummary().getHosts();
		
		TreeMap<String, List<Integer>> totalKey = new TreeMap<String, List<Integer>>();
		// keys look like host►id: combine all entries of the same host
		HashMap<String, Integer> temp = new HashMap<String, Integer>();
		Iterator<String> it = hosts.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			// The summary's list is copied because merged counts are written into the first list
			// kept for a host, which must not change the summary's own data.
			List<Integer> sevs = new ArrayList<Integer>( hosts.getArray( key ) );
			String [] arr = key.split("►");
			String hostName = arr[0];
			
			// The fixed 1,000,000 offset gives every score the same seven digits while the summed
			// counts stay below 9,000,000, so the string keys sort in numeric order. Example:
			// 1000009 sorts before 1000012, and reversing puts 1000012 first.
			int total = 1000000;
			// Counts at indices 0 and 1 are left out of the ranking score but stay in the list
			// passed to the chart.
			for(int i=2; i < sevs.size(); i++ )
			{
				total += sevs.get(i);
			}
			
			if( temp.containsKey(hostName))
			{
				Integer saved = temp.get( hostName );
				// The offset is subtracted once so a merged host carries it only once. Example:
				// sums 4 and 6 give 1000004 + 1000006 - 1000000 = 1000010.
				temp.put(hostName, (total + saved -1000000));
			}
			else
			{
				temp.put(hostName, total);
			}
			
			if( totalKey.containsKey(hostName) )
			{
				List<Integer> saved = totalKey.get(hostName);
				// Adds the first six counts of each further entry into the kept list, so every
				// host list needs at least six entries.
				for(int i=0; i < 6; i++)
				{
					saved.set( i, saved.get(i) + sevs.get(i));
				}
			}
			else
			{
				totalKey.put( hostName, sevs );
			}
		}
		
		Iterator<String> namesIT = temp.keySet().iterator();
		while( namesIT.hasNext() )
		{
			String hostN = namesIT.next();
			Integer total = temp.get(hostN);
			// Rekeys each host by its score; hosts with equal scores are both kept, because their
			// keys still differ by name, and they come out in reverse name order.
			List<Integer> saved = totalKey.remove(hostN);
			totalKey.put(total+"►"+hostN, saved);
		}
		
		
		List<String> al = new ArrayList<String>( totalKey.keySet() );
		Collections.reverse( al );
		Iterator<String> itT = al.iterator( );
		
		// The map is cleared rather than replaced, so a chart holding it keeps the same object.
		if( hostsDatasetN == null)
		{
			hostsDatasetN = new LinkedHashMap<String, List<Integer>>();
		}
		else
		{
			hostsDatasetN.clear();
		}
		
		// Only the first five keys, meaning the five highest scores, are used.
		int count = 5;
		while( itT.hasNext() && count > 0)
		{
			String total = itT.next();

			String host = total.split("►")[1];
			try 
			{
				List<Integer> sevs = totalKey.get(total);
				hostsDatasetN.put( host, sevs);
			} 
			catch (RuntimeException e) 
			{
				RTLogger.print(5, total, e);
			}
			
			count --;
		}
	}
	
	/**
	 * Ranks one summary map the same way as refreshDataset's hosts variant, but without merging:
	 * score = 1,000,000 + counts from index 2 on, key score►name, sorted and reversed, top five
	 * kept. The given map is cleared and refilled, or created if null, and returned, so callers
	 * must assign the result back. The count lists are stored as they come from the summary, not
	 * copied.
	 */
	public LinkedHashMap<String, List<Integer>> refreshDataset(
							LinkedHashMap<String, List<Integer>> appsDataset, 
							HashMapArray<String, Integer> array )
	{
		TreeMap<String, List<Integer>> totalKey = new TreeMap<String, List<Integer>>();
		Iterator<String> it = array.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			List<Integer> sevs = array.getArray( key );
			int total = 1000000;
			for(int i=2; i < sevs.size(); i++ )
			{
				total += sevs.get(i);
			}
			totalKey.put(total+"►"+key, sevs);
		}
		ArrayList<String> al = new ArrayList<String>( totalKey.keySet());
		Collections.reverse( al );
		Iterator<String> itT = al.iterator();

		if( appsDataset == null)
		{
			appsDataset = new LinkedHashMap<String, List<Integer>>();
		}
		else
		{
			appsDataset.clear();
		}
		int count = 5;
		while( itT.hasNext() && count > 0)
		{
			String total = itT.next();
			String []arr = total.split("►");
			// A key that splits into fewer than two parts is skipped but still uses one of the
			// five slots.
			if( arr.length < 2 )
			{
				count --;
				continue;
			}
			String appOrOther = arr[1];
			List<Integer> sevs = totalKey.get(total);
			appsDataset.put( appOrOther, sevs );
			count --;
		}
		return appsDataset;
	}
	
	public void open()
	{
	 	// pack resizes the shell to its preferred size, replacing the size set in the factory.
	 	m_shell.pack();
		m_shell.open();
	}
	
	public void widgetDefaultSelected(SelectionEvent e) 
	{
		
	}
	
	/**
	 * Handles only button clicks and dispatches on the button's data. The on-top checkbox triggers
	 * a full rebuild. Every severity checkbox stores its new state in the matching flag and
	 * refreshes only its own table: AV keys refresh the AV table and KPI keys the KPI table.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		if( e.getSource() instanceof Button )
		{
			Button b = (Button)e.getSource();
			String data = (String) b.getData( );
			
			long start = System.currentTimeMillis();
			if( data == ONTOP )
			{
				// The flags are saved in the twelve-slot order the factory reads back.
				List<Boolean> list = new ArrayList<Boolean>();
				list.add( m_AV_displayUnknown );
				list.add( m_AV_displayNormal );
				list.add( m_AV_displayWarning );
				list.add( m_AV_displayMinor );
				list.add( m_AV_displayMajor );
				list.add( m_AV_displayCritical );
				list.add( m_KPI_displayUnknown );
				list.add( m_KPI_displayNormal );
				list.add( m_KPI_displayWarning );
				list.add( m_KPI_displayMinor );
				list.add( m_KPI_displayMajor );
				list.add( m_KPI_displayCritical );
				// Unregistering first stops the event provider from refreshing widgets that are
				// about to be disposed.
				Repository.getEventProvider().unregisterRefreshable(this, true);
				// Clearing the singleton makes the factory build a new dialog rather than return
				// this one.
				m_instance = null;
				// The selection must be read before dispose, because the checkbox is disposed
				// together with the shell.
				boolean isOnTop = b.getSelection();
				
				m_shell.dispose();
				HotSpotDialog2 hsd = getHotSpotDialog2( m_parentshell, isOnTop, list );
				hsd.open();
			}
			else if( data.equals(m_AV_unknown)) 
			{
				m_AV_displayUnknown = b.getSelection();
				refresh(true, false);
			}
			else if( data.equals(m_AV_normal)) 
			{
				m_AV_displayNormal = b.getSelection();
				refresh(true, false);
			}
			else if( data.equals(m_AV_warning)) 
			{
				m_AV_displayWarning = b.getSelection();
				refresh(true, false);
			}
			else if( data.equals(m_AV_minor) )
			{
				m_AV_displayMinor = b.getSelection();
				refresh(true, false);
			}
			else if( data.equals(m_AV_major) )
			{
				m_AV_displayMajor = b.getSelection();
				refresh(true, false);
			}
			else if( data.equals(m_AV_critical) )
			{
				m_AV_displayCritical = b.getSelection();
				refresh(true, false);
			}
			else if( data.equals(m_KPI_unknown)) 
			{
				m_KPI_displayUnknown = b.getSelection();
				refresh(false, true);
			}
			else if( data.equals(m_KPI_normal)) 
			{
				m_KPI_displayNormal = b.getSelection();
				refresh(false, true);
			}
			else if( data.equals(m_KPI_warning)) 
			{
				m_KPI_displayWarning = b.getSelection();
				refresh(false, true);
			}
			else if( data.equals(m_KPI_minor) )
			{
				m_KPI_displayMinor = b.getSelection();
				refresh(false, true);
			}
			else if( data.equals(m_KPI_major) )
			{
				m_KPI_displayMajor = b.getSelection();
				refresh(false, true);
			}
			else if( data.equals(m_KPI_critical) )
			{
				m_KPI_displayCritical = b.getSelection();
				refresh(false, true);
			}
			RTLogger.print( 6, "Hotspot change severities takes: " + (System.currentTimeMillis() - start) + "ms");
		}
	}
	
	/**
	 * On a left-button double-click over a status cell, finds that cell's event and opens the
	 * messages view filtered to it. The title starts with "!" for an AV row or "^" for a KPI row,
	 * followed by host:application:object:monitor, skipping null parts. Example: an AV row for
	 * host h1, app db, object disk and monitor Availability gives "!h1:db:disk". An "Availability"
	 * monitor is left out of the title and passed on as null.
	 */
	public void mouseDoubleClick(MouseEvent e) 
	{
		if( e.button == 1 )
		{
			Table t = (Table)e.getSource();
			TableItem item = t.getItem (new Point (5, e.y));
			int columnIndex = getColumnIndex( t, e.x );
			if( columnIndex > 1 && item != null)
			{
				HotspotTableProvider.HotspotTableObject to = (HotspotTableProvider.HotspotTableObject) item.getData();
				Integer typeA = 0, typeK = 0;
				if( to.getType().equals(AV)) typeA = 1;
				else if( to.getType().equals(KPI)) typeK = 1;
				
				TreeMap<Integer, List<Object>> statusList = to.getStatusTooltipList();
				// Same column-to-entry offset as the tooltips: column n reads entry n - 2.
				if( statusList != null && (columnIndex-2) < statusList.size() )
				{
					EventStatus st;
					SEvent event;
					List<Object> list = statusList.get( columnIndex-2 );
					st = (EventStatus)list.get( 0 );
					event = Repository.getEventProvider().getEvent( st.m_id );
					String host = to.getIPAddress();
					String apps, obj, mon;
					apps = event.getApplication();
					obj = event.getObject();
					mon = event.getMonitor();
					String title = "";
					if( typeA.intValue() > 0) title = title+ "!" ;
					if( typeK.intValue() > 0 ) title = title + "^";
					if( host != null ) title = title + host;
					if( apps != null )	title = title + ":" + apps;
					if( obj != null ) title = title + ":" + obj;
					if( mon != null ) 
					{
						if( mon.equals("Availability") )
						{
							mon = null;
						}
						else
						{
							title = title + ":" + mon;	
						}
					}						
					MessagesView.showMessagesForHotSpot(title, host, apps, null, obj, mon, typeA, typeK );
				}
			}
		}	
	}
	
	public void mouseDown(MouseEvent e) 
	{
		
	}
	
	public void mouseUp(MouseEvent e) 
	{
		
	}

	/**
	 * Maps a pixel x to a column by adding up column widths from the left; column i covers
	 * start..start+width with both ends included, so a boundary pixel belongs to the earlier
	 * column. Returns -1 past the last column. Example with widths 0, 130, 20, 20: x = 0 gives
	 * column 0, x = 130 gives 1, x = 140 gives 2 (130..150), and x = 165 gives 3 (150..170).
	 */
	public int getColumnIndex(Table t, int position)
	{
		int colIndex = -1;
		int record = 1;
		int start = 0;
		int end = 0;
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		TableColumn[] colList = t.getColumns();

		for(int index=0; index < t.getColumnCount(); index++)
		{
			m.put( index, colList[index].getWidth() );
		}

		for(int index =0; index < m.size(); index++)
		{
			if(index > 0)
			{
				record = Integer.valueOf(m.get(index-1).toString());
				start = start + record;
			}
			record = Integer.valueOf(m.get(index).toString());
			end = record + start;
			if(position >= start && position <= end)
			{
				colIndex = index;
				break;
			}
		}
		return colIndex;
	}
	
	/**
	 * Disposes each stored widget and then the shell, each in its own try block, so a null field
	 * or an already disposed widget does not stop the rest.
	 */
	public void widgetDisposed(DisposeEvent e) 
	{
		try {	m_availabilityComp.dispose(); } catch (Throwable t) {} 
		try {	m_kpi_comp.dispose(); } catch (Throwable t) {} 
		try {	m_sashForm.dispose(); } catch (Throwable t) {} 
		try {	m_sc_A.dispose(); } catch (Throwable t) {} 
		try {	m_sc_K.dispose(); } catch (Throwable t) {}  
		try {	m_sc.dispose(); } catch (Throwable t) {}
		try {	m_chartsLeft.dispose(); } catch (Throwable t) {}  
		try {	m_comp1.dispose(); } catch (Throwable t) {}  
		try {	m_comp2.dispose(); } catch (Throwable t) {}  
		try {	m_comp_cairo.dispose(); } catch (Throwable t) {}  
		try {	m_typeA_mainComp.dispose(); } catch (Throwable t) {}  
		try {	m_typeA_row.dispose(); } catch (Throwable t) {}  
		try {	m_typeK_mainComp.dispose(); } catch (Throwable t) {}  
		try {	m_typeK_row.dispose(); } catch (Throwable t) {}  
		
		try {	m_top5_label.dispose(); } catch (Throwable t) {} 
		try {	m_label.dispose(); } catch (Throwable t) {} 
		try {	m_typeA_l1.dispose(); } catch (Throwable t) {} 
		try {	m_typeA_total.dispose(); } catch (Throwable t) {} 
		try {	m_typeA_l2.dispose(); } catch (Throwable t) {} 
		try {	m_typeA_line.dispose(); } catch (Throwable t) {}  
		try {	m_typeK_l1.dispose(); } catch (Throwable t) {} 
		try {	m_typeK_total.dispose(); } catch (Throwable t) {} 
		try {	m_typeK_l2.dispose(); } catch (Throwable t) {} 
		try {	m_typeK_line.dispose(); } catch (Throwable t) {}
		try {	m_onTop_check.dispose(); } catch (Throwable t) {} 
		try {	m_typeA_checkSev = null; } catch (Throwable t) {} 
		try {	m_typeK_checkSev.dispose(); } catch (Throwable t) {} 
		try {	m_typeA_grp.dispose(); } catch (Throwable t) {} 
		try {	m_typeK_grp.dispose(); } catch (Throwable t) {}
		
		try {	m_shell.dispose(); } catch (Throwable t) {} 
	}

	public void shellActivated(ShellEvent e) {
		// Raises the dialog above other shells whenever it is activated.
		m_shell.moveAbove(null);
	}

	public void shellClosed(ShellEvent e) 
	{
		// Unregisters before disposing so the event provider no longer calls refresh on this
		// dialog once its widgets are gone.
		Repository.getEventProvider().unregisterRefreshable(this, true);
		m_shell.dispose();
	}

	public void shellDeactivated(ShellEvent e) 
	{
	}

	public void shellDeiconified(ShellEvent e) 
	{
	}

	public void shellIconified(ShellEvent e) 
	{
	}
}
