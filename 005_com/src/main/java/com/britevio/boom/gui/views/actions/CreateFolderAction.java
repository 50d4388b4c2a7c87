/*
 * Lets the user create a folder on the server under "srv/packages" plus the path given. An empty
 * path means a top-level package; any other path means a nested folder. The constructor fixes that
 * type and the icon, and disables the action when the binaries right ranks below OWNER or more
 * than one element is selected. run reopens the name dialog after each rejected name or failed
 * request. On success it logs the path and refreshes the binaries tree.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class CreateFolderAction extends Action {
	public String m_path = null;
	public BinariesListView m_v = null;
	private String m_title = null;
	private GroupTreeObject m_gto = null;
	private String m_type = null;
	
	private static String PACKAGE = "PACKAGE";
	private static String FOLDER = "FOLDER";
	
	public CreateFolderAction(StructuredSelection ssel, String path, String text, GroupTreeObject gto) {
		// Example: path "/a" gives "srv/packages/a", and a new name "x" later gives
		// "srv/packages/a/x"; an empty path gives "srv/packages/x".
		m_path = "srv/packages" + path;
		m_title = text;
		m_gto = gto;
		
		setText(m_title);
		
		// m_type chosen here also selects the validation branch and the log and error wording in
		// run.
		if (path.length() == 0) {
			m_type = PACKAGE;
			setImageDescriptor(BMUI.IMAGE_DESCR_PKG);
		} else {
			m_type = FOLDER;
			setImageDescriptor(BMUI.IMAGE_DESCR_FOLDER_DEFAULT);
		}


		// The selection is read only here, to disable the action for more than one selected
		// element.
		if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER) {
			setEnabled(false);
		} else if (ssel.size() > 1) {
			setEnabled(false);
		}
	}

	
	/**
	 * This method determines what needs to be done, if user
	 * selects the Action
	 */
	@Override
	public void run() {
		run("");
	}

	/**
	 * This method determines what needs to be done, if user
	 * selects the Action
	 */
	public void run(String initValue) {
		// initValue prefills the field so a rejected name can be edited rather than retyped; the
		// validator also checks input inside the dialog.
		InputDialog id = new InputDialog(
	            Display.getCurrent().getActiveShell(),
				"   " + m_title,
	            "Please enter a name:",
	            initValue,
	            new NameValidatorFile());
		id.setBlockOnOpen(true);
		// Blocking open returns only once the dialog closes, so res holds the pressed button.
		int res = id.open();

		// OK pressed in message box
		if (res == Dialog.OK) {
			NameValidatorFile validator = new NameValidatorFile();
			
			// Trimmed, so input of only spaces counts as empty.
			String newName = id.getValue().trim();

			if (newName.length() == 0) {
				new ShowMessageBox(
						"Invalid Folder Name",
						"Invalid Folder Name!\nPlease enter a different name.",
						MessageDialog.ERROR);
				// Each retry is a nested call to run; the nesting ends when the user cancels or
				// creation succeeds.
				run();
			} else if (m_type.equals(PACKAGE) && validator.isValid(newName) != null) {
				new ShowMessageBox(
						"  Invalid Characters",
						validator.isValid(newName),
						MessageDialog.ERROR);
				
				run(newName);				
			} else if (m_type.equals(FOLDER) && validator.isValid(newName) != null) {
					new ShowMessageBox(
							"  Invalid Characters",
							validator.isValid(newName),
							MessageDialog.ERROR);
				
				run(newName);				
			} else if (m_gto.getFirstChild(newName) != null) {
				new ShowMessageBox(
						"Invalid Folder Name",
						"A folder with this name does already exist!\n"
						+ "Please enter a different name.",
						MessageDialog.ERROR);
				
				run(newName);
			} else {
				String path = m_path + "/" + newName;
				ServerClient sc = ServerClient.createFolder(path);
				// The request runs here; isSuccess and getResultObject are read only after this
				// call.
				sc.runInUIThread(null);
				
				if (sc.isSuccess()) {
					if (m_type.equals(PACKAGE)) {
						RTLogger.print(5, "Binary Package created: " + path);
					} else {
						RTLogger.print(5, "Folder created: " + path);
					}
					BinariesListView.getInstance().refreshTree(true);
				} else {
					if (m_type.equals(PACKAGE)) {
						RTLogger.print(5, "Error creating Binary Package: " + path);
						MessageDialog.openError(
								Display.getCurrent().getActiveShell(),
								"Error",
								"Error creating Binary Package: " + path + "\n" +
								sc.getResultObject());
						// After a server error the dialog reopens with an empty field.
						run();
					} else {
						RTLogger.print(5, "Error creating Folder: " + path);
						MessageDialog.openError(
								Display.getCurrent().getActiveShell(),
								"Error",
								"Error creating Folder: " + path + "\n" +
								sc.getResultObject());
						run();
					}
				}
			}
		}
	}
}
