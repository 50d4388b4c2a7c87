/*
 * Sends the text of a local file as an annotation. The file is read whole at run time, its text
 * becomes the first parameter, and the inherited annotation command then does the network
 * exchange. Equality and hashing extend the parent's by the file path.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ScPutAnnotationFromFile extends ScPutAnnotation
{
	String m_file = null;
	
	public ScPutAnnotationFromFile(IServerAuth auth, String indicationID, String file)
	{
		super(auth, indicationID, "");
		m_file = file;
	}
	
	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		File file = new File(m_file);
		// A missing or unreadable file only sets the error message in m_result, and nothing is
		// sent to the server.
		if (!file.exists() || !file.canRead())
		{
			m_result = "File not found: " + m_file;
		}
		else
		{
			try (FileInputStream fis = new FileInputStream(file))
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int res = -1;
				byte arr[] = new byte[1024];
				while ((res = fis.read(arr)) != -1)
				{
					bos.write(arr, 0, res);
				}
				// Bytes are decoded with the platform default charset, and the text is stored just
				// before the inherited runCommand is called.
				m_parameters[0] = bos.toString();
				super.runCommand(is, os);
			}
			catch (Throwable e)
			{
				// Any failure, including an IOException from the inherited exchange, ends up only
				// as the message in m_result and is not rethrown.
				m_result = e.getMessage();
			}
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		ScPutAnnotationFromFile second = (ScPutAnnotationFromFile)obj;
		return (m_file == null ? second.m_file == null : m_file.equals(second.m_file));
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode() + (m_file == null ? 0 : m_file.hashCode());
	}
}
