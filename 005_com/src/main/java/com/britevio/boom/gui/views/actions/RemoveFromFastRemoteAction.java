/*
 * Removes one shared action from the fast-actions entries in the UI settings, by the action's ID,
 * and then stores and reloads those settings. The action is disabled when no action is given or
 * when the user's action rights are below guest level.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;

public class RemoveFromFastRemoteAction extends Action {
    private com.britevio.shared.Action m_action = null;

    public RemoveFromFastRemoteAction(com.britevio.shared.Action action) {
        super("removegroupfromfastactions");
        setId("removeGroupFomFastActions");
        setText("Remove from Fast-Actions");

        m_action = action;

        boolean enable = true;
        if (m_action == null) {
            enable = false;
        } else {
            if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.GUEST) {
                enable = false;
            }
        }

        setEnabled(enable);
    }

    @Override
    public void run() {
        // A null action already disables the action in the constructor; this guard covers a direct
        // call to run.
        if (m_action == null) {
            RTLogger.print(5, "RemoveFromFastRemoteAction: Error removeing Action from Fast-Actions!");
            return;
        }
        // Entries are keyed by m_ID, and storeAndReload persists the removal before the settings
        // are read back.
        UISettings.getInstance().getActionSettings().remove(m_action.m_ID);
        UISettings.getInstance().storeAndReload();

    }

}
