/*
 * Opens the policy editor to create a message condition from a selected event whose source has the
 * form "Message:<text>". Two constructors take the event either directly or from a selection. Both
 * enable the action only for a user with OWNER rights on policies, for a single event that is not
 * forwarded from a slave server, and for a source that starts with "Message". run() takes the text
 * after the colon as the condition name, opens it as a message policy and then selects it in the
 * policy tree.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.shared.BM;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

public class AddIndicationConditionAction extends Action
{
    private SEvent m_event = null;
    /**
     * Non-null only for forwarded events; any non-null value disables the action.
     */
    private String m_slaveServer = null;

    public AddIndicationConditionAction(SEvent se)
    {
        super("AddMsgConditionAction");
        this.setId("addmsgconditionaction");
        this.setText("Add Condition");

        this.m_event = se;
        // m_event must be assigned before this call, because getSlaveServer() reads it.
        m_slaveServer = getSlaveServer();

        if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<UserRight.OWNER || this.m_event == null) this.setEnabled(false);
        else if(m_slaveServer != null)                                             this.setEnabled(false);
        else if(!this.m_event.getSource().startsWith("Message"))                   this.setEnabled(false);
        return;
    }

    public AddIndicationConditionAction(StructuredSelection ssel)
    {
        super("AddMsgConditionAction");
        this.setId("addmsgconditionaction");
        this.setText("Add Condition");

        // The event is taken from the selection before getSlaveServer() runs, since that method
        // depends on it.
        if(ssel.size()==1 && ssel.getFirstElement() instanceof SEvent) this.m_event = (SEvent) ssel.getFirstElement();
        m_slaveServer = getSlaveServer();
        if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<UserRight.OWNER)                             this.setEnabled(false);
        else if(ssel.isEmpty() || ssel.size()>1)                                   this.setEnabled(false);
        else if(m_slaveServer != null)                                             this.setEnabled(false);
        else
        {
            this.m_event = (SEvent) ssel.getFirstElement();
            if(!this.m_event.getSource().startsWith("Message"))               this.setEnabled(false);
        }
        return;
    }

	@Override
	public void run()
	{
        String name = null;
        // \Q:\E quotes the colon literally, and split cuts at every colon: "Message:a:b" gives
        // arr[1] = "a", so text after a second colon is dropped.
        String[] arr = m_event.getSource().split("\\Q:\\E");   // must be "Message:<Message as Condition>"
        name = arr[1];

        if(name != null)
        {
            // Nothing happens while the policy list view is not open.
            if(PolicyListView.getInstance()!=null)
            {
                // A non-null return means the editor opened, and only then is the new condition
                // selected in the tree.
                if(PolicyView.displayPolicyEXT(name, BMUI.type_msg, m_slaveServer, null, null, m_event)!=null)
                {
                    PolicyTreeProvider.getInstance().setTreeSelection(name, BMUI.type_msg);
                }
            }
        }
    }

    private String getSlaveServer()
    {
        String slaveServer = null;
        // forwarded events
        if(m_event instanceof SEventFwd)
        {
            SEventFwd sef = (SEventFwd) m_event;
            // A forwarded event with a non-empty server yields its server type when that differs
            // from the product name, and otherwise the server name itself.
            if(sef.getSrv()!=null && !sef.getSrv().equals(""))
            {
                if(!sef.getSrvtype().equals(BM.PRODUCT_lowercase))
                {
                    slaveServer = sef.getSrvtype();
                }
                else
                {
                    slaveServer = sef.getSrv();
                }
            }
        }
        return slaveServer;
    }
}
