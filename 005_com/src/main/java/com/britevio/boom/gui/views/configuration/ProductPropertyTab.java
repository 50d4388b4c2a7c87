package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Displays the product properties (boom.props) of the server or a slave (read only)
 *
 */
public class ProductPropertyTab extends CTabItem implements SelectionListener {

	/** data key of the reload button */
	private static final String		RELOAD_BUTTON		= "RELOAD_BUTTON";

	/** parent CTabFolder container */
	private CTabFolder			m_folder		= null;

	/** slave host on which this tab operates (can be null) */
	private String				m_slaveHostName		= null;

	private GUIDisplayElements		m_gui			= null;
	private Composite			m_compositeInCTab	= null;
	private ScrolledComposite		m_sc			= null;
	private Composite			m_mainComp		= null;

	/** TAB_NAME */
	public static String			TAB_NAME		= "boom.props";

	private String	m_serverPath		= "/../../boom.props";
	private String	m_fileName		= "boom.props";
	private String	m_localDir		= Repository.getUserTmpDirectory();

	/** properties */
	private Properties m_props			= new Properties();
	

	/** displayed property names with their default values */
	public static LinkedHashMap<String,String>		m_params			= new LinkedHashMap<String,String>();
	/**
	 * Insertion order of this map is the display order of the tab; each value is the default shown
	 * when the downloaded file lacks that key or could not be loaded.
	 */
	static
	{
		m_params.put("AGENT_PORT", "23021");
		m_params.put("AUTO_APPROVAL", "false");
		m_params.put("AUTO_ARCHIVE_DAYS", "-1");
		m_params.put("AUTO_BACKUP", "true");
		m_params.put("AUTO_CLOSE_DAYS", "-1");
		m_params.put("AUTO_DELETE_DAYS", "-1");
		m_params.put("CLUSTER_NODES", "");
		m_params.put("GUI_PORT", "23022");
		m_params.put("HB_CTIMEOUT", "10000");
		m_params.put("HB_INTERVAL", "10");
		m_params.put("HB_RTIMEOUT", "10000");
		m_params.put("HTTP_PORT", "8888");
		m_params.put("INSTRUCTION_SERVER", "");
		m_params.put("LOGLEVEL", "1");
		m_params.put("MAIN_SERVER_PORT", "23020");
		m_params.put("MAX_AGENT_THREADS", "0");
		m_params.put("MAX_DEPLOY_THREADS", "10");
		m_params.put("SHORT_LABELS", "false");
		m_params.put("SSL_KEYSTORE", "");
	}
	
	/**
	 * default constructor
	 * 
	 * @param parent
	 *            CTabFolder
	 * @param slaveOrNull
	 * 			    name of slave for which tab should be created or null
	 */
	public ProductPropertyTab(CTabFolder parent, String slaveOrNull) {
		super(parent, SWT.NONE, 0);
		m_folder = parent;
		m_slaveHostName = slaveOrNull;
		if (m_slaveHostName!=null)
			setText(TAB_NAME+'@'+m_slaveHostName);
		else
			setText(TAB_NAME);
		
		setImage(null);
		createMainArea();
	}

	/**
	 * Composite for actual content (this is what will be cleared and recreated with every reload)
	 *
	 * @param parent
	 *          m_mainComp
	 */
	public void createCompositeContent(Composite parent) 
	{
		for (String key : m_params.keySet())
		{
			// Properties missing from the server file fall back to the default from m_params.
			// After a failed download m_props still holds the previous values, so a failed reload
			// shows old data rather than defaults.
			String value = m_props.getProperty(key, m_params.get(key));
			m_gui.addTextReadOnly(parent, key, value, 9, 1, 0, 0, null,	BMUI.font_arial7);
		}
	}

