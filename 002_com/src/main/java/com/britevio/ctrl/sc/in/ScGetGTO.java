/*
 * Transfers a tree of group objects in a recursive pre-order layout. readGTO parses the layout on
 * the client side, and sendGTO writes the same layout on the server side. Each node carries its
 * name and type, then a presence flag with an optional oid and value. An attribute count with
 * key/value pairs follows. The node ends with an int that is -1 for a leaf with an optional link
 * and icon, -2 for an unsubmitted node, or otherwise its child count with the children right
 * after. Subclasses supply the verb; runCommand sends it and stores the parsed root as the result.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ScGetGTO extends ServerClient {
	
	public static boolean isSupport = true;

	public ScGetGTO(IServerAuth auth) {
		super(auth);
	}

	public GroupTreeObject getResultObject() {
		return (GroupTreeObject)m_result;
	}

	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		m_result = readGTO(is);
	}

	/**
	 * Reads one node and recurses for each child, so the stream must hold the nodes depth-first in
	 * exactly the order sendGTO writes them.
	 */
	private GroupTreeObject readGTO(SDataInputStream is) throws IOException {
		String name = is.readUTF();
		String type = is.readUTF();
		String oid = null;
		String valueStr = "";
		String link = null;
		String icon = null;
		int children = 0;

		GroupTreeObject result = null;
		// The outer flag says whether tree-object data follows. When it is false, oid stays null
		// and the value stays "", yet a TreeObject is still built.
		if (is.readBoolean()) {
			if (is.readBoolean()) {
				oid = is.readUTF();
			}
			if (is.readBoolean()) {
				valueStr = is.readUTF();
			}
		}
		Map<String, String> attributes = null;
		// A count of zero or less leaves attributes null and reads no pairs.
		int size = is.readInt();
		if (size > 0) {
			attributes = new LinkedHashMap<String, String>();
			for (int i=0; i<size; i++) {
				String key = is.readUTF();
				String value = is.readUTF();
				attributes.put(key, value);
			}
		}
		children = is.readInt();
		// For example, a leaf with no oid, value or attributes arrives as name, type, true, false,
		// false, 0, -1, false, false.
		if (children == -1) {
			if (is.readBoolean()) link = is.readUTF();
			if (is.readBoolean()) icon = is.readUTF();
			result = new GroupTreeObjectLast(new TreeObject(name, type, valueStr), link, icon);
		} else if (children == -2) {
			// No link or icon flags follow -2, so both stay null for an unsubmitted node.
			result = new GroupTreeObjectUnsubmitted(new TreeObject(name, type, valueStr), link, icon);
		} else {
			result = new GroupTreeObject(new TreeObject(name, type, valueStr));
		}
		result.getTreeObject().setOID(oid);
		if (attributes != null) {
			for (Map.Entry<String, String> en : attributes.entrySet()) {
				result.setAttribute(en.getKey(), en.getValue());
			}
		}
		// A count of zero, or any negative value other than -1 or -2, yields a plain group with no
		// children read.
		if (children > 0) {
			for (int i=0; i < children; i++) {
				result.addElement(readGTO(is));
			}
		}
		return result;
	}

	/**
	 * Writes the tree rooted at root to the output stream in the layout readGTO parses; nothing is
	 * read from the input stream.
	 */
	public void runCommandServer(SDataInputStream is, SDataOutputStream os, GroupTreeObject root) throws IOException {
		GroupTreeObject gto = root;
	    sendGTO(os, gto);
	}

	private void sendGTO(SDataOutputStream os, GroupTreeObject gto) throws IOException {
		os.writeUTF(gto.getName());
	    os.writeUTF(gto.getType());
	
	    ITreeObject to = gto.getTreeObject();
	    if (to != null) {
	    	os.writeBoolean(true);
	    	String oid = to.getOID();
	    	// A null or empty oid is sent as absent, so the reader sees null rather than "".
	    	// Likewise, a value that is empty or not a String arrives as "".
	    	if (oid != null && oid.length() > 0) {
	    		os.writeBoolean(true);
	    		os.writeUTF(oid);
	    	} else {
	    		os.writeBoolean(false);
	    	}
			Object obj = to.getObject();
			if (obj != null && obj instanceof String && ((String)obj).length() > 0) {
				os.writeBoolean(true);
				os.writeUTF((String)obj);
			} else {
				os.writeBoolean(false);
			}
		} else {
			os.writeBoolean(false);
		}
		Map<String, String> attributes = gto.getAttributes();
		if (attributes != null && attributes.size() > 0) {
			os.writeInt(attributes.size());
			for (Map.Entry<String, String> en : attributes.entrySet()) {
				os.writeUTF(en.getKey());
				os.writeUTF(en.getValue());
			}
		} else {
			os.writeInt(0);
		}
		// Unsubmitted is tested first, so a node that is also an instance of GroupTreeObjectLast
		// is still sent as -2, without link or icon.
		if (gto instanceof GroupTreeObjectUnsubmitted) {
			os.writeInt(-2);
		} else if (gto instanceof GroupTreeObjectLast) {
	      os.writeInt(-1);
	      GroupTreeObjectLast gtol = (GroupTreeObjectLast)gto;
	      String link = gtol.getLinkedPath();
	      String icon = gtol.getIcon();
	      if (link != null && link.length() > 0) {
	    	  os.writeBoolean(true);
	    	  os.writeUTF(link);
	      } else {
	    	  os.writeBoolean(false);
	      }
	      if (icon != null && icon.length() > 0) {
	    	  os.writeBoolean(true);
	    	  os.writeUTF(icon);
	      } else {
	    	  os.writeBoolean(false);
	      }
		} else {
			List<GroupTreeObject> subElementList = gto.getElements();
			// The child count must precede the children, because readGTO reads exactly that many
			// nodes recursively.
			os.writeInt(subElementList.size());
			for (GroupTreeObject gtoKid: subElementList) {
				sendGTO(os, gtoKid);
			}
		}
	}
}
