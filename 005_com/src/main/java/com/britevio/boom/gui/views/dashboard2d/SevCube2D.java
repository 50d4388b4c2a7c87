/*
 * One severity counter cell: a label showing the message count in the colour of its severity, left
 * blank when the count is zero or less. The type tag chooses the style. The application style
 * nests the label in a rectangle, while the group style draws only a top line through a custom
 * border. A double click on a cell with messages opens the message view filtered on its group or
 * application name and its severity.
 */
package com.britevio.boom.gui.views.dashboard2d;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.DashBoardGraph2D;
import com.britevio.boom.gui.views.DashBoardView2;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.shared.Severity;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class SevCube2D extends Figure implements MouseListener
	{
	private SevCube2D m_instance = null;
	private DashBoardView2 m_dashBoardView = null;

	/**
	 * Only one of the two names is set, according to the type tag; the other stays null and is
	 * left out of the filter text.
	 */
	private String m_grpName = null;
	private String m_applName = null;
	private int m_sev = 1;
	private int m_count = 0;
	private int m_width = 0;
	private int m_height = 20;

	///////////////////////////////////////////////////////////////////////
	public SevCube2D(DashBoardView2 dashBoardView, String type, int width, String grpName, int sevInt, int count)
		{
		m_instance = this;
		m_instance.addMouseListener(this);
		m_dashBoardView = dashBoardView;
		
		m_width = width;
		// Font height plus 4 pixels, e.g. 16 for a 12-pixel font.
		m_height = DashBoardGraph2D.getFontHeight() + 4;
		m_sev = sevInt;
		m_count = count;

		// A type that matches neither tag leaves the figure empty.
		if (type.equals(Application2D.APP))
			{
			createSevCubeAppl();
			m_applName = grpName;
			}
		else if (type.equals(Group2D.GRP))
			{
			m_grpName = grpName;
			createSevCubeGrp();
			}
		}

	private void createSevCubeAppl()
		{
		ToolbarLayout layout = new ToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT); 
		layout.setStretchMinorAxis(true);
		layout.setSpacing(0);
		
		setLayoutManager(layout);
		setBorder(new LineBorder(BMUI.color_darkGrey2,0));

		String text = "";
		
		// Zero or negative counts show no text, so empty cells read blank.
		if (m_count > 0) 
			{
			text = "" + m_count;
			}
		
		RectangleFigure rec = new RectangleFigure();
		rec.setBounds(new Rectangle(0,0,m_width,m_height));
		rec.setBorder(new LineBorder(BMUI.color_darkGrey,0));

		add(rec);
		
		Label label = new Label(text);

		label.setForegroundColor(getSevColor(m_sev));
		label.setBounds(new Rectangle(0,0,m_width,m_height));
		
		rec.add(label);
		}

	private void createSevCubeGrp()
		{
		ToolbarLayout layout = new ToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT); 
		layout.setStretchMinorAxis(false);
		layout.setSpacing(2); 
		
		setLayoutManager(layout);
		setBorder(new cubeBorderGrp());

		String text = "";
		
		if (m_count > 0) 
			{
			text = "" + m_count;
			}
		
		Label label = new Label(text);

		label.setForegroundColor(getSevColor(m_sev));
		label.setBounds(new Rectangle(0,0,m_width,m_height));
		add(label);
		}

	private class cubeBorderGrp extends AbstractBorder
		{
		// Makes only a line at the top of group-label

		public Insets getInsets(IFigure figure)
			{
			// One pixel of top inset leaves room for the line.
			return new Insets(1,0,0,0);
			}

	    public void paint(IFigure figure, Graphics graphics, Insets insets)
	    	{
			// Severity 1 gets a 2-pixel line and the others 3, so the first counter's top edge is
			// thinner.
			graphics.setLineWidth(m_sev==1 ? 2 : 3);
			graphics.setForegroundColor(BMUI.color_darkGrey2);

	    	// getPaintRectangle fills the shared tempRect of AbstractBorder and returns it, so
	    	// both ends come from one rectangle and the result is a line across its top.
	    	graphics.drawLine(getPaintRectangle(figure, insets).getTopLeft(),
			    			tempRect.getTopRight());
			}
		}

	///////////////////////////////////////////////////////////////////////
	private Color getSevColor(int sev)
		{
		return BMUI.getColor(sev);
		}

	///////////////////////////////////////////////////////////////////////
	 public String getGrpName()
		{
		return m_grpName;
		}

	 public String getApplName()
		{
		return m_applName;
		}

	public int getSev()
		{
		return m_sev;
		}

	public int getCount()
		{
		return m_count;
		}
	
	///////////////////////////////////////////////////////////////////////
	public void mouseDoubleClicked(MouseEvent event)
		{
		Object o = event.getSource();
		
		if (o instanceof SevCube2D)
			{
			SevCube2D sevCube = (SevCube2D) o;
			int msgCount = sevCube.getCount();
			
			// Acts only for a cell with a positive count and a nonzero severity, so blank cells do
			// nothing.
			if (msgCount > 0)
				{
				Integer sev = sevCube.getSev();

				if (sev == 0) return;

				String group = sevCube.getGrpName();
				String appl = sevCube.getApplName();
				StringBuffer sb = new StringBuffer();
				
				//create string with filter information
				if (group != null) sb.append("Group:" + group).append(" ");
				if (appl != null) sb.append("Application:" + appl).append(" ");

				String severity = null;
				
				// Severity 2 filters on the names of severities 1 and 2 joined by "|", matching
				// Group2D, which colours 2 like 1; a group cell gives text such as "Group:<name>
				// (<severity>) ".
				if (sev == 2)
					{  
					severity = Severity.getSeverity(1) + "|" + Severity.getSeverity(2);
					}
				else
					{
					severity = Severity.getSeverity(sev.intValue());
					}
				
				sb.append("("+severity +")").append(" ");

				//open show messageView	
				MessagesView.showMessagesForHosts(
												sb.toString(), 
												m_dashBoardView.getActiveHosts(), 
												appl,
												group,
												null,
												sev,
												null,
												0,
												0);
				}
			}
		}

	/**
	 * Single presses and releases are ignored.
	 */
	public void mousePressed(MouseEvent event) {}

	public void mouseReleased(MouseEvent event) {}

	}
