/*
 * A viewer filter that, when active, keeps only the events contained in the event collection of
 * the IServiceStatus given at construction; when inactive it passes every element. The tree-path
 * variant of filter reuses the element variant with the path's last segment as the input. Equality
 * and hashing come from EventFilter, but equals also requires the other object to be a
 * GEventFilter.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.EventFilter;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.IServiceStatus;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

public class GEventFilter extends EventFilter
{
	IServiceStatus m_iss=null;
	
	
	
	public GEventFilter(IServiceStatus iss)
		{
		super();
		m_iss=iss;
		}
	
	
	/**
	 * Passes the filter settings to EventFilter; m_iss stays null with this constructor.
	 */
	private GEventFilter(String key, String value, String customTypes, boolean drop, int mode, TableViewer zoomtv, boolean local, int caseSensitive,	int suppress)
		{
		super( key, value, customTypes, drop, mode, zoomtv, local, caseSensitive, suppress);
		}
	
	
	private GEventFilter(String key, String value, String customTypes, boolean drop, int mode, TableViewer zoomtv, boolean local, int caseSensitive,	int suppress, boolean checkCustom)
		{
		super( key, value, customTypes, drop, mode, zoomtv, local, caseSensitive, suppress, checkCustom);
		}
	
	/**
	 * Rejects non-GEventFilter objects before the inherited comparison.
	 */
	public boolean equals(Object obj)
		{
		if(!(obj instanceof GEventFilter))
			{
			return false;
			}
		return super.equals(obj);		
		}
	
	public int hashCode()
		{
		return super.hashCode();
		}
	
	public Object[] filter(Viewer parent, Object inputElement, Object[] elements)
		{
		return super.filter(parent, inputElement, elements);	
		}
	
	public Object[] filter(Viewer parent, TreePath parentPath, Object[] elements)
		{
		return filter(parent, parentPath.getLastSegment(), elements);
		}
	
	public boolean select(Viewer viewer, Object parentElement, Object element)
		{		
	    if (!m_isActive)
		{
			return true;
		}	    
	    // Elements must be SEventFwd; any other type fails the cast. Membership uses the
	    // collection's contains, and so the events' own equality.
	    SEventFwd e = (SEventFwd)element;
		
	    boolean hasEvent = m_iss.getEvents().contains(e);	    
	    	    
		return hasEvent;
		}

	
	/**
	 * Label shown wherever the filter is listed.
	 */
	public String toString()
		{
		return "Service filter";
		}
	
	
}
