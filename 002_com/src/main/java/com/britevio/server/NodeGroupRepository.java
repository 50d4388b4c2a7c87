/*
 * Keeps one in-memory node group tree under /root/_Groups, loaded from an XML file (with fallback
 * to the latest backup or an empty tree) and written back with a backup on each save. Two derived
 * indexes map each group path to the agent IDs linked anywhere beneath it, and each agent ID to
 * all of its ancestor group paths. Delete, rename, link and unlink edit the tree, then call
 * processNodeGroupTree to rebuild the indexes and fill missing OIDs, then saveTree to persist and
 * notify users and clients. Lookups for forwarding filters read only the indexes or find groups by
 * OID. getInstance must run first so the tree is loaded and NodeGroupForwardFilter gets its
 * reference.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.ext.AgentIDForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.ext.INodeGroupRepository;
import com.britevio.shared.ext.NodeGroupForwardFilter;
import com.britevio.shared.pg.INodeGroupTree;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Supports access management for nodegroups.
 *
 */
public class NodeGroupRepository implements INodeGroupRepository, INodeGroupTree {

	public static final String _GROUPS = "_Groups";
	/**
	 * Full path of the group subtree; normalizeNgPath makes user-supplied paths start with it.
	 */
	public static final String ROOT__GROUPS = "/root/" + _GROUPS;
	public static final String ROOT__EXTERNAL = "_External";

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully loaded instance;
	 * getMockInstance overwrites it directly.
	 */
	private static volatile NodeGroupRepository m_nodeGroupRepository = null;

	public final static String NODE_GROUPS_XML = "nodeGroups.xml";

	/**
	 * Relative to the working directory; only getMockInstance(String) changes it.
	 */
	private String NODEGROUP_FILENAME = "srv/groups/" + NODE_GROUPS_XML;

	private GroupTreeObject m_nodeGroups = null;

	/**
	 * Each outer key maps to an inner map whose keys are the values (added with putV, read with
	 * getHashMap(...).keySet()). Path keys are full paths such as "/root/_Groups/EU", and an agent
	 * ID appears under every ancestor of its link.
	 */
	private ConcurrentHashMapMap<String,String> m_pathToID = new ConcurrentHashMapMap<String,String>();//Path -> ID
	private ConcurrentHashMapMap<String,String> m_IDToPath = new ConcurrentHashMapMap<String,String>();//ID -> Path

	/**
	 * Creates mock instance of NodeGroupRepository
	 * @return NodeGroupRepository
	 */
	public static NodeGroupRepository getMockInstance(){
		// Builds just root and its _Groups child without reading any file, and registers the
		// instance with the forward filter.
		m_nodeGroupRepository = new NodeGroupRepository(); //todo "tests"
		NodeGroupForwardFilter.m_NGR = m_nodeGroupRepository;
		m_nodeGroupRepository.m_nodeGroups = new GroupTreeObject(new TreeObject("root","",null));
		m_nodeGroupRepository.m_nodeGroups.
							addElement(new GroupTreeObject( new TreeObject("_Groups","",null)) );
		return m_nodeGroupRepository;
	}

