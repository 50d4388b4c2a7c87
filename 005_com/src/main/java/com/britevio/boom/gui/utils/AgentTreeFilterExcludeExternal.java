package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.AgentCard;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A ViewerFilter hiding external agents in the Agent viewer tree.
 */
public class AgentTreeFilterExcludeExternal
extends ViewerFilter
{
    
    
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
        // Only leaves holding an external AgentCard are hidden. Folders always show, even when all
        // their agents are external, and leaves with other payloads show too.
        if ( element instanceof GroupTreeObjectLast )
        {
            GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
            // A leaf must have a tree object here, or this call throws.
            Object obj = gtol.getTreeObject().getObject();
            if ( obj != null && obj instanceof AgentCard )
            {
                AgentCard ac = (AgentCard) obj;
                if ( ac.isExternal() )
                {
                    return false;
                }
            }
        }
        
        return true;
    }

}
