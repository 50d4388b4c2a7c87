/*
 * Re-opens messages by sending a "REOPEN_INDI" server command with their IDs. One constructor
 * takes a single event and enables the action only for states 'A' or 'O'. The other takes a table
 * viewer and an iterator over the events to re-open. In both, the right checked depends on the
 * maintenance flag. run collects the IDs, sends the command synchronously and logs the outcome. It
 * then clears and refreshes the table and drops the viewer and iterator.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IWorkbenchWindow;

public class ReopenMessagesAction extends Action 
{
	private TableViewer		  m_tv		    = null;
	private Iterator<SEvent>  m_tv_iter		= null;
	private SEvent		      m_se			= null;
	
	
	public ReopenMessagesAction(SEvent se, boolean isMaintenance)
	{
		super("Re-open");
		setText("Re-open");
		setId("Re-open_Action");
		
		m_se  = se;
		
		// The right id passed to getRights switches to another value for maintenance messages.
		int rightToCheck = 1000;
		
		if (isMaintenance)
		{
			rightToCheck = 2016;
		}
		
		if (Repository.getInstance().getRights(rightToCheck) < UserRight.OWNER || m_se == null)
		{
			setEnabled(false);
		}
		else
		{
			// only acknowledged or closed messages can be re-opened
			if (m_se.getState() != 'A' &&
				m_se.getState() != 'O')
			{
				setEnabled(false);
			}
		}
	}
	
	
	public ReopenMessagesAction(final IWorkbenchWindow window, TableViewer tv, Iterator<SEvent> tv_iter, boolean isMaintenance)
	{
		super("Re-open");
		setText("Re-open");
		setId("Re-open_Action");
		
		m_tv 	  = tv;
		m_tv_iter = tv_iter;
		
		int rightToCheck = 1000;
		
		if (isMaintenance)
		{
			rightToCheck = 2016;
		}
		
		if (Repository.getInstance().getRights(rightToCheck) < UserRight.OWNER || m_tv_iter == null)
		{
			setEnabled(false);
		}
	}
	
	
	public void run()
	{
		if (!this.isEnabled()){ return; }
		
		List<String> al = new ArrayList<String>();
		
		// The iterator takes precedence over the single event and is consumed by this loop.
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
		
		ServerClient sc = new ServerClient("REOPEN_INDI", null, al.toArray(new String[0]));
		sc.runInUIThread(null);
		
		if (sc.isSuccess()){ RTLogger.print(5, "re-open success"); }
		else				 { RTLogger.print(5, "re-open failed"); }

		al.clear();
		
		// In the single-event form m_tv is null, so the exception is swallowed and no table
		// refresh happens.
		try {
			m_tv.setSelection(StructuredSelection.EMPTY);
			m_tv.refresh();
			m_tv_iter = null;
			m_tv 	  = null;
		}
		catch (Exception e){}
	}
}
