/*
 * Builds a deploy, undeploy or mark-deployed menu action from what is selected in a policy,
 * package, assignment, table or agent view. Each constructor collects the chosen policy and
 * package tree nodes into m_elements, calls setTitleAndID to derive the label, id and dialog title
 * from m_action and m_type, and disables the action when rights are missing or nothing usable was
 * found. On run, the target agents come either from the fixed m_ac or from an agent picker
 * followed by a confirmation list. The elements are then flattened into alternating type and name
 * strings and passed to schedule. schedule queues one server request for all agents, or one per
 * agent, depending on a capability probe.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.AgentTreeDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

//-------------------------------------------------------------------
public class AssignToNodeAction extends Action
{
    /**
     * Nodes the action will send. The constructors fill it, and if it is empty the action is
     * disabled and run returns at once. Subclasses read it in their own run.
     */
    protected List<GroupTreeObject>  
                         m_elements  = new ArrayList<>();
    protected Shell         m_shell = null;
    /**
     * Viewer whose selection was read. The agent constructor also stores its StructuredViewer
     * here. Its selection is cleared after scheduling.
     */
    protected StructuredViewer 
                         m_treeViewer = null;
    /**
     * Only the table constructor sets this, and only to read the selection and the shell.
     */
    protected StructuredViewer 
                         m_tableViewer= null;
    protected GroupTreeObject        
                         m_root      = null;
    /**
     * Command name such as DEPLOY or UNDEPLOY_DELAYED. setTitleAndID compares against it, and it
     * is sent unchanged as the server command in schedule.
     */
    protected String        
                         m_action    = null;
    /**
     * View kind: read from the viewer's TREE_VIEWER_TYPE data, AGENTS for the agent constructor,
     * or null otherwise. It chooses how the selection is parsed and which label form is used.
     */
    protected String        
                         m_type      = null;
    /**
     * Fixed target agent. When it is set, run skips both the agent picker and the confirmation
     * dialog.
     */
    protected AgentCard  
                         m_ac        = null;
    /**
     * Title passed to the agent picker. Only setTitleAndID sets it, so it stays null when the
     * action name matches no branch.
     */
    protected String     m_title     = null;

    /**
     * Key under which a tree viewer stores its view kind with setData; the TreeViewer constructor
     * reads it back.
     */
    public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
    public static String AGENTS           = "Agents";
    //---------------------------------------------------------------
    public AssignToNodeAction(TreeViewer treeViewer, String action)
    {
        super(action);
        m_treeViewer  = treeViewer;
        if ((m_treeViewer != null) && (action != null ))
        {
            m_shell   = m_treeViewer.getControl().getShell();
            m_action  = action;
            // The viewer input must be a GroupTreeObject, or this cast throws.
            m_root    = (GroupTreeObject)m_treeViewer.getInput();
            m_type    = (String)m_treeViewer.getData(TREE_VIEWER_TYPE);
            // m_type is read before this call because setTitleAndID branches on it; reversing the
            // two lines would always pick the non-agent labels.
            setTitleAndID();  
            // publish rights are required
            if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.GUEST)                              
                setEnabled(false);
            else
            {
                StructuredSelection sel = null;
                            
                sel = (StructuredSelection)m_treeViewer.getSelection();            
                // Policy list: a selected group contributes every leaf under it through
                // getAllGTOLs, while a selected leaf is added directly. Items that are not
                // GroupTreeObjects are ignored.
                if (m_type.equals(PolicyListView.POLICY_LIST))
                {
                    Iterator it = sel.iterator();
                    while (it.hasNext()) 
                    {
                        Object selected = it.next(); 
                        if (selected instanceof GroupTreeObject)
                        {
                            GroupTreeObject gto = (GroupTreeObject)selected;
                            if (gto.isGroup())
                            {
                                m_elements.addAll(gto.getAllGTOLs());
                            }
                            else
                            {
                                m_elements.add((GroupTreeObjectLast)gto);
                            }
                        }
                    }
                }         
                else if (m_type.equals("Packages"))
                {
                    Iterator it = sel.iterator();
                    while (it.hasNext()) 
                    {
                        Object selected = it.next(); 
                        if (selected instanceof GroupTreeObject)
                        {
                            GroupTreeObject pkg = (GroupTreeObject)selected;
                            // Packages view: only nodes whose type is BMUI.type_assignment_bin are
                            // kept; other selected nodes are dropped.
                            if (BMUI.type_assignment_bin.equals(pkg.getType()))
                            {
                                m_elements.add(pkg);
                            }
                        }
                   }
                }
                else if (m_type.equals(AssignmentListView.ASSIGNMENT_LIST))
                {
                    // Assignment list: handled by processAssignmentTreeSelection, which appends to
                    // the same m_elements.
                    processAssignmentTreeSelection(sel);
                }
                             
                // Nothing usable was selected, so the menu entry is greyed out rather than hidden.
                if (m_elements.size() == 0)
                    setEnabled(false);
            }        
        }
        else
        {
            // Without a viewer or an action name, only a fallback label is set. setTitleAndID is
            // never called on this path, so m_title stays null.
            setText("Deploy");
            setEnabled(false);
        }
    };
    //---------------------------------------------------------------
    public AssignToNodeAction(TableViewer tableViewer, String action)
    {                
        super(action);
        m_action = action;
        m_type   = null;
        m_tableViewer  = tableViewer;        
        // m_type is null here, so setTitleAndID picks the non-agent labels such as "Deploy on
        // ...". This call happens before the rights check, so even a disabled entry gets its
        // proper text.
        setTitleAndID();  
        if ((m_tableViewer != null) 
          && (Repository.getInstance().getRights(UserRight.RIGHT_NODES) >= UserRight.GUEST))
        {
            m_shell   = m_tableViewer.getControl().getShell();
            StructuredSelection sel = 
                (StructuredSelection)m_tableViewer.getSelection();
            if (sel.size() > 0)
            {
                // Policy leaves indexed by name, so each table row costs one map lookup instead of
                // a tree search.
                HashMap<String, GroupTreeObjectLast> policyGTOLs = 
                    getAllPolicyGTOLs();
                Iterator it = sel.iterator();
                GroupTreeObject gto = null;
                while (it.hasNext()) 
                { 
                    Object selected = it.next();
                    gto = null;
                    // String-array rows carry the policy name in column 1. A name missing from the
                    // map yields null, and the row is skipped below.
                    if (selected instanceof String[])
                    {                        
                        String[] item = (String[])selected;
                        String polName= item[1];
                        gto = (GroupTreeObject)policyGTOLs.get(polName);
                    }
                    else if (selected instanceof Assignment)
                    {
                        Assignment asn = (Assignment)selected;
                        String asnType = asn.getType();
                        // Assignments of type type_mon or type_msg are found in the policy tree by
                        // name and type. Binary assignments map to the first group with that name
                        // in the binary tree. Any other assignment type leaves gto null.
                        if ((asnType.equals(BMUI.type_mon))
                            ||(asnType.equals(BMUI.type_msg)))
                        {
                            gto = 
                                (GroupTreeObject )(PolicyManager.getInstance().
                                        getPolicyTree().findElement(asn.getName(),asnType));
                        }
                        else if (asnType.equals(BMUI.type_assignment_bin))
                        {
                            GroupTreeObject root_binary = 
                                Repository.getInstance().getBinaryTree();
                            gto = root_binary.findFirstGroupByName(asn.getName());
                        }
                    }
                    if (gto != null)
                    {
                        // Table rows are not de-duplicated: two rows naming the same policy add
                        // the same node twice.
                        m_elements.add(gto);
                    }
                }
            }
             
            if (m_elements.size() == 0)
                setEnabled(false);
        }
        else
            setEnabled(false);
    };

    /**
     * Keeps only selected nodes whose tree object has type BMUI.type_assignment_pol. Every
     * selected item must be a GroupTreeObject, or the cast throws.
     */
    protected void processAssignmentTreeSelection(StructuredSelection sel)
    {
        Iterator it = sel.iterator();
        while (it.hasNext()) 
        {
            GroupTreeObject selected = (GroupTreeObject)it.next(); 
            if (selected.getTreeObject().getType().equals(BMUI.type_assignment_pol))
            {
                m_elements.add(selected);
            }
        }
    }
    
    //---------------------------------------------------------------
    public AssignToNodeAction(StructuredViewer treeViewer, 
                              String           action, 
                              AgentCard        ac)
    {
        super(action);
        m_treeViewer  = treeViewer;
        m_action = action;
        m_ac     = ac;
        // Set before setTitleAndID so that the agent label forms, such as "Re-Deploy" and
        // "UnDeploy", are chosen.
        m_type   = AGENTS;
        if ((m_treeViewer != null) && (m_action != null ) && (m_ac != null))
        {
            setTitleAndID();
            // The permission is checked for this particular agent, not through the global node
            // right used by the other viewer constructors.
            if (!Repository.getInstance().isPermittedAgentModify(m_ac))
                setEnabled(false);
            else
            {                
                m_shell   = m_treeViewer.getControl().getShell();
                StructuredSelection sel = (StructuredSelection)m_treeViewer.getSelection();
                Iterator it = sel.iterator();
                // Names already added, shared by addGTO and addGTOL across the whole selection.
                // For example, a selection of leaf A followed by group G holding A and B adds A
                // and then B; the second A is skipped.
                List <String> uniqueAdded = new LinkedList<>();
                while (it.hasNext()) 
                {
                    Object selected = it.next(); 
                    GroupTreeObjectLast gtol = null;
                    GroupTreeObject    gto = null;
                    
                    // Map rows become a new leaf built from their POLICYNAME and POLICYTYPE
                    // entries. These are added directly and bypass the duplicate check.
                    if (selected instanceof HashMap)
                    {
                        Map map = (HashMap)selected;
                        String policyName = (String)map.get("POLICYNAME");
                        gtol = new GroupTreeObjectLast(
                                new TreeObject((String)map.get("POLICYNAME"), 
                                (String)map.get("POLICYTYPE"), null), null, null);                        
                        m_elements.add(gtol);
                    }  
                    else if (selected instanceof GroupTreeObjectLast)
                    {
                        // This test must come before the GroupTreeObject branch, because a
                        // GroupTreeObjectLast is also a GroupTreeObject (such leaves are stored in
                        // the GroupTreeObject list).
                        GroupTreeObjectLast gl = (GroupTreeObjectLast)selected;
                        addGTOL(gl,uniqueAdded);                    
                    }
                    else if (selected instanceof GroupTreeObject)
                    {
                        gto = (GroupTreeObject)selected;
                        // A group of type type_assignment_pol is added itself. Every group then
                        // also contributes all the leaves collected under it, each filtered by
                        // name through uniqueAdded.
                        if (gto.getTreeObject().getType().equals(BMUI.type_assignment_pol))
                        {
                            addGTO(gto,uniqueAdded);
                        }
                        List<GroupTreeObjectLast> gtols = GroupTreeObject.collectElements(gto);
                        Iterator<GroupTreeObjectLast> it2 = gtols.iterator();
                        while (it2.hasNext())
                        {
                            gtol = it2.next();
                            addGTOL(gtol,uniqueAdded);
                        }
                    }
                    
                }
                if (m_elements.size() == 0)
                    setEnabled(false);
            }
        }
        else
        {
            setText("Deploy");
            setEnabled(false);
        }
    };
    //---------------------------------------------------------------
    public AssignToNodeAction(String polName,  String polType,  String action)
    {                
        super(action);
        m_action = action;
        m_type  = null;
        if ((m_action != null ) && (polName!=null)&&(polType!=null))
        {
            setTitleAndID();
            GroupTreeObject root = 
                PolicyManager.getInstance().getPolicyTree();
       
           // find gto in tree
           GroupTreeObjectLast gtol = null;
           // Finds the policy in the policy tree by name and type. If it is missing or is a
           // GroupTreeObjectUnsubmitted, the list stays empty and the action is disabled.
           gtol = root.findElement(polName,polType);
           if ((gtol != null) && !(gtol instanceof GroupTreeObjectUnsubmitted))
           {
               m_elements.add(gtol);
           }
           
           if (m_elements.size() == 0)
               setEnabled(false);            
        }
        else
        {
            setText("Deploy");
            setEnabled(false);
        }
    };
    //---------------------------------------------------------------
    public AssignToNodeAction(List<GroupTreeObject> elements, String action, AgentCard ac)
    {                
        super(action);
        m_action = action;
        m_type  = null;
        m_ac = ac;
        if ((m_action != null ) && (m_ac!=null)&&(elements!=null))
        {
            setTitleAndID();
            if (!Repository.getInstance().isPermittedAgentModify(m_ac))
                setEnabled(false);
            else
            {
                // Keeps the caller's list itself, not a copy, so changes the caller makes later
                // are seen by run.
                m_elements = elements;                
                if ((m_elements == null )||(m_elements.size() == 0))                
                    setEnabled(false);
            }
        }
        else
        {
            setText("Deploy");
            setEnabled(false);
        }
    };
    //---------------------------------------------------------------
    protected void setTitleAndID()
    {
        // Maps m_action and m_type to menu text, action id and m_title. With AGENTS the short
        // forms without " on ..." or " from ..." are used, and UNDEPLOY from the Packages view
        // becomes a mark-only entry. An unknown action keeps the text given to super and leaves
        // m_title unset. m_action must be non-null.
        if (m_action.equals("DEPLOY"))
        {
            if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("Re-Deploy");
                setId("deploy");
                m_title = " Deploy";
            }
            else
            {
                setText("Deploy on ...");
                setId("deployon");
                m_title = " Deploy on ...";
            }
        }
        else if (m_action.equals("DEPLOY_DELAYED"))
        {
            if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("Enqueue Deployment");
                setId("deployDelayed");
                m_title = " Enqueue Deployment";
            }
            else
            {
                setText("Enqueue Deployment on ...");
                setId("deployDelayed");
                m_title = " Enqueue Deployment on ...";
            }
        }
        else if (m_action.equals("UNDEPLOY"))
        {
            if ((m_type != null) && (m_type.equals("Packages")))
            {
                setText("Mark as UnDeploy from ...");
                setId("undeployVirtual");
                m_title = " Mark as UnDeploy from ...";
            }
            else if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("UnDeploy");
                setId("undeploy");
                m_title = " UnDeploy";
            }
            else
            {
                setText("UnDeploy from ...");
                setId("undeploy");
                m_title = " UnDeploy from ...";
            }
        }
        else if (m_action.equals("UNDEPLOY_DELAYED"))
        {
            if ((m_type != null) && (m_type.equals(AGENTS)))
            {
                setText("Enqueue UnDeployment");
                setId("undeployDelayed");
                m_title = " Enqueue UnDeployment";
            }
            else
            {
                setText("Enqueue UnDeployment from ...");
                setId("undeployDelayed");
                m_title = " Enqueue UnDeployment from ...";
            }
        }
        else if (m_action.equals("DEPLOY_VIRTUAL"))
        {
            setText("Mark as Deployed on ...");
            setId("deployVirtual");
            m_title = " Mark as Deployed on ...";
        }
    }
    //---------------------------------------------------------------
    protected void addGTO(GroupTreeObject gl, List <String> uniqueadded)
    {
        // Adds a new group node carrying only the selected node's name object (cast to String) and
        // type, not the node itself. The name is then recorded, so any later call with the same
        // name is skipped.
        Object name = gl.getTreeObject().getObject();
        if (!uniqueadded.contains((String)name))
        {
            GroupTreeObject gto =
                new GroupTreeObject(new TreeObject((String)name, gl.getTreeObject().getType(), null));
            m_elements.add(gto);        
            uniqueadded.add((String)name);
        }
    }
    //---------------------------------------------------------------
    protected void addGTOL(GroupTreeObjectLast gl, List <String> uniqueadded)
    {
        // Same as addGTO but for leaves: it builds a bare leaf with null extra arguments from the
        // name and type, and records the name so duplicates are skipped.
        Object name = gl.getTreeObject().getObject();
        if (!uniqueadded.contains((String)name))
        {
            GroupTreeObjectLast gtol = 
                new GroupTreeObjectLast(new TreeObject((String)name, gl.getTreeObject().getType(), null), null, null);
            m_elements.add(gtol);        
            uniqueadded.add((String)name);
        }
    }
    //---------------------------------------------------------------
    /**
     * Returns with GTOL's used for policies
     * @return HashMap
     */
    protected HashMap<String, GroupTreeObjectLast> getAllPolicyGTOLs()
    {
       // Leaves with equal names overwrite each other, so for duplicates the last one in
       // getAllElements order wins.
       HashMap<String, GroupTreeObjectLast> policies = new HashMap<>(); 
       GroupTreeObjectLast gtol = null;
       List<GroupTreeObject> list = PolicyManager.getInstance().getPolicyTree().getAllElements();
       for (int i=0; i<list.size(); i++)
       { 
           Object o = list.get(i);
           // Unsubmitted nodes are left out, as are group nodes, so table rows resolve only to
           // submitted leaves.
           if (!(o instanceof GroupTreeObjectUnsubmitted) && (o instanceof GroupTreeObjectLast))
           {
               gtol = (GroupTreeObjectLast)o;
               policies.put(gtol.getName(), gtol);
           }    
       }
       return policies;

    }
    //---------------------------------------------------------------
    @Override
    public void run()
    {
        // Guard for the disabled state: with nothing collected, no dialog opens and nothing is
        // sent.
        if (m_elements.size() == 0)
            return;
        // Constructors without a viewer leave m_shell null, so the currently active shell is used
        // instead.
        if (m_shell == null)
            m_shell = Display.getCurrent().getActiveShell();

        List<AgentCard> agents = new ArrayList<>();
        if (m_ac == null)
        {                
            // open agent dialog
            AgentTreeDialog atd = new AgentTreeDialog(m_shell,m_title,true);
            atd.setBlockOnOpen(true);
            // A RuntimeException from the dialog is swallowed, and the agent selection is still
            // read afterwards.
            try{atd.open();}catch(RuntimeException re){}
            agents = atd.getSelectedAgentCards(true);
            // When the list read with argument true is empty but the one read with false is not,
            // the read-only message is shown. In both cases nothing is sent.
            if (agents.size()==0)
            {
                if (atd.getSelectedAgentCards(false).size() >0)
                    new ShowMessageBox("Error","All selected Agents are read-only",
                        8);
                return;
            }

            String title =  "    Agent";
            String header = "Do you want to Trigger Deployments for following Agent:";
            String footer = agents.size() + " Agents selected";
            String noElementText = "No Agents selected";
            // A temporary child shell hosts the confirmation list and is disposed as soon as the
            // blocking open returns.
            Shell dialogShell = new Shell(Display.getCurrent().getActiveShell());
            ShowMessageDialog md = 
                new ShowMessageDialog(
                       dialogShell,
                       title, header, footer, true, "OK", agents, 
                       noElementText, ShowMessageDialog.TYPE_LIST_WITH_IMAGES);
            md.setBlockOnOpen(true);                
            md.open();    
            dialogShell.dispose();
            // Any return code other than 0 counts as a cancel.
            if (md.getReturnCode()!=0)
                return;
        }
        else
        {
            agents.add(m_ac);
        }
        
        // Type and name of each element
        List<String> al = new ArrayList<>(m_elements.size()*2);
        // Builds type/name pairs. For example, a leaf P1 of type T plus an element with an empty
        // name gives [T, P1]: the type is added first and removed again when the name is missing,
        // so pairs never split. Elements with a null or empty type are logged and skipped.
        for (int i=0;i<m_elements.size();i++)
        {
            GroupTreeObject gtol = m_elements.get(i);
            if (gtol != null)
            {
                String type = gtol.getTreeObject().getType();
                if ((type != null) && !type.equals(""))
                {
                    al.add(type);
                    String name = gtol.getName();
                    if ((name == null ) || (name.equals("")))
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
        schedule(agents, al);
    }
    //---------------------------------------------------------------
    private void schedule(List<AgentCard> agents, List<String> al)
    {
        // A VALIDATE_CMD probe with CHECK_UPDATE, run in the UI thread, decides the request format
        // before anything is queued.
        ServerClient sc = new ServerClient("VALIDATE_CMD",
          "CHECK_UPDATE", (String[])null);
        sc.runInUIThread(null);
        if (sc.isSuccess())
        {
            // On success, one request carries all agent IDs joined by commas; agents a1 and a2
            // give "a1,a2".
            StringBuffer sb = new StringBuffer();
            Iterator<AgentCard> it = agents.iterator();
            while (it.hasNext())
            {
                AgentCard ac = it.next();
                String agentID = ac.getAgentID();
                sb.append(agentID);
                if (it.hasNext())
                    sb.append(",");
            }
            ServerClient sc2 = new ServerClient(m_action, sb.toString(), 
                    al.toArray(new String[0]));
            Repository.getJobManager().schedule(sc2);
        }
        else
        {
            // Otherwise one request per agent is queued, each with the same type/name arguments.
            Iterator<AgentCard> it = agents.iterator();
            while (it.hasNext())
            {
                AgentCard ac = it.next();
                String agentID = ac.getAgentID();
                ServerClient sc2 = new ServerClient(m_action, agentID, 
                        al.toArray(new String[0]));
                Repository.getJobManager().schedule(sc2);
            }
        }
        // Only the tree viewer's selection is cleared; a table viewer's selection is left as it
        // is.
        if (m_treeViewer != null)
            m_treeViewer.setSelection(null);
    }
}
