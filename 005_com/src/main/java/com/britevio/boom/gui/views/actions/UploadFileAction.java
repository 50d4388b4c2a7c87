/*
 * Lets a user with owner rights on binaries pick a local file and upload it into a package folder
 * on the server. The upload uses a PUT_FILE request, and a message box reports the outcome.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class UploadFileAction extends Action {

	private String m_pathToPakage = null;

	public UploadFileAction(String pathToPackage) {
		super("Upload File");
		// For example, pathToPackage "/agents" yields "srv/packages/agents/", and uploading
		// "a.jar" then targets "srv/packages/agents/a.jar".
		m_pathToPakage = "srv/packages"+pathToPackage+"/";
		this.setText("Upload File");
		// A runtime failure while setting the ids or the image is swallowed, so the action is
		// still constructed.
		try{
			setId("com.britevio.boom.gui.uploadJAR");
			setActionDefinitionId("com.britevio.boom.gui.uploadJAR");
			setImageDescriptor( BMUI.IMAGE_DESCR_UPLOAD_FILE );
		} catch (RuntimeException rt) {
		}

		if(Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER)
			this.setEnabled(false);
	}

	@Override
	public void run() {
		try{
			FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
			fd.setText("Select File to upload");
			// The path is null when the dialog is cancelled, and then nothing is sent.
			String file = fd.open();

			RTLogger.print(5, "File to upload: "+file);

			if (file != null) {
				
				// getFileName gives only the file name without its folder, while the full local
				// path is passed as the request parameter.
				String pathOnTheServer = m_pathToPakage+fd.getFileName();

				ServerClient sc = new ServerClient("PUT_FILE", pathOnTheServer, new String[] { file });
				// run() completes before returning, so isSuccess can be read right after it.
				sc.run();

				if(sc.isSuccess())
					new ShowMessageBox("Uploading File", "File uploaded: "+m_pathToPakage+fd.getFileName(), SWT.ICON_INFORMATION);
				else
					new ShowMessageBox("Uploading File", " Failed to upload file: "+this.m_pathToPakage+fd.getFileName(), SWT.ICON_ERROR);
			}
		}
		catch(RuntimeException rte){
			// Runtime errors are only printed to the console; the user sees no message for them.
			rte.printStackTrace();
		}
	}
}
