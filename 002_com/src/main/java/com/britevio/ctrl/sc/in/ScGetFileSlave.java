package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.IOException;

/**
* ACS Verb: GETFILE
* Request one file from a slave server. File can be ID, XML or file from the 
* package dir.
*/
public class ScGetFileSlave extends ServerClient {

	/**
	 * Prepare server client for information request
	 * 
	 * @param auth the authentication details for the ACS
	 * @param slaveServerName  the name of the ACS to get the file from
	 * @param filename the name of the file to get from the ACS
	 * @param type the type of the file (E: EXEC, X: XML, FILE: file/directory
	 * 				in the package dir)
	 * @param localDir the local directory to place the file in
	 */
	public ScGetFileSlave(IServerAuth auth, String slaveServerName, 
			String filename, String type, String localDir) {
		super(auth);
		// Parameters are read back by index: 0 filename, 1 type, 2 slave server, 3 local
		// directory; the local directory is never sent.
		setCommand("GETFILE_SLAVE", null, new String[]{filename, type, slaveServerName, localDir});
	}

	/**
	 * 
	 * Called by framework to run command
	 * 
	 * @param is incoming ACS stream
	 * @param os outgoing ACS stream
	 */
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		requestFileSlave(is, os);
	}

	public File getResultObject() { return (File)m_result; }
	
	/* Requesting one file from slave server on the server
	 */	
	private void requestFileSlave(SDataInputStream is, SDataOutputStream os) 
		throws IOException, InterruptedException {
		
		String objectName = m_parameters[0];
		String objectType = m_parameters[1];
		String slaveServer = m_parameters[2];		
		String dir = m_parameters[3];
		
		// Send in the Verb
		os.writeUTF(m_command);
		
		// File name
		os.writeUTF(objectName);
		
		// File type
		os.writeUTF(objectType);
		
		// Slave server
		os.writeUTF(slaveServer);
		
		// The reply has the same shape as a plain GETFILE: name, size, content if size is above
		// zero, then status.
		String filename = is.readUTF();
		long size = is.readLong();

		File wFile = null;
		// A negative size means not found; zero is an existing empty file with no content on the
		// stream.
		if (size >= 0) { // file found, possibly empty
			if (RTLogger.getCurrentLevel() >= 5) {
				RTLogger.print(5, "F: "+filename+" size="+size);
			}
			
			String addDir = "";
			// A name carrying a path keeps its subdirectory under the local dir, e.g.
			// "/conf/a.xml" becomes dir "conf" and name "a.xml"; the leading slash is dropped so
			// it stays relative.
			if (filename.indexOf('/') != -1) {
				addDir = filename.substring(0, filename.lastIndexOf('/'));
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				if (addDir.startsWith("/")) addDir = addDir.substring(1);
			}
			
			if (!dir.endsWith("/") && !dir.endsWith("\\")) dir = dir + "/";
			
			File dirF = new File(dir + addDir);
			
			wFile = new File(dirF, filename);
			// Checked before mkdirs, so a name resolving outside dir creates no directories and
			// writes nothing.
			ensureInside(new File(dir), wFile);
			
			if (!dirF.exists()) {
				if (!dirF.mkdirs()) {
					throw new IOException("Can't create directory: " + dirF.getPath());
				}
			}
			
			if (size > 0) {
				is.readFile(wFile.getCanonicalPath());
			} else {
				// Deleting first means an empty reply leaves a zero-length file rather than
				// earlier content.
				wFile.delete();
				wFile.createNewFile();
			}
			
		} else {
			if (RTLogger.getCurrentLevel() >= 5) {
				RTLogger.print(5, "Requested file not found. Object name: "+objectName+" type="+objectType);
			}
		}
		// The status string always follows, found or not; any status but "T" leaves m_result
		// unset.
		String status = is.readUTF();
		
		if ("T".equals(status)) {
			if (size < 0) {
				isOKFinished = false;
			} else {
				isOKFinished = true;
			}
			m_result = wFile;
		}
	}

	/**
	 * Throws unless target's canonical path starts with base's canonical path plus a separator, so
	 * a sibling directory with a longer name does not pass.
	 */
	private static void ensureInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + target.getPath());
		}
	}
}
