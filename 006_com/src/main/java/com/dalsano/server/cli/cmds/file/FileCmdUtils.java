/*
 * Loads the server's binary package tree used by the file commands. The XML fetched by
 * ScGetBinaryXmlAsString over the given streams is parsed by XMLTree into a GroupTreeObject. A
 * failed fetch throws CommandProcessingException with code -8 instead of returning null.
 */
package com.dalsano.server.cli.cmds.file;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScGetBinaryXmlAsString;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.exceptions.CommandProcessingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class FileCmdUtils {

	/**
	 * The private constructor leaves only the static helper in use.
	 */
	private FileCmdUtils() {
	}
	
	public static GroupTreeObject getBinaries(SDataInputStream is, SDataOutputStream os, IServerAuth auth) throws IOException, InterruptedException, CommandProcessingException {
		GroupTreeObject result;
		ScGetBinaryXmlAsString sc = new ScGetBinaryXmlAsString(auth);
		sc.runDirect(is, os);
		if (sc.isSuccess()) {
			// getBytes encodes with the platform default charset before the parser reads the
			// bytes.
			ByteArrayInputStream bis = new ByteArrayInputStream(sc.getResultObject().getBytes());
			XMLTree xt = new XMLTree();
			result = xt.parseXML(bis, true);
			return result;
		}
		throw new CommandProcessingException("Binary Packages group file not found.", -8);
	}
	
}
