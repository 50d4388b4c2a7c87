/*
 * Implements a node of a named, typed tree. Each node wraps an ITreeObject that supplies its name,
 * type and payload, and keeps a parent back-reference. It holds its children twice: in a
 * synchronized list that gives the display order, and in a concurrent map keyed by the name/type
 * string, which is used for lookups. Every add, rename and retype keeps the list, the map and the
 * parent link consistent, and many queries treat type "" and "toplevel" as the same. Paths are
 * built from the root by joining names with BM.GTO_PATH_SEPARATOR. Static helpers create or search
 * such paths, collect groups and prune empty ones, and each node carries a lazily created
 * attribute map whose label entry drives sorting.
 */
package com.britevio.shared.utils;

import com.britevio.shared.BM;
import com.britevio.shared.IID;
import com.britevio.shared.XMLFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.w3c.dom.Document;

/**
 * Methods that meet a node whose isGroup() is false cast it to GroupTreeObjectLast, so only that
 * class should report false for isGroup().
 */
public class GroupTreeObject implements Cloneable, Comparable<GroupTreeObject>, IID {

    public static final String GROUPS = "_Groups";
    /**
     * Wraps the separator in \Q...\E so String.split treats it as literal text, even if it
     * contains regex metacharacters.
     */
    private static final String REGEX_GTO_PATH = "\\Q"+BM.GTO_PATH_SEPARATOR+"\\E";
    /**
     * Set by the addElement variants to the node the child was added to; getPath, getRoot and the
     * upward searches walk this chain.
     */
    protected GroupTreeObject parent = null;
    /**
     * Path of the former parent, recorded by removeElement and clean; getParentPath uses it when
     * parent is null.
     */
    protected String m_lastTreePath = null;
    /**
     * Children in display order; every add path also puts the child into m_map.
     */
    protected List<GroupTreeObject> elements = null;
    /**
     * Children keyed by getNameType(), so the map holds at most one child per name/type key.
     */
    protected Map<String, GroupTreeObject> m_map = null;
    protected ITreeObject m_obj = null;
    /**
     * Stays null until the first setAttribute; removeAttribute resets it to null when the last
     * entry goes.
     */
    protected Map<String, String> m_attributes = null;
    protected String m_icon = null;
    /**
     * Attribute key whose value, when set, overrides the name as the sort label in sortElements.
     */
    public static final String GTOLABEL = "GTOLABEL";
    public static final String GTOICON = "GTOICON";

    public GroupTreeObject(String name, String type) {
        this(new TreeObject(name, type, null));
    }

    public GroupTreeObject(String name, String type, Object obj) {
        this(new TreeObject(name, type, obj));
    }

    /**
     * Starts with no children; the child map is created with initial capacity 5, load factor 0.9
     * and concurrency level 3.
     */
    public GroupTreeObject(ITreeObject treeObject) {
        m_obj = treeObject;
        elements = Collections.synchronizedList(new ArrayList<GroupTreeObject>(0));
        m_map = new ConcurrentHashMap<String, GroupTreeObject>(5, 0.9f, 3);
    }

    /**
     * Presizes the child list only when it is an ArrayList; other list types are left unchanged.
     */
    public void ensureCapacity(int num) {
        if (elements instanceof ArrayList) {
            ((ArrayList<GroupTreeObject>) elements).ensureCapacity(num);
        }
    }

    public ITreeObject getTreeObject() {
        return m_obj;
    }

    /**
     * The old key is read before the swap because the new tree object may have another name or
     * type. The parent's map is then re-keyed; for example, swapping in an object named "B" moves
     * the entry from "A_type" to "B_type".
     */
    public void setTreeObject(ITreeObject to) {
        GroupTreeObject gtoParent = getParent();
        String nameType = getNameType();
        m_obj = to;
        if (gtoParent != null) {
            gtoParent.m_map.remove(nameType);
            gtoParent.m_map.put(getNameType(), this);
        }
    }

    /**
     * Works depth-first while holding the lock on the child list: each child first records this
     * node's path and then clears its own subtree. The list and the map are emptied last, so
     * detached nodes can still answer getParentPath.
     */
    public void clean() {
        if (elements != null) {
            synchronized (elements) {
                Iterator<GroupTreeObject> it = elements.iterator();
                while (it.hasNext()) {
                    GroupTreeObject next = it.next();
                    next.m_lastTreePath = getPath();
                    next.clean();
                }
                elements.clear();
            }
            m_map.clear();
        }
    }

    /**
     * Prefers the live parent's path, then the path recorded on removal, and finally "" for a node
     * that was never attached.
     */
    public String getParentPath() {
        if (parent != null) {
            return parent.getPath();
        }
        if (m_lastTreePath != null) {
            return m_lastTreePath;
        }
        return "";
    }

    /**
     * Returns "" rather than null when there is no tree object.
     */
    public String getName() {
        if (m_obj == null) {
            return "";
        }
        return m_obj.getName();
    }

    /**
     * Does nothing when there is no tree object or the name is unchanged; name must be non-null.
     * It throws when the parent already has a child with the new name and the same type (with
     * getChild's "toplevel" fallback for type ""). The old key is captured first so that the
     * parent's map entry can be moved.
     */
    public void setName(String name) {
        if (m_obj != null && !name.equals(m_obj.getName())) {
            GroupTreeObject gtoParent = getParent();
            String nameType = getNameType();
            if (gtoParent != null && gtoParent.getChild(name, getType()) != null) {
                throw new RuntimeException("Can't rename elements. Already exist");
            }
            m_obj.setName(name);
            if (gtoParent != null) {
                gtoParent.m_map.remove(nameType);
                gtoParent.m_map.put(getNameType(), this);
            }
        }
    }

