/*
 * Static helpers for the node-group commands: expanding paths into the /root/_Groups tree and the
 * server exchange that downloads the node-group XML.
 */
package com.dalsano.server.cli.cmds.nodegroup;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NodeGroupUtils {

	/**
	 * Removes one trailing slash and adds the /root/_Groups prefix when it is missing; for
	 * example, GroupA/ becomes /root/_Groups/GroupA and /root/_Groups/A stays as is.
	 */
	public static String normalizePath(String path) {
		String rsPath = path;
		if(path.endsWith("/")){
			rsPath = path.substring(0, path.length()-1);
    	}
		if(!rsPath.startsWith("/root/_Groups")){
			return "/root/_Groups" + (rsPath.startsWith("/") ? rsPath : "/" + rsPath);
		}
		return rsPath;
	}
	
	/**
	 * helper to extract the agent id from the agent path
	 * @param path the agent path
	 * @return the last path segment
	 */
	public static String extractAgentIdFromAgentPath(String path) {
		String rsPath = normalizePath(path);
		return rsPath.substring(rsPath.lastIndexOf('/')+1);
	}
	
	/**
	 * Sends a GETFILE request and discards the first reply string, then reads a size, where a
	 * negative size throws. The data arrives as blocks, each prefixed by an int length, and ends
	 * at a length of 0 or less. A final T confirms success, and any other flag throws.
	 */
	public static String getXml(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("GETFILE");
		os.writeUTF("srv/groups/nodeGroups.xml");
		os.writeUTF("file");
		is.readUTF();
		long size = is.readLong();
		ByteArrayOutputStream bos = null;
		bos = new ByteArrayOutputStream();
		if(size >= 0){
			int blockSize = -1;
			byte[] inArr = new byte[1024];
			while ((blockSize = is.readInt()) > 0) {
				// The buffer is resized to the block length so that readFully reads exactly that
				// many bytes.
				if (blockSize != inArr.length){
					inArr = new byte[blockSize];
				}
				is.readFully(inArr);
				bos.write(inArr);
			}
			if ((is.readUTF()).equals("T")){
				return bos.toString();
			} else{
					throw new IOException();
			}
	     } else {
	    	 throw new IOException();
	     }
	}
}
