/*
 * Menu action that links agents chosen in a dialog to a node group in a tree that is saved as an
 * XML file. run() collects the IDs of the chosen agents and schedules a link command with the job
 * manager. The command's post-process handles a server that does not support the command: it adds
 * the agents to the local tree itself, writes the whole tree to the local file and schedules an
 * upload of that file to the server path. Node rights and group-modify permission are checked only
 * once, in the constructor.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.AgentTreeDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.ScErrorShowMessage;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScLinkAgent2NodeGroup;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class GtoAddAgentLinkAction extends Action {
    private TreeViewer m_treeViewer     = null;
    private GroupTreeObject m_root      = null;
    
    /**
     * The local and server paths are each joined to m_filename by plain string concatenation.
     */
    private String m_localPath 		= null;
    private String m_srvPath 		= null;
    private String m_filename 		= null;

    /**
     * Identify the target group; the path and type are searched in m_root in the constructor and
     * again in run().
     */
    private String m_parentName    = null;
    private String m_parentPath    = null;
    private String m_parentType    = null;
    
    public GtoAddAgentLinkAction(TreeViewer treeViewer,
    								String fname, String srvPath, String localpath,
    								String name, String path, String type, GroupTreeObject root) {
        setText("Link Agent");
        setId("AddHostsGTOL");
        
        m_treeViewer = treeViewer;
        
        m_parentName = name;
        m_parentPath = path;
        m_parentType = type;
        m_root = root;
                
        m_localPath = localpath;
        m_srvPath = srvPath;
        m_filename = fname;
        
        if (Repository.getInstance().getRights(UserRight.RIGHT_NODES)<UserRight.OWNER) {
            setEnabled(false);
        }
        
        // Without the node-group modify permission for the group found at path and type, the
        // action is disabled as well.
        if (!Repository.getInstance().isPermittedNodeGroupModify(m_root.searchPath(path, type))) {
            setEnabled(false);
        }
    }
    
    @Override
	public void run() {
    	List<AgentCard> agents = null;
    	
    	AgentTreeDialog atd = new AgentTreeDialog(Display.getCurrent().getActiveShell(), "Select Agents");
    	atd.setBlockOnOpen(true);
    	try {
    		// A runtime exception while opening the dialog ends run() without linking anything.
    		atd.open();
    	} catch (RuntimeException e) {
    		return;
    	}
    	
        agents = atd.getSelectedAgentCards(false);
        // Nothing is sent when the dialog returns no agents.
        if (agents.size() == 0) {
        	return;
        }
                
        // The group is looked up again at run time. If it is missing, the user is told and nothing
        // is sent.
        GroupTreeObject parent = m_root.searchPath(m_parentPath, m_parentType);
        if (parent == null) {
        	new ShowMessageBox("  Missing Node Group", "Cannot link Agent to the " +
        			"Group '" + m_parentName + "'. Group does not exist!", 2);
        	return;
        }
                
        List<String> agentIDs = new ArrayList<String>(agents.size());
        
        Iterator it = agents.iterator();
        while (it.hasNext()) {
        	AgentCard ac = (AgentCard)it.next();
            agentIDs.add(ac.getAgentID());
        }
        
        final List<AgentCard> fagents = agents;
        
        // The command carries only the group path and the agent IDs; the group type is not sent.
        ScLinkAgent2NodeGroup scAl = new ScLinkAgent2NodeGroup(Repository.getInstance(), m_parentPath, agentIDs);
        scAl.addCmdPostProcess(new ICmdPostProcess() {
            public void postProcess(ServerClient cmd) {
                // Only an unsupported command triggers this local fallback; otherwise the callback
                // does nothing. The parent group is looked up again when the callback runs.
                if (cmd.isSupported() == false) {
                	GroupTreeObject parent = m_root.searchPath(m_parentPath, m_parentType);
                    
                	for (int i=0; i<fagents.size(); i++) {
                		AgentCard ac = fagents.get(i);
            			GroupTreeObjectLast newGTO = new GroupTreeObjectLast(ac, ac.getAgentID(), "IMAGE_PC");
            			try {
            				// A failure adding one agent leaf is ignored, so the remaining agents
            				// are still added.
            				parent.addElement(newGTO);
            			} catch (Throwable t) {}	
                	}
                    
            		// The real root is placed under a new root node before serialisation, so the
            		// written XML has one extra top level.
            		GroupTreeObject rroot = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
            		rroot.addElement(m_root);

                    m_treeViewer.setExpandedState(parent, true);
            		
            		XMLTree xt = new XMLTree();
            		Document doc = xt.getXML(rroot);
                    // The file is written locally first; a separate job then uploads it under the
                    // same file name to the server path.
                    XMLFactory.writeXml(doc, m_localPath+m_filename);
                    
            		com.britevio.boom.engine.ServerClient sc = com.britevio.boom.engine.ServerClient.putFile(m_srvPath+m_filename, m_localPath+m_filename);
            		Repository.getJobManager().schedule(sc);
                }
            }
        });
        // Both post-processes are registered before the command is scheduled.
        scAl.addCmdPostProcess(new ScErrorShowMessage("Error linking Agents to node group: " + m_parentPath));
        Repository.getJobManager().schedule(scAl);
    }
}
