/*
 * Declares operations on node groups: looking up the agent IDs linked to a group, by filter or by
 * group OID, as a list or a map. It also covers adding, deleting and renaming groups by path,
 * linking and unlinking agents, and listing an agent's group paths.
 */
package com.britevio.shared.ext;

import com.britevio.shared.utils.GroupTreeObject;

import java.util.List;
import java.util.Map;

public interface INodeGroupRepository {
	
	public List<String> getAssociatedAgentIDs(NodeGroupForwardFilter filter);
	public Map<String, Object> getAssociatedAgentIDsMap(NodeGroupForwardFilter filter);
	
	public List<String> getAssociatedAgentIDsByNGOID(String nodeGroupOID);
	public Map<String, Object> getAssociatedAgentIDsByNGOIDMap(String nodeGroupOID);
	
	
	public GroupTreeObject addNodeGroup(String path) throws NodeGroupException;
	
	public List<String> deleteNodeGroup(List<String> nodeGroupPaths) throws NodeGroupException;
	
	public void renameNodeGroup(String oldPath, String newPath) throws Exception;
	
	public void linkAgent(String agentId, List<String> nodeGroupIds) throws Exception;
	
	public boolean unlinkAgent(List<String> agentIds, StringBuilder message);
	
	public List<String> getNodeGroupPathes(String agentID);

	/**
	 * Checked exception thrown by addNodeGroup and deleteNodeGroup.
	 */
	public class NodeGroupException extends Exception {		
		public NodeGroupException(String msg){
			super(msg);
		}
	}

}
