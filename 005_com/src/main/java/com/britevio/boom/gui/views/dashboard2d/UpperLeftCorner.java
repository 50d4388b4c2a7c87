/*
 * Draws the top-left cell of the 2D dashboard: an opaque grey box holding a rectangle with a
 * "Groups" label at the top, an "Applications" label at the bottom and a black diagonal line
 * between them. It also holds a toggle button that flips the dashboard view's pack state. The
 * height is derived from the severity cube size and font height, and the width depends on whether
 * the dashboard is packed. A click does not redraw this figure itself; it schedules a UI job that
 * recreates the whole dashboard content and lays out the parent again.
 */
package com.britevio.boom.gui.views.dashboard2d;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.views.DashBoardGraph2D;
import com.britevio.boom.gui.views.DashBoardView2;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class UpperLeftCorner extends Figure {
	private DashBoardView2 m_dashboardView = null;
	private boolean m_packed = true;
	private int m_width = 140;
	private int m_hight = 110;
	private RectangleFigure m_mainRec = null;
	
	public UpperLeftCorner(DashBoardView2 dashboardView, boolean packed) {
		m_dashboardView = dashboardView;
		m_packed = packed;
		
		ToolbarLayout layout = new ToolbarLayout();
		layout.setSpacing(1); // Spacing between components
		setLayoutManager(layout);
		
		setBackgroundColor(DashBoardGraph2D.m_bgColor_grey);
		setBorder(new LineBorder(BMUI.color_darkGrey, 1));
		setOpaque(true);
		
		
		// Height is one severity cube plus 6 pixels, six text rows of font height plus 6 each,
		// plus 5; e.g. cube height 20 and font height 12 give 20 + 6 + 18 * 6 + 5 = 139.
		m_hight = DashBoardGraph2D.getSevCubeSize().height + 6 + (DashBoardGraph2D.getFontHeight() + 6) * 6 + 5;
		if (m_packed) m_width = 80;
		
		m_mainRec = new RectangleFigure();
		m_mainRec.setBounds(new Rectangle(-5, 0, m_width, m_hight));
		m_mainRec.setBorder(new LineBorder(BMUI.color_darkGrey, 0));
		
		add(m_mainRec);
		
		Label grp = new Label("Groups");
		// The label starts 15 pixels left of the centre and runs to the right edge: width 140
		// gives x = 55 and width 85, and packed width 80 gives x = 25 and width 55.
		grp.setBounds(new Rectangle(m_width / 2 - 15, 0, m_width - (m_width / 2 - 15), 30));
		m_mainRec.add(grp);

		Label app = new Label("Applications");
		// Occupies the bottom 30 pixels of the rectangle, under the diagonal's lower end.
		app.setBounds(new Rectangle(0, m_hight - 30, m_width, 30));
		m_mainRec.add(app);

		PolylineConnection diagonal = new PolylineConnection();
		diagonal.setLineStyle(1);
		// Any Throwable from enabling antialiasing is ignored, so the line is still drawn without
		// it.
		try{
			diagonal.setAntialias(1);	
		}catch (Throwable e){
		}
		
		
		// The diagonal runs from (5, 15) to (width - 5, height - 15), separating the top "Groups"
		// corner from the bottom "Applications" corner.
		diagonal.setSourceAnchor(new XYAnchor(new org.eclipse.draw2d.geometry.Point(5, 15)));
		diagonal.setTargetAnchor(new XYAnchor(new org.eclipse.draw2d.geometry.Point(m_width - 5, m_hight - 15)));
		diagonal.setForegroundColor(BMUI.color_black);
		add(diagonal);
		
		// The caption names the action a click will perform, so a packed dashboard shows "Unpack".
		ToggleButton btn = new ToggleButton(m_packed ? "Unpack" : "Pack");
		btn.setSelected(false);
		btn.setFont(BMUI.font_arial8_bold);
		btn.setBounds(new Rectangle(0, 0, -1, -1));
		btn.setToolTip(getBtnToolTip());
		
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The pack flag is flipped before the job runs, so createContent builds the
				// dashboard in the new mode; the rebuild itself happens later in runInUIThread.
				m_dashboardView.setPack(!m_dashboardView.isPack());
				UIJob job = new UIJob("RefreshDabo") {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						m_dashboardView.createContent();
						m_dashboardView.m_parent.layout();
						return Status.OK_STATUS;
					}
				};
				Repository.getUIJobManager().schedule(job);
			}
		});
		add(btn);
	}
	
	/**
	 * Tooltip for the whole figure, with the same text in either state.
	 */
	public IFigure getToolTip() {		
		return new Label("Pack/Unpack the Dashboard");
	}
	
	/**
	 * Called once, in the constructor, so the button's tooltip matches the pack state at the
	 * moment this figure was built.
	 */
	public IFigure getBtnToolTip() {		
		if (m_packed) {
			return new Label("Click here to UNPACK the Dashboard");
		} else {
			return new Label("Click here to PACK the Dashboard");
		}
	}
	
	/**
	 * Reports the inner rectangle's size, not the size of this outer figure.
	 */
	public int getWidth() {
		return m_mainRec.getSize().width;
	}
	
	public int getHeight() {
		return m_mainRec.getSize().height;
	}
}
