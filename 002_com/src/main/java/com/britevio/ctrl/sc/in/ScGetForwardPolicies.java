/*
 * Replaces the locally cached forward-policy files with the set the server sends. runCommand sends
 * the verb and reads a file count, then ensures the policy directory exists. It deletes every
 * cached "*.fwd.xml" file there and writes each incoming file with a positive length into that
 * directory. A final "T" status marks success, and the command produces no result object.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.SCParametersException;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class ScGetForwardPolicies extends ServerClient {

    public ScGetForwardPolicies(IServerAuth auth, String policyDirectory) throws SCParametersException {
        super(auth);

        if (policyDirectory == null) throw new SCParametersException("policyDirectory must be not null");
        // Same normalization as the filters command: "dir\\" becomes "dir".
        while (policyDirectory.endsWith("/") || policyDirectory.endsWith("\\")) {
            policyDirectory = policyDirectory.substring(0, policyDirectory.length() - 1);
        }
        setCommand("GET_FORWARD_POLICIES", policyDirectory);
    }

    protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
        os.writeUTF(m_command);
        
        // The count is read before any local file work, because the file entries follow it
        // directly on the stream.
        int size = is.readInt();
        
        File ldir = new File(m_action);
        if (!ldir.exists()) ldir.mkdirs();
        // Remove previously cached forward policies before storing the new ones
        if (ldir.exists()) {
            File[] fpList = ldir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".fwd.xml");
                }
            });
            
            for (int i = 0; i < fpList.length; i++) {
                File oldCached = fpList[i];
                // A failed delete is ignored, so a stale file may remain if the server does not
                // resend it.
                if (!oldCached.delete()) {}
            }
            
            // Each entry is a name and a length. An entry with length zero or less has no content
            // on the stream and is skipped without creating a file.
            for (int i = 0; i < size; i++) {
	            String filename = is.readUTF();
	            long filesize = is.readLong();
	            if (filesize > 0) {
		            File fwdFile = new File(m_action, filename);
		            // Rejects names that canonicalize outside the policy directory, e.g.
		            // "../x.fwd.xml", before the file is read.
		            ensureInside(ldir, fwdFile);
	    	    	is.readFile(fwdFile.getCanonicalPath());
	            }
            }

            String status = is.readUTF();
            if ("T".equals(status)) {
                isOKFinished = true;
            }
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
