/*
 * A draw2d connection figure drawn as one segment between the reference points of its source and
 * target anchors. The two-point pointlist is overwritten on every paint. validate recomputes the
 * bounds as the box spanning both reference points, and the anchor getters and setters mark the
 * figure invalid so the next validate recomputes it. Geometry always comes from the anchors;
 * setPoints stores nothing and the line width stays 1. Hit testing checks the pointlist's bounding
 * box first, then runs a finer polyline test.
 */
package com.britevio.boom.gui.graph;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

public class GConnection extends Polyline implements Connection {

	private final static Rectangle RECTANGLE_EMPTY = new Rectangle(1,1,1,1);
	
	/**
	 * Both anchors are dereferenced by paint and validate. Until they are set, paint draws
	 * nothing, because the RuntimeException is caught, and validate leaves the figure invalid.
	 */
	ConnectionAnchor source = null;
	ConnectionAnchor target = null;
	IFigure parent = null;
	/**
	 * Index 0 is the source end and index 1 the target end; the (0,0) and (100,100) values are
	 * placeholders replaced on the first paint.
	 */
	PointList  pointlist= new PointList(2);
	int width=1;
	/**
	 * Set only when the parent's own parent is a ScalableFreeformLayeredPane, otherwise null.
	 */
	ScalableFreeformLayeredPane scp=null;
	
	/**
	 * parentF must be non-null, because its parent is read right away.
	 */
	public GConnection(IFigure parentF) 
	{
		super();
		setLayoutManager(new DelegatingLayout());
			
		pointlist.addPoint(new Point(0,0));
		pointlist.addPoint(new Point(100,100));	
		bounds = new Rectangle(0,0,100, 100);
			
		parent = parentF;
		Object parentOfZestLayer = parent.getParent();
		if(parentOfZestLayer instanceof ScalableFreeformLayeredPane)
			{
			this.scp = (ScalableFreeformLayeredPane)parentOfZestLayer;	
			this.scp.getScale();
			}
	}

	/**
	 * Starts as the NULL router, so getRoutingConstraint and setRoutingConstraint delegate to it
	 * unless another router is set.
	 */
	ConnectionRouter connectionRouter = ConnectionRouter.NULL;
	
	public ConnectionRouter getConnectionRouter() 
	{
		return connectionRouter;
	}

	public PointList getPoints() 
	{					
		return pointlist;
	}

	public Object getRoutingConstraint() 
	{
		if(getConnectionRouter() != null)
			{
			return getConnectionRouter().getConstraint(this);
			}
		return null;
	}

	/**
	 * Reading an anchor also marks the figure invalid, so any caller of these getters triggers a
	 * bounds recomputation on the next validate.
	 */
	public ConnectionAnchor getSourceAnchor() 
	{
		invalidate();
		return source;
	}

	public ConnectionAnchor getTargetAnchor() 
	{
		invalidate();
		return target;
	}

	public void setConnectionRouter(ConnectionRouter router) 
	{
		connectionRouter = router;
	}

	/**
	 * The given list is not copied; the drawn points still come from the anchors in paint.
	 */
	public void setPoints(PointList points) 
	{
		invalidate();
	}

	public void setRoutingConstraint(Object routingConstraint) 
	{
		if(connectionRouter != null)
			{
			connectionRouter.setConstraint(this, routingConstraint);
			}	
		revalidate();
	}

	public void setSourceAnchor(ConnectionAnchor anchor) 
	{
		source = anchor;
		invalidate();
	}

	public void setTargetAnchor(ConnectionAnchor anchor) 
	{
		target = anchor;
		invalidate();
	}


	public IFigure getParent() 
	{
		return parent;
	}

	/**
	 * getParent returns this field, so it must track the figure hierarchy for coordinate
	 * translation to work.
	 */
	public void setParent(IFigure parent) 
	{
		this.parent = parent;
	}

	protected void fillShape(Graphics g)
	{
		super.fillShape(g);
	}
    
	/**
	 * Invalidates first so the next validate recomputes the bounds, then repaints the current
	 * bounds.
	 */
	public void repaint() 
	{
		invalidate();
		repaint(getBounds());
	}
	
	

	public void erase() 
	{
		super.erase();
	}
	
