package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.core.widgets.IContainer;

/**
 * Zest node drawn with a GraphLabel; its colours come from the highlight state, not from stored
 * colours.
 */
public class GraphNode extends org.eclipse.zest.core.widgets.GraphNode {

	/**
	 * Constructor
	 * @param graphModel
	 * @param style
	 * @param data
	 */
	public GraphNode(IContainer graphModel, int style, Object data) {
		super(graphModel, style, data);
	}

	/**
	 * Constructor
	 * @param graphModel
	 * @param style
	 * @param text
	 * @param image
	 * @param data
	 */
	public GraphNode(IContainer graphModel, int style, String text, Image image, Object data) {
		super(graphModel, style, text, image, data);
	}

	/**
	 * Constructor
	 * @param graphModel
	 * @param style
	 * @param text
	 * @param image
	 */
	public GraphNode(IContainer graphModel, int style, String text, Image image) {
		super(graphModel, style, text, image);
	}

	/**
	 * Constructor
	 * @param graphModel
	 * @param style
	 * @param text
	 * @param data
	 */
	public GraphNode(IContainer graphModel, int style, String text, Object data) {
		super(graphModel, style, text, data);
	}

	/**
	 * Constructor
	 * @param graphModel
	 * @param style
	 * @param text
	 */
	public GraphNode(IContainer graphModel, int style, String text) {
		super(graphModel, style, text);
	}

	/**
	 * Constructor
	 * @param graphModel
	 * @param style
	 */
	public GraphNode(IContainer graphModel, int style) {
		super(graphModel, style);
	}

	@Override
	protected IFigure createFigureForModel() {
		// Kept in nodeFigure because highlight() and unhighlight() repaint that field directly.
		nodeFigure = new GraphLabel(getText(), getImage(), this);
		//add any cust. figure if needed
		
		updateFigureForModel(nodeFigure);
		return nodeFigure;
	}	

	/**
	 * Notify the view of a style change for this object.
	 */
	@Override
	protected void updateFigureForModel(IFigure currentFigure) {
		if (currentFigure == null)
			return;
		// Only GraphLabel figures receive the icon and tooltip; any other figure is left
		// unchanged.
		if(!(currentFigure instanceof GraphLabel))
			return;
		
		GraphLabel figure = (GraphLabel) currentFigure;
		figure.setIcon(getImage());
		IFigure toolTip = getTooltip();
		figure.setToolTip(toolTip);
	}
	
	@Override
	public Color getBackgroundColor() {
		// highlighted is 1 while highlighted; otherwise no background colour is returned.
		if (highlighted == 1)
			return BMUI.color_blue;
		return null;
	}
	
	@Override
	public Color getForegroundColor() {
		if (highlighted == 1)
			return BMUI.color_white;
		return BMUI.color_black;
	}
	
	@Override
	public void highlight() {
		// Repeated calls and calls after dispose do nothing, so nodeFigure is repainted only on a
		// real change.
		if (highlighted == 1)
			return;
		if (isDisposed)
			return;
		highlighted = 1;
		nodeFigure.repaint();
	}
	
	@Override
	public void unhighlight() {
		if (highlighted == 0)
			return;
		if (isDisposed)
			return;
		highlighted = 0;
		nodeFigure.repaint();
	}
	
	public void dispose(){
		super.dispose();
	}

}
