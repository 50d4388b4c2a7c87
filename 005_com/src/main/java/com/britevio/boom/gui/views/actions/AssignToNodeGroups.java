/*
 * Sends the deploy-style commands of the parent action to node groups instead of agents. It reuses
 * every selection-parsing constructor of the parent, and its setTitleAndID override gives the
 * labels and ids an "(NG)" form. Its run replaces the agent picker with a node-group picker. The
 * chosen group IDs, joined by commas, travel with the same alternating type/name list in a single
 * request. That request is queued only if the CHECK_UPDATE probe succeeds; otherwise an error box
 * is shown.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.NodeGroupTreeDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AssignToNodeGroups extends AssignToNodeAction
{
    private static final String ASSIGN_TO_NODE_GROUP = " Assign to Node Group";

    @Override
    public void run()
    {
        // IDs gets the comma-separated object IDs of the chosen node groups only when the dialog
        // returns 0. Cancel sends nothing; after a dialog exception IDs stays empty.
        String IDs = "";
        
        Shell shell = Display.getCurrent().getActiveShell();
        // This dialog gets an empty title and false as its third argument, unlike the parent's
        // agent picker, which gets m_title and true.
        NodeGroupTreeDialog dialog = new NodeGroupTreeDialog(shell,"", false);

        dialog.setBlockOnOpen(true);
        try 
        {
            dialog.open();
            if (dialog.getReturnCode() == 0)
                IDs = dialog.getSelectionOIDsSeparatedByComma();
            else
                return;
        }
        catch (RuntimeException re)
        {
            // The trace is printed, and the method then builds and sends the request anyway.
            re.printStackTrace();
        }
        
        // Type and name of each element
        List al = new ArrayList(m_elements.size()*2);
        // Same pairing as the parent run: the type is added, then the name, and the type is
        // removed again if the name is empty. This keeps the list at an even length.
        for (int i=0;i<m_elements.size();i++)
        {
            GroupTreeObject gtol = m_elements.get(i);
            if (gtol != null)
            {
                Object type = gtol.getTreeObject().getType();
                if ((type != null) && !type.equals(""))
                {
                    al.add(type);
                    String name = gtol.getName();
                    if ((name == null ) || (name.equals("")) )
                    {
                        RTLogger.print(5, "name is null for element"+gtol);
                        al.remove(al.size()-1);
                    }
                    else
                    {
                        al.add(name);
                    }
                }
                else
                   RTLogger.print(5, "type is null for element"+gtol);
            }
        }
        
        // Create request to the server
        ServerClient sc = null;
        sc = new ServerClient("VALIDATE_CMD",
          "CHECK_UPDATE", (String[])null);
        sc.runInUIThread(null);
        // Only a server that passes the probe gets the request. Unlike the parent's schedule,
        // there is no one-request-per-target fallback.
        if (sc.isSuccess())
        {
            ServerClient sc2 = null;
            // IDs takes the place of the agent ID list sent by the parent action.
            sc2 = new ServerClient(m_action, IDs, (String[])al.toArray(new String[0]));
    
            Repository.getJobManager().schedule(sc2);
            // As in the parent, only the tree viewer's selection is reset after queueing.
            if (m_treeViewer != null)
                m_treeViewer.setSelection(null);
        }
        else
            new ShowMessageBox("Error", "Old Server does not support Node Groups assignments!",
                               1);
    }

    //---------------------------------------------------------------
    public AssignToNodeGroups(List<GroupTreeObject> elements, String action, AgentCard ac)
    {
        // Each constructor delegates to the matching parent constructor. The parent's call to
        // setTitleAndID dispatches to the override below, so labels and ids get the NG form.
        super(elements, action, ac);
    }

    //---------------------------------------------------------------
    public AssignToNodeGroups(String polName, String polType, String action)
    {
        // Looks up a single policy by name and type, as the parent does.
        super(polName, polType, action);
    }

    //---------------------------------------------------------------
    public AssignToNodeGroups(StructuredViewer treeViewer, String action, AgentCard ac)
    {
        // Agent-view selection: m_type becomes AGENTS, so the short "(NG)" labels apply.
        super(treeViewer, action, ac);
    }

    //---------------------------------------------------------------
    public AssignToNodeGroups(TableViewer tableViewer, String action)
    {
        super(tableViewer, action);
    }

    //---------------------------------------------------------------
    public AssignToNodeGroups(TreeViewer treeViewer, String action)
    {
        super(treeViewer, action);
    }

    //---------------------------------------------------------------
    @Override
    protected void setTitleAndID()
    {
        // Mirrors the parent mapping, but prefixes the text with "(NG)" and appends NG to the ids.
        // It keeps the parent's m_title strings, and an unknown action still leaves the text given
        // to super.
        if (m_action.equals("DEPLOY"))
        {
            if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("(NG) Re-Deploy");
                setId("deployNG");
                m_title = " Deploy";
            }
            else
            {
                setText("(NG) Deploy on ...");
                setId("deployonNG");
                m_title = " Deploy on ...";
            }
        }
        else if (m_action.equals("DEPLOY_DELAYED"))
        {
            if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("(NG) Enqueue Deployment");
                setId("deployDelayedNG");
                m_title = " Enqueue Deployment";
            }
            else
            {
                setText("(NG) Enqueue Deployment on ...");
                setId("deployDelayedNG");
                m_title = " Enqueue Deployment on ...";
            }
        }
        else if (m_action.equals("UNDEPLOY"))
        {
            if ((m_type != null) && (m_type.equals("Packages")))
            {
                setText("(NG) Mark as UnDeploy from ...");
                setId("undeployVirtualNG");
                m_title = " Mark as UnDeploy from ...";
            }
            else if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("(NG) UnDeploy");
                setId("undeployNG");
                m_title = " UnDeploy";
            }
            else
            {
                setText("(NG) UnDeploy from ...");
                setId("undeployNG");
                m_title = " UnDeploy from ...";
            }
        }
        else if (m_action.equals("UNDEPLOY_DELAYED"))
        {
            if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("(NG) Enqueue UnDeployment");
                setId("undeployDelayedNG");
                m_title = " Enqueue UnDeployment";
            }
            else
            {
                setText("(NG) Enqueue UnDeployment from ...");
                setId("undeployDelayedNG");
                m_title = " Enqueue UnDeployment from ...";
            }
        }
        else if (m_action.equals("DEPLOY_VIRTUAL"))
        {
            setText("(NG) Mark as Deployed on ...");
            setId("deployVirtualNG");
            m_title = " Mark as Deployed on ...";
        }
    }
}
