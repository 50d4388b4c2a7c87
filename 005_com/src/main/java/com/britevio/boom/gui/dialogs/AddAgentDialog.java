/*
 * Collects an agent's host, port and TLS flag in a title-area dialog. Each edit of the host or
 * port field calls validate, which enables or disables OK and shows or clears the error line.
 * okPressed copies the widget values into fields, and the getters return those after the widgets
 * are gone, so callers read them once open has returned OK. Before that, the getters give the
 * defaults: an empty host, BM.AGENT_PORT and no TLS.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.BM;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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

/**
 * Asks for the host name or IP address, the port and the TLS use of a new agent. OK is enabled
 * only for a host and a port between 1 and 65535; the values stay readable after the dialog closed.
 */
public class AddAgentDialog extends TitleAreaDialog implements ModifyListener
{
	private GUIDisplayElements	m_gui		= new GUIDisplayElements();
	private Text				m_host_field;
	private Text				m_port_field;
	private Button				m_tls_check;

	private String				m_hostnameOrIp	= "";
	private int					m_port			= BM.AGENT_PORT;
	private boolean				m_tls			= false;

	public AddAgentDialog(Shell parentShell)
	{
		super(parentShell);
	}

	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(" Add new Agent");
		shell.setImage(BMUI.IMAGE_PRODUCT);
	}

	protected Control createDialogArea(Composite parent)
	{
		setTitle("New Agent");
		setMessage("Host name or IP address, port and TLS use of the agent");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite comp = new Composite(area, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_host_field = m_gui.addInputFieldSingle(comp, "HOST", "Host / IP: ", m_hostnameOrIp, 1, 1, 5, 5, 250, this);
		m_port_field = m_gui.addInputFieldSingle(comp, "PORT", "Port: ", String.valueOf(m_port), 1, 1, 5, 5, 80, this);
		new org.eclipse.swt.widgets.Label(comp, SWT.NONE);
		m_tls_check = m_gui.addCheckbox(comp, "TLS", "Use TLS", m_tls, null);
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// validate runs here, once the OK button exists, so the dialog opens with OK already
		// matching the prefilled fields.
		validate();
	}

	public void modifyText(ModifyEvent e)
	{
		validate();
	}

	private void validate()
	{
		Button ok = getButton(IDialogConstants.OK_ID);
		// Before the button bar is built there is no OK button, so validation is skipped.
		if (ok == null)
			return;
		boolean valid = m_host_field.getText().trim().length() > 0;
		try
		{
			int port = Integer.parseInt(m_port_field.getText().trim());
			// For example, "8080" passes, while "0", "70000" or "abc" disable OK.
			valid &= port > 0 && port <= 65535;
		}
		catch (NumberFormatException e)
		{
			valid = false;
		}
		ok.setEnabled(valid);
		setErrorMessage(valid ? null : "Enter a host and a port between 1 and 65535");
	}

	protected void okPressed()
	{
		m_hostnameOrIp = m_host_field.getText().trim();
		// This parse does not fail, since OK is enabled only after validate has parsed this same
		// trimmed text.
		m_port = Integer.parseInt(m_port_field.getText().trim());
		m_tls = m_tls_check.getSelection();
		super.okPressed();
	}

	public String getHostnameOrIp()
	{
		return m_hostnameOrIp;
	}

	public int getPortInt()
	{
		return m_port;
	}

	public boolean isTls()
	{
		return m_tls;
	}
}
