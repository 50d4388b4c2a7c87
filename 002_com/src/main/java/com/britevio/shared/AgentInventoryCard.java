package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.XMLTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;

/**Agent Inventory card - a card that holds "inventory" data: software, hardware, serial numbers, configuration of the agent<br>
 * designed to hold and share agent information between GUI and Server<br>
 * <b>Note</b> this system depends on magical labels (like HW.CPUN) so don't change them unless know what you are doing
 */
public class AgentInventoryCard  implements IODataStream, IID{
    
	public static final String JAVA_VMVER="JAVA.VMVER";
	public static final String JAVA_VMVENDOR="JAVA.VMVENDOR";
	public static final String JAVA_VMNAME="JAVA.VMNAME";
	public static final String JAVA_HOME="JAVA.HOME";
	/**
	 * isDiscovered only tests whether this value is non-empty.
	 */
	public static final String HW_CPUN="HW.CPUN";//used when deciding whether agent was discovered or not
	/**CPU type*/
	public static final String HW_CPUT="HW.CPUTYPE";
	/**CPU speed*/
	public static final String HW_CPUS="HW.CPUSPEED";
	/**OS ARCH (i386,sun4u,sun4v etc)*/
	public static final String OS_ARCH="OS.ARCH";
	/**OS version (2.6.18-92.1.10.el5)*/
	public static final String OS_VERSION="OS.VERSION";
	/**OS name (SunOS...)*/
	public static final String OS_NAME="OS.NAME";
	
	public static final String ID="ID";//attribute
	public static final String IP="IP";//attribute
	public static final String HOSTNAME="HOSTNAME";//attribute
	public static final String HW_MEM="HW.MEM";
	public static final String SWAP="SWAP";
	public static final String TIME="_TIME";
	/**
	 * Version of the agent
	 */
	public static final String AGENT_VERSION="VERSION";
	//version of this inventory card
	public static final String VERSION="_VERSION";
	public static final String VERSION_HISTORY="_VERSION_HISTORY";
	public static final String SERIAL="SERIAL";
	public static final String MANUFACTURER="MANUFACTURER";
	public static final String CONFIG="CONFIG";
	public static final String SSH_LOGIN="SSH.LOGIN";
	public static final String SSH_PASSWORD="SSH.PASSWORD";
	
	public static final String SERVICES="SERVICES";
	public static final String DISKS="DISKS";
	public static final String NETCARDS="NETCARDS";
	
	//do not attempt to compare this fields
	public static final Set<String> excludeFromCompare = new HashSet<>();
    static{
    	// Stored as full paths, so membership must be tested with getPath(...) values.
    	excludeFromCompare.add(getPath(TIME));
    	excludeFromCompare.add(getPath(VERSION));
    	excludeFromCompare.add(getPath(VERSION_HISTORY));
    }
    
    private GroupTreeObject root;
    
	public AgentInventoryCard(String id) {
		// Builds the fixed "root" -> "ID" structure that getPath relies on. The agent ID is also
		// stored as the leaf /root/ID/ID.
		root = new GroupTreeObject(new TreeObject("root", "", null));
		GroupTreeObject inv = new GroupTreeObject(new TreeObject(ID, "", id));//not discovered
		root.addElement(inv);
		addAttribute(getPath(ID), id);
	}
	
	
	/* 
	 * @see com.britevio.shared.IID#getID()
	 */
	@Override
	public String getID() {
		return getAttribute(getPath(ID));
	}
	
	public String getTime() {
		return getAttribute(getPath(TIME));
	}
	
	public String getVersion() {
		return getAttribute(getPath(VERSION));
	}
	
	public String getVersionHistory() {
		return getAttribute(getPath(VERSION_HISTORY));
	}

	public boolean isDiscovered() {
		// getAttribute returns "" for a missing node, so this is true only when HW.CPUN holds a
		// non-empty value.
		return (getAttribute(getPath(HW_CPUN))!=null) && (!getAttribute(getPath(HW_CPUN)).equals(""));
	}
	
	public static String getPath(String attr) {
		return "/root/ID/"+attr;
	}
	
	/**
	 * Get an attribute in this inventory card. Full path to the attribute has to be indicated, example: /root/ID/AGENT_VERSION
	 * @param path full path of the attribute
	 * @return value of the attribute, or an empty string if it is missing
	 */
	public String getAttribute(String path){
		String res = "";
		GroupTreeObject gto = root.searchPath(path);
		if (gto!=null && gto.getTreeObject().getObject() != null)
			res = "" + gto.getTreeObject().getObject();
		return res;
	}
	
