/*
 * Holds the rights of each user or role as sets of PowerGroup objects and turns them into
 * permission trees for the policy, node group and assignment trees, then answers whether one
 * action is allowed on one object. The source trees and agents come in through setters, and the
 * rights map m_rights is filled by addPowerGroup and read by every permission builder. A check
 * first builds a fresh permission tree from the general access level and the id's groups. It then
 * walks from the object's node toward the root until each requested action has a flag, and denies
 * if any flag is RESTRICT. getInstance hands out one lazily created shared instance.
 */
package com.britevio.shared.pg;

import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Rights Factory
 */
public class PowerGroupFactory implements IPowerGroupMgr {

    public static final String UNLINKED2ANYROLE = "";

    /**
     * the one and only instance
     */
    private static IPowerGroupMgr m_instance = null;

    /**
     * Source trees set from outside; each stays null until its setter runs, and its getter then
     * returns null instead of unwrapping it. The setPermit4* helpers and the check methods call
     * these getters without a null check, so the matching tree must be set before any permission
     * tree is built or checked.
     */
    private INodeGroupTree m_nodeGroups = null;
    private IPolicyTree m_policyGroups = null;
    private IAssignmentTree m_assignmentGroups = null;
    private GroupTreeObject m_actionGroups = null;
    private GroupTreeObject m_packageGroups = null;
    /**
     * Agent cards keyed by string, stored and handed back exactly as given; no other method of
     * this class reads them.
     */
    private Map<String, AbstractAgentCard> m_agents = null;

    /**
     * rights
     */
    private ConcurrentHashMapMap<String, PowerGroup> m_rights = new ConcurrentHashMapMap<String, PowerGroup>();

    /**
     * Constructor
     *
     */
    public PowerGroupFactory() {
    }

    /**
     * Returns instance
     *
     * @return instance
     */
    public static synchronized IPowerGroupMgr getInstance() {
        // The method is synchronized, so concurrent first callers still end up sharing one
        // instance; the public constructor can still create further instances outside this path.
        if (m_instance == null) {
            m_instance = new PowerGroupFactory();
        }
        return m_instance;
    }


    @Override
    public GroupTreeObject getNodeGroups() {
        // Unwraps the tree held by the node group provider; setPermit4NodeGroupTree and
        // checkAction4NodeGroupTree search the tree returned here.
        return m_nodeGroups == null ? null : m_nodeGroups.getNodeGroupTree();
    }

    @Override
    public void setNodeGroups(INodeGroupTree nodeGroups) {
        this.m_nodeGroups = nodeGroups;
    }

    @Override
    public GroupTreeObject getPolicyGroups() {
        return m_policyGroups == null ? null : m_policyGroups.getPolicyTree();
    }

    @Override
    public void setPolicyGroups(IPolicyTree policyGroupsTree) {
        this.m_policyGroups = policyGroupsTree;
    }

    @Override
    public GroupTreeObject getAssignmentGroups() {
        return m_assignmentGroups == null ? null : m_assignmentGroups.getAsnTree();
    }

    @Override
    public void setAssignmentGroups(IAssignmentTree assignmentGroups) {
        this.m_assignmentGroups = assignmentGroups;
    }

    @Override
    public GroupTreeObject getActionGroups() {
        return m_actionGroups;
    }

    @Override
    public void setActionGroups(GroupTreeObject actionGroups) {
        this.m_actionGroups = actionGroups;

    }

    @Override
    public GroupTreeObject getPackageGroups() {
        return m_packageGroups;
    }

    @Override
    public void setPackageGroups(GroupTreeObject packageGroups) {
        this.m_packageGroups = packageGroups;

    }

    @Override
    public Map<String, AbstractAgentCard> getAgents() {
        return m_agents;
    }

    @Override
    public void setAgents(Map<String, AbstractAgentCard> agents) {
        m_agents = agents;
    }

    /**
     * Add rights item
     *
     * @param userRoleID user or role id
     * @param pg power group
     */
    @Override
    public void addPowerGroup(String userRoleID, PowerGroup pg) {
        // Removes the group from this id's entries before putting it, so re-adding a group equal
        // to one already stored does not leave the earlier entry next to the new one.
        m_rights.removeElement(userRoleID, pg);
        m_rights.putV(userRoleID, pg);
    }

