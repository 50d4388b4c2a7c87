package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * Retrieve the profile file containing the configurations that are particular
 * to this user session.
 *
 *
 */
public class ScGetUIProfile extends ServerClient {

    /**
     * Instantiates a new gets the UI profile.
     *
     * @param auth
     *            the auth
     * @param tempDir
     *            the temp dir
     */
    public ScGetUIProfile(IServerAuth auth, String tempDir) {
	super(auth);
	// Trailing slashes and backslashes are removed, so "tmp//" becomes "tmp" and appending a
	// separator gives a single one. tempDir must not be null.
	while (tempDir.endsWith("/") || tempDir.endsWith("\\"))
	    tempDir = tempDir.substring(0, tempDir.length() - 1);
	setCommand("GET_UI_PROFILE", tempDir);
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
	processGetUIProfile(is, os);
    }

    /**
     * Process get ui profile.
     *
     * @param is
     *            the is
     * @param os
     *            the os
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void processGetUIProfile(SDataInputStream is, SDataOutputStream os)
	    throws IOException {
	os.writeUTF(m_command);

	String fullPath = m_action + File.separator + "profile.xml";

	// The first reply string is read and ignored.
	is.readUTF();
	long size = is.readLong();
	// With size 0 no file is read, yet a "T" status still returns a File for fullPath.
	if (size > 0)
	{
	    is.readFile(fullPath);
	}
	String status = is.readUTF();

	if ("T".equals(status)) {
	    this.isOKFinished = true;
	    this.m_result = new File(fullPath);
	} else {
	    this.isOKFinished = false;
	    this.m_result = null;
	}

    }

}
