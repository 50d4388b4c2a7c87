/*
 * Opens one or more agents in the Agent Card view, each in its own closable tab. The constructors
 * collect agent cards from a tree selection, a list or a single card, and they disable the action
 * when the user lacks at least guest node rights or when nothing usable was found. run passes each
 * collected card to openAgentCard. openAgentCard starts an assignments request for approved,
 * non-external agents, brings the Agent Card view forward, and then either reuses the tab already
 * showing that agent ID or appends a new AgentTab that saves its details on close if they were
 * changed.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.AgentCardView;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.ctrl.sc.in.ScGetAssigned;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/** * A class to open the Agent Card tab and show main details and policy Assignment Summary records for an Agent. 
 */

public class ShowAssignedPoliciesAction extends Action
{
    /**
     * Cards to open, in selection or list order. Duplicates are not filtered, but a second card
     * with the same agent ID only reselects the tab opened for the first.
     */
    private List<AgentCard> m_elements = new ArrayList<AgentCard>();
    
    /**
     * Upper limit on the number of agents one invocation may open. The tree and list constructors
     * disable the action above it.
     */
    private static int MAX = 10;

    public ShowAssignedPoliciesAction(TreeViewer treeViewer)
    {
        super("ShowAssigned...");
        setText("Open Agent");
        setId("showAssigned");
        
        // Node rights below GUEST, or no viewer, leave the action disabled with nothing collected.
        if( (treeViewer == null) || (Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.GUEST) )
        {
            setEnabled(false);
            return;
        }
        // The viewer is expected to carry a type string under VIEWER_TYPE. That string decides
        // which selected object classes are accepted below.
        String treeType   = (String) treeViewer.getData(AssignmentsSummaryView.VIEWER_TYPE);
        StructuredSelection sel =  (StructuredSelection) treeViewer.getSelection();
        for(Iterator it =  sel.iterator(); it.hasNext();)
        {
            Object selected = it.next();
            if(treeType.equals(AssignmentsSummaryView.ASSIGN_TREE_VIEWER) && selected instanceof GroupTreeObjectLast)
            {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;
                // use the linked agent if the linked_path is set ... otherwise, take the tree object's agent.
                AgentCard ac = null;
                // A non-empty linked path is used as the agent ID for a repository lookup. If the
                // lookup finds nothing, the null check below skips the item.
                if( (gtol.getLinkedPath() != null) && (gtol.getLinkedPath().length() > 0) )
                {
                    String realAgentID = gtol.getLinkedPath();
                    ac = Repository.getInstance().getAgentCard(realAgentID);
                }
                else ac = (AgentCard) gtol.getTreeObject().getObject();
                
                if(ac != null)
                {
                    m_elements.add(ac);
                    RTLogger.print(5,"Requested ID:"+ac.getAgentID());
                }
            }
            else if(treeType.equals(AssignmentsSummaryView.AGENT_TREE_VIEWER) && selected instanceof GroupTreeObject)
            {
                GroupTreeObject gto = (GroupTreeObject) selected;
                if(gto.getTreeObject() instanceof AgentCard)
                {
                    AgentCard ac = (AgentCard) ((GroupTreeObject) selected).getTreeObject();
                    if(ac != null) 
                    {
                        m_elements.add(ac);
                        RTLogger.print(5,"Requested ID:"+ac.getAgentID());
                    }
                }
            }
            else if(treeType.equals(NodeListView.NODE_LIST)  && selected instanceof GroupTreeObject)
            {
                GroupTreeObject gto = (GroupTreeObject) selected;
                if(gto.getTreeObject() instanceof AgentCard)
                {
                    AgentCard ac = (AgentCard) ((GroupTreeObject) selected).getTreeObject();
                    if(ac != null) 
                    {
                        m_elements.add(ac);
                        RTLogger.print(5,"Requested ID:"+ac.getAgentID());
                    }
                }                
            }

        }
        
        if(m_elements.size() > 1) setText("Open Agents");
        
        // For example, an empty usable selection disables the action, and so do 11 usable agents,
        // since 11 > MAX.
        if((m_elements.size() == 0) || (m_elements.size() > MAX) )
        {    
            setEnabled(false);
        }
    }
    
