/*
 * Asks the server what is actually deployed on one agent and fills the agent card's monitor,
 * message and binary maps from the reply. It then rebuilds the card's assignment tree for display.
 * Group assignments are cloned from the policy manager's tree and each member is labelled with its
 * deployed version, or " (X)" when it is not deployed. A group gets a "! " prefix when anything in
 * it is missing or mismatched. Items that are deployed but belong to no group, and single
 * assignments that are not deployed, go under a "Single deployed" folder, and the rebuilt tree
 * becomes the result.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScGetAssigned extends ServerClient {

	public ScGetAssigned(IServerAuth auth, String agentID) {
		super(auth);
		setCommand("GETASSIGNED", agentID);
    }
	
	@Override
	public GroupTreeObject getResultObject() {
		return (GroupTreeObject)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		processAssigned(is, os);
	}
	
	
	/**
     * Processes assignments that are actually deployed
     * @throws InterruptedException 
	 */
	@SuppressWarnings("boxing")
	public void processAssigned(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// Without a card for this agent ID nothing is sent, the result stays unset and the command
		// is not marked successful.
		AgentCard ac = Repository.getInstance().getAgentCard(m_action);
		RTLogger.print(5, "Request Assigned on Agent:"+ac+" ID:"+m_action );
		if (ac == null) { 
			return; 
		}
		// The three maps are emptied before reading so that entries from an earlier refresh cannot
		// survive.
		ac.m_assignedMonitorPolicies.clear();
		ac.m_assignedMessagePolicies.clear();
		ac.m_assignedBinaries.clear();
		try {
		    // PROCESS ASSIGNED
		    os.writeUTF(m_command);
	        os.writeUTF(m_action);
	        // Reply layout: a type string, a monitor section (a count, then name/version pairs), a
	        // type string and a message section in the same form, a type string and a section of
	        // four-field assignment records, and finally a status.
	        String type = is.readUTF();
	        // "F" means the agent could not be reached; the tree is replaced by one explanatory
	        // leaf and the rest of the reply is not read.
	        if  (type.equals("F")) { 
	        	ac.m_asn.clean();
				ac.m_asn.addElement(new  GroupTreeObjectLast(new TreeObject("Agent can not be accessed", BMUI.type_agt, null), null, null));
				return;
			}
	        int size =  is.readInt();
	        
	        for (int i=0; i<size; i++) {
	        	String monitor = is.readUTF();
	        	String version = is.readUTF();
	        	// A marker from checkVersions is appended, e.g. "1.2 (1.3)" becomes "1.2 (1.3)
	        	// (!)".
	        	version = version+ checkVersions(version);
	        	ac.m_assignedMonitorPolicies.put(monitor, version);
	        	RTLogger.print(4, "Assigned: "+monitor+" ver="+version);
	        }
	        // The section header is read only to move on to the count; its value is not checked.
	        type =  is.readUTF();
	        size =  is.readInt();
	        for (int i=0; i<size; i++) {
	        	String monitor = is.readUTF();
	        	String version = is.readUTF();
	        	version = version+ checkVersions(version);
	        	ac.m_assignedMessagePolicies.put(monitor, version);
	        	RTLogger.print(4, "Assigned: "+monitor+" ver="+version);
	        }

	        type =  is.readUTF();
	        size =  is.readInt();
	        HashMap<String, String> singles = new  HashMap<String, String>();
	        HashMap<String, String> groups = new  HashMap<String, String>();
	        for (int i=0; i<size; i++) {
	        	String assignmentName = is.readUTF();
				String typeOfAssignment = is.readUTF();
				String userAssign = is.readUTF();
				// The fourth field, an int, is consumed and ignored.
				is.readInt();
				if (typeOfAssignment.equals(BMUI.type_assignment_pol)) {
					// A 32-character user value is appended to the policy-assignment type, so such
					// groups carry a longer type string in the groups map.
					if (userAssign.length() == 32) {
						typeOfAssignment+=userAssign;
					}
					groups.put(assignmentName, typeOfAssignment);
					
				} else { 
					if (typeOfAssignment.equals(BMUI.type_assignment_bin)) {
						String state = "";
						// An empty user value leaves the binary's state as "".
						if (userAssign.length()>0) state = userAssign;
						ac.m_assignedBinaries.put(assignmentName, state);
						RTLogger.print(5, "Assigned bin: "+assignmentName);
					}
					// Single assignments are keyed as name + '_' + type, so the same name can
					// occur once per type; the suffix is cut off again at the last '_' when
					// undeployed singles are listed.
					StringBuffer sb = new StringBuffer(assignmentName);
					sb.append('_').append(typeOfAssignment);
					singles.put(sb.toString(),typeOfAssignment);	
				}	
				
	        }
	        // Tree-building errors are only logged here, so the trailing status is still read from
	        // the stream.
	        try {
	        	postProcessAssigned(ac, singles, groups);
	        } catch (Throwable e) {RTLogger.print(5, "PPA3846", e);}

	        String status = is.readUTF();
			if  (status.equals("T")) {
				isOKFinished = true;
			}
			
		} catch (RuntimeException e) {
			// A runtime failure leaves a visible hint entry in the monitor map instead of
			// propagating.
			ac.m_assignedMonitorPolicies.put("Failed to update list. Please retry", "");
			RTLogger.print(5, "PPA3946", e);
		} catch (IOException e) {
			// I/O failures are passed on to the caller, while any other throwable is only logged.
			throw e;
		}	catch (Throwable e) {RTLogger.print(5, "PPA3546", e);} 		
    }

	/**
	 * Returns the marker for a version string: " (X)" if it mentions "(DELETED)", " (!)" if the
	 * text before the first parenthesis differs from the text inside it, and otherwise " (OK)".
	 * For example, "2.0 (2.0)" splits into "2.0 " and "2.0" and gives " (OK)", and a plain "2.0"
	 * splits into one part and also gives " (OK)".
	 */
	@SuppressWarnings("boxing")
	private String checkVersions(String version) {
		String ok = " (OK)";
		if (version.indexOf("(DELETED)") != -1) {
			return " (X)";
		}
		
		String aa[] = version.split("[()]");
		if  ((aa.length >= 2) && (!aa[0].trim().equals(aa[1].trim()))) {  // not the same version
			ok = " (!)";
		}
		return ok;
	}
	
	/**
     * Process serialised information to GroupTreeObjects in the server
     * @param ac
	 * @param singles 
	 * @param groups 
     */
	private void postProcessAssigned(AgentCard ac, Map<String, String> singles, Map<String, String> groups) {   
		if (RTLogger.getCurrentLevel()>=5) {
			RTLogger.print(5, " Singles "+singles);
			RTLogger.print(5, " groups "+groups); 
		}
        
		// Groups are resolved against the policy manager's tree by the path
		// /root/Assignments/<name>; names not found there are skipped without any entry.
		GroupTreeObject assignmentROOT = PolicyManager.getInstance().getAsnTree();
		// The card's tree is emptied and rebuilt from scratch on each call.
		ac.m_asn.clean();
		
		// tempDeleted keeps the version of an element already matched and removed from the
		// deployed maps, so if the same element appears in a later group it is still shown with
		// its version rather than as missing.
		HashMap<String, String> tempDeleted = new HashMap<String, String>(); // used to track the double single assigned to grups
		Iterator<String> grIT = groups.keySet().iterator();
		// processed holds the keys of elements already matched, so an element listed in several
		// groups is not flagged as missing in the later ones.
		List<String> processed = new LinkedList<String>();
		while (grIT.hasNext()) {
			String asGroup = grIT.next();
			String s = groups.get(asGroup);
			GroupTreeObject assignment = assignmentROOT.searchPath("/root/Assignments/"+asGroup, BMUI.type_assignment_pol);
			if (assignment != null) {
				GroupTreeObject clone = null;
				try {
					clone = assignment.clone();
					// The clone's name is stored as its tree object before any "! " prefix is
					// added to it.
					clone.getTreeObject().setObject(clone.getName());
					ac.m_asn.addElement(clone);
				} catch (CloneNotSupportedException e) { RTLogger.print(4, "", e);	}
					
				List<GroupTreeObjectLast> els = GroupTreeObject.collectElements(clone);
				Iterator<GroupTreeObjectLast> it = els.iterator();
				while (it.hasNext()) {
					GroupTreeObjectLast el = it.next();
					String elementName = el.getName();
					// An element found neither in singles nor in tempDeleted is treated as not
					// deployed: it is labelled " (X)" and its group gets a "! " prefix once.
					if ((!singles.containsKey(el.getNameType())) && (!tempDeleted.containsKey(el.getNameType()))) { 
						if (!processed.contains(el.getNameType())) { 
							el.getTreeObject().setObject(el.getName());
					    	el.setName(elementName+" (X)");
					    	String name = clone.getName();
					    	if (!name.startsWith("!")) {
					    		clone.setName("! "+name);
					    	}
					    	
						}
					} else {
						String type = el.getType();
						// findElements searches the whole rebuilt tree, so every group added so
						// far that holds this element is relabelled, not just the current one.
						List<GroupTreeObject> list = ac.m_asn.findElements(elementName, type);
						for (GroupTreeObject gl : list) {
							gl.getTreeObject().setObject(gl.getName());
							String notDeployed = gl.getName()+" (X)";
							if (type.equals(BMUI.type_msg)) {
								// The lookup order is the deployed map, then tempDeleted, and only
								// when both lack the element is it marked " (X)"; a hit in the map
								// is also copied into tempDeleted for later groups.
								String val = ac.m_assignedMessagePolicies.get(elementName);
								if (val == null) {
									val = tempDeleted.get(el.getNameType());
									if (val == null) {
										gl.setName(notDeployed);
										checkInconsistent(clone, notDeployed );
									} else {
										gl.setName(gl.getName()+ " "+ val);
									}
								} else {	
									tempDeleted.put(el.getNameType(), val);
									gl.setName(gl.getName()+ " "+ val);
									checkInconsistent(clone, val );
								}
							} else if (type.equals(BMUI.type_mon)) {
								String val = ac.m_assignedMonitorPolicies.get(elementName);
								if (val == null) {
									val = tempDeleted.get(el.getNameType());
									if (val == null) {
										gl.setName(notDeployed);
										checkInconsistent(clone, notDeployed );
									} else {
										gl.setName(gl.getName()+ " "+ val);
									}
								} else {	
									tempDeleted.put(el.getNameType(), val);
									gl.setName(gl.getName()+ " "+ val);
									checkInconsistent(clone, val );
								}
							} else if (type.equals(BMUI.type_assignment_bin)) {
								String val = ac.m_assignedBinaries.get(elementName);
								if (val == null) {
									val = tempDeleted.get(el.getNameType());
									if (val == null) {
										gl.setName(notDeployed);
										checkInconsistent(clone, notDeployed );
									} else {
										gl.setName(gl.getName()+ " "+ val);
									}
								} else {	
									tempDeleted.put(el.getNameType(), val);
									gl.setName(gl.getName()+ " "+ val);
									checkInconsistent(clone, val );
								}
							}
						}
						// Matched elements are removed from the deployed maps so they do not
						// reappear under "Single deployed", and from singles so they are not
						// listed as undeployed singles.
						if (type.equals(BMUI.type_msg)) {
							ac.m_assignedMessagePolicies.remove(elementName);
						} else if (type.equals(BMUI.type_mon)) {
							ac.m_assignedMonitorPolicies.remove(elementName);
						} else if (type.equals(BMUI.type_assignment_bin)) {
							ac.m_assignedBinaries.remove(elementName);
						}
						singles.remove(el.getTreeObject().getObject()+"_"+type);
						processed.add(el.getTreeObject().getObject()+"_"+type);
						
					}
					RTLogger.print(4, "Assigned GRP: "+asGroup+" EL: "+el
							+ " OrigNameAsObject: "+el.getTreeObject().getObject() );
				}
				
			} 
		}
		
		// After the groups are processed, the maps hold only items that are deployed without a
		// matching group, and each is listed with its version text.
		GroupTreeObject gtoSingles = new GroupTreeObject(new TreeObject("Single deployed", BMUI.type_folder, null));
		ac.m_asn.addElement(gtoSingles);

		Iterator<String> it = ac.m_assignedMessagePolicies.keySet().iterator();
        while (it.hasNext()) {
        	String monName = it.next();
	        String ver =  ac.m_assignedMessagePolicies.get(monName);
	        gtoSingles.addElement(new  GroupTreeObjectLast(new TreeObject(monName+" "+ver, BMUI.type_msg, monName), null, "IMAGE_MSG_LNK"));
	        singles.remove(monName+"_"+BMUI.type_msg);
        }
        
        it = ac.m_assignedMonitorPolicies.keySet().iterator();
        while (it.hasNext()) {
        	String monName = it.next();
	        String ver =  ac.m_assignedMonitorPolicies.get(monName);
	        gtoSingles.addElement(new  GroupTreeObjectLast(new TreeObject(monName+" "+ver, BMUI.type_mon, monName), null, "IMAGE_MON_LNK"));
	        singles.remove(monName+"_"+BMUI.type_mon);
        }
        
        it = ac.m_assignedBinaries.keySet().iterator();
        while (it.hasNext()) {
        	String monName = it.next();
	        String ver =  ac.m_assignedBinaries.get(monName);
	        gtoSingles.addElement(new  GroupTreeObjectLast(new TreeObject(monName+" "+ver, BMUI.type_assignment_bin, monName), null, "IMAGE_PKG_LNK"));
	        singles.remove(monName+"_"+BMUI.type_assignment_bin);
        }
        
        
        
        // Keys still left in singles were assigned individually but not found deployed; they are
        // listed with " (X)" and an icon chosen by type.
        Iterator<String> itDeleted = singles.keySet().iterator();
        while (itDeleted.hasNext()) {
        	String name = itDeleted.next();
        	String type = singles.get(name);

        	// The type suffix is cut at the last '_', so "dbMon_" followed by the type gives
        	// "dbMon".
        	name = name.substring(0, name.lastIndexOf('_'));
        	String icon = "IMAGE_UNKNOWN";
        	if (type.equals(BMUI.type_mon)) { icon = "IMAGE_MON_LNK"; }
        	else if (type.equals(BMUI.type_msg)) { icon = "IMAGE_MSG_LNK"; }
        	else if (type.equals(BMUI.type_assignment_bin)) { icon = "IMAGE_PKG_LNK"; }
        	gtoSingles.addElement(new GroupTreeObjectLast(new TreeObject(name+" (X)", type, name), null, icon));
		}

		// The result is the card's own tree object, the same one the card keeps.
		m_result = ac.m_asn;
	}

	/**
	 * If DELETED, not deployed or version mismatch -> mark the assignment as inconsistent.
	 * @param assignment
	 * @param val
	 */
	private void checkInconsistent(GroupTreeObject assignment,	Object val) {
		// A value counts as inconsistent only if it contains '(' and ends with "(!)", "(DELETED)"
		// or "(X)"; a " (OK)" suffix leaves the group name unchanged.
		String string = val.toString();
		if ((string.indexOf('(')!=-1) && 
				(string.endsWith("(!)")||(string.endsWith("(DELETED)")||(string.endsWith("(X)"))))) {
			String name = assignment.getName();
			// The "!" check keeps the prefix from being added twice.
			if (!name.startsWith("!")) {
				assignment.setName("! "+name);
			}
		}
		
	}

	
}
