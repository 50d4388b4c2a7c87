/*
 * Downloads the server's forward-filter file into a local policy directory and returns its local
 * path. The constructor rejects null and strips trailing separators, keeping the directory as the
 * command's action. runCommand then reads a file name and size and writes the file only when the
 * size is positive.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.SCParametersException;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.IOException;

public class ScGetForwardFilters extends ServerClient {

	public ScGetForwardFilters(IServerAuth auth, String policyDirectory) throws SCParametersException {
		super(auth);
		if (policyDirectory == null) throw new SCParametersException("policyDirectory must be not null");
		// Trims trailing slashes and backslashes, so "policies/" becomes "policies" and the joins
		// below get a single separator.
		while (policyDirectory.endsWith("/") || policyDirectory.endsWith("\\")) {
			policyDirectory = policyDirectory.substring(0, policyDirectory.length() - 1);
		}
		setCommand("GET_FORWARD_FILTERS", policyDirectory);
	}

	public String getResultObject() {
		return (String)m_result;
	}

	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		
		String filename = is.readUTF();
		long filesize = is.readLong();
		if (filesize > 0) {
			// Rejects any server-supplied name that resolves outside the policy directory before
			// any bytes are written.
			ensureInside(new File(m_action + File.separator), new File(m_action + File.separator + filename));
			is.readFile(m_action + File.separator + filename);
		}
		String status = is.readUTF();
		
		if ("T".equals(status)) {
			isOKFinished = true;
			// The path is set on a "T" status even when the size was zero and no file was written.
			m_result = m_action + File.separator + filename;
		}
	}

	private static void ensureInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + target.getPath());
		}
	}

}
