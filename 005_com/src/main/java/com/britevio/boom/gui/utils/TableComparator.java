/*
 * Orders table viewer rows by the text in the table's current sort column, ignoring case, and
 * reverses the order when the sort direction is SWT.DOWN. A row's text comes from the column index
 * of a String array or a List, or else from the viewer's table label provider.
 */
package com.britevio.boom.gui.utils;

import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class TableComparator extends ViewerComparator
{
	Table m_table = null;
	
	public TableComparator( Table table )
	{
		m_table = table;
	}
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) 
	{
		if ( e1 == null || e2 == null )
			return 0;
		
		// Without a sort column every pair compares as equal.
		TableColumn sortColumn = m_table.getSortColumn();
		if ( sortColumn == null )
			return 0;
		// get selected column based on sorted column
		int pos = 0;
		// Finds the index of the sort column by walking the columns in table order.
		for (TableColumn tc : m_table.getColumns()) 
		{
			if ( tc.equals( sortColumn ) ) 
				break;
			pos++;
		}
		
		String str1 = null, str2 = null;
		ITableLabelProvider pr = null;
		
		// If the viewer is not a TableViewer or its provider is not an ITableLabelProvider, pr
		// stays null and only array and list rows yield text.
		try{pr = (ITableLabelProvider)((TableViewer)viewer).getLabelProvider();}catch(Throwable e){}
		
		if (e1 instanceof String[])
			str1 = ((String[])e1)[pos];
		else if (e1 instanceof List<?>)
			str1 = new StringBuilder().append(((List<?>)e1).get( pos )).toString();
		else if ( pr != null )
			str1 = pr.getColumnText(e1, pos);
		
		if (e2 instanceof String[])
			str2 = ((String[])e2)[pos];
		else if (e2 instanceof List<?>)
			str2 = new StringBuilder().append(((List<?>)e2).get( pos )).toString();
		else if ( pr != null )
			str2 = pr.getColumnText(e2, pos);
		
		// A row with no text for the column compares as equal to any other.
		if ( str1 == null || str2 == null )
			return 0;
		
		int result = str1.compareToIgnoreCase( str2 );
		
		if ( m_table.getSortDirection() == SWT.DOWN )
			result *= -1;
		
		return result;
	}

}
