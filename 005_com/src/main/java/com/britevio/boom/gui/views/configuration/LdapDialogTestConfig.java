/*
 * Builds a dialog that checks an LDAP login on the server with one remote action and records
 * whether it worked. createDialogArea prefills base and user attribute from the given properties,
 * and Execute stays disabled until modifyText sees a non-blank user and password. buttonPressed
 * sends Execute to execute, which assembles a command of SEP-separated key=value pairs, runs it
 * through ScRemoteActionServer and shows the answer. The outcome of the latest run is kept in
 * m_success and read through wasSuccessful.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.StrUtils;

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

public class LdapDialogTestConfig extends StatusDialog implements ModifyListener
{
	private Properties m_props=null;
	private Composite m_comp=null;
	private String m_ldapURL=null;
	private Text m_base=null;
	private Text m_userAttr=null;
	private Text m_userField=null;
	private Text m_pwdField=null;
	private Text m_output=null;
	/**
	 * Boxed but initialized to false, so wasSuccessful never unboxes null; execute resets it at
	 * the start of each run.
	 */
	private Boolean m_success=false;
	
	public LdapDialogTestConfig(Shell parentShell,Properties props)
	{
		super(parentShell);
		
		int shellStyle=SWT.RESIZE
		|SWT.MIN
		|SWT.TITLE
		|SWT.MAX
		|SWT.CLOSE;

		setShellStyle(shellStyle);
		setTitle("  LDAP Test");
		setImage(BMUI.IMAGE_USER_ON_LDAP);
	
		m_props=props;
		m_ldapURL=m_props.getProperty("LDAP_URL");
		
		if (!LdapTab.isURLValid(m_ldapURL)) return;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// Missing keys become empty strings, so the fields open blank rather than being given
		// null.
		String base=m_props.getProperty("LDAP_BASE");
		if (base==null) base="";
		String userAttr=m_props.getProperty("LDAP_USER_ATTR");
		if (userAttr==null) userAttr="";
		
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
		// Unlike user and password, these two fields get no modify listener, so editing them alone
		// does not change whether Execute is enabled.
		m_base=gui.addInputFieldSingle(m_comp,"LDAP_BASE","LDAP_BASE: ",base,1,1,0, 10,350,null);
		m_userAttr=gui.addInputFieldSingle(m_comp,"LDAP_USER_ATTR","LDAP_USER_ATTR: ",userAttr,1,1,0,0,350,null);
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
		// Execute is the default button but starts disabled, while Close takes the focus; only
		// modifyText enables Execute.
		Button test=createButton(parent, IDialogConstants.OK_ID, "Execute", true);
		test.setEnabled(false);
		
		Button cancel=createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
		cancel.setFocus();
	}
	
	/**
	 * Because buttonPressed is overridden, okPressed never runs, so Execute leaves the dialog open
	 * for another try; Close is the only way out.
	 */
	@Override
	protected void buttonPressed(int buttonId) 
	{
		// if cancel button a pressed only close the dialog
		if (buttonId == IDialogConstants.CANCEL_ID)
		{
			super.cancelPressed();
		}
		else if (buttonId == IDialogConstants.OK_ID)
		{
			execute();
		}
	}
	
	private void execute()
	{
		
		// For base dc=x, user bob and a blank user attribute the command is LDAP, CHECKUSER,
		// LDAP_URL=<url>, LDAP_BASE="dc=x", LDAP_USER="bob", LDAP_PASS="<pwd>", each joined by
		// SEP; the URL is unquoted and the password is not trimmed.
		StringBuilder sb=new StringBuilder();
		
		// action
		// The pairs are joined by StrUtils.SEP, which the server splits on alone, so a quote or a
		// space typed in a value stays in that value.
		sb.append("LDAP").append(StrUtils.SEP).append("CHECKUSER").append(StrUtils.SEP)
		.append("LDAP_URL").append("=").append(m_ldapURL).append(StrUtils.SEP);
		
		String base=m_base.getText().trim();
		
		if (base.length()>0)
		{
			sb.append("LDAP_BASE").append("=\"").append(base).append("\"").append(StrUtils.SEP);
		}
		
		String userAttr=m_userAttr.getText().trim();
		
		if (userAttr.length()>0)
		{
			sb.append("LDAP_USER_ATTR").append("=\"").append(userAttr).append("\"").append(StrUtils.SEP);
		}
		
		// add user and pwd
		String user=m_userField.getText().trim();
		String pwd=m_pwdField.getText();
		// User and password are always sent, even when empty. There is no trailing separator after
		// the last pair.
		sb.append("LDAP_USER").append("=\"").append(user).append("\"").append(StrUtils.SEP)
		.append("LDAP_PASS").append("=\"").append(pwd).append("\"");
		
		// Cleared before the run, so a retry that fails, throws or is unsupported after an earlier
		// success reports false.
		m_success=false;
		
		// RUN /////////////////////////////////////////////////
		try
		{
			// execute the remote action and wait until finished 
			m_output.setText("Processing..."); 
			m_output.update();
			
			ScRemoteActionServer scr=new ScRemoteActionServer(Repository.getInstance(),null,sb.toString(),20);
			
			scr.run();
			
			// On an unsupported action the result field keeps Processing... and m_success stays
			// false.
			if (!scr.isSupported()) return;
			if (scr.isSuccess())
			{
				String result=scr.getResultObject();
				
				StringBuilder sb_success=new StringBuilder();
				
				// A null result, or any text containing ERROR after upper-casing, counts as a
				// failed login; a non-null server text is shown unchanged.
				if (result==null || result.toUpperCase().contains("ERROR"))
				{
					if (result == null)
					{
						sb_success.append("LDAP AUTH FAILED: user=").append(user).append(" LDAP server=").append(m_ldapURL);
					}
					else
					{
						sb_success.append(result);
					}
					m_output.setText(sb_success.toString());
					RTLogger.print(4,sb_success.toString());
				}
				else
				{// SUCCESS
					m_success=true;
					m_output.setText(result);
					
					sb_success.append("LDAP AUTH SUCCESSFUL: user=").append(user).append(" LDAP server=").append(m_ldapURL);
					RTLogger.print(4,sb_success.toString());
				}
			}
			else
			{// remote action failed
				// A failed remote action shows a fixed message, and neither the user nor the URL
				// goes into the log here.
				RTLogger.print(4,"Error getting ldap configuration from server ");
				m_output.setText("Error getting answer from server ...");
				m_output.update();
			}
		}
		catch (Exception e)
		{// remote action failed
			// Logged and shown in the result field.
			RTLogger.print(4,"Error getting ldap configuration from server ",e);
			m_output.setText("Error getting answer from server ...");
			m_output.update();
		}
		// END RUN ////////////////////////////////////////
	}

	public boolean wasSuccessful()
	{
		return m_success;
	}
	
	@Override
	public boolean close()
	{
		// Each dispose is in its own try, so one that throws, such as a field still null when no
		// dialog area was built, does not stop the others; super.close() runs last.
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

	// user or password changed
	public void modifyText(ModifyEvent e)
	{
		// Both values are checked after trimming, so a password made only of spaces keeps Execute
		// disabled even though execute would send it untrimmed.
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
		
		getButton(IDialogConstants.OK_ID).setEnabled(isValid);
	}
	
}
