/*
 * A Zest graph widget that defers layout until the control is visible. applyLayout checks
 * visibility on the UI thread and either lays out at once or queues a listener that runs on the
 * next paint. applyLayoutInternal hands all node layout entities and the viewport size to the
 * layout algorithm synchronously, then forces an immediate display update. find looks up the
 * GraphNode whose data equals a given Node.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.zest.layouts.InvalidLayoutConfiguration;
import org.eclipse.zest.layouts.LayoutEntity;

public class Graph extends org.eclipse.zest.core.widgets.Graph 
{
	
	 
	/**
	 * Queued deferred layouts; the paint listener runs only the first entry and then clears them
	 * all, so repeated calls before a paint lead to one layout.
	 */
	private List revealListeners = null;
		
	public Graph(Composite parent, int style) 
	{
		super(parent, style, new LWS());
		revealListeners = new ArrayList(1);        
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) 
            {
                if (!revealListeners.isEmpty()) {
                   MyRunnable revealListener = (MyRunnable)revealListeners.get(0);                    
                   revealListener.revealed(Graph.this);                             
                   revealListeners.clear();
                    }
                    
            }
        });
	}

	public void applyLayout()
	{
	        addRevealListener();
	}
	
	public void applyLayoutInternal()
	{
		// Example: an 800×600 viewport becomes 790×590 unless preferredSize supplies a
		// non-negative width or height, which then replaces that dimension.
		Dimension d = getViewport().getSize();
		d.width -= 10;
		d.height -= 10;
		if(preferredSize.width >= 0)
		{
			d.width = preferredSize.width;
		}
		if (preferredSize.height >= 0)
		{
			d.height = preferredSize.height;
		}
		// An empty size, for example a viewport of 10×10 or smaller, skips the layout entirely.
		if (d.isEmpty())
			return;
		
		LayoutEntity[] arr = this.getNodesToLayout(this.getNodes());
		try 
		{
			System.currentTimeMillis();
			// Runs synchronously with no relationships and origin (0,0).
			getLayoutAlgorithm().applyLayout(arr, null, 0, 0, d.width, d.height, false, false);
			getLightweightSystem().getUpdateManager().performUpdate();
		} 
		catch (InvalidLayoutConfiguration e) 
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Collects the layout entities of all nodes of the given map.
     */
    protected LayoutEntity[] getNodesToLayout(Map nodes)
    {
        // The map's keys must be GraphNodes; any other key fails the cast.
        LinkedList nodeList = new LinkedList();
        for(Iterator i = nodes.keySet().iterator(); i.hasNext();)
        {
        	Object o = i.next(); 
            GraphNode next = (GraphNode)o;
            nodeList.add(next.getLayoutEntity());
        }
        
        return (LayoutEntity[])nodeList.toArray(new LayoutEntity[0]);
    }
    
    public GraphNode find(Node node)
    {
  	   // Linear scan over all nodes; returns null when nothing matches. node must be non-null
  	   // because equals is called on it.
  	   for (Iterator it = getNodes().keySet().iterator();it.hasNext();)
  	   	{
  		   GraphNode gn=(GraphNode)it.next();
  		   Object o = gn.getData();
  		   if(o instanceof Node)
  		   	{
  			 if(node.equals((Node)o))
  			 	{
  				 return gn;  				 
  			 	}
  		   }
  		
  	   	}
  	   return null;
    }
     
    private void addRevealListener() 
    {
        MyRunnable myRunnable = new MyRunnable() {
            boolean isVisible;

            public boolean isVisible() {
                return isVisible;
            }
            public void run() {
                isVisible = Graph.this.isVisible();
            }

            public void revealed(Control c) 
            {                
            	applyLayoutInternal();               
            }
        };
        
        // syncExec runs run on the display thread and blocks, so the visibility read right after
        // reflects the widget's state.
        Display.getDefault().syncExec(myRunnable);   
        
        // lay out now if visible, otherwise on the next paint
        if (myRunnable.isVisible()) {
            myRunnable.revealed(this);
        } else {
            revealListeners.add(myRunnable);
        }
    }
    
    interface MyRunnable extends Runnable {
        public boolean isVisible();

        public void revealed(Control c);
}
}