	/**
	 * Creates mock instance of NodeGroupRepository
	 * and sets NodeGroupFileName from Parameter
	 * and creates Directory for that file, if it does not exist.
	 * @param nodeGroupFilePath
	 * @return NodeGroupRepository
	 */
	public static NodeGroupRepository getMockInstance(String nodeGroupFilePath){
		m_nodeGroupRepository = getMockInstance(); //todo "tests"
		m_nodeGroupRepository.NODEGROUP_FILENAME = nodeGroupFilePath;
		try {
			// Creates the parent directory so later saves can write the file; a failure is only
			// printed.
			Files.createDirectories(Paths.get(nodeGroupFilePath).getParent());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return m_nodeGroupRepository;
	}

	public static NodeGroupRepository getInstance() {
		if(m_nodeGroupRepository == null) {
			synchronized (NodeGroupRepository.class) {
				if(m_nodeGroupRepository == null) {
					// The instance is built and loaded in a local variable and only published at
					// the end, so other threads never see a half-loaded tree.
					NodeGroupRepository nodeGroupRepository = new NodeGroupRepository();
					try {
						nodeGroupRepository.loadFile();
					} catch (Throwable t) {
						RTLogger.print(1,
								"can't load nodegroup xml file",
								t);
						// Recovery order: latest readable backup, which is then written over the
						// main file; otherwise a fresh empty tree.
						File lastbkp = BkpFile.getLastBkp(new File(nodeGroupRepository.getNodeGroupXMLFile()));
						if(lastbkp == null || !lastbkp.canRead()) {
							emergencyCreateEmptyNodeGroupsFile(nodeGroupRepository);
						} else {
							try {
								nodeGroupRepository.loadFile(lastbkp.getAbsolutePath());
								nodeGroupRepository.saveTree(nodeGroupRepository.getNodeGroupXMLFile());
								RTLogger.print(2,
										"NodeGroup xml file was restored from the backup");
							} catch (Throwable t1) {
								RTLogger.print(1,
										"NodeGroup xml file corrupted and can't be restored from tha backup. Creating an empty.",
										t1);
								emergencyCreateEmptyNodeGroupsFile(nodeGroupRepository);
							}
						}
					}
					m_nodeGroupRepository = nodeGroupRepository;
					NodeGroupForwardFilter.m_NGR = m_nodeGroupRepository;
				}
			}
		}

		return m_nodeGroupRepository;
	}

	/**
	 * Replaces the tree with root plus _Groups and overwrites the main file; the indexes are not
	 * rebuilt here.
	 */
	private static void emergencyCreateEmptyNodeGroupsFile(NodeGroupRepository ngr) {
		ngr.m_nodeGroups = new GroupTreeObject(new TreeObject("root","",null));
		ngr.m_nodeGroups.
			addElement(new GroupTreeObject( new TreeObject("_Groups","",null)) );
		XMLTree xt = new XMLTree();
		Document d = xt.getXML(ngr.m_nodeGroups);
		XMLFactory.writeXml(d, ngr.getNodeGroupXMLFile());
	}

	public String getNodeGroupXMLFile() {
		return NODEGROUP_FILENAME;
	}

	private void loadFile() throws IOException {
		// Re-saves only when processing changed the tree and it has more than one element. The
		// one-argument saveTree is used, so no user or client notification happens during startup.
		if(loadFile( getNodeGroupXMLFile() ))
			if(getNodeGroupTree().getAllElements().size()>1) {
				saveTree(getNodeGroupXMLFile());
			}
	}

	/**
	 * Loads file and process FWG structure
	 * @param relativePathToNGFile
	 * @return true if file was modified while processing, otherwise false
	 * @throws IOException
	 */
	public synchronized boolean loadFile(String relativePathToNGFile)
			throws IOException {
		boolean xmlModified = false;
		try (FileInputStream fis = new FileInputStream(relativePathToNGFile)) {
			RTLogger.print(6, "NodeGroupParsing  start - " + relativePathToNGFile);
			XMLTree xt = new XMLTree();
			// The tree is replaced before processing; if opening or parsing throws, the previous
			// tree stays in place.
			m_nodeGroups = xt.parseXML(fis, true);
			xmlModified = processNodeGroupTree(m_nodeGroups);
			RTLogger.print(6, "NodeGroupParsing  end");
		}
		return xmlModified;
	}

	/**
	 * Generates/clears data structures to optimize FW or FWG.
	 * Allows to find collections of Agent IDs which 
	 * meet node group or Agent ID filter if FWG. 
	 * @param nodeGroupsGTO
	 * @return True if file modified
	 */
	public boolean processNodeGroupTree(GroupTreeObject nodeGroupsGTO) {
		// The first pass gives each group below _Groups that has an empty type and an empty OID a
		// random OID. The second pass rebuilds the indexes from every agent link. For example,
		// agent A linked under /root/_Groups/EU/Paris yields paths /root/_Groups/EU/Paris,
		// /root/_Groups/EU and /root/_Groups, each mapping to A, and the reverse entries for A.
		// The persistent maps are then pruned in place rather than replaced.
		List<String> processedPathes = new LinkedList<String>(); 
		Map<String,String> processedAgentIDs = new HashMap<String,String>();
		boolean resave = false;
		//path -> id
		List<GroupTreeObject> groups = GroupTreeObject.collectGroups(nodeGroupsGTO);
		groups.remove(nodeGroupsGTO);//Removing root
		groups.remove( nodeGroupsGTO.getChild("_Groups", ""));
		for (GroupTreeObject groupTreeObject : groups) {
			processedPathes.add(groupTreeObject.getPath());
			if("".equals(groupTreeObject.getType()) && groupTreeObject.getTreeObject()!=null
							&& 
						(groupTreeObject.getTreeObject().getOID()==null || 
							groupTreeObject.getTreeObject().getOID().length()==0)){
				groupTreeObject.getTreeObject().setOID(getRandomNodeGroupOID());
				resave = true;
			}
		}
		// Drops index entries for paths that no longer exist in the tree.
		m_pathToID.keySet().retainAll(processedPathes);//Clear of removed groups
		
		RTLogger.print(6, "NodeGroupParsing  1");
		List<GroupTreeObjectLast> list = nodeGroupsGTO.getAllGTOLs();
		RTLogger.print(6, "NodeGroupParsing  2");
		
		ConcurrentHashMapMap<String,String> path2ID = new ConcurrentHashMapMap<String,String>();
		ConcurrentHashMapMap<String,String> ID2path = new ConcurrentHashMapMap<String,String>();
		
		for (GroupTreeObjectLast gtol : list) {
			String agentID = gtol.getLinkedPath();
			processedAgentIDs.put(agentID, agentID);
			ITreeObject to = gtol.getTreeObject();
			// The link's name is forced to equal the agent ID it points to; any change marks the
			// file for resaving.
			if(to != null && !to.getName().equals(agentID)){
				to.setName(agentID);
				resave=true;
			}
			GroupTreeObject parent = gtol.getParent();
			// Stops at the root object itself, so "/root" never becomes a key, while the _Groups
			// path does.
			while(parent != nodeGroupsGTO){
				String path = parent.getPath();
				m_pathToID.putV(path, agentID);
				path2ID.putV(path, agentID);
				m_IDToPath.putV(agentID, path);
				ID2path.putV(agentID, path);
				parent = parent.getParent();//Up
			}
		}

		// New entries were already added above, so pruning to the fresh key sets and then to each
		// fresh inner set removes only stale links.
		m_IDToPath.keySet().retainAll(processedAgentIDs.keySet());
		m_pathToID.keySet().retainAll(path2ID.keySet());

		Iterator<Map.Entry<String, Map<String, Object>>> it = path2ID.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Map<String, Object>> en = it.next();
			m_pathToID.retainFromMap(en.getKey(), en.getValue().keySet());
		}
		it = ID2path.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Map<String, Object>> en = it.next();
			m_IDToPath.retainFromMap(en.getKey(), en.getValue().keySet());
		}

