/*
 * Lets the viewer treat two GroupTreeObjects with equal paths as the same element; any other pair
 * is never equal, and hash codes come from each element's own hashCode.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.IElementComparer;

public class TreeElementComparer implements IElementComparer 
{

	@Override
	public boolean equals( Object a, Object b )
	{
		if ( (a instanceof GroupTreeObject) && (b instanceof GroupTreeObject) )
		{
			GroupTreeObject aT = (GroupTreeObject)a;
			GroupTreeObject bT = (GroupTreeObject)b;
			return aT.getPath().equals( bT.getPath() );
		}
		return false;
	}

	@Override
	public int hashCode(Object element)
	{
		return element.hashCode();
	}

}