	public void setAttribute(String path, String value){
		GroupTreeObject gto = root.searchPath(path);
		if (gto!=null)
			gto.getTreeObject().setObject(value);
		else{
			// The path must contain '/', otherwise substring(0, -1) throws. The text after the
			// last '/' becomes the new leaf's name, placed under the parent path.
			int sp = path.lastIndexOf('/');
			String last = path.substring(sp+1);
			GroupTreeObject created = GroupTreeObject.createPath(path.substring(0, sp), root);
			created.addElement(new GroupTreeObject(new TreeObject(last, last, value)));
		}
	}
	
	/**
	 * Add an attribute to this inventory card. Last item of the path will be the real attribute name of new attribute;
	 * if that name is already taken, a number is appended to the node ID.
	 * @param path full path of the attribute
	 * @return ID of the GroupTreeObject for the attribute
	 */
	public String addAttribute(String path, String value){
		int sp = path.lastIndexOf('/');
		String last = path.substring(sp+1);
		String val = last;
		GroupTreeObject created = GroupTreeObject.createPath(path.substring(0, sp), root);
		int i = 1;
		// Repeated names get numbered node IDs. The first "SERIAL" keeps "SERIAL", the next
		// becomes "SERIAL1", then "SERIAL2".
		while (created.getChild(val, last)!=null){
			val = last+i;
			i++;
		}
		created.addElement(new GroupTreeObject(new TreeObject(val, last, value)));
		return (val);
	}
	
	/* (non-Javadoc)
	 * @see com.britevio.shared.io.IODataStream#read(com.britevio.shared.io.SDataInputStream)
	 */
	@Override
	public Object read(SDataInputStream dis) throws IOException {
		byte[] arr = dis.readFileToNULL("Agent inventory");
		ByteArrayInputStream bis = new ByteArrayInputStream(arr);
		XMLTree xt = new XMLTree();
		// Replaces the whole tree, including ID, time and version, with the received one.
		root = xt.parseXML(bis, true);
		return (this);
	}
	
	
	/* 
	 * @see com.britevio.shared.io.IODataStream#send(com.britevio.shared.io.SDataOutputStream)
	 */
	@Override
	public void send(SDataOutputStream dos) throws IOException {
		XMLTree xt = new XMLTree();
		Document d = xt.getXML(root);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// If writing fails, whatever bytes were produced so far are still sent.
		try {XMLFactory.writeXml(d, bs);} catch (Exception e) {}
		dos.writeBytes(bs.toByteArray());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		XMLTree xt = new XMLTree();
		Document d = xt.getXML(root);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {XMLFactory.writeXml(d, bs);} catch (Exception e) {}
		// Decoded with the platform default charset.
		sb.append(bs.toString());
		return (sb.toString());
	}

	/**
	 * load from (SDIS - agent inventory) dir/ID
	 * @param dir
	 */
	public void loadSDIS(File dir) {
		// A missing directory or file leaves the current tree as it is.
		if (!dir.exists()) return;
		File f = new File(dir, getID());
		if (f.exists()) {
			try(FileInputStream fis = new FileInputStream(f)) {
				XMLTree xt = new XMLTree();
				root = xt.parseXML(fis, true);
			} catch (Exception e) {
				RTLogger.print(4,e.getMessage());
			}
		}
	}
	
