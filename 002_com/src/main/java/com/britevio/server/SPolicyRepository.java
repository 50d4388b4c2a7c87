/*
 * Keeps the server's in-memory set of monitor ("mon") and message ("msg") policies loaded from XML
 * files in one policy directory, together with a user-editable group tree stored in its own XML
 * file. getInstance builds a new instance on every call, resolves the directory and runs init.
 * init parses the policy files, records damaged ones, loads the tree with backup and empty-tree
 * fallbacks, and then reconciles the tree with the maps in both directions. Creation and removal
 * update the files, the maps and the tree together. Separately, per-agent and per-node-group
 * queues of assignments and de-assignments are turned into scheduled DeployClient jobs by the
 * trigger methods.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.server.utils.DeployType;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.AbstractCondition;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Condition;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.pg.IPolicyTree;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.IResolveConditionID;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;

/**
 * Provides IResolveConditionID through resolve and IPolicyTree through getPolicyTree; all other
 * state lives in the instance maps below.
 */
public class SPolicyRepository implements IResolveConditionID, IPolicyTree {

	public static final String POLICIES_TREE_NAME="Policies";
	/**
	 * GroupTreeObject.createPath builds this path on demand when a policy file on disk has no node
	 * anywhere in the tree.
	 */
	public static final String LOST_AND_FOUND = "/root/Policies/__Lost and Found";
	
	//directory under the home to store the policy definition files
	public static final String POLICIES_DIR = "policies";
	//XML file, which contains user-defined tree structure for the nodes of the tree
	public static final String POLICYGROUP_XML = "policyGroups.xml";

	/**
	 * Overwritten with a new object on each getInstance call, so earlier references keep their own
	 * maps.
	 */
	private static volatile SPolicyRepository m_instance = null;

	//policy repository maps
	private Map<String, Policy> m_knownMonitors = new ConcurrentHashMap<String, Policy>(500, 0.95f, 3);
	/**
	 * Only the key sets of the two damaged maps matter; each value is the NULL sentinel, because
	 * ConcurrentHashMap rejects null values.
	 */
	private Map<String, Object> m_damagedMonitors = new ConcurrentHashMap<String, Object>(10, 0.95f, 3);
	private Map<String, MsgPolicy> m_knownMsgPolicies = new ConcurrentHashMap<String, MsgPolicy>(500, 0.95f, 3);
	private Map<String, Object> m_damagedMsgPolicies = new ConcurrentHashMap<String, Object>(10, 0.95f, 3);
	
	//local caches for the Deployment Service
	private Map<String, List<String> > m_agentAssignmentsMonitors = new ConcurrentHashMap<String, List<String> >(10, 0.95f, 3);
	/**
	 * Each of these four maps goes from an agent ID, or a 32-character node group ID, to the
	 * policy names waiting to be deployed or undeployed there. Entries are removed once deploy,
	 * undeploy or cleanPendingStates has handled them.
	 */
	private Map<String, List<String> > m_agentDeAssignmentsMonitors = new ConcurrentHashMap<String, List<String> >(10, 0.95f, 3);
	private Map<String, List<String> > m_agentAssignmentsMsgs = new ConcurrentHashMap<String, List<String> >(10, 0.95f, 3);
	private Map<String, List<String> > m_agentDeAssignmentsMsgs = new ConcurrentHashMap<String, List<String> >(10, 0.95f, 3);

	//internal 
	private Map<String, String> m_files = new ConcurrentHashMap<String, String>(500, 0.95f, 3);
	/**
	 * Maps a condition's help text ID to its text, so conditions sharing an ID keep one string.
	 * The map above goes from policy name to file name and is read by getFilename.
	 */
	private Map<String, String> m_helps = new ConcurrentHashMap<String, String>(500, 0.95f, 3);

	/**
	 * Placeholder value for the damaged maps.
	 */
	private static Object NULL = new Object();
	/**
	 * Static, so every instance shares it; set by getInstance or setPolicyDir and read by
	 * getPolicyGroupsFile and zipContent.
	 */
	private static String m_policyDirectory = null;

	private File m_srvPolicyDir;
	private PolicyFactory m_policy_factory;
	/**
	 * Null until initPolicyGroupTreeFile runs; afterwards a "root" node that holds a Policies
	 * child.
	 */
	private GroupTreeObject m_treeRoot = null;

	/**
	 * With isTest true, the returned instance has no factory, no directory and no tree, and init
	 * is skipped.
	 */
	public static SPolicyRepository getInstance(boolean isTest) {
		m_instance = new SPolicyRepository();
		if (!isTest) {
			// Example: with main dir /opt/app this gives /opt/app/srv/policies.
			m_policyDirectory = ServerEngine.getInstance().getMainDir() + File.separator + "srv" + File.separator + POLICIES_DIR;
			m_instance.m_policy_factory = new PolicyFactory();
			m_instance.m_srvPolicyDir = new File(m_policyDirectory);

			long start = System.currentTimeMillis();
			m_instance.init();
			RTLogger.print(5, "Policy repository init "+(System.currentTimeMillis()-start));
		}
		return m_instance;
	}

