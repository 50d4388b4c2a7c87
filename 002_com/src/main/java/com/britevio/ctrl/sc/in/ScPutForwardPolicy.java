/*
 * Uploads a local file as a named forward policy, then reads one reply string into m_result, where
 * "T" marks success.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Puts a forward policy file to the server
 * 
 * Parameters:
 * 1 (m_action) : Policy name
 * 2 : Local policy filename
 *
 */
public class ScPutForwardPolicy extends ServerClient
{
	public ScPutForwardPolicy(IServerAuth auth, String name, String localFilePath)
	{
		super(auth);
		setCommand("UPDATE_FORWARD_POLICIES", name, new String[]{localFilePath});
	}

	@Override
	public String getResultObject()
	{
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		// The file is opened before anything is written, so a missing file throws before the
		// command reaches the stream.
		try (FileInputStream fis = new FileInputStream(m_parameters[0]))
		{
			os.writeUTF(m_command);
			os.writeUTF(m_action);
			os.writeFile(fis);
		}
		catch (Throwable e)
		{
			// IOExceptions pass through unchanged, and anything else is wrapped so the method
			// throws only IOException.
			if (e instanceof IOException)
			{
				throw (IOException)e;
			}
			throw new IOException(e);
		}
		m_result = is.readUTF();
		if ("T".equals(m_result))
		{
			isOKFinished = true;
		}
	}
	
}
