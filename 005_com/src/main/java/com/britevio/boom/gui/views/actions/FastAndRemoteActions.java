/*
 * Fills a context menu with run actions for four kinds of view: the action tree, the node tree,
 * the agent overview table and the message browser table. Each constructor records in m_type which
 * view it serves, along with only the objects that view needs, and every other method switches on
 * that type. addActions() first adds the immediate run entry and then a Fast-Actions submenu built
 * from the globally configured fast actions. For the action tree it also adds an entry that adds
 * the clicked action to the fast list or removes it. selectionContainsRunnableAgents() reports
 * whether a selection includes at least one agent outside the non-runnable set computed from the
 * whole current view.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.shared.Action;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class FastAndRemoteActions {
    /**
     * Values for m_type; the switch statements below match them by string equality.
     */
    private static final String ACTION_TREE                 = "ACTION_TREE";
    private static final String NODE_TREE                   = "NODE_TREE";
    private static final String AGENT_OVERVIEW_TABLE        = "AGENT_OVERVIEW_TABLE";
    private static final String MESSAGE_BROWSER_TABLE       = "MESSAGE_BROWSER_TABLE";
    
    private String m_type           = null;
    private IMenuManager m_manager  = null;
    private Shell m_shell           = null;
    private TreeViewer m_treeViewer = null;
    private TableViewer m_tableViewer = null;
    /**
     * Set only by the message-browser constructor, which passes the first selected event and the
     * selection size on to the run entry.
     */
    private SEventFwd m_firstElement = null;
    private int m_sselCount  = 0;
    private Action m_action         = null;
    private GroupTreeObjectLast m_gtol = null;
    
    /**
     * Action-tree variant: gtol is the clicked leaf, and its parent's name becomes the group
     * passed when the action is run.
     */
    public FastAndRemoteActions(IMenuManager manager, TreeViewer treeViewer, Action srvAction, GroupTreeObjectLast gtol) {
        m_type = ACTION_TREE;
        m_manager = manager;
        m_treeViewer = treeViewer;
        m_action = srvAction;
        m_gtol = gtol;
    }
    
    public FastAndRemoteActions(IMenuManager manager, Shell shell, TreeViewer treeViewer) {
        m_type = NODE_TREE;
        m_manager = manager;
        m_shell = shell;
        m_treeViewer = treeViewer;
    }
    
    public FastAndRemoteActions(IMenuManager manager, Shell shell, TableViewer tableViewer) {
        m_type = AGENT_OVERVIEW_TABLE;
        m_manager = manager;
        m_shell = shell;
        m_tableViewer = tableViewer;
    }
    
    public FastAndRemoteActions(IMenuManager manager, Shell shell, TableViewer tableViewer,
    		SEventFwd firstElement, int sselCount) {
        m_type = MESSAGE_BROWSER_TABLE;
        m_manager = manager;
        m_shell = shell;
        m_tableViewer = tableViewer;
        m_firstElement = firstElement;
        m_sselCount = sselCount;
    }
    
    /**
     * The run entry is added first, then the Fast-Actions item, then, for the action tree only,
     * the add/remove entry.
     */
    public void addActions() {
        addAgentRemoteActionOnSelected();
        addFastActionSubMenu();
    }
    
    /**
     * Each case adds exactly one entry. The action-tree case runs the stored action directly under
     * its parent group name; the others build an entry from the view's shell and viewer, or from
     * the first event and count.
     */
    public void addAgentRemoteActionOnSelected() {
        switch (m_type) {
            case ACTION_TREE:
                m_manager.add(new AgentRemoteAction("Run: " + m_action.m_label, m_action, m_gtol.getParent().getName()));
                break;
            case NODE_TREE:
                m_manager.add(new AgentRemoteActionOnSelected(m_shell, m_treeViewer));
                break;
            case AGENT_OVERVIEW_TABLE:
                m_manager.add(new AgentRemoteActionOnSelected(m_shell, m_tableViewer));
                break;
            case MESSAGE_BROWSER_TABLE:
            	m_manager.add(new AgentRemoteActionOnSelected(m_shell, m_sselCount, m_firstElement));
            	break;
        }
    }
    
    public void addFastActionSubMenu() {
        // Passing null always reads the global action tree, so every view lists the same fast
        // actions.
        List<Action> fastActions = FastActionsSubMenu.getFastActions(null);
        if (!fastActions.isEmpty()) {
            MenuManager menuMgr = new MenuManager("Fast-Actions...", "runFastAction");
            
            Iterator<Action> it = fastActions.iterator();
            while (it.hasNext()) {
                Action action = it.next();
                // Action-tree entries get no host context. The two table views share the
                // table-viewer constructor, so message-browser entries are built from that table
                // viewer.
                switch (m_type) {
                    case ACTION_TREE:
                        menuMgr.add(new FastActionsSubMenu(action));
                        break;
                    case NODE_TREE:
                        menuMgr.add(new FastActionsSubMenu(m_shell, action, m_treeViewer));
                        break;
                    case AGENT_OVERVIEW_TABLE:
                        menuMgr.add(new FastActionsSubMenu(m_shell, action, m_tableViewer));
                        break;
                    case MESSAGE_BROWSER_TABLE:
                        menuMgr.add(new FastActionsSubMenu(m_shell, action, m_tableViewer));
                        break;
                }
            }
            
            m_manager.add(menuMgr);
        } else {
            // With no configured fast actions, a disabled Fast-Actions item is added instead of
            // leaving the item out.
            org.eclipse.jface.action.Action placeHolderAction = new org.eclipse.jface.action.Action("Fast-Actions...") {};
            placeHolderAction.setEnabled(false);
            m_manager.add(placeHolderAction);
        }

        // Of the four type constants, only ACTION_TREE ends with this text, so this block runs
        // only for the action tree.
        if (m_type.endsWith(ACTION_TREE)) {
            
            if (m_gtol == null) {
                return;
            }
            
            Action action = getActionObject(m_gtol);
            // No add/remove entry is offered for a server action, which FastActionsSubMenu would
            // also show as disabled.
            if (action.m_serverAction) {
                return;
            }
            
            // The add or remove choice depends on whether the leaf's action ID is already in the
            // fast-action ID list.
            if (UISettings.getInstance().getActionSettings().contains(action.m_ID)) {
                m_manager.add(new RemoveFromFastRemoteAction(m_action));
            } else {
                m_manager.add(new AddToFastRemoteAction(m_action));
            }
        }
    }
    
    /**
     * Returns true at the first selected agent that is not in the non-runnable list, and false
     * otherwise, including for the action-tree type, which no case handles. Example: selecting two
     * agents where the first is unapproved skips the first and returns true on the second.
     */
    public boolean selectionContainsRunnableAgents(StructuredSelection ssel) {
        List<AgentCard> nonRunnableAgents = getNonRunnableAgents();
        
        switch (m_type) {
            case NODE_TREE:
                Iterator<?> it = ssel.iterator();
                while (it.hasNext()) {
                    GroupTreeObject gto = (GroupTreeObject)it.next();
                    // A leaf is tested directly. If it holds something other than an AgentCard,
                    // the cast fails, the exception is caught and the leaf is skipped.
                    if (gto instanceof GroupTreeObjectLast) {
                        // GTOL
                        try {
                            Object o = ((GroupTreeObjectLast)gto).getTreeObject().getObject();
                            if (nonRunnableAgents.contains((AgentCard)o)) {
                                continue;
                            }
                            
                            return true;
                        } catch (Exception e) {
                            continue;
                        }
                    } else {
                        // GTO
                        Iterator<GroupTreeObjectLast> gtIt = gto.getAllGTOLs().iterator();
                        // A group node counts as runnable if any agent leaf returned by
                        // getAllGTOLs is runnable; leaves that are not agents are ignored.
                        while (gtIt.hasNext()) {
                            GroupTreeObjectLast gtol = gtIt.next();
                            try {
                                Object o = gtol.getTreeObject().getObject();
                                if (o != null && (o instanceof AgentCard)) {
                                    if (nonRunnableAgents.contains((AgentCard)o)) {
                                        continue;
                                    }
                                    
                                    return true;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                }
                break;
                
            case AGENT_OVERVIEW_TABLE:
                Iterator<?> it2 = ssel.iterator();
                while (it2.hasNext()) {
                    Object obj = it2.next();
                    if (obj instanceof AgentCard) {
                        if (nonRunnableAgents.contains((AgentCard)obj)) {
                            continue;
                        }
                        return true;
                    }
                }
                break;
                
            case MESSAGE_BROWSER_TABLE:
            	Iterator<?> it3 = ssel.iterator();
            	while (it3.hasNext()) {
            		Object obj = it3.next();
            		if (obj instanceof SEventFwd) {
            			// In the message browser, the event's getT1() value is used as the agent
            			// ID; events with a null or empty ID are skipped.
            			String agentID = ((SEventFwd)obj).getT1();
            			if (agentID != null && agentID.length() > 0) {
                			AgentCard ac = Repository.getInstance().getAgentCard(agentID);
                			if (!nonRunnableAgents.contains(ac)) {
                				return true;
                			}
            			}
            		}
            	}
            	break;
        }
        
        return false;
    }
    
    /**
     * Built from every item in the current view, not just the selection. In the node tree, an
     * agent is non-runnable when its path contains "_External" or "Connecting..." or it is
     * unapproved. The table views apply the same test using isExternal() and the OS name instead
     * of the path.
     */
    private List<AgentCard> getNonRunnableAgents() {
        List<AgentCard> nonRunnableAgents = new ArrayList<AgentCard>();
        
        switch (m_type) {
            case NODE_TREE:
                Object obj = m_treeViewer.getTree().getData();
                if (obj instanceof GroupTreeObject) {
                    GroupTreeObject root = (GroupTreeObject) obj;
                    
                    GroupTreeObject gto1;
                    Iterator<GroupTreeObject> it = root.getElements().iterator();
                    while (it.hasNext()) {
                        gto1 = it.next();
                        
                        // The top-level "_Groups" branch is skipped, so agents reached only
                        // through it are never marked non-runnable.
                        if (gto1.getName().equals("_Groups")) {
                            continue;
                        }
                        
                        Iterator<GroupTreeObjectLast> gtIt = gto1.getAllGTOLs().iterator();
                        while (gtIt.hasNext()) {
                            GroupTreeObjectLast gtol = gtIt.next();
                            Object o = gtol.getTreeObject().getObject();
                            if (o != null && (o instanceof AgentCard)) {
                                AgentCard ac = (AgentCard)o;
                                
                                if (gtol.getPath().contains("_External")
                                        || gtol.getPath().contains("Connecting...")
                                        || !ac.isApproved()) {
                                    nonRunnableAgents.add((AgentCard)o);
                                }
                            }
                        }
                    }
                }
                break;
                
            case AGENT_OVERVIEW_TABLE:
            	TableItem[] tableItems = m_tableViewer.getTable().getItems();
            	for (int i=0; i<tableItems.length; i++) {
                    Object o = tableItems[i].getData();
                    if (o != null && (o instanceof AgentCard)) {
                        AgentCard ac = (AgentCard)o;
                        if (ac.isExternal()
                                || !ac.isApproved()
                                || ac.getOSName().contains("Connecting...")) {
                            nonRunnableAgents.add(ac);
                        }
                    }
            	}
                break;
                
            case MESSAGE_BROWSER_TABLE:
                TableItem[] tableItems2 = m_tableViewer.getTable().getItems();
                for (int i=0; i<tableItems2.length; i++) {
                    Object o = tableItems2[i].getData();
                    AgentCard ac = null;
                    // Events with no agent ID, or whose ID yields no card, add nothing to the
                    // list.
                    if (o instanceof SEventFwd && ((SEventFwd)o).getT1() != null && ((SEventFwd)o).getT1().length() > 0) {
                        ac = Repository.getInstance().getAgentCard(((SEventFwd)o).getT1());
                    }
                    if (ac != null) {
                        if (ac.isExternal()
                                || !ac.isApproved()
                                || ac.getOSName().contains("Connecting...")) {
                            nonRunnableAgents.add(ac);
                        }
                    }
                }
                break;
        }
        
        return nonRunnableAgents;
    }
    
    /**
     * Returns null when the leaf holds something other than an Action, or when reading it throws,
     * because the exception is swallowed.
     */
    private Action getActionObject(GroupTreeObjectLast gtol) {
        Action action = null;
        try {
            Object o = gtol.getTreeObject().getObject();
            if (o instanceof Action) {
                action = (Action)o;
            }
        } catch (Exception e) {}
        
        return action;
    }
}
