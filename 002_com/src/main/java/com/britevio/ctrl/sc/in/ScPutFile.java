/*
 * Uploads a local file to a path on the server by writing the command and the target path,
 * streaming the file body, then reading one status string. A status of "T" marks success and
 * leaves the target path in m_result; any other status text replaces it.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Put file to the server
 * 
 * Parameters:
 * 1 (m_action) : Server's local filename
 * 2 : Client's local filename
 *
 */
public class ScPutFile extends ServerClient
{
	public ScPutFile(IServerAuth auth, String targetServerPath, String localFilePath)
	{
		super(auth);
		setCommand("PUT_FILE", targetServerPath, new String[]{localFilePath});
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
		
		// The file is opened only after the header is written, and any failure that is not an
		// IOException is wrapped so callers see IOException alone.
		try (FileInputStream fis = new FileInputStream(m_parameters[0]))
		{
			os.writeFile(fis);
		}
		catch (Throwable e)
		{
			if (e instanceof IOException)
				throw (IOException)e;
			throw new IOException(e);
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
