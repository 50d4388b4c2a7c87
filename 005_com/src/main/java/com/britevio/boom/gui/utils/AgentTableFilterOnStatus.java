package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.gui.views.AgentOverviewTableProvider;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter to be used with an Agent viewer.
 */
public class AgentTableFilterOnStatus
extends ViewerFilter
{
    
    /**
     * Exactly one mode applies per filter instance.
     */
    public static final int ALL = 0;
    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;
    public static final int DISABLED = 3;
    public static final int MAINTENANCED = 4;
    public static final int NOTAPPROVED = 5;
    public static final int FIREWALLED = 6;
    public static final int NOT_FIREWALLED = 7;
    
    public int m_mode = ALL;
    
    
    /**
     *  Class constructor.
     *  @param status The status of an agent: see constants defined above.
     */
    public AgentTableFilterOnStatus( int status )
    {
        m_mode = status;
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
        AgentCard ac = (AgentCard) element;
        // A null element is hidden.
        if ( ac == null ) return false;
        
        boolean isVisible = false;
        
        switch ( m_mode )
        {
            case ALL:
            {
                isVisible = true;
                break;
            }
            
            case ONLINE:
            {
                // ONLINE, OFFLINE, FIREWALLED and NOT_FIREWALLED show only approved agents;
                // unapproved agents appear under NOTAPPROVED and ALL, and under DISABLED or
                // MAINTENANCED, which don't check approval.
                isVisible = AgentOverviewTableProvider.isAgentOnline( ac ) && ac.isApproved();
                break;
            }
            
            case OFFLINE:
            {
                isVisible = ! AgentOverviewTableProvider.isAgentOnline( ac ) && ac.isApproved();
                break;
            }
            
            case DISABLED:
            {
                isVisible = ac.isDisabled();
                break;
            }
            
            case MAINTENANCED:
            {
                isVisible = ac.getAgentOutage();
                break;
            }
            
            case NOTAPPROVED:
            {
                isVisible = ! ac.isApproved();
                break;
            }
            
            case FIREWALLED:
            {
                isVisible = ac.isFirewalled() && ac.isApproved();
                break;
            }
            
            case NOT_FIREWALLED:
            {
                isVisible = ! ac.isFirewalled() && ac.isApproved();
                break;
            }
            
            // An unknown mode shows every agent, like ALL.
            default:
            {
                isVisible = true;
            }
        }
        
        return isVisible;
    }
    
}
