package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.views.actions.CheckUpdateAction;
import com.britevio.boom.gui.views.actions.OpenBrowserAction;
import com.britevio.log.RTLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AboutDialog extends StatusDialog implements DisposeListener {

	
	public class CompanyInfo {
		private String m_companyName_str = null;
		private String m_url_str = "";
		private StringBuffer m_contactInfo_sb = new StringBuffer();
		private String m_copyright_str = "";
	}

	private Composite m_compTop = null;
	private Composite m_comp1 = null;
	private Composite m_comp2 = null;
	private Text m_address = null;
	private Text m_guiVersion = null;
	private Label m_icon = null;
	private Label m_contact = null;
	private Label m_copyright = null;
	private Link m_link = null;
	private List<CompanyInfo> m_companies = new ArrayList<CompanyInfo>(1);
	private String m_versionText = "";
	private boolean m_hasUpdate = false;
	/**
	 * It is looked up from the classpath root, because readAboutConfigFile prefixes a slash. It is
	 * read in the constructor, so any change must come before the dialog is built.
	 */
	public static String m_aboutFile = "about.conf";

	public AboutDialog(Shell parentShell) {
		super(parentShell);
		setTitle("   About BOOM");
		setImage(BMUI.IMAGE_PRODUCT);
		checkForUpdate();
		readAboutConfigFile();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Any failure while building widgets is swallowed and parent is still returned, so the
		// dialog opens with whatever was built so far.
		try {
			m_compTop = new Composite(parent, SWT.NONE);
			m_compTop.setBackground(BMUI.color_white);
			m_compTop.addDisposeListener(this);
			m_compTop.setLayout(new GridLayout(2, false));
			GridData gdData = new GridData(SWT.FILL, SWT.FILL,  true, true, 1, 1);
			gdData.widthHint = 650;
			m_compTop.setLayoutData(gdData);

			m_icon = new Label(m_compTop, SWT.NONE);
			m_icon.setImage(BMUI.IMAGE_ABOUT);
			m_icon.setLayoutData(new GridData(SWT.LEFT,  SWT.TOP, false, false, 1, 1));

			m_comp1 = new Composite(m_compTop, SWT.NONE);
			m_comp1.setBackground(BMUI.color_white);
			m_comp1.setLayout(new GridLayout(1, false));
			gdData = new GridData();
			gdData.widthHint = 650;
			m_comp1.setLayoutData(gdData);

			
			
			// An explicit iterator is used so that it.hasNext() can decide whether a blank
			// separator label follows the current company.
			for (Iterator<CompanyInfo> it = m_companies.iterator(); it.hasNext();) {
				CompanyInfo ci = it.next();
				
				// m_contact, m_address and m_link are overwritten on each pass, so afterwards they
				// refer only to the last company's widgets.
				m_contact = new Label(m_comp1, SWT.NONE);
				m_contact.setBackground(BMUI.color_white);        
				m_contact.setText(ci.m_companyName_str);
				m_contact.setFont(BMUI.font_arial8_bold);
				gdData = new GridData();
	            gdData.horizontalIndent = 15;
	            m_contact.setLayoutData(gdData);
	            
				m_address = new Text(m_comp1, SWT.MULTI);
				m_address.setBackground(BMUI.color_white);  
				m_address.setEditable(false);
				m_address.setText(ci.m_contactInfo_sb.toString());
				gdData = new GridData(GridData.FILL_HORIZONTAL);
				gdData.horizontalIndent = 12;
				m_address.setLayoutData(gdData);
				
				
				m_link = new Link(m_comp1, SWT.NONE);
				// The href text is not what opens the page; the Selection listener below runs an
				// OpenBrowserAction built from ci.m_url_str.
				m_link.setText("<a href=\"" + ci.m_url_str + " \">" + ci.m_url_str + "</a>");
				m_link.setBackground(BMUI.color_white);
				GridData gd = new GridData();
				gd.horizontalIndent = 15;
				m_link.setLayoutData(gd);
				final OpenBrowserAction on = new OpenBrowserAction(ci.m_url_str);
				m_link.addListener(SWT.Selection,new Listener() {
					@Override
					public void handleEvent(Event event) {
						on.run();
					}
				});

				// blank line between two companies
				if( it.hasNext() )
					new Label(m_comp1,SWT.NONE);
			}

			m_guiVersion = new Text(m_comp1, SWT.MULTI);
			m_guiVersion.setBackground(BMUI.color_white);  
			m_guiVersion.setEditable(false);
			// m_versionText begins with a newline, so the update status shows on a second line of
			// this multi-line text.
			m_guiVersion.setText("BOOM Client Version  " + BMUI.GUI_VERSION + m_versionText);
			gdData = new GridData(GridData.FILL_HORIZONTAL);
			gdData.horizontalIndent = 12;
			gdData.verticalIndent = 80;

			m_guiVersion.setLayoutData(gdData);



			m_comp2 = new Composite(parent, SWT.NONE);
			GridLayout gdLayout = new GridLayout(1, false);
			gdLayout.marginRight = 5;
			m_comp2.setLayout(gdLayout);
			m_comp2.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, true, 1, 1));

			
			for (CompanyInfo ci : m_companies) {
				if( ci.m_copyright_str!=null && ci.m_copyright_str.length()>0 ) {
					m_copyright = new Label(m_comp2, SWT.NONE);
					m_copyright.setText(ci.m_copyright_str);
				}
			}
		
		}catch(Throwable e){
		}
		return parent;
	}

	public void readAboutConfigFile() {
		try {
			InputStream is = getClass().getResourceAsStream("/" + m_aboutFile);
			if( is == null ) {
				RTLogger.print(1,"error reading " + m_aboutFile + " or file does not exist - AboutDialog will be empty");
				return;
			}
			
			DataInputStream dis = null;
			BufferedReader br = null;
			try {
				dis = new DataInputStream(is);
				br = new BufferedReader(new InputStreamReader(dis, Charset.forName("UTF-8")));
				String strLine = null;
				CompanyInfo ci = new CompanyInfo();
				while ((strLine = br.readLine()) != null)   {
					// a line containing "@next@" starts the next company block
					if( strLine.contains("@next@") ) {
						m_companies.add(ci);
						ci = new CompanyInfo();
						continue;
					}
					if( strLine.startsWith("Copyright") ) {
						ci.m_copyright_str = strLine.trim() + " ";
						continue;
					}
					if( strLine.startsWith("http") ) {
						ci.m_url_str = strLine;
						continue;
					}
					if( strLine.startsWith("www") ) {
						// A bare "www" line gets a scheme prefixed so that the browser action
						// receives a full URL; a line starting with "https" already matches the
						// test above.
						ci.m_url_str = "http://" + strLine;
						continue;
					}
					if( ci.m_companyName_str == null ) {
						if( strLine.trim().length() == 0 )
							continue;
						ci.m_companyName_str = strLine;
						continue;
					}
					ci.m_contactInfo_sb.append(strLine).append("\n");
				}
				// The last block is added at end of input only if it has a company name.
				if( ci.m_companyName_str != null )
					m_companies.add(ci);
			}catch(FileNotFoundException e) {
				RTLogger.print(1, m_aboutFile + " not found");
			} catch (IOException e) {
				RTLogger.print(1, "error reading " + m_aboutFile + " file");
			} catch (Throwable e) {
				RTLogger.print(1, e.getMessage());
			} finally{
				// Each close has its own try, so a null reader or stream, or a failing close, does
				// not skip the others.
				try{	br.close();	}catch(Throwable e){}
				try{	dis.close();	}catch(Throwable e){}
				try{	is.close();		}catch(Throwable e){}
			}
		} catch (Exception e2) {
			RTLogger.print(1, "Error reading about.conf file");
			RTLogger.print(1, "" + e2.getStackTrace());        	
		}
	}

	public void checkForUpdate() {
		// The cast picks the String[] parameter type for the null argument list.
		ServerClient sc = new ServerClient("CHECK_UPDATE", BMUI.GUI_VERSION, (String[])null );
		sc.setTimeout(5000);
		sc.runInUIThread(null);

		if( sc.isSuccess() ) {
			// Concatenating with an empty string turns a null result into text, so
			// equalsIgnoreCase never runs on null.
			String res = "" + sc.getResultObject();
			if( res.equalsIgnoreCase("NoUpdates") ) {
				m_versionText = "\nYour software is up to date.";
			}
			else {
				m_versionText = "\nA new version is available: " + sc.getResultObject();
				m_hasUpdate = true;	        	
			}
		}
		else {
			// Any unsuccessful call shows this message, and m_hasUpdate stays false, so the update
			// button is disabled.
			m_versionText = "\nServer unreachable.";
		}
	}	


	@Override
	protected Control createButtonBar(Composite parent) {
		// The cast relies on the superclass giving the button bar GridData; its alignment is then
		// switched to centre.
		Control c = super.createButtonBar(parent);
		((GridData)c.getLayoutData()).horizontalAlignment = SWT.CENTER;
		return c;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {                			
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		getButton(IDialogConstants.OK_ID).setFocus();
		// id 11 is the "Update GUI" button
		createButton(parent, 11,"Update GUI", false);
		// The button is enabled only when checkForUpdate got a successful reply other than
		// "NoUpdates".
		getButton(11).setEnabled(m_hasUpdate);
	}                 

	protected void buttonPressed(int buttonId) { 

		if( buttonId == IDialogConstants.OK_ID ) {
			super.close();                          
		}

		else if( buttonId == 11 ) {
			// Pressing the update button leaves the dialog open and passes it to the action; only
			// OK closes the dialog.
			CheckUpdateAction cua = new CheckUpdateAction(this);
			cua.run();
		}
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {


		// This runs when m_compTop is disposed, because the dialog registered itself as that
		// composite's listener. Each widget is disposed in its own try, so a field that was never
		// set does not stop the rest.
		try{ m_compTop.dispose();    	}catch(Throwable e1){}    
		try{	m_comp1.dispose();    	}catch(Throwable e1){}    		
		try{	m_comp2.dispose();    	}catch(Throwable e1){}
		try{	m_address.dispose();			}catch(Throwable e1){}
		try{	m_guiVersion.dispose();		}catch(Throwable e1){}
		try{	m_icon.dispose();				}catch(Throwable e1){}
		try{	m_contact.dispose();			}catch(Throwable e1){}
		try{	m_copyright.dispose();		}catch(Throwable e1){}
		try{	m_link.dispose(); 			}catch(Throwable e1){}	    
	}

}
