package com.britevio.boom.gui.policies;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AssignmentTreeContentProvider implements
		IStructuredContentProvider, ITreeContentProvider {

	/**
	 * The parent is the object that was the source of the GroupTreeObject
	 * child element
	 */
	public Object getParent(Object element) {

		Object obj = new Object();
		// GroupTreeObjectLast is checked first, so its own getParent is used. Any other element
		// reports null, which the viewer reads as having no parent.
		if (element instanceof GroupTreeObjectLast)
			obj = ((GroupTreeObjectLast) element).getParent();
		else if (element instanceof GroupTreeObject)
			obj = ((GroupTreeObject) element).getParent();
		else
			obj = null;

		return obj;
	}

	/**
	 * The elements of the given group will be returned, null for any other
	 * element
	 * 
	 * @param parentElement
	 *            the parent to query for child elements
	 */
	public Object[] getChildren(Object parentElement) {
		Object[] objList = (Object[]) null;

		// Only groups have children. Any other element gets null, not an empty array.
		if (parentElement instanceof GroupTreeObject) {
			objList = ((GroupTreeObject) parentElement).getElements().toArray();
		}
		return objList;
	}

	/**
	 * A list of GroupTreeObjects will be returned by getChildren method
	 * 
	 * @param inputElement
	 *            the input element
	 * @return a list of child elements, typically GroupTreeObjects
	 */
	public Object[] getElements(Object inputElement) {

		// The input element is treated as the root group, so the top rows are its children. An
		// input that is not a group yields null.
		return getChildren(inputElement);
	}

	/**
	 * Tells whether a GroupTreeObject has child elements
	 * 
	 * @param element
	 *            the element
	 * @return Boolean
	 */
	public boolean hasChildren(Object element) {

		boolean b = false;

		// This must agree with getChildren: a non-group element is always a leaf.
		if (element instanceof GroupTreeObject) {
			b = ((GroupTreeObject) element).hasElements();
		}
		return b;
	}

	public void dispose() {
		return;
	}

	/**
	 * @param viewer
	 *            strutured viewer
	 * @param oldInput
	 *            the old input
	 * @param newInput
	 *            the new input
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		return;
	}
}
