/*
 * Opens a non-modal related-information dialog for a policy selection. The selection comes from a
 * policy name and type, from a ready selection, or from a table or tree viewer. Every constructor
 * leaves the action enabled if either assignment or node rights are above DISABLED, and disables
 * it when no usable selection results.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.RelatedPolicyInfoDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShowRelatedPolicyInfosAction extends Action
{
    private Shell m_shell = null;
    private StructuredSelection m_ssel = null;

    public ShowRelatedPolicyInfosAction(String pName, String pType, Shell shell)
    {
        super("ShowRelatedInfos");

        setId("ShowRelatedInfos");

        m_shell = shell;

        // Disabled only when both assignment and node rights are DISABLED or lower; either right
        // alone is enough.
        if ( Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED && Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED )
        {
            setEnabled(false);
            return;
        }

        // The policy tree is searched by name and type; no match disables the action.
        GroupTreeObjectLast gtol = PolicyManager.getInstance().getPolicyTree().findElement(pName, pType);

        if ( gtol != null )
        {
            m_ssel = new StructuredSelection(gtol);
            if (m_ssel == null || m_ssel.isEmpty() || pName == null || pName.equals("") || pType == null || pType.equals("")) setEnabled(false);
        }
        else setEnabled(false);
    }

    public ShowRelatedPolicyInfosAction(StructuredSelection ssel, Shell shell)
    {
        super("ShowRelatedInfos");

        setId("ShowRelatedInfos");
        m_ssel = ssel;
        m_shell = shell;

        if ( Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED && Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED )
        {
            setEnabled(false);
            return;
        }
        
        if ( m_ssel == null || m_ssel.isEmpty() ) setEnabled(false);
    }

    public ShowRelatedPolicyInfosAction(Object viewer, Shell shell)
    {
        super("ShowRelatedInfos");

        setId("ShowRelatedInfos");
        m_shell = shell;
        
        setText("Related Information");

        if ( Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED && Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED || viewer == null)
        {
            setEnabled(false);
            return;
        }

        // Viewers of any other type leave the selection null, which disables the action below.
        if (viewer instanceof TableViewer)
        {
            TableViewer tableViewer = (TableViewer) viewer;
            m_ssel = (StructuredSelection) tableViewer.getSelection();
        }
        else if (viewer instanceof TreeViewer)
        {
            TreeViewer treeViewer = (TreeViewer) viewer;
            m_ssel = (StructuredSelection) treeViewer.getSelection();
            // Only the first selected element is tested, so a tree selection that starts with an
            // unsubmitted policy disables the action.
            if (m_ssel.getFirstElement() instanceof GroupTreeObjectUnsubmitted) 
            {
                setEnabled(false);
                return;
            }
        }
        
        if (m_ssel == null || m_ssel.isEmpty() ) setEnabled(false);
    }

    public void run()
    {
        if (m_ssel == null || m_ssel.isEmpty() ) return;
        // The shell is resolved lazily here when none was given.
        if (m_shell == null)
            m_shell = Display.getCurrent().getActiveShell();

        RelatedPolicyInfoDialog dialog = new RelatedPolicyInfoDialog(m_shell, m_ssel);
        dialog.setBlockOnOpen(false);
        dialog.open();
    }
}
