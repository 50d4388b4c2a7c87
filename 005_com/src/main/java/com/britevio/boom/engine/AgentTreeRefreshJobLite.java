/*
 * Refreshes every agent tree viewer registered with the repository on the UI thread. Null entries,
 * viewers whose tree is null or disposed, and viewers whose refresh throws are removed from that
 * shared list.
 */
package com.britevio.boom.engine;

import com.britevio.log.RTLogger;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;

/**
 * This class refreshes all current tree viewers.
 */
public final class AgentTreeRefreshJobLite extends UIJob 
{
    private Repository m_AgentTreeLightRefresh;

    public AgentTreeRefreshJobLite(Repository repository, Display d, String name) {
        super(d, name);
        this.m_AgentTreeLightRefresh = repository;
    }


    /**
     * Executes the refresh of all agent tree viewers.
     */
    @Override
    public IStatus runInUIThread(IProgressMonitor monitor)
    {
        for ( Iterator<StructuredViewer> it = m_AgentTreeLightRefresh.m_agentTreeViewers.iterator() ; it.hasNext(); ) {
            StructuredViewer v = it.next();
            if ( v == null ) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                it.remove();
            } else {
                Object refresh = v.getData("REFRESH");              // Optimization for group structure
                // Viewers whose REFRESH data is the NOREFRESH marker are left alone; any other
                // value, or none, leads to a refresh.
                if ( refresh == null || "NOREFRESH" != refresh ) {
                    try {
                        TreeViewer treeViewer = (TreeViewer)v;
                        // refresh(true) also updates the labels of elements already shown.
                        if ( treeViewer != null && treeViewer.getTree() != null && ! treeViewer.getTree().isDisposed() )   treeViewer.refresh(true);
                        else                                                                                               it.remove();
                    }
                    catch (RuntimeException e)  {
                        // A viewer that fails, including one that is not a TreeViewer and fails
                        // the cast, is logged and dropped so later runs do not retry it.
                        RTLogger.print(5, "Agent tree refresh failed.", e);
                        it.remove();
                    }
                }
            }
        }

        return Status.OK_STATUS;
    }
}
