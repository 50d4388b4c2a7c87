/*
 * Declares what a power group manager offers: it holds five group trees, a map of agent cards and
 * the power groups filed under user role IDs, and it answers permission queries for a role.
 * Role-scoped methods take the role ID first. The tree-permission and checkAction4 methods also
 * take an int general access value next to the role.
 */
package com.britevio.shared.pg;

import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Power groups of the user roles and the trees their items point at.
 */
public interface IPowerGroupMgr {

	GroupTreeObject getNodeGroups();

	void setNodeGroups( INodeGroupTree nodeGroups );

	GroupTreeObject getPolicyGroups();

	void setPolicyGroups( IPolicyTree policyGroupsTree );

	GroupTreeObject getAssignmentGroups();

	void setAssignmentGroups( IAssignmentTree assignmentGroups );

	GroupTreeObject getActionGroups();

	/**
	 * The action and package trees are set as a GroupTreeObject directly, while the node, policy
	 * and assignment setters take a provider interface whose getter yields the tree.
	 */
	void setActionGroups( GroupTreeObject actionGroups );

	GroupTreeObject getPackageGroups();

	void setPackageGroups( GroupTreeObject packageGroups );

	Map<String, AbstractAgentCard> getAgents();

	void setAgents( Map<String, AbstractAgentCard> agents );

	void addPowerGroup( String userRoleID, PowerGroup pg );

	boolean removePowerGroup( String userRoleID, List<String> pgidList );

	Map<PowerGroup, Object> getAllPowerGroups();

	/**
	 * The ConcurrentHashMapMap form keeps a set of PowerGroup for each String key, held as the
	 * keys of an inner map.
	 */
	ConcurrentHashMapMap<String, PowerGroup> getAllPowerGroups2();

	Map<PowerGroup, Object> getPowerGroups( String userRoleID );

	boolean isObjectTypeFiltered( String userRoleID, ObjectType objType );

	Collection<PGItem> getAllExclusiveItems( ObjectType type );

	Collection<PGItem> getExclusiveItems( String userRoleID, ObjectType type );

	GroupTreeObject getAsnTreePermissions( String userRoleID, int generalAccess );

	GroupTreeObject getPolicyTreePermissions( String userRoleID, int generalAccess );

	boolean checkAction4PolicyTree( String userRoleID, PGEntityAction action, String policyNameOrPath, String policyType, int generalAccessRight );

	boolean checkAction4AsnTree( String userRoleID, PGEntityAction action, String policyNameOrPath, int generalAccessRight );
}
