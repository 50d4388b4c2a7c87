/*
 * Fetches the server's policy group file and parses it into a tree. getPolicies requests the file
 * with GETFILE and returns its raw bytes, and parsePolicies turns those bytes into a
 * GroupTreeObject. Any failure in either step becomes a CommandProcessingException with code -8.
 */
package com.dalsano.server.cli.cmds.pol;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.exceptions.CommandProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PolicyCommandUtils {

	public static final String ROOT_POLICIES = "/root/Policies";
	public static final String CMD_GETFILE = "GETFILE";
	private static final String OBJECT_NAME = "srv/policies/policyGroups.xml";

	private PolicyCommandUtils() {

	}

	/**
	 * After a leading string, the reply gives a length; a non-negative length is followed by
	 * int-prefixed blocks that end with -1, and then a status string.
	 */
	public static ByteArrayOutputStream getPolicies(SDataInputStream is, SDataOutputStream os) throws IOException, CommandProcessingException {
		String objectType = "file";
		os.writeUTF(CMD_GETFILE);
		os.writeUTF(OBJECT_NAME);
		os.writeUTF(objectType);
		is.readUTF();
		long size = is.readLong();
		// a negative size means the file was not found
		ByteArrayOutputStream baos = new ByteArrayOutputStream((int) Math.max(size, 0L));
		if (size >= 0) {
			try {
				int blockSize = -1;
				byte[] inArr = new byte[1024];
				while ((blockSize = is.readInt()) != -1) {
					// The buffer is resized to each block's length, so readFully reads exactly
					// that block.
					if (blockSize != inArr.length) {
						inArr = new byte[blockSize];
					}
					is.readFully(inArr);
					baos.write(inArr);
				}

			} catch (Throwable e1) {
				throw new CommandProcessingException("Error writing local file: " + OBJECT_NAME, e1, -8);
			}
			String status = is.readUTF();
			if (status.equals("T")) {
			}

		} else {
			// Reads the string that ends a not-found reply before throwing.
			is.readUTF();
			throw new CommandProcessingException("Requested file not found: " + OBJECT_NAME, -8);
		}
		return baos;
	}


	public static GroupTreeObject parsePolicies(ByteArrayOutputStream baos) throws CommandProcessingException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			XMLTree xt = new XMLTree();
			return (xt.parseXML(bais, true));
		} catch (Throwable e) {
			throw new CommandProcessingException("Error parsing file: " + OBJECT_NAME, e, -8);
		}

	}

}
