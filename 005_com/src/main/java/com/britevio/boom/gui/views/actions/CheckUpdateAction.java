/*
 * Updates the server and then the GUI. If the plugin file location is known, it asks the server to
 * process an update. On success it deletes the local plugin file, reports the update, closes the
 * given dialog and restarts the workbench. Otherwise it shows the reason the update failed.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ShowMessageBox;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.PlatformUI;

public class CheckUpdateAction extends Action
{
  private Dialog m_w = null;

  public CheckUpdateAction(Dialog w)
  {
    super("CheckUpdate");
    setText("Check new version of the BOOM server");
    setId("CheckUpdateGUI");
    this.m_w = w;
  }

  public void run()
  {
    if (Repository.m_pluginFile != null)
    {
      ServerClient sc = new ServerClient("PROCESS_UPDATE", (String)null, (String[])null);
      // isSuccess is read right after this call, so the code relies on the call finishing before
      // it returns.
      sc.runInUIThread(null);
      if (sc.isSuccess())
      {
        try {
          // If delete returns false or throws, the file is instead marked for deletion when the
          // JVM exits.
          if (!Repository.m_pluginFile.delete())
            Repository.m_pluginFile.deleteOnExit();
        }
        catch (Throwable t)
        {
          Repository.m_pluginFile.deleteOnExit();
        }

        new ShowMessageBox("Update OK", "Update successfuly finished. The UI will be now restarted", 32);

        // The dialog may be null. It is closed before the restart.
        if (this.m_w != null) this.m_w.close();
        PlatformUI.getWorkbench().restart();
      }
      else {
        new ShowMessageBox("Update failed", "Update impossible. Failed to retrieve new GUI file", 1);
      }
    }
    else {
      new ShowMessageBox("Update failed", "Update impossible. Can't find BOOM GUI location", 1);
    }
  }
}
