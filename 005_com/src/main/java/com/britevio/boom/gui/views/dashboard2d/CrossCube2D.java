/*
 * Draws one cell of the group-by-application matrix. A background rectangle of the requested size
 * holds a centred 16x16 square coloured by the highest severity for that pair. When the maximum is
 * 0, the background is hidden and no square is added, so the cell keeps its size but shows
 * nothing. The preferred width follows the width of the matching group column in the dashboard
 * graph. Double-clicking the cell opens the messages filtered by its group, application and
 * severity.
 */
package com.britevio.boom.gui.views.dashboard2d;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.DashBoardView2;
import com.britevio.boom.gui.views.MessagesView;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class CrossCube2D extends Figure implements MouseListener {

	public DashBoardView2 m_dashboardView = null;
	private CrossCube2D m_instance = null;
	private String m_applName = null;
	private String m_grpName = null;
	private int m_maxSevCross = 0;
	private int m_cnt = 0;

	/**
	 * Builds a cell for the matrix showing the maximal severity for an application/group combination
	 */
	public CrossCube2D(DashBoardView2 dashboardView, boolean packed, String applName, String grpName, int maxSevCross, int width, int height) {
		m_instance = this;
		m_dashboardView = dashboardView;
		m_applName = applName;
		m_grpName = grpName;
		m_maxSevCross = maxSevCross;
		ToolbarLayout layout = new ToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setStretchMinorAxis(false);
		layout.setSpacing(2);
		this.setLayoutManager(layout);
		m_instance.addMouseListener(this);
		//Use RectangleFigure as base for the CrossCubes
		RectangleFigure r = new RectangleFigure();
		// Minimum, maximum and preferred sizes are all set to the same dimension, so the layout
		// cannot stretch or shrink the cell.
		r.setBounds(new Rectangle(0, 0, width, height));
		r.setBackgroundColor(GUIDisplayElements.m_labelBkgrndColor);
		r.setBorder(new LineBorder(ColorConstants.white, 0));
		Dimension d = new Dimension(width, height);
		r.setMinimumSize(d);
		r.setMaximumSize(d);
		r.setPreferredSize(d);

		// don't show crosscubes if there is no maxSev
		if (maxSevCross == 0) {
			r.setVisible(false);
		}

		this.add(r);

		// Create the actual cell for the chart
		if (maxSevCross > 0) {
			RectangleFigure rec = new RectangleFigure();
			// Centres the square. For a 40x30 cell it lands at (12, 7).
			rec.setBounds(new Rectangle((width - 16) / 2, (height - 16) / 2, 16, 16));
			rec.setBackgroundColor(getMaxSevColor(maxSevCross));

			rec.setBorder(new LineBorder(BMUI.color_darkGrey2, 0));
			d = new Dimension(16, 16);
			rec.setMinimumSize(d);
			rec.setMaximumSize(d);
			rec.setPreferredSize(d);
			r.add(rec);
		}

	}

	public IFigure getToolTip() {
		StringBuffer tooltip = new StringBuffer();
		tooltip.append("Group: " + m_grpName).append("\nApplication: " + m_applName);
		return new Label(tooltip.toString());
	}

	private Color getMaxSevColor(int maxSevCross) {
		if (maxSevCross == 2) {
			// Severity 2 is remapped to 1 before the colour lookup, so warning and normal share a
			// colour.
			maxSevCross = 1;
		}
		return BMUI.getColor(maxSevCross);
	}

	public String getApplName() {
		return m_applName;
	}

	public String getGrpName() {
		return m_grpName;
	}

	public int getMaxSev() {
		return m_maxSevCross;
	}

	public int getCNT() {
		return m_cnt;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.MouseListener#mouseDoubleClicked(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseDoubleClicked(MouseEvent arg0) {
		Object o = arg0.getSource();
		if (o instanceof CrossCube2D) {

			CrossCube2D crossCube = (CrossCube2D) o;
			String group = crossCube.getGrpName();
			String appl = crossCube.getApplName();
			Integer sev = crossCube.getMaxSev();
			if (sev == null) {
				sev = -1;
			}
			StringBuffer sb = new StringBuffer();
			if (group != null) {
				sb.append("Group:" + group).append(" ");
			}
			if (appl != null) {
				sb.append("Application:" + appl).append(" ");
			}

			// Passes the stored maximum severity with the group and application, so the messages
			// view opens for exactly this cell's combination.
			MessagesView.showMessagesForHosts(sb.toString(), crossCube.m_dashboardView.getActiveHosts(), appl, group, null, sev, null, 0, 0);

		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.MouseListener#mousePressed(org.eclipse.draw2d.MouseEvent)
	 */
	public void mousePressed(MouseEvent arg0) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.MouseListener#mouseReleased(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseReleased(MouseEvent arg0) {
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension d = null;
		try {
			// Matches this cell's width to its group column so the matrix stays aligned. Any
			// failure, such as a missing graph or an unknown group name, falls back to the default
			// preferred size.
			Group2D group2D = m_dashboardView.getDashboardGraph().getGroup2D(m_grpName);
			d = new Dimension(group2D.getBounds().width, super.getPreferredSize(wHint, hHint).height);
		} catch (Throwable e) {
			d = super.getPreferredSize(wHint, hHint);
		}
		return d;
	}

	protected void layout() {
		super.layout();
	}

}