    /**
     * A null type is normalised to ""; any other type is interned so that equal types share one
     * String instance.
     */
    public void setType(String type) {
        if (type == null) {
            type = "";
        } else {
            type = type.intern();
        }
        if (m_obj != null && !type.equals(m_obj.getType())) {
            GroupTreeObject gtoParent = getParent();
            GroupTreeObject potentialConflict = null;
            if (gtoParent != null) {
                potentialConflict = gtoParent.getChild(getName(), type);
            }
            // A clash is tolerated when either the new type or the clashing sibling's type is ""
            // or "toplevel"; only two distinct real types raise an error.
            if (gtoParent != null && potentialConflict != null) {
//              "toplevel" and "" are equal
                boolean f1 = "".equals(type) || "toplevel".equals(type);
                String type2 = potentialConflict.getType();
                boolean f2 = "".equals(type2) || "toplevel".equals(potentialConflict.getType());
                if (!f1 && !f2) {
                    throw new RuntimeException("Can't rename elements. Already exist");
                }
            }
            // The key is taken before setType so that the entry stored under the old type can be
            // removed from the parent's map.
            String nameType = getNameType();
            m_obj.setType(type);
            if (gtoParent != null) {
                gtoParent.m_map.remove(nameType);
                gtoParent.m_map.put(getNameType(), this);
            }
        }
    }

    public String getIcon() {
        return m_icon;
    }

    /**
     * icon must be non-null, because intern() is called on it.
     */
    public void setIcon(String icon) {
        m_icon = icon.intern();
    }

    /**
     * Rejects a child whose name/type already resolves through getChild, so adding type "" also
     * clashes with an existing "toplevel" child of the same name. It re-sorts the whole list on
     * every call, which is why bulk loads use addElements instead. The parent link is set last.
     */
    public void addElement(GroupTreeObject obj) {
        if (obj == null) {
            return;
        }
        GroupTreeObject child = getChild(obj.getName(), obj.getType());
        if (child == null) {
            elements.add(obj);
            m_map.put(obj.getNameType(), obj);
            sortElements();
            obj.parent = this;
        } else {
            throw new RuntimeException("Tree element does already exist:" + obj.getName() + " ParentTreePath:" + getPath());
        }
    }

    /**
     * Rejects only an exact key match: when getChild finds a "toplevel" sibling through the
     * fallback for type "", the keys differ and the add goes ahead. The caller must sort
     * afterwards.
     */
    public void addElementNoSorting(GroupTreeObject obj) {
        if (obj == null) {
            return;
        }
        GroupTreeObject child = getChild(obj.getName(), obj.getType());
        if (child == null || !child.getNameType().equals(obj.getNameType())) {
            elements.add(obj);
            m_map.put(obj.getNameType(), obj);
            obj.parent = this;
        } else {
            throw new RuntimeException("Tree element does already exist:" + obj.getName() + " ParentTreePath:" + getPath());
        }
    }

    /**
     * Performs no duplicate check. A second child with the same key replaces the first in m_map,
     * while the list keeps both.
     */
    public void addElementNoSortingNoChecking(GroupTreeObject obj) {
        if (obj == null) {
            return;
        }
        elements.add(obj);
        m_map.put(obj.getNameType(), obj);
        obj.parent = this;
    }

    /**
     * Sorts case-insensitively by getLabelForSorting while holding the list lock; Collections.sort
     * is stable, so children with equal labels keep their insertion order.
     */
    public void sortElements() {
        synchronized (elements) {
            Collections.sort(elements,
                    new Comparator<GroupTreeObject>() {

                        @Override
                        public int compare(GroupTreeObject first,
                                GroupTreeObject second) {

                            return first.getLabelForSorting()
                                    .compareToIgnoreCase(second.getLabelForSorting());
                        }
                    });
        }
    }

