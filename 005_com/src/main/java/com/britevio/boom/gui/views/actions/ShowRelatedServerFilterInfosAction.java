/*
 * Opens a non-modal related-information dialog for the first of the selected server forward
 * policies. It is disabled when server filter rights are below GUEST, no shell is available, or
 * nothing is selected.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.RelatedServerFilterInfoDialog;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShowRelatedServerFilterInfosAction extends Action
{
    private Shell m_shell = null;
    private ForwardPolicy m_fp = null;

    public ShowRelatedServerFilterInfosAction(Shell shell, List<ForwardPolicy> selItems)
    {
        super("ShowRelatedInfos");

        setId("ShowRelatedInfos");
        setText("Related Information");
        m_shell = shell;

        if(m_shell == null) m_shell = Display.getCurrent().getActiveShell();
        
        // The constructor does not return here, so the first item is still stored below even when
        // rights are missing.
        if ( Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.GUEST || m_shell == null || selItems == null || selItems.size() == 0)
        {
            setEnabled(false);
        }
        // Only the first selected forward policy is used; the rest of the list is ignored.
        if ( selItems != null && selItems.size() != 0 ) m_fp = selItems.get(0);
    }

    public void run()
    {
        // run re-checks the enabled state itself, so a direct call while disabled does nothing.
        if ( !isEnabled() || m_shell == null || m_fp == null) return;
        
        RelatedServerFilterInfoDialog dialog = new RelatedServerFilterInfoDialog(m_shell, m_fp);
        dialog.setBlockOnOpen(false);
        dialog.open();
    }
}