	/**
	 * create main area consisting of parameter list, separator, reload button
	 */
	public void createMainArea() {			
		m_gui = new GUIDisplayElements();
		m_compositeInCTab = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compositeInCTab.setLayout(gl);

		m_sc = new ScrolledComposite(m_compositeInCTab, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_sc.setAlwaysShowScrollBars(false);
		// expand both horizontally and vertically
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		m_sc.setLayoutData(gd);

		// Runs before the separator and buttons exist, so the scrolled parameter list is the first
		// row of the grid. It also contacts the server while the tab is being constructed.
		undo();
		
		// separator composite and label
		Composite lineComp = new Composite(m_compositeInCTab, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		lineComp.setLayout(gl);
		lineComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		// horizontal separator
		Label line = new Label(lineComp, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		// composite for button on left
		Composite btnCompLeft = new Composite(m_compositeInCTab, SWT.NONE);
		// This composite is left empty. It occupies the first column of the two-column grid so
		// that btnCompRight lands right-aligned in the second column.
		btnCompLeft.setLayout(new GridLayout(3, true));
		btnCompLeft.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		
		// composite for buttons on right
		Composite btnCompRight = new Composite(m_compositeInCTab, SWT.NONE);
		btnCompRight.setLayout(new GridLayout(2, true));
		btnCompRight.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		
		// widgetSelected recognises this button by comparing its data with RELOAD_BUTTON, ignoring
		// case.
		Button m_undo_btn = m_gui.addButton(btnCompRight, RELOAD_BUTTON, "Reload", true, 90, 30, 0, ProductPropertyTab.this);
		m_undo_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		
		this.setControl(m_compositeInCTab);
	}
	
	/**
	 * get the properties file from server, save it in the tmp directory,
	 * load it into the properties and delete the file
	 */
	private void getFileFromServer()
	{
		ServerClientBatch scb=null;
		FileReader fr = null;
		BufferedReader br =null;
		File file = null;

		try
		{		
			// connect to server
			scb = new ServerClientBatch("GETFILE");
			scb.openSocket();
			// get the file
			if (m_slaveHostName==null)
				scb.setCommand("GETFILE", null, new String[]{m_serverPath, BMUI.type_file, m_localDir+File.separator});
			else
				scb.setCommand("GETFILE_SLAVE", null, new String[]{m_serverPath, BMUI.type_file, m_slaveHostName, m_localDir+File.separator});
			Object res = scb.runBatch();
			if (!scb.isSuccess() || res == null)
			{
				RTLogger.print(5, "Error getting file from server");
				return;
			}
			// load properties from file
			file = new File(m_localDir +File.separator+ m_fileName);
			if (!file.exists()){
				RTLogger.print(5, "file tmp/hosts does not exist");
				return;
			}

			if (!file.canRead()){
				RTLogger.print(5, "Cannot read file tmp/hosts");
				return;
			}
			// Cleared only after the file is confirmed readable, so earlier failures keep the
			// previous values. If load throws after this point, the properties stay empty or
			// partly filled.
			m_props.clear();
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			m_props.load(br);
			return;
		}
		catch(RuntimeException e)
		{
			RTLogger.print(4, "Error loading file "+ m_fileName, e);
			return;
		}
		catch(FileNotFoundException e)
		{
			RTLogger.print(4, "file not found "+ m_fileName, e);
			return;
		}
		catch(IOException e)
		{
			RTLogger.print(4, "IO error loading file "+ m_fileName, e);
			return;
		}
		finally
		{
			// close socket, readers and delete the local copy
			try{scb.close();}catch(Throwable t){}
			// Any of these may still be null when an earlier step returned or threw. Each empty
			// catch absorbs that, so the remaining cleanups still run.
			try{br.close();}catch(Throwable t2){}
			try{fr.close();}catch(Throwable t3){}
			// The local copy is removed even after a successful load; its contents survive only in
			// m_props.
			try{file.delete();}catch(Throwable t4){}
		}
	}
	
	/**
	 * update the GUI (reload)
	 */
	private void undo() 
	{
		// update properties
		getFileFromServer();

		// update the GUI
		try{
			// m_mainComp is null on the first call from createMainArea; the resulting exception is
			// ignored.
			m_mainComp.dispose();
		}catch(Throwable t){}
		m_mainComp = new Composite(m_sc, SWT.NONE);
		GridLayout gl = new GridLayout(10, false);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		gl.marginBottom = 5;
		gl.verticalSpacing = 1;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createCompositeContent(m_mainComp);
		m_sc.setContent(m_mainComp);
		// Recomputed on every reload so the scroll bars match the new content size.
		m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {
		String name = "";
		Button b = null;
		if (e.getSource() instanceof Button) {
			b = (Button) e.getSource();
			name = (String) b.getData();
			if (name.equalsIgnoreCase(RELOAD_BUTTON))
			{
				// Disabled while the reload runs and re-enabled in finally, even when undo throws.
				b.setEnabled(false);
				try {	undo();	}
				catch (Throwable t){}
				finally {	b.setEnabled(true);		}
				return;
			}

		}
	}

}
