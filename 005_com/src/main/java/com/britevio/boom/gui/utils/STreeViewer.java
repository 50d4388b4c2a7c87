/*
 * Extends a JFace tree viewer so that registered refresh listeners get the current GroupTreeObject
 * input through linkedRefresh, both when the input is set and after each refresh. A static map
 * shared by all instances records the GroupTreeObject input of each viewer; inputChanged adds the
 * entry and handleDispose removes it. refresh turns tree redraw off around the base refresh and
 * the notification, and turns it back on in a finally block.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class STreeViewer extends TreeViewer
{
	/**
	 * Shared by every instance and written from inputChanged and handleDispose, hence the
	 * concurrent map; an entry keeps the last GroupTreeObject input until the viewer is disposed,
	 * even if a later input is of another type.
	 */
	protected static Map<TreeViewer, GroupTreeObject> m_trees = new ConcurrentHashMap<TreeViewer, GroupTreeObject>();
	
	/**
	 * Used as a set: the listener is the key and the value is always null, so adding the same
	 * listener twice leaves one entry.
	 */
	protected Map<IRefreshListener, Object> m_linkedViews = new HashMap<IRefreshListener, Object>();
	
	

	public STreeViewer(Composite parent) {
		super(parent);
	}

	public STreeViewer(Tree tree) {
		super(tree);
	}

	public STreeViewer(Composite parent, int style) {
		super(parent, style);
	}
	
	public void addRefreshListener( IRefreshListener rl )
	{
		m_linkedViews.put(rl, null);
	}
	
	public void removeRefreshListener( IRefreshListener rl )
	{
		m_linkedViews.remove(rl);
	}
	
	
	/**
	 * Notifies only when the input is a GroupTreeObject. An exception from any listener is
	 * printed and the listeners after it are still notified.
	 */
	protected void notifyRefreshListeners()
	{
		try
		{
			Object input = getInput();
			if ( input != null && input instanceof GroupTreeObject)
			{
				GroupTreeObject updatedGTO = (GroupTreeObject)input;
				// Iterates over a copy of the keys so a listener may add or remove listeners
				// inside linkedRefresh without breaking the iteration.
				Iterator<IRefreshListener> it = new ArrayList<IRefreshListener>(m_linkedViews.keySet()).iterator();
				while( it.hasNext() )
				{
					try
					{
						it.next().linkedRefresh( updatedGTO );
					}
					catch( Throwable e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch( Throwable e )
		{
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		if ( input != null && input instanceof GroupTreeObject)
		{
			m_trees.put(this, (GroupTreeObject)input);
			notifyRefreshListeners();
		}
	}

	@Override
	public void refresh(Object element, boolean updateLabels) {
		// Redraw stays off during the refresh and the listener calls, so the tree is repainted
		// once at the end.
		getTree().setRedraw( false );
		try
		{
			super.refresh(element, updateLabels);
			notifyRefreshListeners();
		}
		finally
		{
			// Any exception from re-enabling redraw is swallowed so it cannot replace an exception
			// thrown by the refresh itself.
			try{ getTree().setRedraw( true ); } catch( Throwable e ){}
		}
	}

	@Override
	protected void handleDispose(DisposeEvent event) {
		// Removed before the base dispose handling so the static map does not keep the disposed
		// viewer reachable.
		m_trees.remove(this);
		super.handleDispose(event);
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		super.setSelection(selection, reveal);
	}
}