    /**
     * Takes the given cards as they are; a null or empty list, or missing node rights, disables
     * the action.
     */
    public ShowAssignedPoliciesAction(List<AgentCard> agentCards)
    {
        super("ShowAssigned...");
        setText("Open Agent");
        setId("showAssigned");

        if( (agentCards == null) || (agentCards.size() == 0) || (Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.GUEST) )
        {
            setEnabled(false);
            return;
        }

        m_elements.addAll(agentCards);
        if(m_elements.size() > 1) setText("Open Agents");

        if((m_elements.size() > MAX) )
        {    
            setEnabled(false);
        }
    }
    
    /**
     * Single-card form, which also sets the details icon. It can never exceed MAX, so only a null
     * card or missing rights disable it.
     */
    public ShowAssignedPoliciesAction(AgentCard ac)
    {
        super("ShowAssigned...");

        setText("Open Agent");
        setId("showAssigned");
        setImageDescriptor(BMUI.IMAGE_PC_DETAILS_DESCRIPTOR);
        
        if( ac != null && Repository.getInstance().getRights(UserRight.RIGHT_NODES) >= UserRight.GUEST)
        {    
            m_elements.add(ac);
        }
        else setEnabled(false);
    }

    public void run()
    {
        // Cards are opened in order, so the tab of the last card ends up selected.
        for(int i=0;i<m_elements.size();i++)
        {
            AgentCard agentCard = m_elements.get(i);
            openAgentCard(agentCard);
        }
    }
    
    /**
     * agentCard must not be null, since it is dereferenced at once. The assignments request is
     * started before the tab lookup and runs independently of whether a tab is found or created;
     * the repository is registered to post-process its result.
     */
    public void openAgentCard(AgentCard agentCard)
    {
        // request the assignments only for approved, non-external agents
        if( agentCard.isApproved() && !agentCard.isExternal() )
        {
            RTLogger.print(5,"Requested ID:"+agentCard.getAgentID());
            ScGetAssigned sc = new ScGetAssigned(Repository.getInstance(), agentCard.getAgentID());
            sc.addCmdPostProcess(Repository.getInstance());
            sc.start();
        }

        // NodeViewFolder ...
        Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(AgentCardView.getInstance());
        CTabFolder folder = AgentCardView.getInstance().getFolder();

        RTLogger.print(5,"creating a new Assignment tab.");
        try
        {
            if (folder == null)
            {
                RTLogger.print(5,"NodeViewFolder empty for NV="+MessagesView.getInstance());
                return;
            }

            // check if the tab is already open
            CTabItem[] opened = folder.getItems();
            // Tabs are matched by agent ID, not by object identity, so a fresh AgentCard instance
            // for an already open agent reuses the existing tab and rebuilds its main area.
            for (int i=0; i< opened.length; i++)
            {
                CTabItem tab = opened[i];
                Object data = tab.getData();
                
                if ( tab instanceof AgentTab && data != null && data instanceof AgentCard )
                {
                    AgentCard ac = (AgentCard)data;
                    if (ac.getAgentID().equals(agentCard.getAgentID()))
                    {
                        // already exists ...
                        ((AgentTab)tab).createMainArea();
                        ((AgentTab)tab).getControl().setVisible(true);
                        folder.setSelection(tab);
                        return;
                    }
                }
            }

            // New tabs are appended at the end, using the current item count as the index.
            AgentTab at = new AgentTab(folder, SWT.CLOSE, folder.getItemCount(), agentCard );
            folder.setSelection( at );

            // On close, a dirty tab saves its agent details.
            at.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    CTabItem tab = (CTabItem) e.getSource();

                    if (((AgentTab)tab).isDirty()) ((AgentTab)tab).saveAgentDetails();
                    else ((AgentTab)tab).setDirty(false);
                }
            });
        }
        catch (Throwable e)
        {
            // Any failure while finding or creating the tab is logged rather than passed to the
            // caller.
            RTLogger.print(5,"SAP2317", e);
        }
    }
}
