/*
 * Uploads a policy file together with its name, type and target tree path. The file is checked for
 * existence and readability before anything is written. Then the header, the file size and the
 * content go out, and two reply strings come back: a message kept in m_result and a status where
 * "T" marks success. The getters return the constructor arguments by position.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Puts a policy to the server
 * Parameters:
 * 1 : Policy name
 * 2 : Policy Type
 * 3 : File to send
 * 4 : Tree path
 *
 */
public class ScUpdatePolicy extends ServerClient
{
	public ScUpdatePolicy(IServerAuth auth, String policyName, String policyType, String localFile, String targetTreePath)
	{
		super(auth);
		setCommand("UPDATEPOLICY", null, new String[]{policyName, policyType, localFile, targetTreePath});
	}

	@Override
	public String getResultObject()
	{
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		try
		{
			String objectName = m_parameters[0];
			String objectType = m_parameters[1];
			String file = m_parameters[2];
			File f = new File(file);
			if (!f.exists())
			{
				// FileNotFoundException is an IOException, so it escapes the RuntimeException
				// handler below and leaves m_result unchanged.
				throw new FileNotFoundException(f.getPath());
			}
			if (!f.canRead())
			{
				throw new RuntimeException("File is not readable: " + f.getPath());
			}
			String treePath = m_parameters[3];
			os.writeUTF(m_command);
			os.writeUTF(objectName);
			os.writeUTF(objectType);
			long size = f.length();
			// Only the base name is sent, so "/data/p.xml" goes out as "p.xml", and the size is
			// taken before the file is opened.
			os.writeUTF(f.getName());
			os.writeUTF(treePath);
			os.writeLong(size);
			
			try (FileInputStream fis = new FileInputStream(f))
			{
				os.writeFile(fis);
				m_result = is.readUTF();
				String status = is.readUTF();
				if ("T".equals(status))
				{
					isOKFinished = true;
				}
				else
				{
					isOKFinished = false;
				}
				
			}
		}
		catch (RuntimeException e)
		{
			// An unreadable file or another runtime failure is recorded in m_result and
			// m_lastException, then rethrown.
			m_result = e.getMessage();
			m_lastException = e;
			throw e;
		}
	}
	
	public String getFileName()
	{
		return m_parameters[2];
	}
	
	public String getPolicyName()
	{
		return m_parameters[0];
	}
	
	public String getPolicyType()
	{
		return m_parameters[1];
	}
	
	public String getTreePath()
	{
		return m_parameters[3];
	}
}