	/**
	 * True when f lies directly in dir, so the ID cannot point elsewhere. Otherwise, or when a
	 * canonical path cannot be read, logs at level 4 and returns false.
	 */
	private boolean isInDir(File dir, File f) {
		try {
			if (!dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
				RTLogger.print(4,"Invalid inventory ID: "+getID());
				return false;
			}
		} catch (IOException e) {
			RTLogger.print(4,e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * saves this card into a file dir/ID
	 * @param dir
	 */
	public void saveSDIS(File dir) {
		if (!dir.exists()) dir.mkdirs();
		File f = new File(dir, getID());
		try {
			if (!isInDir(dir, f)) return;
			XMLTree xt = new XMLTree();
			Document d = xt.getXML(root);
			XMLFactory.writeXml(d, f);
		} catch (Exception e) {
			RTLogger.print(4,e.getMessage());
		}
	}
	
	public void saveSDIS(File dir, String newVersion) {
		if (!dir.exists()) dir.mkdirs();
		
		File f = new File(dir, getID());
		if (!isInDir(dir, f)) return;
		if (f.exists()) {
			try{
				// The rename has to happen before the write below, because both use the same file
				// name. The old file keeps its version as a suffix, for example ID.1.0.
				f.renameTo(new File(dir, getID()+"."+getAttribute(getPath(VERSION))));
				String vh = getAttribute(getPath(VERSION_HISTORY));
				// History is space-separated. For example, "1.0" plus current version "1.1" gives
				// "1.0 1.1". It is appended even if renameTo returned false.
				if(vh.length()>0)vh += " ";
				vh += getAttribute(getPath(VERSION));//rollover version
				setAttribute(getPath(VERSION_HISTORY), vh);
			}catch(Exception e){
				RTLogger.print(4,"Error renaming file: "+f.getName() ,e);
			}
		}
		// Set even when no earlier file existed.
		setAttribute(getPath(VERSION),newVersion);//set the new version for the old *values*
		
		try {
			XMLTree xt = new XMLTree();
			Document d = xt.getXML(root);
			XMLFactory.writeXml(d, f);
		} catch (Exception e) {
			RTLogger.print(4,e.getMessage());
		}
	}
	
	/**This function inspects the GET DETAILS message and populates this object with the new values. 
	 * In any case values are updated with new ones, i.e. overwritten.
	 * If the agent is discovered for the first time (some inventory info was not present) the function returns false and all updates
	 * are performed.
	 * @param input
	 * @return true if any value changed and this was not the first discovery, false otherwise
	 */
	public boolean parseGET_DETAILS(String input) {
		
		// the message consists of lines delimited by new lines, each holding NAME=value
		
		//detect whether agent was discovered before
		boolean isFirstDiscovery = !isDiscovered();
		boolean isChanged = false;
		// A fresh card is filled, so any attribute missing from this input is dropped by
		// updateFrom. Only time, version and history are carried over.
		AgentInventoryCard newIC = new AgentInventoryCard(getID());
		
		newIC.setAttribute(getPath(TIME),BM.m_sdf.format(new Date()));
		if(isFirstDiscovery){
			newIC.setAttribute(getPath(VERSION),"1.0");
			newIC.setAttribute(getPath(VERSION_HISTORY),"");
		}else{
			newIC.setAttribute(getPath(VERSION),getAttribute(getPath(VERSION)));
			newIC.setAttribute(getPath(VERSION_HISTORY),getAttribute(getPath(VERSION_HISTORY)));
		}

		// Angle brackets are swapped for parentheses before storing, so "<" and ">" never survive
		// in values.
		input = input.replace('<','(');//angular brackets looking like tag XML delimiters!!!
		input = input.replace('>',')');
		// Runs of CR/LF split the input, so blank lines never become entries.
		final String []arr = input.split("[\r\n]+");
		
		String line,
			   param = null;

		//parse line by line
		for(int i=0; i<arr.length; i++){
			line = arr[i].trim();

			int eq = line.indexOf('=');
			// Lines without '=' are skipped. The value starts after the first '=', so values may
			// themselves contain '='.
			if(eq != -1){
				param = line.substring(0, eq).trim();
				
				//process regular parameters
				isChanged = processAttr(line,param,newIC) || isChanged;
			}
				
		}

		// replace the content of this card with the newly parsed one
		updateFrom(newIC);

		// if there was a change and it was not first discovery then say so
		return (isChanged && !isFirstDiscovery);
	}
	
	/**Process a parameter according to the type, to check and fill the attributes.
	 * @param line
	 * @param n
	 * @param temp
	 * @return
	 */
	private boolean processAttr(String line, String n, AgentInventoryCard temp){
		if(line==null || n==null || temp==null){
			return false;
		}
		String old = getAttribute(getPath(n));
		final String tmp = line.substring(line.indexOf('=')+1).trim();
		try{
			// ID is always overwritten. Any other repeated name goes to a numbered node and is
			// compared with this card's node of the same number, for example the second DISK with
			// the old DISK1.
			if(ID.equals(n) || "".equals(temp.getAttribute(getPath(n)))){//first occurence
				temp.setAttribute(getPath(n), tmp);
			}else{//multiple parameters with the same name get numbered names
				String newparamName = temp.addAttribute(getPath(n), tmp);
				old=getAttribute(getPath(newparamName));
			}
		}catch(RuntimeException e){
			RTLogger.print(5,"",e);
		}
		// The comparison ignores case. A missing old value is "", so any new non-empty value
		// counts as a change.
		return (!tmp.equalsIgnoreCase(old));
	}
	
	/**
	 * Updates this object with the node of the aci parameter. The tree is present in the aci object will be added to this one.
	 * @param aci
	 */
	public void updateFrom(AgentInventoryCard aci){
		// This card's previous content is discarded before the parsed elements are added.
		root.clean();
		root.addElements(aci.root.getElements());
	}

	public GroupTreeObject getTree(){
		return root;
	}
}
