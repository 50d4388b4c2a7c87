/*
 * Builds menu entries that each run one configured fast action, either with no host context or
 * against the hosts selected in a tree or table viewer. Each constructor fixes the entry's type,
 * label and icon. It disables the entry when action rights are below guest, when the action is a
 * server action, or when a needed shell or viewer is null. run() then dispatches on that type to
 * the remote-action classes. The static getFastActions() supplies the actions to build entries
 * for, filtered by the IDs stored in UI settings.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

public class FastActionsSubMenu extends Action {
    private com.britevio.shared.Action m_action = null;
    private TreeViewer m_treeViewer = null;
    private TableViewer m_tableViewer = null;
    /**
     * Holds TYPE_FAST_ACTION or TYPE_FAST_ACTION_WITH_HOSTS, set by the constructor and used by
     * run() to choose the execution path.
     */
    private String m_type           = null;
    
    protected Shell m_parentShell   = null;
    
    /**
     * Passed to the superclass as the initial text, which setText later replaces with the action
     * label, and also used as the ID, so every entry built here shares one ID.
     */
    private static final String RUN_FAST_ACTION                    = "runfastaction";
    private static final String TYPE_FAST_ACTION                   = "FAST_ACTION";
    private static final String TYPE_FAST_ACTION_WITH_HOSTS        = "FAST_ACTION_WITH_HOSTS";
    
  
    /**
     * Entry with no host context: run() looks up the action's group in the repository tree and
     * runs the action directly.
     */
    public FastActionsSubMenu(com.britevio.shared.Action srvAction) {
        super(RUN_FAST_ACTION);
        setId(RUN_FAST_ACTION);
        
        m_action = srvAction;
        m_type = TYPE_FAST_ACTION;
        
        setText(m_action.m_label);
        
        setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
        
        if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)<UserRight.GUEST || m_action == null || m_action.m_serverAction) {
            setEnabled(false);
        }
    }
    
    /**
     * Entry that runs the action on the hosts selected in the given tree viewer.
     */
    public FastActionsSubMenu(Shell parentShell, com.britevio.shared.Action srvAction, TreeViewer treeViewer) {
        super(RUN_FAST_ACTION);
        setId(RUN_FAST_ACTION);
        
        m_parentShell = parentShell;
        m_action = srvAction;
        m_treeViewer = treeViewer;
        m_type = TYPE_FAST_ACTION_WITH_HOSTS;
        
        setText(m_action.m_label);
        
        setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
        
        if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)<UserRight.GUEST
        		|| m_parentShell == null
                || m_action == null || m_action.m_serverAction || m_treeViewer == null) {
            setEnabled(false);
        }
    }
    
    /**
     * Same as the tree-viewer variant, but the run entry acts on a table viewer's selection.
     */
    public FastActionsSubMenu(Shell parentShell, com.britevio.shared.Action srvAction, TableViewer tableViewer) {
        super(RUN_FAST_ACTION);
        setId(RUN_FAST_ACTION);
        
        m_parentShell = parentShell;
        m_action = srvAction;
        m_tableViewer = tableViewer;
        m_type = TYPE_FAST_ACTION_WITH_HOSTS;
        
        setText(m_action.m_label);
        
        setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
        
        if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)<UserRight.GUEST
        		|| m_parentShell == null
                || m_action == null || m_action.m_serverAction || m_tableViewer == null) {
            setEnabled(false);
        }
    }
    
    @Override
	public void run() {
        if (m_action == null) {
            RTLogger.print(5, "Error running Fast-Action! Action is null.");
            return;
        }
        
        switch (m_type) {
            case TYPE_FAST_ACTION:
                try {
                    // The group name is the name of the parent node of the action's leaf in the
                    // repository action tree. Any runtime exception during lookup or run is caught
                    // below and logged at level 5 instead of reaching the menu.
                    GroupTreeObjectLast gtol = getActionGtolByActionID(m_action.m_ID);
                    String actionGroup = gtol.getParent().getName();
                    
                    AgentRemoteAction ara = new AgentRemoteAction("Run: " + m_action.m_label, m_action, actionGroup);
                    ara.run();
                } catch (RuntimeException e) {
                    RTLogger.print(5, "", e);
                }
                break;
                
            case TYPE_FAST_ACTION_WITH_HOSTS:
                try {
                    // Each constructor sets at most one of the two viewers, and the tree viewer is
                    // checked first.
                    if (m_treeViewer != null) {
                        AgentRemoteActionOnSelected araos = new AgentRemoteActionOnSelected(m_parentShell, m_action, m_treeViewer);
                        araos.run();
                    } else if (m_tableViewer != null) {
                        AgentRemoteActionOnSelected araos = new AgentRemoteActionOnSelected(m_parentShell, m_action, m_tableViewer);
                        araos.run();
                    }
                } catch (RuntimeException e) {
                    RTLogger.print(5, "", e);
                }
                break;
        }
    }
    
    /**
     * Walks every leaf of the action tree and keeps the Action objects whose ID is in the
     * fast-action ID list from UI settings. The result follows tree order, not settings order, and
     * is empty when nothing matches. A non-null viewer selects that viewer's tree; null selects
     * the global one.
     */
    public static List<com.britevio.shared.Action> getFastActions(TreeViewer node_treeViewer) {
        GroupTreeObject actRoot = null;
        if (node_treeViewer != null) {
            actRoot = Repository.getInstance().getActionTree(node_treeViewer);
        } else {
            actRoot = Repository.getInstance().getActionTree();
        }
        
        List<String> fastActionIDs = UISettings.getInstance().getActionSettings();
        List<com.britevio.shared.Action> fastActions = new ArrayList<com.britevio.shared.Action>();

        Iterator<GroupTreeObjectLast> gtIt = actRoot.getAllGTOLs().iterator();
        while (gtIt.hasNext()) {
            GroupTreeObjectLast gtol = gtIt.next();
            Object o = gtol.getTreeObject().getObject();
            if (o != null && (o instanceof com.britevio.shared.Action)) {
                com.britevio.shared.Action action = (com.britevio.shared.Action)o;
                if (fastActionIDs.contains(action.m_ID)) {
                    fastActions.add(action);
                }
            }
        }
        
        return fastActions;
    }
    
    /**
     * Returns the first leaf of the repository's action tree whose Action has this ID, or null
     * when none matches. id must not be null, because equals is called on it.
     */
    private GroupTreeObjectLast getActionGtolByActionID(String id) {
        GroupTreeObject actionTree = Repository.getInstance().m_actionRepository.getTree();
        
        Iterator<GroupTreeObjectLast> gtIt = actionTree.getAllGTOLs().iterator();
        while (gtIt.hasNext()) {
            GroupTreeObjectLast gtol = gtIt.next();
            Object o = gtol.getTreeObject().getObject();
            if (o != null && (o instanceof com.britevio.shared.Action)) {
                com.britevio.shared.Action action = (com.britevio.shared.Action)o;
                if (id.equals(action.m_ID)) {
                    return gtol;
                }
            }
        }
        
        return null;
    }
}
