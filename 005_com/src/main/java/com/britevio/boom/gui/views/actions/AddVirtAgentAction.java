/*
 * Asks for one or more IP addresses, turns them into agent names and schedules a server job that
 * creates virtual agents for them. The job's post-process step checks the result. On failure, it
 * passes an error message to a UI job for display.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScJobCreateAgents;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class AddVirtAgentAction extends Action {

	public Pattern m_pattern;

	public AddVirtAgentAction() {
		setText("Add Virtual Agent(s)");
		setId("AddVirtualAgent");
		
		if(!(Repository.getInstance().getRights(UserRight.RIGHT_NODES) >= UserRight.OWNER)) {
			setEnabled(false);
		}
	}
		
	public void run() {
		InputDialog id = new InputDialog(Display.getCurrent().getActiveShell(), "Add Virtual Agent(s)","Please enter IPs separated by comma or space", "", null);
		id.setBlockOnOpen(true);
		int res = id.open();
		if(res == InputDialog.OK){
			String [] IPs = id.getValue().split("[, \t]");
			ArrayList<String> IPsArr = new ArrayList<String>();
			for (int i = 0; i < IPs.length; i++) {
				String name = IPs[i];
				// consecutive separators yield empty entries
				if(name.isEmpty()) continue;
				if(!name.endsWith(":0")) name += ":0";
				IPsArr.add(name);
			}
			ScJobCreateAgents sc = new ScJobCreateAgents(Repository.getInstance(), IPsArr.toArray(new String[]{}));			
			sc.addCmdPostProcess(new ICmdPostProcess() {
				@Override
				public void postProcess(ServerClient s) {
					ScJobCreateAgents sc = (ScJobCreateAgents)s;
					if(!sc.isSuccess()){
						String error = sc.getResultObject();
						// A bare "F" result is replaced with a readable message before it is
						// shown.
						if("F".equals(error)) error = "Server failed to process the operation";
						final String err = error;
						// The message box is created inside runInUIThread of a scheduled UIJob,
						// not directly in the post-process callback.
						UIJob uj = new UIJob(null){
							public IStatus runInUIThread(IProgressMonitor monitor) {
								new ShowMessageBox("Error creating new Agent cards", err, SWT.ICON_ERROR);
								return Status.OK_STATUS;
							}
						};
						UIJobManager.getInstance().schedule(uj);
					}
				}
			});
			Repository.getJobManager().schedule(sc);
		}
	}
}
