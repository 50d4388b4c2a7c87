/*
 * Opens a non-modal related-information dialog for one agent. It requires policy rights above
 * DISABLED, a viewer and an agent card.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.RelatedHostInfoDialog;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShowRelatedHostInfosAction extends Action
{
    private Object m_viewer = null;
    
    private Shell m_shell = null;

    private AgentCard m_ac = null;
    
    public ShowRelatedHostInfosAction(Object viewer, AgentCard ac, Shell shell)
    {
        super("ShowRelatedInfos");

        setId("ShowRelatedInfos");
        setText("Related Information");
        m_viewer = viewer;
        m_ac = ac;
        m_shell = shell;

        // Without a given shell, the active shell of the current display is used; this must run on
        // the UI thread.
        if(m_shell == null) m_shell = Display.getCurrent().getActiveShell();
        
        if ( Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) <= UserRight.DISABLED || m_viewer == null || m_ac == null)
        {
            setEnabled(false);
        }
    }

    public void run()
    {
        // run checks only the viewer, not the agent card or the rights tested in the constructor.
        if ( m_viewer == null ) return;
        
        RelatedHostInfoDialog dialog = new RelatedHostInfoDialog(m_shell, m_ac);
        dialog.setBlockOnOpen(false);
        dialog.open();
    }
}
