package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.ActionClient;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Tab for handling /etc/hosts
 */
public class ResultHostsTab extends CTabItem implements SelectionListener {
	
	//m_folder is the CTabFolder where this tab belongs
	private CTabFolder m_folder 					= null;
	//the table viewer that contains the result hosts
	private TableViewer m_tableViewer 				= null;
	//the host manager that controls the table content
	private ResultHostManager m_hostManager 		= null;
	//a copy of the original hosts file from the server
	private List<String> m_hosts_orig 				= new ArrayList<String>();
	//the lines of the result hosts file
	private List<String> m_hosts 					= new ArrayList<String>();
	private GUIDisplayElements m_gui 				= null;
	//composite within m_folder
	private Composite m_compositeInCTab 			= null;
	//scrolled composite
	private ScrolledComposite m_sc					= null;
	//the main composite, sc will only contain that
	private Composite m_mainComp 					= null;
	
	//buttons
	private Button m_edit_btn						= null;
	private Button m_add_btn						= null;
	private Button m_delete_btn						= null;
	private Button m_save_btn						= null;
	private Button m_undo_btn						= null;
	/**
	 * Action types, compared with equals() against each action's m_type.
	 */
	private static String EDIT						= "EDIT";
	private static String ADD						= "ADD";
	private static String DEL						= "DEL";
	/**
	 * Data keys of the buttons, matched in widgetSelected.
	 */
	private static String EDIT_HOST_BTN				= "EDIT_HOST_BTN";
	private static String ADD_HOST_BTN				= "ADD_HOST_BTN";
	private static String DEL_HOST_BTN				= "DELETE_HOST_BTN";
	private static String SAVE_BTN					= "SAVE_BTN";
	private static String UNDO_BTN					= "UNDO_BTN";
	
	/**
	 * Also the tab title; a slave tab appends "@" and the slave name.
	 */
	public static String TAB_NAME					= "srv/etc/hosts";
	
	//server path where /etc/hosts is located
	private String m_serverPath						= "srv/etc/hosts";
	//filename: hosts
	private String m_fileName						= "hosts";
	//this is the tmp directory where the file will be loaded to
	private String m_localDir						= Repository.getUserTmpDirectory();
	//if slave hostname is known this is set to the slave hostname
	private String m_slaveHostName					= null;
	
	/**
	 * Constructor, creates tab within the given CTabFolder
	 * @param parent the ctabfolder containing this tab
	 * @param slaveOrNull if a slave hostname is given, create result hosts
	 * 					  this is only given when called from slave
	 */
	public ResultHostsTab(CTabFolder parent, String slaveOrNull) {
		// Index 0 inserts this tab as the first tab of the folder.
		super(parent, SWT.NONE, 0);
		m_slaveHostName = slaveOrNull;
		// With a slave, the download goes to tmp/ssc/<slave>/, so each slave's hosts file has its
		// own local path.
		if(m_slaveHostName != null) {
			//change tmp directory to ssc dirs
			m_localDir  += File.separator+"ssc"+File.separator+FileUtils.getValidFileName(m_slaveHostName);	
		}
		m_folder = parent;
		if(m_slaveHostName != null) {
			// The tab title becomes, for example, "srv/etc/hosts@slave1".
			this.setText(TAB_NAME+'@'+m_slaveHostName);
		} else
			setText(TAB_NAME);
		setImage(null);
		//gets the filecontent from server
		getFileFromServer();
		
		//create the host manager
		m_hostManager = new ResultHostManager(m_hosts);
		
		//creates the main area, content
		createMainArea();
	}
	
