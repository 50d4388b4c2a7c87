/*
 * Deletes individual package files chosen in the binaries tree, given owner rights on binaries.
 * run confirms the list. For each file it first closes any editor showing it, then maps the tree
 * path to the server path, deletes the file and logs the outcome, and it refreshes the binaries
 * tree once at the end. Both server calls are run by calling runInUIThread(null) directly, so
 * their results are read right after on the calling thread.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class DeleteFileAction  extends Action {

	private IWorkbenchWindow m_window = null;
	/**
	 * Selected file leaves; only GroupTreeObjectLast entries of the selection are kept.
	 */
	public ArrayList<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();
	
	/**
	 * ssel must be non-null whenever the user has owner rights, since it is iterated without a
	 * check.
	 */
	public DeleteFileAction(IWorkbenchWindow window, StructuredSelection ssel ) {
		
		setText("Delete File");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		
		m_window = window;
		
		if( Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER ) {
			setEnabled(false);
			return;
		}
		
		for (@SuppressWarnings("unchecked")
		Iterator<Object> it = ssel.iterator(); it.hasNext();) {
			Object o = it.next();
			if( o instanceof GroupTreeObjectLast ) {
				m_elements.add((GroupTreeObjectLast) o);
			}
		}
		
		if( m_elements.size() == 0 ) {
			setEnabled(false);
			return;
		} else if( m_elements.size() > 1 )
			setText("Delete Files");
		
	}
	
	@Override
	public void run() {
		
		String header ="Do you want to delete the following file:";
		String footer ="1 file to delete!";
		String title  ="   Delete File";
		String noElementsText = "No Files to delete!";
		
		if( m_elements.size() > 1 )
		{
			title = "   Delete Files";
			header = "Do you want to delete the following files:";
			footer = m_elements.size()+" files to delete!";
		}
		
		Shell parentShell = new Shell( Display.getCurrent().getActiveShell() );
		ShowMessageDialog md = new ShowMessageDialog(parentShell,
								title, 
								header,
								footer, 
								true, 
								"Delete",
								m_elements,
								noElementsText);
		
		md.setBlockOnOpen(true);
		md.open();
		parentShell.dispose();
		
		if (md.getReturnCode() == Window.OK) {
			RTLogger.print(5, "Delete "+m_elements.size()+" files ...");
			
			for( int i=0; i<m_elements.size(); i++ )
			{
				GroupTreeObjectLast gtol = m_elements.get(i);
				// The editor is closed before deletion, while the file can still be fetched to
				// learn its local path.
				closeFileIfOpen( gtol );
				String path = gtol.getPath();
				// Example: tree path "/root/Packages/app/conf.xml" becomes
				// "srv/packages/app/conf.xml", the leading slash being consumed by the
				// replacement.
				path = path.replace("/root/Packages", "srv/packages");
				ServerClient sc = ServerClient.deleteFile(path);
				sc.runInUIThread(null);

				if( sc.isSuccess() )
				{
					RTLogger.print(5, "File deleted. " + path);
										
				} else {
					RTLogger.print(5, "Error deleting file: "+ path);
				}
			}
			// A failed deletion is only logged; the loop goes on, and the tree is refreshed once
			// after all files.
			BinariesListView.getInstance().refreshTree(true);
		} else {
			return;
		}
	
	}
	
	/**
	 * Finds the editor by fetching the file into the user's temp directory and comparing its
	 * canonical path, with backslashes turned into slashes, against editor input names. Example:
	 * "/root/Packages/app/conf.xml" is requested as "/app/conf.xml". The first match is closed
	 * without saving and the search stops; if the fetch fails nothing is closed.
	 */
	private void closeFileIfOpen(GroupTreeObject gtol) {
		if( gtol == null ) return;
		
		String treePath = gtol.getPath();
		treePath = treePath.replace("/root/Packages", "");
		String[] name_type_dir = { treePath, gtol.getTreeObject().getType(), Repository.getUserTmpDirectory() };

		ServerClient sc = ServerClient.getFile(name_type_dir);
		sc.runInUIThread(null);

		if (sc.isSuccess() ) {
			try {
				final File file = (File) sc.getResultObject();
				String filePath = file.getCanonicalPath();
				filePath = filePath.replace("\\", "/");
				IWorkbenchPage page = m_window.getActivePage();

				IEditorReference[] editorRef = page.getEditorReferences();

				for (int i = 0; i < editorRef.length; i++) {
					IEditorReference ref = editorRef[i];
					IEditorPart editor = ref.getEditor(false);
					// editors not yet restored have no part
					if (editor == null) {
						continue;
					}
					IEditorInput input = editor.getEditorInput();

					if (input.getName().equals(filePath)) {
						IEditorPart editor2Close = page.findEditor(input);

						if (editor2Close != null) {
							page.closeEditor(editor2Close, false);
						}
						return;
					}
				}
			} catch (IOException e) {
				RTLogger.print(5, "DeleteFileAction: error closing file in editor: ", e);
			}
		}

	}

}
