/*
 * Removes the forward filters selected in a list viewer from one forward policy. The selection is
 * read once, in the constructor, and copied into a list. Later, run hands that same list to the
 * policy, so selection changes made after the action was built are not seen. When nothing is
 * selected, the action is disabled and has nothing to remove.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.Activator;
import com.britevio.log.RTLogger;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISharedImages;

/*
 * Removes the selected Forward-Filters from a Forward-Policy
 */
public class RemoveFFilterFromFPolicyAction extends Action {

    /**
     * The constructor fills this snapshot of the selected filters, and nothing changes it
     * afterwards.
     */
    ArrayList<ForwardFilter> m_selectedFFilters = null;
    ForwardPolicy m_current_FPolicy = null;

    public RemoveFFilterFromFPolicyAction(ListViewer listViewer, ForwardPolicy current_FPolicy) {
        super("RemoveFFilterFromFPolicyAction");
        setId("RemoveFFilterFromFPolicyAction");
        setText("Remove Filter");
        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

        m_selectedFFilters = new ArrayList<ForwardFilter>();
        m_current_FPolicy = current_FPolicy;

        // The casts assume the viewer returns a StructuredSelection whose elements are all
        // ForwardFilter objects; any other element type throws ClassCastException while the action
        // is being built.
        StructuredSelection sel = (StructuredSelection) listViewer.getSelection();
        if (!sel.isEmpty()) {
            Iterator it = sel.iterator();
            while (it.hasNext()) {
                ForwardFilter ff = (ForwardFilter) it.next();
                m_selectedFFilters.add(ff);
            }
        }

        if (m_selectedFFilters.size() == 0) {
            setEnabled(false);
        }

    }

    @Override
    public void run() {
        RTLogger.print(5, "Remove FFilter from FPolicy " + m_selectedFFilters);
        // The whole list goes to the policy in one call rather than filter by filter.
        m_current_FPolicy.removeFilters(m_selectedFFilters);

    }

}