    /**
     * Recurses only into children that have children of their own, so leaf nodes are never sorted.
     */
    public void sortElementsRecursive() {
        sortElements();
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject gto = elements.get(i);
            if (gto.hasElements()) {
                gto.sortElementsRecursive();
            }
        }
    }

    /**
     * Adds every child without sorting and then sorts once. A duplicate throws partway through,
     * leaving the children added before it in place and unsorted.
     */
    public void addElements(List<GroupTreeObject> al) {
        ensureCapacity(elements.size() + al.size());
        Iterator<GroupTreeObject> it = al.iterator();
        while (it.hasNext()) {
            addElementNoSorting(it.next());
        }
        sortElements();
    }

    /**
     * Records this node's path on the removed node. List removal matches by equals (type plus full
     * path), while map removal matches by the name/type key.
     */
    public void removeElement(GroupTreeObject obj) {
        if (obj == null) {
            return;
        }
        obj.m_lastTreePath = getPath();
        elements.remove(obj);
        m_map.remove(obj.getNameType());
    }

    public List<GroupTreeObject> getElements() {
        return elements;
    }

    /**
     * Returns every descendant in pre-order, with each group immediately followed by its own
     * descendants; this node itself is not included.
     */
    public List<GroupTreeObject> getAllElements() {
        ArrayList<GroupTreeObject> all = new ArrayList<GroupTreeObject>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject go = elements.get(i);
            if (!go.isGroup()) {
                all.add(go);
            } else {
                all.add(go);
                List<GroupTreeObject> subs = go.getAllElements();
                all.ensureCapacity(all.size() + subs.size());
                all.addAll(subs);
            }
        }
        return all;
    }

    /**
     * Same pre-order walk as getAllElements, but it keeps only groups; leaves are neither added
     * nor descended into.
     */
    public List<GroupTreeObject> getAllGroups() {
        ArrayList<GroupTreeObject> all = new ArrayList<GroupTreeObject>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject go = elements.get(i);
            if (go.isGroup()) {
                all.add(go);
                List<GroupTreeObject> subs = go.getAllGroups();
                all.ensureCapacity(all.size() + subs.size());
                all.addAll(subs);
            }
        }
        return all;
    }

    /**
     * Collects submitted leaves, cast to GroupTreeObjectLast. Groups and unsubmitted nodes are not
     * added themselves; the walk descends into them instead.
     */
    public List<GroupTreeObjectLast> getAllGTOLs() {
        ArrayList<GroupTreeObjectLast> all = new ArrayList<GroupTreeObjectLast>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject go = elements.get(i);
            if (!go.isGroup() && !go.isUnsubmitted()) {
                all.add((GroupTreeObjectLast) go);
            } else {
                List<GroupTreeObjectLast> subs = go.getAllGTOLs();
                all.ensureCapacity(all.size() + subs.size());
                all.addAll(subs);
            }
        }
        return all;
    }

    /**
     * Both branches add the node and then its descendants through getAllElements(), so the content
     * matches getAllElements(); capacity only presizes the top-level result list.
     */
    public List<GroupTreeObject> getAllElements(int capacity) {
        ArrayList<GroupTreeObject> all = new ArrayList<GroupTreeObject>(capacity);
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject go = elements.get(i);
            if (!go.isGroup() && !go.isUnsubmitted()) {
                all.add(go);
            } else {
                all.add(go);
                List<GroupTreeObject> subs = go.getAllElements();
                all.ensureCapacity(all.size() + subs.size());
                all.addAll(subs);
            }
        }
        return all;
    }

    /**
     * Maps each descendant to itself. The keys rely on equals and hashCode, so nodes equal by type
     * and path collapse into a single entry.
     */
    public Map<GroupTreeObject, GroupTreeObject> getAllElementsMap() {
        HashMap<GroupTreeObject, GroupTreeObject> all = new HashMap<GroupTreeObject, GroupTreeObject>();
        for (int i = 0; i < elements.size(); i++) {
            GroupTreeObject go = elements.get(i);
            if (!go.isGroup() && !go.isUnsubmitted()) {
                all.put(go, go);
            } else {
                all.put(go, go);
                Map<GroupTreeObject, GroupTreeObject> subs = go.getAllElementsMap();
                all.putAll(subs);
            }
        }
        return all;
    }

    /**
     * Linear scan of the direct children by name only, ignoring type; it returns the first match
     * in display order.
     */
    public GroupTreeObject getFirstChild(String name) {
        GroupTreeObject res = null;
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (gto.getName() != null && gto.getName().equals(name)) {
                    res = gto;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Looks up a single map entry. For an empty type it retries with "toplevel": getChild("A", "")
     * tries key "A_" and then "A_toplevel".
     */
    public GroupTreeObject getChild(String name, String type) {
        GroupTreeObject res = null;
        String nt = getNameType(name, type);
        res = m_map.get(nt);
        if (res == null && "".equals(type)) {
            res = m_map.get(getNameType(name, "toplevel"));
        }
        return res;
    }

    /**
     * Checks this node first and then climbs; returns null when neither this node nor any ancestor
     * has the exact type.
     */
    public GroupTreeObject findFirstParent(String type) {
        GroupTreeObject res = null;
        if (getType().equals(type)) {
            res = this;
        } else {
            GroupTreeObject parent = getParent();
            if (parent != null) {
                res = parent.findFirstParent(type);
            }
        }
        return res;
    }

    /**
     * Returns a boxed Boolean, so callers use it through auto-unboxing.
     */
    public Boolean hasElements() {
        return elements.size() > 0;
    }

    /**
     * Derived from the name/type key only, while equals compares type and full path; nodes with
     * equal type and path always have equal names.
     */
    @Override
    public int hashCode() {
        return getNameType().hashCode();
    }

    public int numberOfElements() {
        return elements.size();
    }

    public GroupTreeObject getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The key for this node, as used in the parent's m_map.
     */
    public String getNameType() {
        return getNameType(getName(), getType());
    }

    /**
     * Joins name and type with '_': "Reports" and "toplevel" give "Reports_toplevel". A null name
     * becomes the text "null". The result passes through getCanonicalVersion, so repeated keys
     * share one instance.
     */
    public static String getNameType(String name, String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('_').append(type);
        return getCanonicalVersion(sb.toString());
    }

    /**
     * Always returns a non-null type, defaulting to "".
     */
    public String getType() {
        String type = "";
        if (m_obj != null && m_obj.getType() != null) {
            type = m_obj.getType();
        }
        return type;
    }

    /**
     * Depth-first search among groups only. Each group is tested by name before its own subtree is
     * searched, so a match nearer the front of the list wins over a deeper one further back.
     */
    public GroupTreeObject findFirstGroupByName(String name) {
        GroupTreeObject res = null;
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (!gto.isGroup()) {
                    continue;
                }
                if (name.equals(gto.getName())) {
                    res = gto;
                    break;
                }
                GroupTreeObject gtoRecursive = gto.findFirstGroupByName(name);
                if (gtoRecursive != null) {        // recursive search
                    res = gtoRecursive;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Looks at direct children only and returns the first group with that name.
     */
    public GroupTreeObject findSubGroupByName(String name) {
        GroupTreeObject res = null;
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (gto.isGroup() && name.equals(gto.getName())) {
                    res = gto;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Groups fan out to their children; a leaf is cast to GroupTreeObjectLast and included when it
     * is a link whose linked path equals the argument exactly.
     */
    public List<GroupTreeObjectLast> findLinksByName(String linkedPath) {
        List<GroupTreeObjectLast> al = new LinkedList<GroupTreeObjectLast>();
        if (isGroup()) {
            synchronized (elements) {
                Iterator<GroupTreeObject> it = elements.iterator();
                while (it.hasNext()) {
                    GroupTreeObject o = it.next();
                    al.addAll(o.findLinksByName(linkedPath));
                }
            }
        } else {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) this;
            if (gtol.isItLink() && linkedPath.equals(gtol.getLinkedPath())) {
                al.add(gtol);
            }
        }
        return al;
    }

    /**
     * Returns null for a null or empty oid. Otherwise it scans the descendants (not this node) in
     * pre-order and returns the first node whose tree object has that OID.
     */
    public GroupTreeObject findByOID(String oid) {
        if (oid == null || oid.length() == 0) {
            return null;
        }
        for (Iterator<GroupTreeObject> it = getAllElements().iterator(); it.hasNext();) {
            GroupTreeObject groupTreeObject = it.next();
            if (groupTreeObject.getTreeObject() != null && groupTreeObject.getTreeObject().getOID() != null
                    && oid.equals(groupTreeObject.getTreeObject().getOID())) {
                return groupTreeObject;
            }
        }
        return null;
    }

    /**
     * Matches link leaves by exact name and exact type, without the "" / "toplevel" equivalence.
     */
    public List<GroupTreeObjectLast> findLinksByName(String name, String type) {
        List<GroupTreeObjectLast> al = new LinkedList<GroupTreeObjectLast>();
        if (isGroup()) {
            synchronized (elements) {
                Iterator<GroupTreeObject> it = elements.iterator();
                while (it.hasNext()) {
                    GroupTreeObject o = it.next();
                    al.addAll(o.findLinksByName(name, type));
                }
            }
        } else {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) this;
            if (gtol.isItLink() && name.equals(gtol.getName()) && type.equals(gtol.getType())) {
                al.add(gtol);
            }
        }
        return al;
    }

    /**
     * Prefix match on the linked path: "/root/a" selects links to "/root/a" and "/root/a/x", and
     * also "/root/ab".
     */
    public List<GroupTreeObject> findLinksStartedWith(String linkedPath) {
        List<GroupTreeObject> al = new LinkedList<GroupTreeObject>();
        if (isGroup()) {
            synchronized (elements) {
                Iterator<GroupTreeObject> it = elements.iterator();
                while (it.hasNext()) {
                    GroupTreeObject o = it.next();
                    al.addAll(o.findLinksStartedWith(linkedPath));
                }
            }
        } else {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) this;
            if (gtol.isItLink() && gtol.getLinkedPath().startsWith(linkedPath)) {
                al.add(gtol);
            }
        }
        return al;
    }

    /**
     * At each level it first tries a direct child through getChild and accepts it if it is a leaf.
     * Otherwise it descends into the groups in display order and returns the first leaf found, or
     * null.
     */
    public GroupTreeObjectLast findElement(String name, String type) {
        GroupTreeObjectLast res = null;
        GroupTreeObject gto = getChild(name, type);
        if (gto != null && !gto.isGroup()) {
            res = (GroupTreeObjectLast) gto;
            return res;
        }
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject o = it.next();
                if (o != null && o.isGroup()) {
                    res = o.findElement(name, type);
                    if (res != null) {
                        return res;
                    }
                }
            }
            return res;
        }
    }

    /**
     * Wraps the single type in a set for the shared recursive search.
     */
    public List<GroupTreeObject> findElements(String name, String type) {
        Set<String> types = new HashSet<String>(1);
        types.add(type);
        return findElements(name, types, null);
    }

    /**
     * Accepts any number of types; a node matches when its type is any one of them.
     */
    public List<GroupTreeObject> findElements(String name, String... type) {
        Set<String> types = new HashSet<String>(type.length);
        for (String t : type) {
            types.add(t);
        }
        return findElements(name, types, null);
    }

    /**
     * Pre-order search of all descendants by type; an empty type also matches "toplevel". Each
     * node is matched and then descended into when it has children.
     */
    public List<GroupTreeObject> findElementsByType(String type) {
        List<GroupTreeObject> list = new LinkedList<GroupTreeObject>();
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (type.equals(gto.getType())) {
                    list.add(gto);
                } else if ("".equals(type) && "toplevel".equals(gto.getType())) {
                    list.add(gto);
                }
                if (gto.hasElements()) {
                    list.addAll(gto.findElementsByType(type));
                }
            }
        }
        return list;
    }

    /**
     * Appends matches to one shared list across the recursion instead of merging per-level lists.
     * If the type set contains "", a "toplevel" node with the right name matches as well.
     */
    private List<GroupTreeObject> findElements(String name, Set<String> type, List<GroupTreeObject> list) {
        if (list == null) {
            list = new LinkedList<GroupTreeObject>();
        }

        boolean isFolder = type.contains("");

        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (name.equals(gto.getName())) {
                    if (type.contains(gto.getType())) {
                        list.add(gto);
                    } else if (isFolder && "toplevel".equals(gto.getType())) {
                        list.add(gto);
                    }
                }
                if (gto.hasElements()) {
                    gto.findElements(name, type, list);
                }
            }
        }
        return list;
    }

    /**
     * Exact name and type match with no "toplevel" fallback; both groups and leaves qualify, and
     * the walk covers all descendants.
     */
    public List<GroupTreeObject> findAll(String name, String type) {
        List<GroupTreeObject> list = new LinkedList<GroupTreeObject>();
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (gto.getName().equals(name) && gto.getType().equals(type)) {
                    list.add(gto);
                }
                if (gto.hasElements()) {
                    list.addAll(gto.findAll(name, type));
                }
            }
        }
        return list;
    }

    /**
     * A matching leaf is added; any other node with children is descended into, so only leaves end
     * up in the result.
     */
    public List<GroupTreeObject> findAllGTOL(String name, String type) {
        List<GroupTreeObject> list = new LinkedList<GroupTreeObject>();
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject gto = it.next();
                if (!gto.isGroup() && gto.getName().equals(name) && gto.getType().equals(type)) {
                    list.add(gto);
                } else if (gto.hasElements()) {
                    list.addAll(gto.findAllGTOL(name, type));
                }
            }
        }
        return list;
    }

    /**
     * For each leaf of the given type named oldName, a link path ending in "/oldName" gets its
     * last segment swapped, so "/root/a/Old" becomes "/root/a/New". setName then renames the leaf
     * and can throw when a sibling already uses newName.
     */
    public void renameElements(String oldName, String newName, String type) {
        if (isGroup()) {
            synchronized (elements) {
                Iterator<GroupTreeObject> it = elements.iterator();
                while (it.hasNext()) {
                    GroupTreeObject o = it.next();
                    o.renameElements(oldName, newName, type);
                }
            }
        } else {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) this;
            if (type.equals(gtol.getTreeObject().getType()) && oldName.equals(gtol.getName())) {
                String linkedPath = gtol.getLinkedPath();
                if (linkedPath != null && linkedPath.endsWith("/" + oldName)) {
                    gtol.setLinkedPath(linkedPath.substring(0, linkedPath.lastIndexOf('/') + 1) + newName);
                }
                gtol.setName(newName);
            }
        }
    }

    /**
     * Returns null when called on a non-group. Otherwise it tests this node (with "" matching
     * "toplevel") and then searches the subtrees depth-first, returning the first hit.
     */
    public GroupTreeObject findFirstGroup(String name, String type) {
        GroupTreeObject res = null;
        if (!isGroup()) {
            return res;
        }
        if (type.equals(getType()) && name.equals(getName())) {
            res = this;
            return res;
        }
        if ("".equals(type) && "toplevel".equals(getType()) && name.equals(getName())) {
            res = this;
            return res;
        }
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject o = it.next();
                res = o.findFirstGroup(name, type);
                if (res != null) {
                    return res;
                }
            }
            return res;
        }
    }

    /**
     * A null type or a null name acts as a wildcard; type "" also matches "toplevel". Only
     * descendant groups are tested, in pre-order, and every group is descended into whether or not
     * it matched.
     */
    public List<GroupTreeObject> findGroups(String name, String type) {
        List<GroupTreeObject> resultList = new LinkedList<GroupTreeObject>();
        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject o = it.next();
                if (o.isGroup()) {
                    if ((type == null || type.equals(o.getType()))
                            || "".equals(type) && "toplevel".equals(o.getType())) {
                        if (name == null || name.equals(o.getName())) {
                            resultList.add(o);
                        }
                    }
                    resultList.addAll(o.findGroups(name, type));
                }
            }
        }
        return resultList;
    }

    /**
     * Built recursively from the root, each level adding the separator followed by its name. With
     * separator '/', child "a" of root "root" gives "/root/a"; a detached node gives just "/" plus
     * its own name.
     */
    public String getPath() {
        StringBuilder path = new StringBuilder();
        GroupTreeObject gto = getParent();
        if (gto != null) {
            path.append(gto.getPath());
        }
        path.append(BM.GTO_PATH_SEPARATOR).append(getName());
        return path.toString();
    }

    /**
     * Prunes every subtree whose path is not a prefix of treePath and returns the first node whose
     * path equals it, whatever its type.
     */
    @Deprecated
    public GroupTreeObject searchPath(String treePath) {
        GroupTreeObject res = null;
        if (treePath.startsWith(getPath())) {
            if (treePath.equals(getPath())) {
                res = this;
                return res;
            } else if (hasElements()) {
                List<GroupTreeObject> al = elements;
                for (int i = 0; i < al.size(); i++) {
                    GroupTreeObject obj = null;
                    GroupTreeObject el = al.get(i);
                    obj = el.searchPath(treePath);
                    if (obj != null) {
                        res = obj;
                        break;
                    }
                }
                return res;
            }
        }
        return res;
    }
    
    /**
     * Like searchPath(String) but the match must also have the given type, where "" matches
     * "toplevel". The path is computed once per node, because getPath walks up to the root on
     * every call.
     */
    public GroupTreeObject searchPath(String treePath, String type) {
        GroupTreeObject res = null;
        String path = getPath();
        if (treePath.startsWith(path)) {
            if (treePath.equals(path) && (type.equals(getType()) || type.equals("") && "toplevel".equals(getType()))) {
                res = this;
                return res;
            } else if (hasElements()) {
                List<GroupTreeObject> al = elements;
                for (int i = 0; i < al.size(); i++) {
                    GroupTreeObject obj = null;
                    GroupTreeObject el = al.get(i);
                    obj = el.searchPath(treePath, type);
                    if (obj != null) {
                        res = obj;
                        break;
                    }
                }
                return res;
            }
        }
        return res;
    }

    /**
     * Two nodes are equal when their types and full paths match; the payload, attributes and
     * children are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof GroupTreeObject) {
            GroupTreeObject toCheck = (GroupTreeObject) obj;
            if (!getType().equals(toCheck.getType())) {
                return false;
            }
            return getPath().equals(toCheck.getPath());
        }
        return false;
    }

    /**
     * Compares the key and the tree objects, then the attributes through their string form (a
     * sorted TreeMap, or "null" when absent), then the child counts. Each child must then find a
     * recursively equal counterpart under the same key in the other tree.
     */
    public boolean isEqualRecursive(GroupTreeObject gto) {
        if (getNameType().equals(gto.getNameType())
                && (getTreeObject() != null ? getTreeObject().equals(gto.getTreeObject()) : gto.getTreeObject() == null)) {
            String attr1 = getAttributes() + "";
            String attr2 = gto.getAttributes() + "";
            if (!attr1.equals(attr2)) {
                return false;
            }
            if (elements.size() != gto.elements.size()) {
                return false;
            }
            for (GroupTreeObject el : elements) {
                String name = el.getName();
                String type = el.getType();
                GroupTreeObject subEl = gto.getChild(name, type);
                if (subEl == null || !el.isEqualRecursive(subEl)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gathers every node of the other tree plus its root. For each node carrying attributes, it
     * finds the node with the same absolute path and type here and copies the attributes over,
     * overwriting equal keys. Nodes with no counterpart are skipped.
     */
    public void mergeAttributesFromTree(GroupTreeObject gto) {
        List<GroupTreeObject> list = gto.getAllElements();
        list.add(gto);
        for (GroupTreeObject gt : list) {
            Map<String, String> attributes = gt.getAttributes();
            if (attributes != null && attributes.size() > 0) {
                GroupTreeObject to = searchPath(gt.getPath(), gt.getType());
                if (to != null) {
                    for (Map.Entry<String, String> en : attributes.entrySet()) {
                        to.setAttribute(en.getKey(), en.getValue());
                    }
                }
            }
        }
    }

    /**
     * Splitting "/root/a/b" gives "", "root", "a", "b"; the first two parts are skipped, so "a"
     * and then "b" are reused or created with type "" under newRoot. The deepest node is returned,
     * and newRoot itself when there are no further segments.
     */
    public static GroupTreeObject createPath(String path, GroupTreeObject newRoot) {
        String[] parts = path.split(REGEX_GTO_PATH);
        GroupTreeObject current = newRoot;
        if (parts.length > 2) {
            current = newRoot;
            for (int i = 2; i < parts.length; i++) {
                GroupTreeObject g = new GroupTreeObject(new TreeObject(parts[i], "", null));
                GroupTreeObject childExist = current.getChild(parts[i], "");
                if (childExist == null) {
                    current.addElement(g);
                } else {
                    g = childExist;
                }
                current = g;
            }
        }

        return current;
    }

    /**
     * Returns null unless the path starts with "/root/". Otherwise it starts at the root and steps
     * into each segment found with type "" (or "toplevel"). A missing segment is skipped, and the
     * next one is looked up under the last node found.
     */
    public GroupTreeObject searchLongestExistingPath(String path) {
        GroupTreeObject current = null;
        if (path.startsWith("/root/")) {
            current = getRoot();
            String[] parts = path.split(REGEX_GTO_PATH);
            for (int i = 2; i < parts.length; i++) {
                GroupTreeObject temp = current.getChild(parts[i], "");
                if (temp != null) {
                    current = temp;
                }
            }
        }
        return current;
    }

    /**
     * A group yields its submitted leaves; any other node yields a one-element list containing
     * itself.
     */
    @Deprecated
    public static List<GroupTreeObjectLast> collectElements(GroupTreeObject selected) {
        List<GroupTreeObjectLast> elements = new LinkedList<GroupTreeObjectLast>();
        if (selected.isGroup()) {
            return selected.getAllGTOLs();
        }
        if (!selected.isGroup()) {
            elements.add((GroupTreeObjectLast) selected);
        }
        return elements;
    }

    /**
     * Removes the starting node from the collected groups, so only groups strictly below it are
     * returned.
     */
    public static List<GroupTreeObject> collectGroups(GroupTreeObject selected) {
        List<GroupTreeObject> elements = _collectGroups(selected);
        elements.remove(selected);
        return elements;
    }

    /**
     * Pre-order list of the starting node and all groups beneath it; when the start is not a
     * group, the result is empty.
     */
    private static List<GroupTreeObject> _collectGroups(GroupTreeObject selected) {
        List<GroupTreeObject> elements = new LinkedList<GroupTreeObject>();
        if (selected.isGroup()) {
            elements.add(selected);
            synchronized (selected.elements) {
                Iterator<GroupTreeObject> it = selected.elements.iterator();
                while (it.hasNext()) {
                    List<GroupTreeObject> path = _collectGroups(it.next());
                    elements.addAll(path);
                }
            }
        }
        return elements;
    }

    /**
     * Same as collectGroups, but only groups whose tree object carries an OID are kept.
     */
    public static List<GroupTreeObject> collectGroupsWithOIDNotNull(GroupTreeObject selected) {
        List<GroupTreeObject> elements = _collectGroupsWithOIDNotNull(selected);
        elements.remove(selected);
        return elements;
    }

    /**
     * A group without an OID is left out of the result, but its subtree is still searched.
     */
    public static List<GroupTreeObject> _collectGroupsWithOIDNotNull(GroupTreeObject selected) {
        List<GroupTreeObject> elements = new LinkedList<GroupTreeObject>();
        if (selected.isGroup()) {
            if (selected.getTreeObject() != null && selected.getTreeObject().getOID() != null) {
                elements.add(selected);
            }
            synchronized (selected.elements) {
                Iterator<GroupTreeObject> it = selected.elements.iterator();
                while (it.hasNext()) {
                    List<GroupTreeObject> path = _collectGroupsWithOIDNotNull(it.next());
                    elements.addAll(path);
                }
            }
        }
        return elements;
    }

    /**
     * The group list is gathered in pre-order before any removal, so a parent emptied by removing
     * its child in this pass is not checked again. Each collected group that is empty and has a
     * parent is detached from the tree.
     */
    public static void cleanEmptyGroups(GroupTreeObject selected, GroupTreeObject stopGTO) {
        List<GroupTreeObject> list = _collectGroups(selected);
        for (Iterator<GroupTreeObject> iterator = list.iterator(); iterator.hasNext();) {
            GroupTreeObject groupTreeObject = iterator.next();
            if (!groupTreeObject.hasElements() && groupTreeObject.getParent() != null) {
                GroupTreeObject upToParent = groupTreeObject;
                while (upToParent != null && upToParent.elements.size() == 1 && !upToParent.equals(stopGTO)) {
                    upToParent = upToParent.getParent();
                }
                if (upToParent == null || stopGTO.equals(upToParent)) {
                    groupTreeObject.getParent().removeElement(groupTreeObject);
                } else {
                    GroupTreeObject parent = upToParent.getParent();
                    if (parent != null) {
                        parent.removeElement(upToParent);
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh node from the name, type and payload object, copies the attributes, and
     * clones the children recursively through addElement, so they come out sorted. The copy has no
     * parent.
     */
    @Override
    public GroupTreeObject clone() throws
            CloneNotSupportedException {
        super.clone();

        TreeObject treeObject = new TreeObject(getName(), getType(), getTreeObject().getObject());
        GroupTreeObject newGTO = new GroupTreeObject(treeObject);

        Map<String, String> attr = getAttributes();
        if (attr != null) {
            for (Map.Entry<String, String> en : attr.entrySet()) {
                newGTO.setAttribute(en.getKey(), en.getValue());
            }
        }

        synchronized (elements) {
            Iterator<GroupTreeObject> it = elements.iterator();
            while (it.hasNext()) {
                GroupTreeObject child = it.next();
                newGTO.addElement(child.clone());
            }
        }

        return newGTO;
    }

    /**
     * Compares the comparable names case-insensitively; any exception, such as a missing tree
     * object, makes the result 1.
     */
    @Override
    public int compareTo(GroupTreeObject o) {
        try {
            return m_obj.getComparableName().compareToIgnoreCase(o.m_obj.getComparableName());
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Follows parent links up to the topmost node; a detached node is its own root.
     */
    public GroupTreeObject getRoot() {
        GroupTreeObject root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    /**
     * Checks the ancestors only, never this node, and returns the nearest one matching both name
     * and type, where "" matches "toplevel".
     */
    public GroupTreeObject reverseFind(String name, String type) {
        GroupTreeObject gto = this;
        GroupTreeObject current = gto;
        while (current.parent != null) {
            if ((current.parent.getName().equals(name))
                    && (current.parent.getType().equals(type) || ("".equals(type) && "toplevel".equals(current.parent.getType())))) {
                return current.parent;
            }
            current = current.parent;
        }
        return null;
    }

    /**
     * Returns the nearest ancestor of the given type, where "" matches "toplevel"; this node
     * itself is not considered.
     */
    public GroupTreeObject reverseFind(String type) {
        GroupTreeObject gto = this;
        GroupTreeObject current = gto;
        while (current.parent != null) {
            if ((current.parent.getType().equals(type) || ("".equals(type) && "toplevel".equals(current.parent.getType())))) {
                return current.parent;
            }
            current = current.parent;
        }
        return null;
    }

    /**
     * Works on excludeMe's ancestors, not this node's, and leaves excludeMe's own OID out.
     */
    public List<String> getAllParentOIDs(GroupTreeObject excludeMe) {
        List<String> oids = new LinkedList<String>();
        GroupTreeObject parent = excludeMe.getParent();
        if (parent != null) {
            _getAllParentOIDs(parent, oids);
        }
        return oids;
    }

    /**
     * Recursing before adding puts the OIDs in root-first order. Any failure reading an OID is
     * ignored and that level is skipped.
     */
    private void _getAllParentOIDs(GroupTreeObject gto, List<String> oidList) {
        if (gto.getParent() != null) {
            _getAllParentOIDs(gto.getParent(), oidList);
        }
        try {
            String oid = gto.getTreeObject().getOID();
            if (oid != null) {
                oidList.add(oid);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Iterates over a copy so that removeElement can run during the loop. Children with no
     * same-key counterpart in the other tree are dropped, and matched ones with children are
     * trimmed recursively. The recursive call comes first in the OR so that it always runs.
     */
    public boolean retainAll(GroupTreeObject anotherTree) {
        boolean isChanged = false;
        for (Iterator<GroupTreeObject> el = new ArrayList<GroupTreeObject>(elements).iterator(); el.hasNext();) {
            GroupTreeObject gto = el.next();
            GroupTreeObject anotherGTO = anotherTree.getChild(gto.getName(), gto.getType());
            if (anotherGTO == null) {
                removeElement(gto);
                isChanged = true;
            } else if (gto.hasElements()) {
                isChanged = gto.retainAll(anotherGTO) || isChanged;
            }
        }
        return isChanged;
    }

    /**
     * Returns null both for an unknown name and when no attribute was ever set.
     */
    public String getAttribute(String name) {
        if (m_attributes == null) {
            return null;
        }
        return m_attributes.get(name);
    }

    /**
     * Creates the map on first use; a TreeMap keeps the keys sorted, which also makes its string
     * form stable.
     */
    public void setAttribute(String name, String value) {
        if (m_attributes == null) {
            m_attributes = new TreeMap<String, String>();
        }
        m_attributes.put(name, value);
    }

    /**
     * Resets the map to null once it is empty, so getAttributes then returns null rather than an
     * empty map.
     */
    public boolean removeAttribute(String name) {
        if (m_attributes == null) {
            return false;
        }
        boolean res = m_attributes.remove(name) != null;
        if (m_attributes.size() == 0) {
            clearAttributes();
        }
        return res;
    }

    public void clearAttributes() {
        m_attributes = null;
    }

    /**
     * Drops the attributes of this node and of every descendant.
     */
    public void clearAttributesRecursive() {
        m_attributes = null;
        List<GroupTreeObject> subelements = elements;
        if (elements != null) {
            for (GroupTreeObject el : subelements) {
                el.clearAttributesRecursive();
            }
        }
    }

    /**
     * Removes the entry only when both key and value match, at every level of the subtree. Unlike
     * removeAttribute, an emptied map is kept instead of being reset to null.
     */
    public void clearAttributesRecursive(String attributeName, String attributeValue) {
        if (m_attributes != null) {
            for (Iterator<Map.Entry<String, String>> it = m_attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> en = it.next();
                if (attributeName.equals(en.getKey())
                        && attributeValue.equals(en.getValue())) {
                    it.remove();
                }
            }
        }
        List<GroupTreeObject> subelements = elements;
        if (elements != null) {
            for (GroupTreeObject el : subelements) {
                el.clearAttributesRecursive(attributeName, attributeValue);
            }
        }
    }

    /**
     * Removes the named attribute, whatever its value, from this node and all its descendants.
     */
    public void clearAttributesRecursive(String attributeName) {
        if (m_attributes != null) {
            for (Iterator<Map.Entry<String, String>> it = m_attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> en = it.next();
                if (attributeName.equals(en.getKey())) {
                    it.remove();
                }
            }
        }
        List<GroupTreeObject> subelements = elements;
        if (elements != null) {
            for (GroupTreeObject el : subelements) {
                el.clearAttributesRecursive(attributeName);
            }
        }
    }

    public Map<String, String> getAttributes() {
        return m_attributes;
    }

    /**
     * Returns this node's value if set, otherwise the nearest ancestor's; null when no node up to
     * the root has it.
     */
    public String findTopAttribute(String attributeName) {
        String attrValue = getAttribute(attributeName);
        if (attrValue == null && getParent() != null) {
            attrValue = getParent().findTopAttribute(attributeName);
        }
        return attrValue;
    }

    /**
     * Renders the subtree to an XML document with XMLTree and writes it out as text.
     */
    public String toPrintString() {
        XMLTree xt = new XMLTree();
        Document d = xt.getXML(this);
        return XMLFactory.writeXml(d);
    }

    /**
     * Works on a snapshot of the children. A child whose attribute is among the given values is
     * kept with its whole subtree. Any other child is pruned recursively and then removed once it
     * has no children, so leaves without a listed value are always removed.
     */
    public void removeElementsIfAttributeNotSetRecursive(String attributeName, List<String> attributeValues) {
        if (hasElements()) {
            for (GroupTreeObject child : new ArrayList<GroupTreeObject>(getElements())) {
                String attribute = child.getAttribute(attributeName);
                if (attribute != null && attributeValues.contains(attribute)) {
                    continue;
                }
                if (child.hasElements()) {
                    child.removeElementsIfAttributeNotSetRecursive(attributeName, attributeValues);
                }
                if (!child.hasElements()) {
                    removeElement(child);
                }
            }
        }
    }

    /**
     * Starts from all descendants and drops those whose value differs; the compare uses equals, so
     * a null attributeValue never matches.
     */
    public List<GroupTreeObject> findElementsByAttribute(String attributeName, String attributeValue) {
        List<GroupTreeObject> elements = getAllElements();
        for (Iterator<GroupTreeObject> it = elements.iterator(); it.hasNext();) {
            GroupTreeObject el = it.next();
            String val = el.getAttribute(attributeName);
            if (val == null || !val.equals(attributeValue)) {
                it.remove();
            }
        }
        return elements;
    }

    // cache of canonical name/type strings, cleared when it grows too large
    private static ConcurrentMap<String, String> map;

    static {
        map = new ConcurrentHashMap<String, String>(1000);
    }

    /**
     * Null and strings whose ninth character is '-' bypass the cache. putIfAbsent hands back the
     * first stored instance, so equal keys share one String object. The whole cache is cleared
     * once it passes 10000 entries.
     */
    static String getCanonicalVersion(String value) {
        if (value == null || (value.length() > 8 && value.charAt(8) == '-')) {
            return value;
        }
        if (map.size() > 10000) {
            map.clear();
        }
        String canon = map.putIfAbsent(value, value);
        return canon == null ? value : canon;
    }

    /**
     * The identifier is the name/type key, the same string the parent's map uses.
     */
    @Override
    public String getID() {
        return getNameType();
    }

    /**
     * The label is stored as the GTOLABEL attribute, so it is copied, compared and cleared along
     * with the other attributes.
     */
    public void setLabel(String label) {
        setAttribute(GTOLABEL, label);
    }

    public String getLabel() {
        return getAttribute(GTOLABEL);
    }

    public boolean removeLabel() {
        return removeAttribute(GTOLABEL);
    }
    
    /**
     * Falls back from the label to the tree object's comparable name and then to the plain name;
     * getName never returns null.
     */
    private String getLabelForSorting() {
        String label = getLabel();
        if (label == null) {
            label = getTreeObject() == null ? null : getTreeObject().getComparableName();
            if (label == null) {
                label = getName();
            }
        }
        return label;
    }
    
    /**
     * Base nodes always report true, which routes the recursive searches into their children.
     */
    public boolean isGroup() {
        return true;
    }

    /**
     * Base nodes are never unsubmitted, so getAllGTOLs and the getAllElementsMap walk treat them
     * by their group flag alone.
     */
    public boolean isUnsubmitted() {
        return false;
    }

}