	/**
	 * This needs m_hostManager to exist already, because createTable registers it as the table's
	 * label and content provider. That is why the constructor loads the file, then builds the
	 * manager, then calls this.
	 */
	public void createMainArea() {
		m_gui = new GUIDisplayElements();
		m_compositeInCTab = new Composite(m_folder, SWT.NONE);
		// Two columns: the scrolled area and the separator span both, and the left and right
		// button groups share the last row.
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compositeInCTab.setLayout(gl);
		
		//create scrolled composite so the content can scroll on small screens
		m_sc = new ScrolledComposite(m_compositeInCTab, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout(1,false));
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		
		//mainComp is the real composite where the content is in
		m_mainComp = new Composite(m_sc, SWT.NONE);
		gl = new GridLayout(1,false);
		gl.marginWidth = 1;
		gl.marginHeight=1;
		gl.marginBottom=5;
		gl.verticalSpacing= 1;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		//creates the table with result hosts
		createTable(m_mainComp);

		//creates a separator line between table and buttons
		Composite lineComp = new Composite(m_compositeInCTab, SWT.NONE);
		gl = new GridLayout(1,false); gl.marginWidth=0;
		gl.marginHeight=0;
		lineComp.setLayout(gl);
		lineComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false,2,1));
		Label line = new Label(lineComp, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false,2,1));
		
		//creates buttons left and right
		Composite btnCompLeft = new Composite(m_compositeInCTab, SWT.NONE);
		btnCompLeft.setLayout(new GridLayout(3,true));
		btnCompLeft.setLayoutData(new GridData(SWT.LEFT, SWT.FILL,false, false));
		m_add_btn 		= m_gui.addButton(btnCompLeft, ADD_HOST_BTN, "&Add Host", true, 90,30,SWT.NONE, this);
		m_add_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,false, false,1,1));
		// Edit and Delete are switched on and off by the selection listener in createTable and by
		// deselectAll.
		m_edit_btn 	= m_gui.addButton(btnCompLeft, EDIT_HOST_BTN, "&Edit Host", false, 90,30,SWT.NONE, this);
		m_edit_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,false, false,1,1));
		m_delete_btn 	= m_gui.addButton(btnCompLeft, DEL_HOST_BTN, "&Delete Host",false, 90,30,SWT.NONE, this);
		m_delete_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,false, false,1,1));
			
		Composite btnCompRight = new Composite(m_compositeInCTab, SWT.NONE);
		btnCompRight.setLayout(new GridLayout(2,true));
		btnCompRight.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL,false, false));
		m_save_btn = m_gui.addButton(btnCompRight, SAVE_BTN,"&Save Configuration", false,90,30, SWT.NONE, this);
		m_save_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,false, false,1,1));
		m_undo_btn 	= m_gui.addButton(btnCompRight, UNDO_BTN, "Reload", true,90,30, SWT.NONE, this);
		m_undo_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP,false, false,1,1));
		
		//sets mainComp as mainComp of scrolled composite
		m_sc.setContent(m_mainComp);
		// The minimum size is computed once, here. Rows added later do not change it, because
		// refreshTab does not recompute it.
		m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		
		setControl(m_compositeInCTab);
	}
	
	/**
	 * Creates the table and the columns of the table
	 * @param parentComp parent composite where the table is added to
	 */
	private void createTable(Composite parentComp) {
		
		// MULTI allows the several-row selections that the delete actions iterate over.
		Table table = new Table(parentComp, SWT.VIRTUAL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayout(new GridLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(gd);
		
		TableColumn col0 = new TableColumn(table, SWT.NONE);
		col0.setWidth(200);
		col0.setMoveable(false);
		col0.setText("Result Host");
		
		// Columns show in creation order, not in the order of their variable names. This one is
		// column 1 and col1 below is column 2, so the label provider's column indices must follow
		// this order.
		TableColumn col2 = new TableColumn(table, SWT.NONE);
		col2.setWidth(200);
		col2.setMoveable(false);
		col2.setText("Incoming Host Alias");

		TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setWidth(200);
		col1.setMoveable(false);
		col1.setText("Agent ID (optional)");
		
		TableColumn col3 = new TableColumn(table, SWT.NONE);
		col3.setWidth(200);
		col3.setMoveable(false);
		col3.setText("Comments");
	
		
		//creation table viewer
		m_tableViewer = new TableViewer(table);
		// Both providers must be set before setInput, because setInput asks the content provider
		// for the rows.
		m_tableViewer.setLabelProvider(m_hostManager);
		m_tableViewer.setContentProvider(m_hostManager);
		m_tableViewer.setInput(m_hostManager.getRoot());
		m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection ssel = (StructuredSelection)m_tableViewer.getSelection();
				m_gui.enableField(m_delete_btn, !ssel.isEmpty());
				m_gui.enableField(m_edit_btn, !ssel.isEmpty());
			}
		});
		
		final ResultHostsTab tabThis = this;
		
		//clicking on an empty area of the table clears the selection
		table.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent event) {
				Object obj = event.getSource();
				if(obj instanceof Table) {
					Table clickedTable = (Table)obj;
					Point point = new Point(event.x, event.y);
					TableItem item = clickedTable.getItem(point);
					// getItem returns null for a click below the last row or outside any item.
					if(item == null) {
						tabThis.deselectAll();
					}	
				}
			}
			public void mouseDown(MouseEvent e) { }
			public void mouseDoubleClick(MouseEvent e) { }
		});
		
		// The edit action resolves an alias row to its parent host, so double-clicking either kind
		// of row edits the host.
		m_tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object obj = event.getSource();
				if(obj instanceof TableViewer) {
					TableViewer tv = (TableViewer)obj;
					Object o = ((StructuredSelection)tv.getSelection()).getFirstElement();
					if(o instanceof ResultHostTreeObject) {
						ProccessHostAction editHost = new ProccessHostAction(tabThis, EDIT);
						editHost.run();					
					}
				}
			}
		});
		
		createContentMenu();
	}
	
	/**
	 * creates the context menu of the table
	 */
	public void createContentMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before every showing, so menuAboutToShow builds new actions each
		// time, and each constructor reads the current selection and rights at that moment.
		menuMgr.setRemoveAllWhenShown(true);
		Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
		m_tableViewer.getControl().setMenu(menu);
		IWorkbenchPartSite site = ConfigurationView.getInstance().getSite();
		// Registering with the site lets other workbench contributions add entries to this menu.
		site.registerContextMenu(menuMgr, m_tableViewer);
		final ResultHostsTab tabThis = this;
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new RefreshAction(tabThis));
					manager.add(new Separator());
					manager.add(new ProccessHostAction(tabThis, ADD));
					manager.add(new ProccessHostAction(tabThis, EDIT));
					manager.add(new ProccessHostAction(tabThis, DEL));
					manager.add(new Separator());
					manager.add(new ProccessAliasAction(m_tableViewer, ADD));
					manager.add(new ProccessAliasAction(m_tableViewer, EDIT));
					manager.add(new ProccessAliasAction(m_tableViewer, DEL));
				} catch(RuntimeException e) {
					RTLogger.print(5, "", e);
				}
			}
		});
	}
	
	
	/**
	 * This only re-reads the in-memory model; nothing is downloaded.
	 */
	private void refreshTab() {
		m_tableViewer.setInput(m_hostManager.getRoot());
	}
	
	/**
	 * Table.deselectAll does not fire a selection event, so the viewer's listener never runs and
	 * the Edit and Delete buttons have to be disabled here by hand.
	 */
	private void deselectAll() {
		m_tableViewer.getTable().deselectAll();
		m_gui.enableField(m_edit_btn, false);
		m_gui.enableField(m_delete_btn, false);
	}
	
	//enables the save button and marks the tab as modified
	private void enableButtons(boolean enable) {
		m_gui.enableField(m_save_btn, enable);
		//if enabled is true and the tab is not yet marked, add the marker
		if(enable && !getText().endsWith("*")) {
			setText(getText()+" *");
		}
		//a '*' behind the tab name signals unsaved changes
		//thats why we have to remove that when reverting the changes
		else if (!enable && getText().endsWith("*")) {
			// The marker is added as " *", two characters, so cutting two removes both the space
			// and the star. For example, "srv/etc/hosts *" becomes "srv/etc/hosts".
			setText(getText().substring(0, getText().length()-2));
		}
	}
	
	//changes done on result hosts file are reverted
	private void undo() {
		// This reloads m_hosts_orig from the server first, and only then resets the model to that
		// fresh copy.
		getFileFromServer();
		m_hostManager.reset(m_hosts_orig);
		refreshTab();
		enableButtons(false);
	}
	
	//content of model is saved to file
	private void save() {
		//name of file in tmp directory
		String localPath = getTempFilePath();
		File file = new File(localPath);
		//delete file if it already exists
		if(file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				RTLogger.print(4, "cannot delete file "+localPath);
				return;
			}
		}
		FileWriter fw = null;
		BufferedWriter out = null;
		try {
			file.createNewFile();
		} catch (IOException e) {
			RTLogger.print(4, "cannot create file "+localPath);
			return;
		}
		try {
			fw = new FileWriter(file);
			out = new BufferedWriter(fw);
			List<String> lines = new ArrayList<String>();
			//write result hosts
			lines.addAll(m_hostManager.getHosts());
			//now write all host strings to the tmp file
			for(String line : lines) {
				// Lines are always ended with "\n", whatever the local platform.
				out.write(line+"\n");
			}
		} catch (IOException e) {
			RTLogger.print(4, "Cannot write to file "+localPath, e);
			// On a write error nothing is uploaded and the tab keeps its unsaved marker.
			return;
		} finally {
			//closing writer should not throw an exception
			try { out.close(); } catch (Throwable t) {}
			try { fw.close(); } catch (Throwable t) {}
		}
		//upload to server; on a failed upload the tab keeps its unsaved marker
		if(!putFileToServer(file, localPath)) {
			return;
		}
		//reload hosts at the server side
		if(m_slaveHostName == null) {
			ActionClient ac = new ActionClient("RemoteAction", "RELOAD_HOSTS", "BOOM_SERVER", 30, null, null);
			ac.schedule(0);
		} else {
			// The slave is named in the action text, for example "RELOAD_HOSTS (BS:slave1)".
			ActionClient ac = new ActionClient("RemoteAction", "RELOAD_HOSTS"+" (BS:"+m_slaveHostName+")", "BOOM_SERVER", 30, null, null);
			ac.schedule(0);
		}
		//disable save button
		enableButtons(false);
	}
	
	/**
	 * gets file from server
	 */
	private void getFileFromServer() {
		ServerClientBatch scb = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			scb = new ServerClientBatch("GETFILE");
			scb.openSocket();
			//set the internal commands in the batch file
			//and start it
			if(m_slaveHostName == null) {
				scb.setCommand("GETFILE", null, new String[]{m_serverPath, BMUI.type_file, getTempDir()});
			}
			else {
				// The slave variant passes the slave host name before the target directory. The
				// file is then expected at getTempFilePath().
				scb.setCommand("GETFILE_SLAVE", null, new String[]{m_serverPath, BMUI.type_file, m_slaveHostName, getTempDir()});
			}
		 	Object res = scb.runBatch();
			// Both a success flag and a non-null result are required before the local file is
			// read.
			if(scb.isSuccess() && res != null ) {
				//the downloaded file in tmp
				File file = new File(getTempFilePath());
				if(!file.exists()) {
					RTLogger.print(5, "file tmp/hosts does not exist");
					return;
				}
				//check if we can read the file
				if(!file.canRead()) {
					RTLogger.print(5, "Cannot read file tmp/"+m_fileName);
					return;
				}
				// The lists are cleared only after the file is found and readable. A failed
				// download therefore keeps the previously loaded lines, and undo() falls back to
				// them.
				m_hosts_orig.clear();
				m_hosts.clear();
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				boolean eof = false;
				while(!eof) {
					String line = br.readLine();
					//no more to read
					if(line == null) {
						eof = true;
					} else {
						//ensure that we add(!) no empty lines
						if(line.length()!=0) {
							m_hosts_orig.add(line);
							m_hosts.add(line);
						}
					}
				}
			} else {
				RTLogger.print(5, "Error getting file from server");
			}
		} catch(RuntimeException re) {
			RTLogger.print(4, "Error loading file "+m_fileName,re);
		} catch (FileNotFoundException e) {
			RTLogger.print(4, "file not found "+m_fileName,e);
		} catch (IOException e) {
			RTLogger.print(4, "IO error loading file "+m_fileName,e);
		} finally {
			//closing reader should not throw an exception
			try { scb.close(); } catch (Throwable t) {}
			try { br.close(); } catch (Throwable t) {}
			try { fr.close(); } catch (Throwable t) {}
		}
	}
	
	/**
	 * Uploads the given file to the server, and tells whether the server took it.
	 */
	private boolean putFileToServer(File file, String localPath) {
		// The two branches differ only in command name and in the slave host name passed as an
		// extra argument.
		if(m_slaveHostName == null) {
			ServerClient sc = null;
			try {
				sc = new ServerClient("PUT_FILE",m_serverPath, new String[]{localPath});
				sc.run();
				if(sc.isSuccess()) {
					RTLogger.print(5, "Uploading local File "+localPath+" to "+m_serverPath);
				}
				else {
					RTLogger.print(5, "Error uploading local File "+localPath+" to "+m_serverPath);
				}
				return sc.isSuccess();
			} catch(RuntimeException re) {
				RTLogger.print(5, "Error uploading local File "+localPath+" to "+m_serverPath, re);
			}
		}
		else {
			ServerClient sc  = null;
			try {
				sc = new ServerClient("PUT_FILE_SLAVE",m_serverPath, new String[]{localPath, m_slaveHostName});
				sc.run();
				if(sc.isSuccess()) {
					RTLogger.print(5, "Uploading local File "+localPath+" to "+m_serverPath);
				}
				else {
					RTLogger.print(5, "Error uploading local File "+localPath+" to "+m_serverPath);
				}
				return sc.isSuccess();
					
			} catch(RuntimeException re) {
				RTLogger.print(5, "Error uploading local File "+localPath+" to "+m_serverPath,re);
			}
		}
		return false;
	}
	
	//returns the ResultHostManager
	public ResultHostManager getHostManager() { return m_hostManager; }

	//returns the TableViewer
	public TableViewer getTreeViewer() { 	return m_tableViewer;	}
	
	public void dispose() {
		super.dispose();
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	public void widgetSelected(SelectionEvent e) {
		String name = "";
		if(e.getSource() instanceof Button) {
			Button b = (Button)e.getSource();
			// Buttons are told apart by their data string, compared case-insensitively with the
			// *_BTN names passed to addButton.
			name = (String)b.getData();
			if(name.equalsIgnoreCase(EDIT_HOST_BTN)){
				ProccessHostAction action = new ProccessHostAction(this,EDIT);
				action.run();
			}
			else if (name.equalsIgnoreCase(ADD_HOST_BTN)) {
				ProccessHostAction action = new ProccessHostAction(this,ADD);
				action.run();
			}
			else if (name.equalsIgnoreCase(DEL_HOST_BTN)) {
				ProccessHostAction action = new ProccessHostAction(this,DEL);
				action.run();
			}
			else if (name.equalsIgnoreCase(SAVE_BTN)) {
				// The button is disabled while the call runs, and every Throwable is swallowed so
				// the finally block always re-enables it.
				b.setEnabled(false);
				try { 
					save();
				} catch(Throwable t) { }
				finally {
					b.setEnabled(true);
				}
			} 
			else if (name.equalsIgnoreCase(UNDO_BTN)) {
				b.setEnabled(false);
				try {
					undo();
				} catch(Throwable t){
			
				} finally {
					b.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * returns the path+filename of the locally saved file in tmp
	 */
	public String getTempFilePath() {
		// getTempDir already ends with a separator, so this gives, for example,
		// "<tmp>/ssc/slave1/hosts".
		return getTempDir()+m_fileName;
	}
	
	/**
	 * returns the temporary directory to save files (e.g. tmp directory)
	 */
	public String getTempDir() {
		return m_localDir+File.separator;
	}
	
	/**
	 * Edits, adds or deletes whole hosts in the tab's model, using the selection captured at
	 * construction.
	 */
	public class ProccessHostAction extends Action {
		private ResultHostsTab m_tab 							= null;
		private String m_type 														= null;
		private List<ResultHostTreeObject> m_elements 		= new ArrayList<ResultHostTreeObject>();
	
		public ProccessHostAction(ResultHostsTab tab, String type) {
			super("proccesshostaction");
			setId("proccesshostaction");
			setText("Proccess Host");
			m_tab = tab;
			m_type = type;
			if(m_tab == null|| m_type == null) {
				setEnabled(false);
				return;
			}
			setTitle();
			if(Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG) < UserRight.OWNER) {
				// setTitle runs before this check, so a disabled entry still shows its proper
				// label.
				setEnabled(false);
				return;
			}
			// The selection is read once, here, when the action is built. A new action must
			// therefore be created for each use, as the menu, buttons and double-click handler do.
			StructuredSelection ssel = (StructuredSelection)m_tab.getTreeViewer().getSelection();
			if(m_type.equals(EDIT)) {
				if(!ssel.isEmpty() && ssel.size() == 1) {
					Object obj = ssel.getFirstElement();
					if(obj instanceof ResultHostTreeObject) {
						ResultHostTreeObject mto = (ResultHostTreeObject)obj;
						// An alias row stands for its parent host, so editing from an alias edits
						// the whole host.
						if(mto.isHost()) {
							m_elements.add(mto);
						} else if (mto.isAlias()) {
							m_elements.add(mto.getParent());
						}
					}
				}
			} else if(m_type.equals(DEL)) {
				if(!ssel.isEmpty()) 
				{
					Iterator it = ssel.iterator();
					while(it.hasNext()) {
						Object obj = it.next();
						if(obj instanceof ResultHostTreeObject) {
							ResultHostTreeObject mto = (ResultHostTreeObject)obj;
							if(mto.isHost()) {
								// If a host and one of its aliases are both selected, the same
								// host is added twice.
								m_elements.add(mto);
							} else if (mto.isAlias()) {
									m_elements.add(mto.getParent());
							}
						}
					}
				}
			} else if(m_type.equals(ADD)) {
				//adding a host needs no selection
			}
			// EDIT and DEL without a usable selection are disabled. ADD stays enabled whenever the
			// rights check passes.
			if(m_elements.size() == 0 && !m_type.equals(ADD)) {
				setEnabled(false);
				return;
			}
		}
		
		public void run() {
			if(!isEnabled()) {
				return;
			}
			if(m_type.equals(EDIT)) {
				ResultHostTreeObject hostObj = m_elements.get(0);
				// The name before editing is the key updateHost uses to find the entry.
				String hostNameOld = hostObj.getHostName();
				ResultHostDialog dialog = new ResultHostDialog(ResultHostDialog.EDIT,hostObj);
				dialog.setBlockOnOpen(true);
			    int value = dialog.open();
			    // The model changes only on OK. Cancel leaves the tab unmarked.
			    if(value == Window.OK ) {
			    	m_tab.getHostManager().updateHost(hostNameOld, dialog.getHostName(),dialog.getAliases());
			    	refreshTab();
			    	enableButtons(true);
			    }
			} 
			else if(m_type.equals(DEL)) {
				// Hosts are removed at once, with no confirmation dialog.
				m_tab.getHostManager().removeHosts(m_elements);
				refreshTab();
				enableButtons(true);
			}
			else if(m_type.equals(ADD)) {
				ResultHostDialog dialog = new ResultHostDialog(m_type, null);
				dialog.setBlockOnOpen(true);
			    int value = dialog.open();
			    if(value == Window.OK ) {
			    	m_tab.getHostManager().addHost(dialog.getHostName(), dialog.getAliases());
			    	refreshTab();
			    	enableButtons(true);
			    }
			}
		}
		
		private void setTitle() {
			if(m_type.equals(EDIT)) {
				setText("Edit Host");
			}
			else if(m_type.equals(DEL)) {
				setText("Delete Host");
			}
			else if(m_type.equals(ADD)) {
				setText("Add Host");
			}
		}
	}

	/**
	 * Edits, adds or deletes aliases of one host, using the selection captured at construction.
	 */
	public class ProccessAliasAction extends Action {

		private String m_type 												= null;
		private Viewer m_tv															= null;
		private ResultHostTreeObject m_host							= null;
		private List<ResultHostTreeObject> m_elements 	= new ArrayList<ResultHostTreeObject>();
		public ProccessAliasAction(Viewer treeViewer, String type) {
			super("proccessaliasaction");
			setId("proccessaliasaction");
			setText("Proccess Alias");
			m_tv = treeViewer;
			m_type = type;
			if(m_tv == null || m_type == null) {
				setEnabled(false);
				return;
			}
			setTitle();
			if(Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG) < UserRight.OWNER) {
				setEnabled(false);
				return;
			}
			if(m_tv == null) {
				setEnabled(false);
				return;
			} else {
				//get the selected elements
				StructuredSelection ssel = (StructuredSelection)getTreeViewer().getSelection();
				if(m_type.equals(EDIT)) {
					//edit alias requires one alias to be selected
					if(ssel.isEmpty() || ssel.size() != 1) {
					} else {
						Object obj = ssel.getFirstElement();
						if(obj instanceof ResultHostTreeObject) {
							ResultHostTreeObject mto = (ResultHostTreeObject)obj;
							if(mto.isAlias()) {
								m_host = mto.getParent();
								m_elements.add(mto);
							}
						}
					}
				} else if(m_type.equals(DEL)) {
					//delete alias can have several aliases
					if(!ssel.isEmpty()) {
						Iterator it = ssel.iterator();
						while(it.hasNext()) {
							Object obj = it.next();
							if(obj instanceof ResultHostTreeObject) {
								ResultHostTreeObject mto = (ResultHostTreeObject)obj;
								if(mto.isAlias()) {
									// All selected aliases must belong to one host, because
									// deleteAliases takes a single host name. A mixed selection
									// disables the action, and selected host rows are ignored.
									if(m_host != null && !m_host.equals(mto.getParent())) {
										setEnabled(false);
										return;
									}
									m_host = mto.getParent();
									m_elements.add(mto);
								}
							}
						}
					}
				} else if(m_type.equals(ADD)) {
					// The target host comes from the first selected row, either the host itself or
					// the parent of an alias.
					if(!ssel.isEmpty()) {
						Object o = ssel.getFirstElement();
						if(o instanceof ResultHostTreeObject) {
							ResultHostTreeObject mto = (ResultHostTreeObject)o;
							if(mto.isHost()) {
								m_host = mto;
							}
							else if(mto.isAlias()) {
								m_host = mto.getParent();
							}
						}
					}
				}
				// ADD needs only a target host. EDIT and DEL also need at least one alias.
				if(m_type.equals(ADD)) {
					if(m_host == null) {
						setEnabled(false);
						return;
					}
				}
				else if(m_host == null || m_elements.size() == 0) {
					setEnabled(false);
					return;
				}	
			}
		}

		public void run() {
			if(m_type.equals(EDIT)) {
				
				ResultHostAliasDialog dialog = new ResultHostAliasDialog(ResultHostAliasDialog.EDIT, m_elements.get(0));
				dialog.setBlockOnOpen(true);
			    int value = dialog.open();
			    if(value == Window.OK ) {
			    	//get result. List with 2 elements. Index 0 is for the agentID, and index 1 is for the alias
			    	List<String> alias = dialog.getResult();
			    	// Aliases are stored as "agentID|alias", or just "alias" when no agent ID is
			    	// given. For example, agent "A7" with alias "web1" gives "A7|web1".
			    	StringBuffer alias_new = new StringBuffer();
			    	//build new alias string
			    	if(alias.get(0) != null && alias.get(0).length() > 0)
			    		alias_new.append(alias.get(0)).append('|').append(alias.get(1));
			    	else
			    		alias_new.append(alias.get(1));
			    	//get the old alias
			    	ResultHostTreeObject mto = m_elements.get(0);
			    	// The old string is built in the same format so editAlias can find the stored
			    	// entry to replace.
			    	StringBuffer alias_old = new StringBuffer();
			    	//build old alias string
			    	if(mto.getAgentID() != null && mto.getAgentID().length() > 0) {
			    		alias_old.append(mto.getAgentID()).append('|').append(mto.getAliasName());
			    	}
			    	else {
			    		alias_old.append(mto.getAliasName());
			    	}
			    	//replace the old alias in the host manager
			    	getHostManager().editAlias(m_host.getHostName(),alias_old.toString(),alias_new.toString());
			    	refreshTab();
			    	enableButtons(true);
			    }
			} 
			else if(m_type.equals(DEL)) {
				//get all alias strings
				List<String> aliases = new ArrayList<String>();
				StringBuffer sb = null;
				//go through the selected alias'
				for(int i=0 ; i<m_elements.size() ; i++) {
					ResultHostTreeObject mto = m_elements.get(i);
					sb = new StringBuffer();
			    	//build alias string
			    	if(mto.getAgentID() != null && mto.getAgentID().length() > 0) {
			    		sb.append(mto.getAgentID()).append('|').append(mto.getAliasName());
			    	}
			    	else {
			    		sb.append(mto.getAliasName());
			    	}
			    	aliases.add(sb.toString());
				}
				//delete all selected aliases from the host
				if(getHostManager().deleteAliases(m_host.getHostName(), aliases)) {
					refreshTab();
			    	enableButtons(true);
				}
			}
			else if(m_type.equals(ADD)) {
				ResultHostAliasDialog  dialog = new ResultHostAliasDialog(ResultHostAliasDialog.ADD, (String)null);
				dialog.setBlockOnOpen(true);
			    int value = dialog.open();
			    if(value == Window.OK) {
			    	//build alias string from get(0) and get(1)
			    	List<String> alias = dialog.getResult();
			    	StringBuffer sb = new StringBuffer();
			    	if(alias.get(0) != null && alias.get(0).length() > 0)
			    		sb.append(alias.get(0)).append('|').append(alias.get(1));
			    	else
			    		sb.append(alias.get(1));
			    	getHostManager().addAlias(m_host.getHostName(), sb.toString());
			    	refreshTab();
			    	enableButtons(true);
			    }
			}
		}
		
		private void setTitle() {
			if(m_type.equals(EDIT)) {
				setText("Edit Alias");
			}
			else if(m_type.equals(DEL)) {
				setText("Delete Alias");
			}
			else if(m_type.equals(ADD)) {
				setText("Add Alias");
			}
		}
	}
	
	/**
	 * Redraws the table from the current model. Unlike the Reload button, it does not fetch the
	 * file from the server.
	 */
	public class RefreshAction extends Action {
		
		private ResultHostsTab m_tab = null;
		
		public RefreshAction(ResultHostsTab tab) {
			super("refreshaction");
			setText("Refresh");
			setId("refreshaction");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
			m_tab = tab;
		}
		
		public void run() {
			m_tab.refreshTab();
		}
	} 
}
