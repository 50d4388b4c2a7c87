/*
 * Keeps the server's assignments (a name and type bound to an agent ID or a node-group OID) in
 * memory and in the database, alongside a tree of assignment groups read from and written to an
 * XML file. init loads that tree and all database rows, holding the write lock, into two caches:
 * one by assignment ID and one by owner ID. The add, redeploy and delete methods update both
 * caches and set a numeric lock state on each assignment. They either write the database at once
 * or queue the changes in an AsnDbUpdate that the caller saves, and they call the policy or binary
 * repositories unless deployment is suppressed. Assignments of type "pga" stand for a group in the
 * tree and expand to that group's members, and the delayed methods later replay pending lock
 * states through processTriggerDeploymentAction and triggerAllDeployments.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.Assignment;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.pg.IAssignmentTree;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapMap;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;

/**
 * The two caches are kept in step: each add method puts into both and each removal method removes
 * from both.
 */
public class SAssignmentRepository implements IAssignmentTree  {
	/**
	 * Name of the root's child that holds all assignment groups; readXML makes sure its type is
	 * "toplevel".
	 */
	public static final String ASSIGNMENTS = "Assignments";
	/**
	 * Special agent ID, compared case-insensitively, that turns an add into a redeploy on every
	 * agent already holding the assignment.
	 */
	public static final String REDEPLOY = "REDEPLOY";
	public static final String POLICIES_DIR = "policies";
	public static final String ASSIGNMENTGROUP_XML = "assignmentGroups.xml";
	
	private final ServerEngine serverEngine;
	/**
	 * Stays null until init runs, and the test constructor never runs it.
	 */
	public String m_policyDirectory=null;
		
