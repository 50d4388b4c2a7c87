/*
 * Places each entity holding a non-disposed GraphNode at its Node's x and y, both multiplied by
 * the ratio of the current height to the height recorded on the first call. Resizing the height
 * therefore scales the whole picture on both axes, while the cube, width and origin arguments are
 * ignored. It reuses the parent's m_heightOrig and layoutStopped state.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import org.eclipse.zest.layouts.InvalidLayoutConfiguration;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

public class BTreeLayoutFixed  extends BTreeLayout2
{
	public BTreeLayoutFixed(GCube b)
	{
		super(b);
	}

	public void applyLayout(LayoutEntity[] entitiesToLayout, LayoutRelationship[] relationshipsToConsider, double x, double y, double width, double height, boolean asynchronously, boolean continueous) throws InvalidLayoutConfiguration 
	{
		
		double scaleHeight =1.0;
		if(this.m_heightOrig==null)
		{
		m_heightOrig=new Double(height);
		}else
		{
		// Example: a first height of 400 and a current height of 200 give 0.5, so a node at (300,
		// 120) is placed at (150, 60).
		scaleHeight= height/ m_heightOrig;
		}
	
	layoutStopped=false;	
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
				double X=node.getx(); 
				double Y=node.gety(); 
				entity.setLocationInLayout(X * scaleHeight, Y * scaleHeight); 			
				}
			}
		}
	
	layoutStopped=true;
}
}
