/*
 * Positions Zest layout entities in rows. Each entity whose graph data is a non-disposed GraphNode
 * is placed by its Node: x is the column index, y is the row (level), and z is an offset in whole
 * entity widths. Column spacing is stretched or squeezed by the ratio of how many 17-unit columns
 * fit into the width to how many nodes the cube reports for that level. The first applyLayout call
 * records the height, and later calls scale the vertical gaps by the new height over that first
 * one. isRunning is true only while applyLayout's loop runs.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.Comparator;
import java.util.List;

import org.eclipse.zest.layouts.Filter;
import org.eclipse.zest.layouts.InvalidLayoutConfiguration;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;
import org.eclipse.zest.layouts.progress.ProgressListener;

public class BTreeLayout2 implements LayoutAlgorithm 
{
   /**
    * Supplies per-level sizes, the maximum element count and the real slice count; it is
    * dereferenced unconditionally in applyLayout, so it must be set before the first layout.
    */
   public GCube m_cube = null;
   protected boolean layoutStopped = true;
   protected double m_entityAspectRatio=0;
   /**
    * Height passed to the first applyLayout call; null until then and never reset, so every later
    * scaleHeight is relative to that first height.
    */
   protected Double m_heightOrig = null;
	
   public BTreeLayout2(GCube b)
   {
	   super();
	   m_cube=b;
   }
   
   public void setCube(GCube b)
   {
	   m_cube=b;
   }
/* (non-Javadoc)
 * @see org.eclipse.zest.layouts.LayoutAlgorithm#addEntity(org.eclipse.zest.layouts.LayoutEntity)
 */
public void addEntity(LayoutEntity entity) 
{
}



/* (non-Javadoc)
 * @see org.eclipse.zest.layouts.LayoutAlgorithm#addProgressListener(org.eclipse.zest.layouts.progress.ProgressListener)
 */
public void addProgressListener(ProgressListener listener) 
{
}



/* (non-Javadoc)
 * @see org.eclipse.zest.layouts.LayoutAlgorithm#addRelationship(org.eclipse.zest.layouts.LayoutRelationship)
 */
public void addRelationship(LayoutRelationship relationship) 
{
}



/* (non-Javadoc)
 * @see org.eclipse.zest.layouts.LayoutAlgorithm#applyLayout(org.eclipse.zest.layouts.LayoutEntity[], org.eclipse.zest.layouts.LayoutRelationship[], double, double, double, double, boolean, boolean)
 */
