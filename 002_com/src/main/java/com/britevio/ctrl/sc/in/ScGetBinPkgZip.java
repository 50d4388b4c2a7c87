/*
 * Downloads a named binary package zip from the server into a local temp directory and reports
 * where it was saved. runCommand sends the verb and the package name, then reads a status and a
 * message. On success it streams the file in. m_result holds the server message until a file is
 * written, and then holds the local path.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
* ACS Verb: GET_BINPKG_ZIP
* Download a zip-file from the ACS into a local temp directory
*/
public class ScGetBinPkgZip extends ServerClient {

	String m_tempDir = "./tmp";
	
	/**
	 * 
	 * @param auth authentication details
	 * @param packageName name of the package
	 * @param tempDir temp directory to download zipped package to
	 */
	public ScGetBinPkgZip(IServerAuth auth, String packageName, String tempDir) {
		super(auth);
		m_tempDir = tempDir;
		// Strips all trailing slashes and backslashes so that appending File.separator yields
		// exactly one, e.g. "./tmp//" becomes "./tmp"; tempDir must be non-null.
		while (m_tempDir.endsWith("/") || m_tempDir.endsWith("\\")) {
			m_tempDir = m_tempDir.substring(0, m_tempDir.length() - 1);
		}
		setCommand("GET_BINPKG_ZIP", packageName);
	}

	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		processGetBinPkgZip(is, os);
	}

	public String getResultObject() {
		return (String)m_result;
	}

	private void processGetBinPkgZip(SDataInputStream is, SDataOutputStream os) throws IOException, FileNotFoundException {
		os.writeUTF(m_command);	
		os.writeUTF(m_action);
		String status = is.readUTF();
		String message = is.readUTF();
		// The message stays as the result unless a file is written, so after a non-"T" status
		// getResultObject returns the server's text.
		m_result = message;
		if ("T".equals(status)) {
			String filename = is.readUTF();
			long size = is.readLong();
			String tmpFile = m_tempDir + File.separator + filename;
			// A size of zero means no content arrived; the result becomes null, yet the request
			// still counts as finished OK.
			if (size > 0) {
				ensureInside(new File(m_tempDir + File.separator), new File(tmpFile));
				is.readFile(tmpFile);
				m_result = tmpFile;
			} else {
				m_result = null;
			}
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	private static void ensureInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		// The added separator stops base "/data/tmp" from matching "/data/tmp2/x"; a name like
		// "../x" canonicalizes outside the base and throws.
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + target.getPath());
		}
	}
}
