/*
 * Builds a Draw2D dashboard inside a Zest graph as a vertical stack of horizontal rows: the first
 * row holds the upper-left corner and one header per group, and each later row holds an
 * application cell followed by one cross cube per group. init must run before addGroup and
 * addApplicaton, because it creates the top row and stores the pack flag they use. Groups must be
 * added before applications, since each cross cube takes its width from the group header in the
 * same column. paint then hands the assembled content figure to the lightweight system for
 * display.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.graph.LWS;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.dashboard2d.Application2D;
import com.britevio.boom.gui.views.dashboard2d.CrossCube2D;
import com.britevio.boom.gui.views.dashboard2d.Group2D;
import com.britevio.boom.gui.views.dashboard2d.UpperLeftCorner;
import com.britevio.shared.utils.HashMapArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.zest.core.widgets.Graph;

public class
DashBoardGraph2D                           extends Graph
                                                   
{
    public static Color   m_bgColor_grey = GUIDisplayElements.m_labelBkgrndColor;
    public static Color   m_bgColor_white = BMUI.color_white;
             
    private DashBoardView2   m_dashboardView = null;
    
    private LightweightSystem     m_lws = null;

	private Figure                m_dasboardContent = null;
	private ToolbarLayout         m_dashboardContentLayout = null;

	private HorizontalRow         m_topRow = null;
    
	private boolean               m_pack = true;

	private UpperLeftCorner       m_upperLeftCorner = null;
	
	
	private Map<String, Group2D>  m_groups = new HashMap<String, Group2D>();

	/**
	 * Static and shared by all instances; getSevCubeSize returns this same object, so changing it
	 * changes it for every caller.
	 */
	private static Dimension      sevCubeSize = new Dimension(16, 16);
	private static int            fontHeight = 0;
	
    public
    
    DashBoardGraph2D               (Composite parent, int style, DashBoardView2 dashboardView)
    {
        super(parent, style, new LWS());
        
        m_dashboardView = dashboardView;
        
        m_lws = getLightweightSystem();
        m_dasboardContent = new Figure();
        m_dashboardContentLayout = new ToolbarLayout(false); // vertical
        m_dashboardContentLayout.setSpacing(1);
        
        m_dasboardContent.setLayoutManager(m_dashboardContentLayout);
        
        setBackground(m_bgColor_white);
        

    } // DashBoardGraph2D

    public void
    init                                (boolean pack)
    {
        m_pack = pack;
    	
        // A repeated init first removes the old rows and group map, so rows from the previous
        // build are not kept alongside the new ones.
        if(m_dasboardContent.getChildren().size() > 0)
        {
            m_dasboardContent.erase();
            m_dasboardContent.removeAll();
            m_groups.clear();
        }

        m_topRow = new HorizontalRow();
        m_dasboardContent.add(m_topRow);
        
        calculateFontHeight();
        
        // The pack flag stored here also goes to every group and cross cube added later, so
        // changing it takes another init and a rebuild.
        m_upperLeftCorner = new UpperLeftCorner(m_dashboardView, m_pack);
        
        // Add upper left corner
    	m_topRow.add(m_upperLeftCorner);

    } // init
    
    
    public void
    addGroup                            (String name, List<Integer> severities)
    {
    	Group2D group2D = new Group2D(m_dashboardView, m_pack, name, severities);
    	
    	// A repeated name replaces the map entry, but both header figures stay in the top row.
    	m_groups.put(name, group2D);
    	
    	m_topRow.add(group2D);
    	
    }
    
    public Group2D
    getGroup2D                          (String name)
    {
    	return m_groups.get(name);
    }
    
    public void
    addApplicaton                       (
                                         List<String>           msggrps
                                        ,HashMapArray<String, Integer> grpsApps
                                        ,String                 applName
                                        ,List<Integer>          severities
                                        )
    {        
    	HorizontalRow row = new HorizontalRow();
    	
    	Application2D application2D = new Application2D(m_dashboardView, applName, severities);

    	row.add(application2D);

    	List<Group2D> grpList = m_topRow.getChildren();
        for(int i=0; i<msggrps.size(); i++)
        {
         final String grp = msggrps.get(i);

         // The lookup key is the group name and the application name, joined by a fixed separator
         // character.
         List<Integer> sevsCross = grpsApps.getArray(grp + '\u25BA' + applName);
         
         int maxSevCross = 0;
         if(sevsCross != null)
         {
            // Index 0 is skipped, and the result is the highest index holding a positive count:
            // [5,0,3,0,2] gives 4. It stays 0 when the list is null or has no positive entry past
            // index 0.
            for(int j=1; j<sevsCross.size(); j++)
            {
            	if(sevsCross.get(j) > 0)
            	{
                    maxSevCross = Math.max(maxSevCross, j);
            	}
            }
         }
         
         // Uses i + 1 because child 0 of the top row is the upper-left corner. This requires
         // msggrps to follow the order of the addGroup calls and to have no more entries than
         // there are groups.
         Group2D group = grpList.get(i + 1);
         
         int width = group.getSize().width;
         int hight = application2D.getHeight();
         
         // Create cross cube ----------------------
         CrossCube2D crossCube = new CrossCube2D(m_dashboardView, m_pack, applName, group.getName(), maxSevCross, width, hight);
         row.add(crossCube);
      	 	 	 
        } // for

    	m_dasboardContent.add(row);

    } // addApplicaton
    
    public void
    paint                               ()
    {
        m_lws.setContents(m_dasboardContent);
    }

    public class HorizontalRow extends Figure
    {
    	public HorizontalRow()
    	{
            ToolbarLayout layout = new ToolbarLayout(true); // horizontal
            // Each cell keeps its own height instead of being stretched to the tallest cell in the
            // row.
            layout.setStretchMinorAxis(false);
            layout.setSpacing(2);
            setLayoutManager(layout);
    	}
    }

	public UpperLeftCorner getUpperLeftCorner()
	{
		return m_upperLeftCorner;
	}

	private void
	calculateFontHeight()
	{
        FontData[] fds = BMUI.m_fontRegistry.defaultFont().getFontData();
        FontData fd = fds[0];
    	// Static, so the last init of any instance sets the value; it is 0 until the first init
    	// runs.
    	fontHeight = fd.getHeight();
	}

	public static int getFontHeight()
	{
		return fontHeight;
	}

	public static Dimension
	getSevCubeSize                       ()
	{
		return sevCubeSize;
	}
}
