/*
 * Renames a package on the server. The constructor builds the server path under "srv/packages". It
 * enables the action only for owner rights on binaries and a selection of exactly one element,
 * which it keeps as the package node. run asks for a new name and rejects a name a sibling of the
 * same type already uses. It then swaps the trailing short name in the path and performs the
 * rename synchronously. Success refreshes the binaries tree; a duplicate or a failed rename
 * reopens the dialog.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class RenamePkgAction extends Action 
	{
		public String	m_path 			= null;
		public String	m_newPath		= null;
		public String	m_shortName		= null;
		public GroupTreeObject  m_gto 		= null; 
		
		
		public RenamePkgAction(StructuredSelection ssel, String path, String shortName, String text)
		{
			m_path 			= "srv/packages" + path;
			m_shortName		= shortName; 
			
			setText(text);
			
			if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER)
			{
				setEnabled(false);
			}else{
				if (ssel.isEmpty() || ssel.size() > 1)
				{
					setEnabled (false);
				}		
			}
			
			// The first selected element is taken as the package node whether or not the action
			// was enabled.
			m_gto = (GroupTreeObject)ssel.getFirstElement();
		}
		
		
		public void run()
		{
			InputDialog id = new InputDialog(Display.getCurrent().getActiveShell(), 
											 "  Rename Package", 
											 "Please enter new name",
											 this.m_shortName,
											 new NameValidatorFile());
			
			id.setBlockOnOpen(true);
			InputDialog.setDefaultImage(BMUI.IMAGE_PRODUCT);
			int res = id.open();
			
			// Continues only on OK with a trimmed entry that differs from the node's name; newName
			// below keeps the text as typed.
			if (res == IDialogConstants.OK_ID && !m_gto.getName().equals(id.getValue().trim())) 
			{
				String newName = id.getValue(); 
				
				if (m_gto.getParent().getChild(id.getValue(), m_gto.getType()) != null)
				{
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Another Group with this name already exists on the same level!\nPlease enter a different name.");
					this.run();
				}
				else
				{
					// The path must end with the short name. Path "/tools/pkgA" with short name
					// "pkgA" gives "srv/packages/tools/pkgA"; cutting 4 characters and appending
					// "pkgB" yields "srv/packages/tools/pkgB".
					m_newPath = m_path.substring(0, (m_path.length() -m_shortName.length()));
					m_newPath += newName;
					
					ServerClient sc = ServerClient.renamePackage(m_path, m_newPath);
					// Runs on the UI thread, so isSuccess is already known on the next line.
					sc.runInUIThread(null);
					
					if (sc.isSuccess()) 
					{
						RTLogger.print(5, "PKG renamed. " + m_newPath);
						BinariesListView.getInstance().refreshTree(true);
					}
					else
					{
						RTLogger.print(5, "Error renaming PKG: " + m_path);
						MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Error renaming PKG: " + m_path + "\n" +
																								sc.getResultObject());
						// After a server error the dialog opens again so the user can try another
						// name.
						this.run();
					}
				}
			}
		}
	}
