/*
 * Registers a new agent with the server. The constructor flag chooses virtual mode, which asks
 * only for a host name or IP, or normal mode, which uses AddAgentDialog to ask for host, port and
 * TLS. In both modes the values are turned into JSON with Gson and sent in an ScJobCreateAgents
 * job. When the job fails, its post-process shows an error box through a UIJob.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.AddAgentDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScJobCreateAgents;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Display;

public class AddNewAgent extends Action
{
	public Pattern	m_pattern;
	public boolean m_external = false;

	public AddNewAgent()
	{
		// The no-argument form creates a regular, non-virtual agent.
		this(false);
	}

	public AddNewAgent(boolean external)
	{
		m_external=external;
		if(external)
		{
			this.setText("Add Virtual Agent");
			this.setId("AddVirtualAgent");
		}
		else
		{
			this.setText("Add Agent");
			this.setId("AddNewAgent");
		}

		// Without OWNER rights on nodes the action is disabled in both modes.
		if(Repository.getInstance().getRights(UserRight.RIGHT_NODES)<UserRight.OWNER) this.setEnabled(false);
		return;
	}

	@Override
	public void run()
	{

		if(m_external)
		{
			// we need a hostname or IP Address
			final InputDialog  idlg = new InputDialog(Display.getCurrent().getActiveShell(),
                "Add Virtual Agent",
                "Please enter IP or hostname","",null);

			idlg.setBlockOnOpen(true);
			int res = idlg.open();

			if(res== InputDialog.OK)
			{
				Gson gson = new GsonBuilder().create();
				// Virtual agents are sent with port 0 and TLS off; a host "h1" becomes
				// {"ip":"h1","port":0,"isTLS":false}.
				String newAgentJson = gson.toJson(new NewAgent(idlg.getValue(), 0,false));
				runServerCommand(newAgentJson);
			}
		}
		else
		{
			// we need a host(name), port and TLS
			final AddAgentDialog id = new AddAgentDialog(Display.getCurrent().getActiveShell());
			id.setBlockOnOpen(true);
			int res = id.open();
			if(res== InputDialog.OK)
			{
				String hostOrIp = id.getHostnameOrIp();
				int port = id.getPortInt();
				boolean isTls = id.isTls();
				// create command
				Gson gson = new GsonBuilder().create();
				String newAgentJson = gson.toJson(new NewAgent(hostOrIp, port,isTls));
				runServerCommand(newAgentJson);
			}
		}
	}

	private void runServerCommand(String newAgentJson)
	{
		RTLogger.print(3, "AddNewAgent: " + newAgentJson);
		// The job takes an array of JSON strings; this action always sends exactly one.
		ScJobCreateAgents sc = new ScJobCreateAgents(Repository.getInstance(), new String[] { newAgentJson });
		sc.addCmdPostProcess(new ICmdPostProcess()
		{
			@Override
			public void postProcess(ServerClient cmd)
			{
				ScJobCreateAgents agentsJob = (ScJobCreateAgents) cmd;
				if(!agentsJob.isSuccess())
				{
					String error = agentsJob.getResultObject();
					// The bare result "F" is replaced with a readable message before it is shown.
					if ("F".equals(error)) error = "Server failed to process the operation";
					final String err = error;
					// The message box is shown from a UIJob so that it runs on the UI thread.
					UIJob uj = new UIJob(null)
		            {
		                @Override
		                public IStatus runInUIThread(IProgressMonitor monitor)
		                {
		                	new ShowMessageBox("Error creating new Agent cards", err, 1);
		                    return Status.OK_STATUS;
		                }
		            };
		            UIJobManager.getInstance().schedule(uj);
				}
			}
		});
		Repository.getJobManager().schedule(sc);
	}

	// ---------------------------------------------------------------------------------------------------
	private class NewAgent
	{
		/**
		 * Gson uses these field names as JSON keys, so renaming a field changes what the server
		 * receives.
		 */
		private String		ip;
		private int			port;
		private boolean		isTLS = false;
		
		public NewAgent(String hostOrIp, int port, boolean isTLS)
		{
			ip      = hostOrIp;
			this.port = port;
			this.isTLS = isTLS;
		}
	}
}
