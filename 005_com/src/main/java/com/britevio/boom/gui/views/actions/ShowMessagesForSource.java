/*
 * Shows the indications of one or more monitor or message policies, either in the Messages view
 * or, when an agent ID is given, in that agent's tab. Each constructor fills a name-to-type map
 * from one source: an explicit name and type, a single policy leaf, a tree selection or a table
 * selection. Any constructor disables the action when indication rights are DISABLED or lower. run
 * asks for confirmation above MAX entries, then walks the map under a non-blocking progress dialog
 * and passes each monitor or message entry on to be displayed.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;

public class ShowMessagesForSource extends Action
{
    /**
     * Policy name mapped to policy type. A repeated name keeps a single entry holding the last
     * type put.
     */
    private HashMap<String,String> m_elements = new HashMap<String,String>();

    /**
     * Above this many entries, run asks the user to confirm before showing them.
     */
    private static int MAX = 1000;

    private String m_browserType = "IndicationBrowser";
    
    /**
     * When non-null, run sends every entry to this agent's tab instead of the Messages view.
     */
    private String m_agentID = null;
    
    public ShowMessagesForSource(String name, String type, String agentID)
    {
        super("ShowMessagesForSource");

        setText("Show Indications");

        setId("ShowMessagesForSource");

        setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

        // Name and type must both be non-empty; agentID may be null.
        if ( name == null || name.isEmpty() || type == null || type.isEmpty() || Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) <= UserRight.DISABLED) 
        {
            setEnabled(false);
            return;
        }
        
        m_agentID = agentID;
        m_elements.put(name, type);
        if(m_elements.size() == 0 || m_elements.size() > MAX) setEnabled(false);
    }

    public ShowMessagesForSource(GroupTreeObjectLast policy)
    {
        super("ShowMessagesForSource");

        setText("Show Indications");

        setId("ShowMessagesForSource");

        setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

        // Unsubmitted policies have no indications to show, so they disable the action.
        if ( policy == null || policy instanceof GroupTreeObjectUnsubmitted || Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) <= UserRight.DISABLED) 
        {
            setEnabled(false);
            return;
        }
        
        String name = policy.getName();
        String type = policy.getTreeObject().getType();
        
        m_elements.put(name, type);
        if(m_elements.size() == 0 || m_elements.size() > MAX) setEnabled(false);
    }

    public ShowMessagesForSource(TreeViewer treeViewer)
    {
        super("ShowMessagesForSource");

        setText("Show Indications");

        setId("ShowMessagesForSource");

        setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

        if ( treeViewer == null || Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) <= UserRight.DISABLED) 
        {
            setEnabled(false);
            return;
        }
        
        IStructuredSelection ssel = (IStructuredSelection) treeViewer.getSelection();

        for(Iterator it =  ssel.iterator(); it.hasNext();)
        {
            Object o = it.next();
            // Only submitted leaf policies are taken; groups and unsubmitted entries are skipped.
            if ( o instanceof GroupTreeObjectUnsubmitted ) continue;
            if ( !(o instanceof GroupTreeObjectLast) ) continue;
            GroupTreeObjectLast policy = (GroupTreeObjectLast) o;

            String name = policy.getName();
            String type = policy.getTreeObject().getType();
            m_elements.put(name, type);
        }

        if(m_elements.size() == 0) setEnabled(false);
    }
    
    public ShowMessagesForSource(TableViewer tableViewer)
    {
        super("ShowMessagesForSource");

        setText("Show Indications");

        setId("ShowMessagesForSource");

        setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

        if ( tableViewer == null || Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) <= UserRight.DISABLED) 
        {
            setEnabled(false);
            return;
        }
        
        IStructuredSelection ssel = (IStructuredSelection) tableViewer.getSelection();

        for(Iterator it =  ssel.iterator(); it.hasNext();)
        {
            // Table rows are expected to be String arrays with the type at index 0 and the name at
            // index 1.
            String[] item = (String[]) it.next();

            String type = item[0];
            String name = item[1];
            
            m_elements.put(name, type); 
        }

        if(m_elements.size() == 0) setEnabled(false);
    }

    public void run()
    {
        boolean showIndications = false;
        if(m_elements.size() > MAX)
        {
            ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(),"  Show Indications", "Do you want to show Indications for "+m_elements.size()+" Policies?",
                                                           "Show Indications","Cancel");
            int res = dialog.open();
            // Result 0 is the first button, "Show Indications"; any other result, including
            // closing the dialog, shows nothing.
            if( res == 0 ) showIndications = true;
        }
        else if(m_elements.size() > 0) showIndications = true;
        
        if(showIndications)
        {
            // Progress runs from 0 to the entry count and is advanced only for entries that are
            // actually shown.
            ProgressDialog pd = new ProgressDialog("  Show Indications","",0,m_elements.size());
            pd.setBlockOnOpen(false);
            pd.open();
            
            int pdNumber = 0;
            try
            {
                int  count = 0;
                String name = null;
                String type = null;
                Iterator<String> it = m_elements.keySet().iterator();
                while(it.hasNext())
                {
                    name = it.next();
                    type = m_elements.get(name);

                    String combined = name;
                    // Only monitor and message types build a source key; other types are skipped.
                    // For example, name "cpu" with the monitor type gives "Monitor:cpu:".
                    if(type.equals(BMUI.type_mon) )
                    {
                        combined = "Monitor:"+name + ":";
                    }
                    else if( type.equals(BMUI.type_msg) )
                    {
                        combined = "Message:"+name + ":";
                    }
                    else continue;
                    
                    pd.setProgress("   Show Indications for "+name,++pdNumber);

                    boolean activateTab = false;
                    // With three monitor entries, count reaches 3 only on the third, so only that
                    // call asks the Messages view to activate its tab.
                    if( ++count == m_elements.size() ) activateTab = true;
                    if( m_agentID != null )
                    {
                        AgentTab.showMessagesForSource(name,combined,m_agentID);
                    }
                    else
                    {
                        MessagesView.showMessagesForSource(name,combined,activateTab);
                    }
                }
            }
            finally
            {
                // Errors while closing the progress dialog are swallowed, so they cannot hide an
                // exception thrown in the loop.
                try { pd.close();} catch (Throwable e) {}
            }
        }
    }

}
