package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GActionsRepository;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class ImportActionGroup extends Action {
	/**
	 * Static, so the remembered location is kept across instances. It holds the value fd.open()
	 * returned, which is the full path of the first chosen file.
	 */
	private static String m_lastDirSelected = null;

	public ImportActionGroup() {
		super("ImportActionGroup");
		setText("Import Actions");
		setId("Import_Actions");

		setImageDescriptor(BMUI.IMAGE_DESCR_IMPORT);

		// Users with rights level below 3 for 1007 get a disabled action.
		if(Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER) {
			setEnabled(false);
		}
	}

	public void run() {
		// the button is also disabled at this moment.... but for ucase of the shortcut we do the check again...
		if(!isEnabled())
			return;

		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.MULTI);
		if(m_lastDirSelected != null)
			fd.setFilterPath(m_lastDirSelected);
		fd.setText("Select an Action File");
		fd.setFilterExtensions(new String[] {"*" + BMUI.file_extension_act});

		String fileFIRST = fd.open();
		String[] fnames = fd.getFileNames();
		String path = fd.getFilterPath();
		if(fnames == null || fnames.length == 0)
			return;
		// store the most recent documents path
		m_lastDirSelected = fileFIRST;
		GActionsRepository GA = Repository.getInstance().m_actionRepository;
		for(int i = 0; i < fnames.length; i++) {
			// With SWT.MULTI, getFileNames returns bare names relative to the filter path.
			String pName = path + File.separator + fnames[i];
			File source = new File(pName);
			List<com.britevio.shared.Action> actions = null;
			try {

				actions = GA.loadActions(source);
				if(actions == null || actions.size() == 0) {
					new ShowMessageBox("Warning", "No actions available in the file:\n" + pName, SWT.ICON_WARNING);
					continue;
				}
			} catch(Throwable e) {
				new ShowMessageBox("Error", "Import failed for file:\n" + pName, SWT.ICON_ERROR);
				continue;
			}

			// Check is an action group with the same name exist. If yes create an new
			// group name in the format: group(1) ..group(n) until one counter is free....

			String groupName = fnames[i].replace(BMUI.file_extension_act, "");
			String finGroupName = groupName;
			// Counts up until a name is free. For example, if "ops" and "ops(1)" both exist, the
			// group becomes "ops(2)".
			int n = 1;
			while(true) {
				if(GA.isActionGroupExist(finGroupName)) {
					finGroupName = groupName + "(" + n + ")";
					n++;
				} else
					break; // free name is found, leave
			}

			// create an actiongroup with the name.
			UpdateServer usrv = new UpdateServer();
			String[] arr = new String[1];
			arr[0] = finGroupName;
			// The group must exist on the server before its actions are saved. If creation fails,
			// this file is skipped.
			boolean isSuccess = usrv.syncWithActionServer(CMDS.ACTION_ADD, arr);
			if(!isSuccess) { // action group could not be created, go on with the next file
				new ShowMessageBox("Import Action Group", "Error creation Action group", SWT.ICON_ERROR);
				continue;
			}

			ProgressDialog pd = new ProgressDialog("Import actions", "", 0, actions.size());
			pd.setBlockOnOpen(false);
			pd.open();
			int count = 0;
			try {
				Iterator<com.britevio.shared.Action> it = actions.iterator();
				while(it.hasNext()) {

					com.britevio.shared.Action a = it.next();
					++count;
					pd.setProgress("Importing \"" + a.m_label + "\"", count);
					// Check if an action with the same ID exist
					if(GA.m_knownActions.containsKey(a.m_ID)) {
						// import as a new action....
						a.m_ID = UUID.randomUUID().toString();
					}

					// Saves under finGroupName, the group created above. Failed actions are
					// removed from the list, and the loop goes on with the next one.
					ServerClient sc = GA.saveAction(a, finGroupName);
					if(sc.isSuccess()) {
						RTLogger.print(3, "Action Import OK: " + a.m_label + " Group:" + finGroupName);
					} else {
						RTLogger.print(3, "UPDATEACTION Error: " + sc.getResultObject());
						new ShowMessageBox("Import Action", "Error saving the Action:" + a.m_label, SWT.ICON_ERROR);

						// remove element from actiolist. ...  since it is not imported.
						it.remove();
					}
				}
			} finally {
				// Errors while closing are ignored so the remaining files are still imported.
				try {
					pd.close();
				} catch(Throwable e) {
				}
			}
		}
		// refresh tree...
		RefreshTreeAction action = new RefreshTreeAction(null, "GETACTIONS", null, null);
		// Refreshes once after all files, even if every import failed.
		action.run();
	}
}
