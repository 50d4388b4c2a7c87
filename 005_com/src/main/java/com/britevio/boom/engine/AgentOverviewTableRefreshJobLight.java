/*
 * Refreshes the agent overview tab on the UI thread when an instance of it exists; otherwise the
 * job does nothing and still reports success.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.views.AgentOverviewTab;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

final class AgentOverviewTableRefreshJobLight extends UIJob 
{
    AgentOverviewTableRefreshJobLight(Display d, String name) {
        super(d, name);
    }


    /**
     * Executes the refresh of the agent overview tab, if it exists.
     */
    @Override
    public IStatus runInUIThread(IProgressMonitor monitor)
    {
        AgentOverviewTab aot = AgentOverviewTab.getInstance();
        // getInstance can return null, so the refresh is skipped rather than failing the job.
        if ( aot != null ) aot.refresh();

        return Status.OK_STATUS;
    }
}
