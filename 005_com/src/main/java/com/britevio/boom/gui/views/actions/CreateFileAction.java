/*
 * Creates a new file in a folder of the binaries tree and opens it. run asks for a name and
 * rejects names already used by a child of the folder, reopening the dialog with the rejected
 * name. It then creates the file on the server under "srv/packages" plus the folder path. On
 * success it refreshes the binaries view, finds the new node, opens it in an editor and selects
 * it.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.editors.OpenFileAction;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;

public class CreateFileAction extends Action
{
  public String m_path = null;

  public BinariesListView m_v = null;

  private GroupTreeObject m_gto = null;

  public String m_fileName = null;

  public CreateFileAction(String path, GroupTreeObject gto)
  {
    setText("Create File");

    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor("IMG_OBJ_FILE"));

    // For example, path "/tools" and file "a.sh" produce the server path
    // "srv/packages/tools/a.sh".
    this.m_path = ("srv/packages" + path);
    this.m_gto = gto;
    if ((Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER) || (path == null) || (gto == null))
      setEnabled(false);
  }

  /**
   * Stores the rejected name so the reopened dialog starts with it filled in.
   */
  private void run(String name)
  {
    if (!isEnabled())
    {
      return;
    }
    this.m_fileName = name;
    run();
  }

  public void run()
  {
    InputDialog id = new FileDialog(Display.getCurrent().getActiveShell(), "Create new file", "Please enter a file name: ", null, this.m_fileName, new NameValidatorFile());

    id.setBlockOnOpen(true);
    int res = id.open();
    if (res == 0) {
      String name = id.getValue();
      // An empty or null entry ends the action without creating anything.
      if ((name == null) || (name.length() <= 0)) {
        return;
      }

      GroupTreeObject gto = null;

      // The duplicate check only looks at the folder's direct children by name.
      gto = this.m_gto.getFirstChild(name);

      if (gto != null) {
        new ShowMessageBox(" Add File", "File name does already exist!", 2);
        run(name);
        return;
      }

      String path = this.m_path + "/" + name;
      ServerClient sc = ServerClient.createFile(path);
      // isSuccess is read right after this call, so the call is relied on to finish first.
      sc.runInUIThread(null);

      if (sc.isSuccess()) {
        RTLogger.print(5, "File created. " + path);

        BinariesListView.getInstance().refreshTree(true);

        GroupTreeObject root = Repository.getInstance().getBinaryTree();
        // The folder is looked up again in the repository's current binary tree by m_gto's path
        // and type, and the new file node is searched for under it.
        GroupTreeObject parent = root.searchPath(this.m_gto.getPath(), this.m_gto.getType());

        if (parent != null) {
          GroupTreeObjectLast gtol = parent.findElement(name, BMUI.type_file);
          if (gtol != null) {
            OpenFileAction openFileAction = new OpenFileAction(BinariesListView.m_blv.getSite().getWorkbenchWindow(), gtol);

            openFileAction.run();
            Repository.getInstance().setBinariesTreeSelection(gtol);
          }

        }

      }
      else
      {
        // A failed create is only logged, at level 5.
        RTLogger.print(5, "Error creating file: " + path);
      }
    }
  }
}
