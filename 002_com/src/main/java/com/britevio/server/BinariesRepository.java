/*
 * Keeps a directory of binary packages under a main directory, mirrors it as a group tree that is
 * also written to an XML file, and queues package deployments and undeployments per agent. Assign
 * and deassign calls only record package names in two concurrent maps keyed by agent ID or
 * node-group ID. The _trigger methods later drain those lists into DeployClient jobs scheduled on
 * DeploymentManager, and a node-group ID fans out to each agent linked in that group. The
 * constructor creates the directory, deletes leftover temporary zips and builds the tree;
 * getXmlFile(true) rebuilds it later, and the tree readers work on the last build.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.DeployType;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.Assignment;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.ZIP;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class BinariesRepository {
	
	/**
	 * Resolved against the constructor's mainDir without normalising, so mainDir "/opt/app" gives
	 * /opt/app/./srv/packages.
	 */
	public static final String BIN_DIR = "./srv/packages";
	/**
	 * Written inside the packages directory itself; processFileTree skips plain files at root
	 * level, so this file never shows up in the tree.
	 */
	public static final String BIN_XML = "boom_packages.xml";
	
	private File m_packages = null;
	private String m_packagesCanonicalPath = null;
	private File m_xml = null;
	
	private static volatile BinariesRepository m_br = null;
	
	/**
	 * Root holding the single "Packages" group; both fields are replaced on every refresh, so a
	 * caller still holding an older getTree result keeps the old tree.
	 */
	private GroupTreeObject m_binaries; 
	private GroupTreeObject m_packagesGTO;
	/**
	 * Pending package names per agent ID or 32-character node-group ID; names leave the lists as
	 * deploy schedules them, but keys stay in the map.
	 */
	private Map<String, ArrayList<String>> m_binaryAssignments = new ConcurrentHashMap<String, ArrayList<String>>(10, 0.95f, 3);
	private Map<String, ArrayList<String>> m_binaryDeAssignments = new ConcurrentHashMap<String, ArrayList<String>>(10, 0.95f, 3);
		
	/**
	 * Each call builds a new repository, repeating directory creation, temp-zip cleanup and the
	 * XML rebuild.
	 */
	public static BinariesRepository getInstance(final String mainDir) {
		return new BinariesRepository(mainDir);
	}
		
	private BinariesRepository(final String mainDir) {
		m_packages = Paths.get(mainDir).resolve(BIN_DIR).toFile();
		File packageDirectory = getPackageDirectory();
		try {
			// Does nothing if the directory exists; a failure is only logged, and listFiles then
			// returns null, which is checked below.
			Files.createDirectories(packageDirectory.toPath());
		} catch (IOException e) {
			RTLogger.print(1, "error initializing binary repository: "+packageDirectory.getPath(), e);
		}
		
		// remove leftover temporary package archives (name_<timestamp>.zip)
		File [] list = packageDirectory.listFiles(new FileFilter() {
			// Matches names ending in an underscore, twelve or more digits and ".zip", e.g.
			// "tools_123456789012.zip", the shape zipPackage writes with currentTimeMillis;
			// package folders and other files are kept.
			final Pattern p=Pattern.compile(".*_\\d{12,}?\\.zip");
			public boolean accept(File pathname) {
				if(pathname.isFile()) {
					try {
						Matcher m = p.matcher(pathname.getName());
						return m.matches();
					} catch(Throwable e) {
						return false;
					}
				}
				return false;
			}
		});
		if(list!=null) {
			for(File f: list) {
				try {
					Files.delete(f.toPath());
				} catch(java.io.IOException e) {
					// Failed deletions are logged and skipped; the next start retries them.
					RTLogger.print(5, "can't delete tmp file: "+f.getPath(), e);
				}
			}
		}
		// Builds the tree and writes the XML at start-up so getTree does not return null after
		// construction.
		getXmlFile(true);
		RTLogger.print(1, "bin repo initialized. Dir: "+m_packages.getPath());
	}
	
	public GroupTreeObject getTree() {
		return m_packagesGTO;
	}
	
	public File getPackageDirectory() {
		return m_packages;
	}
	
	public String getPackageDirectoryPath() {
		// Computed once and cached; if getCanonicalPath throws, null is returned and the next call
		// tries again.
		if(m_packagesCanonicalPath==null) {
			try {
				m_packagesCanonicalPath = getPackageDirectory().getCanonicalPath(); 
			} catch(Throwable e) {
			}
		}
		return m_packagesCanonicalPath;
	}
	
	/**
	 * Synchronized so two refreshes cannot interleave tree building and XML writing; with refresh
	 * false the last written file is returned without touching disk.
	 */
	public synchronized File getXmlFile(final boolean refresh) {
		if(refresh) {
			m_binaries = new GroupTreeObject(new TreeObject("root", "", null));
			// The File stored here is what processFileTree reads back through getObject.
			m_packagesGTO = new GroupTreeObject(new TreeObject("Packages", "toplevel", getPackageDirectory()));
			m_binaries.addElement( m_packagesGTO );
			processFileTree( m_packagesGTO, true );
			
			XMLTree xt = new XMLTree();
	        Document doc = xt.getXML( m_binaries );
	        
	        final String xmlFilename = m_packages.toPath().resolve(BIN_XML).toString(); 
	        XMLFactory.writeXml( doc, xmlFilename );
	        m_xml = new File( xmlFilename );
		}
		return m_xml;
	}
	
	/**
	 * Recursive walk: direct subfolders of the Packages node become "pkg" groups, deeper folders
	 * get an empty type, and files become "file" leaves except at root level, where plain files
	 * are skipped. "CVS" folders are left out at every depth. Example: packages/tools/bin/run.sh
	 * gives pkg "tools", then group "bin", then file "run.sh".
	 */
	private void processFileTree(final GroupTreeObject root, final boolean isRoot) {
		final File dir = (File) root.getTreeObject().getObject();
		final File [] list = dir.listFiles();
		if(list != null) {
			for(File value : list) {
				if(value.isDirectory()) {
					if(!value.getName().equals("CVS")) {
						String type = "";
						if(root.equals(m_packagesGTO)) {
							type = "pkg";
						}
						final GroupTreeObject folder = new GroupTreeObject(new TreeObject( value.getName() ,  type, value) );
						root.addElement( folder );
						processFileTree( folder, false );
					}
				} else if(!isRoot) {
						final GroupTreeObjectLast file = new GroupTreeObjectLast(new TreeObject( value.getName() , "file", value ), null, null);
						root.addElement( file );
				}
			}
		}
	}
	
	/**
	 * Only records the name; nothing reaches the agent until a _trigger method runs. A name
	 * already pending for that ID is ignored and not logged again.
	 */
	public void assignBinaryPackage(final String pkgName, final String agentID) {
		ArrayList<String> al = m_binaryAssignments.get(agentID); 
		if(al==null) {
			al = new ArrayList<String>();
			m_binaryAssignments.put(agentID, al);
		}
		if(!al.contains(pkgName)) {
			al.add(pkgName);
			RTLogger.print(3, "PKG "+pkgName+" assigned to "+agentID);
		}
	}
	
	/**
	 * Counterpart of assignBinaryPackage for the undeploy lists; a name may be pending in both
	 * maps at once.
	 */
	public void deassignBinaryPackage(final String pkgName, final String agentID) {
		ArrayList<String> al = m_binaryDeAssignments.get(agentID);
		if(al==null) {
			al = new ArrayList<String>();
			m_binaryDeAssignments.put(agentID, al);
		}
		if(!al.contains(pkgName)) {
			al.add(pkgName);
			RTLogger.print(3, "PKG "+pkgName+" deassigned from "+agentID);
		}
	}

	/**
	 * Map keys serve as a set, so an ID present in both maps is triggered once. Each ID's deploy
	 * clients must have started before the next ID is triggered.
	 */
	public void _triggerAllDeployments() {
		Map<String, String> all = new HashMap<String, String>();
		Iterator<String> keyIt=m_binaryDeAssignments.keySet().iterator();
		while(keyIt.hasNext()) {
			all.put(keyIt.next(), null);
		}
		keyIt=m_binaryAssignments.keySet().iterator();
		while(keyIt.hasNext()) {
			all.put(keyIt.next(), null);
		}
		final Iterator<String> it=all.keySet().iterator();
		while(it.hasNext()) {
			String agentID = it.next();
			List<DeployClient> result = _triggerDeployments(agentID);
			DeploymentManager.waitDeploymentsStarted(result);
		}
	}
	 
	/**
	 * A known local agent drains its own deploy list and then its undeploy list. Otherwise a
	 * 32-character ID found in the node-group tree sends the group's undeploy and then deploy
	 * lists to each "agt" leaf whose linked agent is known. Only deploy clients are returned;
	 * unknown IDs of any other length yield an empty list.
	 */
	public List<DeployClient> _triggerDeployments(final String agentID) {
		final List<DeployClient> result = new ArrayList<DeployClient>();
		final AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentID, false);
		if(ac==null)
		{
			// not a known agent: a 32 character id may denote a node group
			if(agentID.length()==32) {
				final String nodeGroupID = agentID;
				final GroupTreeObject nodeGroup = NodeGroupRepository.getInstance().getNodeGroupTree().findByOID(nodeGroupID);
				if(nodeGroup != null)
				{
					List<String> toUndeploy = m_binaryDeAssignments.get(nodeGroupID);
					if(toUndeploy==null) {
						toUndeploy = new ArrayList<String>(0);
					}
					
					List<String> toDeploy = m_binaryAssignments.get(nodeGroupID);
					if(toDeploy==null) {
						toDeploy = new ArrayList<String>(0);
					}
					
					final List<GroupTreeObject> elements = nodeGroup.getAllElements();
					final Iterator<GroupTreeObject> it = elements.iterator();
					while(it.hasNext()) {
						final GroupTreeObject gto = it.next();
						if(gto instanceof GroupTreeObjectLast) {
							if("agt".equals(gto.getType())) {
								final GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
								final String agentIDinNG = gtol.getLinkedPath();
								final AgentCard ACbyNG = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentIDinNG, false); 
								if(ACbyNG != null) {
									// Copies are passed because undeploy and deploy empty the list
									// they get; handing over the group's own lists would leave
									// nothing for the next agent.
									undeploy(ACbyNG, new ArrayList<String>(toUndeploy));
									result.addAll(deploy(ACbyNG, new ArrayList<String>(toDeploy)));
								}
							}
						}
					}
					
					// Records the status against the node group ID itself for each listed name, then
					// empties the group's lists.
					Iterator<String> itt = toUndeploy.iterator();
					while(itt.hasNext()) {
						String assumeUndeployed = itt.next();
						ServerEngine.getInstance().getAssignmentRepository().setUndeployed(nodeGroupID, assumeUndeployed, "pkg");
					}
					itt = toDeploy.iterator();
					while(itt.hasNext()) {
						String assumeDeployed = itt.next();
						ServerEngine.getInstance().getAssignmentRepository().setUploaded(nodeGroupID, assumeDeployed, "pkg");
					}
					// Empties the lists stored in the maps, so a later trigger for this group does
					// nothing until new assignments arrive.
					toUndeploy.clear();
					toDeploy.clear();
				}
			}
		} else {
			result.addAll(triggerBinaryDeployments(agentID));
			triggerBinaryUnDeployments(agentID);
		}
		return result;
	}
	
	/**
	 * Returns empty if the agent is not known locally or has nothing pending; otherwise the stored
	 * list is drained in place by deploy.
	 */
	private List<DeployClient> triggerBinaryDeployments(final String agentID) {
		final List<DeployClient> result = new ArrayList<DeployClient>(0);
		final AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentID, false);
		if(ac==null) {
			return result;
		}
		final ArrayList<String> pending = m_binaryAssignments.get(agentID);
		if(pending == null) {
			return result;
		}
		result.addAll(deploy(ac, pending));
		return result;
	}
	
	/**
	 * Per name: schedules one DEPLOY_PACKAGES client, removes the name through the iterator and
	 * messages the agent, so the caller's list ends up empty and must support removal. A null
	 * agent or list gives an empty result.
	 */
	public List<DeployClient> deploy(final AgentCard ac, final List<String> pending) {
		final List<DeployClient> clientsStarted = new LinkedList<DeployClient>();
		if((ac==null) || (pending==null)) {
			return clientsStarted;
		}
		Iterator<String> it = pending.iterator();
		while(it.hasNext()) {
			final String pkgName = it.next();
			DeployClient dc = new DeployClient(DeployType.DEPLOY_PACKAGES, ac, pkgName);
			DeploymentManager.getInstance().schedule(dc);
			it.remove();
			clientsStarted.add(dc);
			RTLogger.print(2, "Deployment is scheduled");
			SMessage.sendMessage(ac,
					"Deployment is scheduled. Package "+pkgName
					, 1
					, "DEPLOY"
					, "PACKAGE"
					, ac.getAgentHost()
					, 0);
		}
		return clientsStarted;
	}
	
	/**
	 * Queues every "pkg" assignment of the package for deletion, marks it undeployed and drops the
	 * name from the agent's pending undeploy list; a missing list throws, which is swallowed. All
	 * deletions are written by one saveDB after the loop.
	 */
	private void deleteLostAssignments(final String packageName) {
		AsnDbUpdate adu = new AsnDbUpdate();
		ArrayList<Assignment> list = ServerEngine.getInstance().getAssignmentRepository().getAssignments(packageName, "pkg");
		Iterator<Assignment> it = list.iterator();
		while(it.hasNext()) {
			final Assignment assignment = it.next();
			adu.addToDelete(assignment.getID());
			ServerEngine.getInstance().getAssignmentRepository().setUndeployed(assignment.getAgentID(), assignment.getName(), assignment.getType());
			try {
				m_binaryDeAssignments.get(assignment.getAgentID()).remove(assignment.getName());
			} catch(Throwable e) {
			}
		}
		adu.saveDB(ServerEngine.getInstance());
	}
	
	/**
	 * The caller owns the returned <name>_<millis>.zip; any left behind match the constructor's
	 * cleanup pattern. A name that is not a directory throws FileNotFoundException.
	 */
	public File zipPackage(final String packageName) throws FileNotFoundException, IOException {
		File pkg = new File(getPackageDirectory(), packageName);
		File zipF = null;
		if (pkg.isDirectory()) {
			ZIP zip = new ZIP ();
			String zipTempFile = getPackageDirectory().getPath()+File.separator
					+packageName+"_"+System.currentTimeMillis()+".zip";
			zip.zipDir(pkg.getPath(), zipTempFile);
			zipF = new File(zipTempFile);
			return zipF;
		}
		throw new FileNotFoundException("Specified name is not a directory: "+packageName);
	}
	
	/**
	 * Names the zip after the assignment ID; a null assignment or missing directory writes nothing
	 * and sends no message.
	 */
	public void zipDeletedPackage(final Assignment asn) {
		if(asn!=null) {
			String zipTempFile = getPackageDirectory().getPath()+File.separator
					+asn.getName()+"_"+asn.getID()+".zip";
			RTLogger.print(5, "Zip temp: "+zipTempFile);
			try {
				File pkg = new File(getPackageDirectory(), asn.getName());
				if(pkg.isDirectory()) {
					ZIP zip = new ZIP ();
					zip.zipDirZero(pkg.getPath(), zipTempFile);
				}
			} catch(Throwable e) {
				// On failure the agent, if known locally, gets a level-4 UNDEPLOY message and the
				// partial zip is deleted.
				RTLogger.print(2, "Error zip package.", e);
				final AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(asn.getAgentID(), false);
				if(ac != null) {
					SMessage.sendMessage(ac,
							"Package '"+asn.getName()+"'.Server unable to compress content."
							, 4
							, "UNDEPLOY"
							, asn.getName()
							, ac.getAgentHost()
							, 0);
				}
				File temp = new File(zipTempFile);
				temp.delete();
			}
		}
	}
	
	private void triggerBinaryUnDeployments(final String agentID) {
		final AgentCard ac = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agentID, false);
		if(ac==null) {
			return;
		}
		final ArrayList<String> pending = m_binaryDeAssignments.get(agentID);
		if(pending == null) {
			return;
		}
		undeploy(ac, pending);
	}
	
	/**
	 * Mirror of deploy with UNDEPLOY_PACKAGES; it likewise empties the list it is given.
	 */
	public List<DeployClient> undeploy(final AgentCard ac, final List<String> pending) {
		final List<DeployClient> clientsStarted = new LinkedList<DeployClient>();
		if((ac==null) || (pending==null)) {
			return clientsStarted;
		}
		Iterator<String> it = pending.iterator();
		while(it.hasNext()) {
			final String pkgName = it.next();
			DeployClient dc = new DeployClient(DeployType.UNDEPLOY_PACKAGES, ac, pkgName);
			DeploymentManager.getInstance().schedule(dc);
			it.remove();
			clientsStarted.add(dc);
			RTLogger.print(2, "UnDeployment is scheduled");
			SMessage.sendMessage(ac, 
					"UnDeployment is scheduled. Package "+pkgName
					, 1
					, "UNDEPLOY"
					, "PACKAGE"
					, ac.getAgentHost(), 0);
		}
		return clientsStarted;
	}
	
	/**
	 * Works on a clone so MD5 attributes never land on the shared tree. Each "pkg" node whose
	 * directory exists gets the hex digest of its contents; a failing package is skipped, and if
	 * cloning fails the empty root is returned.
	 */
	public GroupTreeObject getBinaryTreeWithMD5() {
		GroupTreeObject rootClone = new GroupTreeObject(new TreeObject("root", "", null));
		try {
			rootClone = getTree().clone(); 

			java.util.List<GroupTreeObject> binPackages = rootClone.findElementsByType("pkg");
			Iterator<GroupTreeObject> it = binPackages.iterator();
			while(it.hasNext()) {
				GroupTreeObject gto = it.next();
				final File dir = new File( getPackageDirectory(), gto.getName());
				try {
					if(dir.exists()) {
						com.britevio.shared.utils.MD5 digest = new com.britevio.shared.utils.MD5(); 
						com.britevio.shared.utils.FileSyncUtils.updateDigestRecursively(digest, dir);
						final String crc = com.britevio.shared.utils.ShabalUtils.getHex(digest);
						gto.setAttribute("MD5", ""+crc);
					}
				} catch(Throwable e) {
				}
			}
		} catch(Throwable e) {
		}
		return rootClone;
	}
	
	public List<String> getAllFiles(final String binaryPackageName) {
		final List<String> result = new ArrayList<String>();
		// Only the first matching "pkg" group is used; an unknown name gives an empty list.
		java.util.List<GroupTreeObject> groups = getTree().findGroups(binaryPackageName, "pkg");
		if(groups!=null && groups.size()>0) {
			GroupTreeObject prg = groups.get(0);
			java.util.List<GroupTreeObject> filesGtoList = prg.findElementsByType("file");
			Iterator<GroupTreeObject> it = filesGtoList.iterator();
			while(it.hasNext()) {
				GroupTreeObject gto = it.next();
				// \Q...\E makes regex characters in the package path literal; with prefix
				// "P/tools" a file path "P/tools/bin/run.sh" becomes "bin/run.sh".
				result.add(gto.getPath().replaceFirst("\\Q"+prg.getPath()+"/\\E",""));
			}
		}
		return result;
	}
	
	public void notifyUI() {
		// Queues a "GETBINARIES" event through addPendingToALL so receivers reload the package
		// list.
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETBINARIES");
	}

	
}
