/*
 * Same refresh button as ServerClientAction, but bound to the ServerClient type from the ctrl.sc
 * package. Its id is "SC" plus the command, and run tints a tree viewer light yellow before
 * starting the client.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.ctrl.sc.ServerClient;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class ServerClientAction2 extends Action {
	ServerClient m_sc = null;
	Viewer m_w = null;
	Object m_objName = null;
	String m_method = null;
	
	public ServerClientAction2(ServerClient sc, Viewer w, Object obj, String methodName) {
		// sc must not be null, because its command is read before any other step.
		super("SC"+sc.m_command);
		setText("Refresh");
		setId("SC"+sc.m_command);
		setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
		m_sc = sc;
		m_w = w;
		m_objName = obj;
		m_method = methodName;
	}

	public void run() {
		// Only tree viewers get the tint; with any other viewer or null, the client is just
		// started.
		if(m_w!=null && (m_w instanceof TreeViewer)){
			((TreeViewer)m_w).getTree().setBackground(BMUI.color_light_yellow);
		}
		m_sc.start();
	}
}
