/*
 * Filters tree elements against one search text or a list of search texts: leaf
 * GroupTreeObjectLast elements by their tree object's comparable name, folders by their name, as
 * allowed by the search type. A folder passes if its parent is named "root", if its own name
 * matches, or if any descendant passes, found by calling select recursively. Each folder that
 * passes is stored in a weak map that both answers later calls for that folder at once and is
 * returned by getFilteredFolders.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class TreeFilter extends ViewerFilter
{
	private String m_text = null;
	private List<String> m_textList = null;
	/**
	 * Used as a set of folders that passed; weak keys let folders no longer referenced elsewhere
	 * drop out.
	 */
	WeakHashMap<GroupTreeObject, Object> m_folders = new WeakHashMap<GroupTreeObject, Object>();
	public static String SEARCH_ALL = "SEARCH_ALL";
	public static String SEARCH_GTO = "SEARCH_GTO";
	public static String SEARCH_GTOL = "SEARCH_GTOL";
	private String m_type = SEARCH_ALL;
	
	public TreeFilter( final String text, String type )
	{
		// The single text is lower-cased once; a null or empty text leaves m_text null, and with
		// no list every element then passes.
		if ( text != null && text.length() > 0 ) m_text = text.toLowerCase();
		m_type = type;
	}
	
	public TreeFilter( final List<String> textList, String type )
	{
		// List entries are not lower-cased but are compared with lower-cased names, so only
		// lower-case entries can match.
		if ( textList != null ) m_textList = textList;
		m_type = type;
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) 
	{
        if ( m_text == null && m_textList == null )	return true;

		if (element instanceof GroupTreeObjectLast)
        {
        	// With SEARCH_GTO only folders are searched, so every leaf is rejected.
        	if ( m_type.equals(SEARCH_GTOL) || m_type.equals(SEARCH_ALL) )
        	{
            	GroupTreeObjectLast gtol = (GroupTreeObjectLast)element;
            	ITreeObject ito = gtol.getTreeObject();
            	if ( ito != null )
            	{
            		if ( m_text != null )
            		{
                        if ( ito.getComparableName().toLowerCase().contains( m_text ) )
                		{
                			return true;
                		}
            		}
            		else if ( m_textList != null )
            		{
            			for ( int i = 0; i < m_textList.size(); i++ )
            			{
                			String name = m_textList.get( i );
                            if ( ito.getComparableName().toLowerCase().contains( name ) )
                    		{
                    			return true;
                    		}
            			}
            			return false;
            		}
            	}
        	}
        	return false;
        }
		else
		{
			// A folder that passed once keeps passing for this filter, since nothing here removes
			// entries from the map.
			if ( m_folders.containsKey( element ) )
				return true;
			
			// Any element that is not a leaf must be a GroupTreeObject, otherwise this cast
			// throws.
			GroupTreeObject gto = (GroupTreeObject)element;
			
			// Folders directly under the folder named "root" always pass, so top-level folders
			// stay visible.
			if ( gto.getParent() != null && gto.getParent().getName().equals( "root" ) )
			{
	    		m_folders.put( gto, "" );
	        	return true;
			}
			
			if ( m_type.equals(SEARCH_GTO) || m_type.equals(SEARCH_ALL) )
	    	{
	    		if ( m_text != null )
	    		{
	        		if ( gto.getName().toLowerCase().contains( m_text ) )
	        		{
	            		m_folders.put( gto, "" );
	                	return true;
	        		}
	    		}
	    		else if ( m_textList != null )
	    		{
	    			for ( int i = 0; i < m_textList.size(); i++ )
	    			{
	        			String agtName = m_textList.get( i );
	            		if ( gto.getName().toLowerCase().contains( agtName ) )
	            		{
	                		m_folders.put( gto, "" );
	                    	return true;
	            		}
	    			}
	    		}
	    	}
			
			// Example: searching "db" where folder "servers" holds a leaf named "db01": the leaf
			// passes, so "servers" is stored and passes too; the loop stops at the first child
			// that passes.
			Iterator<GroupTreeObject> it = gto.getElements().iterator(); 
			GroupTreeObject child;
			boolean hasChildMatched = false;
			
			while( it.hasNext() )
			{
				child = it.next();
				hasChildMatched = select( viewer, gto, child );
				if ( hasChildMatched )
				{
		    		m_folders.put( gto, "" );
		        	return true;
				}
			}
			return false;
		}
	}

	public Collection<GroupTreeObject> getFilteredFolders()
	{
		// Returns the weak map's key set view, which reflects folders added later and entries
		// dropped by garbage collection.
		return m_folders.keySet();
	}

}
