/*
 * Uploads a local file to a server path on behalf of a named slave. The wire order is command,
 * target path, slave name, then file content, and one status string is read back. A status of "T"
 * sets success; any other text replaces the target path held in m_result.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Puts a file to the server for a slave
 * 
 * Parameters:
 * 1 (m_action) : Server's local filename
 * 2 : Client's local filename
 * 3 : Slave name
 *
 */
public class ScPutFileSlave extends ServerClient
{
	public ScPutFileSlave(IServerAuth auth, String targetServerPath, String localFilePath, String slaveName)
	{
		super(auth);
		
		setCommand("PUT_FILE_SLAVE", targetServerPath, new String[]{localFilePath, slaveName});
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
		os.writeUTF(m_parameters[1]);
		
		try (FileInputStream fis = new FileInputStream(m_parameters[0]))
		{
			os.writeFile(fis);
		}
		catch (Throwable e)
		{
			// The message names the local path, so a failed open or send can be traced to its
			// file.
			throw new IOException("Failed to send local file " + m_parameters[0], e);
		}
		m_result = m_action;
		
		String status = is.readUTF();
		if ("T".equals(status))
		{
			isOKFinished = true;
		}
		else
		{
			m_result = status;
		}

	}

}