    /**
     * Remove rights item
     *
     * @param userRoleID user or role id
     * @param pgidList List of PowerGroup ids
     */
    @Override
    public boolean removePowerGroup(String userRoleID, List<String> pgidList) {

        // Works on the map returned for the id and removes matches through the iterator, which
        // keeps the iteration valid while entries go. Matching compares each group's m_ID with
        // pgidList by equals; an unknown id or no match returns false, and true means at least one
        // group was removed.
        Map<PowerGroup, Object> m = m_rights.getHashMap(userRoleID);

        boolean found = false;
        if (m != null) {
            Iterator<Map.Entry<PowerGroup, Object>> it = m.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<PowerGroup, Object> en = it.next();
                if (pgidList.contains(en.getKey().m_ID)) {
                    it.remove();
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Clear rights
     */
    public void clearAllRights() {
        // Drops every id together with all its groups; permission trees built afterwards rest only
        // on the general access level.
        m_rights.clear();
    }

    /**
     * Returns all Rights
     *
     * @return all rights
     */
    @Override
    public Map<PowerGroup, Object> getAllPowerGroups() {
        // Merges the groups of all ids into one insertion-ordered map; a group held by two ids is
        // keyed once because keys compare by equals, and the value from the later id replaces the
        // earlier one.
        Map<PowerGroup, Object> mapGroups = new LinkedHashMap<>();
        Iterator<String> it = m_rights.keySet().iterator();

        for (String userRole = null; it.hasNext();) {
            userRole = it.next();

            Map<PowerGroup, Object> pumap = m_rights.get(userRole);

            mapGroups.putAll(pumap);
        }

        return mapGroups;
    }

    @Override
    public ConcurrentHashMapMap<String, PowerGroup> getAllPowerGroups2() {
        // Returns the field itself, not a copy, so changes made by the caller change the rights
        // this factory uses.
        return m_rights;
    }

    /**
     * Returns all Rights of the user or role
     *
     * @param userRoleID user or role id
     * @return all related rights
     */
    @Override
    public Map<PowerGroup, Object> getPowerGroups(String userRoleID) {
        Map<PowerGroup, Object> hashMap = m_rights.getHashMap(userRoleID);

        // An unknown id gets a new empty map, so callers never receive null; anything put into
        // that empty map is not kept.
        return hashMap == null ? new HashMap<>(0) : hashMap;
    }

    /**
     * Determines whether the using of an object of type is filtered for the
     * user or role
     *
     * @param objType
     * @return true is object must be filtered using rights
     */
    @Override
    public boolean isObjectTypeFiltered(String userRoleID, ObjectType objType) {
        // True as soon as one group of the id has any items of the type; an id with no groups is
        // never filtered.
        boolean res = false;
        Map<PowerGroup, Object> powerGroups = getPowerGroups(userRoleID);

        if (powerGroups != null) {
            for (PowerGroup pg : powerGroups.keySet()) {
                if (pg.hasItems(objType)) {
                    res = true;
                    break;
                }
            }
        }


        return res;
    }


    @Override
    public Collection<PGItem> getAllExclusiveItems(ObjectType type) {
        // Gathers the EXCLUSIVE items of every group of every id into a new mutable list, keeping
        // duplicates when several groups hold equal items; the permission builders rely on being
        // able to call removeAll on it.
        Map<PowerGroup, Object> mapGroups = getAllPowerGroups();
        List<PGItem> powerGroups = new LinkedList<PGItem>();

        // проходим по всем
        for (PowerGroup pg : mapGroups.keySet()) {
            Map<PGItem, Object> map = pg.getExclusiveItems(type);
            if (map != null) {
                powerGroups.addAll(map.keySet());
            }
        }

        return powerGroups;
    }

    @Override
    public Collection<PGItem> getExclusiveItems(String userRoleID, ObjectType type) {
        // Same gathering as getAllExclusiveItems but only over the groups of one id; an unknown id
        // gives an empty list.
        List<PGItem> powerGroups = new LinkedList<PGItem>();
        Map<PowerGroup, Object> map = m_rights.get(userRoleID);

        if (map != null) {
            for (PowerGroup pg : map.keySet()) {
                Map<PGItem, Object> mapItems = pg.getExclusiveItems(type);

                if (mapItems != null) {
                    powerGroups.addAll(mapItems.keySet());
                }
            }
        }

        return powerGroups;
    }

    @Override
    public GroupTreeObject getAsnTreePermissions(String userRoleID, int generalAccess) {
        // Builds a new tree whose root carries the general READ and MODIFY flags, then applies the
        // passes in a fixed order. Since a later setAttribute overwrites the flag on the same node
        // and action, the order sets precedence: own RESTRICT, own ENFORCE, other ids' EXCLUSIVE
        // as RESTRICT, own EXCLUSIVE. Example: one group restricts READ on item X and another
        // enforces READ on X, so X ends as ENFORCE because the enforce pass runs second.
        GroupTreeObject rootPermissions = new GroupTreeObject(new TreeObject("root", null, null));
        
        setGeneralRoorPermissions(generalAccess, rootPermissions);
        
        try {
            Map<PowerGroup, Object> map = m_rights.get(userRoleID);
            // The items exclusive to any group, minus those of this id's own groups, are the ones
            // reserved for others; removeAll drops every equal occurrence, so an item exclusive
            // both to this id and to another id is not restricted here.
            Collection<PGItem> allExclusiveItems = getAllExclusiveItems(ObjectType.pga);

            // удаляем исключения своих
            allExclusiveItems.removeAll(getExclusiveItems(userRoleID, ObjectType.pga));

            // With no groups for the id only the else branch runs: other ids' exclusive items are
            // restricted, and the general flags decide everything else.
            if (map != null && map.size() > 0) {
                for (PowerGroup pg : map.keySet()) {
                    //set restrict
                    Map<PGItem, Object> items = pg.getItems(ObjectType.pga, PGEntityPermissionFlag.RESTRICT);
                    if (items != null) {
                        for (PGItem item : items.keySet()) {
                            setPermit4AsnTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                        }
                    }

                }

                for (PowerGroup pg : map.keySet()) {
                    //set enforce
                    Map<PGItem, Object> items = pg.getItems(ObjectType.pga, PGEntityPermissionFlag.ENFORCE);
                    if (items != null) {
                        for (PGItem item : items.keySet()) {
                            setPermit4AsnTree(rootPermissions, item, PGEntityPermissionFlag.ENFORCE);
                        }
                    }
                }

                //set restrict all rights
                for (PGItem item : allExclusiveItems) {
                    // Items exclusive to other ids become RESTRICT, and clean is called on each
                    // returned node that has elements.
                    List<GroupTreeObject> gtos = setPermit4AsnTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                    //remove unnecessary
                    for (GroupTreeObject gto : gtos) {
                        if (gto != null && gto.hasElements()) {
                            gto.clean();
                        }
                    }
                }

                for (PowerGroup pg : map.keySet()) {
                    // set exclusive rights
                    Map<PGItem, Object> items = pg.getItems(ObjectType.pga, PGEntityPermissionFlag.EXCLUSIVE);
                    if (items != null) {
                        for (PGItem item : items.keySet()) {
                            // Own EXCLUSIVE items run last, so they overwrite any RESTRICT set
                            // above on the same node and action.
                            List<GroupTreeObject> gtos = setPermit4AsnTree(rootPermissions, item, PGEntityPermissionFlag.EXCLUSIVE);
                            //remove unnecessary
                            for (GroupTreeObject gto : gtos) {
                                if (gto != null && gto.hasElements()) {
                                    gto.clean();
                                }
                            }
                        }
                    }
                }
            } else {
                for (PGItem item : allExclusiveItems) {
                    setPermit4AsnTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                }
            }
        } catch (CloneNotSupportedException ex) {
            // Do nothing
        }

        // A CloneNotSupportedException from a helper is swallowed, so the tree returned is
        // whatever had been built when it was thrown.
        return rootPermissions;
    }
    
    private void setGeneralRoorPermissions(int generalAccess, final GroupTreeObject rootPermissions) {
        // Levels 2 and 3 both enforce READ and differ only on MODIFY; any other value, including 0
        // and negatives, restricts both actions. Example: 3 gives READ=ENFORCE and MODIFY=ENFORCE,
        // while 1 gives RESTRICT for both.
        switch (generalAccess) {
            case 2:
                rootPermissions.setAttribute(PGEntityAction.READ.name(), PGEntityPermissionFlag.ENFORCE.name());
                rootPermissions.setAttribute(PGEntityAction.MODIFY.name(), PGEntityPermissionFlag.RESTRICT.name());
                break;
            case 3:
                rootPermissions.setAttribute(PGEntityAction.READ.name(), PGEntityPermissionFlag.ENFORCE.name());
                rootPermissions.setAttribute(PGEntityAction.MODIFY.name(), PGEntityPermissionFlag.ENFORCE.name());
                break;
            default:
                rootPermissions.setAttribute(PGEntityAction.READ.name(), PGEntityPermissionFlag.RESTRICT.name());
                rootPermissions.setAttribute(PGEntityAction.MODIFY.name(), PGEntityPermissionFlag.RESTRICT.name());
                break;
        }

    }

    @Override
    public GroupTreeObject getPolicyTreePermissions(String userRoleID, int generalAccess) {
        // Same pass order and precedence as getAsnTreePermissions, but for policy items, whose
        // matches can be group nodes or objects of type mon and msg.
        GroupTreeObject rootPermissions = new GroupTreeObject(new TreeObject("root", null, null));

        setGeneralRoorPermissions(generalAccess, rootPermissions);
        
        try {
            Map<PowerGroup, Object> map = m_rights.get(userRoleID);
            Collection<PGItem> allExclusiveItems = getAllExclusiveItems(ObjectType.pol);

            // удаляем исключения своих
            allExclusiveItems.removeAll(getExclusiveItems(userRoleID, ObjectType.pol));

            if (map != null && map.size() > 0) {
                for (PowerGroup pg : map.keySet()) {
                    //set restrict
                    Map<PGItem, Object> items = pg.getItems(ObjectType.pol, PGEntityPermissionFlag.RESTRICT);
                    if (items != null) {
                        for (PGItem item : items.keySet()) {
                            setPermit4PolicyTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                        }
                    }
                }

                for (PowerGroup pg : map.keySet()) {
                    //set enforce
                    Map<PGItem, Object> items = pg.getItems(ObjectType.pol, (PGEntityPermissionFlag.ENFORCE));
                    if (items != null) {
                        for (PGItem item : items.keySet()) {
                            setPermit4PolicyTree(rootPermissions, item, (PGEntityPermissionFlag.ENFORCE));
                        }
                    }
                }

                //set restrict all rights
                for (PGItem item : allExclusiveItems) {
                    List<GroupTreeObject> gtos = setPermit4PolicyTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                    //remove unnecessary
                    for (GroupTreeObject gto : gtos) {                                
                        if (gto != null && gto.hasElements()) {
                            gto.clean();
                        }
                    }
                }

                for (PowerGroup pg : map.keySet()) {
                        // set exclusive rights
                        Map<PGItem, Object> items = pg.getItems(ObjectType.pol, (PGEntityPermissionFlag.EXCLUSIVE));
                        if (items != null) {
                            for (PGItem item : items.keySet()) {
                                
                                List<GroupTreeObject> gtos = setPermit4PolicyTree(rootPermissions, item, PGEntityPermissionFlag.EXCLUSIVE);
                                //remove unnecessary
                                for (GroupTreeObject gto : gtos) {                                
                                    if (gto != null && gto.hasElements()) {
                                        gto.clean();
                                    }
                                }
                            }
                        }
                }
            } else {
                for (PGItem item : allExclusiveItems) {
                    setPermit4PolicyTree(rootPermissions, item, (PGEntityPermissionFlag.RESTRICT));
                }
            }
        } catch (CloneNotSupportedException ex) {
            // Do nothing
        }

        return rootPermissions;
    }

    /*
    * Builds the permission tree for node groups below a "_Groups" element
    * that carries the general permissions.
     */
    public GroupTreeObject getNodeGroupTreePermissions(String userRoleID, int generalAccess) {
                
        // Unlike the other two builders, the general flags go on a "_Groups" child and the root
        // itself gets none. A check that falls back to the root therefore finds no flag there and
        // is allowed unless a node on the way up says RESTRICT.
        GroupTreeObject rootPermissions = new GroupTreeObject(new TreeObject("root", null, null));
        GroupTreeObject groups = new GroupTreeObject(new TreeObject("_Groups", "", null));
        rootPermissions.addElement(groups);
        
        setGeneralRoorPermissions(generalAccess, groups);
        
        try {
            Map<PowerGroup, Object> map = m_rights.get(userRoleID);            
            Collection<PGItem> allExclusiveItems = getAllExclusiveItems(ObjectType.ngr);

            // удаляем исключения своих
            allExclusiveItems.removeAll(getExclusiveItems(userRoleID, ObjectType.ngr));
            
            if (map != null && map.size() > 0) {
                for (PowerGroup pg : map.keySet()) {
                    //set restrict
                    Map<PGItem, Object> items = pg.getItems(ObjectType.ngr, PGEntityPermissionFlag.RESTRICT);
                    if (items != null) {
                        for (PGItem item : items.keySet()) {                            
                            setPermit4NodeGroupTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                        }
                    }
                }

                for (PowerGroup pg : map.keySet()) {
                    //set enforce
                    Map<PGItem, Object> items = pg.getItems(ObjectType.ngr, (PGEntityPermissionFlag.ENFORCE));
                    if (items != null) {
                        for (PGItem item : items.keySet()) {                            
                            setPermit4NodeGroupTree(rootPermissions, item, (PGEntityPermissionFlag.ENFORCE));
                        }
                    }
                }

                //set restrict all rights
                for (PGItem item : allExclusiveItems) {
                    // Instead of calling clean, this pass calls clearAttributesRecursive with the
                    // action name on each child of the node found at the item's own path.
                    setPermit4NodeGroupTree(rootPermissions, item, PGEntityPermissionFlag.RESTRICT);
                    GroupTreeObject folderTemp = rootPermissions.searchPath(item.getPath(), "");
                    if (folderTemp != null) {
                        for (GroupTreeObject gto : folderTemp.getElements()) {
                            gto.clearAttributesRecursive(item.getAction().name());
                        }
                    }
                }

                for (PowerGroup pg : map.keySet()) {
                        // set exclusive rights
                        Map<PGItem, Object> items = pg.getItems(ObjectType.ngr, (PGEntityPermissionFlag.EXCLUSIVE));
                        if (items != null) {
                            for (PGItem item : items.keySet()) {                                
                                // Own exclusives run last; here clearAttributesRecursive also gets
                                // RESTRICT along with the action name, for each child of the
                                // item's node.
                                setPermit4NodeGroupTree(rootPermissions, item, (PGEntityPermissionFlag.EXCLUSIVE));
                                GroupTreeObject folderTemp = rootPermissions.searchPath(item.getPath(), "");
                                if (folderTemp != null) {
                                    for (GroupTreeObject gto : folderTemp.getElements()) {
                                        gto.clearAttributesRecursive(item.getAction().name(), PGEntityPermissionFlag.RESTRICT.name());
                                    }
                                }
                            }
                        }
                }
            } else {
                for (PGItem item : allExclusiveItems) {
                    setPermit4NodeGroupTree(rootPermissions, item, (PGEntityPermissionFlag.RESTRICT));
                }
            }     
            
        } catch (CloneNotSupportedException ex) {
            // Do nothing
        }

        return rootPermissions;
    }

    /**
     * Method checks if action is permited for user on the policy by looking
     * up the permissions of the policy and its parent groups.
     *
     * @param userRoleID
     * @param action
     * @param policyNameOrPath
     * @param policyType
     * @param generalAccessRight
     * @return
     */
    @Override
    public boolean checkAction4PolicyTree(String userRoleID, PGEntityAction action, String policyNameOrPath, String policyType, int generalAccessRight) {
        // Builds a fresh permission tree on every call, scanning the rights of all ids, then
        // checks the object against the policy groups tree using the given type.
        GroupTreeObject rootPermissions = getPolicyTreePermissions(userRoleID, generalAccessRight);

        GroupTreeObject mainObjectTree = getPolicyGroups();

        return processCheckPermissionAbstract(action, policyNameOrPath, policyType, rootPermissions, mainObjectTree);
    }

    /**
     * AGT get action
     *
     * @param userRoleID
     * @param action
     * @param agentIDOrPath
     * @param generalAccessRight
     * @return
     */
    public boolean checkAction4NodeGroupTree(String userRoleID, PGEntityAction action, String agentIDOrPath, int generalAccessRight) {
        GroupTreeObject rootPermissions = getNodeGroupTreePermissions(userRoleID, generalAccessRight);
        GroupTreeObject mainObjectTree = getNodeGroups();

        // Node group objects are always looked up with the fixed type "agt".
        return processCheckPermissionAbstract(action, agentIDOrPath, "agt", rootPermissions, mainObjectTree);
    }

    /**
     * Abstact method that is trying to check permission in rights tree.
     *
     * @param action
     * @param objNameOrPath
     * @param rootPermissionsTree
     * @param mainObjectTree
     * @return
     */
    protected boolean processCheckPermissionAbstract(PGEntityAction action, String objNameOrPath, String type, GroupTreeObject rootPermissionsTree, GroupTreeObject mainObjectTree) {
        // MODIFY also needs READ, so both slots must end free of RESTRICT. Example: a node with
        // READ=RESTRICT and MODIFY=ENFORCE gives false for MODIFY.
        List<PGEntityAction> actions = PGEntityAction.MODIFY == action ? //
                Arrays.asList(PGEntityAction.READ, PGEntityAction.MODIFY) : Arrays.asList(action);
        return processCheckPermissionAbstract(actions, objNameOrPath, type, rootPermissionsTree, mainObjectTree);
    }

    /**
     * Abstact method that is trying to check permission in rights tree.
     *
     * @param actions
     * @param objNameOrPath
     * @param rootPermissionsTree
     * @param mainObjectTree
     * @return
     */
    protected boolean processCheckPermissionAbstract(List<PGEntityAction> actions, String objNameOrPath, String type, GroupTreeObject rootPermissionsTree, GroupTreeObject mainObjectTree) {
        // One slot per action, null until a node on the way up supplies a flag; a filled slot is
        // never overwritten, so the nearest node with a flag wins.
        List<String> permitAttributes = new ArrayList<>(actions.size());
        for (int i = 0; i < actions.size(); i++) {
            permitAttributes.add(null);
        }

        GroupTreeObject permissionTreeObject = null;
        String path = objNameOrPath;
        //let us find element. It helps us to get name of parent path.
        GroupTreeObject gtoPolicy = mainObjectTree.findElement(objNameOrPath, type);
        if (gtoPolicy != null) {
            permissionTreeObject = rootPermissionsTree.searchPath(gtoPolicy.getPath(), type);
            path = gtoPolicy.getPath();
        }
        // trying to extract permission
        while (permitAttributes.contains(null) && path.length() > 1) {
            if (permissionTreeObject == null) {
                int lastIndexOf = path.lastIndexOf('/');
                if (lastIndexOf == -1) {
                    // With no permission node found and no '/' left to strip, empty slots take
                    // the root flags.
                    fillMissing(permitAttributes, actions, rootPermissionsTree);
                    break;
                }
                path = path.substring(0, lastIndexOf);
                permissionTreeObject = rootPermissionsTree.searchPath(path, "");
            } else {
                fillMissing(permitAttributes, actions, permissionTreeObject);
                permissionTreeObject = permissionTreeObject.getParent();
            }
        }

        // A null slot, ENFORCE or EXCLUSIVE all count as allowed; only RESTRICT denies.
        boolean permitted = true;
        for (int i = 0; i < permitAttributes.size(); i++) {
            permitted = permitted && !PGEntityPermissionFlag.RESTRICT.name().equals(permitAttributes.get(i));
        }
        return permitted;
    }

    /**
     * Fills each empty slot with the node's flag for the action at the same index. A slot stays
     * null when the node has no flag for that action.
     */
    private static void fillMissing(List<String> slots, List<PGEntityAction> actions, GroupTreeObject node) {
        for (int i = 0; i < actions.size(); i++) {
            if (slots.get(i) == null) {
                slots.set(i, node.getAttribute(actions.get(i).name()));
            }
        }
    }

    @Override
    public boolean checkAction4AsnTree(String userRoleID, PGEntityAction action, String policyNameOrPath, int generalAccessRight) {
        GroupTreeObject rootPermissions = getAsnTreePermissions(userRoleID, generalAccessRight);

        GroupTreeObject mainObjectTree = getAssignmentGroups();

        // Assignment objects are always looked up with the fixed type "pga".
        return processCheckPermissionAbstract(action, policyNameOrPath, "pga", rootPermissions, mainObjectTree);
    }

    /**
     * With a path, the group node at that path gets the flag on a mirrored path, and objects of
     * type mon and msg at that path get flagged copies. Without a path, every msg and mon object
     * with the item's id or name anywhere in the tree is flagged. Returns every node that received
     * the flag, for the exclusive passes to tidy.
     */
    private List<GroupTreeObject> setPermit4PolicyTree(GroupTreeObject permissions, PGItem item, PGEntityPermissionFlag flag) throws CloneNotSupportedException {
        List<GroupTreeObject> result = new ArrayList<>(2);

        String path = item.getPath();

        if (path != null) {
            // get gto by path
            GroupTreeObject gto = getPolicyGroups().searchPath(path, "");
            if (gto != null) {
                GroupTreeObject el = GroupTreeObject.createPath(gto.getPath(), permissions);
                
                el.setAttribute(item.getAction().name(), flag.name());
                result.add(el);
            }

            gto = getPolicyGroups().searchPath(path, "mon");
            if (gto != null) {
                result.add(addGtoSetAttributes(permissions, item, gto, flag));
            }

            gto = getPolicyGroups().searchPath(path, "msg");
            if (gto != null) {
                result.add(addGtoSetAttributes(permissions, item, gto, flag));
            }
        } else {
            String name = item.getIdOrName();
            List<GroupTreeObject> elements = getPolicyGroups().findElements(name, "msg");
            if (elements != null) {
                for (GroupTreeObject el : elements) {
                    result.add(addGtoSetAttributes(permissions, item, el, flag));
                }
            }
            elements = getPolicyGroups().findElements(name, "mon");
            if (elements != null) {
                for (GroupTreeObject el : elements) {
                    result.add(addGtoSetAttributes(permissions, item, el, flag));
                }
            }
        }
        
        return result;
    }

    /**
     * Same as setPermit4PolicyTree but for the node group tree, where objects have type agt.
     */
    private List<GroupTreeObject> setPermit4NodeGroupTree(GroupTreeObject permissions, PGItem item, PGEntityPermissionFlag flag) throws CloneNotSupportedException {
        List<GroupTreeObject> result = new ArrayList<>(2);

        String path = item.getPath();

        if (path != null) {
            // get gto by path
            GroupTreeObject gto = getNodeGroups().searchPath(path, "");
            if (gto != null) {
                GroupTreeObject el = GroupTreeObject.createPath(gto.getPath(), permissions);
                el.setAttribute(item.getAction().name(), flag.name());
                result.add(el);
            }
            
            gto = getNodeGroups().searchPath(path, "agt");
            if (gto != null) {
                result.add(addGtoSetAttributes(permissions, item, gto, flag));
            }
        } else {
            String name = item.getIdOrName();
            List<GroupTreeObject> elements = getNodeGroups().findElements(name, "agt");
            if (elements != null) {
                for (GroupTreeObject el : elements) {
                    result.add(addGtoSetAttributes(permissions, item, el, flag));
                }
            }
        }

        return result;
    }

    //set assignment tree permissions
    private List<GroupTreeObject> setPermit4AsnTree(GroupTreeObject permissions, PGItem item, PGEntityPermissionFlag flag) throws CloneNotSupportedException {
        // Only pga objects are flagged here; unlike the other two helpers, a path never flags a
        // group node itself.
        List<GroupTreeObject> result = new ArrayList<>(2);

        String path = item.getPath();

        if (path != null) {
            // get gto by path
            GroupTreeObject gto = getAssignmentGroups().searchPath(path, "pga");
            if (gto != null) {
                result.add(addGtoSetAttributes(permissions, item, gto, flag));
            }
        } else {
            String name = item.getIdOrName();
            List<GroupTreeObject> elements = getAssignmentGroups().findElements(name, "pga");
            if (elements != null) {
                for (GroupTreeObject el : elements) {
                    result.add(addGtoSetAttributes(permissions, item, el, flag));
                }
            }
        }
        return result;
    }

    private GroupTreeObject addGtoSetAttributes(GroupTreeObject permissions, PGItem item, GroupTreeObject gto, PGEntityPermissionFlag flag) throws CloneNotSupportedException {
        //create path in new tree or find it
        GroupTreeObject el = GroupTreeObject.createPath(gto.getParentPath(), permissions);
        //find existing child or clone element
        GroupTreeObject newEl = el.getChild(gto.getName(), gto.getType());

        if (newEl == null) {
            newEl = gto.clone();
            el.addElement(newEl);
        }

        //overwrites a previously set flag for the action
        newEl.setAttribute(item.getAction().name(), flag.name());

        return newEl;
    }
}
