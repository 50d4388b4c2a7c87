/*
 * Builds the dashboard figure for one application as two rows stacked vertically: a header with a
 * square coloured by the highest severity that has messages, followed by the application name,
 * then a row of five severity cubes. The severity counts list is read at indexes 1 to 5 (normal to
 * critical), so it must hold at least six entries. The same list drives the header colour, the
 * cubes and the tooltip. Double-clicking the figure opens the messages view for this application
 * across the dashboard's active hosts.
 */
package com.britevio.boom.gui.views.dashboard2d;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.DashBoardGraph2D;
import com.britevio.boom.gui.views.DashBoardView2;
import com.britevio.boom.gui.views.MessagesView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Dashboard2D application class
 */
public class Application2D extends Figure implements MouseListener {

	/**
	 * Refers to this same object and is used to register it as its own mouse listener.
	 */
	private Application2D m_instance = null;
	public DashBoardView2 m_dashBoardView = null;
	public static Color m_bgColor_grey = GUIDisplayElements.m_labelBkgrndColor;
	public static Color m_bgColor_white = BMUI.color_white;
	private String m_applName = null;
	/**
	 * Starts at 1, so an application whose counts are all zero is drawn with the severity-1
	 * colour.
	 */
	private int m_maxSevInt = 1;
	private List<Integer> m_sev = null;
	private int m_width = 80;
	private int m_maxSevHeight = 20;
	private int m_sevHeight = 16;

	public static String APP = "APP";

	public Application2D(DashBoardView2 dashboardView, String applName, List<Integer> sev) {
		m_instance = this;
		m_dashBoardView = dashboardView;
		m_applName = applName;
		m_sev = sev;
		try {
			// Takes the width of the graph's upper-left corner cell so application columns line up
			// with it. Any failure, such as no graph yet, keeps the default of 80.
			m_width = m_dashBoardView.getDashboardGraph().getUpperLeftCorner().getWidth();
		} catch (Exception e) {
			// ignore
		}
		// The header row is the severity cube height plus 4 pixels of padding, so the coloured
		// square fits inside it.
		m_maxSevHeight = (DashBoardGraph2D.getSevCubeSize().height) + 4;
		ToolbarLayout layout = new ToolbarLayout(false);
		layout.setSpacing(0);
		this.setLayoutManager(layout);
		this.setBackgroundColor(m_bgColor_grey);
		this.setBorder(new LineBorder(BMUI.color_darkGrey2, 1));
		this.setOpaque(true);
		m_instance.addMouseListener(this);

		Integer count;

		// highest severity (1..5) with a non-zero count
		for (int i = 1; i < 6; i++) {

			// Keeps the last index with a non-zero count, which is the highest severity present.
			// For counts [_,3,0,2,0,0] the result is 3. A null count is treated as 0.
			count = m_sev.get(i);

			if (count == null) {
				count = 0;
			}
			if (count != 0) {
				m_maxSevInt = i;
			}
		}

		RectangleFigure topRec = new RectangleFigure();
		topRec.setBorder(new LineBorder(m_bgColor_grey, 0));
		topRec.setBounds(new Rectangle(0, 0, m_width, m_maxSevHeight));
		this.add(topRec);
		ApplMaxSeverities applMaxSev = new ApplMaxSeverities(m_applName, m_maxSevInt, m_width);
		topRec.add(applMaxSev);

		RectangleFigure sevRec = new RectangleFigure();
		sevRec.setBounds(new Rectangle(0, 0, m_width, m_sevHeight));
		// The cubes are passed the same width and row height used for the enclosing rectangle, so
		// they fill it exactly.
		ApplSeverities severities = new ApplSeverities(dashboardView, m_instance, m_width, m_sevHeight, m_applName, m_sev);
		sevRec.add(severities, new Rectangle(0, 0, m_width, m_sevHeight));
		this.add(sevRec);
	}

	public IFigure getToolTip() {
		StringBuffer tooltip = new StringBuffer();
		// Lists each count by name. Index 0 of the list is never shown.
		tooltip.append(m_applName).append("\nnormal : " + m_sev.get(1)).append("\nwarning: " + m_sev.get(2)).append("\nminor: " + m_sev.get(3)).append(
				"\nmajor: " + m_sev.get(4)).append("\ncritical: " + m_sev.get(5));
		return new Label(tooltip.toString());
	}

