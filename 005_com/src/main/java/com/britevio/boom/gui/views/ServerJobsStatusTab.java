/*
 * Shows the server's job list in a sortable table inside a tab and lets users refresh it, reload
 * the server job configuration, open a job's configuration in its own tab, and toggle a job's
 * active state. Building the tab registers it with the command router for SJOBS_LIST and
 * SJOBS_RELOAD and starts a first list request. onCommand launches a server client with this tab
 * as post-processor, and postProcess parses the reply into string rows and hands them to the
 * viewer through a UIJob. After a successful reload, postProcess requests the list again. The
 * rights level of the owning view decides which buttons, menus and double-click handling exist.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.TableComparator;
import com.britevio.boom.gui.views.actions.ServerJobTriggerOnceAction;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScSrvJobList;
import com.britevio.ctrl.sc.in.ScSrvJobReload;
import com.britevio.log.RTLogger;
import com.britevio.shared.jobs.JobConfig;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ServerJobsStatusTab extends CTabItem implements IDoubleClickListener, 
																SelectionListener, 
																ModifyListener, 
																ICommandListener,
																ICmdPostProcess  {
	
	/**
	 * Data keys given to the footer buttons; widgetSelected compares the clicked button's data
	 * against them to pick the command.
	 */
	public final static String REFRESH="REFRESH";
	public final static String RELOAD="RELOAD";
	/**
	 * title and data of the tab
	 */
	public final static String SERVER_JOBS="Server Jobs ";
	/**
	 * The TYPE key and SJOBS_OVERVIEW_TABLE value are stored on the viewer with setData so it can
	 * be told apart from other tables.
	 */
	public final static String TYPE="TYPE";
	public final static String SJOBS_OVERVIEW_TABLE="SJOBS_OVERVIEW_TABLE";
	
	private ServerJobsView m_admCfgView=null;
	private CTabFolder m_folder=null;
	private GUIDisplayElements m_gui=null;
	private Composite m_compInView=null;
	private Table m_table=null;
	private TableViewer m_tableViewer=null;
	private Button m_refresh_btn=null;
	private Button m_reload_btn=null;
	
	/**
	 * Static, so it is shared by every instance and holds the value computed by whichever tab was
	 * constructed last; rights level 2 means read-only.
	 */
	private static boolean m_isReadOnly=false;
	
	public ServerJobsStatusTab(ServerJobsView admCfgView,
    						CTabFolder parent) {
		// Style 0 and index 0, so the tab is inserted as the first item of the folder.
		super(parent, 0,0);
		m_admCfgView=admCfgView;
		m_folder=parent;
		this.setText(SERVER_JOBS);
		this.setData(SERVER_JOBS);
		this.setShowClose(false);
		this.setImage(BMUI.IMAGE_SERVERJOBS);
		// Set before createMainArea so the flag is already valid while the widgets are built.
		m_isReadOnly=m_admCfgView.m_rights==2;
		
		this.createMainArea();
		
	}

	/**
	 * Builds the table, then a footer holding a separator line and the Refresh and Reload buttons,
	 * installs the composite as the tab's control, subscribes to router commands and triggers the
	 * initial list load.
	 */
	public void createMainArea() {
		this.m_gui=new GUIDisplayElements();
		
		this.m_compInView=new Composite(this.m_folder,SWT.NULL);
		m_compInView.setLayout(new GridLayout());

		createTable(this.m_compInView);
		
		Composite compFooter=new Composite(this.m_compInView,SWT.NONE);
		GridLayout gl=new GridLayout(1,false);
		gl.marginRight=0;
		gl.marginLeft=0;
		gl.marginTop=0;
		gl.marginBottom=0;
		gl.marginWidth=0;
		gl.marginHeight=0;
		compFooter.setLayout(gl);
		compFooter.setLayoutData(new GridData(SWT.FILL,SWT.BOTTOM,true,false));
		
		Composite compLine=new Composite(compFooter,SWT.NONE);
		gl=new GridLayout(1,false);
		gl.marginWidth=0;
		gl.marginHeight=0;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		Label line=new Label(compLine, SWT.SEPARATOR|SWT.HORIZONTAL|SWT.LINE_SOLID);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		
		Composite compBtn=new Composite(compFooter,SWT.NONE);
		gl=new GridLayout(2,true);
		gl.marginHeight=0;
		gl.marginWidth=2;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false));
		
		this.m_refresh_btn=m_gui.addButton(compBtn,REFRESH, "&Refresh Status", true, 60, 0, 0, this);
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);
		
		this.m_reload_btn=m_gui.addButton(compBtn,RELOAD, "&Reload Config", true, 60, 0, 0, this);
		((GridData)m_reload_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		((GridData)m_reload_btn.getLayoutData()).verticalAlignment=GridData.FILL;

		// Only rights level 3 may reload the server configuration; every other level sees the
		// button disabled.
		if(m_admCfgView.m_rights!=3)
			this.m_reload_btn.setEnabled(false);

		this.setControl(m_compInView);
		
		// Both subscriptions are removed again in dispose; they let other parts of the program
		// trigger a list or reload through the router.
		Repository.getInstance().getCmdRouter().addCmdListener("SJOBS_LIST", this);
		Repository.getInstance().getCmdRouter().addCmdListener("SJOBS_RELOAD", this);
		// The table starts empty (input null) until this first list request answers in
		// postProcess.
		onCommand("SJOBS_LIST", null);
	}
	
	public void createTable(Composite parent) {

		Composite table_comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		table_comp.setLayout(gl);
		table_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SINGLE selection means at most one row is selected, which the actions rely on when they
		// read only the first selected element.
		this.m_table=new Table(table_comp, SWT.VIRTUAL|SWT.SINGLE|SWT.FULL_SELECTION|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 1;
		// Spans all columns of the parent's GridLayout; if the parent's layout is not a GridLayout
		// the cast fails, the error is ignored and the span stays 1.
		try{gd.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;}catch(Throwable e){/* nothing */}
		m_table.setLayoutData(gd);
				
		final TableColumn col1 = new TableColumn(m_table, SWT.LEFT);
		col1.setText("Name");
		col1.setWidth(160);
		col1.addListener(
				SWT.Selection,
				sortListener);

		
		final TableColumn col2 = new TableColumn(m_table, SWT.LEFT);
		col2.setText("Interval");
		col2.setWidth(75);
		col2.addListener(
				SWT.Selection,
				sortListener);

		final TableColumn col3 = new TableColumn(m_table, SWT.LEFT);
		col3.setText("Active");
		col3.setWidth(60);
		col3.addListener(
				SWT.Selection,
				sortListener);

		final TableColumn col4 = new TableColumn(m_table, SWT.LEFT);
		col4.setText("Status");
		col4.setWidth(60);
		col4.addListener(
				SWT.Selection,
				sortListener);
		
		final TableColumn col5 = new TableColumn(m_table, SWT.LEFT);
		col5.setText("Last Run");
		col5.setWidth(120);
		col5.addListener(
				SWT.Selection,
				sortListener);
		
		final TableColumn col6 = new TableColumn(m_table, SWT.LEFT);
		col6.setText("Time spent (ms)");
		col6.setWidth(50);
		col6.addListener(
				SWT.Selection,
				sortListener);
		
		final TableColumn col7 = new TableColumn(m_table, SWT.LEFT);
		col7.setText("Last Result");
		col7.setWidth(240);
		col7.addListener(
				SWT.Selection,
				sortListener);
		
		final TableColumn col8 = new TableColumn(m_table, SWT.LEFT);
		col8.setText("Next Run");
		col8.setWidth(120);
		col8.addListener(
				SWT.Selection,
				sortListener);
		
		final TableColumn col9 = new TableColumn(m_table, SWT.LEFT);
		col9.setText("Description");
		col9.setWidth(250);
		col9.addListener(
				SWT.Selection,
				sortListener);
		
		
		// Set the table layout
		TableColumnLayout tableLayout=new TableColumnLayout();
		// Replaces the GridLayout set above, now that every column exists, so TableColumnLayout
		// can size the columns.
		table_comp.setLayout(tableLayout);
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		tableLayout.setColumnData(col4, new ColumnWeightData(0, col4.getWidth()));
		tableLayout.setColumnData(col5, new ColumnWeightData(0, col5.getWidth()));
		tableLayout.setColumnData(col6, new ColumnWeightData(0, col6.getWidth()));
		tableLayout.setColumnData(col7, new ColumnWeightData(0, col7.getWidth()));
		tableLayout.setColumnData(col8, new ColumnWeightData(0, col8.getWidth()));
		// Only Description has a weight (100), so it alone absorbs spare width; the other eight
		// keep their initial pixel width as a fixed minimum.
		tableLayout.setColumnData(col9, new ColumnWeightData(100, col9.getWidth()));
		
		
		m_tableViewer = new TableViewer(m_table);
		m_tableViewer.setData(TYPE, SJOBS_OVERVIEW_TABLE);
		// One provider object serves as both content and label provider; the input later becomes a
		// List of String arrays.
		SimpleTableProvider provider = new SimpleTableProvider(m_tableViewer);
		m_tableViewer.setContentProvider(provider);
		m_tableViewer.setLabelProvider(provider);
		m_tableViewer.setInput(null);

		// The comparator sorts by whatever column and direction sortListener has stored on the
		// table.
		m_tableViewer.setComparator(new TableComparator(m_table));
		
		// Double-click opens the configuration, so it is wired only for rights level 2 and up.
		if(m_admCfgView.m_rights>=2)
			m_tableViewer.addDoubleClickListener(this);
		
		m_table.setToolTipText("");
		FancyToolTipSupport.enableFor(m_tableViewer,ToolTip.RECREATE);
		
		// No context menu at all for rights level 1 or lower.
		if(m_admCfgView.m_rights>1)
			createContentMenu();
	}

	private void createContentMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
	    menuMgr.setRemoveAllWhenShown(false);
	    Menu menu = menuMgr.createContextMenu(this.m_tableViewer.getControl());
	    this.m_tableViewer.getControl().setMenu(menu);
	    
	    // rebuild the menu entries each time it is shown
	    menuMgr.setRemoveAllWhenShown(true);
    	// Entries are rebuilt on each show: Refresh is always offered, the three row actions only
    	// when a row is selected; failures while building are logged at level 4 instead of
    	// breaking the menu.
    	menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try{
					manager.add(new RefreshStatus());
					manager.add(new Separator());

					if(!m_tableViewer.getSelection().isEmpty()){
						manager.add(new GetConfigAction());
						manager.add(new ServerJobTriggerOnceAction(m_admCfgView, m_tableViewer));
						manager.add(new SetActiveAction());
					}
				}catch(RuntimeException e){
					RTLogger.print(4, "",e);
				}
			}});
	}
	 
	/**
	 * Static accessor, so callers get the flag set by the most recently constructed tab.
	 */
	public static boolean isReadOnly() {
		return m_isReadOnly;
	}
	
	
	@Override
	public void dispose() {
		// Unregistering keeps the router from calling back into a disposed tab.
		Repository.getInstance().getCmdRouter().removeCmdListener("SJOBS_LIST", (ICommandListener)this);
		Repository.getInstance().getCmdRouter().removeCmdListener("SJOBS_RELOAD", (ICommandListener)this);
		super.dispose();	
	}

	/**
	 * Default selection (for example Enter on a focused button) is deliberately ignored.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		String btnName="";
		if(e.getSource() instanceof Button){
			Button btn=((Button)e.getSource());
			btnName=(String)btn.getData();

			if(btnName.equals(REFRESH)){
				try{
					// The button is disabled while the request is started; finally re-enables it
					// even if starting the request throws.
					btn.setEnabled(false);

					this.onCommand("SJOBS_LIST", null);

				}finally{
					btn.setEnabled(true);
				}
			}
			else if(btnName.equals(RELOAD)){
				try{
					btn.setEnabled(false);

					this.onCommand("SJOBS_RELOAD", null);

				}finally{
					btn.setEnabled(true);
				}
			}
		}
	}
	
	@Override
	public void onCommand(String command,String action) {
		// Each call creates a fresh client, registers this tab for its result and starts it; the
		// answer arrives later in postProcess, not as a return value.
		if("SJOBS_LIST".equals(command)){
			ScSrvJobList sc=new ScSrvJobList(Repository.getInstance());
			sc.addCmdPostProcess(this);
			sc.start();
		}
		else if("SJOBS_RELOAD".equals(command)){
			ScSrvJobReload sc=new ScSrvJobReload(Repository.getInstance());
			sc.addCmdPostProcess(this);
			sc.start();
		}
	}


	@Override
	public void postProcess(ServerClient sc) {
		
		// The list reply is recognised by client type, the reload reply by its command string.
		if(sc instanceof ScSrvJobList){
			ScSrvJobList scl=((ScSrvJobList)sc);
			if(scl.isSuccess()){
				RTLogger.print(5, "ScSrvJobList process results");
				String res=scl.getResultObject();
				
				// The pattern handles both LF and CRLF endings, e.g. "a\r\nb\n" gives ["a","b"];
				// an empty reply gives one empty line, which becomes a one-cell row.
				String[] lines=res.split("\r*\n");
				
				List<String[]> rows=new ArrayList<String[]>(); 
				for(int i=0;i<lines.length;i++){
					// Lines starting with "#" are skipped and never become rows.
					if(lines[i].startsWith("#"))
						continue;
					// Fields are separated by the single character U+25BA, quoted with \Q...\E so
					// it matches literally; e.g. "Job1►5m►true" yields ["Job1","5m","true"], so
					// index 0 is the name and index 2 the active flag, matching the column order.
					String[] elRow=lines[i].split("\\Q\u25BA\\E");
					rows.add(elRow);
				}
				
				// Copied into a final local so the anonymous UIJob can capture it.
				final List<String[]> rr=rows;
				// setInput runs inside runInUIThread of a job scheduled by UIJobManager; errors
				// there are swallowed and the job returns a null status.
				UIJob uj=new UIJob("ServerJobsRefersh") {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						try{
							m_tableViewer.setInput(rr);
						}
						catch(Throwable t){ /* nothing */}
						return null;
					}
				};
				UIJobManager.getInstance().schedule(uj);
			}			
		}
		else if("SJOBS_RELOAD".equals(sc.m_command)){
			// After a successful reload the list is fetched again so the table shows the reloaded
			// jobs; a failure shows an error box and logs at level 6.
			if(sc.isSuccess()){
				ScSrvJobList sc1=new ScSrvJobList(Repository.getInstance());
				sc1.addCmdPostProcess(this);
				sc1.start();
			} else{
				new ShowMessageBox(" Reload Configuration", "Error loading configuration!", SWT.ICON_ERROR|SWT.OK);
				RTLogger.print(6,"Error loading sjob configuration from server");
			}
		}
	}
	
	/**
	 * Menu action that requests a new job list and also refreshes the selected job's detail tab if
	 * one is open; that tab is refreshed at once, without waiting for the list reply.
	 */
	public class RefreshStatus extends Action{
		
		public RefreshStatus(){
			this.setText("Refresh status");
			this.setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
			this.setId("RfershStatusServerJobs");
		}
		
		@Override
		public void run() {
			
			onCommand("SJOBS_LIST", null);
			
			StructuredSelection sel=(StructuredSelection) m_tableViewer.getSelection();
			if(!sel.isEmpty()){
				String[] row=(String[]) sel.getFirstElement();
				String jobName=row[0];
				if(ServerJobsView.isTabOpen(jobName)){
					CTabItem tab=ServerJobsView.getTab(jobName);
					if(tab instanceof ServerJobTab){
						ServerJobTab pmsTab=(ServerJobTab) tab;
						pmsTab.refresh();
					}
				}
			}
			
			
		}
	}
	
	/**
	 * Toggles a job's active state; because the menu is rebuilt on each show, the label and
	 * enablement reflect the row selected at that moment.
	 */
	public class SetActiveAction extends Action{
		// built-in jobs whose active state cannot be toggled from here
		private String AUTO_DELETE_JOB = "Auto Delete indications";
		/**
		 * Compared by exact name against row[0]; matching jobs get the action disabled.
		 */
		private String AUTO_CLOSE_JOB = "Auto Close indications";
		private String AUTO_ARCHIVE_JOB = "Auto Archive indications";
		
		private boolean m_setActive=true;
		
		
		public SetActiveAction(){
			boolean isActive=false;
			
			StructuredSelection sel=(StructuredSelection) m_tableViewer.getSelection();
			// Requires a selected row and rights level 3 or higher; otherwise the action stays
			// visible but disabled.
			if(!sel.isEmpty() && (m_admCfgView.m_rights>=3)){
				String[] row=(String[]) sel.getFirstElement();
				// Boolean.valueOf yields true only for "true", ignoring case, so any other text is
				// treated as inactive.
				isActive=Boolean.valueOf(row[2]);
				String jobName=String.valueOf(row[0]);
				if(jobName.equals(this.AUTO_DELETE_JOB) || jobName.equals(this.AUTO_CLOSE_JOB) || jobName.equals(this.AUTO_ARCHIVE_JOB))
					this.setEnabled(false);
			}else
				this.setEnabled(false); //no row selected or insufficient rights
				
			// Stores the target state: row[2]="true" gives m_setActive=false, so the label reads
			// "Set Inactive" and run sends "false".
			this.m_setActive=!isActive;				
		}
		
		@Override
		public String getText() {
			if(m_setActive)
				return "Set Active";
			else
				return "Set Inactive";
		}
		
		@Override
		public void run() {
			StructuredSelection sel=(StructuredSelection) m_tableViewer.getSelection();
			String[] row=(String[]) sel.getFirstElement();
			
			// Sends SJOBS_SETACTIVE with the job name and the target state as "true" or "false";
			// the result is checked as soon as runInUIThread returns.
			com.britevio.boom.engine.ServerClient sc=new com.britevio.boom.engine.ServerClient("SJOBS_SETACTIVE", row[0], new String[]{""+m_setActive});
			sc.runInUIThread(null);
			if(sc.isSuccess()){
				// On success the list is requested again so the Active column shows the new state.
				onCommand("SJOBS_LIST", null);
			}
			else{
				String error=(String) sc.getResultObject();
				new ShowMessageBox("Error getting configuration", error, SWT.ICON_ERROR|SWT.OK);
				RTLogger.print(6,"Error getting sjob configuration " + error);
			}
		}
	}	
	
	/**
	 * Opens the selected job's configuration: an already open tab is simply selected; otherwise
	 * SJOBS_GETCONFIG returns XML, which is parsed into a JobConfig and shown in a new
	 * ServerJobTab.
	 */
	public class GetConfigAction extends Action{
		public GetConfigAction(){
			super("openconfiguration");
			this.setId("openconfiguration");
			this.setText("Open Configuration");
			// The menu exists only for rights above 1, so this disables the action only when it is
			// built through doubleClick, which is itself wired only for rights 2 and up.
			if(m_admCfgView.m_rights<2)
				this.setEnabled(false);
		}
		
		@Override
		public void run() {
			StructuredSelection sel=(StructuredSelection) m_tableViewer.getSelection();
			if(!sel.isEmpty()){
				String[] row=(String[]) sel.getFirstElement();
				String jobName=row[0];
				if(ServerJobsView.isTabOpen(jobName)){
					CTabItem tab=ServerJobsView.getTab(jobName);
					if(tab instanceof ServerJobTab){
						ServerJobTab pmsTab=(ServerJobTab) tab;
						m_folder.setSelection(pmsTab);
					}
				}else{
					try{
						com.britevio.boom.engine.ServerClient sc=new com.britevio.boom.engine.ServerClient("SJOBS_GETCONFIG", jobName, new String[]{});
						sc.runInUIThread(null);
						if(sc.isSuccess()){
							String res=(String) sc.getResultObject();
							
							JobConfig jc=new JobConfig();
							ByteArrayInputStream bis=new ByteArrayInputStream(res.getBytes());
							jc.loadXML(bis);
							
							jc.getClassName();
							
							ServerJobTab pmsTab=new ServerJobTab(m_admCfgView, m_folder, jc, jobName);
							// Registering the tab with ServerJobsView lets isTabOpen find it, so a
							// later open selects it instead of fetching again.
							ServerJobsView.addTab(pmsTab);
							m_folder.setSelection(pmsTab);
						}
						else{
							String error=(String) sc.getResultObject();
							new ShowMessageBox("Error getting configuration", error, SWT.ICON_ERROR|SWT.OK);
						}
					}
					catch(Throwable t){
						// Any failure while fetching, parsing or building the tab is reported in a
						// message box and logged at level 6.
						new ShowMessageBox("Error parsing configuration", t.getMessage(), SWT.ICON_ERROR|SWT.OK);
						RTLogger.print(6,"Error parsing sjob configuration ", t);
					}				
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this listener is set before
	 * createTable attaches it. Clicking the current sort column flips the direction, while another
	 * column becomes the sort column in ascending order; e.g. Status, then Status again gives UP
	 * then DOWN. refresh(true,false) re-sorts and updates labels without revealing the selection.
	 */
	public Listener sortListener = new Listener() {
		public void handleEvent(Event e) {
			if(e.type == SWT.Selection) {
				TableColumn sortColumn = m_tableViewer.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = m_tableViewer.getTable().getSortDirection();
				if(sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					m_tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				m_tableViewer.getTable().setSortDirection(dir);
				m_tableViewer.refresh(true,false);
			}
		}
	};

	/**
	 * Reuses GetConfigAction so double-click and the menu entry behave the same way.
	 */
	@Override
	public void doubleClick(DoubleClickEvent event) {
		GetConfigAction openConfigAction=new GetConfigAction();
		openConfigAction.run();
	}

	/**
	 * Required by ModifyListener; this tab reacts to no text changes.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		/* nothing */
	}
	
}