	public void paint(Graphics graphics)
	{	
		graphics.pushState();
		try
		{
			Point referencePoint = null;
			
			// line runs from the bottom of the source to the top of the target
			referencePoint=source.getReferencePoint();
			// Half the owner's height moves the point from the anchor's reference point to its
			// edge. For example, a source 20 high moves the start down 10, and a target 30 high
			// moves the end up 15.
			int delta =  source.getOwner().getSize().height/2;
			Point fin = (referencePoint);
			fin.y=referencePoint.y+ delta;
			
			pointlist.setPoint(referencePoint, 0);	

			referencePoint=target.getReferencePoint();
			delta =  target.getOwner().getSize().height/2;
			fin = referencePoint;
			fin.y=referencePoint.y-delta;
			pointlist.setPoint(referencePoint, 1);		
			
			// Converts the absolute anchor points into this figure's coordinate space before
			// drawing.
			translateToRelative(pointlist);
			
			graphics.setForegroundColor(getForegroundColor());
			// With only two points the polygon reduces to the single source-to-target segment.
			graphics.drawPolygon(pointlist);
		}
		catch(RuntimeException t)
		{
			
		}
		
		// This runs after the catch, so the graphics state is restored even when drawing throws a
		// RuntimeException.
		graphics.popState();
	}

	/**
	 * Registers with the update manager so validate runs on the next update cycle.
	 */
	public void revalidate() 
	{
		invalidate();
		getUpdateManager().addInvalidFigure(this);
	}
	
	public void invalidate()
	{
		setValid(false);
	}
	
	public void validate()
	{
		if (isValid())
			return;

		
		
		try
		{
			// Component-wise minimum and maximum of the two reference points. Example: source
			// (10,50) and target (40,20) give location (10,20), width 31 and height 31.
			Point anchorLocation = Point.min(source.getReferencePoint(), target.getReferencePoint());
			Point anchorLocation2 = Point.max(source.getReferencePoint(), target.getReferencePoint());
			
			bounds.setLocation(anchorLocation);
			bounds.height = anchorLocation2.y - anchorLocation.y + 1;
			bounds.width = anchorLocation2.x - anchorLocation.x + 1;
			
			translateToRelative(bounds);
			
			// Marked valid only after the bounds succeed; if an anchor is missing the figure stays
			// invalid, so the next validate tries again.
			setValid(true);
			repaint();
		}
		catch(Throwable t)
		{
			
		}
	}
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.Shape#getBounds()
	 */
	public Rectangle getBounds() 
	{		
		return bounds;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.IFigure#setBounds(org.eclipse.draw2d.geometry.Rectangle)
	 */
	public void setBounds(Rectangle rect)
	{
		super.setBounds(rect);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.IFigure#layout()
	 */
	protected void layout() 
	{
		super.layout();
	}

	// Styles 
	
	public void setLineWidth(int w)
	{		
		return;
	}

	public int getLineWidth()
	{
		return width;
	}

	public void setSize(int w, int h) 
	{		
		Rectangle bounds = getBounds();
		// Returns early when the size is unchanged, so setBounds is not called.
		if((bounds.width == w) && (bounds.height==h))
		{
			return;
		}
		
		Rectangle r = new Rectangle(getBounds());
			
		r.setSize(w, h);
		this.setBounds(r);
		
	}

	public void setLocation(Point p) 
	{		
		if (getLocation().equals(p))
			return;
		Rectangle r = new Rectangle(getBounds());
		r.setLocation(p);
		setBounds(r);
	}

	
	/**
	 * False means the coordinates of child figures are not relative to this figure's bounds.
	 */
	protected boolean useLocalCoordinates() 
	{
		return false;
	}
	
	public boolean containsPoint(int x, int y)
	{
		boolean contains = false;
		// Cheap bounding-box test first; the precise polyline test runs only on a hit.
		contains = pointlist.getBounds().contains(x,y);		
		if(contains)
			{
			// Tolerance is width+2, which is 3 while width stays 1; the point is shifted by one
			// pixel on each axis.
			contains = Geometry.polylineContainsPoint(pointlist, x-1, y-1, width+2);
			}
		
		return contains;
	}
}
