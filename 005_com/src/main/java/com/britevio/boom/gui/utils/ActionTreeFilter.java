package com.britevio.boom.gui.utils;

import com.britevio.shared.Action;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter to be used with the Action viewer tree.
 */
public class ActionTreeFilter
extends ViewerFilter
{

    /**
     * Each leaf accepted by select is appended here on every call, so a leaf the viewer filters
     * twice is listed twice.
     */
    List<GroupTreeObjectLast> m_elements = null;
    /**
     * Folders found to be top-level or to hold a match; the values are unused placeholders, and
     * weak keys drop folders that are no longer referenced.
     */
    WeakHashMap<GroupTreeObject,Object> m_cache = new WeakHashMap<GroupTreeObject,Object>();
    
    public static String DISPLAY_AGENT_ACTIONS = "DISPLAY_AGENT_ACTIONS";
    public static String DISPLAY_SERVER_ACTIONS = "DISPLAY_SERVER_ACTIONS";
    public static String DISPLAY_ALL_ACTIONS = "DISPLAY_ALL_ACTIONS";
    
    private String m_type = DISPLAY_ALL_ACTIONS;
    
    
    /**
     *  Class constructor.
     *  @param type Type of actions to display (one of the DISPLAY_* constants).
     */
    public ActionTreeFilter(String type)
    {
    	m_elements = new ArrayList<GroupTreeObjectLast>();
    	
        // A null or empty type keeps DISPLAY_ALL_ACTIONS.
        if ( type != null && type.length() > 0 )
        {
            m_type = type;
        }
    }
    
    
    /**
     * Listener method for filtering the viewer.
     * @param viewer The viewer to be filtered.
     * @param parentElement Object that contains the tree element.
     * @param element Tree element to be filtered.
     * @return Returns true if the element must be visible, false if otherwise.
     */
    @Override
    public boolean select( Viewer viewer, Object parentElement, Object element )
    {
    	if ( element instanceof GroupTreeObjectLast )
    	{
    		GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
    		
    		// If the payload can't be read or isn't an Action, the leaf counts as an agent action.
    		boolean isServerAction = false;
    		try
    		{
    			Object o = gtol.getTreeObject().getObject();
    			if ( o != null && o instanceof Action )
    			{
    				isServerAction = ((Action) o).m_serverAction;
    			}
    		}
    		catch ( Throwable e ) {}
    		
			// Agent mode shows non-server actions and server mode shows server actions; any other
			// type string shows every action.
			if ( DISPLAY_AGENT_ACTIONS.equals( m_type ) )
			{
				if ( ! isServerAction )
				{
					m_elements.add( (GroupTreeObjectLast) element );
					return true;
				}
			}
			else if ( ! DISPLAY_SERVER_ACTIONS.equals( m_type ) )
			{
				m_elements.add( (GroupTreeObjectLast) element );
				return true;
			}
			else if ( isServerAction )
			{
				m_elements.add( (GroupTreeObjectLast) element );
				return true;
			}
			
    		return false;
        }
    	
        // optimize search for already known tree folders.
        if ( m_cache.containsKey( element ) )
        {
            return true;
        }
        
        // Anything that is not a leaf is cast as a folder. A folder whose parent is named "root"
        // always shows, even when it is empty.
        GroupTreeObject gto = (GroupTreeObject) element;
        
        // GroupTreeObject is a folder.
        
        if ( gto.getParent() != null && gto.getParent().getName().equals( "root" ) )
        {
            // Top-level folder found.
            m_cache.put(gto, "");
            return true;
        }
        
        // a top-level folder has not been found yet, search in children.
        Iterator<GroupTreeObject> it = gto.getElements().iterator();
        while ( it.hasNext() )
        {
            GroupTreeObject child = it.next();
            // Recursion stops at the first matching child; the viewer still calls select on each
            // child itself.
            if ( select( viewer, gto, child ) )
            {
                // a child of this folder matched.
                m_cache.put(gto, "");
                return true;
            }
        }
        
        return false;
    	
    }

    
    /**
	 * Return filtered elements from tree.
	 * @return List of filtered elements.
	 */
	public List<GroupTreeObjectLast> getFilteredElements()
	{
		return m_elements;
	}
	
	
	/**
	 * Return filtered folders from tree.
	 * @return Collection of filtered folders.
	 */
	public Collection<GroupTreeObject> getFilteredFolders()
	{
		// Live key view of the weak map: entries can vanish when their folders are collected.
		return m_cache.keySet();
	}
    
}
