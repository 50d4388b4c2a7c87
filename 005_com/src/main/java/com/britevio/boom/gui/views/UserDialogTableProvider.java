/*
 * Keeps the list of selected role and user tree nodes and serves it to a JFace table, acting as
 * both its content provider and its styled label provider. init turns an array of names into
 * nodes: bracketed names are looked up as roles among the root's direct children, and other names
 * are looked up as users by login name through the whole tree. addUsers merges a new selection and
 * drops users whose role is already selected, and removeUsers deletes entries. getUsers and
 * getElements sort the list in place before handing it out. update draws a user as a plain name
 * followed by the login in grey with the user's image, and a role as its name with a group image;
 * the grey is registered once in the color registry by the static block.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.authentication.UserTreeObject;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class UserDialogTableProvider extends StyledCellLabelProvider implements IStructuredContentProvider {
    
    /**
     * Single shared provider, created on the first getInstance call; its element list therefore
     * carries over between dialogs.
     */
    private static UserDialogTableProvider m_instance = null;
    /**
     * Role entries are GroupTreeObjects that are not GroupTreeObjectLast, and user entries are
     * GroupTreeObjectLast. addUsers swaps in a new list object, so a list obtained earlier from
     * getUsers is not updated by later merges.
     */
    private ArrayList<GroupTreeObject> m_elements = null;
    /**
     * Registry key that the styler in update resolves to the grey color; it must match the key
     * used in the static block.
     */
    private static String COLOR_GREY = "COLOR_GREY";
    static {
        JFaceResources.getColorRegistry().put(COLOR_GREY, BMUI.color_darkGrey2.getRGB());
    }    

    public UserDialogTableProvider(TableViewer tv) {
        m_elements = new ArrayList<GroupTreeObject>();
        // table column 1 is with style...
        super.setOwnerDrawEnabled(tv, null, false);
    }

    /**
     * The viewer argument is only used when the instance is first created; later calls get the
     * existing provider with whatever elements it already holds.
     */
    public static UserDialogTableProvider getInstance(TableViewer tv) {
        if (m_instance == null) {
            m_instance = new UserDialogTableProvider(tv);
        }
        return m_instance;
    }
    
    /**
     * Appends to the current list without clearing it, and currentUsers must not be null. For
     * example, " [Admins] " is trimmed and stripped to "Admins" and looked up as a role, while
     * "jdoe" is looked up as a user. Names that match nothing are silently skipped, and replace
     * removes every bracket in the name, not only the outer pair.
     */
    public void init(GroupTreeObject root, String[] currentUsers) {
        for (int i = 0; i < currentUsers.length; i++) {
            String name = currentUsers[i].trim();
            if (name.startsWith("[")) {
                // role
                name = name.replace("[", "");
                name = name.replace("]", "");
                GroupTreeObject gto = findUserRole(root, name);
                if (gto != null) {
                    m_elements.add(gto);
                }
            } else {
                GroupTreeObjectLast gtol = findUserByLoginName(root, name);
                if (gtol != null) {
                    m_elements.add(gtol);
                }
            }
        }
        // Ordering comes from GroupTreeObject's own comparison, so the table order depends on that
        // implementation.
        Collections.sort(m_elements);
    }

    /**
     * Only the direct children of treeElement are checked, with no recursion. The result is the
     * first non-leaf child whose tree object's name equals name exactly, or null if there is none.
     */
    public GroupTreeObject findUserRole(GroupTreeObject treeElement, String name) {
        GroupTreeObject res = null;
        List<GroupTreeObject> elements = treeElement.getElements();
        Iterator<GroupTreeObject> it = elements.iterator();
        Object o;
        while (it.hasNext()) {
            o = it.next();
            if ((o instanceof GroupTreeObject) && (!(o instanceof GroupTreeObjectLast))) {
                GroupTreeObject gto = (GroupTreeObject)o;
                if (gto.getTreeObject().getName().equals(name)) {
                    res = gto;
                    break;
                }
            }
        }
        return res;
    }
    
    /**
     * Depth-first search: each leaf is tested, and each non-leaf entry is searched recursively
     * before the loop moves on, so the first match in iteration order wins. A leaf matches on an
     * exact name or on a name ending in "(" + name + ")", e.g. "John Doe (jdoe)" matches "jdoe".
     * Returns null when nothing matches.
     */
    public static GroupTreeObjectLast findUserByLoginName(GroupTreeObject treeElement, String name) {
        List<GroupTreeObject> elements = treeElement.getAllElements();
        GroupTreeObjectLast res = null;
        Iterator<GroupTreeObject> it = elements.iterator();
        Object o;
        while (it.hasNext()) {
            o = it.next();
            if (o instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
                if (gtol.getName().equals(name)
                || 
                gtol.getName().endsWith(new StringBuilder("(").append(name).append(")").toString()) ) {
                    res = gtol;
                    break;
                }
            } else {
                GroupTreeObject gto = (GroupTreeObject)o;
                GroupTreeObjectLast gtoRecursive = findUserByLoginName(gto, name);
                if (gtoRecursive != null) {
                    res = gtoRecursive;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Builds the merged list in four passes: old roles, new roles, old users, new users, with
     * duplicates skipped by contains, i.e. by equals. Roles are collected first so that every user
     * can be checked against the complete role set. For example, old [userA with role R] plus list
     * [R] gives [R], because userA is now covered by its role.
     */
    public void addUsers(ArrayList<GroupTreeObject> list) {
        ArrayList<GroupTreeObject> new_elements = new ArrayList<GroupTreeObject>();
        GroupTreeObject gto;
        for (int i = 0; i < m_elements.size(); i++) {
            gto = m_elements.get(i);
            if ((!(gto instanceof GroupTreeObjectLast))
            && (!new_elements.contains(gto))) { // only add different roles (old)
                new_elements.add(gto);
            }
        }        
        for (int i = 0; i < list.size(); i++) {
            gto = list.get(i);
            if ((!(gto instanceof GroupTreeObjectLast))
            && (!new_elements.contains(gto))) { // only add different roles (new)
                new_elements.add(gto);
            }
        }
        // Previously stored users are re-checked here too, so a role added in this call also hides
        // members that were already in the list.
        for (int i = 0; i < m_elements.size(); i++) {
            gto = m_elements.get(i);
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast user_gtol = (GroupTreeObjectLast)gto;
                if (!isRoleSelected(new_elements, user_gtol)
                && (!new_elements.contains(user_gtol))) { // role not selected -> add user (old)
                    new_elements.add(user_gtol);
                }
            }
        }  
        for (int i = 0; i < list.size(); i++) {
            gto = list.get(i);
            if (gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast user_gtol = (GroupTreeObjectLast)gto;
                if (!isRoleSelected(new_elements, user_gtol)
                && (!new_elements.contains(user_gtol))) { // role not selected -> add user (new)
                    new_elements.add(user_gtol);
                }
            }
        }                 
        // The merged list is left unsorted; getUsers and getElements sort it when it is read.
        m_elements = new_elements;
    }
    
    /**
     * Removes one equal entry for each item in list; null items and items that are not present are
     * ignored.
     */
    public void removeUsers(ArrayList<GroupTreeObject> list) {
        GroupTreeObject gto;
        for (int i = 0; i < list.size(); i++) {
            gto = list.get(i);
            if (gto != null
            && m_elements.contains(gto)) {
                m_elements.remove(gto);
            }
        }
    }
    
    /**
     * Sorts the live list in place and returns it rather than a copy, so callers see and affect
     * the provider's state.
     */
    public ArrayList<GroupTreeObject> getUsers() {
        Collections.sort(m_elements);
        return m_elements;
    }
    
    /**
     * Assumes every GroupTreeObjectLast wraps a UserTreeObject; any other tree object fails the
     * cast. The check uses the role name stored on the user.
     */
    public boolean isRoleSelected(ArrayList<GroupTreeObject> new_elements, GroupTreeObjectLast gtol) {
        UserTreeObject uto = (UserTreeObject)gtol.getTreeObject();
        User user = uto.m_user;
        return isRoleSelected(new_elements, user.m_roleName);
    }
    
    /**
     * Only role entries are compared, by exact name; user entries are skipped, and an empty list
     * yields false.
     */
    public boolean isRoleSelected(ArrayList<GroupTreeObject> new_elements, String roleName) {
        GroupTreeObject gto;
        for (int i = 0; i < new_elements.size(); i++) {
            gto = new_elements.get(i);
            if (!(gto instanceof GroupTreeObjectLast)) { // is role? -> check if selected
                if (gto.getName().equals(roleName)) {
                    return true;
                }
            } 
        }        
        return false;
    }

    /**
     * inputElement is ignored; the table always shows this provider's own list, sorted the same
     * way as getUsers.
     */
    @Override
    public Object[] getElements(Object inputElement) {
        Collections.sort(m_elements);
        return m_elements.toArray();
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    /**
     * Only column 0 has text: a user's display name or a role's name, and an empty string for
     * anything else.
     */
    public String getColumnText(Object element, int columnIndex) {
        switch (columnIndex) {
            case 0:
                String displayName = ""; 
                if (element instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol  = (GroupTreeObjectLast)element;
                    UserTreeObject uto = (UserTreeObject)gtol.getTreeObject();
                    displayName = uto.m_displayName;
                } else if (element instanceof GroupTreeObject) {
                    GroupTreeObject gto  = (GroupTreeObject)element;
                    displayName = gto.getName();
                }
                return displayName;
            default:
                return "";
        }
    }

    @Override
    public void dispose() {
    }
    
    /**
     * For a user, the display name is split at its last "(" into a name and a login. For example,
     * "John Doe (jdoe)" becomes "John Doe", followed by " (jdoe)" drawn in grey. Plain String
     * elements are shown as they are, and roles get their name and the shared group image.
     */
    @Override
    public void update(ViewerCell cell) {
        Object o = cell.getElement();
        StyledString styledString = null;
        String decoration = "";
        String displayName = "";
        String userName = "";
        String loginName = "";
        if (o instanceof String) {
            displayName = (String)o;
            cell.setText(displayName);
        } else if (o instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol  = (GroupTreeObjectLast)o;
            UserTreeObject uto = (UserTreeObject)gtol.getTreeObject();
            displayName = uto.m_displayName;
            int li = displayName.lastIndexOf("(");
            // With no "(" the whole display name becomes the user name and loginName stays empty,
            // so the grey part reads " ()".
            if (li == -1) {
                userName = displayName;
            } else {
                userName = displayName.substring(0, li).trim();
                loginName = displayName.substring(li + 1).trim();
                // Only one trailing ")" is removed; anything written after it stays in the login
                // part.
                if (loginName.endsWith(")")) {
                    loginName = loginName.substring(0, loginName.length() -1);
                }
            }
            styledString = new StyledString(userName); // creates a new StyledString
            decoration = MessageFormat.format(" ({0})", loginName);
            StyledString.Styler styler = StyledString.createColorRegistryStyler(COLOR_GREY, null);
            styledString.append(decoration, styler);
            cell.setText(styledString.getString());
            cell.setStyleRanges(styledString.getStyleRanges());
            
            // get user's image and set
            User user = ((UserTreeObject)gtol.getTreeObject()).getUserObject();
            // The user object is taken from the UserTreeObject again so that the user manager can
            // pick the user's image.
            cell.setImage(Repository.getInstance().getUserManager().getUserImage(user));
        } else if (o instanceof GroupTreeObject
        && !(o instanceof GroupTreeObjectLast)) {
            GroupTreeObject gto  = (GroupTreeObject)o;
            displayName = gto.getName();
            cell.setText(displayName);
            cell.setImage(BMUI.IMAGE_USERS);
        }
        // Called last, after text, style ranges and image have been set on the cell.
        super.update(cell);
    }
}
