/*
 * Adds an agent to one named slave server through a JFace action. The constructor picks the label
 * and id from the external flag, and disables the action when the user lacks owner rights on
 * nodes, or when the slave is unknown or its scenario value is above 1. run() asks for the agent
 * with one of two dialogs and turns the answer into a NewAgent JSON string with Gson.
 * runServerCommand wraps that string in an ScCreateAgentSlave command, attaches a post-process
 * hook that reports failures in a message box, and hands the command to the repository job
 * manager.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.AddAgentDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScCreateAgentSlave;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.SSCLite;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Display;

public class AddNewAgentActionSlave extends Action {
	/**
	 * Slave server name, used both to look up the slave at construction time and as the target of
	 * the create command.
	 */
	String m_serverName = null;

	/**
	 * Chooses the flow in run(): true asks only for a host, false opens the full AddAgentDialog.
	 */
	public boolean m_external = false;

	public AddNewAgentActionSlave(String serverName) {
		this(serverName, false);
	}

	public AddNewAgentActionSlave(String serverName, boolean external) {
		m_external = external;

		if (external) {
			setText("Add Virtual Agent");
			setId("AddVirtualAgentSlave");
		} else {
			setText("Add Agent");
			setId("AddNewAgentSlave");
		}

		m_serverName = serverName;

		// The two checks are independent and either one can disable the action; nothing here
		// enables it again, so the state is fixed when the action is built.
		if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.OWNER) {
			setEnabled(false);
		}

		SSCLite slave = Repository.getInstance().getSlave(serverName);

		// A slave that disappears or changes scenario after construction does not change the
		// enabled state.
		if (slave == null || slave.getScenario() > 1) {
			setEnabled(false);
		}

	}

	@Override
	public void run() {
		if (m_external) {
			InputDialog idlg = new InputDialog(Display.getCurrent().getActiveShell(), "Add Virtual Agent", //$NON-NLS-1$
					"Please enter IP or hostname", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			idlg.setBlockOnOpen(true);

			int res = idlg.open();

			// 0 is the dialog's OK code; cancel or close sends nothing.
			if (res == 0) {
				Gson gson = new GsonBuilder().create();
				// A virtual agent is sent with port 0 and TLS off.
				String newAgentJson = gson.toJson(new NewAgent(idlg.getValue(), 0, false));

				runServerCommand(newAgentJson);
			}
		} else {
			AddAgentDialog id = new AddAgentDialog(Display.getCurrent().getActiveShell());
			id.setBlockOnOpen(true);

			int res = id.open();

			if (res == 0) {
				String hostOrIp = id.getHostnameOrIp();
				int port = id.getPortInt();
				boolean isTls = id.isTls();

				Gson gson = new GsonBuilder().create();
				// Gson names JSON keys after the private fields of NewAgent, so host "h1", port
				// 8080 and TLS on become {"ip":"h1","port":8080,"isTLS":true}.
				String newAgentJson = gson.toJson(new NewAgent(hostOrIp, port, isTls));

				runServerCommand(newAgentJson);
			}
		}
	}

	private void runServerCommand(String newAgentJson) {
		RTLogger.print(3, "AddNewAgentToSlave " + newAgentJson); //$NON-NLS-1$

		try {
			// The command gets a one-element argument array holding the JSON string.
			ScCreateAgentSlave sc = new ScCreateAgentSlave(Repository.getInstance(), m_serverName,
					new String[] { newAgentJson });
			sc.addCmdPostProcess(new ICmdPostProcess() {
				@Override
				public void postProcess(ServerClient serverClient) {

					// The cast holds because this hook is attached only to the ScCreateAgentSlave
					// built above.
					ScCreateAgentSlave sc = (ScCreateAgentSlave) serverClient;
					if (!sc.isSuccess()) {
						String error = sc.getResultObject();

						// Only the result "F" is replaced by readable text; any other result text
						// is shown as it is.
						if ("F".equals(error)) { //$NON-NLS-1$
							error = "Server failed to process the operation"; //$NON-NLS-1$
						}

						// error is reassigned above, so the anonymous UIJob needs this final copy
						// to capture it.
						final String err = error;

						// The message box is wrapped in a UIJob so it is shown from the UI thread,
						// whatever thread calls postProcess.
						UIJob uj = new UIJob(null) {

							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								new ShowMessageBox("Error creating new Agent cards", err, 1); //$NON-NLS-1$
								return Status.OK_STATUS;
							}
						};
						UIJobManager.getInstance().schedule(uj);
					}
				}
			});

			// Scheduling is asynchronous, so run() returns before the server answers; success
			// shows no message.
			Repository.getJobManager().schedule(sc);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * JSON payload whose field names define the keys sent to the server, so renaming a field
	 * changes the message format.
	 */
	public static class NewAgent {
		private final String ip;
		private final int port;
		private final boolean isTLS;

		public NewAgent(String hostOrIp, int port, boolean isTls) {
			this.ip = hostOrIp;
			this.port = port;
			this.isTLS = isTls;
		}
	}
}
