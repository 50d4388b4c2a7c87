/*
 * Orders tree elements by the path of each GroupTreeObject, ignoring case; any other element
 * counts as an empty path and sorts before every non-empty path.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class TreeComparator extends ViewerComparator
{

	@Override
	public int compare( Viewer viewer, Object e1, Object e2)
	{
		String str1 = "";
		String str2 = "";
		
		if (e1 != null && e1 instanceof GroupTreeObject )
			str1 = ((GroupTreeObject)e1).getPath();
		if ( e2 != null && e2 instanceof GroupTreeObject )
			str2 = ((GroupTreeObject)e2).getPath();
		
		return str1.compareToIgnoreCase( str2 );
	}

}
