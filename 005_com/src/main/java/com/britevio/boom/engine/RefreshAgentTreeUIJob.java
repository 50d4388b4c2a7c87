/*
 * Passes a complete-tree flag and a list of tree elements to Repository.refreshAgentTrees on the
 * UI thread. Any error is logged and the job still reports OK.
 */
package com.britevio.boom.engine;

import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RefreshAgentTreeUIJob extends UIJob{

     /**
      * Handed through unchanged; callers may pass only the root in a one-element list.
      */
     List<GroupTreeObject> m_elementsToRefresh = null;
     boolean m_completetree = false;

     public RefreshAgentTreeUIJob(boolean completeTree, List<GroupTreeObject> elementsToRefresh) {
          super("RefreshAgentTree");
          this.m_completetree = completeTree;
          this.m_elementsToRefresh = elementsToRefresh;
     }

     public IStatus runInUIThread(IProgressMonitor monitor) {
          try {
               Repository.getInstance().refreshAgentTrees(m_completetree, m_elementsToRefresh);
          } catch (Throwable e) {
               RTLogger.print(5, "RAT01 ", e);
          }
          return Status.OK_STATUS;
     }
}
