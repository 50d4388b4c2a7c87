/*
 * Rebuilds the shared node-group tree held by Repository from nodeGroups.xml in the user temp
 * directory, then schedules a UI refresh of the agent trees. Each run hashes the file content with
 * MD5 and compares the result with the digest stored after the last successful parse. On a match
 * it only relinks leaves to current agent cards and prunes the ID/path maps. Otherwise it parses
 * the XML, replaces the tree's elements and attributes with those of the "_Groups" folder, links
 * leaves to agent cards and stores the new digest.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class NodeGroupFileJob extends Job {

    /**
     * Shared by all instances, so two runs never read or rebuild the repository tree at the same
     * time.
     */
    public static final Object lock = new Object();

    public NodeGroupFileJob(String name) {
        super(name);
    }

    @SuppressWarnings("unchecked")
    protected IStatus run(IProgressMonitor monitor) {
        synchronized (lock) {

            // Keeps its initial value if hashing fails, and is stored as the last digest only
            // after a full parse succeeds.
            String dstr = "";
            String ngXML = "";

            // A read failure is ignored: the content keeps its initial value, and both the digest
            // and the parse below run over it.
            try {
                ngXML = FileUtils.readFile(new File(Repository.getUserTmpDirectory() + "/" + "nodeGroups.xml"));
            } catch (IOException e) {
            }

            try {
                MessageDigest algorithm = MessageDigest.getInstance("MD5");
                algorithm.reset();
                algorithm.update(ngXML.getBytes());
                byte[] digest = algorithm.digest();
                // ISO-8859-1 maps each byte to exactly one char, so the 16 digest bytes become a
                // 16-char string that is equal only for identical digests.
                dstr = new String(digest, StandardCharsets.ISO_8859_1);
                // file unchanged since last parse: only relink agents in the existing tree
                if (Repository.getInstance().m_nodeGroupLastDigest != null && Repository.getInstance().m_nodeGroupLastDigest.equals(dstr)) {
                    // Folder paths and linked agent IDs seen in the current tree; afterwards they
                    // decide which map entries survive.
                    List<String> processedPathes = new LinkedList<String>();
                    Map<String, String> processedAgentIDs = new HashMap<String, String>();
                    List<GroupTreeObject> list = Repository.getInstance().getNodeGroupTree().getAllElements();
                    List<GroupTreeObject> refreshList = new LinkedList<GroupTreeObject>();

                    for (int i = 0; i < list.size(); i++) {
                        Object o = list.get(i);
                        if (o instanceof GroupTreeObjectLast == false) {
                            processedPathes.add(((GroupTreeObject) o).getPath());
                        } else {
                            GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
                            String agentID = gtol.getLinkedPath();

                            if (agentID != null) {
                                processedAgentIDs.put(agentID, agentID);

                                // Registers the agent ID under every ancestor folder up to, but
                                // not including, the root, so a leaf two folders deep is recorded
                                // for both folders.
                                GroupTreeObject parent = gtol.getParent();
                                while (parent != Repository.getInstance().getNodeGroupTree()) {
                                    Repository.getInstance().m_nodeGroups_pathToID.putV(parent.getPath(), agentID);
                                    Repository.getInstance().m_nodeGroups_IDToPath.putV(agentID, parent.getPath());
                                    parent = parent.getParent();
                                }

                                // An existing card replaces a leaf's tree object unless it already
                                // holds a card; without a card the leaf shows the raw agent ID.
                                // Either change queues the leaf for refresh.
                                AgentCard ac = Repository.getInstance().getAgentCard(agentID);
                                if (ac != null && gtol.getTreeObject() instanceof AgentCard == false) {
                                    gtol.setTreeObject(ac);
                                    refreshList.add(gtol);
                                } else if (ac == null) {
                                    gtol.setName(agentID);
                                    refreshList.add(gtol);
                                }
                            }
                        }
                    }

                    ((AbstractMap) Repository.getInstance().m_nodeGroups_IDToPath).keySet().retainAll(processedAgentIDs.keySet());
                    // Drops entries for agents and paths no longer in the tree, so removed leaves
                    // and folders leave no stale links.
                    Repository.getInstance().m_nodeGroups_IDToPath.retainFromAllMaps(processedPathes);
                    Repository.getInstance().m_nodeGroups_pathToID.retainFromAllMaps(processedAgentIDs.keySet());

                    // Changed leaves cause a sort and a complete-tree refresh of just those
                    // leaves; with no changes, the refresh gets a false complete-tree flag and the
                    // root as its only element.
                    if (refreshList.size() > 0) {
                        Repository.getInstance().getNodeGroupTree().sortElementsRecursive();
                        RefreshAgentTreeUIJob uijob = new RefreshAgentTreeUIJob(true, refreshList);
                        Repository.getUIJobManager().schedule(uijob);
                    } else {
                        refreshList.add(Repository.getInstance().getNodeGroupTree());
                        RefreshAgentTreeUIJob uijob = new RefreshAgentTreeUIJob(false, refreshList);
                        Repository.getUIJobManager().schedule(uijob);
                    }

                    // Skips the reparse because the stored digest already matches.
                    return Status.OK_STATUS;
                }
            } catch (Throwable e) {
                // Any failure in the fast path is logged and falls through to the full parse
                // below.
                RTLogger.print(3, "NGR1 ", e);
            }

            try {
                RTLogger.print(4, " - NodeGroupParsing  start");
                XMLTree xt = new XMLTree();
                GroupTreeObject parsedXML = xt.parseXML(new ByteArrayInputStream(ngXML.getBytes()), true);
                GroupTreeObject incoming_Groups = parsedXML.getChild("_Groups", BMUI.type_folder);
                List<GroupTreeObject> elements = incoming_Groups.getElements();

                // The tree is emptied before the incoming groups are checked, so a file without
                // groups leaves it empty.
                Repository.getInstance().getNodeGroupTree().clean();
                Repository.getInstance().getNodeGroupTree().clearAttributes();
                if (elements != null && elements.size() > 0) {
                    Map<String, String> attributes = incoming_Groups.getAttributes();
                    if (attributes != null) {
                        for (Map.Entry<String, String> attr : attributes.entrySet()) {
                            Repository.getInstance().getNodeGroupTree().setAttribute(attr.getKey(), attr.getValue());
                        }
                    }
                    Repository.getInstance().getNodeGroupTree().addElements(elements);

                    RTLogger.print(6, " - NodeGroupParsing  1");
                    // For an unknown agent the leaf takes its stored node name when that is
                    // non-empty, and always gets the IMAGE_PC_REG icon.
                    for (GroupTreeObjectLast o : Repository.getInstance().getNodeGroupTree().getAllGTOLs()) {
                        GroupTreeObjectLast gtol = o;
                        String agentID = gtol.getLinkedPath();

                        if (agentID != null) {
                            AgentCard ac = Repository.getInstance().getAgentCard(agentID);
                            if (ac != null) {
                                gtol.setTreeObject(ac);
                            } else {
                                ITreeObject nodename = gtol.getTreeObject();
                                if (nodename != null && nodename.getObject() != null && !"".equals(nodename.getObject())) {
                                    gtol.setName(nodename.getObject().toString());
                                }
                                gtol.setIcon("IMAGE_PC_REG");
                            }
                        }
                    }

                    RTLogger.print(4, " - NodeGroupParsing  end. nodegroups: %s, %s", elements.size(), Repository.getInstance().getNodeGroupTree().getElements().size());
                } else {
                    RTLogger.print(4, " - NodeGroupParsing no groups found");
                }

                AgentCard.m_lastNodeGroupsRefresh.set(System.currentTimeMillis());

                Repository.getInstance().getNodeGroupTree().sortElementsRecursive();
                RefreshAgentTreeUIJob uijob = new RefreshAgentTreeUIJob(true, elements);
                Repository.getUIJobManager().schedule(uijob);

                // Set last, so a failed parse is retried on the next run even if the file is
                // unchanged.
                Repository.getInstance().m_nodeGroupLastDigest = dstr;

            } catch (Throwable e) {
                RTLogger.print(5, "NGR2 ", e);
            }
        }
        return Status.OK_STATUS;
    }

}
