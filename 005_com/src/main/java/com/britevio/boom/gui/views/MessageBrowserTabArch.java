/*
 * Shows archived events from the server in a tab: a table of events, a row of date controls and a
 * collapsible section of severity and text filters. The user picks a window that ends at finish
 * and reaches m_days back to start. Query then runs reload, which builds a filter string and
 * schedules an ScGetArchived command. While the command runs, a polling job pushes partial results
 * to the UI thread, and the command's post-process hook delivers the final result; both go through
 * processResult into the shared m_events set that the table reads as its content. createSummary
 * builds the controls once and afterwards only refreshes their labels, and the date labels turn
 * red when the window changes and blue again after a finished query.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventSorter;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.calendar.CalendarDialog;
import com.britevio.boom.gui.utils.calendar.SWTCalListener;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetArchived;
import com.britevio.shared.SEvent;
import com.britevio.shared.utils.ArchiveDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Acts as its own content provider, label provider and selection listener, so the table, the
 * buttons and the summary all read and write the same fields below.
 */
public class MessageBrowserTabArch extends MessageBrowserTab implements IStructuredContentProvider, ITableLabelProvider, SelectionListener{
	/**
	 * The four button labels below are also stored as each button's data, and widgetSelected tells
	 * the buttons apart by comparing that data by reference with these same constants.
	 */
	public static final String RESET = " Reset Date ";
	private static final String WORKING = "...WORKING...";
	public static final String REFRESH = " Query ";
	public static final String PREVIOUS = " < ";
	public static final String NEXT = " > ";
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000, so the default 7-day window spans
	 * 604,800,000 ms. Interval arithmetic multiplies an int day count by this long, so the product
	 * is computed as a long.
	 */
	public static long DAY = 24*60*60*1000;

	/**
	 * Formats start, finish and the archive's minimum server time for the date labels, to day
	 * precision only.
	 */
	public SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Events shown in the table; getElements returns an array of this set on each refresh. Because
	 * it is a HashSet, an event equal to one already held (by SEvent's equals) is kept once when a
	 * later result repeats it.
	 */
	protected Set<SEvent> m_events = new HashSet<SEvent>();
	/**
	 * Cleared by setNotSupported; once false, createSummary returns at once.
	 */
	boolean m_isSupported = true;

	/**
	 * Query window as epoch milliseconds, start the older bound and finish the newer; the
	 * constructor calls resetTime, which replaces these first values with midnight boundaries.
	 */
	protected long start = System.currentTimeMillis() - DAY, finish = System.currentTimeMillis();
	/**
	 * Window length in days, kept in step with the interval text box; start is derived from it as
	 * finish - m_days*DAY.
	 */
	protected int m_days = 7;
	
	protected Button m_next;
	protected Button m_prev;
	protected Button m_refresh; 
	protected Button m_home;
	protected Label m_total;
	protected Text m_intervalDays;
	protected Label m_startLabel, m_finishLabel;

	/**
	 * Filter string sent with the query, rebuilt from scratch by each reload.
	 */
	protected String m_filter = "";

	private Composite m_compRight;

	/**
	 * Count of archive records left beyond the window, as reported by the last finished query; -1
	 * means none has been reported and keeps the Rest label hidden.
	 */
	private int m_restRecords = -1;
	/**
	 * Oldest server time in the archive from the last finished query; stays -1, with its label
	 * hidden, until the server reports a positive value.
	 */
	private long m_minStime = -1;

	protected Label m_restInArchive;

	protected Label mMinStime;

	private Button m_CheckSevUnknown;
	private Button m_CheckSevNormal;
	private Button m_CheckSevWarning;
	private Button m_CheckSevMinor;
	private Button m_CheckSevMajor;
	private Button m_CheckSevCritical;
	
	private GUIDisplayElements m_gde = new GUIDisplayElements();
	
	private Text m_hostFilter;
	private Text m_agentFilter;
	private Text m_groupFilter;
	private Text m_applFilter;
	private Text m_objectFilter;
	private Text m_textFilter;
	
	/**
	 * Order matters: createTable runs before createSummary because createSummary reads the
	 * viewer's filters, and createSummary creates the filter fields that reload reads. The table
	 * stays disabled until the first result arrives.
	 */
	public MessageBrowserTabArch(IWorkbenchPartSite siteV, CTabFolder parent, int style, int position, String titleIfnecessary, boolean isActive) {
		super(parent, style);
		this.site = siteV;
		m_parent = parent;
		
		this.resetTime();
		
		m_top_composite = new Composite(parent, SWT.BORDER);
		m_top_composite.setLayout(new GridLayout(1, false));
		m_top_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, true, 1, 1));
		
		// Sorts by the SrvTime column, which createTable also marks as the table's sort column.
		m_eventSorter = new EventSorter("SrvTime", 1024);
		
		createTable(m_top_composite);
		tableViewer.getTable().setEnabled(false);
		createSummary();
		
		setControl(m_top_composite);
		setText("[Archived]");
		
