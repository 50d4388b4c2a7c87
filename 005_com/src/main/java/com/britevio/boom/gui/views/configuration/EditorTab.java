/*
 * A tab in a CTabFolder that downloads one server configuration file, or the same file from a
 * named slave host, into a local temp directory and edits it there in an embedded SimpleEditor.
 * Construction runs init, which calls createEditor, which fetches the file before the editor is
 * built; user rights then decide between a writable and a read-only document provider and which
 * buttons appear. Save writes the editor to the temp file, uploads it and schedules a remote
 * RELOAD_HOSTS action. Reload fetches the file again, and Undo re-reads the temp file. Closing the
 * tab with unsaved changes asks whether to save first.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.editors.IEditorMenuListener;
import com.britevio.boom.editors.PathEditorInput;
import com.britevio.boom.editors.SimpleDocumentProvider;
import com.britevio.boom.editors.SimpleDocumentProviderReadOnly;
import com.britevio.boom.editors.SimpleEditor;
import com.britevio.boom.engine.ActionClient;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Listens to the editor's dirty state through IPropertyListener, adds a reload entry to the
 * editor's context menu through IEditorMenuListener, and handles its own button clicks through
 * SelectionListener.
 */
public class EditorTab extends CTabItem implements IPropertyListener, IEditorMenuListener, SelectionListener
{
	private CTabFolder m_folder = null;

	protected SimpleEditor m_se = null;
	private Composite m_compEditor = null;
	
	private Button m_save_btn = null;
	private Button m_undo_btn = null;
	private Button m_reload_btn = null;
	
	private GUIDisplayElements m_gui = null;
	
	/**
	 * Default tab label, used only by the four-argument constructor; the seven-argument
	 * constructor replaces it along with the file name and server path.
	 */
	private String TAB_NAME = "srv/etc/hosts";
	
	/**
	 * Keys for the three buttons; widgetSelected matches them against each button's data string.
	 */
	private static String SAVE = "SAVE";
	private static String UNDO = "UNDO";
	private static String RELOAD = "RELOAD";
	
	private String m_serverPath = "srv/etc/hosts";
	private String m_fileName = "hosts";
	
	/**
	 * Per-user temp directory that receives downloaded files; init moves it into a per-slave
	 * subdirectory when a slave host is given.
	 */
	private String m_localDir = Repository.getUserTmpDirectory();
	
	private String m_tabName = null;
	private String m_slaveHostName = null;
	/**
	 * Set by both the download result and the rights check; setEditable always leaves it equal to
	 * its argument.
	 */
	private AtomicBoolean m_isEditable = new AtomicBoolean(false);
	
	protected IEditorInput m_EditorInput;
	protected IEditorSite m_site = null;
	
	private ISharedImages m_sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
	
	
	public EditorTab(CTabFolder folder, String slaveOrNull, IEditorSite site, int index, String fileName, String srvPath, String tabName)
	{
		super(folder, SWT.NULL, index);
		this.m_fileName = fileName;
		this.m_serverPath = srvPath;
		this.TAB_NAME = tabName;
		// File name, server path and tab name must be set before init, because init builds the
		// label and downloads the file from them.
		this.init(folder, slaveOrNull, site, index);
	}
	
	public EditorTab(CTabFolder folder, String slaveOrNull, IEditorSite site, int index)
	{
		super(folder, SWT.NULL, index);
		this.init(folder, slaveOrNull, site, index);
	}
	
