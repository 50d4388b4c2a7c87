/*
 * Draws one dashboard group as a column: a cube coloured by the group's highest active severity,
 * the group name, and five SevCube2D counters for severities 1 to 5. Everything is built once in
 * the constructor from the count list. The constructor fills in a default list when none is given
 * and computes the height. It then builds either the packed form, where the children sit in an
 * inner rectangle with its own toolbar layout, or the unpacked form, where the group lays out its
 * children itself at a width of 100. getToolTip reads the same list. A double click opens the
 * message view filtered on the group name for the dashboard's active hosts.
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

public class Group2D extends Figure implements MouseListener
	{
	/**
	 * Background of the group and of its inner rectangles in both forms.
	 */
	public static Color m_bgColor_grey = 	GUIDisplayElements.m_labelBkgrndColor;
	public static Color m_bgColor_white = 	BMUI.color_white;

	/**
	 * Always this object; mouseDoubleClicked reads the group name through it.
	 */
	private Group2D	m_instance = null;
	public DashBoardView2 m_dashBoardView = null;

	private String m_grpName = null;
	/**
	 * Counts by severity, read at indices 1 to 5, so any list passed in must hold at least six
	 * entries or get(5) throws.
	 */
	private List<Integer> m_sev = null;
	/**
	 * Width of the packed form; the unpacked form replaces it with 100 before building.
	 */
	private int m_width = 24;
	private int m_height = 112;

	private SevCube2D m_normal = null;
	private SevCube2D m_warning = null;
	private SevCube2D m_minor = null;
	private SevCube2D m_major = null;
	private SevCube2D m_critical = null;
	
	/**
	 * Type tag passed to every SevCube2D so that it builds the group style of cell.
	 */
	public static String GRP = "GRP";

	///////////////////////////////////////////////////////////////////////
	public Group2D(DashBoardView2 dashBoardView, boolean packed, String name, List<Integer> sev)
		{
		m_instance = this;
		m_instance.addMouseListener(this);
		m_dashBoardView = dashBoardView;

		m_grpName = name;
		m_sev = sev;
		
		// A null list becomes six zeros, so every counter label is blank and the max-severity cube
		// falls back to the colour of severity 1.
		if (m_sev == null)
			{
			m_sev = new ArrayList<Integer>();
			
			m_sev.add(0);
			m_sev.add(0);
			m_sev.add(0);
			m_sev.add(0);
			m_sev.add(0);
			m_sev.add(0);
			}

		//height = severity labels*5, app_name(1), appl_sev_cube(1)  
		m_height = 6 + DashBoardGraph2D.getSevCubeSize().height + (6+DashBoardGraph2D.getFontHeight()) * 6; 
		
		// The height computed above, e.g. for a cube 10 high and a font 12 high, is 6 + 10 +
		// (6+12)*6 = 124.
		if (packed == true)
			{
			createPackedGroup();
			}
		else
			{
			m_width = 100;			//Override default width
			createUnpackedPackedGroup();
			}
		}

/**
 * Packed form: no layout manager is set on the group itself, so the inner rectangle keeps the
 * absolute bounds given below and does the stacking with its own toolbar layout.
 */
private void createPackedGroup()
		{
		setBackgroundColor(m_bgColor_grey);
		setBorder(new LineBorder(BMUI.color_darkGrey2,1));
		setOpaque(true);
		setSize(new Dimension(m_width, m_height));
		
		RectangleFigure mainRec = new RectangleFigure();
		
		mainRec.setBackgroundColor(m_bgColor_grey);
		mainRec.setBorder(new LineBorder(m_bgColor_grey,0));
		
		ToolbarLayout layout = new ToolbarLayout();
	    layout.setSpacing(1);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT); 

		mainRec.setLayoutManager(layout);
		// Places the inner rectangle 2 pixels below the top edge; the unpacked form gets the same
		// gap from its 1x2 spacer.
		mainRec.setBounds(new Rectangle(0,2,m_width,m_height));

		add(mainRec);
		
		RectangleFigure maxSevCube = new RectangleFigure();
		
		maxSevCube.setBackgroundColor(getMaxSevColor());
		maxSevCube.setBorder(new LineBorder(BMUI.color_darkGrey2,0));
		maxSevCube.setSize(DashBoardGraph2D.getSevCubeSize());
	    maxSevCube.setMaximumSize(DashBoardGraph2D.getSevCubeSize()); //override toolbar-layout children if width > sevCube-width
		
		mainRec.add(maxSevCube);

		Label grpName = new Label(m_grpName);

		mainRec.add(grpName);

		RectangleFigure severities = new RectangleFigure();
		ToolbarLayout layout1 = new ToolbarLayout();
		layout1.setVertical(true);
		severities.setLayoutManager(layout1);
		severities.setBorder(new LineBorder(m_bgColor_grey,0));
		severities.setOpaque(true);
		
		// Room for five font-height rows, one per severity counter.
		Dimension d = new Dimension(m_width,5*DashBoardGraph2D.getFontHeight());
		severities.setBounds(new Rectangle(new Point(0,0), d));
		severities.setSize(d);

		mainRec.add(severities);
 
		// Counter i shows m_sev.get(i) and takes the group width, so the five cells line up under
		// the name.
		m_normal	= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 1, m_sev.get(1));
		m_warning	= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 2, m_sev.get(2));
		m_minor		= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 3, m_sev.get(3));
		m_major		= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 4, m_sev.get(4));
		m_critical	= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 5, m_sev.get(5));
		
		severities.add(m_normal);
		severities.add(m_warning);
		severities.add(m_minor);
		severities.add(m_major);
		severities.add(m_critical);
		}

