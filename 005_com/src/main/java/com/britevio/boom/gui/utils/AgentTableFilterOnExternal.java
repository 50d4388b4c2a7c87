package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.gui.views.AgentOverviewTab;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter to be used with an Agent viewer.
 */
public class AgentTableFilterOnExternal
extends ViewerFilter
{
    
    public String m_filterName = null;
    public boolean m_display = false;
    
    
    /**
     *  Class constructor.
     *  @param filterName The filter type.
     *  @param display The value of the filter type.
     */
    public AgentTableFilterOnExternal( String filterName, boolean display )
    {
        m_filterName = filterName;
        m_display = display;
    }
    
    
    /**
     * Listener method for filtering the viewer.
     * @param viewer The viewer to be filtered.
     * @param parentElement Object that contains the element.
     * @param agentCard Agent element to be filtered.
     * @return Returns true if the element must be visible, false if otherwise.
     */
    @Override
    public boolean select( Viewer viewer, Object parentElement, Object agentCard )
    {
        AgentCard ac = (AgentCard) agentCard;
        if ( ac == null ) return false;
        
        // Only the kind named by m_filterName is affected; the other kind always shows. E.g.
        // (DISPLAY_EXTERNAL_NODES, false) hides just external agents. An unknown name shows all.
        boolean isVisible = true;
        
        // m_filterName must be non-null.
        if ( m_filterName.equals( AgentOverviewTab.DISPLAY_NORMAL_NODES ) && ac.isExternal() == false )
        {
            isVisible = m_display;
        }
        else if ( m_filterName.equals( AgentOverviewTab.DISPLAY_EXTERNAL_NODES ) && ac.isExternal() == true )
        {
            isVisible = m_display;
        }
        
        return isVisible;
    }
    
}
