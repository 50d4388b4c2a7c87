/*
 * Renames a file in the binaries tree on the server. The constructor records the server path and
 * file name, and is disabled without a file, without a path, with a multi-selection, or for users
 * below owner rights on binaries. When run, the action first refuses if an open editor for the
 * file has unsaved changes. It then asks for a new name, rejects names that already exist in the
 * same group, and sends a rename request. After a successful rename it refreshes the binaries tree
 * and reopens the file if it was open, so the editor title shows the new name.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.editors.OpenFileAction;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.FileDialog;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;

public class RenameFileAction extends Action {

    /**
     * Holds the full server path, including the srv/packages prefix; the name is replaced at its
     * end to build m_newPath.
     */
    public String m_path = null;
    public String m_newPath = null;
    /**
     * Holds the name from before the rename. It is used to find open editors and to cut the old
     * name off m_path, while m_fileName carries the name last typed into the dialog.
     */
    public String m_fileName_initial = null;
    public String m_fileName = null;
    private GroupTreeObjectLast m_fileGTOL = null;

    public RenameFileAction(StructuredSelection ssel, String path, GroupTreeObjectLast fileGTOL) {
        setText("Rename File");

        // An early return leaves every field null, and both run methods rely on the disabled state
        // to avoid touching them.
        if (fileGTOL == null || path == null || ssel.size() > 1) {
            setEnabled(false);
            return;
        }

        // check rights
        if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER) {
            setEnabled(false);
            return;
        }

        m_fileGTOL = fileGTOL;

        // prepend "srv/packages" to the server path
        m_path = "srv/packages" + path;
        m_fileName_initial = fileGTOL.getName();
        m_fileName = fileGTOL.getName();
    }

    /**
     * Reopens the dialog with a rejected name kept in m_fileName. It is called again after each
     * duplicate, so the prompt repeats until the user picks a free name or cancels.
     */
    private void run(String name) {
        if (!isEnabled())
            return;

        m_fileName = name;
        run();
    }

    @Override
    public void run() {
        if (!isEnabled())
            return;

        boolean isFileOpen = false;
        IEditorReference eRef = null;

        // Open editors are matched by the last "/"-separated segment of their title against the
        // original file name. A dirty match aborts with a message, and a clean match keeps eRef so
        // the editor can be closed and reopened after the rename.
        IEditorReference[] editors = BinariesListView.getInstance().getSite().getPage().getEditorReferences();
        for (int i = 0; i < editors.length; i++) {
            eRef = editors[i];
            String[] split = eRef.getTitle().split("/");
            if (split != null && split.length > 0) {
                String title = split[split.length - 1];
                if (title.equals(m_fileName_initial)) {
                    if (eRef.isDirty()) {
                        new ShowMessageBox("Rename File", "File has been modified but not yet saved. Please save the file first.", 1);
                        return;
                    } else {
                        isFileOpen = true;
                        break;
                    }
                }
            }
        }

        // The dialog receives both the original name and the current m_fileName, and the
        // NameValidatorFile instance checks the typed name.
        InputDialog id = new FileDialog(Display.getCurrent().getActiveShell(), "  Rename file", "Please enter new filename", m_fileName_initial, m_fileName,
                new NameValidatorFile());

        id.setBlockOnOpen(true);

        int res = id.open();

        // OK-Button
        if (res == Window.OK) {

            String name = id.getValue();
            if ((name != null) && (name.length() > 0)) {

                // An unchanged name sends nothing to the server.
                if (name.equals(m_fileName_initial)) {
                    return;
                }

                // check if file already exists
                GroupTreeObject gto = m_fileGTOL.getParent().getFirstChild(name);
                if (gto != null) {
                    new ShowMessageBox(" Rename File", "File name does already exist!", 2);
                    run(name);
                } else {
                    // This assumes m_path ends with the original name. For example, path
                    // "/tools/a.bin" gives m_path "srv/packages/tools/a.bin"; removing the 5
                    // characters of "a.bin" leaves "srv/packages/tools/", and adding "b.bin" gives
                    // "srv/packages/tools/b.bin".
                    m_newPath = m_path.substring(0, m_path.length() - m_fileName_initial.length());
                    m_newPath += name;
                    ServerClient sc = ServerClient.renameFile(m_path, m_newPath);
                    // The request runs before isSuccess is read; on failure, nothing further
                    // happens here.
                    sc.runInUIThread(null);

                    if (sc.isSuccess()) {
                        RTLogger.print(5, "File renamed. " + m_newPath);
                        BinariesListView.getInstance().refreshTree(true);

                        // File was already open. Open file again to update
                        // editor-title!
                        if (isFileOpen) {
                            try {
                                // The old editor is closed without saving, which the dirty check
                                // above allows. The file is then found again in the reloaded
                                // binary tree by its parent group's name and type plus the new
                                // name. Any exception is ignored, so the file just stays closed.
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditors(new IEditorReference[] { eRef }, false);
                                GroupTreeObject binary = Repository.getInstance().getBinaryTree()
                                        .findFirstGroup(m_fileGTOL.getParent().getName(), m_fileGTOL.getParent().getType());
                                GroupTreeObjectLast newFileGTO = binary.findElement(name, m_fileGTOL.getType());

                                OpenFileAction action = new OpenFileAction(BinariesListView.getInstance().getSite().getWorkbenchWindow(), newFileGTO);
                                action.run();
                            } catch (Exception e) {
                            }
                        }
                    }

                }
            } else {
                // This branch is reached when OK returns a null or empty name; no request is sent,
                // and m_newPath may still be null here.
                RTLogger.print(5, "Error renaming file: " + m_newPath);
            }
        }
    }
}
