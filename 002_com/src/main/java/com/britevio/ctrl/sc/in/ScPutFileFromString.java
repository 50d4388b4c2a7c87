/*
 * Uploads in-memory text as a file on the server using the same PUT_FILE exchange as a local
 * upload: command, target path, content, then one status string in which "T" marks success.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Puts a file from a string
 * 
 * Parameters:
 * 1 (m_action) : Server's local filename
 * 2 : File content
 *
 */
public class ScPutFileFromString extends ServerClient
{
	private String m_data = null;
	
	public ScPutFileFromString(IServerAuth auth, String targetServerPath, String data)
	{
		super(auth);
		
		m_data = data;
		// The parameter array is empty because the content is held in m_data rather than read from
		// disk.
		setCommand("PUT_FILE", targetServerPath, new String[]{});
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
		
		// The string is encoded with the platform default charset before it is streamed.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(m_data.getBytes()))
		{
			os.writeFile(bis);
		}
		catch (Throwable e)
		{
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