		tab = this;
	}

	/**
	 * Sets a 7-day window whose finish is the coming midnight. Example: at any time on day N, the
	 * time fields are zeroed to 00:00 of day N, one day is added so finish is 00:00 of day N+1,
	 * and subtracting 7 days puts start at 00:00 of day N-6, so today is included. It does not
	 * touch the interval text box; callers update it.
	 */
	private void resetTime() {
		m_days = 7;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.HOUR_OF_DAY,0);
		
		cal.add(Calendar.DATE, 1);
		finish = cal.getTimeInMillis();
		
		cal.add(Calendar.DATE, -1*m_days);
		start = cal.getTimeInMillis();
	}
	
	/**
	 * Runs a new archive query for the current window: clears what is shown, shows the working
	 * state, builds the filter string and schedules both the server command and a job that streams
	 * partial results. It is called only from the Query button in widgetSelected.
	 */
	private void reload(){
		// Cleared first so that partial and final results merge into an empty set rather than onto
		// the previous window's events.
		m_events.clear();
		tableViewer.refresh();
		tableViewer.getTable().setEnabled(false);
		if(m_total != null){
			m_total.setText(WORKING);
			m_total.setForeground(BMUI.color_critical);
			m_compRight.pack();
		}

		this.setTimesRed();
		
		// Starts from the severity clause, which is empty when all six severities are ticked. Each
		// non-empty text field then appends " AND " plus a clause built from the field's data
		// object turned into a string, the constant 3 and the typed text, so the whole string is
		// either empty or begins with " AND ".
		this.m_filter = getSeveritySQLWhere();
		
		if(m_hostFilter.getText().length()>0){
			m_filter += " AND " + EventFilter.getSQLWhere(m_hostFilter.getData() + "", 3, m_hostFilter.getText());
		}
		if(m_agentFilter.getText().length()>0){
			m_filter += " AND " + EventFilter.getSQLWhere(m_agentFilter.getData() + "", 3, m_agentFilter.getText());
		}
		if(m_groupFilter.getText().length()>0){
			m_filter += " AND " + EventFilter.getSQLWhere(m_groupFilter.getData() + "", 3, m_groupFilter.getText());
		}
		if(m_applFilter.getText().length()>0){
			m_filter += " AND " + EventFilter.getSQLWhere(m_applFilter.getData() + "", 3, m_applFilter.getText());
		}
		if(m_objectFilter.getText().length()>0){
			m_filter += " AND " + EventFilter.getSQLWhere(m_objectFilter.getData() + "", 3, m_objectFilter.getText());
		}
		if(m_textFilter.getText().length()>0){
			m_filter += " AND " + EventFilter.getSQLWhere(m_textFilter.getData() + "", 3, m_textFilter.getText());
		}
		
		final ScGetArchived scGetArchived = new ScGetArchived(Repository.getInstance(), start,finish,m_filter);
		scGetArchived.setTimeout(610000);
		
		// The hook runs when the command completes, so all widget work is wrapped in UIJobs for
		// the UI thread. An unsupported server switches the tab to its not-supported state;
		// otherwise the final result goes to processResult with operationFinished true, which
		// rebuilds the summary.
		scGetArchived.addCmdPostProcess(new ICmdPostProcess() {
			@Override
			public void postProcess(final ServerClient sc) {
				if(!sc.isSupported()){
					UIJob uijob = new UIJob(Display.getDefault(), "Fetch Archived UI"){
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							setNotSupported();
							return(Status.OK_STATUS);
						}
					};
					Repository.getUIJobManager().schedule(uijob);
				}
				else{
					UIJob uijob = new UIJob(Display.getDefault(), "Fetch Archived UI"){
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							com.britevio.shared.utils.ArchiveDetails ad = ((ScGetArchived)sc).getResultObject();
							processResult(ad, true);
					        return(Status.OK_STATUS);
						}
					};
					Repository.getUIJobManager().schedule(uijob);
					
				}
			}
		});
		JobManager.getInstance().schedule(scGetArchived);
		
		// Polls the running command off the UI thread. Each time the number of received events
		// changes, it schedules a UI update with processResult(ad, false) and then waits a second.
		// The loop ends when the command reports finished, and exceptions while reading the
		// partial result are swallowed so that polling continues.
		Job job = new Job("Fetch Archived Progress can be slow job"){
			@Override
			public IStatus run(IProgressMonitor monitor) {
				int currentSize = 0;
				while(!scGetArchived.isFinished()){
					try{
						ArchiveDetails ad = scGetArchived.getResultObject();

						if(ad.m_events != null && currentSize != ad.m_events.size()){
							currentSize = ad.m_events.size();

							UIJob uijob = new UIJob(Display.getDefault(), "Fetch Archived UI progress"){
								@Override
								public IStatus runInUIThread(IProgressMonitor monitor) {
									// Reads the result again on the UI thread rather than reusing
									// the outer ad, so the update shows whatever has arrived by
									// the time it runs.
									ArchiveDetails ad = scGetArchived.getResultObject();
									processResult(ad, false);
									return(Status.OK_STATUS);
								}
							};						
							
							Repository.getUIJobManager().schedule(uijob);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e){}
						}
					}
					catch(Throwable t){
						//quite some null pointer can happen here
					}
				}				
				return(Status.OK_STATUS);
			}
		};
		job.schedule();
		// Summary controls stay disabled while the query runs; processResult re-enables them only
		// for the finished result.
		m_summary.setEnabled(false);
	}

	/**
	 * Merges a partial or final result into m_events and updates the table and labels; it runs on
	 * the UI thread through the UIJobs that reload schedules. If the tab has been disposed, it
	 * only drops the events so they can be collected and ignores errors from that. A null result
	 * shows an error message instead.
	 */
	protected void processResult(com.britevio.shared.utils.ArchiveDetails ad, boolean operationFinished) {
		if(this.isDisposed()){
			try{
			m_events.clear();
			ad.m_events.clear();
			ad.m_events = null; //let gc do the rest
			}
			catch(Throwable t){
				//NullPointers can happen and we should throw them away
			}
		}
		else{
			if(ad == null){
				m_total.setText("Error getting data from the server.");
			}
			else{
				tableViewer.getTable().setEnabled(true);
				// Adding into the set means a later partial result that repeats earlier events
				// does not list them twice, as far as SEvent equality matches them.
				m_events.addAll(ad.m_events);
				tableViewer.refresh();
				// Only the final result stores the rest count and minimum time, rebuilds the
				// summary labels (turning the dates blue) and re-enables the controls. Partial
				// results just show the running count, e.g. "...WORKING... Loaded: 250".
				if(operationFinished){
					m_restRecords = ad.m_restRecords;
					// A non-positive minimum time keeps the previous value, so the label keeps its
					// earlier state.
					if(ad.m_minStime>0)
						m_minStime = ad.m_minStime;
	
					createSummary();
					m_summary.setEnabled(true);
				}	
				else{
					m_total.setText(WORKING+" Loaded: " + m_events.size());
				}
			}
			m_compRight.pack();
		}
	}
	
	/**
	 * Shows the current start and finish in red after the window changes; createSummary redraws
	 * them in blue once a finished query comes back.
	 */
	private void setTimesRed() {
		String startDate = m_sdf.format(new Date(start));
		String finishDate = m_sdf.format(new Date(finish));
		m_startLabel.setForeground(BMUI.color_critical);
		m_startLabel.setText(startDate);
		m_finishLabel.setForeground(BMUI.color_critical);
		m_finishLabel.setText(finishDate);
			
	}

	/**
	 * On the first call (m_summary null) builds the summary bar and the filter section; on every
	 * call refreshes the labels from the current fields. Does nothing after setNotSupported.
	 */
	public void createSummary(){
		if(!m_isSupported){
			return;
		}
		
		if(m_summary == null){
			m_summary = new Composite(m_top_composite, SWT.NONE);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			m_summary.setLayout(gl);
			m_summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP , true, false, 1, 1));

			// summary composite fills the tab horizontaly. Insert components from the left
			m_summaryComp = new Composite(m_summary, SWT.NONE);
			GridLayout summaryLayout = new GridLayout(14, false);
			summaryLayout.marginWidth = 0;
			m_summaryComp.setLayout(summaryLayout);
			m_summaryComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP , true, false, 1, 1));		

			m_compRight = new Composite(m_summary, SWT.NONE);
			GridLayout rightLayout = new GridLayout(7, false);
			rightLayout.horizontalSpacing = 10;
			m_compRight.setLayout(rightLayout);
			m_compRight.setLayoutData(new GridData(SWT.FILL, SWT.TOP , true, false, 1, 1));		
		
			// search messages at server
			Composite btnComp = new Composite(m_summaryComp, SWT.NONE);
			gl = new GridLayout(2, true);
			btnComp.setLayout(gl);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.marginRight  = 20;
			btnComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			
			// reset the period 
			m_home = new Button(btnComp, SWT.NONE);
			m_home.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			m_home.setText(RESET);
			m_home.setData(RESET);
			m_home.setToolTipText("Reset to " + "Default");
			m_home.addSelectionListener(this);
			
			// returns 'm_days' into the past from the given date
			m_refresh = new Button(btnComp, SWT.NONE);
			m_refresh.setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, false));
			m_refresh.setText(REFRESH);
			m_refresh.setData(REFRESH);
			m_refresh.setToolTipText("Reload Indications");
			m_refresh.addSelectionListener(this);

			// The "From:" label shows finish and the "Back to:" label further right shows start,
			// so the newer bound reads first; clicking either date or its icon opens the matching
			// calendar.
			createPlainLabel(m_summaryComp, "From:");
			Composite finishComp = new Composite(m_summaryComp, SWT.NONE);
			gl = new GridLayout(3, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 3;
			gl.marginRight = 15;
			finishComp.setLayout(gl);
			finishComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			m_finishLabel = createPlainLabel(finishComp, "");
			m_finishLabel.setText("0000-00-00");
			m_finishLabel.setForeground(BMUI.color_blue);
			m_finishLabel.setToolTipText("From SrvTime and back to...");
			m_finishLabel.addListener(SWT.MouseUp, new Listener(){
				@Override
				public void handleEvent(Event event) {
					openFinishCalendar();
				}				
			});			
			Label finishCalIcon = new Label(finishComp, SWT.NONE);
			finishCalIcon.setImage(BMUI.IMAGE_CALENDAR);
			finishCalIcon.addListener(SWT.MouseUp, new Listener(){
				@Override
				public void handleEvent(Event event) {
					openFinishCalendar();
				}				
			});			

			m_prev  = new Button(m_summaryComp, SWT.NONE);
			m_prev.setText(PREVIOUS);
			m_prev.setData(PREVIOUS);
			m_prev.addSelectionListener(this);

			GridData gdt = new GridData();
			gdt.widthHint = 30;
			gdt.horizontalIndent = 5;
			gdt.grabExcessVerticalSpace = true;
			m_intervalDays = new Text(m_summaryComp, SWT.NONE);
			m_intervalDays.setText(m_days+"");
			m_intervalDays.setLayoutData(gdt);

			// Each edit recomputes start from finish and the typed day count and marks the dates
			// red; text that is not an integer is replaced by the last good m_days. Setting the
			// text from code also fires this listener. Example: finish at 00:00 of day N+1 and "3"
			// typed gives start at 00:00 of day N-2.
			m_intervalDays.addModifyListener(new ModifyListener(){
				@Override
				public void modifyText(ModifyEvent e) {
					try{
						m_days = Integer.parseInt(m_intervalDays.getText());
						start = finish - m_days*DAY;
						setTimesRed();
					}
					catch(NumberFormatException e1){
						m_intervalDays.setText(m_days+"");
					}
				}
			});
			
			createPlainLabel(m_summaryComp, "days");

			m_next = new Button(m_summaryComp, SWT.NONE);
			m_next.setText(NEXT);
			m_next.setData(NEXT);
			m_next.addSelectionListener(this);

			Label backTo_label = createPlainLabel(m_summaryComp, "Back to:");
			GridData gd = new GridData();
			gd.horizontalIndent = 15;
			backTo_label.setLayoutData(gd);
			
			Composite startComp = new Composite(m_summaryComp, SWT.NONE);
			gl = new GridLayout(3, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 3;
			startComp.setLayout(gl);
			startComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			
			m_startLabel = createPlainLabel(startComp, "");
			m_startLabel.setText("0000-00-00");
			m_startLabel.setToolTipText("Back to SrvTime");
			m_startLabel.setForeground(BMUI.color_blue);
			m_startLabel.addListener(SWT.MouseUp, new Listener(){
				@Override
				public void handleEvent(Event event) {
					openStartCalendar();
				}				
			});
			Label startCalIcon = new Label(startComp, SWT.NONE);
			startCalIcon.setImage(BMUI.IMAGE_CALENDAR);
			startCalIcon.addListener(SWT.MouseUp, new Listener(){
				@Override
				public void handleEvent(Event event) {
					openStartCalendar();
				}				
			});
			
			gdt =new GridData();
			gdt.widthHint = 100;

			m_restInArchive = new Label(m_compRight, SWT.NONE);			
			mMinStime = new Label(m_compRight, SWT.NONE);			
			mMinStime.setText("Min SrvTime: 0000-00-00");
			
			gdt =new GridData();
			gdt.widthHint = 150;
			m_total = createPlainLabel(m_compRight, WORKING);
		
			m_selCountLabel = createPlainLabel(m_compRight, "Selection: " + m_selCount);

			gd = new GridData();
			gd.widthHint = SWT.DEFAULT;
			gd.grabExcessHorizontalSpace = true;
			m_selCountLabel.setLayoutData(gd);

			m_isLocked_label = createImageButton(m_compRight, BMUI.IMAGE_UNLOCKED);
			m_isLocked_label.setVisible(false);

			
			// A collapsible twistie section under the summary; its listener re-lays out the top
			// composite on expand or collapse so the table gives up or takes back the space. It is
			// built expanded and collapsed only after its severity and text fields exist.
			final Section section = BMUI.getFormToolkit(Display.getCurrent())
					.createSection(m_top_composite,
							Section.SHORT_TITLE_BAR
									| Section.TWISTIE);
			section.setLayoutData(new GridData(SWT.FILL, SWT.TOP , true, false, 6, 1));

			Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent())
					.createComposite(section, SWT.WRAP);
			GridLayout gdLayout = new GridLayout(4, false);
			gdLayout.horizontalSpacing = 10;
			sectionClient.setLayout(gdLayout);
			
			section.setText("Query Filters");
			section.setClient(sectionClient);
			section.setExpanded(true);
			section.addExpansionListener(new IExpansionListener(){
				@Override
				public void expansionStateChanging(ExpansionEvent e) {
				}				
				@Override
				public void expansionStateChanged(ExpansionEvent e) {
					m_top_composite.layout(true);
				}
			});
			
			createSeverities(sectionClient);
			createTextFilters(sectionClient);
			
			section.setExpanded(false);
		}

		// Sums the events hidden by each EventFilter on the viewer, so the total reads
		// loaded/visible. Example: 120 events loaded with filters hiding 20 gives "Loaded:
		// 120/100".
		int filtered = 0;
		ViewerFilter[] vf = this.tableViewer.getFilters();
		if(vf != null && vf.length > 0){
			for (int i = 0; i < vf.length; i++) {
				if(vf[i] instanceof EventFilter){
					EventFilter ef = (EventFilter)vf[i];
					filtered += ef.m_filtered;
				}
			}
		}
	
		String startDate = m_sdf.format(new Date(start));
		String finishDate = m_sdf.format(new Date(finish));
		m_restInArchive.setText("Rest: " + m_restRecords);
		m_restInArchive.setToolTipText("Rest of unreaded records in the Archive older then " + startDate);
		String mintime = (m_sdf.format(new Date(m_minStime)));
		mMinStime.setText("Min SrvTime: " + mintime);
		mMinStime.setToolTipText("Minimum SrvTime found in the Archive: " + mintime);
		
		// The rest and minimum-time labels appear only once a finished query has set their fields.
		m_restInArchive.setVisible(m_restRecords != -1);
		mMinStime.setVisible(m_minStime > 0);
		
		m_startLabel.setForeground(BMUI.color_blue);
		m_startLabel.setText(startDate);
		m_finishLabel.setForeground(BMUI.color_blue);
		m_finishLabel.setText(finishDate);
		m_total.setText("Loaded: " + m_events.size() + "/" + (m_events.size() - filtered)); 
		m_total.setForeground(BMUI.color_black);
		m_next.setEnabled(true);
		// Example: after a reset, finish is the coming midnight, which is later than now, so
		// Previous starts disabled.
		m_prev.setEnabled(finish<=System.currentTimeMillis()); //no archived future
		m_compRight.pack();
		updateImage();
	}	
	
	/**
	 * Opens a blocking calendar dialog preset to start and takes the picked day at 00:00 as the
	 * new start. It then derives m_days as the whole days between start and finish, truncated.
	 * Example: start 00:00 of day N-9 and finish 00:00 of day N+1 give 10. Writing the text box
	 * fires its modify listener, which again sets start to finish - m_days*DAY.
	 */
	private void openStartCalendar() {
		CalendarDialog cd = new CalendarDialog(m_parent.getShell());
		cd.setDate(new Date(start));
		SWTCalListener calendar2 = new SWTCalListener();
		cd.addDateChangedListener(calendar2);
		cd.setBlockOnOpen(true);
		cd.open();
		java.util.Calendar cal = calendar2.getCalendar();
		cal.set(java.util.Calendar.MILLISECOND,0);
		cal.set(java.util.Calendar.SECOND,0);
		cal.set(java.util.Calendar.MINUTE,0);
		cal.set(java.util.Calendar.HOUR_OF_DAY,0);
		start = cal.getTimeInMillis(); 
		m_startLabel.setText(m_sdf.format(new Date(start)));
		
		m_days = (int) ((finish - start)/DAY);
		m_intervalDays.setText(m_days+"");
		setTimesRed();
	}

	/**
	 * Works the same way as openStartCalendar but moves finish. Example: finish moved to 00:00 of
	 * day N+4 with start at 00:00 of day N-6 gives 10 days. The text box's modify listener then
	 * recomputes start from the new finish.
	 */
	private void openFinishCalendar() {
		CalendarDialog cd = new CalendarDialog(m_parent.getShell());
		cd.setDate(new Date(finish));
		SWTCalListener calendar2 = new SWTCalListener();
		cd.addDateChangedListener(calendar2);
		cd.setBlockOnOpen(true);
		cd.open();
		java.util.Calendar cal = calendar2.getCalendar();
		cal.set(java.util.Calendar.MILLISECOND,0);
		cal.set(java.util.Calendar.SECOND,0);
		cal.set(java.util.Calendar.MINUTE,0);
		cal.set(java.util.Calendar.HOUR_OF_DAY,0);
		finish = cal.getTimeInMillis(); 
		m_finishLabel.setText(m_sdf.format(new Date(finish)));

		m_days = (int) ((finish - start)/DAY);
		m_intervalDays.setText(m_days+"");
		setTimesRed();
	}
	
	/**
	 * Six checkboxes, all ticked at first, that getSeveritySQLWhere reads when a query runs; this
	 * tab is passed along as their listener.
	 */
	private void createSeverities(Composite sectionClient) {
		Group m_grp = new Group(sectionClient, SWT.NONE);
		m_grp.setText(" Select Severity: ");
		GridData gridData = new GridData (SWT.BEGINNING, SWT.BOTTOM, true, false);
		gridData.horizontalSpan = 4;
		m_grp.setLayoutData(gridData);
		m_grp.setLayout(new GridLayout(6, false));
		
		m_CheckSevUnknown  = m_gde.addCheckbox(m_grp, "unknown", "unknown", true, 1, 1, 1, BMUI.IMAGE_UNKNOWN, this);
		m_CheckSevNormal   = m_gde.addCheckbox(m_grp, "normal", "normal", true, 1, 1, 1, BMUI.IMAGE_NORMAL , this);
		m_CheckSevWarning  = m_gde.addCheckbox(m_grp, "warning", "warning", true, 1, 1, 1, BMUI.IMAGE_WARNING, this);
		m_CheckSevMinor    = m_gde.addCheckbox(m_grp, "minor", "minor", true, 1, 1, 1, BMUI.IMAGE_MINOR, this);
		m_CheckSevMajor    = m_gde.addCheckbox(m_grp, "major", "major", true, 1, 1, 1, BMUI.IMAGE_MAJOR, this);
		m_CheckSevCritical = m_gde.addCheckbox(m_grp, "critical", "critical", true, 1, 1, 1, BMUI.IMAGE_CRITICAL, this);
	}	
	
	/**
	 * Returns an empty string when every severity is ticked, so no severity clause is sent.
	 * Otherwise it lists each ticked code with its negative pair and strips the trailing comma.
	 * Example: only critical and major ticked gives " AND EVENTS_A.SEVERITY IN (5,-1,4,-2,)",
	 * which the replace turns into "(5,-1,4,-2)". The pairs match those in getColumnImage.
	 */
	public String getSeveritySQLWhere() {
		StringBuffer sb = new StringBuffer();
		if (m_CheckSevCritical.getSelection() && 
			m_CheckSevMajor.getSelection()    && 
			m_CheckSevMinor.getSelection()    && 
			m_CheckSevNormal.getSelection()   && 
			m_CheckSevUnknown.getSelection()  && 
			m_CheckSevWarning.getSelection()) return "";
		
		sb.append(" AND EVENTS_A.SEVERITY IN (");
		
		// each severity is paired with its acknowledged (negative) variant
		if (m_CheckSevCritical.getSelection()) {
			sb.append(5).append(",").
			append(-1).append(",");
		}	
		if (m_CheckSevMajor.getSelection()) {
			sb.append(4).append(",").
			append(-2).append(",");
		}	
		if (m_CheckSevMinor.getSelection()) {
			sb.append(3).append(",").
			append(-3).append(",");
		}	
		if (m_CheckSevNormal.getSelection()) {
			sb.append(1).append(",").
			append(-5).append(",");
		}	
		if (m_CheckSevWarning.getSelection()) {
			sb.append(2).append(",").
			append(-4).append(",");
		}	
		if (m_CheckSevUnknown.getSelection()) {
			sb.append(0).append(",").
			append(-6).append(",");
		}
		sb.append(")");
		
		return sb.toString().replace(",)", ")");
	}	
	
	
	/**
	 * Creates the six "contains" fields whose text and data reload turns into extra clauses; an
	 * empty field adds nothing.
	 */
	public void createTextFilters(Composite sectionClient){
		m_hostFilter    = m_gde.addInputFieldSingle(sectionClient, "Host",        "Host contains: ", "", 1, 1, 1, 5, 100, null);
		m_agentFilter  = m_gde.addInputFieldSingle(sectionClient,  "Agent",      "Agent contains: ", "", 1, 1, 5, 5, 100, null);
		m_groupFilter  = m_gde.addInputFieldSingle(sectionClient,  "Group",      "Group contains: ", "", 1, 1, 1, 1, 100, null);
		m_applFilter = m_gde.addInputFieldSingle(sectionClient, "Application",   "Application contains: ", "", 1, 1, 5, 1, 100, null);
		m_objectFilter      = m_gde.addInputFieldSingle(sectionClient, "Object", "Object contains: ", "", 1, 1, 1, 1, 100, null);
		m_textFilter      = m_gde.addInputFieldSingle(sectionClient, "Text",     "Text contains: ", "", 1, 1, 5, 1, 100, null);
	}
	
	/**
	 * Builds the virtual table with a fixed column order, then the viewer, which uses this tab as
	 * content and label provider and the sorter as both sorter and comparer. The column index is
	 * what getColumnImage and EventStorageUtils.getLabel receive, so column 0 must stay Severity.
	 */
	public void createTable(Composite parent){
		//Have the table use all remaining space on the resized Shell
		Table tbl = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		tbl.setData("TABLE_NAME", "MessageBrowserTable");

		//Column 0 Severity
		TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setText("Severity");
		col1.setToolTipText("Severity");
		col1.setWidth(20);
		col1.addListener(SWT.Selection, sortListener);
		col1.setMoveable(true);

		TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setText("Duplicates");
		col2.setToolTipText("Duplicates");
		col2.setWidth(25);
		col2.addListener(SWT.Selection, sortListener);
		col2.setMoveable(true);
		
		TableColumn col3 = new TableColumn(tbl, SWT.LEFT);
		col3.setText("Time");
		col3.setToolTipText("Time");
		col3.setWidth(115);
		col3.addListener(SWT.Selection, sortListener);
		col3.setMoveable(true);

		TableColumn col4 = new TableColumn(tbl, SWT.LEFT);
		col4.setText("Host");
		col4.setToolTipText("Host");
		col4.setWidth(80);
		col4.addListener(SWT.Selection, sortListener);
		col4.setMoveable(true);

		TableColumn col5 = new TableColumn(tbl, SWT.LEFT);
		col5.setText("Application");
		col5.setToolTipText("Application");
		col5.setWidth(80);
		col5.addListener(SWT.Selection, sortListener);
		col5.setMoveable(true);
		
		TableColumn col6 = new TableColumn(tbl, SWT.LEFT);
		col6.setText("Group");
		col6.setToolTipText("Group");
		col6.setWidth(80);
		col6.addListener(SWT.Selection, sortListener);
		col6.setMoveable(true);
	
		TableColumn col7 = new TableColumn(tbl, SWT.LEFT);
		col7.setText("Object");
		col7.setToolTipText("Object");
		col7.setWidth(80);
		col7.addListener(SWT.Selection, sortListener);
		col7.setMoveable(true);
		
		TableColumn col8 = new TableColumn(tbl, SWT.LEFT);
		col8.setText("Text");
		col8.setToolTipText("Text");
		col8.setWidth(350);
		col8.addListener(SWT.Selection, sortListener);
		col8.setMoveable(true);

		// The J and AA columns get no sort listener, so clicking their headers does not sort.
		TableColumn col9 = new TableColumn(tbl, SWT.LEFT);
		col9.setText("J");
		col9.setWidth(20);
		col9.setToolTipText("Annotations");
		col9.setMoveable(true);
		
		TableColumn col10 = new TableColumn(tbl, SWT.LEFT);
		col10.setText("AA");
		col10.setWidth(20);
		col10.setToolTipText("AutoAction assigned");
		col10.setMoveable(true);
		
		TableColumn col11 = new TableColumn(tbl, SWT.LEFT);
		col11.setText("!AV");
		col11.setWidth(20);
		col11.setToolTipText("Availability Metric");
		col11.addListener(SWT.Selection, sortListener);
		col11.setMoveable(true);

		TableColumn col12 = new TableColumn(tbl, SWT.LEFT);
		col12.setText("^KPI");
		col12.setWidth(20);
		col12.setToolTipText("KPI Metric");
		col12.addListener(SWT.Selection, sortListener);
		col12.setMoveable(true);
		
		TableColumn col13 = new TableColumn(tbl, SWT.LEFT);
		col13.setText("Agent");
		col13.setWidth(80);
		col13.setToolTipText("Agent hostname");
		col13.addListener(SWT.Selection, sortListener);
		col13.setMoveable(true);
		
		// Source starts at width 0, so it is hidden, and keeps its usual width under "def_width";
		// ID and the CA columns follow the same pattern.
		TableColumn col14 = new TableColumn(tbl, SWT.LEFT);
		col14.setText("Source");
		col14.setWidth(0);
		col14.setData("def_width", 120);
		col14.setToolTipText("Source");
		col14.addListener(SWT.Selection, sortListener);
		col14.setMoveable(true);

		TableColumn col15 = new TableColumn(tbl, SWT.LEFT);
		col15.setText("SrvTime");
		col15.setWidth(115);
		col15.setToolTipText("Server Time");
		col15.addListener(SWT.Selection, sortListener);
		col15.setMoveable(true);

		tbl.setSortColumn(col15);
		
		TableColumn col16 = new TableColumn(tbl, SWT.LEFT);
		col16.setText("ID");
		col16.setWidth(0);
		col16.setData("def_width", 120);
		col16.setToolTipText("ID");
		col16.addListener(SWT.Selection, sortListener);
		col16.setMoveable(true);

		// custom attribute columns, hidden by default
		for(int i=1;i<=15;i++){
			TableColumn tCA= new TableColumn(tbl, SWT.LEFT);
			tCA.setText("CA"+i);
			tCA.setWidth(0);
			tCA.setData("def_width", 80);
			tCA.setToolTipText("CA"+i);
			tCA.addListener(SWT.Selection, sortListener);
			tCA.setMoveable(true);
		}
		tbl.setSortColumn(col15);

		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		tbl.setBackground(BMUI.color_light_yellow);
		tbl.setForeground(BMUI.color_black);
		
		GridData data0  = new GridData(SWT.FILL, SWT.FILL, true, true);
		 
		data0.heightHint = 450; 
		tbl.setLayoutData(data0);
		
		tableViewer = new BTableViewer(tbl);
		tableViewer.setData("VIEWER_TYPE", "");
		tableViewer.setSorter(m_eventSorter);
		tableViewer.setContentProvider(this);

		tableViewer.setComparer(m_eventSorter);
		tableViewer
				.setUseHashlookup(true); 
		tableViewer.setLabelProvider(this);
		// The input array is ignored, because getElements reads m_events directly, so a refresh is
		// enough to show newly merged events.
		tableViewer.setInput(m_events.toArray());
		tableViewer.addDoubleClickListener(this);
		tableViewer.setData("SUMMARY",this);
		// Tracks the selection size: more than 5000 selected rows calls setTableLocked(true,
		// false), and any smaller count calls setTableLocked(false, false). The label and layout
		// change only when the count changes.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection ssel = (StructuredSelection)tableViewer.getSelection();
				int newSelCount = ssel.size();
				if(newSelCount>5000){
					setTableLocked(true,false);
				}
				else setTableLocked(false,false);
				
				if(newSelCount != m_selCount){
					m_selCount = newSelCount;
					m_selCountLabel.setText("Selected: " + m_selCount);
					m_compRight.pack();
				}				
			}});
		
		createContentMenu();
		}

	/**
	 * Default selection, such as pressing Enter, is ignored.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}

	/**
	 * Handles every selection event sent to this tab. It first re-reads the interval box and sets
	 * start = finish - m_days*DAY, or restores the box if the text is not a number, and then acts
	 * on the button that its data identifies.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		String text = m_intervalDays.getText();
		
		try{
			m_days = Integer.parseInt(text);
			start = finish - m_days*DAY;
			setTimesRed();
		}
		catch(NumberFormatException e1){
			m_intervalDays.setText(m_days+"");
		}
		
		if(e.getSource() instanceof Button) {
			Button b = (Button)e.getSource();
			// " > " steps the window one interval earlier: finish takes the old start and start
			// moves m_days further back. Example: 7 days with start at N-6 and finish at N+1
			// becomes start N-13 and finish N-6.
			if (b.getData() == NEXT) {
				finish = start;
				start -= m_days*DAY;
				setTimesRed();
				m_prev.setEnabled(finish<=System.currentTimeMillis());
			}
			else if (b.getData() == PREVIOUS) {
				start = finish;
				finish += m_days*DAY;
				setTimesRed();
				m_prev.setEnabled(finish<=System.currentTimeMillis());
			}	
			else if (b.getData() == REFRESH){
				start = finish - m_days*DAY;
				this.reload();
			}
			else if (b.getData() == RESET){
				this.resetTime();
				m_intervalDays.setText(m_days+"");
				setTimesRed();
			}
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return m_events.toArray();
 	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
	}

	/**
	 * Only column 0 gets an image, chosen by the event's severity code. Codes 0 to 5 map to the
	 * plain icons and -6 to -1 to the _F icons, and any other code gives no image.
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		Image image = null;
		SEvent e = (SEvent)element;
		if(columnIndex==0){
			// negative values are the acknowledged severities
			switch (e.getSeverityInt()) {

			case -6:
				image = BMUI.IMAGE_UNKNOWN_F;
				break;
			case -5:
				image = BMUI.IMAGE_NORMAL_F;
				break;
			case -4:
				image = BMUI.IMAGE_WARNING_F;
				break;
			case -3:
				image = BMUI.IMAGE_MINOR_F;
				break;
			case -2:
				image = BMUI.IMAGE_MAJOR_F;
				break;
			case -1:
				image = BMUI.IMAGE_CRITICAL_F;
				break;
			case 0:
				image = BMUI.IMAGE_UNKNOWN;
				break;
			case 1:
				image = BMUI.IMAGE_NORMAL;
				break;
			case 2:
				image = BMUI.IMAGE_WARNING;
				break;
			case 3:
				image = BMUI.IMAGE_MINOR;
				break;
			case 4:
				image = BMUI.IMAGE_MAJOR;
				break;
			case 5:
				image = BMUI.IMAGE_CRITICAL;
				break;
			default:
			}
		}
		return image;
	}
	
	/**
	 * Text for every column comes from EventStorageUtils, looked up by column index.
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {
		SEvent e = (SEvent)element;
		return EventStorageUtils.getLabel(e, columnIndex);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		
	}

	/**
	 * Returning false tells the viewer that no property change alters a label, so labels change
	 * only on refresh.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
	}

	/**
	 * Called on the UI thread when the server reports it cannot run the archive command. It adds a
	 * red notice, disables the whole tab content and clears m_isSupported, so that later
	 * createSummary calls do nothing.
	 */
	private void setNotSupported() {
		m_isSupported = false;
		Label l = new Label(m_top_composite, SWT.NONE);
		l.setText("Server does not support this action. Please upgrade the server to the latest version.");
		l.setForeground(BMUI.color_critical);
		l.setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, false, 1, 1));
		m_top_composite.layout(true);
		m_top_composite.setEnabled(false);
	}
}
