/*
 * Sends a local forward filters file to the server. Only the command and the file body go out,
 * with no target name, and the single reply string becomes m_result.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Puts the forward filters file to the server
 * Parameters:
 * 1 (m_action) : Client's local filename
 *
 */
public class ScPutForwardFilters extends ServerClient
{
	public ScPutForwardFilters(IServerAuth auth, String localFilePath)
	{
		super(auth);
		// Here m_action carries the local file path rather than a server name.
		setCommand("PUT_FORWARD_FILTERS", localFilePath);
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
		
		try (FileInputStream fis = new FileInputStream(m_action))
		{
			os.writeFile(fis);
		}
		catch (Throwable e)
		{
			throw new IOException(e);
		}
		m_result = is.readUTF();
		// Only "T" sets isOKFinished, and any other reply stays in m_result as the error text.
		if ("T".equals(m_result))
		{
			isOKFinished = true;
		}
	}

}
