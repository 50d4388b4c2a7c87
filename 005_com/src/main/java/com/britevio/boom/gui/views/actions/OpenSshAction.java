/*
 * Menu action that logs a level-5 message and opens the SSH console through SshView.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.views.SshView;
import com.britevio.log.RTLogger;

import org.eclipse.jface.action.Action;

public class OpenSshAction extends Action {

    public OpenSshAction() {
        super("opensshconsole");
        setId("opensshconsole");
        
        setText("Open SSH Console");
    }

    public void run() {
    	RTLogger.print(5, "Open SSH Console ...");
    	
    	SshView.openSshConsole();
    }
}
