/*
 * Fetches action files from the server into a local directory and returns their paths. The
 * constructor checks the directory and strips trailing slashes. runCommand sends only the command
 * name, empties the local directory, and then reads a count of files from the server. Each file
 * arrives as a name, a size and its contents. The result is a newline-separated list of the saved
 * paths, or the server's status text if the status is not "T".
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.SCParametersException;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.IOException;

public class ScGetActions extends ServerClient{

	public ScGetActions(IServerAuth serverAuth, String actionDirectory) throws SCParametersException {
		super(serverAuth);
		
		if (actionDirectory == null) {
			throw new SCParametersException("ActionDirectory must be not null");
		}
		// Strips every trailing "/" or "\" so the stored directory has no separator at its end.
		// For example, "acts//" becomes "acts". runCommand appends exactly one File.separator
		// later.
		while ((actionDirectory.endsWith("/")) || (actionDirectory.endsWith("\\"))) {
			actionDirectory = actionDirectory.substring(0, actionDirectory.length()-1 );
		}
		
		setCommand("GETACTIONS", actionDirectory);
	}

	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {

		// send our command to the server
		os.writeUTF(m_command);
		// A separator is needed here because received file names are appended directly to this
		// path.
		if (!m_action.endsWith(File.separator))
			m_action += File.separator;
		try {
			File tempDir = new File(m_action);
			// listFiles returns null when the path is not an existing directory. The resulting
			// exception is caught below and logged, so the download still continues.
			File[] files = tempDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].delete()) {
					RTLogger.print(2, "Can't delete file:" + files[i].getPath());
				}
			}
		} catch (Throwable e) {
			RTLogger.print(2, "Can't clean up dir " + m_action);
		}
		// conversation
		StringBuffer sb = new StringBuffer();

		// receive all files
		String basePath = new File(m_action).getCanonicalPath();
		// The trailing separator makes the prefix check below match whole directory names only, so
		// a sibling directory such as "acts2" does not match "acts".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		int filesCount = is.readInt();
		for (int i = 0; i < filesCount; i++) {
			String filename = is.readUTF();
			long size = is.readLong();
			// Entries with size 0 or less are skipped. No file is written for them and they are
			// left out of the result list.
			if (size > 0) {
				File file = new File(m_action + filename);
				String filePath = file.getCanonicalPath();
				// Any name whose canonical path falls outside the directory, such as "../x",
				// aborts the whole transfer with an IOException.
				if (!filePath.startsWith(basePath)) {
					throw new IOException("Invalid file name: " + filename);
				}
				is.readFile(filePath);
				sb.append(file.getPath()).append('\n');
			}
		}

		// receive status back from the server regarding the methods completion
		String status = is.readUTF();
		if ("T".equals(status)) {
			isOKFinished = true;
			m_result = sb.toString();
		} else
			m_result = status;
	}

}