/**
 * Unpacked form: the group is its own toolbar layout, so children stack in the order they are
 * added: spacer, max-severity cube, name label, counter column.
 */
private void createUnpackedPackedGroup()
		{
		ToolbarLayout layout = new ToolbarLayout();
	    layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT); 
        layout.setSpacing(1);
		setLayoutManager(layout);
		
		setBorder(new LineBorder(BMUI.color_darkGrey2,0));
		setBackgroundColor(m_bgColor_grey);
		setOpaque(true);
		setSize(new Dimension(m_width, m_height));
		
		// A 1x2 spacer that reproduces the 2-pixel top gap of the packed form.
		RectangleFigure dummy = new RectangleFigure();
		
		dummy.setBackgroundColor(m_bgColor_grey);
		dummy.setBorder(new LineBorder(m_bgColor_grey,0));
		dummy.setSize(new Dimension(1,2));
		
		add(dummy);
		
		RectangleFigure maxSevCube = new RectangleFigure();
		
		maxSevCube.setBackgroundColor(getMaxSevColor());
		maxSevCube.setBorder(new LineBorder(BMUI.color_darkGrey2,0));
		maxSevCube.setSize(DashBoardGraph2D.getSevCubeSize());
	    maxSevCube.setMaximumSize(DashBoardGraph2D.getSevCubeSize()); //override toolbar-layout children if width > sevCube-width
		
		add(maxSevCube);

		Label grpName = new Label(m_grpName);

		add(grpName);

		RectangleFigure severities = new RectangleFigure();
		ToolbarLayout layout1 = new ToolbarLayout();
		layout1.setVertical(true);
		severities.setLayoutManager(layout1);
		severities.setBackgroundColor(m_bgColor_grey);
		severities.setBorder(new LineBorder(m_bgColor_grey,0));
		severities.setOpaque(true);
		
		Dimension d = new Dimension(m_width,5*DashBoardGraph2D.getFontHeight());
		severities.setBounds(new Rectangle(new Point(0,0), d));
		severities.setSize(d);

		add(severities);
 
		m_normal	= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 1, m_sev.get(1));
		m_warning	= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 2, m_sev.get(2));
		m_minor		= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 3, m_sev.get(3));
		m_major		= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 4, m_sev.get(4));
		m_critical	= new SevCube2D(m_dashBoardView, GRP, m_width, m_grpName, 5, m_sev.get(5));
		
		severities.add(m_normal);
		severities.add(m_warning);
		severities.add(m_minor);
		severities.add(m_major);
		severities.add(m_critical);
		}

/**
 * Takes the highest index from 1 to 5 with a nonzero count, treating null as zero, and defaults to
 * 1 when all are zero; severity 2 is then shown in the colour of 1. For example, counts 4 and 2 at
 * indices 1 and 2 give index 2 and so colour 1, while a single count at index 5 gives colour 5.
 */
private Color getMaxSevColor()
		{
		int maxSev = 1;
		Integer count = 0;
		
		for (int i=1;i<6;i++)
			{
			count = m_sev.get(i);
			count = (count == null) ? 0 : count;

			if (count != 0) 
				{
				maxSev = i;
				}
			}
		
		maxSev = (maxSev == 2) ? 1 : maxSev;

		return BMUI.getColor(maxSev);
		}

	/**
	 * Multiline label with the group name and the five counts, read from the list each time a
	 * tooltip is requested.
	 */
	public IFigure getToolTip()
		{
		StringBuffer tooltip = new StringBuffer();
		
		tooltip.append(m_grpName).
			append("\n" + "normal : " 	+ m_sev.get(1)).	
			append("\n" + "warning: " 	+ m_sev.get(2)).
			append("\n" + "minor: " 		+ m_sev.get(3)).
			append("\n" + "major: " 		+ m_sev.get(4)).
			append("\n" + "critical: " 	+ m_sev.get(5));
		
		return new Label(tooltip.toString());
		}

	///////////////////////////////////////////////////////////////////////
	 public String getName()
		{
		return m_grpName;
		}

	 /**
	  * Returns the list itself, so changes made through it show in later tooltips but not in the
	  * cubes and colours built at construction.
	  */
	 public List<Integer> getSeverities()
		{
		return m_sev;
		}

	///////////////////////////////////////////////////////////////////////
	public void mouseDoubleClicked(MouseEvent event)
		{
		// Acts only when the source is a Group2D; the application name stays null, so the filter
		// text is just "Group:<name> " and severity -1 is passed on.
		Object o = event.getSource();
		Group2D group = null;

		if (o instanceof Group2D)
			{
			group = (Group2D) o;
			String grpName = group.m_instance.getName();
			String applName = null;
			Integer sev = -1;	
			StringBuffer sb = new StringBuffer();

			if (group != null) sb.append("Group:" + grpName).append(" ");
			if (applName != null) sb.append("Application:" + applName).append(" ");

			MessagesView.showMessagesForHosts(
											sb.toString(), 
											m_dashBoardView.getActiveHosts(), 
											applName,
											grpName,
											null,
											sev,
											null,
											0,
											0); 
			}
		}

	/**
	 * Single presses and releases are ignored.
	 */
	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
	}
