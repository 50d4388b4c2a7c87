/*
 * Shows and edits one scheduled-maintenance OutagePolicy as a tab: init() builds the form once,
 * and update() copies the current policy (m_sp) into the widgets. While update() runs,
 * m_ignoreModifyTextEvents is set, so loading values neither marks the tab dirty nor renames it.
 * User edits reach modifyText and widgetSelected, which mark the tab dirty, rename it or run
 * validate(). saveServerPolicy builds a new policy from the widgets, sends it through a
 * ServerClient, and on success makes it the new m_sp. A Timer refreshes a server-clock label once
 * a minute on the UI thread and is cancelled when the widget is disposed.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.DateTimeGroup;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScSaveServerPolicies;
import com.britevio.ctrl.sc.in.ScSaveServerPoliciesSlave;
import com.britevio.log.RTLogger;
import com.britevio.shared.Interval;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.ext.TimeInterval;
import com.britevio.shared.ext.TimeMask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.PopupList;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ScheduledMaintenanceDetailsComposite extends AbstractMaintenanceDetailsComposite
{
	/**
	 * Data key for the schedule mask field; modifyText matches incoming events against it.
	 */
	public static final String SP_MASK = "SP_MASK";
	protected DateTimeGroup  m_startDate;
	protected DateTimeGroup  m_ExpectedEndDate;
	protected Text m_interval;
	protected Text m_mask;
	protected CCombo m_mSpAction;
	protected CCombo m_mSpPostAction;
	/**
	 * Policy last loaded or saved; null shows an empty form with default actions. Undo reopens the
	 * tab from this value, so unsaved edits are dropped.
	 */
	protected OutagePolicy m_sp = null;
	/**
	 * Set only while update() fills the widgets, so that its setText calls are not taken as user
	 * edits.
	 */
	protected boolean m_ignoreModifyTextEvents = false;
	/**
	 * Target server for saving and suffix of the tab title; null or empty saves through the
	 * non-slave client and leaves the title without a suffix.
	 */
	public String m_server = null;
	Timer m_serverTimeTimer;
	
	public ScheduledMaintenanceDetailsComposite(CTabItem cTab, Composite parent, int composite_Flags)
	{
		super(cTab, parent, composite_Flags);
	}
	
	/**
	 * Loads a policy into the form. update() must run after m_sp and m_server are set, and
	 * setDirty(false) comes after update() so the freshly loaded tab starts clean with Save
	 * disabled.
	 */
	public void setServerPolicy(OutagePolicy sp, boolean readOnly, String server)
	{
		m_sp = sp;
		m_server = server;
		setReadOnly(readOnly);
		update();
		setDirty(false);
		m_save.setEnabled(false);
		if(isReadOnly())
			setTabReadOnly();
	}
	
	@Override
	public void init()
	{		
		// The outer composite is a single column: a scrolled form area, then a separator line,
		// then a row of buttons.
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 10;
		setLayout(gl);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// scrolled composite
		m_sc = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal( true );
	    m_sc.setExpandVertical( true );
	    gl = new GridLayout(1, false);
	    gl.verticalSpacing = 0;
	    gl.marginWidth = 0;
	    gl.marginHeight = 0;
	    m_sc.setLayout(gl);
	    m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    m_sc.setBackground(BMUI.color_light_green);
	    // main composite
		Composite mainComp = new Composite(m_sc, SWT.NONE);
		// Two columns of equal width, a left and a right side, with 25 pixels between them.
		gl = new GridLayout(2, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 25;
		mainComp.setLayout(gl);
		mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_comp_main = mainComp;
		
		Composite comp_left = new Composite(mainComp, SWT.NONE);
		gl = new GridLayout(2, false);
		comp_left.setLayout(gl);
		comp_left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite comp_right = new Composite(mainComp, SWT.NONE);
		gl = new GridLayout(2, false);
		comp_right.setLayout(gl);
		comp_right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_mSpID = m_gui.addTextReadOnly(comp_left, "ID: ", "", 1, 1, 1, 1, null, null);
		
		m_mSpName = m_gui.addInputFieldSingle(comp_left, "SPName", "Name: ", "", 1, 1, 1, 1, 1, this);
		m_mSpDescr = m_gui.addInputFieldMultiLineWrap(comp_left, "SPDescr", "Description: ", "",
				1, 1, 60, 20, 1, 1, this);
		
		Group start_group = new Group(comp_left, SWT.NONE);
		start_group.setText("Start Time");
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		start_group.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.verticalIndent = 5;
		start_group.setLayoutData(gd);
		m_startDate = new DateTimeGroup(start_group, null);
		m_startDate.addModifyListener(this);
		
		// Duration row; the layout returned here gets a 5 pixel top margin on the next line to
		// space it from the start time group.
		Composite comp = createIntervalComposite(comp_left);
		((GridLayout)comp.getLayout()).marginTop = 5;
		
		createSchedule(comp_left);
		m_gui.addTextField(comp_left, null, "Server Time: ", 1, 1, 1, 1, null);
		// Value label for the server clock; it is final because the timer task below captures it.
		final Label st = m_gui.addTextField(comp_left, null, "", 1, 1, 1, 1, null);
		{
			// Fills the label at once, since the first timer run only comes at the next full
			// minute.
			setServerTime(st);
			// The timer thread is not a daemon, so it runs until this widget is disposed.
			m_serverTimeTimer = new Timer("clock1", false);
			addListener(SWT.Dispose, new Listener()
			{
				public void handleEvent(Event event)
				{
					m_serverTimeTimer.cancel();
				}
			});
			// First run is aligned to the next whole minute: at 10:15:37.250, seconds and millis
			// are cleared to 10:15:00, plus one minute gives 10:16:00, then every 60000 ms.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MINUTE, 1);
			m_serverTimeTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The TimerTask runs on the timer thread, so the label update is wrapped in a
					// UIJob to touch SWT only from the UI thread.
					UIJob uiJob = new UIJob("clcki1refr")
					{
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							// The tab may be closed between scheduling and running the job, so a
							// disposed label is skipped.
							if(!st.isDisposed())
								setServerTime(st);
							return null;
						}
					};
						UIJobManager.getInstance().schedule(uiJob);
					}
				
			}, cal.getTime(), 60000);
		}
		// right side
		Composite action_comp = new Composite(comp_right, SWT.NONE);
		action_comp.setLayout(new GridLayout(2, true));
		action_comp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
		m_mSpAction = m_gui.addDropDown(action_comp, "SPAction", "Action: ",
				new String[]
					{"DROP",
					"HIDE"},
					"HIDE", "", 1, 1, 1, 1, this);
		m_mSpPostAction = m_gui.addDropDown(action_comp, "SPPostAction", "Post Action: ",
				new String[]
					{"NONE",
					"DROP",
					"PUBLISH"},
					"NONE", "", 1, 1, 1, 1, this);
		
		createFilterTable(comp_right);
		
		m_mSpOwner = m_gui.addTextReadOnly(comp_right, "Owner: ", "", 1, 1, 1, 1, null, null);
		
		// Min size is the form's preferred size, so scroll bars appear only when the view is
		// smaller than the form.
		m_sc.setContent(mainComp);
		m_sc.setMinSize(mainComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		// lower line
		Composite compLine = new Composite(this, SWT.NONE);
		gl =  new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Label line = new Label(compLine, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Composite compBtn = new Composite(this, SWT.NONE);
		compBtn.setLayout(new GridLayout(4,true));
		compBtn.setLayoutData( new GridData(SWT.LEFT,SWT.FILL,false,false));
	    // Save Button	    
	    m_save = m_gui.addButton(compBtn, "SAVE_BTN", "&Save Maintenance", false, 90, 30, 0, 8, this);
	    m_save.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	    // Undo button
	    m_undo = m_gui.addButton(compBtn, "UNDO_BTN", "&Undo Changes", false, 90, 30, 0, 8, this);
	    m_undo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	    // read only
	    m_mSpReadOnly = m_gui.addTextReadOnlyNoBorder(compBtn, null, "Read Only!", 1, 1, 0, 0, null);
	    ((GridData)m_mSpReadOnly.getLayoutData()).horizontalAlignment = SWT.FILL;
	    m_mSpReadOnly.setFont(BMUI.font_arial8_bold);
	    m_mSpReadOnly.setForeground(BMUI.color_critical);
	    m_mSpReadOnly.setVisible(false);
	    
		// Sets the initial button states before any policy is loaded.
		checkButtons();
	}
	private Composite createSchedule(Composite parent)
	{
		m_gui.addTextField(parent, null, "Schedule:", 1, 1, 1, 1, null);
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// The mask field carries SP_MASK as its data, and modifyText reads that data to tell
		// fields apart.
		m_mask = m_gui.addInputFieldSingle(comp,SP_MASK , null, "",1, 1, 1, 1, 1, this);
		Button helpIcon = new Button(comp, SWT.FLAT);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.verticalIndent = 1;
		layoutData.heightHint = 18;
		helpIcon.setLayoutData(layoutData);
		helpIcon.setImage(BMUI.IMAGE_ARROW_DOWN);
		helpIcon.addListener(SWT.MouseUp, new Listener ()
		{
			public void handleEvent (Event event)
			{
				// Popup of sample masks; choosing one replaces the field text and leaves the caret
				// at its end.
				PopupList plist = new PopupList(m_mask.getShell());
				plist.setItems(new String[]
				{
						"*/*/* MON(*) 22:00:00     # every Monday at 22:00:00",
						"*/*/* 1-5(*) 08:00:00         # Monday-Friday at 08:00:00",
						"*/*/* *(*) 10,20:*:*            # daily at 10 and 20 o'clock",
						"*/*/* *(*) *:05:00               # hourly at 5th minutes",
						"*/*/1L *(*) 23:00:00             # Last day of every month at 23:00:00",
						"*/*/* SAT(1L) 00:00:00     # last Saturday of each month at midnight",
						"*/*/15,1L *(*) 23:05:00     # 15th and last day of every month at 23:05:00"
				});
				// Positions the popup just under the text field, as wide as the field and 50
				// pixels high.
				Point textLocation = m_mask.getDisplay().map(m_mask, m_mask.getShell()
						, m_mask.getShell().getLocation());
				Rectangle rect = new Rectangle(textLocation.x + m_mask.getBorderWidth() + 1
						, textLocation.y + m_mask.getBounds().height + m_mask.getBorderWidth()
						, m_mask.getBounds().width, 50);
				
				String selected = plist.open(rect);
				if(selected != null)
				{
					String mask = selected.split("#", 2)[0];
					m_mask.setText(mask.trim());
					m_mask.setFocus();
					m_mask.setSelection(m_mask.getText().length());
				}
			}
		});
		return comp;
	}
	private Composite createIntervalComposite(Composite parent)
	{
		m_gui.addTextField(parent, null, "Duration: ", 1, 1, 1, 1, null);
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		m_interval = m_gui.addInputFieldSingle(comp,"SP_INTERVAL" , null, null,1, 1, 1, 1, 1, this);
		Button helpIcon = new Button(comp, SWT.FLAT);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.verticalIndent = 1;
		layoutData.heightHint = 18;
		helpIcon.setLayoutData(layoutData);
		helpIcon.setImage(BMUI.IMAGE_ARROW_DOWN);
		helpIcon.addListener(SWT.MouseUp, new Listener ()
		{
			public void handleEvent (Event event)
			{
				// Samples for the duration field; "∞" is the same symbol that update() and
				// saveServerPolicy treat as an unlimited duration.
				PopupList plist = new PopupList(m_interval.getShell());
				plist.setItems(new String[]
				{
						"1h # one hour",
						"1d # one day",
						"7d # one week",
						"5d10h5m # 5 days 10 hours 5 minutes",
						"365d # one year",
						"\u221E # unlimited"
				});
				Point textLocation = m_interval.getDisplay().map(m_interval, m_interval.getShell()
						, m_interval.getShell().getLocation());
				Rectangle rect = new Rectangle(textLocation.x + m_interval.getBorderWidth() + 1
						, textLocation.y + m_interval.getBounds().height + m_interval.getBorderWidth()
						, m_interval.getBounds().width, 50);
				
				String selected = plist.open(rect);
				if(selected != null)
				{
					// "1d # one day" splits to "1d ", trimmed to "1d". setText then fires
					// modifyText, which runs validate().
					String interval = selected.split("#", 2)[0];
					m_interval.setText(interval.trim());
					m_interval.setFocus();
					m_interval.setSelection(m_interval.getText().length());
				}
			}
		});
		return comp;
	}
	@Override
	public void modifyText(ModifyEvent e)
	{
		// Ignores events caused by update() loading values.
		if(m_ignoreModifyTextEvents)
			return;
		Object obj = e.getSource();
		if (obj instanceof Text)
		{
			Text widget =  (Text) obj;
			// Fields are told apart by the string stored as widget data when they were created.
			String fieldName = (String) widget.getData();
			String text = widget.getText().trim();
			if(fieldName.equals("SPName"))
			{
				// The tab title follows the name, with "@@" and the server added when one is set,
				// e.g. "Backup" on "node2" gives "Backup@@node2".
				if(m_server != null && m_server.length() > 0)
					m_cTab.setText(text + "@@" + m_server);
				else
					m_cTab.setText(text);
				m_mSpName.setToolTipText(null);
			}
			else if(fieldName.equals("SP_INTERVAL"))
			{
					validate();
			}
			else if(fieldName.equals(SP_MASK))
			{
				
			}
		}
		// Every change not suppressed above marks the tab dirty, whatever its source.
		setDirty(true);
	}
	@Override
	public void update()
	{
		// The flag is reset in finally, so an exception while loading cannot leave user edits
		// ignored.
		m_ignoreModifyTextEvents = true;
		try
		{
			if(m_sp == null)
			{
				m_fp.setFilters(null);
				m_mSpID.setText("");
				m_mSpName.setText("");
				m_mSpOwner.setText("");
				m_mSpDescr.setText("");
				m_mSpAction.setText("HIDE");
				m_mSpPostAction.setText("NONE");
				m_startDate.setTime(-1L);
				m_interval.setText("");
				m_mask.setText("");
			}
			else
			{
				m_fp.setFilters(m_sp.getFilters());
				m_mSpID.setText(m_sp.getID());
				m_mSpName.setText(m_sp.getName());
				m_mSpOwner.setText(m_sp.getOwner());
				m_mSpDescr.setText(m_sp.getDescription());
				m_mSpAction.setText(ServerPolicyTemplate.getActionLabel(m_sp.getAction()));
				m_mSpPostAction.setText(ServerPolicyTemplate.getActionLabel(m_sp.getPostAction()));
				if(m_sp.getAction() == 1)
					m_mSpPostAction.setEnabled(false);
				m_startDate.setTime(m_sp.getTimeInterval().getFirstStart());
				// Stored durations are in milliseconds: Long.MAX_VALUE shows as "∞", a positive
				// value is turned into seconds (3600000 becomes 3600) for Interval, and zero or
				// less leaves the field empty.
				long itvl = m_sp.getTimeInterval().getInterval();
				if(itvl == Long.MAX_VALUE)
					m_interval.setText("\u221E");
				else if(itvl > 0)
				{
					Interval i = Interval.getSimpleInterval((int)(itvl/1000));
					m_interval.setText(i.toString());
				}
				else
					m_interval.setText("");
				TimeMask tm = m_sp.getTimeInterval().getTimeMask();
				if(tm != null)
					m_mask.setText(tm.getMask());
				else
					m_mask.setText("");
			}
			m_table_filters.setInput(m_fp.getElements(null));
			m_startDate.update();
		}
		finally
		{
			m_ignoreModifyTextEvents = false;
		}
		// Runs after the flag is reset, so loaded values are checked and the duration field gets
		// its colour.
		validate();
		
		computeSize(SWT.DEFAULT, SWT.DEFAULT);
		super.update();
	}
	
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		Object obj = e.getSource();
		if(obj instanceof Button)
		{
			Button btn = (Button)obj;
			String name = (String)btn.getData();
			// Buttons are identified by the name set as their data in init() or in the filter
			// table code.
			if ("SAVE_BTN".equals(name))
			{
				// The overview tab is refreshed whether or not the save succeeded.
				saveServerPolicy(m_server);
				AgentScheduledMaintenanceView.getOverviewTab().refresh();
			}
			else if ("UNDO_BTN".equals(name))
			{
				// Reopens the tab from the last loaded or saved policy, discarding the current
				// edits.
				AgentScheduledMaintenanceView.reOpenTab(m_sp, m_mSpName.getText().trim(), m_parent, m_server);
			}
			else if ("FILTER_DELETE".equals(name))
			{
				// Filter buttons each run a FilterAction on the filter table, passing the button
				// name as the command.
				FilterAction filerAction = new FilterAction(m_parent.getShell(), m_table_filters, m_fp,
						"FILTER_DELETE");
				filerAction.run();
			}
			else if ("FILTER_EDIT".equals(name))
			{
				FilterAction filerAction = new FilterAction(m_parent.getShell(), m_table_filters, m_fp,
						"FILTER_EDIT");
				filerAction.run();
			}
			else if ("FILTER_NEW".equals(name))
			{
				FilterAction filerAction = new FilterAction(m_parent.getShell(), m_table_filters, m_fp,
						"FILTER_NEW");
				filerAction.run();
			}
		}
		else if(obj instanceof CCombo) 
		{
			CCombo cc = (CCombo)obj;
			String type = (String)cc.getData();
			if("SPAction".equals(type))
			{
				// Choosing DROP forces the post action to NONE and locks it; any other action
				// unlocks it.
				if("DROP".equals(cc.getText()))
				{
					m_mSpPostAction.setText("NONE");
					m_gui.enableField(m_mSpPostAction, false);
				}
				else
					m_gui.enableField(m_mSpPostAction, true);					
			}
			else if("SPPostAction".equals(type))
			{				
			}
			// Any combo change marks the tab dirty and updates the buttons.
			setDirty(true);
			checkButtons();
		}

	}
	
	@Override
	public boolean saveServerPolicy(String server)
	{
		OutagePolicy toSave;
		try
		{
			toSave = new OutagePolicy(m_sp.getID(), m_sp.getName());
			
			toSave.setName(m_mSpName.getText());
			toSave.setDescription(m_mSpDescr.getText());
			toSave.setAction(OutagePolicy.getAction(m_mSpAction.getItem(m_mSpAction.getSelectionIndex())));
			toSave.setPostAction(OutagePolicy.getAction(m_mSpPostAction.getItem(m_mSpPostAction.getSelectionIndex())));
			String itext = m_interval.getText();
			long itvl = -1;
			// "∞" is stored as Long.MAX_VALUE. Any other text must parse, because parseInterval
			// returns the default -1 seconds for text it cannot read, and that is rejected as
			// "Invalid Duration".
			if("\u221E".equals(itext))
			{
				itvl = Long.MAX_VALUE;
			}
			else
			{
				Interval ivl = Interval.parseInterval(m_interval.getText(),-1);
				if(ivl.getIntervalSeconds() == -1)
				{
					throw new RuntimeException("Invalid Duration");
				}
				itvl = ivl.getIntervalMilliseconds();
			}
			
			String mask = m_mask.getText();
			TimeMask tm = null;
			// An empty mask gives a null TimeMask, which update() later shows as an empty field.
			if(mask != null && mask.length() > 0)
			{
				tm = new TimeMask(mask);
			}
			TimeInterval ti = new TimeInterval(m_startDate.getTime(), itvl, tm);
			toSave.setTimeInterval(ti);
			toSave.getTimeInterval().setFirstStart(m_startDate.getTime());
			toSave.setFilters(m_fp.getFilters());
		}
		catch(Throwable e)
		{
			RTLogger.print(3, "Error saving Server Policy", e.getMessage());
			new ShowMessageBox("Error saving Server Policy", e.getMessage(),
					1);
			return false;
		}
		// The server client takes a list, so the single policy is wrapped in a one-element list.
		List<ServerPolicyTemplate> tosave = new ArrayList<ServerPolicyTemplate>(1);
		tosave.add(toSave);
		ServerClient sc = null;
		// A non-empty server name selects the slave variant addressed to that server; otherwise
		// the plain save client is used.
		if(server != null && server.length() != 0)
			sc = new ScSaveServerPoliciesSlave(Repository.getInstance(), tosave, server);
		else
			sc = new ScSaveServerPolicies(Repository.getInstance(), tosave);
		// Runs synchronously on the calling thread, and success is read from the client
		// afterwards.
		sc.run();
		boolean success = sc.isSuccess();
		if(!success)
		{
			RTLogger.print(3, "Error saving Server Policy", sc.getLastException().getMessage());
			new ShowMessageBox("Error saving Server Policy", sc.getLastException().getMessage(),
					1);
		}
		else
		{
			// Only after a successful save does the new policy replace m_sp and the tab turn
			// clean; on failure both stay as they were.
			m_sp = toSave;
			setDirty(false);
		}
		return success;
	}
	private void setServerTime(Label st)
	{
		// Uses the repository's shared calendar and changes its time on each call. Nothing is
		// written until both calendar and time zone are known, so the label can stay blank.
		Calendar mServerCalendar = Repository.getInstance().m_serverCalendar;
		if(mServerCalendar == null || Repository.getInstance().m_serverTimeZone == null)
			return;
		// Server time is local time plus the known offset between server and client, in
		// milliseconds.
		mServerCalendar.setTimeInMillis(System.currentTimeMillis() + Repository.getInstance().m_serverDiffMilliseconds);
	    // Format is date, hours and minutes, then the zone name as quoted literal text, then the
	    // numeric offset from pattern Z.
	    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm '" + Repository.getInstance().m_serverTimeZone + "'(Z)");
	    sdf2.setTimeZone(mServerCalendar.getTimeZone());
        st.setText(sdf2.format(mServerCalendar.getTime()));
	}
	/**
	 * Double-clicking a filter row opens it for editing, the same as the FILTER_EDIT button.
	 */
	public void doubleClick(DoubleClickEvent event)
	{
		FilterAction filerAction = new FilterAction(m_parent.getShell(),
					m_table_filters, m_fp, "FILTER_EDIT");
		filerAction.run();
	}
	@Override
	public void validate()
	{
		// Starts valid on every call; super.validate() runs only for editable tabs, then the
		// duration check applies in both modes.
		m_isValid = true;
		if (!isReadOnly())
		{
			super.validate();
		}
		// duration
		if(m_interval.getText() != null && m_interval.getText().length() > 0)
		{
			// Text that does not parse comes back as -1 seconds and so fails the check below like
			// any value under 60. A duration parsing to 30 seconds fails and 60 passes, while "∞"
			// is always accepted.
			Interval seconds = Interval.parseInterval(m_interval.getText(), -1);
			if(!"\u221E".equals(m_interval.getText()) && seconds.getIntervalSeconds() < 60)
			{
				m_isValid = false;
				m_interval.setBackground(BMUI.color_critical);
			}
			else
				m_interval.setBackground(null);
		}
		else
		{
			// An empty duration only gets the warning colour here.
			m_interval.setBackground(BMUI.color_critical);
		}
		
	}
	public void setTabReadOnly()
	{	
		m_mSpReadOnly.setVisible(true);
		m_gui.enableField(m_newF, false);
		// Disabling the main composite disables the whole form area; the Save and Undo buttons sit
		// outside it in the button row.
		m_comp_main.setEnabled(false);
	}
	@Override
	public void dispose()
	{
		// The timer is also cancelled by the Dispose listener, and calling Timer.cancel twice is
		// harmless.
		m_serverTimeTimer.cancel();
		super.dispose();
	}
}
