package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.SCParametersException;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Retrieve the zip file of the calling user basing on its session.
 *
 *
 */
public class ScGetPolicyGroupsXml extends ServerClient {
    /** the zip xml filename. */
    String m_pgFilename = null;

    /**
     * Instantiates a new gets the policy groups xml.
     */
    public ScGetPolicyGroupsXml() {
	// Sets no command and no file name; runCommandOnServer uses neither.
	super(null);
    }

    /**
     * Instantiates a new gets the policy groups xml.
     *
     * @param auth
     *            the auth
     * @param policyGroupsFilename
     *            the policy groups filename
     * @throws SCParametersException
     *             the SC parameters exception
     */
    public ScGetPolicyGroupsXml(IServerAuth auth, String policyGroupsFilename)
	    throws SCParametersException {
	super(auth);
	if (policyGroupsFilename == null)
	    throw new SCParametersException("policyGroupsFilename can't be null");
	m_pgFilename = policyGroupsFilename;
	setCommand("GETPOLICIES");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getResultObject() {
	return (File) m_result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);

	// The announced length is read and dropped, and readFile takes the file data itself.
	is.readLong();
	File zipFile = new File(m_pgFilename);
	// Writes to the canonical form of the given file name, replacing what is there.
	is.readFile(zipFile.getCanonicalPath());

	String status = is.readUTF();
	if ("T".equals(status)) {
	    isOKFinished = true;
	    this.m_result = zipFile;
	} else {
	    // On failure the status text itself becomes the exception message.
	    this.m_lastException = new Exception(status);
	}
    }

    /**
     * Run command on server.
     *
     * @param policyGroups_xml
     *            the policy groups_xml
     * @param out
     *            the out
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void runCommandOnServer(File policyGroups_xml, SDataOutputStream out)
	    throws IOException {
	// Must mirror runCommand: length, then file data, then status.
	out.writeLong(policyGroups_xml.length());

	try (FileInputStream fis = new FileInputStream(policyGroups_xml)) {
	    out.writeFile(fis);
	} catch (Throwable e) {
	    // the end mark the client's readFile waits for, then the error as the status
	    out.writeInt(-1);
	    out.writeUTF("" + e);
	    return;
	}

	out.writeUTF("T");
    }
}
