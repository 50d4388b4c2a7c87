/*
 * A draw2d label for a GraphNode that sizes itself from the node's name and paints its own
 * content. For a Separator whose cube is in edit mode it draws a filled, outlined box. For other
 * Node data it draws an optional background, three status squares when status is available, an
 * icon (a folder image by default) and the name. Bounds are recomputed whenever the text or font
 * changes, and nothing is painted once the node is disposed.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.space.Node;
import com.britevio.shared.space.Separator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ScaledGraphics;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class GraphLabel extends Label
{
	private Color borderColor;
	private int borderWidth;
	private int arcWidth;
	/**
	 * Source of the data, colours and name; paint dereferences it directly, and getNode returns
	 * null when it is null or disposed.
	 */
	private GraphNode m_node;
	private boolean painting = false;
	
	public GraphLabel(GraphNode node)
	{
	this("", node);
	}

	/**
	 * Forwards an empty string and no icon; the size still comes from the node's name in
	 * adjustBoundsToFit.
	 */
	public GraphLabel(String text, GraphNode node)
	{
	this("", null, node);
	}

	public GraphLabel(Image i, GraphNode node)
	{
	this("",i, node);
	}

	public GraphLabel(String text, Image i, GraphNode node)
	{
		// Must be assigned before setText, because setText calls adjustBoundsToFit, which reads
		// the node's name.
		m_node=node;
		initLabel();
		setText(text);
		setIcon(i);
		adjustBoundsToFit();
	}

	protected void initLabel()
	{
		super.setFont(Display.getDefault().getSystemFont());
		this.borderColor = ColorConstants.black;
		borderWidth = 0;
		arcWidth = 8;
		setLayoutManager(new StackLayout());
		setBorder(new MarginBorder(1));
	}

	public void setFont(Font f)
	{
		super.setFont(f);
		adjustBoundsToFit();
	}
	
	/**
	 * Example: text extents 60×15 and a 16×16 icon expand to 80×16. Border width 0 counts as 1,
	 * adding 12×6 for a final 92×22 at the current location. Without a name or font the bounds
	 * stay unchanged.
	 */
	protected void adjustBoundsToFit()
	{
		Node node = getNode();
		String text = node != null ? node.getName() : null;
		int safeBorderWidth = borderWidth > 0? borderWidth: 1;
		
		if (text != null)
		{
			Font font = getFont();
			
			if (font != null)
			{
				Dimension minSize = FigureUtilities.getTextExtents(text, font);
				
				if(getIcon() != null)
				{
					Rectangle imageRect = getIcon().getBounds();
					int expandHeight = Math.max(imageRect.height - minSize.height, 0);
					minSize.expand(imageRect.width + 4, expandHeight);
				}
				
				minSize.expand(10 + 2*safeBorderWidth, 4 + 2*safeBorderWidth);		
				this.setBounds(new org.eclipse.draw2d.geometry.Rectangle(getLocation(), minSize));
			}
		}
	}
	
	public void paint(Graphics graphics)
	{		
		if(m_node.isDisposed())
			{
			return;
			}
		
		if(graphics instanceof ScaledGraphics)
			{
			((ScaledGraphics)graphics).getAbsoluteScale();
			}
		org.eclipse.draw2d.geometry.Rectangle rect=this.getBounds().getCopy();
		rect.height=rect.height/2;
		
		
		org.eclipse.draw2d.geometry.Rectangle bounds = getBounds();		
		// Shifts the origin to the label's top-left corner, so the coordinates below are local to
		// the label.
		graphics.translate(bounds.x, bounds.y);		
		
		Object obj = m_node.getData();		
		if(obj instanceof Separator) 
			{
			Separator sep = (Separator)obj;			
			if(sep.getCube().isEditMode())
				{
				
				if(m_node.getBackgroundColor()!=null)
					{				
					// Any non-null background becomes light yellow in edit mode; a null one keeps
					// the current graphics background.
					graphics.setBackgroundColor(BMUI.color_light_yellow);				
					}			
				
					org.eclipse.draw2d.geometry.Rectangle rec=new org.eclipse.draw2d.geometry.Rectangle(1,1,bounds.width,bounds.height );							
					graphics.fillRectangle(rec);		
					graphics.setForegroundColor(BMUI.color_black);
					graphics.drawRectangle(rec);
				}
			
			}else
			{
			if(obj instanceof Node)
				{
				if(m_node.getBackgroundColor()!=null)
					{
					org.eclipse.draw2d.geometry.Rectangle border=new org.eclipse.draw2d.geometry.Rectangle(1,1,bounds.width,bounds.height );		
					
					graphics.setBackgroundColor(m_node.getBackgroundColor());
					graphics.fillRectangle(border);			
					}
			
				Node node = (Node)obj;	
				
				Image icon = getIcon();			
				if(icon == null) 
						{
						icon=BMUI.IMAGE_FOLDER_CUT;
						}	
								
				if(node.isStatusAvailable())	
				 	{
					// three status squares: availability, KPI, other
					graphics.setBackgroundColor(BMUI.getColor(node.getAvailability()));
					// The squares are 5×5 at x = 1 and y = 1, 7 and 13; the icon follows at x = 6.
					int start=1;
					graphics.fillRectangle(start, 1, 5, 5);
					
					graphics.setBackgroundColor(BMUI.getColor(node.getKPI()));
					graphics.fillRectangle(start, 7, 5, 5);	
					
					graphics.setBackgroundColor(BMUI.getColor(node.getOther()));
					graphics.fillRectangle(start, 13, 5, 5);
					
					start=start+5;					
					
					graphics.drawImage(icon, new Point(start, 1));					
					// Example: a 16-wide icon puts the text at x = 22, or at 27 for agent-type
					// nodes.
					if(BMUI.type_agt.equals(node.getType()))
						{
						start+=icon.getBounds().width+5;
						}else
						{
						start+=icon.getBounds().width;
						}					
					graphics.setForegroundColor(m_node.getForegroundColor());
					graphics.drawText(getNode().getName(), start, 1);					
				 	}else
					{
					 // draw	icon				
					graphics.drawImage(icon, new Point(1, 1));			
					// text	
					graphics.setForegroundColor(m_node.getForegroundColor());
					// Without status squares the icon sits at (1,1) and the text starts 2 pixels
					// after it.
					graphics.drawText(getNode().getName(), icon.getBounds().width+2, 1);
					}
				}
			}
		
		
	}
	
	protected Color getBackgroundTextColor()
	{
		return getBackgroundColor();
	}
	
	public void invalidate()
	{
		if(!painting)
		super.invalidate();		
	}
	
	public void setText(String s)
	{
		// s must be non-null, because equals is called on it; either branch is followed by a size
		// recomputation.
		if(!s.equals(""))
			{
			super.setText(s);
			}else
			{
			super.setText("");
			}
		
		adjustBoundsToFit();
	}
	
	public void setIcon(Image image)
	{
		super.setIcon(image);
	}
	
	public Color getBorderColor()
	{
		return borderColor;
	}

	public void setBorderColor(Color c)
	{
		borderColor = c;
	}

	public int getBorderWidth()
	{
		return borderWidth;
	}

	public void setBorderWidth(int width)
	{
		borderWidth = width;
	}

	public int getArcWidth()
	{
		return arcWidth;
	}

	public void setArcWidth(int arcWidth)
	{
		this.arcWidth = arcWidth;
	}
	
	public void setBounds(org.eclipse.draw2d.geometry.Rectangle rect)
	{
		super.setBounds(rect);
	}

	/**
	 * Null when there is no GraphNode or it has been disposed; otherwise the node's data cast to
	 * Node, which fails if the data is another type.
	 */
	public Node getNode()
	{
		if(m_node!=null)
		{
		if(m_node.isDisposed())
			{
			return null;
			}
		
		return (Node)m_node.getData();
		}
		return null;
	}
}
