/*
 * Switches a server job on or off by sending the command, the job name and the flag as the text
 * "true" or "false". The reply is kept in m_result, with success only on "T".
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Activates (or deactivates) a job on the server
 * 
 * Parameters:
 * 1 (m_action) : Job name
 * 2 : activate, true if activating ; false if deactivating
 *
 */
public class ScSrvJobSetActive extends ServerClient
{
	public ScSrvJobSetActive(IServerAuth auth, String jobName, boolean activate)
	{
		super(auth);
		
		// The boolean is turned into text because the parameters are a String array.
		setCommand("SJOBS_SETACTIVE", jobName, new String[]{activate + ""});
	}

	@Override
	public String getResultObject()
	{
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		
		m_result = is.readUTF();
		if ("T".equals(m_result))
		{
			isOKFinished = true;
		}
		else
		{
			isOKFinished = false;
		}
		
	}
}
