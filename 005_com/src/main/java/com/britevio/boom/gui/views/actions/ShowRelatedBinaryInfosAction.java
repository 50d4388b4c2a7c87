/*
 * Opens a non-modal related-information dialog for a given selection, and is disabled when that
 * selection is null or empty.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.dialogs.RelatedBinaryInfoDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class ShowRelatedBinaryInfosAction extends Action
{
    private Shell m_shell = null;
    private StructuredSelection m_ssel = null;

    public ShowRelatedBinaryInfosAction(StructuredSelection ssel, Shell shell)
    {
        super("ShowRelatedInfos");

        setId("ShowRelatedInfos");
        setText("Related Information");
        m_ssel = ssel;
        m_shell = shell;

        if ( m_ssel == null || m_ssel.isEmpty() ) setEnabled(false);
    }

    public void run()
    {
        // Checked again at run time, since run can be called directly even while the action is
        // disabled.
        if (m_ssel == null || m_ssel.isEmpty() ) return;
        RelatedBinaryInfoDialog dialog = new RelatedBinaryInfoDialog(m_shell, m_ssel);
        dialog.setBlockOnOpen(false);
        dialog.open();
    }
}
