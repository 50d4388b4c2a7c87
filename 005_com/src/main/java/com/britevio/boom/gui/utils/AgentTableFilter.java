/*
 * Decides which agent rows of the overview table stay visible. It matches a lowercased search text
 * against up to five agent fields: name, IP, host, agent ID and related server. Each field is
 * checked only when its flag is set. Text containing '*' becomes a regular expression in which
 * each '*' turns into ".*"; any other text uses a plain substring test. A row shows as soon as any
 * enabled, non-null field matches.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.AgentCard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter to be used with the Agent viewer on the Overview table.
 */
public class AgentTableFilter
extends ViewerFilter
{
    
    private String m_searchText = null;
    private boolean m_byLabel = true;
    private boolean m_byIP = true;
    private boolean m_byHost = true;
    private boolean m_byAgentID = true;
    private boolean m_byBOOMServer = true;
    
    private Pattern m_pattern = null;
    
    
    /**
     *  Class constructor.
     *  @param text Text to be used as a filter.
     */
    public AgentTableFilter(String text, boolean byName, boolean byIP, boolean byHost, boolean byAgentID, boolean byBOOMServer)
    {
        // The text must not be null. Lowercasing it here, and each field at compare time, makes
        // matching case-insensitive.
        m_searchText = text.toLowerCase();
        if ( m_searchText.contains("*") )
        {
            try
            {
                // For example, "web*01" becomes "web.*01", which find() matches inside
                // "prod-web-host01". If compiling throws, m_pattern stays null and the substring
                // branch runs with '*' taken literally.
                m_pattern = Pattern.compile( m_searchText.replace("*", ".*") );
            }
            catch ( Throwable e ) {}
        }
        // The byName argument drives the label check, which compares against getComparableName().
        m_byLabel = byName;
        m_byIP = byIP;
        m_byHost = byHost;
        m_byAgentID = byAgentID;
        m_byBOOMServer = byBOOMServer;
    }
    
    
    /**
     * Listener method for filtering the viewer.
     * @param viewer The viewer to be filtered.
     * @param parentElement Object that contains the element.
     * @param element Agent element to be filtered.
     * @return Returns true if the element must be visible, false if otherwise.
     */
    @Override
    public boolean select( Viewer viewer, Object parentElement, Object element )
    {
        // A null element is hidden. An element that is not an AgentCard fails the cast before this
        // check.
        AgentCard ac = (AgentCard) element;
        if ( ac == null ) return false;
        
        boolean isVisible = false;
        
        // Each field check returns at its first match. If no field matches, control falls through
        // to return false.
        if ( m_pattern != null )
        {
            if ( m_byLabel && ac.getComparableName() != null )
            {
                Matcher m = m_pattern.matcher( ac.getComparableName().toLowerCase() );
                if ( m.find() )
                {
                    return true;
                }
            }
            if ( m_byIP && ac.getAgentIP() != null )
            {
                Matcher m = m_pattern.matcher( ac.getAgentIP().toLowerCase() );
                if ( m.find() )
                {
                    return true;
                }
            }
            if ( m_byHost && ac.getAgentHost() != null )
            {
                Matcher m = m_pattern.matcher( ac.getAgentHost().toLowerCase() );
                if ( m.find() )
                {
                    return true;
                }
            }
            if ( m_byAgentID && ac.getAgentID() != null )
            {
                Matcher m = m_pattern.matcher( ac.getAgentID().toLowerCase() );
                if ( m.find() )
                {
                    return true;
                }
            }
            if ( m_byBOOMServer && ac.getRelatedServer() != null )
            {
                Matcher m = m_pattern.matcher( ac.getRelatedServer().toLowerCase() );
                if ( m.find() )
                {
                    return true;
                }
            }
        }
        else if (
                 m_searchText != null
                 && m_searchText.length() > 0
                 && (
                     ( m_byLabel && ac.getComparableName() != null && ac.getComparableName().trim().toLowerCase().contains(m_searchText) ) ||
                     ( m_byIP && ac.getAgentIP() != null && ac.getAgentIP().toLowerCase().contains(m_searchText) ) ||
                     ( m_byHost && ac.getAgentHost() != null && ac.getAgentHost().toLowerCase().contains(m_searchText) ) ||
                     ( m_byAgentID && ac.getAgentID() != null && ac.getAgentID().toLowerCase().contains(m_searchText) ) ||
                     ( m_byBOOMServer && ac.getRelatedServer() != null && ac.getRelatedServer().toLowerCase().contains(m_searchText) )
                    )
                 )
        {
            isVisible = true;
        }
        
        return isVisible;
    }
    
}
