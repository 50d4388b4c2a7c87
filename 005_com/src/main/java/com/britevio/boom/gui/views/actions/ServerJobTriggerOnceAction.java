/*
 * Action that triggers one run of a named server job. The name comes from the first selected row
 * of the jobs table, where column 0 holds it, or directly from the caller. The action is disabled
 * when no name is found or the jobs view's rights are below 3. run sends SJOBS_TRIGGER
 * synchronously, reports a failure in a message box and the log, and on success refreshes the
 * job's tab if it is open.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.ServerJobTab;
import com.britevio.boom.gui.views.ServerJobsView;
import com.britevio.log.RTLogger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.CTabItem;

public class ServerJobTriggerOnceAction extends Action {
	
	private	String jobName = null;

	public ServerJobTriggerOnceAction(ServerJobsView serverJobView, TableViewer tableViewer) {
		super("runonce"); //$NON-NLS-1$
		setId("runonce"); //$NON-NLS-1$
		setText("Run once"); //$NON-NLS-1$
		if(serverJobView==null || tableViewer==null || serverJobView.m_rights<3){
			this.setEnabled(false);
			return;
		}
		
		// With several rows selected only the first is used, and the element is cast to String[],
		// so the table must hold String arrays.
		StructuredSelection sel = (StructuredSelection) tableViewer.getSelection();
		if(!sel.isEmpty()){
			String[] row  = (String[]) sel.getFirstElement();
			if(row.length>0)
				this.jobName = row[0];
		}
		
		if(jobName == null || "".equals(jobName))
			setEnabled(false);
	}
	
	public ServerJobTriggerOnceAction(ServerJobsView serverJobView, String jobName) {
		super("runonce"); //$NON-NLS-1$
		setId("runonce"); //$NON-NLS-1$
		setText("Run once"); //$NON-NLS-1$
		if(serverJobView==null || jobName==null || "".equals(jobName) || serverJobView.m_rights<3){
			this.setEnabled(false);
			return;
		}
		
		this.jobName = jobName;
	}

	public void run() {
		if(jobName==null || jobName.length()<=0)
			return;
		
		ServerClient sc = new ServerClient("SJOBS_TRIGGER", this.jobName, new String[0]);
		// runInUIThread completes before isSuccess and getResultObject are read; on failure the
		// result object is cast to String and used as the error text.
		sc.runInUIThread(null);
		if(sc.isSuccess() == false){
			String error = (String)sc.getResultObject();
			new ShowMessageBox("Error getting configuration", error, 33);
			RTLogger.print(6, "Error getting sjob configuration "+error);
		}else{
			// Only an already open tab is refreshed; no tab is opened for the job.
			if(ServerJobsView.isTabOpen(this.jobName)){
				CTabItem cTab = ServerJobsView.getTab(this.jobName);
				if(cTab instanceof ServerJobTab)
					((ServerJobTab)cTab).refresh(); //update this particular tab since the values have changed
			}
		}
	}

}
