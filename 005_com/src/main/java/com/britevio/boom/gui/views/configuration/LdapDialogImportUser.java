/*
 * Builds a dialog that sends an LDAP user import to the server as one remote action, first as a
 * trial run and then for real. createDialogArea fills the search fields from the given properties,
 * and createButtonsForButtonBar adds Simulate, Import and Close. buttonPressed sends both Simulate
 * and Import to execute, which builds a space-separated command, runs it through
 * ScRemoteActionServer and shows the answer in the result field. The flag m_wasSimulationOK ties
 * the steps together: any edit clears it through modifyText, a successful run sets it, and
 * checkButtonsAndFields enables Import only while it is set and user and password are filled in.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.log.RTLogger;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LdapDialogImportUser extends StatusDialog implements ModifyListener
{
	private Properties m_props=null;
	private Composite m_comp=null;
	private String m_ldapURL=null;
	private Text m_base=null;
	private Text m_userAttr=null;
	private Text m_searchAttribute=null;
	private Text m_searchDc=null;
	private Text m_searchFilter=null;
	private Text m_userField=null;
	private Text m_pwdField=null;
	private Text m_output=null;
	
	// set once a run returned a result without error; enables the import button
	private boolean m_wasSimulationOK=false;
	/**
	 * LDAP filter for entries of objectClass Person that have either a userprincipalname or a uid
	 * attribute; it prefills the filter field, and clearing that field drops LDAP_SEARCH_FILTER
	 * from the command.
	 */
	private static final String DEFAULT_SEARCH_FILTER = "(&(objectClass=Person)(|(userprincipalname=*)(uid=*)))";
	
	/**
	 * props must be non-null, because LDAP_URL is read from it at once; the URL is only shown
	 * read-only and cannot be edited in the dialog.
	 */
	public LdapDialogImportUser(Shell parentShell,Properties props)
	{
		super(parentShell);
		
		int shellStyle=SWT.RESIZE
		|SWT.MIN
		|SWT.TITLE
		|SWT.MAX
		|SWT.CLOSE;

		setShellStyle(shellStyle);
		setTitle("  LDAP Import User");
		setImage(BMUI.IMAGE_USER_ON_LDAP);
	
		m_props=props;
		m_ldapURL=m_props.getProperty("LDAP_URL");
		
		if (!LdapTab.isURLValid(m_ldapURL)) return;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		GUIDisplayElements gui=new GUIDisplayElements();
		
		// two-column layout: label and field
		GridLayout gl = new GridLayout(2,false);
		gl.marginHeight = 0;
		gl.marginTop=15;
		gl.marginWidth  = 10;
		
		m_comp=new Composite(parent,SWT.NONE);
		m_comp.setLayout(gl);
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		gui.addTextReadOnlyNoBorder(m_comp,"LDAP_URL: ",m_ldapURL,1,1,0,0,null);
		m_base=gui.addInputFieldSingle(m_comp,"LDAP_BASE","LDAP_BASE: ",m_props.getProperty("LDAP_BASE"),1,1,0, 10,350,null);
		m_userAttr=gui.addInputFieldSingle(m_comp,"LDAP_USER_ATTR","LDAP_USER_ATTR: ",m_props.getProperty("LDAP_USER_ATTR"),1,1,0,0,350,null);
		// The search key and search DC start as copies of LDAP_USER_ATTR and LDAP_BASE, so unless
		// they are edited the command repeats those two values under the search names.
		m_searchAttribute=gui.addInputFieldSingle(m_comp,"LDAP_SEARCH_KEY","LDAP_SEARCH_KEY: ",m_props.getProperty("LDAP_USER_ATTR"),1,1,0,0,350,null);
		m_searchDc=gui.addInputFieldSingle(m_comp,"LDAP_SEARCH_DC","LDAP_SEARCH_DC: ",m_props.getProperty("LDAP_BASE"),1,1,0,0,350,null);
		m_searchFilter=gui.addInputFieldSingle(m_comp,"LDAP_SEARCH_FILTER","LDAP_SEARCH_FILTER: ",DEFAULT_SEARCH_FILTER,1,1,0,0,350,null);
		// Listeners are added only after the fields hold their initial values, so the prefill does
		// not reach modifyText, which calls getButton while JFace has not yet built the button
		// bar.
		m_base.addModifyListener(this);
		m_userAttr.addModifyListener(this);
		m_searchAttribute.addModifyListener(this);
		m_searchDc.addModifyListener(this);
		m_searchFilter.addModifyListener(this);
		m_userField=gui.addInputFieldSingle(m_comp,null,"User: ",null,1,1,0, 5,350,this);
		m_userField.setBackground(BMUI.color_critical);
		m_pwdField=gui.addInputFieldSingle(m_comp,null,"Password: ",null,1,1,0, 0,350,this);
		m_pwdField.setBackground(BMUI.color_critical);
		m_pwdField.setTextLimit(255);
		m_pwdField.setEchoChar('*');
		
		gui.addTextReadOnlyNoBorder(m_comp,null,"Result:",2,1,0, 5,null);
		
		String msg="                               \n\n\n\n\n\n\n\n\n\n\n\n";
		
		m_output=gui.addInputFieldMultiLineNoWrap(m_comp,"",null,msg,2,1,130, 350, 0, 0,null);
		((GridData)m_output.getLayoutData()).verticalAlignment=SWT.FILL;
		((GridData)m_output.getLayoutData()).grabExcessVerticalSpace=true;
		((GridData)m_output.getLayoutData()).verticalIndent=5;
		gui.setEditable(m_output, false);
		
		return parent;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Simulate is the default button, but both Simulate and Import start disabled; only
		// checkButtonsAndFields enables them.
		Button simulate=createButton(parent,IDialogConstants.OPEN_ID, "Simulate", true);
		simulate.setEnabled(false);
		simulate.setFocus();
		Button test=createButton(parent, IDialogConstants.OK_ID, "Import", false);
		test.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
	}
	
	/**
	 * Because buttonPressed is overridden, okPressed is never called, so Import runs
	 * execute(false) and the dialog stays open; only Close ends it.
	 */
	@Override
	protected void buttonPressed(int buttonId) 
	{
		// if cancel button a pressed only close the dialog
		if (buttonId == IDialogConstants.CANCEL_ID)
		{
			super.cancelPressed();
		}
		else if (buttonId == IDialogConstants.OPEN_ID)
		{
			execute(true); // simulate
		}
		else if (buttonId == IDialogConstants.OK_ID)
		{
			execute(false);
		}
	}
	
	/**
	 * Builds the command; for a simulation with base dc=x, user admin and the other fields cleared
	 * it reads LDAP IMPORT LDAP_TEST LDAP_URL=<url> LDAP_BASE="dc=x" LDAP_ADMIN="admin"
	 * LDAP_ADMIN_PASS="<pwd>". Blank optional fields are left out, the URL is not quoted, the user
	 * is trimmed and the password is sent as typed.
	 */
	private void execute(boolean simulate)
	{
		
		StringBuilder sb=new StringBuilder();
		
		// action
		if (simulate) sb.append("LDAP IMPORT LDAP_TEST").append(" ");
		else sb.append("LDAP IMPORT LDAP").append(" ");
		
		// url
		sb.append("LDAP_URL").append("=").append(m_ldapURL).append(" ");
		
		String base=m_base.getText().trim();
		
		if (base.length()>0)
		{
			sb.append("LDAP_BASE").append("=\"").append(base).append("\" ");
		}
		
		String searchDC=m_searchDc.getText().trim();
		
		if (searchDC.length()>0)
		{
			sb.append("LDAP_SEARCH_DC").append("=\"").append(searchDC).append("\" ");
		}
		
		String userAttr=m_userAttr.getText().trim();
		
		if (userAttr.length()>0)
		{
			sb.append("LDAP_USER_ATTR").append("=\"").append(userAttr).append("\" ");
		}
		
		String usearchAttr=m_searchAttribute.getText().trim();
		
		if (usearchAttr.length()>0)
		{
			sb.append("LDAP_SEARCH_KEY").append("=\"").append(usearchAttr).append("\" ");
		}
		
		String searchFilter=m_searchFilter.getText().trim();
		
		if (searchFilter.length()>0)
		{
			sb.append("LDAP_SEARCH_FILTER").append("=\"").append(searchFilter).append("\" ");
		}
		
		// add user and pwd
		String user=m_userField.getText().trim();
		String pwd=m_pwdField.getText();
		sb.append("LDAP_ADMIN").append("=\"").append(user).append("\" ")
		.append("LDAP_ADMIN_PASS").append("=\"").append(pwd).append("\"");
		
		StringBuilder sb_success=new StringBuilder();
		
		// RUN /////////////////////////////////////////////////
		try
		{
			// create the remote action on the fly 
			if (simulate) m_wasSimulationOK=false;
			m_output.setText("Processing..."); 
			// update() paints the pending text now, so Processing... is visible while run()
			// executes on this UI thread below.
			m_output.update();
			
			ScRemoteActionServer scr=new ScRemoteActionServer(Repository.getInstance(),null,sb.toString(),20);
			
			scr.run();
			
			// On an unsupported action the result field keeps Processing..., the buttons are not
			// re-evaluated, and after a simulation the flag stays cleared, so Import remains
			// disabled.
			if (!scr.isSupported()) return;
			if (scr.isSuccess())
			{
				String result=scr.getResultObject();
				
				// A result counts as success only if it is non-null and does not contain ERROR in
				// any letter case; for example "2 users, 0 errors" upper-cases to contain ERROR
				// and is shown as a failure.
				if (result!=null && !result.toUpperCase().contains("ERROR"))										
				{//  SUCCESS ////////////////////////////////////////////////////
					
					// Set by any successful run, simulation or import, and cleared when a simulation
					// starts or a field changes.
					m_wasSimulationOK=true;
					
					m_output.setText(result);
					
					sb_success.append("LDAP IMPORT SUCCESSFUL: user=").append(user).append("LDAP-Server=").append(m_ldapURL);
					RTLogger.print(4, sb_success.toString());
				}
				else
				{// FAILED /////////////////////////////////////////////////////
					
					if (result == null)
					{
						sb_success.append("LDAP AUTH FAILED: user=").append(user).append(" LDAP server=").append(m_ldapURL);
					}
					else
					{
						sb_success.append(result);
					}
					
					m_output.setText(sb_success.toString());
					RTLogger.print(4, sb_success.toString());
				}
			}												
			else
			{// remote action failed
				sb_success.append("LDAP IMPORT FAILED: remoteActionSuccess==false user=").append(user).append(" LDAP-Server=").append(m_ldapURL);
				m_output.setText(sb_success.toString());
				RTLogger.print(4, sb_success.toString());
			}
			
			// Re-evaluates the buttons so that a first successful simulation enables Import. Not
			// reached after the early return.
			checkButtonsAndFields();
		}
		catch (Exception e)
		{// remote action failed
			// An exception is written to the log and shown in the result field.
			sb_success=new StringBuilder().append("LDAP IMPORT FAILED: user=").append(user).append(" LDAP-Server=").append(m_ldapURL);
			RTLogger.print(4,sb_success.toString(),e);
			m_output.setText(sb_success.toString());
			checkButtonsAndFields();
		}
		// END RUN ////////////////////////////////////////
		
	}

	/**
	 * Called by modifyText and execute. A user or password that is blank after trimming, so spaces
	 * alone count as blank, gets the warning background and disables both buttons. Import also
	 * needs a successful run since the last edit or the last simulation start.
	 */
	private void checkButtonsAndFields()
	{
		boolean isValid=true;
		if (m_userField.getText().trim().length()>0) m_userField.setBackground(BMUI.color_white);
		else
		{
			m_userField.setBackground(BMUI.color_critical);
			isValid=false;
		}
		if (m_pwdField.getText().trim().length()>0) m_pwdField.setBackground(BMUI.color_white);
		else
		{
			m_pwdField.setBackground(BMUI.color_critical);
			isValid=false;
		}
		
		getButton(IDialogConstants.OPEN_ID).setEnabled(isValid);
		getButton(IDialogConstants.OK_ID).setEnabled(isValid && m_wasSimulationOK);
	}
	/**
	 * Each widget is disposed in its own try, so one that throws, for example a field still null
	 * because the dialog area was never built, does not skip the rest; the children go before
	 * their composite and super.close() runs last.
	 */
	@Override
	public boolean close()
	{
		try
		{
			m_base.dispose();
		}
		catch (Throwable e){}
		try
		{
			m_userAttr.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_searchAttribute.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_searchDc.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_searchFilter.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_userField.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_pwdField.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_output.dispose();
		}
		catch (Throwable e){}
		
		try
		{
			m_comp.dispose();
		}
		catch (Throwable e){}
		
		return super.close();
	}

	// user, password or a search parameter changed
	public void modifyText(ModifyEvent e)
	{
		// Any edit invalidates an earlier successful run, so Import stays disabled until the
		// changed parameters are simulated again.
		m_wasSimulationOK=false;
		checkButtonsAndFields();
	}
	
}
