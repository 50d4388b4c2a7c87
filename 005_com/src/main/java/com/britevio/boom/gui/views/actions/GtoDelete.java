/*
 * Offers a delete action on a group-tree selection that removes either node groups or agent links,
 * chosen by whether the first selected item is a GroupTreeObjectLast. The constructor copies the
 * selection and clones the tree root. It disables the action when node rights are below owner,
 * when the selection is empty, or when one of the first 20 items lies in a group that may not be
 * modified. run collects the matching items into a path-to-type map, asks for confirmation,
 * removes each confirmed item under the groups path from the cloned tree, and schedules one server
 * command for the batch. If the server reports that command as unsupported, performOldVersion
 * saves the edited clone as XML and uploads it.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.utils.ScErrorShowMessage;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScDeleteNodeGroup;
import com.britevio.ctrl.sc.in.ScUnlinkAgentFromNodeGroup;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.w3c.dom.Document;

//Delete node groups or agent links from the tree
public class GtoDelete extends Action {
    /**
     * A path must start with this prefix, or run neither removes the item from the clone nor sends
     * it to the server.
     */
    public static final String GROUPS_PATH = "/root/_Groups/";

    private StructuredSelection m_selection;
    /**
     * Removals in run are made on this copy, and performOldVersion serializes it; it stays null if
     * cloning throws.
     */
    private GroupTreeObject m_clonedRoot = null;
    private String m_localPath = null;
    private String m_srvPath = null;
    private String m_filename = null;
    private Map<String, String> m_elements = null; //path-type
    /**
     * Display names for the confirmation list, added in selection order alongside the map entries.
     */
    private ArrayList<String> m_elemNames = null;
    /**
     * Decided only by the first selected item. Items of the other kind are then skipped by
     * collectSelectedElements, so a mixed selection deletes only one kind.
     */
    boolean m_deleteLinks = false;

    public GtoDelete(String fname,
            String srvPath,
            String localpath,
            StructuredSelection selection,
            GroupTreeObject root,
            String title) {
        super();
        setText(title);
        setId("DeleteGTO");
        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

        // clone ...selection
        m_selection = new StructuredSelection(selection.toArray());
        // A CloneNotSupportedException is swallowed and leaves m_clonedRoot null.
        try {
            m_clonedRoot = root.getRoot().clone();
        } catch(CloneNotSupportedException e) {

        }

        m_localPath = localpath;
        m_srvPath = srvPath;
        m_filename = fname;

        // This early return comes before the element map and name list are created, so both stay
        // null.
        if(Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.OWNER) {
            setEnabled(false);
            return;
        }

        if(!m_selection.isEmpty()) {
            Object o = m_selection.getFirstElement();
            if(o instanceof GroupTreeObjectLast)
                m_deleteLinks = true;
        }

        m_elements = new HashMap<String, String>();
        m_elemNames = new ArrayList<String>(m_selection.size() + 1);
        if(m_selection.size() == 0) {
            setEnabled(false);
        } else if(m_selection.size() > 1) {
            // With a title of "Delete", a selection of 3 shows "Deletes".
            setText(title + "s");
        }

        // check if something is not allowed:
        Iterator it = m_selection.iterator();
        // Items after the first 20 are not checked here. collectSelectedElements checks every
        // collected item again and throws on a locked one.
        int countm = 20; // maximal 20 Elements are checked.
        while(it.hasNext() && countm > 0) {
            Object o = it.next();
            countm--;
            if(o instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
                // A link is permitted if its parent group may be modified, since the link itself
                // is not a group.
                if(!Repository.getInstance().isPermittedNodeGroupModify(gtol.getParent())) {
                    // Object in selection is not permitted, so we cant delete anything
                    setEnabled(false);
                    return;
                }
            } else if(o instanceof GroupTreeObject) {
                GroupTreeObject gto = (GroupTreeObject)o;
                if(!Repository.getInstance().isPermittedNodeGroupModify(gto)) {
                    // Object in selection is not permitted, so we cant delete anything
                    setEnabled(false);
                    return;
                }
            }
        }
    }

    // get all elements for deletion to deal with groups and links
    private void collectSelectedElements() throws Exception {

        // Any locked item throws before the dialog opens, so nothing is deleted in that case.
        Iterator it = m_selection.iterator();
        if(m_deleteLinks) {
            while(it.hasNext()) {
                Object o = it.next();
                if(o instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
                    // Check if selected TreeObject us on "allowed" groups
                    if(!Repository.getInstance().isPermittedNodeGroupModify(gtol.getParent())) {
                        throw new Exception("Action rejected. Selection contains locked elements");
                    }
                    ITreeObject to = gtol.getTreeObject();
                    String displayName = to.getName();

                    if(to instanceof AgentCard) {
                        // For a parent path "/root/_Groups/Web" and host "srv1", this gives
                        // "/root/_Groups/Web/srv1", which the next step shortens to
                        // "_Groups/Web/srv1".
                        displayName = gtol.getParentPath() + "/" + ((AgentCard)gtol.getTreeObject()).getAgentHost();
                        if(displayName.startsWith("/root/"))
                            displayName = displayName.substring(6);
                    }
                    // The map is keyed by path, so a duplicate path keeps one entry while this
                    // list keeps both names; the footer count comes from the map.
                    m_elemNames.add(displayName);

                    // Add element for deletion to the list of elements
                    m_elements.put(gtol.getPath() // NG + Agent full ID
                    , gtol.getType()); // Type, need only for search
                }
            }
        } else {
            while(it.hasNext()) {
                Object o = it.next();
                // In group mode the link leaves are excluded explicitly, because
                // GroupTreeObjectLast also passes the GroupTreeObject test.
                if(o instanceof GroupTreeObject && ! (o instanceof GroupTreeObjectLast) ) {
                    GroupTreeObject gto = (GroupTreeObject)o;
                    // Check if selected TreeObject us on "allowed" groups
                    if(!Repository.getInstance().isPermittedNodeGroupModify(gto)) {
                        throw new Exception("Action rejected. Selection contains locked elements");
                    }
                    String displayName = gto.getPath();
                    if(displayName.startsWith("/root/"))
                        displayName = displayName.substring(6);
                    m_elemNames.add(displayName);
                    // Add element for deletion to the list of elements
                    m_elements.put(gto.getPath() // NG + Agent full ID
                    , gto.getType()); // Type, need only for search
                }
            }
        }
    }


    public void run() {
        try {
            collectSelectedElements();

            if(m_elements == null)
                return;

            // Ask delete confirmation
            String elem = "Node Group"; // delete group node
            if(m_deleteLinks) {
                elem = "Agent Link";
            }
            // The label becomes plural from the map size, giving for example "Agent Links" for two
            // links.
            if(m_elements.size() > 1)
                elem += "s";
            String title = " Delete " + elem;
            String header = "Do you want to delete the following " + elem + ":";
            String footer = m_elements.size() + " " + elem + " to delete!";
            String noElementsText = "No " + elem + " to delete!";
            // A child shell parents the dialog and is disposed in finally once the blocking open
            // returns, including when open throws.
            Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
            ShowMessageDialog md = new ShowMessageDialog(parentShell, title, header, footer, true, "Delete", m_elemNames, noElementsText, ShowMessageDialog.TYPE_LIST_WITHOUT_IMAGES);

            md.setBlockOnOpen(true);
            try {
                md.open();
            } finally {
                parentShell.dispose();
            }
            // Any return code other than OK ends run without changes.
            if(md.getReturnCode() == MessageDialog.OK) {
                List<String> ngPathsOrAgentIDs_v4 = new ArrayList<String>(m_elements.size());

                Iterator<String> it = m_elements.keySet().iterator();
                while(it.hasNext()) {
                    String path = it.next();
                    String type = m_elements.get(path);
                    // Each item is looked up again in the clone by path and type; items that are
                    // not found are skipped.
                    GroupTreeObject gto = m_clonedRoot.searchPath(path, type);
                    // only existing elements below the groups path are deleted
                    if(gto != null) {
                        if(path.startsWith(GROUPS_PATH)) {
                            ngPathsOrAgentIDs_v4.add(path);
                            // The item is removed from the clone before the command is scheduled,
                            // so a later performOldVersion writes the tree without it.
                            gto.getParent().removeElement(gto);
                        }
                    }
                }
                // If every item was skipped, no command is scheduled.
                if(ngPathsOrAgentIDs_v4.size() > 0) {
                    ServerClient sc = null;
                    if(m_deleteLinks) {
                        sc = new ScUnlinkAgentFromNodeGroup(Repository.getInstance() // Repository for user info
                        , ngPathsOrAgentIDs_v4 // List NG paths and IDs, concatenated: grouppath/ID
                        );
                    } else {
                        sc = new ScDeleteNodeGroup(Repository.getInstance() // Repository for user info
                        , ngPathsOrAgentIDs_v4 // List NG paths 
                        );
                    }
                    // The first post-process falls back to the file upload when the server does
                    // not support the command; the second shows an error message naming the paths.
                    sc.addCmdPostProcess(new ICmdPostProcess() {
                        public void postProcess(ServerClient cmd) {
                            if(!cmd.isSupported()) {
                                // delete is not supported, do old version
                                performOldVersion();
                            }
                        }
                    });
                    sc.addCmdPostProcess(new ScErrorShowMessage("Error deleting: " + ngPathsOrAgentIDs_v4));

                    // schedules the job to the execution queue
                    Repository.getJobManager().schedule(sc);
                }
            }
        } catch(Throwable e) {
            // Any failure, including the locked-element exception from collectSelectedElements,
            // ends in an error box showing its message.
            new ShowMessageBox("Error", e.getMessage(), SWT.ICON_ERROR);
            return;
        }
    }

    /**
     * Writes the cloned tree to m_localPath + m_filename and schedules an upload of that file to
     * m_srvPath + m_filename. The parts are joined by plain concatenation, so each path needs its
     * own trailing separator.
     */
    public void performOldVersion() {

        XMLTree xt = new XMLTree();

        // write local version of the file for further use
        Document doc = xt.getXML(m_clonedRoot);
        XMLFactory.writeXml(doc, m_localPath + m_filename);
        com.britevio.boom.engine.ServerClient sc = com.britevio.boom.engine.ServerClient.putFile(m_srvPath + m_filename, m_localPath + m_filename);
        Repository.getJobManager().schedule(sc);
    }
}