	/**
	 * Replaced by readXML on every init; callers of getAsnTree receive this live object.
	 */
	private GroupTreeObject m_treeRoot=null; 
	/**
	 * Final because init refreshes its contents in place instead of swapping the map.
	 */
	private final Map<String, Assignment> m_assignmentsStored = new ConcurrentHashMap<String, Assignment>();
	// key= agentID
	private final ConcurrentHashMapMap<String, Assignment> m_assignmentsByAgentID = new ConcurrentHashMapMap<String, Assignment>();
	private String m_asnGroupFile;
	/**
	 * Taken by init, getAsnTree, saveTree and unlinkAll; the add and delete methods do not take it
	 * and rely on the concurrent maps instead.
	 */
	private final ReentrantReadWriteLock m_lock=new ReentrantReadWriteLock();
		
/**
 * With isTest true, no file or database access happens, so the paths, the tree and both caches
 * stay empty or null.
 */
public SAssignmentRepository(boolean isTest) {
	serverEngine=ServerEngine.getInstance();
	if (!isTest) init();
}

// LOAD XML DATA
private void readXML() {		
	XMLTree m_xmlTools = new XMLTree();
	try {
		// A missing or unreadable file is not an error: a minimal tree is built in the else branch
		// and written out.
		String asnGroupsFile=getAssignmentGroupsFile();
		File pf=new File(asnGroupsFile);
		if (pf.exists() && pf.canRead()) {
			try (FileInputStream fio = new FileInputStream(asnGroupsFile)) {
				m_treeRoot = m_xmlTools.parseXML(fio, false);
			}
			// Repairs an older file whose Assignments node has another type and saves it at once;
			// a tree without an Assignments child makes this call fail, and the catch below
			// rethrows that.
			if (!m_treeRoot.getFirstChild(ASSIGNMENTS).getTreeObject().getType().equals("toplevel")) {
				m_treeRoot.getFirstChild(ASSIGNMENTS).getTreeObject().setType("toplevel");
				saveTree();
			}

			
		} else {
			RTLogger.print(1, "SAR001 Required file: " + getAssignmentGroupsFile() + " not found. Creating new.");
			m_treeRoot = new GroupTreeObject(new TreeObject("root", "", null));
			GroupTreeObject Assignments = new GroupTreeObject(new TreeObject(ASSIGNMENTS, "toplevel", null));
			m_treeRoot.addElement(Assignments);
			
		
			// readXML runs while init holds the write lock, and saveTree takes it again; this
			// works because ReentrantReadWriteLock lets the owning thread reacquire it.
			saveTree();
		}
		
	} catch(Exception e) {
		// Any parse, I/O or tree failure aborts init with an unchecked exception; the caches are
		// untouched because the database load comes after readXML.
		RTLogger.print(2, "Policy groups tree failed to be initialized");
		throw new RuntimeException(e);
	}	
}

private void initPoliciesDirectory() {
	// Example: a main dir of /data gives /data/srv/policies, and the group file becomes
	// /data/srv/policies/assignmentGroups.xml.
	m_policyDirectory=serverEngine.getMainDir()+File.separator+"srv"+File.separator+POLICIES_DIR;
	m_asnGroupFile=m_policyDirectory+File.separator+ASSIGNMENTGROUP_XML;
}

/**
 * Can be called again to reload; the whole reload runs under the write lock.
 */
public void init() {
	m_lock.writeLock().lock();
	try {
	
		initPoliciesDirectory();
		// Rows are first collected into temporary maps, so a failing loadAssignments leaves the
		// live caches as they were.
		Map<String, Assignment> tempAssignmentsStored = new HashMap<String, Assignment>();
		HashMapMap<String, Assignment> tempAssignmentsByAgentID = new HashMapMap<String, Assignment>();
		readXML();
		
		GroupTreeObject ASNROOT = m_treeRoot.getFirstChild(ASSIGNMENTS);		
		List<Assignment> list = serverEngine.getDB().loadAssignments();		
			for (Assignment el : list) {
				// Only "pga" rows need a matching node in the tree; every row, whatever its type,
				// goes into both temporary maps.
				if (el.getType().equals("pga")) {
					// makes sure the assignment group node exists in the tree
					@SuppressWarnings("unused")
					GroupTreeObject t = ASNROOT.getChild(el.getName(), el.getType());
				}
				// If two rows share an ID, the later one wins; an agent with several rows gets
				// them all under its key.
				tempAssignmentsStored.put(el.getID(), el);
				tempAssignmentsByAgentID.putV(el.getAgentID(), el);
			}
			// we refresh (retain and putAll) the current cache in order to maintain the same hash map reference
			m_assignmentsStored.keySet().retainAll(tempAssignmentsStored.keySet());
			m_assignmentsStored.putAll(tempAssignmentsStored);
						
			// The same retain-then-put refresh, keyed by owner ID, so owners with no rows left
			// disappear.
			m_assignmentsByAgentID.keySet().retainAll(tempAssignmentsByAgentID.keySet());
			m_assignmentsByAgentID.putAll(tempAssignmentsByAgentID);
			
		
	} finally {
		m_lock.writeLock().unlock();
	}
}

/**
 * Returns null until initPoliciesDirectory has run.
 */
public String getAssignmentGroupsFile() {
	return m_asnGroupFile;	
}

@Override
public GroupTreeObject getAsnTree() {
	m_lock.readLock().lock();
	try {
		return m_treeRoot;
	} finally {
		m_lock.readLock().unlock();
	}
}

/**
 * Writes the whole tree: the current file is handed to BkpFile.backup first and then overwritten.
 * The write lock keeps a concurrent init from swapping the root in the middle.
 */
public void saveTree() {
	m_lock.writeLock().lock();
	try {
		XMLTree xmlTools = new XMLTree();
		Document doc = xmlTools.getXML(m_treeRoot);
		BkpFile.backup(getAssignmentGroupsFile());
		XMLFactory.writeXml(doc, getAssignmentGroupsFile());
	} finally {
		m_lock.writeLock().unlock();
	}
}


/**
 * Returns a fresh HashMap in both branches, so callers may change it without touching the cache;
 * an owner with no entry gets an empty map, never null.
 */
public Map<Assignment, Object> getAssignments(String agentID) {
		Map<Assignment, Object> all = m_assignmentsByAgentID.getHashMap(agentID);
		if(all == null) {
			return new HashMap<Assignment, Object>();	
		} else {
			return new HashMap<Assignment, Object>(all);
		}
}

/**
 * Snapshot list; later cache changes do not show up in it.
 */
public List<Assignment> getAssignments() {
	return new ArrayList<>(m_assignmentsStored.values());
}

/**
 * Gathers the assignments held by every node group the agent belongs to. Paths not found in the
 * node-group tree, or nodes without an OID, are skipped; an assignment reached through two groups
 * is kept once, because the result is keyed by the assignment.
 */
public Map<Assignment, Object> getAssignmentsByNodeGroups(String agentID) {
	Map<Assignment, Object> all = new HashMap<Assignment, Object>();
	List<String> pathes = NodeGroupRepository.getInstance().getNodeGroupPathes(agentID);
	for (String ngPath : pathes) {
		GroupTreeObject ng = NodeGroupRepository.getInstance().getNodeGroupTree().searchPath(ngPath, "");
		if (ng!=null && ng.getTreeObject()!=null && ng.getTreeObject().getOID()!=null) {
		Map<Assignment, Object> mapNG = getAssignments(ng.getTreeObject().getOID());
			if (mapNG!=null) {
				all.putAll(mapNG);
			}
		}
	}
	return all;
}
	
/**
 * Linear scan over every owner's assignments; matches on name and type only, so one result per
 * agent or node group holding it.
 */
public ArrayList<Assignment> getAssignments(String name, String type) {
	ArrayList<Assignment> all=new ArrayList<Assignment>();
	for (String id : m_assignmentsStored.keySet()) {
		Assignment a = m_assignmentsStored.get(id);
		if (name.equals(a.getName()) && type.equals(a.getType()))
			all.add(a);
	}
	return all;
}

public Assignment getAssignment(String asnID) {
	return m_assignmentsStored.get(asnID);
}

/**
 * Returns the first of the owner's assignments with this name and type, or null if there is none.
 */
public Assignment getAssignment(String agentID, String name, String type) {
	Assignment result=null;
	for(Iterator<Assignment> it=m_assignmentsByAgentID.iterator(agentID); it.hasNext();) {
		Assignment as = it.next();
		if(as.getName().equals(name) && as.getType().equals(type)) {
			result=as;
			break;
		}
	}
	return result; 
}

/*
 * This method will create a copy to filter the accessible assignments for a specific user
 *  
 */
public Map<String, Assignment> getLocalAssignmentsVisible(String user) { 
	
	// Tree lookups are cached by group name, so each pga name is searched in the tree at most once
	// per call.
	Map<String, List<GroupTreeObjectLast>> cache = new HashMap<String, List<GroupTreeObjectLast>>(); 
	// Removals go to this copy while the loop walks the original map, so removing entries never
	// disturbs the iteration.
	Map<String, Assignment> to_send = new HashMap<String, Assignment>(m_assignmentsStored);
	GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
	for(Map.Entry<String, Assignment> en:m_assignmentsStored.entrySet()) {
		Assignment value = en.getValue();
		// Agents are hidden only when a user is given and node-group filtering is switched on for
		// that user.
		if (user!=null && UserManager.getInstance().isUserNodeGroupFiltered(user) && !UserManager.getInstance().isAgentVisible(user, value.getAgentID(), nodeGroups)) {
			to_send.remove(en.getKey());
			continue;
		}
		String type = value.getType();
		// For a pga assignment, group members that the same agent also holds directly are dropped
		// from the result so the group entry stands for them. Example: agent A holds pga "G"
		// containing mon "M", and also mon "M" at lock 0, so "M" is dropped; at lock 1 it would
		// stay visible.
		if(type.equals("pga")) {
			String agentID = value.getAgentID();
			List<GroupTreeObjectLast> list = cache.get(value.getName());
			if(list == null) {
				GroupTreeObject asnGrp = getAsnTree().findFirstGroup(value.getName(), type);
				if (asnGrp == null) {
					// A group missing from the tree is cached as an empty list, so it is not
					// searched for again.
					list = new ArrayList<GroupTreeObjectLast>();					
				} else {
					list = asnGrp.getAllGTOLs();
				}
				cache.put(value.getName(), list);
			}
		
			for (GroupTreeObjectLast policyOrbinary: list) {				
				Assignment polORbin = getAssignment(agentID, policyOrbinary.getName(), policyOrbinary.getType());
				// we remove them only if they are in lock=0, which means that they are 
				// at least deployed
				if (polORbin != null && polORbin.getLock()==0) {
					to_send.remove(polORbin.getID());
				}
			}
		}
	}
	return to_send;

}

/**
 * Batch add: every database change goes into adu, and nothing is written until the caller saves
 * it.
 */
public void addAssignment(AsnDbUpdate adu, String agentID, String policyName, String login, String type, boolean dontDeploy) {
	// redeploy on ALL
	if(agentID.equalsIgnoreCase(REDEPLOY)) {
		if(type.equals("pga")) {
			// acList holds the cards of visible agents that already hold this pga; each group
			// member is then redeployed for exactly those agents.
			List<AgentCard> acList=redeployAssigned(adu, policyName, type, login, dontDeploy);			
			GroupTreeObject asnGrp = getAsnTree().findFirstGroup(policyName, type);
			List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
				
			for (GroupTreeObjectLast policyOrbinary: list) {				
				redeployForAgents(adu, acList, policyOrbinary.getName(), policyOrbinary.getTreeObject().getType(), login, dontDeploy);
			}
		} else {
			redeployAssigned(adu, policyName, type, login, dontDeploy);
		}
		
	} else {
		
		// A pga add first adds one assignment per group member for this agent, each checked by
		// isAssignmentAllowed on its own, and then the group assignment itself.
		if(type.equals("pga")) {
			GroupTreeObject asnGrp = getAsnTree().findFirstGroup(policyName, type);
			List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
			
			for (GroupTreeObjectLast policyOrbinary: list) {
				Assignment asSub = Assignment.getInstance(agentID, policyOrbinary.getName(), login, policyOrbinary.getTreeObject().getType());
				addAssignmentBatch(adu, asSub, dontDeploy);
			}
		}
	
		Assignment as = Assignment.getInstance(agentID, policyName, login, type);
		addAssignmentBatch(adu, as, dontDeploy);
		
	}

}

/**
 * Records assignments directly as deployed (lock 0) without calling the policy or binary
 * repositories; REDEPLOY does nothing here.
 */
public void setAssignmentDeployedVirtual(AsnDbUpdate adu, String agentID, String name, String login, String type) {
	if(!agentID.equalsIgnoreCase(REDEPLOY)) {
		// If a parent node group already holds the same name and type, the whole call is dropped,
		// group members included.
		if(isAssignedToNodeGroup(Assignment.getInstance(agentID, name, login, type))) {
			RTLogger.print(3, "Assignment dropped because Parent NodeGroup Assignment here. ID: "+agentID+" name="+name+" type="+type);
			return;
		} 
		if(type.equals("pga")) {
			GroupTreeObject asnGrp = getAsnTree().findFirstGroup(name, type);
			List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
			
			for (GroupTreeObjectLast policyOrbinary: list) {
				Assignment asSub = Assignment.getInstance(agentID, policyOrbinary.getName(), login, policyOrbinary.getTreeObject().getType());
				addAssignmentAsDeployed(adu, asSub);
			}
		}
	
		Assignment as = Assignment.getInstance(agentID, name, login, type);
		addAssignmentAsDeployed(adu, as);
		
	}


}

/**
 * Writes to the database at once. A new assignment is cached and saved with lock 1; an existing
 * one has its cached instance set to lock 2 with a new time.
 */
public void addAssignment(Assignment as, boolean dontDeploy) {
	String agentID=as.getAgentID();
	String name=as.getName();
	String type=as.getType();
	// isAssignmentAllowed returns true when the assignment must be dropped, which is why its
	// result is named skip.
	boolean skip = isAssignmentAllowed(as);
	if (skip)
		return;
	if (!isAssigned(agentID, name, type)) { 
		m_assignmentsStored.put(as.getID(), as);
		m_assignmentsByAgentID.putV(agentID, as);
		String user=as.getUser();
		as.setLock(1);		
		serverEngine.getDB().saveAssignment(as.getID(), agentID, name, user, type, 1);
	} else {
		// From here on, the cached instance replaces the argument, so the deploy calls below use
		// the stored user.
		as=getAssignment(agentID, name, type);
		as.setLock(2);
		as.setUtime(System.currentTimeMillis());
		serverEngine.getDB().updateAssignment(as.getID(), as.getName(), as.getUser(), as.getLock(), as.getUtime());
	}		
	if (!dontDeploy) {
		SPolicyRepository spr = serverEngine.getPolicyRepository();
		// Types other than the four cases do nothing; type cannot be null here, because null or
		// empty types were already skipped.
		switch(type) {
			case "msg":
				spr._assignMessagePolicy(name, agentID, as.getUser());
				break;
			case "mon":
				spr._assignMonitorPolicy(name, agentID, as.getUser());
				break;
			case "pkg":
				serverEngine.getBinariesRepository().assignBinaryPackage(name, agentID);
				break;
			case "pga":
				// pga has nothing to push to an agent, so it is marked deployed (lock 0) at once.
				as.setLock(0);
				serverEngine.getDB().updateAssignment(as.getID(), as.getName(), as.getUser(), as.getLock(), as.getUtime());
				break;
		}
	}
	
}

// batch variant: the database changes are collected in the AsnDbUpdate
private void addAssignmentBatch(AsnDbUpdate adu, Assignment as, boolean dontDeploy) {
	String agentID=as.getAgentID();
	String name=as.getName();
	String type=as.getType();
	boolean skip = isAssignmentAllowed(as);
	if (skip)
		return;
	if (!isAssigned(agentID, name, type)) { 
		m_assignmentsStored.put(as.getID(), as);
		m_assignmentsByAgentID.putV(agentID, as);
		as.setLock(1);
		adu.addToCreate(as);
	} else {
		as=getAssignment(agentID, name, type);
		if (as.getLock()!=2) {
			as.setLock(2);
			as.setUtime(System.currentTimeMillis());
			adu.addToUpdate(as);
		
		}
	}		
	if (!dontDeploy) {
		SPolicyRepository spr = serverEngine.getPolicyRepository();
		switch(type) {
			case "msg":
				spr._assignMessagePolicy(name, agentID, as.getUser());
				break;
			case "mon":
				spr._assignMonitorPolicy(name, agentID, as.getUser());
				break;
			case "pkg":
				serverEngine.getBinariesRepository().assignBinaryPackage(name, agentID);
				break;
			case "pga":
				// we clean the assignment here, only if 
				// it is different from lock=2
				if (as.getLock()!=2) {
					as.setLock(0);
					adu.addToUpdate(as);
				}
				break;
		}
	}
}

/**
 * Returns true (drop) for a null or empty type, for a name and type already held by a parent node
 * group, or for an ID that is not 32 characters long and has no local agent card. 32-character
 * IDs, which deleteAssignment treats as node groups, skip the agent-card check.
 */
private boolean isAssignmentAllowed(Assignment as) {
	boolean skip=false;
	if (as.getType() == null || as.getType().equals("")) {
		skip=true;					
	} else  if(isAssignedToNodeGroup(as)) {
		RTLogger.print(3, "Assignment dropped because Parent NodeGroup Assignment here. AgentID: "+as.getAgentID()+" name="+as.getName()+" type="+as.getType());
		skip=true;
	} else if (as.getAgentID().length() != 32) {
		AgentCard ac = serverEngine.getAgentRepository().getLocalAgentCard(as.getAgentID(), false);
		if (ac == null) {
			skip=true;				
		}					
	}
	return skip;
}

// batch variant that stores the assignment directly as deployed (lock=0)
private void addAssignmentAsDeployed(AsnDbUpdate adu, Assignment as) {
	String agentID=as.getAgentID();
	String name=as.getName();
	String type=as.getType();
	boolean skip = isAssignmentAllowed(as);
	if (skip)
		return;
	if (!isAssigned(agentID, name, type)) { 
		m_assignmentsStored.put(as.getID(), as);
		m_assignmentsByAgentID.putV(agentID, as);
		as.getUser();
		as.setLock(0);
		adu.addToCreate(as);
	} else {
		as=getAssignment(agentID, name, type);
		if (as.getLock()!=0) {
			as.setLock(0);
			as.setUtime(System.currentTimeMillis());
			adu.addToUpdate(as);
		}
	}			

}

/**
 * Removes every link with this name and type from its parent and returns how many there were;
 * saving the tree is left to saveTree.
 */
public int unlinkAll(String name, String type) {
	m_lock.readLock().lock();
	try {
	int found = 0;
	List<GroupTreeObjectLast> elements = m_treeRoot.findLinksByName(name, type);
	for (GroupTreeObjectLast toDelete : elements) {
		toDelete.getParent().removeElement(toDelete);
		found++;
	}	
	
	return found;
	} finally {
		m_lock.readLock().unlock();
	}
}

/*
 * Removes the assignment of the given name and type from an agent or,
 * for a 32 character ID, from a node group.
 */
public boolean deleteAssignment(AsnDbUpdate adu, String user, String name, String type, String agentID, boolean dontUndeploy) {
	boolean isFound=false;
	// For a non-group assignment on an agent, deletion stops here when another pga assignment of
	// that agent, not being removed, still contains it.
	if (!type.equals("pga") && agentID.length()!=32 && checkOtherASNGroups(name, type, agentID))
		return true;
		
	Assignment asn = getAssignment(agentID, name, type);  
	// Deleting a pga from a node group also queues deletion of the direct copies of that pga on
	// each agent associated with the group.
	if (agentID.length() == 32) {
		if("pga".equals(type)) {
				ArrayList<String> listOfAgentIDs = NodeGroupRepository.getInstance().getAssociatedAgentIDsByNGOID(agentID);
				for (String id : listOfAgentIDs) {
	 				Assignment asnAgentDirect = getAssignment(id, name, type);
					if(asnAgentDirect != null) {
						adu.addToDelete(asnAgentDirect.getID());
						cleanAssignmentFromMemory(asnAgentDirect);
					}
				}
			}
	} else {
		// An agent unknown locally cannot undeploy anything, so its assignment is deleted from the
		// database and memory at once and false is returned.
		AgentCard ac = serverEngine.getAgentRepository().getLocalAgentCard(agentID, false);		
		if (ac == null) {
			setUndeployed(agentID, name, type);
			return false;
		}
	}	
	if (!dontUndeploy) {
		if(asn != null) {
			isFound=true;
			// pga assignments are removed at once; other types are kept with lock 3 and a new time
			// until the undeploy is confirmed.
			if (type.equals("pga")) {
				adu.addToDelete(asn.getID());
				cleanAssignmentFromMemory(asn);
			} else {
				asn.setLock(3);
				asn.setUtime(System.currentTimeMillis());
				if (asn.getLock()==4) {
					adu.addToDelete(asn.getID());
					cleanAssignmentFromMemory(asn);
				} else {
					adu.addToUpdate(asn);
				}
			}
			// we trigger the undeployment if there is an assignment already
			triggerUndeployAssignment(asn);
		} else {
			// With no cached assignment, the deassign calls are still made by name; pga has
			// nothing to deassign.
			SPolicyRepository spr = serverEngine.getPolicyRepository();
			switch(type) {
				case "msg":
					spr._deassignMessagePolicy(name, agentID);
					break;
				case "mon":
					spr._deassignMonitorPolicy(name, agentID);
					break;
				case "pkg":
					serverEngine.getBinariesRepository().deassignBinaryPackage(name, agentID);
					break;
				case "pga":
					break;
			}
		}
	} else {
		// With undeploy suppressed, the state is only marked as lock 3 and queued; no repository
		// is called.
		if (asn != null) {
			if (type.equals("pga")) {
				isFound=true;
			}
			asn.setLock(3);
			asn.setUtime(System.currentTimeMillis());
			if (asn.getLock()==4) {
				adu.addToDelete(asn.getID());
				cleanAssignmentFromMemory(asn);
			} else {
				adu.addToUpdate(asn);
			}	
		}		
	}
	return isFound;
}

//Tool for deleteAssignment
public boolean checkOtherASNGroups(String name, String type, String agentID) {
	// check  ASN on dropped AgentID pointless if there is duplicated assignment from another path.
	for(Iterator<Assignment> itF=m_assignmentsByAgentID.iterator(agentID); itF.hasNext();) {
		Assignment asn = itF.next();
		if (asn.getType().equals("pga")){
			// search for identical name assignments on other paths
			GroupTreeObject asnGTO = m_treeRoot.findFirstGroup(asn.getName(), "pga");
			if (asnGTO!=null && asnGTO.findElement(name, type)!=null) {
				if (asn.getLock()<3)
					return true;
			}
		}
	}
	return false;
}

/**
 * Only the deassign side for each type; pga has no deployed content.
 */
private void triggerUndeployAssignment(Assignment as) {
	SPolicyRepository spr = serverEngine.getPolicyRepository();
	switch(as.getType()) {
		case "msg":
			spr._deassignMessagePolicy(as.getName(), as.getAgentID());
			break;
		case "mon":
			spr._deassignMonitorPolicy(as.getName(), as.getAgentID());
			break;
		case "pkg":
			serverEngine.getBinariesRepository().deassignBinaryPackage(as.getName(), as.getAgentID());
			break;
		case "pga":
			break;
	}
}


/**
 * Deletes the database row first, then both cache entries.
 */
private void cleanAssignmentInMemoryAndDB(Assignment as) {
	serverEngine.getDB().deleteAssignment(as.getID());	
	cleanAssignmentFromMemory(as);
}

/**
 * The owner's key stays in the per-agent cache even when its map becomes empty.
 */
private void cleanAssignmentFromMemory(Assignment as) {
	m_assignmentsStored.remove(as.getID());
	Map<Assignment, Object> map = m_assignmentsByAgentID.getHashMap(as.getAgentID());
	if (map!=null)
		map.remove(as);
}

/* Deletes the assignment from all agents visible to the user.
 * Returns the agents having the assignment.
 */

public List<String> deleteAssignment(AsnDbUpdate adu, String user, String name, String type, boolean dontUndeploy) {
	// The returned list holds every owner of the assignment, including those not visible to the
	// user, which are left unchanged.
	List<String> agents = getAgentsAssigned(name, type);
	for (String agentID : agents) {
		if (UserManager.getInstance().isAgentVisible(user, agentID)) {
			deleteAssignment(adu, user, name, type, agentID, dontUndeploy);
		}
	}
	return agents;
}

/**
 * Clears the agent from both caches only; its database rows are not touched here.
 */
public void deleteAgent(String agentID) {
	for(Iterator<Assignment> it=m_assignmentsByAgentID.iterator(agentID); it.hasNext();) {
		Assignment asn = it.next();
		if (asn!=null)
			m_assignmentsStored.remove(asn.getID());
	}
	m_assignmentsByAgentID.remove(agentID);
}

/**
 * Returns owner keys from the per-agent cache, so node-group OIDs can appear alongside agent IDs.
 */
public List<String> getAgentsAssigned(String asName, String type) {
	List<String> al=new LinkedList<String>();
	for (String agentID : m_assignmentsByAgentID.keySet()) {
		if (isAssigned(agentID, asName, type)){
			al.add(agentID);
		}
	}
	return al;
}

/**
 * Linear scan of the owner's assignments comparing name and type; this check is what stops an add
 * from creating a second copy.
 */
public boolean isAssigned(String agentID, String name, String type) {
	boolean isFound=false;
	for(Iterator<Assignment> it=m_assignmentsByAgentID.iterator(agentID); it.hasNext();) {
		Assignment as = it.next();
		if (as.getName().equals(name) && as.getType().equals(type)) {
			isFound=true;
			break;
		}
	}
	
	return isFound;
}

/**
 * Each matching assignment on a locally known, visible agent gets the same timestamp and the new
 * user, and is queued. Its agent card goes into the result whether or not deployment is
 * suppressed.
 */
public List<AgentCard> redeployAssigned(AsnDbUpdate adu, String name, String type, String user, boolean dontDeploy) {
	long time = System.currentTimeMillis();
	List<AgentCard> impacted=new ArrayList<AgentCard>();
			
	for (String id : m_assignmentsStored.keySet()) {
		Assignment as = m_assignmentsStored.get(id);
		AgentCard ac = serverEngine.getAgentRepository().getLocalAgentCard(as.getAgentID(), false);
		if (ac != null && UserManager.getInstance().isAgentVisible(user, ac.getAgentID())) {
			if (as.getName().equals(name) && as.getType().equals(type)) {
				if (!dontDeploy) {
					SPolicyRepository spr = serverEngine.getPolicyRepository();
					impacted.add(ac);
					switch(type) {
						case "msg":
							spr._assignMessagePolicy(name, as.getAgentID(), as.getUser());
							break;
						case "mon":
							spr._assignMonitorPolicy(name, as.getAgentID(), as.getUser());
							break;
						case "pkg":
							serverEngine.getBinariesRepository().assignBinaryPackage(name, as.getAgentID());
							break;
						case "pga":
							break;				
					}
				} else {
					impacted.add(ac);
				}
				// pga assignments keep their current lock; other types are marked lock 2 unless
				// they already are.
				if(!"pga".equals(type) && as.getLock() != 2) {
					as.setLock(2);
					
				} 
				as.setUtime(time);
				as.setUser(user);	
				adu.addToUpdate(as); 
			}
		}
	}
	return impacted;	
}

/**
 * pga is skipped completely by the continue, including the lock update. When deploying, an agent
 * without the assignment gets a new instance built so the update can still be queued.
 */
protected void redeployForAgents(AsnDbUpdate adu, List<AgentCard> acList, String name, String type, String user, boolean dontDeploy) {
	for (AgentCard ac : acList) {
		if (ac != null && UserManager.getInstance().isAgentVisible(user, ac.getAgentID())) {
			Assignment as = getAssignment(ac.getAgentID(), name, type);
			if (!dontDeploy) {
				SPolicyRepository spr = serverEngine.getPolicyRepository();
				switch(type) {
				case "msg":
					spr._assignMessagePolicy(name, ac.getAgentID(), user);
					break;
				case "mon":
					spr._assignMonitorPolicy(name, ac.getAgentID(), user);
					break;
				case "pga":
					continue;
				case "pkg":
					serverEngine.getBinariesRepository().assignBinaryPackage(name, ac.getAgentID());
					break;
				}	
				if (as == null)
					as=Assignment.getInstance(ac.getAgentID(), name, user, type); 
			}
			if(as != null && !type.equals("pga") && as.getLock() != 2) {
				as.setLock(2);
				as.setUtime(System.currentTimeMillis());
				as.setUser(user);	
				adu.addToUpdate(as); 
			}
		}
	}
}

/**
 * The database is updated before the in-memory name, so if the update throws, the cached name
 * stays old; the group tree is not renamed here.
 */
public void renameAssignment(String oldName, String newName, String user, String type) {
	for (String id : m_assignmentsStored.keySet()) {
		Assignment as = m_assignmentsStored.get(id);
		if (as.getName().equals(oldName) && as.getType().equals(type)) {
			as.setUtime(System.currentTimeMillis());

			serverEngine.getDB().updateAssignment(as.getID(), newName, user, as.getLock(), as.getUtime());
			as.setName(newName);			
			RTLogger.print(5, "Assignment renamed: old="+oldName+" new="+newName);
		}
	}
}

/**
 * Triggers all binary and policy deployments asynchronously
 * on the server thread pool.
 */
public synchronized void triggerAllDeployments() {
	ServerThreadPool.getInstance().submit(() -> {
		try {
			serverEngine.getBinariesRepository()._triggerAllDeployments();
			serverEngine.getPolicyRepository()._triggerAllDeployments();
		} catch (Throwable e) {
			RTLogger.print(2, "TriggerAllDeployments", e);
		}		
	});
}

/**
 * Marks the input assignment as freshly uploaded
 */
public void setUploaded(String agentID, String name, String type) {
	// Sets lock 0 with a new time and writes it to the database at once; an unknown assignment is
	// ignored.
	Assignment as = getAssignment(agentID, name, type);
	setUploaded(as);
}

private void setUploaded(Assignment as) {
	if (as!=null) {
		as.setLock(0);
		as.setUtime(System.currentTimeMillis());
		serverEngine.getDB().updateAssignment(as.getID(), as.getName(), as.getUser(), as.getLock(), as.getUtime());
	}
}

/**
 * Marks the input assignment as removed and deletes it also from the database 
 */
public void setUndeployed(String agentID, String name, String type) {
	// Removes the assignment from the database and from both caches; an unknown one is ignored.
	Assignment as = getAssignment(agentID, name, type);
	if (as!=null)
		cleanAssignmentInMemoryAndDB(as);
}

/**
 * Lock 1 and 4 assignments are removed entirely, lock 2 and 3 are reset to 0, and lock 0 is
 * returned as found but left unchanged. All changes are saved in one batch at the end.
 */
public List<Assignment> cancelDelayed(List<String> assignmentIDs, String user) {
	List<Assignment> foundAndCanceled = new LinkedList<Assignment>();
	AsnDbUpdate adu=new AsnDbUpdate();
	for (String assignmentID : assignmentIDs) {
		Assignment a = m_assignmentsStored.get(assignmentID);		
		if (a!=null) {
			foundAndCanceled.add(a);
			switch(a.getLock()) {
				case 1:
				case 4:
					cleanAssignmentFromMemory(a);
					adu.addToDelete(a.getID());
					break;
				case 2:
				case 3:
					if (a.getLock()!=0) {
						a.setLock(0);
						a.setUtime(System.currentTimeMillis());
						adu.addToUpdate(a);
					}
					break;
			}	
			
		}
	}

	adu.saveDB(serverEngine);
	return foundAndCanceled;
}

public List<Assignment> triggerDelayed(List<String> asnIDs) {
	List<Assignment> foundAndTriggered = new LinkedList<Assignment>();
	for (String id : asnIDs) {
		// could be a Multi-Key made of name and type instead of an assignment ID
		int SEP=id.indexOf('\u25BA');
		if (SEP != -1) {
			String name=id.substring(0, SEP);
			int SEP2=id.indexOf('\u25BA', SEP+1);
			int tl=id.length();
			if (SEP2 != -1) {
				tl=SEP2;
			}
			String type=id.substring(SEP+1, tl);
			List<Assignment> list = getAssignments(name, type);
			for (Assignment asn : list) {
				if (asn!=null) {					
					processTriggerDeploymentAction(asn);
					foundAndTriggered.add(asn);
				}
			}
		} else {
			Assignment asn = getAssignment(id);
			if (asn!=null) {
				processTriggerDeploymentAction(asn);
				foundAndTriggered.add(asn);
			}
		}
	}
	// Called once after all keys, even when nothing was found.
	triggerAllDeployments();
	// on NotFound don't do nothing
	return foundAndTriggered;
}

/**
 * Every assignment of the agent is listed, including those at lock 0, which
 * processTriggerDeploymentAction leaves alone.
 */
public List<Assignment> triggerDelayed4Agent(String agentID_IN) {
	List<Assignment> foundAndTroggered = new LinkedList<Assignment>();
	Map<Assignment, Object> asnList = getAssignments(agentID_IN);
	for(Assignment a : asnList.keySet()) {
		processTriggerDeploymentAction(a);
		foundAndTroggered.add(a);
	}
	triggerAllDeployments();
	return foundAndTroggered;
}

/**
 * Replays a pending state: lock 0 is ignored; for msg, mon and pkg, lock 1 or 2 assigns and lock 3
 * deassigns, while other values do nothing. For pga, any lock below 3 becomes uploaded (lock 0)
 * and any higher lock deletes the assignment.
 */
private void processTriggerDeploymentAction(Assignment a) {
	String agentID = a.getAgentID();
	if (a.getLock() > 0) {
		long time = a.getUtime();
		if (time == 0)
			time = a.getFtime();
		switch(a.getType()) {
			case "msg":
				
				if (a.getLock() == 1 || a.getLock() == 2)
					serverEngine.getPolicyRepository()._assignMessagePolicy(a.getName(), agentID, a.getUser());
				else if(a.getLock() == 3) 
					serverEngine.getPolicyRepository()._deassignMessagePolicy(a.getName(), agentID);
			
				break;
			case "mon":
				
				if (a.getLock() == 1 || a.getLock() == 2)
					serverEngine.getPolicyRepository()._assignMonitorPolicy(a.getName(), agentID, a.getUser());								
				else if(a.getLock() == 3) { 
					serverEngine.getPolicyRepository()._deassignMonitorPolicy(a.getName(), agentID);
				}
				break;
			case "pga":
				
				if (a.getLock() < 3) {
					serverEngine.getAssignmentRepository().setUploaded(
							agentID, a.getName(), a.getType());	
				} else {
					serverEngine.getAssignmentRepository().
							setUndeployed(agentID, a.getName(), a.getType());
				}
				break;
			case "pkg":
				
				if (a.getLock() == 1 || a.getLock() == 2)
					serverEngine.getBinariesRepository().assignBinaryPackage(a.getName(), agentID);
				else if(a.getLock() == 3) {
					serverEngine.getBinariesRepository().deassignBinaryPackage(a.getName(), agentID);
				}
				break;
		}
	}
}

/**
 * check if the assignment already exist on one or on nested nodegroups
 * 
 */
public boolean isAssignedToNodeGroup(Assignment asn) {
	// Matches on name and type against each parent node-group OID of the owner. Example: agent A
	// sits in a group with OID X, and X holds mon "M", so mon "M" for A returns true; a null
	// assignment or one with no parent groups returns false.
	if(asn != null) {
		String agentid = asn.getAgentID();
		List<String> parentNodeGroupOIDs = NodeGroupRepository.getInstance().getNodeGroupOIDs(agentid);
		if(parentNodeGroupOIDs.size() == 0) 
			return false;
		for (String ngOID : parentNodeGroupOIDs) {
			Map<Assignment, Object> asns = m_assignmentsByAgentID.getHashMap(ngOID);
			if(asns != null) {
				for (Assignment asnbyNG : asns.keySet()) {
					if(asn.getType().equals(asnbyNG.getType()) && asn.getName().equals(asnbyNG.getName())) {
						return true;
					}
				}
			}
		}
	}
	return false;
}


/**
 * Collects the local visible assignments together with the assignments
 * of the online slave servers.
 */
public Map<String, Assignment> getAllAssignments_AlsoSlaves(String user, ConcurrentHashMapMap<String, Assignment> perAgentIDMap) {
	// Local visible assignments are taken first, and a slave entry with an ID already present is
	// ignored, so local entries win over slaves, and an earlier slave wins over a later one.
	Map<String,Assignment> assignments = new HashMap<String,Assignment>(getLocalAssignmentsVisible(user));
	
	// GetAllSlave deployments
	for (SlaveServerCard ssc : serverEngine.getSlaves()) {
		// Only online slaves with a scenario below 3 are asked; a slave whose run call returns
		// false adds nothing.
		if (ssc != null 
				&& ssc.getSlaveServerClient() != null 
				&& ssc.getSlaveServerClient().isOnline()
				&& ssc.getScenario() < 3) {
			ServerClient sc=ssc.getServerClientStandAlone();
			if (sc.run("GET_ALL_ASSIGNMENTS", null, (String[]) null)) {
				@SuppressWarnings("unchecked")
				List<Assignment> slaveasn = (List<Assignment>)sc.getResultObject();
				if (slaveasn != null) {
					for (Assignment a : slaveasn) {
						if (assignments.containsKey(a.getID())) continue;
						assignments.put(a.getID(), a);
						// perAgentIDMap receives only the slave assignments that were added, not
						// the local ones.
						if (perAgentIDMap!=null)
							perAgentIDMap.putV(a.getAgentID(), a);
					}
				}
			}
		}
	}
	
	return assignments;
}



}
