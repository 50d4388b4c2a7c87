/*
 * Keeps the client-side views of deployment assignments and polls the server for the deployments
 * that are currently running. processResult takes the full assignment list, skips it when nothing
 * changed, clears every cache and rebuilds three trees: one node per policy group assignment with
 * its agents, one node per agent with its groups and single-deployed items, and one tree by node
 * group. Group assignments are handled first and removed from the list. The policies and binaries
 * they contain are cached per agent, and the remaining policy and binary assignments are classed
 * as single-deployed or covered by a group against that cache. A self-rescheduling JSON request
 * keeps the running-deployments list current and polls faster while any deployment has a state
 * below 15. The lookup methods answer from the caches built by the last rebuild.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScGetJson;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.DeploymentStatus;
import com.britevio.shared.HashCode;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapMap;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class GAssignments {
	
	/**
	 * Label of the per-agent folder that holds single-deployed policies and binaries in the
	 * host-based tree.
	 */
	private static final String SINGLE_DEPLOYED = "Single deployed";
	
	/**
	 * Tree by policy group assignment: each group node holds agent leaves, or folder paths copied
	 * from the agent tree for node-group targets.
	 */
	private GroupTreeObject					m_assignments = new GroupTreeObject(new TreeObject("root",BMUI.type_toplevel,null));
	
	/**
	 * Tree by agent: each agent node holds clones of its assigned groups plus a "Single deployed"
	 * folder.
	 */
	private GroupTreeObject					m_assignmentsHostBased = new GroupTreeObject(new TreeObject("root",BMUI.type_toplevel,null));

	/**
	 * Tree by node group, with paths taken from the agent tree after "/root/_Groups" is rewritten
	 * to "/root".
	 */
	private GroupTreeObject					m_assignmentsNodeGroupBased = new GroupTreeObject(new TreeObject("root",BMUI.type_toplevel,null));
	
	/**
	 * Agent ID to the policy and binary tree objects that reach that agent through a group
	 * assignment, filled by cacheAssignmentChildren and read to decide whether an assignment is
	 * single.
	 */
	private HashMapMap<String, ITreeObject> m_cachedAssignments = new HashMapMap<String, ITreeObject>();

	/**
	 * Policy name to the agent IDs it is assigned to; getRelatedAgents reads the IDs back as the
	 * inner map's keys.
	 */
	private HashMapMap<String, String>		m_cachedPoliciesToAgents = new HashMapMap<String, String>();

	/**
	 * Binary name to agent IDs, keyed and read the same way as the policy cache.
	 */
	private HashMapMap<String, String>		m_cachedBinariesToAgents = new HashMapMap<String, String>();
	
	private Repository						m_rep = null;
	
	/**
	 * The "Assignments" folder of the PolicyManager assignment tree, whose children are the group
	 * templates. It is reset by clearBuffers before every rebuild.
	 */
	private GroupTreeObject					assignmentsTree;

	/** Single deployed policies **/
	private List<Assignment>				m_singlePolicies = new LinkedList<Assignment>();
	
	/** Single deployed binaries **/
	private List<Assignment>				m_singleBinaries = new LinkedList<Assignment>();
	
	/** Assignments with a lock set that are not yet running **/
	private List<Assignment>				m_pendingAssign = new LinkedList<Assignment>();
	
	/** All policy group assignments **/
	private List<Assignment>				m_pgaAssignments = new LinkedList<Assignment>();

	/** A cache for policies tree structure **/
	private GroupTreeObject					m_policyTree = null;
	
	/**
	 * Last parsed content of the running-deployments request. It is cleared and refilled in place,
	 * so the list handed out by getRunningDeployments stays the same object.
	 */
	private LinkedList<DeploymentStatus>	m_deploymentsRunning = new LinkedList<DeploymentStatus>();
	
	/**
	 * Hash of the last JSON text received, used to skip parsing and UI refresh when the response
	 * is unchanged.
	 */
	private HashCode						m_runningDeploymentsHash = new HashCode("");
	
	/**
	 * True while the last changed response held a deployment with a state below 15; it shortens
	 * the poll interval from 10 to 5 seconds.
	 */
	AtomicBoolean 							needQuickRefresh4RunningDC = new AtomicBoolean(false);
	
	/**
	 * Copy of the last list processResult accepted, compared against each new list to skip
	 * unchanged input.
	 */
	private List<Assignment> lastProcessed = new ArrayList<Assignment>();
	
	/**
	 * Set to false for good once the server reports the running-deployments request as
	 * unsupported; polling then stops.
	 */
	private boolean m_isSupported = true;
	
	/** A cache of policy name_type to its path in the policy tree; empty if not found **/
	private Map<String,String> m_policiesGTOLs = new HashMap<String, String>();

	/**
	 * CTOR
	 * @param rep
	 */
	public GAssignments(Repository rep){
		m_rep = rep;
		// The policy tree may still be null here, so addSinglePolicyToAgent fetches it again when
		// needed.
		m_policyTree = PolicyManager.getInstance().getPolicyTree();
	}

	/** Get a top holder for all Node groups **/
	public  GroupTreeObject getAllNodeGroupsRoot() {
		return m_assignmentsNodeGroupBased;
	}

	/** Get a top holder for all agents **/
	public  GroupTreeObject getAllAgentsRoot() {
		return m_assignmentsHostBased;
	}

	/** Get the top holder for all Assignment objects **/
	public  GroupTreeObject getAllAssignmentRoot() {
		return m_assignments;
	}

	public  List<Assignment> getPendingAssignments() {
		return m_pendingAssign;
	}

	public List<Assignment> getSingleAssignedPolicies() {
		return m_singlePolicies;
	}
	
	public List<Assignment> getSingleAssignedBinaries() {
		return m_singleBinaries;
	}
	
	public LinkedList<DeploymentStatus> getRunningDeployments() {
		return m_deploymentsRunning;
	}

	public boolean isSupported() {
		return this.m_isSupported;
	}
	
	public void startServerClient(long delay_ms,IServerAuth auth){
		// Schedules the full assignment fetch, then starts the running-deployments poll 500 ms
		// later so the two requests do not start together.
		ServerClient sc = ServerClient.getAllAssignments();
		Repository.getJobManager().schedule(sc,delay_ms);
		m_stopDeploymentRequests = false;
		this.startRequestDeploymentRunning(delay_ms + 500, auth);
	}
	
	/** this flag is to stop any further requests **/
	public boolean m_stopDeploymentRequests = false;
	
	private void startRequestDeploymentRunning(long delay_ms,final IServerAuth auth){
		// Checked before every poll, so setting the flag ends the self-rescheduling chain at its
		// next turn.
		if(m_stopDeploymentRequests)return;
		
		ScGetJson scj = new ScGetJson(auth,"/json/dc",null);
		scj.addCmdPostProcess(new ICmdPostProcess<ScGetJson>() {
			@Override
			public void postProcess(ScGetJson sc) {
				if(sc.isSuccess()){
					String jsonString = (String)sc.getResultObject();
					// Comparing the hash of the raw text lets an identical response skip parsing,
					// the list swap and the UI job.
					HashCode hc = new HashCode(jsonString);
					if(!hc.equals(m_runningDeploymentsHash)){
						m_runningDeploymentsHash = hc;
						JsonElement el = new JsonParser().parse(jsonString);
						if(el instanceof JsonArray){
							JsonArray arr = (JsonArray)el;
							LinkedList<DeploymentStatus> dstat = new LinkedList<DeploymentStatus>();
							 /* see if there is a status < 15; means it is running */
							boolean dcFound = false;
							for(int i = 0 ; i < arr.size();i++){
								JsonElement jsonel = arr.get(i);
								if(jsonel instanceof JsonObject){
									DeploymentStatus ds = new DeploymentStatus();
									try{
										ds.initFromJson((JsonObject)jsonel);
										dstat.add(ds);
										// Per getDeploymentState, states 0, 1, 2 and 10 are the
										// waiting and running states, so a state of 10 sets
										// dcFound while 30 ("finished ok") does not.
										if(ds.getState() < 15){
											dcFound = true;
										}
									}
									catch(Throwable e){
										// A malformed entry is logged and left out, and the other
										// entries are still read.
										RTLogger.print(2,"",e);
									}
								}
							}
							
							// compareAndSet(!dcFound, dcFound) only succeeds when the flag differs
							// from dcFound, so it stores the new value and logs only on a change.
							// With the flag false and dcFound true it becomes true and logs; a
							// second true leaves it untouched.
							if(needQuickRefresh4RunningDC.compareAndSet(!dcFound, dcFound)){
								RTLogger.print(5,"Running assignments QuickRefresh=" + needQuickRefresh4RunningDC.get());
							}
							// The list is replaced in place rather than swapped, because
							// getRunningDeployments hands this same object to callers.
							m_deploymentsRunning.clear();
							m_deploymentsRunning.addAll(dstat);
							final AssignmentsSummaryView instance = AssignmentsSummaryView.getInstance();
							if(instance != null){
								// The view refresh is posted as a UI job because this post-process
								// does not run on the UI thread.
								UIJob runningDeployments = new UIJob("rfrRD"){
									@Override
									public IStatus runInUIThread(IProgressMonitor monitor) {
										instance.refreshRunningDeployments();
										return null;
									}
								};
								UIJobManager.getInstance().schedule(runningDeployments);
							}
						}
					}
				
					// The next poll is scheduled only after this one finishes, so requests never
					// overlap. The delay is 10 seconds, or 5 seconds while a deployment is still
					// running.
					int delay = 10 * 1000;
					if(needQuickRefresh4RunningDC.get()){
						delay = 5000;
					}
					startRequestDeploymentRunning(delay, auth);
				}
				else {
					// A failed request is retried after 10 seconds only if the server supports it;
					// otherwise m_isSupported is cleared and no further poll is scheduled.
					if(sc.isSupported()){
						int delay = 10 * 1000;
						startRequestDeploymentRunning(delay, auth);
					}
					else {
						m_isSupported = false;
					}
				}
			}
		});
		// The extra millisecond keeps the delay above zero when the caller passes 0.
		Repository.getJobManager().schedule(scj,delay_ms + 1);
	}
	
	/**
	 * Tree structure has changed so tell tree view to refresh
	 */
	public void refresh(){
		final AssignmentsSummaryView instance = AssignmentsSummaryView.getInstance();
		if(instance != null){
			// The job name carries the current second, so refreshes requested in different seconds
			// get different job names.
			UIJob ui = new UIJob("rfrassovv"+(System.currentTimeMillis() / 1000)){
				public IStatus runInUIThread(IProgressMonitor monitor) {
					instance.refresh();
					return null;
				}
			};
			Repository.getUIJobManager().schedule(ui);
		}
		RTLogger.print(5,"GAssignments end");
	}
	
	/**
	 * rebuild the assignment trees and caches from the given assignments
	 * @param result
	 */
	public synchronized void processResult(List<Assignment> result){		
		/** do not process if no changes **/
		if(this.lastProcessed.size() == result.size()	&&
				this.lastProcessed.retainAll(result) == false){
			RTLogger.print(4,"ASN no updates found. skipped.");
			return;
		}
		
		try {
			// Every tree and cache is cleared and rebuilt from scratch, so nothing from the
			// previous result survives.
			clearBuffers();
			RTLogger.print(5,"GAssignments start");
			
			// The copy is taken before processAssignmentGroups removes the group assignments from
			// result, so the next comparison sees the full list.
			this.lastProcessed = new ArrayList<Assignment>(result);
			
			// Must run before the loop below. It fills m_cachedAssignments, which the single check
			// reads, and it removes every group assignment from result, so the loop only sees the
			// remaining entries.
			processAssignmentGroups(result);
			
			RTLogger.print(5,"GAssignments 1");

			// Sums only the time spent in the two name-to-agent cache inserts; it is logged as
			// TTime.
			long time = 0;
			Iterator<Assignment> it = result.iterator();
			while(it.hasNext()){
				Assignment asn = it.next();
				String agentID = asn.getAgentID();
				// Monitor and message policies and binaries are recorded by name for
				// getRelatedAgents, whether or not they turn out to be single.
				if(asn.getType().equals(BMUI.type_mon) || asn.getType().equals(BMUI.type_msg)){		
					long st = System.currentTimeMillis();
					m_cachedPoliciesToAgents.putV(asn.getName(), agentID);
					time +=(System.currentTimeMillis() - st);
				}
				else if(asn.getType().equals(BMUI.type_assignment_bin)){
					long st = System.currentTimeMillis();
					m_cachedBinariesToAgents.putV(asn.getName(), agentID);
					time +=(System.currentTimeMillis() - st);
				}
				
				boolean isSingle = true;
				
				// An assignment counts as single unless its agent already has a tree object with
				// the same name and type from a group assignment; the labelled break leaves the
				// search at the first match.
				check:
				
				if(!asn.getType().equals(BMUI.type_assignment_pol)){
					Map<ITreeObject, Object> agentAssigned = m_cachedAssignments.getHashMap(agentID);
					if(agentAssigned != null){
						Iterator<ITreeObject> checkIT = agentAssigned.keySet().iterator();
						while(checkIT.hasNext()){
							ITreeObject to = checkIT.next();
							if(to.getName().equals(asn.getName()) && to.getType().equals(asn.getType())){
								isSingle = false;
								break check;
							}
						}
					}
				}
				else {
					isSingle = false;
				}
				
				if(isSingle){
					// add single
					String type = asn.getType();
					if(type.equals(BMUI.type_assignment_bin)){
						addSingleBinaryToAgent(asn);
					}
					else if(type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)){
						addSinglePolicyToAgent(asn);
					}
				}
				
				// fill the pending list
				if(asn.getLock() != 0 && isAssignmentRunning(asn) == false){
					m_pendingAssign.add(asn);
				}
			}//while result has elements
			
			RTLogger.print(4,"GAssignments TTime = "+time);

			// Children were added without sorting for speed, so both trees are sorted once here
			// before the view refresh.
			m_assignments.sortElementsRecursive();
			m_assignmentsHostBased.sortElementsRecursive();

			refresh();
			RTLogger.print(5,"GAssignments stopped");
		}
		catch(Throwable e){
			// Any failure is only logged, which can leave the trees partly rebuilt until the next
			// successful call.
			RTLogger.print(5,"GAssignments failed",e);
		}
	}//process result

	/**
	 * simple fast method to check if assignment is running already
	 * @param asn
	 * @return
	 */
	public static boolean isAssignmentRunning(Assignment asn){
		// A lock of 100 or more means running, so a lock of 50 makes an assignment pending in
		// processResult while 100 does not.
		if(asn.getLock() >= 100){
			return true;
		}
		return false;
	}
	
	/**
	 * clear all caches
	 */
	public void clearBuffers(){
		m_pgaAssignments.clear();
		m_assignments.clean();
		m_assignmentsHostBased.clean();
		m_assignmentsNodeGroupBased.clean();
		m_cachedAssignments.clear();
		// Takes the group templates from the "Assignments" child of the PolicyManager assignment
		// tree. If that child is absent, an empty folder is used, in which no template will be
		// found.
		assignmentsTree = PolicyManager.getInstance().getAsnTree().getFirstChild("Assignments");
		if(assignmentsTree == null){
			assignmentsTree = new GroupTreeObject(new TreeObject("Assignments", BMUI.type_folder,null));
		}
		m_singlePolicies.clear();
		m_singleBinaries.clear();
		m_pendingAssign.clear();
		m_cachedPoliciesToAgents.clear();
		m_cachedBinariesToAgents.clear();
		// The policy path cache is also dropped, so paths are looked up again against the current
		// policy tree.
		m_policiesGTOLs.clear();
	}
	
	
	/**
	 * check the single deployed assignments for this policy/binary
	 * @param name
	 * @param type
	 * @return
	 */
	private Map<AgentCard,Object> getRelatedAgents(String name,String type){

		// Always returns a map, empty when the name is unknown for its type. For group assignments
		// the agents are taken from the agent leaves under the matching node of m_assignments.
		Map<AgentCard,Object> map = new HashMap<AgentCard, Object>();
		
		/** find the binary first **/
		if(type.equals(BMUI.type_assignment_bin)){
			Map<String, Object> agentIds = m_cachedBinariesToAgents.getHashMap(name);
			if(agentIds != null){
				for (String id : agentIds.keySet()) {
					map.put(m_rep.getAgentCard(id),null);
				}
				return map;
			}
		}
		/** the single deployed policies **/
		else if(type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)){
			Map<String, Object> agentIds = m_cachedPoliciesToAgents.getHashMap(name);
			if(agentIds != null){
				for (String id : agentIds.keySet()) {
					map.put(m_rep.getAgentCard(id),null);
				}
				return map;
			}
		}
		/** this is the AGP item, so fetch the assigned agents **/
		else if(type.equals(BMUI.type_assignment_pol)){
			GroupTreeObject PGAAssigned = m_assignments.getChild(name,type);
			if(PGAAssigned != null && PGAAssigned.getElements() != null){
				/* fetch all agents from children */
				for (GroupTreeObject acGTO : PGAAssigned.getElements()) {
					if(acGTO.getTreeObject() instanceof AgentCard){
						map.put((AgentCard)acGTO.getTreeObject(), null);
					}
				}
				return map;
			}
		}
		return map;
	}
	
	/**
	 * Places a single-deployed binary under its agent in the host-based tree, creating the agent
	 * node and the "Single deployed" folder on first use.
	 */
	private void addSingleBinaryToAgent(Assignment asn){
		try {
			AgentCard ac = m_rep.getAgentCard(asn.getAgentID());
			if(ac != null){
				GroupTreeObject gtoHB = m_assignmentsHostBased.getChild(ac.getAgentID(),BMUI.type_agt);
				if(gtoHB == null){
					gtoHB = new GroupTreeObject(ac);
					gtoHB.setLabel(ac.getLabel());
					m_assignmentsHostBased.addElementNoSorting(gtoHB);
				}
				
				/* add the single deployed group  */
				GroupTreeObject folder = gtoHB.getChild(SINGLE_DEPLOYED,BMUI.type_folder);
				if(folder == null){
					folder = new GroupTreeObject(new TreeObject(SINGLE_DEPLOYED,BMUI.type_folder,null));
					gtoHB.addElementNoSorting(folder);
				}

				/* add the single binary object */
				/* link to binaries */
				String icon = "IMAGE_PKG_LNK"; 
			
				// The link leaf points at the binary's path under "/root/Packages", so a binary
				// named "b" links to "/root/Packages/b".
				GroupTreeObject singleBinary = new GroupTreeObjectLast(new TreeObject(asn.getName(),asn.getType(),null),"/root/Packages/" + asn.getName().intern(),icon);
				folder.addElementNoSorting(singleBinary);
						
			}	
			/* add the single deployed assignments to the list */
			m_singleBinaries.add(asn);
		}
		catch(Throwable e){
			// not yet binaries in tree
		}
	}
	
	/**
	 * Places a single-deployed monitor or message policy under its agent, linked to the policy's
	 * path in the policy tree.
	 */
	private void addSinglePolicyToAgent(Assignment asn){
		AgentCard ac = m_rep.getAgentCard(asn.getAgentID());
		if(ac != null){
			GroupTreeObject gtoHB = m_assignmentsHostBased.getChild(ac.getAgentID(),BMUI.type_agt);
			if(gtoHB == null){
				gtoHB = new GroupTreeObject(ac);
				gtoHB.setLabel(ac.getLabel());
				m_assignmentsHostBased.addElementNoSorting(gtoHB);
			}
			
			/* add the single deployed group  */
			GroupTreeObject folder = gtoHB.getChild(SINGLE_DEPLOYED,BMUI.type_folder);
			if(folder == null){
				folder = new GroupTreeObject(new TreeObject(SINGLE_DEPLOYED,BMUI.type_folder,null));
				gtoHB.addElementNoSorting(folder);
			}
			
			/* add the single deployed assignment object */
			/* link to policies */
			String icon = "IMAGE_MON_LNK"; 
			if(asn.getType().equals(BMUI.type_msg)){
				icon = "IMAGE_MSG_LNK";
			}
			// Results are cached per name and type, so a policy "p" of type "t" is looked up once
			// as "p_t" per rebuild and reused for every agent.
			String name_type = asn.getName() + "_" + asn.getType();
			String cached = m_policiesGTOLs.get(name_type);
			if(cached == null){
				GroupTreeObjectLast gtl = null;
				if(this.m_policyTree == null){
					m_policyTree = PolicyManager.getInstance().getPolicyTree();
				}
				if(this.m_policyTree != null){
					gtl = this.m_policyTree.findElement(asn.getName(),asn.getType());
				}
				
				if(gtl == null){
					// dummy to avoid next search
					cached = "";
					m_policiesGTOLs.put(name_type,cached);
				}
				else {
					cached = gtl.getPath();
					m_policiesGTOLs.put(name_type,cached);
				}
			}
			
			GroupTreeObjectLast singlePolicy = new GroupTreeObjectLast(asn,cached,icon);
			if("".equals(cached)){
				singlePolicy.setLinkOK(false);
			}
			try {
				// Only policies whose leaf was actually added are listed in m_singlePolicies. An
				// unknown agent card leaves the policy out of both the tree and the list.
				folder.addElementNoSorting(singlePolicy);
				/* add the single deployed assignments to the list */
				m_singlePolicies.add(asn);
			}
			catch(Throwable e){
				RTLogger.print(5,"",e);
				
			}
		}
	}//addSinglePolicy
	
	
	/**
	 * processAssignmentGroups
	 * @param result
	 */
	private void processAssignmentGroups(List<Assignment> result){

		Iterator<Assignment> it = result.iterator();
		
		// Agent nodes created in this pass, by agent ID. It lets the unchecked add be used, since
		// each agent node is created only once per rebuild.
		HashMap<String,GroupTreeObject> insertedAgents = new HashMap<String, GroupTreeObject>();
		
		// Capacity is reserved from the number of templates and known agents before the many
		// unsorted inserts.
		m_assignments.ensureCapacity(assignmentsTree.numberOfElements());
		m_assignmentsHostBased.ensureCapacity(m_rep.getAgentCards().size());
		
		while(it.hasNext()){
			Assignment asn = it.next();

			/** only policy group assignments are handled here **/
			if(!asn.getType().equals(BMUI.type_assignment_pol)){
				continue;
			}
			
			m_pgaAssignments.add(asn);
			
			String name = asn.getName();

			// The group's template from the assignment tree; null means the group no longer exists
			// there.
			GroupTreeObject asnMain = assignmentsTree.getChild(name,BMUI.type_assignment_pol);
			GroupTreeObject gtoAsnInLeftTree = m_assignments.getChild(name,BMUI.type_assignment_pol);
			if(gtoAsnInLeftTree == null){
				String suffix = "";
				// A group missing from the assignment tree is shown as "name (DELETED)", and every
				// assignment of that group shares the one node.
				if(asnMain == null){
					suffix = " (DELETED)";						
				} 
				String finalName = name + suffix;
				gtoAsnInLeftTree = m_assignments.getChild(finalName,BMUI.type_assignment_pol);
				if(gtoAsnInLeftTree == null){

					gtoAsnInLeftTree = new GroupTreeObject(new TreeObject(finalName,BMUI.type_assignment_pol,null));
					m_assignments.addElementNoSortingNoChecking(gtoAsnInLeftTree);

				}						
			}

			AgentCard ac = m_rep.getAgentCard(asn.getAgentID());
			if(ac == null){
				// An agent ID that is not a known agent card is logged; a 32-character ID is then
				// handled below as a node group OID.
				RTLogger.print(4,"pga processing before agent known. {}" + asn.getAgentID() + "   " + m_rep.getAgentCards().size() );
			}
			else {

				/* add under AGP /root/Host */
				GroupTreeObject	gtoHB = insertedAgents.get(ac.getAgentID());
				if(gtoHB == null)
				{
					gtoHB = new GroupTreeObject(ac);
					gtoHB.setLabel(ac.getLabel());
					m_assignmentsHostBased.addElementNoSortingNoChecking(gtoHB);
					insertedAgents.put(ac.getAgentID(), gtoHB);
				}
				try {
					// Each agent gets a clone of the group template, or a placeholder carrying the
					// assignment when the template is gone. Adding a duplicate throws, which is
					// caught so processing goes on.
					if(asnMain == null){

						GroupTreeObject assignGroup = new GroupTreeObject(new TreeObject(name + " (DELETED)",asn.getType(),asn));
						gtoHB.addElementNoSorting(assignGroup);
					}
					else {	
						GroupTreeObject assignGroup = asnMain.clone();
						gtoHB.addElementNoSorting(assignGroup);
					}
				}
				catch(Throwable e){
					// Duplicated item could not have been added
				}
			}
			
			/* add under AGP top */
			if(ac != null){
				// Agent leaf under the group node, with an empty link path and a PC icon.
				GroupTreeObjectLast agent = new GroupTreeObjectLast(ac,"","IMAGE_PC");
				
				try {
					gtoAsnInLeftTree.addElementNoSortingNoChecking(agent);
				}
				catch(Throwable e){
					/* Duplicated item could not have been added
					if the first is with path and the second is non-path */
				}
			}
			/* else Node group based assignment */
			else if(asn.getAgentID().length() == 32){
				/* find the node group in the AGT */
				GroupTreeObject agentTree = m_rep.getAgentTree();
				if(agentTree != null){
					GroupTreeObject nodeGroup = agentTree.findByOID(asn.getAgentID());
					if(nodeGroup != null){
						/* add the whole subpath */
						try {
							String parentPath = nodeGroup.getParentPath();

							// Moves the node group's folder path under the group's name, so
							// "/root/_Groups/EU/Berlin" for group "Web" becomes
							// "/root/Web/EU/Berlin". quoteReplacement keeps "$" or "\" in the name
							// literal.
							parentPath = parentPath.replaceFirst("/root/_Groups",Matcher.quoteReplacement("/root/"+ name));

							GroupTreeObject parent = m_assignments.searchPath(parentPath,BMUI.type_folder);
							if(parent == null){
								// Missing folders along the rewritten path are created, so nested
								// node groups share their parent folders.
								parent = GroupTreeObject.createPath(parentPath,m_assignments);
							}
							if(parent != null){
								GroupTreeObject clone = nodeGroup.clone();
								if(parent.getChild(clone.getName(),clone.getType()) == null){
									parent.addElementNoSortingNoChecking(clone);
								}
								GroupTreeObject parentTMP = parent;
								GroupTreeObject ngTMP = clone.getParent();
								boolean isOk = true;
								// Walks upward in step from the new folder and from the clone's
								// parent, copying the OID into each folder that has none, and
								// stops at the group node or at a null on either chain.
								while(isOk){
									if(ngTMP != null && parentTMP != null && !parentTMP.getType().equals(BMUI.type_assignment_pol)){
										/** if the user updates a group, subgroups may get dummy stubs without oid
										 *  we populate them back
										 */
										if(parentTMP.getTreeObject().getOID() == null ||
												parentTMP.getTreeObject().getOID().length() == 0){
											parentTMP.getTreeObject().setOID(ngTMP.getTreeObject().getOID());
										}
										ngTMP = ngTMP.getParent();
										parentTMP = parentTMP.getParent();
									}
									else {
										isOk = false; 
									}
								}
							}
						}
						catch(Throwable e){
							e.printStackTrace();
						}
					}
				}
			}
			/** add the node group based assignment **/
			String oid = asn.getAgentID();
			// Any 32-character target ID is also placed in the node-group tree. Failures here,
			// including an OID that is not in the agent tree, are swallowed so that the caching,
			// pending and removal steps still run.
			if(oid != null && oid.length() == 32){
				try {
					/* get the assigned node group */
					GroupTreeObject nodeGroup = m_rep.getAgentTree().findByOID(oid);

					/* find in agt where this node group belongs */
					String ngPath = nodeGroup.getPath().replaceFirst("/root/_Groups", "/root");
					GroupTreeObject ngNew = m_assignmentsNodeGroupBased.searchPath(ngPath,BMUI.type_folder);
					if(ngNew == null){
						ngNew = GroupTreeObject.createPath(ngPath,m_assignmentsNodeGroupBased);
					}
					if(ngNew != null){
						try {
							GroupTreeObject assignGroup = asnMain.clone();						
							ngNew.addElementNoSorting(assignGroup);
						}
						catch(Throwable e){
							// Duplicated item could not have been added
						}
						/** if the user updates a group, subgroups may get dummy stubs without oid
						 *  we populate them back
						 */
						GroupTreeObject ngTMP = nodeGroup;
						GroupTreeObject newTMP = ngNew;
						// Same OID backfill as above, but it climbs from the new folder to the
						// tree's "root" node, while the agent tree chain is followed in step.
						while(!newTMP.getName().equals("root")){
							if(newTMP.getTreeObject().getOID() == null ||
									newTMP.getTreeObject().getOID().length() == 0){
								newTMP.getTreeObject().setOID(ngTMP.getTreeObject().getOID());
							}
							ngTMP = ngTMP.getParent();
							newTMP = newTMP.getParent();
						}
					}
				}
				catch(Throwable e){
					// Duplicated item could not have been added
				}
			}
			
			// Caches the policies and binaries of this group for the agent so that processResult
			// does not count them as single.
			this.cacheAssignmentChildren(asn,asnMain);
			
			// For group assignments any nonzero lock counts as pending; the running check used in
			// processResult is not applied here.
			if(asn.getLock() != 0){
				m_pendingAssign.add(asn);
			}
			/* remove the processed group assignment from the result */
			it.remove();
		}//while
		insertedAgents = null;
	}//groups
	
	/**
	 * cache the related policies and binaries for this assignment
	 * @param asn
	 * @param asnMain
	 */
	private void cacheAssignmentChildren(Assignment asn, GroupTreeObject asnMain){

		// Without a template there is nothing to cache, so deleted groups add no entries.
		if(!asn.getType().equals(BMUI.type_assignment_pol) || asnMain == null)return;
		
		List<GroupTreeObject> children = asnMain.getAllElements();
		Iterator<GroupTreeObject> it = children.iterator();
		while(it.hasNext()){
			GroupTreeObject gto = it.next();
			// Only leaf items (policies and binaries) are cached; folders inside the template are
			// skipped.
			if(gto instanceof GroupTreeObjectLast){
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) gto;
				//with object to TreeObject child
				m_cachedAssignments.putV(asn.getAgentID(), gtol.getTreeObject());
			}
		}
	}
		
	/**
	 * search in agent tree and process search results
	 * @param objName
	 * @param type
	 * @return
	 */
	public Map<AgentCard, Object> getAllRelatedAgents(String objName, String type){

		// For a policy or binary, joins its single-deployed agents with the agents of every group
		// assignment that contains it in the assignment tree; for a group it returns that group's
		// agents. Any other type gets an empty map.
		Map<AgentCard, Object> map = new HashMap<AgentCard, Object>();
		
		if(BMUI.type_mon.equals(type) ||
		   BMUI.type_msg.equals(type) ||
		   BMUI.type_assignment_bin.equals(type)){

			Map<AgentCard, Object> singleDeployed = this.getRelatedAgents(objName, type);
			if(singleDeployed != null && singleDeployed.size() > 0){
				map.putAll(singleDeployed);
			}
			
			/** get all relevant policy groups**/
			List<GroupTreeObject> elements = PolicyManager.getInstance().getAsnTree().findElements(objName, type);
			
			if(elements != null && elements.size() > 0){

				for (GroupTreeObject el : elements) {
					// An item counts only when it sits inside a policy group assignment node; the
					// agents are then read from that group's node in m_assignments.
					GroupTreeObject PGA = el.findFirstParent(BMUI.type_assignment_pol);
					if(PGA != null){
						GroupTreeObject PGAAssigned = m_assignments.getChild(PGA.getName(),PGA.getType());
						if(PGAAssigned != null && PGAAssigned.getElements() != null){
							/* fetch all agents from children */
							for (GroupTreeObject acGTO : PGAAssigned.getElements()) {
								if(acGTO.getTreeObject() instanceof AgentCard){
									map.put((AgentCard)acGTO.getTreeObject(), null);
								}
							}
						}
					}
				}
				
			}//if list.size > 0
		}
		else if(BMUI.type_assignment_pol.equals(type)){
			Map<AgentCard, Object> singleDeployed = this.getRelatedAgents(objName, type);
			if(singleDeployed != null && singleDeployed.size() > 0){
				map.putAll(singleDeployed);
			}
		}
		return map;
	}

	/**
	 * map the known agents of the given policy group assignment to their assignment ids
	 * @param pgaName
	 * @return
	 */
	public synchronized Map<AgentCard, String> getAgentID2AssignmentGroupID(String pgaName){
		// Keeps the order of m_pgaAssignments. When an agent has several assignments of this
		// group, the later ID overwrites the earlier one. Being synchronized, it waits for any
		// rebuild in processResult to finish.
		Map<AgentCard, String> res = new LinkedHashMap<AgentCard, String>();
		for(Assignment asn : m_pgaAssignments){
			if(pgaName.equals(asn.getName())){
				AgentCard ac = m_rep.getAgentCard(asn.getAgentID());
				if(ac != null){
					res.put(ac, asn.getID());
				}
			}
		}
		return res;
	}

	/**
	 * readable text for a deployment state
	 * @param state
	 * @return
	 */
	public static String getDeploymentState(int state){
		// Maps server state codes to text, and unknown codes give an empty string. Codes below 15
		// are the ones the running-deployments poll treats as active.
		switch(state){
			case 0:
				return "waiting for agent";
			case 1:
				return "waiting for free slot";
			case 2:
				return "waiting for agent request";
			case 10:
				return "running";
			case 15:
				return "expired";
			case 20:
				return "failed to process";
			case 25:
				return "canceled";
			case 30:
				return "finished ok";
			default:
				return "";
		}
	}
}