	public int getMaxSev() {
		return m_maxSevInt;
	}

	public List<Integer> getSev() {
		return m_sev;
	}

	public String getApplName() {
		return m_applName;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		// Sums both rows. With a cube height of 16 this gives 20 + 16 = 36.
		return m_maxSevHeight + m_sevHeight;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.MouseListener#mouseDoubleClicked(org.eclipse.draw2d.MouseEvent)
	 */
	public void mouseDoubleClicked(MouseEvent arg0) {
		Object o = arg0.getSource();
		if (o instanceof Application2D) {

			Application2D appl2D = (Application2D) o;
			String group = null;
			String appl = appl2D.getApplName();
			Integer sev = -1;
			StringBuffer sb = new StringBuffer();
			if (group != null) {
				sb.append("Group:" + group).append(" ");
			}
			if (appl != null) {
				sb.append("Application:" + appl).append(" ");
			}

			// Filters by application name only, passes -1 as the severity and uses the hosts
			// currently active in the dashboard view.
			MessagesView.showMessagesForHosts(sb.toString(), appl2D.m_dashBoardView.getActiveHosts(), appl, group, null, sev, null, 0, 0);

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

	/**
	 * 
	 * Subclass is used for building a 2D object for application severities
	 */
	private class ApplMaxSeverities extends Figure {

		public ApplMaxSeverities(String applName, int maxSev, int width) {
			ToolbarLayout layout = new ToolbarLayout(true);
			layout.setStretchMinorAxis(true);
			layout.setSpacing(2);
			this.setLayoutManager(layout);
			// Offset by 2 pixels inside the header rectangle, leaving a small margin around the
			// square and the name.
			this.setBounds(new Rectangle(2, 2, width, m_maxSevHeight));
			RectangleFigure rec = new RectangleFigure();
			rec.setBounds(new Rectangle(new Point(0, 0), DashBoardGraph2D.getSevCubeSize()));
			rec.setBackgroundColor(getMaxSevColor(maxSev));

			rec.setBorder(new LineBorder(BMUI.color_darkGrey2, 0));
			rec.setMaximumSize(new Dimension(DashBoardGraph2D.getSevCubeSize()));
			this.add(rec);

			Label l = new Label(applName);
			this.add(l);
		}

		private Color getMaxSevColor(int maxSev) {
			// Severity 2 is remapped to 1 before the colour lookup, so a warning maximum shows the
			// same colour as normal.
			if (maxSev == 2) {
				maxSev = 1;
			}
			return BMUI.getColor(maxSev);
		}
	}

	/**
	 * 
	 * Subclass is used for building a 2D object for the severities for the application
	 */
	private class ApplSeverities extends Figure {

		public ApplSeverities(DashBoardView2 dashboardView, Application2D appl2D, int width, int hight, String applName, List<Integer> sev) {
			ToolbarLayout layout = new ToolbarLayout(true);
			layout.setStretchMinorAxis(true);
			layout.setSpacing(0);
			this.setLayoutManager(layout);
			this.setBorder(new LineBorder(m_bgColor_grey, 0));
			int margin = 0;
			// Splits the width into five equal cubes, less 2 pixels each. For a width of 80 each
			// cube is 14 pixels wide.
			int sevWidth = width / 5 - 2;
			this.setBounds(new Rectangle(margin, margin, width, hight));

			if (sev == null) {
				sev = new ArrayList<Integer>();
				sev.add(0);
				sev.add(0);
				sev.add(0);
				sev.add(0);
				sev.add(0);
				sev.add(0);
			}

			// Each cube gets the APP tag, its fixed severity number from 1 to 5 and the count
			// stored at that index.
			SevCube2D normal = new SevCube2D(dashboardView, APP, sevWidth, applName, 1, sev.get(1));
			SevCube2D warning = new SevCube2D(dashboardView, APP, sevWidth, applName, 2, sev.get(2));
			SevCube2D minor = new SevCube2D(dashboardView, APP, sevWidth, applName, 3, sev.get(3));
			SevCube2D major = new SevCube2D(dashboardView, APP, sevWidth, applName, 4, sev.get(4));
			SevCube2D critical = new SevCube2D(dashboardView, APP, sevWidth, applName, 5, sev.get(5));

			this.add(normal);
			this.add(warning);
			this.add(minor);
			this.add(major);
			this.add(critical);
		}

	}

}
