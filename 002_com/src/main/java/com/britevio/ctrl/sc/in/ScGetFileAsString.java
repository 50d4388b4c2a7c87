package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
* ACS Verb: GETFILE
* Retrieve a file from the ACS
*/
public class ScGetFileAsString extends ServerClient {

	/**
	 * Stays null unless the server returns status "T".
	 */
	public String m_data;
	// set when the server reports the requested file as missing
	protected boolean m_fileNotFound = false;

	/**
	 * Prepare parameters for connection to ACS
	 * 
	 * @param auth the authentication details for the ACS
	 * @param filename the name the of file to be retrieved
	 * @param type the type of file E: EXEC, X: XML, FILE: file/directory in
	 * 				the package dir
	 */
	public ScGetFileAsString(IServerAuth auth, String filename, String type) {
		super(auth);
		setCommand("GETFILE", null, new String[]{filename, type});
	}
	
	/**
	 * Called by framework to run command
	 * 
	 * @param is stream from ACS
	 * @param os stream to ACS
	 */
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		requestFile(is, os);
	}

	public String getResultObject() {
		return m_data;
	}

	/* In process, requesting one file from the server
	 */	
	protected void requestFile(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		String objectName = m_parameters[0];	//file name
		String objectType = m_parameters[1];	//type
		
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);

		String filename = is.readUTF();
		long size = is.readLong();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (size >= 0) { // file found, possibly empty
			if (RTLogger.getCurrentLevel() >= 5) {
				RTLogger.print(5, "F: "+filename+" size="+size);
			}
			
			int blockSize = -1;
			byte[] inArr = new byte[1024];
			// Content arrives as blocks, each prefixed by its length; a length of zero or less
			// ends the data. An empty file (size 0) sends no blocks.
			while(size > 0 && (blockSize = is.readInt()) > 0) {
				if (blockSize != inArr.length) {
					inArr = new byte[blockSize];
				}
				is.readFully(inArr);
				bos.write(inArr);
			}
		} else {
			// Set as soon as the size is negative, regardless of the status that follows.
			m_fileNotFound = true;
			if (RTLogger.getCurrentLevel() >= 5) {
				RTLogger.print(5, "Requested file not found. Object name: "+objectName+" type="+objectType);
			}
		}

		// Read in both branches, since the server always ends the reply with a status.
		String status = is.readUTF();
		
		if ("T".equals(status)) {
			if (size < 0) {
				isOKFinished = false;	// no file found
			} else {
				isOKFinished = true;
			}
			// Bytes are decoded with the platform default charset.
			m_data = bos.toString();
		}
	}

	public boolean isFileExists() {
		return !m_fileNotFound;
	}
}
