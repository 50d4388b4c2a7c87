/*
 * Feeds a JFace tree viewer from GroupTreeObject nodes: the input's children are the top-level
 * elements, and children, parents and the has-children flag are read straight from the node.
 */
package com.britevio.boom.gui.policies;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ViewContentProvider implements IStructuredContentProvider,
										ITreeContentProvider
{
	/**
	 * Returns null for any element that is not a tree object, meaning no known parent.
	 */
	public Object getParent(Object element)
	{
		Object obj = new Object();
		if (element instanceof GroupTreeObjectLast)
		{
			obj = ((GroupTreeObjectLast)element).getParent();
		}
		else if (element instanceof GroupTreeObject)
		{
			obj = ((GroupTreeObject)element).getParent();
		}
		else
		{
			obj = null;
		}
		return obj;
	}

	public Object[] getElements(Object obj)
	{
		return this.getChildren(obj);
	}

	/**
	 * Elements that are not GroupTreeObject give null rather than an empty array, and getElements
	 * passes this on for the input.
	 */
	public Object[] getChildren(Object element)
	{
		Object[] objList = null;

		if (element instanceof GroupTreeObject)
		{
			objList = ((GroupTreeObject) element).getElements().toArray();
		}

		return objList;
	}

	public boolean hasChildren(Object element)
	{

		boolean b = false;

		if (element instanceof GroupTreeObject)
		{
			b = ((GroupTreeObject) element).hasElements();
		}

		return b;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

	public void dispose()
	{
	}

}
