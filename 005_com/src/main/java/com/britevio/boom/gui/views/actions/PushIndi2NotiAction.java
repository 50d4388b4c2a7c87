/*
 * Sends one or more indications (SEvent items) to a notification interface the user picks. One
 * constructor takes a shell and a single event, the other a table viewer and an iterator over its
 * events. Both disable the action for users below guest rights on notification interfaces, or when
 * no event or iterator is given. run collects the event IDs and fetches the notification
 * configurations from the server. It shows them in a selection dialog, pushes the IDs to the
 * chosen interface and reports the outcome in a message box.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.SelectNotificationInterfaceDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.in.ScGetNotificationCfg;
import com.britevio.ctrl.sc.in.ScPushIndi2Notifier;
import com.britevio.shared.SEvent;
import com.britevio.shared.UserRight;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class PushIndi2NotiAction extends Action
{
	private TableViewer m_tv = null;
	/**
	 * An iterator can be walked only once, so run drains it and a later run gets no IDs from it.
	 */
	private Iterator<SEvent> m_tv_iter = null;
	private org.eclipse.swt.widgets.Shell m_shell = null;
	private SEvent m_se = null;
	public PushIndi2NotiAction(Shell shell,SEvent se)
	{
		super("SendAsNoti");
		setText("Send as Notification ...");
		setId("SendAsNoti");
		setImageDescriptor(BMUI.IMAGE_DESCR_NOTIFICATION_16x16);
		m_se = se;
		m_shell = shell;
		if (Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) < UserRight.GUEST || m_se == null)
			setEnabled(false);
	}
	public PushIndi2NotiAction(TableViewer tv,Iterator<SEvent> tv_iter)
	{
		super("SendAsNoti");
		setText("Send as Notification ...");
		setId("SendAsNoti");
		setImageDescriptor(BMUI.IMAGE_DESCR_NOTIFICATION_16x16);
		m_tv = tv;
		m_tv_iter = tv_iter;
		m_shell = tv.getControl().getShell();
		if (Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES) < UserRight.GUEST || m_tv_iter == null)
			setEnabled(false);
	}
	public void run()
	{
		if (!isEnabled())
			return;
		List<String> al = new LinkedList<String>();
		// The iterator wins; the single event is used only when no iterator was given.
		if (m_tv_iter != null)
		{
			while (m_tv_iter.hasNext())
			{
				SEvent se = m_tv_iter.next();
				al.add(se.getID());
			}
		}
		else if (m_se != null)
		{
			al.add(m_se.getID());
		}
		String notifiID = null;
		ScGetNotificationCfg sc = new ScGetNotificationCfg(Repository.getInstance());
		sc.run();
		if (sc.isSuccess())
		{
			List<NovelConfig> list = sc.getResultObject();
			if(list.size() > 0)
			{
				// Each configuration becomes a leaf under a synthetic folder root, named by its ID
				// and carrying the config object. The name the dialog returns is therefore the
				// interface ID pushed below.
				GroupTreeObject root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
				for(NovelConfig nc : list)
				{
					root.addElement(new GroupTreeObjectLast(new TreeObject(nc.getId(),nc.getType().getText(),nc),null,nc.getType().getText()));
				}
				SelectNotificationInterfaceDialog sitd = new SelectNotificationInterfaceDialog(m_shell,"Select Notification Interface",root,true);
				sitd.setBlockOnOpen(true);
				// Cancelling the dialog sends nothing and shows no message.
				if (sitd.open() == Window.OK)
				{
					notifiID = sitd.getSelection().getName();
					ScPushIndi2Notifier sc2 = new ScPushIndi2Notifier(Repository.getInstance(), al, notifiID);
					sc2.run();
					if (sc2.isSuccess())
						new ShowMessageBox("Success","Indication(s) added to the notification queue",SWT.ICON_WORKING);
					else
						new ShowMessageBox("Error",sc2.getLastException() == null ? "Unknown error occured" : sc2.getLastException().getMessage(),SWT.ICON_ERROR);
					// Resetting the table selection is wrapped in a catch-all, so a failure there
					// cannot undo or interrupt the push already reported.
					al.clear();
					// Clear selections
					try
					{
						m_tv.setSelection(StructuredSelection.EMPTY);
						m_tv.refresh();
						m_tv_iter = null;
						m_tv = null;
					}
					catch (Exception ex)
					{
					}
				}
			}
			else
			{
				new ShowMessageBox("Error","No Notification Interfaces found",SWT.ICON_ERROR);
			}
		}
		else
		{
			StringBuilder sb = new StringBuilder("Error getting data from server");
			// The server's exception message is added on a second line only when there is one.
			if (sc.getLastException() != null && sc.getLastException().getMessage() != null)
				sb.append('\n').append(sc.getLastException().getMessage());
			new ShowMessageBox("Error",sb.toString(),SWT.ICON_ERROR);
		}
	}
}