	/**
	 * Order matters: policy files are loaded first so that the tree checks below can look each
	 * name up in the maps, and the tree must be loaded before any of those checks run.
	 */
	public synchronized void init() {
		List<String> processedNames = new LinkedList<String>();
		if (m_srvPolicyDir.isDirectory()) {
			// Only the two policy suffixes pass, so policyGroups.xml and version backups created
			// by the create methods are never parsed as policies.
			File[] farr = m_srvPolicyDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name == null) {
						return false;
					}

					return name.endsWith(".mon.xml") || name.endsWith(".msg.xml");
				}

			});

			for (int i = 0; i < farr.length; i++) {
				File file = farr[i];
				processFile(file, processedNames);

			}

			RTLogger.print(3, "Policies loaded");
		} else {
			RTLogger.print(1, "Directory not found: " + getPolicyDir());
			m_srvPolicyDir.mkdirs();
		}

		initPolicyGroupTreeFile();
		// The loaded tree, or the one built by emergencyCreateEmptyTree, is expected to have a
		// Policies child; its type is forced to "toplevel" and the tree is saved only when the
		// type differed.
		if (!m_treeRoot.getFirstChild(POLICIES_TREE_NAME).getTreeObject().getType().equals("toplevel")) {
			m_treeRoot.getFirstChild(POLICIES_TREE_NAME).getTreeObject().setType("toplevel");
			saveTree();
		}
		// Keeps only names seen in this pass. If init runs again on the same instance, policies
		// whose files have vanished drop out of all four maps, so their links are removed below
		// and their files are not rewritten. Damaged files count as seen, so they stay flagged.
		m_damagedMonitors.keySet().retainAll(processedNames);
		m_damagedMsgPolicies.keySet().retainAll(processedNames);
		m_knownMonitors.keySet().retainAll(processedNames);
		m_knownMsgPolicies.keySet().retainAll(processedNames);
		removeUnExistingPolicies();
		// Runs after the broken links are gone, so only files that lack a node end up under Lost
		// and Found.
		checkLostAndFound(processedNames);
	}

	/**
	 * Fallback chain: the main file, then its latest backup, which is copied back over the main
	 * file once it parses, and finally an empty tree. Any Throwable, including a parse error,
	 * moves on to the next step.
	 */
	private void initPolicyGroupTreeFile() {
		String policyGroupsFile = getPolicyGroupsFile();
		File pf = new File(policyGroupsFile);
		FileInputStream fio = null;
		try {
			fio = new FileInputStream(pf);
			XMLTree xmlTools = new XMLTree();
			m_treeRoot = xmlTools.parseXML(fio, true);
		} catch (Throwable e) { //not found or damaged
			// The stream variable is reused for the backup, so the first stream is closed here;
			// the finally block closes only the most recent one.
			try {
				if (fio != null) {
					fio.close();
				}
			} catch (Throwable e1) {
			} //well, this is strange

			RTLogger.print(1, "Error loading " + policyGroupsFile);
			File bkp = BkpFile.getLastBkp(pf);
			if (bkp != null) {
				RTLogger.print(1, "Bkp found. restoring... " + policyGroupsFile);
				try {
					fio = new FileInputStream(bkp);
					XMLTree xmlTools = new XMLTree();
					m_treeRoot = xmlTools.parseXML(fio, true);
					RTLogger.print(1, "Bkp file loaded. " + policyGroupsFile);
					try {
						fio.close();
					} catch (Throwable e1) {
					}
					//seems that restored tree is OK restore original file
					FileUtils.copyFile(bkp, pf);
					RTLogger.print(1, "Bkp file restored. " + policyGroupsFile);
				} catch (Throwable e1) {
					RTLogger.print(1, "Bkp restore failed! " + policyGroupsFile);
					emergencyCreateEmptyTree();
				}
			} else {
				RTLogger.print(1, "Required file: " + policyGroupsFile + " not found. Creating new.");
				emergencyCreateEmptyTree();
			}
		} finally {
			try {
				if (fio != null) {
					fio.close();
				}
			} catch (Throwable e1) {
			}; //well, this is odd
		}
	}

	/**
	 * Walks every leaf in the tree and drops bad ones. A name seen before is removed whatever its
	 * type, and so is a mon or msg leaf whose policy is neither loaded nor damaged. Leaves of any
	 * other type are dropped too. A damaged policy keeps its leaf so it stays visible. Example:
	 * two "cpu" mon leaves, both loaded, leave the first in place and remove the second.
	 */
	public void removeUnExistingPolicies() { //fix wrong tree
		boolean isUpdated = false;

		List<String> knownInTree = new LinkedList<String>();
		List<GroupTreeObjectLast> allElements = m_treeRoot.getAllGTOLs();
		for (int i = 0; i < allElements.size(); i++) {
			GroupTreeObjectLast gtol = allElements.get(i);
			if (gtol == null) {
				continue;
			}

			// Only names recorded as valid go into knownInTree, so a damaged duplicate is not
			// caught by this check.
			if (knownInTree.contains(gtol.getName())) {
				gtol.getParent().removeElement(gtol);
				isUpdated = true;
			} else if (gtol.getTreeObject().getType().equals("mon")) {
				// getMonitorPolicy also calls checkFile, so a loaded policy whose file has
				// vanished is written to disk again during this walk.
				Object o = getMonitorPolicy(gtol.getName());
				if (o == null) {
					if (isDamagedMonitorPolicy(gtol.getName())) //XXX attempt to recover?
					{
					} else {
						RTLogger.print(2, "Monitor Policy " + gtol.getName() + " has not been found on the server. Broken link.");
						gtol.getParent().removeElement(gtol);
						isUpdated = true;
					}
				} else {
					knownInTree.add(gtol.getName());
				}
				// A leaf whose stored object is anything but the empty string is reset to it;
				// createMonitorPolicy stores the policy object there, so a new leaf is always
				// reset on the next pass and the tree is saved.
				if (!gtol.getTreeObject().getObject().equals("")) {
					gtol.getTreeObject().setObject("");
					isUpdated = true;
				}
			} else if (gtol.getTreeObject().getType().equals("msg")) {
				Object o = getMessagePolicy(gtol.getName());
				if (o == null) {
					if (isDamagedMessagePolicy(gtol.getName())) { //XXX attempt to recover?
					} else {
						RTLogger.print(2, "Message Policy " + gtol.getName() + " has not been found on the server. Broken link.");
						gtol.getParent().removeElement(gtol);
						isUpdated = true;
					}
				} else {
					knownInTree.add(gtol.getName());
				}
				if (!gtol.getTreeObject().getObject().equals("")) {
					gtol.getTreeObject().setObject("");
					isUpdated = true;
				}
			} else { //policy_group_last element seems to be directory
				gtol.getParent().removeElement(gtol);
				RTLogger.print(3, "removed damaged xml element. nametype=" + gtol.getNameType());
				isUpdated = true;
			}
		}

		// All corrections are written in one save at the end instead of one per leaf.
		if (isUpdated) {
			saveTree();
			RTLogger.print(2, "Policy groups tree file was corrected and saved on the disk.");
		}
	}

	/**
	 * The file name minus its suffix must equal the name inside the file: "cpu.mon.xml" is loaded
	 * only if it holds a policy named "cpu". On a mismatch the file is skipped silently: it is not
	 * loaded, not marked damaged and not added to processedNames. A PolicyParsingException instead
	 * marks the name from the file as damaged.
	 */
	private void processFile(File file, List<String> processedNames) {
		if (file.getName().endsWith(".mon.xml")) {
			Policy p = null;
			try {
				p = m_policy_factory.initPolicy(file);
				// Example: "disk.mon.xml" has length 12 and the suffix has 8, so subSequence(0, 4)
				// yields "disk".
				if (!p.getName().equals(file.getName().subSequence(0, file.getName().length() - ".mon.xml".length()))) {
					p = null;
					//policy name does not match the file name - ignore it
				}
			} catch (PolicyParsingException e) {
				// replace removes every occurrence of the suffix, which matches the subSequence
				// result whenever the suffix appears only at the end.
				String pnameBasedOnFilename = file.getName().replace(".mon.xml", "");
				m_damagedMonitors.put(pnameBasedOnFilename, NULL);
				processedNames.add(pnameBasedOnFilename);
			}
			if (p != null) {
				addPolicy(p, file.getName());
				processedNames.add(p.getName());
			}
		} else if (file.getName().endsWith(".msg.xml")) {
			MsgPolicy mp = null;
			try {
				mp = m_policy_factory.initMsgPolicy(file);
				if (!mp.getName().equals(file.getName().subSequence(0, file.getName().length() - ".msg.xml".length()))) {
					mp = null;
					//policy name does not match the file name - ignore it
				}
			} catch (PolicyParsingException e) {
				String pnameBasedOnFilename = file.getName().replace(".msg.xml", "");
				m_damagedMsgPolicies.put(pnameBasedOnFilename, NULL);
				processedNames.add(pnameBasedOnFilename);
			}
			if (mp != null) {
				addPolicy(mp, file.getName());
				processedNames.add(mp.getName());
			}
		}
	}

	/**
	 * Lists the directory again; a file whose name is neither loaded nor damaged is processed now,
	 * then each file's name is given a tree node if it has none. Returns one "Policy X found" line
	 * per node added, or an empty string.
	 */
	public String checkLostAndFound(List<String> processedNames) {
		StringBuffer sb = new StringBuffer();
		boolean isUpdated = false;
		File[] farr = m_srvPolicyDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name == null) {
					return false;
				}

				return name.endsWith(".mon.xml") || name.endsWith(".msg.xml");
			}

		});

		for (int i = 0; i < farr.length; i++) {
			if (farr[i].getName().endsWith(".mon.xml")) {
				String monPolicyName = farr[i].getName().replace(".mon.xml", "");
				if (m_knownMonitors.get(monPolicyName) == null && !isDamagedMonitorPolicy(monPolicyName)) {
					processFile(farr[i], processedNames);
				}
				// Called for every matching file whether or not it loaded, so damaged or skipped
				// files also receive a tree node.
				isUpdated = addToLostAndFound(sb, isUpdated, monPolicyName, "mon");
			} else if (farr[i].getName().endsWith(".msg.xml")) {
				String msgPolicyName = farr[i].getName().replace(".msg.xml", "");
				if (m_knownMsgPolicies.get(msgPolicyName) == null && !isDamagedMessagePolicy(msgPolicyName)) {
					processFile(farr[i], processedNames);
				}
				isUpdated = addToLostAndFound(sb, isUpdated, msgPolicyName, "msg");
			}
		}

		if (isUpdated) {
			saveTree();
			RTLogger.print(2, "Policy groups tree file was corrected and saved on the disk.");
		}
		return sb.toString();
	}

	/**
	 * Adds a leaf under Lost and Found only when no node with this name and type exists anywhere
	 * in the tree. isUpdated passes through, so once true it stays true. It becomes true even if
	 * addElement throws, though the report line is then not written.
	 */
	private boolean addToLostAndFound(StringBuffer sb, boolean isUpdated, String msgPolicyName, String type) {
		GroupTreeObject el = m_treeRoot.findElement(msgPolicyName, type);
		if (el == null) {
			GroupTreeObject lostAndFound = GroupTreeObject.createPath(LOST_AND_FOUND, m_treeRoot);
			GroupTreeObjectLast pol = new GroupTreeObjectLast(new TreeObject(msgPolicyName, type, null), null, null);
			try {
				lostAndFound.addElement(pol);
				sb.append("Policy ").append(msgPolicyName).append(" found\n");
			} catch (Throwable e) {
			}

			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * Renames the policy to the given value and writes it through the factory into the policy
	 * directory; the maps and the tree are left unchanged.
	 */
	public void repairNames(String filename, AbstractPolicy policy) {
		policy.setName(filename);
		m_policy_factory.storePolicy(getPolicyDir(), policy);
	}

	/**
	 * Gives init's getFirstChild(POLICIES_TREE_NAME) lookup a node to find, and saves at once so
	 * the file exists on disk.
	 */
	private void emergencyCreateEmptyTree() {
		m_treeRoot = new GroupTreeObject(new TreeObject("root", "", null));
		GroupTreeObject Policies = new GroupTreeObject(new TreeObject(POLICIES_TREE_NAME, "toplevel", null));
		m_treeRoot.addElement(Policies);
		saveTree();
	}

	/**
	 * A later add with the same name replaces the earlier entries, and among help texts with the
	 * same ID the last one read wins. Empty help text is not cached.
	 */
	private void addPolicy(AbstractPolicy p, String file) {
		if (p == null || file == null) {
			return;
		}

		//cache helps - Map will keep single help to single string
		Iterator<? extends AbstractCondition> it = p.getConditions().getConditionList().iterator();
		while (it.hasNext()) {
			AbstractCondition c = it.next();
			if (c.getHelptext() != null && c.getHelptext().length() > 0) {
				m_helps.put(c.getHelptextId(), c.getHelptext());
			}
		}

		m_files.put(p.getName(), file);

		//discover type
		if (p instanceof Policy) {
			m_knownMonitors.put(p.getName(), (Policy) p);
		} else if (p instanceof MsgPolicy) {
			m_knownMsgPolicies.put(p.getName(), (MsgPolicy) p);
		}
	}

	/**
	 * Returns null for both unknown and damaged names; for a known name the file is checked and
	 * rewritten if missing.
	 */
	public Policy getMonitorPolicy(String name) {
		Policy p = m_knownMonitors.get(name);
		if (p != null) {
			checkFile(name, "mon");
		}
		return p;
	}

	public boolean isDamagedMonitorPolicy(String name) {
		return m_damagedMonitors.keySet().contains(name);
	}

	public MsgPolicy getMessagePolicy(String name) {
		MsgPolicy p = m_knownMsgPolicies.get(name);
		if (p != null) {
			checkFile(name, "msg");
		}
		return p;
	}

	public boolean isDamagedMessagePolicy(String name) {
		return m_damagedMsgPolicies.keySet().contains(name);
	}

	/**
	 * Returns the map's live key set, so later loads and removals show up in it.
	 */
	public Set<String> getMonitorPolicyList() {
		return m_knownMonitors.keySet();
	}

	public Set<String> getMessagePolicyList() {
		return m_knownMsgPolicies.keySet();
	}

	/**
	 * A new HashMap filled monitors first, so if a monitor and a message policy share a name, the
	 * message policy is the one kept.
	 */
	public Map<String, AbstractPolicy> getAllPolicyMap() {
		Map<String, AbstractPolicy> known = new HashMap<String, AbstractPolicy>();
		known.putAll(m_knownMonitors);
		known.putAll(m_knownMsgPolicies);
		return known;
	}

	/**
	 * Rebuilds a missing policy file from the in-memory copy under the standard name; a failed
	 * write is only logged, and any type but "mon" or "msg" is ignored.
	 */
	public void checkFile(String name, String type) {
		if (type.equals("mon")) {
			File polFile = new File(m_srvPolicyDir, name + ".mon.xml");
			if (!polFile.exists()) {
				try {
					m_policy_factory.storePolicy(m_knownMonitors.get(name), polFile);
				} catch (Throwable e) {
					RTLogger.print(2, "Can not restore Policy " + name, e);
				}
			}
		} else if (type.equals("msg")) {
			File polFile = new File(m_srvPolicyDir, name + ".msg.xml");
			if (!polFile.exists()) {
				try {
					m_policy_factory.storePolicy(m_knownMsgPolicies.get(name), polFile);
				} catch (Throwable e) {
					RTLogger.print(2, "Can not restore Policy " + name, e);
				}
			}
		}
	}

	/**
	 * Replaces any existing archive with a flat zip of every .xml file in the policy directory,
	 * groups file included. A CRC32 of each file is logged, computed alongside the zip's own. I/O
	 * errors are logged and may leave a partial archive.
	 */
	public void zipContent(String tempFileName) {
		long t = System.currentTimeMillis();
		//create a ZipOutputStream
		File zip = new File(tempFileName);
		if (zip.exists()) {
			zip.delete();
		}

		ZipOutputStream out = null;
		FileInputStream in = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zip));

			// Reads the static path, which points at the same directory as m_srvPolicyDir when
			// getInstance set both.
			File[] filenames = new File(m_policyDirectory).listFiles();
			// One 64000-byte buffer is reused for every entry; read returns at most that many
			// bytes per call.
			byte[] buf = new byte[64000];

			// Compress the files
			for (int i = 0; i < filenames.length; i++) {
				if (filenames[i].getName().endsWith(".xml")) { //filter all except *.xml
					in = new FileInputStream(filenames[i]);

					// Add ZIP entry to output stream.
					out.putNextEntry(new ZipEntry(filenames[i].getName()));

					// Transfer bytes from the file to the ZIP file
					int len;
					CRC32 crc = new CRC32();
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						crc.update(buf, 0, len);
					}
					RTLogger.print(3, filenames[i].getName() + "=" + crc.getValue());

					// Complete the entry
					out.closeEntry();
					// Each input is closed after its entry; the finally block closes the last
					// stream only when an error broke out of the loop.
					in.close();
				}
			}

			// Complete the ZIP file
			out.close();
		} catch (FileNotFoundException e) {
			RTLogger.print(4, "", e);
		} catch (IOException e) {
			RTLogger.print(4, "", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {
				}
			}
		}
		RTLogger.print(3, "Policies zip time: " + (System.currentTimeMillis() - t));
	}

	public static String getPolicyDir() {
		return m_policyDirectory;
	}

	public static void setPolicyDir(String dir) {
		m_policyDirectory = dir;
	}

	/**
	 * Example: directory /opt/app/srv/policies gives /opt/app/srv/policies/policyGroups.xml.
	 */
	public static String getPolicyGroupsFile() {
		return m_policyDirectory + File.separator + POLICYGROUP_XML;
	}

	/**
	 * Names with no recorded file return null without checking the disk. If the recorded file is
	 * gone, name.mon.xml and then name.msg.xml are tried, and the record is updated to the first
	 * that exists. If neither exists, the stale recorded name is returned.
	 */
	public String getFilename(String policyOrMonitorName) {
		String fname = m_files.get(policyOrMonitorName);
		if (fname != null) {
			File toTest = new File(m_srvPolicyDir, fname);
			if (!toTest.exists()) {
				toTest = new File(m_srvPolicyDir, policyOrMonitorName + ".mon.xml"); //last attempt
				if (toTest.exists()) {
					m_files.put(policyOrMonitorName, toTest.getName());
					fname = toTest.getName();
				} else {
					toTest = new File(m_srvPolicyDir, policyOrMonitorName + ".msg.xml"); //last attempt
					if (toTest.exists()) {
						m_files.put(policyOrMonitorName, toTest.getName());
						fname = toTest.getName();
					}
				}
			}
		}

		return fname;
	}

	/**
	 * If a stored policy has a lower version, its current file is first copied to the file name
	 * plus "." plus the old version string. The tree gets a new leaf only if no mon leaf with this
	 * name exists. The policy is then written under the given filename and added to the maps.
	 */
	public void createMonitorPolicy(Policy p, String filename, String treePath) {
		Policy old = getMonitorPolicy(p.getName());
		if (old != null) {
			if (PolicyFactory.getVersionAsInt(old.getVersion()) < PolicyFactory.getVersionAsInt(p.getVersion())) {
				File bkp = new File(m_srvPolicyDir, getFilename(old.getName()) + "." + old.getVersion());
				m_policy_factory.storePolicy(old, bkp);
			} else {
				RTLogger.print(4, "Policy:" + p.getName() + " backup not enforced");
			}
		}

		if (m_treeRoot.findElement(p.getName(), "mon") == null) {
			// An unknown path is created; a path that resolves to the root itself, or cannot be
			// resolved at all, falls back to the Policies node below.
			GroupTreeObject gtoParent = m_treeRoot.searchPath(treePath, "");
			if (gtoParent == null) {
				gtoParent = GroupTreeObject.createPath(treePath, m_treeRoot);
			}

			if (gtoParent == null || gtoParent.getPath().equals(m_treeRoot.getPath())) {
				gtoParent = m_treeRoot.getFirstChild(POLICIES_TREE_NAME);
				treePath = "/root/" + POLICIES_TREE_NAME;
			}

			if (gtoParent == null) {
				RTLogger.print(2, "Error creating new policy: " + p.getName() + " Can't find or create a tree path: " + treePath);
				// Returning here skips the file write and the map update, so nothing of the new
				// policy is stored.
				return;
			}

			RTLogger.print(4, "Found tree path:" + treePath);
			//name of new Policy is not in the tree - add it
			gtoParent.addElement(new GroupTreeObjectLast(new TreeObject(p.getName(), "mon", p), null, null));
			saveTree();
		}

		// The filename may differ from name + ".mon.xml"; addPolicy records it in m_files so that
		// getFilename finds it.
		File newPolicy = new File(m_srvPolicyDir, filename);
		m_policy_factory.storePolicy(p, newPolicy);
		addPolicy(p, newPolicy.getName());
	}

	/**
	 * Same steps as createMonitorPolicy, applied to message policies and "msg" leaves.
	 */
	public void createMessagePolicy(MsgPolicy p, String filename, String treePath) {
		MsgPolicy old = getMessagePolicy(p.getName());
		if (old != null) {
			if (PolicyFactory.getVersionAsInt(old.getVersion()) < PolicyFactory.getVersionAsInt(p.getVersion())) {
				File bkp = new File(m_srvPolicyDir, getFilename(old.getName()) + "." + old.getVersion());
				m_policy_factory.storePolicy(old, bkp);
			} else {
				RTLogger.print(4, "MsgPolicy:" + p.getName() + " backup not enforced");
			}
		}

		if (m_treeRoot.findElement(p.getName(), "msg") == null) {
			GroupTreeObject gtoParent = m_treeRoot.searchPath(treePath, "");
			if (gtoParent == null) {
				gtoParent = GroupTreeObject.createPath(treePath, m_treeRoot);
			}

			if (gtoParent == null || gtoParent.getPath().equals(m_treeRoot.getPath())) {
				gtoParent = m_treeRoot.getFirstChild(POLICIES_TREE_NAME);
				treePath = "/root/" + POLICIES_TREE_NAME;
			}

			if (gtoParent == null) {
				RTLogger.print(2, "Error creating new policy: " + p.getName() + " Can't find or create a tree path: " + treePath);
				return;
			}

			RTLogger.print(4, "Found tree path:" + treePath);
			//name of new Policy is not in the tree - add it
			gtoParent.addElement(new GroupTreeObjectLast(new TreeObject(p.getName(), "msg", p), null, null));
			saveTree();
		}
		File newPolicy = new File(m_srvPolicyDir, filename);
		m_policy_factory.storePolicy(p, newPolicy);
		addPolicy(p, newPolicy.getName());
	}

	/**
	 * Queues the name once per agent. A pending de-assignment of the same name stays in place, so
	 * both lists can then hold it.
	 */
	public void _assignMonitorPolicy(String policyName, String agentID, String login) {
		List<String> al = m_agentAssignmentsMonitors.get(agentID);
		if (al == null) {
			al = new ArrayList<String>();
			m_agentAssignmentsMonitors.put(agentID, al);
		}

		if (!al.contains(policyName)) {
			al.add(policyName);
			RTLogger.print(3, "Policy " + policyName + " assigned to " + agentID);
		}
	}
	
	/**
	 * Queues the de-assignment and cancels any pending assignment of the same name for this agent.
	 */
	public void _deassignMonitorPolicy(String policyName, String agentID) {
		List<String> al = m_agentDeAssignmentsMonitors.get(agentID);
		if (al == null) {
			al = new ArrayList<String>();
			m_agentDeAssignmentsMonitors.put(agentID, al);
		}

		if (!al.contains(policyName)) {
			al.add(policyName);
			RTLogger.print(5, "Monitor Policy " + policyName + " will be de-assigned from Agent" + agentID);
		}

		List<String> ala = m_agentAssignmentsMonitors.get(agentID);
		if (ala != null && ala.contains(policyName)) {
			ala.remove(policyName);
		}
	}

	public void _assignMessagePolicy(String policyName, String agentID, String login) {
		List<String> al = m_agentAssignmentsMsgs.get(agentID);
		if (al == null) {
			al = new ArrayList<String>();
			m_agentAssignmentsMsgs.put(agentID, al);
		}

		if (!al.contains(policyName)) {
			al.add(policyName);
			m_agentAssignmentsMsgs.put(agentID, al);
			RTLogger.print(3, "Policy " + policyName + " assigned to " + agentID);
		}
	}

	/**
	 * Same steps as _deassignMonitorPolicy, applied to the message policy queues.
	 */
	public void _deassignMessagePolicy(String policyName, String agentID) {
		List<String> al = m_agentDeAssignmentsMsgs.get(agentID);
		if (al == null) {
			al = new ArrayList<String>();
			m_agentDeAssignmentsMsgs.put(agentID, al);
		}

		if (!al.contains(policyName)) {
			al.add(policyName);
			RTLogger.print(5, "Message Policy " + policyName + " will be de-assigned from Agent" + agentID);
		}

		//un-assignment arrived but assignment was still in memory cache -> just remove it
		List<String> ala = m_agentAssignmentsMsgs.get(agentID);
		if (ala != null && ala.contains(policyName)) {
			ala.remove(policyName);
		}
	}

	/**
	 * Removes the policy from the maps and the first matching leaf from the tree; saveTree=false
	 * lets callers batch several removals into one save. The file stays on disk, so a later init
	 * would load it again and, having no node, place it under Lost and Found.
	 */
	public void removeFromKnownMonitors(String policyName, boolean saveTree) {
		m_knownMonitors.remove(policyName);
		m_files.remove(policyName);
		GroupTreeObject gto = m_treeRoot.findElement(policyName, "mon");
		if (gto != null) {
			gto.getParent().removeElement(gto);
		}
		if (saveTree) {
			saveTree();
		}
	}

	public void removeFromKnownMsgPolicies(String policyName, boolean saveTree) {
		m_knownMsgPolicies.remove(policyName);
		m_files.remove(policyName);
		GroupTreeObject gto = m_treeRoot.findElement(policyName, "msg");
		if (gto != null) {
			gto.getParent().removeElement(gto);
		}
		if (saveTree) {
			saveTree();
		}
	}

	public PolicyFactory getPolicyFactory() {
		return m_policy_factory;
	}

	//com.britevio.shared.pg.IPolicyTree
	@Override
	public GroupTreeObject getPolicyTree() {
		// Returns the live tree; changes made through it reach disk only when saveTree runs.
		return m_treeRoot;
	}

	/**
	 * Returns the live help map, not a copy.
	 */
	public Map<String, String> getHelps() {
		return m_helps;
	}

	/**
	 * Serializes the tree, backs up the current file and then writes the new one. If the file is
	 * empty or missing afterwards, File.length reads 0 and the write is tried once more.
	 * Synchronized on the instance, as init is.
	 */
	public synchronized void saveTree() {
		XMLTree xmlTools = new XMLTree();
		Document doc = xmlTools.getXML(m_treeRoot);
		BkpFile.backup(getPolicyGroupsFile());
		File gt = new File(getPolicyGroupsFile());
		try {
			XMLFactory.writeXml(doc, getPolicyGroupsFile());
		} catch (Throwable e) {
			RTLogger.print(1, "Error saving " + getPolicyGroupsFile(), e);
		}

		if (gt.length() == 0) { //last try
			try {
				XMLFactory.writeXml(doc, getPolicyGroupsFile());
			} catch (Throwable e) {
				RTLogger.print(1, "2xError saving " + getPolicyGroupsFile(), e);
			}
		}
	}

	/**
	 * Does nothing for an agent not known locally; deploy clears the agent's assignment queues
	 * once it schedules them.
	 */
	private void triggerDeployment(String agentID) {
		AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentID, false);
		if (ac == null) {
			return;
		}

		List<String> mons = m_agentAssignmentsMonitors.get(ac.getAgentID());
		List<String> msgs = m_agentAssignmentsMsgs.get(ac.getAgentID());

		deploy(ac, mons, msgs);
	}

	/**
	 * Merges monitor names, then message names, into one list. If both are null or empty, nothing
	 * is scheduled and null is returned. Otherwise the job is scheduled, this agent's own
	 * assignment queues are cleared and a "DEPLOY" message is sent. Node-group queues passed in
	 * are left for cleanPendingStates.
	 */
	public DeployClient deploy(AgentCard ac, List<String> mons, List<String> msgs) {
		DeployClient dc = null;
		List<String> allPolicies = new ArrayList<String>();
		if (mons != null) {
			allPolicies.addAll(mons);
		}

		if (msgs != null) {
			allPolicies.addAll(msgs);
		}

		if (allPolicies.size() > 0) {
			dc = new DeployClient(ac, allPolicies);
			DeploymentManager.getInstance().schedule(dc);

			//clean caches - this is per AgentCard
			m_agentAssignmentsMonitors.remove(ac.getAgentID());
			m_agentAssignmentsMsgs.remove(ac.getAgentID());

			RTLogger.print(2, "Deployment is scheduled: " + ac.getAgentID());
			SMessage.sendMessage(ac, "Deployment is scheduled for Agent: " + ac.getLabel() + "\nPolicies: " + allPolicies,
					1, "DEPLOY", DeployType.DEPLOY_POLICIES.toString(), ac.getAgentHost(), 0);

		}
		return dc;
	}

	/**
	 * Undeploy counterpart of triggerDeployment, reading the agent's de-assignment queues.
	 */
	void triggerUnDeployment(String agentID) {
		AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentID, false);
		if (ac == null) {
			return;
		}

		List<String> mons = m_agentDeAssignmentsMonitors.get(ac.getAgentID());
		List<String> msgs = m_agentDeAssignmentsMsgs.get(ac.getAgentID());

		undeploy(ac, mons, msgs);
	}

	/**
	 * Initiates undeployment to Agent. Note that this is per one Agent.
	 */
	public DeployClient undeploy(AgentCard ac, List<String> mons, List<String> msgs) {
		DeployClient dc = null;
		List<String> allPolicies = new ArrayList<String>();
		// Null lists become empty ones, so the sizes below and the DeployClient constructor always
		// receive lists.
		if (mons == null) {
			mons = new ArrayList<String>();
		}
		if (msgs == null) {
			msgs = new ArrayList<String>();
		}

		int total = mons.size() + msgs.size();
		if (total > 0) { //at least one policy is scheduled for undeploy
			try {
				allPolicies.addAll(mons);
				allPolicies.addAll(msgs);
				dc = new DeployClient(ac, mons, msgs); //distinct constructor for UNDEPLOY
				DeploymentManager.getInstance().schedule(dc);

				//clean caches
				m_agentDeAssignmentsMonitors.remove(ac.getAgentID());
				m_agentDeAssignmentsMsgs.remove(ac.getAgentID());

				RTLogger.print(2, "UnDeployment is scheduled: " + ac.getAgentID());
				SMessage.sendMessage(ac, "UnDeploy task is scheduled for Agent: " + ac.getLabel() + "\nPolicies: " + allPolicies,
						1, "UNDEPLOY", DeployType.DEPLOY_POLICIES.toString(), ac.getAgentHost(), 0);
			} catch (Throwable e) {
				RTLogger.print(2, "UnDeploy of Policies failed", e);
			}
		}
		return dc;
	}

	/**
	 * Collects the union of IDs from all four queues into a HashMap used as a set, then triggers
	 * each ID once. Iterating this copy means that entries removed while triggering do not disturb
	 * the loop.
	 */
	public void _triggerAllDeployments() {
		Map<String, String> all = new HashMap<String, String>();
		Iterator<String> keyIt = m_agentDeAssignmentsMsgs.keySet().iterator();
		while (keyIt.hasNext()) {
			all.put(keyIt.next(), null);
		}
		keyIt = m_agentDeAssignmentsMonitors.keySet().iterator();
		while (keyIt.hasNext()) {
			all.put(keyIt.next(), null);
		}
		keyIt = m_agentAssignmentsMsgs.keySet().iterator();
		while (keyIt.hasNext()) {
			all.put(keyIt.next(), null);
		}
		keyIt = m_agentAssignmentsMonitors.keySet().iterator();
		while (keyIt.hasNext()) {
			all.put(keyIt.next(), null);
		}


		Iterator<String> it = all.keySet().iterator(); //Persistable NodeGroup/Agent
		while (it.hasNext()) {
			String agentID = it.next();
			_triggerDeployments(agentID);
		}
	}

	/**
	 * Handles all per-NodeGroup/Agent cached data. This is like GarbageCollector here.
	 * Note: The logic here is little bit tricky
	 */
	public void _triggerDeployments(String agentID) {
		// A locally known agent has its own queues undeployed and then deployed. Any other ID
		// counts as a node group only if it has exactly 32 characters. Each "agt" leaf of that
		// group whose linked agent is known first flushes its own queues and then receives the
		// group's lists. Example: group queue [cpu] with agents A and B schedules cpu for both.
		AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentID, false);

		if (ac == null) { //deployments are scheduled per NodeGroup - trigger all Agents
			if (agentID.length() != 32) {
				//weird stuff
				return;
			}

			String nodeGroupID = agentID;


			// The group's lists are read once, before the loop, so each agent gets the same list
			// objects; deploy and undeploy clear only per-agent entries, never the group's.
			List<String> toDEAssign_msgs = m_agentDeAssignmentsMsgs.get(nodeGroupID);
			if (toDEAssign_msgs == null) {
				toDEAssign_msgs = new ArrayList<String>(0);
			}

			List<String> toDEAssign_mons = m_agentDeAssignmentsMonitors.get(nodeGroupID);
			if (toDEAssign_mons == null) {
				toDEAssign_mons = new ArrayList<String>(0);
			}

			List<String> toAssign_msgs = m_agentAssignmentsMsgs.get(nodeGroupID);
			if (toAssign_msgs == null) {
				toAssign_msgs = new ArrayList<String>(0);
			}

			List<String> toAssign_mons = m_agentAssignmentsMonitors.get(nodeGroupID);
			if (toAssign_mons == null) {
				toAssign_mons = new ArrayList<String>(0);
			}

			GroupTreeObject nodeGroup = NodeGroupRepository.getInstance().getNodeGroupTree().findByOID(nodeGroupID);
			if (nodeGroup != null) {
				List<GroupTreeObject> elements = nodeGroup.getAllElements();
				Iterator<GroupTreeObject> it = elements.iterator();
				while (it.hasNext()) {
					GroupTreeObject gto = it.next();
					//search for Agent elements - "linked"
					if (gto instanceof GroupTreeObjectLast && "agt".equals(gto.getType())) {
						GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
						String agentIDinNG = gtol.getLinkedPath();
						AgentCard ACbyNG = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentIDinNG, false);
						if (ACbyNG != null) {
							triggerUnDeployment(ACbyNG.getAgentID());
							triggerDeployment(ACbyNG.getAgentID());
							undeploy(ACbyNG, toDEAssign_mons, toDEAssign_msgs);
							deploy(ACbyNG, toAssign_mons, toAssign_msgs);
						}
					}
				}
				// Runs after every agent has been handled, and also when the group is unknown, so
				// the group's queues never linger.
				cleanPendingStates(nodeGroupID, toDEAssign_msgs, toDEAssign_mons, toAssign_msgs, toAssign_mons);
			} else {
				//weird stuff
				RTLogger.print(4, "Trigger deployment canceled. NodeGroup OID unknown: " + nodeGroupID);
				cleanPendingStates(nodeGroupID, toDEAssign_msgs, toDEAssign_mons, toAssign_msgs, toAssign_mons);
			}
		} else {
			//agent is known - trigger it
			triggerUnDeployment(agentID);
			triggerDeployment(agentID);
		}

	}

	/**
	 * Removes the group's four queue entries, then records every de-assigned name as undeployed
	 * and every assigned name as uploaded for the group ID with its type. No delivery result is
	 * checked.
	 */
	private void cleanPendingStates(String nodeGroupID, List<String> toDEAssign_msgs, List<String> toDEAssign_mons, List<String> toAssign_msgs,
			List<String> toAssign_mons) {
		m_agentDeAssignmentsMonitors.remove(nodeGroupID); //maybe they were not removed
		m_agentDeAssignmentsMsgs.remove(nodeGroupID); //maybe they were not removed
		m_agentAssignmentsMonitors.remove(nodeGroupID); //maybe they were not removed
		m_agentAssignmentsMsgs.remove(nodeGroupID); //maybe they were not removed

		//assume that all actions were made
		Iterator<String> itt = toDEAssign_mons.iterator();
		while (itt.hasNext()) { //undeploy pending states is not a match for real UNDEPLOYED state - so assume it
			String assumeUndeployed = itt.next();
			ServerEngine.getInstance().getAssignmentRepository().setUndeployed(nodeGroupID, assumeUndeployed, "mon");
		}
		itt = toDEAssign_msgs.iterator();
		while (itt.hasNext()) {
			String assumeUndeployed = itt.next();
			ServerEngine.getInstance().getAssignmentRepository().setUndeployed(nodeGroupID, assumeUndeployed, "msg");
		}

		itt = toAssign_mons.iterator();
		while (itt.hasNext()) { //assume deploy
			String assumeDeployed = itt.next();
			ServerEngine.getInstance().getAssignmentRepository().setUploaded(nodeGroupID, assumeDeployed, "mon");
		}
		itt = toAssign_msgs.iterator();
		while (itt.hasNext()) {
			String assumeDeployed = itt.next();
			ServerEngine.getInstance().getAssignmentRepository().setUploaded(nodeGroupID, assumeDeployed, "msg");
		}
	}

	/**
	 * A name used by both a monitor and a message policy is counted twice.
	 */
	public int getPoliciesCount() {
		return m_knownMonitors.size() + m_knownMsgPolicies.size();
	}

	@Override
	public String resolve(String policyName, String conditionID) {
		String retVal = conditionID;

		Policy p = getMonitorPolicy(policyName);
		if (p != null) {
			Condition c = p.getConditions().getCondition(conditionID);
			if (c != null) {
				retVal = c.getDescription();
			}
		} else {
			MsgPolicy mp = getMessagePolicy(policyName);
			if (mp != null) {
				MsgCondition mc = mp.getConditions().getCondition(conditionID);
				if (mc != null) {
					retVal = mc.getDescription();
				}
			}
		}

		if (retVal.length() == 0) {
			retVal = "<empty>";
		}

		return retVal;
	}

	public GroupTreeObject getPolicyTreeWithMD5() {
		// Returned as is when cloning throws, so callers always receive a tree.
		GroupTreeObject rootClone = new GroupTreeObject(new TreeObject("root", "", null));


		try {
			rootClone = getPolicyTree().clone();
			// The leaves come from the clone, so the attributes set below never touch the live
			// tree or the saved file.
			List<GroupTreeObjectLast> policies = rootClone.getAllGTOLs(); //this is tricky!
			for (GroupTreeObjectLast gtol : policies) {
				try {
					// A leaf whose file is missing or fails to checksum simply gets no "MD5"
					// attribute; errors are swallowed per leaf so the rest carry on.
					File polFile = m_policy_factory.getPolicyFile(getPolicyDir(), gtol.getName(), gtol.getType());
					if (polFile.exists()) {
						String crc = AbstractPolicy.doChecksum(polFile);
						gtol.setAttribute("MD5", "" + crc);
					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}

		return rootClone;
	}

}
