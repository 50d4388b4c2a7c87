/*
 * Feeds a JFace TreeViewer lazily from GroupTreeObject nodes. The viewer asks for child counts and
 * single children as rows become visible, and the provider answers from each node's element list.
 */
package com.britevio.boom.gui.policies;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class LazyViewContentProvider implements ILazyTreeContentProvider 
{
	TreeViewer m_tv;
	
	
	
	public LazyViewContentProvider(TreeViewer tv)
	{
		m_tv = tv;
	}
	
	
	public Object getParent(Object element) 
	{
		Object obj = null;

		if (element instanceof GroupTreeObject)
			obj = ((GroupTreeObject)element).getParent();

		return obj;
	}

	
	/**
	 * Calls setChildCount only when the node's list size differs from what the viewer reports;
	 * elements of other types are left alone.
	 */
	public void updateChildCount(Object element, int currentChildCount)
	{
		if (element instanceof GroupTreeObject) 
		{
			// Sub element
			int currentSize = ((GroupTreeObject) element).getElements().size();
			
			if (currentSize!=currentChildCount)
				m_tv.setChildCount(element, currentSize);
		}
	}

	
	
	/**
	 * GroupTreeObjectLast parents are skipped, and an out-of-range index or a failing replace is
	 * silently ignored. Passing -1 as the current count makes updateChildCount always push the
	 * child's real size.
	 */
	public void updateElement(Object parent, int index) 
	{
		if ((parent instanceof GroupTreeObject) && !( parent instanceof GroupTreeObjectLast) )
		{
			GroupTreeObject gto = (GroupTreeObject) parent;
			
			try
			{
				GroupTreeObject element = gto.getElements().get(index);
				m_tv.replace(parent, index, element);
				updateChildCount(element, -1);
			}
			catch(Throwable e){}
		}
	}

	
	public void dispose() 
	{
	}


	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
	{
	}

}
