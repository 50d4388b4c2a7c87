/*
 * Downloads the server's MIB collection as a zip archive and unpacks it into a mibs folder under
 * the target directory. The archive is received before the status string and written to a
 * timestamped file in the temp directory. It is unpacked only when the status is "T", then
 * deleted.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.ZIP;

import java.io.File;
import java.io.IOException;

/**
 * Requests mibs from the server
 *
 */
public class ScRequestMIBs extends ServerClient
{
	String m_tmp = null;
	String m_targetDir = null;

	public ScRequestMIBs(IServerAuth auth, String tempDir, String targetDir)
	{
		super(auth);

		setCommand("GET_MIBS");
		
		// Trailing slashes and backslashes are stripped so a separator can be appended later; for
		// example, "/tmp//" becomes "/tmp".
		for (; tempDir.endsWith("/") || tempDir.endsWith("\\"); tempDir = tempDir.substring(0, tempDir.length()-1));
		m_tmp = tempDir;
		
		for (; targetDir.endsWith("/") || targetDir.endsWith("\\"); targetDir = targetDir.substring(0, targetDir.length()-1));
		m_targetDir = targetDir;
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

		// The millisecond timestamp keeps successive downloads from reusing one file name.
		String tmpZip = m_tmp + File.separator + "mibs" + System.currentTimeMillis() + ".zip";
	
		// The archive arrives before the status string, so it is read even when the server then
		// reports failure.
		is.readFile(tmpZip);

		String ok = is.readUTF();
		if ("T".equals(ok))
		{
			ZIP zip = new ZIP();
			boolean unzipped = false;
			try
			{
				zip.unzip(tmpZip, m_targetDir + File.separator + "mibs");
				unzipped = true;
			}
			catch (Throwable e)
			{
			}
			File tz = new File(tmpZip);
			try
			{
				tz.delete();
			}
			catch (Throwable e)
			{
			}
			// Success follows the server's "T" and a completed unzip, whatever the delete outcome.
			isOKFinished = unzipped;
			m_result = unzipped ? "mibs are loaded" : "Error unpacking mibs from the server";
		}
		else
		{
			isOKFinished = false;
			m_result = "Error getting mibs from the server";
		}
	}
}
