package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.AgentCard;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter to be used with the Agent viewer tree.
 */
public class AgentTreeFilter
extends ViewerFilter
{

    String          m_text          = null;
    Pattern         m_pattern       = null;
    List<String>    m_textList      = null;

    /**
     * Each accepted leaf is appended on every call to select, so a leaf filtered twice is listed
     * twice.
     */
    List<GroupTreeObjectLast> m_elements = null;
    /**
     * Folders found to be top-level or to hold a match; values are placeholders and weak keys drop
     * unreferenced folders.
     */
    WeakHashMap<GroupTreeObject,Object> m_cache = new WeakHashMap<GroupTreeObject,Object>();


    /**
     *  Class constructor.
     *  @param text Text to be used as a filter; '*' acts as a wildcard.
     */
    public AgentTreeFilter( String text )
    {
        m_elements = new ArrayList<GroupTreeObjectLast>();

        // Null or empty text leaves every criterion null, so select accepts all elements.
        if ( text != null && text.length() > 0 )
        {
            m_text = text.toLowerCase();
            if ( m_text.contains("*") )
            {
                try
                {
                    // Only '*' is translated, e.g. "db*" becomes "db.*"; if compiling fails, plain
                    // substring matching on the text is used.
                    m_pattern = Pattern.compile( m_text.replace("*", ".*") );
                }
                catch ( Throwable e ) {}
            }
        }
    }
    
    
    /**
     *  Class constructor.
     *  @param textList Texts to be used as filters.
     */
    public AgentTreeFilter( List<String> textList )
    {
        m_elements = new ArrayList<GroupTreeObjectLast>();

        // A null list sets no criterion and shows everything; an empty list hides every agent.
        if ( textList != null )
        {
            m_textList = new ArrayList<String>( textList );
            for ( String filter : textList )
            {
                m_textList.add( filter.toLowerCase() );
            }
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
        // With no criterion, nothing is recorded in m_elements or m_cache.
        if ( m_pattern == null && m_text == null && m_textList == null )
        {
            return true;
        }

        if ( element instanceof GroupTreeObjectLast )
        {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
            Object obj = gtol.getTreeObject().getObject();
            if ( obj != null && obj instanceof AgentCard )
            {
                AgentCard ac = (AgentCard) obj;
                
                StringBuffer sb = new StringBuffer();
                String label = ac.getLabel();
                String host = ac.getAgentHost();
                String ip = ac.getAgentIP();

                if ( label != null && label.length() > 0 )
                {
                    sb.append( label );
                }
                else if ( host != null && host.length() > 0 && ! host.equals(ip) )
                {
                    sb.append( host );
                }
                sb.append(" (").append(ip).append(")");
                
                String agentLabel = sb.toString();

                // A pattern takes precedence over single text, and single text over the list.
                if ( m_pattern != null )
                {
                    // using regex to filter
                    Matcher m = m_pattern.matcher( agentLabel.toLowerCase() );
                    if ( m.find() )
                    {
                        m_elements.add( (GroupTreeObjectLast) element );
                        return true;
                    }
                }
                else if ( m_text != null )
                {
                    // using only one filter
                    if ( agentLabel.toLowerCase().contains( m_text ) )
                    {
                        m_elements.add( (GroupTreeObjectLast) element );
                        return true;
                    }
                }
                else if ( m_textList != null )
                {
                    // using a list of filters
                    for ( int i = 0; i < m_textList.size(); i++ )
                    {
                        String agtName = m_textList.get( i );
                        if ( agentLabel.toLowerCase().contains( agtName ) )
                        {
                            m_elements.add( (GroupTreeObjectLast) element );
                            return true;
                        }
                    }
                    return false;
                }
            }
            // While a filter is active, leaves whose payload is not an AgentCard are hidden.
            return false;
        }

        // optimize search for already known tree folders.
        if ( m_cache.containsKey( element ) )
        {
            return true;
        }

        // Anything that is not a leaf is cast as a folder; one whose parent is named "root" always
        // shows, even if empty.
        GroupTreeObject gto = (GroupTreeObject) element;

        // GroupTreeObject is a folder.

        if ( gto.getParent() != null && gto.getParent().getName().equals("root") )
        {
            // Top-level folder found.
            m_cache.put( gto, "" );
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
                m_cache.put( gto, "" );
                return true;
            }
        }

        return false;
    }


    /**
     * Return filtered agents from tree.
     * @return List of filtered agents.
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