		return resave;
	}

	/**
	 * Generates random ID
	 * @return
	 */
	public String getRandomNodeGroupOID() {
		// A UUID's 36 characters minus its four hyphens leave 32 hex characters, the length
		// getNodeGroupOIDs requires.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Examples: "EU/Paris" becomes "/EU/Paris" and then "/root/_Groups/EU/Paris", while
	 * "/_Groups/EU" becomes "/root/_Groups/EU". The path must be non-empty because charAt(0)
	 * throws on an empty string.
	 */
	public String normalizeNgPath(String path) {
		if(path.charAt(0) != '/') {//normalize
			path = "/" + path;
		}
		if(path.startsWith("/" + _GROUPS)){
			path = "/root" + path;
		}
		if(!path.startsWith(ROOT__GROUPS)){
			path = "/" + _GROUPS + path;
			path = "/root" + path;
		}
		return path;
	}

	@Override
	public synchronized GroupTreeObject addNodeGroup(String path) throws NodeGroupException{
		path = normalizeNgPath(path);
		// Rejects _Groups itself, for example an input of "_Groups", which normalizes to
		// "/root/_Groups".
		if(!path.startsWith(ROOT__GROUPS + "/")){
			throw new NodeGroupException("Invalid path: " + path);
		}
		
		GroupTreeObject ngNew = GroupTreeObject.createPath(path, m_nodeGroups);

		// Walks from the returned group up to _Groups and gives any group without an OID a fresh
		// one.
		GroupTreeObject checkGrp = ngNew;
		while(!ROOT__GROUPS.equals(checkGrp.getPath())){
			ITreeObject treeObject = checkGrp.getTreeObject();
			if(treeObject.getOID()==null || treeObject.getOID().length() == 0){
				treeObject.setOID(getRandomNodeGroupOID());
			}
			checkGrp = checkGrp.getParent();
		}
		
		saveTree();
		return ngNew;
	}

	@Override
	public synchronized List<String> deleteNodeGroup(List<String> paths) throws NodeGroupException {
		// Returns the input paths, as given and not normalized, that matched no group.
		List<String> foundAndDeleted = new ArrayList<String>(paths.size());
		for (String path : paths) {
			String normalizedPath = normalizeNgPath(path);
			GroupTreeObject ng = m_nodeGroups.searchPath(normalizedPath, "");
			if(ng!=null){
				// Throwing here leaves groups removed earlier in the loop detached in memory,
				// without reprocessing or saving.
				if( ROOT__GROUPS.equals(ng.getPath()) || "/root".equals(ng.getPath())){
					throw new NodeGroupException("Path: " + ng.getPath() + " can't be deleted");
				}
				GroupTreeObject parent = ng.getParent();
				parent.removeElement(ng);
				foundAndDeleted.add(path);
			}
		}

		if(!foundAndDeleted.isEmpty()){
			processNodeGroupTree(m_nodeGroups);
			saveTree();
		}

		List<String> notfound = new ArrayList<String>(paths);
		// removeAll drops every equal string, so duplicates of a deleted path are not reported as
		// not found.
		notfound.removeAll(foundAndDeleted);
		return notfound;
	}
	
	@Override
	public synchronized void renameNodeGroup(String oldName, String newName)
											throws NodeGroupException{
		oldName = normalizeNgPath(oldName);
		newName = normalizeNgPath(newName);

		GroupTreeObject ngOld = m_nodeGroups.searchPath(oldName, "");
		if(ngOld!=null){
			if( ROOT__GROUPS.equals(ngOld.getPath()) || "/root".equals(ngOld.getPath())){
				throw new NodeGroupException("Path: " + ngOld.getPath() + " can't be renamed");
			}
			
			// The group is moved by detaching it, creating the new path, copying the OID and
			// moving its children, so lookups by OID still find it.
			GroupTreeObject parent = ngOld.getParent();
			parent.removeElement(ngOld);
			GroupTreeObject ngNew = GroupTreeObject.createPath(newName, m_nodeGroups);
			ngNew.getTreeObject().setOID(ngOld.getTreeObject().getOID());
			ngNew.addElements(ngOld.getElements());
			processNodeGroupTree(m_nodeGroups);
			saveTree();
			// Power group references are updated with the normalized paths, and only after the
			// save.
			UserManager.getInstance().renamePowerGroupNGPath(oldName, newName);
		}
		else{
			throw new NodeGroupException("Nodegroup path not found: " + oldName);
		}
	}
	
	@Override
	public synchronized void linkAgent(String path, List<String> agentIDs)
											throws NodeGroupException {
		path = normalizeNgPath(path);
		GroupTreeObject gto = m_nodeGroups.searchPath(path, "");
		if(gto!=null) {
			if("/root".equals(gto.getPath()) || "/".equals(gto.getPath())) {
				throw new NodeGroupException("Path: " + gto.getPath() + " can't be used to link Agents");
			}
			AgentCard ac = null;
			GroupTreeObjectLast newGTO = null;
			boolean changed = false;
			for (String agentID : agentIDs) {
				// The agent card supplies the link's label; an unknown agent gets an empty label.
				ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID);
				newGTO = new GroupTreeObjectLast(
									new TreeObject(agentID, "agt",ac==null?"":ac.getLabel()),
									agentID,null);
				// A failing addElement is logged and skipped for that agent; one success is enough
				// to reprocess and save.
				try {
					gto.addElement(newGTO);
					changed=true;
				} catch (Exception e) {
					RTLogger.print(5, "error link Agent", e);
				}
			}
			if(changed){
				processNodeGroupTree(m_nodeGroups);
				saveTree();
			}
		}
		else{
			throw new NodeGroupException("Server can't link the Agent to unknown path: " + path);
		}
	}
	
	@Override
	public synchronized boolean unlinkAgent(List<String> paths, StringBuilder errors) {
		boolean unlinked = false;
		for (String path : paths) {
			path = normalizeNgPath(path);
			// Each path points at the agent link itself, for example "EU/Paris/<agentID>", and is
			// searched with type "agt".
			GroupTreeObject agent = m_nodeGroups.searchPath(path, "agt");
			if(agent!=null){
				GroupTreeObject parent = agent.getParent();
				parent.removeElement(agent);
				unlinked = true;
			}
			else{
				if(errors!=null){
					// Messages are newline-separated, with a newline added only if the buffer does
					// not already end with one.
					if(errors.length() > 0 && errors.charAt(errors.length()-1) != '\n'){
						errors.append('\n');
					}
					errors.append("Path not found: ").append(path);
				}
			}
		}
		if(unlinked) {
			processNodeGroupTree(m_nodeGroups);
			saveTree();
		}

		return unlinked;
	}

	/**
	 * Writes the file, then tells the user manager and queues both refresh events to all clients.
	 */
	public synchronized void saveTree() {
		saveTree(getNodeGroupXMLFile());
		UserManager.getInstance().onNodeGroupChange();
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("REFRESH_NODEGROUPS");//restore tree UI
	}

	public synchronized void saveTree(String xmlFile) {
		try {
			XMLTree xt1 = new XMLTree();
			Document doc = xt1.getXML(m_nodeGroups);
			XMLFactory.writeXml(doc, xmlFile);
			RTLogger.print(2, "NodeGroup xml file saved.");
			// The backup always targets the main file name, whatever xmlFile is; errors are logged
			// and not thrown.
			BkpFile.backup(getNodeGroupXMLFile());
		} catch (Exception ex) {
			RTLogger.print(5, "Error saving nodegroup tree", ex);
		}
	}

	public boolean resolve(AgentCard ac) {
		boolean found = false;
		String hostname = ac.getAgentHost();
		// Rebinds links that are named after the agent's host to the agent ID, with a tree object
		// holding the card. The indexes and file are not updated here.
		List<GroupTreeObjectLast> brokenLinks = m_nodeGroups.findLinksByName(hostname, "agt");
		Iterator<GroupTreeObjectLast> it = brokenLinks.iterator();
		while(it.hasNext()){
			GroupTreeObjectLast gtol = it.next();
			if("agt".equals(gtol.getType())){
				gtol.setLinkedPath(ac.getAgentID());
				gtol.setTreeObject(new TreeObject(ac.getAgentID(),"agt",ac));
				found = true;
			}
		}
		return found;
	}

	@Override
	public ArrayList<String> getAssociatedAgentIDs(NodeGroupForwardFilter filter){
		ArrayList<String> list = new ArrayList<String>();
		// An AgentIDForwardFilter's paths already are agent IDs. Other filter paths must be full
		// index keys because no normalization is done, and the result may repeat an ID reached
		// through nested groups.
		if(filter instanceof AgentIDForwardFilter) {
			list.addAll(filter.getPaths());
		} else {
			for (Iterator<String> it = filter.getPaths().iterator(); it.hasNext();) {
				String pat = it.next();
				Map<String, Object> array = m_pathToID.getHashMap(pat);
				if (array != null && array.size()>0){
					list.addAll(array.keySet());
				}
			}
		}
		return list;
	}

	@Override
	public Map<String,Object> getAssociatedAgentIDsMap(NodeGroupForwardFilter filter){
		Map<String,Object> map = new HashMap<String,Object>();
		// Same lookups as getAssociatedAgentIDs, but the map's keys remove repeated IDs.
		if(filter instanceof AgentIDForwardFilter) {
			Set<String> set = filter.getPaths();
			for (String id : set) {
				map.put(id, null);
			}
		} else {
			for (Iterator<String> it = filter.getPaths().iterator(); it.hasNext();) {
				String pat = it.next();
				Map<String, Object> array = m_pathToID.getHashMap(pat);
				if (array != null && array.size()>0){
					map.putAll(array);
				}
			}
		}
		return map;
	}

	/**
	 * Return path by nodegroup OID
	 * from _Groups
	 * @param oid
	 * @return
	 */
	public String getNodeGroupPath(String oid) {
		GroupTreeObject ng = m_nodeGroups.findByOID(oid);
		if(ng!=null){
			// For example, "/root/_Groups/EU/Paris" yields "EU/Paris".
			return ng.getPath().replace(ROOT__GROUPS+"/", "");
		}
		else{
			return null;
		}
	}

	@Override
	public ArrayList<String> getAssociatedAgentIDsByNGOID(String oid) {
		ArrayList<String> agentIDs = new ArrayList<String>();
		// The argument may hold several OIDs joined by '|'; \Q…\E makes the pipe literal. A
		// failure on one OID is logged and the rest are still processed.
		for (String s : oid.split("\\Q|\\E")) {
			try{
				GroupTreeObject ng = m_nodeGroups.findByOID(s);
				if(ng!=null){
					Map<String, Object> array = m_pathToID.getHashMap(ng.getPath());
					if(array!=null){
						agentIDs.addAll(array.keySet());//todo оптимизировать
					}
				}
			} catch (Exception e) {
				RTLogger.print(//just no agent or not NodeGroupAgentFilter
						6, "", e);
			}
		}
		return agentIDs;
	}

	@Override
	public Map<String,Object> getAssociatedAgentIDsByNGOIDMap(String oid) {
		Map<String,Object> agentIDs = new HashMap<String,Object>();
		for (String s : oid.split("\\Q|\\E")) {
			try{
				GroupTreeObject ng = m_nodeGroups.findByOID(s);
				if(ng!=null){
					Map<String, Object> array = m_pathToID.getHashMap(ng.getPath());
					if(array!=null){
						agentIDs.putAll(array);
					}
				}
			} catch (Exception e) {
				RTLogger.print(//just no agent or not NodeGroupAgentFilter
						6, "", e);
			}
		}
		return agentIDs;
	}

	@Override
	public List<String> getNodeGroupPathes(String agentID) {
		ArrayList<String> list = new ArrayList<String>();
		// Returns every ancestor path of the agent's links, including /root/_Groups.
		Map<String, Object> array = m_IDToPath.getHashMap(agentID);
		if (array != null && array.size()>0){
			list.addAll(array.keySet());
		}
		return list;
	}

	public List<String> getNodeGroupOIDs(String agentID) {
		ArrayList<String> list = new ArrayList<String>();
		List<String> parentPathes = getNodeGroupPathes(agentID);
		if(parentPathes!=null && !parentPathes.isEmpty()) {
			list.ensureCapacity(parentPathes.size());
			for (String path : parentPathes) {
				try{
					GroupTreeObject parentGroup = m_nodeGroups.searchPath(path, "");
					if(parentGroup!=null){
						ITreeObject treeObject = parentGroup.getTreeObject();
						if(treeObject!=null){
							String oid = treeObject.getOID();
							// Keeps only OIDs of at least 32 characters, without duplicates.
							if(oid!=null && oid.length()>=32 && !list.contains(oid)){
								list.add(oid);
							}
						}
					}
				} catch (Exception e) {
					RTLogger.print(//just no agent or not NodeGroupAgentFilter
							6, "", e);
				}
			}
		}
		return list;
	}

	public synchronized boolean deleteLinked(String agentID) {
		boolean treeUpdated = false;
		// For each link, removes the agent from the inner sets of all ancestors up to root, drops
		// its reverse entry and detaches the link. The indexes are edited in place without running
		// processNodeGroupTree.
		List<GroupTreeObjectLast> al = m_nodeGroups.findLinksByName(agentID);
		Iterator<GroupTreeObjectLast> it = al.iterator();
		while(it.hasNext()){
			GroupTreeObjectLast gto = it.next();
			GroupTreeObject parentGto = gto.getParent();
			while (parentGto != null){
				String parentPath = parentGto.getPath();
				Map<String, Object> map =m_pathToID.get(parentPath);
				if(map != null){
					map.remove(agentID);
				}
				parentGto = parentGto.getParent();
			}
			m_IDToPath.remove(agentID);
			gto.getParent().removeElement(gto);
			treeUpdated = true;
		}

		if(treeUpdated) {
			//tree updated save it to file.
			XMLTree xt = new XMLTree();
			Document updated = xt.getXML(m_nodeGroups);
			XMLFactory.writeXml(updated, getNodeGroupXMLFile());
		}
		return treeUpdated;
	}

	public boolean containsNodeGroupOrAgentIDFilter(ForwardPolicy fp){
		return fp.hasType(21) ||
						fp.hasType(26);
	}

	public List<String> getAllOIDs(){
		List<String> list = new LinkedList<String>();
		// Adds one entry per element, nulls included; an element whose tree object lookup throws
		// is logged and skipped.
		Iterator<GroupTreeObject> it = m_nodeGroups.getAllElements().iterator();
		while(it.hasNext()){
			GroupTreeObject gto = it.next();
			try{
				String oid = gto.getTreeObject().getOID();
				list.add(oid);
			}
			catch (Exception e) {
				RTLogger.print(//just no oid
						6, "", e);
			}
		}
		return list;
	}
	@Override
	public GroupTreeObject getNodeGroupTree() {
		return m_nodeGroups;
	}

	public boolean isAgentLinkedToNodeGroupTree(String id) {
		// True only if the agent had a link when the index was last built or edited.
		return m_IDToPath.containsKey(id);
	}

	public Set<String> getAgetIDsLinkedToNodeGroupTree() {
		// Returns a copy, so callers cannot change the index's key set.
		return new HashSet<String>(m_IDToPath.keySet());
	}

}
