/*
 * Renames a group in either the policy tree or the assignment tree through the server, then
 * renames the local node and refreshes the viewer while keeping its expanded nodes open. For a
 * policy group, the assignment-tree links that point at leaves inside the group are collected
 * before the rename. Afterwards they are deleted and re-added under the new path in one batch
 * connection, and the assignments are then fetched again. The constructor enables the action only
 * for a single selection and for rights and permission checks that depend on the tree type.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.NameValidatorHostGroup;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;

public class RenameGroupTreeObjectAction extends Action {
    private GroupTreeObject m_gto = null;
    private TreeViewer m_treeViewer = null;
    private String m_treeType = null;
    /**
     * The assignment tree is taken once, when the action is built, and getLinks searches it for
     * links.
     */
    private GroupTreeObject m_assignmentRoot = PolicyManager.getInstance().getAsnTree();
    private UpdateServer usrv = new UpdateServer();

    public RenameGroupTreeObjectAction(TreeViewer treeViewer, GroupTreeObject gto, String treeType) {
        super("RenameGroup");
        setText("Rename Group");
        setId("rename_GroupTreeObject");
        m_gto = gto;
        m_treeViewer = treeViewer;
        m_treeType = treeType;

        // A multi-selection disables the action, because only m_gto is renamed. An unknown tree
        // type falls through to the last branch and is also disabled.
        if (m_gto == null || m_treeType == null || m_treeViewer == null) {
            setEnabled(false);
        } else if (m_treeViewer.getTree().getSelectionCount() > 1) {
            setEnabled(false);
        } else {

            // Policy trees need owner rights on policies and permission to modify the group
            // recursively; assignment trees need only the PGA modify permission.
            if (m_treeType.equals(BMUI.type_tree_policy) || m_treeType.equals(BMUI.type_tree_policy_renaming_dialog)) {
                if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
                    setEnabled(false);
                } else if (!PolicyManager.getInstance().isPermittedPolicyModifyRecursive(m_gto)) {
                    setEnabled(false);
                }
            } else if (m_treeType.equals(BMUI.type_tree_assignment)) {

                if (!PolicyManager.getInstance().isPermittedPGAModify(m_gto)) {
                    setEnabled(false);
                }
            } else {
                setEnabled(false);
            }

        }
    }

    @Override
    public void run() {
        // The dialog is prefilled with the current group name; after a duplicate, run calls itself
        // and the user sees the old name again.
        InputDialog id = new InputDialog(m_treeViewer.getControl().getShell(), "Rename Group", "Please enter a new Group Name", m_gto.getName().toString(), new NameValidatorHostGroup());
        id.setBlockOnOpen(true);
        Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
        int res = id.open();

        // OK-Button
        if ((res == Window.OK) && (!m_gto.getName().equals(id.getValue().trim()))) {

            // check if group with same name already exists
            if (m_gto.getParent().getChild(id.getValue(), m_gto.getType()) != null) {
                // Only siblings of the same type are checked, and the error dialog is followed by
                // a fresh prompt.
                MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", "Another Group with this name already exists on the same level!\n" + "Please enter a different name.");
                run();
            } else {
                boolean isSuccess = false;
                Map<List, String> hmLinks = new HashMap<>();
                // The old path is read before setName so that the server request can address the
                // group as it still exists.
                String oldTreePath = m_gto.getPath();

                if (m_treeType.equals(BMUI.type_tree_policy) || m_treeType.equals(BMUI.type_tree_policy_renaming_dialog)) {
                    // Links must be collected before the rename, because findLinksByName searches
                    // by leaf paths that still contain the old group name.
                    String newPath = m_gto.getParentPath() + "/" + id.getValue();
                    hmLinks = getLinks(m_gto, newPath, hmLinks);

                    isSuccess = usrv.syncWithServer(oldTreePath, id.getValue(), CMDS.ACTION_RNM, m_gto.getType());
                } else if (m_treeType.equals(BMUI.type_tree_assignment)) {
                    // Assignment-tree renames do not collect links, so updateLinks and the
                    // assignment reload run only for policy trees.
                    isSuccess = usrv.syncAsnWithServer(oldTreePath, id.getValue(), CMDS.ACTION_RNM, m_gto.getType());
                }

                if (isSuccess) {
                    m_gto.setName(id.getValue());
                    // The expanded elements are saved before refresh and restored afterwards, so
                    // the rename does not collapse the tree.
                    Object[] expanded = m_treeViewer.getExpandedElements();

                    m_treeViewer.refresh();

                    for (int index = 0; index < expanded.length; index++) {
                        m_treeViewer.setExpandedState(expanded[index], true);
                    }

                    // update Links
                    if (m_treeType.equals(BMUI.type_tree_policy) || m_treeType.equals(BMUI.type_tree_policy_renaming_dialog)) {
                        updateLinks(hmLinks);
                        Repository.getInstance().fetchAssignments(true);
                    }
                } else {
                    // The error text is the result string left on the UpdateServer instance by the
                    // failed sync.
                    MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error renaming Tree Group", usrv.m_resultString);
                }
            }
        }
    }

    /**
     * Walks the group recursively, passing down the new path each subgroup will have. For each
     * leaf, it maps the list of assignment links found by the leaf's path to the new path of the
     * leaf's containing group. For example, if getParentPath gives "/root" and the new name is
     * "B", a leaf inside subgroup "sub" maps to "/root/B/sub". Leaves with no links add nothing,
     * and the same map is filled and returned.
     */
    public Map<List, String> getLinks(GroupTreeObject gtoParent, String newPath, Map<List, String> hm) {
        List elements = gtoParent.getElements();
        Object o;
        GroupTreeObject gto;
        GroupTreeObjectLast gtol;
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            o = iter.next();
            // Any element that is not a GroupTreeObjectLast is treated as a subgroup and cast to
            // GroupTreeObject.
            if (!(o instanceof GroupTreeObjectLast)) {
                gto = (GroupTreeObject) o;
                getLinks(gto, newPath + "/" + gto.getName(), hm);
            } else {
                gtol = (GroupTreeObjectLast) o;
                // check this link in assignmentsTree
                List<GroupTreeObjectLast> linkList = m_assignmentRoot.findLinksByName(gtol.getPath());
                if (linkList.size() > 0) {
                    hm.put(linkList, newPath);
                }
            }
        }
        return hm;
    }

    /**
     * Uses one batch connection for every link. For each link, it first sends a delete for the old
     * link and, only if that succeeds, an add of the link under the new path with the same parent.
     * A failed link shows an error and logs it, and the loop goes on with the next link. The
     * progress bar counts map entries, not single links, which matches the maximum of
     * hmLinks.size().
     */
    public void updateLinks(Map<List, String> hmLinks) {
        ProgressDialog pd = new ProgressDialog("Update Assignments", "", 0, hmLinks.size());
        pd.setBlockOnOpen(false);
        pd.open();
        int processingNumber = 0;

        ServerClientBatch scb = new ServerClientBatch("GETAGENTCARDS");
        scb.openSocket();

        try {
            Iterator<List> iter = hmLinks.keySet().iterator();
            while (iter.hasNext()) {
                List linkList = iter.next();
                String newLinkPath = hmLinks.get(linkList);
                Iterator it = linkList.iterator();
                GroupTreeObjectLast link;

                boolean deleteOk = false;
                boolean addOk = false;
                processingNumber++;
                while (it.hasNext()) {
                    link = (GroupTreeObjectLast) it.next();

                    pd.setProgress("Updating link " + newLinkPath + "/" + link.getName(), processingNumber);

                    // delete old link
                    scb.setCommand("ASSIGNMENTTREEUPDATE2", null, new String[] { link.getPath(), "nonrecursive", CMDS.ACTION_DELLINK_noDeploy, link.getType() });
                    scb.runBatch();
                    deleteOk = scb.isSuccess();

                    // add link with new path
                    if (deleteOk) {
                        // The new link points at newLinkPath plus the link's name and stays under
                        // the link's own parent path. The noDeploy actions are used for both the
                        // delete and the add.
                        scb.setCommand("ASSIGNMENTTREEUPDATE2", null, new String[] { newLinkPath + "/" + link.getName(), link.getParentPath(), CMDS.ACTION_ADDLINK_noDeploy, link.getType() });
                        scb.runBatch();
                        addOk = scb.isSuccess();
                    }

                    if (!deleteOk || !addOk) {
                        MessageDialog.openError(m_treeViewer.getControl().getShell(), "Rename Group", "Error updating link " + link.getName() + "!");
                        RTLogger.print(3, "Error updating link " + link.getName());
                    }
                }
            }
        } finally {
            // Closing the socket and the progress dialog ignores any errors, so a failure while
            // closing does not hide an exception from the loop.
            try {
                scb.close();
            } catch (Throwable t) {
            }
            try {
                pd.close();
            } catch (Throwable t) {
            }
        }
    }
}