public void applyLayout(LayoutEntity[] entitiesToLayout, LayoutRelationship[] relationshipsToConsider, double x, double y, double width, double height, boolean asynchronously, boolean continueous) throws InvalidLayoutConfiguration 
{
	
	// Example: the first call with height 600 stores 600 and keeps scale 1.0; a later call with
	// height 900 gives 1.5, so the 50-unit vertical gap becomes 75.
	double scaleHeight =1.0;
	if(this.m_heightOrig==null)
		{
		m_heightOrig=new Double(height);
		}else
		{
		scaleHeight= height/ m_heightOrig.doubleValue();
		}
	// Cleared again at the end of the loop; isRunning reads this flag.
	layoutStopped=false;
	int maxElements=m_cube.getMaxElements();
	double height2=19;
	double width2=17;
	int shiftVertical=50;
	int normalSize=100;
	
	
	// Number of 17-unit columns that fit into the available width, truncated; for example width
	// 850 gives 50, and any width below 17 gives 0.
	int maxElementsPossible=(int)(width/width2);
	
	LayoutEntity entity;

	for(int i = 0, length = entitiesToLayout.length; i < length; i++)
		{
		entity = entitiesToLayout[i];
		Object obj = entity.getGraphData();
		
		if(obj instanceof GraphNode )
			{
			GraphNode gnode = (GraphNode)obj;
			if(!gnode.isDisposed())
				{			
				Node node = (Node)gnode.getData();
				double number=node.getx();
				double level=node.gety(); 		
				// Node count the cube reports for this row, used as the divisor of the spacing
				// scale.
				int sizeOfLevel=m_cube.getSize((int)level);
				normalSize=100;
				
				// Example: 50 columns fit and the level holds 10 nodes, so scale is 5.0 and nodes
				// spread out; with 100 nodes scale is 0.5 and they are squeezed together.
				double scale =(double) maxElementsPossible/sizeOfLevel;
				if(maxElementsPossible <maxElements)
				{
				scale =(double) maxElementsPossible/sizeOfLevel;
				}
				
				// levels above 999 go below the last real slice, wrapped into rows if too wide
				if(level>999)
				{
					level=m_cube.getRealSlices();					
					if(sizeOfLevel>maxElementsPossible)
					{
					 // Example: number 120 with 50 columns per row gives shiftLevel 2, so the node
					 // moves 0.6 of a level down and its column becomes 20. Scale is pinned to 1
					 // and the width narrows to 17 so the wrapped rows line up.
					 int shiftLevel=(int) (number / maxElementsPossible);
					 level+=(0.3*shiftLevel);
					 number=number-(shiftLevel*maxElementsPossible);
					 scale =(double) maxElementsPossible/(double)maxElementsPossible; //1
					 normalSize=17;
					}
					 
				}
				
				// Stretched levels grow each entity in proportion to the scale, capped at 100;
				// otherwise the entity keeps normalSize, which is 100 or 17 for wrapped rows.
				if(scale>1)
				{
					double width3 = (width2* scale);
					width3 = Math.min(width3, 100);
					entity.setSizeInLayout(width3, height2);
				}else
				{
				entity.setSizeInLayout(normalSize, height2);
				}
					// Centre of the column slot: each slot is width2+1 = 18 units times the scale.
					// Example: scale 1 and number 3 give 9 + 54 = 63.
					double start = (((width2+1)/2)*scale +number*(width2+1)*scale);
									
				// z moves the entity right by whole multiples of its own layout width.
				start += entity.getWidthInLayout() * node.getz();
				// Row spacing is the 19-unit entity height plus the scaled gap; level 2 with
				// scaleHeight 1 lands at y = 2 × 69 = 138.
				entity.setLocationInLayout(start, level* (height2+ (shiftVertical*scaleHeight)) ); 			
				}
			}			
		else
			{
			// Entities whose data is not a GraphNode are left where they are.
			obj.toString();
			}
		}
	
	layoutStopped=true;
}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#getEntityAspectRatio()
	 */
	public double getEntityAspectRatio() 
	{
		// Constant 0; m_entityAspectRatio is not consulted here.
		return 0;
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#getStyle()
	 */
	public int getStyle() 
	{
		return 1;
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#isRunning()
	 */
	public boolean isRunning() 
	{
		// True only between the start and end of applyLayout's loop.
		return !layoutStopped;
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#removeEntity(org.eclipse.zest.layouts.LayoutEntity)
	 */
	public void removeEntity(LayoutEntity entity) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#removeProgressListener(org.eclipse.zest.layouts.progress.ProgressListener)
	 */
	public void removeProgressListener(ProgressListener listener) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#removeRelationship(org.eclipse.zest.layouts.LayoutRelationship)
	 */
	public void removeRelationship(LayoutRelationship relationship) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#removeRelationships(java.util.List)
	 */
	@SuppressWarnings("rawtypes")
	public void removeRelationships(List relationshipsToRemove) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#setComparator(java.util.Comparator)
	 */
	@SuppressWarnings("rawtypes")
	public void setComparator(Comparator comparator) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#setEntityAspectRatio(double)
	 */
	public void setEntityAspectRatio(double ratio) 
	{
		// Stored only; no shown method reads it.
		this.m_entityAspectRatio=ratio;
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#setFilter(org.eclipse.zest.layouts.Filter)
	 */
	public void setFilter(Filter filter) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#setStyle(int)
	 */
	public void setStyle(int style) 
	{
	}



	/* (non-Javadoc)
	 * @see org.eclipse.zest.layouts.LayoutAlgorithm#stop()
	 */
	public void stop() 
	{
	}
}
