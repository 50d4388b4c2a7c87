/*
 * Pastes binary files that were cut in the binaries tree into a folder of that tree by renaming
 * them on the server. The constructor settles the enabled state once, from user rights, a cut
 * marker in the clipboard text, a single selection that resolves to a non-top-level folder, and a
 * non-empty list of cut files held by DNDShare. run splits the cut files into free targets and
 * name clashes, lets the user pick which clashes to overwrite, closes editors showing the files,
 * deletes and renames through ServerClient, and reopens files that had been open. It then clears
 * the shared list and force-refreshes the tree.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.editors.OpenFileAction;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.SaveDialog2;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This action does a paste of a dragged tree element
 */
public class DNDPasteToBinaryTreeAction extends Action {
	
	private IWorkbenchWindow m_window = null;
	private TreeViewer m_tv = null;
	/**
	 * Clipboard text, only acted on when it equals the binary-file cut marker.
	 */
	private String m_dndType = null;
	/**
	 * Folder node the files are pasted into; staying null disables the action.
	 */
	private GroupTreeObject m_target_gto = null;
	/**
	 * Filled from DNDShare; run casts every element to GroupTreeObjectLast.
	 */
	private List<GroupTreeObject> m_dndFileList = new ArrayList<>();
	private DNDTreeIconManager m_treeIconManager = null;
	private Clipboard m_clipboard = null;
	
	
	public DNDPasteToBinaryTreeAction(IWorkbenchWindow window, TreeViewer treeViewer, Clipboard clipboard) {
		super("DNDPasteAction");
		setText("Paste");
		setId("dndpasteaction");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_PASTE"));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_PASTE_DISABLED"));
		
		m_window = window;
		m_tv = treeViewer;
		m_clipboard = clipboard;
		m_treeIconManager = new DNDTreeIconManager();
		
		// rights check for moving binary tree elements
		if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) <= UserRight.DISABLED) {
			this.setEnabled(false);
			return;
		}
		
		// get the type of dnd action. If it anything differnt then a cut of files as a binary project, this button should be disabled
		m_dndType = (String)m_clipboard.getContents(TextTransfer.getInstance());

		// Any other clipboard content skips target resolution, so m_target_gto stays null and the
		// check below disables the action.
		if (m_dndType != null && m_dndType.equals(DNDShare.DND_CUT_BINARY_FILE)) {
			// get the target directory
			IStructuredSelection ssel = (IStructuredSelection)treeViewer.getSelection();			
			// An empty or multiple selection leaves no target.
			if (ssel.size() == 1) {
				Object obj = ssel.getFirstElement();
				if (obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast)) {
					// a type-layer of the project is selected.
					GroupTreeObject gto = (GroupTreeObject)obj;
					// but not a top- or a file-level 
					if (!gto.getTreeObject().getType().equals(BMUI.type_toplevel)) {
						// Top-level nodes are refused as targets; any other folder node is
						// accepted.
						m_target_gto = gto;
					} 

				} else if (obj instanceof GroupTreeObjectLast) {
					// a file is selected. Use the parent-folder
					m_target_gto = ((GroupTreeObjectLast)obj).getParent();
				}
			}
		}
		
		if (m_target_gto == null) {
			this.setEnabled(false);
			return;
		}
		
		// get a list of files that is to be moved
		m_dndFileList = DNDShare.getInstance().getDNDBinaryObjects();
		// A valid target still disables the action when nothing was cut.
		if ((m_dndFileList == null) || (m_dndFileList.size() == 0)) {
			this.setEnabled(false);
		}
	} 
		
	public void run() {
		if (m_dndType.equals(DNDShare.DND_CUT_BINARY_FILE)) {
			Map <String, String> elementsOK = new HashMap<String, String>();
			Map <String, String> elemsExist = new HashMap<String, String>();
			for (int i=0; i < m_dndFileList.size(); i++) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)m_dndFileList.get(i);
				String fileName = gtol.getName();
				String sourcePath = gtol.getPath();
				// For example folder path "/root/Packages/a" and name "x.bin" give
				// "/root/Packages/a/x.bin".
				String targetPath = m_target_gto.getPath() + "/" + fileName;
				// A file pasted into its own folder is skipped and not moved.
				if (!sourcePath.equals(targetPath)) {
					// A clash is a child of the target with the same name; both maps are keyed by
					// target path, so cut files sharing a name keep only the last source.
					if (m_target_gto.getFirstChild(fileName) != null) {
						elemsExist.put(targetPath, sourcePath);
					} else {
						elementsOK.put(targetPath, sourcePath);
					}
				}
			}
			
			// if elementsExist is >0, then call overwrite dialog
			List <String> overwrite = new ArrayList<String>();
			if (elemsExist.size() > 0) {
				String msg = "The following files do already exist. Do you want to overwrite?";
				Image image = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
				List <String> list = new ArrayList<String>(elemsExist.keySet());
				SaveDialog2 dialog = new SaveDialog2("Overwrite Files", msg, image, list);
				dialog.setBlockOnOpen(true);
				dialog.setBtnText("OK", "Cancel Paste");
				dialog.open();
				int returnCode = dialog.getReturnCode();

				// A non-zero code means the paste was cancelled: icons of all cut files are
				// restored and nothing moves, and the shared list is not cleared.
				if (returnCode != 0) {
					// restore tree-icons and return
					for (int i=0; i < m_dndFileList.size(); i++) {
						GroupTreeObjectLast gtol = (GroupTreeObjectLast)m_dndFileList.get(i);
						m_treeIconManager.restoreBinaryTreeIcons(gtol, m_dndType);
					}
					return;
				}
				
				// Only clashes ticked in the dialog are overwritten; unticked ones are neither
				// moved nor restored.
				overwrite = dialog.getSelectedElements();
			}
			
			// overwrite all elements selected in the overwrite dialog
			Iterator <String> it2 = overwrite.iterator();
			while (it2.hasNext()) {
				String targetPath = it2.next();
				String sourcePath = elemsExist.get(targetPath);
				// Nodes are looked up before the move because the tree paths change afterwards.
				GroupTreeObject sourceGTOL = Repository.getInstance().getBinaryTree().searchPath(sourcePath, BMUI.type_file);
				GroupTreeObject targetGTOL = Repository.getInstance().getBinaryTree().searchPath(targetPath, BMUI.type_file);
				
				// Both editors are closed, but only the source's open state is kept, since the
				// reopened file is the moved one.
				boolean wasOpen = closeFileIfOpen(sourceGTOL);
				closeFileIfOpen(targetGTOL);
				
				// - delete the target file first
				deleteFile(targetPath);
				// - move existing element from sourcePath to targetPath
				boolean moved = moveFile(sourcePath, targetPath);

				// A failed rename restores the source icon; the target was already deleted at this
				// point.
				if (!moved) {
					m_treeIconManager.restoreBinaryTreeIcons(sourceGTOL, m_dndType);
				} else if (moved && wasOpen) {
					// Looked up again at the new path because the node moved.
					GroupTreeObject movedGTOL = Repository.getInstance().getBinaryTree().searchPath(targetPath, BMUI.type_file);
					OpenFileAction openFile = new OpenFileAction(m_window, (GroupTreeObjectLast)movedGTOL);
					openFile.run();
				}
				
			} // while
			
			// Same steps as above for targets with no clash, without a delete.
			Iterator <String> it = elementsOK.keySet().iterator();
			while (it.hasNext()) {
				String targetPath = it.next();
				String sourcePath = elementsOK.get(targetPath);
				GroupTreeObject sourceGTOL = Repository.getInstance().getBinaryTree().searchPath(sourcePath, BMUI.type_file);
				boolean wasOpen = closeFileIfOpen(sourceGTOL);
				
				// - move existing element from sourcePath to targetPath
				boolean moved = moveFile(sourcePath, targetPath);

				if (!moved) {
					m_treeIconManager.restoreBinaryTreeIcons(sourceGTOL, m_dndType);
				} else if (moved && wasOpen) {
	                GroupTreeObject movedGTOL = Repository.getInstance().getBinaryTree().searchPath(targetPath, BMUI.type_file);
					OpenFileAction openFile = new OpenFileAction(m_window, (GroupTreeObjectLast)movedGTOL);
					openFile.run();
				}
				
			} // while
			
			
			// Clearing the shared list makes a later paste find nothing and stay disabled.
			DNDShare.getInstance().clearDNDBinaryObjects();
			
			// refresh the whole the tree (force it) 
			BinariesListView.getInstance().refreshTree(true);
			// expand the target element 
            m_tv.setExpandedState(m_target_gto, true);
		}
	}
		
	/**
	 * Fetches the file into the user temp directory through ServerClient, then compares its
	 * canonical path with the input name of each open editor. On a match it closes that editor
	 * without saving and returns true. It returns false for a null node, a failed fetch, no match
	 * or an IOException.
	 */
	private boolean closeFileIfOpen(GroupTreeObject gtol) {
		if (gtol == null) return false;
		String treePath = gtol.getPath();
		// Removes the tree prefix so the path is relative to the package root.
		treePath = treePath.replace("/root/Packages", "");	
		
		// Order is path, node type, local directory, as passed to ServerClient.getFile.
		String[] name_type_dir = new String[3];
		name_type_dir[0] = treePath;
		name_type_dir[1] = gtol.getTreeObject().getType();
		name_type_dir[2] = Repository.getUserTmpDirectory();
		
		ServerClient sc = ServerClient.getFile(name_type_dir);
		sc.runInUIThread(null);
		if (sc.isSuccess()) {
			try {
				File file = (File)sc.getResultObject();
				String filePath = file.getCanonicalPath();
				// Backslashes are turned into slashes so Windows paths compare equal to the editor
				// input names.
				filePath = filePath.replace("\\", "/");

				IWorkbenchPage page = m_window.getActivePage();
				IEditorReference[] editorRef = page.getEditorReferences();
				for (int i=0; i < editorRef.length; i++) {
					IEditorReference ref = editorRef[i];
					IEditorPart editor = ref.getEditor(false);
					// getEditor(false) does not restore editors, so ones not yet created are
					// skipped.
					if (editor == null) continue;
					IEditorInput input = editor.getEditorInput();
					if (input.getName().equals(filePath)) {
						IEditorPart editor2Close = page.findEditor(input);
						if (editor2Close != null) {
							// false closes without a save prompt, so unsaved changes are dropped.
							page.closeEditor(editor2Close, false);
						}
						// Counts as open even when findEditor found nothing to close.
						return true;
					}
				}
			} catch (IOException e) {
				RTLogger.print(5, "DNDPasteToBinaryAction: error closing file in editor: ", e);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Maps the tree prefix to the server directory and asks the server to rename, returning
	 * whether it succeeded, e.g. "/root/Packages/a/x" becomes "srv/packages/a/x".
	 */
	private boolean moveFile(String sourcePath, String targetPath) {
		boolean moved = true;

		// resolve the paths to server-dir
		sourcePath = sourcePath.replace("/root/Packages", "srv/packages");
		targetPath = targetPath.replace("/root/Packages", "srv/packages");
		
		// move file
		ServerClient sc = ServerClient.renameFile(sourcePath, targetPath);
		sc.runInUIThread(null);
		if (sc.isSuccess()) {
			RTLogger.print(5, "File moved from " + sourcePath + " to " + targetPath);
		} else {
			moved = false;
			RTLogger.print(5, "Error moving file from " + sourcePath + " to " + targetPath);
		}
		return moved;
	}
	
	/**
	 * Uses the same prefix mapping as moveFile. The result is not checked; the rename that follows
	 * decides the outcome.
	 */
	private void deleteFile(String path) {
		// resolve the path to server-dir
		path = path.replace("/root/Packages", "srv/packages");
		
		// delete file
		ServerClient sc = ServerClient.deleteFile(path);
		sc.runInUIThread(null);
	}
	
}