	private void init(CTabFolder folder, String slaveOrNull, IEditorSite site, int index)
	{
		this.m_folder = folder;
		this.m_slaveHostName = slaveOrNull;
		this.m_site = site;
		this.m_gui = new GUIDisplayElements();
		
		// Each slave gets its own folder under "ssc", so copies of the same file from different
		// hosts don't overwrite each other; with slave "a" the file lands in <tmp>/ssc/a/hosts.
		if(this.m_slaveHostName != null)
		{
			this.m_localDir = Repository.getUserTmpDirectory() + File.separator + "ssc" + File.separator + FileUtils.getValidFileName(this.m_slaveHostName);
		}
		
		// A slave tab is labelled with an '@' suffix, for example "srv/etc/hosts@a"; m_tabName
		// keeps this text without the "* " dirty marker that refreshTitle may add later.
		if(this.m_slaveHostName != null)
		{
			setText(this.TAB_NAME + '@' + this.m_slaveHostName);
			this.m_tabName = this.TAB_NAME + '@' + this.m_slaveHostName;
		}
		else
		{
			setText(this.TAB_NAME);
			this.m_tabName = TAB_NAME;
		}
		
		this.setImage(null);
		
		//Container for this Tab
		Composite compInCTab = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compInCTab.setLayout(gl);
		
		ScrolledComposite sc = new ScrolledComposite(compInCTab, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setAlwaysShowScrollBars(false);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_compEditor = new Composite(sc, SWT.NONE);
		m_compEditor.setLayout(new GridLayout(1, false));
		
		// The editor is built here, before the buttons, because createEditor sets the editable
		// flag that the button branch below reads.
		createEditor();
		
		Composite lineComp = new Composite(compInCTab, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		lineComp.setLayout(gl);
		lineComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Label line = new Label(lineComp, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Composite compBtn = new Composite(compInCTab, SWT.NONE);
		GridData gd = new GridData(SWT.LEFT, SWT.LEFT, false, false);
		gd.verticalIndent = 10;
		compBtn.setLayoutData(gd);
		// Save and Undo buttons exist only for editable tabs; checkButtonStatus relies on this,
		// since it is reached only through the editable check in propertyChanged and after a save.
		if(isEditable() == true)
		{
			gl = new GridLayout(3, false);
			gl.horizontalSpacing = 0;
			compBtn.setLayout(gl);
			
			
			m_save_btn = m_gui.addButton(compBtn, SAVE, " Save ", false, 60, 0, 0, this);
			((GridData)m_save_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_save_btn.setImage(m_sharedImages.getImage("IMG_ETOOL_SAVE_EDIT"));
			
			m_undo_btn = m_gui.addButton(compBtn, UNDO, " Undo ", false, 60, 0, 0, this);
			((GridData)m_undo_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_undo_btn.setImage(m_sharedImages.getImage("IMG_TOOL_UNDO"));
			
			m_reload_btn = m_gui.addButton(compBtn, RELOAD, " Reload from Server ", true, 60, 0, 0, this);
			((GridData)m_reload_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			m_reload_btn.setImage(BMUI.IMAGE_REFRESH);	
		}
		else
		{
			gl = new GridLayout(1, false);
			gl.horizontalSpacing = 0;
			compBtn.setLayout(gl);
			
			m_reload_btn = m_gui.addButton(compBtn, RELOAD, " Reload from Server ", true, 60, 0, 0, this);
			((GridData)m_reload_btn.getLayoutData()).horizontalAlignment = SWT.FILL;			
			m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
		}
		
		sc.setContent(m_compEditor);
		// The minimum size is the editor's preferred size, so the scrolled composite shows scroll
		// bars when the tab is smaller than the editor.
		sc.setMinSize(m_compEditor.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		
		this.setControl(compInCTab);

	}
	
	private void createEditor()
	{
		// The download runs first, so the temp file exists when the editor input is created from
		// it.
		getFileFromServer();
		// The rights check runs after the download and overwrites the flag that the download set,
		// so only OWNER rights on RIGHT_SERVERCONFIG make the tab editable.
		setEditable(Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG) == UserRight.OWNER);
		
		if(isEditable() == true)
		{
			m_se = new SimpleEditor(new SimpleDocumentProvider());
		}
		else
		{
			m_se = new SimpleEditor(new SimpleDocumentProviderReadOnly());
		}
		m_se.addPropertyListener(this);
		m_se.addEditorMenuListener(this);
		try
		{
			// Initialisation and control creation fail separately: each error is logged and
			// construction continues, so a tab can appear without a working editor.
			m_se.init(this.m_site, this.createEditorInput(this.getTempFilePath()));
		}
		catch(PartInitException e)
		{
			RTLogger.print(4, "Error initialising editor for "+this.m_fileName, e);
		}
		
		try
		{
			m_se.createPartControl(m_compEditor);
		}
		catch(Throwable t)
		{
			RTLogger.print(4, "Error creating editor control for "+this.m_fileName, t);
		}
		
		// m_EditorInput is still null when the tab is first built, so the editor receives a second
		// input instance for the same temp path.
		if(m_EditorInput == null)
		{
			m_EditorInput = this.createEditorInput(this.getTempFilePath());
		}

		m_se.setInput(m_EditorInput);
	}
	
	private IEditorInput createEditorInput(String path)
	{
		IPath location = new Path(path);
		return new PathEditorInput(location);
	}
	

	@Override
	public void propertyChanged(Object source, int propId)
	{
		// Read-only tabs don't update the title or buttons, because no Save or Undo buttons exist
		// for them.
		if(isEditable() == true)
		{
			IAction action = m_se.getAction(ITextEditorActionConstants.SAVE);
	
			if (action != null)
			{
				action.setEnabled(m_se.isDirty());
			}
	
			refreshTitle();
			checkButtonStatus();
		}
	}

	@Override
	public void editorContextMenuAboutToShow(IMenuManager menu)
	{
		ReloadAction reload = new ReloadAction();
		menu.add(reload);
	}

	/**
	 * Adds or removes a "* " prefix to match the editor's dirty state; the startsWith checks keep
	 * the prefix from being doubled or stripped twice, for example "hosts" becomes "* hosts" and
	 * then back to "hosts".
	 */
	protected void refreshTitle()
	{	
		String title = getText();
	
		if (m_se.isDirty())
		{
			if(!title.startsWith("* "))
			{
				setText("* " + title);
			}
		}
		else
		{
			if(title.startsWith("* "))
			{
				setText(title.substring(2));
			}
		}
	}
	
	private void checkButtonStatus()
	{
		m_gui.enableField(m_save_btn, m_se.isDirty());
		m_gui.enableField(m_undo_btn, m_se.isDirty());
	}
	
	/**
	 * Deletes any old temp copy first, so an earlier download is not shown if the fetch fails. A
	 * failed delete is only logged. The batch command receives the temp directory as its last
	 * argument, and a slave fetch adds the host name before it.
	 */
	private void getFileFromServer()
	{
		File tmp = new File(getTempFilePath());
		if(tmp.exists())
		{
			if(tmp.delete() == false)
			{
				RTLogger.print(1, "Can't delete temp file: "+getTempFilePath());
			}
		}
		ServerClientBatch scb = null;
		
		try
		{
			scb = new ServerClientBatch("GETFILE");
			scb.openSocket();
			if(m_slaveHostName == null)
			{
				scb.setCommand("GETFILE", null, new String[]{this.m_serverPath, BMUI.type_file, getTempDir()});
			}
			else
			{
				scb.setCommand("GETFILE_SLAVE", null, new String[]{this.m_serverPath, BMUI.type_file, this.m_slaveHostName, getTempDir()});
			}

			Object res = scb.runBatch();
			
			// A result counts as success only if the batch reports success and returns a non-null
			// result.
			if(scb.isSuccess() && res != null)
			{
				setEditable(true);
			}
			else
			{
				setEditable(false);
				RTLogger.print(5, "Error getting file from server");
			}
		}
		catch(RuntimeException e)
		{
			RTLogger.print(4, "Error loading file "+this.m_fileName, e);
		}
		finally
		{
			// close() runs even if the batch constructor threw; the resulting NullPointerException
			// on a null scb is swallowed here.
			try
			{
				scb.close();
			}
			catch(Throwable tt){}
		}

	}
	
	/**
	 * 
	 * @param doConfirm
	 */
	void save(boolean doConfirm)
	{
		save(this.getTempFilePath(), doConfirm);
	}
	
	/**
	 * 
	 * @param localTempFile
	 * @param doConfirm
	 */
	void save(String localTempFile, boolean doConfirm)
	{
		// If the page does not save the editor, for example because the user declined the
		// confirmation, the method stops before anything is uploaded.
		if(this.getSimpleEditor().getSite().getPage().saveEditor(this.getSimpleEditor(), doConfirm) == false)
		{
			return;
		}
		File file = new File(localTempFile);
		file.exists();
		
		try
		{
			// putFileToServer throws on failure, which skips scheduling the reload and the title
			// refresh; the exception is logged below.
			putFileToServer(file, localTempFile);
			if(m_slaveHostName == null)
			{
				ActionClient ac = new ActionClient("RemoteAction", "RELOAD_HOSTS", "BOOM_SERVER", 30, null, null);
				ac.schedule(0);	
			}
			else
			{
				// For a slave, the action name carries the host, for example "RELOAD_HOSTS
				// (BS:a)".
				ActionClient ac = new ActionClient("RemoteAction", "RELOAD_HOSTS" + " (BS:"+m_slaveHostName+")", "BOOM_SERVER", 30, null, null);
				ac.schedule(0);	
			}
			refreshTitle();
			checkButtonStatus();
		}
		catch(Throwable t)
		{
			RTLogger.print(4, "Cannot send file "+localTempFile, t);
		}
		
	}
	
	
	
	/**
	 * Uploads with PUT_FILE, or with PUT_FILE_SLAVE plus the host name for a slave. An
	 * unsuccessful result becomes an IllegalStateException, which is logged and rethrown so that
	 * save can react to it.
	 */
	private void putFileToServer(File file, String localPath)
	{
		if(m_slaveHostName == null)
		{
			ServerClient sc = null;
			
			try
			{
				sc = new ServerClient("PUT_FILE", m_serverPath, new String[]{localPath});
				
				sc.run();
				if(sc.isSuccess() == true)
				{
					RTLogger.print(5, "Uploading local File "+localPath+" to "+this.m_serverPath);
				}
				else
				{
					throw new IllegalStateException("Error uploading local File "+localPath+" to "+this.m_serverPath);
				}
				
			}
			catch(RuntimeException e)
			{
				RTLogger.print(5, "Error uploading local File "+localPath+" to "+this.m_serverPath, e);
				throw e;
			}
		}
		else 
		{
			ServerClient sc = null;
			
			try
			{
				sc = new ServerClient("PUT_FILE_SLAVE", this.m_serverPath, new String[]{localPath, m_slaveHostName});
				
				sc.run();
				if(sc.isSuccess() == true)
				{
					RTLogger.print(5, "Uploading local File "+localPath+" to "+this.m_serverPath);
				}
				else
				{
					throw new IllegalStateException("Error uploading local File "+localPath+" to "+this.m_serverPath);
				}
			}
			catch(RuntimeException e)
			{
				RTLogger.print(5, "Error uploading local File "+localPath+" to "+this.m_serverPath, e);
				throw e;
			}
		}
		
	}
	
	/**
	 * Gives the editor a new input for the local temp file, so it shows the file on disk rather
	 * than the edited buffer. Undo relies on this.
	 */
	public void refresh()
	{
		m_EditorInput = createEditorInput(getTempFilePath()); 
		m_se.setInput(m_EditorInput);
	}
		 
	public class ReloadAction extends Action
	{
		 public ReloadAction()
		 {
			 super("reloadFromServeraction");
			 this.setText("Reload from Server");
			 // The server path is part of the id, so each file's tab gets its own action id.
			 this.setId("reloadFromServeraction"+m_serverPath);
			 this.setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
		 }
	
		 @Override
		 public void run()
		 {	
			 reloadFromServer();
		 }
	}
	
	/**
	 * getFileFromServer changes the editable flag from the download result, so the flag is saved
	 * first and restored afterwards; this keeps the rights-based value set by createEditor.
	 */
	public void reloadFromServer()
	{
		boolean editable = isEditable();
		getFileFromServer();
		setEditable(editable);
		refresh();
	}
		 	 
	/**
	 * Yes/No confirmation used by dispose. Yes maps to okPressed, which makes open() return 0, and
	 * No maps to cancelPressed.
	 */
	public class ShowDialog extends StatusDialog implements DisposeListener
	{
		private Composite comp = null;
		
		private Label icon = null;
		private Label text = null;
		private String msgText = "";
		 
		public ShowDialog(Shell parentShell, String msg)
		{	
		     super(parentShell);
		     this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		     this.setTitle(" Save File ");
		     this.setImage(BMUI.IMAGE_PRODUCT);
		     this.msgText = msg;
		}
		
		@Override
		protected Control createDialogArea(Composite parent)
		{
			GUIDisplayElements gui = new GUIDisplayElements();
			
		    comp = new Composite(parent, SWT.NONE);
		    comp.addDisposeListener(this);
		    GridLayout gl = new GridLayout(2, false);
		    gl.marginHeight = 0;
		    gl.marginTop = 5;
		    gl.marginRight = 10;
		    comp.setLayout(gl);
		    comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		    
		    icon = new Label(comp, SWT.TOP);
		    icon.setImage(BMUI.IMAGE_QUESTION_MARK);
		    icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		    
		    text = gui.addTextField(comp, null, this.msgText, 1, 1, 10, 1, null);
		    ((GridData)text.getLayoutData()).horizontalIndent = 5;
		    
		    // Returns the parent rather than comp.
		    return parent;
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			createButton(parent, IDialogConstants.YES_ID, " Yes ", true);
			createButton(parent, IDialogConstants.CANCEL_ID, " No ", false);
		}
		
		@Override
		protected void buttonPressed(int buttonId)
		{
			if (buttonId == IDialogConstants.YES_ID)
				super.okPressed();
			else if (buttonId == IDialogConstants.CANCEL_ID)
				super.cancelPressed();	
		}
		
		@Override
		public void widgetDisposed(DisposeEvent e)
		{
			// Each disposal has its own catch, so a failure on one widget still lets the next ones
			// be disposed.
			try {comp.dispose();} catch(Throwable t1) {}
			try {icon.dispose();} catch(Throwable t1) {}
			try {text.dispose();} catch(Throwable t1) {}
		}
		
		@Override
		public boolean close()
		{
			return super.close();
		}
	}
	
	public String getTempFilePath()
	{
		return getTempDir()+this.m_fileName;
	}
	
	public String getTempDir()
	{
		return this.m_localDir + File.separator;
	}
	
	public String getTabName()
	{
		return this.m_tabName;
	}
	
	public SimpleEditor getSimpleEditor()
	{
		return m_se;
	}

	
	public boolean isEditable()
	{
		return this.m_isEditable.get();
	}
	
	public void setEditable(boolean isEditable)
	{
		// If the flag holds the opposite value it is switched; if it already equals the argument
		// nothing changes. Either way it ends equal to isEditable.
		this.m_isEditable.compareAndSet(!isEditable, isEditable);
	}
	
	@Override
	public void dispose()
	{
		// With unsaved edits, the user is asked before the tab goes away. A "Yes" saves without a
		// second confirmation, and any error is swallowed so disposal still completes.
		if(this.getSimpleEditor().isDirty() == true)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				sb.append("The file '");
				sb.append(this.getTabName());
				sb.append("' has been modified. \n\nSave Changes? ");
				ShowDialog dialog = new ShowDialog(m_folder.getShell(), sb.toString());
				int res = dialog.open();
				if(res == 0)
				{
					save(false);
				}
			}
			catch(Throwable t){}
		}
		// The control is captured before super.dispose(), and the listener is removed before the
		// editor is disposed, so no property events reach a tab that is being torn down.
		Control control = getControl();
		m_se.removePropertyListener(this);
		m_se.dispose();
		super.dispose();
		if(control != null && !control.isDisposed())
		{
			control.dispose();
		}
	}
	
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		Object o = e.getSource();
		
		if(o instanceof Button)
		{
			Button btn = (Button)o;
			// The button data must be a String key; addButton receives SAVE, UNDO or RELOAD as its
			// second argument, and those keys are matched here.
			String name = (String)btn.getData();
			
			if(name.equals(SAVE) == true)
			{
				save(true);
			}
			else if(name.equals(UNDO) == true)
			{
				refresh();
			}
			else if(name.equals(RELOAD) == true)
			{
				reloadFromServer();
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e){}
}
